/*
 * Drives the IT administration screens through the FxTestSupport helpers and checks the results
 * both on screen and on the server through User.signIn and NumberSeries. The tests cover editing a
 * number series and the next number it yields, adding users with validation, blocking and
 * reactivating them and how that changes sign-in, refusing taken user names on add and on rename,
 * and making sure the role rights screen changes its lists and tables only on the FX thread. UI
 * steps go through fx or fireLater and are followed by settle or waitFor before results are read.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.Config;
import classes.NumberSeries;
import classes.User;
import com.jfoenix.controls.JFXButton;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.Test;

/**
 * IT administration: number series and users.
 */
class AdminTest extends FxTestSupport {

    @Test
    void anEditedNumberSeriesIsWhatTheFormsDrawNext() throws Exception {
        openMenu("Number Series");
        TableView<NumberSeries> table = screen("allNumbers");
        // Series code 40 is the one edited here; get() fails the test if the table has no such
        // row.
        NumberSeries tax = fx(() -> table.getItems().stream().filter(n -> n.getCode() == 40).findFirst().get());
        fireLater(fx(tax::getEdit));
        fx(() -> {
            ((TextInputControl) dialogNode("prefix")).setText("TAXGROUPS");
            ((TextInputControl) dialogNode("numberlength")).setText("6");
            ((Button) dialogNode("save")).fire();
            return null;
        });
        // TAXGROUPS is nine characters against a length of six, so save must mark the length field
        // with the error colour instead of saving.
        assertTrue(fx(() -> dialogNode("numberlength").getStyle().contains("#b71c1c")), "a prefix longer than the length is refused");
        fx(() -> {
            ((TextInputControl) dialogNode("prefix")).setText("TG");
            ((TextInputControl) dialogNode("lastNumberUsed")).setText("TG0041");
            return null;
        });
        fireLater(dialogNode("save"));
        assertTrue(closeAlerts().toString().contains("successfully updated"));
        // With prefix TG, last number TG0041 and length 6, the next number keeps the two-letter
        // prefix and increments the four digits, so TG0041 becomes TG0042; it is drawn from a new
        // NumberSeries for code 40.
        assertEquals("TG0042", new NumberSeries(40, null).getNextNumber());
    }

