/*
 * Drives the fixed-asset screens end to end. Records are seeded through call with a route and
 * name/value pairs, then the menus and dialogs are worked through screen, dialogNode and fx, and
 * results are read back from the asset table or from fresh server lists. Each test creates its own
 * named asset and checks it by that name or number. settle is called after each action that opens,
 * saves or posts before anything is read. Buttons whose handlers wait on a modal window are fired
 * through Platform.runLater so the test thread is not held by that window.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.AppreciationDepreciation;
import classes.AssetAcquisition;
import classes.AssetDisposal;
import classes.FixedAssets;
import java.util.Base64;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;

/**
 * Fixed assets: the register (add, edit, photo, delete) and the acquisition, appreciation/
 * depreciation and disposal vouchers, whose posting sets the asset's book value.
 */
class AssetsTest extends FxTestSupport {

    /**
     * Walks one asset through its life: the empty form's three validation messages, an add, an
     * edit that must not lose the stored photo, and a delete that is refused while an acquisition
     * refers to the asset and allowed once that acquisition is removed.
     */
    @Test
    void anAssetIsAddedEditedWithItsPhotoKeptAndDeletedUnlessItHasDocuments() throws Exception {
        // The G/L account must exist before the form opens so that choose can find its name in the
        // account list.
        call("mastercreate?type=createglaccount", "accountNumber", "16107", "accountName", "Asset Test Vehicles", "allowPosting", 1, "bsAccount", 1);
        openMenu("All Assets");
        click(screen("addAsset"));
        settle();
        // Saving with nothing filled in gives all three errors in one pane message, joined by
        // newlines in the order name, location, account.
        click(dialogNode("addAsset"));
        assertEquals("Please enter the asset name\nPlease enter the asset location\nPlease select the asset's G/L Account", paneText());
        fx(() -> {
            ((TextField) dialogNode("faName")).setText("Register Van");
            ((TextField) dialogNode("assetSerialNumber")).setText("SN-RV-1");
            ((TextField) dialogNode("assetlocation")).setText("Yard");
            choose(dialogNode("glAccount"), "Asset Test Vehicles");
            ((Button) dialogNode("addAsset")).fire();
            return null;
        });
        settle();
        // row settles first and gives null when no row has the name, which the final delete check
        // relies on; the asset's number and acquisition date are reused by the calls below.
        FixedAssets added = row("Register Van");
        assertEquals("Yard", added.getLocation());
        assertEquals("16107", added.getAccount().getAccountNumber());

        // an edit keeps the stored photo: it is sent back, not replaced by the placeholder
        String photo = Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("loading.gif")));
        // The photo is stored directly through the route so that the edit form opens with a real
        // image rather than its default, and the edit must send those same bytes back.
        call("mastercreate?type=fixedasset", "faNo", added.getAssetNo(), "faName", "Register Van", "serialNumber", "SN-RV-1",
                "acquireDdate", added.getDateAcquired(), "location", "Yard", "glAccount", "16107", "image", photo);
        // select leaves the selection unchanged when the number is not in the table.
        select(added.getAssetNo());
        Button edit = screen("editAsset");
        Platform.runLater(edit::fire); // the edit window waits (showAndWait)
        settle();
        fx(() -> {
            ((TextField) dialogNode("assetlocation")).setText("Garage");
            ((Button) dialogNode("addAsset")).fire();
            return null;
        });
        settle();
        assertEquals("Saved successfully", paneText());
        click(dialogNode("reset"));
        settle();
        assertEquals("Garage", row("Register Van").getLocation());
        // Whitespace is removed from the returned Base64 before comparing, so only the encoded
        // bytes have to match the file sent before the edit.
        assertEquals(photo, added.getAssetPhoto(null).replaceAll("\\s", ""));

        // an asset that an acquisition names is kept, with the stand-in's message
        String acquisitionNo = call("mastercreate?type=assetacquisition", "acquisitionNo", "", "assetNo", added.getAssetNo(),
                "vendorNo", "", "purchaseDate", "2024-01-10", "buyingPrice", 5).getOverLoad1();
        // The acquisition created just above, whose number getOverLoad1 returns, is what blocks
        // this delete.
        select(added.getAssetNo());
        Button delete = screen("deleteAsset");
        Platform.runLater(delete::fire); // the refusal is an alert that waits
        settle();
        // closeAlert presses OK and returns header and content; the content must name this asset's
        // number.
        assertEquals("The asset could not be deleted\nAsset " + added.getAssetNo() + " has acquisition, appreciation/depreciation or disposal documents", closeAlert());
        // Deleting the acquisition removes the asset's last document, so the second delete shows
        // no alert and can be clicked directly.
        call("masterdelete?type=assetacquisition", "acquisitionNo", acquisitionNo);
        select(added.getAssetNo());
        click(screen("deleteAsset"));
        settle();
        assertNull(row("Register Van"));
    }

    /**
     * The acquisition form first rejects a missing asset, vendor and price together, then, once
     * filled, is posted in one step; afterwards the asset's book value equals the 150000 price.
     */
    @Test
    void anAcquisitionIsCheckedThenPostedAndGivesTheAssetItsBuyingPriceAsBookValue() throws Exception {
        String assetNo = asset("Acquired Lathe");
        // First and last name combine into the full name that the posted record reports.
        call("mastercreate?type=vendor", "vendorNumber", "VAT-1", "fName", "Lathe", "lName", "Sellers", "vendorType", "General Vendor");
        openMenu("Acquisition");
        click(screen("newRecord"));
        settle();
        // The price field is cleared so the price check fails together with the two missing
        // selections.
        fx(() -> {
            ((TextField) dialogNode("buyingPrice")).setText("");
            ((Button) dialogNode("save")).fire();
            return null;
        });
        assertEquals("Please select the asset\nPlease select the vendor selling the asset\nPlease enter a valid buying price", paneText());
        fx(() -> {
            choose(dialogNode("asset"), "Acquired Lathe");
            choose(dialogNode("vendor"), "Lathe Sellers");
            ((TextField) dialogNode("buyingPrice")).setText("150000");
            ((Button) dialogNode("post")).fire();
            return null;
        });
        settle();
        // The success message goes to the list controller's shared notification pane rather than
        // the dialog's pane, so it is read from there.
        assertEquals("Posted successfully", fx(() -> controllers.GeneralListController.publicNotificationPane.getText()));
        openMenu("Posted Acquisition");
        // listed searches the posted list for the record of this asset number.
        AssetAcquisition posted = listed(AssetAcquisition.class, a -> assetNo.equals(a.getAsset().getAssetNo()));
        assertEquals("Lathe Sellers", posted.getVendor().getFullName());
        // The posted price comes back with thousands separators and two decimals.
        assertEquals("150,000.00", posted.getBuyingPriceString());
        assertEquals(150000, bookValue(assetNo));
    }

    /**
     * A 150% depreciation rate is refused before anything is posted; at 10% the preview and the
     * posting both bring the book value to 45,000.
     */
    @Test
    void aDepreciationPreviewsRefusesARateAbove100AndOnPostingKeepsTheOldAndNewBookValues() throws Exception {
        // acquired posts an acquisition of 50000, which becomes the asset's opening book value.
        String assetNo = acquired("Depreciated Press", 50000);
        openMenu("Appreciation/Depreciation");
        click(screen("newRecord"));
        settle();
        fx(() -> {
            ((ComboBox<String>) dialogNode("computationType")).setValue("Depreciation");
            choose(dialogNode("asset"), "Depreciated Press");
            ((ComboBox<String>) dialogNode("computationMethod")).setValue("Percentage");
            ((TextField) dialogNode("rateAmount")).setText("150");
            return null;
        });
        // The rate is checked as it is typed, so the message appears without pressing any button.
        assertEquals("The percentage rate cannot be greater than 100", paneText());
        fx(() -> {
            ((TextField) dialogNode("rateAmount")).setText("10");
            return null;
        });
        // With 10% of 50,000.00 taken off, the new value is 50,000 − 5,000 = 45,000.00, recomputed
        // when the rate text changes.
        assertEquals("45,000.00", fx(() -> ((Label) dialogNode("newBookValue")).getText()));
        fx(() -> {
            ((TextField) dialogNode("description")).setText("Depreciation for the year 2024");
            ((Button) dialogNode("post")).fire();
            return null;
        });
        settle();
        assertEquals(45000, bookValue(assetNo));

        // the posted voucher opens read-only with the book values stored when it was posted
        openMenu("Posted Appreciation/Depreciation");
        AppreciationDepreciation voucher = listed(AppreciationDepreciation.class, v -> assetNo.equals(v.getAsset().getAssetNo()));
        // Had the labels been recomputed from the asset, now at 45,000, the current value would
        // read 45,000.00 instead of 50,000.00.
        editListed(voucher);
        assertEquals("50,000.00", fx(() -> ((Label) dialogNode("currentBookValue")).getText()));
        assertEquals("45,000.00", fx(() -> ((Label) dialogNode("newBookValue")).getText()));
        // A posted voucher opens with its post button disabled, so it cannot be posted twice.
        assertTrue(fx(() -> ((Button) dialogNode("post")).isDisabled()));
        click(dialogNode("cancel"));
    }

    /**
     * The disposal form shows the book value as soon as the asset is chosen and refuses to save
     * without a buyer; once posted at 60,000 it leaves the book value at 0, not at 80,000 −
     * 60,000.
     */
    @Test
    void aDisposalShowsTheBookValueIsCheckedThenPostedAndLeavesTheAssetAtZero() throws Exception {
        String assetNo = acquired("Disposed Truck", 80000);
        // The customer number is kept to pick this exact buyer, since the combo box holds Customer
        // objects.
        String customerNo = call("mastercreate?type=customer", "customerNo", "", "customerName", "Truck Buyer", "phoneNo", "0700000001").getOverLoad1();
        openMenu("Disposal");
        click(screen("newRecord"));
        settle();
        fx(() -> {
            choose(dialogNode("asset"), "Disposed Truck");
            ((TextField) dialogNode("sellingPrice")).setText("60000");
            ((Button) dialogNode("save")).fire();
            return null;
        });
        assertEquals("80,000.00", fx(() -> ((Label) dialogNode("bookValue")).getText()));
        // Only the buyer is missing, so the pane carries that single message.
        assertEquals("Please select the customer buying the asset", paneText());
        fx(() -> {
            ComboBox<classes.Customer> customer = dialogNode("customer");
            // orElseThrow fails the test if the new customer is not among the items.
            customer.setValue(customer.getItems().stream().filter(c -> customerNo.equals(c.getCustomerNumber())).findFirst().orElseThrow());
            ((Button) dialogNode("post")).fire();
            return null;
        });
        settle();
        openMenu("Posted Disposal");
        AssetDisposal posted = listed(AssetDisposal.class, d -> assetNo.equals(d.getAsset().getAssetNo()));
        assertEquals("60,000.00", posted.getSellingPriceString());
        assertEquals(0, bookValue(assetNo));
    }

    // ---------------------------------------------------------------- helpers

    /** A new asset made through the client call the add form uses; gives its number. */
    static String asset(String name) {
        // A blank faNo lets the server assign the asset number, which getOverLoad1 returns.
        return call("mastercreate?type=fixedasset", "faNo", "", "faName", name, "acquireDdate", "2024-01-02", "location", "Store").getOverLoad1();
    }

    /** A new asset with a posted acquisition at this price. */
    static String acquired(String name, double price) {
        // The acquisition is created and posted through the routes without the form, so the asset
        // reaches the test with a book value equal to the price.
        String assetNo = asset(name);
        String no = call("mastercreate?type=assetacquisition", "acquisitionNo", "", "assetNo", assetNo, "vendorNo", "",
                "purchaseDate", "2024-01-02", "buyingPrice", price).getOverLoad1();
        // Posting must succeed, or the later book-value checks would start from an asset with no
        // posted acquisition.
        assertTrue(call("masterpost?type=assetacquisition", "acquisitionNo", no).isStatus());
        return assetNo;
    }

    /**
     * Reads a fresh list from the server rather than the screen table, so the value reflects the
     * posting even when the table has not been refreshed; orElseThrow fails on an unknown number.
     */
    static double bookValue(String assetNo) {
        return new FixedAssets().getAllAssets(null).stream().filter(a -> assetNo.equals(a.getAssetNo())).findFirst().orElseThrow().getBookValue();
    }

    @SuppressWarnings("unchecked")
    static FixedAssets row(String name) throws Exception {
        // Settling first lets pending updates reach the table before it is searched.
        settle();
        TableView<FixedAssets> table = screen("allAssetsTable");
        return fx(() -> table.getItems().stream().filter(a -> name.equals(a.getAssetName())).findFirst().orElse(null));
    }

    static void select(String assetNo) throws Exception {
        settle();
        TableView<FixedAssets> table = screen("allAssetsTable");
        fx(() -> {
            // ifPresent leaves the selection as it was when no row has the number.
            table.getItems().stream().filter(a -> assetNo.equals(a.getAssetNo())).findFirst().ifPresent(a -> table.getSelectionModel().select(a));
            return null;
        });
    }

    /** Closes the shown alert and gives back its header and content text. */
    static String closeAlert() throws Exception {
        // Scans every open window for one whose root is a DialogPane, fires its OK button and
        // returns header and content joined by a newline; with no such window it returns an empty
        // string, so a missing alert shows up as an assertion mismatch.
        return fx(() -> {
            for (Window w : Window.getWindows()) {
                if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                    DialogPane pane = (DialogPane) w.getScene().getRoot();
                    String text = pane.getHeaderText() + "\n" + pane.getContentText();
                    ((Button) pane.lookupButton(ButtonType.OK)).fire();
                    return text;
                }
            }
            return "";
        });
    }
}
