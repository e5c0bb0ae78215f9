/*
 * Drives the SMS screens (contacts, groups, messages, sent messages) and the user-roles screens
 * through the menu. The tests check validation messages, that edits keep a record's id, which
 * number a message is sent to, and that a role's rights decide the menu a user sees. Each test
 * opens a screen with openMenu, works its dialog by node id through type, click and dialogNode,
 * and reads results back from the screen's allEntriesTable. A contact a test depends on is made
 * either through a dialog or directly through call, as in newContact. The helpers sendButton and
 * checkIn look for controls that table cells show as graphics, so they only see rows the table has
 * already rendered.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.Contact;
import classes.ContactsGroup;
import classes.DashboardMatrix;
import classes.GroupMember;
import classes.Sms;
import classes.UserRoles;
import com.jfoenix.controls.JFXButton;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeView;
import javafx.stage.Window;
import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.Test;

/**
 * SMS (messages, contacts, groups) and the user roles with their rights.
 */
class SmsTest extends FxTestSupport {

    @Test
    void aContactNeedsTenDigitsAndKeepsItsIdWhenRenamed() throws Exception {
        // Saving first with the five-digit "07001" hits the ten-digit rule before the valid number
        // "0700111222" is saved.
        openMenu("Contacts");
        click(screen("newRecord"));
        type("tfName", "Zawadi Kamau");
        type("tfNumber", "07001");
        click(dialogNode("btnSave"));
        assertEquals("Enter a valid number. Must be 10 digits", paneText());
        type("tfNumber", "0700111222");
        click(dialogNode("btnSave"));
        assertEquals("Saved successfully", paneText());
        click(dialogNode("btnCancel"));
        // The saved contact is found by its number rather than its name, because the name changes
        // below; the id taken here then identifies the same row after the rename.
        TableView<Contact> table = screen("allEntriesTable");
        Contact saved = fx(() -> table.getItems().stream().filter(c -> "0700111222".equals(c.getPhoneNumber())).findFirst().get());
        fx(() -> table.getSelectionModel().select(saved));
        click(screen("editRecord"));
        type("tfName", "Zawadi K. Kamau");
        click(dialogNode("btnSave"));
        click(dialogNode("btnCancel"));
        // Matching by the id taken before the edit shows that the rename updated the existing
        // contact rather than adding a second one.
        assertEquals("Zawadi K. Kamau", fx(() -> table.getItems().stream().filter(c -> c.getId().equals(saved.getId())).findFirst().get().getName()));
    }

    @Test
    void aGroupIsSavedWithItsMembersAndAMessageToItReachesEachMember() throws Exception {
        String contact = newContact("Group Member One", "0711999001");
        openMenu("Groups");
        click(screen("newRecord"));
        // Saving before any name is typed checks the group-name validation first.
        click(dialogNode("btnSave"));
        assertEquals("Enter a valid name for contact group", paneText());
        type("tfName", "Night Shift");
        // The contact made by newContact is picked from cbContact by id, with the combo's items
        // cast to Contact.
        fx(() -> {
            ComboBox<Object> contacts = dialogNode("cbContact");
            contacts.getSelectionModel().select(contacts.getItems().stream().filter(c -> ((Contact) c).getId().equals(contact)).findFirst().get());
        });
        click(dialogNode("btnAdd"));
        TableView<GroupMember> members = dialogNode("tvMembers");
        // The member row shows the contact's phone number, which is how the test tells that the
        // right member was added.
        assertEquals("0711999001", fx(() -> members.getItems().get(0).getPhone()));
        // The dialog's id label gives the new group's id, used below to find the group in the list
        // and to pick it as a recipient.
        String group = fx(() -> ((javafx.scene.control.Label) dialogNode("labelId")).getText());
        click(dialogNode("btnCancel"));
        TableView<ContactsGroup> groups = screen("allEntriesTable");
        assertTrue(fx(() -> groups.getItems().stream().anyMatch(g -> g.getId().equals(group) && g.getName().equals("Night Shift"))));

        openMenu("Messages");
        click(screen("newRecord"));
        // Switching cbType to "Group" makes cbRecipient list groups, so its items are cast to
        // ContactsGroup below; settle lets that change land before the lookup.
        fx(() -> ((ComboBox<String>) dialogNode("cbType")).getSelectionModel().select("Group"));
        settle();
        fx(() -> {
            ComboBox<Object> recipients = dialogNode("cbRecipient");
            recipients.getSelectionModel().select(recipients.getItems().stream().filter(g -> ((ContactsGroup) g).getId().equals(group)).findFirst().get());
        });
        type("taMessage", "Night shift starts at 6pm");
        click(dialogNode("btnSend"));
        openMenu("Sent Messages");
        TableView<Sms> sent = screen("allEntriesTable");
        // The sent list must hold a row for the member's own number, linked to the member contact,
        // so a group message is stored once per member.
        assertTrue(fx(() -> sent.getItems().stream().anyMatch(m -> m.getNumber().equals("0711999001")
                && m.getMessage().equals("Night shift starts at 6pm") && m.getContact().getId().equals(contact))));
    }

