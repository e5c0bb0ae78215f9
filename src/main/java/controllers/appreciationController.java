/*
 * A JavaFX form controller that records an appreciation or depreciation against a fixed asset,
 * previews the resulting book value, saves the record to the server and can post it. initialize
 * sets up validators, the two choice lists and the listeners. setUser must run before the asset
 * list fills, and setAppreciationDepreciation loads an existing record into the form, locking it
 * when the record is already posted. Changes to the asset, type, method or rate all recompute the
 * preview through calculateNewValue. save checks the fields, takes a voucher number from number
 * series 30 when the label is blank, and sends the record; post continues only when save returns
 * true.
 */
package controllers;

import classes.AppreciationDepreciation;
import classes.Config;
import classes.FixedAssets;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

import java.util.Base64;

public class appreciationController implements Initializable {

    /**
     * Passed to every server call, number-series lookup and photo fetch, so it must be set through
     * setUser before the form is used.
     */
    private User user;

    private AppreciationDepreciation appreciationDepreciation;

    @FXML
    private VBox root;
    @FXML
    private VBox holdervbox;
    @FXML
    private AnchorPane holder;
    @FXML
    private Label voucherNo;
    @FXML
    private DatePicker computationDate;
    @FXML
    private ComboBox<String> computationType;
    @FXML
    private ComboBox<FixedAssets> asset;
    @FXML
    private Label currentBookValue;
    @FXML
    private TextField description;
    @FXML
    private ComboBox<String> computationMethod;
    @FXML
    private TextField rateAmount;
    @FXML
    private Label newBookValue;
    @FXML
    private JFXButton cancel;
    @FXML
    private JFXButton save;
    @FXML
    private JFXButton post;
    @FXML
    private NotificationPane notificationPane;
    @FXML
    private ImageView assetImage;

    public User getUser() {
        return user;
    }

    /**
     * Loads the user's assets into the combo box; showImage and calculateNewValue have nothing to
     * work on until this has run.
     */
    public void setUser(User user) {
        this.user = user;
        asset.setItems(new FixedAssets().getAllAssets(getUser()));
    }

    public AppreciationDepreciation getAppreciationDepreciation() {
        return appreciationDepreciation;
    }

