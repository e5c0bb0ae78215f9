/*
 * Edits one balance sheet definition: its name, five inclusion checkboxes, and which banks,
 * customer and vendor posting groups, investments and fixed assets count toward it. `initialize`
 * binds the table columns, then defers filling each table with every candidate row until after
 * FXML loading returns. `setSheet` copies the stored header into the form and ticks the rows whose
 * codes the server lists for this sheet. `save` posts the form and the ticked rows back. The
 * generate button saves first and opens the filter window only when that save succeeds.
 */
package controllers;

import classes.BalanceSheet;
import classes.BalanceSheet.BalanceSheetBanks;
import classes.BalanceSheet.BalanceSheetFixedAsset;
import classes.BalanceSheet.BalanceSheetInvestment;
import classes.BalanceSheet.BalanceSheetPostingGroup;
import classes.Config;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;

import sollevia.BSFilter;

import java.net.URL;
import java.util.Arrays;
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
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;

public class BalanceSheetController implements Initializable {

    /**
     * Passed to every server call and to the filter window; the deferred table load in
     * `initialize` reads it when it runs, so it must be set before then.
     */
    private User user;
    /**
     * Only `setSheet` assigns this; `save` reads the code label, name field and tables rather than
     * this object.
     */
    private BalanceSheet sheet;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public BalanceSheet getSheet() {
        return sheet;
    }

    /**
     * Expects the tables to already hold their rows, because it only ticks rows that are present.
     * Each of the five fetches sits in its own try block, so one failure shows its message and the
     * remaining lists still load.
     */
    public void setSheet(BalanceSheet sheet) {
        this.sheet = sheet;
        // Concatenating with an empty string turns the numeric code into label text, which `save`
        // parses back. A label that does not parse makes `save` treat the sheet as new.
        bsCode.setText(sheet.getCode() + "");
        bsName.setText(sheet.getName());
        includeLoans.setSelected(sheet.isIncludeLoans());
        includeDeposits.setSelected(sheet.isIncludeDeposits());
        includeInterestOnMemberDeposits.setSelected(sheet.isIncludeInterestOnMemberDeposits());
        includeShareCapital.setSelected(sheet.isIncludeShareCapital());
        includeReserves.setSelected(sheet.isIncludeReserves());
        // One parameter map holding only the sheet code is shared by all five fetch requests.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("bsCode", sheet.getCode());
        //load includes
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=bsreceivables", params, getUser());
            Gson g = new Gson();
            // The server answer is read as a JSON array of strings. For example, ["3","7"] ticks
            // the rows whose code text is "3" or "7"; a row with code 5 is kept but not ticked.
            String[] tReceivables = g.fromJson(response, String[].class);
            // The rebuilt list holds the same row objects in the same order. Only
            // `setInclude(true)` is ever called, so a flag already set on a row is never cleared
            // here.
            ObservableList<BalanceSheetPostingGroup> mReceivables = customerPostingGroups.getItems();
            ObservableList<BalanceSheetPostingGroup> selectedReceivables = FXCollections.observableArrayList();
            for (BalanceSheetPostingGroup group : mReceivables) {
                // The numeric group code becomes text so it can be compared with the server's
                // strings; code 12 becomes "12".
                String code = group.getGroup().getCode() + "";
                if (Arrays.stream(tReceivables).anyMatch(code::equals)) {
                    group.setInclude(true);
                    selectedReceivables.add(group);
                } else {
                    selectedReceivables.add(group);
                }
            }
            customerPostingGroups.setItems(selectedReceivables);
        } catch (Exception i) {
            // If parsing or matching fails partway, some rows may already be ticked. The message
            // asks the user to reopen before saving, because a save would send that partial set.
            notificationPane.setText("We encountered an error while loading the included receivables. Please reopen the balance sheet before saving");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }

