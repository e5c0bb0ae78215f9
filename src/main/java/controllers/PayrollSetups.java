/*
 * Lets the user edit the single payroll setup by pairing each payroll code with the GL account or
 * vendor it posts to. The allowance and deduction codes sit in one set of combo boxes, and picking
 * a code fills its paired account or vendor box. initialize adds a loading masker and fills every
 * list on a background task. setUser stores the user and calls loadData, which reads the saved
 * setup and selects the matching codes on the FX thread. save sends the chosen codes and the
 * minimum taxable amount to the server and shows the reply in the notification pane.
 */
package controllers;

import classes.Account;
import classes.AllowancesDeductions;
import classes.Config;
import classes.JsonResponses;
import classes.PayrollSetup;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class PayrollSetups implements Initializable {

    /**
     * Set through setUser and passed to every server call made by the background task, loadData
     * and save.
     */
    private User user;
    /**
     * Filled with allowances only; choosing one copies that allowance's GL account into
     * cbBasicSalary.
     */
    @FXML
    private ComboBox<AllowancesDeductions> basicSalaryEarningCode;
    /**
     * All five boxes share the same deductions list instance. PAYE, NHIF and NSSF choices copy a
     * vendor, while salary advance and staff loans copy a GL account.
     */
    @FXML
    private ComboBox<AllowancesDeductions> payeDeductionCode, nhifDeductionsCode, nssfDeductionsCode,
            salaryAdvanceDeductionCode, staffLoansDeductionCode;
    @FXML
    private AnchorPane apPayrollSetups;
    @FXML
    private VBox vbHolder;
    @FXML
    private ComboBox<Account> cbBasicSalary;
    /**
     * Vendor targets for the PAYE, NHIF and NSSF deduction codes, all backed by one shared vendor
     * list.
     */
    @FXML
    private ComboBox<Vendor> cbPAYE, cbNHIF, cbNSSF;
    /**
     * GL account targets for the salary advance and staff loan codes, sharing the account list
     * with cbBasicSalary.
     */
    @FXML
    private ComboBox<Account> cbSalaryAdvance, loansGlAccount;
    @FXML
    private TextField tfTaxable;

    @FXML
    private Button btnSave;

    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    /**
     * Storing the user before loadData runs matters, because loadData fetches the allowance and
     * deduction lists through getUser().
     */
    public void setUser(User user) {
        this.user = user;

        loadData(getUser());

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The masker covers the whole pane and follows its size through the bindings. The
        // background task hides it once the lists are filled, or once a fetch has failed.
        final MaskerPane maskerPane = new MaskerPane();
        maskerPane.setText("Loading content...");
        maskerPane.prefWidthProperty().bind(apPayrollSetups.widthProperty());
        maskerPane.prefHeightProperty().bind(apPayrollSetups.heightProperty());
        maskerPane.setVisible(true);
        apPayrollSetups.getChildren().add(maskerPane);

        // Applies Config's numeric-input setup to the minimum taxable amount field; the background
        // task applies it again after the lists load.
        Config.setInputTypeNum(new TextField[]{tfTaxable});

        // Deferred to the FX queue so the injected pane is replaced by the one Config builds
        // around vbHolder after initialize has returned. save and the failure handler then use
        // that replacement.
        Platform.runLater(() -> {
            notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
        });

        // The six handlers below keep each target box in step with its code, so the account or
        // vendor shown always follows the code the user last picked.
        basicSalaryEarningCode.setOnAction((event) -> {
            //fill the gl account
            cbBasicSalary.setValue(basicSalaryEarningCode.getValue().getGlAccount());
        });

        payeDeductionCode.setOnAction((event) -> {
            //fill the vendor
            cbPAYE.setValue(payeDeductionCode.getValue().getVendor());
        });

        nhifDeductionsCode.setOnAction((event) -> {
            //fill the vendor
            cbNHIF.setValue(nhifDeductionsCode.getValue().getVendor());
        });

        nssfDeductionsCode.setOnAction((event) -> {
            //fill the vendor
            cbNSSF.setValue(nssfDeductionsCode.getValue().getVendor());
        });

        salaryAdvanceDeductionCode.setOnAction((event) -> {
            //fill the gl account
            cbSalaryAdvance.setValue(salaryAdvanceDeductionCode.getValue().getGlAccount());
        });

        staffLoansDeductionCode.setOnAction((event) -> {
            //fill the gl account
            loansGlAccount.setValue(staffLoansDeductionCode.getValue().getGlAccount());
        });

        // Runs the four server fetches off the FX thread. Every control change is pushed back
        // through Platform.runLater, because JavaFX controls may only be touched on the FX thread.
        Task<Object> task = new Task<Object>() {
            @Override
            protected Object call() throws Exception {

                ObservableList<AllowancesDeductions> allAllowances = new AllowancesDeductions().getAllAllowances(getUser());
                ObservableList<AllowancesDeductions> allDeductions = new AllowancesDeductions().getAllDeductions(getUser());

                // The code boxes are filled as soon as both code lists arrive, before the slower
                // account and vendor fetches, so they become usable first.
                Platform.runLater(() -> {
                    basicSalaryEarningCode.setItems(allAllowances);
                    payeDeductionCode.setItems(allDeductions);
                    nhifDeductionsCode.setItems(allDeductions);
                    nssfDeductionsCode.setItems(allDeductions);
                    salaryAdvanceDeductionCode.setItems(allDeductions);
                    staffLoansDeductionCode.setItems(allDeductions);
                });

                ObservableList<Account> accountObservableList = Account.getAccounts(getUser());

                ObservableList<Vendor> allVendors = new Vendor().getAllVendors(getUser());

                // The masker is hidden only here, after the last fetch. If any fetch throws, this
                // block never runs and the failure handler hides the masker instead.
                Platform.runLater(() -> {
                    cbBasicSalary.setItems(accountObservableList);
                    cbNHIF.setItems(allVendors);
                    cbNSSF.setItems(allVendors);
                    cbPAYE.setItems(allVendors);
                    cbSalaryAdvance.setItems(accountObservableList);
                    loansGlAccount.setItems(accountObservableList);

                    Config.setInputTypeNum(new TextField[]{tfTaxable});

                    maskerPane.setVisible(false);
                });
                return null;
            }
        };
        // A failed fetch hides the masker and says so, leaving the lists empty.
        task.setOnFailed(e -> {
            maskerPane.setVisible(false);
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        });

        // The task never calls updateProgress, so its progress stays at the initial -1 and the
        // masker shows an indeterminate indicator.
        maskerPane.progressProperty().bind(task.progressProperty());

        Thread thread = new Thread(task);
        // As a non-daemon thread, an unfinished fetch keeps the JVM alive until it returns.
        thread.setDaemon(false);
        thread.start();
    }

    /**
     * Reads the six code selections and the taxable amount, posts them as one setup record, and
     * shows the server's message and status icon.
     */
    @FXML
    void save(ActionEvent event) {

        // A LinkedHashMap keeps the parameters in the order they are put, so they go to the server
        // in that order.
        HashMap<String, Object> params = new LinkedHashMap();

        AllowancesDeductions basicSalaryGL = null;
        AllowancesDeductions LoansGL = null;
        AllowancesDeductions advanceGL = null;
        AllowancesDeductions PAYEGL = null;
        AllowancesDeductions NHIFGL = null;
        AllowancesDeductions NSSFGL = null;

        String minTaxable = "";

        String errorMessage = "";
        boolean error = true;

        // Each selection is read on its own, so one failed read cannot stop the others. A box with
        // nothing chosen leaves its variable null.
        try {
            basicSalaryGL = basicSalaryEarningCode.getValue();
        } catch (Exception e) {
        }

        try {
            LoansGL = staffLoansDeductionCode.getValue();
        } catch (Exception e) {
        }

        try {
            NHIFGL = nhifDeductionsCode.getValue();
        } catch (Exception e) {
        }

        try {
            NSSFGL = nssfDeductionsCode.getValue();
        } catch (Exception e) {
        }
        try {
            advanceGL = salaryAdvanceDeductionCode.getValue();
        } catch (Exception e) {
        }

        try {
            PAYEGL = payeDeductionCode.getValue();
        } catch (Exception e) {
        }

        // The text is trimmed before sending, so "  5000 " goes out as "5000".
        minTaxable = tfTaxable.getText().trim();

        try {

            // A missing selection is sent as an empty string, never omitted. For example, with no
            // PAYE code chosen, PAYEGL is sent as "".
            params.put("basicSalaryGL", ((basicSalaryGL != null) ? basicSalaryGL.getCode() : ""));
            params.put("PAYEGL", ((PAYEGL != null) ? PAYEGL.getCode() : ""));
            params.put("NHIFGL", ((NHIFGL != null) ? NHIFGL.getCode() : ""));
            params.put("NSSFGL", ((NSSFGL != null) ? NSSFGL.getCode() : ""));
            params.put("loansGL", ((LoansGL != null) ? LoansGL.getCode() : ""));
            params.put("advanceGL", ((advanceGL != null) ? advanceGL.getCode() : ""));

            params.put("minTaxableAmount", minTaxable);
            // Every save sends id 1, so each call targets the same setup record.
            params.put("id", 1);

            // The raw reply is printed and then parsed with Gson into JsonResponses, whose message
            // and status-based icon drive the notification.
            String response = Config.loadDataFromPhp("mastercreate?type=payrollsetup", params, getUser());
            System.out.println(response);
            Gson gson = new Gson();
            JsonResponses jr = gson.fromJson(response, JsonResponses.class);

            notificationPane.setText(jr.getMessage());
            notificationPane.setGraphic(jr.getIconFromStatus());
            notificationPane.show();

        } catch (Exception y) {
            // Any exception from the request, the parse, or reading the parsed reply ends here
            // with the generic ban-icon message.
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }

    }

    /**
     * Runs on whatever thread calls setUser, so the setup and both code lists are fetched there.
     * Only the widget updates are queued to the FX thread.
     */
    private void loadData(User user) {

        PayrollSetup setup = PayrollSetup.getSetup(user);

        AllowancesDeductions finalAdvanceCode;
        AllowancesDeductions finalLoansCode;
        AllowancesDeductions finalBasicSalaryCode;
        AllowancesDeductions finalPAYECode;
        AllowancesDeductions finalNHIFCode;
        AllowancesDeductions finalNSSFCode;

        AllowancesDeductions basicSalaryCode = null;
        AllowancesDeductions advanceCode = null;
        AllowancesDeductions loansCode = null;
        AllowancesDeductions payeCode = null;
        AllowancesDeductions nhifCode = null;
        AllowancesDeductions nssfCode = null;

        // These lists are fetched separately from the ones the background task loads into the
        // boxes. Selection below uses these objects, matched by code.
        ObservableList<AllowancesDeductions> allAllowances = new AllowancesDeductions().getAllAllowances(getUser());
        ObservableList<AllowancesDeductions> allDeductions = new AllowancesDeductions().getAllDeductions(getUser());

        // Matching is by code string. If two items share a code, the later one wins, because the
        // loop does not stop on a match.
        for (AllowancesDeductions item : allAllowances) {

            if (item.getCode().equals(setup.getBasicSalaryCode())) {
                basicSalaryCode = item;
            }

        }

        // A single pass over the deductions checks all five setup codes, so one deduction can fill
        // several slots if the setup repeats a code.
        for (AllowancesDeductions item : allDeductions) {

            if (item.getCode().equals(setup.getAdvanceCode())) {
                advanceCode = item;
            }

            if (item.getCode().equals(setup.getLoansCode())) {
                loansCode = item;
            }

            if (item.getCode().equals(setup.getPAYECode())) {
                payeCode = item;
            }

            if (item.getCode().equals(setup.getNHIFCode())) {
                nhifCode = item;
            }

            if (item.getCode().equals(setup.getNSSFCode())) {
                nssfCode = item;
            }

        }

        try {
            // Copies into variables assigned only once, because a lambda may capture only
            // effectively final locals and the originals were reassigned in the loops.
            finalAdvanceCode = advanceCode;
            finalLoansCode = loansCode;
            finalBasicSalaryCode = basicSalaryCode;
            finalPAYECode = payeCode;
            finalNHIFCode = nhifCode;
            finalNSSFCode = nssfCode;
            Platform.runLater(() -> {

                // Concatenating with "" turns the stored amount into text for the field.
                tfTaxable.setText(setup.getMinTaxableAmount() + "");

                salaryAdvanceDeductionCode.getSelectionModel().select(finalAdvanceCode);
                staffLoansDeductionCode.getSelectionModel().select(finalLoansCode);
                basicSalaryEarningCode.getSelectionModel().select(finalBasicSalaryCode);
                // The target box is set directly alongside the code selection. When no code
                // matched, the box is cleared to null rather than left at an earlier value.
                cbBasicSalary.setValue(finalBasicSalaryCode != null ? finalBasicSalaryCode.getGlAccount() : null);
                payeDeductionCode.getSelectionModel().select(finalPAYECode);
                cbPAYE.setValue(finalPAYECode != null ? finalPAYECode.getVendor() : null);
                nhifDeductionsCode.getSelectionModel().select(finalNHIFCode);
                cbNHIF.setValue(finalNHIFCode != null ? finalNHIFCode.getVendor() : null);
                nssfDeductionsCode.getSelectionModel().select(finalNSSFCode);
                cbNSSF.setValue(finalNSSFCode != null ? finalNSSFCode.getVendor() : null);
                cbSalaryAdvance.setValue(finalAdvanceCode != null ? finalAdvanceCode.getGlAccount() : null);
                loansGlAccount.setValue(finalLoansCode != null ? finalLoansCode.getGlAccount() : null);
            });
        } catch (Exception r) {
            /*no need to code anything here*/
        }

    }

}