    @Test
    void aMessageToAContactGoesToTheNumberTypedOverItsOwn() throws Exception {
        String contact = newContact("Typed Over", "0711999002");
        openMenu("Messages");
        click(screen("newRecord"));
        fx(() -> {
            ComboBox<Object> recipients = dialogNode("cbRecipient");
            recipients.getSelectionModel().select(recipients.getItems().stream().filter(c -> ((Contact) c).getId().equals(contact)).findFirst().get());
        });
        // Choosing the contact fills tfNumber with its number, and typing another number next
        // checks that the typed number is the one used.
        assertEquals("0711999002", fx(() -> ((TextInputControl) dialogNode("tfNumber")).getText()));
        type("tfNumber", "0711999003");
        type("taMessage", "Typed number wins");
        click(dialogNode("btnSend"));
        openMenu("Sent Messages");
        TableView<Sms> sent = screen("allEntriesTable");
        assertTrue(fx(() -> sent.getItems().stream().anyMatch(m -> m.getMessage().equals("Typed number wins") && m.getNumber().equals("0711999003"))));
    }

    @Test
    void aDraftToATypedNumberIsReopenedAndSent() throws Exception {
        openMenu("Messages");
        click(screen("newRecord"));
        type("tfNumber", "0799123456");
        // Saving a draft with no message text must raise the message validation; contains is used
        // because the pane text may hold more than that sentence.
        click(dialogNode("btnSaveDraft"));
        assertTrue(paneText().contains("Please Enter a valid message"));
        type("taMessage", "Your parcel is ready");
        click(dialogNode("btnSaveDraft"));
        TableView<Sms> messages = screen("allEntriesTable");
        // The draft is found by its typed number, and the status "saved" marks it as a draft
        // rather than a sent message.
        Sms draft = fx(() -> messages.getItems().stream().filter(m -> m.getNumber().equals("0799123456")).findFirst().get());
        assertEquals("saved", draft.getStatus());
        fx(() -> messages.getSelectionModel().select(draft));
        click(screen("editRecord"));
        // Reopening the draft through editRecord must bring back the stored message text.
        assertEquals("Your parcel is ready", fx(() -> ((TextInputControl) dialogNode("taMessage")).getText()));
        click(dialogNode("btnSend"));
        openMenu("Sent Messages");
        TableView<Sms> sent = screen("allEntriesTable");
        // The sent row keeps the draft's id, so sending a draft turns the same record into a sent
        // one instead of copying it.
        assertTrue(fx(() -> sent.getItems().stream().anyMatch(m -> m.getId().equals(draft.getId()) && m.getNumber().equals("0799123456"))));
    }

