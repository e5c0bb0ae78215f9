/*
 * Starts the JavaFX application: it shows an undecorated splash, signs in the configured user name
 * on a background thread, and then, on the FX thread, either opens the main window or shows an
 * error alert. A finished sign-in is handled in order as no such user, a blocked user or success,
 * while a server that can't be reached arrives as a task failure. Every failure path goes through
 * failed, which waits for the alert to be dismissed before exiting.
 */
package controllers;

import classes.Config;
import classes.User;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The start: shows the splash, signs in as the user named in the settings, then shows the main
 * window.
 */
public class Main {

    public static void main(String[] args) {
        Application.launch(App.class, args);
    }

    public static class App extends Application {

        @Override
        public void start(Stage splashStage) throws Exception {
            splashStage.initStyle(StageStyle.UNDECORATED);
            splashStage.setScene(new Scene(FXMLLoader.load(getClass().getResource("/fxml/splash.fxml"))));
            splashStage.show();
            String userName = Config.setting("userName", "admin");
            Task<User> signIn = new Task<User>() {
                @Override
                protected User call() {
                    // User.signIn throws when the server gives no reply, which sends the task to
                    // setOnFailed rather than setOnSucceeded.
                    return User.signIn(userName);
                }
            };
            // Task success handlers run on the FX thread, so closing the splash and showing alerts
            // or windows is allowed here.
            signIn.setOnSucceeded(event -> {
                splashStage.close();
                if (signIn.getValue() == null) {
                    failed("No user " + userName + " on the server " + Config.setting("server", ""));
                } else if ("Blocked".equalsIgnoreCase(signIn.getValue().getStatus())) {
                    failed("The user " + userName + " is blocked.");
                } else {
                    openMainWindow(signIn.getValue());
                }
            });
            signIn.setOnFailed(event -> {
                splashStage.close();
                failed("The server " + Config.setting("server", "") + " could not be reached.");
            });
            new Thread(signIn).start();
        }

        /**
         * Shows main.fxml with the signed-in user.
         */
        public static Stage showMainWindow(User user) throws Exception {
            FXMLLoader loader = new FXMLLoader(App.class.getResource("/fxml/main.fxml"));
            Parent root = loader.load();
            ((Controller) loader.getController()).setUser(user);
            Stage stage = new Stage();
            stage.setTitle(Config.shortName);
            stage.setScene(new Scene(root));
            stage.show();
            return stage;
        }

        private void openMainWindow(User user) {
            try {
                showMainWindow(user);
            } catch (Exception e) {
                e.printStackTrace();
                failed("The main window could not be shown: " + e);
            }
        }

        private void failed(String message) {
            Alert alert = new Alert(Alert.AlertType.ERROR, message);
            alert.setHeaderText("Sign-in failed");
            // showAndWait blocks until the alert is closed, so the exit below never cuts it short.
            alert.showAndWait();
            // with implicit exit off (a host that embeds the start, such as the tests) the runtime stays up
            if (Platform.isImplicitExit()) {
                Platform.exit();
            }
        }
    }
}
