/*
 * Edits one number series in a dialog: initialize fills the fields from the series held in ns, the
 * save button checks the input, and a valid, changed entry is sent to the masterupdate endpoint
 * keyed by the series code. Each failed check gives its field a red border and a tooltip, and that
 * field's text listener clears the mark as soon as the user types again. After a successful save
 * the window closes and the static NumberSeriesController table is reloaded from the server. The
 * series must be in place before the FXML load, because initialize reads it and setNs does not
 * refill the fields.
 */
package controllers;

import classes.Config;
import classes.JsonResponses;
import classes.NumberSeries;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextField;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.stage.Stage;

/**
 * FXML Controller class
 */
public class EditNumberSeries implements Initializable {
   /**
    * Series being edited: its code identifies the record on the server, its user is passed to
    * every server call, and its stored values are what the no-change check compares against.
    */
   private NumberSeries ns;
   @FXML
   private Label header;
   @FXML
   private JFXTextField numberSeriesName;
   @FXML
   private JFXTextField prefix;
   @FXML
   private JFXTextField numberlength;
   @FXML
   private JFXTextField lastNumberUsed;
   @FXML
   private JFXButton cancel;
   @FXML
   private JFXButton save;

   /**
    * @return the ns
    */
   public NumberSeries getNs() {
      return ns;
   }

   /**
    * @param ns the ns to set
    */
   public void setNs(NumberSeries ns) {
      // Replacing the series here does not refill the fields, which are copied from ns only in
      // initialize; a later save still compares against and sends the code of this new series.
      this.ns = ns;
   }

