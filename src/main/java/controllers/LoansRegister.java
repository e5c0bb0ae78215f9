/*
 * Drives the loans register screen. It is a JavaFX controller that fills a table of loans fetched
 * in the background and filters it from a search box. It also opens editor, filter and report
 * windows for the selected loan. Callers set the user and params after the FXML load; loadItems
 * reads both on a later FX-thread turn, fetches on a worker thread and swaps the results into the
 * table and a separate search list. The editor and the new-application form share one static
 * stage, and the import confirmation uses another; each refreshes the table when it hides. The
 * Excel import reads the first sheet row by row into LoanImport records and hands them to the
 * confirmation screen.
 */
package controllers;

import classes.Config;
import classes.Loan;
import classes.LoanImport;
import classes.User;

import com.jfoenix.controls.JFXButton;

import sollevia.LoanMonthlyRepayment;
import sollevia.LoanScheduleFilter;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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

public class LoansRegister implements Initializable {

    /**
     * Signed-in user handed on to the filter windows, reports, editors and fetches this screen
     * opens; loadItems reads it on a later FX turn rather than at call time.
     */
    private User user;

    /**
     * Unfiltered list of the last fetched loans that the search box filters. It is kept as a list
     * separate from the table's items, so clearing the table during a search does not empty it. It
     * stays empty until the first background load finishes, so searching earlier shows no rows.
     */
    ObservableList<Loan> loansToSearch = FXCollections.observableArrayList();

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @FXML
    void onEnter(ActionEvent event) {

    }
    /**
     * Filter parameters passed unchanged to Loan.getAllLoans on each load; they stay null if never
     * set.
     */
    private Map<String, Object> params;

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Created once with the class and shared by every instance; each import replaces its scene and
     * its hiding handler.
     */
    public static Stage confirmImport = new Stage();

    /**
     * Shared window for the loan editor and the new-application form; initialize assigns a fresh
     * stage, and both users close it before setting a new scene.
     */
    public static Stage stage;
    /**
     * Busy overlay shown while loadItems fetches and hidden once the results are in place.
     */
    @FXML
    MaskerPane masker;
    @FXML
    private JFXButton addApplication, monthlyStatement, loanSchedule, repaymentSchedule, monthlyLoanRepayment;
    @FXML
    private JFXButton editApplication;
    @FXML
    private JFXButton loanStatement;
    @FXML
    private JFXButton allLoans;
    @FXML
    private JFXButton delete;
    @FXML
    private JFXButton refresh;
    @FXML
    private JFXButton excelImport;
    /**
     * Holds either the full fetched list or a filtered list built by the search listener.
     */
    @FXML
    private TableView<Loan> allApplicationTable;
    @FXML
    private TableColumn applicationNo;
    @FXML
    private TableColumn applicantName;
    /**
     * The String-suffixed properties bound in initialize give the formatted amount and balance
     * text rather than the raw numbers.
     */
    @FXML
    private TableColumn loanBalance, applicationLoanProduct,
            applicationAmount,
            applicationDisbursementMethode,
            applicationPayingBank, applicationDate;
    @FXML
    private TextField searchBar;
    @FXML
    private JFXButton clearFilter;

