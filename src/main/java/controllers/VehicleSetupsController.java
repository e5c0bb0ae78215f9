/*
 * JavaFX controller for three editable tables: vehicle makes, vehicle models and standard fees.
 * Each committed cell edit builds a parameter map from the edited row. It posts the map with the
 * current user through Config.loadDataFromPhp, parses the JSON reply into JsonResponses and shows
 * its message and status icon in notificationPane. Most edits then reload the affected tables.
 * Table loads are queued with Platform.runLater and read getUser() only when they run, after
 * initialize has returned, so a user set through setUser before then is the one sent.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.User;
import classes.VehicleFees;
import classes.VehicleMakes;
import classes.VehicleModels;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.util.Callback;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.controlsfx.control.NotificationPane;

public class VehicleSetupsController implements Initializable{
	/**
	 * Sent with every server call and every table load; it stays null until setUser is called.
	 */
	private User user;
	@FXML private TableView<VehicleMakes> vehicleMakes;
	/**
	 * Columns are declared with raw types; each edit handler below supplies the row and value
	 * types.
	 */
	@FXML private TableColumn colVehicleMake;

	@FXML private TableView<VehicleModels> allModels;
	@FXML private TableColumn colMake;
	@FXML private TableColumn colModel;
	@FXML private TableColumn colCapacity;
	@FXML private TableColumn dailyFee;

	@FXML private TableView<VehicleFees> vehicleFees;
	@FXML private TableColumn feeDescription;
	@FXML private TableColumn feeAmount;

	/**
	 * Placed inside notificationPane during initialize, so messages slide over the tables.
	 */
	@FXML AnchorPane holder;
        @FXML NotificationPane notificationPane;
        
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
            // The pane must wrap the content before any notification can be shown over it.
            notificationPane.setContent(holder);
            notificationPane.showFromTopProperty();
            notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
            notificationPane.setCloseButtonVisible(true);
            // Only queues the load; the makes table fills after initialize returns, and that load
            // in turn queues the models load.
            loadVehicleMakes();
            colVehicleMake.setCellValueFactory(new PropertyValueFactory<VehicleMakes, String>("description"));
            colVehicleMake.setCellFactory(TextFieldTableCell.forTableColumn());
            // The committed text is not written into the row here; the reload at the end replaces
            // all rows with fresh server data. The trailing blank row sends Code 0.
            colVehicleMake.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<VehicleMakes, String>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<VehicleMakes, String> t) {
                    // The row index from the edit position picks the edited item out of the
                    // table's current items.
                    VehicleMakes item = t.getTableView().getItems().get(t.getTablePosition().getRow());
                    String vehicleMake = t.getNewValue();
                    try {
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("Description", vehicleMake);
                        params.put("Code", item.getCode());
                        String response = Config.loadDataFromPhp("mastercreate?type=vehiclemake", params, getUser());
                        System.out.println(response);
                        Gson g = new Gson();
                        JsonResponses jr = g.fromJson(response, JsonResponses.class);
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                        loadVehicleMakes();
                    } catch (Exception ex){
                        notificationPane.setText("We encountered an error while processing your request. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    }
                }
            });

            colModel.setCellValueFactory(new PropertyValueFactory<VehicleModels, String>("description"));
            colModel.setCellFactory(TextFieldTableCell.forTableColumn());
            colModel.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<VehicleModels, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<VehicleModels, String> t) {
                        VehicleModels item = t.getTableView().getItems().get(t.getTablePosition().getRow());
                        String vehicleModel = t.getNewValue();
                        // Only the name changes; make code, capacity and fee are copied from the
                        // row so the full model is resent.
                        updateVehicleModel(item.getCode(), vehicleModel, item.getMake().getCode(), item.getCapacity(), item.getDailyFee());
                    }
                });

            colCapacity.setCellValueFactory(new PropertyValueFactory<VehicleModels, Integer>("capacity"));
            // The converter turns an empty cell into null, which the handler checks for below.
            colCapacity.setCellFactory(TextFieldTableCell.forTableColumn(new IntegerStringConverter()));
            colCapacity.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<VehicleModels, Integer>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<VehicleModels, Integer> t) {
                    VehicleModels item = t.getTableView().getItems().get(t.getTablePosition().getRow());
                    // A cleared cell shows a prompt and reloads models so the cell shows stored
                    // values again, without calling the server.
                    if (t.getNewValue() == null) {
                        showMissingValue();
                        loadVehicleModels();
                        return;
                    }
                    int capacity = t.getNewValue();
                    // The int capacity widens to the double parameter, so 14 is sent as 14.0.
                    updateVehicleModel(item.getCode(), item.getDescription(), item.getMake().getCode(), capacity, item.getDailyFee());
                }
            });

            dailyFee.setCellValueFactory(new PropertyValueFactory<VehicleModels, Double>("dailyFee"));
            dailyFee.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
            dailyFee.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<VehicleModels, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<VehicleModels, Double> t) {
                    VehicleModels item = t.getTableView().getItems().get(t.getTablePosition().getRow());
                    if (t.getNewValue() == null) {
                        showMissingValue();
                        loadVehicleModels();
                        return;
                    }
                    double dailyFee = t.getNewValue();
                    updateVehicleModel(item.getCode(), item.getDescription(), item.getMake().getCode(), item.getCapacity(), dailyFee);
                }
            });

            // Queued so that getUser() is read after setUser has had a chance to run; the make
            // list is fetched once here.
            Platform.runLater(()->{
                final ObservableList<VehicleMakes> allVehiclemakes = new VehicleMakes().getAllMakes(getUser());
                // Each call wraps the row's make in a new property, so the cell shows the make but
                // nothing binds back to the row.
                colMake.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<VehicleModels, VehicleMakes>, ObservableValue<VehicleMakes>>() {
                    @Override
                    public ObservableValue<VehicleMakes> call(TableColumn.CellDataFeatures<VehicleModels, VehicleMakes> param) {
                        VehicleModels model = param.getValue();
                        VehicleMakes selectedMake = model.getMake();
                        return new SimpleObjectProperty<VehicleMakes>(selectedMake);
                    }
                });
                // The combo choices are fixed to this list, so makes added later do not appear
                // until the controller is initialized again.
                colMake.setCellFactory(ComboBoxTableCell.forTableColumn(allVehiclemakes));
                colMake.setOnEditCommit(
                    new EventHandler<TableColumn.CellEditEvent<VehicleModels, VehicleMakes>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<VehicleModels, VehicleMakes> t) {
                        VehicleModels item = t.getTableView().getItems().get(t.getTablePosition().getRow());
                        VehicleMakes myMake = t.getNewValue();
                        // The chosen make supplies only its code; the other fields come unchanged
                        // from the row.
                        updateVehicleModel(item.getCode(), item.getDescription(), myMake.getCode(), item.getCapacity(), item.getDailyFee());
                    }
                });
                // The fees table is first filled here, inside the same queued task.
                vehicleFees.setItems(new VehicleFees().getAllStandardFees(getUser()));
            });

            // No editable cell factory is set on this column, so only the amount is edited in this
            // table.
            feeDescription.setCellValueFactory(new PropertyValueFactory<VehicleFees, String>("name"));
            feeAmount.setCellValueFactory(new PropertyValueFactory<VehicleFees, Double>("amount"));
            feeAmount.setCellFactory(TextFieldTableCell.forTableColumn(new DoubleStringConverter()));
            feeAmount.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<VehicleFees, Double>>(){
                    @Override
                    public void handle(TableColumn.CellEditEvent<VehicleFees, Double> t) {
                        VehicleFees item = t.getTableView().getItems().get(t.getTablePosition().getRow());
                        if (t.getNewValue() == null) {
                            showMissingValue();
                            // On a cleared amount the fees are reloaded from the server to show
                            // the stored values again.
                            vehicleFees.setItems(new VehicleFees().getAllStandardFees(getUser()));
                            return;
                        }
                        double amount = t.getNewValue();
                        System.out.println(item.getCode() + " Am here");
                        // The fee code selects which standard fee is updated; unknown codes fall back to the joining fee
                        String url = "vehiclesetupjoiningfee";
                        if(item.getCode() == 1){
                            url = "vehiclesetupjoiningfee";
                        } else if(item.getCode() == 2){
                            url = "vehiclesetupdailyfee";
                        } else if(item.getCode() == 3){
                            url = "vehiclesetupmonthlyfee";
                        } else if(item.getCode() == 4){
                            url = "vehiclesetupnoobjectionfee";
                        }
                        // Unlike the other handlers, a successful fee update does not reload the
                        // fee table.
                        try {
                            Map<String, Object> params = new LinkedHashMap<>();
                            params.put("amount", amount);
                            String response = Config.loadDataFromPhp("masterupdate?type=" + url, params, getUser());
                            Gson g = new Gson();
                            JsonResponses jr = g.fromJson(response, JsonResponses.class);
                            notificationPane.setText(jr.getMessage());
                            notificationPane.setGraphic(jr.getIconFromStatus());
                            notificationPane.show();
                        } catch (Exception e) {
                            notificationPane.setText("We encountered an error while processing your request. Please try again later");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                            e.printStackTrace();
                        }
                    }
                });
	}
        
	/**
	 * Replaces all make rows, appends the blank entry row, then queues a models reload, so models
	 * refresh after makes.
	 */
	public void loadVehicleMakes(){
            Platform.runLater(()->{
                vehicleMakes.setItems(new VehicleMakes().getAllMakes(getUser()));
                // Blank row with code 0 lets the user enter a new make
                vehicleMakes.getItems().add(new VehicleMakes(0, ""));
                loadVehicleModels();
            });
        }
	
	/**
	 * Shared by the number-column handlers when the converter yields null for an empty cell.
	 */
	private void showMissingValue(){
            notificationPane.setText("Please enter a value.");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
	}
	
	/**
	 * Replaces all model rows and appends a blank entry row; it is queued, so callers see the
	 * change only after the current event finishes.
	 */
	public void loadVehicleModels(){
            Platform.runLater(()->{
                allModels.setItems(new VehicleModels().getAllModels(getUser()));
                // Blank row with code 0 lets the user enter a new model
                allModels.getItems().add(new VehicleModels(0, "", new VehicleMakes(), 0, 0.0));
            });
	}
	
	/**
	 * Sends every field of one model to the same create endpoint, whichever cell changed. capacity
	 * arrives as a double because the callers pass an int or the row's value.
	 */
	public void updateVehicleModel(int modelCode, String modelName, int make, double capacity, double dailyFee){
		try {
                    // Hides any earlier message first, so the next show() displays only this
                    // reply.
                    notificationPane.hide();
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("Code", modelCode);
                    params.put("Model", modelName);
                    params.put("Make", make);
                    params.put("Capacity", capacity);
                    params.put("DailyFee", dailyFee);
                    String response = Config.loadDataFromPhp("mastercreate?type=vehiclemodel", params, getUser());
                    System.out.println(response);
                    Gson g = new Gson();
                    JsonResponses jr = g.fromJson(response, JsonResponses.class);
                    // A true status triggers a models reload here. The loadVehicleMakes call below
                    // reloads models again whatever the status.
                    if(jr.isStatus()){
                        loadVehicleModels();
                    }  
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();   
                    // Also queues a models reload, so a failed update still resets the table to
                    // server values.
                    loadVehicleMakes();
                } catch(Exception ex){
                    notificationPane.setText("We encountered an error while processing your request. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
               
	}
}