   /**
    * Initializes the controller class.
    */
   @Override
   public void initialize(URL url, ResourceBundle rb) {
      // Cancel closes the dialog without sending anything.
      cancel.setOnAction(e -> {
         Stage stage = (Stage) cancel.getScene().getWindow();
         stage.close();
      });
      // Strips every non-digit from the length field as it is typed, so pasting "1a2" leaves "12";
      // the setText call fires this listener again, and that second pass finds only digits and
      // stops.
      numberlength.textProperty().addListener(new ChangeListener<String>()
      {
         @Override
         public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            numberlength.setStyle("-fx-border-width:0px; -fx-border-color:null;");
            numberlength.setTooltip(null);
            if (!newValue.matches("\\d*")) {
               numberlength.setText(newValue.replaceAll("[^\\d]", ""));
            }
         }
      });
      numberSeriesName.textProperty().addListener((observable, oldValue, newValue) -> {
         numberSeriesName.setStyle("-fx-border-width:0px; -fx-border-color:null;");
         numberSeriesName.setTooltip(null);
      });
      lastNumberUsed.textProperty().addListener((observable, oldValue, newValue) -> {
         lastNumberUsed.setStyle("-fx-border-width:0px; -fx-border-color:null;");
         lastNumberUsed.setTooltip(null);
      });
      save.setOnAction(e -> {
         System.out.print(this.ns.getCode() + "");
         Boolean error = false;
         String mName = this.numberSeriesName.getText().trim();
         // The prefix is upper-cased, so it is both compared and stored in upper case.
         String mPrefix = this.prefix.getText().trim().toUpperCase();
         String mNumberLength = this.numberlength.getText().trim();
         String mLastNumberUsed = this.lastNumberUsed.getText().trim();

         if (mName.length() < 1) {
            this.numberSeriesName.setStyle("-fx-border-width:2px; -fx-border-color:#b71c1c;");
            this.numberSeriesName.setTooltip(new Tooltip("Please give a name"));
            error = true;
         }
         if (mNumberLength.length() < 1) {
            this.numberlength.setStyle("-fx-border-width:2px; -fx-border-color:#b71c1c;");
            this.numberlength.setTooltip(new Tooltip("Please the number length for data consistency"));
            error = true;
         } else {
            // A length too large for an int, such as a very long digit string, lands in the catch
            // and gets the same message as an empty field.
            try {
               int length = Integer.parseInt(mNumberLength);
               // A prefix longer than the length is rejected, e.g. prefix "INV" with length 2;
               // equal lengths pass.
               if (mPrefix.length() > length) {
                  this.numberlength.setStyle("-fx-border-width:2px; -fx-border-color:#b71c1c;");
                  this.numberlength.setTooltip(new Tooltip("Number length must be greater than the length of the prefix"));
                  error = true;
               }

            } catch (Exception t) {
               this.numberlength.setStyle("-fx-border-width:2px; -fx-border-color:#b71c1c;");
               this.numberlength.setTooltip(new Tooltip("Please the number length for data consistency"));
               error = true;
            }
         }
         // The last number is checked only when both it and the prefix are non-empty, and then
         // only for containing the prefix anywhere, ignoring case, so "inv0042" passes for prefix
         // "INV".
         if (!mLastNumberUsed.equalsIgnoreCase("")) {
            if (!mLastNumberUsed.toLowerCase().contains(mPrefix.toLowerCase()) && !mPrefix.equalsIgnoreCase("")) {
               this.lastNumberUsed.setStyle("-fx-border-width:2px; -fx-border-color:#b71c1c;");
               this.lastNumberUsed.setTooltip(new Tooltip("Last Number used must have the prefix specified"));
               error = true;
            }
         }
         if (!error && this.ns.getName().equalsIgnoreCase(mName) && this.ns.getPrefix().equalsIgnoreCase(mPrefix) && this.ns.getLastNumberUsed().equalsIgnoreCase(mLastNumberUsed) && this.ns.getLength() == Integer.parseInt(mNumberLength)) {

         }
         if (!error) {
            // Reaching here means the length parsed earlier; name, prefix and last number are
            // compared ignoring case, so changing only letter case counts as no change and shows
            // the error alert instead of saving.
            if (this.ns.getName().equalsIgnoreCase(mName) && this.ns.getPrefix().equalsIgnoreCase(mPrefix) && this.ns.getLastNumberUsed().equalsIgnoreCase(mLastNumberUsed) && this.ns.getLength() == Integer.parseInt(mNumberLength)) {
               Alert alert = new Alert(Alert.AlertType.ERROR);
               alert.setTitle("No changes made.");
               alert.setHeaderText("You have not made any changes to the number series");
               alert.showAndWait();
            } else {
               // An empty last number is replaced by the prefix right-padded with zeros, e.g.
               // prefix "INV" and length 6 give "INV000", and written back into the field; an
               // empty prefix gives all zeros.
               if (mLastNumberUsed.equalsIgnoreCase("")) {
                  // Pad the prefix with zeros up to the configured length
                  mLastNumberUsed = mPrefix;
                  while (mLastNumberUsed.length() < Integer.parseInt(mNumberLength)) {
                     mLastNumberUsed = mLastNumberUsed + "0";
                  }
                  this.lastNumberUsed.setText(mLastNumberUsed);
               }
               try {
                  int myLength = Integer.parseInt(mNumberLength);
                  Map<String, Object> params = new LinkedHashMap<>();
                  params.put("name", mName);
                  params.put("prefix", mPrefix);
                  params.put("length", myLength);
                  params.put("lastNumber", mLastNumberUsed);
                  params.put("code", this.ns.getCode());
                  // A response whose status is false is turned into an exception, so it shares the
                  // error alert with request and parse failures.
                  String response = Config.loadDataFromPhp("masterupdate?type=numberseries", params, this.ns.getUser());
                  Gson g = new Gson();
                  JsonResponses jr = g.fromJson(response, JsonResponses.class);
                  if (!jr.isStatus()) {
                     throw new Exception();
                  }
                  Alert alert = new Alert(Alert.AlertType.INFORMATION);
                  alert.setTitle("Number Series successfully updated");
                  alert.setHeaderText("Number series were successfully updated.");
                  // The window is closed and the table refreshed before the success alert is
                  // shown; a failure in either step is swallowed, so it neither hides the alert
                  // nor reports the save as failed.
                  try {
                     Stage stage = (Stage) this.cancel.getScene().getWindow();
                     stage.close();
                  } catch (Exception t) {

                  }
                  try {
                     // Reloads the whole list from the server into the static table of
                     // NumberSeriesController so the edit appears there.
                     NumberSeriesController.myTable.setItems(new NumberSeries().getAllNumberSeries(this.ns.getUser()));
                  } catch (Exception t) {
                  }
                  alert.show();
               } catch (Exception t) {
                  Alert alert = new Alert(Alert.AlertType.ERROR);
                  alert.setTitle("Updating number series failed");
                  alert.setHeaderText("We have experienced an error while updating the number series");
                  alert.showAndWait();
               }
            }
         }
      });
      // The fields are filled after the listeners are attached, so each of these setText calls
      // runs its field's listener once.
      this.numberSeriesName.setText(this.ns.getName());
      this.prefix.setText(this.ns.getPrefix());
      this.numberlength.setText(this.ns.getLength() + "");
      this.lastNumberUsed.setText(this.ns.getLastNumberUsed());
   }

   public EditNumberSeries(NumberSeries ns) {
      this.ns = ns;
   }

}
