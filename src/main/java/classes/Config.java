/*
 * Holds the program's shared settings and helpers. When the class loads, settings.properties is
 * read once into a Properties object and the company fields are taken from it, while setting
 * consults that object and the system properties on every call, so the server address is looked up
 * for each request. loadDataFromPhp posts URL-encoded form fields and returns the reply text, and
 * the fetch and delete helpers here parse that text with Gson. The form routers load an FXML view
 * onto a stage the caller provides, hand the controller the user and, when editing, the row parsed
 * from JSON, then show the stage. The number, date, icon and text-field helpers keep display and
 * input formats the same across screens.
 */
package classes;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import controllers.AccountSelectionController;
import controllers.AddExpressSale;
import controllers.AddItemBrand;
import controllers.AddShopLocation;
import controllers.AddStockTransfer;
import controllers.AddTaxGroup;
import controllers.AddUnitOfMeasure;
import controllers.ReportController;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;
import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.controlsfx.control.NotificationPane;

/**
 * Program-wide settings and helpers: the company fields and the server address come from
 * settings.properties in the working directory (a system property of the same name overrides a
 * value), every server call goes through loadDataFromPhp, and the list screens route their types
 * to forms here.
 */
public class Config {

    /**
     * Static fields initialize in source order, so this must stay above saccoName and the others:
     * setting reads it, and a null here would throw while the class loads.
     */
    private static final Properties settings = loadSettings();

    /**
     * Read once when the class loads, so a later change to the file or to the system property does
     * not reach these fields; a missing key gives the empty string.
     */
    public static String saccoName = setting("saccoName", "");
    public static String shortName = setting("shortName", "");
    public static String companyAddress = setting("companyAddress", "");
    /**
     * A red 2px border is set on an invalid input; resetErrorStyle undoes it by setting the width
     * to zero and the colour to null.
     */
    public static String errorStyle = "-fx-border-width:2px; -fx-border-color:#b71c1c;";

    public Config() {
    }

