/*
 * Backs a JavaFX screen that lists vehicles in a table and offers search, delete, edit, add,
 * statement reports, report filter dialogs and an Excel import. initialize wires the controls, and
 * loadVehicles fetches the vehicle list off the FX thread and swaps it into both the table and
 * toSearch, the unfiltered copy that the search box filters. The add and edit dialogs and the
 * import confirmation each reload the table when their window hides. The user given to setUser is
 * read when a handler runs and is passed to every server call, report and child controller, so it
 * needs to be set before the controls are used.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.User;
import classes.Vehicle;
import classes.VehicleImport;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import sollevia.AllVehiclesReportFilter;
import sollevia.VehicleMonthlyArrears;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.MaskerPane;

public class AllVehiclesController implements Initializable {

    /**
     * Unfiltered source for the search box. loadVehicles replaces it with a list separate from the
     * table's items, so clearing the table during a search does not empty it.
     */
    ObservableList<Vehicle> toSearch = FXCollections.observableArrayList();
    /**
     * One import-confirmation window shared by every instance of this controller; each import
     * replaces its scene, title and hiding handler before showing it again.
     */
    public static Stage confirmImport = new Stage();
    /**
     * Read through getUser when a handler runs, not when the handler is wired, so a user set after
     * initialize still reaches every call.
     */
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
    @FXML
    private JFXButton addVehicle;

    @FXML
    private JFXButton excelImport;

    @FXML
    private JFXButton vehicleStatement;

    @FXML
    private JFXButton vehicleMonthlyStatement;

    @FXML
    private JFXButton allVehiclesMonthly;

    @FXML
    private JFXButton deleteVehicle;

    @FXML
    private JFXButton editVehicle;

    @FXML
    private JFXButton allVehiclesReport;

    @FXML
    private JFXButton refresh;

    @FXML
    private TableView<Vehicle> allVehicles;

    @FXML
    private TableColumn colVehicleRegNo;

    @FXML
    private TableColumn colFleetNumber;

    @FXML
    private TableColumn colMake;

    @FXML
    private TableColumn colModel;

    @FXML
    private TableColumn serviceArrears;

    @FXML
    private TableColumn colName;

    @FXML
    private TableColumn colOwner;

    @FXML
    private TextField searchBar;

    @FXML
    private JFXButton clearFilter;
    /**
     * Overlay shown during a load. It is toggled only through Platform.runLater because
     * loadVehicles fetches on a background thread.
     */
    @FXML
    MaskerPane masker;

    @FXML
    void onEnter(ActionEvent event) {

    }
    /**
     * Starts the first load before wiring the controls. The load fetches on a background thread
     * and queues the table work for the FX thread, so that work runs after initialize returns.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        loadVehicles();
        refresh.setOnAction((e)->{
            loadVehicles();
        });
        // Each factory looks up the named property on every Vehicle, either a ...Property method
        // or a getter. The arrears column shows the preformatted string rather than a number.
        colVehicleRegNo.setCellValueFactory(new PropertyValueFactory<Vehicle,String>("regNo"));
        colFleetNumber.setCellValueFactory(new PropertyValueFactory<Vehicle,String>("fleetNumber"));
        colMake.setCellValueFactory(new PropertyValueFactory<Vehicle,String>("make"));
        colModel.setCellValueFactory(new PropertyValueFactory<Vehicle,String>("model"));
        colName.setCellValueFactory(new PropertyValueFactory<Vehicle,String>("name"));
        colOwner.setCellValueFactory(new PropertyValueFactory<Vehicle,String>("owner"));
        serviceArrears.setCellValueFactory(new PropertyValueFactory<Vehicle,String>("serviceArrearsString"));
        // Deletes the selected vehicle by registration, then reloads the table on success or shows
        // the server's message on refusal.
        deleteVehicle.setOnAction((e)->{
            try {

                Vehicle m = allVehicles.getSelectionModel().getSelectedItem();
                Map<String,Object>params=new LinkedHashMap<>();
                params.put("vehicleReg",m.getRegNo());
                Gson g = new Gson();
                // Posts the registration as vehicleReg. The JSON reply's status picks between
                // reloading and the error alert, whose text comes from the reply's message.
                String response2 = Config.loadDataFromPhp("masterdelete?type=vehicle",params,getUser());

                JsonResponses myResponse = g.fromJson(response2,JsonResponses.class);
                if(myResponse.isStatus()){
                    loadVehicles();
                }else{
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Could not delete");
                    alert.setHeaderText("The vehicle could not be deleted");
                    alert.setContentText(myResponse.getMessage());
                    alert.showAndWait();
                }
            } catch (Exception t) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Could not delete");
                alert.setHeaderText("We encountered an error while deleting the vehicle. Please try again later");
                alert.showAndWait();
            }
        });
        // Each row opens the edit dialog on a double-click.
        allVehicles.setRowFactory(tableView -> {
            final TableRow<Vehicle> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // The first click of a double-click selects the row, so the selected item is the
                // clicked vehicle. Empty filler rows below the data are ignored.
                if (event.getClickCount() == 2 && (! row.isEmpty()) ) {
                    Vehicle rowData = row.getItem();
                    Vehicle vehicle = allVehicles.getSelectionModel().getSelectedItem();
                    if(!vehicle.equals(null)){
                        editVehicle(vehicle);
                    }

                }
            });
            return row;
        });

        // Clearing the text fires the search listener, and an empty query matches every vehicle in
        // toSearch, so the full list comes back.
        clearFilter.setOnAction((e)->{
            searchBar.setText("");
        });
        // Builds the statement for the selected vehicle. With no selection, or a vehicle missing
        // its owner, model or make, the NullPointerException shows an alert and nothing opens.
        vehicleStatement.setOnAction((e)->{
            try {
                Vehicle h = allVehicles.getSelectionModel().getSelectedItem();
                Map<String,Object>dataParams=new LinkedHashMap<>();
                dataParams.put("regNo",h.getRegNo());
                Map<String,Object> reportParams=new LinkedHashMap<>();
                reportParams.put("saccoName", Config.saccoName);
                reportParams.put("owner.memberNumber", h.getOwner().getMemberNumber());
                reportParams.put("owner.fullName", h.getOwner().getFullName());
                reportParams.put("model.description", h.getModel().getDescription());
                reportParams.put("make.description", h.getMake().getDescription());
                reportParams.put("fleetNumber", h.getFleetNumber());
                reportParams.put("regNo", h.getRegNo());
                // Config.getReport is given the title, the endpoint with dataParams, the jasper
                // template and the header values in reportParams.
                new Config().getReport("Vehicle Statement","masterfetch?type=vehicleentries",dataParams,"vehiclestatement.jasper",reportParams,getUser());
            }catch(NullPointerException e1){
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Could not load statement");
                alert.setHeaderText("Select a vehicle that has an owner, make and model to view its statement");
                alert.showAndWait();
            }catch (Exception t) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your report. Please contact support");
                alert.showAndWait();
            }
        });
        // Takes the same parameters as the vehicle statement but uses a different endpoint and
        // template. A missing selection, owner, model or make ends in the empty
        // NullPointerException catch, so nothing opens and no alert shows.
        vehicleMonthlyStatement.setOnAction((e)->{
            try {
                Vehicle h = allVehicles.getSelectionModel().getSelectedItem();
                Map<String,Object>dataParams=new LinkedHashMap<>();
                dataParams.put("regNo",h.getRegNo());
                Map<String,Object> reportParams=new LinkedHashMap<>();
                reportParams.put("saccoName", Config.saccoName);
                reportParams.put("owner.memberNumber", h.getOwner().getMemberNumber());
                reportParams.put("owner.fullName", h.getOwner().getFullName());
                reportParams.put("model.description", h.getModel().getDescription());
                reportParams.put("make.description", h.getMake().getDescription());
                reportParams.put("fleetNumber", h.getFleetNumber());
                reportParams.put("regNo", h.getRegNo());
                new Config().getReport("Vehicle Monthly Statement","masterfetch?type=vehiclemonthlystatement",dataParams,"vehiclemonthlystatement.jasper",reportParams,getUser());
            }catch(NullPointerException e1){

            }catch (Exception t) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your report. Please contact support");
                alert.showAndWait();
            }
        });
        // Opens the report filter as a modal dialog and blocks until it closes. The filter
        // controller receives the user, and the table is not reloaded afterwards.
        allVehiclesReport.setOnAction((e)->{
            try{
                FXMLLoader loader = new FXMLLoader();

                // The screen is loaded from a classpath resource. If the resource is missing,
                // getResource returns null, openStream throws, and the outer catch shows the
                // alert.
                AnchorPane itemPane = loader.load(getClass().getResource("/filtersfxml/allvehiclesreportfilter.fxml").openStream());
                Scene editMember = new Scene(itemPane);
                AllVehiclesReportFilter controller = loader.getController();
                controller.setUser(getUser());
                Stage stage = new Stage();
                // Escape closes the dialog, as it does in every dialog this controller opens.
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if(key == KeyCode.ESCAPE) {
                            stage.close();
                        }

                    }
                });
                stage.setScene(editMember);
                stage.setTitle("Filter Report");
                stage.setResizable(false);
                try {
                    stage.initModality(Modality.APPLICATION_MODAL);
                }catch (Exception e1){}
                stage.showAndWait();
            } catch(Exception p){
                p.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading the filter report screen. Please contact support");
                alert.showAndWait();
            }
        });
        // Follows the same pattern as the report filter, using the monthly arrears filter screen
        // and controller.
        allVehiclesMonthly.setOnAction((e)->{
            try{
                FXMLLoader loader = new FXMLLoader();

                AnchorPane itemPane = loader.load(getClass().getResource("/filtersfxml/vehiclemonthlyarrears.fxml").openStream());
                VehicleMonthlyArrears controller = loader.getController();
                controller.setUser(getUser());
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if(key == KeyCode.ESCAPE) {
                            stage.close();
                        }

                    }
                });
                stage.setScene(editMember);
                stage.setTitle("Filter Report");
                stage.setResizable(false);
                try {
                    stage.initModality(Modality.APPLICATION_MODAL);
                }catch (Exception e1){}
                stage.showAndWait();
            } catch(Exception p){
                p.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading the filter report screen. Please contact support");
                alert.showAndWait();
            }
        });
        // Deferred with runLater so the file dialog opens after the click event finishes. Reading
        // the workbook and building the rows still happen on the FX thread.
        excelImport.setOnAction((e)->{
             Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    FileChooser chooser = new FileChooser();
                    chooser.setTitle("Select Excel to Import Vehicles from");
                    chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx","*.csv"));
                    try {
                        File file = chooser.showOpenDialog(new Stage());
                        if(file !=null){
                            // A file that is not an .xlsx workbook, a .csv included, throws here
                            // and lands in the outer catch with the could-not-import alert.
                            XSSFWorkbook wb=new XSSFWorkbook(file);
                            XSSFSheet ws=wb.getSheetAt(0);
                            javafx.collections.ObservableList toImport = FXCollections.observableArrayList();
                            // Row 0 is treated as a header and skipped. getLastRowNum is the index
                            // of the last row, hence the <= comparison. Columns 0 to 6 are read as
                            // reg no, fleet number, member no, member name, make, model and alias.
                            for(int a=1;a<=ws.getLastRowNum();a++){
                               Row myRow=ws.getRow(a);
                               try {
                                   VehicleImport myImport = new VehicleImport();
                                   try{
                                       Cell myCell=myRow.getCell(0);
                                       myImport.setRegNo(myCell.toString());
                                   }catch(Exception t){
                                       myImport.setMemberNo("");
                                   }
                                   try{
                                       // For this and the later columns, an absent cell makes
                                       // getCell return null, toString then throws, and the catch
                                       // stores an empty string instead.
                                       Cell myCell=myRow.getCell(1);
                                       myImport.setFleetNumber(myCell.toString());
                                   }catch(Exception t){
                                       myImport.setFleetNumber("");
                                   }
                                   try{
                                       Cell myCell=myRow.getCell(2);
                                       myImport.setMemberNo(myCell.toString());
                                   }catch(Exception t){
                                       myImport.setMemberNo("");
                                   }
                                   try{
                                       Cell myCell=myRow.getCell(3);
                                       myImport.setMemberName(myCell.toString());
                                   }catch(Exception t){
                                       myImport.setMemberName("");
                                   }
                                   try{
                                       Cell myCell=myRow.getCell(4);
                                       myImport.setVehicleMake(myCell.toString());
                                   }catch(Exception t){
                                       myImport.setVehicleMake("");
                                   }
                                   try{
                                       Cell myCell=myRow.getCell(5);
                                       myImport.setVehicleModel(myCell.toString());
                                   }catch(Exception t){
                                       myImport.setVehicleModel("");
                                   }
                                   try{
                                       Cell myCell=myRow.getCell(6);
                                       myImport.setAlias(myCell.toString());
                                   }catch(Exception t){
                                       myImport.setAlias("");
                                   }
                                   // One cell may hold several registrations separated by '/'. For
                                   // example, 'KAA 123A/KAB 456B' becomes two imports that share
                                   // the row's fleet number, member, make, model and alias. Parts
                                   // are not trimmed, so 'A / B' keeps the spaces around each
                                   // part.
                                   if(myImport.getRegNo().contains("/")){
                                       String mReg = myImport.getRegNo();
                                       String[] regs = mReg.split("/");
                                       for(int b=0;b<regs.length;b++){
                                           VehicleImport currentVehicle = new VehicleImport();
                                           currentVehicle.setRegNo(regs[b]);
                                           currentVehicle.setFleetNumber(myImport.getFleetNumber());
                                           currentVehicle.setMemberNo(myImport.getMemberNo());
                                           currentVehicle.setMemberName(myImport.getMemberName());
                                           currentVehicle.setVehicleMake(myImport.getVehicleMake());
                                           currentVehicle.setVehicleModel(myImport.getVehicleModel());
                                           currentVehicle.setAlias(myImport.getAlias());
                                           System.out.println(regs[b]);
                                           currentVehicle.setRegNo(regs[b]);
                                           toImport.add(currentVehicle);
                                       }
                                   }else{
                                       toImport.add(myImport);
                                   }
                               }catch(NullPointerException e1){}
                            }
                            // Closes the workbook's package without writing anything back to the
                            // chosen file.
                            wb.getPackage().revert();
                            try{
                                FXMLLoader loader = new FXMLLoader();
                                AnchorPane itemPane = loader.load(getClass().getResource("/fxml/confirmVehicleImport.fxml").openStream());
                                Scene confirmImportScene = new Scene(itemPane, 1060, 600);
                                confirmImportScene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                                    @Override
                                    public void handle(KeyEvent t) {
                                        KeyCode key = t.getCode();
                                        if(key == KeyCode.ESCAPE) {
                                            confirmImport.close();
                                        }

                                    }
                                });
                                confirmImport.setScene(confirmImportScene);
                                // This handler sends nothing to the server itself. The parsed rows
                                // go to the confirmation controller, which runs with the current
                                // user.
                                ConfirmVehiclestoImport controller = loader.getController();
                                controller.setUser(getUser());
                                controller.setDataSource(toImport);
                                confirmImport.setTitle("Confirm Vehicle Import");
                                confirmImport.setResizable(false);
                                // However the confirmation window hides, the table reloads so any
                                // imported vehicles appear.
                                confirmImport.setOnHiding(new EventHandler<WindowEvent>() {
                                    @Override public void handle(WindowEvent event) {
                                        Platform.runLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadVehicles();
                                            }
                                        });

                                    }
                                });
                                confirmImport.showAndWait();
                            } catch(Exception p){
                                p.printStackTrace();
                                Alert alert = new Alert(Alert.AlertType.ERROR);
                                alert.setTitle("An error occurred");
                                alert.setHeaderText("An error occurred while loading your confirm  vehicle import screen. Please contact support");
                                alert.showAndWait();
                            }

                        }
                    } catch (Exception ioe) {
                        ioe.printStackTrace();
                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle("Could not import");
                        alert.setHeaderText("The selected file could not be read. Please choose an Excel .xlsx file");
                        alert.showAndWait();
                    }
                }
            });

        });
        // Rebuilds the shown rows from toSearch on every keystroke, case-insensitively. A vehicle
        // matches on its registration, owner full name (vehicles without an owner skip this
        // check), fleet number, name, or registration with spaces removed.
        searchBar.textProperty().addListener((observable, oldValue, newValue) -> {
            ObservableList<Vehicle> afterSearch = FXCollections.observableArrayList();
            for(int b=0;b<toSearch.size();b++){
                Vehicle current = toSearch.get(b);
                // The last check removes spaces from both sides. For example, the query 'kaa 123'
                // does not occur in 'kaa123a', but 'kaa123' does, so that vehicle matches. An
                // empty query is contained in every string, so all rows show.
                if(current.getRegNo().toLowerCase().contains(newValue.toLowerCase()) || (current.getOwner() != null && current.getOwner().getFullName().toLowerCase().contains(newValue.toLowerCase())) ||
                        current.getFleetNumber().toLowerCase().contains(newValue.toLowerCase()) || current.getName().toLowerCase().contains(newValue.toLowerCase()) ||
                        current.getRegNo().toLowerCase().replace(" ","").contains(newValue.toLowerCase().replace(" ",""))){
                    afterSearch.add(current);

                }
            }
            // Empties the list currently shown before swapping in the matches. This leaves
            // toSearch intact only because loadVehicles gives the table a separate list.
            allVehicles.getItems().removeAll(allVehicles.getItems());
            allVehicles.setItems(afterSearch);

        });
        // Unlike the other dialogs, this one uses show(), which returns at once. The hiding
        // handler is attached right after, on the same FX event, so it is in place before the
        // window can close, and it reloads the table.
        addVehicle.setOnAction((e)->{
           try{
               FXMLLoader loader = new FXMLLoader();
               AnchorPane itemPane = loader.load(getClass().getResource("/fxml/addVehicle.fxml").openStream());
               AddVehicleController controller = loader.getController();
               controller.setUser(getUser());
               Scene scene = new Scene(itemPane);
               Stage stage = new Stage();
                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if(key == KeyCode.ESCAPE) {
                            stage.close();
                        }

                    }
                });
               stage.setScene(scene);
               stage.setResizable(false);
               stage.initModality(Modality.APPLICATION_MODAL);
               stage.setTitle("Add Vehicle");
               stage.show();
               stage.setOnHiding(new EventHandler<WindowEvent>() {
                   @Override public void handle(WindowEvent event) {
                       Platform.runLater(new Runnable() {
                           @Override
                           public void run() {
                               loadVehicles();
                           }
                       });

                   }
               });
           } catch(Exception j){
               j.printStackTrace();
           }
        });
        // Opens the editor only for a selected vehicle with a non-blank registration. With no
        // selection the exception is swallowed, so the click does nothing.
        editVehicle.setOnAction((e)->{
            try {
                Vehicle mv = allVehicles.getSelectionModel().getSelectedItem();
                if(mv.getRegNo().equals(null) || mv.getRegNo().trim().equals("")){}else{
                    editVehicle(mv);
                }
            } catch(Exception e1){}
        });

    }
    /**
     * Reloads the table. The task shows the masker, fetches the lists on its background thread,
     * then queues replacing the rows and hiding the masker on the FX thread, in that order.
     */
    public void loadVehicles(){


        final Task task = new Task<Void>(){
            @Override
            public Void call() {
                Platform.runLater(()-> masker.setVisible(true));
                // Fetched twice so the table and toSearch hold separate lists. The search listener
                // empties the table's list, which would otherwise also empty the search source.
                ObservableList<Vehicle> fetchedSearch = new Vehicle().getAllVehicles(getUser());
                ObservableList<Vehicle> fetchedTable = new Vehicle().getAllVehicles(getUser());
                Platform.runLater(()-> {
                    // If reading the old selection fails, the index falls back to row 0.
                    int selectedIndex = 0;
                    try{
                        selectedIndex = allVehicles.getSelectionModel().getSelectedIndex();
                    }catch (Exception t){
                        selectedIndex = 0;
                    }
                    toSearch =fetchedSearch;
                    allVehicles.setItems(fetchedTable);
                    // Row 0 is selected first and then the saved index. The index keeps a
                    // position, not a vehicle, so after a row is added or deleted the same index
                    // may select a different vehicle.
                    allVehicles.getSelectionModel().select(0);
                    allVehicles.getSelectionModel().select(selectedIndex);
                });
                Platform.runLater(()-> masker.setVisible(false));
                return null;
            }
        };
        Thread backgroundThread = new Thread(task);
        backgroundThread.setDaemon(true);

        // Started on the FX thread, so the first load from initialize uses the user set after it.
        Platform.runLater(backgroundThread::start);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        Platform.runLater(thread::start);

    }
    /**
     * Opens the edit dialog for the given vehicle as a modal window. It is called from a row
     * double-click and from the edit button, and it reloads the table once the dialog hides.
     */
    public void editVehicle(Vehicle vehicle){
        try{
            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane = loader.load(getClass().getResource("/fxml/editVehicle.fxml").openStream());
            Scene editMember = new Scene(itemPane);
            Stage stage = new Stage();
            editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if(key == KeyCode.ESCAPE) {
                        stage.close();
                    }

                }
            });
            stage.setScene(editMember);
            // The controller exists only after load, so the user and vehicle are set after the
            // FXML is read and before the window shows.
            EditVehicleController controller = loader.getController();
            controller.setUser(getUser());
            controller.setVehicle(vehicle);
            stage.setTitle("Edit Vehicle");
            stage.setResizable(false);
            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            }catch (Exception e1){}
            // The reload is queued with runLater so it runs after the hide completes, which brings
            // in any changes the editor saved.
            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override public void handle(WindowEvent event) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadVehicles();
                        }
                    });

                }
            });
            // Blocks until the editor closes, so the calling click handler returns only then.
            stage.showAndWait();
        } catch(Exception p){
            p.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit vehicle screen. Please contact support");
            alert.showAndWait();
        }
    }
}
