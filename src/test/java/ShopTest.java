/*
 * Drives the Shop screens through FxTestSupport helpers, opening menu entries, clicking toolbar
 * and dialog buttons and reading the JavaFX tables back. Setup records such as locations, banks,
 * GL accounts and posting groups are created directly through call before a form is opened, so
 * they appear in its combo boxes. Rows read from a list are matched back to the table by their
 * Gson JSON, so a row from an earlier listing can be selected again after the list reloads.
 * Validation is checked through the text paneText returns after a refused save or add.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.ExpressSale;
import classes.ItemBrand;
import classes.ShopItem;
import classes.ShopLocation;
import classes.StockTransfer;
import classes.TaxGroup;
import classes.UnitOfMeasure;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Test;

/**
 * Shop: the setup lists with their dialogs (brand, tax group, unit of measure, location), the
 * items list, stock transfers, express sales (post, reverse) and the item posting groups.
 */
class ShopTest extends FxTestSupport {

    @Test
    void theSetupDialogsRefuseAnEmptyNameThenAddAndEditThroughTheirLists() throws Exception {
        addAndEdit("Item Brand", "Brand Name is required", ItemBrand::getName, "Shop Brand");
        addAndEdit("Units Of Measure", "Unit of measure Name is required", UnitOfMeasure::getName, "Shop Crate");
        addAndEdit("Shop Location", "Location name is required!", ShopLocation::getName, "Shop Annex");
        // the list deletes the brand made here
        select(this.<ItemBrand>rows("Item Brand").stream().filter(b -> b.getName().equals("Shop Brand 2")).findFirst().get());
        // deleteRecord acts on the row that select just marked in the open list.
        click("deleteRecord");
        // The prefix match covers both the original and the renamed name, so neither may remain.
        assertTrue(this.<ItemBrand>rows("Item Brand").stream().noneMatch(b -> b.getName().startsWith("Shop Brand")));
    }

    @Test
    void aTaxGroupTakesItsCodeFromSeries40AndKeepsItOnEdit() throws Exception {
        addAndEdit("Tax Groups", "Tax group name is required!", TaxGroup::getName, "Shop VAT");
        TaxGroup vat = this.<TaxGroup>rows("Tax Groups").stream().filter(t -> t.getName().equals("Shop VAT 2")).findFirst().get();
        assertTrue(vat.getCode().matches("TAX\\d{5}"), vat.getCode());
        // Only this dialog has tfPercentage, so addAndEdit typed "16" there, and the value reads
        // back as "16.0".
        assertEquals("16.0", vat.getPercentage());
    }

    @Test
    void theItemsListShowsTheSeededItemsAndOffersNoForm() throws Exception {
        // The whole list is compared as one string, so order, count and price formatting all have
        // to match.
        assertEquals("[ITM001 Maize Flour 2kg 180.0, ITM002 Cooking Oil 1L 320.0, ITM003 Bar Soap 95.0]",
                this.<ShopItem>rows("Items").stream().map(i -> i.getCode() + " " + i.getName() + " " + i.getPrice()).collect(Collectors.toList()).toString());
        // Both buttons are expected disabled, so this list offers no add or edit form.
        assertTrue(fx(() -> ((Button) screen("newRecord")).isDisabled() && ((Button) screen("editRecord")).isDisabled()));
    }

    @Test
    void aStockTransferRefusesOneLocationForBothEndsThenSavesItsLinesAndPosts() throws Exception {
        // Two distinct locations are needed: one to refuse as both ends, and a second one to make
        // the transfer valid.
        call("mastercreate?type=shoplocation", "name", "Transfer Main");
        call("mastercreate?type=shoplocation", "name", "Transfer Branch");
        openMenu("Stock Transfer");
        click("newRecord");
        choose("cbFrom", "Transfer Main");
        choose("cbTo", "Transfer Main");
        click(dialogNode("btnSave"));
        // The refused save leaves the dialog open, so the same form is corrected below.
        assertEquals("Locations must not be the same", paneText());
        choose("cbTo", "Transfer Branch");
        addLine("Maize Flour 2kg", "5");
        addLine("Bar Soap", "2");
        TableView<classes.StockTransferLine> lines = dialogNode("tvLines");
        assertEquals("[Maize Flour 2kg x 5, Bar Soap x 2]", fx(() -> lines.getItems().stream().map(l -> l.getItem().getName() + " x " + l.getQuantity()).collect(Collectors.toList()).toString()));
        click(dialogNode("btnPost"));
        // After posting, the dialog is gone, so looking up its table gives null.
        assertNull(dialogNode("tvLines"));
        // The null check skips transfers that have no destination.
        StockTransfer t = this.<StockTransfer>rows("Stock Transfer").stream().filter(s -> s.getTransferTo() != null && s.getTransferTo().getName().equals("Transfer Branch")).findFirst().get();
        assertTrue(t.getCode().matches("STR\\d{5}"), t.getCode());
        assertEquals("Transfer Main", t.getTransferFrom().getName());
        // The posted flag is read from the stub's stored record rather than from the screen.
        assertTrue(stub.store.find("stocktransfers", "code", t.getCode()).get("posted").getAsBoolean());
    }

