/*
 * Shows the rights of one user role: a module list drives two tables, one with insert, view,
 * update, delete, post and reverse checks per data right and one with a view right per dashboard
 * submodule. setUser starts a background load of all modules and then selects the first in both
 * lists, and those selections fire listeners that fetch each table's matrix on its own daemon
 * thread, covering the table with a masker until it arrives. Each matrix fetch reads the role id,
 * so setUserRole must be called before setUser. Widget updates from background work reach the FX
 * thread through Platform.runLater.
 */
package controllers;

import classes.Config;
import classes.DashboardMatrix;
import classes.DataRightsMatrix;
import classes.Module;
import classes.User;
import classes.UserRoles;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;

import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

/**
 * FXML Controller class
 */
public class EditUserRoleController implements Initializable {

   /**
    * Role whose rights are shown; its id is sent with every matrix request.
    */
   private UserRoles userRole;

   /**
    * User passed to every server call made by this controller.
    */
   private User user;
   @FXML
   private VBox root;
   @FXML
   private Label roleId;
   @FXML
   private TextField roleName;
   @FXML
   private NotificationPane notificationPane;
   @FXML
   private TabPane tabpane;
   @FXML
   private TableView<DashboardMatrix> dashboardViewTable;
   @FXML
   private TableColumn dashboardSubModule;
   @FXML
   private TableColumn dashboardView;
   @FXML
   private MaskerPane dashboardViewMasker;
   @FXML
   private ListView<Module> dataModuleList;
   @FXML
   private ListView<Module> dashboardViewModules;
   @FXML
   private TableView<DataRightsMatrix> dataRightsTable;
   @FXML
   private TableColumn datSubModule;
   @FXML
   private TableColumn dataRightsInsert;
   @FXML
   private TableColumn dataRightsView;
   @FXML
   private TableColumn dataRightsUpdate;
   @FXML
   private TableColumn dataRightsDelete;
   @FXML
   private TableColumn dataRightsPost;
   @FXML
   private TableColumn dataRightsReverse;
   @FXML
   private MaskerPane dataRightsMasker;

   /**
    * @return the userRole
    */
   public UserRoles getUserRole() {
      return userRole;
   }

   /**
    * @param userRole the userRole to set
    */
   public void setUserRole(UserRoles userRole) {
      this.userRole = userRole;
      this.roleId.setText(userRole.getId() + "");
      this.roleName.setText(userRole.getName());
   }

   /**
    * @return the user
    */
   public User getUser() {
      return user;
   }

   /**
    * @param user the user to set
    */
   public void setUser(User user) {
      this.user = user;
      // Setting the user triggers the first data load; calling it again reloads the modules and
      // reselects the first one.
      loadData();
   }

   /**
    * Initializes the controller class.
    */
   @Override
   public void initialize(URL url, ResourceBundle rb) {
      // The pane returned by the Config helper, given the tab pane, replaces the injected
      // reference.
      notificationPane = new Config().setUpNotificationPane(notificationPane, tabpane);
      // Each column reads the property of that name from its row object through
      // PropertyValueFactory, so these strings must match property or getter names in
      // DashboardMatrix and DataRightsMatrix.
      this.dashboardSubModule.setCellValueFactory(new PropertyValueFactory<>("submodule"));
      this.dashboardView.setCellValueFactory(new PropertyValueFactory<>("canView"));
      this.datSubModule.setCellValueFactory(new PropertyValueFactory<>("dataRight"));
      this.dataRightsInsert.setCellValueFactory(new PropertyValueFactory<>("insertCheck"));
      this.dataRightsView.setCellValueFactory(new PropertyValueFactory<>("viewCheck"));
      this.dataRightsUpdate.setCellValueFactory(new PropertyValueFactory<>("updateCheck"));
      this.dataRightsDelete.setCellValueFactory(new PropertyValueFactory<>("deleteCheck"));
      this.dataRightsPost.setCellValueFactory(new PropertyValueFactory<>("postCheck"));
      this.dataRightsReverse.setCellValueFactory(new PropertyValueFactory<>("reverseCheck"));

      // A null selection, as when the list items are replaced, is ignored, and any exception while
      // starting the load is swallowed.
      this.dataModuleList.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
         try {
            if (newSelection != null) {
               int selectedModule = this.dataModuleList.getSelectionModel().getSelectedItem().getId();
               loadModuleDataRights(selectedModule);
            }
         } catch (Exception t) {
         }
      });
      // Every selection change reloads the dashboard table; loadDashboardRights reads the selected
      // module itself rather than taking it as an argument.
      this.dashboardViewModules.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
         loadDashboardRights();
      });

   }

   public void loadData() {
      Task task = new Task<Void>() {
         @Override
         public Void call() {
            // Modules are fetched on the background thread; the same list is then given to both
            // list views on the FX thread.
            ObservableList<Module> allModules = new Module().getAllModules(getUser());
            Platform.runLater(() -> {
               dataModuleList.setItems(allModules);
               // Selecting index 0 in each list fires the selection listeners set in initialize,
               // which start both rights loads.
               dataModuleList.getSelectionModel().select(0);
               dashboardViewModules.setItems(allModules);
               dashboardViewModules.getSelectionModel().select(0);
            });
            return null;
         }
      };
      Thread backgroundThread = new Thread(task);
      // Daemon threads do not keep the JVM running if the application exits while a load is in
      // progress.
      backgroundThread.setDaemon(true);
      backgroundThread.start();
   }

   public void loadModuleDataRights(int moduleId) {
      Task task = new Task<Void>() {
         @Override
         public Void call() {
            // call() runs off the FX thread, so visibility and table changes go through runLater.
            Platform.runLater(() -> {
               dataRightsMasker.setVisible(true);
            });
            // The matrix request blocks only this background thread; the masker stays visible
            // until the following runLater hides it.
            ObservableList<DataRightsMatrix> matrix = new DataRightsMatrix().getMatrix(moduleId, getUserRole().getId(), getUser());
            Platform.runLater(() -> {
               dataRightsTable.setItems(matrix);
               dataRightsMasker.setVisible(false);
            });
            return null;
         }
      };
      Thread backgroundThread = new Thread(task);
      backgroundThread.setDaemon(true);
      backgroundThread.start();
   }

   public void loadDashboardRights() {
      Task task = new Task<Void>() {
         @Override
         public Void call() {
            Platform.runLater(() -> {
               dashboardViewMasker.setVisible(true);
            });
            // The module id is taken from the list's selection at the moment the task runs, not
            // when it was started.
            int selectedModule = dashboardViewModules.getSelectionModel().getSelectedItem().getId();
            ObservableList<DashboardMatrix> matrix = new DashboardMatrix().getMatrix(getUser(), getUserRole().getId(), selectedModule);
            Platform.runLater(() -> {
               dashboardViewTable.setItems(matrix);
               dashboardViewMasker.setVisible(false);
            });
            return null;
         }
      };
      Thread backgroundThread = new Thread(task);
      backgroundThread.setDaemon(true);
      backgroundThread.start();
   }
}
