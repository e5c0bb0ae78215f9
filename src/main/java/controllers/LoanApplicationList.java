/*
 * Lists loan applications fetched with an "issued" value of 0, lets the user filter them while
 * typing, and opens a shared modal window for adding or editing one. loadItems fills both the
 * table and the loansToSearch snapshot on the FX thread. The search listener filters that snapshot
 * locally, and clearing the text reloads from the server. Add, edit and double-click all reuse one
 * static Stage whose hiding handler reloads the list, so the table refreshes whenever the form
 * closes. Delete sends the selected loan number and shows the server's message in the notification
 * bar.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.JsonResponses;
import classes.Loan;
import classes.LoanDisbursementMethods;
import classes.LoanProduct;
import classes.Member;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.net.URL;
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
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;

public class LoanApplicationList implements Initializable {

    private User user;
    /**
     * Holds the last loaded applications for the search filter to read from. loadItems replaces it
     * on each refresh, so a filter never narrows a list that is already filtered.
     */
    ObservableList<Loan> loansToSearch = FXCollections.observableArrayList();

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Static, so every instance of this controller and both the add and edit paths share one
     * window. initialize replaces it with a new Stage each time this view is loaded.
     */
    public static Stage stage;
    @FXML
    JFXButton allApplications;

    @FXML
    NotificationPane notificationPane;

    @FXML
    void onEnter(ActionEvent event) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initialize(URL location, ResourceBundle resources) {

        // The notification bar wraps the table so messages appear over it, and its close button
        // lets the user dismiss them.
        notificationPane.setContent(allApplicationTable);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");

        stage = new Stage();

        // set up the columns
        applicationNo.setCellValueFactory(new PropertyValueFactory<Loan, String>("loanNumber"));
        // Each factory reads the named property through the matching getter on Loan, so renaming a
        // getter leaves that column blank rather than failing.
        applicantName.setCellValueFactory(new PropertyValueFactory<Loan, Member>("member"));
        applicantPhoneNo.setCellValueFactory(new PropertyValueFactory<Loan, String>("phoneNumber"));
        applicationLoanProduct.setCellValueFactory(new PropertyValueFactory<Loan, LoanProduct>("loanProduct"));
        applicationAmount.setCellValueFactory(new PropertyValueFactory<Loan, String>("loanAmountString"));
        applicationDisbursementMethode
                .setCellValueFactory(new PropertyValueFactory<Loan, LoanDisbursementMethods>("loanDisbursementMode"));
        applicationPayingBank.setCellValueFactory(new PropertyValueFactory<Loan, Bank>("payingBank"));
        applicationDate.setCellValueFactory(new PropertyValueFactory<Loan, String>("ApplicationDate"));

        refresh.setOnAction(event -> {
            loadItems();
        });

        clearFilter.setOnAction(event -> {
            searchBar.setText("");
            loadItems();
        });

        // An empty text reloads from the server. Any other text filters the local snapshot without
        // a server call.
        searchBar.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals("")) {
                try {
                    loadItems();
                } catch (Exception e) {
                }
            } else {
                // Only the search text is trimmed and lowercased. Loan number and member name are
                // lowercased before the match, but the amount and balance strings are compared as
                // they are. For example, " JO " becomes "jo" and matches a member named John,
                // while "500" matches any loan whose amount, as a string, contains 500, such as
                // 5000.
                String searchString = searchBar.getText().trim().toLowerCase();
                ObservableList<Loan> allLoans = FXCollections.observableArrayList();

                for (Loan currentLoan : loansToSearch) {
                    String loanAmount = currentLoan.getLoanAmount() + "";
                    String loanBalanceAmount = currentLoan.getLoanBalance() + "";
                    if (currentLoan.getLoanNumber().toLowerCase().contains(searchString)
                            || currentLoan.getMember().getFullName().toLowerCase().contains(searchString)
                            || currentLoan.getLoanAmountString().contains(searchString)
                            || loanAmount.contains(searchString) || loanBalanceAmount.contains(searchString)
                            || currentLoan.getLoanBalanceString().contains(searchString)) {
                        allLoans.add(currentLoan);
                    } else {
                        continue;
                    }
                }
                // Puts the matches in the table and leaves loansToSearch unchanged, so each
                // keystroke filters the full loaded set again.
                allApplicationTable.getItems().clear();
                allApplicationTable.setItems(allLoans);
            }

        });

        // Prints the application list as a report. Its data filter "issued" = 0 is the same one
        // loadItems uses, so the report covers the same applications as the table.
        allApplications.setOnAction(event -> {
            Map<String, Object> dataVariables = new LinkedHashMap<>();
            dataVariables.put("issued", 0);
            Map<String, Object> reportVariables = new LinkedHashMap<>();
            reportVariables.put("saccoName", Config.saccoName);

            new Config().getReport("Loan Applications List", "masterfetch?type=loans", dataVariables,
                    "loanapplications.jasper", reportVariables, getUser());

        });
        // With no row selected, the exception is swallowed and no form opens.
        editApplication.setOnAction(event -> {
            try {
                Loan loan = allApplicationTable.getSelectionModel().getSelectedItem();
                if (!loan.equals(null)) {
                    editLoan(loan);
                }
            } catch (Exception e1) {
            }
        });

        // A double click on a row opens the edit form for that row, and empty rows below the data
        // are skipped.
        allApplicationTable.setRowFactory(tv -> {
            TableRow<Loan> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    Loan rowData = row.getItem();
                    editLoan(rowData);
                }
            });
            return row;
        });

        // Runs after the handlers are wired. The fetch itself is deferred through runLater.
        loadItems();

        deleteLoan.setOnAction(event -> {

            try {
                // With no row selected this throws NullPointerException, which the first catch
                // swallows without showing any message.
                String tLoanNo = allApplicationTable.getSelectionModel().getSelectedItem().getLoanNumber();

                Map<String, Object> params = new LinkedHashMap<String, Object>();
                params.put("loanNo", tLoanNo);

                String response = Config.loadDataFromPhp("masterdelete?type=loanApplication", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                // Gson returns null for an empty body. That case goes to the general catch, which
                // shows the generic error.
                if (jr == null) {
                    throw new IllegalStateException("Empty or unreadable response");
                }

                // The list reloads only when the server reports success, but its message is shown
                // in both cases.
                if (jr.isStatus()) {
                    loadItems();
                }

                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

            } catch (NullPointerException e1) {

            } catch (Exception r) {

                notificationPane.setText("We encountered an error while processing your request. ");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }

        });

        addApplication.setOnAction(event -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                // A fresh form is loaded each time, so no input carries over from an earlier open.
                AnchorPane itemPane = loader.load(getClass().getResource("/fxml/loanapplication.fxml").openStream());

                LoanApplication controller = (LoanApplication) loader.getController();
                controller.setUser(getUser());

                Scene addItemScene = new Scene(itemPane);
                // Closing first lets the shared stage take the new scene. Closing a stage that is
                // not showing has no effect.
                try {
                    stage.close();
                } catch (Exception e) {

                }

                stage.setScene(addItemScene);
                stage.setResizable(false);
                // initModality throws IllegalStateException once a stage has been shown. After the
                // first open this call fails and is ignored, and the stage keeps the modality it
                // was given the first time.
                try {
                    stage.initModality(Modality.APPLICATION_MODAL);
                } catch (Exception e) {

                }

                stage.setTitle("New Loan Application");
                stage.show();

                // Reloads the list once the form closes, deferred with runLater so the reload runs
                // after the hide has finished.
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable() {
                            public void run() {
                                loadItems();
                            }
                        });
                    }
                });
            } catch (Exception j) {
                j.printStackTrace();
            }

        });
    }

    /**
     * Fetches applications with "issued" = 0 on the FX thread, through two separate requests: one
     * for the table and one for the search snapshot.
     */
    public void loadItems() {
        Platform.runLater(() -> {

            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("issued", 0);
            allApplicationTable.setItems(new Loan().getAllLoans(params, getUser()));
            loansToSearch = new Loan().getAllLoans(params, getUser());
        });

    }

    /**
     * Opens the shared stage with the form filled from the given loan and blocks until the stage
     * closes. Because of showAndWait, getQualifyingAmount runs only after the window has closed,
     * and by then the hiding handler has already queued a reload. Any failure while loading the
     * form shows an error dialog.
     */
    public void editLoan(Loan loan) {

        try {

            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane = loader.load(getClass().getResource("/fxml/loanapplication.fxml").openStream());

            LoanApplication controller = (LoanApplication) loader.getController();
            controller.setUser(getUser());
            controller.setLoan(loan);

            Scene addItemScene = new Scene(itemPane);
            try {
                stage.close();
            } catch (Exception e) {

            }
            stage.setScene(addItemScene);
            stage.setTitle("Edit loan application");
            stage.setResizable(false);
            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            } catch (Exception e) {

            }

            stage.setOnHiding(new EventHandler<WindowEvent>() {
                public void handle(WindowEvent event) {
                    Platform.runLater(new Runnable() {
                        public void run() {
                            loadItems();
                        }
                    });
                }
            });
            stage.showAndWait();
            controller.getQualifyingAmount();
        } catch (Exception p) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText(
                    "An error occurred while loading your edit loans application screen. Please contact support");

            p.printStackTrace();

            alert.showAndWait();
        }
    }

    @FXML
    private JFXButton addApplication;

    @FXML
    private JFXButton editApplication;

    @FXML
    private JFXButton deleteLoan;

    @FXML
    private JFXButton refresh;

    @FXML
    private TableView<Loan> allApplicationTable;

    @FXML
    private TableColumn applicationNo;

    @FXML
    private TableColumn applicantName;

    @FXML
    private TableColumn applicantPhoneNo;

    @FXML
    private TableColumn applicationLoanProduct;

    @FXML
    private TableColumn applicationAmount;

    @FXML
    private TableColumn applicationDisbursementMethode;

    @FXML
    private TableColumn applicationPayingBank;

    @FXML
    private TableColumn applicationDate;

    @FXML
    private TextField searchBar;

    @FXML
    private JFXButton clearFilter;
}