    @Test
    void anExpressSaleNeedsABankIsSavedWithLinesThenPostedAndReversedFromTheLists() throws Exception {
        call("mastercreate?type=shoplocation", "name", "Express Counter");
        call("mastercreate?type=bank", "bankName", "Express Till", "bankBranch", "Town", "accountNumber", "77");
        openMenu("Express Sale");
        click("newRecord");
        choose("cbItem", "Maize Flour 2kg");
        type("tfQuantity", "3");
        choose("cbLocation", "Express Counter");
        type("tfExtDoc", "RCPT-9");
        click(dialogNode("btnAddLine"));
        // Adding a line before a bank is chosen is refused, even with item, quantity, location and
        // document number filled in.
        assertEquals("Select a bank for sale!", paneText());
        choose("cbBank", "Express Till");
        click(dialogNode("btnAddLine"));
        addLine("Cooking Oil 1L", "2");
        TableView<classes.ExpressSaleLine> lines = dialogNode("tvLines");
        // Line totals are quantity times seeded price: 3 × 180.0 = 540.00 and 2 × 320.0 = 640.00.
        assertEquals("[Maize Flour 2kg 540.00, Cooking Oil 1L 640.00]", fx(() -> lines.getItems().stream().map(l -> l.getItem() + " " + l.getTotal()).collect(Collectors.toList()).toString()));
        click(dialogNode("btnSave"));
        // reopened from the list, the saved sale posts (its price field is empty then)
        ExpressSale sale = sale("Express Sale");
        // The sale is found by its external document number RCPT-9, not by its generated code.
        assertEquals("Express Till", sale.getBank().getBankName());
        select(sale);
        click("editRecord");
        click(dialogNode("btnPost"));
        // Posting moves the sale out of the Express Sale list.
        assertTrue(this.<ExpressSale>rows("Express Sale").stream().noneMatch(s -> s.getCode().equals(sale.getCode())));
        select(sale("Posted Express Sale"));
        click("editRecord");
        Button post = dialogNode("btnPost"), reverse = dialogNode("btnReverse");
        // A posted sale reopened from its list can only be reversed.
        assertTrue(fx(() -> post.isDisabled() && !reverse.isDisabled()));
        click(reverse);
        // Reversing keeps the sale's code and moves it to the Reversed list.
        assertEquals(sale.getCode(), sale("Reversed Express Sale").getCode());
        assertTrue(this.<ExpressSale>rows("Posted Express Sale").stream().noneMatch(s -> s.getCode().equals(sale.getCode())));
    }

    @Test
    void aQuantityTypedBeforeAnItemIsChosenLeavesTheExpressSaleFieldEmpty() throws Exception {
        openMenu("Express Sale");
        click("newRecord");
        type("tfQuantity", "4");
        // With no item chosen, the quantity field stays empty after typing.
        assertEquals("", fx(() -> ((TextField) dialogNode("tfQuantity")).getText()));
        click(dialogNode("btnAddLine"));
        // Because of that, adding a line fails the quantity check.
        assertEquals("Enter a valid quantity!", paneText());
        closeDialog("tfQuantity");
    }