    /**
     * Copies an existing record into the controls. Any exception is swallowed, so one failing step
     * leaves the later fields unfilled without a message.
     */
    public void setAppreciationDepreciation(AppreciationDepreciation appreciationDepreciation) {
        this.appreciationDepreciation = appreciationDepreciation;
        try {
            voucherNo.setText(appreciationDepreciation.getVoucherNo());
            computationDate.setValue(Config.stringToLocalDate(appreciationDepreciation.getComputationDate()));
            computationType.setValue(appreciationDepreciation.getComputationType());
            asset.setValue(appreciationDepreciation.getAsset());
            description.setText(appreciationDepreciation.getDescription());
            computationMethod.setValue(appreciationDepreciation.getComputationMethod());
            rateAmount.setText(Config.doubleToString(appreciationDepreciation.getRateAmount()));

            showImage();

            // A posted record shows the book values stored on it, not values recomputed from the
            // asset's current book value.
            if (appreciationDepreciation.isPosted()) {
                disableFields(); //disable fields if posted
                rateAmount.setText(appreciationDepreciation.getRateAmountString());
                currentBookValue.setText(Config.formatNumber(appreciationDepreciation.getBookValue()));
                newBookValue.setText(Config.formatNumber(appreciationDepreciation.getNewBookValue()));
            } else {
                calculateNewValue();
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Config returns the pane wrapped around holdervbox; every later message goes to this
        // returned pane, not the injected one.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holdervbox);

        computationDate.setValue(Config.getCurrentLocaldate());
        // These validators only mark empty controls; save still runs its own checks before
        // anything is sent.
        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(computationDate, Validator.createEmptyValidator("Required"));
        vs.registerValidator(computationType, Validator.createEmptyValidator("Required"));
        vs.registerValidator(asset, Validator.createEmptyValidator("Required"));
        vs.registerValidator(description, Validator.createEmptyValidator("Required"));
        vs.registerValidator(computationMethod, Validator.createEmptyValidator("Required"));
        vs.registerValidator(rateAmount, Validator.createEmptyValidator("Required"));

        //set the types
        ObservableList<String> types = FXCollections.observableArrayList();
        // calculateNewValue compares against these exact strings, ignoring case, so renaming an
        // entry here changes the calculation.
        types.add("Appreciation");
        types.add("Depreciation");
        computationType.setItems(types);

        //set the methods
        ObservableList<String> methods = FXCollections.observableArrayList();
        methods.add("Percentage");
        methods.add("Fixed amount");
        computationMethod.setItems(methods);

        cancel.setOnAction(event -> {
            Stage stage = (Stage) cancel.getScene().getWindow();
            stage.close();
        });

        // The field returned by Config replaces the injected one, and the text listener further
        // down is added to that returned field.
        rateAmount = new Config().setDoubleTextField(rateAmount);

        asset.setOnAction(event -> {
            showImage();
            calculateNewValue();
        });

        computationType.setOnAction(event -> calculateNewValue());

        computationMethod.setOnAction(event -> calculateNewValue());

        // Recomputes on every keystroke, so partial input such as "1." is parsed as it is typed.
        rateAmount.textProperty().addListener((observable, oldValue, newValue) -> calculateNewValue());

        save.setOnAction(event -> save());

        post.setOnAction(event -> post());
    }

    /**
     * Locks every input plus save and post; cancel stays enabled so the window can still be
     * closed.
     */
    public void disableFields() {
        voucherNo.setDisable(true);
        computationDate.setDisable(true);
        computationType.setDisable(true);
        asset.setDisable(true);
        currentBookValue.setDisable(true);
        description.setDisable(true);
        computationMethod.setDisable(true);
        rateAmount.setDisable(true);
        newBookValue.setDisable(true);
        save.setDisable(true);
        post.setDisable(true);
    }

    /**
     * Shows the selected asset's book value and photo, decoded from MIME Base64. With no asset, no
     * photo or undecodable data, the exception is swallowed and the previous label and image stay
     * on screen.
     */
    public void showImage() {
        try {
            FixedAssets myAsset = asset.getValue();
            currentBookValue.setText(myAsset.getBookValueString());

            // The MIME decoder accepts line breaks inside the Base64 text, which the basic decoder
            // would reject.
            Base64.Decoder decoder = Base64.getMimeDecoder();
            byte[] imageByte = decoder.decode(myAsset.getAssetPhoto(getUser()));
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
            Image image = new Image(bis);
            assetImage.setImage(image);

            bis.close();

        } catch (Exception e) {
        }
    }

    /**
     * Works out the preview as book value plus change, where change is negated for depreciation.
     * For example, a book value of 1000 with Percentage 10 and Depreciation gives change 100, then
     * -100, so 900 is shown; Fixed amount 250 with Appreciation shows 1250.
     */
    public void calculateNewValue() {
        try {
            // Resetting to "0" first means an early exit, such as no selected asset or the
            // percentage check below, leaves "0" rather than a stale figure.
            newBookValue.setText("0");
            FixedAssets myAsset = asset.getValue();
            double cBookValue = myAsset.getBookValue();
            double cRateAmount = 0, change = 0;
            String cType = "", cMethod = "";
            // Each input has its own try, so a blank rate defaults to 0 and an unset type or
            // method defaults to "". The result is then the unchanged book value.
            try {
                cRateAmount = Double.parseDouble(rateAmount.getText().trim());
            } catch (Exception e) {
            }
            try {
                cType = computationType.getValue().trim();
            } catch (Exception e) {
            }
            try {
                cMethod = computationMethod.getValue().trim();
            } catch (Exception e) {
            }
            if (cMethod.equalsIgnoreCase("Percentage")) {
                // A rate above 100 shows an error and returns, so the preview stays at "0" until
                // the rate is corrected.
                if (cRateAmount > 100) {
                    notificationPane.setText("The percentage rate cannot be greater than 100");
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                    return;
                } else {
                    notificationPane.hide();
                }
                change = (cBookValue * cRateAmount) / 100;
            } else if (cMethod.equalsIgnoreCase("Fixed amount")) {
                notificationPane.hide();
                change = cRateAmount;
            }

            if (cType.equalsIgnoreCase("Depreciation")) //if depreciation
            {
                change = (-1.0) * change;
            }

            double newValue = cBookValue + change;
            newBookValue.setText(Config.formatNumber(newValue));
        } catch (Exception e) {
        }
    }

    /**
     * Reads each field in turn and collects every problem into one newline-separated message, so
     * the user sees all the errors at once. It returns false without contacting the server when
     * any field fails, and otherwise returns the server's status.
     */
    public Boolean save() {
        String tVoucherNo = "";
        boolean newVoucher = false;
        String tComputationDate = "", tComputationType = "", tAssetNo = "", tDescription = "", tComputationMethod = "";
        double mRateAmount = 0;

        String message = "";
        boolean error = false;
        // Series 30 supplies voucher numbers. The number is only marked used after a successful
        // save of a new voucher.
        NumberSeries ns = new NumberSeries(30, getUser());
        try {
            tVoucherNo = voucherNo.getText().trim();
            // A blank label means an unsaved record, so a fresh voucher number is drawn; otherwise
            // the existing number is sent again.
            if (tVoucherNo.length() < 1) {
                throw new Exception();
            }
        } catch (Exception y) {
            newVoucher = true;
            tVoucherNo = ns.getNextNumber();
        }

        try {
            tComputationDate = Config.localDateToString(computationDate.getValue());
        } catch (Exception y) {
            error = true;
            message = "Please select the computation date";
        }

        try {
            tComputationType = computationType.getValue().trim();
            if (tComputationType.length() < 1) {
                throw new Exception();
            }
        } catch (Exception y) {
            error = true;
            // Adds a newline only when earlier errors exist, so the message never starts with a
            // blank line.
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the computation type";
        }

        try {
            tAssetNo = asset.getValue().getAssetNo();
        } catch (Exception y) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the asset";
        }

        try {
            tDescription = description.getText().trim();
            if (tDescription.length() < 1) {
                throw new Exception();
            }
        } catch (Exception y) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            // The example text uses the current year, e.g. "Appreciation for the year 2030" when
            // run in that year.
            LocalDate localDate = LocalDate.now();
            message += "Please enter the description. (E.g Appreciation for the year " + localDate.getYear() + ")";
        }

        try {
            tComputationMethod = computationMethod.getValue().trim();
            if (tComputationMethod.length() < 1) {
                throw new Exception();
            }
        } catch (Exception y) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the computation method";
        }

