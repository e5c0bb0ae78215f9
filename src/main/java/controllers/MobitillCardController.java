/*
 * Drives a JavaFX form that holds one Mobitill voucher: it shows the voucher's lines and a
 * per-product summary, imports lines from a CSV file, and deletes, re-validates or posts the
 * voucher through server calls made with Config.loadDataFromPhp. The voucher number shown in the
 * voucherNo label is the shared key: every action reads it, and loadLines uses it to fetch lines
 * and summary again after each change. Slow work runs in JavaFX Tasks on daemon threads and
 * touches controls only through Platform.runLater. The MaskerPane covers the form while work runs,
 * and the NotificationPane shows the server's message or a generic error.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.MobillVoucherLine;
import classes.MobitillVoucher;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

/**
 * Needs setUser before any action, since every server call passes getUser(); setVoucher then fills
 * the labels and starts the first load.
 */
public class MobitillCardController implements Initializable {

    private User user;
    private MobitillVoucher voucher;
    /**
     * Unfiltered copy of the voucher lines that the search box filters; loadLines replaces it, and
     * it is never shown in the table directly.
     */
    ObservableList<MobillVoucherLine> toSearch = FXCollections.observableArrayList();

    @FXML
    ProgressBar progress;
    @FXML
    private VBox root;
    @FXML
    private Label voucherNo;
    @FXML
    private Label createdOn;
    @FXML
    private Hyperlink chooseFile;
    @FXML
    Label progressLabel;
    @FXML
    private VBox vbox1;
    @FXML
    private TextField search;
    @FXML
    private com.jfoenix.controls.JFXButton clearFilter;
    @FXML
    private TableView<MobillVoucherLine> allEntries;
    @FXML
    private TableColumn colId;
    @FXML
    private TableColumn colDeviceName;
    @FXML
    private TableColumn colMode;
    @FXML
    private TableColumn colProductName;
    @FXML
    private TableColumn colQuantity;
    @FXML
    private TableColumn colTicketNo;
    @FXML
    private TableColumn colTimestamp;
    @FXML
    private TableColumn colTotal;
    @FXML
    private TableColumn colVehicleNo;
    @FXML
    private TableColumn colMemberNo;
    @FXML
    private TableColumn colMemberName;
    @FXML
    private TableColumn colLoanNo;
    @FXML
    private TableColumn colError;
    @FXML
    private VBox vbox2;
    @FXML
    private TableView<MobillVoucherLine.MobitillVoucherSummary> summary;
    @FXML
    private TableColumn colTransType;
    @FXML
    private TableColumn colTotalAmount;
    @FXML
    private TableColumn noOfTransactions;

    @FXML
    MaskerPane masker;
    @FXML
    private PieChart summaryPiechart;
    @FXML
    TabPane tab;
    @FXML
    NotificationPane notificationPane;
    @FXML
    private com.jfoenix.controls.JFXButton postVoucher;
    @FXML
    private com.jfoenix.controls.JFXButton deleteVoucherLines;
    @FXML
    private com.jfoenix.controls.JFXButton reValidate;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public MobitillVoucher getVoucher() {
        return voucher;
    }

