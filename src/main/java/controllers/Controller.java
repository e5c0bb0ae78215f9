/*
 * Runs the main window of a JavaFX desktop client. It shows the company name and an About link,
 * builds a navigation tree in the sidebar that is filtered by permission, and swaps screens into
 * holderVbox when a tree entry is selected. Order matters: FXML injection and initialize run
 * first, then setUser stores the user, builds the tree through getSideBarItems and shows the
 * dashboard. Every entry passes through addToTree, which keeps it only when the user's matrix
 * details map its numeric id to "1". On selection, the router maps the id either to a dedicated
 * FXML screen through openScreen or to the shared generic list through openList, which it sets up
 * with columns and with query parameters built by params.
 */
package controllers;
import classes.AllowancesDeductions;
import classes.AppreciationDepreciation;
import classes.AssetAcquisition;
import classes.AssetDisposal;
import classes.BalanceSheet;
import classes.BankTransfer;
import classes.Config;
import classes.Contact;
import classes.ContactsGroup;
import classes.ExpressSale;
import classes.ItemBrand;
import classes.Journal;
import classes.LeaveApplication;
import classes.LeaveType;
import classes.ProfitNLoss;
import classes.PublicHoliday;
import classes.SalaryAdvance;
import classes.SalaryVoucher;
import classes.ShopItem;
import classes.ShopLocation;
import classes.Sms;
import classes.StaffLoan;
import classes.StockTransfer;
import classes.TaxGroup;
import classes.TaxTables;
import classes.TreeItemClass;
import classes.UnitOfMeasure;
import classes.User;
import classes.UserRoles;
import classes.Vendor;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.BreadCrumbBar;

import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.layout.Region;

public class Controller implements Initializable {
    /**
     * Logged-in user. Its full name fills the header and its matrix details decide which menu
     * entries appear; it is null until setUser is called.
     */
    private User user;


    /**
     * Returns the stored user, or null before setUser. addToTree and each screen the router opens
     * read the user through this method.
     */
    public User getUser() {
        return user;
    }

    /**
     * Entry point after login. It must be called after the FXML has loaded, because it uses the
     * injected sidebar, userName and holderVbox.
     */
    public void setUser(User user) {
        // The user is stored before the sidebar is built because getSideBarItems calls addToTree,
        // which reads getUser(). If it were set later, every permission lookup would throw and the
        // tree would hold only its root.
        this.user = user;



        // Builds the filtered tree wrapped in its own VBox and hands it to the sidebar.
        VBox vbox = getSideBarItems();
        // The sidebar's height drives this box, and the box's height drives the TreeView inside
        // it, so the tree stretches with the window.
        vbox.prefHeightProperty().bind(sidebar.heightProperty());
        sidebar.getChildren().add(vbox);


        userName.setText(user.getFullName());


        // The dashboard is the first screen after login. This block loads dashboard.fxml by hand
        // the same way openScreen does for menu entries, then gives it the user.
        try {
            FXMLLoader loader = new FXMLLoader();
            VBox itemPane = loader.load(this.getClass().getResource("/fxml/dashboard.fxml").openStream());

            // getController returns the controller only after load has run, so this call must
            // follow the load.
            DashboardController controller = loader.getController();
            controller.setUser(user);


            // The screen is kept 20 units shorter than holderVbox, the same margin openScreen
            // uses. holderVbox is cleared so that only one screen shows at a time.
            itemPane.prefHeightProperty().bind(holderVbox.heightProperty().subtract(20));
            holderVbox.getChildren().clear();
            holderVbox.getChildren().add(itemPane);
        } catch (Exception y) {
            y.printStackTrace();
        }

    }

    /**
     * Injected from the FXML by fx:id. Each field name must match its id, or the field stays null.
     */
    @FXML
    private VBox sidebar;
    @FXML
    private VBox holderVbox;
    @FXML
    private Label userName, companyName;

    @FXML
    AnchorPane content, paneContent;
    /**
     * Link whose click opens the About alert set up in initialize.
     */
    @FXML
    Hyperlink copyright;

    /**
     * initialize gives this bar a single crumb holding Config.shortName.
     */
    @FXML
    public BreadCrumbBar<String> breadCrumbBar;
    HashMap<String, Object> matrixDetails = new HashMap<>();


    /**
     * FXMLLoader calls this after injection and before any caller can reach setUser, so it may use
     * only Config values and never the user.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The company name comes from Config rather than the user, which is why it can be set here
        // before any login data exists.
        companyName.setText(Config.shortName);
        // Each click runs _lambda$initialize$0, which builds a new alert every time.
        copyright.setOnAction(event -> _lambda$initialize$0(event));


        // buildTreeModel chains its arguments into a parent-child path and returns the last item.
        // With one argument that is a single root crumb, which is then marked as selected so the
        // bar displays it.
        TreeItem<String> model = BreadCrumbBar.buildTreeModel(
                Config.shortName);
        breadCrumbBar.setSelectedCrumb(model);



    }

    /**
     * Sidebar TreeView. It is null until getSideBarItems runs, and each call replaces it with a
     * new view.
     */
    TreeView<TreeItemClass> tree = null;


