/*
 * A reusable JavaFX pick-list dialog. setType takes a record kind by name, ignoring case, and
 * queues the matching table columns on the FX thread. It then fetches every record of that kind
 * for the current user, stores them as JSON text with a matching Gson element type, and calls
 * loadItems. loadItems parses that JSON into the table and into myEntries, and the search listener
 * filters myEntries by substring. A double-click on a row or the OK button stores the chosen row
 * as JSON in object and closes the window. setUser must be called before setType, and initialize
 * must already have run.
 */
package controllers;

import classes.Account;
import classes.Bank;
import classes.Customer;
import classes.Employee;
import classes.FixedAssets;
import classes.Investment;
import classes.Loan;
import classes.Member;
import classes.User;
import classes.Vehicle;
import classes.Vendor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import org.controlsfx.control.MaskerPane;

public class AccountSelectionController implements Initializable {

    /**
     * Read through getUser by every fetch in setType, so it has to be set before setType is
     * called.
     */
    private User user;
    /**
     * The full, unfiltered set of rows that the search listener filters against. It starts as an
     * empty list, so a search before loading yields nothing. loadItems replaces it with its own
     * parse of dataList, so its elements are separate instances from the ones first placed in the
     * table.
     */
    List<Object> myEntries = FXCollections.observableArrayList();
    /**
     * JSON of the row the user confirmed. It stays at its previous value (null at first) when the
     * window is cancelled or closed without a choice.
     */
    private String object;
    /**
     * JSON array text of the fetched records. setType writes it and loadItems parses it back into
     * objects of listType.
     */
    private String dataList;
    /**
     * Element type Gson uses to rebuild rows. It must name the class whose properties the current
     * columns read, such as ArrayList<Bank> for the bank columns.
     */
    Type listType;
    /**
     * Kind name exactly as the caller passed it. Besides choosing the branch in setType, it is
     * inserted verbatim into the no-selection alert text.
     */
    private String type;
    @FXML
    private JFXTextField search;
    @FXML
    private TableView<Object> allEntries;
    @FXML
    private MaskerPane masker;
    @FXML
    private JFXButton ok;
    @FXML
    private JFXButton cancel;
    @FXML
    private JFXButton clear;

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * @return the dataList
     */
    public String getDataList() {
        return dataList;
    }

    /**
     * @return the listType
     */
    public Type getListType() {
        return listType;
    }

    /**
     * @param listType the listType to set
     */
    public void setListType(Type listType) {
        this.listType = listType;
    }

    /**
     * @param dataList the dataList to set
     */
    public void setDataList(String dataList) {
        this.dataList = dataList;
    }

    /**
     * @return the object
     */
    public String getObject() {
        return object;
    }

