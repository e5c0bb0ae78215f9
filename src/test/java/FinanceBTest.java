/*
 * Exercises the second set of finance screens: profit and loss and balance sheet layouts, payment
 * methods, journals, petty cash vouchers and petty cash charge items. Tests seed accounts and
 * posted journals through the server routes, work the dialogs, and verify results both on screen
 * and by calling statement and list routes directly, rendering their rows as short strings. Bank
 * setup and bank balances come from FinanceTest's static helpers. Table check boxes are reached
 * through cell lookups after scrolling, because in a JavaFX TableView only laid-out rows have
 * cells.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.BalanceSheet;
import classes.ChargeItem;
import classes.Config;
import classes.Journal;
import classes.JournalLines;
import classes.PaymentMethod;
import classes.PettyCashVoucher;
import classes.ProfitNLoss;
import classes.ProfitNLossLines;
import com.google.gson.Gson;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

/**
 * Finance, second half: profit & loss and balance-sheet layouts with their statements, payment
 * methods, journals, petty cash vouchers and petty cash charge items. Uses FinanceTest's bank helpers.
 */
class FinanceBTest extends FxTestSupport {

    /**
     * A P&L layout is saved with its income and expense accounts ticked, reopened to confirm the
     * ticks, run through the statement route for two periods, shown as a report and deleted.
     */
    @Test
    void aProfitAndLossLayoutIsSavedReopenedWithItsLinesRunAndDeleted() throws Exception {
        // The float is a balance-sheet account (flag 1); sales and rent are not (flag 0).
        gl("FNP-100", "FinB Float", 1);
        gl("FNP-400", "FinB Sales", 0);
        gl("FNP-500", "FinB Rent", 0);
        // Sales is credited 300 and rent debited 80 in different halves of the month, so a cut-off
        // date can separate them.
        journal("2024-05-10", "glaccount", "FNP-100", 300, "glaccount", "FNP-400", -300);
        journal("2024-05-20", "glaccount", "FNP-500", 80, "glaccount", "FNP-100", -80);
        openMenu("Profit & Loss");
        click(screen("newRecord"));
        settle();
        click(dialogNode("save"));
        assertEquals("Please enter a valid name for the report", paneText());
        type("pNLName", "FinB Trading");
        // The predicate skips the float so the layout holds just FNP-400 and FNP-500.
        tick(dialogNode("allEntries"), (ProfitNLossLines l) -> !l.getGlAccount().getAccountNumber().equals("FNP-100")
                && l.getGlAccount().getAccountNumber().startsWith("FNP-"));
        click(dialogNode("save"));
        // The code label is filled on save and is used to query the statement.
        String code = fx(() -> ((Label) dialogNode("pNLCode")).getText());
        closeDialog("pNLName");

        // the saved lines come back ticked on reopening (the route sets them after the form's own load)
        editListed(listed(ProfitNLoss.class, p -> p.getName().equals("FinB Trading")));
        TableView<ProfitNLossLines> lines = dialogNode("allEntries");
        assertEquals(List.of("FNP-400", "FNP-500"), fx(() -> lines.getItems().stream().filter(ProfitNLossLines::isInclude)
                .map(l -> l.getGlAccount().getAccountNumber()).collect(Collectors.toList())));
        // income positive, expenses negative, only the entries of the period
        assertEquals("[FNP-400 300, FNP-500 -80]", rows("profitnlossstatement", "code", code, "dateFrom", "2024-05-01", "dateTo", "2024-05-31"));
        // A blank start and a cut-off before the rent entry keep the rent line at 0, while sales
        // still shows 300.
        assertEquals("[FNP-400 300, FNP-500 0]", rows("profitnlossstatement", "code", code, "dateFrom", "", "dateTo", "2024-05-15"));
        click(dialogNode("generate"));
        settle();
        click(dialogNode("generate"));
        assertTrue(reportShown("Profit n Loss Statement"));

        // The delete runs from the reopened dialog, and the list must then lack the layout.
        click(dialogNode("delete"));
        settle();
        TableView<ProfitNLoss> list = screen("allEntriesTable");
        assertFalse(fx(() -> list.getItems().stream().anyMatch(p -> p.getName().equals("FinB Trading"))));
    }

