/*
 * Drives the HR and leave screens of the signed-in main window through the shared FX helpers. Each
 * test opens a menu entry, fills the dialogs with typed values, fires their buttons, and then
 * checks either the notification text or the rows the screen reloads. Records a test needs but
 * does not build on screen are stored with direct client calls: employees through employee, and
 * leave types and balances through mastercreate. Balances are read back the same way by balance.
 * The helpers find the newest window that holds an fx:id, so a dialog must already be open before
 * type, clickDialog or paneText is used on it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.AcademicQualification;
import classes.Config;
import classes.Department;
import classes.Employee;
import classes.JsonResponses;
import classes.LeaveApplication;
import classes.LeaveBalance;
import classes.LeaveType;
import classes.PublicHoliday;
import com.google.gson.Gson;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * HR and leave: employees (add, edit, deactivate, qualifications, report), departments, leave
 * types, public holidays, leave allocation and leave applications (save, post, reverse) with the
 * balances they give. Every employee made here has the last name "Hrtest" and ends deactivated.
 */
class HrTest extends FxTestSupport {

    @Test
    void anEmployeeIsAddedEditedAndDeactivated() throws Exception {
        // The first save is made with a four-digit phone number, so it is refused. The dialog
        // stays open, and the later type calls correct the same fields before the second save.
        openMenu("Employee List");
        click(screen("addEmployee"));
        type("firstName", "Wanjiru");
        type("lastName", "Hrtest");
        type("idNumber", "24681357");
        type("phoneNumber", "0712");
        clickDialog("addEmployee");
        // The expected text ends with a space, so the assertion pins the message exactly as the
        // form builds it.
        assertEquals("Please input a valid phone number. ", paneText());
        type("phoneNumber", "0712345678");
        type("jobTitle", "Clerk");
        type("emailAddress", "wanjiru@example.test");
        clickDialog("addEmployee");
        // shown polls for up to about 10 s until the reloaded list holds the name. The employee
        // number is assigned on save, so every later step matches the row by that number rather
        // than by name.
        Employee added = shown("allEmployees", (Employee e) -> "Wanjiru Hrtest".equals(e.getFullName()));
        assertTrue(added.getEmployeeNumber().startsWith("EMP"));
        assertEquals("Clerk", added.getJobTitle());
        TableView<Employee> list = screen("allEmployees");
        // Reads the e-mail through the column whose id is employeeEmail, using getCellData, so the
        // check covers what the table renders and not only the model.
        assertEquals("wanjiru@example.test", fx(() -> String.valueOf(list.getColumns().stream()
                .filter(c -> "employeeEmail".equals(c.getId())).findFirst().get().getCellData(added))));

        // edit: the card loads the stored record and saves the change
        select("allEmployees", (Employee e) -> e.getEmployeeNumber().equals(added.getEmployeeNumber()));
        // The edit handler opens its card with showAndWait. A plain fx(fire) would block until the
        // card closed, so the fire is queued and the test only settles.
        fireLater(screen("editEmployee"));
        // A first name present on the card shows that the stored record was loaded into it before
        // the job title is changed.
        assertEquals("Wanjiru", fx(() -> ((TextField) dialogNode("firstName")).getText()));
        type("jobTitle", "Senior Clerk");
        clickDialog("addEmployee");
        assertEquals("Senior Clerk", shown("allEmployees", (Employee e) -> e.getEmployeeNumber().equals(added.getEmployeeNumber())).getJobTitle());

        // deactivate: it leaves the list and shows among the former employees
        select("allEmployees", (Employee e) -> e.getEmployeeNumber().equals(added.getEmployeeNumber()));
        click(screen("deactivate"));
        // waitFor treats Boolean false as "not yet", so this polls until no row carries the
        // deactivated employee's number.
        waitFor(() -> rows("allEmployees", Employee.class).stream().noneMatch(e -> e.getEmployeeNumber().equals(added.getEmployeeNumber())));
        openMenu("Former Employees");
        shown("allEmployees", (Employee e) -> e.getEmployeeNumber().equals(added.getEmployeeNumber()));
        click(screen("deactivate"));
        // On the freshly opened former-employees list the second deactivate is refused. The
        // message sits in the main window's own notification pane, so it is read with screen and
        // not dialogNode.
        assertEquals("Please select an employee to deactivate", fx(() -> ((NotificationPane) screen("notificationPane")).getText()));
    }

