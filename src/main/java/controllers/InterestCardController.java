/*
 * Shows one interest voucher with its lines and lets the user save its month and year, post it or
 * delete it through server calls. setVoucher fills the labels and pickers, and loadLines fetches
 * the lines by the number in the voucher label and recomputes the total; a posted voucher has its
 * buttons and pickers disabled. The voucher number label is the shared state: when empty, save
 * draws a number from series 13 and shows it only after the server accepts. Post runs save first
 * and goes on only when it returns true.
 */
package controllers;

import classes.Config;
import classes.InterestLine;
import classes.InterestVoucher;
import classes.JsonResponses;
import classes.Month;
import classes.NumberSeries;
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

public class InterestCardController implements Initializable {
    private User user;
    /**
     * Kept for getVoucher; the handlers work from the voucher number label, not from this object.
     */
    private InterestVoucher voucher;
    @FXML
    NotificationPane notificationPane;
    @FXML
    private TableView<InterestLine> allEntries;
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
    private TableColumn interest;
    /**
     * Disabled, along with save, delete and both pickers, once the voucher is posted.
     */
    @FXML
    private JFXButton post;
    @FXML
    private JFXButton save;
    @FXML
    private JFXButton delete;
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

    /**
     * Get the value of user
     *
     * @return the value of user
     */
    public User getUser() {
        return user;
    }

    /**
     * Set the value of user
     *
     * @param user new value of user
     */
    public void setUser(User user) {
        this.user = user;
        // Setting the user also fills the year list for that user.
        year.setItems(new Year().getAllYears(user));
    }


    /**
     * Get the value of voucher
     *
     * @return the value of voucher
     */
    public InterestVoucher getVoucher() {
        return voucher;
    }