    /**
     * A missing or unreadable file is reported on stderr and leaves an empty Properties, so every
     * setting falls back to a system property or the caller's default and the program still
     * starts.
     */
    private static Properties loadSettings() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("user.dir") + "/settings.properties")) {
            p.load(in);
        } catch (Exception e) {
            System.err.println("settings.properties not read: " + e.getMessage());
        }
        return p;
    }

    /**
     * A system property of the same name wins over the settings file.
     */
    public static String setting(String name, String fallback) {
        // Read on each call rather than cached, so a system property set at run time changes later
        // calls, such as the server address used by each request.
        return System.getProperty(name, settings.getProperty(name, fallback));
    }

    /**
     * Posts params as form fields to server + endpoint (e.g. "masterfetch?type=customer") and
     * returns the reply text, or null when the server cannot be reached. The acting user's name
     * goes along as actingUser when there is one.
     */
    public static String loadDataFromPhp(String endpoint, Map<String, Object> params, User user) {
        try {
            StringBuilder body = new StringBuilder();
            // Fields go out in the map's iteration order, and the callers shown use LinkedHashMap
            // so their put order is kept. A null value is sent as an empty field rather than
            // dropped.
            if (params != null) {
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    appendField(body, e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            }
            // actingUser is added last and only for a non-blank name; a params entry with the same
            // key is not removed, so both would be sent.
            if (user != null && user.getUserName() != null && !user.getUserName().trim().isEmpty()) {
                appendField(body, "actingUser", user.getUserName());
            }
            // This is plain concatenation, so the server setting must end with a slash, because an
            // endpoint such as "masterfetch?type=banks" carries none. Each call opens its own
            // connection and blocks the calling thread until the reply is read.
            HttpURLConnection con = (HttpURLConnection) new URL(setting("server", "http://127.0.0.1:8765/") + endpoint).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body is written before the reply is read, so the fields travel in the POST body;
            // the UTF-8 bytes match the charset named in the header.
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // An HTTP error status makes getInputStream throw, so an error reply ends in the catch
            // and gives null, the same as an unreachable server.
            try (InputStream in = con.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            System.err.println(endpoint + ": " + e);
            // Gson turns a null reply into a null result; list fetchers such as Bank.getAllBanks
            // then fail on it inside their own try and return an empty list.
            return null;
        }
    }

    /**
     * Form encoding puts '&' only between fields, and URLEncoder turns spaces into '+' and
     * reserved characters into %XX. Example: ("name", "A B") then ("ref", "1&2") builds
     * name=A+B&ref=1%262.
     */
    private static void appendField(StringBuilder body, String key, String value) {
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    /**
     * Display text, grouped with two decimals: 1234.5 gives "1,234.50". Not for parsing back.
     */
    public static String formatNumber(double number) {
        // DecimalFormat takes its separators from the default locale, so under a locale that
        // groups with dots the output becomes "1.234,50". A negative value gets a leading minus:
        // -0.5 gives "-0.50".
        return new DecimalFormat("#,##0.00").format(number);
    }

    /**
     * Editable text that Double.parseDouble reads back: no grouping, two decimals.
     */
    public static String doubleToString(double number) {
        // Locale.ROOT keeps the decimal point a dot in every locale, so the text always parses
        // back: 1234.5 gives "1234.50" and 1e6 gives "1000000.00".
        return String.format(Locale.ROOT, "%.2f", number);
    }

    public static LocalDate getCurrentLocaldate() {
        // Today's date from the system clock in the default time zone.
        return LocalDate.now();
    }

    /**
     * ISO text (yyyy-MM-dd). A null date throws NullPointerException, which callers catch as "no
     * date picked".
     */
    public static String localDateToString(LocalDate date) {
        return date.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /**
     * Reads ISO text; null or bad text throws, which callers use as validation.
     */
    public static LocalDate stringToLocalDate(String date) {
        // trim lets padded field or cell text through; text in any other layout, or a day that
        // does not exist, throws DateTimeParseException.
        return LocalDate.parse(date.trim(), DateTimeFormatter.ISO_LOCAL_DATE);
    }

    /**
     * Turns a spreadsheet date cell's text ("dd-MMM-yyyy" or a serial day number) into ISO text.
     */
    public static String excelDateToDate(String cellText) {
        // A null cell throws NullPointerException here and leaves it to the caller.
        String text = cellText.trim();
        // Only whole or decimal digits count as a serial day number; a sign, inner spaces or
        // letters send the text to the d-MMM-yyyy branch instead.
        if (text.matches("\\d+(\\.\\d+)?")) {
            // Counts whole days from the base date; the cast drops the fraction (the time of day),
            // so 45000.75 adds 45000 days.
            return localDateToString(LocalDate.of(1899, 12, 30).plusDays((long) Double.parseDouble(text)));
        }
        // Locale.ENGLISH fixes the month abbreviations whatever the default locale is, and the
        // single d accepts one- or two-digit days. Text that fits neither form throws
        // DateTimeParseException to the caller.
        return localDateToString(LocalDate.parse(text, DateTimeFormatter.ofPattern("d-MMM-yyyy", Locale.ENGLISH)));
    }

    /**
     * Each of these getters returns a new node from icon: red for ban and times, green for check.
     */
    public static Node getBanIcon() {
        return icon(FontAwesomeIcon.BAN, "#d32f2f");
    }

    public static Node getTimesIcon() {
        return icon(FontAwesomeIcon.TIMES, "#d32f2f");
    }

    public static Node getCheckIcon() {
        return icon(FontAwesomeIcon.CHECK, "#4CAF50");
    }

    /**
     * A new view is built on every call because a JavaFX node can sit in only one place in the
     * scene graph, so one icon cannot be shared between cells or buttons.
     */
    private static Node icon(FontAwesomeIcon glyph, String colour) {
        FontAwesomeIconView view = new FontAwesomeIconView(glyph);
        view.setStyle("-fx-fill: " + colour + ";");
        view.setSize("16.0");
        return view;
    }

    /**
     * Wraps content so that messages show over it, and returns the same pane.
     */
    public NotificationPane setUpNotificationPane(NotificationPane pane, Node content) {
        // The content becomes the pane's child, so the caller must place the returned pane in the
        // scene, not the content on its own.
        pane.setContent(content);
        pane.showFromTopProperty();
        pane.setCloseButtonVisible(true);
        // "dark" is the ControlsFX style class for the dark variant of the notification bar.
        pane.getStyleClass().add("dark");
        return pane;
    }

    /**
     * Lets the field take decimal numbers only, signed (journal amounts: minus is a credit), and
     * returns the same field.
     */
    public TextField setDoubleTextField(TextField field) {
        // "-", "12.", ".5", "-3.25" and the empty field pass; "1.2.3", "+4" and "1,000" are
        // refused. setText with a formatNumber value such as "1,234.50" is also refused, so put
        // values in with doubleToString.
        field.setTextFormatter(formatter("-?\\d*(\\.\\d*)?"));
        return field;
    }

    /**
     * Keeps the changes whose new text matches regex. Clearing with setText(null) always passes:
     * JavaFX cannot give that change's new text (getControlNewText throws).
     */
    private static TextFormatter<String> formatter(String regex) {
        // Returning null rejects the change and the field keeps its previous text. The regex is
        // tested against the whole text the change would produce, so pasted text is checked as a
        // whole.
        return new TextFormatter<>(change -> {
            try {
                return change.getControlNewText().matches(regex) ? change : null;
            } catch (IllegalArgumentException e) {
                return change;
            }
        });
    }

    /**
     * Lets each field take digits only.
     */
    public static void setInputTypeNum(TextField... fields) {
        // Each field gets its own formatter, because a TextFormatter can be attached to only one
        // control. "\\d*" allows the empty field but no sign, point or space, so "12" passes and
        // "-1" or "1.5" is refused.
        for (TextField field : fields) {
            field.setTextFormatter(formatter("\\d*"));
        }
    }

    public static void resetErrorStyle(Node node) {
        // Zero width hides the border that errorStyle adds; setStyle replaces the whole inline
        // style, so any other inline style on the node is cleared too.
        node.setStyle("-fx-border-width:0px; -fx-border-color:null;");
    }

    /**
     * Checks each value against its minimum length. The returned status is true when the check
     * FAILED; the message then lists every header whose value is too short.
     */
    public JsonResponses checkRequiredFields(ObservableList<String> values, ObservableList<String> headers, int[] minLengths) {
        // values, headers and minLengths are matched by index and must be the same length; a
        // shorter headers list or minLengths array throws an index exception.
        JsonResponses result = new JsonResponses();
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            // Null counts as empty and surrounding spaces do not count, so "  " fails a minimum of
            // 1.
            String value = values.get(i) == null ? "" : values.get(i).trim();
            if (value.length() < minLengths[i]) {
                // Example: values ("", "ab") with minimums (1, 3) and headers Name and Code give
                // "Name is required" and "Code is required (at least 3 characters)" on separate
                // lines. A minimum of 0 never fails.
                message.append(headers.get(i)).append(" is required").append(minLengths[i] > 1 ? " (at least " + minLengths[i] + " characters)" : "").append("\n");
            }
        }
        // true means at least one field failed, so callers must treat true as a stop, the opposite
        // of a success flag.
        result.setStatus(message.length() > 0);
        // trim drops the last newline; when nothing failed the message is empty.
        result.setMessage(message.toString().trim());
        return result;
    }

    /**
     * The allowed values of an enumerated column, from the server.
     */
    public ObservableList<String> getEnumText(String table, String column, User user) {
        // Any failure, such as an unreachable server giving a null reply or a reply that is not a
        // JSON array of strings, yields an empty list instead of an exception.
        try {
            Map<String, Object> params = new java.util.LinkedHashMap<>();
            params.put("table", table);
            params.put("column", column);
            return FXCollections.observableArrayList(new Gson().fromJson(loadDataFromPhp("masterfetch?type=enumtext", params, user), String[].class));
        } catch (Exception e) {
            return FXCollections.observableArrayList();
        }
    }

    /**
     * The raw bytes of the file (callers Base64 them for the server).
     */
    public static ByteArrayOutputStream convertFileToJson(String path) {
        // A read failure is printed and gives an empty stream, so callers receive zero bytes
        // instead of an exception; the whole file is held in memory.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            bytes.write(Files.readAllBytes(Paths.get(path)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * The reports folder, ending in a separator: compiled reports are read from it and PDFs are
     * written to it.
     */
    public static String getReportURL() {
        // A relative folder resolves against the working directory. Path.toString drops a trailing
        // separator, so the slash is added back for callers that append a file name: with the
        // default and working directory W, the result is W/reports/.
        String folder = setting("reports", "reports/");
        String path = Paths.get(folder).toAbsolutePath().toString();
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Sends an HTML mail with one attachment through the SMTP server in the settings.
     */
    public static boolean sendEmail(String to, String subject, String htmlBody, String attachmentPath, String attachmentName) {
        try {
            Properties props = new Properties();
            // Host, port and sender come from the settings with local fallbacks, and the session
            // is built from these properties alone.
            props.put("mail.smtp.host", setting("smtpHost", "127.0.0.1"));
            props.put("mail.smtp.port", setting("smtpPort", "3025"));
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(setting("mailFrom", "payroll@localhost")));
            // InternetAddress.parse reads a comma-separated list, so to may name several
            // recipients; a malformed address throws and the method returns false.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject);
            MimeBodyPart body = new MimeBodyPart();
            body.setContent(htmlBody, "text/html; charset=utf-8");
            MimeBodyPart attachment = new MimeBodyPart();
            // The file is read when the message is sent, so a missing attachment fails inside
            // Transport.send and also gives false. The HTML body is the first part and the
            // attachment, under attachmentName, the second.
            attachment.setDataHandler(new DataHandler(new FileDataSource(attachmentPath)));
            attachment.setFileName(attachmentName);
            MimeMultipart multipart = new MimeMultipart();
            multipart.addBodyPart(body);
            multipart.addBodyPart(attachment);
            message.setContent(multipart);
            // Blocks until the SMTP exchange ends, so calling it on the JavaFX thread freezes the
            // windows until then.
            Transport.send(message);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows the selection list for type modally and returns the chosen row as JSON, or "" when
     * nothing was chosen.
     */
    public String getObjectFromSelection(String type, User user) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/accountSelection.fxml"));
            Parent root = loader.load();
            AccountSelectionController controller = loader.getController();
            controller.setUser(user);
            controller.setType(type);
            Stage stage = new Stage();
            stage.setTitle("Select " + type);
            // APPLICATION_MODAL blocks input to the other windows, and showAndWait returns only
            // once this window closes, so the controller's choice is final when it is read.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(root));
            stage.showAndWait();
            // A window closed without a pick leaves the controller's object null, which becomes ""
            // so callers can test isEmpty.
            return controller.getObject() == null ? "" : controller.getObject();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Each report call opens its own non-modal progress window and returns that window's
     * controller, which then loads the report into it; a missing report.fxml throws to the caller.
     */
    private ReportController showReportProgress() throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/report.fxml"));
        Parent root = loader.load();
        Stage stage = new Stage();
        stage.setTitle("Loading report");
        stage.setScene(new Scene(root));
        stage.show();
        return loader.getController();
    }

    /**
     * The report methods here differ only in the controller call they make: show, print, save a
     * PDF under fileName, or use ready JSON instead of fetching dataUrl with dataVariables. Any
     * failure is printed and the caller learns nothing of it.
     */
    public void getReport(String reportName, String dataUrl, Map<String, Object> dataVariables, String reportUrl, Map<String, Object> reportVariables, User user) {
        try {
            showReportProgress().getReport(reportName, dataUrl, dataVariables, reportUrl, reportVariables, user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printReport(String reportName, String dataUrl, Map<String, Object> dataVariables, String reportUrl, Map<String, Object> reportVariables, User user) {
        try {
            showReportProgress().printReport(reportName, dataUrl, dataVariables, reportUrl, reportVariables, user);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveReportAsPDF(String reportName, String dataUrl, Map<String, Object> dataVariables, String reportUrl, Map<String, Object> reportVariables, User user, String fileName) {
        try {
            showReportProgress().saveReportAsPDF(reportName, dataUrl, dataVariables, reportUrl, reportVariables, user, fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getReportWithJson(String reportName, String json, String reportUrl, Map<String, Object> reportVariables) {
        try {
            showReportProgress().getReportWithJson(reportName, json, reportUrl, reportVariables);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printReportWithJson(String reportName, String json, String reportUrl, Map<String, Object> reportVariables) {
        try {
            showReportProgress().printReportWithJson(reportName, json, reportUrl, reportVariables);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a form's view onto the list's stage and hands back its controller; the caller sets
     * the user and the record, then shows the stage.
     */
    private <C> C loadForm(String view, Stage stage, String title) throws Exception {
        // C is inferred from the variable the result is assigned to, so a view whose controller is
        // of another class throws ClassCastException at that assignment, which the caller's catch
        // handles.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/" + view));
        Parent root = loader.load();
        stage.setScene(new Scene(root));
        stage.setTitle(title);
        // initModality throws once a stage has been shown, so the stage handed in must be new and
        // not yet visible.
        stage.initModality(Modality.APPLICATION_MODAL);
        return loader.getController();
    }

    /**
     * Opens the empty form of a list's type on stage.
     */
    public void newRecord(String type, Stage stage, User user) {
        try {
            // Each case loads a view and passes the user and, for a few types, a mode flag; break
            // leads to the single stage.show below.
            switch (type) {
                // --- finance ---
                case "banktransfer": {
                    // A new record gets no row: the empty form is shown with only the user set.
                    controllers.BankTransferController form = loadForm("bankTransfer.fxml", stage, "New Bank Transfer");
                    form.setUser(user);
                    break;
                }
                case "region": {
                    controllers.RegionsController form = loadForm("region.fxml", stage, "New Region");
                    form.setUser(user);
                    break;
                }
                case "profitnloss": {
                    controllers.ProfitNLossController form = loadForm("profitNLoss.fxml", stage, "New Profit & Loss");
                    form.setUser(user);
                    break;
                }
                case "balancesheet": {
                    controllers.BalanceSheetController form = loadForm("balanceSheet.fxml", stage, "New Balance Sheet");
                    form.setUser(user);
                    break;
                }
                case "journal": {
                    controllers.JournalCardController form = loadForm("journalCard.fxml", stage, "New Journal");
                    form.setUser(user);
                    break;
                }

                // --- customers and vendors ---
                case "vendor":
                case "salesrep": {
                    // Vendors and sales reps share one form; type picks the title and the vendor
                    // type the form is told to use.
                    controllers.VendorCardController form = loadForm("vendorCard.fxml", stage, type.equals("vendor") ? "Add Vendor" : "Add Sales Rep");
                    form.setUser(user);
                    form.setVendorType(type.equals("vendor") ? "General Vendor" : "Sales Rep");
                    break;
                }

                // --- shop and fixed assets ---
                case "itembrand": {
                    AddItemBrand form = loadForm("addItemBrand.fxml", stage, "Item Brand");
                    form.setUser(user);
                    break;
                }
                case "taxgroup": {
                    AddTaxGroup form = loadForm("addTaxGroup.fxml", stage, "Tax Group");
                    form.setUser(user);
                    break;
                }
                case "unitofmeasure": {
                    AddUnitOfMeasure form = loadForm("addUnitOfMeasure.fxml", stage, "Unit Of Measure");
                    form.setUser(user);
                    break;
                }
                case "shoplocation": {
                    AddShopLocation form = loadForm("addShopLocation.fxml", stage, "Shop Location");
                    form.setUser(user);
                    break;
                }
                case "stocktransfer": {
                    AddStockTransfer form = loadForm("addStockTransfer.fxml", stage, "Stock Transfer");
                    form.setUser(user);
                    break;
                }
                case "expresssale": {
                    AddExpressSale form = loadForm("addExpressSale.fxml", stage, "Express Sale");
                    form.setUser(user);
                    break;
                }
                case "assetacquisition": {
                    controllers.assetAcquisitionController form = loadForm("assetAcquisition.fxml", stage, "Asset Acquisition");
                    form.setUser(user);
                    break;
                }
                case "assetdisposal": {
                    controllers.assetDisposalController form = loadForm("assetDisposal.fxml", stage, "Asset Disposal");
                    form.setUser(user);
                    break;
                }
                case "appreciationdepreciation": {
                    controllers.appreciationController form = loadForm("appreciation.fxml", stage, "Appreciation/Depreciation");
                    form.setUser(user);
                    break;
                }

                // --- hr and leave ---
                case "leaveapplication": {
                    controllers.LeaveApplicationForm form = loadForm("leaveApplicationForm.fxml", stage, "Leave Application");
                    // The caretaker flag is false on these routes and is set before setUser, as in
                    // the payroll cases below.
                    form.setCarateker(false);
                    form.setUser(user);
                    break;
                }
                case "holiday": {
                    controllers.AddHoliday form = loadForm("addHoliday.fxml", stage, "Public Holiday");
                    form.setUser(user);
                    break;
                }
                case "leavetype": {
                    controllers.AddLeaveType form = loadForm("addLeaveType.fxml", stage, "Leave Type");
                    form.setUser(user);
                    break;
                }

                // --- payroll ---
                case "salaryvoucher": {
                    controllers.SalaryVoucherController form = loadForm("salaryVoucher.fxml", stage, "Salary Voucher");
                    form.setCaretaker(false);
                    form.setUser(user);
                    break;
                }
                case "payrollallowance": {
                    controllers.AllowancesController form = loadForm("allowances.fxml", stage, "Allowance");
                    form.setUser(user);
                    break;
                }
                case "payrolldeduction": {
                    controllers.DeductionsController form = loadForm("deductions.fxml", stage, "Deduction");
                    form.setUser(user);
                    break;
                }
                case "salaryadvance": {
                    controllers.SalaryAdvanceForm form = loadForm("salaryAdvanceForm.fxml", stage, "Salary Advance");
                    form.setCaretaker(false);
                    form.setUser(user);
                    break;
                }
                case "staffloan": {
                    controllers.StaffLoanForm form = loadForm("staffLoanForm.fxml", stage, "Staff Loan");
                    form.setCaretaker(false);
                    form.setUser(user);
                    break;
                }

                // --- sms and it administration ---
                case "sms": {
                    controllers.CreateMessage form = loadForm("createMessage.fxml", stage, "New Message");
                    form.setUser(user);
                    break;
                }
                case "contact": {
                    controllers.CreateContact form = loadForm("createContact.fxml", stage, "New Contact");
                    form.setUser(user);
                    break;
                }
                case "contactgroup": {
                    controllers.CreateGroup form = loadForm("createGroup.fxml", stage, "New Group");
                    form.setUser(user);
                    break;
                }
                case "userrole": {
                    controllers.UserRolesController form = loadForm("userRoles.fxml", stage, "New User Role");
                    form.setUser(user);
                    break;
                }

                default:
                    // An unknown type returns before stage.show, so the caller's stage stays
                    // hidden.
                    System.err.println("newRecord: no form for type " + type);
                    return;
            }
            stage.show();
        } catch (Exception e) {
            // If a step fails after loadForm has set the scene, the stage keeps that scene but is
            // never shown.
            e.printStackTrace();
        }
    }

    /**
     * Opens the form of a list's type on stage with the chosen row (json) filled in.
     */
    public void editRecord(String json, String type, Stage stage, User user) {
        Gson gson = new Gson();
        try {
            // The same routes as newRecord, plus the chosen row parsed from json into the form's
            // model; bad JSON throws JsonSyntaxException, which is caught below, and the stage is
            // then not shown.
            switch (type) {
                // --- finance ---
                case "banktransfer": {
                    controllers.BankTransferController form = loadForm("bankTransfer.fxml", stage, "Bank Transfer");
                    form.setUser(user);
                    // Parsing before runLater keeps a JSON error inside this try rather than on
                    // the FX thread. Platform.runLater runs tasks in the order they are posted,
                    // which puts setBankTransfer after the form's own task.
                    BankTransfer transfer = gson.fromJson(json, BankTransfer.class);
                    // after the form's own runLater that fills the bank combos
                    javafx.application.Platform.runLater(() -> form.setBankTransfer(transfer));
                    break;
                }
                case "region": {
                    controllers.RegionsController form = loadForm("region.fxml", stage, "Edit Region");
                    form.setUser(user);
                    // Here the record is set right after setUser, with no runLater, as in every
                    // case that does not wait for the form's tables.
                    form.setRegion(gson.fromJson(json, Region.class));
                    break;
                }
                case "profitnloss": {
                    controllers.ProfitNLossController form = loadForm("profitNLoss.fxml", stage, "Edit Profit & Loss");
                    form.setUser(user);
                    ProfitNLoss pnl = gson.fromJson(json, ProfitNLoss.class);
                    // after the form's own runLater that fills the table with every account unticked
                    javafx.application.Platform.runLater(() -> form.setPnl(pnl));
                    break;
                }
                case "balancesheet": {
                    controllers.BalanceSheetController form = loadForm("balanceSheet.fxml", stage, "Edit Balance Sheet");
                    form.setUser(user);
                    BalanceSheet sheet = gson.fromJson(json, BalanceSheet.class);
                    // after the form's own runLater that loads the tables whose rows setSheet ticks
                    javafx.application.Platform.runLater(() -> form.setSheet(sheet));
                    break;
                }
                case "journal": {
                    controllers.JournalCardController form = loadForm("journalCard.fxml", stage, "Journal");
                    form.setUser(user);
                    form.setJournal(gson.fromJson(json, Journal.class));
                    break;
                }

                // --- customers and vendors ---
                case "vendor":
                case "salesrep": {
                    controllers.VendorCardController form = loadForm("vendorCard.fxml", stage, type.equals("vendor") ? "Edit Vendor" : "Edit Sales Rep");
                    form.setUser(user);
                    form.setVendorType(type.equals("vendor") ? "General Vendor" : "Sales Rep");
                    form.setVendor(gson.fromJson(json, Vendor.class));
                    break;
                }

                // --- shop and fixed assets ---
                case "itembrand": {
                    AddItemBrand form = loadForm("addItemBrand.fxml", stage, "Item Brand");
                    form.setUser(user);
                    form.setItemBrand(gson.fromJson(json, ItemBrand.class));
                    break;
                }
                case "taxgroup": {
                    AddTaxGroup form = loadForm("addTaxGroup.fxml", stage, "Tax Group");
                    form.setUser(user);
                    form.setTaxGroup(gson.fromJson(json, TaxGroup.class));
                    break;
                }
                case "unitofmeasure": {
                    AddUnitOfMeasure form = loadForm("addUnitOfMeasure.fxml", stage, "Unit Of Measure");
                    form.setUser(user);
                    form.setUom(gson.fromJson(json, UnitOfMeasure.class));
                    break;
                }
                case "shoplocation": {
                    AddShopLocation form = loadForm("addShopLocation.fxml", stage, "Shop Location");
                    form.setUser(user);
                    form.setLocation(gson.fromJson(json, ShopLocation.class));
                    break;
                }
                case "stocktransfer": {
                    AddStockTransfer form = loadForm("addStockTransfer.fxml", stage, "Stock Transfer");
                    form.setUser(user);
                    form.setStockTransfer(gson.fromJson(json, StockTransfer.class));
                    break;
                }
                case "expresssale": {
                    AddExpressSale form = loadForm("addExpressSale.fxml", stage, "Express Sale");
                    form.setUser(user);
                    form.setExpressSale(gson.fromJson(json, ExpressSale.class));
                    break;
                }
                case "assetacquisition": {
                    controllers.assetAcquisitionController form = loadForm("assetAcquisition.fxml", stage, "Asset Acquisition");
                    form.setUser(user);
                    form.setAcquisition(gson.fromJson(json, AssetAcquisition.class));
                    break;
                }
                case "assetdisposal": {
                    controllers.assetDisposalController form = loadForm("assetDisposal.fxml", stage, "Asset Disposal");
                    form.setUser(user);
                    form.setAssetDisposal(gson.fromJson(json, AssetDisposal.class));
                    break;
                }
                case "appreciationdepreciation": {
                    controllers.appreciationController form = loadForm("appreciation.fxml", stage, "Appreciation/Depreciation");
                    form.setUser(user);
                    form.setAppreciationDepreciation(gson.fromJson(json, AppreciationDepreciation.class));
                    break;
                }

                // --- hr and leave ---
                case "leaveapplication": {
                    controllers.LeaveApplicationForm form = loadForm("leaveApplicationForm.fxml", stage, "Leave Application");
                    form.setCarateker(false);
                    form.setUser(user);
                    form.setLeaveApplication(gson.fromJson(json, LeaveApplication.class));
                    break;
                }
                case "holiday": {
                    controllers.AddHoliday form = loadForm("addHoliday.fxml", stage, "Public Holiday");
                    form.setUser(user);
                    form.setPublicHoliday(gson.fromJson(json, PublicHoliday.class));
                    break;
                }
                case "leavetype": {
                    controllers.AddLeaveType form = loadForm("addLeaveType.fxml", stage, "Leave Type");
                    form.setUser(user);
                    form.setLeaveType(gson.fromJson(json, LeaveType.class));
                    break;
                }

                // --- payroll ---
                case "salaryvoucher": {
                    controllers.SalaryVoucherController form = loadForm("salaryVoucher.fxml", stage, "Salary Voucher");
                    form.setCaretaker(false);
                    form.setUser(user);
                    form.setVoucher(gson.fromJson(json, SalaryVoucher.class));
                    break;
                }
                case "payrollallowance": {
                    controllers.AllowancesController form = loadForm("allowances.fxml", stage, "Allowance");
                    form.setUser(user);
                    // Allowances and deductions share the AllowancesDeductions model but open
                    // different forms and setters.
                    form.setAllowance(gson.fromJson(json, AllowancesDeductions.class));
                    break;
                }
                case "payrolldeduction": {
                    controllers.DeductionsController form = loadForm("deductions.fxml", stage, "Deduction");
                    form.setUser(user);
                    form.setDeduction(gson.fromJson(json, AllowancesDeductions.class));
                    break;
                }
                case "salaryadvance": {
                    controllers.SalaryAdvanceForm form = loadForm("salaryAdvanceForm.fxml", stage, "Salary Advance");
                    form.setCaretaker(false);
                    form.setUser(user);
                    form.setSalaryAdvance(gson.fromJson(json, SalaryAdvance.class));
                    break;
                }
                case "staffloan": {
                    controllers.StaffLoanForm form = loadForm("staffLoanForm.fxml", stage, "Staff Loan");
                    form.setCaretaker(false);
                    form.setUser(user);
                    form.setStaffLoan(gson.fromJson(json, StaffLoan.class));
                    break;
                }

                // --- sms and it administration ---
                case "sms": {
                    controllers.CreateMessage form = loadForm("createMessage.fxml", stage, "Message");
                    form.setUser(user);
                    form.setSms(gson.fromJson(json, Sms.class));
                    break;
                }
                case "contact": {
                    controllers.CreateContact form = loadForm("createContact.fxml", stage, "Edit Contact");
                    form.setUser(user);
                    form.setContact(gson.fromJson(json, Contact.class));
                    break;
                }
                case "contactgroup": {
                    controllers.CreateGroup form = loadForm("createGroup.fxml", stage, "Edit Group");
                    form.setUser(user);
                    form.setGroup(gson.fromJson(json, ContactsGroup.class));
                    break;
                }
                case "userrole": {
                    controllers.UserRolesController form = loadForm("userRoles.fxml", stage, "Edit User Role");
                    form.setUser(user);
                    form.setUserRole(gson.fromJson(json, UserRoles.class));
                    break;
                }

                default:
                    System.err.println("editRecord: no form for type " + type);
                    return;
            }
            stage.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a list's extra action button on the chosen row (json).
     */
    public void performRecordAction(String action, Stage stage, String json, User user) {
        Gson gson = new Gson();
        try {
            // Only edituserrole is routed. Unlike the record forms, the role is set before the
            // user and the stage is shown inside the case, so the default branch leaves it hidden.
            switch (action) {
                // --- sms and it administration ---
                case "edituserrole": {
                    controllers.EditUserRoleController form = loadForm("editUserRole.fxml", stage, "User Role Rights");
                    form.setUserRole(gson.fromJson(json, UserRoles.class));
                    form.setUser(user);
                    stage.show();
                    break;
                }

                default:
                    System.err.println("performRecordAction: no action " + action);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the chosen row (json) of a list's type: its fields go to masterdelete.
     */
    public JsonResponses deleteRecord(String json, String type, User user) {
        // Every top-level field of the row is sent to the server, not only its key.
        JsonObject record = new Gson().fromJson(json, JsonObject.class);
        Map<String, Object> params = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> field : record.entrySet()) {
            JsonElement value = field.getValue();
            // Primitives are sent as their text; objects, arrays and JSON null as JSON text.
            // Example: {"code":5,"bank":{"code":2}} sends code=5 and bank={"code":2}.
            params.put(field.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        // Gson turns a null reply into null, so an unreachable server makes this method return
        // null; a null or non-object json throws before any request is made.
        return new Gson().fromJson(loadDataFromPhp("masterdelete?type=" + type, params, user), JsonResponses.class);
    }

    /**
     * Runs a list's report button for the chosen row (json).
     */
    public void generateReport(String reportType, String json, User user) {
        // Every reportType reaches the default branch, which only prints the name; json and user
        // are not read.
        switch (reportType) {
            default:
                System.err.println("generateReport: no report " + reportType);
        }
    }

    /**
     * Runs a list's report button that needs no row.
     */
    public void generateReport(String reportType, User user) {
        // As above, every reportType only prints its name here.
        switch (reportType) {
            default:
                System.err.println("generateReport: no report " + reportType);
        }
    }
}
