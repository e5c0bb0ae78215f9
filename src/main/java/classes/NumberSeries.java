/*
 * Represents a document number series and handles loading, editing and advancing it through the
 * server. A series has a code, prefix, total length and last number used. The code-and-user
 * constructor loads one series from the numberseries endpoint, and getAllNumberSeries loads all of
 * them and attaches the user to each. editNumberSeries and updateLastUsed later need that user for
 * their requests. getNextNumber derives the next number from the stored fields without saving it,
 * and getEdit supplies a per-row button that reloads the series and opens a modal editor.
 */
package classes;

import com.google.gson.Gson;

import controllers.EditNumberSeries;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class NumberSeries {

    /**
     * Set by the loading constructor and getAllNumberSeries; editNumberSeries and updateLastUsed
     * pass it to their server calls.
     */
    private User user;
    private int code;
    private String name;
    private String prefix;
    private int length;
    private String lastNumberUsed;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Each call builds a new button. Its action reloads this series by code and opens the editor,
     * or shows an error if the reload fails.
     */
    public Button getEdit() {
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.PENCIL);
        icon.setStyle("-fx-fill: #4CAF50;");
        icon.setSize("16.0");
        Button editButton = new Button();
        editButton.setGraphic(icon);
        // The handler runs editNumberSeries on this instance, so its code and user must already be
        // set.
        editButton.setOnAction(event -> editNumberSeries());
        return editButton;
    }

    public void setEdit(Button edit) {
        edit.setText("Edit");
        edit.setOnAction(event -> {

        });
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getLastNumberUsed() {
        return lastNumberUsed;
    }

    public void setLastNumberUsed(String lastNumberUsed) {
        this.lastNumberUsed = lastNumberUsed;
    }

    public NumberSeries() {
    }

    /**
     * On any failure, such as an empty array, the trace is printed and the fields keep their
     * defaults (code 0, strings null). Only the first array element is copied.
     */
    public NumberSeries(int code, User user) {

        try {
            setUser(user);
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("code", code);

            //Get Json Data from Database
            String response = Config.loadDataFromPhp("masterfetch?type=numberseries", params, user);

            Gson gson = new Gson();

            NumberSeries[] numberSeriesArray = gson.fromJson(response, NumberSeries[].class);
            this.code = numberSeriesArray[0].code;
            this.name = numberSeriesArray[0].name;
            this.prefix = numberSeriesArray[0].prefix;
            this.length = numberSeriesArray[0].length;
            this.lastNumberUsed = numberSeriesArray[0].lastNumberUsed;

        } catch (Exception e)

        {
            e.printStackTrace();
        }

    }

    /**
     * Example: prefix INV, length 7, last INV0042. Removing INV leaves 0042, which parses as 42,
     * so the next code is 43. INV43 is 5 characters, so two zeros are padded, giving INV0043.
     */
    public String getNextNumber() {
        String nextNumber = "";

        // replace removes every occurrence of the prefix, not only a leading one. A remainder that
        // is not an integer throws NumberFormatException.
        String lastCodeUsed = lastNumberUsed.replace(prefix, "");

        int lastCode = Integer.parseInt(lastCodeUsed);
        int newCode = lastCode + 1;

        // When the new number is already too long the difference is negative and no zeros are
        // added. With length 5, prefix AB and last AB999 the difference is -1, giving AB1000,
        // which exceeds the length.
        int lengthDifference = length - (prefix + newCode).length();
        nextNumber = prefix;
        if (lengthDifference > 0) {
            for (int i = 0; i < lengthDifference; i++) {
                nextNumber += "0";
            }
        }

        nextNumber += newCode;

        return nextNumber;
    }

    public void editNumberSeries() {
        // Reloads from the server so the editor gets current values instead of this row's copy.
        NumberSeries numberSeries = new NumberSeries(getCode(), getUser());
        // A failed load leaves code at 0, so for any nonzero code the mismatch detects the
        // failure. A reply for a different series is caught the same way.
        if (numberSeries.getCode() != getCode()) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while connecting to the database. Please try again later. ");
            alert.showAndWait();
            return;
        }
        EditNumberSeries controller = new EditNumberSeries(numberSeries);

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/editNumberSeries.fxml"));
            loader.setController(controller);
            AnchorPane editLayout = loader.load();
            Scene scene = new Scene(editLayout, 513.0, 257.0);

            Stage editStage = new Stage();
            // Application-modal mode with showAndWait blocks other windows and returns only after
            // the editor closes.
            editStage.initModality(Modality.APPLICATION_MODAL);
            editStage.setResizable(false);
            editStage.setTitle("Edit Number Series");
            editStage.setScene(scene);
            editStage.showAndWait();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends this series' code with the given value. The lastNumberUsed field is left unchanged,
     * and the server reply is ignored.
     */
    public void updateLastUsed(String lastNumberUsed) {

        try {

            Map<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("code", getCode());
            params.put("lastNumber", lastNumberUsed);

            Config.loadDataFromPhp("masterupdate?type=numberserieslastnumber", params,getUser());

        } catch (Exception e) {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("An error occurred");
            alert.setHeaderText("An error occurred while connecting to the database. Please try again later. ");
            alert.showAndWait();
        }

    }

    public ObservableList<NumberSeries> getAllNumberSeries(User user) {
        ObservableList<NumberSeries> allNumberSeries = FXCollections.observableArrayList();
        // Receives each parsed series after its user is set; on failure it stays empty and is
        // returned.
        ObservableList<NumberSeries> toReturn = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<String, Object>();
            //Get Json Data from Database
            String response = Config.loadDataFromPhp("masterfetch?type=numberseries", params, user);
            Gson gson = new Gson();
            allNumberSeries = FXCollections.observableArrayList(gson.fromJson(response, NumberSeries[].class));
            for (NumberSeries myNumberSeries : allNumberSeries) {
                myNumberSeries.setUser(user);
                toReturn.add(myNumberSeries);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return toReturn;
    }

}