        try {
            mRateAmount = Double.parseDouble(rateAmount.getText().trim());
        } catch (Exception y) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please enter a valid rate/amount";
        }

        if (error) {
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }

        // LinkedHashMap keeps the parameters in insertion order when they are sent.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("voucherNo", tVoucherNo);
        params.put("computationDate", tComputationDate);
        params.put("computationType", tComputationType);
        params.put("assetNo", tAssetNo);
        params.put("description", tDescription);
        params.put("computationMethod", tComputationMethod);
        params.put("rateAmount", mRateAmount);

        String response = Config.loadDataFromPhp("mastercreate?type=appreciationdepreciation", params, getUser());
        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
        // Only a successful save of a new voucher records the number and shows it, so later saves
        // and post reuse this same number.
        if (jr.isStatus() && newVoucher) {
            ns.updateLastUsed(tVoucherNo);
            voucherNo.setText(tVoucherNo);
        }
        notificationPane.setText(jr.getMessage());
        notificationPane.setGraphic(jr.getIconFromStatus());
        notificationPane.show();
        return jr.isStatus();
    }

    /**
     * Saves first so the posted record matches the form, then posts by the voucher number that
     * save may have just written into the label. Exceptions here are swallowed with no message.
     */
    public void post() {
        if (save()) {
            try {
                String tVoucherNo = voucherNo.getText().trim();
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("voucherNo", tVoucherNo);

                String response = Config.loadDataFromPhp("masterpost?type=appreciationdepreciation", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                if (jr.isStatus()) {
                    // On success the message goes to the list window's shared static pane, because
                    // this window closes right after.
                    GeneralListController.publicNotificationPane.setText(jr.getMessage());
                    GeneralListController.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                    GeneralListController.publicNotificationPane.show();
                    Stage stage = (Stage) post.getScene().getWindow();
                    stage.close();
                } else {
                    notificationPane.setText(jr.getMessage());
                    notificationPane.setGraphic(jr.getIconFromStatus());
                    notificationPane.show();
                }
            } catch (Exception e) {
            }
        }
    }
}
