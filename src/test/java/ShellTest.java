import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.Config;
import classes.ItemBrand;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.Test;

/**
 * The start, the dashboard and the router with the generic list.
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
        openMenu("Dashboard");
        double before = Double.parseDouble(fx(() -> ((Label) screen("totalEmployeesLabel")).getText()).replace(",", ""));
        for (String number : new String[]{"EMP91", "EMP92"}) {
            Map<String, Object> employee = new LinkedHashMap<>();
            employee.put("employeeNumber", number);
            employee.put("firstName", "Test");
            Config.loadDataFromPhp("mastercreate?type=employee", employee, null);
        }
        openMenu("Home");
        assertEquals(Config.formatNumber(before + 2), fx(() -> ((Label) screen("totalEmployeesLabel")).getText()));
    }

    @Test
    void aRecordMadeThroughTheListsNewFormShowsInTheList() throws Exception {
        openMenu("Item Brand");
        fx(() -> {
            ((Button) screen("newRecord")).fire();
            return null;
        });
        settle();
        fx(() -> {
            ((TextField) dialogNode("tfName")).setText("Acme");
            ((Button) dialogNode("btnSave")).fire();
            return null;
        });
        settle();
        TableView<ItemBrand> table = screen("allEntriesTable");
        assertTrue(fx(() -> table.getItems().stream().anyMatch(brand -> "Acme".equals(brand.getName()))));
    }
}