    @Test
    void aUserIsAddedOnlyWithEveryCheckPassedAndCanBeBlocked() throws Exception {
        openMenu("Users");
        fx(() -> {
            ((JFXButton) screen("addUser")).fire();
            return null;
        });
        settle();
        fx(() -> {
            ((TextField) dialogNode("userName")).setText("jdoe");
            ((TextField) dialogNode("fullName")).setText("Jane Doe");
            ((TextField) dialogNode("password")).setText("abc");
            ((JFXButton) dialogNode("addUser")).fire();
            return null;
        });
        String message = fx(() -> ((NotificationPane) dialogNode("notificationPane")).getText());
        // abc is three characters, under the four-character minimum, and no role is picked, so
        // both messages must appear together in the notification pane.
        assertTrue(message.contains("Password must be a minimum of 4 characters") && message.contains("User role is mandatory"), message);
        fx(() -> {
            ((TextField) dialogNode("password")).setText("abcd");
            ComboBox<?> role = dialogNode("userRole");
            role.getSelectionModel().select(0);
            ((JFXButton) dialogNode("addUser")).fire();
            dialogNode("userRole").getScene().getWindow().hide();
            return null;
        });
        settle();
        TableView<User> users = screen("allUsers");
        fx(() -> {
            users.getSelectionModel().select(users.getItems().stream().filter(u -> u.getUserName().equals("jdoe")).findFirst().get());
            ((JFXButton) screen("blockUser")).fire();
            return null;
        });
        settle();
        // Blocking is checked on the row's status in the table, the same status text Main compares
        // with Blocked.
        assertEquals("Blocked", fx(() -> users.getItems().stream().filter(u -> u.getUserName().equals("jdoe")).findFirst().get().getStatus()));
        startAs("jdoe");
        // The one closed alert must read as Main's Sign-in failed header followed by its
        // blocked-user message.
        assertEquals("[Sign-in failed The user jdoe is blocked.]", closeAlerts().toString());
        fx(() -> {
            users.getSelectionModel().select(users.getItems().stream().filter(u -> u.getUserName().equals("jdoe")).findFirst().get());
            ((JFXButton) screen("activateUser")).fire();
        });
        settle();
        Window started = startAs("jdoe");
        // After activation the start passes the status check and opens the main window, which is
        // found here by its tree view.
        assertTrue(started.getScene().lookup(".tree-view") != null);
        fx(started::hide);
        // Last Seen: the start's calls were made for jdoe
        click(screen("refresh"));
        // Column index 4 is read as Last Seen; its value must be a four-digit year, two-digit
        // month and day, then hours and minutes.
        String lastSeen = fx(() -> String.valueOf(users.getColumns().get(4).getCellData(users.getItems().stream().filter(u -> u.getUserName().equals("jdoe")).findFirst().get())));
        assertTrue(lastSeen.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"), lastSeen);
    }

    @Test
    void aTakenUserNameIsRefusedAndTheStoredUserKept() throws Exception {
        openMenu("Users");
        // The same user name is added twice: the first add must save, and the second must be
        // refused and leave the first full name in place.
        for (String fullName : new String[]{"First Holder", "Second Person"}) {
            fx(() -> ((JFXButton) screen("addUser")).fire());
            settle();
            fx(() -> {
                ((TextField) dialogNode("userName")).setText("taken1");
                ((TextField) dialogNode("fullName")).setText(fullName);
                ((TextField) dialogNode("password")).setText("abcd");
                ((ComboBox<?>) dialogNode("userRole")).getSelectionModel().select(0);
                ((JFXButton) dialogNode("addUser")).fire();
            });
            settle();
            // The pane text is read before the dialog is closed.
            String message = paneText();
            closeDialog("userRole");
            assertEquals(fullName.startsWith("First") ? "Saved successfully" : "taken1 already exists", message);
        }
        assertEquals("First Holder", User.signIn("taken1").getFullName());
        // an edit finds the user by the name it had: another user's name is refused, a free one renames it
        TableView<User> users = screen("allUsers");
        // admin belongs to another user and must be refused; taken2 is free, so the second edit
        // renames taken1.
        for (String newName : new String[]{"admin", "taken2"}) {
            fx(() -> users.getSelectionModel().select(users.getItems().stream().filter(u -> u.getUserName().equals("taken1")).findFirst().get()));
            fireLater(screen("editUser"));
            type("userName", newName);
            type("password", "abcd");
            fx(() -> ((JFXButton) dialogNode("addUser")).fire());
            settle();
            if (newName.equals("admin")) {
                assertEquals("admin already exists", paneText());
                closeDialog("userRole");
            }
        }
        // After the rename, admin is untouched, taken2 carries the first holder's name and taken1
        // no longer signs in.
        assertEquals("System Administrator", User.signIn("admin").getFullName());
        assertEquals("First Holder", User.signIn("taken2").getFullName());
        assertEquals(null, User.signIn("taken1"));
    }

    @Test
    void theRoleRightsScreenFillsItsListsAndTablesOnTheFxThread() throws Exception {
        List<String> changes = new CopyOnWriteArrayList<>();
        Stage stage = fx(() -> new Stage());
        // Each new scene on the stage gets a listener on the items of the two module lists and the
        // two rights tables, and any change made off the FX thread is tagged.
        stage.sceneProperty().addListener((o, was, scene) -> {
            scene.getRoot().applyCss();
            for (String id : List.of("dataModuleList", "dashboardViewModules", "dataRightsTable", "dashboardViewTable")) {
                Node n = scene.lookup("#" + id);
                ChangeListener<Object> record = (p, a, b) -> changes.add(id + (Platform.isFxApplicationThread() ? "" : " off the FX thread"));
                if (n instanceof ListView) ((ListView<?>) n).itemsProperty().addListener(record);
                else ((TableView<?>) n).itemsProperty().addListener(record);
            }
        });
        User admin = User.signIn("admin");
        // Opens the role rights screen for role 1 on the test's stage, so the scene listener above
        // sees it.
        fx(() -> new Config().performRecordAction("edituserrole", stage, "{\"id\":1,\"name\":\"Administrator\"}", admin));
        // Four changes mean each of the four controls has been filled once.
        waitFor(() -> changes.size() >= 4);
        // picking another module in each list loads its rights
        fx(() -> ((ListView<?>) dialogNode("dataModuleList")).getSelectionModel().select(1));
        fx(() -> ((ListView<?>) dialogNode("dashboardViewModules")).getSelectionModel().select(1));
        // Each new selection loads that module's rights into its table, so two more changes are
        // expected.
        waitFor(() -> changes.size() >= 6);
        fx(stage::hide);
        // Any tagged entry means a list or table was changed from a background thread.
        assertTrue(changes.stream().noneMatch(c -> c.endsWith("thread")), changes.toString());
    }
}
