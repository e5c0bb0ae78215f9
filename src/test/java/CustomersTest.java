/*
 * Exercises the customer side through its menus. Each test first seeds G/L accounts, posting
 * groups, customers and charge items through the same server routes the forms use, then works the
 * screens and checks both what they display and what the server returns. The helpers at the bottom
 * return the numbers or codes the server assigns, and later steps use them to pick exact rows in
 * tables, combo boxes and the customer selection dialog. Amounts are compared as formatted text
 * from labels and hyperlinks or as doubles from model objects. fireLater and answer are used where
 * a button opens a window or a confirmation that waits.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.ChargeItem;
import classes.Config;
import classes.Customer;
import classes.CustomerInvoiceLines;
import classes.CustomerInvoices;
import classes.CustomerReceipt;
import classes.PostingGroup;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.Window;
import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.Test;

/**
 * Customers: the customer list and its forms and reports, customer invoices and receipts, and the
 * posting groups and charge items of customers and vendors, through the menu.
 */
class CustomersTest extends FxTestSupport {

    /**
     * Covers the add form's validation, the photo's context menu, a stored photo surviving an
     * edit, and removal from the list.
     */
    @Test
    void aCustomerIsAddedEditedAndDeletedFromTheList() throws Exception {
        // postingGroup returns the server's group code, compared later with the code on the saved
        // customer.
        int group = postingGroup("CT Retail", account("CT1100", "CT Debtors"));
        openMenu("All Customers");
        click(screen("addCustomer"));
        type("customerName", "Ann");
        // A three-letter name and no posting group give two messages joined by a newline.
        click(dialogNode("addCustomer"));
        assertEquals("Please enter the customer name. It's a minimum of 4 characters\nPlease select the customer posting group", paneText());
        // the photo's menu: "Reset to Default" takes holder.png, the photo that is sent
        Node photo = dialogNode("customerImage");
        fx(() -> {
            // A context-menu request on the image opens its menu as a separate ContextMenu window;
            // the item is found by its text and fired, then the menu is hidden so it does not stay
            // open.
            photo.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null));
            // The window list is copied first because hiding the menu changes Window.getWindows
            // while the loop runs.
            for (Window w : List.copyOf(Window.getWindows())) {
                if (w instanceof ContextMenu) {
                    ((ContextMenu) w).getItems().stream().filter(i -> i.getText().equals("Reset to Default")).findFirst().get().fire();
                    w.hide();
                }
            }
            return null;
        });
        assertTrue(fx(() -> ((ImageView) photo).getImage() != null));
        type("customerName", "Ann Ctestcustomer");
        type("idNo", "CT0001");
        type("phoneNumber", "0711000101");
        fx(() -> choose(dialogNode("customerPostingGroup"), "CT Retail"));
        click(dialogNode("addCustomer"));
        settle();
        Customer added = row("Ann Ctestcustomer");
        // New customers get a server-assigned number with a CUS prefix.
        assertTrue(added.getCustomerNumber().startsWith("CUS"));
        assertEquals(group, added.getCustomerPostingGroup().getCode());
        // The stored image must equal the Base64 of holder.png, the file behind the reset item.
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("holder.png"))), added.getImage());

        // an edit without a new photo keeps the stored one
        String gif = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("loading.gif")));
        // The photo is replaced through the route with the GIF so the edit below starts from an
        // image that differs from the form's default.
        call("mastercreate?type=customer", "customerNo", added.getCustomerNumber(), "contactPhoto", gif);
        click(screen("refresh"));
        TableView<Customer> table = screen("allCustomers");
        select(table, row("Ann Ctestcustomer"));
        // The edit dialog waits, so it is opened with fireLater; its number label confirms it
        // loaded this customer.
        fireLater(screen("editCustomer"));
        assertEquals(added.getCustomerNumber(), fx(() -> ((Label) dialogNode("customerNumber")).getText()));
        type("email", "ann@ctest.example");
        click(dialogNode("addCustomer"));
        settle();
        assertEquals("ann@ctest.example", row("Ann Ctestcustomer").getCustomerEmail());
        // The edit sends only a new email, so the GIF must still be the image rather than the
        // default holder.png.
        assertEquals(gif, row("Ann Ctestcustomer").getImage());

        select(table, row("Ann Ctestcustomer"));
        click(screen("deleteCustomer"));
        settle();
        // startsWith also matches the name as the list shows it, with its blank trailing parts.
        assertTrue(fx(() -> table.getItems().stream().noneMatch(c -> c.getCustomerName().startsWith("Ann Ctestcustomer"))));
    }

    /**
     * Builds an invoice with a taxed charge line and a unit-priced item line, checks validation
     * and totals, posts it, and finds it among posted invoices and in its report.
     */
    @Test
    void anInvoiceIsMadeForACustomerChosenInTheSelectionDialogThenPostedAndShown() throws Exception {
        String customer = customer("Ben Ctestinvoice", postingGroup("CT Invoice Group", account("CT1101", "CT Debtors 2")));
        // Category 1 with a 16% rate makes the charge item taxable, since the helper sends the
        // taxable flag only for a rate above 0.
        chargeItem("CT Consulting", 1, "CT1101", 16);
        newInvoiceFor(customer);
        assertEquals(customer, fx(() -> ((Hyperlink) dialogNode("customerNo")).getText()));
        fx(() -> choose(dialogNode("item"), "CT Consulting"));
        // A quantity of 0 is refused; the line is added only once the quantity becomes 2.
        type("quantity", "0");
        type("unitPrice", "1000");
        click(dialogNode("addLine"));
        assertEquals("Quantity cannot be less or equal to zero", paneText());
        type("quantity", "2");
        click(dialogNode("addLine"));
        settle();
        // the charge item is taxable at 16%: 2 x 1000 plus 320 VAT
        assertEquals("2,320.00", fx(() -> ((Hyperlink) dialogNode("totalAmount")).getText()));
        // The VAT label holds only the tax part: 16% of 2 × 1,000 = 2,000 is 320.00.
        assertEquals("320.00", fx(() -> ((Hyperlink) dialogNode("totalVAT")).getText()));
        // an item line: the item's price, then the chosen unit's price, 2 boxes of Bar Soap at 2,200
        fx(() -> choose(dialogNode("type"), "Items"));
        fx(() -> choose(dialogNode("item"), "Bar Soap"));
        // Choosing the item fills its base price, 95.0; changing the unit to the box replaces it
        // with the box price, 2200.0.
        assertEquals("95.0", fx(() -> ((TextField) dialogNode("unitPrice")).getText()));
        fx(() -> choose(dialogNode("unitOfMeasure"), "Box of 24"));
        assertEquals("2200.0", fx(() -> ((TextField) dialogNode("unitPrice")).getText()));
        type("quantity", "2");
        click(dialogNode("addLine"));
        settle();
        // Each entry is the unit column then the total: the charge line has no unit, hence the
        // leading blank, and the soap line is 2 × 2,200 = 4,400.00.
        assertEquals("[ 2,320.00, Box of 24 4,400.00]", invoiceLinesShown());
        // Grand total: 2,320 + 4,400 = 6,720.00.
        assertEquals("6,720.00", fx(() -> ((Hyperlink) dialogNode("totalAmount")).getText()));
        String invoiceNo = fx(() -> ((Hyperlink) dialogNode("invoiceNo")).getText());
        assertTrue(invoiceNo.startsWith("CINV"), invoiceNo);
        // Posting asks for confirmation, which answer accepts with OK.
        fireLater(dialogNode("postInvoice"));
        answer(ButtonType.OK);
        settle();

        openMenu("Posted Customer Invoices");
        TableView<CustomerInvoices> posted = screen("invoices");
        // waitFor retries until the posted list contains this invoice number.
        CustomerInvoices shown = waitFor(() -> posted.getItems().stream().filter(i -> i.getInvoiceNo().equals(invoiceNo)).findFirst().orElse(null));
        assertEquals(6720.0, shown.getTotalAmount());
        // The customer had no earlier entries, so the whole 6,720 becomes the balance.
        assertEquals(6720.0, shown.getCustomer().getBalance());
        // a posted invoice is cancelled by nothing here: its delete is refused
        assertFalse(new CustomerInvoices().deleteInvoice(invoiceNo, null).isStatus());
        select(posted, shown);
        click(screen("viewInvoice"));
        assertTrue(reportShown("Customer Invoice"));
    }

    /**
     * Checks that the unit chosen for an item line does not carry over into the next charge line
     * of the entry form.
     */
    @Test
    void aChargeLineTakesNoUnitFromTheItemLineBeforeIt() throws Exception {
        String customer = customer("Eve Ctestunit", postingGroup("CT Unit Group", account("CT1104", "CT Debtors 5")));
        chargeItem("CT Unit Fee", 1, "CT1104", 0);
        newInvoiceFor(customer);
        fx(() -> choose(dialogNode("type"), "Items"));
        fx(() -> choose(dialogNode("item"), "Bar Soap"));
        fx(() -> choose(dialogNode("unitOfMeasure"), "Box of 24"));
        // No quantity is typed, yet the line totals 2,200.00, one box.
        click(dialogNode("addLine"));
        settle();
        // a charge item line after it has no unit, not the box of the line before
        fx(() -> choose(dialogNode("type"), "Charge Items"));
        fx(() -> choose(dialogNode("item"), "CT Unit Fee"));
        type("unitPrice", "320");
        click(dialogNode("addLine"));
        settle();
        // The second entry starts with a blank because its unit cell is empty, and its 320.00
        // carries no tax since the item's rate is 0.
        assertEquals("[Box of 24 2,200.00,  320.00]", invoiceLinesShown());
        closeDialog("invoiceLines");
    }

    /**
     * An invoice of 1,500 is posted through the routes and a 500 receipt through the form; the
     * list, the statement route and the reports must then all show 1,000 owed.
     */
    @Test
    void aPostedReceiptLowersTheBalanceWhichTheListAndStatementShow() throws Exception {
        String customer = customer("Cat Ctestreceipt", postingGroup("CT Receipt Group", account("CT1102", "CT Debtors 3")));
        chargeItem("CT Rent", 1, "CT1102", 0);
        // A fixed invoice number lets the statement's first entry be matched to it.
        String invoiceNo = "CTINV0001";
        call("mastercreate?type=customerinvoice", "invoiceNo", invoiceNo, "customer", customer, "invoiceDate", "2024-01-10", "shopLocationCode", 0);
        // The line route takes the charge item's code, so it is looked up by name in category 1.
        call("mastercreate?type=customerinvoiceline", "invoiceNo", invoiceNo, "itemType", "Charge Items", "itemNo", chargeItemCode("CT Rent"),
                "description", "Rent", "unitPrice", "1500", "quantity", "1", "uomRelationshipCode", 0);
        // The invoice must be posted before the receipt, or the balance checks would start from 0.
        assertTrue(new CustomerInvoices().postInvoice(invoiceNo, null).isStatus());

        openMenu("Customer Receipts");
        click(screen("newReceipt"));
        settle();
        fx(() -> {
            ComboBox<Customer> who = dialogNode("myCustomer");
            who.setValue(who.getItems().stream().filter(c -> c.getCustomerNumber().equals(customer)).findFirst().get());
            ((DatePicker) dialogNode("paymentDate")).setValue(java.time.LocalDate.of(2024, 2, 1));
            return null;
        });
        // Saving with no amount is refused before any receipt number is given.
        click(dialogNode("save"));
        assertEquals("Please enter a valid value for amount", paneText());
        type("amount", "500");
        click(dialogNode("save"));
        // Saving assigns the receipt number, with a CRCT prefix, and shows it in the label.
        String receiptNo = fx(() -> ((Label) dialogNode("receiptNumber")).getText());
        assertTrue(receiptNo.startsWith("CRCT"), receiptNo);
        fireLater(dialogNode("postReceipt"));
        answer(ButtonType.OK);
        settle();

        openMenu("Posted Customer Receipts");
        TableView<CustomerReceipt> receipts = screen("allReceipts");
        CustomerReceipt receipt = waitFor(() -> receipts.getItems().stream().filter(r -> r.getReceiptNo().equals(receiptNo)).findFirst().orElse(null));
        assertEquals("500.00", receipt.getAmountString());
        select(receipts, receipt);
        click(screen("viewReceipt"));
        assertTrue(reportShown("Customer Receipt"));

        openMenu("All Customers");
        // 1,500 invoiced minus 500 received leaves 1,000.00 on the customer's row.
        assertEquals("1,000.00", row("Cat Ctestreceipt").getBalanceString());
        // The statement route returns one JSON object per entry, read here as a JsonArray.
        JsonArray statement = new Gson().fromJson(Config.loadDataFromPhp("masterfetch?type=customerentries", Map.of("customerNo", customer), null), JsonArray.class);
        // Two entries: the invoice first, then the receipt, whose running balance is 1,000.
        assertEquals(2, statement.size());
        assertEquals(invoiceNo, statement.get(0).getAsJsonObject().get("documentNo").getAsString());
        assertEquals(1000.0, statement.get(1).getAsJsonObject().get("balance").getAsDouble());
        TableView<Customer> table = screen("allCustomers");
        select(table, row("Cat Ctestreceipt"));
        click(screen("customerStatement"));
        assertTrue(reportShown("Customer Statement"));
        click(screen("allCustomersReport"));
        assertTrue(reportShown("All Customers List"));
    }

    /**
     * Customer posting groups: the add dialog keeps the typed name when the account is missing,
     * the list counts customers per group, a rename is saved, and the vendor list stays apart.
     */
    @Test
    void postingGroupsAreKeptPerCategoryWithTheirAccountAndMemberCount() throws Exception {
        account("CT1103", "CT Wholesale Debtors");
        openMenu("Customer Posting Groups");
        // The add and edit forms are plain dialogs, so their fields are found by style class and
        // the first button type is pressed to confirm.
        fireLater(screen("addPostingGroup"));
        fx(() -> {
            ((TextField) dialog().lookup(".text-field")).setText("CT Wholesale");
            ((Button) dialog().lookupButton(dialog().getButtonTypes().get(0))).fire();
            return null;
        });
        settle();
        // The error goes to the screen's notification pane, not to the dialog.
        assertEquals("Please select the G/L Account", fx(() -> ((NotificationPane) screen("notificationPane")).getText()));
        // the dialog stays open with the typed name, so the account is picked in it
        fx(() -> {
            assertEquals("CT Wholesale", ((TextField) dialog().lookup(".text-field")).getText());
            choose((ComboBox<?>) dialog().lookup(".combo-box"), "CT Wholesale Debtors");
            ((Button) dialog().lookupButton(dialog().getButtonTypes().get(0))).fire();
            return null;
        });
        settle();
        TableView<PostingGroup> table = screen("allPostingGroups");
        PostingGroup group = waitFor(() -> table.getItems().stream().filter(g -> g.getName().equals("CT Wholesale")).findFirst().orElse(null));
        assertEquals("CT1103", group.getAccount().getAccountNumber());
        // One customer joined to the new group should raise its count to 1 after a refresh.
        customer("Dan Ctestgroup", group.getCode());
        click(screen("refresh"));
        settle();
        // The filter waits for the count to reach 1; getCount on the row found repeats the check.
        assertEquals(1, waitFor(() -> table.getItems().stream().filter(g -> g.getName().equals("CT Wholesale") && g.getCount() == 1).findFirst().orElse(null)).getCount());

        select(table, fx(() -> table.getItems().stream().filter(g -> g.getName().equals("CT Wholesale")).findFirst().get()));
        fireLater(screen("editPostingGroup"));
        fx(() -> {
            ((TextField) dialog().lookup(".text-field")).setText("CT Wholesale East");
            ((Button) dialog().lookupButton(dialog().getButtonTypes().get(0))).fire();
            return null;
        });
        settle();
        // The renamed group must appear under its new name; waitFor fails if it never does.
        waitFor(() -> table.getItems().stream().filter(g -> g.getName().equals("CT Wholesale East")).findFirst().orElse(null));

        openMenu("Vendor Posting Groups");
        TableView<PostingGroup> vendorGroups = screen("allPostingGroups");
        // A group added in the customer category must not show in the vendor list.
        assertTrue(fx(() -> vendorGroups.getItems().stream().noneMatch(g -> g.getName().startsWith("CT Wholesale"))));
    }

    /**
     * Vendor charge items: a short description and a 116% rate are refused together, a valid item
     * is saved with its tax flag and account, an edit keeps the item's code, and the item stays
     * out of category 1.
     */
    @Test
    void chargeItemsAreKeptPerCategoryAndTheirTaxIsChecked() throws Exception {
        account("CT5100", "CT Haulage Costs");
        openMenu("Vendor Charge Items");
        fireLater(screen("addChargeItem"));
        type("description", "Fee");
        fx(() -> choose(dialogNode("account"), "CT Haulage Costs"));
        fx(() -> {
            ((CheckBox) dialogNode("taxable")).setSelected(true);
            return null;
        });
        type("taxrate", "116");
        // Both errors come at once: "Fee" has fewer than four letters, and 116 is over 100.
        click(dialogNode("addChargeItem"));
        assertEquals("Please provide a valid description. It must be more than 4 characters\nPlease enter a valid tax rate. It should be less than 100", paneText());
        type("description", "CT Haulage");
        type("taxrate", "16");
        click(dialogNode("addChargeItem"));
        settle();
        TableView<ChargeItem> table = screen("allChargeItems");
        ChargeItem item = waitFor(() -> table.getItems().stream().filter(i -> i.getName().equals("CT Haulage")).findFirst().orElse(null));
        assertEquals("Yes", item.getTaxableString());
        // The rate is stored as the number 16.0 while the flag is shown as Yes.
        assertEquals(16.0, item.getTaxRate());
        assertEquals("CT Haulage Costs", item.getAccount().getAccountName());

        select(table, item);
        fireLater(screen("editChargeItem"));
        type("description", "CT Haulage Local");
        click(dialogNode("addChargeItem"));
        settle();
        // Matching on the same code shows the edit updated the record rather than adding another.
        waitFor(() -> table.getItems().stream().filter(i -> i.getName().equals("CT Haulage Local") && i.getCode() == item.getCode()).findFirst().orElse(null));

        // the vendor entry keeps its items in category 2
        assertTrue(new ChargeItem().getChargeItems(1, null).stream().noneMatch(i -> i.getName().startsWith("CT Haulage")));
    }

    // ---------------------------------------------------------------- helpers

    /** A G/L account made the way the chart of accounts makes it; returns its number. */
    static String account(String number, String name) {
        // allowPosting 1 lets entries post to the account and bsAccount 1 marks it a balance-sheet
        // account; the number is returned unchanged so it can feed postingGroup.
        call("mastercreate?type=createglaccount", "accountNumber", number, "accountName", name, "allowPosting", 1, "bsAccount", 1);
        return number;
    }

    static int postingGroup(String name, String accountNumber) {
        // Category 1 is the customer category used throughout this class; the route returns the
        // new group's code as text in getOverLoad1.
        return Integer.parseInt(call("mastercreate?type=postinggroup", "category", 1, "name", name, "glAccount", accountNumber).getOverLoad1());
    }

    /** Opens a new invoice in Customer Invoicing for the customer chosen in the selection dialog. */
    static void newInvoiceFor(String customer) throws Exception {
        openMenu("Customer Invoicing");
        // Both the new-invoice button and the search button open windows that wait, so each is
        // fired with fireLater.
        fireLater(screen("newInvoice"));
        fireLater(dialogNode("search"));
        fx(() -> {
            TableView<Object> list = dialogNode("allEntries");
            // The dialog's table holds plain objects, cast to Customer to match the number; get
            // throws if the customer is not listed.
            list.getSelectionModel().select(list.getItems().stream().filter(c -> ((Customer) c).getCustomerNumber().equals(customer)).findFirst().get());
            ((Button) dialogNode("ok")).fire();
            return null;
        });
        settle();
    }

    /** The open invoice's lines as shown: each line's unit column and total. */
    static String invoiceLinesShown() throws Exception {
        // The unit column is found by its id, so the text is what the column displays rather than
        // a field of the line.
        TableView<CustomerInvoiceLines> lines = dialogNode("invoiceLines");
        TableColumn<CustomerInvoiceLines, ?> unit = lines.getColumns().stream().filter(c -> "colUnitOfMeasure".equals(c.getId())).findFirst().get();
        // A null unit cell becomes an empty string, which is why charge lines begin with a blank.
        return fx(() -> lines.getItems().stream()
                .map(l -> Objects.toString(unit.getCellData(l), "") + " " + l.getTotalAmountString()).collect(Collectors.toList()).toString());
    }

    /** A customer made the way the add form makes it; returns its number. */
    static String customer(String name, int postingGroup) {
        // A blank customerNo lets the server assign the number that getOverLoad1 returns; idNo is
        // CT followed by the name's length.
        return call("mastercreate?type=customer", "customerNo", "", "customerName", name, "idNo", "CT" + name.length(),
                "phoneNo", "0711000199", "postingGroup", postingGroup).getOverLoad1();
    }

    static void chargeItem(String name, int category, String accountNumber, double taxRate) {
        // taxable is sent as 1 only for a rate above 0, so a 0 rate also marks the item untaxed.
        call("mastercreate?type=chargeitem", "category", category, "description", name, "accountNo", accountNumber,
                "taxable", taxRate > 0 ? 1 : 0, "taxRate", taxRate);
    }

    static int chargeItemCode(String name) {
        // Looks only in category 1; get throws when no item there has the name.
        return new ChargeItem().getChargeItems(1, null).stream().filter(i -> i.getName().equals(name)).findFirst().get().getCode();
    }

    /** The customer of the list with this name (names show with their blank middle and last parts). */
    static Customer row(String name) throws Exception {
        TableView<Customer> table = screen("allCustomers");
        return waitFor(() -> table.getItems().stream().filter(c -> c.getCustomerName().trim().equals(name)).findFirst().orElse(null));
    }

    static <T> void select(TableView<T> table, T item) throws Exception {
        fx(() -> {
            table.getSelectionModel().select(item);
            return null;
        });
    }
}
