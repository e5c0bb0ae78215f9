/*
 * Shows one penalty voucher: its number, creation date, month, year, penalty lines and total. It
 * lets the user save, post or delete the voucher through server calls. setVoucher fills the header
 * from a voucher and loads its lines, locking the editing controls once the voucher is posted.
 * save validates month and year, takes a new number from a number series when the voucher has
 * none, and reloads the lines on success. Posting first calls save and only posts if that
 * succeeded. Deleting or posting successfully closes the window.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.Month;
import classes.NumberSeries;
import classes.PenaltyLine;
import classes.PenaltyVoucher;
import classes.User;
import classes.Year;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

public class PenaltyCardController implements Initializable {

    /**
     * Used for every server call. It is not set before initialize runs, so calls made in
     * initialize see whatever getUser() returns at that point.
     */
    private User user;
    private PenaltyVoucher voucher;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public PenaltyVoucher getVoucher() {
        return voucher;
    }

    /**
     * Writes into the injected labels and combo boxes, so it must be called after the FXML has
     * been loaded.
     */
    public void setVoucher(PenaltyVoucher voucher) {
        this.voucher = voucher;

        voucherNo.setText(voucher.getVoucherNo());
        createdOn.setText(voucher.getCreatedOn());
        month.setValue(voucher.getMonth());
        year.setValue(voucher.getYear());
        voucherTotal.setText(voucher.getTotalPenaltyString());

        loadLines();
        // A posted voucher becomes read-only: delete, save, post and the month and year pickers
        // are all disabled.
        if (voucher.isPosted()) {
            delete.setDisable(true);
            save.setDisable(true);
            post.setDisable(true);
            month.setDisable(true);
            year.setDisable(true);
        }
    }
    /**
     * Wraps the entries table, so every status message in this controller slides over the table.
     */
    @FXML
    NotificationPane notificationPane;
    @FXML
    private TableView<PenaltyLine> allEntries;
    @FXML
    private TableColumn loanNo;
    @FXML
    private TableColumn memberNo;
    @FXML
    private TableColumn memberName;
    @FXML
    private TableColumn loanProduct;
    @FXML
    private TableColumn amountIssued;
    @FXML
    private TableColumn loanBalance;
    @FXML
    private TableColumn penalty;
    @FXML
    private TableColumn exempt;

    @FXML
    private JFXButton post, save, delete;

    @FXML
    private Label voucherNo;

    @FXML
    private Label createdOn;

    @FXML
    private ComboBox<Month> month;

    @FXML
    private ComboBox<Year> year;

    @FXML
    private Label voucherTotal;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each string names a PenaltyLine property that PropertyValueFactory reads by reflection.
        // Renaming a getter in PenaltyLine without changing the matching string leaves that column
        // empty.
        loanNo.setCellValueFactory(new PropertyValueFactory<>("loanNo"));
        memberNo.setCellValueFactory(new PropertyValueFactory<>("memberNo"));
        memberName.setCellValueFactory(new PropertyValueFactory<>("memberName"));
        loanProduct.setCellValueFactory(new PropertyValueFactory<>("loanProduct"));
        amountIssued.setCellValueFactory(new PropertyValueFactory<>("amountIssued"));
        loanBalance.setCellValueFactory(new PropertyValueFactory<>("loanBalance"));
        penalty.setCellValueFactory(new PropertyValueFactory<>("penaltyString"));
        exempt.setCellValueFactory(new PropertyValueFactory<>("ExemptCheckbox"));

        save.setOnAction((evt) -> {
            save();
        });

        // The year list is fetched with getUser().
        month.setItems(new Month().getAllMonths());
        year.setItems(new Year().getAllYears(getUser()));

        notificationPane.setContent(allEntries);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass()
                .add("dark");

        // Deletes the voucher on the server by its number and closes the window when the reply's
        // status is true.
        delete.setOnAction((evt) -> {
            try {
                String tVoucherNo = voucherNo.getText().trim();
                // An empty voucher number means the voucher was never saved, so there is nothing
                // to delete and the window simply closes.
                if (tVoucherNo.equals(null) || tVoucherNo.equals("")) {
                    Stage stage = (Stage) delete.getScene().getWindow();
                    stage.close();
                    return;
                }

                Map<String, Object> params = new LinkedHashMap();
                params.put("voucherNo", tVoucherNo);
                Gson g = new Gson();
                String response2 = Config.loadDataFromPhp("masterdelete?type=penaltyvoucher", params, getUser());
                JsonResponses myResponse = g.fromJson(response2, JsonResponses.class);
                if (myResponse.isStatus()) {
                    Stage stage = (Stage) delete.getScene().getWindow();
                    stage.close();
                }
                // The reply message is shown whether or not the delete succeeded.
                notificationPane.setText(myResponse.getMessage());
                notificationPane.setGraphic(myResponse.getIconFromStatus());
                notificationPane.show();
            } catch (NullPointerException t) {
                notificationPane.setText("We encountered an error while deleting the penalty voucher. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            } catch (Exception t) {
                notificationPane.setText("We encountered an error while deleting the penalty voucher. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

        // Posting is chained after save, so any pending edits are stored before the post request.
        // A failed save skips posting entirely.
        post.setOnAction((evt) -> {
            if (save()) {
                try {
                    String tVoucherNo = voucherNo.getText().trim();
                    if (tVoucherNo.equals(null) || tVoucherNo.equals("")) {
                        Stage stage = (Stage) delete.getScene().getWindow();
                        stage.close();
                    }

                    Map<String, Object> params = new LinkedHashMap();
                    params.put("voucherNo", tVoucherNo);
                    Gson g = new Gson();
                    String response2 = Config.loadDataFromPhp("masterpost?type=penaltyvoucher", params, getUser());
                    JsonResponses myResponse = g.fromJson(response2, JsonResponses.class);
                    if (myResponse.isStatus()) {
                        Stage stage = (Stage) delete.getScene().getWindow();
                        stage.close();
                    }
                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(myResponse.getIconFromStatus());
                    notificationPane.show();
                } catch (NullPointerException t) {
                    notificationPane.setText("We encountered an error while posting the penalty voucher. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                } catch (Exception t) {
                    notificationPane.setText("We encountered an error while posting the penalty voucher. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
        });

    }

    /**
     * Returns true only when the server accepts the voucher. The post handler relies on this
     * result.
     */
    public boolean save() {
        int tMonthCode = 0;
        int tYear = 0;

        boolean error = false;
        String message = "";

        // Month and year are checked independently so both problems can be reported together.
        try {
            tMonthCode = month.getValue().getCode();
        } catch (Exception y) {
            error = true;
            message = "Please select the month";
        }

        try {
            tYear = year.getValue().getYear();
        } catch (Exception y) {
            error = true;
            // A newline is added only when a message already exists. With neither box chosen, the
            // result is "Please select the month\nPlease select the year".
            message += ((message.length() > 0) ? "\n" : "");
            message += "Please select the year";
        }

        if (!error) {
            try {
                String tVoucherNo = "";
                // number series used for penalty vouchers
                NumberSeries ns = new NumberSeries(15, getUser());
                boolean newVoucher = false;

                // An empty label means a new voucher. The exception path draws the next number
                // from the series and marks the voucher as new.
                try {
                    tVoucherNo = voucherNo.getText().trim();
                    if (tVoucherNo.equals("") || tVoucherNo.equals(null)) {
                        throw new Exception();
                    }
                } catch (Exception t) {
                    tVoucherNo = ns.getNextNumber();
                    newVoucher = true;
                }

                Map<String, Object> params = new LinkedHashMap();
                params.put("voucherNo", tVoucherNo);
                params.put("month", tMonthCode);
                params.put("year", tYear);

                // Lines are serialized to JSON with Gson and sent only when the table has at least
                // one row; an empty table sends no entries key.
                if (allEntries.getItems().size() > 0) {
                    params.put("entries", new Gson().toJson(allEntries.getItems()));
                }

                String response = Config.loadDataFromPhp("mastercreate?type=penaltyvoucher", params, getUser());
                System.out.println(response);
                Gson gson = new Gson();
                JsonResponses jr = gson.fromJson(response, JsonResponses.class);

                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                // The new number is written to the label and recorded as last used in the series
                // only after the server accepts it, so a failed save does not consume a number.
                // createdOn comes from the reply's getOverLoad1.
                if (jr.isStatus()) {
                    if (newVoucher) {
                        createdOn.setText(jr.getOverLoad1());
                        voucherNo.setText(tVoucherNo);
                        ns.updateLastUsed(tVoucherNo);
                    }
                    loadLines();
                }
                return jr.isStatus();
            } catch (Exception t) {
                notificationPane.setText("We encountered an error while processing your request. Please try again. ");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }

        } else {
            // Validation failures show the times icon, while request or parse failures above show
            // the ban icon.
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }
    }

    /**
     * Refreshes the table and total from the server for the number in the voucher label. An empty
     * label leaves both unchanged.
     */
    public void loadLines() {
        String tVoucherNo = voucherNo.getText().trim();
        if (!tVoucherNo.equals("")) {
            ObservableList<PenaltyLine> allLines = new PenaltyLine().getAllLines(tVoucherNo, getUser());
            allEntries.setItems(allLines);

            // Sums getPenalty over every line, skipping any line whose read throws. For example,
            // penalties of 150 and 250 give a total of 400, which is shown through
            // Config.formatNumber.
            double total = 0;
            for (PenaltyLine line : allLines) {
                try {
                    total += line.getPenalty();
                } catch (Exception e) {
                }
            }

            voucherTotal.setText(Config.formatNumber(total));

        }
    }
}
