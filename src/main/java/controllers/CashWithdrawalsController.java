/*
 * Lists cash withdrawal vouchers in a table and lets the user search, report on, delete, create
 * and edit them. loadItems fetches the vouchers on a background thread, filtered by the posted and
 * reversed flags, and fills both the table and the toSearch list. The search field filters
 * toSearch into the table on every keystroke. The new-voucher and edit screens both load
 * withdrawCash.fxml in a modal window and reload the list when that window hides. Callers should
 * set the user before setPosted, because setPosted starts a load that reads the user.
 */
package controllers;

import classes.CashWithdrawal;
import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

/**
 * Controller for the withdrawal voucher list screen; the FXML loader injects the annotated fields
 * before initialize runs.
 */
public class CashWithdrawalsController implements Initializable{

    private User user;
    /**
     * Filter flags that loadItems passes to CashWithdrawal.getAllVouchers, so they decide which
     * vouchers the screen shows.
     */
    private boolean reversed,posted;

    /**
     * Unfiltered vouchers from the last load; the search listener filters this list, so a search
     * never narrows an earlier result further.
     */
    ObservableList<CashWithdrawal> toSearch = FXCollections.observableArrayList();


    @FXML
    private StackPane stackPane;
    @FXML
    private VBox root;
    @FXML
    private JFXButton newVoucher;
    @FXML
    private JFXButton editVoucher;
    @FXML
    private JFXButton deleteVoucher;
    @FXML
    private JFXButton refresh;
    @FXML
    private JFXButton viewVoucher;
    @FXML
    private JFXButton allVouchersReport;
    @FXML
    private TextField search;
    @FXML
    private JFXButton clearFilter;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private MaskerPane maskerPane;
    @FXML
    private TableView<CashWithdrawal> allVouchers;
    @FXML
    private TableColumn colVoucherNo;
    @FXML
    private TableColumn colDate;
    @FXML
    private TableColumn colBank;
    @FXML
    private TableColumn colMemberNo;
    @FXML
    private TableColumn colMemberName;
    @FXML
    private TableColumn colAmount;
    @FXML
    private TableColumn colChequeNo;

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
     * Setting the flag also reloads the list. For posted vouchers, creating and deleting are
     * disabled, which leaves only view, edit and report actions.
     */
    public void setPosted(boolean posted) {
        this.posted = posted;
        loadItems();
        if(posted){
            deleteVoucher.setDisable(true);
            newVoucher.setDisable(true);
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Wraps the stack pane in the notification pane so messages slide over the whole screen;
        // the close button lets the user dismiss them.
        notificationPane.setContent(stackPane);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");
        // PropertyValueFactory finds each value through the named property or getter on
        // CashWithdrawal, so these strings must match its accessors; the amount column uses the
        // preformatted amountString.
        colVoucherNo.setCellValueFactory(new PropertyValueFactory<CashWithdrawal, String>("voucherNo"));
        colBank.setCellValueFactory(new PropertyValueFactory<CashWithdrawal,String>("bank"));
        colMemberNo.setCellValueFactory(new PropertyValueFactory<CashWithdrawal,String>("memberNo"));
        colMemberName.setCellValueFactory(new PropertyValueFactory<CashWithdrawal,String>("member"));
        colAmount.setCellValueFactory(new PropertyValueFactory<CashWithdrawal,String>("amountString"));
        colChequeNo.setCellValueFactory(new PropertyValueFactory<CashWithdrawal,String>("chequeNo"));
        colDate.setCellValueFactory(new PropertyValueFactory<CashWithdrawal,String>("withdrawalDate"));
        refresh.setOnAction(event ->{
            loadItems();
        });
        // Clearing the text fires the search listener first, and then the list is fetched again
        // from the server.
        clearFilter.setOnAction(event ->{
            search.setText("");
            loadItems();
        });
        // Rebuilds the table from toSearch on each text change by matching the lowercased query as
        // a substring against voucher number, bank, member name and number, amount, date and
        // cheque number.
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            ObservableList<CashWithdrawal> afterSearch = FXCollections.observableArrayList();

            String searchString = newValue.toLowerCase();

            for(int i=0;i<toSearch.size();i++){
                CashWithdrawal current = toSearch.get(i);
                String myAmount = "";
                String myAmountString = "";
                // The amount is matched twice, raw and formatted, so for an amount of 1500 the
                // query "1500" matches the raw text "1500.0" while a query with separators can
                // match the formatted form.
                try{
                    myAmount = current.getAmount()+"";
                }
                catch (Exception ex){
                    myAmount = "0";
                }
                try{
                    myAmountString = Config.formatNumber(current.getAmount());
                }
                catch (Exception ex){
                    myAmountString = "0";
                }
                String tVoucherNo = "";
                String tBankName = "";
                String tFullName = "";
                String tMemberNumber = "";
                String tDate = "";
                String tChequeNo = "";
                // Each field sits in its own try block, so a null field or null member becomes ""
                // and only removes that field from matching rather than stopping the loop.
                try{
                    tVoucherNo = current.getVoucherNo().toLowerCase();
                }
                catch (Exception ex){
                    tVoucherNo = "";
                }
                try{
                    tChequeNo = current.getChequeNo().toLowerCase();
                }
                catch (Exception ex){
                    tChequeNo = "";
                }
                try{
                    tBankName = current.getBank().toString().toLowerCase();
                }
                catch (Exception ex){
                    tBankName = "";
                }
                try{
                    tFullName = current.getMember().getFullName().toLowerCase();
                }
                catch (Exception ex){
                    tFullName = "";
                }
                try{
                    tMemberNumber = current.getMember().getMemberNumber().toLowerCase();
                }
                catch (Exception ex){
                    tMemberNumber = "";
                }
                try{
                    tDate = current.getWithdrawalDate().toLowerCase();
                }
                catch (Exception ex){
                    tDate = "";
                }

                if(tVoucherNo.contains(searchString)||tBankName.contains(searchString)||tFullName.contains(searchString)
                        ||tMemberNumber.contains(searchString)||myAmount.toLowerCase().contains(searchString)||
                        myAmountString.toLowerCase().contains(searchString)||tDate.contains(searchString)||tChequeNo.contains(searchString)){
                    afterSearch.add(current);
                }
            }
            // Empties the current table list and then shows a fresh list of matches; toSearch is
            // not touched, so clearing the query can restore every row.
            allVouchers.getItems().removeAll(allVouchers.getItems());
            allVouchers.setItems(afterSearch);
        });
        allVouchersReport.setOnAction(event ->{
            try {
                Map<String, Object> dataVariables = new LinkedHashMap<>();
                // The report always asks for posted withdrawals, whatever this screen's posted
                // flag is; any failure only shows a notification.
                dataVariables.put("posted", true);
                Map<String, Object> reportVariables = new LinkedHashMap<>();
                reportVariables.put("saccoName", Config.saccoName);
                new Config().getReport("Savings Withdrawal", "masterfetch?type=savingswithdrawal", dataVariables,
                        "savingswithdrawal.jasper", reportVariables, getUser());
            } catch (Exception e) {
                notificationPane.setText("We encountered an error while generating the report. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }

        });
        deleteVoucher.setOnAction(event ->{
            try{
                // With no row selected, voucher is null and the resulting exception is shown as
                // the generic delete error.
                CashWithdrawal voucher = allVouchers.getSelectionModel().getSelectedItem();
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("voucherNo",voucher.getVoucherNo());
                Gson g = new Gson();
                String response2 = Config.loadDataFromPhp("masterdelete?type=savingswithdrawal",params,getUser());
                JsonResponses myResponse = g.fromJson(response2,JsonResponses.class);
                // The list reloads only when the server reports success; the server message is
                // shown in both cases, with an icon chosen from the status.
                if(myResponse.isStatus()){loadItems();}
                notificationPane.setText(myResponse.getMessage());
                notificationPane.setGraphic(myResponse.getIconFromStatus());
                notificationPane.show();
            }
            catch (Exception t){
                notificationPane.setText("We encountered an error while deleting the withdrawal voucher. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });
        // Opens a blank withdrawal form as an application-modal window; Escape closes it.
        newVoucher.setOnAction(event ->{
            try{
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane;
                try (InputStream fxmlStream = getClass().getResource("/fxml/withdrawCash.fxml").openStream()) {
                    itemPane = loader.load(fxmlStream);
                }
                WithdrawCashController controller = loader.getController();
                controller.setUser(getUser());
                Scene scene = new Scene(itemPane);
                Stage stage = new Stage();
                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });

                stage.setScene(scene);
                stage.setResizable(false);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("New Withdrawal Voucher");
                stage.show();

                // The listener is attached after show() but still fires when the window closes,
                // and the reload then refreshes the list with the new voucher.
                stage.setOnHiding( new EventHandler<WindowEvent>() {
                    @Override
                    public void handle( WindowEvent event ) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadItems();
                            }
                        });
                    }
                });

            }
            catch (Exception j){
                j.printStackTrace();
            }
        });
        // Each row opens the edit screen on a double-click; the empty-row check keeps clicks below
        // the last voucher from opening it.
        allVouchers.setRowFactory(tv -> {
            TableRow<CashWithdrawal> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if(event.getClickCount()==2&&!row.isEmpty()){
                    CashWithdrawal rowData = row.getItem();
                    CashWithdrawal voucher = allVouchers.getSelectionModel().getSelectedItem();
                    if(!voucher.equals(null) ){
                    editVoucher(voucher);
                    }
                }
            });
            return row;
        });
        // With nothing selected, the null check throws a NullPointerException, which is caught so
        // that the button does nothing.
        editVoucher.setOnAction(event ->{
            try {
                CashWithdrawal selectedVoucher = allVouchers.getSelectionModel().getSelectedItem();
                if(!selectedVoucher.equals(null) && !selectedVoucher.getVoucherNo().equals("")){
                    editVoucher(selectedVoucher);
                }
            }
            catch (NullPointerException e){

            }
        });
    }

    /**
     * Fetches vouchers off the JavaFX thread so the UI stays responsive. Every widget change is
     * posted with Platform.runLater, because nodes may only be changed on the FX thread. The
     * masker covers the table while the fetch runs.
     */
    public void loadItems(){
        Task loadTask = new Task<Void>() {
            @Override
            public Void call() {

                //show loading screen
                Platform.runLater(() -> maskerPane.setVisible(true));
                ObservableList<CashWithdrawal> myVouchers = new CashWithdrawal().getAllVouchers(isPosted(),isReversed(),getUser());
                Platform.runLater(() -> allVouchers.setItems(myVouchers));
                // The search source is fetched in a second call, so the table and toSearch hold
                // separate lists.
                toSearch = new CashWithdrawal().getAllVouchers(isPosted(),isReversed(),getUser());//add everything to be searched here
                Platform.runLater(() -> maskerPane.setVisible(false));
                return null;
            }
        };
        //add the task to a thread and run it. do not run on same thread as application because it will freeze ui
        Thread backgroundThread = new Thread(loadTask);
        // Daemon threads do not keep the JVM running after the application window closes.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        Thread loadThread = new Thread(loadTask);
        loadThread.setDaemon(true);
        loadThread.start();
    }

    /**
     * Opens the withdrawal form prefilled with the given voucher and blocks in showAndWait until
     * the user closes it. The list reloads on hide, so edits appear at once. Any load failure is
     * shown to the user as an error alert.
     */
    public void editVoucher(CashWithdrawal voucher){
        try{
            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane;
            try (InputStream fxmlStream = getClass().getResource("/fxml/withdrawCash.fxml").openStream()) {
                itemPane = loader.load(fxmlStream);
            }
            Scene scene = new Scene(itemPane);
            Stage stage = new Stage();
            scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });
            stage.setScene(scene);
            WithdrawCashController controller = loader.getController();
            controller.setUser(getUser());
            // The user is set before the voucher, so the form already has its user when it
            // receives the voucher data.
            controller.setVoucher(voucher);
            stage.setTitle("Edit Cash Withdrawal Voucher");
            stage.setResizable(false);
            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            }
            catch (Exception e){}
            stage.setOnHiding( new EventHandler<WindowEvent>() {
                @Override
                public void handle( WindowEvent event ) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadItems();
                        }
                    });
                }
            });
            stage.showAndWait();
        }
        catch (Exception ex){
            ex.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit Cash Withdrawal voucher screen. Please contact support");
            alert.showAndWait();
        }
    }
}