    /**
     * Builds the menu from TreeItemClass nodes, each made by generateTreeItem from a numeric id
     * and a label. The id is both the permission key in addToTree and the switch key in the
     * router, so changing an id here requires the same change in both places.
     */
    public VBox getSideBarItems() {
        // Root node. The TreeView shows it, and it is the one node that never goes through
        // addToTree, so permissions never hide it.
        TreeItem<TreeItemClass> kuzaErp = TreeItemClass.generateTreeItem(1, "Kuza ERP");
        // Each branch gets its own FontAwesomeIconView because a JavaFX node can have only one
        // parent. That is why hrIcon and hrIcon2, and buildingIcon and asset, are separate
        // instances of the same icon.
        FontAwesomeIconView add = new FontAwesomeIconView();
        add.setIcon(FontAwesomeIcon.PLUS);

        FontAwesomeIconView list = new FontAwesomeIconView();
        list.setIcon(FontAwesomeIcon.LIST);

        FontAwesomeIconView setup = new FontAwesomeIconView();
        setup.setIcon(FontAwesomeIcon.GEAR);

        FontAwesomeIconView dashboardIcon = new FontAwesomeIconView();
        dashboardIcon.setIcon(FontAwesomeIcon.DASHBOARD);


        FontAwesomeIconView homeIcon = new FontAwesomeIconView();
        homeIcon.setIcon(FontAwesomeIcon.HOME);


        FontAwesomeIconView old = new FontAwesomeIconView();
        old.setIcon(FontAwesomeIcon.ARCHIVE);


        FontAwesomeIconView car = new FontAwesomeIconView();
        car.setIcon(FontAwesomeIcon.CAR);


        FontAwesomeIconView user = new FontAwesomeIconView();
        user.setIcon(FontAwesomeIcon.USER);

        FontAwesomeIconView smsIcon = new FontAwesomeIconView();
        smsIcon.setIcon(FontAwesomeIcon.ENVELOPE);


        FontAwesomeIconView hrIcon = new FontAwesomeIconView();
        hrIcon.setIcon(FontAwesomeIcon.GROUP);

        FontAwesomeIconView hrIcon2 = new FontAwesomeIconView();
        hrIcon2.setIcon(FontAwesomeIcon.GROUP);

        FontAwesomeIconView financeIcon = new FontAwesomeIconView();
        financeIcon.setIcon(FontAwesomeIcon.DOLLAR);


        FontAwesomeIconView buildingIcon = new FontAwesomeIconView();
        buildingIcon.setIcon(FontAwesomeIcon.BUILDING);


        // Expanded so the first level of branches is visible without a click.
        kuzaErp.setExpanded(true);

        // Home (2) and Dashboard (3) both open the dashboard screen in the router.
        TreeItem<TreeItemClass> home = TreeItemClass.generateTreeItem(2, "Home");
        home.setGraphic(homeIcon);
        addToTree(kuzaErp, home);

        TreeItem<TreeItemClass> dashboard = TreeItemClass.generateTreeItem(3, "Dashboard");
        dashboard.setGraphic(dashboardIcon);
        addToTree(kuzaErp, dashboard);


        TreeItem<TreeItemClass> members = TreeItemClass.generateTreeItem(4, "Members");
        members.setGraphic(user);

        TreeItem<TreeItemClass> allMembersList = TreeItemClass.generateTreeItem(5, "All Members List");
        TreeItem<TreeItemClass> inactiveMembers = TreeItemClass.generateTreeItem(6, "Inactive Members");
        TreeItem<TreeItemClass> exitedMembers = TreeItemClass.generateTreeItem(7, "Exited Members");

        TreeItem<TreeItemClass> unpostedWithdrawals = TreeItemClass.generateTreeItem(8, "Unposted Savings Withdrawals");
        TreeItem<TreeItemClass> postedWithdrawals = TreeItemClass.generateTreeItem(9, "Posted Savings Withdrawals");
        TreeItem<TreeItemClass> reversedWithdrawals = TreeItemClass.generateTreeItem(10, "Reversed Savings Withdrawals");

        TreeItem<TreeItemClass> transferFunds = TreeItemClass.generateTreeItem(11, "Transfer Funds");
        TreeItem<TreeItemClass> postedTransferFunds = TreeItemClass.generateTreeItem(12, "Posted Transfer Funds");
        TreeItem<TreeItemClass> memberExits = TreeItemClass.generateTreeItem(13, "Member Exits");
        TreeItem<TreeItemClass> postedMemberExits = TreeItemClass.generateTreeItem(14, "Posted Member Exits");
        TreeItem<TreeItemClass> membersSetups = TreeItemClass.generateTreeItem(15, "Member Setups");


        // Children appear in the order of these addToTree calls, not in the order of their ids.
        addToTree(members, allMembersList);
        addToTree(members, inactiveMembers);
        addToTree(members, exitedMembers);
        addToTree(members, unpostedWithdrawals);
        addToTree(members, postedWithdrawals);
        addToTree(members, reversedWithdrawals);
        addToTree(members, transferFunds);
        addToTree(members, postedTransferFunds);
        addToTree(members, memberExits);
        addToTree(members, postedMemberExits);
        addToTree(members, membersSetups);


        TreeItem<TreeItemClass> vehicles = TreeItemClass.generateTreeItem(16, "Vehicles");
        vehicles.setGraphic(car);

        // Shop branch with its own cart icon. It is attached to the root after Finance, so it
        // appears below Finance even though its ids (17 to 29) are lower.
        TreeItem<TreeItemClass> shop = TreeItemClass.generateTreeItem(17, "Shop");
        FontAwesomeIconView shopIcon = new FontAwesomeIconView();
        shopIcon.setIcon(FontAwesomeIcon.CART_ARROW_DOWN);
        shop.setGraphic(shopIcon);

        TreeItem<TreeItemClass> brand = TreeItemClass.generateTreeItem(18, "Item Brand");
        TreeItem<TreeItemClass> taxGroup = TreeItemClass.generateTreeItem(19, "Tax Groups");
        TreeItem<TreeItemClass> uom = TreeItemClass.generateTreeItem(20, "Units Of Measure");
        TreeItem<TreeItemClass> items = TreeItemClass.generateTreeItem(21, "Items");
        TreeItem<TreeItemClass> shopLocation = TreeItemClass.generateTreeItem(22, "Shop Location");
        TreeItemClass.generateTreeItem(23, "Stock Per Location");
        TreeItem<TreeItemClass> stockTransfer = TreeItemClass.generateTreeItem(24, "Stock Transfer");
        TreeItemClass.generateTreeItem(25, "Stock Adjustment");
        TreeItem<TreeItemClass> expressSale = TreeItemClass.generateTreeItem(26, "Express Sale");
        TreeItem<TreeItemClass> postedExpressSale = TreeItemClass.generateTreeItem(27, "Posted Express Sale");
        TreeItem<TreeItemClass> reversedExpressSale = TreeItemClass.generateTreeItem(28, "Reversed Express Sale");
        TreeItem<TreeItemClass> itemPostingGroup = TreeItemClass.generateTreeItem(29, "Item Posting Group");


        // Display order differs from id order here: Items (21) is listed before Item Brand (18).
        addToTree(shop, items);
        addToTree(shop, brand);
        addToTree(shop, taxGroup);
        addToTree(shop, uom);
        addToTree(shop, shopLocation);
        addToTree(shop, stockTransfer);
        addToTree(shop, expressSale);
        addToTree(shop, postedExpressSale);
        addToTree(shop, reversedExpressSale);
        addToTree(shop, itemPostingGroup);


        TreeItem<TreeItemClass> allVehicles = TreeItemClass.generateTreeItem(30, "All Vehicles");
        TreeItem<TreeItemClass> inactiveVehicles = TreeItemClass.generateTreeItem(31, "Inactive Vehicles");
        TreeItem<TreeItemClass> exitedVehicles = TreeItemClass.generateTreeItem(32, "Exited Vehicles");
        TreeItem<TreeItemClass> towns = TreeItemClass.generateTreeItem(33, "Towns");
        TreeItem<TreeItemClass> chargeServiceFee = TreeItemClass.generateTreeItem(34, "Charge Service Fee");
        TreeItem<TreeItemClass> postedServiceFee = TreeItemClass.generateTreeItem(35, "Posted Service Fee");
        TreeItem<TreeItemClass> chargeParkingFee = TreeItemClass.generateTreeItem(36, "Parking Fee Receipts");
        TreeItem<TreeItemClass> postedParkingFee = TreeItemClass.generateTreeItem(37, "Posted Parking Fee Receipts");
        TreeItem<TreeItemClass> vehicleTransfer = TreeItemClass.generateTreeItem(38, "Vehicle Transfer");
        TreeItem<TreeItemClass> postedVehicleTransfer = TreeItemClass.generateTreeItem(39, "Posted Vehicle Transfer");
        TreeItem<TreeItemClass> vehicleExit = TreeItemClass.generateTreeItem(40, "Vehicle Exit");
        TreeItem<TreeItemClass> postedVehicleExit = TreeItemClass.generateTreeItem(41, "Posted Vehicle Exit");
        TreeItem<TreeItemClass> vehicleBrands = TreeItemClass.generateTreeItem(42, "Vehicle Brands");

        TreeItem<TreeItemClass> vehiclesSetups = TreeItemClass.generateTreeItem(43, "Vehicle Setups");


        // The order of the addToTree calls sets each child's position. Towns (33) is created early
        // but added near the end, after the exit entries.
        addToTree(vehicles, allVehicles);
        addToTree(vehicles, inactiveVehicles);
        addToTree(vehicles, exitedVehicles);
        addToTree(vehicles, chargeServiceFee);
        addToTree(vehicles, postedServiceFee);
        addToTree(vehicles, chargeParkingFee);
        addToTree(vehicles, postedParkingFee);
        addToTree(vehicles, vehicleTransfer);
        addToTree(vehicles, postedVehicleTransfer);
        addToTree(vehicles, vehicleExit);
        addToTree(vehicles, postedVehicleExit);
        addToTree(vehicles, towns);
        addToTree(vehicles, vehicleBrands);

        addToTree(vehicles, vehiclesSetups);
        TreeItem<TreeItemClass> loans = TreeItemClass.generateTreeItem(44, "Loans");
        TreeItem<TreeItemClass> loanApplications = TreeItemClass.generateTreeItem(45, "Loans Applications List");
        TreeItem<TreeItemClass> loanRegister = TreeItemClass.generateTreeItem(46, "Loan Register");
        TreeItem<TreeItemClass> clearedLoans = TreeItemClass.generateTreeItem(47, "Cleared Loans");
        TreeItem<TreeItemClass> unservicedLoans = TreeItemClass.generateTreeItem(48, "Unserviced Loans");
        TreeItem<TreeItemClass> loanProducts = TreeItemClass.generateTreeItem(49, "Loan Products");
        TreeItem<TreeItemClass> chargeInterest = TreeItemClass.generateTreeItem(50, "Charge Interest");
        TreeItem<TreeItemClass> postedInterest = TreeItemClass.generateTreeItem(51, "Posted Interest");
        TreeItem<TreeItemClass> chargePenalty = TreeItemClass.generateTreeItem(52, "Charge Penalty");
        TreeItem<TreeItemClass> postedPenalty = TreeItemClass.generateTreeItem(53, "Posted Penalty");

        TreeItemClass.generateTreeItem(54, "Loan Top Up");
        TreeItemClass.generateTreeItem(55, "Posted Loan Top Up");
        TreeItemClass.generateTreeItem(56, "Reversed Loan Top Up");
        TreeItem<TreeItemClass> loanRecovery = TreeItemClass.generateTreeItem(57, "Loan Recovery");
        TreeItem<TreeItemClass> postedLoanRecovery = TreeItemClass.generateTreeItem(58, "Posted Loan Recovery");

        TreeItem<TreeItemClass> loansSetups = TreeItemClass.generateTreeItem(59, "Loans Setups");


        addToTree(loans, loanApplications);
        addToTree(loans, loanRegister);
        addToTree(loans, clearedLoans);
        addToTree(loans, unservicedLoans);
        addToTree(loans, chargeInterest);
        addToTree(loans, postedInterest);
        addToTree(loans, chargePenalty);
        addToTree(loans, postedPenalty);
        addToTree(loans, loanRecovery);
        addToTree(loans, postedLoanRecovery);

        addToTree(loans, loanProducts);
        addToTree(loans, loansSetups);


        TreeItem<TreeItemClass> driversNConductors = TreeItemClass.generateTreeItem(60, "Drivers & Conductors");
        TreeItem<TreeItemClass> allDriversAndConductors = TreeItemClass.generateTreeItem(61, "All Drivers and Conductors");
        TreeItem<TreeItemClass> badgeApplications = TreeItemClass.generateTreeItem(62, "Badge Applications");
        TreeItem<TreeItemClass> appliedBadges = TreeItemClass.generateTreeItem(63, "Applied Badges");
        TreeItem<TreeItemClass> badgeToCollect = TreeItemClass.generateTreeItem(64, "Badge to Collect");
        TreeItem<TreeItemClass> collectedBadges = TreeItemClass.generateTreeItem(65, "Collected Badges");

        addToTree(driversNConductors,allDriversAndConductors);
        addToTree(driversNConductors,badgeApplications);
        addToTree(driversNConductors,appliedBadges);
        addToTree(driversNConductors,badgeToCollect);
        addToTree(driversNConductors,collectedBadges);




        TreeItem<TreeItemClass> dividends = TreeItemClass.generateTreeItem(66, "Dividends");
        TreeItem<TreeItemClass> processDividends = TreeItemClass.generateTreeItem(67, "Process Dividends");
        TreeItem<TreeItemClass> pastDividendAllocation = TreeItemClass.generateTreeItem(68, "Past Dividend Allocation");
        TreeItem<TreeItemClass> dividendBalances = TreeItemClass.generateTreeItem(69, "Dividend Balances");
        TreeItem<TreeItemClass> dividendSetups = TreeItemClass.generateTreeItem(70, "Dividend Setups");


        addToTree(dividends, processDividends);
        addToTree(dividends, pastDividendAllocation);
        addToTree(dividends, dividendBalances);
        addToTree(dividends, dividendSetups);

        TreeItem<TreeItemClass> routes = TreeItemClass.generateTreeItem(71, "Routes");
        TreeItem<TreeItemClass> allRoutes = TreeItemClass.generateTreeItem(72, "All Routes");
        TreeItem<TreeItemClass> routesSchedules = TreeItemClass.generateTreeItem(73, "Routes Schedules History");
        TreeItem<TreeItemClass> generateRouteSchedule = TreeItemClass.generateTreeItem(74, "Generate Route Schedule");
        TreeItem<TreeItemClass> routesSetups = TreeItemClass.generateTreeItem(75, "Routes Setups");


        addToTree(routes, allRoutes);
        addToTree(routes, routesSchedules);
        addToTree(routes, generateRouteSchedule);
        addToTree(routes, routesSetups);


        TreeItem<TreeItemClass> parcels = TreeItemClass.generateTreeItem(76, "Parcels");
        TreeItem<TreeItemClass> addParcel = TreeItemClass.generateTreeItem(77, "Add Parcel");
        TreeItem<TreeItemClass> uncollectedParcels = TreeItemClass.generateTreeItem(78, "Uncollected parcels");
        TreeItem<TreeItemClass> collectedParcels = TreeItemClass.generateTreeItem(79, "Collected Parcels");
        TreeItem<TreeItemClass> parcelsSetups = TreeItemClass.generateTreeItem(80, "parcel Setups");


        addToTree(parcels, addParcel);
        addToTree(parcels, uncollectedParcels);
        addToTree(parcels, collectedParcels);
        addToTree(parcels, parcelsSetups);


        // Customers branch (81). Selecting the branch itself reaches the router's default case
        // because 81 has no case, while each child from 82 to 88 opens a screen.
        TreeItem<TreeItemClass> customers = TreeItemClass.generateTreeItem(81, "Customers");
        TreeItem<TreeItemClass> allCustomers = TreeItemClass.generateTreeItem(82, "All Customers");
        TreeItem<TreeItemClass> customerInvoicing = TreeItemClass.generateTreeItem(83, "Customer Invoicing");
        TreeItem<TreeItemClass> postedCustomerInvoices = TreeItemClass.generateTreeItem(84, "Posted Customer Invoices");
        TreeItem<TreeItemClass> customerReceipting = TreeItemClass.generateTreeItem(85, "Customer Receipts");
        TreeItem<TreeItemClass> posted_customer_receipts = TreeItemClass.generateTreeItem(86, "Posted Customer Receipts");

        TreeItem<TreeItemClass> customerPostingGroups = TreeItemClass.generateTreeItem(87, "Customer Posting Groups");
        TreeItem<TreeItemClass> customerChargeItems = TreeItemClass.generateTreeItem(88, "Customer Charge Items");




        // Each addToTree call checks only its own item's id. A parent is therefore still added,
        // and shown as an empty node, when all of its children were refused.
        addToTree(customers,allCustomers);
        addToTree(customers,customerInvoicing);
        addToTree(customers,postedCustomerInvoices);
        addToTree(customers,customerReceipting);
        addToTree(customers,posted_customer_receipts);
        addToTree(customers,customerPostingGroups);
        addToTree(customers,customerChargeItems);
        // Attached after Home and Dashboard, so Customers is the third top-level entry when all
        // three are allowed.
        addToTree(kuzaErp,customers);


        TreeItem<TreeItemClass> vendors = TreeItemClass.generateTreeItem(89, "Vendors");
        TreeItem<TreeItemClass> all_vendors = TreeItemClass.generateTreeItem(90, "All Vendors");
        // Shares id 90 with All Vendors, so a single matrix entry allows or hides both of them.
        TreeItem<TreeItemClass> salesReps = TreeItemClass.generateTreeItem(90, "Sales Reps");
        TreeItem<TreeItemClass> vendorInvoices = TreeItemClass.generateTreeItem(91, "Vendor Invoices");
        TreeItem<TreeItemClass> posted_vendor_invoices = TreeItemClass.generateTreeItem(92, "Posted Vendor Invoices");
        TreeItem<TreeItemClass> paymentVouchers = TreeItemClass.generateTreeItem(93, "Payment Vouchers");
        TreeItem<TreeItemClass> postedPaymentVouchers = TreeItemClass.generateTreeItem(94, "Posted Payment Vouchers");


        TreeItem<TreeItemClass> vendor_posting_groups = TreeItemClass.generateTreeItem(95, "Vendor Posting Groups");
        TreeItem<TreeItemClass> vendor_charge_items = TreeItemClass.generateTreeItem(96, "Vendor Charge Items");




        addToTree(vendors,all_vendors);
        addToTree(vendors,salesReps);
        addToTree(vendors,vendorInvoices);
        addToTree(vendors,posted_vendor_invoices);
        addToTree(vendors,paymentVouchers);
        addToTree(vendors,postedPaymentVouchers);
        addToTree(vendors,vendor_posting_groups);
        addToTree(vendors,vendor_charge_items);
        addToTree(kuzaErp,vendors);

        TreeItem<TreeItemClass> investments = TreeItemClass.generateTreeItem(97, "Investments");
        FontAwesomeIconView investments_icon = new FontAwesomeIconView();
        investments_icon.setIcon(FontAwesomeIcon.MONEY);
        investments.setGraphic(investments_icon);

        TreeItem<TreeItemClass> allInvestments = TreeItemClass.generateTreeItem(98, "All Investments");
        TreeItem<TreeItemClass> allCapital = TreeItemClass.generateTreeItem(99, "Capital");
        TreeItem<TreeItemClass> withdrawals = TreeItemClass.generateTreeItem(100, "Withdrawals");
        TreeItem<TreeItemClass> interests = TreeItemClass.generateTreeItem(101, "Investment Commissions");


        addToTree(investments,allInvestments);
        addToTree(investments,allCapital);
        addToTree(investments,withdrawals);
        addToTree(investments,interests);




        TreeItem<TreeItemClass> fixedAssests = TreeItemClass.generateTreeItem(102, "Fixed Assets");
        FontAwesomeIconView asset = new FontAwesomeIconView();
        asset.setIcon(FontAwesomeIcon.BUILDING);
        fixedAssests.setGraphic(asset);

        TreeItem<TreeItemClass> allAssets = TreeItemClass.generateTreeItem(103, "All Assets");
        TreeItem<TreeItemClass> disposal = TreeItemClass.generateTreeItem(104, "Disposal");
        TreeItem<TreeItemClass> postedDisposal = TreeItemClass.generateTreeItem(105, "Posted Disposal");
        TreeItem<TreeItemClass> appreciation = TreeItemClass.generateTreeItem(106, "Appreciation/Depreciation");
        TreeItem<TreeItemClass> postedAppreciation = TreeItemClass.generateTreeItem(107, "Posted Appreciation/Depreciation");
        TreeItem<TreeItemClass> acquisition = TreeItemClass.generateTreeItem(108, "Acquisition");
        // Posted Acquisition uses id 119, and the router's case 119 is the one that lists posted
        // acquisitions.
        TreeItem<TreeItemClass> postedAcquisition = TreeItemClass.generateTreeItem(119, "Posted Acquisition");


        // Acquisition is listed first, before Disposal and Appreciation/Depreciation, which
        // reverses their id order.
        addToTree(fixedAssests,allAssets);
        addToTree(fixedAssests,acquisition);
        addToTree(fixedAssests,postedAcquisition);
        addToTree(fixedAssests,disposal);
        addToTree(fixedAssests,postedDisposal);
        addToTree(fixedAssests,appreciation);
        addToTree(fixedAssests,postedAppreciation);
        addToTree(kuzaErp,fixedAssests);




        TreeItem<TreeItemClass> finance = TreeItemClass.generateTreeItem(120, "Finance");
        finance.setGraphic(financeIcon);


        TreeItem<TreeItemClass> banks = TreeItemClass.generateTreeItem(121, "Banks");
        // Shares id 121 with Banks, so one matrix entry governs both and the router separates them
        // by label.
        TreeItem<TreeItemClass> regions = TreeItemClass.generateTreeItem(121, "Regions");
        TreeItem<TreeItemClass> bankTransfers = TreeItemClass.generateTreeItem(122, "Bank Transfers");
        TreeItem<TreeItemClass> postedBankTransfers = TreeItemClass.generateTreeItem(123, "Posted Bank Transfers");
        TreeItem<TreeItemClass> reversedBankTransfers = TreeItemClass.generateTreeItem(124, "Reversed Bank Transfers");
        TreeItemClass.generateTreeItem(125, "Receipting");
        TreeItemClass.generateTreeItem(126, "Posted Receipts");
        TreeItemClass.generateTreeItem(127, "Reversed Receipts");
        TreeItemClass.generateTreeItem(128, "Direct Income");
        TreeItemClass.generateTreeItem(129, "Posted Direct Income");
        TreeItemClass.generateTreeItem(130, "Reversed Direct Income");

        TreeItem<TreeItemClass> chartofAccounts = TreeItemClass.generateTreeItem(131, "Chart of Accounts");
        TreeItem<TreeItemClass> transactionTypes = TreeItemClass.generateTreeItem(132, "Transaction Types");

        // Financial Reports (133) opens its own screen in the router, while its two children, 134
        // and 135, open generic lists.
        TreeItem<TreeItemClass> financialReports = TreeItemClass.generateTreeItem(133, "Financial Reports");
        TreeItem<TreeItemClass> profitNLoss = TreeItemClass.generateTreeItem(134, "Profit & Loss");
        TreeItem<TreeItemClass> balanceSheet = TreeItemClass.generateTreeItem(135, "Balance Sheet");

        addToTree(financialReports,profitNLoss);
        addToTree(financialReports,balanceSheet);


        TreeItem<TreeItemClass> financeSetups = TreeItemClass.generateTreeItem(136, "Finance Setups");

        TreeItemClass.generateTreeItem(137, "Mobitill Import");
        TreeItemClass.generateTreeItem(138, "Posted Mobitill Import");

        TreeItem<TreeItemClass> journals = TreeItemClass.generateTreeItem(139, "Journals");
        TreeItem<TreeItemClass> openJournals = TreeItemClass.generateTreeItem(140, "Open Journals");
        TreeItem<TreeItemClass> postedJournals = TreeItemClass.generateTreeItem(141, "Posted Journals");
        TreeItem<TreeItemClass> reversedJournals = TreeItemClass.generateTreeItem(142, "Reversed Journals");

        addToTree(journals,openJournals);
        addToTree(journals,postedJournals);
        addToTree(journals,reversedJournals);


        // Finance children appear in the order of these calls: the bank entries first, then Petty
        // Cash, accounts, transaction types, reports and journals, with Finance Setups last.
        addToTree(finance,banks);
        addToTree(finance,regions);
        addToTree(finance,bankTransfers);
        addToTree(finance,postedBankTransfers);
        addToTree(finance,reversedBankTransfers);

        TreeItem<TreeItemClass> pettyCash = TreeItemClass.generateTreeItem(143, "Petty Cash");
        TreeItem<TreeItemClass> pettyCashVouchers = TreeItemClass.generateTreeItem(144, "Petty Cash Vouchers");
        TreeItem<TreeItemClass> postedPettyCashVouchers = TreeItemClass.generateTreeItem(145, "Posted Petty Cash Vouchers");
        TreeItem<TreeItemClass> reversedPettyCashVouchers = TreeItemClass.generateTreeItem(146, "Reversed Petty Cash Vouchers");
        TreeItem<TreeItemClass> pettyCashChargeItems = TreeItemClass.generateTreeItem(147, "Petty Cash Charge Items");



        addToTree(pettyCash,pettyCashVouchers);
        addToTree(pettyCash,postedPettyCashVouchers);
        addToTree(pettyCash,reversedPettyCashVouchers);
        addToTree(pettyCash,pettyCashChargeItems);

        addToTree(finance,pettyCash);
        addToTree(finance,chartofAccounts);
        addToTree(finance,transactionTypes);
        addToTree(finance,financialReports);
        addToTree(finance,journals);

        addToTree(finance,financeSetups);

        addToTree(kuzaErp,finance);
        addToTree(kuzaErp, shop);



        TreeItem<TreeItemClass> properties = TreeItemClass.generateTreeItem(225, "Property Management");
        properties.setGraphic(buildingIcon);


        TreeItem<TreeItemClass> propertyList = TreeItemClass.generateTreeItem(206, "Properties");
        TreeItem<TreeItemClass> tenants = TreeItemClass.generateTreeItem(227, "Tenants");
        TreeItem<TreeItemClass> unitTypes = TreeItemClass.generateTreeItem(226, "Unit Types");


        addToTree(properties,propertyList);
        addToTree(properties,tenants);
        addToTree(properties,unitTypes);




        TreeItem<TreeItemClass> hrNpayroll = TreeItemClass.generateTreeItem(148, "HR and Payroll");
        hrNpayroll.setGraphic(hrIcon);


        TreeItem<TreeItemClass> hr = TreeItemClass.generateTreeItem(149, "HR");
        TreeItem<TreeItemClass> employeeList = TreeItemClass.generateTreeItem(151, "Employee List");
        TreeItem<TreeItemClass> pastEmployees = TreeItemClass.generateTreeItem(152, "Former Employees");
        // Payroll (150) is created here but filled and attached further down, after the HR subtree
        // is assembled.
        TreeItem<TreeItemClass> payroll = TreeItemClass.generateTreeItem(150, "Payroll");
        TreeItem<TreeItemClass> departments = TreeItemClass.generateTreeItem(153, "Departments");

        TreeItem<TreeItemClass> leaveManagement = TreeItemClass.generateTreeItem(155, "Leave Management");
        TreeItem<TreeItemClass> leaveApplication = TreeItemClass.generateTreeItem(156, "Leave Applications");
        TreeItem<TreeItemClass> postedApplication = TreeItemClass.generateTreeItem(157, "Posted Leave Applications");
        TreeItem<TreeItemClass> reversedApplication = TreeItemClass.generateTreeItem(158, "Reversed Leave Applications");
        TreeItem<TreeItemClass> leaveAllocation = TreeItemClass.generateTreeItem(160, "Leave Allocation");
        TreeItem<TreeItemClass> publicHoliday = TreeItemClass.generateTreeItem(161, "Public Holidays");
        TreeItem<TreeItemClass> leaveTypes = TreeItemClass.generateTreeItem(162, "Leave Types");

        // Leave Management is filled before it is placed under HR. The order of the calls does not
        // matter to the result, because a TreeItem keeps its children wherever it is attached
        // later.
        addToTree(leaveManagement,leaveApplication);
        addToTree(leaveManagement,postedApplication);
        addToTree(leaveManagement,reversedApplication);
        addToTree(leaveManagement,leaveAllocation);
        addToTree(leaveManagement,publicHoliday);
        addToTree(leaveManagement,leaveTypes);



        addToTree(hr,employeeList);
        addToTree(hr,pastEmployees);
        addToTree(hr,departments);
        addToTree(hr,leaveManagement);



        TreeItem<TreeItemClass> payrollEmployees = TreeItemClass.generateTreeItem(163, "Payroll Employees");
        TreeItem<TreeItemClass> processPayroll = TreeItemClass.generateTreeItem(164, "Process Payroll");
        TreeItem<TreeItemClass> postedPayroll = TreeItemClass.generateTreeItem(165, "Posted Payroll");
        TreeItem<TreeItemClass> allowancesSetup = TreeItemClass.generateTreeItem(166, "Allowances Setup");
        TreeItem<TreeItemClass> deductionsSetup = TreeItemClass.generateTreeItem(167, "Deductions Setup");
        TreeItem<TreeItemClass> taxBrackets = TreeItemClass.generateTreeItem(168, "Tax Brackets");
        TreeItem<TreeItemClass> nhifRates = TreeItemClass.generateTreeItem(169, "NHIF Rates");
        TreeItem<TreeItemClass> salaryAdvance = TreeItemClass.generateTreeItem(170, "Salary Advance");
        TreeItem<TreeItemClass> newSalaryAdvance = TreeItemClass.generateTreeItem(171, "New Salary Advance");
        TreeItem<TreeItemClass> postedSalaryAdvance = TreeItemClass.generateTreeItem(172, "Posted Salary Advance");
        TreeItem<TreeItemClass> reversedSalaryAdvance = TreeItemClass.generateTreeItem(173, "Reversed Salary Advance");


        // The salary advance and staff loan sub-branches are filled first and then placed under
        // Payroll below.
        addToTree(salaryAdvance,newSalaryAdvance);
        addToTree(salaryAdvance,postedSalaryAdvance);
        addToTree(salaryAdvance,reversedSalaryAdvance);

        TreeItem<TreeItemClass> staffLoans = TreeItemClass.generateTreeItem(174, "Staff Loans");
        TreeItem<TreeItemClass> newStaffLoans = TreeItemClass.generateTreeItem(175, "New Staff Loans");
        TreeItem<TreeItemClass> postedStaffLoans = TreeItemClass.generateTreeItem(176, "Posted Staff Loans");
        TreeItem<TreeItemClass> clearedStaffLoans = TreeItemClass.generateTreeItem(177, "Cleared Staff Loans");
        TreeItem<TreeItemClass> reversedStaffLoans = TreeItemClass.generateTreeItem(178, "Reversed Staff Loans");
        addToTree(staffLoans,newStaffLoans);
        addToTree(staffLoans,postedStaffLoans);
        addToTree(staffLoans,clearedStaffLoans);
        addToTree(staffLoans,reversedStaffLoans);




        TreeItem<TreeItemClass> payrollSetups = TreeItemClass.generateTreeItem(179, "Payroll Setups");


        addToTree(payroll,payrollEmployees);
        addToTree(payroll,processPayroll);
        addToTree(payroll,postedPayroll);
        addToTree(payroll,allowancesSetup);
        addToTree(payroll,deductionsSetup);
        addToTree(payroll,taxBrackets);
        addToTree(payroll,nhifRates);
        addToTree(payroll,salaryAdvance);
        addToTree(payroll,staffLoans);
        addToTree(payroll,payrollSetups);


        // HR and Payroll become the two children of the HR and Payroll branch, which then goes
        // onto the root after Shop.
        addToTree(hrNpayroll,hr);
        addToTree(hrNpayroll,payroll);
        addToTree(kuzaErp,hrNpayroll);
        TreeItem<TreeItemClass> sms = TreeItemClass.generateTreeItem(180, "SMS");
        sms.setGraphic(smsIcon);

        TreeItem<TreeItemClass> newSms = TreeItemClass.generateTreeItem(181, "Messages");
        TreeItem<TreeItemClass> sent = TreeItemClass.generateTreeItem(182, "Sent Messages");
        TreeItemClass.generateTreeItem(183, "Message Outbox");
        TreeItem<TreeItemClass> contacts = TreeItemClass.generateTreeItem(184, "Contacts");
        TreeItem<TreeItemClass> groups = TreeItemClass.generateTreeItem(185, "Groups");
        TreeItemClass.generateTreeItem(186, "System Messages");

        addToTree(sms,newSms);
        addToTree(sms,sent);
        addToTree(sms,contacts);
        addToTree(sms,groups);



        addToTree(kuzaErp,sms);

        TreeItem<TreeItemClass> itAdministration = TreeItemClass.generateTreeItem(187, "IT Administration");
        TreeItem<TreeItemClass> numberSeries = TreeItemClass.generateTreeItem(189, "Number Series");

        addToTree(itAdministration,numberSeries);


        // Users (188) is added after Number Series (189), so Number Series is shown first despite
        // its higher id.
        TreeItem<TreeItemClass> users = TreeItemClass.generateTreeItem(188, "Users");
        // Users Roles uses id 224, and the router's case 224 opens the roles list with its Rights
        // button.
        TreeItem<TreeItemClass> usersRoles = TreeItemClass.generateTreeItem(224, "Users Roles");
        addToTree(itAdministration,users);
        addToTree(itAdministration,usersRoles);



        addToTree(kuzaErp, itAdministration);

        TreeItemClass.generateTreeItem(190, "CRM");
        TreeItemClass.generateTreeItem(191, "Settings");




        // The view wraps the finished root and shows the root node itself, since showRoot keeps
        // its default of true.
        tree = new TreeView(kuzaErp);

        // Fixed minimum size for the sidebar. The tree's preferred height follows the wrapping box
        // through the binding below.
        tree.setMinHeight(651);
        VBox vbox = new VBox();
        vbox.getChildren().add(tree);
        vbox.setMinWidth(232);


        tree.prefHeightProperty().bind(vbox.heightProperty());

        // The listener fires only when the selected item changes, so clicking the entry that is
        // already selected does not reload its screen. It also fires with null when the selection
        // is cleared, and the router ignores that case.
        tree.getSelectionModel().selectedItemProperty()
                .addListener((observable, oldValue, newValue) -> _lambda$getSideBarItems$1(observable, oldValue, newValue));

        return vbox;
    }


