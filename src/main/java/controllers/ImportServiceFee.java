/*
 * Imports vehicle service fee entries from the first sheet of an .xlsx workbook into a table, then
 * sends them as one voucher for a chosen month and year. Choosing a workbook starts a daemon
 * background task. It reads each row, derives the monthly amount, adjusted days and fee charged,
 * and pushes formatted rows and a running total to the UI through Platform.runLater. Each table
 * row is a list of five strings, and the column cell factories read those positions. The voucher
 * button serializes the rows as JSON and posts them with the month and year codes. On success it
 * offers to open the returned voucher in a modal editor.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.Month;
import classes.ServiceFeeVoucher;
import classes.User;
import classes.Vehicle;
import classes.Year;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class ImportServiceFee implements Initializable {

    /**
     * Session user handed to the year list, the owner lookup, the server call and the voucher
     * editor; set through setUser.
     */
    private User user;
    @FXML
    private ComboBox<Month> month;
    @FXML
    private ComboBox<Year> year;
    @FXML
    private Label totalFeeCharged;
    @FXML
    private Hyperlink chooseFile;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private StackPane stackPane;

    /**
     * Get the value of user
     *
     * @return the value of user
     */
    public User getUser() {
        return user;
    }

    /**
     * Set the value of user
     *
     * @param user new value of user
     */
    public void setUser(User user) {
        this.user = user;
    }
    @FXML
    private TableView<ObservableList<String>> allEntries;
    @FXML
    private TableColumn<ObservableList<String>, String> vehicleNo;
    @FXML
    private TableColumn<ObservableList<String>, String> owner;
    @FXML
    private TableColumn<ObservableList<String>, String> monthllyFee;
    /**
     * Shows index 3 of the row, which holds the adjusted days figure derived from the adjusted
     * days amount.
     */
    @FXML
    private TableColumn<ObservableList<String>, String> noOfInactiveDays;
    @FXML
    private TableColumn<ObservableList<String>, String> feeCharged;
    @FXML
    private MaskerPane masker;
    @FXML
    private Button cancel;
    @FXML
    private Button createVoucher;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The year list is built from whatever user getUser returns at the moment initialize runs.
        year.setItems(new Year().getAllYears(getUser()));
        month.setItems(new Month().getAllMonths());
        // Closes the window that holds this form; imported rows are not kept anywhere else.
        cancel.setOnAction((t) -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });
        // The pane returned by Config replaces the injected one, so every later message goes
        // through the returned instance.
        notificationPane = new Config().setUpNotificationPane(notificationPane, stackPane);
        // Each column reads one fixed index of the row list, so rows must carry all five entries;
        // the import adds exactly five per row.
        vehicleNo.setCellValueFactory((param) -> new ReadOnlyObjectWrapper<>(param.getValue().get(0)));
        owner.setCellValueFactory((param) -> new ReadOnlyObjectWrapper<>(param.getValue().get(1)));
        monthllyFee.setCellValueFactory((param) -> new ReadOnlyObjectWrapper<>(param.getValue().get(2)));
        noOfInactiveDays.setCellValueFactory((param) -> new ReadOnlyObjectWrapper<>(param.getValue().get(3)));
        feeCharged.setCellValueFactory((param) -> new ReadOnlyObjectWrapper<>(param.getValue().get(4)));
        // The voucher handler checks month and year itself rather than reading this support's
        // result.
        final ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(month, Validator.createEmptyValidator("Required"));
        vs.registerValidator(year, Validator.createEmptyValidator("Required"));

        // Cancelling the chooser gives a null file and nothing happens; an accepted file starts
        // the import task.
        chooseFile.setOnAction((t) -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Excel to Import Service Fee entries from");
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));

            try {
                // A fresh unowned Stage is used as the dialog's owner window.
                final File file = chooser.showOpenDialog(new Stage());
                if (file != null) {
                    BufferedReader r;
                    try {
                        // The file is opened and closed twice before importing; if either open
                        // fails, the stack trace is printed and no task starts.
                        r = new BufferedReader(new FileReader(file));
                        r.close();
                        BufferedReader bufferedReader;
                        try {
                            bufferedReader = new BufferedReader(new FileReader(file));
                            bufferedReader.close();

//process file
                            Task<Void> task = new Task<Void>() {
                                // Runs on a background thread. Only the masker, the button state,
                                // the table rows and the total label are pushed through Platform.runLater.
                                @Override
                                public Void call() throws InterruptedException {
                                    // A new import replaces the rows of the last one, as the total does.
                                    Platform.runLater(() -> {
                                        // The masker is shown before the workbook is opened, so
                                        // the user sees activity from the start.
                                        allEntries.getItems().clear();
                                        masker.setText("Importing entries");
                                        masker.setVisible(true);
                                    });
                                    try {
                                        createVoucher.setDisable(true);
                                        // A file that is not a readable .xlsx workbook throws
                                        // here. The outer catch then hides the masker and shows
                                        // the import-failed notice.
                                        XSSFWorkbook wb = new XSSFWorkbook(file);
                                        // Only the first sheet is read; any other sheets in the
                                        // workbook are ignored.
                                        XSSFSheet ws = wb.getSheetAt(0);
                                        // Sum of each imported row's fee charged; published to the
                                        // label once, after the loop.
                                        double totalFee = 0;
                                        // The last row index plus one is both the loop bound and the
                                        // progress maximum. Row 0 is read too; a header row drops
                                        // out only because its column 6 is not numeric.
                                        final int limit = ws.getLastRowNum() + 1;

                                        for (int i = 0; i < limit; i++) {
                                            // POI returns null for a row with no cells, so the
                                            // getCell call below throws and that row is skipped
                                            // through continue.
                                            Row myRow = ws.getRow(i);
                                            // j is a final, 1-based copy of i that the runLater
                                            // lambda can capture; row index 0 of a 50-row sheet
                                            // shows "Importing 1 of 50".
                                            final int j = i + 1;
                                            //update progress bar
                                            updateProgress(i, limit);
                                            // Each row queues its own text update on the FX
                                            // thread, so a long sheet queues many small updates.
                                            Platform.runLater(() -> {
                                                masker.setText("Importing " + Config.formatNumber(j) + "  of " + Config.formatNumber(limit));
                                                masker.setVisible(true);
                                            });

                                            try {
                                                // Defaults stand whenever a cell is missing or not a
                                                // number: the names stay empty and the amounts stay
                                                // 0.
                                                String vehicleRegNo = "";
                                                String vehicleOwner = "";
                                                double previousMonth = 0;
                                                double currentMonthPayment = 0;
                                                double currentMonthArrears = 0;
                                                double adjustedDaysAmount = 0;
                                                double arrearsToDate = 0;
                                                double adjustedDays = 0, monthlyAmount = 0;
                                                double feeCharged = 0;

                                                //vehicle reg no
                                                try {
                                                    // Column index 1 holds the registration number with
                                                    // every space removed, so "AB 12 C" becomes "AB12C".
                                                    // A missing cell, or one left empty after trimming,
                                                    // skips the row.
                                                    Cell myCell = myRow.getCell(1);
                                                    String previous = myCell.toString().trim();
                                                    vehicleRegNo = previous;
                                                    vehicleRegNo = vehicleRegNo.replace(" ", "");
                                                    if (vehicleRegNo.length() < 1) {
                                                        continue;
                                                    }
                                                } catch (Exception t) {
                                                    continue;
                                                }

                                                //vehicle owner name
                                                try {
                                                    // A failed owner lookup leaves the owner blank but
                                                    // keeps the row.
                                                    vehicleOwner = new Vehicle().getVehicleOwnerName(vehicleRegNo, getUser());
                                                } catch (Exception p) {
                                                }
                                                //previous month
                                                try {
                                                    // Columns 2 to 5 are read as cell text and parsed. A
                                                    // missing cell or text that does not parse leaves
                                                    // that amount at 0 without dropping the row.
                                                    Cell myCell = myRow.getCell(2);
                                                    String previous = myCell.toString().trim();
                                                    previousMonth = Double.parseDouble(previous);

                                                } catch (Exception p) {
                                                }
                                                //current month payment
                                                try {
                                                    Cell myCell = myRow.getCell(3);
                                                    String previous = myCell.toString().trim();
                                                    currentMonthPayment = Double.parseDouble(previous);
                                                } catch (Exception p) {
                                                }
                                                //current month arrears
                                                try {
                                                    Cell myCell = myRow.getCell(4);
                                                    String previous = myCell.toString().trim();
                                                    currentMonthArrears = Double.parseDouble(previous);
                                                } catch (Exception p) {
                                                }
                                                //adjusted days amount
                                                try {
                                                    Cell myCell = myRow.getCell(5);
                                                    String previous = myCell.toString().trim();
                                                    adjustedDaysAmount = Double.parseDouble(previous);

                                                } catch (Exception p) {
                                                }

                                                //arrears to date
                                                try {
                                                    // Column 6 must be read as a number. A missing cell
                                                    // or a text cell throws here and drops the row, even
                                                    // when the other columns were read.
                                                    Cell myCell = myRow.getCell(6);
                                                    double myValue = myCell.getNumericCellValue();
                                                    arrearsToDate = myValue;
                                                } catch (Exception t) {
                                                    continue;
                                                }

                                                //now calculate monthy amount, fee charged and number of adjusted days   
                                                adjustedDays = adjustedDaysAmount / 200;
                                                // Adjusted days are the adjusted amount over 200, so
                                                // 600 gives 3. Example for the monthly amount:
                                                // arrears to date 5000, previous month 4000, payment
                                                // 1000, current arrears 500 and adjusted amount 600.
                                                // The bracket is 4000 - 1000 - 500 - 600 = 1900, so
                                                // the monthly amount is 5000 - 1900 = 3100.
                                                monthlyAmount = arrearsToDate - (previousMonth - currentMonthPayment - currentMonthArrears - adjustedDaysAmount);
                                                // Continuing the example, fee charged is 3100 - 600
                                                // = 2500; the same raw double, not its formatted
                                                // text, is then added to the total.
                                                feeCharged = monthlyAmount - adjustedDaysAmount;

                                                //now add those to the table
                                                ObservableList entry = FXCollections.observableArrayList();
                                                // Values are stored already formatted by
                                                // Config.formatNumber, so both the table and the
                                                // voucher JSON carry display strings rather than raw
                                                // numbers.
                                                entry.add(vehicleRegNo);
                                                entry.add(vehicleOwner);
                                                entry.add(Config.formatNumber(monthlyAmount));
                                                entry.add(Config.formatNumber(adjustedDays));
                                                entry.add(Config.formatNumber(feeCharged));
                                                //now increase fee charged
                                                totalFee = totalFee + feeCharged;
                                                // Rows are appended on the FX thread in sheet order;
                                                // the table's item list is only changed through
                                                // runLater from this task.
                                                Platform.runLater(() -> allEntries.getItems().add(entry));
                                            } catch (Exception p) {
//skip this row
                                            }
                                        }
                                        // Releases the opened workbook package without writing
                                        // anything back to the file.
                                        wb.getPackage().revert();
                                        // Effectively final copy of the total so the runLater
                                        // lambda can capture it.
                                        double myTotal = totalFee;
                                        //now update total
                                        Platform.runLater(() -> {
                                            // Queued after every row update above, and runLater
                                            // keeps order, so the button and total change only
                                            // once all rows are in the table.
                                            createVoucher.setDisable(false);
                                            masker.setVisible(false);
                                            totalFeeCharged.setText(Config.formatNumber(myTotal));
                                        });
                                    } catch (Exception p) {
                                        // A workbook that cannot be opened or read ends here. The
                                        // user sees a failure notice, and rows queued before the
                                        // failure stay in the table.
                                        p.printStackTrace();
                                        Platform.runLater(() -> {
                                            createVoucher.setDisable(false);
                                            masker.setVisible(false);
                                            notificationPane.setText("The selected file could not be imported. Please check the file and try again");
                                            notificationPane.setGraphic(Config.getTimesIcon());
                                            notificationPane.show();
                                        });
                                    }
                                    // The task's result is unused; its only output is progress and
                                    // the UI updates it queues.
                                    return null;
                                }
                            };

                            //create a thread
                            //call this method on a separate daemon thread
                            //update (bind) the progress indicator
                            Thread backgroundThread = new Thread(task);
                            // As a daemon thread it does not keep the JVM running if the
                            // application exits mid-import.
                            backgroundThread.setDaemon(true);
                            // Binding before start lets the masker follow updateProgress from the
                            // first row.
                            masker.progressProperty().bind(task.progressProperty());
                            backgroundThread.start();

                        } catch (Exception p) {
                            p.printStackTrace();
                        }

                    } catch (Exception p) {
                        p.printStackTrace();
                    }
                }
            } catch (Exception ioe) {
            ioe.printStackTrace();
            }

        });

        // Sends every row currently in the table, which holds the last import only, as one voucher.
        createVoucher.setOnAction((t2) -> {
            ObservableList<ObservableList<String>> myEntries;
            boolean error;
            String message;

            try {
                // The table's live item list is read directly; its row lists are what gets
                // serialized below.
                myEntries = allEntries.getItems();
                // An empty table means no import has produced rows yet, so the user is told to
                // choose a file and nothing is sent.
                if (myEntries.size() < 1) {
//user needs to fill the items
//then return
                    notificationPane.setText("There are no entries in the table. Please select an excel file before creating the voucher");
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                } else {
                    //check that month and year are both set
                    int monthCode = 0, yearCode = 0;
                    error = false;
                    message = "";

                    try {
                        // An unselected combo box gives null, and the resulting exception marks
                        // the error. If both month and year are missing, the two messages are
                        // joined with a line break.
                        monthCode = month.getValue().getCode();
                    } catch (Exception y) {
                        error = true;
                        message = "Please select a month before creating the voucher";
                    }
                    try {
                        yearCode = year.getValue().getYear();
                    } catch (Exception y) {
                        error = true;
                        message += (message.length() > 0 ? "\n" : "");
                        message += "Please select year before creating the voucher";
                    }
                    if (error) {
//its error
                        notificationPane.setText(message);
                        notificationPane.setGraphic(Config.getTimesIcon());
                        notificationPane.show();
                    } else {
//save the voucher, then load the voucher
                        Map<String, Object> params = new LinkedHashMap<>();
                        // LinkedHashMap keeps the parameters in insertion order: month code, year
                        // code, then entries.
                        params.put("monthCode", monthCode);
                        params.put("yearCode", yearCode);
                        // Gson turns the list of row lists into a JSON array of five-string arrays
                        // in column order.
                        params.put("entries", new Gson().toJson(myEntries));
                        // The response is parsed as JsonResponses; a failed call or unparseable
                        // reply falls through to the outer catch and its generic message.
                        final String response = Config.loadDataFromPhp("mastercreate?type=servicefeeimport", params, getUser());
                        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class
                        );
                        if (jr.isStatus()) {
                            // The import window closes before the confirmation, so this
                            // controller's notification pane is no longer on screen from here on.
                            Stage myStage = (Stage) createVoucher.getScene().getWindow();
                            myStage.close();
                            try {
                                //use an alert. If the users click yes, open the voucher, else, do nothing

                                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                                alert.setTitle("Open Voucher");
                                alert.setContentText("The Service Fee Voucher was successfully created. Would you like to open it?");
                                Optional<ButtonType> result = alert.showAndWait();
                                // Any button other than OK just ends here; the voucher has already
                                // been created on the server.
                                if (result.get() == ButtonType.OK) {
                                    //open card voucher

                                    String voucher = jr.getOverLoad1();
                                    // The created voucher comes back in getOverLoad1 as a JSON
                                    // array, and only its first element is opened.
                                    final ServiceFeeVoucher[] vouchers = new Gson().fromJson(voucher, ServiceFeeVoucher[].class
                                    );
                                    final ServiceFeeVoucher myVoucher
                                            = vouchers[0];
                                    //start editing voucher
                                    try {
                                        FXMLLoader loader = new FXMLLoader();
                                        AnchorPane itemPane;
                                        // Try-with-resources closes the FXML stream once the pane
                                        // is built; the controller exists only after this load.
                                        try (InputStream fxmlStream = getClass().getResource("/fxml/serviceFeeCard.fxml").openStream()) {
                                            itemPane = loader.load(fxmlStream);
                                        }
                                        Scene editVoucherScreen = new Scene(itemPane);
                                        final Stage stage = new Stage();
//i want to know when the escape key is pressed, so i can close it
                                        editVoucherScreen.setOnKeyPressed(new EventHandler<KeyEvent>() {
                                            public void handle(KeyEvent t) {
                                                // Escape closes the editor through the stage
                                                // captured by this handler.
                                                KeyCode key = t.getCode();
                                                if (key == KeyCode.ESCAPE) {
                                                    stage.close();
                                                }
                                            }
                                        });

                                        stage.setScene(editVoucherScreen);

                                        // The controller comes from the loader that built the
                                        // pane, and it receives the user and then the voucher.
                                        ServiceFeeCardController controller = loader.getController();
                                        controller.setUser(getUser());
                                        controller.setVoucher(myVoucher);
                                        

                                        stage.setTitle("Edit Service Fee Voucher");
                                        stage.setResizable(false);

                                        try {
                                            // Application modal, so other windows of the program
                                            // wait until the editor closes.
                                            stage.initModality(Modality.APPLICATION_MODAL);
                                        } catch (Exception p) {
                                        }

                                        // Blocks this handler until the editor window is closed.
                                        stage.showAndWait();
                                    } catch (Exception p) {
                                        p.printStackTrace();
//there was some error. Set screen
                                        Alert alert2 = new Alert(Alert.AlertType.ERROR);

                                        // Any failure while loading or setting up the editor shows
                                        // this error dialog instead.
                                        alert2.setTitle("An error occurred");
                                        alert2.setHeaderText("An error occurred while loading your edit service fee voucher screen. Please contact support");
                                        alert2.showAndWait();

                                    }
                                }
                            } catch (Exception y) {
                            }

                        } else {
                            // A false status shows the server's own message and icon, and the
                            // import window stays open with its rows.
                            notificationPane.setText(jr.getMessage());
                            notificationPane.setGraphic(jr.getIconFromStatus());
                            notificationPane.show();
                        }
                    }

                }
            } catch (Exception y) {
                // Any exception elsewhere in the handler, including a missing or malformed
                // response, ends in this generic message.
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }

        });

    }

}