    @Test
    void aDraftIsSentFromItsRowAndThenListedAsSent() throws Exception {
        openMenu("Messages");
        click(screen("newRecord"));
        type("tfNumber", "0799654321");
        type("taMessage", "Meeting moved to Friday");
        click(dialogNode("btnSaveDraft"));
        TableView<Sms> messages = screen("allEntriesTable");
        // shown returns the first row of allEntriesTable that matches the predicate, here the
        // draft just saved.
        Sms draft = shown("allEntriesTable", (Sms m) -> m.getNumber().equals("0799654321"));
        // The Send button is a cell graphic that may not exist until the row is rendered, so it is
        // polled with waitFor.
        Button send = waitFor(() -> sendButton(messages, draft.getId()));
        fx(send::fire);
        assertEquals("Message sent", fx(() -> ((NotificationPane) screen("notificationPane")).getText()));
        // After the button fires it is disabled, and the draft object itself now has the status
        // "sent".
        assertTrue(fx(send::isDisabled) && draft.getStatus().equals("sent"));
        click(screen("refresh"));
        shown("allEntriesTable", (Sms m) -> m.getId().equals(draft.getId()) && m.getStatus().equals("sent"));
        // The refresh rebuilds the rows, so the button is looked up again and must still be
        // disabled for a message that was already sent.
        assertTrue(waitFor(() -> sendButton(messages, draft.getId()) != null && sendButton(messages, draft.getId()).isDisabled()));
    }

    /** The button that the Send column shows in the row of the message with this id. */
    private static Button sendButton(TableView<Sms> table, String id) {
        // Scans every rendered table cell and keeps those whose row item is an Sms with this id
        // and whose graphic is a Button. Returns the first match, or null when the row is not
        // rendered yet, which callers retry through waitFor.
        return table.lookupAll(".table-cell").stream().map(n -> (TableCell<?, ?>) n)
                .filter(c -> c.getTableRow() != null && c.getTableRow().getItem() instanceof Sms
                        && ((Sms) c.getTableRow().getItem()).getId().equals(id) && c.getGraphic() instanceof Button)
                .map(c -> (Button) c.getGraphic()).findFirst().orElse(null);
    }

    @Test
    void aRolesRightsAreKeptPerToggleAndReachTheUserGivenTheRole() throws Exception {
        openMenu("Users Roles");
        click(screen("newRecord"));
        // The short name "Tea" must be refused with "Role name is required" before a valid name is
        // saved.
        type("roleName", "Tea");
        click(dialogNode("save"));
        assertEquals("Role name is required", paneText());
        type("roleName", "Cashier Draft");
        click(dialogNode("save"));
        TableView<UserRoles> roles = screen("allEntriesTable");
        // The role is found by its first name so it can be selected and renamed through
        // editRecord.
        UserRoles draft = fx(() -> roles.getItems().stream().filter(r -> "Cashier Draft".equals(r.getName())).findFirst().get());
        fx(() -> roles.getSelectionModel().select(draft));
        click(screen("editRecord"));
        type("roleName", "Cashier Role");
        click(dialogNode("save"));
        UserRoles role = fx(() -> roles.getItems().stream().filter(r -> "Cashier Role".equals(r.getName())).findFirst().get());
        // The role found by its new name has the same id as the one first saved, so renaming edits
        // the role in place.
        assertEquals(draft.getId(), role.getId());

        // Only View in row 0 of the data rights table is ticked; Insert is left clear so the
        // reopened dialog can show that each toggle is kept on its own.
        openRights(roles, role);
        TableView<?> rights = dialogNode("dataRightsTable");
        fx(() -> checkIn(rights, "View", 0).fire());
        // Tab 1 holds the dashboard rights; the wait below confirms the module pick by waiting for
        // a first row described "SMS".
        fx(() -> ((javafx.scene.control.TabPane) dialogNode("tabpane")).getSelectionModel().select(1));
        fx(() -> ((javafx.scene.control.ListView<classes.Module>) dialogNode("dashboardViewModules")).getSelectionModel().select(6));
        TableView<DashboardMatrix> dashboard = dialogNode("dashboardViewTable");
        // The dashboard rows load after the module is picked, so this waits until row 0 is SMS and
        // the View check box of row 3 is rendered.
        waitFor(() -> !dashboard.getItems().isEmpty() && dashboard.getItems().get(0).getSubmodule().getDescription().equals("SMS")
                && checkIn(dashboard, "View", 3) != null);
        // SMS, Messages and Contacts
        fx(() -> IntStream.of(0, 1, 3).forEach(row -> checkIn(dashboard, "View", row).fire()));
        // The window is hidden without any save step, so every right must be stored as its check
        // box is fired, which the reopened dialog checks next.
        fx(() -> dashboard.getScene().getWindow().hide());

        openRights(roles, role);
        // Reopening shows View in row 0 still ticked and Insert still clear.
        assertTrue(fx(() -> checkIn(dialogNode("dataRightsTable"), "View", 0).isSelected()));
        assertTrue(!fx(() -> checkIn(dialogNode("dataRightsTable"), "Insert", 0).isSelected()));
        fx(() -> dialogNode("dataRightsTable").getScene().getWindow().hide());

        openMenu("Users");
        // The addUser button on the Users screen opens the new-user dialog; settle waits for it to
        // show before its fields are typed into.
        fx(() -> ((JFXButton) screen("addUser")).fire());
        settle();
        type("userName", "cashier1");
        type("fullName", "Cash Ier");
        type("password", "pass1");
        fx(() -> {
            ComboBox<UserRoles> choice = dialogNode("userRole");
            // The role is picked by id from the dialog's own list of roles, and the same run fires
            // the dialog's addUser button.
            choice.getSelectionModel().select(choice.getItems().stream().filter(r -> r.getId() == role.getId()).findFirst().get());
            ((JFXButton) dialogNode("addUser")).fire();
        });
        settle();
        closeDialog("userRole");
        // The window that startAs returns for cashier1 carries the menu tree built from the role
        // given to that user.
        Window started = startAs("cashier1");
        TreeView<classes.TreeItemClass> menu = fx(() -> (TreeView<classes.TreeItemClass>) started.getScene().lookup(".tree-view"));
        // Each top-level section is written as its description followed by a list of its
        // children's descriptions. The expected "[SMS [Messages, Contacts]]" matches exactly rows
        // 0, 1 and 3 ticked above, with nothing else shown.
        assertEquals("[SMS [Messages, Contacts]]", fx(() -> menu.getRoot().getChildren().stream().map(section -> section.getValue().getDescription() + " "
                + section.getChildren().stream().map(e -> e.getValue().getDescription()).collect(Collectors.toList())).collect(Collectors.toList()).toString()));
        fx(started::hide);
    }