    /**
     * Permission filter. It adds item under tree only when the user's matrix details map the
     * item's id, as a string, to a value whose toString equals "1". Example: for id 122, a matrix
     * holding {"122": 1} passes; {"122": 0} prints "No permission to view Bank Transfers"; a
     * missing key makes get return null, toString throws, and the catch prints the id instead.
     */
    public void addToTree(TreeItem tree, TreeItem<TreeItemClass> item) {

        // Starts at "0" so the catch message still has a value when the failure happens before the
        // id is read, for example with a null user.
        String id = "0";
        try {
            // Read from the user on every call rather than kept between calls.
            HashMap<String, Object> matrixDetails = this.getUser().getMatrixDetails();
            // Concatenating with "" turns the numeric id into the string key the matrix uses; for
            // example, 122 becomes "122".
            id = item.getValue().getId() + "";
            String value = matrixDetails.get(id).toString();

            // Only a value that prints exactly as 1 passes. An Integer 1 or a String "1" is
            // accepted, while a Double 1.0 prints as "1.0" and is refused.
            if (value.equalsIgnoreCase("1")) {
                tree.getChildren().add(item);
            }
            else {
                System.out.println("No permission to view " + item.getValue().getDescription());
            }

        } catch (Exception y) {
            System.out.println("No permission for " + id + " Item name is " + item.getValue().getDescription());
        }


    }

