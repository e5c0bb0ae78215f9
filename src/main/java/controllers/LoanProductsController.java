/*
 * Lists loan products in a table and opens the single-product form for adding or editing,
 * reloading the list afterwards. initialize binds each column to a LoanProduct property by name
 * and wires the refresh, add, edit and delete buttons plus a double-click row handler. It also
 * starts the first load. Add and edit both load loanproduct.fxml into a new modal window, hand it
 * the user, and reload the table when that window hides. Delete posts the selected code and
 * reloads only on a successful reply. Every table load goes through loadLoanProducts, which queues
 * the fetch on the JavaFX thread.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.LoanProduct;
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
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.controlsfx.control.NotificationPane;

public class LoanProductsController implements Initializable {
        /**
         * Passed to every server call here and to each form this view opens. It is set through
         * setUser after this view is loaded.
         */
        private User user;
        @FXML NotificationPane notificationPane;
        @FXML private TableView<LoanProduct> allproducts;
        @FXML private TableColumn productCode;
        @FXML private TableColumn productName;
        @FXML private TableColumn minimumAmount;
        @FXML private TableColumn maximumAmount;
        @FXML private TableColumn minimumInstalments;
        @FXML private TableColumn maximumInstalments;
        @FXML private TableColumn interestRate;
        @FXML private TableColumn noOfLoansIssued;
        @FXML private JFXButton addProduct;
        @FXML private JFXButton editProduct;
        @FXML private JFXButton deleteProduct;
        @FXML private JFXButton refresh;

        public User getUser() {
                return user;
        }

        public void setUser(User user) {
                this.user = user;
        }

        public void initialize(URL location, ResourceBundle resources) {
                // The fetch is queued with Platform.runLater, so getUser() is read when the queued
                // task runs, not at this call.
                loadLoanProducts();
                refresh.setOnAction((e) -> {
                        loadLoanProducts();
                });
                notificationPane.setContent(allproducts);
                notificationPane.showFromTopProperty();
                notificationPane.setCloseButtonVisible(true);
                notificationPane.getStyleClass().add("dark");

                // PropertyValueFactory finds each value by property name through reflection on
                // LoanProduct. These strings must therefore match its getters or property methods,
                // such as "formatedMinimumAmount" as spelled; a name that matches nothing leaves
                // that column's cells empty.
                productCode.setCellValueFactory(new PropertyValueFactory<LoanProduct, String>("loanProductCode"));
                productName.setCellValueFactory(new PropertyValueFactory<LoanProduct, String>("loanProductName"));
                minimumAmount.setCellValueFactory(new PropertyValueFactory<LoanProduct, String>("formatedMinimumAmount"));
                maximumAmount.setCellValueFactory(new PropertyValueFactory<LoanProduct, String>("formatedMaximumAmount"));
                minimumInstalments.setCellValueFactory(new PropertyValueFactory<LoanProduct, String>("loanMinimumInstallments"));
                maximumInstalments.setCellValueFactory(new PropertyValueFactory<LoanProduct, String>("loanMaximumInstallments"));
                interestRate.setCellValueFactory(new PropertyValueFactory<LoanProduct, String>("loanInterestRate"));
                noOfLoansIssued.setCellValueFactory(new PropertyValueFactory<LoanProduct, String>("usedInLoans"));



                // Each click loads a fresh copy of the form and its controller. Only the user is
                // passed, so the form opens empty for a new product. show() returns at once,
                // unlike the showAndWait used when editing.
                addProduct.setOnAction((e) -> {
                        try {
                                FXMLLoader loader = new FXMLLoader();
                                AnchorPane itemPane = loader.load(this.getClass().getResource("/fxml/loanproduct.fxml").openStream());
                                LoanProductController controller = loader.getController();
                                controller.setUser(getUser());

                                Scene scene = new Scene(itemPane);
                                Stage stage = new Stage();
                                stage.setScene(scene);
                                stage.setResizable(false);
                                stage.initModality(Modality.APPLICATION_MODAL);
                                stage.setTitle("Add Loan Product");
                                stage.show();
                                //Listener for window closure
                                stage.setOnHiding(new EventHandler<WindowEvent>() {
                                        @Override
                                        public void handle(WindowEvent event) {
                                                // Reloads the table when the form window hides,
                                                // whether it was closed after a save or cancelled,
                                                // so any product created there appears.
                                                Platform.runLater(new Runnable() {
                                                        public void run() {
                                                                //Load loan products
                                                                loadLoanProducts();
                                                        }
                                                });
                                        }
                                });
                        } catch (Exception j) {
                                j.printStackTrace();
                        }
                });

                // Sends only the selected product's code to the delete endpoint. With no row
                // selected, getSelectedItem() returns null and the chained call throws
                // NullPointerException; the first catch swallows it, so the click does nothing.
                deleteProduct.setOnAction((e) -> {
                        try {
                                String loanProduct = allproducts.getSelectionModel().getSelectedItem().getLoanProductCode();
                                Map<String, Object> params = new LinkedHashMap<>();
                                params.put("loanProductCode", loanProduct);
                                String response = Config.loadDataFromPhp("masterdelete?type=loanproduct", params, getUser());
                                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                                notificationPane.setText(jr.getMessage());
                                notificationPane.setGraphic(jr.getIconFromStatus());
                                notificationPane.show();
                                // The table reloads only on a successful status. Otherwise the
                                // reply's message is shown and the rows stay as they are.
                                if(jr.isStatus()) {
                                        loadLoanProducts();
                                }
                        } catch (NullPointerException h) {

                        } catch(Exception y) {
                                notificationPane.setText("We encountered an error while deleting the loan product. Please try again later.");
                                notificationPane.setGraphic(Config.getBanIcon());
                                notificationPane.show();
                        }

                });

                // Every row gets a click handler. A double-click on a row holding a product opens
                // the editor for the current selection, which the first click of the pair has
                // already set to that row.
                allproducts.setRowFactory(tv -> {
                        TableRow<LoanProduct> row = new TableRow<>();

                        row.setOnMouseClicked((MouseEvent event) -> {
                                if (event.getClickCount() == 2 && (! row.isEmpty())) {
                                        LoanProduct rowData = row.getItem();
                                        LoanProduct product = allproducts.getSelectionModel().getSelectedItem();
                                        if(!product.equals(null)) {
                                                editLoanProduct(product);
                                        }

                                }
                        });
                        return row ;
                });

                // Opens the editor for the selected row. A product whose code is empty is skipped
                // without any message.
                editProduct.setOnAction((e) -> {
                        try {
                                LoanProduct selectedProduct = allproducts.getSelectionModel().getSelectedItem();
                                //No selection ends in the NullPointerException catch
                                if(!selectedProduct.equals(null) && !selectedProduct.getLoanProductCode().equals("")) {
                                        editLoanProduct(selectedProduct);
                                }
                        } catch(NullPointerException h) {

                        } catch (Exception f) {
                                notificationPane.setText("We encountered an error while processing our request. Please try again later.");
                                notificationPane.setGraphic(Config.getBanIcon());
                                notificationPane.show();
                        }
                });

        }

        /**
         * Replaces the table's items with a new list on each call instead of updating the old
         * list, so any selection is not kept across a reload.
         */
        public void loadLoanProducts() {
                Platform.runLater(() -> {
                        allproducts.setItems(new LoanProduct().getAllLoanProducts(getUser()));
                });
        }

        /**
         * Opens the form filled from the given product. setLoanProduct is called only after
         * load(), so the form's injected fields already exist. showAndWait blocks this handler
         * until the window closes, and the hiding handler then reloads the table.
         */
        public void editLoanProduct(LoanProduct product) {
                try {
                        FXMLLoader loader = new FXMLLoader();
                        AnchorPane itemPane = loader.load(this.getClass().getResource("/fxml/loanproduct.fxml").openStream());
                        // The scene is given a fixed 781 by 409 size, and the window below is made
                        // non-resizable to match.
                        Scene editMember = new Scene(itemPane, 781 , 409);
                        final Stage stage = new Stage();
                        //Escape key clicked
                        editMember.setOnKeyPressed(new EventHandler<KeyEvent>()
                        {
                                @Override
                                public void handle(KeyEvent t) {
                                        KeyCode key = t.getCode();
                                        // Escape closes the window, which also fires the hiding
                                        // handler and so the reload.
                                        if (key == KeyCode.ESCAPE) {
                                                stage.close();
                                        }
                                }
                        });
                        stage.setScene(editMember);
                        LoanProductController controller = loader.getController();
                        controller.setUser(getUser());
                        controller.setLoanProduct(product);
                        stage.setTitle("Edit Loan Product");
                        stage.setResizable(false);
                        try {
                                stage.initModality(Modality.APPLICATION_MODAL);
                        }catch (Exception ig){}
                        // Adds a listener to the stage, so that the action is executed when the stage is hiding
                        stage.setOnHiding(new EventHandler<WindowEvent>() {
                                @Override public void handle(WindowEvent event) {
                                        Platform.runLater(new Runnable() {
                                                public void run() {
                                                        loadLoanProducts();
                                                }
                                        });
                                }
                        });
                        stage.showAndWait();
                } catch(Exception p) {
                        p.printStackTrace();
                        notificationPane.setText("An error occurred while loading your edit loan product screen. Please contact support");
                        notificationPane.setGraphic(Config.getBanIcon());
                        notificationPane.show();
                }
        }
}
