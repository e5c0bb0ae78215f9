/*
 * JUnit tests that drive the finance screens of the JavaFX client: chart of accounts, banks, bank
 * transfers, regions, transaction types and financial reports. Each test mixes UI steps (opening a
 * menu, typing into fields, clicking dialog buttons) with direct calls such as
 * "mastercreate?type=..." that set up or post records without the screens. Each test works on its
 * own records, whose numbers or names carry a distinct prefix (FNA-, FNB-, FNC-, FinA …) so they
 * can be picked out among other data. The static helpers at the end create banks, read their
 * balances, fetch report rows and find or select chart-of-accounts rows; the tests then check the
 * results against those values.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.Account;
import classes.Bank;
import classes.BankTransfer;
import classes.Config;
import classes.GLEntry;
import classes.Region;
import classes.TransactionTypes;
import com.google.gson.Gson;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/**
 * Finance, first half: chart of accounts, banks, bank transfers, regions, transaction types and the
 * financial reports, with the ledger that posting writes.
 */
class FinanceTest extends FxTestSupport {

    @Test
    void aGlAccountIsCreatedEditedBlockedAndDeletedFromTheChartOfAccounts() throws Exception {
        openMenu("Chart of Accounts");
        fireLater(screen("newAccount"));
        click(dialogNode("addAccount"));
        // Submitting the empty dialog must list both missing fields, one per line, and create no
        // account.
        assertEquals("Please indicate the account number.\nPlease indicate the account name", paneText());
        type("accountNumber", "FNA-100");
        type("accountName", "FinA Petty Cash");
        click(dialogNode("addAccount"));
        assertEquals("FinA Petty Cash", account("FNA-100").getAccountName());

        select("FNA-100");
        fireLater(screen("editAccount"));
        type("accountName", "FinA Till");
        // The checkbox is set inside fx, which takes a value-returning lambda, so the block ends
        // with return null.
        fx(() -> {
            ((CheckBox) dialogNode("bsAccount")).setSelected(true);
            return null;
        });
        click(dialogNode("addAccount"));
        assertTrue(account("FNA-100").isBalanceSheetAccount());
        assertEquals("FinA Till", account("FNA-100").getAccountName());

        select("FNA-100");
        click(screen("blockAccount"));
        // Blocking is checked through the row's posting flag.
        assertFalse(account("FNA-100").isPostingAllowed());
        select("FNA-100");
        click(screen("deleteAccount"));
        settle();
        // account() returns null once no row carries the number, which is how deletion is
        // confirmed.
        assertEquals(null, account("FNA-100"));
    }

    @Test
    void aBankIsAddedOnAGlAccountAndItsStatementOpens() throws Exception {
        // The G/L account is made directly with posting allowed, so it can be chosen in the bank
        // dialog's G/L Account field.
        call("mastercreate?type=createglaccount", "accountNumber", "FNB-200", "accountName", "FinA Bank GL", "allowPosting", 1, "bsAccount", 1);
        openMenu("Banks");
        click(screen("addBank"));
        settle();
        click(dialogNode("addBank"));
        assertEquals("Bank name is required\nThere is an error in the G/L Account field", paneText());
        type("bankName", "FinA Savings Bank");
        type("bankBranch", "Harbour");
        type("accountNumber", "0077123");
        fx(() -> choose(dialogNode("glAccount"), "FinA Bank GL"));
        click(dialogNode("addBank"));
        settle();
        TableView<Bank> banks = screen("allBanks");
        // orElseThrow fails the test if the new bank is missing from the table.
        Bank bank = fx(() -> banks.getItems().stream().filter(b -> b.getBankName().equals("FinA Savings Bank")).findFirst().orElseThrow());
        assertEquals("0077123", bank.getBankAccount());
        // A bank with no entries yet shows its balance with two decimals.
        assertEquals("0.00", bank.getBalanceString());

        fx(() -> {
            // Selection and firing run in one fx block, so the statement button acts on this bank.
            banks.getSelectionModel().select(bank);
            ((Button) screen("bankStatement")).fire();
            return null;
        });
        settle();
        // The statement filter opens with the selected bank already chosen.
        assertEquals("FinA Savings Bank", fx(() -> String.valueOf(((ComboBox<?>) dialogNode("bank")).getValue())));
        // with no bank chosen the statement is refused with a message and the filter stays open
        fx(() -> ((ComboBox<?>) dialogNode("bank")).setValue(null));
        fireLater(dialogNode("generate"));
        assertTrue(closeAlerts().toString().contains("Could not generate the bank statement"));
        fx(() -> choose(dialogNode("bank"), "FinA Savings Bank"));
        click(dialogNode("generate"));
        assertTrue(reportShown("Bank Statement"));
    }

