/*
 * Shows each Citizenship in a list view as a row laid out by citizenshipcell.fxml, and fills the
 * row's country and citizenship labels from the item.
 */
package classes;

import com.jfoenix.controls.JFXButton;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

public class CitizenshipCell extends ListCell<Citizenship>{
    @FXML
    private HBox hbox;

    @FXML
    private Label country;

    @FXML
    private Label myCitizenship;

    @FXML
    private JFXButton delete;

    @FXML
    private JFXButton edit;

    private FXMLLoader mLLoader;

    @Override
    protected void updateItem(Citizenship citizenship, boolean empty) {
        super.updateItem(citizenship, empty);

        // Empty or null slots clear both text and graphic, so a recycled cell does not keep
        // showing the previous item's row.
        if(empty || citizenship == null){

            setText(null);
            setGraphic(null);

        }else{
            // The FXML is loaded only on a cell's first real item, with this cell as controller so
            // the @FXML fields are injected. Later items reuse the same row and only change the
            // label texts.
            if(mLLoader == null){
                mLLoader = new FXMLLoader(getClass().getResource("/fxml/citizenshipcell.fxml"));
                mLLoader.setController(this);

                try{
                    mLLoader.load();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }

            country.setText(citizenship.getCountry());
            myCitizenship.setText(citizenship.getCitizenship());

            setText(null);
            setGraphic(hbox);
        }
    }
}
