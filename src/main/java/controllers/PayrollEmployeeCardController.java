package controllers;

import classes.Config;
import classes.Department;
import classes.Employee;
import classes.JsonResponses;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;


/**
 * Form controller for one employee's payroll card. setUser loads the department choices, and
 * setEmployee fetches the full record and fills the fields. The save button checks the form and
 * sends it to the server on a background thread, closing the window when the reply reports
 * success.
 */
public class PayrollEmployeeCardController implements Initializable {

    /**
     * Session user passed to every server call made here; it stays null until setUser runs.
     */
    private User user;
    /**
     * Record fetched by setEmployee. The save handler reads its employee number, gender, ID
     * number, date of birth and disability fields with no null check, so setEmployee must run
     * before the save button is used.
     */
    private Employee employee;
    /**
     * File whose bytes are sent as the photo on save. initialize points it at holder.png,
     * setEmployee at a copy of the stored photo, and openFile at a chosen file.
     */
    String imagePath = "";
    @FXML
    private AnchorPane root;
    @FXML
    private AnchorPane holder;
    @FXML
    private TextField firstName;
    @FXML
    private TextField middleName;
    @FXML
    private ComboBox<String> paymentMethod;
    @FXML
    private TextField lastName;
    @FXML
    private ImageView profilePhoto;
    @FXML
    private TextField payrollNumber;
    @FXML
    private TextField phoneNumber;
    @FXML
    private TextField emailAddress;
    @FXML
    private JFXButton editEmployee;
    @FXML
    private JFXButton reset;
    @FXML
    private TextField kraPin;
    @FXML
    private TextField nssfNumber;
    @FXML
    private TextField nhifNumber;
    @FXML
    private TextField jobTitle;
    @FXML
    private CheckBox hod;
    @FXML
    private ComboBox<Department> department;
    @FXML
    private TextField bank;
    @FXML
    private TextField bankBranch;
    @FXML
    private TextField bankAccountNo;
    @FXML
    private TextField basicSalary;
    @FXML
    private CheckBox paysPaye;
    @FXML
    private CheckBox paysNHIF;
    @FXML
    private CheckBox paysNSSF;
    @FXML
    private CheckBox suspendPay;

    @FXML
    private NotificationPane notificationPane;

    @FXML
    private JFXButton earnings;

    @FXML
    private JFXButton deductions;
    @FXML
    private JFXButton sendPayslip;
    @FXML
    private JFXButton payslip;
    @FXML
    private JFXButton p9;

    public User getUser() {
        return user;
    }

    /**
     * Besides storing the user, this loads the department list from the server. setEmployee passes
     * getUser() to its lookup, so this must be called first.
     */
    public void setUser(User user) {
        this.user = user;
        department.setItems(new Department().getAllDepartments(getUser()));
    }

    public Employee getEmployee() {
        return employee;
    }

