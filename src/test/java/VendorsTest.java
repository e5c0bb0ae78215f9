/*
 * Drives the vendor screens through the menu: adding a vendor and replacing its photo, writing,
 * posting and viewing a vendor invoice, and posting a payment voucher. The tests check validation
 * messages, invoice totals, vendor balances and that the report windows open. Setup records
 * (posting groups, charge items, vendors, invoices) are made directly with call, and balances are
 * read back through Vendor.getAllVendors rather than from the screens. Buttons that bring up a
 * confirmation are fired inside Platform.runLater, which leaves the test thread free to reply with
 * answer. After each step closeDialogs or reportShownThenCloseDialogs closes every window except
 * the main one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.PaymentVoucher;
import classes.PostingGroup;
import classes.Vendor;
import classes.VendorInvoices;
import java.util.List;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.Test;

/**
 * Vendors (All Vendors, Sales Reps), vendor invoices and payment vouchers, through the menu.
 */
class VendorsTest extends FxTestSupport {

    @Test
    void aVendorIsAddedThroughTheCardAndItsPhotoReplaced() throws Exception {
        // The posting group "VT Suppliers" is created first so the vendor card's postingGroup
        // combo can offer it.
        call("mastercreate?type=postinggroup", "category", 2, "name", "VT Suppliers", "glAccount", "");
        openMenu("All Vendors");
        fx(() -> {
            ((Button) screen("newRecord")).fire();
            return null;
        });
        settle();
        ComboBox<String> gender = dialogNode("gender");
        // The gender combo offers exactly "Male" and "Female", in that order.
        assertEquals(List.of("Male", "Female"), fx(() -> List.copyOf(gender.getItems())));
        // "Al" has two letters, fewer than the four the first-name message asks for, so the first
        // addVendor must be refused with that message.
        fx(() -> {
            ((TextField) dialogNode("firstName")).setText("Al");
            ((TextField) dialogNode("lastName")).setText("Vtestvendor");
            ((TextField) dialogNode("phoneNumber")).setText("0711000001");
            gender.setValue("Female");
            ComboBox<PostingGroup> group = dialogNode("postingGroup");
            group.setValue(group.getItems().stream().filter(g -> g.getName().equals("VT Suppliers")).findFirst().get());
            ((Button) dialogNode("addVendor")).fire();
            return null;
        });
        assertEquals("First Name is required (at least 4 characters)", fx(() -> ((NotificationPane) dialogNode("notificationPane")).getText()));
        fx(() -> {
            ((TextField) dialogNode("firstName")).setText("Alma");
            ((Button) dialogNode("addVendor")).fire();
            return null;
        });
        // After a successful save, the investorNo label holds the generated vendor number, which
        // starts with "VEN".
        String number = fx(() -> ((Label) dialogNode("investorNo")).getText());
        assertTrue(number.startsWith("VEN"), number);
        closeDialogs();
        TableView<Vendor> table = screen("allEntriesTable");
        Vendor listed = fx(() -> table.getItems().stream().filter(v -> v.getVendorNumber().equals(number)).findFirst().get());
        assertEquals("Alma Vtestvendor", listed.getFullName());
        assertEquals("VT Suppliers", listed.getVendorPostingGroup().getName());
        assertEquals("Female", listed.getGender());

        // the edit card uploads the photo at once ("Reset to Default" of the photo's menu)
        fx(() -> {
            table.getSelectionModel().select(listed);
            ((Button) screen("editRecord")).fire();
            Node photo = dialogNode("profilePhoto");
            // Requesting the context menu shows the photo's ContextMenu as a window; the window
            // list is copied because firing an item may change it while the loop runs.
            photo.fireEvent(new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, 0, 0, 0, 0, false, null));
            for (Window w : List.copyOf(Window.getWindows())) {
                if (w instanceof ContextMenu) {
                    ((ContextMenu) w).getItems().stream().filter(i -> i.getText().equals("Reset to Default")).findFirst().get().fire();
                }
            }
            return null;
        });
        // "Updated successfully" shows that the edit card stored the photo as soon as the menu
        // item fired, with no separate save.
        assertEquals("Updated successfully", fx(() -> ((NotificationPane) dialogNode("notificationPane")).getText()));
        closeDialogs();
        openMenu("Sales Reps");
        TableView<Vendor> reps = screen("allEntriesTable");
        // A vendor added under All Vendors must not appear in the Sales Reps list.
        assertTrue(fx(() -> reps.getItems().stream().noneMatch(v -> v.getVendorNumber().equals(number))));
    }

    @Test
    void aVendorInvoiceIsWrittenPostedAndViewed() throws Exception {
        String vendorNo = vendor("VINV1", "Ivan", "Invoicetest");
        // The charge item is taxable at 16, which makes the totals checked below.
        call("mastercreate?type=chargeitem", "category", 2, "description", "VT Freight", "accountNo", "", "taxable", 1, "taxRate", 16);
        openMenu("Vendor Invoices");
        fx(() -> {
            ((Button) screen("newInvoice")).fire();
            return null;
        });
        settle();
        // the vendor comes through the selection dialog
        Platform.runLater(() -> {
            try {
                ((Button) dialogNode("search")).fire();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        settle();
        fx(() -> {
            TableView<Vendor> choices = dialogNode("allEntries");
            choices.getSelectionModel().select(choices.getItems().stream().filter(v -> v.getVendorNumber().equals(vendorNo)).findFirst().get());
            ((Button) dialogNode("ok")).fire();
            return null;
        });
        settle();
        assertEquals(vendorNo, fx(() -> ((Hyperlink) dialogNode("vendorNo")).getText()));
        fx(() -> {
            ((TextField) dialogNode("unitPrice")).setText("100");
            ((TextField) dialogNode("quantity")).setText("2");
            ((Button) dialogNode("addLine")).fire();
            return null;
        });
        // Adding a line with a price and quantity but no item must be refused.
        assertTrue(fx(() -> ((NotificationPane) dialogNode("notificationPane")).getText()).contains("Please enter an item for the line"));
        fx(() -> {
            ComboBox<Object> item = dialogNode("item");
            item.setValue(item.getItems().stream().filter(i -> i.toString().equals("VT Freight")).findFirst().get());
            ((Button) dialogNode("addLine")).fire();
            return null;
        });
        // The line is 100 × 2 = 200.00 before VAT, 16% of that is 32.00, and the total is 232.00.
        assertEquals(List.of("200.00", "32.00", "232.00"), fx(() -> List.of(((Hyperlink) dialogNode("totalExVAT")).getText(),
                ((Hyperlink) dialogNode("totalVAT")).getText(), ((Hyperlink) dialogNode("totalAmount")).getText())));
        String invoiceNo = fx(() -> ((Hyperlink) dialogNode("invoiceNo")).getText());
        // Posting asks for confirmation, so the button is fired later and answer(ButtonType.OK)
        // confirms it.
        Platform.runLater(() -> {
            try {
                ((Button) dialogNode("postInvoice")).fire();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        answer(ButtonType.OK);
        // Once posted, the invoice dialog is gone, so postInvoice is no longer found, and the
        // vendor's balance equals the invoice total, 232.0.
        assertEquals(null, dialogNode("postInvoice"));
        assertEquals(232.0, balanceOf(vendorNo));

        openMenu("Posted Vendor Invoices");
        TableView<VendorInvoices> table = screen("invoices");
        // opened from the posted list, the invoice takes no more lines
        fx(() -> {
            table.getSelectionModel().select(table.getItems().stream().filter(i -> i.getInvoiceNo().equals(invoiceNo)).findFirst().get());
            return null;
        });
        // fireLater opens the posted invoice, and the addLine button found in it must be disabled.
        fireLater(screen("editInvoice"));
        assertTrue(fx(() -> ((Button) dialogNode("addLine")).isDisable()));
        closeDialog("addLine");
        fx(() -> {
            table.getSelectionModel().select(table.getItems().stream().filter(i -> i.getInvoiceNo().equals(invoiceNo)).findFirst().get());
            // The posted list shows the same total, 232.00, before the report is opened from it.
            assertEquals("232.00", table.getSelectionModel().getSelectedItem().getTotalAmountString());
            ((Button) screen("viewInvoice")).fire();
            return null;
        });
        assertTrue(reportShownThenCloseDialogs("Vendor Invoice"));
    }

    @Test
    void aPaymentVoucherIsPostedAfterConfirmationAndLowersTheBalance() throws Exception {
        String vendorNo = vendor("VPV1", "Paula", "Vouchertest");
        // a posted invoice of 500 (and a draft invoice, which does not count)
        for (String no : new String[]{"VT-INV-1", "VT-INV-2"}) {
            call("mastercreate?type=vendorinvoice", "invoiceNo", no, "vendor", vendorNo, "invoiceDate", "2024-01-05", "shopLocationCode", 0);
            call("mastercreate?type=vendorinvoicelines", "invoiceNo", no, "itemType", "Items", "itemNo", "1", "description", "Goods", "unitPrice", 250, "quantity", 2);
        }
        call("masterpost?type=vendorinvoice", "invoiceNo", "VT-INV-1");
        openMenu("Payment Vouchers");
        fx(() -> {
            ((Button) screen("newPV")).fire();
            return null;
        });
        settle();
        fx(() -> {
            ComboBox<Vendor> vendor = dialogNode("myVendor");
            vendor.setValue(vendor.getItems().stream().filter(v -> v.getVendorNumber().equals(vendorNo)).findFirst().get());
            ((TextField) dialogNode("amount")).setText("12..5");
            ((Button) dialogNode("postVoucher")).fire();
            return null;
        });
        assertEquals("Please enter a valid value for amount", fx(() -> ((NotificationPane) dialogNode("notificationPane")).getText()));
        fx(() -> {
            ((TextField) dialogNode("amount")).setText("120");
            return null;
        });
        Platform.runLater(() -> {
            try {
                ((Button) dialogNode("postVoucher")).fire();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The voucher is posted only after its confirmation is answered OK; its dialog then
        // closes, so postVoucher is no longer found.
        answer(ButtonType.OK);
        assertEquals(null, dialogNode("postVoucher"));
        // The posted voucher of 120 lowers the 500 balance to 380.
        assertEquals(380.0, balanceOf(vendorNo));

        openMenu("Posted Payment Vouchers");
        TableView<PaymentVoucher> table = screen("allPVs");
        fx(() -> {
            table.getSelectionModel().select(table.getItems().stream().filter(v -> v.getVendor().getVendorNumber().equals(vendorNo)).findFirst().get());
            ((Button) screen("viewPV")).fire();
            return null;
        });
        assertTrue(reportShownThenCloseDialogs("Payment Voucher"));
    }

    /**
     * Creates a "General Vendor" with the given number and returns that number so callers can find
     * the vendor by it.
     */
    private static String vendor(String no, String first, String last) {
        call("mastercreate?type=vendor", "vendorNumber", no, "fName", first, "lName", last, "vendorType", "General Vendor");
        return no;
    }

    private static double balanceOf(String vendorNo) {
        // Reads the balance from a fresh getAllVendors(null) list instead of any table shown on
        // screen.
        return new Vendor().getAllVendors(null).stream().filter(v -> v.getVendorNumber().equals(vendorNo)).findFirst().get().getBalance();
    }

    /** Closes every window but the main one. */
    private static void closeDialogs() throws Exception {
        fx(() -> {
            // The window list is copied first because closing a stage removes it from
            // Window.getWindows() during the loop; mainWindow is kept open.
            for (Window w : List.copyOf(Window.getWindows())) {
                if (w != mainWindow && w instanceof Stage) {
                    ((Stage) w).close();
                }
            }
            return null;
        });
        settle();
    }

    /** Whether a report window with this title opened (then closes it and every window but the main one). */
    private static boolean reportShownThenCloseDialogs(String title) throws Exception {
        // Polls up to 100 times, 200 ms apart, for a visible AWT frame with this title. Once one
        // shows, it waits 500 ms, disposes every frame with that title, then closes the JavaFX
        // dialogs and returns true. If no frame appears in time it returns false and closes
        // nothing.
        for (int i = 0; i < 100; i++) {
            List<java.awt.Frame> frames = java.util.Arrays.stream(java.awt.Frame.getFrames())
                    .filter(f -> f.isVisible() && title.equals(f.getTitle())).collect(Collectors.toList());
            if (!frames.isEmpty()) {
                Thread.sleep(500);
                java.util.Arrays.stream(java.awt.Frame.getFrames()).filter(f -> title.equals(f.getTitle())).forEach(java.awt.Frame::dispose);
                closeDialogs();
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }
}