    private static void openRights(TableView<UserRoles> roles, UserRoles role) throws Exception {
        // The role is selected by id from the table's current items, not as the object passed in.
        fx(() -> roles.getSelectionModel().select(roles.getItems().stream().filter(r -> r.getId() == role.getId()).findFirst().get()));
        // The first child of the actionsTab box is the control that opens the rights dialog.
        click(fx(() -> (Node) ((javafx.scene.layout.HBox) screen("actionsTab")).getChildren().get(0)));
        // Waits until the data rights table exists, has rows and has rendered its first View check
        // box, so callers can use checkIn right away.
        waitFor(() -> {
            TableView<?> rights = dialogNode("dataRightsTable");
            return rights != null && !rights.getItems().isEmpty() && checkIn(rights, "View", 0) != null;
        });
    }

    /** The check box that the table shows in the column with this text, in row index. */
    private static CheckBox checkIn(TableView<?> table, String column, int index) {
        // Like sendButton, only rendered cells are seen; null is returned when none match, which
        // the waitFor callers treat as not ready.
        for (Node n : table.lookupAll(".table-cell")) {
            TableCell<?, ?> cell = (TableCell<?, ?>) n;
            if (cell.getTableColumn() != null && column.equals(cell.getTableColumn().getText()) && cell.getIndex() == index
                    && cell.getGraphic() instanceof CheckBox) {
                return (CheckBox) cell.getGraphic();
            }
        }
        return null;
    }

    /** A contact stored through the call CreateContact makes; returns its id. */

    private static String newContact(String name, String number) {
        // An empty id is sent for the new contact, and the id it is stored under is read from
        // getOverLoad1 of the reply.
        return call("mastercreate?type=contact", "id", "", "name", name, "phoneNumber", number).getOverLoad1();
    }
}
