/*
 * Edits one employee's record in a form and sends it back to the server. setUser stores the user
 * and fills the department and property lists. setEmployee then fetches the full details for the
 * employee with that user and copies them into the controls, so it needs setUser first. The save
 * button checks the required fields, collects every field and the photo at imagePath into a
 * parameter map, and posts it on a background thread. It closes the window on success or shows the
 * reply in the notification pane. A context menu on the photo swaps the picture and imagePath.
 */
package controllers;

import classes.Config;
import classes.Department;
import classes.Employee;
import classes.JsonResponses;
import classes.Property;
import classes.User;

import com.google.gson.Gson;
import com.jfoenix.controls.JFXButton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.time.LocalDate;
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
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;


public class EmployeeCardController implements Initializable {

	/**
	 * Passed to every server call here; setUser must set it before setEmployee or a save.
	 */
	private User user;

	/**
	 * Full record fetched in setEmployee. Its employee number identifies the record a save
	 * updates, so a save before setEmployee fails into the generic error message.
	 */
	private Employee employee;

	/**
	 * The photo sent on save is always read from this path. initialize points it at holder.png in
	 * the working directory, setEmployee at a copy of the stored photo, and openFile replaces it
	 * after showing a chosen file.
	 */
	String imagePath = "";

	@FXML
	private VBox root;

	@FXML
	private ComboBox<Property> property;

	@FXML
	private VBox holder;

	@FXML
	private TextField firstName;

	@FXML
	private TextField lastName;

	@FXML
	private TextField phoneNumber;

	@FXML
	private DatePicker dateOfBirth;

	@FXML
	private ComboBox<String> gender;

	@FXML
	private CheckBox entitledToLeave;

	@FXML
	private TextField middleName;

	@FXML
	private TextField payrollNumber;

	@FXML
	private TextField emailAddress;

	@FXML
	private TextField idNumber;

	@FXML
	private DatePicker employmentDate;

	@FXML
	private CheckBox disabled;

	@FXML
	private ImageView profilePhoto;

	@FXML
	private HBox disabilityDescriptionHbox;

	@FXML
	private TextArea disabilityDescription;

	@FXML
	private TextField kraPin;

	@FXML
	private TextField nssfNumber;

	@FXML
	private TextField nhifNumber;

	@FXML
	private ComboBox<Department> department;

	@FXML
	private CheckBox hod;

	@FXML
	private TextField jobTitle;

	@FXML
	private JFXButton addEmployee;

	@FXML
	private JFXButton reset;

	@FXML
	private NotificationPane notificationPane;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
		// The list loads are queued onto the FX thread, so they run after this call returns.
		Platform.runLater(() -> {
			department.setItems(new Department().getAllDepartments(getUser()));
			property.setItems(new Property().getAllProperties(getUser()));

		});
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		// Only the employee number of the argument is used. The full record is fetched again with
		// the stored user, so setUser must come first.
		employee = new Employee().getEmployeeDetails(employee.getEmployeeNumber(), getUser());
		this.employee = employee;
		
		firstName.setText(employee.getFirstName());
		middleName.setText(employee.getMidddleName());
		lastName.setText(employee.getLastName());
		payrollNumber.setText(employee.getPayrollNumber());
		
		phoneNumber.setText(employee.getPhoneNumber());
		emailAddress.setText(employee.getEmail());

		// A date that Config.stringToLocalDate cannot parse leaves the picker as it was instead of
		// failing the whole load.
		try {
			LocalDate localDate = Config.stringToLocalDate(employee.getDateOfBirth());
			dateOfBirth.setValue(localDate);

		} catch (Exception e) {

		}

		try {
			LocalDate employDate = Config.stringToLocalDate(employee.getEmploymentDate());
			employmentDate.setValue(employDate);

		} catch (Exception e) {

		}

		try {
			gender.setValue(employee.getGender());
		} catch (Exception e) {

		}

		// Concatenating with an empty string turns the id into text whatever its type.
		idNumber.setText(employee.getIdNumber() + "");
		kraPin.setText(employee.getKraPin());

		disabilityDescription.setText(employee.getDisabilityDescription());
		disabled.setSelected(employee.isDisabled());
		// The description box shows only when disabled is ticked, matching the toggle handler set
		// in initialize.
		disabilityDescriptionHbox.setVisible(disabled.isSelected());