    @Test
    void aTransferIsSavedPostedAndReversedMovingTheBankAndLedgerBalances() throws Exception {
        // Each bank gets its own balance-sheet G/L account, FNC-301 paying and FNC-302 receiving.
        int from = bank("FinA Paying", "FNC-301", 1), to = bank("FinA Receiving", "FNC-302", 1);
        openMenu("Bank Transfers");
        click(screen("newRecord"));
        settle();
        click(dialogNode("save"));
        // All four checks fail on an empty dialog, and their messages appear in this order.
        assertEquals("Please select the bank account to transfer from\nPlease select the bank account to transfer to\n"
                + "Please enter a valid value for transfer amount\nPlease enter some description for the transfer", paneText());
        fx(() -> {
            choose(dialogNode("transferFrom"), "FinA Paying");
            choose(dialogNode("transferTo"), "FinA Receiving");
            return null;
        });
        type("transferAmount", "750");
        type("description", "FinA float top-up");
        type("externalRefNo", "CHQ-9");
        // Posting straight from the new dialog, without saving first, moves 750 out of the paying
        // bank (-750) and into the receiving bank (+750).
        click(dialogNode("post"));
        settle();
        assertEquals(-750.0, balance(from));
        assertEquals(750.0, balance(to));

        // the ledger of the paying bank's account, shown from the chart of accounts
        openMenu("Chart of Accounts");
        select("FNC-301");
        click(screen("showEntries"));
        Thread.sleep(500);
        settle();
        TableView<GLEntry> entries = dialogNode("allEntries");
        // The paying account holds exactly one entry: reference CHQ-9, credit 750.00 and a running
        // balance of -750.00, which matches the bank balance above.
        assertEquals(List.of("CHQ-9 750.00 -750.00"), fx(() -> entries.getItems().stream()
                .map(e -> e.getExternalDocumentNumber() + " " + e.getCreditString() + " " + e.getBalanceString()).collect(Collectors.toList())));
        fx(() -> {
            ((Stage) entries.getScene().getWindow()).close();
            return null;
        });
        select("FNC-301");
        fireLater(screen("accountStatement"));
        click(dialogNode("generate"));
        assertTrue(reportShown("G/L Account Statement"));

        openMenu("Posted Bank Transfers");
        BankTransfer posted = listed(BankTransfer.class, t -> "FinA float top-up".equals(t.getDescription()));
        editListed(posted);
        // A posted transfer offers reversal.
        assertFalse(fx(() -> dialogNode("reverse").isDisabled()));
        click(dialogNode("reverse"));
        settle();
        // Reversal undoes the 750 on both sides, so each balance returns to zero.
        assertEquals(0.0, balance(from));
        assertEquals(0.0, balance(to));
        openMenu("Reversed Bank Transfers");
        // The reversed list shows the same transfer number that was posted.
        assertEquals(posted.getTransferNo(), listed(BankTransfer.class, t -> "FinA float top-up".equals(t.getDescription())).getTransferNo());
    }