    /**
     * Binds the columns, wires the buttons, the search box and row double-clicks, then starts the
     * first load; add, import and delete are disabled at the end.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each initialize replaces the static shared stage, so the most recently initialized
        // register owns it.
        stage = new Stage();
        // PropertyValueFactory looks up a getter by name, e.g. loanNumber reads getLoanNumber; a
        // misspelt name leaves the column blank rather than failing.
        this.applicationNo.setCellValueFactory(new PropertyValueFactory<>("loanNumber"));
        this.applicantName.setCellValueFactory(new PropertyValueFactory<>("member"));
        this.loanBalance.setCellValueFactory(new PropertyValueFactory<>("loanBalanceString"));
        this.applicationLoanProduct.setCellValueFactory(new PropertyValueFactory<>("loanProduct"));
        this.applicationAmount.setCellValueFactory(new PropertyValueFactory<>("loanAmountString"));
        this.applicationDisbursementMethode.setCellValueFactory(new PropertyValueFactory<>("loanDisbursementMode"));
        this.applicationPayingBank.setCellValueFactory(new PropertyValueFactory<>("payingBank"));
        this.applicationDate.setCellValueFactory(new PropertyValueFactory<>("issuedOn"));
        // If the box holds text, setText fires the listener below, which starts a reload of its
        // own besides this one.
        clearFilter.setOnAction(e -> {
            searchBar.setText("");
            loadItems();
        });
        searchBar.textProperty().addListener((observable, oldValue, newValue) -> {
            // An emptied box goes back to the server for a fresh list rather than reusing
            // loansToSearch. Text of only spaces is not empty here; it trims to an empty search
            // string, and since every string contains the empty string, all of loansToSearch is
            // shown.
            if (newValue.equals("")) {
                try {
                    loadItems();
                } catch (Exception ex) {
                }
            } else {
                // Only loan number and member name are compared in lower case; amounts are matched
                // as written. For a loan of 1500.0, typing 150 matches through the plain number
                // text 1500.0.
                String searchString = searchBar.getText().trim().toLowerCase();
                ObservableList<Loan> allLoans = FXCollections.observableArrayList();
                for (Loan currentLoan : loansToSearch) {
                    String loanAmount = currentLoan.getLoanAmount() + "";
                    String loanBalanceAmount = currentLoan.getLoanBalance() + "";
                    if (currentLoan.getLoanNumber().toLowerCase().contains(searchString) || currentLoan.getMember().getFullName().toLowerCase().contains(searchString)
                            || currentLoan.getLoanAmountString().contains(searchString) || loanAmount.contains(searchString) || loanBalanceAmount.contains(searchString)
                            || currentLoan.getLoanBalanceString().contains(searchString)) {
                        allLoans.add(currentLoan);
                    }
                }
                // Clears the table's current list, which is never loansToSearch itself because
                // loadItems fetches that separately, before showing the new matches.
                allApplicationTable.getItems().clear();
                allApplicationTable.setItems(allLoans);
            }
        });

        // Report over all loans for the user, independent of the table selection.
        allLoans.setOnAction(e -> {
            new Loan().generateAllLoansStatement(getUser());
        });

        // Opens the schedule filter in a new window of its own; the local stage shadows the shared
        // static one, so the editor is left alone. Escape closes it.
        loanSchedule.setOnAction(e -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane = loader.load(this.getClass().getResource("/filtersfxml/loanschedulefilter.fxml").openStream());
                LoanScheduleFilter controller = loader.getController();
                controller.setUser(getUser());
                Scene filterScene = new Scene(itemPane);
                Stage stage = new Stage();
                filterScene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent keyEvent) {
                        final KeyCode key = keyEvent.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(filterScene);
                stage.setTitle("Loan Schedule Filter");
                stage.setResizable(false);
                stage.show();
            } catch (Exception ex) {
                ex.printStackTrace();
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("An error occurred");
                alert.setHeaderText("An error occurred while loading your loan schedule filter screen. Please contact support");
                alert.showAndWait();
            }
        });
        // Same pattern as the schedule filter, with the repayment filter controller; a load
        // failure here shows no alert.
        monthlyLoanRepayment.setOnAction(e -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane = loader.load(this.getClass().getResource("/filtersfxml/loanmonthlyrepayment.fxml").openStream());
                LoanMonthlyRepayment controller = loader.getController();
                controller.setUser(getUser());
                Scene filterScene = new Scene(itemPane);
                Stage stage = new Stage();
                filterScene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent keyEvent) {
                        final KeyCode key = keyEvent.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.setScene(filterScene);
                stage.setTitle("Loan Repayment Filter");
                stage.setResizable(false);
                stage.show();
            } catch (Exception ex) {

            }
        });

        loanStatement.setOnAction(e -> {
            try {
                // With no selection this is null and the NullPointerException below is swallowed,
                // so the button does nothing; a loan with an empty number is skipped as well.
                Loan loan = (Loan) this.allApplicationTable.getSelectionModel().getSelectedItem();
                if ((!loan.getLoanNumber().equals("")) && (!loan.getLoanNumber().equals(null))) {
                    loadStatement(loan);
                }
            } catch (Exception ex) {

            }
        });
        monthlyStatement.setOnAction(e -> {
            try {
                Loan loan = (Loan) this.allApplicationTable.getSelectionModel().getSelectedItem();
                // dataParams go to the server fetch named by the masterfetch query, while
                // reportParams fill the report header; the loan number is sent in both. A null
                // anywhere on the getter chains, such as no selection or a loan without a product,
                // ends the action silently.
                Map<String, Object> dataParams = new LinkedHashMap<>();
                dataParams.put("loanNo", loan.getLoanNumber());
                Map<String, Object> reportParams = new LinkedHashMap<>();
                reportParams.put("saccoName", classes.Config.saccoName);
                reportParams.put("amountGranted", Config.formatNumber(loan.getLoanAmount()));
                reportParams.put("applicationDate", loan.getApplicationDate());
                reportParams.put("chequeNumber", loan.getCheckNumber());
                reportParams.put("disbursementMode", loan.getLoanDisbursementMode().getDisbursementMethod());
                reportParams.put("loanType", loan.getLoanProduct().getLoanProductName());
                reportParams.put("memberName", loan.getMember().getFullName());
                reportParams.put("memberNumber", loan.getMember().getMemberNumber());
                reportParams.put("loanNo", loan.getLoanNumber());
                new Config().getReport("Loan Monthly Statement",
                        "masterfetch?type=monthlyloanstatement", dataParams, "loanmonthlystatement.jasper",
                        reportParams, getUser()
                );
            } catch (NullPointerException ex) {
            } catch (Exception ex) {

            }
        });

        // Same parameters as the monthly statement; only the report title, the fetch type and the
        // compiled report file differ.
        repaymentSchedule.setOnAction(e -> {
            try {
                Loan loan = (Loan) this.allApplicationTable.getSelectionModel().getSelectedItem();
                Map<String, Object> dataParams = new LinkedHashMap<>();
                dataParams.put("loanNo", loan.getLoanNumber());
                Map<String, Object> reportParams = new LinkedHashMap<>();
                reportParams.put("saccoName", classes.Config.saccoName);
                reportParams.put("amountGranted", Config.formatNumber(loan.getLoanAmount()));
                reportParams.put("applicationDate", loan.getApplicationDate());
                reportParams.put("chequeNumber", loan.getCheckNumber());
                reportParams.put("disbursementMode", loan.getLoanDisbursementMode().getDisbursementMethod());
                reportParams.put("loanType", loan.getLoanProduct().getLoanProductName());
                reportParams.put("memberName", loan.getMember().getFullName());
                reportParams.put("memberNumber", loan.getMember().getMemberNumber());
                reportParams.put("loanNo", loan.getLoanNumber());
                new Config().getReport("Loan Repayment Schedule",
                        "masterfetch?type=loanrepaymentschedule", dataParams, "loanrepaymentschedule.jasper",
                        reportParams, getUser()
                );
            } catch (NullPointerException ex) {
            } catch (Exception ex) {

            }
        }
        );

        editApplication.setOnAction(e -> {
            try {
                // With no selection, the equals call on null throws and is swallowed, so no editor
                // opens.
                Loan loan = (Loan) this.allApplicationTable.getSelectionModel().getSelectedItem();
                if (!loan.equals(null)) {
                    editLoan(loan, getUser());
                }

            } catch (Exception ex) {

            }
        });

        // Each row gets a double-click handler that opens the same editor; empty filler rows below
        // the data are ignored.
        allApplicationTable.setRowFactory(tv -> {
            TableRow<Loan> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    Loan rowData = row.getItem();
                    editLoan(rowData, getUser());
                }
            });
            return row;
        });
        excelImport.setOnAction(e -> {
            // Runs on a later FX turn after the click handler returns; the file read, the parsing
            // and the confirmation window all run on the FX thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    FileChooser chooser = new FileChooser();
                    // The chooser opens in a fixed folder and lists only .xlsx files.
                    File initialDir = new File("F:\\IMPORTANT\\acme\\ledger\\");
                    chooser.setInitialDirectory(initialDir);
                    chooser.setTitle("Select Excel to Import Loans from");
                    chooser
                            .getExtensionFilters()
                            .addAll(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
                    try {
                        // A new stage with no owner is passed, so the dialog is not tied to this
                        // window; cancelling returns null and nothing is imported.
                        File file = chooser.showOpenDialog(new Stage());

                        if (file != null) {
                            final XSSFWorkbook wb = new XSSFWorkbook(file);
                            // Only the first sheet is read.
                            final XSSFSheet ws = wb.getSheetAt(0);
                            ObservableList toImport = FXCollections.observableArrayList();
                            // Row 0 is treated as a header and skipped; getLastRowNum is the
                            // zero-based index of the last row, so <= includes it.
                            for (int i = 1; i <= ws.getLastRowNum(); i++) {
                                // A missing row comes back null; getCell then throws
                                // NullPointerException and continue moves on to the next row.
                                Row myRow = ws.getRow(i);
                                try {
                                    LoanImport myImport = new LoanImport();
                                    Cell myCell;
                                    try {
                                        // Cell toString gives the cell's text form; a numeric loan
                                        // number comes out with a decimal part, such as 12.0. A
                                        // missing column-0 cell skips the whole row.
                                        myCell = myRow.getCell(0);
                                        myImport.setLoanNo(myCell.toString());
                                    } catch (NullPointerException ex) {
                                        continue;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        myImport.setLoanNo("");
                                    }
                                    // Text columns 1 and 2 fall back to an empty string when the
                                    // cell is missing.
                                    try {
                                        myCell = myRow.getCell(1);
                                        myImport.setMemberNo(myCell.toString());
                                    } catch (Exception ex) {

                                        myImport.setMemberNo("");
                                    }
                                    try {
                                        myCell = myRow.getCell(2);
                                        myImport.setMemberName(myCell.toString());
                                    } catch (Exception ex) {
                                        myImport.setMemberName("");
                                    }
                                    // Column 3 expects day, month and year joined by hyphens;
                                    // editDate reorders them, and any failure, whether a missing
                                    // cell or too few parts, stores an empty date.
                                    try {
                                        myCell = myRow.getCell(3);
                                        myImport.setDate(editDate(myCell.toString()));
                                    } catch (Exception ex) {
                                        myImport.setDate("");
                                    }
                                    // Numeric columns 4 to 8 are parsed from the cell text; a
                                    // missing cell or text that is not a number stores 0.0, e.g. a
                                    // blank principal becomes 0.0.
                                    try {
                                        myCell = myRow.getCell(4);
                                        myImport.setPrincipal(Double.parseDouble(myCell.toString()));
                                    } catch (Exception ex) {
                                        myImport.setPrincipal(0.0);
                                    }
                                    try {
                                        myCell = myRow.getCell(5);
                                        myImport.setAmountPaid(Double.parseDouble(myCell.toString()));
                                    } catch (Exception ex) {
                                        myImport.setAmountPaid(0.0);
                                    }
                                    try {
                                        myCell = myRow.getCell(6);
                                        myImport.setInterest(Double.parseDouble(myCell.toString()));
                                    } catch (Exception ex) {
                                        myImport.setInterest(0.0);
                                    }
                                    try {
                                        myCell = myRow.getCell(7);
                                        myImport.setPenalty(Double.parseDouble(myCell.toString()));
                                    } catch (Exception ex) {
                                        myImport.setPenalty(0.0);
                                    }
                                    try {
                                        myCell = myRow.getCell(8);
                                        myImport.setPrincipalPaid(Double.parseDouble(myCell.toString()));
                                    } catch (Exception ex) {
                                        myImport.setPrincipalPaid(0.0);
                                    }
                                    // Interest paid comes from the two parsed values rather than
                                    // from column 9: with amount paid 1200 and principal paid 1000
                                    // it is 200.
                                    try {
                                        myCell = myRow.getCell(9);
                                        myImport.setInterestPaid(myImport.getAmountPaid() - myImport.getPrincipalPaid());
                                    } catch (Exception ex) {
                                        myImport.setInterestPaid((0.0));
                                    }
                                    // Column 11 holds the issue date and is converted the same way
                                    // as column 3.
                                    try {
                                        myCell = myRow.getCell(11);
                                        myImport.setIssuedOn(editDate(myCell.toString()));

                                    } catch (Exception ex) {
                                        myImport.setIssuedOn("");
                                    }

                                    // A non-empty amount issued overrides the principal read from column 4
                                    try {
                                        // Parsed after column 4 so that it can replace it. A
                                        // missing cell throws NullPointerException and keeps the
                                        // column-4 value; unparseable text is printed and also
                                        // keeps it.
                                        myCell = myRow.getCell(10);
                                        String amountIsued = myCell.toString();
                                        if ((!amountIsued.equals("")) && (!amountIsued.equals(null))) {
                                            myImport.setPrincipal(Double.parseDouble(amountIsued));
                                        }
                                    } catch (NullPointerException ex) {

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    // Rows whose loan number is blank after trimming are dropped,
                                    // e.g. a cell holding only spaces.
                                    if ((!myImport.getLoanNo().trim().equals("")) && (!myImport.getLoanNo().trim().equals(null))) {
                                        toImport.add(myImport);
                                    }
                                } catch (NullPointerException ex) {

                                }
                            }
                            // Closes the workbook's package without writing anything back to the
                            // chosen file.
                            wb.getPackage().revert();
                            try {
                                FXMLLoader loader = new FXMLLoader();
                                AnchorPane itemPane = loader.load(getClass().getResource("/fxml/confirmLoanImport.fxml").openStream());
                                // Fixed 1288 by 600 scene for the confirmation table.
                                Scene confirmImportScene = new Scene(itemPane, 1288, 600);
                                confirmImportScene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                                    @Override
                                    public void handle(KeyEvent keyEvent) {
                                        final KeyCode key = keyEvent.getCode();
                                        if (key == KeyCode.ESCAPE) {
                                            confirmImport.close();
                                        }
                                    }
                                });
                                confirmImport.setScene(confirmImportScene);
                                // The controller receives the user and the parsed rows after the
                                // scene is built and before the window is shown.
                                ConfirmLoanImport controller = loader.getController();
                                controller.setUser(getUser());
                                controller.setDataSource(toImport);
                                confirmImport.setTitle("Confirm Loan Import");
                                confirmImport.setResizable(false);
                                // Queues a reload when the confirmation closes, so the table
                                // reflects any change made there.
                                confirmImport.setOnHiding(new EventHandler<WindowEvent>() {
                                    @Override
                                    public void handle(WindowEvent event) {
                                        Platform.runLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadItems();
                                            }
                                        });
                                    }
                                });
                                // Blocks inside this runLater task until the confirmation window
                                // closes.
                                confirmImport.showAndWait();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Alert alert = new Alert(Alert.AlertType.ERROR);
                                alert.setTitle("An error occurred");
                                alert.setHeaderText("An error occurred while loading your confirm "
                                        + " loan import screen. Please contact support");
                                alert.showAndWait();
                            }
                        }
                    } catch (Exception ioe) {
                        ioe.printStackTrace();
                    }

                }
            });
        });

        refresh.setOnAction(e -> {
            loadItems();
        });
        loadItems();
        // Add, import and delete start disabled; their handlers only run once something enables
        // the buttons.
        addApplication.setDisable(true);
        excelImport.setDisable(true);
        delete.setDisable(true);

        // Shows the new-application form in the shared stage, closing whatever it showed before.
        addApplication.setOnAction(e -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane = loader.load(this.getClass().getResource("/fxml/loanapplication.fxml").openStream());
                LoanApplication controller = loader.getController();
                controller.setUser((getUser()));
                Scene scene = new Scene(itemPane);
                try {
                    stage.close();
                } catch (Exception ex) {
                }
                stage.setScene((scene));
                stage.setResizable(false);
                try {
                    // initModality throws IllegalStateException once a stage has been shown, so on
                    // later uses the stage keeps its earlier modality and the error is ignored.
                    stage.initModality(Modality.APPLICATION_MODAL);
                } catch (Exception ex) {
                }
                stage.setTitle("New Loan Application");
                stage.show();
                // Set after show, this replaces any hiding handler the editor left on the shared
                // stage; it queues a reload when the form closes.
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadItems();
                            }
                        });
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        });
    }

    /**
     * Reads user and params later on the FX thread, then fetches in the background. If they are
     * set right after the FXML load in the same FX-thread turn, they are in place for the fetch.
     */
    public void loadItems() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                masker.setVisible(true);
                Map<String, Object> currentParams = getParams();
                User currentUser = getUser();
                // The worker thread keeps the two blocking fetches off the FX thread; the results
                // are applied back on the FX thread.
                new Thread(() -> {
                    ObservableList<Loan> tableLoans = new Loan().getAllLoans(currentParams, currentUser);
                    // A second fetch with the same inputs gives the search its own list object, so
                    // clearing or replacing the table's items never touches the search source.
                    ObservableList<Loan> searchLoans = new Loan().getAllLoans(currentParams, currentUser);
                    // Table, search source and masker are updated together in one FX turn.
                    Platform.runLater(() -> {
                        allApplicationTable.setItems(tableLoans);
                        loansToSearch = searchLoans;
                        masker.setVisible(false);
                    });
                }).start();
            }
        });
    }

    /**
     * Opens the loan card for one loan in the shared stage and blocks until it closes; if loading
     * fails, an error alert is shown instead.
     */
    public void editLoan(Loan loan, User user) {
        try {
            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane = loader.load(this.getClass().getResource("/fxml/loancard.fxml").openStream());
            LoanCardController controller = loader.getController();
            controller.setUser(user);
            controller.setLoan(loan);
            // Fixed 912 by 508 scene.
            Scene addItemScene = new Scene(itemPane, 912, 508);
            try {
                // Closes the shared stage first if it still shows another window, such as the
                // new-application form; errors here are ignored.
                stage.close();
            } catch (Exception ex) {
            }
            stage.setScene(addItemScene);
            stage.setTitle("Edit loan application");
            stage.setResizable(false);
            // Replaces any earlier hiding handler; the reload is queued so that it runs after the
            // window has hidden.
            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadItems();
                        }
                    });
                }
            });
            // Blocks the caller, either the edit button or the row double-click, until the card
            // closes.
            stage.showAndWait();
        } catch (Exception ex) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit loans application screen. Please contact support");
            ex.printStackTrace();
            alert.showAndWait();
        }

    }

    /**
     * Turns text such as 12-Mar-2019 into 2019-03-12 00:00:00. Month abbreviations become
     * two-digit numbers, the hyphen-separated parts are reversed, and midnight is appended. Input
     * with fewer than two hyphens throws ArrayIndexOutOfBoundsException, which the import catches.
     * The replacement is case-sensitive, so 12-mar-2019 keeps mar.
     */
    public String editDate(String myDate) {
        myDate = myDate.replace("Jan", "01");
        myDate = myDate.replace("Feb", "02");
        myDate = myDate.replace("Mar", "03");
        myDate = myDate.replace("Apr", "04");
        myDate = myDate.replace("May", "05");
        myDate = myDate.replace("Jun", "06");
        myDate = myDate.replace("Jul", "07");
        myDate = myDate.replace("Aug", "08");
        myDate = myDate.replace("Sep", "09");
        myDate = myDate.replace("Oct", "10");
        myDate = myDate.replace("Nov", "11");
        myDate = myDate.replace("Dec", "12");
        String[] info = myDate.split("-");
        myDate = info[2] + "-" + info[1] + "-" + info[0];

        return myDate += ((myDate.length() < 1) ? "" : " 00:00:00");
    }

    /**
     * Runs the loan statement report on a later FX turn. The loan number is sent under the key
     * loanNumber, and saccoName is the only report parameter; failures are silent.
     */
    public void loadStatement(Loan loan) {
        Platform.runLater(() -> {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("loanNumber", loan.getLoanNumber());
                Map<String, Object> parameters2 = new HashMap<>();
                parameters2.put("saccoName", classes.Config.saccoName);
                new Config().getReport("Loan Statement",
                        "masterfetch?type=loanstatement", params, "loanstatement.jasper",
                        parameters2, getUser()
                );
            } catch (Exception ex) {
            }
        });
    }
}