    @Test
    void theItemPostingGroupListShowsCategory3Only() throws Exception {
        // Account 1410 is created first because both posting groups below refer to it.
        call("mastercreate?type=createglaccount", "accountNumber", "1410", "accountName", "Shop Stock", "allowPosting", 1, "bsAccount", 1);
        call("mastercreate?type=postinggroup", "category", 3, "name", "Shop Goods", "glAccount", "1410");
        // A category 1 group with the same account shows that filtering is by category, not by
        // account.
        call("mastercreate?type=postinggroup", "category", 1, "name", "Shop Debtors", "glAccount", "1410");
        openMenu("Item Posting Group");
        TableView<classes.PostingGroup> groups = screen("allPostingGroups");
        List<String> names = fx(() -> groups.getItems().stream().map(classes.PostingGroup::getName).collect(Collectors.toList()));
        // The names are passed as the failure message, so a miss shows what was listed.
        assertTrue(names.contains("Shop Goods"), names.toString());
        assertFalse(names.contains("Shop Debtors"));
    }

    // ------------------------------------------------------------------ helpers

    /** New with an empty name shows the dialog's message; then name is added and edited to name + " 2". */
    private <T> void addAndEdit(String menu, String message, Function<T, String> nameOf, String name) throws Exception {
        openMenu(menu);
        click("newRecord");
        click(dialogNode("btnSave"));
        assertEquals(message, paneText());
        type("tfName", name);
        // Dialogs without a percentage field give null here, so only the tax group dialog gets
        // "16".
        if (dialogNode("tfPercentage") != null) {
            type("tfPercentage", "16");
        }
        click(dialogNode("btnSave"));
        // get throws NoSuchElementException if the save did not add a row with this name.
        T added = this.<T>rows(menu).stream().filter(r -> nameOf.apply(r).equals(name)).findFirst().get();
        select(added);
        click("editRecord");
        type("tfName", name + " 2");
        click(dialogNode("btnSave"));
        List<String> names = this.<T>rows(menu).stream().map(nameOf).collect(Collectors.toList());
        // The check passes only if the edit renamed the record in place rather than adding a
        // second one.
        assertTrue(names.contains(name + " 2") && !names.contains(name), names.toString());
    }

    /** Opens the menu entry and gives the rows its list shows. */
    private <T> List<T> rows(String menu) throws Exception {
        openMenu(menu);
        TableView<T> table = screen("allEntriesTable");
        // List.copyOf takes an unmodifiable snapshot inside fx, so later reloads of the table do
        // not change what the caller holds.
        return fx(() -> List.copyOf(table.getItems()));
    }

    /** Chooses the item in the open form, types the quantity and adds the line. */
    private static void addLine(String item, String quantity) throws Exception {
        choose("cbItem", item);
        type("tfQuantity", quantity);
        click(dialogNode("btnAddLine"));
    }

    /**
     * The external document number RCPT-9 identifies the sale made in the express sale test,
     * whichever list it is in.
     */
    private ExpressSale sale(String menu) throws Exception {
        return this.<ExpressSale>rows(menu).stream().filter(s -> "RCPT-9".equals(s.getExtDocNo())).findFirst().get();
    }

    /** Selects the row of the open list that serialises like this one. */
    private static <T> void select(T row) throws Exception {
        TableView<T> table = screen("allEntriesTable");
        // Rows are compared by their Gson JSON because a row from an earlier listing may be a
        // different object with the same content.
        String json = new com.google.gson.Gson().toJson(row);
        fx(() -> {
            // Every row whose JSON matches is selected; if none matches, the selection is left as
            // it was.
            table.getItems().stream().filter(r -> new com.google.gson.Gson().toJson(r).equals(json)).forEach(r -> table.getSelectionModel().select(r));
            return null;
        });
    }

    private static void click(String screenId) throws Exception {
        // The lookup is cast to Button, so an id that names another kind of node throws
        // ClassCastException.
        click((Button) screen(screenId));
    }

    @SuppressWarnings("unchecked")
    private static void choose(String id, String text) throws Exception {
        // The box is typed as ComboBox<Object> and matched by toString, which the unchecked
        // warning suppression allows.
        ComboBox<Object> box = dialogNode(id);
        fx(() -> {
            // get throws if no entry's text equals the given text, so a missing record fails the
            // test here.
            box.setValue(box.getItems().stream().filter(o -> text.equals(o.toString())).findFirst().get());
            return null;
        });
    }
}
