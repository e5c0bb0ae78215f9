/*
 * Holds one charge set against a property or one of its units: the charged item, its type, amount
 * and status. getCharges asks the server for the charges matching a charge type, property code and
 * unit code. It parses the reply into a list, and any failure leaves the list empty.
 * getAmountString formats the amount for display.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class PropertyCharges {
	private int chargeId;
	private ChargeItem chargeItem;
	private String chargeType;
	private String propertyCode;
	private int unitCode;
	private double amount;
	private String status;
	public int getChargeId() {
		return chargeId;
	}
	public void setChargeId(int chargeId) {
		this.chargeId = chargeId;
	}
	public ChargeItem getChargeItem() {
		return chargeItem;
	}
	public void setChargeItem(ChargeItem chargeItem) {
		this.chargeItem = chargeItem;
	}
	public String getChargeType() {
		return chargeType;
	}
	public void setChargeType(String chargeType) {
		this.chargeType = chargeType;
	}
	
	public String getPropertyCode() {
		return propertyCode;
	}
	public void setPropertyCode(String propertyCode) {
		this.propertyCode = propertyCode;
	}
	
	
	public int getUnitCode() {
		return unitCode;
	}
	public void setUnitCode(int unitCode) {
		this.unitCode = unitCode;
	}
	public double getAmount() {
		return amount;
	}
	/**
	 * Formats the current amount on each call, so it always matches amount.
	 */
	public String getAmountString() {
		return Config.formatNumber(amount);
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * All three filters are sent as given, in the order charge type, property code, unit code, and
	 * matching is done by the server.
	 */
	public ObservableList<PropertyCharges> getCharges(String chargeType, String propertyCode,
			int unitCode, User user){
		
		ObservableList<PropertyCharges> allCharges = FXCollections.observableArrayList();
		
		try {
			 Map<String, Object> params = new LinkedHashMap<>();
			 		params.put("chargeType", chargeType);
			 		params.put("propertyCode", propertyCode);
			 		params.put("unitCode", unitCode);		        		     
			 		 
			 		String response = Config.loadDataFromPhp("masterfetch?type=propertycharge", params, user);
			        
			        // If the request or parsing throws, the assignment never happens and the empty
			        // list made above is returned, so callers cannot tell a failure apart from "no
			        // charges".
			        allCharges = FXCollections.observableArrayList(new Gson().fromJson(response, PropertyCharges[].class));

		}catch(Exception t) {
			
		}
		
		return allCharges;
	}
	

}
