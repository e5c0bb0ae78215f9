/*
 * Shows the standard member fees in an editable table and sends each edited amount to the server,
 * changing the row only when the server accepts it. The fee's code chooses which setting is
 * updated. The server's answer, or any error, is shown in the notification pane wrapped around the
 * screen.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.StandardFees;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.util.converter.DoubleStringConverter;

import org.controlsfx.control.NotificationPane;

/**
 * FXML Controller class
 *
 * 
 */
public class MemberSetupController implements Initializable {
    private User user;
    
    /**
     * Screen content that the notification pane wraps.
     */
    @FXML AnchorPane holder;
    @FXML NotificationPane notificationPane;
    
    @FXML private Label inactiveLabel;
    @FXML private JFXButton editGeneral;
    
    @FXML private TableView<StandardFees> memberFees;
    @FXML private TableColumn feeDescription;
    @FXML private TableColumn feeAmount;
    
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add("dark");
        notificationPane.setCloseButtonVisible(true);
        
        // Put off with Platform.runLater, so the fee list is fetched after initialize returns,
        // using whatever user has been set by then.
        Platform.runLater(() -> {
            //fill in the values of the membersetups
            memberFees.setItems(new StandardFees().getAllStandardFees(getUser()));
        });
        
        feeDescription.setCellValueFactory(new PropertyValueFactory<StandardFees, String>("name"));
        feeAmount.setCellValueFactory(new PropertyValueFactory<StandardFees, Double>("amount"));
        
        // Text cells parse the typed amount as a double before the commit handler below receives
        // it.
        feeAmount.setCellFactory(TextFieldTableCell.<StandardFees, Double>forTableColumn(new DoubleStringConverter()));
        
        // Replaces the default commit, which would write the value straight into the row; here the
        // row changes only after the server confirms.
        feeAmount.setOnEditCommit(
            new EventHandler<TableColumn.CellEditEvent<StandardFees, Double>>() {
                @Override
                public void handle(TableColumn.CellEditEvent<StandardFees, Double> t) {
                    StandardFees pl = (StandardFees) t.getTableView().getItems().get(t.getTablePosition().getRow());
                    double amount = (Double) t.getNewValue();
                    
                    // Code 2 updates the daily fee, 3 the monthly fee and 4 the savings withdrawal
                    // charge; code 1 and any other code fall back to the joining fee. For example,
                    // editing the code 3 row to 500 sends amount 500 to
                    // masterupdate?type=membersetupmonthlyfee.
                    String url = "membersetupjoiningfee";
                    
                    if(pl.getCode()==1){
                        //joining fees is the default
                    }else if(pl.getCode()==2){
                        //daily membership fees
                        url = "membersetupdailyfee";
                    }else if(pl.getCode()==3){
                        //monthly membership fees
                        url = "membersetupmonthlyfee";
                    }else if(pl.getCode()==4){
                        //savings withdrawal charge
                        url = "savingswithdrawalcharge";
                    }
                    
                    try{
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("amount", amount);

                        String response = Config.loadDataFromPhp("masterupdate?type="+url, params, getUser());
                        Gson g = new Gson();
                        JsonResponses jr = g.fromJson(response, JsonResponses.class);
                        
                        // On success the row takes the new amount; on refusal the table is redrawn
                        // from the unchanged row, so the cell shows the previous amount again.
                        if(jr.isStatus()){
                            //commit changes to the tablecell
                            pl.setAmount(amount);
                        }else{
                            //redraw the cell from the model so it shows the previous amount
                            t.getTableView().refresh();
                        }
                        
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }catch(Exception e){
                        notificationPane.setText("We encountered an error while processing your request. Please try again later");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                        // Redraws from the unchanged row so the cell drops the typed value and
                        // shows the old amount.
                        t.getTableView().refresh();
                        e.printStackTrace();
                    }
                }
            }
        );
    }    
    
    public void loadMemberSetups(){
        
    }
    
}