    /**
     * Only the argument's employee number is used: the record is fetched again with
     * getEmployeeDetails and replaces the argument, so the form and the later save both start from
     * the server copy.
     */
    public void setEmployee(Employee employee) {
        employee = new Employee().getEmployeeDetails(employee.getEmployeeNumber(), getUser());
        this.employee = employee;
        firstName.setText(employee.getFirstName());
        middleName.setText(employee.getMidddleName());
        lastName.setText(employee.getLastName());
        payrollNumber.setText(employee.getPayrollNumber());
        phoneNumber.setText(employee.getPhoneNumber());
        emailAddress.setText(employee.getEmail());
        String date = employee.getDateOfBirth();
        try {
            Config.stringToLocalDate(date);
        } catch (Exception ex) {

        }

        kraPin.setText(employee.getKraPin());
        nssfNumber.setText(employee.getNssfNo());
        nhifNumber.setText(employee.getNhifNo());

        jobTitle.setText(employee.getJobTitle());
        hod.setSelected(employee.isHod());

        department.setValue(employee.getDepartment());
        bank.setText(employee.getBank());
        bankBranch.setText(employee.getBankBranch());
        bankAccountNo.setText(employee.getBankAccountNumber());

        // Appending "" turns the double into text, e.g. 25000.0 becomes "25000.0", which the save
        // handler later parses back with Double.parseDouble.
        basicSalary.setText(employee.getBasicSalary() + "");
        // If setting the method throws, the box keeps its previous value, which on a fresh form is
        // Cash from initialize.
        try {
            paymentMethod.setValue(employee.getPaymentMethod());
        } catch (Exception y) {
        }
        paysPaye.setSelected(employee.isPaysPAYE());
        paysNHIF.setSelected(employee.isPaysNHIF());
        paysNSSF.setSelected(employee.isPaysNSSF());
        suspendPay.setSelected(employee.isSuspendPay());

        // The photo blob is Base64 text, and the MIME decoder skips line breaks inside it. Any
        // failure, such as a null or undecodable blob, is printed and leaves imagePath pointing at
        // holder.png from initialize.
        try {
            java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
            byte[] imageByte = decoder.decode(employee.getPhotoBlob());
            ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
            Image image = new Image(bis);
            profilePhoto.setImage(image);
            // The stored photo is what a save sends back unless another one is chosen.
            File photo = File.createTempFile("employee", ".img");
            // The temporary copy is removed when the JVM exits, so it lasts only as long as the
            // application.
            photo.deleteOnExit();
            java.nio.file.Files.write(photo.toPath(), imageByte);
            imagePath = photo.getPath();
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs after the FXML fields are injected and before setUser or setEmployee. It sets the
     * default photo path, the validators, the payment choices, the number filter, the notification
     * pane and all button and menu handlers.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Backslashes become forward slashes so the default path is built the same way on every
        // platform, e.g. C:\app becomes C:/app/holder.png.
        String path = System.getProperty("user.dir");
        path = path.replace("\\", "/");
        imagePath = path + "/holder.png";
        //validations
        ValidationSupport validationSupport = new ValidationSupport();
        validationSupport.registerValidator(firstName,
                Validator.createEmptyValidator("First name is required"));
        validationSupport.registerValidator(lastName,
                Validator.createEmptyValidator("Last name is required"));
        // Only Cash and Bank are offered, and Cash is preselected so the box starts with a value.
        ObservableList<String> paymentMethods = FXCollections.observableArrayList();
        paymentMethods.add("Cash");
        paymentMethods.add("Bank");
        paymentMethod.setItems(paymentMethods);
        paymentMethod.setValue("Cash");
        validationSupport.registerValidator(phoneNumber,
                Validator.createEmptyValidator("Phone number is required"));

        // The field returned by Config.setDoubleTextField is kept in basicSalary, so every later
        // read of the salary goes through it.
        basicSalary = new Config().setDoubleTextField(basicSalary);
        // holder becomes the notification pane's content, so progress and error messages appear
        // over the form itself.
        notificationPane.setContent(holder);
        notificationPane.showFromTopProperty();
        notificationPane.setCloseButtonVisible(true);
        notificationPane.getStyleClass().add("dark");
        // Reset closes the window without saving; it does not clear any field.
        reset.setOnAction((event) -> {
            Stage stage = (Stage) reset.getScene().getWindow();
            stage.close();
        });

        // Gathers every field and collects all validation messages in one pass, so the user sees
        // every problem at once. Nothing is sent unless all checks pass.
        editEmployee.setOnAction(event -> {
            Employee myEmployee = getEmployee();//just to get some values not to be provided
            String fName = "", tPaymentMethod = "", lName = "", mName = "", tidNumber = myEmployee.getIdNumber() + "", tphoneNumber = "", tPayrollN = "", email = "",
                    dob = myEmployee.getDateOfBirth(), tdisabilityDescription = myEmployee.getDisabilityDescription(), tKra = "", tNssf = "", tNhif = "",
                    tJobTitle = "", message = "", tBank = "", tBankBranch = "", tBankAccount = "";
            boolean error = false, tDisabled = myEmployee.isDisabled(),
                    tHod = hod.isSelected();
            int tDepartment = 0;
            double mBasicSalary = 0;
            // Checkbox flags are sent as 1 or 0, while hod and disabled are sent as booleans.
            int tPaysPaye = paysPaye.isSelected() ? 1 : 0;
            int tPaysNHIF = paysNHIF.isSelected() ? 1 : 0;
            int tPaysNSSF = paysNSSF.isSelected() ? 1 : 0;
            int tSuspendPay = suspendPay.isSelected() ? 1 : 0;

            // Optional text fields: if reading one throws, its empty-string default stays.
            try {
                tBank = bank.getText().trim();
            } catch (Exception ex) {
            }
            try {
                tBankBranch = bankBranch.getText().trim();
            } catch (Exception ex) {
            }
            try {
                tBankAccount = bankAccountNo.getText().trim();
            } catch (Exception ex) {
            }

            // An empty salary counts as 0. Text that does not parse, e.g. "12,000", adds a message
            // and blocks the save.
            try {
                String bPay = basicSalary.getText().trim();
                if (bPay.length() > 0) {
                    mBasicSalary = Double.parseDouble(bPay);
                } else {
                    mBasicSalary = 0;
                }

            } catch (Exception y) {
                error = true;
                // A newline is added only before the second and later messages. With a bad salary
                // and a blank first name, the text is two lines with no leading break.
                message += (message.length() == 0 ? "" : "\n");
                message += "Please enter a valid value for basic pay ";
            }

            try {
                fName = firstName.getText().trim();

                // The text is trimmed first, so a name of only spaces counts as blank.
                if (fName.equals("")) {
                    throw new Exception();
                }

            } catch (Exception y) {
                error = true;
                message += (message.length() == 0 ? "" : "\n");
                message += "Please input the employee first name. ";
            }

            try {
                lName = lastName.getText().trim();

                if (lName.equals("")) {
                    throw new Exception();
                }

            } catch (Exception y) {
                error = true;
                message += (message.length() == 0 ? "" : "\n");
                message += "Please input the employee last name. ";
            }

            try {
                tphoneNumber = phoneNumber.getText().trim();

                if (tphoneNumber.equals("")) {
                    throw new Exception();
                }

                // The trimmed length must be 10 to 13 characters: 0712345678 (10) passes and
                // 071234567 (9) fails. The characters themselves are not checked.
                if (tphoneNumber.length() < 10 || tphoneNumber.length() > 13) {
                    throw new Exception();
                }

            } catch (Exception y) {
                error = true;
                message += (message.length() == 0 ? "" : "\n");
                message += "Please input a valid phone number. ";
            }

            try {
                mName = middleName.getText().trim();
            } catch (Exception t) {
                mName = "";
            }

            try {
                tPayrollN = payrollNumber.getText().trim();
            } catch (Exception t) {
                tPayrollN = "";
            }

            try {
                email = emailAddress.getText().trim();
            } catch (Exception t) {
                email = "";
            }

            try {
                tKra = kraPin.getText().trim();
            } catch (Exception t) {
                tKra = "";
            }

            try {
                tNhif = nhifNumber.getText().trim();
            } catch (Exception t) {
                tNhif = "";
            }

            try {
                tNssf = nssfNumber.getText().trim();
            } catch (Exception t) {
                tNssf = "";
            }

            try {
                tJobTitle = jobTitle.getText().trim();
            } catch (Exception t) {
                tJobTitle = "";
            }

            // With no department chosen, getValue is null, the call throws, and 0 is sent instead.
            try {
                tDepartment = department.getValue().getCode();
            } catch (Exception t) {
                tDepartment = 0;
            }

            try {
                tPaymentMethod = paymentMethod.getValue();
            } catch (Exception p) {
                tPaymentMethod = "Cash";
            }

            // On any failed check the joined messages are shown and the handler ends without
            // contacting the server.
            if (error) {
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.setText(message);
                notificationPane.show();
            } else {
                try {
                    notificationPane.setText("Please wait while we add the employee.........");
                    notificationPane.setGraphic(new ProgressIndicator());
                    notificationPane.show();
                    //get image json
                    ByteArrayOutputStream ba = Config.convertFileToJson(imagePath);

                    // The file bytes are Base64-encoded with commons-codec and turned into UTF-8
                    // text for the photo parameter.
                    final String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));

                    // LinkedHashMap keeps the parameters in the order they are put.
                    Map<String, Object> params = new LinkedHashMap<>();
                    // employeeNumber and gender come from the record set by setEmployee, not from
                    // the form, so the save updates that same employee.
                    params.put("employeeNumber", employee.getEmployeeNumber());
                    params.put("fName", fName);
                    params.put("lName", lName);
                    params.put("mName", mName);
                    params.put("idNumber", tidNumber);
                    params.put("phoneNumber", tphoneNumber);
                    params.put("payrollNumber", tPayrollN);
                    params.put("email", email);
                    params.put("dob", dob);
                    params.put("disabled", tDisabled);
                    params.put("disabilityDescription", tdisabilityDescription);
                    params.put("kra", tKra);
                    params.put("nssf", tNssf);
                    params.put("nhif", tNhif);
                    params.put("department", tDepartment);
                    params.put("jobTitle", tJobTitle);
                    params.put("hod", tHod);
                    params.put("photo", photoJson);
                    params.put("bank", tBank);
                    params.put("bankBranch", tBankBranch);
                    params.put("bankAccount", tBankAccount);
                    params.put("basicSalary", mBasicSalary);
                    params.put("paysPAYE", tPaysPaye);
                    params.put("paysNHIF", tPaysNHIF);
                    params.put("paysNSSF", tPaysNSSF);
                    params.put("suspendPay", tSuspendPay);
                    params.put("gender", employee.getGender());
                    params.put("paymentMethod", tPaymentMethod);

                    // The request runs off the JavaFX thread so the window stays responsive. Every
                    // control change after it goes back through Platform.runLater.
                    new Thread(() -> {
                        try {
                            // The reply's status decides whether the window closes or the server's
                            // message is shown. An empty reply makes Gson return null, and the
                            // resulting exception lands in the catch below.
                            String response = Config.loadDataFromPhp("mastercreate?type=payrollemployees", params, getUser());
                            Gson g = new Gson();
                            JsonResponses jr = g.fromJson(response, JsonResponses.class);
                            boolean status = jr.isStatus();
                            Platform.runLater(() -> {
                                if (status) {

                                    // On success the card simply closes, with no message shown.
                                    Stage stage = (Stage) editEmployee.getScene().getWindow();
                                    stage.close();
                                } else {
                                    notificationPane.setText(jr.getMessage());
                                    notificationPane.setGraphic(Config.getTimesIcon());
                                    notificationPane.show();
                                }
                            });
                        } catch (Exception y) {
                            // Network or parse failures show a generic message on the UI thread;
                            // the stack trace is printed from the worker thread.
                            Platform.runLater(() -> {
                                notificationPane.setText("We encountered an error while trying to update the employee. Please try again later");
                                notificationPane.setGraphic(Config.getBanIcon());
                                notificationPane.show();
                            });
                            y.printStackTrace();
                        }
                    }).start();

                } catch (Exception y) {
                    // Reached if building the request fails before the thread starts, e.g. when
                    // the photo file cannot be read.
                    notificationPane.setText("We encountered an error while trying to update the employee. Please try again later");
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                    y.printStackTrace();
                }
            }
        });