        try {
            String response = Config.loadDataFromPhp("masterfetch?type=bspayables", params, getUser());
            Gson g = new Gson();
            String[] tPayables = g.fromJson(response, String[].class);
            // Vendor groups follow the same steps as customer groups, only against the payables
            // list.
            ObservableList<BalanceSheetPostingGroup> mPayables = allVendorPostingGroups.getItems();
            ObservableList<BalanceSheetPostingGroup> selectedPayables = FXCollections.observableArrayList();
            for (BalanceSheetPostingGroup group : mPayables) {
                String code = group.getGroup().getCode() + "";
                if (Arrays.stream(tPayables).anyMatch(code::equals)) {
                    group.setInclude(true);
                    selectedPayables.add(group);
                } else {
                    selectedPayables.add(group);
                }
            }
            allVendorPostingGroups.setItems(selectedPayables);
        } catch (Exception i) {
            notificationPane.setText("We encountered an error while loading the included payables. Please reopen the balance sheet before saving");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }

        try {
            String response = Config.loadDataFromPhp("masterfetch?type=bsbanks", params, getUser());
            Gson g = new Gson();
            String[] tBanks = g.fromJson(response, String[].class);
            // Banks are matched on the bank code turned into text, the same way as posting groups.
            ObservableList<BalanceSheetBanks> mBank = allBanks.getItems();
            ObservableList<BalanceSheetBanks> selectedBanks = FXCollections.observableArrayList();
            for (BalanceSheetBanks bank : mBank) {
                String code = bank.getBank().getCode() + "";
                if (Arrays.stream(tBanks).anyMatch(code::equals)) {
                    bank.setInclude(true);
                    selectedBanks.add(bank);
                } else {
                    selectedBanks.add(bank);
                }
            }
            allBanks.setItems(selectedBanks);
        } catch (Exception i) {
            notificationPane.setText("We encountered an error while loading the included banks. Please reopen the balance sheet before saving");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }

        try {
            String response = Config.loadDataFromPhp("masterfetch?type=bsinvestments", params, getUser());
            Gson g = new Gson();
            String[] tInvestments = g.fromJson(response, String[].class);
            ObservableList<BalanceSheetInvestment> mInvestment = allInvestments.getItems();
            ObservableList<BalanceSheetInvestment> selectedInvestments = FXCollections.observableArrayList();
            for (BalanceSheetInvestment investment : mInvestment) {
                // Investments and fixed assets are matched on their own string identifiers, with
                // no conversion. A null identifier throws when `code::equals` is bound, and the
                // catch shows the error message.
                String code = investment.getInvestment().getInvestmentNo();
                if (Arrays.stream(tInvestments).anyMatch(code::equals)) {
                    investment.setInclude(true);
                    selectedInvestments.add(investment);
                } else {
                    selectedInvestments.add(investment);
                }
            }
            allInvestments.setItems(selectedInvestments);
        } catch (Exception i) {
            notificationPane.setText("We encountered an error while loading the included investments. Please reopen the balance sheet before saving");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }

        try {
            String response = Config.loadDataFromPhp("masterfetch?type=bspropertyequipment", params, getUser());
            Gson g = new Gson();
            String[] tProperty = g.fromJson(response, String[].class);
            ObservableList<BalanceSheetFixedAsset> mAssets = allPropertyEquipment.getItems();
            ObservableList<BalanceSheetFixedAsset> selectedAssets = FXCollections.observableArrayList();
            for (BalanceSheetFixedAsset asset : mAssets) {
                String code = asset.getFixedAsset().getAssetNo();
                if (Arrays.stream(tProperty).anyMatch(code::equals)) {
                    asset.setInclude(true);
                    selectedAssets.add(asset);
                } else {
                    selectedAssets.add(asset);
                }
            }
            allPropertyEquipment.setItems(selectedAssets);
        } catch (Exception i) {
            notificationPane.setText("We encountered an error while loading the included property and equipment. Please reopen the balance sheet before saving");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
    }