    /**
     * Must run after FXML injection because it writes to the labels, and the labels must be set
     * before loadLines because loadLines reads the voucher number back from voucherNo.
     */
    public void setVoucher(MobitillVoucher voucher) {
        this.voucher = voucher;
        voucherNo.setText(voucher.getVoucherNo());
        createdOn.setText(voucher.getCreatedOn());
        loadLines();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Data items present in the chart at this point get the click handler here. loadLines
        // later calls setData with a new list and adds the handler to its slices.
        summaryPiechart.getData().stream()
                .forEach(pieData -> addSliceAnimation(pieData));
        // Runs on the FX thread, so the window waits for the delete call; the server message is
        // shown whether or not the delete worked, and the lines are reloaded only on success.
        deleteVoucherLines.setOnAction(event -> {
            try {
                String vNo = voucherNo.getText().trim();
                if (!vNo.equals("") && !vNo.equals(null)) {
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("voucherNo", vNo);
                    // Every line of the voucher is removed by voucher number alone; no single line
                    // is chosen from the table.
                    String response = Config.loadDataFromPhp("masterdelete?type=mobitillvoucherlines", params, getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    if (jr.isStatus()) {
                        loadLines();

                    }
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            } catch (NullPointerException e) {
                notificationPane.setText("We encountered an error while processing your request. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            } catch (Exception y) {
                notificationPane.setText("We encountered an error while processing your request. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();

            }
        });
        // Imports a CSV file into the shown voucher, first creating a new voucher on the server
        // when the label holds no number.
        chooseFile.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Excel to Import Mobitill entries from");
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Excel Files", "*.csv"));
            try {
                File file = chooser.showOpenDialog(new Stage());
                // Gives the next voucher number when one is needed; the number is marked as used
                // only after the server has accepted the new voucher.
                NumberSeries ns = new NumberSeries(12, getUser());
                boolean newVoucher = false;
                if (file != null) {
                    try {
                        String tVoucherNo = "";
                        try {
                            tVoucherNo = voucherNo.getText().trim();
                            // An empty label means no voucher exists yet, so a number is taken
                            // from the series and a new voucher will be created; any failure while
                            // reading the label is treated the same way.
                            if (tVoucherNo.equals("")) {
                                tVoucherNo = ns.getNextNumber();
                                newVoucher = true;
                            }
                        } catch (Exception t) {
                            tVoucherNo = ns.getNextNumber();
                            newVoucher = true;

                        }
                        if (newVoucher) {
                            try {
                                Map<String, Object> params = new LinkedHashMap<>();
                                params.put("voucherNo", tVoucherNo);
                                String response = Config.loadDataFromPhp("mastercreate?type=mobitillvoucher", params, getUser());
                                Gson g = new Gson();
                                JsonResponses jr = g.fromJson(response, JsonResponses.class);
                                // On success the labels take the number and date sent back by the
                                // server, and the lines below are filed under tVoucherNo, the
                                // number from the series.
                                if (jr.isStatus()) {
                                    voucherNo.setText(jr.getOverLoad1());
                                    createdOn.setText(jr.getOverLoad2());
                                    ns.updateLastUsed(tVoucherNo);

                                } else {
                                    // If the server refuses the new voucher, the import stops
                                    // before the file is read, so no lines are sent for a voucher
                                    // that does not exist.
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                return;
                            }

                        }
                        // Two readers on the same file: br2 makes a first pass only to count lines
                        // for the progress display, then br makes the second pass that uploads
                        // them.
                        BufferedReader br = new BufferedReader(new FileReader(file));
                        BufferedReader br2 = new BufferedReader(new FileReader(file));

                        FXCollections.observableArrayList();
                        // Copied into a final local so the Task below can use the voucher number.
                        String mVoucherNo = tVoucherNo;
                        Task task = new Task<Void>() {
                            @Override
                            public Void call() throws InterruptedException {
                                Platform.runLater(() -> {
                                    masker.setText("Uploading Records");
                                    masker.setVisible(true);
                                });
                                // Both readers are closed when the upload ends, even if reading
                                // fails.
                                try (br; br2) {
                                    Platform.runLater(() -> postVoucher.setDisable(true));

                                    int i = 0;
                                    int y = 0;
                                    String line2 = "";
                                    // Each count is copied to its own final variable because the
                                    // runLater lambda may run after y has moved on.
                                    while ((line2 = br2.readLine()) != null) {
                                        y++;
                                        int counter = y;
                                        Platform.runLater(() -> {
                                            progressLabel.setText(" Counting Records:  " + Config.formatNumber(counter) + " records found");
                                        });
                                    }
                                    y--;
                                    String line = "";

                                    while ((line = br.readLine()) != null) {
                                        // A plain comma split: the ten fields are taken by
                                        // position, device name first and vehicle number in the
                                        // tenth field.
                                        String[] fields = line.split(",");
                                        i++;
                                        int j = i - 1;
                                        int limit = y;
                                        updateProgress(i, limit);
                                        Platform.runLater(() -> {
                                            progressLabel.setText(" Uploading " + Config.formatNumber(j) + "  of " + Config.formatNumber(limit));
                                            masker.setText("Uploading " + Config.formatNumber(j) + "  of " + Config.formatNumber(limit));
                                        });
                                        try {
                                            // Checks that the quantity field is numeric; a line
                                            // whose sixth field is not a number, or that has fewer
                                            // than ten fields, throws here or below and is skipped
                                            // without notice.
                                            Double.parseDouble(fields[5].trim());
                                            Map params = new LinkedHashMap();
                                            params.put("deviceName", fields[0]);
                                            params.put("memberName", fields[1]);
                                            params.put("memberNumber", fields[2]);
                                            params.put("mode", fields[3]);
                                            params.put("productName", fields[4]);
                                            params.put("quantity", fields[5]);
                                            params.put("ticketNo", fields[6]);
                                            params.put("timestamp", fields[7]);
                                            params.put("total", fields[8]);
                                            params.put("vehicleNo", fields[9]);
                                            params.put("voucherNo", mVoucherNo);
                                            // The server's reply is not read, so a line the server
                                            // rejects is not reported here; loadLines afterwards
                                            // shows what was stored.
                                            Config.loadDataFromPhp("mastercreate?type=mobitillline", params, getUser());

                                        } catch (Exception e) {
                                            //not a valid line
                                        }

                                    }
                                    // Posting is allowed again only after the last line has been
                                    // sent, and the table and summary are reloaded from the
                                    // server.
                                    Platform.runLater(() -> postVoucher.setDisable(false));
                                    loadLines();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }
                        };
                        Thread backgroundThread = new Thread(task);
                        backgroundThread.setDaemon(true);
                        // Both the progress bar and the masker follow the task's updateProgress
                        // calls; they are bound before the thread starts so no update is missed.
                        progress.progressProperty().bind(task.progressProperty());
                        masker.progressProperty().bind(task.progressProperty());
                        backgroundThread.start();

                    } catch (Exception ex) {

                        ex.printStackTrace();
                    }

                }
            } catch (Exception ioe) {
                ioe.printStackTrace();
            }
        });

        // Posts the whole voucher on a background thread while every action button and the search
        // box are disabled.
        postVoucher.setOnAction(event -> {
            Task task1 = new Task<Void>() {

                @Override
                public Void call() {
                    try {
                        String vNo = voucherNo.getText().trim();
                        // Nothing is posted, and no control is disabled, when the label holds no
                        // voucher number.
                        if (!vNo.equals("") && !vNo.equals(null)) {
                            Platform.runLater(() -> {
                                search.setDisable(true);
                                chooseFile.setDisable(true);
                                postVoucher.setDisable(true);
                                deleteVoucherLines.setDisable(true);
                                reValidate.setDisable(true);
                                masker.setVisible(true);
                                masker.setText("Posting Entries. Please Wait....");
                                progressLabel.setText("Posting Entries. Please Wait....");
                            });
                            JsonResponses jr = new MobitillVoucher().postVoucher(vNo, getUser());
                            Platform.runLater(() -> {
                                // A successful post closes the window holding this form; on
                                // failure the message is shown and the controls are enabled again
                                // so the user can retry.
                                if (jr.isStatus()) {
                                    Stage stage = (Stage) postVoucher.getScene().getWindow();
                                    stage.close();

                                } else {
                                    Platform.runLater(() -> {
                                        notificationPane.setText(jr.getMessage());
                                        notificationPane.setGraphic(jr.getIconFromStatus());
                                        notificationPane.show();
                                    });
                                }
                                chooseFile.setDisable(false);
                                postVoucher.setDisable(false);
                                deleteVoucherLines.setDisable(false);
                                reValidate.setDisable(false);
                                search.setDisable(false);
                            });
                        }

                    } catch (NullPointerException e) {
                        // do nothing
                    } catch (Exception y) {
                        Platform.runLater(() -> {
                            notificationPane.setText("We encountered an error while processing your request. Please try again");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                            chooseFile.setDisable(false);
                            postVoucher.setDisable(false);
                            deleteVoucherLines.setDisable(false);
                            reValidate.setDisable(false);
                            search.setDisable(false);
                        });

                    }
                    // Runs after either outcome, so the masker never stays over the form once the
                    // task ends.
                    Platform.runLater(() -> {
                        masker.setVisible(false);
                    });
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task1);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
            Thread thread1 = new Thread(task1);
            thread1.setDaemon(true);
            thread1.start();

        });
        // Wraps the tab pane so notifications slide in over the tables.
        notificationPane.setContent(tab);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);

        //columns of the voucher lines table
        colId.setCellValueFactory(new PropertyValueFactory("id"));
        colDeviceName.setCellValueFactory(new PropertyValueFactory("deviceName"));
        colMode.setCellValueFactory(new PropertyValueFactory("mode"));
        colProductName.setCellValueFactory(new PropertyValueFactory("productName"));
        colQuantity.setCellValueFactory(new PropertyValueFactory("quantity"));
        colTicketNo.setCellValueFactory(new PropertyValueFactory("ticketNo"));
        colTimestamp.setCellValueFactory(new PropertyValueFactory("timeStamp"));
        colTotal.setCellValueFactory(new PropertyValueFactory("total"));
        colVehicleNo.setCellValueFactory(new PropertyValueFactory("vehicleNo"));
        colMemberNo.setCellValueFactory(new PropertyValueFactory("memberNo"));
        colMemberName.setCellValueFactory(new PropertyValueFactory("memberName"));
        colLoanNo.setCellValueFactory(new PropertyValueFactory("loanNo"));
        colError.setCellValueFactory(new PropertyValueFactory("error"));

        //columns of the transaction summary table
        colTransType.setCellValueFactory(new PropertyValueFactory("productName"));
        // The amount column shows the summary's totalString, while the pie chart below uses the
        // numeric getTotalAmount.
        colTotalAmount.setCellValueFactory(new PropertyValueFactory("totalString"));
        noOfTransactions.setCellValueFactory(new PropertyValueFactory("count"));
        
        // Clearing the filter reloads from the server instead of copying from toSearch, so the
        // table and the search list both come back fresh.
        clearFilter.setOnAction(event -> {
            search.setText("");
            loadLines();
        });

        // Asks the server to re-check the voucher's lines; the lines and their error column are
        // reloaded only when the server reports success.
        reValidate.setOnAction(event -> {
            Task task1 = new Task<Void>() {

                @Override
                public Void call() {
                    try {
                        String vNo = voucherNo.getText().trim();
                        if (!vNo.equals("") && !vNo.equals(null)) {
                            Platform.runLater(() -> {
                                masker.setVisible(true);
                                masker.setText("Re-validating entries");
                                progressLabel.setText("Re-validating entries");
                            });
                            Map params = new LinkedHashMap();
                            params.put("voucherNo", vNo);
                            String response = Config.loadDataFromPhp("mastercreate?type=revalidatemobitillvoucher", params, getUser());
                            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

                            // loadLines starts its own task, so the reload runs after this one and
                            // hides the masker again when it ends.
                            if (jr.isStatus()) {
                                loadLines();
                            }
                            Platform.runLater(() -> {
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                            });
                        }

                    } catch (NullPointerException e) {
                        // do nothing
                    } catch (Exception y) {
                        Platform.runLater(() -> {
                            notificationPane.setText("We encountered an error while processing your request. Please try again");
                            notificationPane.setGraphic(Config.getBanIcon());
                            notificationPane.show();
                        });
                    }
                    Platform.runLater(() -> {
                        masker.setVisible(false);
                    });
                    return null;
                }
            };
            Thread backgroundThread = new Thread(task1);
            backgroundThread.setDaemon(true);
            backgroundThread.start();
            Thread thread1 = new Thread(task1);
            thread1.setDaemon(true);
            thread1.start();

        });
        
        // Filters the table on every keystroke; an empty box instead reloads all lines from the
        // server.
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals("")) {
                try {
                    loadLines();
                } catch (Exception e) {
                    //do nothing
                }

            } else {
                // Matching is a case-insensitive substring test over the listed fields; for
                // example "kcb" matches a line whose vehicle number is "KCB 123A".
                String searchString = search.getText().trim().toLowerCase();
                ObservableList<MobillVoucherLine> afterSearch = FXCollections.observableArrayList();
                for (MobillVoucherLine current : toSearch) {
                    String tMode = current.getMode().toLowerCase();
                    String tProductName = current.getProductName().toLowerCase();
                    // The total is matched both as its raw number text and in Config.formatNumber
                    // form, so a search can hit either way of writing the amount.
                    String tTotal = current.getTotal() + "";
                    String mTotal = Config.formatNumber(current.getTotal());
                    String tTicketNo = current.getTicketNo().toLowerCase();
                    String tVehicleNo = current.getVehicleNo().toLowerCase();
                    // Member number, member name, loan number and error may be missing on a line;
                    // a failure while reading them leaves an empty string, which matches nothing
                    // but the empty search.
                    String tMemberNo = "";
                    try{
                        tMemberNo = current.getMemberNo().toLowerCase();
                    }catch(Exception r){
                    tMemberNo = "";
                }
                    String tMemberName = "";
                    try{
                tMemberName = current.getMemberName().toLowerCase();
            }catch(Exception e) {}
                    String tLoanNo = "";
                    try{
                    tLoanNo = current.getLoanNo().toLowerCase();
                }catch(Exception r){
                tLoanNo = "";
            }
                    String tError = "";
                    try{
            tError = current.getError().toLowerCase();
        }catch(Exception r){
        tError = "";
    }
                    if (tMode.contains(searchString) || tProductName.contains(searchString)
                            || tTotal.contains(searchString) || mTotal.contains(searchString)
                            || tTicketNo.contains(searchString) || tVehicleNo.contains(searchString)
                            || tMemberName.contains(searchString) || tMemberNo.contains(searchString)
                            || tLoanNo.contains(searchString) || tError.contains(searchString)) {
                        afterSearch.add(current);
                    }
                }
                // The table gets a new list each time, so toSearch is never narrowed and every
                // keystroke filters from all lines.
                allEntries.getItems().clear();
                allEntries.setItems(afterSearch);
            }
        });
    }

    /**
     * Fetches the lines and the summary of the shown voucher on a background thread and puts them
     * into the table, the search list, the summary table and the pie chart.
     */
    public void loadLines() {
        Task task1 = new Task<Void>() {

            @Override
            public Void call() {
                try {
                    ObservableList<PieChart.Data> chartData = FXCollections.observableArrayList();
                    Platform.runLater(() -> {
                        masker.setVisible(true);
                    });
                    // With no voucher number nothing is fetched, and the masker is shown and then
                    // hidden again.
                    String vNo = voucherNo.getText().trim();
                    if (!vNo.equals("")) {
                        ObservableList<MobillVoucherLine> lines = new MobillVoucherLine().getLines(vNo, getUser());
                        // Fetched a second time so that the search list and the table hold
                        // separate lists; the filter replacing the table's items then leaves
                        // toSearch whole.
                        ObservableList<MobillVoucherLine> searchLines = new MobillVoucherLine().getLines(vNo, getUser());
                        ObservableList<MobillVoucherLine.MobitillVoucherSummary> allLines = new MobillVoucherLine().getSummary(vNo, getUser());
                        Platform.runLater(() -> {
                            allEntries.setItems(lines);
                            toSearch = searchLines;
                            summary.setItems(allLines);
                            // One slice per summary row, labelled by product name and sized by
                            // total amount; for example rows of 300 and 100 give slices of three
                            // quarters and one quarter.
                            for (MobillVoucherLine.MobitillVoucherSummary line : allLines) {
                                chartData.add(new PieChart.Data(line.getProductName(), line.getTotalAmount()));
                            }
                            summaryPiechart.setData(chartData);
                            // The handler is added after setData, so each new slice gets its click
                            // animation.
                            chartData.forEach(pieData -> addSliceAnimation(pieData));
                        });
                    }

                    Platform.runLater(() -> {
                        masker.setVisible(false);
                    });
                } catch (Exception ty) {
                    ty.printStackTrace();
                }
                return null;
            }

        };

        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        Thread thread1 = new Thread(task1);
        thread1.setDaemon(true);
        thread1.start();

    }

    /**
     * On a click, moves the slice out toward the middle of its own bounds and back again.
     */
    private void addSliceAnimation(PieChart.Data pieData) {
        pieData.getNode().addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // The shift is the centre of the slice's local bounds; a slice with minX 10 and width
            // 40 moves by 30 on x.
            final Bounds b1 = pieData.getNode().getBoundsInLocal();
            final double newX = (b1.getWidth() / 2) + b1.getMinX();
            final double newY = (b1.getHeight() / 2) + b1.getMinY();
            // Clears any offset left by an earlier click, so a slice clicked twice starts from its
            // place in the chart.
            pieData.getNode().setTranslateX(0);
            pieData.getNode().setTranslateY(0);
            TranslateTransition tt = new TranslateTransition(Duration.millis(1500), pieData.getNode());
            tt.setByX(newX);
            tt.setByY(newY);
            // Two cycles with auto-reverse: 1.5 seconds out and 1.5 seconds back, ending where it
            // started.
            tt.setAutoReverse(true);
            tt.setCycleCount(2);
            tt.play();
        });
    }

}
