/*
 * Shows and edits the loan fee settings and the list of loan disbursement modes. refresh fetches
 * every setting in one backend call, fills the text fields and table, and appends a blank row with
 * id 0 at the end of the table. Editing a mode cell or pressing save sends the change on a new
 * thread and comes back to the UI thread through Platform.runLater to show the reply. A successful
 * mode edit reloads everything through refresh, while a fee save does not.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.LoanDisbursementMethods;
import classes.LoanSetups;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

import org.controlsfx.control.NotificationPane;

public class LoanSetupController implements Initializable {

    private User user;

    @FXML
    private TableView<LoanDisbursementMethods> disbursementModes;
    @FXML
    private TableColumn disbursementMode;
    @FXML
    private TextField defaultPenalty;
    @FXML
    private TextField withdrawalCharge;
    @FXML
    private TextField balancingCharge;
    @FXML
    private TextField crb;
    @FXML    
    private TextField chequeCommission;

    @FXML
    private TextField loanForm;
    @FXML
    private TextField gracePeriod;
    @FXML
    AnchorPane paneRoot;

    @FXML
    private TextField insurance;
   
    @FXML
    private JFXButton saveChanges;
    @FXML
    NotificationPane notificationPane;
 
    
    
    
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Shows the generic failure text with a red ban icon; because it changes the pane, background
     * threads call it through Platform.runLater.
     */
    private void showRequestError() {
        notificationPane.setText("We encountered an error while processing your request. Please try again later");
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
        icon.setStyle("-fx-fill: #d32f2f;");
        icon.setSize("24.0");
        notificationPane.setGraphic(icon);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // refresh only queues its work with Platform.runLater, so the fetch runs after initialize
        // returns.
        refresh();
        
        // Wraps the settings content so messages appear over it.
        notificationPane.setContent(paneRoot);

        // Cells read the disbursementMethod property, and text field cells make the column
        // editable. A commit runs the handler below instead of writing the value into the row
        // object.
        disbursementMode.setCellValueFactory(new PropertyValueFactory<>("disbursementMethod"));
        disbursementMode.setCellFactory(TextFieldTableCell.forTableColumn());
        disbursementMode.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<LoanDisbursementMethods, String>>() {
            @Override
            public void handle(TableColumn.CellEditEvent<LoanDisbursementMethods, String> t) {
                // Finds the edited row by its table position; for the blank row appended by
                // refresh the id sent is 0.
                LoanDisbursementMethods pl = ((LoanDisbursementMethods) t.getTableView().getItems().get(
                        t.getTablePosition().getRow()));
                int id = pl.getId();
                String mode = t.getNewValue();

                try {
                    // The loading animation is read from the working directory, with backslashes
                    // turned into forward slashes so the path forms a valid file URI.
                    String path = System.getProperty("user.dir");
                    path = path.replace("\\", "/");

                    String fileLocation = path + "/loading.gif";

                    File file = new File(fileLocation);
                    Image image1 = new Image(file.toURI().toString());

                    try {
                        Image image = new Image(file.toURI().toString());
                        ImageView loader = new ImageView(image);
                        loader.setFitHeight(30);
                        loader.setFitWidth(30);
                        notificationPane.setGraphic(loader);
                        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
                        notificationPane.setText("Updating disbursement modes. Please wait...");
                        notificationPane.show();

                        // The request runs on its own thread and uses only the id and new text
                        // captured from the edit.
                        new Thread(() -> {
                            try {
                                Map<String, Object> params = new LinkedHashMap<>();
                                params.put("id", id);
                                params.put("mode", mode);
                                String response = Config.loadDataFromPhp("masterupdate?type=disbursementmodes", params, getUser());
                                Gson g = new Gson();
                                JsonResponses myResponse = g.fromJson(response, JsonResponses.class);
                                boolean status = myResponse.isStatus();
                                // Back on the UI thread, a success reloads the table and fields
                                // through refresh, which also puts the blank row back at the end;
                                // a failure only shows the message.
                                Platform.runLater(() -> {
                                if (status) {
                                    notificationPane.setText(myResponse.getMessage());
                                    notificationPane.setGraphic(Config.getCheckIcon());
                                    refresh();
                                } else {
                                    notificationPane.setText(myResponse.getMessage());
                                    notificationPane.setGraphic(Config.getTimesIcon());
                                }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                Platform.runLater(() -> showRequestError());
                            }
                        }).start();

                    } catch (Exception ex) {
                        //Something went wrong
                        ex.printStackTrace();
                        notificationPane.setText("We encountered an error while processing your request. Please try again later");
                        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
                        icon.setStyle("-fx-fill: #d32f2f;");
                        icon.setSize("24.0");
                        notificationPane.setGraphic(icon);
                    }
                } catch (Exception e) {
                    
                }
            }
        }
        );
        
        //click to save general changes
        saveChanges.setOnAction((event) -> {
            saveGeneralChanges();
        });
        

    }

    /**
     * Runs the whole fetch inside Platform.runLater, so the backend call and the control updates
     * happen on the UI thread. Any failure is only printed, and the fields keep their previous
     * contents.
     */
    public void refresh() {
        Platform.runLater(()-> {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                String response = Config.loadDataFromPhp("masterfetch?type=loansetups", params, getUser());
                Gson g = new Gson();
                LoanSetups ls = g.fromJson(response, LoanSetups.class);
                // The table gets a new list from each reply, so rows from an earlier refresh are
                // dropped. The blank row is added afterwards, and so it is always last.
                disbursementModes.setItems(FXCollections.observableArrayList(ls.getDisbursementMethods()));
                LoanDisbursementMethods mode = new LoanDisbursementMethods("");
                defaultPenalty.setText(ls.getDefaultPenalty() + "");
                withdrawalCharge.setText(ls.getWithdrawalCharge() + "");
                balancingCharge.setText(ls.getBalancingCharge() + "");
                gracePeriod.setText(ls.getGracePeriod()+"");
                crb.setText(ls.getCrb() + "");
                chequeCommission.setText(ls.getChequeCommission() + "");
                loanForm.setText(ls.getLoanForm() + "");
                // Insurance arrives as text and is shown unchanged, unlike the numeric settings
                // above it.
                String myFormula = ls.getInsurance();
                insurance.setText(myFormula);
                mode.setId(0);
                disbursementModes.getItems().add(mode);
            } catch (Exception y) {
                y.printStackTrace();
            }
        });
    }

    /**
     * Reads and trims every field on the UI thread before the background thread starts. The values
     * go to the backend as strings with no check that they are numbers, and the reply decides
     * success. The fields are not reloaded afterwards, so they keep what the user typed.
     */
    public void saveGeneralChanges() {
        String tDefaultPenalty = defaultPenalty.getText().trim();
        String tWithdrawalCharge = withdrawalCharge.getText().trim();
        String tBalancingCharge = balancingCharge.getText().trim();
        String tCrb = crb.getText().trim();
        String tChequeCommission = chequeCommission.getText().trim();
        String tLoanForm = loanForm.getText().trim();
        String tInsurance = insurance.getText().trim();
        String tGracePeriod = gracePeriod.getText().trim();

        try {
            String path = System.getProperty("user.dir");
            path = path.replace("\\", "/");

            String fileLocation = path + "/loading.gif";

            File file = new File(fileLocation);
            Image image1 = new Image(file.toURI().toString());

            try {
                Image image = new Image(file.toURI().toString());
                ImageView loader = new ImageView(image);
                loader.setFitHeight(30);
                loader.setFitWidth(30);
                notificationPane.setGraphic(loader);
                notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
                notificationPane.setText("Updating general fees. Please wait...");
                notificationPane.show();

                new Thread(() -> {
                    try {
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("defaultPenalty", tDefaultPenalty);
                        params.put("withdrawalCharge", tWithdrawalCharge);
                        params.put("balancingCharge", tBalancingCharge);
                        params.put("crb", tCrb);
                        params.put("chequeCommission", tChequeCommission);
                        params.put("loanForm", tLoanForm);
                        params.put("insurance", tInsurance);
                        // This key is all lowercase, unlike the gracePeriod field and the field
                        // names used for the other keys.
                        params.put("graceperiod", tGracePeriod);
                        Gson g = new Gson();
                        String response = Config.loadDataFromPhp("masterupdate?type=generalloanfees", params, getUser());
                        JsonResponses myResponse = g.fromJson(response, JsonResponses.class);
                        boolean status = myResponse.isStatus();
                        Platform.runLater(() -> {
                        if (status) {
                            notificationPane.setText(myResponse.getMessage());
                            notificationPane.setGraphic(Config.getCheckIcon());
                        } else {
                            notificationPane.setText(myResponse.getMessage());
                            notificationPane.setGraphic(Config.getTimesIcon());
                        }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Platform.runLater(() -> showRequestError());
                    }
                }).start();
            } catch (Exception t) {
                //Something went wrong
                t.printStackTrace();
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
                FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
                icon.setStyle("-fx-fill: #d32f2f;");
                icon.setSize("24.0");
                notificationPane.setGraphic(icon);
            }
        } catch (Exception e) {
            
        }
        
    }

}