    /**
     * The copyright link: the company's name and address from the settings.
     */
    private void _lambda$initialize$0(ActionEvent event) {
        // show() returns at once without waiting, so the click handler finishes while the alert
        // stays open.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("About");
        alert.setHeaderText(Config.saccoName);
        alert.setContentText(Config.companyAddress);
        alert.show();
    }

    /**
     * Loads a screen into holderVbox the way setUser loads the dashboard and returns its
     * controller.
     */
    private <C> C openScreen(String view) throws IOException {
        // A new loader for each call, so each screen gets its own controller instance.
        FXMLLoader loader = new FXMLLoader();
        Region itemPane;
        // Paths are resolved under /fxml/ on the classpath. If the file is missing, getResource
        // returns null and openStream throws a NullPointerException, which is not an IOException
        // and so reaches the router's catch unchanged. The try-with-resources closes the stream
        // once load has read it.
        try (InputStream in = this.getClass().getResource("/fxml/" + view).openStream()) {
            // The generic result of load is cast to Region here, so an FXML file whose root is not
            // a Region fails with a ClassCastException before anything on screen changes.
            itemPane = loader.load(in);
        }
        // holderVbox is cleared only after a successful load, so a failed load leaves the current
        // screen in place.
        itemPane.prefHeightProperty().bind(holderVbox.heightProperty().subtract(20));
        holderVbox.getChildren().clear();
        holderVbox.getChildren().add(itemPane);
        // Unchecked: the controller's type is inferred from the caller's assignment, for example
        // BanksController for banks.fxml. A mismatch throws a ClassCastException at that
        // assignment in the router.
        return loader.getController();
    }

