package classes;

import com.google.gson.Gson;

import controllers.EditKinController;
import controllers.NextOfKinController;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * A member's next of kin, also used as a table row with edit and delete buttons. percentage is
 * the kin's share of the member's benefits.
 */
public class NextofKin {
    /**
     * Session user needed by the edit and delete buttons. getKin sets it on each kin after
     * parsing.
     */
    private User user;
    private int id;
    private String memberNo;
    private String name;
    private int age;
    private String relationship;
    private String address;
    private double percentage;

    public NextofKin() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getRelationship() {
        return relationship;
    }

    public void setRelationship(String relationship) {
        this.relationship = relationship;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    /**
     * A new button on every call. It opens this kin in the edit window and reloads the next of kin
     * table once that window closes.
     */
    public Button getEdit() {
        Button editBtn = new Button();
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.PENCIL);
        icon.setSize("16.0");
        editBtn.setGraphic(icon);

        editBtn.setOnAction((ActionEvent event) -> {
            try {
                FXMLLoader loader = new FXMLLoader();
                Parent itemPane = loader.load(getClass().getResource("/fxml/editkin.fxml").openStream());
                EditKinController controller = loader.getController();
                controller.setUser(getUser());
                controller.setKin(this);

                Stage stage = new Stage();
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setScene(new Scene(itemPane));
                stage.setTitle("Edit next of kin");
                stage.setResizable(false);
                stage.showAndWait();
                NextOfKinController.publicKinTable.setItems(new NextofKin().getKin(memberNo, getUser()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return editBtn;
    }

    /**
     * A new button on every call. It deletes this kin by id; the result shows on the next of kin
     * window's notification pane, and a success reloads its table.
     */
    public Button getDelete() {
        Button deleteBtn = new Button();
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        icon.setStyle("-fx-fill: #d32f2f;");
        icon.setSize("16.0");
        deleteBtn.setGraphic(icon);

        deleteBtn.setOnAction((ActionEvent event) -> {
            try {
                HashMap<String, Object> params = new LinkedHashMap<>();
                params.put("id", id);
                params.put("memberNo", memberNo);
                String response = Config.loadDataFromPhp("masterdelete?type=nextofkin", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                if (jr.isStatus()) {
                    NextOfKinController.publicKinTable.setItems(new NextofKin().getKin(memberNo, getUser()));
                }
                NextOfKinController.publicNotificationPane.setText(jr.getMessage());
                NextOfKinController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                NextOfKinController.publicNotificationPane.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return deleteBtn;
    }

    /**
     * Fetches the next of kin of one member. Any failure gives an empty list. Each kin gets the
     * user and member number its buttons need.
     */
    public ObservableList<NextofKin> getKin(String memberNumber, User user) {
        ObservableList<NextofKin> allKin = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("memberNo", memberNumber);
            String response = Config.loadDataFromPhp("masterfetch?type=nextofkin", params, user);
            allKin = FXCollections.observableArrayList(new Gson().fromJson(response, NextofKin[].class));
        } catch (Exception e) {
        }
        for (NextofKin kin : allKin) {
            kin.setUser(user);
            kin.setMemberNo(memberNumber);
        }
        return allKin;
    }
}
