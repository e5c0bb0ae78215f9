/*
 * Holds one general-ledger account paired with a yes/no flag saying whether it counts in a
 * profit-and-loss selection. Lines come from two sources: one line is built locally for each
 * account of the user, all starting unticked, or a server fetch for a given code returns
 * ready-made lines. getIncludeCheck gives a table a checkbox that writes the user's tick back into
 * that line's flag.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;

public class ProfitNLossLines {
	private Account glAccount;
	private boolean include;
	
	public Account getGlAccount() {
		return glAccount;
	}

	public void setGlAccount(Account glAccount) {
		this.glAccount = glAccount;
	}

	public boolean isInclude() {
		return include;
	}

	public void setInclude(boolean include) {
		this.include = include;
	}

	/**
	 * Each account returned for the user becomes exactly one line, in the same order. An empty
	 * account list gives an empty list.
	 */
	public ObservableList<ProfitNLossLines> getAllLines(User user) {
        ObservableList<Account> allAccounts = Account.getAccounts(user);
		ObservableList<ProfitNLossLines> myEntries = FXCollections.observableArrayList();
		for (Account myAccount:allAccounts) {
			ProfitNLossLines line = new ProfitNLossLines();
			line.glAccount = myAccount;
			line.include = false;
			
			myEntries.add(line);
		}
		
		return myEntries;
	}
	
	public ObservableList<ProfitNLossLines> getAllLines(int code, User user) {
		
	     Map<String, Object> params = new LinkedHashMap<>();
			 						        params.put("code", code);

	        String response = Config.loadDataFromPhp("masterfetch?type=profitnlosslines", params, user);
	        
	        // Gson fills glAccount and include by field name, so the server's JSON keys must match
	        // those names.
	        ObservableList<ProfitNLossLines> myEntries = FXCollections.observableArrayList(new Gson().fromJson(response, ProfitNLossLines[].class));
	                

		return myEntries;
	}
	
	/**
	 * A new CheckBox is made on each call. Its starting state is copied from include, and each
	 * later click writes back to include, but changing include in code does not update an existing
	 * box.
	 */
	public CheckBox getIncludeCheck() {
		CheckBox check = new CheckBox();
		
		check.setSelected(isInclude());
		
		check.setOnAction((event)->{
			setInclude(check.isSelected());
		});
		
		return check;
	}

}