		nssfNumber.setText(employee.getNssfNo());
		nhifNumber.setText(employee.getNhifNo());
		jobTitle.setText(employee.getJobTitle());
		hod.setSelected(employee.isHod());

		department.setValue(employee.getDepartment());

		try {
			entitledToLeave.setSelected(employee.isEntitledToLeave());
		} catch (Exception e) {

		}

		try {
			property.setValue(employee.getProperty());
		} catch (Exception e) {

		}
		// Decode the stored Base64 photo into the image view
		try {
			// The MIME decoder accepts Base64 split by line breaks. Any failure here, including a
			// missing photo, leaves the image view and imagePath as they were and only prints the
			// trace.
			java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
			byte[] imageByte = decoder.decode(employee.getPhotoBlob());
			ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
			Image image = new Image(bis);
			profilePhoto.setImage(image);
			// The stored photo is what a save sends back unless another one is chosen.
			File photo = File.createTempFile("employee", ".img");
			// The temporary copy is removed when the JVM exits.
			photo.deleteOnExit();
			java.nio.file.Files.write(photo.toPath(), imageByte);
			imagePath = photo.getPath();
			bis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The working directory, with backslashes turned to forward slashes, locates holder.png,
		// the default photo sent when no other is loaded.
		String path = System.getProperty("user.dir");
		path = path.replace("\\", "/");
		imagePath = path + "/holder.png";
		disabilityDescriptionHbox.setVisible(false);
		// Binding managed to visible makes the hidden description box take no layout space.
		disabilityDescriptionHbox.managedProperty().bind(disabilityDescriptionHbox.visibleProperty());

		// These validators only decorate empty controls. The save handler repeats the checks
		// itself and decides whether to send.
		ValidationSupport validationSupport = new ValidationSupport();
		validationSupport.registerValidator(firstName, Validator.createEmptyValidator("First name is required"));
		validationSupport.registerValidator(lastName, Validator.createEmptyValidator("Last name is required"));
		validationSupport.registerValidator(idNumber, Validator.createEmptyValidator("Id number is required"));
		validationSupport.registerValidator(phoneNumber, Validator.createEmptyValidator("Phone number is required"));
		validationSupport.registerValidator(gender, Validator.createEmptyValidator("Gender is required"));

		notificationPane.setContent(holder);
		notificationPane.showFromTopProperty();
		notificationPane.setCloseButtonVisible(true);
		notificationPane.getStyleClass().add("dark");

		// Closes the window without saving.
		reset.setOnAction((e) -> {
			Stage stage = (Stage) reset.getScene().getWindow();
			stage.close();
		});

		ObservableList<String> genderOptions = FXCollections.observableArrayList();
		genderOptions.add("Male");
		genderOptions.add("Female");
		gender.setItems(genderOptions);
		// Preselects Male. setEmployee replaces it with the stored gender.
		gender.getSelectionModel().select(0);

		addEmployee.setOnAction((e) -> {
			String fName = "";
			String lName = "";
			String mName = "";
			String tidNumber = "";
			String tphoneNumber = "";
			String tPayrollN = "";
			String email = "";
			String dob = "";
			String tEmploymentDate = "";
			String tGender = "";
			// Fields start empty. Each read below fills one, and for required ones it sets error
			// and appends a line to message, so every problem is reported at once.
			boolean tDisabled = disabled.isSelected();
			boolean tEntitledToLeave = entitledToLeave.isSelected();
			String tdisabilityDescription = "";
			String tKra = "";
			String tNssf = "";
			String tNhif = "";
			int tDepartment = 0;
			String tJobTitle = "";
			boolean tHod = hod.isSelected();
			String tProperty = "";

			boolean error = false;
			String message = "";

			try {
				fName = firstName.getText().trim();
				if (fName.equals("")) {
					throw new Exception();
				}
			} catch (Exception y) {
				error = true;
				message = "Please input the employee first name. ";
			}

			try {
				lName = lastName.getText().trim();
				if (lName.equals("")) {
					throw new Exception();
				}
			} catch (Exception y) {
				error = true;
				// A newline goes before each message except the first. For example, missing first
				// and last names give two lines.
				message += (message.length() == 0) ? "" : "\n";
				message += "Please input the employee last name. ";
			}

			// Empty text reaches the outer catch. Non-numeric or out-of-int-range text, such as
			// 12a or 3000000000, is caught inside. Either case adds the message once.
			try {
				tidNumber = idNumber.getText().trim();
				if (tidNumber.equals("")) {
					throw new Exception();
				} else {
					try {
						Integer.parseInt(tidNumber);
					} catch (Exception y) {
						error = true;
						message += (message.length() == 0) ? "" : "\n";
						message += "Please input a valid id number. ";
					}
				}
			} catch (Exception y) {
				error = true;
				message += (message.length() == 0) ? "" : "\n";
				message += "Please input a valid id number. ";
			}

			try {
				tphoneNumber = phoneNumber.getText().trim();
				if (tphoneNumber.equals("")) {
					throw new Exception();
				} else {
					// Accepts 10 to 13 characters after trimming: 0712345678 passes at 10, and a
					// nine-character number fails.
					if (tphoneNumber.length() < 10 || tphoneNumber.length() > 13) {
						throw new Exception();
					}
				}

			} catch (Exception y) {
				error = true;
				message += (message.length() == 0) ? "" : "\n";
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
				tdisabilityDescription = disabilityDescription.getText().trim();
			} catch (Exception t) {
				tdisabilityDescription = "";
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

			// With no department selected, getValue is null and the exception sends department 0.
			try {
				tDepartment = department.getValue().getCode();
			} catch (Exception t) {
				tDepartment = 0;
			}

			try {
				tGender = gender.getValue().trim();
				if (tGender.equals("")) {
					throw new Exception();
				}
			} catch (Exception y) {
				error = true;
				message += (message.length() == 0) ? "" : "\n";
				message += "Please select the employee gender. ";
			}

			// An empty picker returns null and calling equals on it throws, so the inner catch
			// sends 0000-00-00. Any other failure gives the same value.
			try {
				try {
					LocalDate ldate = dateOfBirth.getValue();
					if (!ldate.equals(null)) {
						dob = Config.localDateToString(ldate);
					}

				} catch (NullPointerException r) {
					dob = "0000-00-00";
				}

			} catch (Exception t) {
				dob = "0000-00-00";
			}

			try {

				// Any exception from reading or converting the employment date sends 0000-00-00.
				try {
					LocalDate ldate = employmentDate.getValue();
					tEmploymentDate = Config.localDateToString(ldate);
				} catch (NullPointerException r) {
					tEmploymentDate = "0000-00-00";
				}

			} catch (Exception t) {
				tEmploymentDate = "0000-00-00";
			}

			try {
				// Without a property selection, the code sent is the string 0.
				tProperty = property.getValue().getPropertyCode();
			} catch (Exception y) {
				tProperty = "0";
			}

			// Nothing is sent while any required check failed; the collected lines are shown
			// instead.
			if (error) {
				notificationPane.setGraphic(Config.getTimesIcon());
				notificationPane.setText(message);
				notificationPane.show();
			} else {

				try {

					notificationPane.setText("Please wait while we add the employee.........");
					notificationPane.setGraphic(new ProgressIndicator());
					notificationPane.show();
					// The photo is read from imagePath at this moment. It is whichever of
					// holder.png, the stored copy or a chosen file was set last, and it is sent as
					// a UTF-8 Base64 string.
					ByteArrayOutputStream ba = Config.convertFileToJson(imagePath);
					String photoJson = StringUtils.newStringUtf8(Base64.encodeBase64(ba.toByteArray()));

					// The LinkedHashMap keeps parameters in insertion order. hod and
					// entitledToLeave go as 1 or 0, while disabled goes as a boolean.
					Map<String, Object> params = new LinkedHashMap<>();
					params.put("employeeNumber", employee.getEmployeeNumber());
					params.put("fName", fName);
					params.put("lName", lName);
					params.put("mName", mName);
					params.put("idNumber", tidNumber);
					params.put("phoneNumber", tphoneNumber);
					params.put("payrollNumber", tPayrollN);
					params.put("email", email);
					params.put("dob", dob);
					params.put("gender", tGender);
					params.put("disabled", tDisabled);
					params.put("disabilityDescription", tdisabilityDescription);
					params.put("kra", tKra);
					params.put("nssf", tNssf);
					params.put("nhif", tNhif);
					params.put("department", tDepartment);
					params.put("jobTitle", tJobTitle);
					params.put("hod", (tHod) ? 1 : 0);
					params.put("photo", photoJson);
					params.put("employmentDate", tEmploymentDate);
					params.put("entitledToLeave", (tEntitledToLeave) ? 1 : 0);
					params.put("property", tProperty);

					// The request runs off the FX thread so the progress notice stays responsive.
					// Every UI change from the reply is posted back with Platform.runLater.
					new Thread(() -> {
						try {
							String response = Config.loadDataFromPhp("masterupdate?type=employee", params, getUser());

							Gson g = new Gson();
							JsonResponses jr = g.fromJson(response, JsonResponses.class);
							boolean status = jr.isStatus();
							Platform.runLater(() -> {
								// A true status closes the window. Otherwise the server's message
								// is shown and the form stays open for another try.
								if (status) {
									Stage stage = (Stage) addEmployee.getScene().getWindow();
									stage.close();
								} else {
									notificationPane.setText(jr.getMessage());
									notificationPane.setGraphic(Config.getTimesIcon());
									notificationPane.show();
								}
							});
						} catch (Exception y) {
							// Failures in the request or in reading its reply show a generic
							// notice.
							Platform.runLater(() -> {
								notificationPane.setText(
										"We encountered an error while trying to add the employee. Please try again later");
								notificationPane.setGraphic(Config.getBanIcon());
								notificationPane.show();
							});
							y.printStackTrace();
						}
					}).start();

				} catch (Exception y) {
					// Failures while preparing the request, such as reading the photo, end here with
					// a generic message.
					notificationPane
							.setText("We encountered an error while trying to add the employee. Please try again later");
					notificationPane.setGraphic(Config.getBanIcon());
					notificationPane.show();
					y.printStackTrace();
				}
			}

		});

		// Keeps the description box in step with the checkbox. The text stays in the area and is
		// still sent when hidden.
		disabled.setOnAction((e) -> {
			if (disabled.isSelected()) {
				disabilityDescriptionHbox.setVisible(true);
			} else {
				disabilityDescriptionHbox.setVisible(false);

			}
		});

		// Defaults the employment date to today. setEmployee overwrites it only if the stored date
		// parses.
		employmentDate.setValue(Config.getCurrentLocaldate());

		final ContextMenu imageOptions = new ContextMenu();

		MenuItem upload = new MenuItem("Upload");
		upload.setOnAction((e) -> {
			FileChooser chooser = new FileChooser();
			chooser.setTitle("Select Item Picture");
			// Set extension filter
			chooser.getExtensionFilters().addAll(
					new ExtensionFilter("All Images", "*.jpg", "*.png"),
					new ExtensionFilter("JPG", "*.jpg"),
					new ExtensionFilter("PNG", "*.png"));

			// Show open file dialog
			File file = chooser.showOpenDialog(new Stage());
			// A cancelled dialog returns null and leaves the photo unchanged.
			if (file != null) {
				openFile(file);
			}
		});

		// From here on, the name reset means this menu item; inside initialize it hides the button
		// field of the same name.
		MenuItem reset = new MenuItem("Reset to Default");
		// The lambda needs an effectively final copy because path was reassigned above.
		String myPath = path;
		reset.setOnAction((e) -> {
			String fileLocation = myPath + "/holder.png";
			File imgFile = new File(fileLocation);
			openFile(imgFile);
		});

		imageOptions.getItems().addAll(upload, reset);
		// Right-clicking the photo opens the menu at the pointer position.
		profilePhoto.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
			@Override
			public void handle(final ContextMenuEvent event) {
				imageOptions.show(profilePhoto, event.getScreenX(), event.getScreenY());
			}
		});

	}

	/**
	 * Shows the file and makes it the photo a save sends. imagePath changes only after the image
	 * is set, so if building the image throws, the previous path is kept.
	 */
	private void openFile(File file) {

		try {
			Image image = new Image(file.toURI().toString());
			profilePhoto.setImage(image);
			imagePath = file.getPath();
		} catch (Exception e) {

		}
	}

}