    @Test
    void aQualificationIsRecordedAndListedForTheChosenEmployeeAndTheListReportOpens() throws Exception {
        // A second employee exists only so that the employee combo has someone else to switch to
        // later.
        String number = employee("Baraka");
        employee("Chebet");
        openMenu("Employee List");
        select("allEmployees", (Employee e) -> e.getEmployeeNumber().equals(number));
        fireLater(screen("academicQualifications"));
        ComboBox<Employee> employees = dialogNode("employee");
        // The qualification dialog opens with the employee that was selected in the list already
        // chosen.
        assertEquals(number, fx(() -> employees.getValue().getEmployeeNumber()));
        type("certification", "BCom");
        type("institution", "Moi University");
        fx(() -> {
            ((DatePicker) dialogNode("from")).setValue(LocalDate.of(2016, 9, 1));
            ((DatePicker) dialogNode("to")).setValue(LocalDate.of(2012, 6, 30));
        });
        clickDialog("addQualification");
        // A from date after the to date and an empty credit give both messages, joined by a
        // newline in this order.
        assertEquals("The from date cannot be after the to date\nEnter a valid credit", paneText());
        fx(() -> ((DatePicker) dialogNode("to")).setValue(LocalDate.of(2020, 6, 30)));
        type("credit", "Second Class Upper");
        clickDialog("addQualification");
        assertEquals("Saved successfully", paneText());
        TableView<AcademicQualification> table = dialogNode("allQualifications");
        // The employee is new, so the first row is the qualification just saved.
        AcademicQualification q = fx(() -> table.getItems().get(0));
        assertEquals(List.of("BCom", "Moi University", "2016-09-01", "2020-06-30", "Second Class Upper"),
                List.of(q.getCertification(), q.getInstitution(), q.getFrom(), q.getTo(), q.getCredit()));
        // another employee: the table shows that employee's qualifications (none)
        fx(() -> choose(employees, "Chebet Hrtest"));
        assertTrue(fx(() -> table.getItems().isEmpty()));
        // The qualification window is closed before the main window's report button is pressed.
        closeDialog("employee");
        click(screen("allEmployeesReport"));
        // reportShown scans AWT frames, not FX windows, for the report title. It waits for up to
        // 10 s and disposes the frame it finds.
        assertTrue(reportShown("All Employees List"));
    }

