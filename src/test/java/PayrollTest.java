/*
 * Drives the payroll screens and checks both their tables and the records stored behind them. Once
 * per class, a G/L account, a vendor and a bank are stored, and the bank's returned code is kept
 * for loan forms and vouchers. Before any test that computes pay, payItemsAndSetup stores the same
 * pay item codes and setup row 1 again, so those tests do not rely on one another's order.
 * postedVoucher builds and posts a voucher line by direct calls. The mail and master roll tests
 * use months of next year, while the staff loan test pays the current month. Employee numbers here
 * start with EMPP.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.AllowanceDeductionMatrix;
import classes.AllowancesDeductions;
import classes.Config;
import classes.Employee;
import classes.JsonResponses;
import classes.Month;
import classes.PayrollSetup;
import classes.SalaryAdvance;
import classes.SalaryVoucher;
import classes.StaffLoan;
import classes.TaxTables;
import classes.Year;
import com.google.gson.Gson;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Payroll: the payroll employees screen (card, allocations, payslip by e-mail, master roll), pay
 * item setups, payroll setups, salary vouchers, salary advances and staff loans. Every employee
 * made here has the last name "Paytest" and ends deactivated; pay items carry "Paytest" in their
 * names. Other records (G/L account, vendor, bank) are made once through the stand-in.
 */
class PayrollTest extends FxTestSupport {

    static final String GL = "PAYGL1", VENDOR = "PAYVEN1";
    static String bank;
    /**
     * Read from the clock when the class loads. MONTH is 1 to 12 and is used as MONTH - 1 to index
     * the month combo, which puts January first.
     */
    static final int MONTH = LocalDate.now().getMonthValue(), YEAR = LocalDate.now().getYear();

    @BeforeAll
    static void accountsVendorAndBank() {
        call("mastercreate?type=createglaccount", "accountNumber", GL, "accountName", "Salaries Paytest", "allowPosting", 1);
        call("mastercreate?type=vendor", "vendorNumber", VENDOR, "fName", "Revenue", "lName", "Paytest");
        // The bank code comes back in overLoad1 and is matched later against each Bank's code as
        // text.
        bank = call("mastercreate?type=bank", "bankName", "Paytest Bank", "bankBranch", "Town", "accountNumber", "0101").getOverLoad1();
    }

    @AfterAll
    static void deactivateTheEmployeesMadeHere() {
        // Only last name Paytest is fetched, so employees of other test classes are left active.
        for (Employee e : new Gson().fromJson(Config.loadDataFromPhp("masterfetch?type=employees", params("lastName", "Paytest"), null), Employee[].class)) {
            call("masterupdate?type=deactivateemployee", "employeeNo", e.getEmployeeNumber());
        }
    }