    @Test
    void aRegionIsAddedWithASalesRepAndRenamed() throws Exception {
        // A vendor of type Sales Rep; the region dialog lists it by first and last name joined, as
        // chosen below.
        call("mastercreate?type=vendor", "vendorNumber", "REP-FINA", "fName", "Rita", "lName", "FinA", "vendorType", "Sales Rep");
        openMenu("Regions");
        click(screen("newRecord"));
        settle();
        type("regionName", " ab ");
        click(dialogNode("addRegion"));
        // A padded two-letter name is refused with the three-character message.
        assertEquals("Please enter a valid region name. Atleast 3 characters", paneText());
        type("regionName", "FinA Coast");
        fx(() -> choose(dialogNode("rsm"), "Rita FinA"));
        click(dialogNode("addRegion"));
        assertEquals("Region saved successfully", paneText());
        // The new region's id is read from the dialog before it closes, so the listed record can
        // be matched against it.
        String id = fx(() -> ((Label) dialogNode("regionId")).getText());
        closeDialog("addRegion");
        settle();
        Region added = listed(Region.class, r -> r.getName().equals("FinA Coast"));
        assertEquals(id, String.valueOf(added.getId()));
        assertEquals("REP-FINA", added.getRsmManager().getVendorNumber());

        editListed(added);
        // Editing reuses the add dialog; only the button text changes.
        assertEquals("Save Changes", fx(() -> ((Button) dialogNode("addRegion")).getText()));
        type("regionName", "FinA Upper Coast");
        click(dialogNode("addRegion"));
        closeDialog("addRegion");
        settle();
        Region renamed = listed(Region.class, r -> r.getName().equals("FinA Upper Coast"));
        // Renaming keeps both the region's id and its sales rep.
        assertEquals(id + " REP-FINA", renamed.getId() + " " + renamed.getRsmManager().getVendorNumber());
    }

    @Test
    void aTransactionTypeIsAddedAfterTheMissingFieldsAreMarked() throws Exception {
        // bsAccount 0 makes this a non-balance-sheet account for the fee type.
        call("mastercreate?type=createglaccount", "accountNumber", "FNE-500", "accountName", "FinA Fees", "allowPosting", 1, "bsAccount", 0);
        openMenu("Transaction Types");
        click(screen("addTransactionType"));
        for (String id : new String[]{"transactionTypeCode", "transactionTypedescription", "glAccount"}) {
            // Clicking Add with nothing filled marks each of the three fields with
            // Config.errorStyle; the field id is passed as the assertion message so a failure
            // names the field.
            assertEquals(Config.errorStyle, fx(() -> ((Node) screen(id)).getStyle()), id);
        }
        fx(() -> {
            ((TextField) screen("transactionTypeCode")).setText("FINAFEE");
            ((TextField) screen("transactionTypedescription")).setText("FinA bank fee");
            choose(screen("glAccount"), "FinA Fees");
            ((Button) screen("addTransactionType")).fire();
            return null;
        });
        settle();
        TableView<TransactionTypes> table = screen("transactionTypes");
        TransactionTypes added = fx(() -> table.getItems().stream().filter(t -> "FINAFEE".equals(t.getTransactionTypeCode())).findFirst().orElseThrow());
        assertEquals("FinA Fees", added.getAccountName());
        assertEquals("FNE-500", added.getGlAccount().getAccountNumber());
        // After a successful add, the code field's style holds only the border reset, so removing
        // that text leaves an empty string.
        assertEquals("", fx(() -> ((Node) screen("transactionTypeCode")).getStyle().replace("-fx-border-width:0px; -fx-border-color:null;", "")));
        // the posted journal lines of the type are counted
        call("mastercreate?type=journal", "journalNo", "FINA-J1", "date", "2024-03-02");
        // Lines of +25 and -25 net to zero, so the journal balances and can be posted.
        for (int amount : new int[]{25, -25}) {
            call("mastercreate?type=journalline", "journalNo", "FINA-J1", "accountType", "glaccount", "accountNo", "FNE-500",
                    "transactionType", "FINAFEE", "externalDoc", "", "description", "FinA fee", "amount", amount);
        }
        assertTrue(call("masterpost?type=journal", "journalNo", "FINA-J1").isStatus());
        openMenu("Transaction Types");
        // Both posted lines carry the type, so the count is 2.
        assertEquals(2, shown("transactionTypes", (TransactionTypes t) -> "FINAFEE".equals(t.getTransactionTypeCode())).getNoOfTransactions());
    }

