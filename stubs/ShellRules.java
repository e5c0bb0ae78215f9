/*
 * Derived replies of the stand-in back end for the shell: users and roles, the role's dashboard
 * matrix and the dashboard figures. Each rule is computed from the stored records only.
 * Registered from StubServer.registerRules; the types that use them are in types.txt (derived=...).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

class ShellRules {

    static void register(Map<String, StubServer.Rule> rules) {
        // users: the matching user records, userRole nested as the role, each user given its role's
        // matrixDetails (menu id -> "1"/"0"); passwords are never sent back
        rules.put("users", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject u : s.fetch("users", p, Map.of())) {
                u.remove("password");
                JsonElement role = u.get("userRole");
                JsonElement matrix = role != null && role.isJsonObject() ? role.getAsJsonObject().get("matrixDetails") : null;
                u.add("matrixDetails", matrix != null && matrix.isJsonObject() ? matrix : new JsonObject());
                out.add(u);
            }
            return out;
        });

        // updateuser: the user stored as oldUserName (its name before the edit) takes the params, the
        // new userName too; a userName that another user holds is refused, as adduser refuses it
        rules.put("updateuser", (p, s) -> {
            JsonObject u = s.find("users", "userName", p.get("oldUserName"));
            if (u == null) return StubServer.response(false, "Record not found", "", "");
            JsonObject holder = s.find("users", "userName", p.get("userName"));
            if (holder != null && holder != u) return StubServer.response(false, p.get("userName") + " already exists", "", "");
            p.forEach((k, v) -> {
                if (!k.equals("oldUserName") && !k.equals("actingUser")) u.add(k, StubServer.value(v));
            });
            return StubServer.response(true, "Updated successfully", StubServer.str(u.get("userName")), "");
        });

        // dashboardmatrix: one row per submodule (of moduleId when given) for role roleId; view = the
        // role grants the submodule's selectionCode; row id = roleId * 1000 + submodule id
        rules.put("dashboardmatrix", (p, s) -> {
            JsonArray out = new JsonArray();
            JsonObject role = s.find("userroles", "id", p.get("roleId"));
            if (role == null) return out;
            for (JsonObject sub : s.fetch("submodules", Map.of(), Map.of())) {
                JsonObject module = sub.getAsJsonObject("module");
                String moduleId = p.getOrDefault("moduleId", "");
                if (!moduleId.isEmpty() && (module == null || !StubServer.matches(module.get("id"), moduleId))) continue;
                JsonObject row = new JsonObject();
                row.addProperty("id", (long) StubServer.num(role, "id") * 1000 + (long) StubServer.num(sub, "id"));
                row.add("module", module);
                row.add("submodule", sub);
                row.addProperty("view", StubServer.isTrue(grants(role).get(StubServer.str(sub.get("selectionCode")))));
                out.add(row);
            }
            return out;
        });

        // dashboardmatrixview: row matrixId (roleId * 1000 + submodule id) sets the role's grant of the
        // submodule's selectionCode to "1" or "0" from view
        rules.put("dashboardmatrixview", (p, s) -> {
            long matrixId = p.getOrDefault("matrixId", "").trim().matches("\\d+") ? Long.parseLong(p.get("matrixId").trim()) : 0;
            JsonObject role = s.find("userroles", "id", String.valueOf(matrixId / 1000));
            JsonObject sub = s.find("submodules", "id", String.valueOf(matrixId % 1000));
            if (role == null || sub == null) return StubServer.response(false, "Record not found", "", "");
            grants(role).addProperty(StubServer.str(sub.get("selectionCode")),
                    StubServer.isTrue(StubServer.value(p.get("view"))) ? "1" : "0");
            return StubServer.response(true, "Saved successfully", String.valueOf(matrixId), "");
        });

        // dashboard: active employees (active not false/0), posted and not reversed leave
        // applications, and the amounts of posted, not reversed staff loans and salary advances
        rules.put("dashboard", (p, s) -> {
            JsonObject o = new JsonObject();
            o.addProperty("totalEmployees", s.records("employees").stream().filter(r -> !StubServer.isFalse(r.get("active"))).count());
            o.addProperty("totalLeave", s.records("leaveapplications").stream().filter(ShellRules::postedNotReversed).count());
            o.addProperty("totalLoans", s.records("staffloans").stream().filter(ShellRules::postedNotReversed).mapToDouble(r -> StubServer.num(r, "amount")).sum());
            o.addProperty("totalAdvances", s.records("salaryadvances").stream().filter(ShellRules::postedNotReversed).mapToDouble(r -> StubServer.num(r, "amount")).sum());
            return o;
        });
    }

    static boolean postedNotReversed(JsonObject r) {
        return StubServer.isTrue(r.get("posted")) && !StubServer.isTrue(r.get("reversed"));
    }

    /** The role's matrixDetails object (created empty when missing). */
    private static JsonObject grants(JsonObject role) {
        if (!role.has("matrixDetails") || !role.get("matrixDetails").isJsonObject()) role.add("matrixDetails", new JsonObject());
        return role.getAsJsonObject("matrixDetails");
    }
}