    @FXML
    private Label bsCode;
    @FXML
    private TextField bsName;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private TabPane tabpane;
    @FXML
    private TableView<BalanceSheetBanks> allBanks;
    /**
     * These columns are raw types; their cell values come from the property names set in
     * `initialize`.
     */
    @FXML
    private TableColumn bankName;
    @FXML
    private TableColumn includeBank;
    @FXML
    private TableView<BalanceSheetPostingGroup> customerPostingGroups;
    @FXML
    private TableColumn customerPostingGroup;
    @FXML
    private TableColumn includeCustomerPostingGroup;
    @FXML
    private CheckBox includeLoans;
    @FXML
    private TableView<BalanceSheetInvestment> allInvestments;
    @FXML
    private TableColumn investment;
    @FXML
    private TableColumn includeInvestment;
    @FXML
    private TableView<BalanceSheetFixedAsset> allPropertyEquipment;
    @FXML
    private TableColumn propertyEquipment;
    @FXML
    private TableColumn includeProperty;
    @FXML
    private CheckBox includeDeposits;
    @FXML
    private TableView<BalanceSheetPostingGroup> allVendorPostingGroups;
    @FXML
    private TableColumn vendorPostingGroup;
    @FXML
    private TableColumn includeVendorPostingGroup;
    @FXML
    private CheckBox includeInterestOnMemberDeposits;
    @FXML
    private CheckBox includeShareCapital;
    @FXML
    private CheckBox includeReserves;
    @FXML
    private Button delete;
    @FXML
    private Button save;
    @FXML
    private Button generate;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The injected pane is replaced with the one `Config` builds around the tab pane, before
        // any handler can call `show` on it.
        notificationPane = new Config().setUpNotificationPane(notificationPane, tabpane);
        // This instance exists only as the outer object needed to create the inner row helper
        // classes through `bs.new`.
        BalanceSheet bs = new BalanceSheet();

        bankName.setCellValueFactory(new PropertyValueFactory<>("bank"));
        // All five include columns read a property named `checkInclude` from their row type, while
        // the name columns read the wrapped object.
        includeBank.setCellValueFactory(new PropertyValueFactory<>("checkInclude"));

        vendorPostingGroup.setCellValueFactory(new PropertyValueFactory<>("group"));
        includeVendorPostingGroup.setCellValueFactory(new PropertyValueFactory<>("checkInclude"));

        customerPostingGroup.setCellValueFactory(new PropertyValueFactory<>("group"));
        includeCustomerPostingGroup.setCellValueFactory(new PropertyValueFactory<>("checkInclude"));

        propertyEquipment.setCellValueFactory(new PropertyValueFactory<>("fixedAsset"));
        includeProperty.setCellValueFactory(new PropertyValueFactory<>("checkInclude"));

        investment.setCellValueFactory(new PropertyValueFactory<>("investment"));
        includeInvestment.setCellValueFactory(new PropertyValueFactory<>("checkInclude"));

