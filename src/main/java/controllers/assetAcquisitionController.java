/*
 * A JavaFX form controller for recording the purchase of a fixed asset from a vendor. setUser
 * loads the asset and vendor lists, and setAcquisition fills the form from an existing record,
 * locking it when already posted. save checks asset, vendor, date and price, takes an acquisition
 * number from number series 28 when the label is blank, and sends the record. The post button runs
 * save first and, only if it returns true, posts by acquisition number, reports to the list window
 * and closes.
 */
package controllers;

import classes.AssetAcquisition;
import classes.Config;
import classes.FixedAssets;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;
import classes.Vendor;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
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

public class assetAcquisitionController implements Initializable {
    private User user;
    private AssetAcquisition acquisition;

    @FXML
    private VBox root;
    @FXML
    private VBox holdervbox;
    @FXML
    private AnchorPane holder;
    @FXML
    private ImageView assetImage;
    @FXML
    private JFXButton save;
    @FXML
    private JFXButton post;
    @FXML
    private JFXButton reset;
    @FXML
    private ComboBox<FixedAssets> asset;
    @FXML
    private ComboBox<Vendor> vendor;
    @FXML
    private DatePicker purchaseDate;
    @FXML
    private TextField buyingPrice;
    @FXML
    private Label acquisitionNo;
    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    /**
     * The lists are loaded through Platform.runLater, so they fill on the FX thread after the
     * current call returns.
     */
    public void setUser(User user) {
        this.user = user;
        Platform.runLater(() -> {
            asset.setItems(new FixedAssets().getAllAssets(getUser()));
            vendor.setItems(new Vendor().getAllVendors(getUser()));
        });
    }

    public AssetAcquisition getAcquisition() {
        return acquisition;
    }

    /**
     * Copies a record into the form. Exceptions are swallowed, so a failing step leaves the later
     * fields, and the photo, unset.
     */
    public void setAcquisition(AssetAcquisition acquisition) {
        this.acquisition = acquisition;
        try {
            acquisitionNo.setText(acquisition.getAcquisitionNo());
            asset.setValue(acquisition.getAsset());
            vendor.setValue(acquisition.getVendor());
            purchaseDate.setValue(Config.stringToLocalDate(acquisition.getPurchaseDate()));
            buyingPrice.setText(Config.doubleToString(acquisition.getBuyingPrice()));

            if (acquisition.isPosted()) {
                disableFields(); //disable fields if posted
                // A posted record shows the formatted price; an unposted one keeps the plain
                // number text so it still parses in save.
                buyingPrice.setText(Config.formatNumber(acquisition.getBuyingPrice()));
            }
            showImage();
        } catch (Exception e) {
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        notificationPane = new Config().setUpNotificationPane(notificationPane, holdervbox);
        // Config returns the field that replaces the injected one, limiting it to decimal input.
        buyingPrice = new Config().setDoubleTextField(buyingPrice);
        purchaseDate.setValue(Config.getCurrentLocaldate());

        // Selecting an asset only refreshes the photo; there is no value calculation on this form.
        asset.setOnAction(event -> {
            showImage();
        });

        ValidationSupport vs = new ValidationSupport();
        vs.registerValidator(asset, Validator.createEmptyValidator("Please select the asset"));
        vs.registerValidator(vendor, Validator.createEmptyValidator("Please select the vendor"));
        vs.registerValidator(purchaseDate, Validator.createEmptyValidator("Please select the purchase date"));
        vs.registerValidator(buyingPrice, Validator.createEmptyValidator("Buying Price is required"));

        reset.setOnAction(event -> {
            Stage stage = (Stage) reset.getScene().getWindow();
            stage.close();
        });

        save.setOnAction(event -> save());

        // Continues only if save returns true, so posting always follows a successful save of the
        // current form contents.
        post.setOnAction(event -> {
            if (save()) {
                try {
                    String tAcquisitionNo = acquisitionNo.getText().trim();
                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("acquisitionNo", tAcquisitionNo);

                    String response = Config.loadDataFromPhp("masterpost?type=assetacquisition", params, getUser());
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                    if (jr.isStatus()) {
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
                } catch (Exception y) {
                    notificationPane.setText("We encountered an error while processing your request");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
        });
    }

    /**
     * Builds one newline-separated message from every failed field and returns false without a
     * server call if any field failed. Otherwise it returns the server's status, or false if the
     * request or parsing throws.
     */
    public boolean save() {
        String tAcquisitionNo = "", tAssetNo = "", tVendorNo = "", tPurchaseDate = "";
        double mBuyingPrice = 0;

        boolean error = false;
        String message = "";
        boolean newAcquisition = false;
        // Series 28 supplies acquisition numbers; a number is only marked used after a new record
        // saves successfully.
        NumberSeries ns = new NumberSeries(28, getUser());
        try {
            tAcquisitionNo = acquisitionNo.getText().trim();
            // A blank label marks an unsaved acquisition and triggers a new number; a filled label
            // resends the existing number.
            if (tAcquisitionNo.length() < 1) {
                throw new Exception();
            }
        } catch (Exception y) {
            newAcquisition = true;
            tAcquisitionNo = ns.getNextNumber();
        }

        try {
            tAssetNo = asset.getValue().getAssetNo();
        } catch (Exception t) {
            error = true;
            message = "Please select the asset";
        }

        try {
            tVendorNo = vendor.getValue().getVendorNumber();
        } catch (Exception t) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the vendor selling the asset";
        }

        try {
            tPurchaseDate = Config.localDateToString(purchaseDate.getValue());
        } catch (Exception t) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please select the purchase date of the asset";
        }

        try {
            mBuyingPrice = Double.parseDouble(buyingPrice.getText().trim());
        } catch (Exception t) {
            error = true;
            message += (message.length() > 0 ? "\n" : "");
            message += "Please enter a valid buying price";
        }

        if (!error) {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                params.put("acquisitionNo", tAcquisitionNo);
                params.put("assetNo", tAssetNo);
                params.put("vendorNo", tVendorNo);
                params.put("purchaseDate", tPurchaseDate);
                params.put("buyingPrice", mBuyingPrice);

                String response = Config.loadDataFromPhp("mastercreate?type=assetacquisition", params, getUser());
                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);

                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();
                // Writing the number into the label means later saves and the post request send
                // this same acquisition number.
                if (jr.isStatus() && newAcquisition) {
                    acquisitionNo.setText(tAcquisitionNo);
                    ns.updateLastUsed(tAcquisitionNo);
                }

                return jr.isStatus();
            } catch (Exception y) {
                notificationPane.setText("We experienced an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                return false;
            }
        } else {
            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();
            return false;
        }
    }

    /**
     * Decodes the selected asset's MIME Base64 photo; missing or bad data is swallowed and the
     * previous image stays.
     */
    public void showImage() {
        try {
            FixedAssets myAsset = asset.getValue();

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
     * The reset button stays enabled, so a posted record can still be closed.
     */
    public void disableFields() {
        save.setDisable(true);
        post.setDisable(true);
        asset.setDisable(true);
        vendor.setDisable(true);
        purchaseDate.setDisable(true);
        buyingPrice.setDisable(true);
        acquisitionNo.setDisable(true);
    }
}
