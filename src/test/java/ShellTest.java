/*
 * Checks the application's state right after start-up and the dashboard's employee total, using
 * the helpers inherited from FxTestSupport (fx, menu, screen, find, openMenu and the shared stub).
 * The first test reads the top level of the navigation tree and the signed-in user label. The
 * second test holds the stub's monitor to catch the dashboard mid-load, then adds employees and
 * checks that the total grows.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.Config;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.scene.control.Label;
import org.junit.jupiter.api.Test;

/**
 * The start and the dashboard.
 */
class ShellTest extends FxTestSupport {

    @Test
    void startSignsInTheAdministratorAndShowsEveryAttachedSection() throws Exception {
        List<String> sections = fx(() -> menu().getRoot().getChildren().stream()
                .map(item -> item.getValue().getDescription()).collect(Collectors.toList()));
        assertEquals(List.of("Home", "Dashboard", "Customers", "Vendors", "Fixed Assets", "Finance", "Shop",
                "HR and Payroll", "SMS", "IT Administration"), sections);
        assertEquals("System Administrator", fx(() -> ((Label) screen("userName")).getText()));
    }

    @Test
    void dashboardCountsTheStoredEmployees() throws Exception {
        synchronized (stub) { // the stand-in answers only once this is left: the screen still answers, its masker shown
            fx(() -> menu().getSelectionModel().select(find(menu().getRoot(), "Dashboard")));
            // The pause gives the Dashboard selection time to start its load, which cannot finish
            // while the monitor is held, so the masker is still showing.
            Thread.sleep(300);
            assertTrue(fx(() -> screen("maskerPane").isVisible()));
        }
        // Once the monitor is released the load can finish, so opening Dashboard here reads a
        // settled total.
        openMenu("Dashboard");
        // Commas are stripped before parsing, so a label of "1,234" gives 1234.0.
        double before = Double.parseDouble(fx(() -> ((Label) screen("totalEmployeesLabel")).getText()).replace(",", ""));
        for (String number : new String[]{"EMP91", "EMP92"}) {
            Map<String, Object> employee = new LinkedHashMap<>();
            employee.put("employeeNumber", number);
            employee.put("firstName", "Test");
            // Each employee is created straight through the same endpoint the application calls,
            // bypassing the screens, with only a number and a first name.
            Config.loadDataFromPhp("mastercreate?type=employee", employee, null);
        }
        openMenu("Home");
        // The expected text is built with Config.formatNumber, so any separators match how the
        // label renders the new total.
        assertEquals(Config.formatNumber(before + 2), fx(() -> ((Label) screen("totalEmployeesLabel")).getText()));
    }
}
