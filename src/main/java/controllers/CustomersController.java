/*
 * Runs the customer list screen. initialize binds the table columns to Customer properties, wires
 * every button, and calls getData. getData fetches customers on a background thread and swaps them
 * into the table and into toSearch. Typing in the search box filters toSearch into a new list
 * shown in the table, while clearing it, pressing clear or pressing refresh reloads from the
 * server. Add and edit open modal windows whose controllers receive the current user, and hiding
 * either window triggers getData again. The user must be set through setUser so that fetches,
 * deletes and reports carry it.
 */
package controllers;

import classes.Config;
import classes.Customer;
import classes.JsonResponses;
import classes.User;

import com.jfoenix.controls.JFXButton;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

public class CustomersController implements Initializable {
    private User user;
    /**
     * Unfiltered source for the search box. It is kept as a list separate from the table's items,
     * and getData replaces it on each reload.
     */
    ObservableList<Customer> toSearch = FXCollections.observableArrayList();
    @FXML
    private JFXButton addCustomer, allCustomersReport, customersWithBalances;
    @FXML
    NotificationPane notificationPane;
    @FXML
    StackPane stackPane;

    @FXML
    private JFXButton editCustomer;

    @FXML
    private MaskerPane masker;

    @FXML
    TextField search;

    @FXML
    private JFXButton deleteCustomer,clearFilter,refresh,customerStatement;

    @FXML
    private TableView<Customer> allCustomers;

    @FXML
    private TableColumn customerNo, customerName,customerId, customerPhone, customerEmail, customerBalance;
    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param nuser the user to set
     */
    public void setUser(User nuser) {
        user = nuser;
    }
    
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Each factory reads the named property getter on Customer. The balance column reads
        // balanceString rather than the balance value itself.
        customerNo.setCellValueFactory(new PropertyValueFactory<Customer, String>("customerNumber"));
        customerName.setCellValueFactory(new PropertyValueFactory<Customer, String>("customerName"));
        customerId.setCellValueFactory(new PropertyValueFactory<Customer, String>("customerId"));
        customerPhone.setCellValueFactory(new PropertyValueFactory<Customer, String>("customerPhone"));
        customerEmail.setCellValueFactory(new PropertyValueFactory<Customer, String>("customerEmail"));
        customerBalance.setCellValueFactory(new PropertyValueFactory<Customer, String>("balanceString"));
        getData();

        // Empties the search box first, which fires the text listener and reloads once, then
        // reloads again here.
        clearFilter.setOnAction(event -> {
            search.setText("");
            getData();
        });

