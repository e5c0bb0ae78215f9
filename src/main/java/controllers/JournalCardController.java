/*
 * Drives a journal entry card. It edits a journal's header (number and date) and its lines, and
 * sends save, add-line, post and reverse requests through Config.loadDataFromPhp. The message from
 * each JSON reply is shown in the notification pane. Choosing an account type loads that type's
 * transaction types and account list on a background thread; the search button instead fills the
 * account box from a selection dialog. Both addLine and post call save first, so a journal with no
 * number gets one from number series 45 and is sent to the backend before a line is added or it is
 * posted. setJournal fills the header for an existing journal, locks controls once it is posted or
 * reversed, and loads its lines through loadLines, which also recomputes the total.
 */
package controllers;

import classes.Account;
import classes.Bank;
import classes.Config;
import classes.Customer;
import classes.FixedAssets;
import classes.Investment;
import classes.Journal;
import classes.JournalLines;
import classes.JsonResponses;
import classes.Loan;
import classes.Member;
import classes.NumberSeries;
import classes.ShopItem;
import classes.TransactionTypes;
import classes.User;
import classes.Vehicle;
import classes.Vendor;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class JournalCardController implements Initializable {

    /**
     * Passed to every backend request. The account-type fetch queued in initialize reads it when
     * that runnable runs, so it must be set before then or the fetch goes out with whatever this
     * field holds at that moment.
     */
    private User user;
    /**
     * Stored by setJournal and returned by getJournal. The card's actions read the journal number
     * from the journalNo label, not from this object.
     */
    private Journal journal;
    /**
     * Holds the journal number that every request sends. Empty text means the journal has no
     * number yet, and save then draws one from the number series.
     */
    @FXML
    private Label journalNo;
    @FXML
    private DatePicker journalDate;

    @FXML
    private NotificationPane notificationPane;
    @FXML
    private TitledPane journalLines;

    @FXML
    private ComboBox<String> accountType;
    /**
     * Untyped because its items are objects of whichever class the chosen account type lists, such
     * as Bank or Customer. addLine casts the selected value back to that class by the account type
     * string.
     */
    @FXML
    private ComboBox account;
    @FXML
    private Button search;
    /**
     * Refilled each time the account type changes. A line may be added without choosing one.
     */
    @FXML
    private ComboBox<TransactionTypes> transactionType;
    @FXML
    private TextField externalDocNo;
    @FXML
    private TextField description;
    @FXML
    private TextField amount;
    @FXML
    private JFXButton addLine;
    @FXML
    private TableView<JournalLines> allLines;
    @FXML
    private TableColumn colAccountType;
    @FXML
    private TableColumn colAccountNo;
    @FXML
    private TableColumn colAccountName;
    @FXML
    private TableColumn colTransactionType;
    @FXML
    private TableColumn colExternalDocNo;
    @FXML
    private TableColumn colDescription;
    @FXML
    private TableColumn colRemove;
    @FXML
    private TableColumn colDebit;
    @FXML
    private TableColumn colCredit;
    @FXML
    private JFXButton cancel;
    @FXML
    private JFXButton post;
    @FXML
    private JFXButton save;
    @FXML
    private JFXButton reverse;
    /**
     * Shows the sum of the amounts of all loaded lines, formatted by Config.formatNumber in
     * loadLines.
     */
    @FXML
    private Label totalAmount;

    /**
     * These static fields are pointed at this card's total label, line table and notification pane
     * in initialize. Each card initialized later replaces them. Before any initialize runs, they
     * hold fresh controls that are in no scene.
     */
    public static Label totalAmountPublic = new Label();
    public static TableView<JournalLines> publicLines = new TableView<>();
    public static NotificationPane publicNotificationPane = new NotificationPane();

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Called from the background task, so the list is handed to the UI thread. It replaces the
     * combo box's whole item list.
     */
    private void showAccounts(ObservableList items) {
        Platform.runLater(() -> {
            account.setItems(items);
        });
    }

    public Journal getJournal() {
        return journal;
    }

    /**
     * Touches injected controls, so it only works after FXML loading has run initialize. The label
     * is set before loadLines runs because loadLines reads the number back from it.
     */
    public void setJournal(Journal journal) {
        this.journal = journal;
        journalNo.setText(journal.getJournalNo());
        // If the stored date cannot be parsed, the exception is dropped and the picker keeps its
        // current value.
        try {
            journalDate.setValue(Config.stringToLocalDate(journal.getTransactionDate()));
        } catch (Exception e) {
        }
        // A posted journal is read-only. Adding, posting and saving are disabled, the table is
        // locked, and only reverse stays usable.
        if (journal.isPosted()) {
            addLine.setDisable(true);
            post.setDisable(true);
            save.setDisable(true);
            reverse.setDisable(false);
            allLines.setDisable(true);
        }
        // Checked after the posted block, so a journal that is both posted and reversed ends with
        // reverse disabled as well.
        if (journal.isReversed()) {
            reverse.setDisable(true);
            allLines.setDisable(true);
        }

        loadLines();

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // The static copies are taken from the injected controls, so other code can reach the most
        // recently opened card.
        this.totalAmountPublic = this.totalAmount;
        this.publicLines = allLines;
        this.publicNotificationPane = notificationPane;

        // The field is replaced with the pane Config returns for the journalLines titled pane, and
        // all later messages go to that returned pane.
        this.notificationPane = new Config().setUpNotificationPane(this.notificationPane, this.journalLines);
        // These validators only decorate empty controls with "Required". save, addLine and post
        // still do their own checks and do not depend on them.
        new ValidationSupport().registerValidator(this.journalDate, Validator.createEmptyValidator("Required"));
        new ValidationSupport().registerValidator(this.description, Validator.createEmptyValidator("Required"));
        new ValidationSupport().registerValidator(this.amount, Validator.createEmptyValidator("Required"));
        new ValidationSupport().registerValidator(this.accountType, Validator.createEmptyValidator("Required"));
        new ValidationSupport().registerValidator(this.account, Validator.createEmptyValidator("Required"));
        new ValidationSupport().registerValidator(this.amount, Validator.createEmptyValidator("Required"));

        // Config returns the amount field set up for decimal input. addLine still parses its text
        // with Double.parseDouble and reports text that cannot be parsed.
        this.amount = new Config().setDoubleTextField(this.amount);

        //table columns
        this.colAccountType.setCellValueFactory(new PropertyValueFactory<JournalLines, String>("accountType"));
        // Each PropertyValueFactory name is resolved on JournalLines by reflection, through a
        // nameProperty() method or a getName() getter. A name with neither leaves that column
        // blank and does not throw.
        this.colAccountNo.setCellValueFactory(new PropertyValueFactory<JournalLines, String>("accountNo"));
        this.colAccountName.setCellValueFactory(new PropertyValueFactory<JournalLines, String>("accountName"));
        this.colTransactionType.setCellValueFactory(new PropertyValueFactory<JournalLines, String>("transactionType"));
        this.colExternalDocNo.setCellValueFactory(new PropertyValueFactory<JournalLines, String>("externalDocNo"));
        this.colDescription.setCellValueFactory(new PropertyValueFactory<JournalLines, String>("description"));
        this.colRemove.setCellValueFactory(new PropertyValueFactory<JournalLines, String>("remove"));
        this.colDebit.setCellValueFactory(new PropertyValueFactory<JournalLines, Double>("debit"));
        this.colCredit.setCellValueFactory(new PropertyValueFactory<JournalLines, Double>("credit"));

        // Closes the window without saving. Anything already sent by save or addLine stays on the
        // backend.
        this.cancel.setOnAction(e -> {
            Stage stage = (Stage) this.cancel.getScene().getWindow();
            stage.close();
        });
        // Each button delegates to a public method of the same name, so those methods can also be
        // called directly on this controller.
        this.save.setOnAction(e -> {
            this.save();
        });
        this.post.setOnAction(e -> {
            this.post();
        });
        this.addLine.setOnAction(e -> {
            this.addLine();
        });
        this.reverse.setOnAction(e -> {
            this.reverse();
        });

        // Deferred with runLater so it runs after initialize returns, when a user set right after
        // loading is in place. It still runs on the UI thread, so the window waits for the reply.
        // The reply must be a JSON array of strings, which become the type codes matched in the
        // handlers below.
        Platform.runLater(() -> {
            String response = Config.loadDataFromPhp("masterfetch?type=journalaccounttypes", new LinkedHashMap<>(), this.getUser());
            this.accountType.setItems(FXCollections.observableArrayList(new Gson().fromJson(response, String[].class)));
        });
        // The chosen type string must match one of the case labels below exactly, since a switch
        // on String compares with equals. Otherwise the account list is left as it was.
        this.accountType.setOnAction(e -> {
            // call() runs off the UI thread, so every notification pane and combo box change is
            // wrapped in Platform.runLater. Each known type hides the pane in its own branch. An
            // unknown type falls through to the hide at the end. Any exception (a null type
            // included, since switching on null throws) shows an error in the pane instead.
            Task<Void> task = new Task<Void>() {
                @Override
                public Void call() {
                    // Shows a spinner while the two fetches run. Every path below hides or
                    // replaces this message.
                    Platform.runLater(() -> {
                        notificationPane.setText("Loading Values, Please wait");
                        notificationPane.setGraphic(new ProgressIndicator());
                        notificationPane.show();
                    });
                    try {
                        String tAccountType = JournalCardController.this.accountType.getValue();
                        // Transaction types are fetched and shown before the account list. A
                        // failure here skips the account fetch and goes to the error branch.
                        ObservableList<TransactionTypes> types = new TransactionTypes().getTransactionTypesPerAccountType(tAccountType, JournalCardController.this.getUser());
                        Platform.runLater(() -> {
                            transactionType.setItems(types);
                        });
                        // Case-sensitive, unlike addLine, which compares the same codes with
                        // equalsIgnoreCase.
                        switch (tAccountType) {
                            case "bank":
                                showAccounts(Bank.getAllBanks(JournalCardController.this.getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "customer":
                                showAccounts(new Customer().getAllCustomers(JournalCardController.this.getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "vendor":
                                showAccounts(new Vendor().getAllVendors(JournalCardController.this.getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "member":
                                showAccounts(new Member().getAllMembers(JournalCardController.this.getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "vehicle":
                                showAccounts(new Vehicle().getAllVehicles(JournalCardController.this.getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "glaccount":
                                showAccounts(Account.getAccounts(JournalCardController.this.getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "loan":
                                // Loans are the only type fetched with a filter. The request
                                // carries issued set to 1.
                                Map params = new LinkedHashMap<>();
                                params.put("issued", 1);
                                showAccounts(new Loan().getAllLoans(params, JournalCardController.this.getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "investment":
                                showAccounts(new Investment().getAllInvestments(JournalCardController.this.getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "fixedasset":
                                showAccounts(new FixedAssets().getAllAssets(JournalCardController.this.getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                            case "item":
                                showAccounts(new ShopItem().getAllItems(JournalCardController.this.getUser()));
                                Platform.runLater(() -> {
                                    notificationPane.hide();
                                });
                                return null;
                        }
                    } catch (Exception e) {
                        // The trace goes to standard error, and the user only sees the generic
                        // message below.
                        e.printStackTrace();
                        Platform.runLater(() -> {
                            notificationPane.setText("We encountered an error while loading the accounts. Please try again");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                        });
                        return null;
                    }
                    Platform.runLater(() -> {
                        notificationPane.hide();
                    });
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task);
            // Daemon threads let the application exit while a fetch is still running.
            backgroundThread.setDaemon(true);
            backgroundThread.start();
            Thread th = new Thread(task);
            th.setDaemon(true);
            th.start();
        });
        // Fills the account box from Config.getObjectFromSelection, which returns the chosen
        // record as JSON text for the given type. A blank string means nothing was chosen, and the
        // box is left alone.
        this.search.setOnAction(e -> {
            try {
                String tAccountType = this.accountType.getValue();
                // A null type throws a NullPointerException here, which the first catch turns into
                // a prompt to choose a type. An empty string returns silently.
                if (tAccountType.length() < 1) {
                    return;
                }
                String mySelection = new Config().getObjectFromSelection(tAccountType, this.getUser());
                if (mySelection.trim().length() < 1) {
                    return;
                }
                // Gson builds an object of the class that the account-type handler would have
                // listed. This keeps addLine's cast for the same type valid.
                switch (tAccountType) {
                    case "bank":
                        this.account.setValue(new Gson().fromJson(mySelection, Bank.class));
                        return;
                    case "customer":
                        this.account.setValue(new Gson().fromJson(mySelection, Customer.class));
                        return;
                    case "vendor":
                        this.account.setValue(new Gson().fromJson(mySelection, Vendor.class));
                        return;
                    case "member":
                        this.account.setValue(new Gson().fromJson(mySelection, Member.class));
                        return;
                    case "vehicle":
                        this.account.setValue(new Gson().fromJson(mySelection, Vehicle.class));
                        return;
                    case "glaccount":
                        this.account.setValue(new Gson().fromJson(mySelection, Account.class));
                        return;
                    case "loan":
                        this.account.setValue(new Gson().fromJson(mySelection, Loan.class));
                        return;
                    case "investment":
                        this.account.setValue(new Gson().fromJson(mySelection, Investment.class));
                        return;
                    case "fixedasset":
                        this.account.setValue(new Gson().fromJson(mySelection, FixedAssets.class));
                        return;
                    case "item":
                        this.account.setValue(new Gson().fromJson(mySelection, ShopItem.class));
                        return;
                }
            } catch (NullPointerException t) {
                // Reached when getValue returned null, and also for any other null dereference in
                // the block above.
                notificationPane.setText("Please select an account type");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                return;
            } catch (Exception t) {
                t.printStackTrace();
                notificationPane.setText("We encountered an error while processing your request. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return;
            }
        });
    }

    /**
     * Returns true only when the backend reports success, and addLine and post go on only in that
     * case. The same create request is sent whether or not the journal is new, with the number and
     * date. The reply's message is always shown, and a later step's message then replaces it.
     */
    public boolean save() {
        try {
            String tJournalNo = this.journalNo.getText().trim();
            String tDate = "";
            boolean newJournal = false;
            // Built on every save, but it is only used when the label is empty.
            NumberSeries ns = new NumberSeries(45, this.getUser());
            if (tJournalNo.length() < 1) {
                newJournal = true;
                tJournalNo = ns.getNextNumber();
            }
            // Any failure converting the picker value sends an empty date instead of stopping the
            // save.
            try {
                tDate = Config.localDateToString(this.journalDate.getValue());
            } catch (Exception t) {
                tDate = "";
            }
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("journalNo", tJournalNo);
            params.put("date", tDate);
            String response = Config.loadDataFromPhp("mastercreate?type=journal", params, this.getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            // The new number is written to the label and marked as last used only after the
            // backend accepts it. A rejected save leaves the label empty, so the next save
            // requests a number again.
            if (jr.isStatus() && newJournal) {
                this.journalNo.setText(tJournalNo);
                ns.updateLastUsed(tJournalNo);
            }
            this.notificationPane.setText(jr.getMessage());
            this.notificationPane.setGraphic(jr.getIconFromStatus());
            this.notificationPane.show();
            return jr.isStatus();
        } catch (Exception r) {
            this.notificationPane.setText("We encountered an error while processing your request. Please try again.");
            this.notificationPane.setGraphic(Config.getBanIcon());
            this.notificationPane.show();
            return false;
        }
    }

    /**
     * Saves the header first, so the line always has a journal number to attach to. Checks then
     * collect every problem into one message before anything is sent. For example, type "customer"
     * with no account and an empty description gives "Please select an account to add a line" and
     * "Please enter some description" on two lines.
     */
    public void addLine() {
        if (this.save()) {
            String tJournalNo = this.journalNo.getText().trim();
            String tAccountType = "";
            String accountNo = "";
            String tTransactionType = "";
            String tExternalDoc = "";
            String tDescription = "";
            double tAmount = 0.00;

            boolean error = false;

            String message = "";
            try {
                // A null account type throws here and jumps to the outer catch. That skips the
                // remaining checks and replaces the whole message.
                tAccountType = this.accountType.getValue().trim();
                if (tAccountType.length() > 0) {
                    try {
                        if (tAccountType.equalsIgnoreCase("bank")) {
                            // If the account box is empty, or still holds an object of another
                            // class after the type changed, the cast or the getter throws. The
                            // inner catch then reports that an account must be chosen.
                            Bank bank = (Bank) this.account.getValue();
                            // Appending "" turns the bank code into a String whatever its declared
                            // type.
                            accountNo = bank.getCode() + "";
                        } else if (tAccountType.equalsIgnoreCase("customer")) {
                            Customer customer = (Customer) this.account.getValue();
                            accountNo = customer.getCustomerNumber();
                        } else if (tAccountType.equalsIgnoreCase("vendor")) {
                            Vendor vendor = (Vendor) this.account.getValue();
                            accountNo = vendor.getVendorNumber();
                        } else if (tAccountType.equalsIgnoreCase("member")) {
                            Member member = (Member) this.account.getValue();
                            accountNo = member.getMemberNumber();
                        } else if (tAccountType.equalsIgnoreCase("vehicle")) {
                            Vehicle vehicle = (Vehicle) this.account.getValue();
                            accountNo = vehicle.getRegNo();
                        } else if (tAccountType.equalsIgnoreCase("glaccount")) {
                            Account glAccount = (Account) this.account.getValue();
                            accountNo = glAccount.getAccountNumber();
                        } else if (tAccountType.equalsIgnoreCase("loan")) {
                            Loan loan = (Loan) this.account.getValue();
                            accountNo = loan.getLoanNumber();
                        } else if (tAccountType.equalsIgnoreCase("investment")) {
                            Investment investment = (Investment) this.account.getValue();
                            accountNo = investment.getInvestmentNo();
                        } else if (tAccountType.equalsIgnoreCase("fixedasset")) {
                            FixedAssets fixedAssets = (FixedAssets) this.account.getValue();
                            accountNo = fixedAssets.getAssetNo();
                        } else if (tAccountType.equalsIgnoreCase("item")) {
                            ShopItem shopItem = (ShopItem) this.account.getValue();
                            accountNo = shopItem.getCode();
                        } else {
                            error = true;
                            message = "Unknown account type";
                        }
                    } catch (Exception y) {
                        error = true;
                        message = "Please select an account to add a line";
                    }
                } else {
                    error = true;
                    message = "Please select the account type";
                }
                // Optional. With no selection the cast of null succeeds but the getter call
                // throws, and the code becomes an empty string.
                try {
                    tTransactionType = ((TransactionTypes) this.transactionType.getValue()).getTransactionTypeCode();
                } catch (Exception t) {
                    tTransactionType = "";
                }
                try {
                    tExternalDoc = this.externalDocNo.getText().trim();
                } catch (Exception t) {
                    tExternalDoc = "";
                }
                try {
                    tDescription = this.description.getText().trim();
                    if (tDescription.length() < 1) {
                        throw new Exception();
                    }
                } catch (Exception t) {
                    error = true;
                    // Adds a line break only when an earlier check already wrote a message.
                    message += (message.length() > 0) ? "\n" : "";
                    message += "Please enter some description";
                }
                try {
                    // Accepts any text Double.parseDouble reads, so "12.5" gives 12.5 and
                    // negatives pass. Empty or non-numeric text is an error.
                    tAmount = Double.parseDouble(this.amount.getText().trim());
                } catch (Exception t) {
                    error = true;
                    message += (message.length() > 0) ? "\n" : "";
                    message += "Please enter a valid value for amount";
                }
            } catch (Exception t) {
                // Overwrites messages collected so far, since this branch means the account type
                // itself was missing.
                error = true;
                message = "Please select an account type to add a line";
            }
            if (error) {
                this.notificationPane.setText(message);
                this.notificationPane.setGraphic(Config.getTimesIcon());
                this.notificationPane.show();
            } else {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("journalNo", tJournalNo);
                params.put("accountType", tAccountType);
                params.put("accountNo", accountNo);
                params.put("transactionType", tTransactionType);
                params.put("externalDoc", tExternalDoc);
                params.put("description", tDescription);
                params.put("amount", tAmount);
                String response = Config.loadDataFromPhp("mastercreate?type=journalline", params, this.getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                // On success the table and total are reloaded. Only description and amount are
                // cleared, so the account, types and external document stay set for the next line.
                if (jr.isStatus()) {
                    this.loadLines();
                    this.description.setText("");
                    this.amount.setText("");
                }
                this.notificationPane.setText(jr.getMessage());
                this.notificationPane.setGraphic(jr.getIconFromStatus());
                this.notificationPane.show();
            }
        }
    }

    /**
     * Saves first so the backend has the current number and date before posting. On success the
     * window closes and the reply is shown on GeneralListController's shared pane. On failure it
     * stays open with the message here.
     */
    public void post() {
        if (this.save()) {
            boolean error = false;
            String message = "";
            try {
                // The converted string is discarded. The call only tests that the picker holds a
                // value Config can convert.
                Config.localDateToString(this.journalDate.getValue());
            } catch (Exception t) {
                error = true;
                message = "Please enter a valid value for date";
            }
            if (error) {
                this.notificationPane.setText(message);
                this.notificationPane.setGraphic(Config.getTimesIcon());
                this.notificationPane.show();
            } else {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("journalNo", this.journalNo.getText().trim());
                // Posting is requested by journal number alone. The lines and date are whatever
                // earlier save and addLine calls sent.
                String response = Config.loadDataFromPhp("masterpost?type=journal", params, this.getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                if (jr.isStatus()) {
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    Stage stage = (Stage) this.post.getScene().getWindow();
                    stage.close();
                } else {
                    this.notificationPane.setText(jr.getMessage());
                    this.notificationPane.setGraphic(jr.getIconFromStatus());
                    this.notificationPane.show();
                }
            }
        }
    }

    /**
     * Unlike post, it neither saves nor validates first, and sends whatever number the label
     * holds. setJournal enables reverse only for posted journals.
     */
    public void reverse() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("journalNo", this.journalNo.getText().trim());
        String response = Config.loadDataFromPhp("masterpost?type=reversejournal", params, this.getUser());
        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
        if (jr.isStatus()) {
            GeneralListController.publicNotificationPane.setText(jr.getMessage());
            GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
            GeneralListController.publicNotificationPane.show();
            // The post button is used only to reach this card's window. Any node in the scene
            // would give the same Stage.
            Stage stage = (Stage) this.post.getScene().getWindow();
            stage.close();
        } else {
            this.notificationPane.setText(jr.getMessage());
            this.notificationPane.setGraphic(jr.getIconFromStatus());
            this.notificationPane.show();
        }
    }

    /**
     * Fetches the lines for the label's number, shows them, and sums getAmount over them. For
     * example, lines of 500.00 and 250.00 give a total of 750.00 before formatting.
     */
    public void loadLines() {
        try {
            ObservableList<JournalLines> myLines = new JournalLines().loadLines(this.journalNo.getText().trim(), this.getUser());
            // Set before the total is computed, so the table already shows the new lines if the
            // total step throws.
            this.allLines.setItems(myLines);

            double tTotalAmount = 0.00;
            for (JournalLines line : myLines) {
                tTotalAmount += line.getAmount();
            }
            this.totalAmount.setText(Config.formatNumber(tTotalAmount));
        } catch (Exception y) {
            this.notificationPane.setText("We encountered an error while loading the journal lines");
            this.notificationPane.setGraphic(Config.getBanIcon());
            this.notificationPane.show();
        }
    }
}
