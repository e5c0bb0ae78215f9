/*
 * Drives a form that creates a loan product, or shows an existing one when one is passed in, and
 * submits it to the server. FXML injects the text fields, the calculation-method combo box, the
 * submit button and the notification pane. initialize fills the combo box and wires the button.
 * The button handler reads and checks every field and gathers every problem into one message. Only
 * when no problem is found does it post the values and show the server's reply. setLoanProduct and
 * clear write the same fields: one fills them from a product, and the other empties them after a
 * successful save.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.LoanProduct;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.NotificationPane;

public class LoanProductController implements Initializable {

        /**
         * Handed to Config.loadDataFromPhp with each save. The opening window sets it through
         * setUser right after loading the FXML, so it stays null until then.
         */
        private User user;
        @FXML private TextField productCode;
        @FXML private TextField productName;
        @FXML private TextField minimumAmount;
        @FXML private TextField maximumAmount;
        @FXML private TextField interestRate;
        @FXML private TextField minimumNoOfGuarantors;
        @FXML private TextField maximumNoOfGuarantors;
        @FXML private TextField contributionMultiplier;
        @FXML private TextField minimumInstallments;
        @FXML private TextField maximumInstallments;
        @FXML private ComboBox<String> calculationMethod;
        @FXML private JFXButton addProduct;
        @FXML private NotificationPane notificationPane;
        @FXML private AnchorPane notificationHolder;
        /**
         * Holds the product given to setLoanProduct. The save handler never reads it, so a save
         * sends the same create request whether or not a product was loaded.
         */
        private LoanProduct loanProduct;

        public User getUser() {
                return user;
        }

        public void setUser(User user) {
                this.user = user;
        }

        public LoanProduct getLoanProduct() {
                return loanProduct;
        }

        /**
         * Switches the form to show an existing product. The code box is disabled so the code
         * cannot be typed over, and then each field is copied from the product. Call it only after
         * FXML loading, because the injected fields are used directly. Each copy has its own try
         * with an empty catch, so a getter that throws leaves only that field blank and the rest
         * still fill.
         */
        public void setLoanProduct(LoanProduct loanProduct) {
                this.loanProduct = loanProduct;
                productCode.setDisable(true);
                try {
                     productCode.setText(loanProduct.getLoanProductCode());
                } catch (Exception e) {}
                try {
                     productName.setText(loanProduct.getLoanProductName());
                } catch (Exception e) {}
                try {
                     // Numbers become text by joining them with an empty string, so each field
                     // shows the getter's value in its default string form, ready to be parsed
                     // back on save.
                     minimumAmount.setText(loanProduct.getLoanMinimumAmount()+"");
                } catch (Exception e) {}
                try {
                     maximumAmount.setText(loanProduct.getLoanMaximumAmount()+"");
                } catch (Exception e) {}
                try {
                     interestRate.setText(loanProduct.getLoanInterestRate()+"");
                } catch (Exception e) {}
                try {
                     minimumNoOfGuarantors.setText(loanProduct.getLoanMinimumGuarantors()+"");
                } catch (Exception e) {}
                try {
                     maximumNoOfGuarantors.setText(loanProduct.getLoanMaximumGuarantors()+"");
                } catch (Exception e) {}
                try {
                     contributionMultiplier.setText(loanProduct.getLoanShareMultiplicationFactor()+"");
                } catch (Exception e) {}
                try {
                     minimumInstallments.setText(loanProduct.getLoanMinimumInstallments()+"");
                } catch (Exception e) {}
                try {
                     maximumInstallments.setText(loanProduct.getLoanMaximumInstallments()+"");
                } catch (Exception e) {}
                try {
                     calculationMethod.setValue(loanProduct.getLoanCalculationMethod());
                } catch (Exception e) {}
        }

        /**
         * Runs once after FXML injection. It offers the two calculation methods and puts the
         * holder pane inside the notification pane so messages appear over the form. It then
         * attaches the save handler.
         */
        public void initialize(URL location, ResourceBundle resources) {
                ObservableList<String> calculationMethods = FXCollections.observableArrayList();
                calculationMethods.add("Reducing Balance");
                calculationMethods.add("Flat Rate");
                calculationMethod.setItems(calculationMethods);
                notificationPane.setContent(notificationHolder);
                notificationPane.showFromTopProperty();
                notificationPane.setCloseButtonVisible(true);
                notificationPane.getStyleClass().add("dark");
                // Every check runs before anything is decided, so the user sees all problems at
                // once rather than only the first. error becomes true on any failure, and message
                // grows by one line per problem.
                addProduct.setOnAction((e) -> {
                        Boolean error = false;
                        String message = "We found the following errors in your form. Please rectify and try again. ";


                        // An empty code is sent through a thrown NullPointerException so it shares
                        // the catch that records the problem. The code is read and sent even when
                        // its box is disabled in edit mode.
                        String tProductCode = productCode.getText().toString().trim();
                        try {
                                if(tProductCode.equals("") || tProductCode.equals(null)) throw new NullPointerException();
                        } catch(NullPointerException y) {
                                error = true;
                                message += "\n Please provide a valid product code";
                        }

                        String tProductName = productName.getText().toString().trim();
                        try {
                                if(tProductName.equals("") || tProductName.equals(null)) throw new NullPointerException();
                        } catch(NullPointerException y) {
                                error = true;
                                message += "\n Please provide a valid product name";
                        }

                        // Each numeric field follows the same pattern. Blank input and unparsable
                        // input record the same message, and the parsed variable keeps its 0
                        // default on failure. For example, "12,5" makes Double.parseDouble throw
                        // NumberFormatException, while " 12.5 " is trimmed and parses to 12.5.
                        String tMinimumAmount = minimumAmount.getText().trim();
                        double mMinimumAmount = 0.0;
                        try {
                                if(tMinimumAmount.equals("") || tMinimumAmount.equals(null)) throw new NullPointerException();
                                mMinimumAmount = Double.parseDouble(tMinimumAmount);
                        } catch (NullPointerException y) {
                                error = true;
                                message += "\n Please provide a valid minimum amount";
                        } catch(NumberFormatException r) {
                                error = true;
                                message += "\n Please provide a valid minimum amount";
                        }

                        String tMaximumAmount = maximumAmount.getText().trim();
                        double mMaximumAmount = 0.0;
                        try {
                                if(tMaximumAmount.equals("") || tMaximumAmount.equals(null)) throw new NullPointerException();
                                mMaximumAmount = Double.parseDouble(tMaximumAmount);
                        } catch (NullPointerException y) {
                                error = true;
                                message += "\n Please provide a valid maximum amount";
                        } catch(NumberFormatException r) {
                                error = true;
                                message += "\n Please provide a valid maximum amount";
                        }

                        String tInterestRate = interestRate.getText().trim();
                        double mInterestRate = 0.0;
                        try {
                                if(tInterestRate.equals("") || tInterestRate.equals(null)) throw new NullPointerException();
                                mInterestRate = Double.parseDouble(tInterestRate);
                        } catch (NullPointerException y) {
                                error = true;
                                message += "\n Please provide a valid interest rate";
                        } catch(NumberFormatException r) {
                                error = true;
                                message += "\n Please provide a valid interest rate";
                        }

                        // Guarantor and installment counts use Integer.parseInt. Decimals such as
                        // "2.5" and values outside the int range throw NumberFormatException and
                        // are reported as invalid.
                        String tMinimumNoOfGuarantors = minimumNoOfGuarantors.getText().trim();
                        int mMinimumGuarantors = 0;
                        try {
                                if(tMinimumNoOfGuarantors.equals("") || tMinimumNoOfGuarantors.equals(null)) throw new NullPointerException();
                                mMinimumGuarantors = Integer.parseInt(tMinimumNoOfGuarantors);
                        } catch (NullPointerException y) {
                                error = true;
                                message += "\n Please provide a valid minimum No. of guarantors";
                        } catch(NumberFormatException r) {
                                error = true;
                                message += "\n Please provide a valid minimum No. of guarantors";
                        }

                        String tMaximumNoOfGuarantors = maximumNoOfGuarantors.getText().trim();
                        int mMaximumGuarantors = 0;
                        try {
                                if(tMaximumNoOfGuarantors.equals("") || tMaximumNoOfGuarantors.equals(null)) throw new NullPointerException();
                                mMaximumGuarantors = Integer.parseInt(tMaximumNoOfGuarantors);
                        } catch (NullPointerException y) {
                                error = true;
                                message += "\n Please provide a valid maximum No. of guarantors";
                        } catch(NumberFormatException r) {
                                error = true;
                                message += "\n Please provide a valid maximum No. of guarantors";
                        }

                        String tContributionMultiplier = contributionMultiplier.getText().trim();
                        double mContributionMultiplier = 0.0;
                        try {
                                if(tContributionMultiplier.equals("") || tContributionMultiplier.equals(null)) throw new NullPointerException();
                                mContributionMultiplier = Double.parseDouble(tContributionMultiplier);
                        } catch (NullPointerException y) {
                                error = true;
                                message += "\n Please provide a valid share contribution multiplier";
                        } catch(NumberFormatException r) {
                                error = true;
                                message += "\n Please provide a valid share contribution multiplier";
                        }

                        // getValue returns null when nothing is chosen. Calling equals on that
                        // null throws a real NullPointerException, which the catch turns into the
                        // missing-method message.
                        String tCalculationMethod = calculationMethod.getValue();
                        try {
                                if(tCalculationMethod.equals("") || tCalculationMethod.equals(null)) throw new NullPointerException();
                        } catch (NullPointerException y) {
                                error = true;
                                message += "\n Please provide a valid calculation method";
                        }

                        String tMinimumInstallments = minimumInstallments.getText().trim();
                        int mMinimumInstallments = 0;
                        try {
                                if(tMinimumInstallments.equals("") || tMinimumInstallments.equals(null)) throw new NullPointerException();
                                mMinimumInstallments = Integer.parseInt(tMinimumInstallments);
                        } catch (NullPointerException y) {
                                error = true;
                                message += "\n Please provide a valid minimum installments";
                        } catch(NumberFormatException r) {
                                error = true;
                                message += "\n Please provide a valid minimum installments";
                        }

                        String tMaximumInstallments = maximumInstallments.getText().trim();
                        int mMaximumInstallments = 0;
                        try {
                                if(tMaximumInstallments.equals("") || tMaximumInstallments.equals(null)) throw new NullPointerException();
                                mMaximumInstallments = Integer.parseInt(tMaximumInstallments);
                        } catch (NullPointerException y) {
                                error = true;
                                message += "\n Please provide a valid maximum installments";
                        } catch(NumberFormatException r) {
                                error = true;
                                message += "\n Please provide a valid maximum installments";
                        }

                        // The range checks run even after a parse failed, comparing against the 0
                        // default. For example, a minimum of 500 with a maximum of "abc" leaves
                        // the maximum at 0, so both the invalid-maximum line and this greater-than
                        // line are added. Equal bounds pass.
                        if(mMinimumAmount > mMaximumAmount) {
                                error = true;
                                message += "\n Minimum amount cannot be greater than maximum amount";
                        }

                        if(mMinimumInstallments > mMaximumInstallments) {
                                error = true;
                                message += "\n Minimum installments cannot be greater than maximum installments";
                        }

                        if(mMinimumGuarantors > mMaximumGuarantors) {
                                error = true;
                                message += "\n Minimum guarantors cannot be greater than maximum guarantors";
                        }

                        // The message is the fixed opening sentence followed by one line per
                        // failed check, shown with the ban icon. Nothing is sent to the server in
                        // this case.
                        if(error) {
                                notificationPane.setText(message);
                                notificationPane.setGraphic(Config.getBanIcon());
                                notificationPane.show();
                        } else {
                                try {
                                        // The LinkedHashMap keeps the parameters in insertion
                                        // order. Amounts, rate and multiplier go as doubles,
                                        // counts go as ints, and code, name and method go as
                                        // strings.
                                        Map<String, Object> params = new LinkedHashMap<>();
                                        params.put("productCode", tProductCode);
                                        params.put("productName", tProductName);
                                        params.put("minimumAmount", mMinimumAmount);
                                        params.put("maximumAmount", mMaximumAmount);
                                        params.put("minimumInstallments", mMinimumInstallments);
                                        params.put("maximumInstallments", mMaximumInstallments);
                                        params.put("interestRate", mInterestRate);
                                        params.put("calculationMethod", tCalculationMethod);
                                        params.put("minimumGuarantors", mMinimumGuarantors);
                                        params.put("maximumGuarantors", mMaximumGuarantors);
                                        params.put("contributionMultiplier", mContributionMultiplier);
                                        // Posts the values to the create endpoint along with the
                                        // current user. The reply is expected to be JSON, which
                                        // Gson maps to JsonResponses; its message, status icon and
                                        // status flag drive the feedback.
                                        String response = Config.loadDataFromPhp("mastercreate?type=loanProduct", params, getUser());
                                        Gson g = new Gson();
                                        JsonResponses jr = g.fromJson(response, JsonResponses.class);
                                        notificationPane.setText(jr.getMessage());
                                        notificationPane.setGraphic(jr.getIconFromStatus());
                                        notificationPane.show();
                                        // The form is emptied only on a successful status, so a
                                        // rejected save keeps the user's input for correction.
                                        if (jr.isStatus()) {
                                             clear();
                                        }
                                } catch(Exception f) {
                                        notificationPane.setText("We encountered an error while adding the loan product. Please try again later.");
                                        notificationPane.setGraphic(Config.getBanIcon());
                                        notificationPane.show();
                                }
                        }

                });


        }

        /**
         * Empties every field after a successful save. The combo box is reset to null, which its
         * own check treats as no method chosen. The code box's disabled state is left as it was.
         */
        public void clear() {
                productCode.setText("");
                productName.setText("");
                minimumAmount.setText("");
                maximumAmount.setText("");
                interestRate.setText("");
                minimumNoOfGuarantors.setText("");
                maximumNoOfGuarantors.setText("");
                contributionMultiplier.setText("");
                calculationMethod.setValue(null);
                minimumInstallments.setText("");
                maximumInstallments.setText("");
        }
}