    /**
     * A balance sheet keeps its chosen bank and its reserves option on reopening; its statement
     * gives the bank 500 at a date between the two deposits and 700 with no date.
     */
    @Test
    void aBalanceSheetKeepsItsSectionsAndStatesTheBankBalanceAsAtTheDate() throws Exception {
        // Two banks are made so the tick has to choose; only the vault receives entries.
        FinanceTest.bank("FinB Vault", "FNS-100", 1);
        FinanceTest.bank("FinB Other Bank", "FNS-110", 1);
        gl("FNS-300", "FinB Capital", 1);
        // Bank lines take the bank's code as account number, looked up by name.
        journal("2024-02-01", "bank", String.valueOf(bankCode("FinB Vault")), 500, "glaccount", "FNS-300", -500);
        journal("2024-03-01", "bank", String.valueOf(bankCode("FinB Vault")), 200, "glaccount", "FNS-300", -200);
        openMenu("Balance Sheet");
        click(screen("newRecord"));
        settle();
        click(dialogNode("save"));
        assertEquals("Please enter the balance sheet name", paneText());
        type("bsName", "FinB Position");
        // The third tab is selected before the reserves box is set.
        fx(() -> {
            ((TabPane) dialogNode("tabpane")).getSelectionModel().select(2);
            ((CheckBox) dialogNode("includeReserves")).setSelected(true);
            return null;
        });
        settle();
        // Only the vault is included, so the other bank must stay out.
        tick(dialogNode("allBanks"), (BalanceSheet.BalanceSheetBanks b) -> b.getBank().getBankName().equals("FinB Vault"));
        click(dialogNode("generate"));
        settle();
        // The statement date moves between the two deposits before the report is generated again.
        fx(() -> {
            ((DatePicker) dialogNode("date")).setValue(LocalDate.of(2024, 2, 15));
            return null;
        });
        click(dialogNode("generate"));
        assertTrue(reportShown("Balance Sheet"));
        String code = fx(() -> ((Label) dialogNode("bsCode")).getText());
        closeDialog("bsName");

        editListed(listed(BalanceSheet.class, b -> b.getName().equals("FinB Position")));
        TableView<BalanceSheet.BalanceSheetBanks> banks = dialogNode("allBanks");
        assertEquals(List.of("FinB Vault"), fx(() -> banks.getItems().stream().filter(BalanceSheet.BalanceSheetBanks::isInclude)
                .map(b -> b.getBank().getBankName()).collect(Collectors.toList())));
        assertTrue(fx(() -> ((CheckBox) dialogNode("includeReserves")).isSelected()));
        closeDialog("bsName");
        assertEquals("[Banks FinB Vault 500]", bsRows(code, "2024-02-15"));
        // With a blank date every entry counts: 500 + 200 = 700.
        assertEquals("[Banks FinB Vault 700]", bsRows(code, ""));
    }

    /**
     * Payment methods are edited in the table itself: flagging the unnamed row is refused with the
     * name message, then the named row's requires-ref flag is stored.
     */
    @Test
    void paymentMethodsAreNamedAndFlaggedInTheTable() throws Exception {
        openMenu("Finance Setups");
        TableView<PaymentMethod> table = screen("paymentMethods");
        // The last row is taken as the unnamed one.
        int blank = fx(() -> table.getItems().size() - 1);
        refFlag(table, blank);
        assertEquals("Please enter the name of the payment method", fx(() -> ((org.controlsfx.control.NotificationPane) screen("notificationPane")).getText()));
        fx(() -> {
            table.scrollTo(blank);
            table.layout();
            // Scrolling and layout first make sure the row's cell exists before editing its first
            // column.
            table.edit(blank, (TableColumn<PaymentMethod, ?>) table.getColumns().get(0));
            return null;
        });
        fx(() -> {
            // The first text field in the table is the cell editor; firing an action on it commits
            // the name.
            TextField editor = (TextField) table.lookupAll(".text-field").iterator().next();
            editor.setText("FinB Cheque");
            editor.fireEvent(new ActionEvent());
            return null;
        });
        settle();
        // The named row is found by its text so the flag goes to it whatever index it ended up at.
        int row = fx(() -> table.getItems().indexOf(table.getItems().stream().filter(m -> "FinB Cheque".equals(m.getPaymentMethod())).findFirst().orElseThrow()));
        refFlag(table, row);
        // The flag is checked on a fresh server list, not on the table row.
        PaymentMethod stored = new PaymentMethod().getAllPaymentMethods(null).stream().filter(m -> "FinB Cheque".equals(m.getPaymentMethod())).findFirst().orElseThrow();
        assertTrue(stored.isRequiresRef());
    }

