/*
 * Shows four dashboard totals: employees, leave, loans and advances. initialize does nothing.
 * setUser stores the user and starts loadDashboardData, which fetches DashboardData on a
 * background thread. Each total is then formatted and written into its label on the FX thread
 * while a masker covers the view. The FXML fields must already be injected before setUser is
 * called.
 */
package controllers;

import classes.Config;
import classes.DashboardData;
import classes.User;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.controlsfx.control.MaskerPane;

public class DashboardController implements Initializable {
    
    private User user;
    @FXML
    private VBox root;
    @FXML
    private JFXButton totalEmployees;
    
    @FXML
    private Label totalEmployeesLabel;
    
    @FXML
    private JFXButton totalLeave;
    
    @FXML
    private Label totalLeaveLabel;
    
    @FXML
    private JFXButton loansTotal;
    
    @FXML
    private Label totalLoanLabel;
    
    @FXML
    private JFXButton advancesTotal;
    
    @FXML
    private Label totalAdvancesLabel;

    @FXML
    private MaskerPane maskerPane;
    
    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }
    
    /**
     * @param userx the user to set
     */
    public void setUser(User userx) {
        this.user = userx;
        loadDashboardData(userx);
    }
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
    }
    
    /**
     * Uses the user passed in rather than the field, so the caller decides whose totals load.
     */
    public void loadDashboardData(User user) {
        
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {
                // The three runnables run on the FX thread in the order posted: masker shown,
                // labels filled, masker hidden. The data fetch runs here, on the background
                // thread, between the first two.
                Platform.runLater(() -> {
                    maskerPane.setVisible(true);
                });
                DashboardData data = new DashboardData().getDashboardData(user);
                Platform.runLater(()-> {
                    // Each label has its own try, so one failing total leaves the others filled.
                    try {
                        totalEmployeesLabel.setText(Config.formatNumber(data.getTotalEmployees()));
                    } catch (Exception e) {
                        
                    }
                    try {
                        totalLeaveLabel.setText(Config.formatNumber(data.getTotalLeave()));
                    } catch (Exception e) {
                        
                    }
                    try {
                        totalLoanLabel.setText(Config.formatNumber(data.getTotalLoans()));
                    } catch (Exception e) {
                        
                    }
                    try {
                        totalAdvancesLabel.setText(Config.formatNumber(data.getTotalAdvances()));
                    }catch (Exception e) {
                        
                    }
                });
                Platform.runLater(() -> {
                    maskerPane.setVisible(false);
                });
                return null;
            }
        };
        
        // Daemon threads do not keep the application running after its windows close.
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        
        
        Thread thread1 = new Thread(task1);
        thread1.setDaemon(true);
        thread1.start();
        
        
        
    }
    
}
