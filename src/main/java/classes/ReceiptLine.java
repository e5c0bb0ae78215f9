/*
 * Represents one line of a receipt: a transaction type and amount, optionally tied to a loan or
 * vehicle. Lines are fetched per receipt number, and each fetched line gets the current user
 * stamped onto it. Its delete button needs that user to call the server. After a successful
 * delete, the button reloads the receipt's lines, re-totals them and pushes the list and total
 * into static fields of ReceiptController. The edit and delete buttons are built fresh on each
 * getter call, as table cells ask for them.
 */
package classes;

import com.google.gson.Gson;

import controllers.ReceiptController;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;

public class ReceiptLine {
	/**
	 * The user is not part of the constructors. getAllReceiptLines sets it on every fetched line,
	 * and the delete button reads it.
	 */
	private User user;
	int lineNo;
	Loan loan;
	Vehicle vehicle;
	private TransactionTypes transactionType;
	private double amount;
	private String myName;
	private String formattedAmount; 
	
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	
	
	public String getMyName() {
		return "jordan";
	}
	
	public void setMyName(String myName) {
		this.myName = myName;
	}
	public ReceiptLine() {
		
	}
	public int getLineNo() {
		return lineNo;
	}
	public void setLineNo(int lineNo) {
		this.lineNo = lineNo;
	}
	public Loan getLoan() {
		return loan;
	}
	public void setLoan(Loan loan) {
		this.loan = loan;
	}
	public Vehicle getVehicle() {
		return vehicle;
	}
	public void setVehicle(Vehicle vehicle) {
		this.vehicle = vehicle;
	}
	public TransactionTypes getTransactionType() {
		return transactionType;
	}
	public void setTransactionType(TransactionTypes transactionType) {
		this.transactionType = transactionType;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	
	public String getFormattedAmount() {
		return Config.formatNumber(amount);
	}
	public void setFormattedAmount(String formattedAmount) {
		this.formattedAmount = formattedAmount;
	}
	/**
	 * Builds a new pencil-icon button, 16 px and green-filled, on each call.
	 */
	public Button getEdit() {
		FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.PENCIL);
		
		icon.setStyle("-fx-fill: #4CAF50;");
		icon.setSize("16.0");
		
		Button editButton = new Button();
		editButton.setGraphic(icon);
		
		editButton.setOnAction((event) -> {
		});
		
		return editButton;
	}
	
	/**
	 * Each call builds a new trash-icon button. Its handler reads lineNo and user at click time,
	 * not when the button is built.
	 */
	public Button getDelete() {
		FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
		
		icon.setStyle("-fx-fill: #d32f2f;");
		icon.setSize("16.0");
		
		Button deleteButton = new Button();
		deleteButton.setGraphic(icon);
		
		deleteButton.setOnAction((event) -> {
			
			
			try {
				Map<String, Object> params = new LinkedHashMap<>();
		 			  params.put("receiptLine", getLineNo());

		       String response = Config.loadDataFromPhp("masterdelete?type=receiptline", params, getUser());
		      
		        
		        Gson g = new Gson();
		        
		        JsonResponses jr = g.fromJson(response, JsonResponses.class);
		        
		        System.out.println(response);
		        
		        if(jr.isStatus()) {
		        	// The server's reply message is used as the receipt number to reload, so the
		        	// remaining lines of the same receipt come back with the user already set.
		        	ObservableList<ReceiptLine> allLines = new ReceiptLine().getAllReceiptLines(jr.getMessage(), getUser());
		        	double total = 0;
		        	// Adds up the remaining lines. For example, amounts 100 and 250.5 give a total
		        	// of 350.5, which is formatted and shown.
		        	for (ReceiptLine line:allLines) {
		        		total += line.amount;
		        	}
		        	
		        	// These static controller fields must already be set, or this throws. The
		        	// catch below then only prints the trace, and the table keeps its old rows.
		        	ReceiptController.myAmount.setText(Config.formatNumber(total));
		        	ReceiptController.myLines.setItems(allLines);
		        	
		        }
			}catch (Exception t) {
				t.printStackTrace();
			}
		});
		
		return deleteButton;
	}
	
	/**
	 * Leaves user and vehicle null. Call setUser before the delete button is used.
	 */
	public ReceiptLine(int lineNo, TransactionTypes transactionType, double amount,
			Loan myLoan) {
		super();
		this.lineNo = lineNo;

		this.transactionType = transactionType;
		this.amount = amount;
		this.loan = myLoan;
		
	}
	
	public ObservableList<ReceiptLine> getAllReceiptLines(String receiptNo, User user){
		ObservableList<ReceiptLine> allReceiptLines = FXCollections.observableArrayList();
		ObservableList<ReceiptLine> toReturn = FXCollections.observableArrayList();
		try {
			Map<String, Object> params = new LinkedHashMap<>();
				params.put("receiptNo", receiptNo);
			String response = Config.loadDataFromPhp("masterfetch?type=receiptlines", params, user);
			
			Gson g = new Gson();
			
			allReceiptLines = FXCollections.observableArrayList(g.fromJson(response, ReceiptLine[].class));
			
			// Copies each line into toReturn after stamping the user. If parsing throws, toReturn
			// stays empty, and the exception is printed.
			for (ReceiptLine myLine:allReceiptLines) {
				myLine.setUser(user);
				
				toReturn.add(myLine);
			}
			
		}catch (Exception y) {
			y.printStackTrace();
		}
		
		return toReturn;
	}

}
