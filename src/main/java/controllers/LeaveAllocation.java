/*
 * JavaFX controller that lists each employee's leave balance and adds leave days to one employee.
 * initialize defers its setup with Platform.runLater. The deferred block reads getUser(), so
 * setUser must be called before it runs. It fills the employee picker, binds the three columns to
 * LeaveBalance properties, ties the holder's size to the outer VBox and loads the table. addDay
 * checks the picker and day count, sends them to the server's leave-balance create endpoint and
 * reloads the table on success. refreshData fetches balances on a worker thread and applies them
 * on the FX thread, with the masker pane shown meanwhile.
 */
package controllers;

import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.LeaveBalance;
import classes.User;

import com.google.gson.Gson;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class LeaveAllocation implements Initializable {
    /**
     * Session passed to every server call and employee fetch; it stays null until setUser is
     * called.
     */
    private User user;
    @FXML
    private TableColumn employeeNo;
    @FXML
    private TableColumn employeeName;
    @FXML
    private TableColumn leaveBalances;
    @FXML
    private MaskerPane maskerPane;
    @FXML
    private VBox vbLeaveAllocation;
    @FXML
    private VBox vbHolder;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private Button btnRefresh;
    @FXML
    private ComboBox<Employee> cbEmployee;
    @FXML
    private TextField tfNoOfDays;
    @FXML
    private Button btnAddDay;
    @FXML
    private TableView<LeaveBalance> tvLeaveBalance;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        Platform.runLater(() -> {
            cbEmployee.setItems(new Employee().getAllEmployees(getUser()));
            employeeNo.setCellValueFactory(new PropertyValueFactory<>("employeeNo"));
            employeeName.setCellValueFactory(new PropertyValueFactory<>("employee"));
            leaveBalances.setCellValueFactory(new PropertyValueFactory<>("balance"));

            // The pane returned by Config replaces the injected one, so later messages from addDay
            // go through the returned instance.
            notificationPane = new Config().setUpNotificationPane(notificationPane, vbHolder);
            Config.setInputTypeNum(new TextField[] { tfNoOfDays });

            // The holder follows the outer VBox at 91% of its width and 89% of its height; for
            // example, a 1000 by 600 box gives 910 by 534.
            vbHolder.prefWidthProperty().bind(vbLeaveAllocation.widthProperty().multiply(.91));
            vbHolder.prefHeightProperty().bind(vbLeaveAllocation.heightProperty().multiply(.89));
            tvLeaveBalance.prefWidthProperty().bind(vbHolder.widthProperty());
            refreshData(getUser());
        });
    }

    /**
     * Both checks run before anything is reported, so their messages add up, with a newline only
     * once one is present. For example, no employee and "0" days give "Select a valid
     * employee\nEnter valid no of days".
     */
    @FXML
    void addDay(ActionEvent event) {
        Employee employee = null;
        String noOfDays = "";
        String errorMessage = "";
        boolean error = false;

        try {
            employee = cbEmployee.getValue();
            if (employee == null) throw new Exception();
        } catch (Exception e) {
            error = true;
            errorMessage += "Select a valid employee";
        }

        try {
            noOfDays = tfNoOfDays.getText().trim();
            if (noOfDays.equals("")) throw new Exception();
            // Non-numeric or out-of-int-range text makes parseInt throw, which lands in the same
            // catch as an empty or non-positive value. The parsed number is only checked; the
            // trimmed string is what gets sent.
            int days = Integer.parseInt(noOfDays);
            if (days <= 0) throw new Exception();
        } catch (Exception e) {
            error = true;
            errorMessage += errorMessage.equals("") ? "Enter valid no of days" : "\nEnter valid no of days";
        }

        if (error) {
            notificationPane.setText(errorMessage);
            notificationPane.show();
        } else {
            HashMap<String, Object> params = new LinkedHashMap<>();
            params.put("employee", employee.getEmployeeNumber());
            params.put("noOfDays", noOfDays);
            // This runs on the FX thread. The server's message is shown whatever its status, and
            // the table is reloaded only when the status is true; that reload also empties the day
            // field.
            String response = Config.loadDataFromPhp("mastercreate?type=leavebalance", params, getUser());
            System.out.println(response);
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            notificationPane.setText(jr.getMessage());
            notificationPane.show();

            if (jr.isStatus()) {
                refreshData(getUser());
            }
        }
    }

    @FXML
    void refresh(ActionEvent event) {
        refreshData(getUser());
    }

    /**
     * Shows the masker pane at once, then does the fetch and JSON parsing on a new thread. The
     * table, day field and masker are touched only inside Platform.runLater, back on the FX
     * thread. The user is passed in rather than read from the field inside the worker.
     */
    private void refreshData(User user) {
        maskerPane.setVisible(true);
        new Thread(() -> {
            String response = Config.loadDataFromPhp("masterfetch?type=leavebalances", new LinkedHashMap<>(), user);
            LeaveBalance[] myBalance = new Gson().fromJson(response, LeaveBalance[].class);
            Platform.runLater(() -> {
                tvLeaveBalance.setItems(FXCollections.observableArrayList(myBalance));
                tfNoOfDays.setText("");
                maskerPane.setVisible(false);
            });
        }).start();
    }
}
