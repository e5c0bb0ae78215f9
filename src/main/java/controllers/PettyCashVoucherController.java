/*
 * Edits one petty cash voucher. The header holds the number, date, bank and external reference,
 * and the lines hold a charge item and an amount; all of it is stored on the server through
 * Config.loadDataFromPhp. The owner calls setUser first, which fills the bank and charge item
 * lists, and then calls setPcv for an existing voucher. A new voucher has an empty number until
 * save takes one from the number series. Adding a line and posting both call save first, so a line
 * is sent only after the header save succeeds. Posting, reversing and deleting close the window on
 * success, and loadLines refreshes the table and the total after a voucher is loaded or a line is
 * added.
 */
package controllers;

import classes.Bank;
import classes.ChargeItem;
import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.PettyCashVoucher;
import classes.PettyCashVoucherLines;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class PettyCashVoucherController implements Initializable {

    private User user;
    /**
     * Shared statics that initialize points at this form's total label and line table, so other
     * code can reach them without a controller reference. The most recently initialized form
     * replaces the previous one.
     */
    public static Label label = new Label();
    public static TableView<PettyCashVoucherLines> publicItems = new TableView<>();
    /**
     * The voucher given by setPcv. It stays null for a new voucher, and the buttons work from the
     * on-screen fields instead.
     */
    private PettyCashVoucher pcv;
    @FXML
    NotificationPane notificationPane;
    @FXML
    private MaskerPane masker;
    @FXML
    private AnchorPane holder;
    @FXML
    private Label pcvNo;
    @FXML
    private DatePicker pcvDate;
    @FXML
    private ComboBox<Bank> bank;
    @FXML
    private Label pcvTotal;
    @FXML
    private ComboBox<ChargeItem> chargeItem;
    @FXML
    private TextField amount;
    @FXML
    private JFXButton addLine;
    @FXML
    private TableView<PettyCashVoucherLines> allItems;
    @FXML
    private TableColumn itemCode;
    @FXML
    private TableColumn itemDescription;
    @FXML
    private TableColumn colAmount;
    @FXML
    private TableColumn delete;
    @FXML
    private JFXButton postPCV;
    @FXML
    private JFXButton deletePCV;
    @FXML
    private JFXButton reverse;
    @FXML
    private JFXButton savePCV;
    @FXML
    private TextField externalRefNo;

    public User getUser() {
        return user;
    }

    /**
     * Loads the bank list and the charge item list with the given user, so it must run before
     * setPcv selects a bank and before any server call.
     */
    public void setUser(User user) {
        this.user = user;
        bank.setItems(Bank.getAllBanks(this.getUser()));
        chargeItem.setItems(new ChargeItem().getChargeItems(3, this.getUser()));
    }

    public PettyCashVoucher getPcv() {
        return pcv;
    }

    /**
     * Copies an existing voucher into the form. Each field has its own try, so a failing getter or
     * conversion leaves only that field at its default and the others still fill in.
     */
    public void setPcv(PettyCashVoucher pcv) {
        this.pcv = pcv;
        try {
            pcvNo.setText(pcv.getPcvNo());
        } catch (Exception e) {
        }

        try {
            externalRefNo.setText(pcv.getRefNo());
        } catch (Exception e) {
        }

        try {
            pcvDate.setValue(Config.stringToLocalDate(pcv.getPcvDate()));
        } catch (Exception e) {
        }

        try {
            bank.setValue(pcv.getBank());
        } catch (Exception e) {
        }

        // Lines are fetched by the number just placed in the label, so the lines are loaded after
        // the number is set.
        this.loadLines();

        // A posted voucher locks all editing and enables only reverse.
        if (pcv.isPosted()) {
            bank.setDisable(true);
            chargeItem.setDisable(true);
            amount.setDisable(true);
            addLine.setDisable(true);
            allItems.setDisable(true);
            postPCV.setDisable(true);
            deletePCV.setDisable(true);
            savePCV.setDisable(true);
            externalRefNo.setDisable(true);
            pcvDate.setDisable(true);
            reverse.setDisable(false);
        }

        // A reversed voucher cannot be reversed again, so reverse is disabled as well.
        if (pcv.isReversed()) {
            reverse.setDisable(true);
        }

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // A new voucher defaults to today's date, and setPcv later replaces it for an existing
        // one.
        pcvDate.setValue(Config.getCurrentLocaldate());
        label = pcvTotal;
        publicItems = allItems;
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);

        // The validators only mark empty fields on screen. The handlers below do their own checks
        // and do not consult this support.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(bank, Validator.createEmptyValidator("Please select bank"));
        vs.registerValidator(chargeItem, Validator.createEmptyValidator("Please select an item"));
        vs.registerValidator(amount, Validator.createEmptyValidator("Please enter an amount"));

        // A voucher with a number is deleted on the server, and the window closes only when the
        // server reports success. With an empty number nothing was ever saved, so the window just
        // closes.
        deletePCV.setOnAction(e -> {
            String tPCVNo;
            tPCVNo = pcvNo.getText().trim();
            if (!tPCVNo.equals("")) {
                JsonResponses jr = new PettyCashVoucher().deleteVoucher(tPCVNo, this.getUser());
                if (jr.isStatus()) {
                    Stage stage = (Stage) deletePCV.getScene().getWindow();
                    stage.close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }

            } else {
                Stage stage = (Stage) deletePCV.getScene().getWindow();
                stage.close();
            }
        });

        savePCV.setOnAction(e -> {
            this.save();
        });

        // post() returns true only when the server confirms, so a refused or cancelled post keeps
        // the form open.
        postPCV.setOnAction(e -> {
            if (this.post()) {
                Stage stage = (Stage) postPCV.getScene().getWindow();
                stage.close();
            }
        });

        reverse.setOnAction(e -> {
            if (this.reverse()) {
                Stage stage = (Stage) reverse.getScene().getWindow();
                stage.close();
            }
        });

        itemCode.setCellValueFactory(new PropertyValueFactory("code"));
        itemDescription.setCellValueFactory(new PropertyValueFactory("item"));
        colAmount.setCellValueFactory(new PropertyValueFactory("amountTextfield"));
        delete.setCellValueFactory(new PropertyValueFactory("delete"));

        // Checks both inputs before sending anything and collects every problem in one message.
        // For example, no item and an amount of "abc" give "Please select an item" and "Please
        // enter a valid amount" on two lines.
        addLine.setOnAction(e -> {
            int chargeCode = 0;
            double mAmount = 0;
            String message = "";
            boolean error = false;
            try {
                chargeCode = ((ChargeItem) chargeItem.getValue()).getCode();
            } catch (Exception r) {
                message = "Please select an item";
                error = true;
            }

            try {
                mAmount = Double.parseDouble(amount.getText().trim());
            } catch (Exception r) {
                error = true;
                message += (message.length() > 0 ? "\n" : "");
                message += "Please enter a valid amount";
            }

            if (error) {
                notificationPane.setText(message);
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            } else {
                // The header is saved first so that a new voucher gets its number. The line is
                // then sent with the number that save put in the label.
                if (this.save()) {
                    try {
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("chargeItem", chargeCode);
                        params.put("pcvNo", pcvNo.getText().trim());
                        params.put("amount", mAmount);
                        String response = Config.loadDataFromPhp("mastercreate?type=pettycashvoucherlines", params, this.getUser());
                        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                        if (jr.isStatus()) {
                            this.loadLines();
                            // Inputs are cleared only after a successful add, so a refused line
                            // can be corrected and sent again.
                            amount.setText(null);
                            chargeItem.setValue(null);
                        }

                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    } catch (Exception r) {
                        notificationPane.setText("We encountered an error while adding the P.C.V Line");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                    }
                }

            }
        });
    }

    /**
     * Saves the header, asks for confirmation, then calls the server's post endpoint. It returns
     * true only when every step succeeds and the server reports success.
     */
    public boolean post() {

        if (this.save()) {
            try {
                // The converted date is discarded. If the conversion throws, control falls to the
                // outer catch, which asks for a date.
                Config.localDateToString(pcvDate.getValue());
                String tPCVNo = pcvNo.getText().trim();
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Confirm Post");
                alert.setHeaderText("Posting the petty cash voucher results in a change in the financial position. ");
                alert.setContentText("Are you sure you want to post petty cash voucher number " + tPCVNo + "?");
                Optional<ButtonType> result = alert.showAndWait();
                // Any choice other than OK, including closing the dialog, cancels without
                // contacting the server.
                if (result.get() == ButtonType.OK) {
                    try {
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("voucherNo", tPCVNo);
                        String response = Config.loadDataFromPhp("masterpost?type=pettycashvoucher", params, this.getUser());
                        System.out.println(response);
                        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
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
                } else {
                    return false;
                }
            } catch (Exception y) {
                notificationPane.setText("Please select the date of the petty cash voucher");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                return false;
            }

        } else {
            return false;
        }

    }

    /**
     * Works like post but skips the save, because a reversible voucher is already posted and
     * locked. It sends the number to the reverse endpoint.
     */
    public boolean reverse() {

        try {
            Config.localDateToString(pcvDate.getValue());
            String tPCVNo = pcvNo.getText().trim();
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Confirm Reversal");
            alert.setHeaderText("Reversing the petty cash voucher results in a change in the financial position. ");
            alert.setContentText("Are you sure you want to reverse petty cash voucher number " + tPCVNo + "?");
            Optional<ButtonType> result = alert.showAndWait();
            if (result.get() == ButtonType.OK) {
                try {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("voucherNo", tPCVNo);
                    String response = Config.loadDataFromPhp("masterpost?type=reversepettycashvoucher", params, this.getUser());
                    System.out.println(response);
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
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
            } else {
                return false;
            }
        } catch (Exception y) {
            notificationPane.setText("Please select the date of the petty cash voucher");
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }

    }

    /**
     * Creates or updates the voucher header on the server and returns the server's status. A
     * failed request returns false and shows a generic notice.
     */
    public boolean save() {
        String tPCVNo = "", tPCVDate = "", tRefNo;
        int bankCode = 0;
        boolean newPCV = false;
        // Number series 9 supplies the next voucher number when the label is empty.
        NumberSeries nb = new NumberSeries(9, this.getUser());
        try {
            tPCVNo = pcvNo.getText().trim();
            // The empty label is forced into the catch, so a blank label and a failing read both
            // mark the voucher as new and take the next number.
            if (tPCVNo.equals("")) {
                throw new Exception();
            }
        } catch (Exception e) {
            newPCV = true;
            tPCVNo = nb.getNextNumber();
        }

        try {
            tRefNo = externalRefNo.getText().trim();
        } catch (Exception e) {
            tRefNo = "";
        }

        // With no bank selected, 0 is sent as the bank code.
        try {
            bankCode = ((Bank) bank.getValue()).getCode();
        } catch (Exception e) {
            bankCode = 0;
        }

        try {
            tPCVDate = Config.localDateToString(pcvDate.getValue());
        } catch (Exception t) {
            // A missing or unconvertible date is sent as null, and the server's response decides
            // the outcome.
            tPCVDate = null;
        }

        try {

            Map<String, Object> params = new LinkedHashMap<>();
            params.put("pcvNo", tPCVNo);
            params.put("bankCode", bankCode);
            params.put("refNo", tRefNo);
            params.put("pcvDate", tPCVDate);

            String response = Config.loadDataFromPhp("masterupdate?type=pettycashvoucher", params, this.getUser());
            Gson g = new Gson();
            JsonResponses jr = g.fromJson(response, JsonResponses.class);
            // The series is advanced only when a new voucher is created successfully, so a failed
            // save does not use up a number. The label then shows the number the server returned
            // in overLoad1.
            if (jr.isStatus() && newPCV) {
                nb.updateLastUsed(tPCVNo);
                pcvNo.setText(jr.getOverLoad1());
            }
            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();
            return jr.isStatus();
        } catch (Exception e) {
            notificationPane.setText("We encountered an error while processing your request. Please try again.");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }

    }

    /**
     * Fetches the lines for the number in the label, shows them, and sums their amounts into the
     * total label. For example, lines of 100.0 and 250.5 give 350.5, formatted by
     * Config.formatNumber. The whole fetch runs inside runLater on the application thread.
     */
    public void loadLines() {
        Platform.runLater(() -> {
            masker.setVisible(true);
            ObservableList<PettyCashVoucherLines> myLines = new PettyCashVoucherLines().getLines(pcvNo.getText().trim(), this.getUser());
            allItems.setItems(myLines);
            double mTotal = 0;
            for (PettyCashVoucherLines line : myLines) {
                mTotal += line.getAmount();
            }
            pcvTotal.setText(Config.formatNumber(mTotal));
            masker.setVisible(false);
        });

    }
}
