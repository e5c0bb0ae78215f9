/*
 * Holds one rental property record: its landlord, agents, agency percentage and bank details. Gson
 * fills it from the server's JSON. getAllProperties is an instance method, so callers need an
 * instance, often a blank one, to fetch the full list. toString returns the name, so a Property
 * placed directly in a JavaFX list or combo box shows as its name. There is no local validation.
 * Every field is taken as the server sends it.
 */
package classes;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedHashMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Gson fills these private fields by matching their names to JSON keys, so renaming a field
 * changes which key it reads. The landlord and the two staff fields are nested objects in the
 * JSON, not codes.
 */
public class Property {
	private String propertyCode;
	private String name;
	private Vendor landlord;
	private String lrNumber;
	private String propertyLocation;
	private Employee salesAgent;
	private Employee propertyManager;
	private double agencyPercentage;
	private String bankName;
	private String bankBranch;
	private String bankAccountNo;
	private String bankAccountName;
	private String propertyImage;
	
	public String getPropertyCode() {
		return propertyCode;
	}
	public void setPropertyCode(String propertyCode) {
		this.propertyCode = propertyCode;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Vendor getLandlord() {
		return landlord;
	}
	public void setLandlord(Vendor landlord) {
		this.landlord = landlord;
	}
	public String getLrNumber() {
		return lrNumber;
	}
	public void setLrNumber(String lrNumber) {
		this.lrNumber = lrNumber;
	}
	public String getPropertyLocation() {
		return propertyLocation;
	}
	public void setPropertyLocation(String propertyLocation) {
		this.propertyLocation = propertyLocation;
	}
	public Employee getSalesAgent() {
		return salesAgent;
	}
	public void setSalesAgent(Employee salesAgent) {
		this.salesAgent = salesAgent;
	}
	public Employee getPropertyManager() {
		return propertyManager;
	}
	public void setPropertyManager(Employee propertyManager) {
		this.propertyManager = propertyManager;
	}
	public double getAgencyPercentage() {
		return agencyPercentage;
	}
	public void setAgencyPercentage(double agencyPercentage) {
		this.agencyPercentage = agencyPercentage;
	}
	public String getBankName() {
		return bankName;
	}
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
	public String getBankBranch() {
		return bankBranch;
	}
	public void setBankBranch(String bankBranch) {
		this.bankBranch = bankBranch;
	}
	public String getBankAccountNo() {
		return bankAccountNo;
	}
	public void setBankAccountNo(String bankAccountNo) {
		this.bankAccountNo = bankAccountNo;
	}
	public String getBankAccountName() {
		return bankAccountName;
	}
	public void setBankAccountName(String bankAccountName) {
		this.bankAccountName = bankAccountName;
	}
	public String getPropertyImage() {
		return propertyImage;
	}
	public void setPropertyImage(String propertyImage) {
		this.propertyImage = propertyImage;
	}
	
	/**
	 * JavaFX list cells and combo boxes without a custom cell factory show items through toString,
	 * so this decides what the user sees for a property.
	 */
	@Override
	public String toString() {
		return name; 
	}
	
	/**
	 * The request sends an empty parameter map. Arrays.asList wraps the parsed array in a
	 * fixed-size list, so add or remove on the returned list throws UnsupportedOperationException,
	 * while set still works. No exception is caught here, so a failed request or parse reaches the
	 * caller.
	 */
	public ObservableList<Property> getAllProperties(User user){
		return FXCollections.observableList
				(Arrays.asList (new Gson().fromJson
						(Config.loadDataFromPhp("masterfetch?type=properties", new LinkedHashMap<>(), user), Property[].class)));
	}
	

}