    /**
     * A journal gets one line of each of the five account types through the selection dialog,
     * totals zero, posts to the bank and the accounts behind the customer, vendor and asset, and
     * is reversed back to zero.
     */
    @Test
    void aJournalTakesLinesOfEachAccountTypeThroughTheSelectionDialogAndIsPostedAndReversed() throws Exception {
        int bank = FinanceTest.bank("FinB Cashbox", "FNJ-100", 1);
        gl("FNJ-400", "FinB Consulting", 0);
        gl("FNJ-110", "FinB Debtors Control", 1);
        gl("FNJ-210", "FinB Creditors Control", 1);
        gl("FNJ-150", "FinB Equipment", 1);
        // Category 1 groups customers and category 2 vendors; each group's account is where that
        // party's postings land.
        String debtors = call("mastercreate?type=postinggroup", "category", 1, "name", "FinB Debtors", "glAccount", "FNJ-110").getOverLoad1();
        String creditors = call("mastercreate?type=postinggroup", "category", 2, "name", "FinB Creditors", "glAccount", "FNJ-210").getOverLoad1();
        String customer = call("mastercreate?type=customer", "customerNo", "", "customerName", "FinB Client", "postingGroup", debtors).getOverLoad1();
        call("mastercreate?type=vendor", "vendorNumber", "FINB-V1", "fName", "FinB", "lName", "Supplier", "postingGroup", creditors);
        String asset = call("mastercreate?type=fixedasset", "faNo", "", "faName", "FinB Laptop", "glAccount", "FNJ-150").getOverLoad1();
        openMenu("Open Journals");
        click(screen("newRecord"));
        settle();
        ComboBox<String> types = dialogNode("accountType");
        // The type list offers exactly these five types in this order.
        assertEquals(List.of("bank", "customer", "vendor", "glaccount", "fixedasset"), fx(() -> List.copyOf(types.getItems())));
        fx(() -> {
            ((DatePicker) dialogNode("journalDate")).setValue(LocalDate.of(2024, 7, 1));
            return null;
        });
        // A line without a description is refused.
        line("glaccount", "FNJ-400", "", "-400");
        assertEquals("Please enter some description", paneText());
        // Positive amounts are debits and negative ones credits: −400 + 400 + 100 − 60 − 40 = 0,
        // so the journal balances.
        line("glaccount", "FNJ-400", "FinB advisory fee", "-400");
        line("bank", "FinB Cashbox", "FinB fee banked", "400");
        line("customer", customer, "FinB billed", "100");
        line("vendor", "FINB-V1", "FinB owed", "-60");
        line("fixedasset", asset, "FinB laptop sold", "-40");
        TableView<JournalLines> lines = dialogNode("allLines");
        // Each row shows debit then credit with one of them empty, so credit lines have a double
        // space before the amount and debit lines a trailing space.
        assertEquals(List.of("glaccount FinB Consulting  400.00", "bank FinB Cashbox 400.00 ", "customer FinB Client 100.00 ",
                "vendor FinB Supplier  60.00", "fixedasset FinB Laptop  40.00"), fx(() -> lines.getItems().stream()
                .map(l -> l.getAccountType() + " " + l.getAccountName() + " " + l.getDebit() + " " + l.getCredit()).collect(Collectors.toList())));
        // The total label shows the sum of the signed amounts, 0.00.
        assertEquals("0.00", fx(() -> ((Label) dialogNode("totalAmount")).getText()));
        String no = fx(() -> ((Label) dialogNode("journalNo")).getText());
        click(dialogNode("post"));
        settle();
        assertEquals(400.0, FinanceTest.balance(bank));
        // The customer line lands on FNJ-110 through the debtors group, the vendor line on FNJ-210
        // through creditors, and the asset line on the asset's FNJ-150.
        assertEquals("FNJ-100 400, FNJ-110 100, FNJ-150 -40, FNJ-210 -60, FNJ-400 -400", glBalances("FNJ-"));

        openMenu("Posted Journals");
        editListed(listed(Journal.class, j -> j.getJournalNo().equals(no)));
        // The reopened posted journal cannot be posted again.
        assertTrue(fx(() -> dialogNode("post").isDisabled()));
        click(dialogNode("reverse"));
        settle();
        // Reversal undoes every line, bringing each balance back to 0.
        assertEquals(0.0, FinanceTest.balance(bank));
        assertEquals("FNJ-100 0, FNJ-110 0, FNJ-150 0, FNJ-210 0, FNJ-400 0", glBalances("FNJ-"));
        openMenu("Reversed Journals");
        // The reversed journal keeps its journal date.
        assertEquals("2024-07-01", listed(Journal.class, j -> j.getJournalNo().equals(no)).getTransactionDate());
        // an unbalanced journal is refused
        call("mastercreate?type=journal", "journalNo", "FINB-J9", "date", "2024-07-02");
        call("mastercreate?type=journalline", "journalNo", "FINB-J9", "accountType", "glaccount", "accountNo", "FNJ-400",
                "transactionType", "", "externalDoc", "", "description", "one-sided", "amount", 10);
        // With one line of 10 the lines total 10.0, and posting returns that figure in its message
        // instead of succeeding.
        assertEquals("The journal does not balance: its lines total 10.0", call("masterpost?type=journal", "journalNo", "FINB-J9").getMessage());
    }

