/*
 * JavaFX controller for the members screen. It loads members from the backend on a background
 * thread into a table, filters them locally as the user types, and fills a preview panel with the
 * selected member's details, photo and loans. It also opens modal windows for adding and editing
 * members, for next of kin, and for confirming an Excel import, and each of these reloads the list
 * when it closes. The shared state is myMembers, the unfiltered list behind the search; params,
 * the filter sent with each load; and user, which goes with every backend call. setUser is meant
 * to come before setParams, because setParams starts the first load.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.Loan;
import classes.Member;
import classes.MemberImport;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.controlsfx.control.MaskerPane;
import org.controlsfx.control.NotificationPane;

import java.util.Base64;

public class AllMembersController implements Initializable {

    /**
     * Passed to every backend request, report and child window. It is null until setUser is
     * called, so any fetch started before then runs without a user.
     */
    private User user;
    /**
     * Filter values sent with the member list request on each loadItems. Replacing them through
     * setParams starts a reload at once.
     */
    Map<String, Object> params = new LinkedHashMap<>();
    /**
     * Unfiltered list from the last load. Both search handlers filter from it, so the table's own
     * items can be cleared and replaced without losing the full list.
     */
    ObservableList<Member> myMembers = FXCollections.observableArrayList();
    @FXML
    private JFXButton addMember;
    @FXML
    private JFXButton refresh;
    @FXML
    private JFXButton excelImport;
    @FXML
    private JFXButton nextOfKin;
    @FXML
    private JFXButton editMember;
    @FXML
    private JFXButton memberStatement;
    @FXML
    private JFXButton delete;
    @FXML
    private JFXButton allMembers;
    @FXML
    private JFXButton membersMonthly;
    @FXML
    private JFXButton memberMonthlyStatement;

    @FXML
    private AnchorPane previewMember;

    @FXML
    private TableView<Member> allMembersTable;
    @FXML
    private NotificationPane notificationPane;

    @FXML
    private StackPane stackpane;

    /**
     * Bound in initialize to Member properties by name. The shares, savings and contributions
     * columns show the string properties, so these values come already formatted.
     */
    @FXML
    private TableColumn memberNo, memberName, memberIdNo, memberPhoneNo, memberEmail, memberShares, memberSavings, memberContributions;

    @FXML
    private TextField searchBar;

    @FXML
    private JFXButton clearFilter;

    /**
     * Overlay made visible while loadItems is fetching and hidden once the table has been updated.
     */
    @FXML
    MaskerPane masker;

    //members preview
    @FXML
    private Label previewName, previewIdNumber, previewphoneNumber, previewEmailAddress;

    @FXML
    private TableView<Loan> previewLoans;

    @FXML
    private TableColumn previewLoanNumber, previewLoanBalance;

    @FXML
    private TableView<?> previewMiniStatement;

    @FXML
    private TableColumn<?, ?> previewdate, previewTransaction;

    @FXML
    ImageView previewProfilePhoto;

    @FXML
    private TableColumn<?, ?> previewAmount;

    /**
     * Static, so every instance of this controller shares one edit window and reuses it on each
     * edit. See editMember for how modality is handled on reuse.
     */
    public static Stage editMemberStage = new Stage();
    /**
     * Static window reused for each Excel import confirmation; it gets a new scene every time.
     */
    public static Stage confirmImport = new Stage();

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Replaces the filter and starts a background reload straight away. The fetch reads the user,
     * so setUser should already have been called.
     */
    public void setParams(Map<String, Object> params) {
        this.params = params;
        loadItems();
    }

    /**
     * Filters myMembers by case-insensitive substring on full name, member number or ID number.
     * Unlike the live search listener, it does not match phone numbers. An empty search keeps
     * every member, because every string contains the empty string.
     */
    @FXML
    public void onEnter(ActionEvent ae) {
        String searchString = searchBar.getText().trim().toLowerCase();
        ObservableList<Member> allMembers = FXCollections.observableArrayList();
        for (int i = 0; i < myMembers.size(); i++) {
            Member current = myMembers.get(i);
            // Concatenating with an empty string turns the ID into text whatever its declared
            // type, so the same contains test can be used.
            String myId = current.getIdNumber() + "";
            if (current.getFullName().toLowerCase().contains(searchString)
                    || current.getMemberNumber().toLowerCase().contains(searchString)
                    || myId.toLowerCase().contains(searchString)) {
                allMembers.add(current);
            }
        }
        // Clears the table's current items before setting the new list. The table never holds
        // myMembers itself, so this clearing cannot empty the source list.
        allMembersTable.getItems().removeAll(allMembersTable.getItems());
        allMembersTable.setItems(allMembers);
    }

    /**
     * Called by FXMLLoader once the fields are injected. It binds the columns, then wires every
     * button, the search listener, the row double-click and the selection preview. It fetches
     * nothing itself; the first load comes from setParams or a later reload.
     */
    @Override

    public void initialize(URL location, ResourceBundle resources) {
        // Config returns the pane to use and it replaces the injected one, so every later
        // notification goes through this reassigned field.
        notificationPane = new Config().setUpNotificationPane(notificationPane, stackpane);
        memberNo.setCellValueFactory(new PropertyValueFactory("memberNumber"));
        memberName.setCellValueFactory(new PropertyValueFactory("fullName"));
        memberIdNo.setCellValueFactory(new PropertyValueFactory("idNumber"));
        memberPhoneNo.setCellValueFactory(new PropertyValueFactory("PhoneNumber"));
        memberEmail.setCellValueFactory(new PropertyValueFactory("email"));
        memberShares.setCellValueFactory(new PropertyValueFactory("shareCapitalString"));
        memberContributions.setCellValueFactory(new PropertyValueFactory("contributionsString"));
        memberSavings.setCellValueFactory(new PropertyValueFactory("savingsString"));

        // Preview loans table shows each loan's link and formatted balance for the member selected
        // in the main table.
        previewLoanNumber.setCellValueFactory(new PropertyValueFactory("loanLink"));
        previewLoanBalance.setCellValueFactory(new PropertyValueFactory("loanBalanceString"));

        //print all members monthly statement
        membersMonthly.setOnAction((e) -> {
            // Report for all members, built with the current user; it needs no selection.
            new Member().getAllMembersMonthlyStatement(getUser());
        });

        nextOfKin.setOnAction((e) -> {
            try {
                Member member = allMembersTable.getSelectionModel().getSelectedItem();
                // Called only so that a missing selection throws NullPointerException here, before
                // any window is built. The exception lands in the catch that asks the user to pick
                // a member.
                member.getMemberNumber();
                FXMLLoader loader = new FXMLLoader();
                VBox itemPane = loader.load(getClass().getResource("/fxml/nextofkin.fxml").openStream());
                Scene editMember = new Scene(itemPane, 1000, 387);
                Stage stage = new Stage();
                // Application modal, so the members screen cannot be used until this window
                // closes.
                stage.initModality(Modality.APPLICATION_MODAL);
                // Escape closes the next-of-kin window.
                editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }

                    }
                });
                stage.setScene(editMember);
                // The controller only exists once the FXML is loaded, so the user and member are
                // handed over after loading and before the window is shown.
                NextOfKinController controller = loader.getController();
                controller.setUser(getUser());
                controller.setMember(member);
                stage.setTitle("Member next of Kin");
                stage.setResizable(true);
                stage.show();
            } catch (NullPointerException p) {

                // Reached when no row is selected.
                notificationPane.setText("Please select a member to view their next of kin");
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            } catch (Exception p) {
                // Any other failure, such as the FXML resource not loading, gets a generic message
                // with a different icon.
                notificationPane.setText("We encountered an error while processing your request. Please try again");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }

        });

        //print the selected member's monthly statement
        memberMonthlyStatement.setOnAction((e) -> {
            // With no selection the NullPointerException is swallowed and nothing happens.
            try {
                Member member = allMembersTable.getSelectionModel().getSelectedItem();
                member.getMemberMonthlyStatement(getUser());
            } catch (NullPointerException p) {

            }
        });

        //excel import
        excelImport.setOnAction((t) -> {
            // Deferred with runLater, so the file dialog and the whole import run after the click
            // handler returns, still on the FX thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    FileChooser chooser = new FileChooser();
                    chooser.setTitle("Select Excel to Import Members from");
                    chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Excel Files", "*.xlsx"));

                    try {
                        // Returns null if the user cancels the dialog, and then nothing further
                        // happens.
                        File file = chooser.showOpenDialog(new Stage());

                        if (file != null) {
                            // Only .xlsx files are offered. The workbook stays attached to the
                            // chosen file until revert is called below.
                            XSSFWorkbook wb = new XSSFWorkbook(file);
                            // Only the first sheet is read.
                            XSSFSheet ws = wb.getSheetAt(0);
                            ObservableList toImport = FXCollections.observableArrayList();
                            // Starts at row index 1, so row 0 is treated as a header.
                            // getLastRowNum is inclusive: a sheet with a header and three data
                            // rows gives indices 1 to 3.
                            for (int a = 1; a <= ws.getLastRowNum(); a++) {
                                // getRow returns null for a row that was never written. Each cell
                                // lookup below then throws and falls back to an empty string, so
                                // such a row still yields an import entry with every field empty.
                                Row myRow = ws.getRow(a);
                                try {
                                    MemberImport myImport = new MemberImport();

                                    // Columns 0 to 8 map in order to member number, first, middle
                                    // and last name, ID number, phone, email, date of birth and
                                    // KraPin. Each cell is read with toString, and a missing cell
                                    // gives an empty string instead of failing the whole row.
                                    try {
                                        Cell myCell = myRow.getCell(0);
                                        myImport.setMemberNo(myCell.toString());
                                    } catch (Exception t1) {
                                        myImport.setMemberNo("");
                                    }
                                    try {
                                        Cell myCell = myRow.getCell(1);
                                        myImport.setFirstName(myCell.toString());
                                    } catch (Exception t1) {
                                        myImport.setFirstName("");
                                    }

                                    try {
                                        Cell myCell = myRow.getCell(2);
                                        myImport.setMiddleName(myCell.toString());
                                    } catch (Exception t1) {
                                        myImport.setMiddleName("");
                                    }
                                    try {
                                        Cell myCell = myRow.getCell(3);
                                        myImport.setLastName(myCell.toString());
                                    } catch (Exception t1) {
                                        myImport.setLastName("");
                                    }
                                    try {
                                        Cell myCell = myRow.getCell(4);
                                        myImport.setIdNumber(myCell.toString());
                                    } catch (Exception t1) {
                                        myImport.setIdNumber("");
                                    }
                                    try {
                                        Cell myCell = myRow.getCell(5);
                                        myImport.setPhoneNumber(myCell.toString());
                                    } catch (Exception t1) {
                                        myImport.setPhoneNumber("");
                                    }
                                    try {
                                        Cell myCell = myRow.getCell(6);
                                        myImport.setEmailAddress(myCell.toString());
                                    } catch (Exception t1) {
                                        myImport.setEmailAddress("");
                                    }

                                    try {
                                        Cell myCell = myRow.getCell(7);
                                        // The date of birth is kept as the cell's text and is not
                                        // parsed here.
                                        myImport.setDob(myCell.toString());
                                    } catch (Exception t1) {
                                        myImport.setDob("");
                                    }
                                    try {
                                        Cell myCell = myRow.getCell(8);
                                        myImport.setKraPin(myCell.toString());
                                    } catch (Exception t1) {
                                        myImport.setKraPin("");
                                    }

                                    // Every row that reaches this point is added, even one with
                                    // all fields empty. No filtering happens before the confirm
                                    // screen.
                                    toImport.add(myImport);

                                } catch (NullPointerException p) {
                                    continue;
                                }
                            }
                            // Closes the workbook's package without writing anything back to the
                            // chosen file.
                            wb.getPackage().revert();

                            //confirm the member import
                            try {
                                FXMLLoader loader = new FXMLLoader();
                                AnchorPane itemPane = loader.load(getClass().getResource("/fxml/confirmMemberImport.fxml").openStream());
                                Scene confirmImportScene = new Scene(itemPane, 1313, 600);
                                confirmImportScene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                                    @Override
                                    public void handle(KeyEvent t) {
                                        KeyCode key = t.getCode();
                                        if (key == KeyCode.ESCAPE) {
                                            confirmImport.close();
                                        }
                                    }
                                });
                                // The shared static stage gets a fresh scene and controller for
                                // this import.
                                confirmImport.setScene(confirmImportScene);
                                ConfirmMemberImport controller = loader.getController();
                                controller.setUser(getUser());
                                // The import records go to the confirm screen, which decides what
                                // is saved.
                                controller.setDataSource(toImport);
                                confirmImport.setTitle("Confirm Member Import");
                                confirmImport.setResizable(false);

                                // Whenever the confirm window hides, for any reason, the member
                                // list reloads so imported members appear.
                                confirmImport.setOnHiding(new EventHandler<WindowEvent>() {
                                    @Override
                                    public void handle(WindowEvent event) {

                                        Platform.runLater(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadItems();
                                            }
                                        });

                                    }
                                });
                                // Blocks this queued run until the confirm window closes.
                                confirmImport.showAndWait();
                            } catch (Exception p) {
                                // Only failures in loading the confirm screen reach this alert.
                                // Failures reading the workbook fall to the outer catch.
                                p.printStackTrace();
                                Alert alert = new Alert(Alert.AlertType.ERROR);
                                alert.setTitle("An error occurred");
                                alert.setHeaderText("An error occurred while loading your confirm  member import screen. Please contact support");
                                alert.showAndWait();
                            }

                        }

                    } catch (Exception ioe) {
                        // Errors opening or reading the file are printed only; the user sees no
                        // message.
                        ioe.printStackTrace();
                    }

                }
            });
        });

        allMembers.setOnAction((t) -> {
            // Produces the all-members report; the table is not touched.
            getAllMembers();
        });

        memberStatement.setOnAction((t) -> {
            try {
                Member tMember = allMembersTable.getSelectionModel().getSelectedItem();
                // With no selection the NullPointerException is swallowed silently.
                tMember.getMemberStatement(getUser());
            } catch (NullPointerException p) {

            }
        });

        // Live filter that runs on every text change. It works like onEnter but also matches phone
        // numbers. Example: typing " 07 " trims to 07 and keeps members whose name, number, phone
        // or ID contains 07.
        searchBar.textProperty().addListener((observable, oldValue, newValue) -> {
            String searchString = newValue.trim().toLowerCase();
            ObservableList<Member> allMembers = FXCollections.observableArrayList();
            for (int i = 0; i < myMembers.size(); i++) {
                Member current = myMembers.get(i);
                String myId = current.getIdNumber() + "";
                if (current.getFullName().toLowerCase().contains(searchString)
                        || current.getMemberNumber().toLowerCase().contains(searchString) || current.getPhoneNumber().toLowerCase().contains(searchString)
                        || myId.toLowerCase().contains(searchString)) {
                    allMembers.add(current);
                }
            }
            // Clears and replaces the table items the same way onEnter does, leaving myMembers
            // intact.
            allMembersTable.getItems().removeAll(allMembersTable.getItems());
            allMembersTable.setItems(allMembers);
        });

        refresh.setOnAction((t) -> {
            loadItems();
        });

        delete.setOnAction((t) -> {
            try {
                Member m = allMembersTable.getSelectionModel().getSelectedItem();
                String path = System.getProperty("user.dir");
                path = path.replace("\\", "/");
                String fileLocation = path + "/loading.gif";
                File file = new File(fileLocation);
                Image image2 = new Image(file.toURI().toString());
                ImageView loader = new ImageView(image2);
                loader.setFitHeight(30);
                loader.setFitWidth(30);
                // A local map, separate from the params field, that holds only the number of the
                // member to delete.
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("memberNumber", m.getMemberNumber());
                Gson g = new Gson();
                // Blocking request made on the FX thread. The JSON reply is parsed into a status
                // flag and a message.
                String response2 = Config.loadDataFromPhp("masterdelete?type=member", params, getUser());

                JsonResponses myResponse = g.fromJson(response2, JsonResponses.class);
                // On success the list reloads. If the server refuses, its message is shown in an
                // alert.
                if (myResponse.isStatus()) {
                    loadItems();

                } else {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Could not delete");
                    alert.setHeaderText("The member could not be deleted");
                    alert.setContentText(myResponse.getMessage());
                    alert.showAndWait();
                }
            } catch (Exception t1) {
                // Covers no selection, a failed request, or a reply that does not parse.
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Could not delete");
                alert.setHeaderText("We encountered an error while deleting the member. Please try again later");
                alert.showAndWait();
            }
        });

        addMember.setOnAction(e -> {

            try {
                FXMLLoader loader = new FXMLLoader();
                AnchorPane itemPane = loader.load(getClass().getResource("/fxml/addMember.fxml").openStream());
                AddMemberController controller = loader.getController();
                // The user is passed before the window is shown, so the add form can call the
                // backend.
                controller.setUser(getUser());

                Scene scene = new Scene(itemPane);

                Stage stage = new Stage();

                scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
                    @Override
                    public void handle(KeyEvent t) {
                        KeyCode key = t.getCode();
                        if (key == KeyCode.ESCAPE) {
                            stage.close();
                        }

                    }
                });

                stage.setScene(scene);
                stage.setResizable(false);
                // Application modal, so the members screen is blocked while the add form is open.
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("Add Member");
                stage.show();
                // The handler is set after show but only fires on hiding, so closing the add form
                // always reloads the list.
                stage.setOnHiding(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {

                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                loadItems();
                            }
                        });

                    }
                });
            } catch (Exception j) {
                // Failures loading the add form are printed only.
                j.printStackTrace();
            }

        });

        //double-click a row to edit the selected member
        allMembersTable.setRowFactory(tv -> {
            // The row factory gives every table row its own click handler.
            TableRow<Member> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Reacts only to double clicks on rows that hold a member. The first click of the
                // pair has already selected the row, so the selected item is the clicked member.
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    Member rowData = row.getItem();
                    Member member = allMembersTable.getSelectionModel().getSelectedItem();
                    if (!member.equals(null)) {
                        editMember(member);
                    }
                }
            });
            return row;
        });

        // Opens the editor only for a selected member whose number is not empty. With no
        // selection, the NullPointerException catch ignores the click.
        editMember.setOnAction(event -> {
            try {
                Member xm = allMembersTable.getSelectionModel().getSelectedItem();
                if (!xm.equals(null) && !xm.getMemberNumber().equals("")) {
                    editMember(xm);

                }
            } catch (NullPointerException p) {

            }
        });

        // Every change to a non-null selection refreshes the preview, including the select(0)
        // after each load. Clearing the selection leaves the preview as it was.
        allMembersTable.getSelectionModel().selectedItemProperty().addListener((observable, oldSelection, newSelection) -> {
            if (newSelection != null) {
                previewMember(allMembersTable.getSelectionModel().getSelectedItem());
            }
        });

        // Emptying the search fires the text listener, which shows all of myMembers. The list is
        // then reloaded from the backend anyway.
        clearFilter.setOnAction((event) -> {
            searchBar.setText("");
            loadItems();
        });

    }

    /**
     * Fills the preview panel for one member in two steps queued on the FX thread. The first
     * fetches the full details and photo by member number; the second replaces the loans table
     * with that member's loans. Both steps make backend calls on the FX thread, and a failure in
     * the first does not stop the second.
     */
    public void previewMember(Member myMember) {
        Platform.runLater(() -> {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("memberNumber", myMember.getMemberNumber());
                Gson g = new Gson();
                // The details come from a separate request by member number, not from the table
                // row passed in.
                String response2 = Config.loadDataFromPhp("masterfetch?type=memberdetails", params, getUser());
                Member member = g.fromJson(response2, Member.class);
                previewName.setText(member.getFullName());
                previewIdNumber.setText(member.getIdNumber() + "");
                previewphoneNumber.setText(member.getPhoneNumber());
                previewEmailAddress.setText(member.getEmail());

                Image image = null;
                try {

                    // The MIME decoder ignores line breaks and other characters outside the Base64
                    // alphabet in the stored photo text.
                    Base64.Decoder decoder = Base64.getMimeDecoder();
                    byte[] imageByte = decoder.decode(member.getPhotoBlob());
                    ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
                    // If decoding or image creation throws, the photo view keeps whatever image it
                    // showed before.
                    image = new Image(bis);

                    previewProfilePhoto.setImage(image);
                    bis.close();

                } catch (Exception e) {
                    e.printStackTrace();

                }

            } catch (Exception t) {
                t.printStackTrace();
            }

        });
        Platform.runLater(() -> {
            previewLoans.getItems().remove(previewLoans.getItems());
            // The loans list is fetched for this member's number and set as the table's items.
            previewLoans.setItems(new Loan().getAllLoans(true, myMember.getMemberNumber(), getUser()));
        });
    }

    /**
     * Fetches members on a background daemon thread so the UI stays responsive and the thread does
     * not keep the application alive. Every UI change is queued back with Platform.runLater, in
     * order: show the masker, set the data, then hide the masker.
     */
    public void loadItems() {
        Task task1 = new Task<Void>() {
            @Override
            public Void call() {
                Platform.runLater(() -> {
                    masker.setVisible(true);
                });
                // Two separate lists are fetched. One is shown in the table and the other becomes
                // myMembers, so the search handlers' clearing of table items never empties the
                // filter source.
                ObservableList<Member> allMembers = new Member().getAllMembers(getParams(), getUser());
                ObservableList<Member> fetchedMembers = new Member().getAllMembers(getParams(), getUser());
                Platform.runLater(() -> {
                    // myMembers is replaced on the FX thread in the same step that sets the table,
                    // so the search always filters the list that matches what was loaded.
                    myMembers = fetchedMembers;
                    allMembersTable.setItems(allMembers);
                    // Selecting the first row fires the selection listener and so loads its
                    // preview. On an empty list nothing is selected.
                    allMembersTable.getSelectionModel().select(0);
                });
                // Queued after the update, so the masker hides only once the table has its new
                // items.
                Platform.runLater(() -> {
                    masker.setVisible(false);
                });

                return null;
            }
        };
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        Thread thread1 = new Thread(task1);
        thread1.setDaemon(true);
        thread1.start();
    }

    /**
     * Opens the shared static edit stage with a fresh scene and controller for the given member.
     * It waits until the stage closes and reloads the list when it hides.
     */
    public void editMember(Member mMember) {
        try {
            FXMLLoader loader = new FXMLLoader();
            AnchorPane itemPane = loader.load(getClass().getResource("/fxml/memberCard.fxml").openStream());
            Scene editMember = new Scene(itemPane, 782, 446);
            editMember.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent t) {
                    KeyCode key = t.getCode();
                    if (key == KeyCode.ESCAPE) {
                        editMemberStage.close();
                    }

                }
            });
            editMemberStage.setScene(editMember);
            EditMemberController controller = loader.getController();
            controller.setUser(getUser());
            controller.setMember(mMember);
            editMemberStage.setTitle("Edit Member");
            editMemberStage.setResizable(false);
            // initModality throws IllegalStateException once the stage has been shown. From the
            // second edit onward this call fails, and the stage keeps the modality it got the
            // first time.
            try {
                editMemberStage.initModality(Modality.APPLICATION_MODAL);
            } catch (Exception e) {

            }

            // Replaces any earlier hiding handler on the shared stage, so each close triggers one
            // reload.
            editMemberStage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {

                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            loadItems();
                        }
                    });

                }
            });
            // Blocks until the editor closes; the double-click and the edit button both wait here.
            editMemberStage.showAndWait();
        } catch (Exception p) {
            p.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while loading your edit member screen. Please contact support");
            alert.showAndWait();
        }
    }

    /**
     * Builds the all-members report through Config.getReport. It uses the members endpoint with
     * balances set to 1, the AllMembers.jasper template, and Config.saccoName as the saccoName
     * report parameter. Any failure is swallowed.
     */
    public void getAllMembers() {
        Platform.runLater(() -> {
            try {

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("balances", 1);
                Map<String, Object> parameters2 = new HashMap<>();
                parameters2.put("saccoName", Config.saccoName);

                new Config().getReport("All Members List", "masterfetch?type=members", params, "AllMembers.jasper", parameters2, getUser());
            } catch (Exception e) {
            }

        });

    }

}