        // Filters on every edit of the text. An empty value reloads from the server instead of
        // restoring the list from toSearch.
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.equals("")) {
                try {
                    getData();
                } catch (Exception e) {

                }
            } else {
                // The query is trimmed, lowercased and matched as a substring of any field, so
                // typing "jo" keeps a customer named "John". The two balance strings are compared
                // without lowercasing.
                String searchString = search.getText().trim().toLowerCase();
                ObservableList<Customer> afterSearch = FXCollections.observableArrayList();
                String tNumber, tName, tId, tPhone, tEmail, tBalance, mBalance;
                for (Customer current : toSearch) {
                    tNumber = current.getCustomerNumber().trim().toLowerCase();
                    tName = current.getCustomerName().trim().toLowerCase();
                    tId = current.getCustomerId().trim().toLowerCase();
                    tPhone = current.getCustomerPhone().trim().toLowerCase();
                    tEmail = current.getCustomerEmail().trim().toLowerCase();
                    // Concatenating with an empty string turns the balance value into text, so a
                    // digit run such as "50" can match it.
                    tBalance = current.getBalance() + "";
                    mBalance = current.getBalanceString();
                    if (tNumber.contains(searchString)
                            || tName.contains(searchString)
                            || tId.contains(searchString)
                            || tPhone.contains(searchString)
                            || tEmail.contains(searchString)
                            || tBalance.contains(searchString)
                            || mBalance.contains(searchString)) {
                        afterSearch.add(current);
                    }
                }

                // Clearing the shown items leaves toSearch intact, so the next keystroke filters
                // the full set again rather than the previous result.
                allCustomers.getItems().clear();
                allCustomers.setItems(afterSearch);
            }
        });

        addCustomer.setOnAction(event -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane = loader.load(this.getClass().getResource("/fxml/addCustomer.fxml").openStream());
                AddCustomerController controller = (AddCustomerController) loader.getController();
                controller.setUser(getUser());
                Scene scene = new Scene(itemPane);
                final Stage stage = new Stage();
                stage.setScene(scene);
                stage.setResizable(false);
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("Add Customer");
                // Reloads once the dialog is hidden so a newly added customer shows up. runLater
                // queues the reload behind the current hide event.
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                getData();
                            }
                        });
                    }
                });

                // Escape closes the dialog, which also fires the hiding handler and so reloads the
                // table.
                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }
                    }
                });
                stage.show();
            } catch (Exception j) {
                j.printStackTrace();
            }
        });

        refresh.setOnAction(event -> {
            getData();
        });

        allCustomers.setRowFactory(tv -> {
            TableRow<Customer> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // A double-click on a non-empty row opens the editor for the selected customer.
                // The first click of the pair has already selected the clicked row.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    Customer rowData = (Customer) row.getItem();
                    Customer customer = allCustomers.getSelectionModel().getSelectedItem();
                    if (!customer.equals(null)) {
                        editCustomer(customer);
                    }
                }
            });
            return row;
        });

        editCustomer.setOnAction(event -> {
            try {
                Customer selectedCustomer = allCustomers.getSelectionModel().getSelectedItem();
                // Customers with an empty number are not opened. With nothing selected the call
                // throws NullPointerException, which the catch ignores.
                if (!selectedCustomer.equals(null) && !selectedCustomer.getCustomerNumber().equals("")) {
                    editCustomer(selectedCustomer);
                }
            } catch (NullPointerException e) {

            }
        });

        deleteCustomer.setOnAction(event -> {
            try {
                // With no selection the chained call throws, and the catch leaves the screen
                // unchanged. A successful delete reloads the list, and the server's message and
                // status icon are shown either way.
                String customerNo = allCustomers.getSelectionModel().getSelectedItem().getCustomerNumber();
                JsonResponses jr = new Customer().deleteCustomer(customerNo, getUser());
                if (jr.isStatus()) {
                    getData();
                }
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

            } catch (Exception e) {

            }
        });

        // The notification pane takes the stack pane as its content so messages appear over the
        // customer view. It is given the dark style and a close button.
        notificationPane.setContent(stackPane);
        notificationPane.showFromTopProperty();
        notificationPane.getStyleClass().add(NotificationPane.STYLE_CLASS_DARK);
        notificationPane.setCloseButtonVisible(true);

        // Both reports are requested through Customer with the current user, and nothing on this
        // screen changes.
        allCustomersReport.setOnAction(event -> {
            new Customer().getAllCustomersReport(getUser());
        });

        customersWithBalances.setOnAction(event -> {
            new Customer().getCustomersWithBalanceReport(getUser());
        });
        
        customerStatement.setOnAction(event -> {
            try {
                // The customer details go in reportVariables and only the customer number in
                // dataVariables. Both maps go to Config.getReport together with the title, the
                // masterfetch path and the compiled template name. A missing selection throws
                // NullPointerException, which is ignored, while any other failure shows an error
                // notice.
                Customer customer = allCustomers.getSelectionModel().getSelectedItem();
                Map<String, Object> reportVariables = new LinkedHashMap<>();
                reportVariables.put("customerName", customer.getCustomerName());
                reportVariables.put("customerPhone", customer.getCustomerPhone());
                reportVariables.put("customerEmail", customer.getCustomerEmail());
                reportVariables.put("saccoName", Config.saccoName);

                Map<String, Object> dataVariables = new LinkedHashMap<>();
                dataVariables.put("customerNo",customer.getCustomerNumber());
                new Config().getReport("Customer Statement", "masterfetch?type=customerentries", dataVariables, "customerstatement.jasper", reportVariables, getUser());
            } catch (NullPointerException  s) {

            }catch (Exception t) {
                notificationPane.setText("We encountered an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }
        });

    }

    /**
     * Reloads the table and toSearch from the server on a background thread, with the masker
     * shown around the fetch. The table is updated on the FX application thread.
     */
    public void getData() {
        Platform.runLater(() -> {
            masker.setVisible(true);
            // Read on the FX thread, so the first load from initialize uses the user set after it.
            User currentUser = getUser();
            new Thread(() -> {
                // Two separate calls give the table and toSearch distinct lists, so filtering can
                // clear the table without emptying the search source.
                ObservableList<Customer> customers = new Customer().getAllCustomers(currentUser);
                ObservableList<Customer> searchList = new Customer().getAllCustomers(currentUser);
                Platform.runLater(() -> {
                    allCustomers.setItems(customers);
                    toSearch = searchList;
                    masker.setVisible(false);
                });
            }).start();
        });
    }

    /**
     * Opens the edit window modally and blocks in showAndWait until it closes. The hiding handler
     * then queues a reload so that edits appear in the table. Any load failure prints the stack
     * trace and shows an error alert.
     */
    public void editCustomer(Customer customer) {
        try {
            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane = loader.load(this.getClass().getResource("/fxml/editCustomer.fxml").openStream());
            final Scene editCustomer = new Scene(itemPane, 981.0, 561.0);
            final Stage stage = new Stage();

            editCustomer.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        stage.close();
                    }
                }
            });
            stage.setScene(editCustomer);
            // The controller exists only after load. It gets the user first, then the customer to
            // show.
            EditCustomerController controller = (EditCustomerController)loader.getController();
            controller.setUser(getUser());
            controller.setCustomer(customer);
            stage.setTitle("Edit Customer");
            stage.setResizable(false);
            // A failure from initModality is ignored so the window still opens.
            try {
                stage.initModality(Modality.APPLICATION_MODAL);
            } catch (Exception e) {

            }
            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            getData();
                        }
                    });
                }
            });
            stage.showAndWait();

        } catch (Exception p) {
            p.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit customer screen. Please contact support");
            alert.showAndWait();
        }
    }

}