    /**
     * Set the value of voucher
     *
     * @param voucher new value of voucher
     */
    public void setVoucher(InterestVoucher voucher) {
        // loadLines runs here with whatever user is set at that moment, so calling setUser first
        // gives the line lookup that user.
        this.voucher = voucher;
        voucherNo.setText(voucher.getVoucherNo());
        createdOn.setText(voucher.getCreatedOn());
        month.setValue(voucher.getMonth());
        year.setValue(voucher.getYear());
        // When the voucher has a number, loadLines overwrites this label with the sum of the
        // fetched lines.
        voucherTotal.setText(voucher.getTotalInterestString());
        loadLines();

        //then check if its posted
        if (voucher.isPosted()) {

            // A posted voucher becomes read-only; nothing in this class enables these controls
            // again.
            delete.setDisable(true);
            save.setDisable(true);
            post.setDisable(true);
            month.setDisable(true);
            year.setDisable(true);
        }

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // PropertyValueFactory looks up the matching property or getter by name, so
        // "interestString" at the last column reads the text form rather than the numeric
        // interest.
        loanNo.setCellValueFactory(new PropertyValueFactory("loanNo"));
        memberNo.setCellValueFactory(new PropertyValueFactory("memberNo"));
        memberName.setCellValueFactory(new PropertyValueFactory("memberName"));
        loanProduct.setCellValueFactory(new PropertyValueFactory("loanProduct"));
        amountIssued.setCellValueFactory(new PropertyValueFactory("amountIssued"));
        loanBalance.setCellValueFactory(new PropertyValueFactory("loanBalance"));
        interest.setCellValueFactory(new PropertyValueFactory("interestString"));
        
        
        save.setOnAction(event -> {
            save();
        });
        month.setItems(new Month().getAllMonths());
        // Messages slide in over the lines table.
        notificationPane.setContent(allEntries);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");

        delete.setOnAction(event -> {
            try {
                //call delete
                String tVoucherNo
                        = voucherNo.getText().trim();
                // An empty label means the voucher was never saved, so the window just closes
                // without a server call.
                if (tVoucherNo.equals(null) || tVoucherNo.equals("")) {
                    //there is no voucher number. Close
                    Stage stage = (Stage) delete.getScene().getWindow();
                    stage.close();
                    return;
                }
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("voucherNo", tVoucherNo);
                final Gson g = new Gson();
                final String response2 = Config.loadDataFromPhp("masterdelete?type=interestvoucher", params, getUser());
                JsonResponses myResponse = g.fromJson(response2, JsonResponses.class
                );
                // On success the window closes before the message is set, so that message goes to
                // the pane of a closed window; on failure the window stays open with the server's
                // message.
                if (myResponse.isStatus()) {
                    //close the window
                    Stage stage = (Stage) delete.getScene().getWindow();
                    stage.close();
                }
                notificationPane.setText(myResponse.getMessage());
                notificationPane.setGraphic(myResponse.getIconFromStatus());
                notificationPane.show();

            } catch (NullPointerException t) {
                // Any NullPointerException in this handler shows a message and keeps the window open.
                notificationPane.setText("We encountered an error while deleting the interest voucher. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            } catch (Exception t) {
                notificationPane.setText("We encountered an error while deleting the interest voucher. Please try again later");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

        post.setOnAction(event -> {

            // A failed save has already shown its own message, so post then stops without a
            // further notice.
            if (save()) {
                //only if save is successful

                try {
                    //call post
                    String tVoucherNo
                            = voucherNo.getText().trim();
                    if (tVoucherNo.equals(null) || tVoucherNo.equals("")) {
                        //there is no voucher number. Close
                        Stage stage = (Stage) delete.getScene().getWindow();
                        // The window is found through the delete button, the same window the post
                        // button sits in.
                        stage.close();
                        return;
                    }
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("voucherNo", tVoucherNo);
                    final Gson g = new Gson();
                    // Posts by voucher number only; the month and year were just sent by save.
                    final String response2 = Config.loadDataFromPhp("masterpost?type=interestvoucher", params, getUser());
                    JsonResponses myResponse = g.fromJson(response2, JsonResponses.class
                    );
                    if (myResponse.isStatus()) {
                        //close the window
                        Stage stage = (Stage) delete.getScene().getWindow();
                        stage.close();
                    }
                    notificationPane.setText(myResponse.getMessage());
                    notificationPane.setGraphic(myResponse.getIconFromStatus());
                    notificationPane.show();

                } catch (NullPointerException t) {
                    notificationPane.setText("We encountered an error while posting the interest voucher. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                } catch (Exception t) {
                    notificationPane.setText("We encountered an error while posting the interest voucher. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }

        });

    }

    public boolean save() {

        //save changes to the db
        int tMonthCode = 0;
        int tYear = 0;
        boolean error = false;
        String message = "";

        try {
            // A null selection throws here and becomes the validation message; with both missing
            // the two messages join on a new line.
            tMonthCode = month.getValue().getCode();
        } catch (Exception y) {
            error = true;
            message = "Please select the month";
        }
        try {
            tYear = year.getValue().getYear();
        } catch (Exception y) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the year";
        }

        if (!error) {
            //save changes to the entries

            try {

                // Series 13 supplies new voucher numbers, but a number is drawn only when the
                // label is empty.
                String tVoucherNo = "";
                //generate our voucher no
                NumberSeries ns = new NumberSeries(13, getUser());
                boolean newVoucher = false;
                try {
                    tVoucherNo
                            = voucherNo.getText().trim();
                    // An empty label throws into the catch below, the only path that draws a new
                    // number and marks the voucher as new.
                    if (tVoucherNo.equals("") || tVoucherNo.equals(null)) {
                        throw new Exception();
                    }
                } catch (Exception t) {
                    tVoucherNo = ns.getNextNumber();
                    newVoucher = true;
                }

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("voucherNo", tVoucherNo);
                params.put("month", tMonthCode);
                params.put("year", tYear);

                // The same create call serves a new voucher and a re-save of an existing one,
                // keyed by voucherNo with the chosen month and year.
                final String response = Config.loadDataFromPhp("mastercreate?type=interestvoucher", params, getUser());
                System.out.println(response);
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class
                );
                // The server's message is shown whether the save succeeded or not.
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

                if (jr.isStatus()) {
                    //update the screen
                    if (newVoucher) {
                        //we generated a new voucher number. So set label, then update
                        createdOn.setText(jr.getOverLoad1());
                        // The new number appears only after success, and the series' last used
                        // number is updated right after, so a failed save leaves the label empty.
                        voucherNo.setText(tVoucherNo);
                        //now update
                        ns.updateLastUsed(tVoucherNo);
                    }
                    // Reloads the lines and total using the number now shown in the label.
                    loadLines();

                }
                // The server status is the result; the post handler relies on it.
                return jr.isStatus();

            } catch (Exception t) {

                notificationPane.setText("We encountered an error while processing your request. Please try again. ");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();

            }
        } else {
//                some validation error
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
        }

        // Reached after a validation error or an exception, so the caller sees false.
        return false;
    }

    public void loadLines() {
        String tVoucherNo
                = voucherNo.getText().trim();
        // Without a voucher number nothing is fetched, and the table and total keep what they
        // held.
        if (!tVoucherNo.equals("")) {
            ObservableList<InterestLine> allLines = new InterestLine().getAllLines(tVoucherNo, getUser());
            allEntries.setItems(allLines);
            // Example: lines with interest 120.5 and 79.5 give a total of 200, and a line whose
            // getInterest throws is left out of the sum.
            double total = 0;
            for (InterestLine line : allLines) {
                try {
                    total += line.getInterest();
                } catch (Exception p) {
                    //skip this line
                }
            }

            voucherTotal.setText(Config.formatNumber(total));

        }
    }

}