    /**
     * A voucher with one stationery line of 120 is posted, taking 120 from the imprest bank, then
     * reversed to 0; a second, empty voucher is saved and deleted.
     */
    @Test
    void aPettyCashVoucherIsFilledPostedReversedAndAnotherDeleted() throws Exception {
        int bank = FinanceTest.bank("FinB Imprest", "FNC-100", 1);
        gl("FNC-500", "FinB Stationery Exp", 0);
        // Category 3 is the petty cash category, as the charge-item test below also checks.
        call("mastercreate?type=chargeitem", "category", 3, "description", "FinB Stationery", "accountNo", "FNC-500", "taxable", 0, "taxRate", 0);
        openMenu("Petty Cash Vouchers");
        click(screen("newPCV"));
        settle();
        type("amount", "120");
        // With an amount but no bank or item, the line is refused with the item message.
        click(dialogNode("addLine"));
        assertEquals("Please select an item", paneText());
        fx(() -> {
            choose(dialogNode("bank"), "FinB Imprest");
            choose(dialogNode("chargeItem"), "FinB Stationery");
            return null;
        });
        click(dialogNode("addLine"));
        settle();
        assertEquals("120.00", fx(() -> ((Label) dialogNode("pcvTotal")).getText()));
        String no = fx(() -> ((Label) dialogNode("pcvNo")).getText());
        // confirm fires the post and accepts its confirmation.
        confirm(dialogNode("postPCV"));
        // The bank pays the voucher, so its balance goes from 0 to −120.
        assertEquals(-120.0, FinanceTest.balance(bank));

        openMenu("Posted Petty Cash Vouchers");
        TableView<PettyCashVoucher> posted = screen("allPCVs");
        PettyCashVoucher voucher = fx(() -> posted.getItems().stream().filter(v -> v.getPcvNo().equals(no)).findFirst().orElseThrow());
        assertEquals("120.00", voucher.getTotalString());
        fx(() -> {
            posted.getSelectionModel().select(voucher);
            return null;
        });
        // The edit window waits, so it is opened with fireLater before its reverse button is
        // reached.
        fireLater(screen("editPCV"));
        confirm(dialogNode("reverse"));
        assertEquals(0.0, FinanceTest.balance(bank));
        openMenu("Reversed Petty Cash Vouchers");
        TableView<PettyCashVoucher> reversed = screen("allPCVs");
        assertTrue(fx(() -> reversed.getItems().stream().anyMatch(v -> v.getPcvNo().equals(no))));

        openMenu("Petty Cash Vouchers");
        click(screen("newPCV"));
        settle();
        // Saving an empty voucher still gives it a number, checked as non-empty before confirming
        // it left the open list.
        click(dialogNode("savePCV"));
        String second = fx(() -> ((Label) dialogNode("pcvNo")).getText());
        click(dialogNode("deletePCV"));
        settle();
        TableView<PettyCashVoucher> open = screen("allPCVs");
        assertFalse(second.isEmpty());
        assertFalse(fx(() -> open.getItems().stream().anyMatch(v -> v.getPcvNo().equals(second))));
    }