    /**
     * @param object the object to set
     */
    public void setObject(String object) {
        this.object = object;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        // Stored first so the OK alert can show the kind even if no branch below matches.
        this.type = type;
        String myType = type;
        // Matching ignores case, so "Bank" and "BANK" both take this branch; a null type throws
        // here. An unmatched name adds no columns and leaves listType and dataList unchanged, yet
        // loadItems still runs on whatever they hold.
        if (myType.equalsIgnoreCase("bank")) {
            // Column building is queued to the FX thread, so setType itself can be called from
            // another thread. The columns are appended, not replaced, so a second call to setType
            // adds a second set beside the first.
            Platform.runLater(() -> {
                TableColumn myColumn = new TableColumn("Bank Name");
                // PropertyValueFactory reads the named property from each row object by
                // reflection, so "bankName" must match an accessor on Bank. If no accessor is
                // found, the cell stays blank.
                myColumn.setCellValueFactory(new PropertyValueFactory("bankName"));
                // Widths are bound as fractions of the table width, so they track resizing. For a
                // 1000 px table this column gets 350 px, and the four bank columns together take
                // 0.35 + 3 × 0.2 = 0.95 of the width.
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.35));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Bank Branch");
                column2.setCellValueFactory(new PropertyValueFactory("bankBranch"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Account Number");
                column3.setCellValueFactory(new PropertyValueFactory("bankAccount"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Account Balance");
                column4.setCellValueFactory(new PropertyValueFactory("balanceString"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column4);
            });
            // The anonymous TypeToken subclass keeps the generic argument at runtime. This lets
            // Gson build Bank objects, which the bank columns need in order to find their
            // properties.
            setListType(new TypeToken<ArrayList<Bank>>() {
            }.getType());
            // The fetch runs synchronously on the calling thread, possibly before the queued
            // columns exist. The list is turned into JSON here and parsed back in loadItems.
            setDataList(new Gson().toJson(Bank.getAllBanks(getUser())));
        } else if (myType.equalsIgnoreCase("customer")) {
            Platform.runLater(() -> {
                TableColumn myColumn = new TableColumn("Customer No");
                myColumn.setCellValueFactory(new PropertyValueFactory("customerNumber"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Customer Name");
                column2.setCellValueFactory(new PropertyValueFactory("customerName"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.35));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Id/Reg No");
                column3.setCellValueFactory(new PropertyValueFactory("customerId"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Customer Balance");
                column4.setCellValueFactory(new PropertyValueFactory("balanceString"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column4);
            });
            setListType(new TypeToken<ArrayList<Customer>>() {
            }.getType());
            // Same pattern as the bank branch, except the records come from an instance method on
            // a freshly built Customer.
            setDataList(new Gson().toJson(new Customer().getAllCustomers(getUser())));
        } else if (myType.equalsIgnoreCase("vendor")) {
            Platform.runLater(() -> {
                TableColumn myColumn = new TableColumn("Vendor No");
                myColumn.setCellValueFactory(new PropertyValueFactory("vendorNumber"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Vendor Name");
                column2.setCellValueFactory(new PropertyValueFactory("vendorName"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.35));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Id/Reg No");
                column3.setCellValueFactory(new PropertyValueFactory("vendorId"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Vendor Balance");
                column4.setCellValueFactory(new PropertyValueFactory("balanceString"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column4);
            });
            setListType(new TypeToken<ArrayList<Vendor>>() {
            }.getType());
            setDataList(new Gson().toJson(new Vendor().getAllVendors(getUser())));
        } else if (myType.equalsIgnoreCase("member")) {
            // Members get seven narrower columns: 0.1 + 0.3 + 0.1 + 0.15 + 3 × 0.1 = 0.95 of the
            // table width.
            Platform.runLater(() -> {
                TableColumn myColumn = new TableColumn("Member No");
                myColumn.setCellValueFactory(new PropertyValueFactory("memberNumber"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Member Name");
                column2.setCellValueFactory(new PropertyValueFactory("fullName"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.3));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Id No");
                column3.setCellValueFactory(new PropertyValueFactory("idNumber"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Phone Number");
                column4.setCellValueFactory(new PropertyValueFactory("PhoneNumber"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Share Capital");
                column5.setCellValueFactory(new PropertyValueFactory("shareCapitalString"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(column5);
                TableColumn column6 = new TableColumn("Deposits");
                column6.setCellValueFactory(new PropertyValueFactory("contributionsString"));
                column6.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(column6);
                TableColumn column7 = new TableColumn("Savings");
                column7.setCellValueFactory(new PropertyValueFactory("savingsString"));
                column7.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(column7);
            });
            setListType(new TypeToken<ArrayList<Member>>() {
            }.getType());
            // The element type is set before the data so that loadItems, queued afterwards, finds
            // both ready together.
            setDataList(new Gson().toJson(new Member().getAllMembers(getUser())));
        } else if (myType.equalsIgnoreCase("vehicle")) {
            Platform.runLater(() -> {
                TableColumn myColumn = new TableColumn("Vehicle Reg. No");
                myColumn.setCellValueFactory(new PropertyValueFactory("regNo"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Make");
                column2.setCellValueFactory(new PropertyValueFactory("make"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Model");
                column3.setCellValueFactory(new PropertyValueFactory("model"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Owner");
                column4.setCellValueFactory(new PropertyValueFactory("owner"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.35));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Service Fee Arrears");
                column5.setCellValueFactory(new PropertyValueFactory("serviceArrearsString"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column5);
            });
            setListType(new TypeToken<ArrayList<Vehicle>>() {
            }.getType());
            // Vehicle rows carry their own balance-like field, serviceArrearsString, rather than a
            // balanceString like bank, customer and vendor rows.
            setDataList(new Gson().toJson(new Vehicle().getAllVehicles(getUser())));
        } else if (myType.equalsIgnoreCase("glaccount")) {
            Platform.runLater(() -> {
                TableColumn myColumn = new TableColumn("Account Number");
                myColumn.setCellValueFactory(new PropertyValueFactory("accountNumber"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Account Name");
                column2.setCellValueFactory(new PropertyValueFactory("accountName"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.35));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Balance");
                column3.setCellValueFactory(new PropertyValueFactory("accountBalanceString"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("No. of GL Entries");
                column4.setCellValueFactory(new PropertyValueFactory("noOfTransactionString"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Last Transaction Date");
                column5.setCellValueFactory(new PropertyValueFactory("lastTransactionDate"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column5);
            });
            setListType(new TypeToken<ArrayList<Account>>() {
            }.getType());
            // Ledger accounts come from a static method, like banks, rather than from an instance
            // of the record class.
            setDataList(new Gson().toJson(Account.getAccounts(getUser())));
        } else if (myType.equalsIgnoreCase("loan")) {
            Platform.runLater(() -> {
                TableColumn myColumn = new TableColumn("Loan No");
                myColumn.setCellValueFactory(new PropertyValueFactory("loanNumber"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Member Name");
                column2.setCellValueFactory(new PropertyValueFactory("member"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Loan Product");
                column3.setCellValueFactory(new PropertyValueFactory("loanProduct"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Principal Amount");
                column4.setCellValueFactory(new PropertyValueFactory("loanAmountString"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Loan Balance");
                column5.setCellValueFactory(new PropertyValueFactory("loanBalanceString"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column5);
                TableColumn column6 = new TableColumn("Issued On");
                column6.setCellValueFactory(new PropertyValueFactory("issuedOn"));
                column6.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column6);
            });
            // The filter map passes issued = 1 to getAllLoans; how that key narrows the result is
            // decided inside that method.
            Map<String, Object> params = new LinkedHashMap();
            params.put("issued", 1);
            setListType(new TypeToken<ArrayList<Loan>>() {
            }.getType());
            // The params map is passed along with the user, unlike most other kinds, which take
            // only the user.
            setDataList(new Gson().toJson(new Loan().getAllLoans(params, getUser())));
        } else if (myType.equalsIgnoreCase("investment")) {
            Platform.runLater(() -> {
                TableColumn myColumn = new TableColumn("Investment No");
                myColumn.setCellValueFactory(new PropertyValueFactory("investmentNo"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Investment Name");
                column2.setCellValueFactory(new PropertyValueFactory("investmentName"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Investment Description");
                column3.setCellValueFactory(new PropertyValueFactory("description"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Start Date");
                column4.setCellValueFactory(new PropertyValueFactory("startDate"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Value");
                column5.setCellValueFactory(new PropertyValueFactory("valueString"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column5);
            });
            setListType(new TypeToken<ArrayList<Investment>>() {
            }.getType());
            // Investment column fractions total 0.15 + 0.2 + 0.2 + 0.15 + 0.15 = 0.85 of the table
            // width.
            setDataList(new Gson().toJson(new Investment().getAllInvestments(getUser())));
        } else if (myType.equalsIgnoreCase("fixedasset")) {
            Platform.runLater(() -> {
                TableColumn myColumn = new TableColumn("No");
                myColumn.setCellValueFactory(new PropertyValueFactory("assetNo"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Serial No");
                column2.setCellValueFactory(new PropertyValueFactory("assetSerial"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Date Acquired");
                column3.setCellValueFactory(new PropertyValueFactory("dateAcquired"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Book Value");
                column4.setCellValueFactory(new PropertyValueFactory("bookValueString"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Location");
                column5.setCellValueFactory(new PropertyValueFactory("location"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column5);
                TableColumn column6 = new TableColumn("Assigned To");
                column6.setCellValueFactory(new PropertyValueFactory("assignedTo"));
                column6.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column6);
            });
            setListType(new TypeToken<ArrayList<FixedAssets>>() {
            }.getType());
            // Note the record class is FixedAssets while the kind name is "fixedasset".
            setDataList(new Gson().toJson(new FixedAssets().getAllAssets(getUser())));
        } else if (myType.equalsIgnoreCase("employee")) {
            Platform.runLater(() -> {
                TableColumn myColumn = new TableColumn("Employee No");
                myColumn.setCellValueFactory(new PropertyValueFactory("employeeNumber"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Employee Name");
                column2.setCellValueFactory(new PropertyValueFactory("fullName"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.25));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Phone No");
                column3.setCellValueFactory(new PropertyValueFactory("phoneNumber"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Email");
                column4.setCellValueFactory(new PropertyValueFactory("email"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Job Title");
                column5.setCellValueFactory(new PropertyValueFactory("jobTitle"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column5);
                TableColumn column6 = new TableColumn("Assigned To");
                column6.setCellValueFactory(new PropertyValueFactory("assignedTo"));
                column6.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column6);
            });
            setListType(new TypeToken<ArrayList<Employee>>() {
            }.getType());
            // A LinkedHashMap keeps insertion order, so getAllEmployees receives the keys as
            // exited, then caretaker.
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("exited", 0);
            // The employee and caretaker branches build identical columns and differ only here:
            // caretaker = 0 in this branch, 1 in the next. Both pass exited = 0.
            params.put("caretaker", 0);
            setDataList(new Gson().toJson(new Employee().getAllEmployees(params, getUser())));
        } else if (myType.equalsIgnoreCase("caretaker")) {
            Platform.runLater(() -> {
                TableColumn myColumn = new TableColumn("Employee No");
                myColumn.setCellValueFactory(new PropertyValueFactory("employeeNumber"));
                myColumn.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.1));
                allEntries.getColumns().add(myColumn);
                TableColumn column2 = new TableColumn("Employee Name");
                column2.setCellValueFactory(new PropertyValueFactory("fullName"));
                column2.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.25));
                allEntries.getColumns().add(column2);
                TableColumn column3 = new TableColumn("Phone No");
                column3.setCellValueFactory(new PropertyValueFactory("phoneNumber"));
                column3.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column3);
                TableColumn column4 = new TableColumn("Email");
                column4.setCellValueFactory(new PropertyValueFactory("email"));
                column4.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column4);
                TableColumn column5 = new TableColumn("Job Title");
                column5.setCellValueFactory(new PropertyValueFactory("jobTitle"));
                column5.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.2));
                allEntries.getColumns().add(column5);
                TableColumn column6 = new TableColumn("Assigned To");
                column6.setCellValueFactory(new PropertyValueFactory("assignedTo"));
                column6.prefWidthProperty().bind(allEntries.widthProperty().multiply(0.15));
                allEntries.getColumns().add(column6);
            });
            setListType(new TypeToken<ArrayList<Employee>>() {
            }.getType());
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("exited", 0);
            params.put("caretaker", 1);
            setDataList(new Gson().toJson(new Employee().getAllEmployees(params, getUser())));
        }

        // Runs for every type, matched or not. Its work is queued after the column runnable above,
        // and runLater executes in submission order, so the columns are in place before the items
        // arrive.
        loadItems();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Hidden until loadItems shows it during parsing.
        masker.setVisible(false);
        // Setting the text to "" fires the search listener. Every string contains "", so the full
        // myEntries list comes back.
        clear.setOnAction(event -> search.setText(""));
        // Each row gets its own click handler, so the handler can reach that row's item directly.
        allEntries.setRowFactory(tv -> {
            TableRow<Object> row = new TableRow<>();
            row.setOnMouseClicked(mouseEvent -> {
                // Empty rows fill the space below the data, so the emptiness check stops a
                // double-click there from closing the dialog with a null choice.
                if (mouseEvent.getClickCount() == 2 && (!row.isEmpty())) {
                    Object rowData = row.getItem();
                    // Stores the choice the same way the OK button does, so double-clicking and OK
                    // give the caller the same result.
                    setObject(new Gson().toJson(rowData));
                    Stage stage = (Stage) allEntries.getScene().getWindow();
                    stage.close();
                }
            });
            return row;
        });
        // Matching runs against each row's whole JSON, lowercased, not just the visible columns.
        // Field names therefore match too: typing "name" keeps every bank row, because each row's
        // JSON contains the key "bankName". Fields without a column are also searchable.
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            ObservableList<Object> afterSearch = FXCollections.observableArrayList();
            // Lowercasing both the query and each row makes the match ignore case.
            String searchString = newValue.toLowerCase();
            // Filters the full myEntries list rather than the current table items. That is why
            // deleting characters widens the result again.
            for (int i = 0; i < myEntries.size(); i++) {
                try {
                    Gson g = new Gson();
                    String current = g.toJson(myEntries.get(i));
                    current = current.toLowerCase();
                    // A plain substring test with no trimming or tokenising. Searching "12"
                    // matches any row with 12 anywhere in its JSON, in an id, an amount or a date.
                    if (current.contains(searchString)) {
                        afterSearch.add(myEntries.get(i));
                    }
                } catch (Exception ex) {
                }
            }
            // Empties the table's previous item list before swapping in the new one. Each search
            // builds a fresh list, so this never touches myEntries.
            allEntries.getItems().removeAll(allEntries.getItems());
            allEntries.setItems(afterSearch);
        });
        // Closes without touching object, so the caller sees object unchanged after a cancel.
        cancel.setOnAction((event) -> {
            try {
                Stage stage = (Stage) cancel.getScene().getWindow();
                stage.close();
            } catch (Exception ex) {
            }
        });

        ok.setOnAction((event) -> {
            try {
                // requireNonNull turns "nothing selected" into a NullPointerException, which the
                // catch below turns into the alert instead of closing.
                Object choice = Objects.requireNonNull(allEntries.getSelectionModel().getSelectedItem());
                try {
                    // A serialization failure is printed, and the window still closes with object
                    // left as it was.
                    setObject(new Gson().toJson(choice));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Stage stage = (Stage) ok.getScene().getWindow();
                stage.close();
            } catch (NullPointerException npe) {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                // getType is inserted as passed, so a type of "glaccount" gives the title "Please
                // select a glaccount".
                alert.setTitle("Please select a " + getType());
                alert.setContentText("Please select a " + getType() + " to confirm your selection");
                alert.showAndWait();
            } catch (Exception ex) {
            }
        });
    }

    /**
     * Parses dataList twice: once for the table and once for myEntries. The two lists therefore
     * hold distinct objects with equal contents, and the search shows the myEntries copies.
     */
    public void loadItems() {
        // Runs on the FX thread because it touches the table and the masker, and so that it runs
        // after the column runnable that setType queued earlier.
        Platform.runLater(() -> {
            masker.setVisible(true);
            try {
                String response = getDataList();
                // fromJson uses listType, so each element becomes the record class matching the
                // columns; a stale listType from an earlier kind would yield the wrong class.
                List<Object> yourClassList = new Gson().fromJson(response, getListType());
                // Wraps the parsed list in a new observable list rather than sharing it with
                // myEntries.
                allEntries.setItems(FXCollections.observableArrayList(yourClassList));
                // Replaces myEntries outright, discarding any earlier list, so a later search
                // filters only the newly loaded rows.
                myEntries = new Gson().fromJson(response, getListType());
            } catch (NullPointerException e) {

            } catch (Exception t) {
                t.printStackTrace();
            }
            // Reached on success and after either catch, so the masker never stays visible after a
            // failed load.
            masker.setVisible(false);
        });
    }
}
