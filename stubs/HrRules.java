/*
 * Derived replies of the stand-in back end for HR and leave: saving the records whose 1/0 flags the
 * model classes read as booleans, the head of department that an employee save sets, one employee's
 * details, and the leave balances. Each rule is computed from the stored records only. Registered
 * from StubServer.registerRules; the types that use them are in types.txt (derived=...).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

class HrRules {

    static void register(Map<String, StubServer.Rule> rules) {
        rules.put("employeesave", headOfDepartment(save("employees", "employeeNumber", 5, "disabled", "hod", "entitledToLeave")));
        rules.put("holidaysave", save("holidays", "id", 0, "annual"));
        rules.put("leavetypesave", save("leavetypes", "no", 0, "annual", "includePublicHolidays", "includeWeekends"));

        // employeedetails: the one employee whose employeeNumber is given, nested as in the list
        // ({} when there is none)
        rules.put("employeedetails", (p, s) -> {
            String no = p.getOrDefault("employeeNumber", "").trim();
            List<JsonObject> found = no.isEmpty() ? List.of() : s.fetch("employees", Map.of("employeeNumber", no), Map.of());
            return found.isEmpty() ? new JsonObject() : found.get(0);
        });

        // leavebalances: one row per employee, balance = the days allocated to it (leavebalance
        // records) less the days of its posted, not reversed leave applications
        rules.put("leavebalances", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject e : s.records("employees")) {
                String no = StubServer.str(e.get("employeeNumber"));
                double allocated = s.records("leaveallocations").stream()
                        .filter(a -> StubServer.matches(a.get("employee"), no)).mapToDouble(a -> StubServer.num(a, "noOfDays")).sum();
                double taken = s.records("leaveapplications").stream().filter(ShellRules::postedNotReversed)
                        .filter(a -> StubServer.matches(a.get("employee"), no)).mapToDouble(a -> StubServer.num(a, "noOfDays")).sum();
                JsonObject row = new JsonObject();
                row.addProperty("employeeNo", no);
                row.addProperty("employee", fullName(e));
                row.addProperty("balance", Math.round(allocated - taken));
                out.add(row);
            }
            return out;
        });
    }

    /**
     * mastercreate/masterupdate of a collection whose records carry flags that the client sends as
     * 1/0 but the model class reads as booleans: the named flags are stored as true/false, then the
     * record is inserted, or updated when its key is stored (a blank key gets the next number of
     * series, or the highest numeric key + 1 when series is 0). Also usable from other rule files.
     */
    static StubServer.Rule save(String collection, String key, int series, String... flags) {
        return (p, s) -> {
            p.remove("actingUser");
            for (String flag : flags) {
                if (p.containsKey(flag)) p.put(flag, String.valueOf(StubServer.isTrue(StubServer.value(p.get(flag)))));
            }
            List<JsonObject> records = s.records(collection);
            String k = p.getOrDefault(key, "").trim();
            if (k.isEmpty() && series > 0) {
                k = s.nextNumber(series);
                if (k == null) return StubServer.response(false, "Number series " + series + " not found", "", "");
                s.useNumber(series, k);
            } else if (k.isEmpty()) {
                k = String.valueOf(records.stream().mapToLong(r -> (long) StubServer.num(r, key)).max().orElse(0) + 1);
            }
            p.put(key, k);
            JsonObject rec = s.find(collection, key, k);
            if (rec == null) {
                rec = new JsonObject();
                records.add(rec);
            }
            for (Map.Entry<String, String> field : p.entrySet()) rec.add(field.getKey(), StubServer.value(field.getValue()));
            return StubServer.response(true, "Saved successfully", k, "");
        };
    }

    /**
     * Head of department: after save stores an employee, an employee whose hod flag is set heads its
     * department (the department's hod holds its number); a department headed by that employee
     * loses the head when the flag is cleared or the employee moves to another department.
     */
    static StubServer.Rule headOfDepartment(StubServer.Rule save) {
        return (p, s) -> {
            JsonElement reply = save.apply(p, s);
            JsonObject employee = s.find("employees", "employeeNumber", p.get("employeeNumber"));
            if (employee == null) return reply;
            String no = StubServer.str(employee.get("employeeNumber"));
            for (JsonObject department : s.records("departments")) {
                if (StubServer.isTrue(employee.get("hod")) && StubServer.matches(employee.get("department"), StubServer.str(department.get("code")))) {
                    department.addProperty("hod", no);
                } else if (StubServer.matches(department.get("hod"), no)) {
                    department.remove("hod");
                }
            }
            return reply;
        };
    }

    /** The first, middle and last names joined by spaces (the model's getFullName). */
    static String fullName(JsonObject employee) {
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{"firstName", "middleName", "lastName"}) {
            String text = StubServer.str(employee.get(part)).trim();
            if (!text.isEmpty()) name.append(name.length() > 0 ? " " : "").append(text);
        }
        return name.toString();
    }
}