    /**
     * Petty cash charge items: a four-letter description is refused, a valid one is saved in
     * category 3 with its tax settings, renamed under the same code, and deleted.
     */
    @Test
    void aPettyCashChargeItemIsAddedEditedAndDeleted() throws Exception {
        gl("FNI-500", "FinB Courier Exp", 0);
        openMenu("Petty Cash Charge Items");
        fireLater(screen("addChargeItem"));
        type("description", "Gas");
        fx(() -> choose(dialogNode("account"), "FinB Courier Exp"));
        click(dialogNode("addChargeItem"));
        assertEquals("Please provide a valid description. It must be more than 4 characters", paneText());
        type("description", "FinB Courier");
        // Firing the check box turns taxable on so the rate field counts.
        fx(() -> {
            ((CheckBox) dialogNode("taxable")).fire();
            return null;
        });
        type("taxrate", "16");
        click(dialogNode("addChargeItem"));
        ChargeItem added = charge(c -> c.getName().equals("FinB Courier"));
        // Category 3 confirms the item went to petty cash.
        assertEquals("FNI-500 Yes 16.0 3", added.getAccount().getAccountNumber() + " " + added.getTaxableString() + " " + added.getTaxRate() + " " + added.getCategory());

        TableView<ChargeItem> table = screen("allChargeItems");
        fx(() -> {
            table.getSelectionModel().select(table.getItems().stream().filter(c -> c.getCode() == added.getCode()).findFirst().orElseThrow());
            return null;
        });
        fireLater(screen("editChargeItem"));
        // In edit mode the same button reads Save Changes.
        assertEquals("Save Changes", fx(() -> ((Button) dialogNode("addChargeItem")).getText()));
        type("description", "FinB Couriers");
        click(dialogNode("addChargeItem"));
        // The renamed item keeps its code, so the edit updated it in place.
        assertEquals(added.getCode(), charge(c -> c.getName().equals("FinB Couriers")).getCode());

        // The row is selected and delete fired in the same block.
        fx(() -> {
            table.getSelectionModel().select(table.getItems().stream().filter(c -> c.getCode() == added.getCode()).findFirst().orElseThrow());
            ((Button) screen("deleteChargeItem")).fire();
            return null;
        });
        // waitFor holds until the deleted code is gone from the table.
        waitFor(() -> table.getItems().stream().noneMatch(c -> c.getCode() == added.getCode()));
    }

    // ---------------------------------------------------------------- helpers

    static void gl(String number, String name, int bsAccount) {
        // bsAccount is 1 for balance-sheet accounts and 0 for income and expense accounts, as the
        // callers pass it.
        call("mastercreate?type=createglaccount", "accountNumber", number, "accountName", name, "allowPosting", 1, "bsAccount", bsAccount);
    }

    static int bankCode(String name) {
        // Bank codes are assigned by the server, so they are found by name; orElseThrow fails on
        // an unknown name.
        return classes.Bank.getAllBanks(null).stream().filter(b -> b.getBankName().equals(name)).findFirst().orElseThrow().getCode();
    }

    /** A posted two-line journal made through the client's calls. */
    static void journal(String date, String type1, String account1, double amount1, String type2, String account2, double amount2) {
        // A nanoTime suffix gives each call its own journal number.
        String no = "FINB-" + System.nanoTime();
        call("mastercreate?type=journal", "journalNo", no, "date", date);
        // The two lines are sent in turn; callers pass opposite amounts so the journal balances.
        for (Object[] l : new Object[][]{{type1, account1, amount1}, {type2, account2, amount2}}) {
            call("mastercreate?type=journalline", "journalNo", no, "accountType", l[0], "accountNo", l[1],
                    "transactionType", "", "externalDoc", "", "description", "FinB setup", "amount", l[2]);
        }
        // Posting must succeed, so an unbalanced pair fails the test here.
        assertTrue(call("masterpost?type=journal", "journalNo", no).isStatus());
    }

    /** "number balance" of the G/L accounts whose numbers start with the prefix, sorted. */
    static String glBalances(String prefix) {
        // Balances are rounded to whole numbers and the entries sorted, so the text does not
        // depend on list order; an account at 400.0 reads FNJ-100 400.
        return classes.Account.getAccounts(null).stream().filter(a -> a.getAccountNumber().startsWith(prefix))
                .map(a -> a.getAccountNumber() + " " + Math.round(a.getAccountBalance())).sorted().collect(Collectors.joining(", "));
    }