    @Test
    void theFinancialReportsShowTheLedgerAsTrialBalanceAndProfitAndLoss() throws Exception {
        // The sales bank sits on a non-balance-sheet account (0) and the safe on a balance-sheet
        // account (1), so only the first appears in profit and loss.
        int sales = bank("FinA Sales Till", "FNF-601", 0), safe = bank("FinA Safe", "FNF-602", 1);
        // An empty transferNo leaves numbering to the server, which returns the assigned number in
        // getOverLoad1.
        String no = call("mastercreate?type=banktransfer", "transferNo", "", "transferDate", "2024-03-01", "transferFrom", sales,
                "transferTo", safe, "transferAmount", 120, "description", "FinA takings", "externalRefNo", "").getOverLoad1();
        assertTrue(call("masterpost?type=banktransfer", "transferNo", no).isStatus());
        // Posting the same transfer again is refused.
        assertFalse(call("masterpost?type=banktransfer", "transferNo", no).isStatus());
        // an account with entries is kept
        assertEquals("The account has ledger entries and cannot be deleted", call("masterdelete?type=glaccount", "accountNumber", "FNF-601").getMessage());

        // Rows read "number debit credit": paying from FNF-601 credits it 120, and receiving into
        // FNF-602 debits it 120.
        assertEquals("[FNF-601 0 120, FNF-602 120 0]", rows("trialbalance", "debit", "credit"));
        // Only the non-balance-sheet FNF-601 appears in profit and loss, with its 120.
        assertEquals("[FNF-601 120]", rows("profitandlossstatement", "amount", null));
        openMenu("Financial Reports");
        click(screen("trialBalance"));
        assertTrue(reportShown("Trial Balance"));
        click(screen("profitAndLossStatement"));
        assertTrue(reportShown("Profit and Loss Statement"));
    }

    // ---------------------------------------------------------------- helpers

    /** A G/L account and a bank on it, made through the client's calls; gives the bank's code. */
    static int bank(String name, String accountNo, int bsAccount) {
        // The account name is the bank name plus " GL", which is what the bank dialog shows as its
        // G/L choice.
        call("mastercreate?type=createglaccount", "accountNumber", accountNo, "accountName", name + " GL", "allowPosting", 1, "bsAccount", bsAccount);
        call("mastercreate?type=bank", "bankName", name, "bankBranch", "", "accountNumber", "", "glAccount", accountNo, "description", "");
        // The bank is found by name, so bank names must differ between tests; with a duplicate,
        // the first match would be returned.
        return Bank.getAllBanks(null).stream().filter(b -> b.getBankName().equals(name)).findFirst().orElseThrow().getCode();
    }

    static double balance(int code) {
        // orElseThrow fails the test when no bank has the code.
        return Bank.getAllBanks(null).stream().filter(b -> b.getCode() == code).findFirst().orElseThrow().getBalance();
    }

    /** The report rows of these accounts' numbers (FNF-...), as "number value1 value2". */
    static String rows(String type, String k1, String k2) {
        // Gson reads JSON numbers inside a Map as Double, hence the cast before rounding; for
        // example, a row {accountNumber FNF-601, debit 0.0, credit 120.0} becomes "FNF-601 0 120".
        // When k2 is null, only one value is appended. Sorting keeps the order stable, and
        // List.toString adds the brackets and ", " separators.
        return Arrays.stream(new Gson().fromJson(Config.loadDataFromPhp("masterfetch?type=" + type, params(), null), Map[].class))
                .filter(r -> String.valueOf(r.get("accountNumber")).startsWith("FNF-"))
                .map(r -> r.get("accountNumber") + " " + Math.round((Double) r.get(k1)) + (k2 == null ? "" : " " + Math.round((Double) r.get(k2))))
                .sorted().collect(Collectors.toList()).toString();
    }

    /** The chart of accounts' row with this number, or null. */
    static Account account(String number) throws Exception {
        settle();
        TableView<Account> table = screen("accounts");
        // Reading the table items happens on the FX thread through fx.
        return fx(() -> table.getItems().stream().filter(a -> number.equals(a.getAccountNumber())).findFirst().orElse(null));
    }

    static void select(String number) throws Exception {
        Account account = account(number);
        TableView<Account> table = screen("accounts");
        fx(() -> {
            // Clearing first leaves this row as the only selection, so the button that follows
            // acts on it alone.
            table.getSelectionModel().clearSelection();
            table.getSelectionModel().select(account);
            return null;
        });
    }
}