        // Right-clicking the photo opens a menu to pick an image or go back to holder.png. Both
        // items go through openFile, which also sets imagePath for the next save.
        ContextMenu imageOptions = new ContextMenu();
        MenuItem upload = new MenuItem("Upload");
        upload.setOnAction(event -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("Select Item Picture");
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All Images",
                            "*.jpg", "*.png"),
                    new FileChooser.ExtensionFilter("JPG", "*.jpg"),
                    new FileChooser.ExtensionFilter("PNG", "*.png")
            );
            // A null file means the dialog was cancelled, so the photo and imagePath stay
            // unchanged.
            File file = chooser.showOpenDialog(new Stage());
            if (file != null) {
                openFile(file);
            }
        });
        MenuItem reset = new MenuItem("Reset to Default");
        // path was reassigned above, so it is copied into a local that the lambda can capture.
        String myPath = path;
        reset.setOnAction((e) -> {

            String fileLocation = myPath + "/holder.png";
            File imgFile = new File(fileLocation);
            openFile(imgFile);

        });
        imageOptions.getItems().addAll(upload, reset);

        profilePhoto.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
            @Override
            public void handle(ContextMenuEvent event) {
                imageOptions.show(profilePhoto, event.getScreenX(), event.getScreenY());
            }
        });
    }

    /**
     * Shows the image and records its path as the photo the next save will send. If building or
     * setting the image throws, the exception is swallowed; imagePath is only assigned after
     * setImage.
     */
    private void openFile(File file) {
        try {//insert image
            Image image = new Image(file.toURI().toString());
            profilePhoto.setImage(image);
            imagePath = file.getPath();
        } catch (Exception e) {

        }
    }

}
