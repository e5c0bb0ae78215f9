/*
 * Holds one service-fee entry in a voucher: a vehicle, how many days it was inactive and the fee
 * charged. getAllEntries fetches a voucher's entries from the server, and post asks the server to
 * post that voucher. getEdit gives a table an editable inactive-days field that writes back into
 * the entry when it loses focus. Once a voucher is marked posted, the field is disabled.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

public class ServiceFeeEntries {
	private int id;
	private int voucherNo;
	private Vehicle vehicle;
	private double daysInActive;
	private double feeCharged;
	private String feeChargedString;
	private boolean voucherposted;
	public  boolean isVoucherposted() {
		return voucherposted;
	}
	public  void setVoucherposted(boolean voucherposted) {
		this.voucherposted = voucherposted;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getVoucherNo() {
		return voucherNo;
	}
	public void setVoucherNo(int voucherNo) {
		this.voucherNo = voucherNo;
	}
	public Vehicle getVehicle() {
		return vehicle;
	}
	public void setVehicle(Vehicle vehicle) {
		this.vehicle = vehicle;
	}
	public double getDaysInActive() {
		return daysInActive;
	}
	public void setDaysInActive(double daysInActive) {
		this.daysInActive = daysInActive;
	}
	public double getFeeCharged() {
		return feeCharged;
	}
	public void setFeeCharged(double feeCharged) {
		this.feeCharged = feeCharged;
	}
	public String getFeeChargedString() {
		return Config.formatNumber(feeCharged);
	}
	
	/**
	 * Reads through vehicle, so the vehicle must be non-null.
	 */
	public Member getOwner() {
		return vehicle.getOwner();
	}
	
	public void setFeeChargedString(String feeChargedString) {
		this.feeChargedString = feeChargedString;
	}
	/**
	 * Each call builds a new field, starting from the current value. For example, 3 inactive days
	 * shows as "3.0" because the double is turned into text.
	 */
	public TextField getEdit() {
		TextField textField = new TextField();

		
		textField.setDisable(isVoucherposted());
		textField.setPromptText("Inactive Days");
		textField.setText(getDaysInActive()+"");
		
		textField.addEventFilter(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				
				// Only digits and dots get through as typed characters. A value such as "1.2.3"
				// still passes this filter, and text pasted in is not filtered here, so the parse
				// below handles bad input.
				if(!event.getCharacter().matches("[0123456789.]")) {

					event.consume();
				}
			}
		});
		
		textField.focusedProperty().addListener((observable, oldValue, focused)->{
			// The value is written back only when focus leaves the field. Text that cannot be
			// parsed, such as "1.2.3" or an empty field, sets inactive days to 0.
			if(!focused) {
				try {
					setDaysInActive(Double.parseDouble(textField.getText().trim()));
				}catch (NumberFormatException y) {
					setDaysInActive(0);
				}
			}
		});
		
		return textField;
	}
	
	/**
	 * No exception is caught here, so a failed request or parse reaches the caller.
	 */
	public ObservableList<ServiceFeeEntries> getAllEntries(int voucherNo, User user){
		ObservableList<ServiceFeeEntries> allEntries = FXCollections.observableArrayList();
		
		Map<String, Object> params = new LinkedHashMap<>();
	 			  params.put("voucherNo", voucherNo);
	 	  
	 	  String response = Config.loadDataFromPhp("masterfetch?type=servicefeeentries", params, user);
	        
	        Gson g = new Gson();
	        allEntries = FXCollections.observableArrayList(g.fromJson(response, ServiceFeeEntries[].class));	
		
		return allEntries;
	}
	
	/**
	 * The preset failure reply is replaced by whatever Gson parses from the server's answer. An
	 * unparsable reply throws instead, because nothing here catches it.
	 */
	public JsonResponses post(int voucherNo, User user) {
		JsonResponses jr = new JsonResponses();
		jr.setMessage("The Service Charge could not be posted");
		jr.setStatus(false);
		
		Gson g = new Gson();
		
		Map<String, Object> params = new LinkedHashMap<>();
 			params.put("voucherNo", voucherNo);
       String response = Config.loadDataFromPhp("masterpost?type=servicecharge", params, user);
       System.out.println(response);
       jr = g.fromJson(response, JsonResponses.class);
		
		return jr;
	}

}
