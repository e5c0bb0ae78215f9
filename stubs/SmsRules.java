/*
 * Derived replies of the stand-in back end for SMS and IT administration: messages (a send is only
 * recorded as sent: no SMS gateway), group members, new roles and a role's data rights matrix. Each
 * rule is computed from the stored records only. Registered from StubServer.registerRules; the
 * types that use them are in types.txt (derived=...).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class SmsRules {

    private static final Set<String> ACTIONS = Set.of("insert", "view", "update", "delete", "post", "reverse");

    static void register(Map<String, StubServer.Rule> rules) {
        // sms (fetch): the stored messages matching the params (e.g. status), each with contact = the
        // contact named by recipient (a bare contact when none), holding the number the message is
        // for (recipientNo)
        rules.put("sms", (p, s) -> {
            p.remove("actingUser");
            JsonArray out = new JsonArray();
            for (JsonObject m : s.fetch("sms", p, Map.of())) {
                JsonObject stored = s.find("contacts", "id", StubServer.str(m.get("recipient")));
                JsonObject contact = stored != null ? stored.deepCopy() : new JsonObject();
                if (stored == null) {
                    contact.addProperty("id", "");
                    contact.addProperty("name", "");
                }
                contact.addProperty("phoneNumber", StubServer.str(m.get("recipientNo")));
                m.add("contact", contact);
                out.add(m);
            }
            return out;
        });

        // smssave: a message to a group becomes one message per member of the group (to the
        // member's number); any other is inserted, or updated when its id is stored (a new one gets
        // the highest id + 1 and enteredOn = now); status "sent" sets sentOn = now
        rules.put("smssave", (p, s) -> {
            p.remove("actingUser");
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            if ("group".equalsIgnoreCase(p.getOrDefault("recipientType", ""))) {
                String group = p.getOrDefault("recipient", "");
                List<JsonObject> members = s.records("groupmembers").stream()
                        .filter(g -> StubServer.matches(g.get("group"), group)).collect(Collectors.toList());
                if (members.isEmpty()) return StubServer.response(false, "The group has no members", "", "");
                for (JsonObject member : members) {
                    JsonObject contact = s.find("contacts", "id", StubServer.str(member.get("contact")));
                    if (contact == null) continue;
                    Map<String, String> one = new java.util.LinkedHashMap<>(p);
                    one.remove("id");
                    one.put("recipientType", "individual");
                    one.put("recipient", StubServer.str(contact.get("id")));
                    one.put("recipientNo", StubServer.str(contact.get("phoneNumber")));
                    one.put("group", group);
                    store(s, one, now);
                }
                return StubServer.response(true, "Message sent to " + members.size() + " contact(s)", "", "");
            }
            String id = store(s, p, now);
            return StubServer.response(true, "sent".equals(p.get("status")) ? "Message sent" : "Message saved", id, "");
        });

        // groupmemberadd: links contact to group once; both must be stored
        rules.put("groupmemberadd", (p, s) -> {
            String group = p.getOrDefault("group", ""), contact = p.getOrDefault("contact", "");
            if (s.find("contactgroups", "id", group) == null) return StubServer.response(false, "Group not found", "", "");
            if (s.find("contacts", "id", contact) == null) return StubServer.response(false, "Contact not found", "", "");
            if (member(s, group, contact) != null) return StubServer.response(false, "The contact is already in this group", "", "");
            JsonObject link = new JsonObject();
            link.add("group", StubServer.value(group));
            link.add("contact", StubServer.value(contact));
            s.records("groupmembers").add(link);
            return StubServer.response(true, "Contact added to the group", "", "");
        });

        // groupmemberremove: removes the link of contact and group
        rules.put("groupmemberremove", (p, s) -> {
            JsonObject link = member(s, p.getOrDefault("group", ""), p.getOrDefault("contact", ""));
            if (link == null) return StubServer.response(false, "Record not found", "", "");
            s.records("groupmembers").remove(link);
            return StubServer.response(true, "Removed from the group", "", "");
        });

        // rolesave: roleId (id) 0 or blank makes a new role with the highest id + 1, else the stored
        // role is renamed
        rules.put("rolesave", (p, s) -> {
            String id = p.getOrDefault("id", "").trim();
            JsonObject role = id.isEmpty() || id.equals("0") ? null : s.find("userroles", "id", id);
            if (role == null) {
                if (!id.isEmpty() && !id.equals("0")) return StubServer.response(false, "Role not found", "", "");
                role = new JsonObject();
                role.addProperty("id", (long) s.records("userroles").stream().mapToDouble(r -> StubServer.num(r, "id")).max().orElse(0) + 1);
                role.add("matrixDetails", new JsonObject());
                s.records("userroles").add(role);
            }
            role.addProperty("name", p.getOrDefault("name", ""));
            return StubServer.response(true, "Role saved successfully", StubServer.str(role.get("id")), "");
        });

        // datarightsmatrix (fetch): one row per data right of module moduleId for role roleId, with
        // the six flags of the role's stored row for that right (none set when there is no row);
        // row id = roleId * 1000 + data right id, dataRight = the data right
        rules.put("datarightsmatrix", (p, s) -> {
            JsonArray out = new JsonArray();
            JsonObject role = s.find("userroles", "id", p.get("roleId"));
            if (role == null) return out;
            long roleId = (long) StubServer.num(role, "id");
            for (JsonObject right : s.records("datarights")) {
                if (!StubServer.matches(right.get("module"), p.getOrDefault("moduleId", ""))) continue;
                JsonObject stored = matrixRow(s, roleId * 1000 + (long) StubServer.num(right, "id"));
                JsonObject row = new JsonObject();
                row.addProperty("id", roleId * 1000 + (long) StubServer.num(right, "id"));
                row.addProperty("roleId", roleId);
                row.add("dataRight", right.deepCopy());
                for (String action : ACTIONS) row.addProperty(action, stored != null && StubServer.isTrue(stored.get(action)));
                out.add(row);
            }
            return out;
        });

        // datarightsmatrixset: row matrixId (roleId * 1000 + data right id) gets action (insert, view,
        // update, delete, post or reverse) set from value 1/0; the row is stored on its first change
        rules.put("datarightsmatrixset", (p, s) -> {
            long matrixId = p.getOrDefault("matrixId", "").trim().matches("\\d+") ? Long.parseLong(p.get("matrixId").trim()) : 0;
            String action = p.getOrDefault("action", "");
            if (s.find("userroles", "id", String.valueOf(matrixId / 1000)) == null
                    || s.find("datarights", "id", String.valueOf(matrixId % 1000)) == null) {
                return StubServer.response(false, "Record not found", "", "");
            }
            if (!ACTIONS.contains(action)) return StubServer.response(false, "Unknown action " + action, "", "");
            JsonObject row = matrixRow(s, matrixId);
            if (row == null) {
                row = new JsonObject();
                row.addProperty("id", matrixId);
                row.addProperty("roleId", matrixId / 1000);
                row.addProperty("dataRight", matrixId % 1000);
                s.records("datarightsmatrix").add(row);
            }
            row.addProperty(action, StubServer.isTrue(StubServer.value(p.get("value"))));
            return StubServer.response(true, "Saved successfully", String.valueOf(matrixId), "");
        });
    }

    /** Inserts or updates one message from the params; returns its id. */
    private static String store(StubServer.Store s, Map<String, String> p, String now) {
        List<JsonObject> all = s.records("sms");
        JsonObject rec = s.find("sms", "id", p.getOrDefault("id", "").trim());
        if (rec == null) {
            rec = new JsonObject();
            rec.addProperty("id", (long) all.stream().mapToDouble(r -> StubServer.num(r, "id")).max().orElse(0) + 1);
            rec.addProperty("enteredOn", now);
            all.add(rec);
        }
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("id")) rec.add(e.getKey(), StubServer.value(e.getValue()));
        }
        // text fields stay text (a message or number made of digits is not a number)
        rec.addProperty("message", p.getOrDefault("message", ""));
        rec.addProperty("recipientNo", p.getOrDefault("recipientNo", ""));
        if ("sent".equals(p.get("status"))) rec.addProperty("sentOn", now);
        return StubServer.str(rec.get("id"));
    }

    private static JsonObject member(StubServer.Store s, String group, String contact) {
        for (JsonObject g : s.records("groupmembers")) {
            if (!group.isEmpty() && StubServer.matches(g.get("group"), group) && StubServer.matches(g.get("contact"), contact)) return g;
        }
        return null;
    }

    private static JsonObject matrixRow(StubServer.Store s, long matrixId) {
        return s.find("datarightsmatrix", "id", String.valueOf(matrixId));
    }
}
