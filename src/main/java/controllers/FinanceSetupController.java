/*
 * Shows payment methods in an editable table and saves each change at once. setUser loads the
 * methods with the user and appends a row whose code is 0 after them. Renaming a row or toggling
 * its reference checkbox calls updatePaymentMethod. That method posts the row to the server,
 * reloads the list with the code-0 row again on success, and shows the reply in the notification
 * pane.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.PaymentMethod;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.util.Callback;

import org.controlsfx.control.NotificationPane;

public class FinanceSetupController implements Initializable {

	private User user;

	@FXML
	AnchorPane holder;

	@FXML
	NotificationPane notificationPane;

	@FXML
	private TableView<PaymentMethod> paymentMethods;

	@FXML
	private TableColumn paymethod;

	@FXML
	private TableColumn requiresTransactionRef;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
		// Loading needs the user, so the table stays empty until setUser runs.
		paymentMethods.setItems(new PaymentMethod().getAllPaymentMethods(getUser()));
		PaymentMethod pMethod = new PaymentMethod();
		// The row with code 0 gives the table an extra row to edit, and edits to it are sent with
		// code 0.
		pMethod.setCode(0);
		paymentMethods.getItems().add(pMethod);
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		notificationPane.setContent(holder);
		notificationPane.showFromTopProperty();
		notificationPane.getStyleClass().add("dark");
		notificationPane.setCloseButtonVisible(true);

		requiresTransactionRef.setCellValueFactory(
				new Callback<TableColumn.CellDataFeatures<PaymentMethod, Boolean>, ObservableValue<Boolean>>() {

					@Override
					public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<PaymentMethod, Boolean> param) {
						PaymentMethod paymentMethod = param.getValue();

						// Each call builds a new property seeded from the row's flag. Its listener
						// sends an update whenever the cell's checkbox changes it, using the row's
						// current code and name.
						SimpleBooleanProperty booleanProp = new SimpleBooleanProperty(paymentMethod.isRequiresRef());
						booleanProp.addListener(new ChangeListener<Boolean>() {

							@Override
							public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
									Boolean newValue) {
								updatePaymentMethod(paymentMethod.getCode(), paymentMethod.getPaymentMethod(), newValue);
							}

						});
						return booleanProp;
					}
				});

		requiresTransactionRef.setCellFactory(
				new Callback<TableColumn<PaymentMethod, Boolean>, TableCell<PaymentMethod, Boolean>>() {
					@Override
					public TableCell<PaymentMethod, Boolean> call(TableColumn<PaymentMethod, Boolean> p) {
						// CheckBoxTableCell edits the property returned above, so ticking the box
						// triggers that listener.
						CheckBoxTableCell<PaymentMethod, Boolean> cell = new CheckBoxTableCell<PaymentMethod, Boolean>();
						cell.setAlignment(Pos.CENTER);
						return cell;
					}
				});

		paymethod.setCellValueFactory(new PropertyValueFactory<PaymentMethod, String>("paymentMethod"));
		paymethod.setCellFactory(TextFieldTableCell.forTableColumn());
		// Only the new name comes from the edit. The row's code and current reference flag are
		// sent with it.
		paymethod.setOnEditCommit(new EventHandler<TableColumn.CellEditEvent<PaymentMethod, String>>() {
			@Override
			public void handle(TableColumn.CellEditEvent<PaymentMethod, String> t) {
				PaymentMethod pl = (PaymentMethod) t.getTableView().getItems().get(t.getTablePosition().getRow());
				updatePaymentMethod(pl.getCode(), (String) t.getNewValue(), pl.isRequiresRef());
			}
		});

	}

	/**
	 * Runs the request on the calling thread, which for both handlers is the FX thread, so the
	 * table waits for the reply. requiresRef goes as 1 or 0.
	 */
	public void updatePaymentMethod(int id, String paymentMethod, boolean requiresRef) {
		try {
			Map<String, Object> params = new LinkedHashMap<>();
			params.put("code", id);
			params.put("description", paymentMethod);
			params.put("requiresRef", (requiresRef) ? 1 : 0);

			String response = Config.loadDataFromPhp("mastercreate?type=paymentmethods", params, getUser());
			System.out.println(response);
			Gson g = new Gson();

			JsonResponses jr = g.fromJson(response, JsonResponses.class);
			// Only a successful reply reloads the table, replacing edited rows with server data
			// and re-adding the code-0 row. The message shows in both cases.
			if (jr.isStatus()) {
				paymentMethods.setItems(new PaymentMethod().getAllPaymentMethods(getUser()));
				PaymentMethod pMethod = new PaymentMethod();
				pMethod.setCode(0);
				paymentMethods.getItems().add(pMethod);
			}

			notificationPane.setText(jr.getMessage());
			notificationPane.setGraphic(jr.getIconFromStatus());
			notificationPane.show();

		} catch (Exception e) {
			// Failures in the request or in parsing the reply show a generic notice.
			e.printStackTrace();
			notificationPane.setText("We encountered an error while processing your request. Kindly try again");
			notificationPane.setGraphic(Config.getBanIcon());
			notificationPane.show();
		}
	}

}
