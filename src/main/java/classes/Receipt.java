/*
 * Models a member's payment receipt and the server calls that act on it. getAllReceipts fetches
 * receipts filtered by posted and reversed flags. postReceipt and reverseReceipt send a receipt
 * number to the post endpoints and return the server's JsonResponses. deleteReceipt removes a
 * receipt and reduces the answer to true or false. None of these methods read the instance's own
 * fields, so a blank Receipt made with the no-args constructor can be used to call them. Gson
 * fills instances by field name from the server's JSON.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Receipt {
	private String receiptNo;
	private Member member;
	private Bank bank;
	private PaymentMethod paymentMethod;
	private String externalRefNo;
	private String paymentDate;
	private String receivedFrom;
	private double amount;
	private String user;
	private boolean posted;
	private boolean reversed;
	private String formatedAmount;
	
	
	
	/**
	 * Sets nine fields. posted and reversed stay false and formatedAmount stays null until set.
	 */
	public Receipt(String receiptNo, Member member, Bank bank, PaymentMethod paymentMethod, String externalRefNo,
			String paymentDate, String receivedFrom, double amount, String user) {
		super();
		this.receiptNo = receiptNo;
		this.member = member;
		this.bank = bank;
		this.paymentMethod = paymentMethod;
		this.externalRefNo = externalRefNo;
		this.paymentDate = paymentDate;
		this.receivedFrom = receivedFrom;
		this.amount = amount;
		this.user = user;
	}
	public String getReceiptNo() {
		return receiptNo;
	}
	public void setReceiptNo(String receiptNo) {
		this.receiptNo = receiptNo;
	}
	public Member getMember() {
		return member;
	}
	public void setMember(Member member) {
		this.member = member;
	}
	public Bank getBank() {
		return bank;
	}
	public void setBank(Bank bank) {
		this.bank = bank;
	}
	public PaymentMethod getPaymentMethod() {
		return paymentMethod;
	}
	public void setPaymentMethod(PaymentMethod paymentMethod) {
		this.paymentMethod = paymentMethod;
	}
	public String getExternalRefNo() {
		return externalRefNo;
	}
	public void setExternalRefNo(String externalRefNo) {
		this.externalRefNo = externalRefNo;
	}
	public String getPaymentDate() {
		return paymentDate;
	}
	public void setPaymentDate(String paymentDate) {
		this.paymentDate = paymentDate;
	}
	public String getReceivedFrom() {
		return receivedFrom;
	}
	public void setReceivedFrom(String receivedFrom) {
		this.receivedFrom = receivedFrom;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	/**
	 * Formats amount on each call instead of returning the stored string, so the shown value
	 * always follows amount.
	 */
	public String getFormatedAmount() {
		return Config.formatNumber(amount);
	}
	public void setFormatedAmount(String formatedAmount) {
		this.formatedAmount = formatedAmount;
	}
	public boolean isReversed() {
		return reversed;
	}
	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}
	
	/**
	 * Gives Gson and callers a way to create a blank receipt, for example just to call the fetch
	 * and post methods.
	 */
	public Receipt() {
		
	}
	
	/**
	 * Each flag goes to the server as 1 or 0. For example, posted=true and reversed=false sends
	 * posted=1 and reversed=0.
	 */
	public ObservableList<Receipt> getAllReceipts(boolean posted, boolean reversed, User user){
		ObservableList<Receipt> allReceipts = FXCollections.observableArrayList();
		
		try {
			Map<String, Object> params = new LinkedHashMap<>();
			 		params.put("posted", (posted==true ? 1:0));   
			 		params.put("reversed", (reversed==true ? 1:0));   
			  String response = Config.loadDataFromPhp("masterfetch?type=memberreceipts", params, user);
				        
				        Gson g = new Gson();
				        // Any exception from the request or from parsing skips this assignment, so
				        // the empty list above is returned.
				        allReceipts =  FXCollections.observableArrayList(g.fromJson(response, Receipt[].class));
			
		}catch (Exception e) {
			
		}
		
		return allReceipts;
	}
	
	/**
	 * The preset failure object is replaced by whatever non-null object Gson parses from the server
	 * reply.
	 */
	public JsonResponses postReceipt(String receiptNumber, User user) {
		
		 JsonResponses response = new JsonResponses();
		 	response.setStatus(false);
		 	response.setMessage("The receipt could not be posted");
		 	  Map<String, Object> params = new LinkedHashMap<>();
		 			  params.put("receiptNo", receiptNumber);
		 	  
		 	  // No exception is caught here, so a failed request or a parse error reaches the
		 	  // caller instead of the preset failure message.
		 	  String myResponse = Config.loadDataFromPhp("masterpost?type=receipt", params, user);
		 	  
		 	  	Gson g = new Gson();
		 	  	JsonResponses parsed = g.fromJson(myResponse, JsonResponses.class);
		 	  	if (parsed != null) {
		 	  		response = parsed;
		 	  	}
		 		  
		
		return response;
	}
	
	/**
	 * Same flow as postReceipt, against the reverse endpoint, except that whatever Gson parses,
	 * even null, replaces the preset failure object.
	 */
	public JsonResponses reverseReceipt(String receiptNumber, User user) {
		
		 JsonResponses response = new JsonResponses();
		 	response.setStatus(false);
		 	response.setMessage("The receipt could not be reverses");
		 	  Map<String, Object> params = new LinkedHashMap<>();
		 			  params.put("receiptNo", receiptNumber);
		 	  
		 	  String myResponse = Config.loadDataFromPhp("masterpost?type=reversereceipt", params, user);
		 	  
		 	  	Gson g = new Gson();
		 	  	response = g.fromJson(myResponse, JsonResponses.class);
		 		  
		
		return response;
	}
	
	/**
	 * A null or empty number returns false without calling the server. The key sent is
	 * receiptNumber, unlike the receiptNo key that posting and reversing send.
	 */
	public boolean deleteReceipt(String receiptNumber, User user) {
		if((receiptNumber != null && receiptNumber.equals("")==false))
		try {
			Map<String, Object> params = new LinkedHashMap<>();
	 			  params.put("receiptNumber", receiptNumber);
	 	  
	 	  String response = Config.loadDataFromPhp("masterdelete?type=memberreceipt", params, user);
	        
	        Gson g = new Gson();
	        JsonResponses jr =  g.fromJson(response, JsonResponses.class);
	        
	      // If the reply parses to null, isStatus throws a NullPointerException. The catch below
	      // then prints the trace and returns false.
	      if(!jr.isStatus()) { return false;}
	         else {return true;}
	        
		}catch (Exception t) {
			t.printStackTrace();
			return false;
		}
		else {return false;}
	}
	public boolean isPosted() {
		return posted;
	}
	public void setPosted(boolean posted) {
		this.posted = posted;
	}
}
