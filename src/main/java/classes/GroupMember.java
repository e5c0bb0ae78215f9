/*
 * Links a Contact to a group code and gives a table row its id, name, phone and a delete button.
 * getAllMembers fetches a group's members, deserializes them with Gson and sets the User on each.
 * The button sends the contact id and group to the delete endpoint and, on success, reloads the
 * group into CreateGroup.publicTable.
 */
package classes;

import com.google.gson.Gson;

import controllers.CreateGroup;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;

public class GroupMember {
    private User user;
    private Contact contact;
    private String group;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public Button getRemove(){
        Button deleteBtn = new Button();
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        icon.setStyle("-fx-fill: #d32f2f;");
        icon.setSize("16.0");
        deleteBtn.setGraphic(icon);

        // Both contact and group must be set. A null contact throws NullPointerException inside
        // the handler before any request is sent.
        deleteBtn.setOnAction((ActionEvent event) ->{

            HashMap<String, Object> params = new LinkedHashMap<>();
            params.put("contact", contact.getId());
            params.put("group", group);
            new Config();
            String response = Config.loadDataFromPhp("masterdelete?type=groupmember", params, getUser());
            JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
            if (jr.isStatus()){
                // Refills the table from the server for the same group code, so it shows the
                // server's list after the delete.
                CreateGroup.publicTable.setItems(new GroupMember().getAllMembers(group, getUser()));
            }
        });
        return  deleteBtn;
    }

    /**
     * The id, name and phone getters read through contact and throw NullPointerException when it
     * is unset.
     */
    public String getId(){
        return contact.getId();
    }

    public String getName(){
        return contact.getName();
    }

    public String getPhone(){
        return contact.getPhoneNumber();
    }

    /**
     * code is sent as groupCode. Any request or parse failure is swallowed and yields an empty
     * list, which looks the same as an empty group.
     */
    public ObservableList<GroupMember> getAllMembers(String code, User user){
        ObservableList<GroupMember> allLines = FXCollections.observableArrayList();
        ObservableList<GroupMember> toReturn = FXCollections.observableArrayList();
        try{
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("groupCode", code);
            String response = Config.loadDataFromPhp("masterfetch?type=groupmember", params, user);
            allLines = FXCollections.observableArrayList(new Gson().fromJson(response, GroupMember[].class));
        }catch (Exception e){

        }
        for (GroupMember line : allLines) {
            line.setUser(user);
            toReturn.add(line);
        }

        return  toReturn;
    }
}