    /** The rows of a statement as "accountNumber amount", sorted. */
    static String rows(String type, Object... params) {
        // Gson reads each JSON row into a Map whose numbers are Doubles, hence the cast before
        // rounding.
        return Arrays.stream(new Gson().fromJson(Config.loadDataFromPhp("masterfetch?type=" + type, params(params), null), Map[].class))
                .map(r -> r.get("accountNumber") + " " + Math.round((Double) r.get("amount"))).sorted().collect(Collectors.toList()).toString();
    }

    static String bsRows(String code, String date) {
        // Unlike rows, these keep the server's order and add section and name.
        return Arrays.stream(new Gson().fromJson(Config.loadDataFromPhp("masterfetch?type=balancesheetstatement",
                params("bsCode", code, "date", date), null), Map[].class))
                .map(r -> r.get("section") + " " + r.get("name") + " " + Math.round((Double) r.get("amount"))).collect(Collectors.toList()).toString();
    }

    /** Fires the include check box of each row that passes the test (scrolled into view first). */
    @SuppressWarnings("unchecked")
    static <T> void tick(TableView<T> table, Predicate<T> test) throws Exception {
        // The filtered list is taken once; each matching row is then scrolled into view so that
        // its cell and check box exist.
        for (T row : fx(() -> table.getItems().filtered(test))) {
            fx(() -> {
                table.scrollTo(row);
                table.layout();
                for (Node box : table.lookupAll(".check-box")) {
                    Parent cell = box.getParent();
                    // The check box sits inside the cell's content, so the walk climbs parents
                    // until it reaches a TableCell.
                    while (cell != null && !(cell instanceof TableCell)) {
                        cell = cell.getParent();
                    }
                    // The row's item is compared with ==, so only the exact object from the
                    // filtered list is ticked.
                    if (cell != null && ((TableCell<T, ?>) cell).getTableRow().getItem() == row) {
                        ((CheckBox) box).fire();
                    }
                }
                return null;
            });
        }
    }

    /** Fires the requires-ref check box of the finance setups table's row. */
    static void refFlag(TableView<PaymentMethod> table, int row) throws Exception {
        fx(() -> {
            table.scrollTo(row);
            table.layout();
            for (Node box : table.lookupAll(".check-box")) {
                // Here the check box's direct parent must be the TableCell, and rows are matched
                // by index rather than by item.
                if (box.getParent() instanceof TableCell && ((TableCell<?, ?>) box.getParent()).getIndex() == row) {
                    ((CheckBox) box).fire();
                }
            }
            return null;
        });
        settle();
    }

    /** Picks the account type, then the account through the selection dialog, and adds the line. */
    static void line(String type, String account, String description, String amount) throws Exception {
        ComboBox<String> types = dialogNode("accountType");
        fx(() -> {
            types.setValue(type);
            return null;
        });
        // search opens a selection dialog that waits, hence fireLater.
        fireLater(dialogNode("search"));
        TableView<Object> choices = dialogNode("allEntries");
        fx(() -> {
            // Each entry is turned into JSON and matched on a quoted field equal to the account,
            // so a name or a number both work; orElseThrow fails if none matches.
            choices.getSelectionModel().select(choices.getItems().stream().filter(o -> new Gson().toJson(o).contains("\"" + account + "\"")).findFirst().orElseThrow());
            ((Button) dialogNode("ok")).fire();
            return null;
        });
        settle();
        type("description", description);
        type("amount", amount);
        click(dialogNode("addLine"));
        settle();
    }

    /** Fires a button that asks for confirmation and answers OK. */
    static void confirm(ButtonBase button) throws Exception {
        fireLater(button);
        // Every open dialog found gets OK, not just the newest one.
        fx(() -> {
            for (Window w : List.copyOf(Window.getWindows())) {
                if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                    ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire();
                }
            }
            return null;
        });
        settle();
    }

    static ChargeItem charge(Predicate<ChargeItem> test) throws Exception {
        TableView<ChargeItem> table = screen("allChargeItems");
        // waitFor holds until a match appears; the item is then read in a second pass.
        waitFor(() -> table.getItems().stream().anyMatch(test));
        return fx(() -> table.getItems().stream().filter(test).findFirst().orElseThrow());
    }
}
