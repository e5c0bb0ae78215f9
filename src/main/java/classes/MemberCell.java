/*
 * Renders a Member as one row of a JavaFX ListView using the layout in /fxml/MemberCell.fxml. On
 * the first non-empty update the cell loads that layout with itself as controller, which injects
 * the @FXML labels and hbox. Later updates reuse them and only reset the label texts.
 */
package classes;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

public class MemberCell extends ListCell<Member> {

    @FXML
    private Label memberNo;
    @FXML
    private Label memberName;
    @FXML
    private Label idNo;
    @FXML
    private Label Mobile;
    @FXML
    private Label Email;
    @FXML
    private Label shareDeposit;
    @FXML
    private Label shareCapital;
    @FXML
    private HBox hbox;
    private FXMLLoader mLLoader;

    @Override
    protected void updateItem(Member member, boolean empty) {
        super.updateItem(member, empty);

        // Empty or recycled cells must drop the graphic, or they would keep showing the previous
        // member.
        if (empty || member == null) {

            setText(null);
            setGraphic(null);

        } else {
            if (mLLoader == null) {
                mLLoader = new FXMLLoader(getClass().getResource("/fxml/MemberCell.fxml"));
                mLLoader.setController(this);

                try {
                    mLLoader.load();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            memberNo.setText(member.getMemberNumber());
            memberName.setText(member.getFullName());
            idNo.setText(member.getIdNumber() + "");
            Mobile.setText(member.getPhoneNumber());
            Email.setText(member.getEmail());
            // Appending an empty string turns the numeric values into text.
            shareCapital.setText(member.getShareCapital() + "");
            shareDeposit.setText(member.getShareDeposit() + "");

            setText(null);
            setGraphic(hbox);
        }
    }
}
