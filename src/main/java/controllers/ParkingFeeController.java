/*
 * JavaFX controller for a form that records a parking-fee receipt: a member and one of their
 * vehicles, a month and year, a bank, a payment method, and the towns ticked in a table.
 * initialize wires the handlers and fills most combo boxes on a later UI pulse. setReceipt, called
 * on an existing receipt, copies its values into the controls, reloads its town lines and locks
 * the form if it is posted. save checks the input, numbers a new receipt from a number series and
 * sends the fields and the ticked towns to the server as JSON. post runs only after a save
 * succeeds.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.JsonResponses;
import classes.Member;
import classes.Month;
import classes.NumberSeries;
import classes.ParkingReceipt;
import classes.PaymentMethod;
import classes.Town;
import classes.User;
import classes.Vehicle;
import classes.Year;

import com.google.gson.Gson;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class ParkingFeeController implements Initializable {

    /**
     * Every server call passes this user, including the list loads that initialize defers with
     * Platform.runLater, which read it only when that Runnable runs.
     */
    private User user;
    /**
     * Set only by setReceipt; loadLines reads isPosted from it, so loadLines depends on setReceipt
     * having assigned it first.
     */
    private ParkingReceipt receipt;

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private VBox notificationHolder;
    @FXML
    private Label receiptNo;
    @FXML
    private DatePicker date;
    @FXML
    private ComboBox<Month> month;
    @FXML
    private ComboBox<Year> year;
    @FXML
    private ComboBox<Member> member;
    @FXML
    private Button searchMember;
    @FXML
    private ComboBox<Vehicle> vehicle;
    @FXML
    private ComboBox<Bank> bank;
    @FXML
    private ComboBox<PaymentMethod> paymentMethod;
    @FXML
    private TextField externalDocNo;
    @FXML
    private TextField amount;
    /**
     * Static, so after initialize it refers to the amount field of whichever instance was
     * initialized last, letting other classes reach that form's field.
     */
    public static TextField publicAmount = new TextField();
    @FXML
    private TableView<Town> allTowns;
    /**
     * Static handle to the town table, replaced by the FXML table in initialize; like publicAmount
     * it points at the most recently initialized form.
     */
    public static TableView<Town> publicTowns = new TableView();
    @FXML
    private TableColumn colTown;
    @FXML
    private TableColumn colAmount;
    @FXML
    private TableColumn colSelect;
    @FXML
    private Button cancel;
    @FXML
    private Button save;
    @FXML
    private Button post;

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * @return the receipt
     */
    public ParkingReceipt getReceipt() {
        return receipt;
    }

    /**
     * @param receipt the receipt to set
     */
    public void setReceipt(ParkingReceipt receipt) {
        // The vehicle list is loaded for the member before the vehicle value is set, and loadLines
        // runs after the receipt number label is filled, because it reads that label.
        this.receipt = receipt;
        this.receiptNo.setText(receipt.getReceiptNo());
        this.date.setValue(Config.stringToLocalDate(receipt.getPaymentDate()));
        this.month.setValue(receipt.getMonth());
        this.year.setValue(receipt.getYear());
        this.member.setValue(receipt.getMember());

        // With no member on the receipt, getMemberNumber throws and the vehicle list is left as it
        // was.
        try {
            Member myMember = this.member.getValue();
            vehicle.setItems(new Vehicle().getMemberVehicles(myMember.getMemberNumber(), getUser()));
        } catch (Exception e) {

        }

        this.vehicle.setValue(receipt.getVehicle());
        this.bank.setValue(receipt.getBank());
        this.paymentMethod.setValue(receipt.getPaymentMethod());
        this.externalDocNo.setText(receipt.getExternalDocNo());
        this.amount.setText(Config.formatNumber(receipt.getAmount()));
        // Replaces the town table with the receipt's saved lines, so the deferred town load in
        // initialize sees a non-empty table and keeps them.
        loadLines();
        if (receipt.isPosted()) {
            disableControls();
        }

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        //Notification Pane
        notificationPane=new Config().setUpNotificationPane(notificationPane, notificationHolder);

        // Hands the injected controls to the static fields before amount is reassigned below, so
        // publicAmount holds the field object as injected.
        publicTowns = allTowns;
        publicAmount = amount;

        cancel.setOnAction((event) -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });

        //Number Formatter
        amount = new Config().setDoubleTextField(amount);

        //Set the default date
        this.date.setValue(Config.getCurrentLocaldate());

        //Set the months
        this.month.setItems(new Month().getAllMonths());

        //Set the years
        Platform.runLater(() -> {
            this.year.setItems(new Year().getAllYears(getUser()));
            //Set the banks
            this.bank.setItems(Bank.getAllBanks(getUser()));
            //Set the payment Methods
            this.paymentMethod.setItems(new PaymentMethod().getAllPaymentMethods(getUser()));
            //Set the members
            this.member.setItems(new Member().getAllMembers(getUser()));
            //Set the towns
            if (this.allTowns.getItems().isEmpty()) {
                this.allTowns.setItems(new Town().getAllTowns(getUser()));
            }
        });

        //A listener to trigger the search of members
        searchMember.setOnAction((event) -> {
            try {
                Member myMember = new Member().getMemberFromSelection(getUser());
                //Fails on an empty selection before the value is set
                myMember.getMemberNumber();
                member.setValue(myMember);
            } catch (Exception e) {

            }
        });

        //Load the vehicles of the current member
        member.setOnAction((event) -> {
            try {
                Member myMember = this.member.getValue();
                vehicle.setItems(new Vehicle().getMemberVehicles(myMember.getMemberNumber(), getUser()));
            } catch (Exception e) {

            }
        });

        //set The validation Support
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(date, Validator.createEmptyValidator("Required"));
        vs.registerValidator(month, Validator.createEmptyValidator("Required"));
        vs.registerValidator(year, Validator.createEmptyValidator("Required"));
        vs.registerValidator(member, Validator.createEmptyValidator("Required"));
        vs.registerValidator(vehicle, Validator.createEmptyValidator("Required"));
        vs.registerValidator(bank, Validator.createEmptyValidator("Required"));
        vs.registerValidator(paymentMethod, Validator.createEmptyValidator("Required"));
        vs.registerValidator(amount, Validator.createEmptyValidator("Required"));

        //Set up the table Columns
        colTown.setCellValueFactory(new PropertyValueFactory("townName"));
        colAmount.setCellValueFactory(new PropertyValueFactory("saccoParkingFeeString"));
        colSelect.setCellValueFactory(new PropertyValueFactory("checkbox"));

        //A listener for the save button
        save.setOnAction((event) -> {
            save();
        });

        //A listener for the post button
        post.setOnAction((event) -> {
            boolean saved = save();
            if (saved) {
                post();
            }
        });
        //disable amount field initially
        amount.setDisable(true);

    }

    /**
     * Returns true only when the server reports success; every local check failure, server
     * rejection or exception shows a message in the notification pane and returns false.
     */
    public boolean save() {
        try {

            //Hide the notification pane
            notificationPane.hide();

            // Created on each save, but its next number is taken only when the receipt label is
            // blank.
            NumberSeries ns = new NumberSeries(33, getUser());

            //Compute the total Amount
            ObservableList<Town> myTowns = allTowns.getItems();
            ObservableList<Town> selectedTowns = FXCollections.observableArrayList();
            double myTotal = 0.0;
            // Only ticked towns are collected and sent as the receipt's lines.
            for (Town myTown : myTowns) {
                if (myTown.isSelected()) {
                    selectedTowns.add(myTown);
                    myTotal += myTown.getSaccoParkingFee();
                }
            }

            // With no town ticked, save stops here, before any field checks, so only this one
            // message is shown.
            if (selectedTowns.size() < 1) {
                notificationPane.setText("Please select atleast one town");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                return false;
            }

            //Holders for the values
            boolean newReceipt = false;
            boolean error = false;
            String message = "";
            String tReceiptNo = "";
            String tDate = "";
            int tMonth = 0;
            int tYear = 0;
            String tMemberNo = "";
            String tVehicleReg = "";
            int tBankCode = 0;
            int tPaymentMethodCode = 0;
            String tExternalDocNo = "";

            //Check If the receipt is new or old
            try {
                // A blank label, or any exception reading it, marks the receipt as new and takes
                // the next number from the series; the series is only advanced after the server
                // accepts the save.
                tReceiptNo = receiptNo.getText().trim();
                if (tReceiptNo.length() < 1) {
                    throw new Exception();
                }
            } catch (Exception n) {
                newReceipt = true;
                tReceiptNo = ns.getNextNumber();
            }

            tExternalDocNo = externalDocNo.getText().trim();

            //Check the receipt Date
            try {
                tDate = Config.localDateToString(date.getValue());
            } catch (Exception y) {
                error = true;
                // Each failed check appends its text on a new line, so a missing month and vehicle
                // give "Please select the month " then "Please select the vehicle " on the next
                // line.
                message = (message + (message.length() > 0 ? "\n" : ""));
                message = (message + "Please select the date");

            }

            //Check the Month
            try {
                tMonth = month.getValue().getCode();
            } catch (Exception y) {
                error = true;
                message = (message + (message.length() > 0 ? "\n" : ""));
                message = (message + "Please select the month ");

            }

            //Check the Year
            try {
                tYear = year.getValue().getYear();
            } catch (Exception y) {
                error = true;
                message = (message + (message.length() > 0 ? "\n" : ""));
                message = (message + "Please select the year ");

            }

            //Check the member
            try {
                tMemberNo = member.getValue().getMemberNumber();
            } catch (Exception y) {
                error = true;
                message = (message + (message.length() > 0 ? "\n" : ""));
                message = (message + "Please select the member ");

            }

            //Check the vehicle
            try {
                tVehicleReg = vehicle.getValue().getRegNo();
            } catch (Exception y) {
                error = true;
                message = (message + (message.length() > 0 ? "\n" : ""));
                message = (message + "Please select the vehicle ");

            }

            //Check the receiving bank
            try {
                tBankCode = bank.getValue().getCode();
            } catch (Exception y) {
                error = true;
                message = (message + (message.length() > 0 ? "\n" : ""));
                message = (message + "Please select the receiving bank ");

            }

            //Check the payment method
            try {
                PaymentMethod tMethod = paymentMethod.getValue();
                tPaymentMethodCode = tMethod.getCode();

                // A method that requires a reference is rejected when the external document number
                // is blank, even though the method itself was selected.
                if (tMethod.isRequiresRef() && tExternalDocNo.length() < 1) {
                    error = true;
                    message = (message + (message.length() > 0 ? "\n" : ""));
                    message = (message + "Please enter the external document No");

                }

            } catch (Exception y) {
                error = true;
                message = (message + (message.length() > 0 ? "\n" : ""));
                message = (message + "Please select the payment method ");

            }

            // All checks run before this point, so the user sees every missing field at once
            // instead of one per attempt.
            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                return false;
            }

            //Initialize the parmeters hash map
            Map<String,Object> params = new LinkedHashMap<>();
            params.put("receiptNo", tReceiptNo);
            params.put("date", tDate);
            params.put("month", tMonth);
            params.put("year", tYear);
            params.put("memberNo", tMemberNo);
            params.put("vehicleReg", tVehicleReg);
            params.put("bankCode", tBankCode);
            params.put("paymentMethodCode", tPaymentMethodCode);
            params.put("externalDocNo", tExternalDocNo);
            // The selected towns travel as one JSON string inside the form parameters rather than
            // as separate fields.
            params.put("towns", new Gson().toJson(selectedTowns));

            String response = Config.loadDataFromPhp("mastercreate?type=parkingfee", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

            // Only a new receipt accepted by the server advances the series and gets its number
            // written to the label, so the next save or post reuses that number instead of taking
            // another.
            if (jr.isStatus() && newReceipt) {
                //Update the last used number sequence
                ns.updateLastUsed(tReceiptNo);
                receiptNo.setText(tReceiptNo);
            }

            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();

            return jr.isStatus();
        } catch (Exception y) {
            notificationPane.setText("We encountered an error while processing your request. Please try again");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }

    }

    /**
     * Posts the receipt whose number is in the label; the post handler calls it only after save
     * succeeded, which guarantees the label is filled.
     */
    public void post() {
        try {

            String tReceiptNo = receiptNo.getText().trim();
            //Initialize the parmeters hash map
            Map<String,Object> params = new LinkedHashMap<>();
            params.put("receiptNo", tReceiptNo);

            String response = Config.loadDataFromPhp("masterpost?type=parkingreceipt", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

            if (jr.isStatus()) {
                // On success the message goes to the list window's static pane because this window
                // closes right after; on failure it stays open with the message in its own pane.
                GeneralListController.publicNotificationPane.setText(jr.getMessage());
                GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                GeneralListController.publicNotificationPane.show();
                Stage stage = (Stage) post.getScene().getWindow();
                stage.close();
            } else {
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
            }

        } catch (Exception y) {
            notificationPane.setText("We encountered an error while processing your request. Please try again");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();

        }
    }

    /**
     * Locks every input and both the save and post buttons, leaving only cancel usable; setReceipt
     * calls it for posted receipts.
     */
    public void disableControls() {
        receiptNo.setDisable(true);
        date.setDisable(true);
        month.setDisable(true);
        year.setDisable(true);
        member.setDisable(true);
        searchMember.setDisable(true);
        vehicle.setDisable(true);
        bank.setDisable(true);
        paymentMethod.setDisable(true);
        externalDocNo.setDisable(true);
        amount.setDisable(true);
        allTowns.setDisable(true);
        post.setDisable(true);
        save.setDisable(true);
    }

    /**
     * Fetches the receipt's saved town lines by the number in the label and deserializes them as a
     * Town array.
     */
    public void loadLines() {
        //Initialize the parameters hash map
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("receiptNo", receiptNo.getText().trim());
        String response = Config.loadDataFromPhp("masterfetch?type=parkingLines", params, getUser());
        ObservableList<Town> myTowns = FXCollections.observableArrayList(new Gson().fromJson(response, Town[].class));
        //If there are any towns, replace the table items
        if (myTowns.size() > 0) {
            allTowns.getItems().removeAll(allTowns.getItems());

            //If the receipt is posted, show only selected towns
            if (getReceipt().isPosted()) {
                ObservableList<Town> selectedTowns = FXCollections.observableArrayList();
                for (Town town : myTowns) {
                    if (town.isSelected()) {
                        selectedTowns.add(town);
                    }
                }
                allTowns.setItems(selectedTowns);
            } else {
                allTowns.setItems(myTowns);
            }

        }

    }
}
