/*
 * Drives a JavaFX receipts screen: a table of receipts that can be searched, opened in create and
 * edit windows, deleted, posted, viewed or printed as reports, and bulk-imported from an Excel
 * sheet. Data comes from the Receipt class through loadReceipts, which fetches on a daemon thread
 * and hands the results to the FX thread with Platform.runLater, filling both the table and the
 * toSearch list that the search box filters. The host should call setUser, and setReversed if
 * needed, before setPosted, because setPosted starts a load and that load reads the user and both
 * flags. Every action that changes data ends by calling loadReceipts again, and a MaskerPane
 * covers the screen while background work runs.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.Receipt;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import sollevia.AllReceiptsFilter;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class ReceiptsController implements Initializable {

    
    /**
     * Passed to every server call the screen makes (loads, reports, deletes, posts and imports),
     * so it must be set before any of them runs.
     */
    private User user;

    /**
     * Full set of receipts from the last load that the search listener scans on each keystroke;
     * the table shows a separately built list of matches, so filtering never shrinks this list.
     */
    ObservableList<Receipt> toSearch = FXCollections.observableArrayList();

    /**
     * Together with reversed, selects which receipts getAllReceipts returns; setting posted
     * reloads at once.
     */
    private boolean posted;
    /**
     * Changing this does not reload by itself; it only takes effect on the next loadReceipts, so
     * set it before setPosted.
     */
    private boolean reversed;

    @FXML
    NotificationPane notificationPane;
    @FXML
    MaskerPane masker;
    @FXML
    private JFXButton newReceipt;
    @FXML
    private JFXButton editReceipt;
    @FXML
    private JFXButton allReceipts;
    @FXML
    private JFXButton loansTemplate;
    @FXML
    private JFXButton deleteReceipt;
    @FXML
    private JFXButton refresh;
    @FXML
    private JFXButton importLoanReceipts;
    @FXML
    private JFXButton printReceipt;
    @FXML
    private TableView<Receipt> receipts;
    @FXML
    private TableColumn receiptNumber;
    @FXML
    private TableColumn member;
    @FXML
    private TableColumn paymentDate;
    @FXML
    private TableColumn paymentMethod;
    @FXML
    private TableColumn receivedFrom;
    @FXML
    private TableColumn receiptAmount;
    @FXML
    private JFXButton postReceipt;
    @FXML
    StackPane stackPane;
    @FXML
    private JFXButton viewReceipt;
    @FXML
    private TextField search;
    @FXML
    private Button clearFilter;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public boolean isPosted() {
        return posted;
    }

    /**
     * Reloads with the new flag, then for a posted list locks out create, post and delete and
     * unlocks view and print; passing false reloads but re-enables nothing, so the buttons keep
     * their previous state.
     */
    public void setPosted(boolean posted) {
        this.posted = posted;
        loadReceipts();
        if (posted) {
            postReceipt.setDisable(true);
            deleteReceipt.setDisable(true);
            newReceipt.setDisable(true);
            printReceipt.setDisable(false);
            viewReceipt.setDisable(false);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // View and print start disabled and only setPosted(true) enables them, so on an unposted
        // list only create, edit, delete, post and import apply.
        printReceipt.setDisable(true);
        viewReceipt.setDisable(true);
        refresh.setOnAction(e -> {
            loadReceipts();
        });
        // PropertyValueFactory resolves each name to a getter or property on Receipt, so
        // "receiptNo" reads getReceiptNo(); the amount column shows the formatted text rather than
        // the raw number.
        receiptNumber.setCellValueFactory(new PropertyValueFactory("receiptNo"));
        member.setCellValueFactory(new PropertyValueFactory("member"));
        paymentDate.setCellValueFactory(new PropertyValueFactory("paymentDate"));
        paymentMethod.setCellValueFactory(new PropertyValueFactory("paymentMethod"));
        receivedFrom.setCellValueFactory(new PropertyValueFactory("receivedFrom"));
        receiptAmount.setCellValueFactory(new PropertyValueFactory("formatedAmount"));
        // Opens the filter window in a separate, non-modal stage that is handed the same user; if
        // loading the FXML fails, the exception is dropped and no window appears.
        allReceipts.setOnAction(e -> {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/filtersfxml/allreceipts.fxml"));
                AnchorPane itemPane = loader.load();
                AllReceiptsFilter controller = (AllReceiptsFilter) loader.getController();
                controller.setUser(getUser());
                Scene editMember = new Scene(itemPane);
                Stage stage = new Stage();
                // Lets Escape close the filter window from anywhere in its scene.
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {

                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });

                stage.setScene(editMember);
                stage.setTitle("All Receipts Filter");
                stage.setResizable(false);
                stage.show();
            } catch (Exception w) {

            }
        });

        viewReceipt.setOnAction(e -> {
            try {
                // With no row selected this is null and getReceiptNo throws a
                // NullPointerException, which the first catch swallows, so the button then does
                // nothing.
                Receipt rec = receipts.getSelectionModel().getSelectedItem();
                String myReceiptNo = rec.getReceiptNo();
                Map<String, Object> params = new LinkedHashMap<>();
                // The receipt number is the only query parameter sent to the memberreceipt fetch,
                // while the sacco name goes to the report itself as a report parameter.
                params.put("receiptNo", myReceiptNo);

                Map<String, Object> reportParams = new LinkedHashMap<>();
                reportParams.put("saccoName", Config.saccoName);
                // Config.getReport receives the report title, the fetch path with its parameters,
                // the compiled template name, the report parameters and the user.
                new Config().getReport("Member Receipt", "masterfetch?type=memberreceipt", params, "memberreceipt.jasper", reportParams, getUser());
            } catch (NullPointerException np) {

            } catch (Exception t) {
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

        loansTemplate.setOnAction(e -> {
            // Requests the loans template report with an empty parameter map, so it does not
            // depend on any selected receipt.
            new Config().getReport("Loans Template", "masterfetch?type=loanstemplate", new LinkedHashMap<>(), "loanreceiptstemplate.jasper", new HashMap(), getUser());
        });

        // Builds exactly the same inputs as the view action, but sends them to printReport instead
        // of getReport.
        printReceipt.setOnAction(e -> {
            try {
                Receipt rec = receipts.getSelectionModel().getSelectedItem();
                String myReceiptNo = rec.getReceiptNo();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("receiptNo", myReceiptNo);

                Map<String, Object> reportParams = new LinkedHashMap<>();
                reportParams.put("saccoName", Config.saccoName);
                new Config().printReport("Member Receipt", "masterfetch?type=memberreceipt", params, "memberreceipt.jasper", reportParams, getUser());
            } catch (NullPointerException np) {

            } catch (Exception t) {
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

        // Wraps the stack pane so that messages from any action slide over the screen, with a
        // close button and the dark style.
        notificationPane.setContent(stackPane);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        refresh.setOnAction(e -> {
            loadReceipts();
        });

        // Editing with nothing selected makes receipt null; the call on it throws a
        // NullPointerException, which is caught, so no editor opens.
        editReceipt.setOnAction(t -> {
            Receipt receipt = receipts.getSelectionModel().getSelectedItem();
            try {
                if (!receipt.equals(null)) {
                    editReceipt(receipt);
                }
            } catch (NullPointerException e) {

            }
        });

        // Clearing the text fires the search listener with an empty string, and since every string
        // contains "", every receipt in toSearch is shown again.
        clearFilter.setOnAction(e -> {
            search.setText("");
        });
        // Rebuilds the shown list from toSearch on each change, keeping a receipt if the
        // lowercased text occurs in its number, member name, payment date, payment method name,
        // received-from text, raw amount or formatted amount. For example, typing "Cash" keeps
        // receipts whose payment method name contains "cash", and "1500" matches an amount of
        // 1500.0 through its raw text "1500.0".
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            ObservableList<Receipt> afterSearch = FXCollections.observableArrayList();
            String searchText = newValue.toLowerCase();
            for (int b = 0; b < toSearch.size(); b++) {
                Receipt current = toSearch.get(b);
                String myAmount = current.getAmount() + "";
                if (current.getReceiptNo().toLowerCase().contains(newValue.toLowerCase())
                        || current.getMember().getFullName().toLowerCase().contains(searchText)
                        || current.getPaymentDate().toLowerCase().contains(searchText)
                        || current.getPaymentMethod().getPaymentMethod().toLowerCase().contains(searchText)
                        || current.getReceivedFrom().toLowerCase().contains(searchText)
                        || myAmount.toLowerCase().contains(searchText)
                        || current.getFormatedAmount().toLowerCase().contains(searchText)
                        ) {
                    afterSearch.add(current);
                }

            }
            // Empties whatever list the table currently shows before swapping in the matches; the
            // next keystroke filters again from toSearch, not from this result, so shortening the
            // text brings rows back.
            receipts.getItems().removeAll(receipts.getItems());
            receipts.setItems(afterSearch);

        });

        // Asks for confirmation, then deletes by receipt number and reloads only if deleteReceipt
        // reports success; with nothing selected, reading the receipt number fails before the
        // dialog is built and the outer catch ends the action silently.
        deleteReceipt.setOnAction(t -> {
            try {
                Receipt receipt = receipts.getSelectionModel().getSelectedItem();

                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Confirm Delete");
                alert.setHeaderText("Deleting the item will result to loss of data. ");
                alert.setContentText("Are you sure you want to delete receipt number " + receipt.getReceiptNo() + "?");

                Optional<ButtonType> result = alert.showAndWait();
                if (result.get() == ButtonType.OK) {
                    try {
                        if (receipt.deleteReceipt(receipt.getReceiptNo(), getUser())) {
                            loadReceipts();
                        }
                    } catch (NullPointerException n) {

                    }
                }
            } catch (Exception e) {

            }
        });

        // Asks for confirmation, then posts by receipt number; the server's message is shown
        // either way, with a check icon and a reload on success or a cross icon and no reload on
        // failure.
        postReceipt.setOnAction(t -> {
            try {
                Receipt receipt = receipts.getSelectionModel().getSelectedItem();

                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle("Confirm Post");
                alert.setHeaderText("Posting the receipt results in a change in the financial position. ");
                alert.setContentText("Are you sure you want to post receipt number " + receipt.getReceiptNo() + "?");

                Optional<ButtonType> result = alert.showAndWait();
                if (result.get() == ButtonType.OK) {
                    try {
                        JsonResponses jr = receipt.postReceipt(receipt.getReceiptNo(), getUser());
                        if (jr.isStatus()) {
                            loadReceipts();
                            notificationPane.setText(jr.getMessage());
                            notificationPane.setGraphic(Config.getCheckIcon());
                            notificationPane.show();
                        } else {
                            notificationPane.setText(jr.getMessage());
                            notificationPane.setGraphic(Config.getTimesIcon());
                            notificationPane.show();
                        }
                    } catch (NullPointerException n) {

                    }
                }
            } catch (Exception e) {

            }
        });

        // Double-clicking a non-empty row opens the editor; the first click of the double click
        // selects that row, so the selected receipt is the one clicked.
        receipts.setRowFactory(tv -> {
            TableRow<Receipt> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    Receipt rowData = row.getItem();
                    Receipt receipt = receipts.getSelectionModel().getSelectedItem();
                    if (!receipt.equals(null)) {
                        editReceipt(receipt);
                    }
                }
            });
            return row;

        });
        // Opens the receipt form empty, as an application-modal window, and reloads the list when
        // it closes so that a newly saved receipt appears.
        newReceipt.setOnAction(e -> {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/receipt.fxml"));
                AnchorPane itemPane = loader.load();
                Scene scene = new Scene(itemPane);
                Stage stage = new Stage();
                stage.setScene(scene);
                ReceiptController controller = (ReceiptController) loader.getController();
                controller.setUser(getUser());
                stage.setResizable(false);
                // Application-modal blocks input to the other windows, but show() returns at once,
                // so the reload depends on the hiding handler rather than on this method waiting.
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("Create Receipt");
                stage.setOnHiding(new EventHandler<WindowEvent>() {

                    @Override
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadReceipts();
                            }
                        });

                    }
                });
                stage.show();
            } catch (Exception j) {
                j.printStackTrace();
            }
        });
        // Imports loan repayments from the first sheet of a chosen .xlsx file, creating one
        // receipt per usable row on a background thread while the masker shows progress and the
        // editing buttons stay disabled.
        importLoanReceipts.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Excel to Import Loan Receipts from");
            chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));
            try {
                File file = chooser.showOpenDialog(new Stage());
                NumberSeries ns = new NumberSeries(12, getUser());
                boolean newVoucher = false;
                // A cancelled file dialog returns null, so nothing is started.
                if (file != null) {
                    try {
                        Task task = new Task<Void>() {

                            @Override
                            public Void call() throws InterruptedException {
                                // call() runs off the FX thread, so every change to the masker and
                                // the buttons is posted with Platform.runLater.
                                Platform.runLater(() -> {
                                    masker.setText("Importing Receipts");
                                    masker.setVisible(true);
                                });

                                try {
                                    Platform.runLater(() -> {
                                        masker.setVisible(true);
                                    });
                                    Platform.runLater(() -> {
                                        newReceipt.setDisable(true);
                                        editReceipt.setDisable(true);
                                        deleteReceipt.setDisable(true);
                                        refresh.setDisable(true);
                                        postReceipt.setDisable(true);
                                    });
                                    // Opening the workbook from the File object reads the package
                                    // directly; any failure here jumps to the outer catch, which
                                    // restores the buttons and shows the error banner.
                                    XSSFWorkbook wb = new XSSFWorkbook(file);
                                    XSSFSheet ws = wb.getSheetAt(0);

                                    int i = 0;
                                    // This counts rows up to the last one, header included, so the
                                    // progress runs from 1 to this count. For example, a header
                                    // plus 50 data rows gives a count of 51.
                                    int y = ws.getLastRowNum() + 1;
                                    // Counts rows that were skipped for bad cells or rejected by
                                    // the server, and is reported once at the end.
                                    int errors = 0;
                                    // Row 0 is the header; columns: 0 member no, 2 date, 3 amount, 4 loan no
                                    for (int a = 1; a < y; a++) {
                                        i++;
                                        // Copies of the counters, because the runLater lambda can
                                        // only capture effectively final locals.
                                        int j = i;
                                        int limit = y;
                                        updateProgress(i, limit);
                                        Platform.runLater(() -> {
                                            masker.setText(" Importing " + Config.formatNumber(j) + "  of " + Config.formatNumber(limit));
                                        });
                                        String memberNo = "";
                                        String date = "";

                                        double amount = 0;
                                        String loanNo = "";

                                        // A completely blank row has no Row object, so getRow
                                        // returns null and the first getCell throws; that row is
                                        // counted as an error.
                                        Row myRow = ws.getRow(a);
                                        try {
                                            Cell myCell = myRow.getCell(0);
                                            memberNo = myCell.toString();
                                            // Numeric cells print with a trailing ".0", so a
                                            // member number read as "1023.0" becomes "1023".
                                            memberNo = memberNo.replace(".0", "");
                                        } catch (Exception t) {
                                            errors++;
                                            continue;
                                        }
                                        try {
                                            Cell myCell = myRow.getCell(2);
                                            date = myCell.toString();
                                            // The converted date is parsed once only to check it;
                                            // the parsed value is discarded, and an unparseable
                                            // date sends the row to the error count.
                                            date = Config.excelDateToDate(date);
                                            Config.stringToLocalDate(date);
                                        } catch (Exception t) {
                                            t.printStackTrace();
                                            errors++;
                                            continue;
                                        }
                                        try {
                                            Cell myCell = myRow.getCell(3);
                                            // The cell text is parsed as a double, so both "1500"
                                            // and "1500.0" give 1500.0; text that is not a number
                                            // counts as an error.
                                            amount = Double.parseDouble(myCell.toString());
                                        } catch (Exception t) {
                                            errors++;
                                            continue;
                                        }
                                        try {
                                            Cell myCell = myRow.getCell(4);
                                            loanNo = myCell.toString();
                                        } catch (Exception t) {
                                            errors++;
                                            continue;
                                        }

                                        // Rows with a zero amount are skipped without being
                                        // counted as errors.
                                        if (amount != 0) {
                                            try {
                                                // A fresh receipt number is drawn for each row and
                                                // marked as used only after the server accepts the
                                                // receipt, so a rejected row leaves that number free
                                                // for the next one.
                                                NumberSeries ns = new NumberSeries(3, getUser());
                                                String receiptNo = ns.getNextNumber();
                                                Map params
                                                        = new LinkedHashMap();
                                                params.put("receiptNo", receiptNo);
                                                params.put("memberNo", memberNo);
                                                params.put("date", date);
                                                params.put("amount", amount);
                                                params.put("loanNo", loanNo);
                                                String response = Config.loadDataFromPhp("mastercreate?type=loanreceipts", params, getUser());
                                                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                                                // A false status is turned into an exception so that
                                                // rejected rows fall into the same error count as
                                                // network or parsing failures.
                                                if (!jr.isStatus()) {
                                                    throw new Exception();

                                                }

                                                ns.updateLastUsed(receiptNo);
                                            } catch (Exception u) {
                                                errors++;
                                            }
                                        }

                                    }
                                    // Revert closes the workbook package without writing anything
                                    // back to the chosen file.
                                    wb.getPackage().revert();

                                    Platform.runLater(() -> {
                                        newReceipt.setDisable(false);
                                        editReceipt.setDisable(false);
                                        deleteReceipt.setDisable(false);
                                        refresh.setDisable(false);
                                        postReceipt.setDisable(false);
                                    });
                                    // Called from the background thread; loadReceipts starts its
                                    // own threads and posts its table update to the FX thread.
                                    loadReceipts();

                                    // Copied into a final local for the lambda; for example, 3
                                    // failed rows out of 50 show the message with 3 and leave the
                                    // other 47 imported.
                                    int myErrors = errors;

                                    Platform.runLater(() -> {
                                        if (myErrors > 0) {
                                            notificationPane.setText(myErrors + " Errors were found and the records were not imported");
                                            notificationPane.setGraphic(Config.getTimesIcon());
                                            notificationPane.show();
                                        }
                                        masker.setText("Please wait");
                                        masker.setVisible(false);
                                    });

                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    Platform.runLater(() -> {
                                        newReceipt.setDisable(false);
                                        editReceipt.setDisable(false);
                                        deleteReceipt.setDisable(false);
                                        refresh.setDisable(false);
                                        postReceipt.setDisable(false);
                                        notificationPane.setText("We encountered an error while processing your request. Please try again later");
                                        notificationPane.setGraphic(Config.getBanIcon());
                                        notificationPane.show();
                                        masker.setVisible(false);
                                    });
                                }

                                return null;
                            }
                        };

                        Thread backgroundThread = new Thread(task);
                        backgroundThread.setDaemon(true);
                        // Binding before start makes the masker follow each updateProgress call
                        // from the first row on.
                        masker.progressProperty().bind(task.progressProperty());
                        backgroundThread.start();

                    } catch (Exception ex) {
                        ex.printStackTrace(
                        );
                    }
                }

            } catch (Exception ioe) {
                ioe.printStackTrace();
            }

        });
    }

    /**
     * Fetches receipts for the current posted and reversed flags and user on a daemon thread,
     * shows the masker meanwhile, and on failure shows the error banner and hides the masker.
     */
    public void loadReceipts() {
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {

                try {
                    Platform.runLater(() -> {
                        masker.setVisible(true);
                    });

                    // Two separate fetches: one list becomes the table's items and the other
                    // becomes toSearch, which is the source the search box filters.
                    ObservableList<Receipt> allreceiptsUnposted = new Receipt().getAllReceipts(isPosted(), isReversed(), getUser());
                    toSearch = new Receipt().getAllReceipts(isPosted(), isReversed(), getUser());
                    Platform.runLater(() -> {
                        // The items are replaced on the FX thread, which also discards any filter
                        // result left from an earlier search.
                        receipts.setItems(allreceiptsUnposted);
                        masker.setVisible(false);
                    });

                } catch (Exception ty) {
                    ty.printStackTrace();
                    Platform.runLater(() -> {
                        notificationPane.setText("We encountered an error while processing your request. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                        masker.setVisible(false);
                    });
                }

                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(
                true);
        backgroundThread.start();

        Thread thread1 = new Thread(task1);
        thread1.setDaemon(
                true);
        thread1.start();

    }

    /**
     * Opens the receipt form filled with the given receipt, waits for the user to close it, and
     * reloads the list when it hides; if the form cannot be loaded, an error alert is shown
     * instead.
     */
    public void editReceipt(Receipt receipt
    ) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/receipt.fxml"));
            AnchorPane itemPane = loader.load();
            Scene scene = new Scene(itemPane);
            Stage stage = new Stage();
            stage.setScene(scene);

            ReceiptController controller = (ReceiptController) loader.getController();
            controller.setUser(getUser());
            controller.setReceipt(receipt);
            stage.setTitle("Edit Receipt");
            stage.setResizable(false);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setOnHiding(new EventHandler<WindowEvent>() {

                @Override
                public void handle(WindowEvent event) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {

                            loadReceipts();
                        }
                    });

                }
            });

            // showAndWait blocks the caller until the window closes, unlike the create window,
            // which is opened with show.
            stage.showAndWait();
        } catch (Exception p) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit receipt screen. Please contact support");
            alert.showAndWait();

        }
    }

}