    @Test
    void aDepartmentIsAddedAndShowsItsEmployees() throws Exception {
        openMenu("Departments");
        ButtonBase add = screen("addDepartment");
        // The add handler blocks in showAndWait, so the fire is queued. The dialog is then found
        // by its title through window, which returns null until it shows.
        Platform.runLater(add::fire);
        DialogPane dialog = waitFor(() -> window("Add Department"));
        fx(() -> {
            ((TextField) dialog.lookup(".text-field")).setText("Hrtest Logistics");
            ((Button) dialog.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        Department logistics = shown("allDepartments", (Department d) -> "Hrtest Logistics".equals(d.getDepartmentName()));
        // The extra pairs store the employee in the new department with hod set to true, making
        // this employee its head.
        String number = employee("Otieno", "department", logistics.getCode(), "hod", true);
        // Opening the menu again reloads the department list, so the head column reflects the
        // employee just stored.
        openMenu("Departments");
        TableView<Department> departments = screen("allDepartments");
        Department headed = shown("allDepartments", (Department d) -> d.getCode() == logistics.getCode());
        // Column index 2 of the department table is read to show the head's full name.
        assertEquals("Otieno Hrtest", fx(() -> String.valueOf(departments.getColumns().get(2).getCellData(headed))));
        select("allDepartments", (Department d) -> d.getCode() == logistics.getCode());
        // Selecting a department loads its employees into a second table, which is filled after
        // the selection. The poll waits for the new employee to appear there.
        waitFor(() -> rows("employeesInDepartment", Employee.class).stream().anyMatch(e -> e.getEmployeeNumber().equals(number)));
        assertEquals("Employees In The Hrtest Logistics Department", fx(() -> ((Label) screen("departmentLabel")).getText()));
    }

    @Test
    void aLeaveTypeIsAddedAndEdited() throws Exception {
        openMenu("Leave Types");
        click(screen("newRecord"));
        type("tfDescription", "Hrtest Study Leave");
        type("tfMax", "10");
        clickDialog("btnSave");
        // Only the maximum was typed, so the minimum and the gender are both reported, in this
        // order.
        assertEquals("Enter a valid number for minimum days\nselect a valid gender", paneText());
        type("tfMin", "2");
        fx(() -> {
            ((ComboBox<String>) dialogNode("cbGender")).getSelectionModel().select("Both");
            return null;
        });
        clickDialog("btnSave");
        LeaveType added = shown("allEntriesTable", (LeaveType t) -> "Hrtest Study Leave".equals(t.getDescription()));
        assertEquals(2, added.getMinDays());

        // The row is matched by its number, because the description is what the edit may change.
        select("allEntriesTable", (LeaveType t) -> t.getNo() == added.getNo());
        click(screen("editRecord"));
        type("tfMax", "12");
        fx(() -> {
            ((javafx.scene.control.CheckBox) dialogNode("cbWeekends")).setSelected(true);
            return null;
        });
        clickDialog("btnSave");
        // The predicate also requires 12 maximum days, so it waits past a stale list still showing
        // the value from before the edit.
        LeaveType edited = shown("allEntriesTable", (LeaveType t) -> t.getNo() == added.getNo() && t.getMaxDays() == 12);
        assertTrue(edited.isIncludeWeekends());
        // The gender chosen on the first save is expected to survive an edit that did not touch
        // it.
        assertEquals("Both", edited.getGender());
    }

    @Test
    void aPublicHolidayIsAddedAndEdited() throws Exception {
        openMenu("Public Holidays");
        click(screen("newRecord"));
        clickDialog("btnSave");
        // An empty form reports only the missing name.
        assertEquals("Enter a valid name", paneText());
        type("tfName", "Hrtest Day");
        fx(() -> {
            ((DatePicker) dialogNode("dpDate")).setValue(java.time.LocalDate.of(2024, 12, 12));
            ((javafx.scene.control.CheckBox) dialogNode("cbAnnual")).setSelected(true);
            return null;
        });
        clickDialog("btnSave");
        PublicHoliday added = shown("allEntriesTable", (PublicHoliday h) -> "Hrtest Day".equals(h.getName()));
        // The date comes back as an ISO text, yyyy-MM-dd.
        assertEquals("2024-12-12", added.getDate());
        assertTrue(added.isAnnual());

        select("allEntriesTable", (PublicHoliday h) -> h.getId() == added.getId());
        click(screen("editRecord"));
        type("tfName", "Hrtest Independence Day");
        clickDialog("btnSave");
        shown("allEntriesTable", (PublicHoliday h) -> h.getId() == added.getId() && "Hrtest Independence Day".equals(h.getName()));
    }

    @Test
    void leaveDaysAreAllocatedToAnEmployee() throws Exception {
        String number = employee("Achieng");
        openMenu("Leave Allocation");
        click(screen("btnAddDay"));
        // Allocation controls sit on the main window itself, so both messages come from its
        // notification pane.
        assertEquals("Select a valid employee\nEnter valid no of days", fx(() -> ((NotificationPane) screen("notificationPane")).getText()));
        fx(() -> {
            ComboBox<Employee> employees = (ComboBox<Employee>) screen("cbEmployee");
            employees.setValue(employees.getItems().stream().filter(e -> e.getEmployeeNumber().equals(number)).findFirst().get());
            ((TextField) screen("tfNoOfDays")).setText("7");
            return null;
        });
        click(screen("btnAddDay"));
        // The employee is new, so the balance equals the 7 days just allocated.
        assertEquals(7, shown("tvLeaveBalance", (LeaveBalance b) -> b.getEmployeeNo().equals(number)).getBalance());
    }

    @Test
    void aLeaveApplicationIsSavedPostedAndReversedChangingTheBalance() throws Exception {
        String applicant = employee("Kamau"), reliever = employee("Njeri");
        // This leave type excludes weekends and public holidays and allows 1 to 20 days. It is
        // stored directly so that the form's type combo can offer it.
        call("mastercreate?type=leavetype", "description", "Hrtest Annual", "gender", "Both", "annual", 1,
                "includePublicHolidays", 0, "includeWeekends", 0, "minDays", 1, "maxDays", 20);
        // Gives the applicant 10 days. Posting 3 should leave 7, and reversing should restore 10.
        call("mastercreate?type=leavebalance", "employee", applicant, "noOfDays", 10);
        openMenu("Leave Applications");
        click(screen("newRecord"));
        clickDialog("btnSave");
        // An empty form gives three messages, the last because zero days is below the minimum.
        assertEquals("Select a valid employee\nEnter valid no of days\nMinimum number of days not reached", paneText());
        fx(() -> {
            ComboBox<LeaveType> types = dialogNode("cbLeaveType");
            types.setValue(types.getItems().stream().filter(t -> "Hrtest Annual".equals(t.getDescription())).findFirst().get());
            ((DatePicker) dialogNode("dpStartDate")).setValue(java.time.LocalDate.of(2024, 3, 1));
            return null;
        });
        type("tfNoOfDays", "3");
        pick("searchEmployee", applicant);
        pick("searchReliever1", reliever);
        // a Friday start with 3 days and weekends excluded: Friday, Monday, Tuesday, back Wednesday
        assertEquals(java.time.LocalDate.of(2024, 3, 6), fx(() -> ((DatePicker) dialogNode("dpReturnDate")).getValue()));
        clickDialog("btnSave");
        String id = fx(() -> ((Label) dialogNode("labelId")).getText());
        // The id label is filled on save with a number starting LVA. It is kept to find the
        // application in the posted and reversed lists.
        assertTrue(id.startsWith("LVA"));
        clickDialog("btnPost");
        // balance reads the stored balances directly: 10 minus the 3 posted days is 7.
        assertEquals(7, balance(applicant));

        openMenu("Posted Leave Applications");
        LeaveApplication posted = shown("allEntriesTable", (LeaveApplication a) -> a.getId().equals(id));
        assertEquals(reliever, posted.getReliever1().getEmployeeNumber());
        select("allEntriesTable", (LeaveApplication a) -> a.getId().equals(id));
        click(screen("editRecord"));
        // A posted application opens with post disabled, and only reverse is left to use.
        assertTrue(fx(() -> dialogNode("btnPost").isDisabled()));
        clickDialog("btnReverse");
        // Reversing returns the 3 days: 7 + 3 = 10.
        assertEquals(10, balance(applicant));
        openMenu("Reversed Leave Applications");
        shown("allEntriesTable", (LeaveApplication a) -> a.getId().equals(id));
    }

    @Test
    void theLeaveFormClearsACountNoLongerAllowedAndRefusesTheApplicantAsReliever2() throws Exception {
        String applicant = employee("Wekesa");
        call("mastercreate?type=leavetype", "description", "Hrtest Long Leave", "gender", "Both", "annual", 1,
                "includePublicHolidays", 0, "includeWeekends", 0, "minDays", 1, "maxDays", 20);
        call("mastercreate?type=leavetype", "description", "Hrtest Short Leave", "gender", "Both", "annual", 1,
                "includePublicHolidays", 0, "includeWeekends", 0, "minDays", 1, "maxDays", 5);
        openMenu("Leave Applications");
        click(screen("newRecord"));
        fx(() -> choose((ComboBox<LeaveType>) dialogNode("cbLeaveType"), "Hrtest Long Leave"));
        type("tfNoOfDays", "15");
        // under a type with a smaller maximum, a count above it is cleared when the previous one is above it too
        fx(() -> choose((ComboBox<LeaveType>) dialogNode("cbLeaveType"), "Hrtest Short Leave"));
        type("tfNoOfDays", "16");
        // The short type allows at most 5 days, and both 15 and 16 exceed it, so the field is
        // emptied.
        assertEquals("", fx(() -> ((TextField) dialogNode("tfNoOfDays")).getText()));
        type("tfNoOfDays", "2");
        pick("searchEmployee", applicant);
        // reliever 1 left empty: the applicant as reliever 2 is still refused
        pick("searchReliever2", applicant);
        clickDialog("btnSave");
        // The refusal names reliever 2 even though reliever 1 was never picked.
        assertEquals("Select a different reliever 2", paneText());
        // closeDialog uses btnSave only to find the leave form's window.
        closeDialog("btnSave");
    }

    @Test
    void theLeaveReturnDateSkipsWeekendsWhenTheStartDateIsSetAfterTheDays() throws Exception {
        call("mastercreate?type=leavetype", "description", "Hrtest Annual Leave", "gender", "Both", "annual", 1,
                "includePublicHolidays", 0, "includeWeekends", 0, "minDays", 1, "maxDays", 20);
        openMenu("Leave Applications");
        click(screen("newRecord"));
        fx(() -> choose((ComboBox<LeaveType>) dialogNode("cbLeaveType"), "Hrtest Annual Leave"));
        type("tfNoOfDays", "3");
        // 2027-01-15 is a Friday. The days are typed first, so the return date must be computed
        // when the start date changes.
        fx(() -> ((DatePicker) dialogNode("dpStartDate")).setValue(LocalDate.of(2027, 1, 15)));
        // Friday, Monday, Tuesday: back on Wednesday
        assertEquals(LocalDate.of(2027, 1, 20), fx(() -> ((DatePicker) dialogNode("dpReturnDate")).getValue()));
        // Monday to Friday: back on the next working day, Monday
        fx(() -> ((DatePicker) dialogNode("dpStartDate")).setValue(LocalDate.of(2027, 1, 4)));
        // Here the start date comes first and the days second. Monday 2027-01-04 plus 5 working
        // days returns on Monday 2027-01-11.
        type("tfNoOfDays", "5");
        assertEquals(LocalDate.of(2027, 1, 11), fx(() -> ((DatePicker) dialogNode("dpReturnDate")).getValue()));
        closeDialog("dpReturnDate");
    }

    /** Deactivates every employee made here, so only other classes' employees count as active. */
    @AfterAll
    static void deactivateTheEmployeesMadeHere() {
        // Fetches only employees whose last name is Hrtest, so employees made by other test
        // classes stay active.
        Employee[] mine = new Gson().fromJson(Config.loadDataFromPhp("masterfetch?type=employees", params("lastName", "Hrtest"), null), Employee[].class);
        for (Employee e : mine) {
            call("masterupdate?type=deactivateemployee", "employeeNo", e.getEmployeeNumber());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Stores an active employee "<first> Hrtest" (with extra fields) and gives its number. */
    static String employee(String firstName, Object... more) {
        // The number is built from the first name, so employee("Baraka") gives EMPHBARAKA. The
        // EMPH prefix keeps it apart from the payroll tests' numbers.
        String number = "EMPH" + firstName.toUpperCase();
        Map<String, Object> p = params("employeeNumber", number, "fName", firstName, "lName", "Hrtest", "phoneNumber", "0700000000");
        // The extra pairs go into the same ordered map, so a key already present, such as
        // phoneNumber, is replaced.
        p.putAll(params(more));
        assertTrue(new Gson().fromJson(Config.loadDataFromPhp("mastercreate?type=employee", p, null), JsonResponses.class).isStatus());
        return number;
    }

    /**
     * Scans every stored balance for the employee and returns -1 when there is none, which makes
     * an assertion on the expected balance fail.
     */
    static int balance(String employeeNo) {
        LeaveBalance[] rows = new Gson().fromJson(Config.loadDataFromPhp("masterfetch?type=leavebalances", params(), null), LeaveBalance[].class);
        for (LeaveBalance b : rows) {
            if (b.getEmployeeNo().equals(employeeNo)) {
                return b.getBalance();
            }
        }
        return -1;
    }

    /** Picks the employee in the selection dialog that the search button opens. */
    static void pick(String searchButton, String employeeNo) throws Exception {
        // The search button blocks in showAndWait, so it is queued. The poll then waits until the
        // selection table exists and has rows.
        fireLater(dialogNode(searchButton));
        TableView<Employee> table = waitFor(() -> {
            TableView<Employee> t = dialogNode("allEntries");
            return t != null && !t.getItems().isEmpty() ? t : null;
        });
        fx(() -> {
            // Selects the row with this number and fires the selection window's ok button in one
            // FX call. get fails if the employee is not listed.
            table.getSelectionModel().select(table.getItems().stream().filter(e -> e.getEmployeeNumber().equals(employeeNo)).findFirst().get());
            ((ButtonBase) table.getScene().lookup("#ok")).fire();
            return null;
        });
        settle();
    }

    static void clickDialog(String id) throws Exception {
        // dialogNode resolves to the newest non-main window that holds the id.
        click(dialogNode(id));
    }

    static DialogPane window(String title) throws Exception {
        return fx(() -> {
            for (Window w : Window.getWindows()) {
                // Only a Stage with this exact title and a dialog pane counts. Returning null
                // until then lets waitFor poll for it.
                if (w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.getScene().lookup(".dialog-pane") != null) {
                    return (DialogPane) w.getScene().lookup(".dialog-pane");
                }
            }
            return null;
        });
    }
}
