import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import classes.Config;
import classes.JsonResponses;
import java.time.LocalDate;
import javafx.collections.FXCollections;
import org.junit.jupiter.api.Test;

/**
 * Config's conversions and checks that every screen rests on.
 */
class ConfigTest {

    @Test
    void datesRoundTripAsIsoTextAndBadTextThrows() {
        assertEquals("2026-03-05", Config.localDateToString(LocalDate.of(2026, 3, 5)));
        assertEquals(LocalDate.of(2026, 3, 5), Config.stringToLocalDate("2026-03-05"));
        assertThrows(NullPointerException.class, () -> Config.localDateToString(null));
        assertThrows(Exception.class, () -> Config.stringToLocalDate("05/03/2026"));
        assertEquals("2026-03-05", Config.excelDateToDate("5-Mar-2026"));
        assertEquals("2020-01-01", Config.excelDateToDate("43831.0"));
    }

    @Test
    void numbersAreGroupedForDisplayAndParseableForEditing() {
        assertEquals("1,234,567.50", Config.formatNumber(1234567.5));
        assertEquals(1234567.5, Double.parseDouble(Config.doubleToString(1234567.5)));
    }

    @Test
    void requiredFieldsReportEveryShortValueWithTrueMeaningFailed() {
        JsonResponses failed = new Config().checkRequiredFields(FXCollections.observableArrayList("", "ab", "x"),
                FXCollections.observableArrayList("Name", "Password", "Optional"), new int[]{1, 4, 0});
        assertTrue(failed.isStatus());
        assertTrue(failed.getMessage().contains("Name"));
        assertTrue(failed.getMessage().contains("Password"));
        assertFalse(failed.getMessage().contains("Optional"));
        JsonResponses passed = new Config().checkRequiredFields(FXCollections.observableArrayList("Jane", "abcd"),
                FXCollections.observableArrayList("Name", "Password"), new int[]{1, 4});
        assertFalse(passed.isStatus());
    }
}
