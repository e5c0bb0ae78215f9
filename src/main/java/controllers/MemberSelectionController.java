/*
 * Shows a searchable table of all members in its own window. It records the member the user picks,
 * by double-click or the OK button, in the member field and closes the window; the caller reads it
 * with getMember. Members load on a background thread while a masker covers the table. The search
 * box filters the full copy kept in myMembers and replaces the table's items with the matches.
 */
package controllers;

import classes.Member;
import classes.User;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import org.controlsfx.control.MaskerPane;

/**
 * FXML Controller class
 *
 */
public class MemberSelectionController implements Initializable {
    /**
     * User passed to the member loads.
     */
    private User user;
    
    @FXML MaskerPane masker;
    @FXML private JFXTextField search;
    @FXML private TableView<Member> allMembers;
    
    @FXML private TableColumn memberNumber;
    @FXML private TableColumn memberName;
    @FXML private TableColumn phoneNumber;
    @FXML private TableColumn email;
    @FXML private TableColumn idNumber;
    @FXML private TableColumn totalShares;
    @FXML private TableColumn totalContributions;
    
    @FXML private JFXButton ok;
    @FXML private JFXButton cancel;
    
    /**
     * Chosen member; changed only by a double-click or by OK with a non-empty member number, so
     * cancel leaves it as it was.
     */
    Member member;
    @FXML private JFXButton clear;
    
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }
    
    /**
     * Full member list that each search runs against; replaced by the background load.
     */
    ObservableList<Member> myMembers = FXCollections.observableArrayList();
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Each column reads the property or getter named here from a Member.
        memberNumber.setCellValueFactory(new PropertyValueFactory<Member, String>("memberNumber"));
        memberName.setCellValueFactory(new PropertyValueFactory<Member, String>("fullName"));
        phoneNumber.setCellValueFactory(new PropertyValueFactory<Member, String>("PhoneNumber"));
        email.setCellValueFactory(new PropertyValueFactory<Member, String>("email"));
        idNumber.setCellValueFactory(new PropertyValueFactory<Member, String>("idNumber"));
        totalShares.setCellValueFactory(new PropertyValueFactory<Member, String>("shareCapitalString"));
        totalContributions.setCellValueFactory(new PropertyValueFactory<Member, String>("contributionsString"));
        
        clear.setOnAction((event) -> {search.setText("");});
        
        // Double-clicking a filled row picks that member and closes the window; empty filler rows
        // are ignored.
        allMembers.setRowFactory(tv -> {
            TableRow<Member> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (! row.isEmpty()) ) {
                    Member rowData = row.getItem();
                    setMember(rowData);
                    
                    // get a handle to the stage
                    Stage stage = (Stage) allMembers.getScene().getWindow();
                    stage.close();
                }
            });
            return row ;
        });
        
        // Rebuilds the table from myMembers on each keystroke. It keeps members whose member
        // number, full name, id number, phone or email contains the typed text, ignoring case. An
        // empty search keeps everyone, since every string contains the empty string. For example,
        // typing 07 keeps a member with phone 0712345678 as well as any member number containing
        // 07.
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            //filter table by new value
            ObservableList<Member> afterSearch = FXCollections.observableArrayList();
            for(int b=0;b<myMembers.size();b++){
                try{
                Member current = myMembers.get(b);
                //get member number
                String memberNo = "";
                try{ memberNo = current.getMemberNumber().toLowerCase();
                }catch(Exception e){}

                //get full name
                String fullName = "";
                try{ fullName = current.getFullName().toLowerCase();
                }catch(Exception e){}

                //get id number
                String idNumber = "";
                // The id number is turned into text and is not lowercased.
                try{ idNumber = current.getIdNumber()+"";
                }catch(Exception e){}

                //get phone number
                String phone = "";
                try{ phone = current.getPhoneNumber().toLowerCase();
                }catch(Exception e){}

                //get email
                String email = "";
                try{ email = current.getEmail().toLowerCase();
                }catch(Exception e){}

                String searched = "";
                try{ searched = newValue.toLowerCase();}catch(Exception e){}

                if(fullName.contains(searched)||idNumber.contains(searched)||phone.contains(searched)||email.contains(searched)||memberNo.contains(searched)){
                    afterSearch.add(current);
                }
                }catch(Exception y){y.printStackTrace();}
        } 
        // Clears the list now shown; the load below keeps that list separate from myMembers, so
        // this clear does not empty the search source.
        allMembers.getItems().removeAll(allMembers.getItems());
        allMembers.setItems(afterSearch);
        });
        
        cancel.setOnAction((event) -> {
            try{
                // get a handle to the stage
                Stage stage = (Stage) cancel.getScene().getWindow();
                stage.close();
            }catch(Exception e){}
        });
        
        // OK picks the highlighted member. With no selection, the null item raises a null-pointer
        // exception, and an alert asks the user to choose while the window stays open.
        ok.setOnAction((event) -> {
            try{
                Member myMember = allMembers.getSelectionModel().getSelectedItem();
                String mNumber = myMember.getMemberNumber();
                if(!mNumber.equals(null)&&!mNumber.equals("")){
                    setMember(myMember);
                }
                Stage stage = (Stage) ok.getScene().getWindow();
                stage.close();
            }catch(NullPointerException p){
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Please select member");
                alert.setContentText("Please select a member to confirm your selection");
                alert.showAndWait();
            }catch(Exception e){}
        });
        
        
        //run this process in a thread. 
        Task task1 = new Task<Void>(){
            @Override public Void call(){
                // The masker covers the table until both lists are handed to the UI thread.
                Platform.runLater(() -> masker.setVisible(true));
                
                // Two separate loads: the first is displayed and the second is kept in myMembers,
                // so clearing the displayed list during a search leaves the search source whole.
                ObservableList<Member> setMembers = new Member().getAllMembers(getUser());

                ObservableList<Member> loadedMembers = new Member().getAllMembers(getUser());
                Platform.runLater(() -> {
                    myMembers = loadedMembers;
                    allMembers.setItems(setMembers);
                });
                
                Platform.runLater(() -> masker.setVisible(false));
                return null;
            }
        };
        
        Thread backgroundThread = new Thread(task1);
        backgroundThread.setDaemon(true);
        backgroundThread.start();
        //launch the background processing
        
        Thread thread1 = new Thread(task1);
        thread1.setDaemon(true);
        thread1.start();
    } 
    
}
