import classes.Config;
import classes.JsonResponses;
import classes.User;
import com.google.gson.Gson;
import controllers.Main;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.BeforeAll;

/**
 * Shared test helpers: one stand-in server and one JavaFX toolkit per test run, the program's
 * main window signed in as the seeded administrator, ways to wait for the FX thread, client calls,
 * and the clicks, typing and look-ups on windows and tables that the area tests share.
 */
public abstract class FxTestSupport {

    static StubServer stub;
    static Stage mainWindow;

    @BeforeAll
    static void startServerAndToolkit() throws Exception {
        if (stub != null) {
            return;
        }
        int port = freePort();
        stub = StubServer.start(port);
        System.setProperty("server", "http://127.0.0.1:" + port + "/");
        System.setProperty("reports", "reports/");
        Platform.startup(() -> {
        });
        Platform.setImplicitExit(false);
    }

    /** Runs on the FX thread (at once when already on it) and waits for the result. */
    static <T> T fx(Callable<T> work) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return work.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    interface FxWork {
        void run() throws Exception;
    }

    /** Runs work that returns nothing on the FX thread and waits. */
    static void fx(FxWork work) throws Exception {
        fx(() -> {
            work.run();
            return null;
        });
    }

    /** Lets the FX thread finish what is queued (loads run through runLater). */
    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            fx(() -> null);
            Thread.sleep(150);
        }
        // lists load on a background thread behind their masker: wait (at most 5 s) until it is hidden
        for (int i = 0; i < 50 && fx(() -> Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null)
                .flatMap(w -> w.getScene().getRoot().lookupAll("*").stream())
                .anyMatch(n -> n.getId() != null && n.getId().startsWith("masker") && n.isVisible())); i++) {
            Thread.sleep(100);
        }
    }

    /** The main window, signed in as the settings' user, as the start shows it. */
    static Stage mainWindow() throws Exception {
        if (mainWindow == null) {
            User admin = User.signIn("admin");
            mainWindow = fx(() -> Main.App.showMainWindow(admin));
        }
        return mainWindow;
    }

    /** Starts the program as this user, as its start does, and gives the window it ends on: a main window or an alert. */
    static Window startAs(String userName) throws Exception {
        List<Window> before = fx(() -> List.copyOf(Window.getWindows()));
        System.setProperty("userName", userName);
        try {
            fx(() -> new Main.App().start(new Stage()));
            return waitFor(() -> Window.getWindows().stream().filter(w -> !before.contains(w) && w.getScene() != null
                    && (w.getScene().lookup(".tree-view") != null || w.getScene().getRoot() instanceof DialogPane)).findFirst().orElse(null));
        } finally {
            System.clearProperty("userName");
        }
    }

    @SuppressWarnings("unchecked")
    static TreeView<classes.TreeItemClass> menu() throws Exception {
        return (TreeView<classes.TreeItemClass>) mainWindow().getScene().lookup(".tree-view");
    }

    /** Opens the menu entry with this text (the n-th one when several carry it) and waits. */
    static void openMenu(String text) throws Exception {
        fx(() -> {
            TreeView<classes.TreeItemClass> tree = menu();
            TreeItem<classes.TreeItemClass> item = find(tree.getRoot(), text);
            for (TreeItem<?> up = item.getParent(); up != null; up = up.getParent()) {
                up.setExpanded(true);
            }
            tree.getSelectionModel().clearSelection();
            tree.getSelectionModel().select(item);
            return null;
        });
        settle();
    }

    static TreeItem<classes.TreeItemClass> find(TreeItem<classes.TreeItemClass> from, String text) {
        if (from.getValue() != null && from.getValue().getDescription().equals(text)) {
            return from;
        }
        for (TreeItem<classes.TreeItemClass> child : from.getChildren()) {
            TreeItem<classes.TreeItemClass> found = find(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A node of the main window's screen area by fx:id. */
    @SuppressWarnings("unchecked")
    static <N extends Node> N screen(String id) throws Exception {
        return (N) mainWindow().getScene().lookup("#" + id);
    }

    /** The newest shown window other than the main one whose scene has a node with this fx:id. */
    @SuppressWarnings("unchecked")
    static <N extends Node> N dialogNode(String id) throws Exception {
        return fx(() -> {
            for (int i = Window.getWindows().size() - 1; i >= 0; i--) {
                Window w = Window.getWindows().get(i);
                Scene scene = w.getScene();
                if (w != mainWindow && scene != null && scene.lookup("#" + id) != null) {
                    return (N) scene.lookup("#" + id);
                }
            }
            return null;
        });
    }

    /** Fires later and waits: for handlers that open a dialog with showAndWait. */
    static void fireLater(javafx.scene.control.ButtonBase button) throws Exception {
        Platform.runLater(button::fire);
        settle();
    }

    /** Closes every open alert and returns their header and content texts. */
    static java.util.List<String> closeAlerts() throws Exception {
        return fx(() -> {
            java.util.List<String> texts = new java.util.ArrayList<>();
            for (Window w : new java.util.ArrayList<>(Window.getWindows())) {
                if (w.getScene() != null && w.getScene().getRoot() instanceof javafx.scene.control.DialogPane) {
                    javafx.scene.control.DialogPane pane = (javafx.scene.control.DialogPane) w.getScene().getRoot();
                    texts.add(pane.getHeaderText() + " " + pane.getContentText());
                    ((Stage) w).close();
                }
            }
            return texts;
        });
    }

    /** A port that is free on this machine now. */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // ---------------------------------------------------------------- client calls

    /** Keys and values, in pairs, as the parameter map of a client call. */
    static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return params;
    }

    /** A client call through Config, parsed as the program parses it. */
    static JsonResponses call(String endpoint, Object... keysAndValues) {
        return new Gson().fromJson(Config.loadDataFromPhp(endpoint, params(keysAndValues), null), JsonResponses.class);
    }

    // ---------------------------------------------------------------- windows and dialogs

    /** Fires the button (a ButtonBase) and settles. */
    static void click(Node button) throws Exception {
        fx(() -> ((ButtonBase) button).fire());
        settle();
    }

    /** Types into the newest dialog's text field or area. */
    static void type(String id, String text) throws Exception {
        fx(() -> ((TextInputControl) dialogNode(id)).setText(text));
    }

    /** Picks the combo item whose text is this (on the FX thread). */
    static <T> void choose(ComboBox<T> combo, String text) {
        combo.setValue(combo.getItems().stream().filter(i -> String.valueOf(i).equals(text)).findFirst().orElseThrow());
    }

    /** The text of the newest dialog's notification pane. */
    static String paneText() throws Exception {
        return fx(() -> ((NotificationPane) dialogNode("notificationPane")).getText());
    }

    /** Closes the newest dialog that has a node with this fx:id and lets the FX thread settle. */
    static void closeDialog(String id) throws Exception {
        Node node = dialogNode(id);
        fx(() -> ((Stage) node.getScene().getWindow()).close());
        settle();
    }

    /** The newest open dialog or alert, for use on the FX thread. */
    static DialogPane dialog() {
        for (int i = Window.getWindows().size() - 1; i >= 0; i--) {
            Window w = Window.getWindows().get(i);
            if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) {
                return (DialogPane) w.getScene().getRoot();
            }
        }
        return null;
    }

    /** Waits for an alert, presses this button of the newest one and lets the FX thread settle. */
    static void answer(ButtonType button) throws Exception {
        for (int i = 0; i < 50; i++) {
            boolean pressed = fx(() -> {
                DialogPane alert = dialog();
                if (alert == null) {
                    return false;
                }
                ((Button) alert.lookupButton(button)).fire();
                return true;
            });
            if (pressed) {
                settle();
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    /** Waits for the report window with this title, then closes it. */
    static boolean reportShown(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (java.awt.Frame f : java.awt.Frame.getFrames()) {
                if (f.isVisible() && title.equals(f.getTitle())) {
                    f.dispose();
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    // ---------------------------------------------------------------- tables

    /** The rows that the main window's table with this fx:id shows now. */
    @SuppressWarnings("unchecked")
    static <T> List<T> rows(String tableId, Class<T> type) throws Exception {
        return fx(() -> List.copyOf(((TableView<T>) screen(tableId)).getItems()));
    }

    /** Waits until the main window's table shows a row that passes the test, and gives it. */
    @SuppressWarnings("unchecked")
    static <T> T shown(String tableId, Predicate<T> test) throws Exception {
        return waitFor(() -> ((List<T>) rows(tableId, Object.class)).stream().filter(test).findFirst().orElse(null));
    }

    /** Waits for the row of the main window's table that passes the test, selects it and lets the FX thread settle. */
    @SuppressWarnings("unchecked")
    static <T> void select(String tableId, Predicate<T> test) throws Exception {
        shown(tableId, test);
        fx(() -> {
            TableView<T> table = (TableView<T>) screen(tableId);
            table.getSelectionModel().select(table.getItems().stream().filter(test).findFirst().get());
            return null;
        });
        settle();
    }

    /** The row of the generic list (allEntriesTable) that passes the test, once the FX thread has settled. */
    static <T> T listed(Class<T> type, Predicate<T> test) throws Exception {
        settle();
        TableView<T> table = screen("allEntriesTable");
        return fx(() -> table.getItems().stream().filter(test).findFirst().orElseThrow());
    }

    /** Opens the generic list's edit form for the row (as a double-click does). */
    static <T> void editListed(T row) throws Exception {
        TableView<T> table = screen("allEntriesTable");
        fx(() -> {
            table.getSelectionModel().select(row);
            ((Button) screen("editRecord")).fire();
            return null;
        });
        settle();
    }

    // ---------------------------------------------------------------- waiting

    /** Polls on the FX thread until the value is non-null (or true), for loads that run on other threads. */
    static <T> T waitFor(Callable<T> value) throws Exception {
        for (int i = 0; i < 100; i++) {
            T v = fx(value);
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("not shown in time");
    }
}
