/*
 * Opens two financial reports from hyperlinks. Each link calls Config.getReport with a title, a
 * server endpoint, empty data parameters, a Jasper report file and report parameters holding
 * Config.saccoName. It passes the user given by setUser.
 */
package controllers;

import classes.Config;
import classes.User;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;

public class FinancialReportsController implements Initializable {

	private User user;

	public void setUser(User user) {
		this.user = user;
	}

	@FXML
	private Hyperlink trialBalance;
	
	@FXML
	private Hyperlink profitAndLossStatement;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		trialBalance.setOnAction((e) -> {
			Map<String, Object> dataParams = new LinkedHashMap<>();
			Map<String, Object> reportParams = new LinkedHashMap<>();
			reportParams.put("saccoName", Config.saccoName);
			new Config().getReport("Trial Balance", "masterfetch?type=trialbalance", dataParams, "trialbalance.jasper",
					reportParams, user);
			// Clearing the visited flag keeps the link looking unused, so it reads the same for
			// another run.
			trialBalance.setVisited(false);
		});
		
		profitAndLossStatement .setOnAction((e) -> {
			Map<String, Object> dataParams = new LinkedHashMap<>();
			Map<String, Object> reportParams = new LinkedHashMap<>();
			reportParams.put("saccoName", Config.saccoName);
			new Config().getReport("Profit and Loss Statement", "masterfetch?type=profitandlossstatement", dataParams, "profitandlossstatement.jasper",
					reportParams, user);
			profitAndLossStatement.setVisited(false);
		});

	}

}