    @Test
    void thePayrollCardSavesBankBasicPayAndStatutoryFlagsAndKeepsThePhoto() throws Exception {
        // The photo is the Base64 text of a file in the working directory. It is compared at the
        // end with the stored photoBlob to show that saving the card keeps it.
        String photo = java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("loading.gif")));
        String no = employee("Amani", "photo", photo);
        openMenu("Payroll Employees");
        shown("allEmployees", (Employee e) -> e.getEmployeeNumber().equals(no));
        fx(() -> {
            ((TextField) screen("searchBar")).setText("amani paytest");
            return null;
        });
        assertEquals(List.of(no), fx(() -> ((TableView<Employee>) screen("allEmployees")).getItems().stream().map(Employee::getEmployeeNumber).toList()));
        select("allEmployees", (Employee e) -> e.getEmployeeNumber().equals(no));
        fireLater(screen("edit"));
        type("phoneNumber", "0712");
        type("basicSalary", "52000");
        type("bank", "Equity");
        fx(() -> {
            ((CheckBox) dialogNode("paysPaye")).setSelected(true);
            ((ComboBox<String>) dialogNode("paymentMethod")).setValue("Bank");
            return null;
        });
        click(dialogNode("editEmployee"));
        // The four-digit phone number is refused before anything is sent, with the text ending in
        // a space.
        assertEquals("Please input a valid phone number. ", paneText());
        type("phoneNumber", "0712345678");
        // the save is sent off the FX thread: the card stays open, showing the wait message, until the reply
        ButtonBase save = dialogNode("editEmployee");
        // The fire and the check run in one FX call, so the window and its wait message are read
        // before any reply can be handled. A closed window yields a text that fails the assertion.
        assertEquals("Please wait while we add the employee.........", fx(() -> {
            save.fire();
            return save.getScene().getWindow().isShowing() ? paneText() : "closed before the reply";
        }));
        settle();
        // Polls until the row shows a basic salary above zero, then compares its formatted text,
        // 52000 as 52,000.00.
        assertEquals("52,000.00", waitFor(() -> {
            Employee e = rows("allEmployees", Employee.class).stream().filter(x -> x.getEmployeeNumber().equals(no)).findFirst().orElse(null);
            return e != null && e.getBasicSalary() > 0 ? e.getBasicSalaryString() : null;
        }));
        Employee stored = new Employee().getEmployeeDetails(no, null);
        // The stored record shows PAYE as ticked, and NHIF, which was left unticked, as false.
        assertTrue(stored.isPaysPAYE() && !stored.isPaysNHIF());
        assertEquals("Equity", stored.getBank());
        assertEquals("Bank", stored.getPaymentMethod());
        assertEquals("Amani", stored.getFirstName());
        assertEquals(photo, stored.getPhotoBlob());
    }

    @Test
    void allowancesAreAllocatedToAnEmployeeAndRemoved() throws Exception {
        String no = employee("Baraka");
        // Stores an allowance with code ALWP-OT directly so that the earnings dialog's combo lists
        // it.
        call("mastercreate?type=payrollallowance", "allowanceCode", "ALWP-OT", "allowanceName", "Overtime Paytest", "allowanceGLAccount", GL, "taxable", 1, "disabled", 0);
        openMenu("Payroll Employees");
        select("allEmployees", (Employee e) -> e.getEmployeeNumber().equals(no));
        fireLater(screen("earnings"));
        ComboBox<AllowancesDeductions> items = dialogNode("allowanceDeduction");
        // The combo is filled after the dialog opens, so the item is polled for rather than read
        // at once.
        AllowancesDeductions overtime = waitFor(() -> fx(() -> items.getItems().stream().filter(i -> i.getCode().equals("ALWP-OT")).findFirst().orElse(null)));
        fx(() -> {
            items.setValue(overtime);
            ((ComboBox<String>) dialogNode("calculationMethod")).setValue("Percentage of Basic Salary");
            return null;
        });
        type("amountRate", "150");
        click(dialogNode("addAllowance"));
        // Under percentage of basic salary, a rate of 150 is refused, while 10 is accepted next.
        assertEquals("Percentage rate cannot be greater than 100 ", paneText());
        type("amountRate", "10");
        click(dialogNode("addAllowance"));
        assertEquals("Saved successfully", paneText());
        TableView<AllowanceDeductionMatrix> entries = dialogNode("allEntries");
        // The employee is new, so the table is expected to hold exactly the one allocation.
        AllowanceDeductionMatrix entry = waitFor(() -> fx(() -> entries.getItems().size() == 1 ? entries.getItems().get(0) : null));
        assertEquals("10.00 %", entry.getAmountRateString());
        assertEquals("Overtime Paytest", entry.getAllowanceDeduction().getName());
        fx(() -> {
            // Each row carries its own delete button. Firing it should empty the table, which the
            // next step polls for.
            entry.getDelete().fire();
            return null;
        });
        waitFor(() -> fx(() -> entries.getItems().isEmpty()));
        closeDialog("allEntries");
    }

    @Test
    void aSalaryVoucherComputesEachEmployeesPayAndIsPosted() throws Exception {
        payItemsAndSetup();
        String no = employee("Chege");
        // Basic pay of 40,000 with PAYE, NHIF and NSSF all due is what the expected figures below
        // are built from.
        call("mastercreate?type=payrollemployees", "employeeNumber", no, "basicSalary", 40000, "paysPAYE", 1, "paysNHIF", 1, "paysNSSF", 1, "suspendPay", 0);
        allocate(no, "ALWP-HOUSE", "Fixed Amount", 10000, "Earning");
        // Sacco is 5% of the 40,000 basic pay, which is 2,000.
        allocate(no, "DEDP-SACCO", "Percentage of Basic Salary", 5, "Deduction");
        String today = LocalDate.now().toString();
        // Posting an advance of 3,000 and a loan of 5,000 repaid at 2,000 a month gives the two
        // deduction columns 3,000 and 2,000.
        String advance = call("mastercreate?type=salaryadvance", "employee", no, "amount", 3000, "date", today, "bank", bank).getOverLoad1();
        call("masterpost?type=salaryadvance", "loanNo", advance);
        String loan = call("mastercreate?type=staffloan", "employee", no, "amount", 5000, "monthlyRepayments", 2000, "date", today, "bank", bank).getOverLoad1();
        call("masterpost?type=staffloan", "loanNo", loan);

        openMenu("Process Payroll");
        click(screen("newRecord"));
        ComboBox<Month> month = dialogNode("payrollMonth");
        // The month is cleared only once the year list is filled, so the save below runs without a
        // month.
        waitFor(() -> fx(() -> !((ComboBox<Year>) dialogNode("payrollYear")).getItems().isEmpty()));
        fx(() -> {
            month.setValue(null);
            return null;
        });
        click(dialogNode("save"));
        // The pane text is polled until it is not empty, because the refusal can arrive after the
        // click settles.
        assertEquals("Please select the payroll month", waitFor(() -> "".equals(paneText()) ? null : paneText()));
        javafx.scene.Node masker = dialogNode("masker");
        // The masker that covers the form while it works must be hidden again after a refused
        // save.
        assertTrue(fx(() -> !masker.isVisible()), "the form is not left covered after a refused save");
        fx(() -> {
            // Picks the current month by position and saves again. The voucher matrix then lists
            // one row per employee, with the employee number in column 0.
            month.setValue(month.getItems().get(MONTH - 1));
            return null;
        });
        click(dialogNode("save"));
        TableView<ObservableList<String>> matrix = dialogNode("allEntries");
        int row = waitFor(() -> fx(() -> {
            for (int i = 0; i < matrix.getItems().size(); i++) if (matrix.getItems().get(i).get(0).equals(no)) return i;
            return null;
        }));
        // gross 50,000 (taxable); PAYE on the 26,000 above 24,000 by the listed tax brackets: 10% of
        // 24,000 + 25% of 2,000; NHIF of the listed band from 50,000; NSSF 6% of basic
        Map<String, String> expected = new LinkedHashMap<>(Map.of("Basic Pay Paytest", "40,000.00", "House Paytest", "10,000.00",
                "PAYE Paytest", "2,900.00", "NHIF Paytest", "1,200.00", "NSSF Paytest", "2,400.00", "Sacco Paytest", "2,000.00",
                "Advance Paytest", "3,000.00", "Loans Paytest", "2,000.00", "Net Salary", "36,500.00"));
        // Net pay traced: 50,000 gross minus 2,900 + 1,200 + 2,400 + 2,000 + 3,000 + 2,000 =
        // 13,500 leaves 36,500. The key is passed as the failure message.
        for (Map.Entry<String, String> e : expected.entrySet()) {
            assertEquals(e.getValue(), fx(() -> cell(matrix, row, e.getKey())), e.getKey());
        }
        // The voucher number is read before posting, because the form closes once the voucher is
        // posted.
        String voucherNo = fx(() -> ((Label) dialogNode("voucherNo")).getText());

        // Post asks for confirmation in a blocking alert, so the fire is queued and OK is pressed
        // on the alert found by alert.
        fireLater(dialogNode("post"));
        fx(() -> {
            DialogPane confirm = (DialogPane) alert().getScene().lookup(".dialog-pane");
            ((Button) confirm.lookupButton(ButtonType.OK)).fire();
            return null;
        });
        settle();
        // A null result shows the voucher form has closed after posting.
        assertNull(dialogNode("payrollMonth"));
        openMenu("Posted Payroll");
        SalaryVoucher posted = shown("allEntriesTable", (SalaryVoucher v) -> v.getVoucherNo().equals(voucherNo));
        assertTrue(posted.isPosted());
        // The posted voucher's month code must equal the current month chosen above.
        assertEquals(MONTH, posted.getMonth().getCode());
    }

    @Test
    void taxBracketsAndNhifRatesListTheBandsThatPayrollReads() throws Exception {
        openMenu("Tax Brackets");
        TaxTables second = shown("allEntriesTable", (TaxTables b) -> b.getBandNo().equals("2"));
        // Band 2 runs from 24,000 to 32,333 at 25%. These are the figures behind the 2,900 PAYE
        // expected in the voucher test.
        assertEquals(List.of("24,000.00", "32,333.00", "25.00"), List.of(second.getLowerLimit(), second.getUpperLimit(), second.getPercentageRate()));
        assertEquals("10.00", listed(TaxTables.class, b -> b.getBandNo().equals("1")).getPercentageRate());
        // All three editing buttons are disabled, so the tax brackets are shown for reading only.
        assertTrue(fx(() -> screen("newRecord").isDisabled() && screen("editRecord").isDisabled() && screen("deleteRecord").isDisabled()));
        openMenu("NHIF Rates");
        // NHIF rates use the same row type. For the band from 50,000, the percentage field holds
        // the amount 1,200, matching the voucher's NHIF column.
        assertEquals("1,200.00", shown("allEntriesTable", (TaxTables b) -> b.getLowerLimit().equals("50,000.00")).getPercentageRate());
    }

    @Test
    void aPayslipIsSentByMailWithTheFinishedPdf() throws Exception {
        String no = employee("Dalia", "email", "dalia.paytest@example.test");
        // Next year's January keeps this voucher apart from the current-month payroll of other
        // tests.
        int year = YEAR + 1;
        postedVoucher(1, year, no, 30000);
        // The payslip is written to the reports directory under the employee's number. It is
        // removed first so that its existence can be tested.
        Path pdf = Path.of(Config.getReportURL(), no + ".pdf");
        Files.deleteIfExists(pdf);
        // A local SMTP server on a free port receives the mail, and its port is passed through the
        // smtpPort property.
        GreenMail mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            System.setProperty("smtpPort", String.valueOf(mail.getSmtp().getPort()));
            openMenu("Payroll Employees");
            select("allEmployees", (Employee e) -> e.getEmployeeNumber().equals(no));
            fireLater(screen("payslip"));
            click(dialogNode("sendViaEmail"));
            // With neither month nor year chosen, both are reported, in this order.
            assertEquals("Please select the month\nPlease select the year", paneText());
            fx(() -> {
                ComboBox<Month> month = dialogNode("month");
                month.setValue(month.getItems().get(0));
                ComboBox<Year> years = dialogNode("year");
                years.setValue(years.getItems().stream().filter(y -> y.getYear() == year).findFirst().get());
                return null;
            });
            javafx.application.Platform.runLater(((ButtonBase) dialogNode("sendViaEmail"))::fire);
            // This check runs after the queued fire. A PDF that is still missing shows the payslip
            // is not produced on the FX thread, so windows keep responding.
            assertTrue(fx(() -> !Files.exists(pdf)), "the windows answer while the payslip is made");
            // Waits for up to 10 s for one message to arrive.
            assertTrue(mail.waitForIncomingEmail(10000, 1));
            MimeMessage message = mail.getReceivedMessages()[0];
            assertEquals("dalia.paytest@example.test", message.getAllRecipients()[0].toString());
            // Body part 1 of the multipart message is read as the attachment.
            Part attachment = ((Multipart) message.getContent()).getBodyPart(1);
            assertEquals("Payslip.pdf", attachment.getFileName());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            attachment.getInputStream().transferTo(bytes);
            // The attachment must match, byte for byte, the PDF left in the reports directory.
            assertArrayEquals(Files.readAllBytes(pdf), bytes.toByteArray());
            assertTrue(new String(bytes.toByteArray(), 0, 5).startsWith("%PDF"));
            // The payslip dialog has closed after sending.
            assertNull(dialogNode("sendViaEmail"));
        } finally {
            // The mail server is stopped and the PDF removed even when an assertion fails.
            mail.stop();
            Files.deleteIfExists(pdf);
        }
    }

    @Test
    void theMasterRollReportOpensForAPostedMonth() throws Exception {
        String no = employee("Esther");
        postedVoucher(2, YEAR + 1, no, 20000);
        openMenu("Payroll Employees");
        fireLater(screen("masterRoll"));
        fx(() -> {
            ComboBox<Month> month = dialogNode("month");
            // Item index 1 is February, the month posted by postedVoucher(2, ...).
            month.setValue(month.getItems().get(1));
            ComboBox<Year> years = dialogNode("year");
            years.setValue(years.getItems().stream().filter(y -> y.getYear() == YEAR + 1).findFirst().get());
            return null;
        });
        click(dialogNode("generate"));
        // Success is the appearance of an AWT frame titled Master Roll, which reportShown then
        // disposes.
        assertTrue(reportShown("Master Roll"));
    }

    @Test
    void anAllowanceIsAddedAndEdited() throws Exception {
        openMenu("Allowances Setup");
        click(screen("newRecord"));
        click(dialogNode("save"));
        // An empty form reports the name and the G/L account, each message ending in a space.
        assertEquals("Please specify a name \nPlease select a G/L Account ", paneText());
        type("allowanceName", "Commuter Paytest");
        fx(() -> {
            ComboBox<classes.Account> accounts = dialogNode("glAccount");
            accounts.setValue(accounts.getItems().stream().filter(a -> a.getAccountNumber().equals(GL)).findFirst().get());
            return null;
        });
        click(dialogNode("save"));
        assertEquals("Saved successfully", paneText());
        // The code is assigned on save, starts with ALW, and is the only key used to find the
        // record again.
        String code = fx(() -> ((Label) dialogNode("allowanceCode")).getText());
        assertTrue(code.startsWith("ALW"));
        // The form is closed before the list row is selected and edited.
        closeDialog("allowanceName");
        select("allEntriesTable", (AllowancesDeductions a) -> a.getCode().equals(code));
        click(screen("editRecord"));
        assertEquals("Commuter Paytest", fx(() -> ((TextField) dialogNode("allowanceName")).getText()));
        type("allowanceName", "Transport Paytest");
        click(dialogNode("save"));
        closeDialog("allowanceName");
        AllowancesDeductions edited = shown("allEntriesTable", (AllowancesDeductions a) -> a.getCode().equals(code) && a.getName().equals("Transport Paytest"));
        // After the rename, the G/L account set on creation is still linked.
        assertEquals(GL, edited.getGlAccount().getAccountNumber());
    }

    @Test
    void aLoanDeductionIsLinkedToAGlAccountThroughTheSelectionDialog() throws Exception {
        openMenu("Deductions Setup");
        click(screen("newRecord"));
        type("deductionName", "Welfare Paytest");
        click(dialogNode("save"));
        // Without the loan or advance box ticked, the deduction needs a vendor, so the save is
        // refused.
        assertEquals("Please select a vendor ", paneText());
        // Ticking loan or advance lets a G/L account, picked in the search dialog, stand in place
        // of a vendor.
        click(dialogNode("loanAdvance"));
        fireLater(dialogNode("search"));
        TableView<classes.Account> accounts = waitFor(() -> {
            TableView<classes.Account> t = dialogNode("allEntries");
            return t != null && !t.getItems().isEmpty() ? t : null;
        });
        fx(() -> {
            accounts.getSelectionModel().select(accounts.getItems().stream().filter(a -> a.getAccountNumber().equals(GL)).findFirst().get());
            ((ButtonBase) accounts.getScene().lookup("#ok")).fire();
            return null;
        });
        settle();
        click(dialogNode("save"));
        assertEquals("Saved successfully", paneText());
        String code = fx(() -> ((Label) dialogNode("deductionCode")).getText());
        closeDialog("deductionName");
        AllowancesDeductions saved = shown("allEntriesTable", (AllowancesDeductions a) -> a.getCode().equals(code));
        assertTrue(saved.isLoanAdvance());
        // vendorGlAccount holds the linked account's name, not its number.
        assertEquals("Salaries Paytest", saved.getVendorGlAccount());
        // The deductions list is expected to show only rows of type Deduction.
        assertTrue(rows("allEntriesTable", AllowancesDeductions.class).stream().allMatch(a -> "Deduction".equals(a.getType())));
    }

    @Test
    void thePayrollSetupIsSavedAndShownAgain() throws Exception {
        payItemsAndSetup();
        // Clears the PAYE code and the minimum taxable amount from row 1, so the values checked
        // next come only from this screen's save.
        call("mastercreate?type=payrollsetup", "id", 1, "PAYEGL", "", "minTaxableAmount", 0);
        openMenu("Payroll Setups");
        ComboBox<AllowancesDeductions> paye = screen("payeDeductionCode");
        waitFor(() -> fx(() -> paye.getItems().stream().anyMatch(i -> i.getCode().equals("DEDP-PAYE"))));
        // The PAYE combo offers only deductions.
        assertTrue(fx(() -> paye.getItems().stream().allMatch(i -> "Deduction".equals(i.getType()))));
        fx(() -> {
            paye.setValue(paye.getItems().stream().filter(i -> i.getCode().equals("DEDP-PAYE")).findFirst().get());
            ((TextField) screen("tfTaxable")).setText("24000");
            ((Button) screen("btnSave")).fire();
            return null;
        });
        assertEquals("Saved successfully", fx(() -> ((NotificationPane) screen("notificationPane")).getText()));
        PayrollSetup setup = PayrollSetup.getSetup(null);
        assertEquals("DEDP-PAYE", setup.getPAYECode());
        assertEquals(24000, setup.getMinTaxableAmount());
        // The basic salary code stored by payItemsAndSetup is still there after this screen's
        // save.
        assertEquals("ALWP-BASIC", setup.getBasicSalaryCode());
        openMenu("Payroll Setups");
        ComboBox<AllowancesDeductions> shownPaye = screen("payeDeductionCode");
        assertEquals("DEDP-PAYE", waitFor(() -> fx(() -> shownPaye.getValue() == null ? null : shownPaye.getValue().getCode())));
        // DEDP-PAYE was stored with VENDOR, whose name reads Revenue Paytest.
        assertEquals("Revenue Paytest", fx(() -> String.valueOf(((ComboBox<?>) screen("cbPAYE")).getValue())));

        // lists that cannot be fetched (no server) leave the screen uncovered with a message
        String server = System.getProperty("server");
        // A free port has nothing listening, so the screen's list loads fail. The address is
        // restored in finally so that later tests reach the server again.
        System.setProperty("server", "http://127.0.0.1:" + freePort() + "/");
        try {
            openMenu("Payroll Setups");
        } finally {
            System.setProperty("server", server);
        }
        javafx.scene.Node masker = fx(() -> ((javafx.scene.Node) screen("apPayrollSetups")).lookup(".masker-pane"));
        assertEquals("We encountered an error while processing your request. Please try again later",
                waitFor(() -> masker.isVisible() ? null : ((NotificationPane) screen("notificationPane")).getText()));
    }

    @Test
    void aSalaryAdvanceIsSavedPostedAndReversed() throws Exception {
        String no = employee("Faith");
        openMenu("New Salary Advance");
        click(screen("newRecord"));
        click(dialogNode("btnSave"));
        // An empty form gives four messages, in this order. The text is polled because it can be
        // set after the click settles.
        assertEquals("Select a valid employee\nEnter a valid amount\nSelect a valid Bank\nSelect a valid date", waitFor(() -> "".equals(paneText()) ? null : paneText()));
        fillLoanForm(no, "3000");
        click(dialogNode("btnPost"));
        // The form closes on posting, so its post button is gone.
        assertNull(dialogNode("btnPost"));
        openMenu("Posted Salary Advance");
        SalaryAdvance posted = shown("allEntriesTable", (SalaryAdvance a) -> a.getEmployee().getEmployeeNumber().equals(no));
        assertEquals(3000, posted.getAmount());
        select("allEntriesTable", (SalaryAdvance a) -> a.getId().equals(posted.getId()));
        click(screen("editRecord"));
        click(dialogNode("btnReverse"));
        openMenu("Reversed Salary Advance");
        shown("allEntriesTable", (SalaryAdvance a) -> a.getId().equals(posted.getId()));
    }

    @Test
    void aStaffLoanIsPostedClearedByPayrollAndReversed() throws Exception {
        payItemsAndSetup();
        String no = employee("Gitau");
        openMenu("New Staff Loans");
        click(screen("newRecord"));
        fillLoanForm(no, "4000");
        click(dialogNode("btnPost"));
        // A staff loan is refused at posting while its monthly repayment is empty, which a salary
        // advance does not require.
        assertEquals("Enter a valid monthly repayments", paneText());
        type("monthlyPayments", "4000");
        click(dialogNode("btnPost"));
        openMenu("Posted Staff Loans");
        StaffLoan loan = shown("allEntriesTable", (StaffLoan l) -> l.getEmployee().getEmployeeNumber().equals(no));
        assertEquals(4000, loan.getMonthlyRepayment());

        // A current-month voucher with a basic pay of 10,000 deducts the 4,000 repayment, which
        // equals the whole loan. The loan then moves from posted to cleared.
        postedVoucher(MONTH, YEAR, no, 10000);
        openMenu("Cleared Staff Loans");
        shown("allEntriesTable", (StaffLoan l) -> l.getId().equals(loan.getId()));
        openMenu("Posted Staff Loans");
        // A cleared loan must no longer appear among the posted ones.
        assertTrue(rows("allEntriesTable", StaffLoan.class).stream().noneMatch(l -> l.getId().equals(loan.getId())));
        openMenu("Cleared Staff Loans");
        select("allEntriesTable", (StaffLoan l) -> l.getId().equals(loan.getId()));
        click(screen("editRecord"));
        click(dialogNode("btnReverse"));
        openMenu("Reversed Staff Loans");
        shown("allEntriesTable", (StaffLoan l) -> l.getId().equals(loan.getId()));
    }

    // ------------------------------------------------------------------ helpers

    /** The pay items, allocations' targets and the setup (row 1) the payroll tests compute with. */
    static void payItemsAndSetup() {
        call("mastercreate?type=payrollallowance", "allowanceCode", "ALWP-BASIC", "allowanceName", "Basic Pay Paytest", "allowanceGLAccount", GL, "taxable", 1, "disabled", 0);
        call("mastercreate?type=payrollallowance", "allowanceCode", "ALWP-HOUSE", "allowanceName", "House Paytest", "allowanceGLAccount", GL, "taxable", 1, "disabled", 0);
        for (String name : new String[]{"PAYE", "NHIF", "NSSF", "SACCO"}) {
            // Names are chosen to match the voucher matrix headers: PAYE Paytest, NHIF Paytest,
            // NSSF Paytest and Sacco Paytest.
            call("mastercreate?type=payrolldeduction", "deductionCode", "DEDP-" + name, "deductionName", (name.equals("SACCO") ? "Sacco" : name) + " Paytest",
                    "deductionVendor", VENDOR, "taxable", 0, "disabled", 0, "loanAdvance", 0);
        }
        for (String name : new String[]{"Advance", "Loans"}) {
            // These two deductions are marked loanAdvance and point at the G/L account. They carry
            // advance and loan recovery in the voucher.
            call("mastercreate?type=payrolldeduction", "deductionCode", "DEDP-" + name.toUpperCase(), "deductionName", name + " Paytest",
                    "deductionVendor", GL, "taxable", 0, "disabled", 0, "loanAdvance", 1);
        }
        // Setup row 1 links basic pay, PAYE, NHIF, NSSF, advance and loans to these codes. It also
        // sets the 24,000 minimum taxable amount used in the PAYE example.
        assertTrue(call("mastercreate?type=payrollsetup", "id", 1, "basicSalaryGL", "ALWP-BASIC", "PAYEGL", "DEDP-PAYE", "NHIFGL", "DEDP-NHIF", "NSSFGL", "DEDP-NSSF",
                "advanceGL", "DEDP-ADVANCE", "loansGL", "DEDP-LOANS", "minTaxableAmount", 24000).isStatus());
    }

    static void allocate(String employeeNo, String code, String method, double amountRate, String type) {
        // The start date lies two years back, so the allocation already applies in the current
        // month's payroll.
        assertTrue(call("mastercreate?type=allowancedeductionmatrix", "employeeNo", employeeNo, "code", code, "calculationMethod", method,
                "amountRate", amountRate, "startDate", LocalDate.now().minusYears(2).toString(), "endDate", null, "disabled", 0, "type", type).isStatus());
    }

    /** A posted voucher of month and year with the line of one employee paid this basic salary. */
    static void postedVoucher(int month, int year, String employeeNo, double basic) {
        // Only the basic pay is set here, and the call's result is not checked.
        call("mastercreate?type=payrollemployees", "employeeNumber", employeeNo, "basicSalary", basic);
        // An empty voucher number is sent, and the number assigned to the voucher comes back in
        // overLoad1.
        String voucherNo = call("mastercreate?type=salaryvoucher", "voucherNo", "", "month", month, "year", year, "bankCode", bank,
                "disbursementDate", LocalDate.now().toString(), "caretaker", 0).getOverLoad1();
        assertTrue(call("mastercreate?type=salaryvoucherline", "employeeNo", employeeNo, "voucherNo", voucherNo, "month", month, "year", year).isStatus());
        assertTrue(call("masterpost?type=salaryvoucher", "voucherNo", voucherNo).isStatus());
    }

    /** Employee, amount, bank and date of the open salary advance or staff loan form. */
    static void fillLoanForm(String employeeNo, String amount) throws Exception {
        // The form loads its banks after opening, so filling waits for them first.
        waitFor(() -> fx(() -> !((ComboBox<?>) dialogNode("cbBank")).getItems().isEmpty()));
        fx(() -> {
            ComboBox<Employee> employees = dialogNode("cbEmployee");
            employees.setValue(employees.getItems().stream().filter(e -> e.getEmployeeNumber().equals(employeeNo)).findFirst().get());
            ComboBox<classes.Bank> banks = dialogNode("cbBank");
            // The bank's code is compared as text with the code returned when the bank was stored.
            banks.setValue(banks.getItems().stream().filter(b -> String.valueOf(b.getCode()).equals(bank)).findFirst().get());
            ((DatePicker) dialogNode("dpDate")).setValue(LocalDate.now());
            return null;
        });
        type("tfAmount", amount);
    }

    /** Stores an active employee "<first> Paytest" (with extra fields) and gives its number. */
    static String employee(String firstName, Object... more) {
        // employee("Baraka") gives EMPPBARAKA, distinct from the HR tests' EMPHBARAKA.
        String number = "EMPP" + firstName.toUpperCase();
        Map<String, Object> p = params("employeeNumber", number, "fName", firstName, "lName", "Paytest", "phoneNumber", "0700000000", "caretaker", 0);
        p.putAll(params(more));
        assertTrue(new Gson().fromJson(Config.loadDataFromPhp("mastercreate?type=employee", p, null), JsonResponses.class).isStatus());
        return number;
    }

    /** The text of the matrix cell in the column (or nested earnings/deductions column) with this header. */
    static String cell(TableView<ObservableList<String>> table, int row, String header) {
        // Looks at top-level headers and at one level of nested columns. It gives null when no
        // header matches, which fails the assertion that names the header.
        for (TableColumn<ObservableList<String>, ?> column : table.getColumns()) {
            if (header.equals(column.getText())) return String.valueOf(column.getCellData(row));
            for (TableColumn<ObservableList<String>, ?> sub : column.getColumns()) {
                if (header.equals(sub.getText())) return String.valueOf(sub.getCellData(row));
            }
        }
        return null;
    }

    /** The open alert's window, for use on the FX thread. */
    static Window alert() {
        // Returns the first showing window in the window list that holds a dialog pane. That is
        // not necessarily the newest one.
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w.getScene() != null && w.getScene().lookup(".dialog-pane") != null) return w;
        }
        return null;
    }
}