    /**
     * Opens the generic list for a type: the caller adds its columns, then setDataParams loads it.
     */
    private <T> GeneralListController<T> openList(String type, String dataUrl, Class<T> model) throws IOException {
        // Every generic list loads generalList.fxml, and each call creates a new controller, so no
        // columns or parameters carry over from the last list.
        GeneralListController<T> list = openScreen("generalList.fxml");
        list.setUser(getUser());
        list.setType(type);
        list.setDataUrl(dataUrl);
        // Builds the parameterized type List<model>, for example List<BankTransfer>, in the form
        // Gson uses for generic types. Passing plain List.class would lose the element type.
        list.setListType(TypeToken.getParameterized(List.class, model).getType());
        return list;
    }

    /**
     * Builds a query parameter map from alternating keys and values. For example, params("posted",
     * 1, "reversed", 0) gives {posted=1, reversed=0} in that order, because LinkedHashMap keeps
     * insertion order. No arguments give an empty map. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, a key that is not a String throws
     * ClassCastException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /**
     * The menu router: opens the chosen entry's screen. Ids 90 and 121 stand for two entries each,
     * so those are told apart by their text.
     */
    private void _lambda$getSideBarItems$1(ObservableValue<? extends TreeItem<TreeItemClass>> observable, TreeItem<TreeItemClass> oldValue, TreeItem<TreeItemClass> newValue) {
        // Null arrives when the selection is cleared; returning here keeps entry from being
        // dereferenced.
        if (newValue == null) {
            return;
        }
        // The entry carries both the switch key and, for the shared ids, the label used to tell
        // entries apart.
        TreeItemClass entry = newValue.getValue();
        // One try around the whole switch: any failure while loading or setting up a screen is
        // printed, and the menu keeps working.
        try {
            switch (entry.getId()) {
                case 2:
                case 3: {
                    DashboardController dashboard = openScreen("dashboard.fxml");
                    dashboard.setUser(getUser());
                    break;
                }
                // --- finance ---
                case 121: {
                    // Matches the exact label, so renaming Regions in getSideBarItems would send
                    // that entry to the Banks screen instead.
                    if (entry.getDescription().equals("Regions")) {
                        GeneralListController<classes.Region> list = openList("region", "masterfetch?type=region", classes.Region.class);
                        list.addTableColumn("Id", "id", 0.15);
                        list.addTableColumn("Region", "name", 0.4);
                        list.addTableColumn("Regional Sales Manager", "rsmManager", 0.4);
                        // An empty map still goes through setDataParams, the call that loads the
                        // list according to openList's contract.
                        list.setDataParams(params());
                    } else {
                        BanksController banks = openScreen("banks.fxml");
                        banks.setUser(getUser());
                    }
                    break;
                }
                case 122:
                case 123:
                case 124: {
                    // 123 lists the posted transfers and 124 the reversed ones; both are read-only
                    boolean open = entry.getId() == 122;
                    GeneralListController<BankTransfer> list = openList("banktransfer", "masterfetch?type=banktransfer", BankTransfer.class);
                    list.addTableColumn("Transfer No.", "transferNo", 0.12);
                    list.addTableColumn("Date", "transferDate", 0.12);
                    list.addTableColumn("From", "fromBank", 0.16);
                    list.addTableColumn("To", "toBank", 0.16);
                    list.addTableColumn("Amount", "amount", 0.12);
                    list.addTableColumn("Description", "description", 0.2);
                    list.addTableColumn("External Ref.", "externalRefNo", 0.1);
                    // Edit is left at the list's own default here, unlike Items and the tax
                    // tables, which turn it off.
                    list.setNewRecordEnabled(open);
                    list.setDeleteRecordEnabled(open);
                    // Worked values: 122 sends posted=0 and reversed=0 with new and delete
                    // allowed; 123 sends posted=1 and reversed=0; 124 sends posted=1 and
                    // reversed=1.
                    list.setDataParams(params("posted", open ? 0 : 1, "reversed", entry.getId() == 124 ? 1 : 0));
                    break;
                }
                // Cases 131 to 136 give the user to dedicated screens, except 134 and 135, which
                // show code and name lists.
                case 131: {
                    ChartOfAccountsController accounts = openScreen("chartOfAccounts.fxml");
                    accounts.setUser(getUser());
                    break;
                }
                case 132: {
                    TransactionTypesController types = openScreen("transactionTypes.fxml");
                    types.setUser(getUser());
                    break;
                }
                case 133: {
                    FinancialReportsController reports = openScreen("financialReports.fxml");
                    reports.setUser(getUser());
                    break;
                }
                case 134: {
                    GeneralListController<ProfitNLoss> list = openList("profitnloss", "masterfetch?type=profitnloss", ProfitNLoss.class);
                    list.addTableColumn("Code", "code", 0.2);
                    list.addTableColumn("Name", "name", 0.7);
                    list.setDataParams(params());
                    break;
                }
                case 135: {
                    GeneralListController<BalanceSheet> list = openList("balancesheet", "masterfetch?type=balancesheet", BalanceSheet.class);
                    list.addTableColumn("Code", "code", 0.2);
                    list.addTableColumn("Name", "name", 0.7);
                    list.setDataParams(params());
                    break;
                }
                case 136: {
                    FinanceSetupController setups = openScreen("financeSetup.fxml");
                    setups.setUser(getUser());
                    break;
                }
                case 140:
                case 141:
                case 142: {
                    // 141 lists the posted journals and 142 the reversed ones; both are read-only
                    boolean open = entry.getId() == 140;
                    GeneralListController<Journal> list = openList("journal", "masterfetch?type=journals", Journal.class);
                    list.addTableColumn("Journal No.", "journalNo", 0.3);
                    list.addTableColumn("Date", "transactionDate", 0.3);
                    list.setNewRecordEnabled(open);
                    list.setDeleteRecordEnabled(open);
                    // Same flag scheme as bank transfers: 140 sends posted=0 and reversed=0; 141
                    // sends posted=1 and reversed=0; 142 sends posted=1 and reversed=1.
                    list.setDataParams(params("posted", open ? 0 : 1, "reversed", entry.getId() == 142 ? 1 : 0));
                    break;
                }
                case 144:
                case 145:
                case 146: {
                    PettyCashVouchersController vouchers = openScreen("pettyCashVouchers.fxml");
                    vouchers.setUser(getUser());
                    // Uses flags instead of query parameters: 144 gives posted false and reversed
                    // false, 145 gives true and false, and 146 gives true and true.
                    vouchers.setPosted(entry.getId() != 144);
                    vouchers.setReversed(entry.getId() == 146);
                    break;
                }
                case 147: {
                    ChargeItemsController chargeItems = openScreen("chargeItems.fxml");
                    chargeItems.setUser(getUser());
                    // Category 3 of the shared charge items screen; categories 1 and 2 serve the
                    // customer and vendor charge items below.
                    chargeItems.setCategory(3);
                    break;
                }

                // --- customers and vendors ---
                case 82: {
                    CustomersController customersScreen = openScreen("customers.fxml");
                    customersScreen.setUser(getUser());
                    break;
                }
                case 83:
                case 84: {
                    CustomerInvoicesController invoicesScreen = openScreen("customerInvoices.fxml");
                    invoicesScreen.setUser(getUser());
                    // 84 switches the same screen to posted invoices, while 83 shows the open
                    // ones; receipts, vendor invoices and payment vouchers below follow the same
                    // pattern.
                    invoicesScreen.setPosted(entry.getId() == 84);
                    break;
                }
                case 85:
                case 86: {
                    CustomerReceiptsController receiptsScreen = openScreen("customerReceipts.fxml");
                    receiptsScreen.setUser(getUser());
                    receiptsScreen.setPosted(entry.getId() == 86);
                    break;
                }
                case 87:
                case 95: {
                    // posting group categories: 1 customers, 2 vendors
                    PostingGroupsController groupsScreen = openScreen("postingGroups.fxml");
                    groupsScreen.setUser(getUser());
                    groupsScreen.setCategory(entry.getId() == 87 ? 1 : 2);
                    break;
                }
                case 88:
                case 96: {
                    // charge item categories: 1 customer, 2 vendor
                    ChargeItemsController chargeItemsScreen = openScreen("chargeItems.fxml");
                    chargeItemsScreen.setUser(getUser());
                    chargeItemsScreen.setCategory(entry.getId() == 88 ? 1 : 2);
                    break;
                }
                case 90: {
                    // "All Vendors" lists the general vendors, "Sales Reps" the sales reps
                    boolean reps = entry.getDescription().equals("Sales Reps");
                    GeneralListController<Vendor> list = openList(reps ? "salesrep" : "vendor", "masterfetch?type=vendor", Vendor.class);
                    list.addTableColumn(reps ? "Sales Rep No" : "Vendor No", "vendorNumber", 0.15);
                    list.addTableColumn("Name", "fullName", 0.3);
                    list.addTableColumn("Phone", "vendorPhone", 0.15);
                    list.addTableColumn("Email", "vendorEmail", 0.2);
                    list.addTableColumn("Balance", "balanceString", 0.15);
                    // Both entries read the same URL and differ only by list type, header and this
                    // parameter: Sales Reps sends {vendorType=Sales Rep}, and All Vendors sends
                    // {vendorType=General Vendor}.
                    list.setDataParams(params("vendorType", reps ? "Sales Rep" : "General Vendor"));
                    break;
                }
                case 91:
                case 92: {
                    VendorInvoicesController invoices = openScreen("vendorInvoices.fxml");
                    invoices.setUser(getUser());
                    invoices.setPosted(entry.getId() == 92);
                    break;
                }
                case 93:
                case 94: {
                    PaymentVouchersController vouchers = openScreen("paymentVouchers.fxml");
                    vouchers.setUser(getUser());
                    vouchers.setPosted(entry.getId() == 94);
                    break;
                }

                // --- shop and fixed assets ---
                case 18: {
                    // The brand, tax group, unit of measure, location and stock transfer lists
                    // keep the list's default new, edit and delete settings.
                    GeneralListController<ItemBrand> list = openList("itembrand", "masterfetch?type=itembrand", ItemBrand.class);
                    list.addTableColumn("Id", "id", 0.2);
                    list.addTableColumn("Brand Name", "name", 0.7);
                    list.setDataParams(params());
                    break;
                }
                case 19: {
                    GeneralListController<TaxGroup> list = openList("taxgroup", "masterfetch?type=taxgroup", TaxGroup.class);
                    list.addTableColumn("Code", "code", 0.2);
                    list.addTableColumn("Tax Group", "name", 0.5);
                    list.addTableColumn("Percentage", "percentage", 0.2);
                    list.setDataParams(params());
                    break;
                }
                case 20: {
                    GeneralListController<UnitOfMeasure> list = openList("unitofmeasure", "masterfetch?type=unitofmeasure", UnitOfMeasure.class);
                    list.addTableColumn("Id", "id", 0.2);
                    list.addTableColumn("Unit Of Measure", "name", 0.7);
                    list.setDataParams(params());
                    break;
                }
                case 21: {
                    // No item form exists in the code: the list only shows the stored items.
                    GeneralListController<ShopItem> list = openList("shopitems", "masterfetch?type=shopitems", ShopItem.class);
                    list.addTableColumn("Code", "code", 0.2);
                    list.addTableColumn("Item", "name", 0.5);
                    list.addTableColumn("Price", "price", 0.2);
                    list.setNewRecordEnabled(false);
                    list.setEditRecordEnabled(false);
                    list.setDeleteRecordEnabled(false);
                    list.setDataParams(params());
                    break;
                }
                case 22: {
                    GeneralListController<ShopLocation> list = openList("shoplocation", "masterfetch?type=shoplocation", ShopLocation.class);
                    list.addTableColumn("Id", "id", 0.2);
                    list.addTableColumn("Location", "name", 0.7);
                    list.setDataParams(params());
                    break;
                }
                case 24: {
                    GeneralListController<StockTransfer> list = openList("stocktransfer", "masterfetch?type=stocktransfer", StockTransfer.class);
                    list.addTableColumn("Transfer No.", "code", 0.2);
                    list.addTableColumn("Date", "dateCreated", 0.2);
                    list.addTableColumn("From", "transferFrom", 0.25);
                    list.addTableColumn("To", "transferTo", 0.25);
                    list.setDataParams(params());
                    break;
                }
                case 26:
                case 27:
                case 28: {
                    GeneralListController<ExpressSale> list = openList("expresssale", "masterfetch?type=expresssale", ExpressSale.class);
                    list.addTableColumn("Sale No.", "code", 0.15);
                    list.addTableColumn("Date", "saleDate", 0.15);
                    list.addTableColumn("Location", "location", 0.2);
                    list.addTableColumn("Bank", "bank", 0.2);
                    list.addTableColumn("Ext. Doc. No.", "extDocNo", 0.2);
                    list.setNewRecordEnabled(entry.getId() == 26);
                    list.setDeleteRecordEnabled(entry.getId() == 26);
                    // 26 sends {posted=0}; 27 sends {posted=1, reversed=0}; 28 sends {posted=1,
                    // reversed=1}. Only 26 allows adding or deleting.
                    list.setDataParams(entry.getId() == 26 ? params("posted", 0) : params("posted", 1, "reversed", entry.getId() == 28 ? 1 : 0));
                    break;
                }
                case 29: {
                    PostingGroupsController postingGroups = openScreen("postingGroups.fxml");
                    postingGroups.setUser(getUser());
                    // The code names no item category: 3 follows 1 = customers and 2 = vendors.
                    postingGroups.setCategory(3);
                    break;
                }
                // Assets, departments, users and number series follow the same
                // openScreen-then-setUser pattern with no further setup.
                case 103: {
                    AllAssetsController assets = openScreen("allAssets.fxml");
                    assets.setUser(getUser());
                    break;
                }
                case 108:
                case 119: {
                    // 119 lists the posted acquisitions, which are read-only
                    boolean posted = entry.getId() == 119;
                    GeneralListController<AssetAcquisition> list = openList("assetacquisition", "masterfetch?type=assetacquisition", AssetAcquisition.class);
                    list.addTableColumn("Acquisition No", "acquisitionNo", 0.15);
                    list.addTableColumn("Asset", "asset", 0.25);
                    list.addTableColumn("Vendor", "vendor", 0.25);
                    list.addTableColumn("Purchase Date", "purchaseDate", 0.15);
                    list.addTableColumn("Buying Price", "buyingPriceString", 0.18);
                    list.setNewRecordEnabled(!posted);
                    list.setDeleteRecordEnabled(!posted);
                    // 108 sends posted=0 and 119 sends posted=1; disposals and
                    // appreciation/depreciation below use the same two-value scheme.
                    list.setDataParams(params("posted", posted ? 1 : 0));
                    break;
                }
                case 104:
                case 105: {
                    // 105 lists the posted disposals, which are read-only
                    boolean posted = entry.getId() == 105;
                    GeneralListController<AssetDisposal> list = openList("assetdisposal", "masterfetch?type=assetdisposal", AssetDisposal.class);
                    list.addTableColumn("Disposal No", "disposalNo", 0.15);
                    list.addTableColumn("Asset", "asset", 0.25);
                    list.addTableColumn("Customer", "customer", 0.25);
                    list.addTableColumn("Disposal Date", "disposalDate", 0.15);
                    list.addTableColumn("Selling Price", "sellingPriceString", 0.18);
                    list.setNewRecordEnabled(!posted);
                    list.setDeleteRecordEnabled(!posted);
                    list.setDataParams(params("posted", posted ? 1 : 0));
                    break;
                }
                case 106:
                case 107: {
                    // 107 lists the posted vouchers, which are read-only
                    boolean posted = entry.getId() == 107;
                    GeneralListController<AppreciationDepreciation> list = openList("appreciationdepreciation", "masterfetch?type=appreciationdepreciation", AppreciationDepreciation.class);
                    list.addTableColumn("Voucher No", "voucherNo", 0.12);
                    list.addTableColumn("Date", "computationDate", 0.12);
                    list.addTableColumn("Type", "computationType", 0.12);
                    list.addTableColumn("Asset", "asset", 0.2);
                    list.addTableColumn("Description", "description", 0.2);
                    list.addTableColumn("Method", "computationMethod", 0.1);
                    list.addTableColumn("Rate/Amount", "rateAmountString", 0.12);
                    list.setNewRecordEnabled(!posted);
                    list.setDeleteRecordEnabled(!posted);
                    list.setDataParams(params("posted", posted ? 1 : 0));
                    break;
                }

                // --- hr and leave ---
                case 151:
                case 152: {
                    AllEmployeesController employees = openScreen("allEmployees.fxml");
                    employees.setUser(getUser());
                    // The same screen shows former employees with exited=1 for 152 and current
                    // ones with exited=0 for 151.
                    employees.setParams(params("exited", entry.getId() == 152 ? 1 : 0));
                    break;
                }
                case 153: {
                    DepartmentsController departments = openScreen("departments.fxml");
                    departments.setUser(getUser());
                    break;
                }
                case 156:
                case 157:
                case 158: {
                    GeneralListController<LeaveApplication> list = openList("leaveapplication", "masterfetch?type=leaveapplications", LeaveApplication.class);
                    list.addTableColumn("No", "id", 0.12);
                    list.addTableColumn("Employee", "employee", 0.24);
                    list.addTableColumn("Leave Type", "leaveType", 0.18);
                    list.addTableColumn("Start Date", "startDate", 0.15);
                    list.addTableColumn("Days", "noOfDays", 0.1);
                    list.addTableColumn("Return Date", "returnDate", 0.15);
                    // Only the open applications keep the list's default new and delete settings.
                    if (entry.getId() != 156) {
                        list.setNewRecordEnabled(false);
                        list.setDeleteRecordEnabled(false);
                    }
                    // 156 sends {posted=0}; 157 sends {posted=1, reversed=0}; 158 sends
                    // {reversed=1} with no posted key at all.
                    list.setDataParams(entry.getId() == 156 ? params("posted", 0) : entry.getId() == 157 ? params("posted", 1, "reversed", 0) : params("reversed", 1));
                    break;
                }
                case 160: {
                    LeaveAllocation allocation = openScreen("leaveAllocation.fxml");
                    allocation.setUser(getUser());
                    break;
                }
                case 161: {
                    GeneralListController<PublicHoliday> list = openList("holiday", "masterfetch?type=holidays", PublicHoliday.class);
                    list.addTableColumn("Name", "name", 0.45);
                    list.addTableColumn("Date", "date", 0.25);
                    list.addTableColumn("Annual", "annual", 0.2);
                    list.setDataParams(params());
                    break;
                }
                case 162: {
                    GeneralListController<LeaveType> list = openList("leavetype", "masterfetch?type=leavetypes", LeaveType.class);
                    list.addTableColumn("No", "no", 0.08);
                    list.addTableColumn("Description", "description", 0.32);
                    list.addTableColumn("Gender", "gender", 0.14);
                    list.addTableColumn("Min Days", "minDays", 0.12);
                    list.addTableColumn("Max Days", "maxDays", 0.12);
                    list.addTableColumn("Weekends", "includeWeekends", 0.12);
                    list.setDataParams(params());
                    break;
                }

                // --- payroll ---
                case 163: {
                    PayrollEmployeesController employees = openScreen("payrollEmployees.fxml");
                    // This flag is set before setUser, which makes this the only screen here that
                    // is configured before it receives the user.
                    employees.setCareteker(false);
                    employees.setUser(getUser());
                    break;
                }
                case 164:
                case 165: {
                    // 165 lists the posted vouchers, which are read-only
                    boolean posted = entry.getId() == 165;
                    GeneralListController<SalaryVoucher> list = openList("salaryvoucher", "masterfetch?type=salaryvouchers", SalaryVoucher.class);
                    list.addTableColumn("Voucher No", "voucherNo", 0.15);
                    list.addTableColumn("Month", "month", 0.15);
                    list.addTableColumn("Year", "year", 0.1);
                    list.addTableColumn("Disbursement Date", "disbursementDate", 0.17);
                    list.addTableColumn("Paying Bank", "payingBank", 0.2);
                    list.addTableColumn("Total Net Pay", "totalNetPayString", 0.18);
                    list.setNewRecordEnabled(!posted);
                    list.setDeleteRecordEnabled(!posted);
                    list.setDataParams(params("posted", posted ? 1 : 0));
                    break;
                }
                case 166:
                case 167: {
                    boolean allowances = entry.getId() == 166;
                    // The type also serves as the URL suffix; for example, 166 gives
                    // masterfetch?type=payrollallowance.
                    String type = allowances ? "payrollallowance" : "payrolldeduction";
                    GeneralListController<AllowancesDeductions> list = openList(type, "masterfetch?type=" + type, AllowancesDeductions.class);
                    list.addTableColumn("Code", "code", 0.15);
                    list.addTableColumn("Name", "name", 0.3);
                    // The third column reads a different field for each case: glAccount for
                    // allowances and vendorGlAccount for deductions.
                    if (allowances) {
                        list.addTableColumn("G/L Account", "glAccount", 0.25);
                    } else {
                        list.addTableColumn("Vendor / G/L Account", "vendorGlAccount", 0.25);
                    }
                    list.addTableColumn("Taxable", "taxableCheckbox", 0.12);
                    list.addTableColumn("Disabled", "disabledCheckbox", 0.12);
                    list.setDataParams(params());
                    break;
                }
                case 168:
                case 169: {
                    // the PAYE and NHIF bands that payroll reads; no form edits them
                    String type = entry.getId() == 168 ? "taxbrackets" : "nhifrates";
                    GeneralListController<TaxTables> list = openList(type, "masterfetch?type=" + type, TaxTables.class);
                    list.addTableColumn("Band", "bandNo", 0.1);
                    list.addTableColumn("Description", "bandDescription", 0.3);
                    list.addTableColumn("Lower Limit", "lowerLimit", 0.18);
                    list.addTableColumn("Upper Limit", "upperLimit", 0.18);
                    // Both tables read percentageRate; only the header changes, to Rate (%) for
                    // 168 and Amount for 169.
                    list.addTableColumn(entry.getId() == 168 ? "Rate (%)" : "Amount", "percentageRate", 0.18);
                    list.setNewRecordEnabled(false);
                    list.setEditRecordEnabled(false);
                    list.setDeleteRecordEnabled(false);
                    list.setDataParams(params());
                    break;
                }
                case 171:
                case 172:
                case 173: {
                    GeneralListController<SalaryAdvance> list = openList("salaryadvance", "masterfetch?type=salaryadvances", SalaryAdvance.class);
                    list.addTableColumn("Advance No", "id", 0.13);
                    list.addTableColumn("Employee", "employee", 0.25);
                    list.addTableColumn("Amount", "amount", 0.13);
                    list.addTableColumn("Date", "date", 0.13);
                    list.addTableColumn("External Doc No", "extDocNo", 0.15);
                    list.addTableColumn("Bank", "bank", 0.18);
                    if (entry.getId() != 171) {
                        list.setNewRecordEnabled(false);
                        list.setDeleteRecordEnabled(false);
                    }
                    // Same scheme as leave applications: 171 sends {posted=0}; 172 sends
                    // {posted=1, reversed=0}; 173 sends {reversed=1}.
                    list.setDataParams(entry.getId() == 171 ? params("posted", 0) : entry.getId() == 172 ? params("posted", 1, "reversed", 0) : params("reversed", 1));
                    break;
                }
                case 175:
                case 176:
                case 177:
                case 178: {
                    GeneralListController<StaffLoan> list = openList("staffloan", "masterfetch?type=staffloans", StaffLoan.class);
                    list.addTableColumn("Loan No", "id", 0.12);
                    list.addTableColumn("Employee", "employee", 0.22);
                    list.addTableColumn("Amount", "amount", 0.12);
                    list.addTableColumn("Monthly Repayment", "monthlyRepayment", 0.13);
                    list.addTableColumn("Date", "date", 0.11);
                    list.addTableColumn("External Doc No", "extDocNo", 0.13);
                    list.addTableColumn("Bank", "bank", 0.14);
                    if (entry.getId() != 175) {
                        list.setNewRecordEnabled(false);
                        list.setDeleteRecordEnabled(false);
                    }
                    int id = entry.getId();
                    // 175 sends {posted=0}; 176 sends {posted=1, reversed=0, cleared=0}; 177 sends
                    // {posted=1, reversed=0, cleared=1}; 178 sends {reversed=1}.
                    list.setDataParams(id == 175 ? params("posted", 0) : id == 178 ? params("reversed", 1) : params("posted", 1, "reversed", 0, "cleared", id == 177 ? 1 : 0));
                    break;
                }
                case 179: {
                    PayrollSetups setups = openScreen("payrollSetups.fxml");
                    setups.setUser(getUser());
                    break;
                }

                // --- sms and it administration ---
                case 181:
                case 182: {
                    GeneralListController<Sms> list = openList("sms", "masterfetch?type=sms", Sms.class);
                    list.addTableColumn("Id", "id", 0.08);
                    list.addTableColumn("Name", "name", 0.2);
                    list.addTableColumn("Number", "number", 0.15);
                    // The Message width depends on the entry: for 181 the widths add up to
                    // 0.08+0.2+0.15+0.25+0.12+0.12+0.05 = 0.97, and for 182 to
                    // 0.08+0.2+0.15+0.3+0.12+0.12 = 0.97, so the Send column's 0.05 is taken from
                    // Message.
                    list.addTableColumn("Message", "maskifiedMessage", entry.getId() == 181 ? 0.25 : 0.3);
                    // 182 shows sentOn and filters with status=sent, while 181 shows status and
                    // sends no filter.
                    list.addTableColumn(entry.getId() == 182 ? "Sent On" : "Status", entry.getId() == 182 ? "sentOn" : "status", 0.12);
                    list.addTableColumn("Entered On", "enteredOn", 0.12);
                    if (entry.getId() == 181) {
                        // Only the Messages list gets the Send column.
                        list.addTableColumn("Send", "send", 0.05);
                    }
                    list.setDataParams(entry.getId() == 182 ? params("status", "sent") : params());
                    break;
                }
                case 184: {
                    GeneralListController<Contact> list = openList("contact", "masterfetch?type=contacts", Contact.class);
                    list.addTableColumn("Id", "id", 0.2);
                    list.addTableColumn("Name", "name", 0.45);
                    list.addTableColumn("Phone Number", "phoneNumber", 0.3);
                    list.setDataParams(params());
                    break;
                }
                case 185: {
                    GeneralListController<ContactsGroup> list = openList("contactgroup", "masterfetch?type=contactgroup", ContactsGroup.class);
                    list.addTableColumn("Id", "id", 0.2);
                    list.addTableColumn("Group Name", "name", 0.75);
                    list.setDataParams(params());
                    break;
                }
                case 224: {
                    GeneralListController<UserRoles> list = openList("userrole", "masterfetch?type=userroles", UserRoles.class);
                    list.addTableColumn("Id", "id", 0.2);
                    list.addTableColumn("Role Name", "name", 0.75);
                    // Adds a Rights button to each record, bound to the action name edituserrole.
                    // A new button instance is created each time the list opens.
                    list.addRecordActionButton(new com.jfoenix.controls.JFXButton("Rights"), "edituserrole");
                    list.setDataParams(params());
                    break;
                }
                case 188: {
                    AllUsersController users = openScreen("allUsers.fxml");
                    users.setUser(getUser());
                    break;
                }
                case 189: {
                    NumberSeriesController series = openScreen("numberSeries.fxml");
                    series.setUser(getUser());
                    break;
                }

                default:
                    // Branch headers such as Finance (120) or Leave Management (155), and any
                    // entry without a case, end here and only print their label; the current
                    // screen stays.
                    System.out.println("No screen for " + entry.getDescription());
            }
        } catch (Exception e) {
            // Printed only. If the failure came after openScreen had swapped the content, the new
            // screen stays but may be only partly set up.
            e.printStackTrace();
        }
    }

}
