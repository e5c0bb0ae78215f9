/*
 * Edits and posts a single asset disposal in a JavaFX form. setUser must run first, since it fills
 * the asset and customer lists and every server call passes the stored user. setAssetDisposal then
 * loads an existing record into the fields and locks them once it is posted. save collects and
 * checks the fields, draws a new disposal number from a number series when the label is empty, and
 * sends everything to the create endpoint. post runs save first and, only when it succeeds, sends
 * the disposal number to the post endpoint, while showImage refreshes the book value and photo
 * whenever the asset changes.
 */
package controllers;

import classes.AssetDisposal;
import classes.Config;
import classes.Customer;
import classes.FixedAssets;
import classes.JsonResponses;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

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

/**
 * FXML Controller class
 *
 */
public class assetDisposalController implements Initializable {

    /**
     * Set by setUser; passed to the asset, customer and number-series lookups and to every server
     * request.
     */
    private User user;

    /**
     * Holds the record last passed to setAssetDisposal; save and post read the on-screen field
     * values, not this object.
     */
    private AssetDisposal assetDisposal;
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
    private JFXButton reset;
    @FXML
    private ComboBox<FixedAssets> asset;
    @FXML
    private ComboBox<Customer> customer;
    @FXML
    private DatePicker disposalDate;
    @FXML
    private TextField sellingPrice;
    @FXML
    private Label disposalNo;
    @FXML
    private JFXButton post;
    @FXML
    private Label bookValue;
    @FXML
    private NotificationPane notificationPane;

    public User getUser() {
        return user;
    }

    /**
     * Must run before the form is used, because the combo boxes stay empty until this call loads
     * them.
     */
    public void setUser(User user) {
        this.user = user;

        asset.setItems(new FixedAssets().getAllAssets(getUser()));
        customer.setItems(new Customer().getAllCustomers(getUser()));
    }

    public AssetDisposal getAssetDisposal() {
        return assetDisposal;
    }

