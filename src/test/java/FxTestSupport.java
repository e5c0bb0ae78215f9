import classes.User;
import controllers.Main;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;

/**
 * Shared test helpers: one stand-in server and one JavaFX toolkit per test run, the program's
 * main window signed in as the seeded administrator, and ways to wait for the FX thread.
 */
public abstract class FxTestSupport {

    static StubServer stub;
    static Stage mainWindow;

    @BeforeAll
    static void startServerAndToolkit() throws Exception {
        if (stub != null) {
            return;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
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
    }

    /** The main window, signed in as the settings' user, as the start shows it. */
    static Stage mainWindow() throws Exception {
        if (mainWindow == null) {
            User admin = User.signIn("admin");
            mainWindow = fx(() -> Main.App.showMainWindow(admin));
        }
        return mainWindow;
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
}
