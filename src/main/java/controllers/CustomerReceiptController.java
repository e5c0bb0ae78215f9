/*
 * Backs the customer receipt form: it fills the pick lists, shows an existing receipt, and saves,
 * posts or deletes it on the server. setUser loads the customer, bank and payment-method lists,
 * and setReceipt copies a receipt into the controls, locking the action buttons when the receipt
 * is already posted. save() reads the controls, takes a number from a number series for a receipt
 * that has none, and sends everything to the server. Posting always runs save() first and
 * continues only if the save succeeded, and a successful post or delete closes the window.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Customer;
import classes.CustomerReceipt;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.PaymentMethod;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class CustomerReceiptController implements Initializable {

    private User user;
    /**
     * Holds the receipt given to setReceipt; the form's actions read the controls and the
     * receipt-number label, not this object.
     */
    CustomerReceipt receipt;

    @FXML
    private AnchorPane holder;
    @FXML
    private ComboBox<Bank> bank;
    @FXML
    private Hyperlink userName;
    @FXML
    private DatePicker paymentDate;
    @FXML
    private TextField externalRefNo;
    @FXML
    private ComboBox<PaymentMethod> paymentMethod;
    @FXML
    private TextField receivedFrom;
    @FXML
    private Label receiptNumber;
    @FXML
    private Button chooseCustomer;
    @FXML
    private ComboBox<Customer> myCustomer;
    @FXML
    private TextArea beingPaymentFor;
    @FXML
    private TextField amount;
    @FXML
    private JFXButton postReceipt;
    @FXML
    private JFXButton deleteReceipt;
    @FXML
    private JFXButton save;
    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    /**
     * Also starts loading the pick lists for this user, so it must be called after the FXML is
     * loaded.
     */
    public void setUser(User user) {
        this.user = user;

        loadData(getUser());
    }

    public CustomerReceipt getReceipt() {
        return receipt;
    }

    public void setReceipt(CustomerReceipt receipt) {
        this.receipt = receipt;

        // Each field is copied in its own try, so one missing or bad value, such as a null date,
        // leaves only that control empty and the rest are still filled.
        try {
            receiptNumber.setText(receipt.getReceiptNo());
        } catch (Exception t) {
        }
        try {
            myCustomer.setValue(receipt.getCustomer());
        } catch (Exception t) {
        }
        try {
            bank.setValue(receipt.getBank());
        } catch (Exception p) {
        }
        try {
            paymentMethod.setValue(receipt.getPaymentMethod());
        } catch (Exception d) {
        }
        try {
            externalRefNo.setText(receipt.getExternalRef());
        } catch (Exception e) {
        }
        try {
            // LocalDate.parse accepts only ISO year-month-day text; anything else leaves the date
            // picker empty.
            LocalDate localDate = LocalDate.parse(receipt.getPaymentDate());
            paymentDate.setValue(localDate);
        } catch (Exception t) {
        }
        try {
            receivedFrom.setText(receipt.getReceivedFrom());
        } catch (Exception e) {
        }
        try {
            beingPaymentFor.setText(receipt.getPaymentDescription());
        } catch (Exception e) {
        }
        try {
            amount.setText(receipt.getAmount() + "");
        } catch (Exception e) {
        }

        // A posted receipt keeps its values on screen but can no longer be saved, posted or
        // deleted from this form.
        if (receipt.isPosted()) {
            deleteReceipt.setDisable(true);
            postReceipt.setDisable(true);
            save.setDisable(true);
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);

        // The validators mark empty controls in the form; save() does not read their result, so
        // blank fields are sent as empty strings or zero codes.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(myCustomer, Validator.createEmptyValidator("Please select the customer"));
        vs.registerValidator(bank, Validator.createEmptyValidator("Please select the bank"));
        vs.registerValidator(paymentMethod, Validator.createEmptyValidator("Please select the payment method"));
        vs.registerValidator(paymentDate, Validator.createEmptyValidator("Please select the payment date"));
        vs.registerValidator(receivedFrom, Validator.createEmptyValidator("Please enter received from"));
        vs.registerValidator(beingPaymentFor, Validator.createEmptyValidator("Please enter payment description"));
        vs.registerValidator(amount, Validator.createEmptyValidator("Please enter the amount"));

        chooseCustomer.setOnAction((event) -> {
            try {
                // Takes the chosen customer as JSON and puts it in the combo box; if anything
                // throws, the exception is dropped and the current value stays.
                String response = new Config().getObjectFromSelection("customer", getUser());
                myCustomer.setValue(new Gson().fromJson(response, Customer.class));
            } catch (Exception p) {

            }
        });

        save.setOnAction((event) -> {
            save();
        });

        //delete receipt
        deleteReceipt.setOnAction((event) -> {
            // An empty label means the receipt was never saved on the server, so there is nothing
            // to delete and the window simply closes.
            String rNumber = receiptNumber.getText().trim();
            if (rNumber.equals(null) || rNumber.equals("")) {
                //nothing saved yet, just close the window
                Stage stage = (Stage) deleteReceipt.getScene().getWindow();
                stage.close();
            } else {
                // Deletes with no confirmation. The window closes on success and otherwise stays
                // open with the server's message.
                JsonResponses jr = new CustomerReceipt().deleteReceipt(receiptNumber.getText().trim(), getUser());
                
                if (jr.isStatus()) {
                    Stage stage = (Stage) deleteReceipt.getScene().getWindow();
                    stage.close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            }
        });

        postReceipt.setOnAction((event) -> {
            //we need to first save before posting
            if (save()) {
                try {
                    // Read after save(), because save() writes the server-assigned number into the
                    // label for a new receipt.
                    String tReceiptNo = receiptNumber.getText().trim();

                    //now ask for confirmation
                    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                    alert.setTitle("Confirm Post");
                    alert.setHeaderText("Posting the customer receipt results in a change in the financial position. ");
                    alert.setContentText("Are you sure you want to post customer receipt number " + tReceiptNo + "?");

                    Optional<ButtonType> result = alert.showAndWait();
                    // Only OK posts; otherwise the receipt stays saved but unposted.
                    if (result.get() == ButtonType.OK) {
                        //post the customer receipt
                        try {
                            JsonResponses jr = new CustomerReceipt().postReceipt(tReceiptNo, getUser());

                            if (jr.isStatus()) {
                                //close the window
                                Stage stage = (Stage) postReceipt.getScene().getWindow();
                                stage.close();
                            } else {
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                            }

                        } catch (Exception t) {
                            notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                            t.printStackTrace();
                        }
                    }

                } catch (Exception r) {
                    notificationPane.setText("We encountered an error while posting the customer invoice. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
        });

        // Drops typed characters other than digits and dots, but not extra dots or pasted text;
        // save() still parses the value and rejects anything that is not a number.
        amount.addEventFilter(KeyEvent.KEY_TYPED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (!event.getCharacter().matches("[0123456789.]")) {
                    event.consume();
                }
            }
        });
    }

    public void loadData(User user) {
        // runLater queues the whole block on the FX thread, the three fetches included.
        Platform.runLater(() -> {
            myCustomer.setItems(new Customer().getAllCustomers(user));
            bank.setItems(Bank.getAllBanks(user));
            paymentMethod.setItems(new PaymentMethod().getAllPaymentMethods(user));
        });
    }

    /**
     * Returns true only when the server reports success. Example: with an empty number label and
     * amount "250.50", the next number from the series is used and mAmount becomes 250.5. The form
     * is then sent and the series advanced, and the label shows the number the server returned, so
     * a later save reuses it instead of drawing a new one.
     */
    public boolean save() {
        String tReceiptNo = "";

        // Created on every save, though only a new receipt draws a number from it.
        NumberSeries nb = new NumberSeries(8, getUser());
        try {
            tReceiptNo = receiptNumber.getText().trim();
        } catch (Exception p) {
            tReceiptNo = "";
        }

        boolean newReceipt = false;

        // An empty label marks a receipt the server does not know yet.
        if (tReceiptNo.equals("")) {
            tReceiptNo = nb.getNextNumber();
            newReceipt = true;
        }

        String tCustomer = "";

        // A missing selection or a blank customer number sends an empty string; a missing bank or
        // payment method below sends code 0 in the same way.
        try {
            tCustomer = myCustomer.getValue().getCustomerNumber();
            if (tCustomer.equals(null) || tCustomer.trim().equals("")) {
                tCustomer = "";
            }
        } catch (Exception p) {
            tCustomer = "";
        }

        int tBank = 0;
        try {
            tBank = bank.getValue().getCode();
        } catch (Exception e) {
            tBank = 0;
        }

        //payment method
        int tPaymentMethod = 0;
        try {
            tPaymentMethod = paymentMethod.getValue().getCode();
        } catch (Exception p) {
            tPaymentMethod = 0;
        }

        String tPaymentRef = externalRefNo.getText().trim();

        String tPaymentDate = "";
        try {
            tPaymentDate = paymentDate.getValue().toString();
        } catch (Exception r) {
            tPaymentDate = "";
        }

        String tReceivedFrom = receivedFrom.getText().trim();
        String tPaymentDescription = beingPaymentFor.getText().trim();

        String tAmount = amount.getText().trim();
        double mAmount = 0;
        try {
            // An unparsable amount, including an empty field, stops the save before anything
            // reaches the server.
            mAmount = Double.parseDouble(tAmount);
        } catch (Exception p) {
            notificationPane.setText("Please enter a valid value for amount");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }

        //now lets post this to the server
        try {
            // LinkedHashMap keeps the parameters in the order they are put.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("receiptNo", tReceiptNo);
            params.put("customerNo", tCustomer);
            params.put("bankCode", tBank);
            params.put("paymentMethod", tPaymentMethod);
            params.put("paymentRef", tPaymentRef);
            params.put("paymentDate", tPaymentDate);
            params.put("receivedFrom", tReceivedFrom);
            params.put("paymentDescription", tPaymentDescription);
            params.put("amount", mAmount);

            String response = Config.loadDataFromPhp("mastercreate?type=customerreceipt", params, getUser());
            //we return the message from the server to the user.
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

            // For a new receipt, the series' last-used number is updated whenever the server
            // answered, whatever its status, and the label takes the value from getOverLoad1() of
            // the reply.
            if (newReceipt) {
                nb.updateLastUsed(tReceiptNo);
                //we need to update the receipt number
                receiptNumber.setText(jr.getOverLoad1());
            }

            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();

            if (jr.isStatus() == false) {
                return false;
            } else {
                return true;
            }
        } catch (Exception p) {
            //we inform the user that saving failed.
            notificationPane.setText("We encountered an error while saving the receipt. Please try again");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            return false;
        }
    }
}