    public void setAssetDisposal(AssetDisposal assetDisposal) {
        this.assetDisposal = assetDisposal;

        // Fields are filled in order, and an exception at any step, such as a date string Config
        // cannot convert, silently stops the rest, so later fields and the posted lock keep their
        // earlier state.
        try {
            disposalNo.setText(assetDisposal.getDisposalNo());
            asset.setValue(assetDisposal.getAsset());
            customer.setValue(assetDisposal.getCustomer());
            disposalDate.setValue(Config.stringToLocalDate(assetDisposal.getDisposalDate()));
            sellingPrice.setText(Config.doubleToString(assetDisposal.getSellingPrice()));

            // A posted disposal becomes read-only, and its price is shown again through
            // Config.formatNumber in place of the plain doubleToString text set above.
            if (assetDisposal.isPosted()) {
                disableFields();
                sellingPrice.setText(Config.formatNumber(assetDisposal.getSellingPrice()));
            }

            showImage();

        } catch (Exception e) {
        }

    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {

        // Config hands back the pane to use, so the injected field is replaced with the returned
        // object.
        notificationPane = new Config().setUpNotificationPane(notificationPane, holdervbox);
        // As with the pane, the field is replaced by the text field Config returns after setting
        // it up for decimal input.
        sellingPrice = new Config().setDoubleTextField(sellingPrice);

        // New disposals default to today; setAssetDisposal overwrites this for an existing record.
        disposalDate.setValue(Config.getCurrentLocaldate());


        asset.setOnAction(e -> {

            showImage();
        });

        /**
         * VALIDATE FIELDS
         */
        ValidationSupport vs = new ValidationSupport();
        // These validators only decorate the controls; save repeats every check itself and never
        // consults vs.
        vs.registerValidator(asset, Validator.createEmptyValidator("Please select the asset"));
        vs.registerValidator(customer, Validator.createEmptyValidator("Please select the customer"));
        vs.registerValidator(disposalDate, Validator.createEmptyValidator("Please select the disposal date"));
        vs.registerValidator(sellingPrice, Validator.createEmptyValidator("Selling Price is required"));

        // Reset button
        reset.setOnAction(e -> {

            // The reset button closes the window without saving anything.
            Stage stage = (Stage) reset.getScene().getWindow();
            stage.close();

        });
        save.setOnAction(r -> {

            save();

        });
        post.setOnAction(e -> {

            // A successful save is required first, so unsaved edits are stored and a new disposal
            // receives its number before it is posted.
            if (save()) {

                try {

                    // After a successful save the label holds the number, including one newly
                    // drawn by save.
                    String tDisposalNo = disposalNo.getText().trim();

                    Map<String, Object> params = new LinkedHashMap<>();
                    params.put("disposalNo", tDisposalNo);

                    // now call the API
                    String response = Config.loadDataFromPhp("masterpost?type=assetdisposal", params, getUser());

                    System.out.println(response);
                    JsonResponses jr = new Gson().fromJson(response, JsonResponses.class
                    );

                    if (jr.isStatus()) {

                        // Success is reported on GeneralListController's shared pane because this
                        // window closes straight afterwards.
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

                    // Covers a failed request, a null response and JSON that Gson cannot read.
                    notificationPane.setText("We encountered an error while processing your request");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }
            }
        });

    }

    /**
     * Returns true only when the create request reports success; every validation or request
     * failure shows a message on the notification pane and returns false.
     */
    public boolean save() {

        String tDisposalNo = "";
        String tAssetNo = "";
        String tCustomerNo = "";
        String tDisposalDate = "";
        double mSellingPrice = 0.0d;
        boolean error = false;
        String message = "";
        boolean newDisposal = false;

        // Numbers come from series 29 for this user; a drawn number is only marked as used after
        // the server accepts the record.
        NumberSeries ns = new NumberSeries(29, getUser());

        try {

            // get the disposal number
            tDisposalNo = disposalNo.getText().trim();

            // An empty label means a new disposal, and throwing here sends control to the catch,
            // which also handles a null label text.
            if (tDisposalNo.length() < 1) {
                throw new Exception();
            }

        } catch (Exception y) {

            newDisposal = true;

            // The drawn number is used for this request but stays off the label until the save
            // succeeds.
            tDisposalNo = ns.getNextNumber();
        }

        try {

            // With nothing selected getValue returns null, and the resulting NullPointerException
            // becomes the first error message.
            tAssetNo = asset.getValue().getAssetNo();

        } catch (Exception t) {

            error = true;
            message = "Please select the asset";
        }

        try {

            tCustomerNo = customer.getValue().getCustomerNumber();

        } catch (Exception t) {

            error = true;
            // Messages build up with a newline only before the second and later ones; for example,
            // a missing customer plus a price of "abc" gives two lines.
            message += (message.length() > 0 ? "\n" : "") + "Please select the customer buying the asset";
        }

        try {

            tDisposalDate = Config.localDateToString(disposalDate.getValue());

        } catch (Exception t) {

            error = true;
            message += (message.length() > 0 ? "\n" : "") + "Please select the disposal date of the asset";
        }

        try {

            // Any text that parseDouble rejects, including an empty field, fails here.
            mSellingPrice = Double.parseDouble(sellingPrice.getText().trim());

        } catch (Exception t) {

            error = true;
            message += (message.length() > 0 ? "\n" : "") + "Please enter a valid selling price";
        }

        if (!error) {

            try {

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("disposalNo", tDisposalNo);
                params.put("assetNo", tAssetNo);
                params.put("customerNo", tCustomerNo);
                params.put("disposalDate", tDisposalDate);
                params.put("sellingPrice", mSellingPrice);

                // now call the API
                String response = Config.loadDataFromPhp("mastercreate?type=assetdisposal", params, getUser());

                JsonResponses jr = new Gson().fromJson(response, JsonResponses.class
                );

                notificationPane.setText(jr.getMessage());
                notificationPane.setGraphic(jr.getIconFromStatus());
                notificationPane.show();

                // Only a successful save of a new disposal writes the number to the label and
                // marks it used; after a failure the series is untouched, so the same number is
                // drawn again next time.
                if (jr.isStatus() && newDisposal) {

                    disposalNo.setText(tDisposalNo);
                    ns.updateLastUsed(tDisposalNo);
                }

                return jr.isStatus();

            } catch (Exception y) {

                notificationPane.setText("We experienced an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
            }

        } else {

            notificationPane.setText(message);
            notificationPane.setGraphic(Config.getTimesIcon());
            notificationPane.show();

            return false;
        }

        // Reached only when the request or its parsing threw.
        return false;
    }

    /**
     * Works on the selected asset; with no selection or an undecodable photo the exception is
     * swallowed, and the book value may already be updated while the old image stays.
     */
    public void showImage() {

        try {

            FixedAssets myAsset = asset.getValue();

            bookValue.setText(myAsset.getBookValueString());

            // The MIME decoder ignores characters outside the Base64 alphabet, such as line breaks
            // in the returned text.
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
     * Called for posted disposals; nothing in this controller enables these controls again.
     */
    public void disableFields() {

        save.setDisable(true);
        post.setDisable(true);
        asset.setDisable(true);
        customer.setDisable(true);
        disposalDate.setDisable(true);
        sellingPrice.setDisable(true);
        disposalNo.setDisable(true);

    }

}