        // Deferring the load lets whoever opened this view call `setUser` after loading the FXML
        // but before these requests run. The arguments 1 and 2 select the posting groups for the
        // customer table and the vendor table respectively.
        Platform.runLater(() -> {
            
            allBanks.setItems(bs.new BalanceSheetBanks().getAllBanks(getUser()));
            customerPostingGroups.setItems(bs.new BalanceSheetPostingGroup().getPostingGroups(1, getUser()));
            allVendorPostingGroups.setItems(bs.new BalanceSheetPostingGroup().getPostingGroups(2, getUser()));
            allPropertyEquipment.setItems(bs.new BalanceSheetFixedAsset().getAllFixedAssets(getUser()));
            allInvestments.setItems(bs.new BalanceSheetInvestment().getAllInvestments(getUser()));
        });
        // The plain save button ignores the result; `save` already reports the outcome in the
        // notification pane.
        save.setOnAction(e -> {
            save();
        });
        generate.setOnAction(e -> {
            // The filter window opens only after a successful save. For a new sheet, that save has
            // written the server's code into the label, so the parse below has a number to read.
            if (save()) {
                try {
                    FXMLLoader loader = new FXMLLoader();
                    loader.setLocation(getClass().getResource("/filtersfxml/bsfilter.fxml"));
                    AnchorPane itemPane = loader.load();
                    Scene editMember = new Scene(itemPane);
                    Stage stage = new Stage();
                    // Pressing Escape anywhere in the filter scene closes its window.
                    editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                        @Override
                        public void handle(KeyEvent t) {
                            KeyCode key = t.getCode();
                            if (key == KeyCode.ESCAPE) {
                                stage.close();
                            }
                        }
                    });
                    stage.setScene(editMember);
                    BSFilter controller = loader.getController();
                    controller.setUser(getUser());
                    // The filter receives a fresh object carrying only the code and name, taken
                    // from the form and not from the `sheet` field.
                    BalanceSheet balanceSheet = new BalanceSheet();
                    balanceSheet.setCode(Integer.parseInt(bsCode.getText().trim()));
                    balanceSheet.setName(bsName.getText().trim());
                    controller.setBalanceSheet(balanceSheet);
                    stage.setTitle("Balance Sheet Filter");
                    stage.setResizable(false);
                    stage.show();
                } catch (Exception ex) {
                    notificationPane.setText("We encountered an error while opening the balance sheet filter. Please try again");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
        });
    }

    /**
     * Returns true only when validation passes, the request completes and the server reports
     * success.
     */
    public boolean save() {
        boolean newStatement = false;
        boolean error = false;
        String message = "";
        int tBsCode = 0;
        String tBsName = "";
        try {
            // An empty or non-numeric label, as on a sheet that has never been saved, sends code 0
            // and marks the save as a creation.
            tBsCode = Integer.parseInt(bsCode.getText().trim());
        } catch (Exception u) {
            tBsCode = 0;
            newStatement = true;
        }
        try {
            tBsName = bsName.getText().trim();
            // A name made only of spaces trims to empty and is rejected here, and no request is
            // sent.
            if (tBsName.length() == 0) {
                throw new Exception();
            }
        } catch (Exception t) {
            tBsName = "";
            error = true;
            message = "Please enter the balance sheet name";
        }

        if (!error) {
            try {
                Gson gson = new Gson();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("bsCode", tBsCode);
                params.put("bsName", tBsName);
                // Each checkbox is sent as 1 when ticked and 0 when not.
                params.put("includeLoans", this.includeLoans.isSelected() ? 1 : 0);
                params.put("includeDeposits", this.includeDeposits.isSelected() ? 1 : 0);
                params.put("includeInterestOnMemberDeposits", this.includeInterestOnMemberDeposits.isSelected() ? 1 : 0);
                params.put("includeShareCapital", this.includeShareCapital.isSelected() ? 1 : 0);
                params.put("includeReserves", this.includeReserves.isSelected() ? 1 : 0);
                // `filtered` keeps only rows whose include flag is set. Gson turns that view into
                // a JSON array string, which travels as a single parameter value.
                params.put("banks", gson.toJson(this.allBanks.getItems().filtered(BalanceSheetBanks::isInclude)));
                params.put("customerPostingGroups", gson.toJson(this.customerPostingGroups.getItems().filtered(BalanceSheetPostingGroup::isInclude)));
                params.put("investments", gson.toJson(this.allInvestments.getItems().filtered(BalanceSheetInvestment::isInclude)));
                params.put("propertyEquipment", gson.toJson(this.allPropertyEquipment.getItems().filtered(BalanceSheetFixedAsset::isInclude)));
                params.put("vendorPostingGroups", gson.toJson(this.allVendorPostingGroups.getItems().filtered(BalanceSheetPostingGroup::isInclude)));
                // The reply is parsed into `JsonResponses`. Its message and status icon are shown
                // whether the server reports success or failure.
                String response = Config.loadDataFromPhp("mastercreate?type=balancesheet", params, getUser());
                JsonResponses jr = gson.fromJson(response, JsonResponses.class);
                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                // The new code comes back in `overLoad1`. Writing it to the label makes the next
                // save update this sheet instead of creating another one.
                if (jr.isStatus() && newStatement) {
                    this.bsCode.setText(jr.getOverLoad1());
                }
                return jr.isStatus();
            } catch (Exception y) {
                // Any failure in sending the request or parsing the reply lands here, shows a
                // generic message and returns false, so generate does not open the filter.
                notificationPane.setText("We encountered an error while processing your request. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        } else {
            // Validation failures use the times icon, unlike the ban icon used for request errors.
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }
    }
}
