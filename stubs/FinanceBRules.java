/*
 * Derived replies of the stand-in back end for the second half of finance: profit & loss and
 * balance-sheet layouts and their statements, payment methods, journals, petty cash vouchers and
 * charge items. Each rule is computed from the stored records only. Posting writes ledger entries
 * through FinanceRules.entry (the ledger is described there). Registered from
 * StubServer.registerRules; the types that use them are in types.txt (derived=...).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class FinanceBRules {

    /**
     * The account types a journal line can name: type -> collection, key field, name field. These
     * are the types whose records the account selection dialog lists.
     */
    private static final Map<String, String[]> ACCOUNT_TYPES = new LinkedHashMap<>();

    static {
        ACCOUNT_TYPES.put("bank", new String[]{"banks", "code", "bankName"});
        ACCOUNT_TYPES.put("customer", new String[]{"customers", "customerNumber", "firstName,middleName,lastName"});
        ACCOUNT_TYPES.put("vendor", new String[]{"vendors", "vendorNumber", "firstName,middleName,lastName"});
        ACCOUNT_TYPES.put("glaccount", new String[]{"glaccounts", "accountNumber", "accountName"});
        ACCOUNT_TYPES.put("fixedasset", new String[]{"fixedassets", "assetNo", "assetName"});
    }

    static void register(Map<String, StubServer.Rule> rules) {
        // profitnlosssave: code 0 (or blank) adds a layout with the next code, another code
        // updates it; name and lines (the client's [{glAccount, include}]) are kept as sent
        rules.put("profitnlosssave", (p, s) -> upsert(s, "profitnloss", "code", p));

        // profitnlosslines: the stored lines of layout code
        rules.put("profitnlosslines", (p, s) -> {
            JsonObject pnl = s.find("profitnloss", "code", p.get("code"));
            return pnl != null && pnl.has("lines") && pnl.get("lines").isJsonArray() ? pnl.get("lines") : new JsonArray();
        });

        // profitnlossstatement: one row per included account of layout code, amount = Credit -
        // Debit of its ledger entries dated dateFrom..dateTo (blank = open), income positive
        rules.put("profitnlossstatement", (p, s) -> {
            JsonArray out = new JsonArray();
            JsonObject pnl = s.find("profitnloss", "code", p.get("code"));
            if (pnl == null || !pnl.has("lines") || !pnl.get("lines").isJsonArray()) return out;
            for (JsonElement l : pnl.getAsJsonArray("lines")) {
                JsonObject line = l.getAsJsonObject();
                if (!StubServer.isTrue(line.get("include"))) continue;
                String no = accountNumber(line.get("glAccount"));
                JsonObject account = s.find("glaccounts", "accountNumber", no);
                JsonObject row = new JsonObject();
                row.addProperty("accountNumber", no);
                row.addProperty("accountName", account == null ? "" : StubServer.str(account.get("accountName")));
                row.addProperty("amount", -sum(FinanceRules.entries(s, "accountNumber", no), p.get("dateFrom"), p.get("dateTo")));
                out.add(row);
            }
            return out;
        });

        // balancesheetsave: code 0 (or blank) adds a layout with the next code, another code
        // updates it; the include flags (1/0) become booleans, the sections are kept as sent
        rules.put("balancesheetsave", (p, s) -> upsert(s, "balancesheets", "code", p, "includeLoans", "includeDeposits",
                "includeInterestOnMemberDeposits", "includeShareCapital", "includeReserves"));

        // bsreceivables, bspayables, bsbanks, bsinvestments, bspropertyequipment: the codes of the
        // rows stored in that section of layout code
        rules.put("bsreceivables", (p, s) -> sectionCodes(s, p, "customerPostingGroups", "group", "code"));
        rules.put("bspayables", (p, s) -> sectionCodes(s, p, "vendorPostingGroups", "group", "code"));
        rules.put("bsbanks", (p, s) -> sectionCodes(s, p, "banks", "bank", "code"));
        rules.put("bsinvestments", (p, s) -> sectionCodes(s, p, "investments", "investment", "investmentNo"));
        rules.put("bspropertyequipment", (p, s) -> sectionCodes(s, p, "propertyEquipment", "fixedAsset", "assetNo"));

        // balancesheetstatement: rows {section, name, amount} of layout code as at date (blank =
        // all entries): receivables = Debit - Credit of each customer posting group's G/L account,
        // payables = Credit - Debit of each vendor posting group's account, banks = Debit - Credit
        // of the entries carrying the bank's code, investments = Debit - Credit of the
        // investment's G/L account, property and equipment = each asset's stored bookValue
        rules.put("balancesheetstatement", (p, s) -> {
            JsonArray out = new JsonArray();
            JsonObject bs = s.find("balancesheets", "code", p.get("code"));
            if (bs == null) return out;
            String date = p.get("date");
            for (String code : codes(bs, "customerPostingGroups", "group", "code")) {
                JsonObject g = s.find("postinggroups", "code", code);
                if (g != null) out.add(bsRow("Receivables", g.get("name"), sum(FinanceRules.entries(s, "accountNumber", groupAccount(g)), "", date)));
            }
            for (String code : codes(bs, "vendorPostingGroups", "group", "code")) {
                JsonObject g = s.find("postinggroups", "code", code);
                if (g != null) out.add(bsRow("Payables", g.get("name"), -sum(FinanceRules.entries(s, "accountNumber", groupAccount(g)), "", date)));
            }
            for (String code : codes(bs, "banks", "bank", "code")) {
                JsonObject b = s.find("banks", "code", code);
                if (b != null) out.add(bsRow("Banks", b.get("bankName"), sum(FinanceRules.entries(s, "bankCode", code), "", date)));
            }
            for (String no : codes(bs, "investments", "investment", "investmentNo")) {
                JsonObject i = s.find("investments", "investmentNo", no);
                if (i != null) out.add(bsRow("Investments", i.get("investmentName"), sum(FinanceRules.entries(s, "accountNumber", accountNumber(i.get("glAccount"))), "", date)));
            }
            for (String no : codes(bs, "propertyEquipment", "fixedAsset", "assetNo")) {
                JsonObject a = s.find("fixedassets", "assetNo", no);
                if (a != null) out.add(bsRow("Property and Equipment", a.get("assetName"), StubServer.num(a, "bookValue")));
            }
            return out;
        });

        // paymentmethodsave: code 0 adds a method with the next code, another code updates it;
        // requiresRef (1/0) becomes a boolean; a blank name is refused
        rules.put("paymentmethodsave", (p, s) -> {
            if (p.getOrDefault("paymentMethod", "").isBlank()) {
                return StubServer.response(false, "Please enter the name of the payment method", "", "");
            }
            return upsert(s, "paymentmethods", "code", p, "requiresRef");
        });

        // journalaccounttypes: the account types a journal line can name (ACCOUNT_TYPES)
        rules.put("journalaccounttypes", (p, s) -> {
            JsonArray out = new JsonArray();
            ACCOUNT_TYPES.keySet().forEach(out::add);
            return out;
        });

        // journallines: the lines of journalNo, each with accountName = the name of the record its
        // accountType and accountNo name (customers and vendors: their name parts, as the client
        // joins them)
        rules.put("journallines", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject line : s.fetch("journallines", p, Map.of())) {
                JsonObject account = account(s, StubServer.str(line.get("accountType")), StubServer.str(line.get("accountNo")));
                line.addProperty("accountName", account == null ? "" : name(account, ACCOUNT_TYPES.get(StubServer.str(line.get("accountType")))[2]));
                out.add(line);
            }
            return out;
        });

        // postjournal: a journal with lines whose amounts sum to 0 is marked posted and each line
        // writes its signed amount to the G/L account of its account (glaccount: itself; bank: the
        // bank's account, as a bank line; customer, vendor: its posting group's account;
        // fixedasset: the asset's account), dated the journal's date
        rules.put("postjournal", (p, s) -> postJournal(s, p, false));

        // reversejournal: a posted journal is marked reversed and its lines are written again with
        // the opposite sign, dated today
        rules.put("reversejournal", (p, s) -> postJournal(s, p, true));

        // pettycashvouchersave: adds or updates voucher pcvNo (the client numbers it) with bank,
        // refNo and pcvDate; the number goes back in overLoad1
        rules.put("pettycashvouchersave", (p, s) -> {
            String no = p.getOrDefault("pcvNo", "").trim();
            if (no.isEmpty()) return StubServer.response(false, "Missing pcvNo", "", "");
            JsonObject v = s.find("pettycashvouchers", "pcvNo", no);
            if (v == null) {
                v = new JsonObject();
                v.addProperty("createdOn", LocalDate.now().toString());
                v.addProperty("createdBy", p.getOrDefault("actingUser", ""));
                s.records("pettycashvouchers").add(v);
            }
            for (String f : new String[]{"pcvNo", "bank", "refNo", "pcvDate"}) v.add(f, StubServer.value(p.getOrDefault(f, "")));
            return StubServer.response(true, "Saved successfully", no, "");
        });

        // pettycashvouchers: the matching vouchers, each with total = the sum of its line amounts
        rules.put("pettycashvouchers", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject v : s.fetch("pettycashvouchers", p, Map.of())) {
                v.addProperty("total", pcvLines(s, StubServer.str(v.get("pcvNo"))).stream().mapToDouble(l -> StubServer.num(l, "amount")).sum());
                out.add(v);
            }
            return out;
        });

        // pcvlineadd: one line per charge item (code) and voucher: a new item adds a line, an item
        // already on the voucher gets the amount added to its line
        rules.put("pcvlineadd", (p, s) -> pcvLine(s, p, true));

        // pcvlineupdate: sets the amount of the voucher's line for charge item code
        rules.put("pcvlineupdate", (p, s) -> pcvLine(s, p, false));

        // pcvlinedelete: removes the voucher's line for charge item code
        rules.put("pcvlinedelete", (p, s) -> {
            JsonObject line = findLine(s, p);
            if (line == null) return StubServer.response(false, "Record not found", "", "");
            s.records("pcvlines").remove(line);
            return StubServer.response(true, "Deleted successfully", StubServer.str(line.get("code")), "");
        });

        // postpettycash: a voucher with a bank and lines is marked posted; each line debits its
        // charge item's G/L account and the total credits the bank's account (a bank line), dated
        // the voucher's date
        rules.put("postpettycash", (p, s) -> postPettyCash(s, p, false));

        // reversepettycash: a posted voucher is marked reversed and its entries are written again
        // with the opposite sign, dated today
        rules.put("reversepettycash", (p, s) -> postPettyCash(s, p, true));

        // chargeitemsave: a blank code adds an item with the next code, another code updates it;
        // taxable (1/0) becomes a boolean
        rules.put("chargeitemsave", (p, s) -> upsert(s, "chargeitems", "code", p, "taxable"));
    }

    /**
     * Adds (key blank or 0: the next number) or updates the record of collection with the params;
     * the named fields are stored as booleans. The key goes back in overLoad1.
     */
    private static JsonObject upsert(StubServer.Store s, String collection, String key, Map<String, String> p, String... booleans) {
        List<JsonObject> records = s.records(collection);
        String id = p.getOrDefault(key, "").trim();
        JsonObject rec = id.isEmpty() || id.equals("0") ? null : s.find(collection, key, id);
        if (rec == null && !(id.isEmpty() || id.equals("0"))) return StubServer.response(false, "Record not found", "", "");
        if (rec == null) {
            rec = new JsonObject();
            id = String.valueOf((long) records.stream().mapToDouble(r -> StubServer.num(r, key)).max().orElse(0) + 1);
            records.add(rec);
        }
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("actingUser")) rec.add(e.getKey(), StubServer.value(e.getValue()));
        }
        for (String b : booleans) rec.addProperty(b, StubServer.isTrue(StubServer.value(p.get(b))));
        rec.add(key, StubServer.value(id));
        return StubServer.response(true, "Saved successfully", id, "");
    }

    /** The account number in a stored value: the text itself, or the accountNumber of an object. */
    private static String accountNumber(JsonElement e) {
        if (e != null && e.isJsonObject()) return StubServer.str(e.getAsJsonObject().get("accountNumber"));
        return StubServer.str(e);
    }

    /** The G/L account number of a posting group (its account, or glAccount). */
    private static String groupAccount(JsonObject group) {
        return accountNumber(group.has("account") ? group.get("account") : group.get("glAccount"));
    }

    /** Debit - Credit of the entries dated from..to (blank bounds are open). */
    private static double sum(List<JsonObject> entries, String from, String to) {
        double total = 0;
        for (JsonObject e : entries) {
            String date = StubServer.str(e.get("TransactionDateTime"));
            if (from != null && !from.isBlank() && date.compareTo(from.trim()) < 0) continue;
            if (to != null && !to.isBlank() && date.compareTo(to.trim()) > 0) continue;
            total += StubServer.num(e, "Debit") - StubServer.num(e, "Credit");
        }
        return total;
    }

    /** The codes (field of the wrapped object) of the rows in a stored balance-sheet section. */
    private static List<String> codes(JsonObject bs, String section, String wrapped, String field) {
        List<String> out = new ArrayList<>();
        JsonElement rows = bs.get(section);
        if (rows == null || !rows.isJsonArray()) return out;
        for (JsonElement r : rows.getAsJsonArray()) {
            JsonElement o = r.isJsonObject() ? r.getAsJsonObject().get(wrapped) : null;
            if (o != null && o.isJsonObject() && o.getAsJsonObject().has(field)) out.add(StubServer.str(o.getAsJsonObject().get(field)));
        }
        return out;
    }

    private static JsonArray sectionCodes(StubServer.Store s, Map<String, String> p, String section, String wrapped, String field) {
        JsonArray out = new JsonArray();
        JsonObject bs = s.find("balancesheets", "code", p.get("code"));
        if (bs != null) codes(bs, section, wrapped, field).forEach(out::add);
        return out;
    }

    private static JsonObject bsRow(String section, JsonElement name, double amount) {
        JsonObject r = new JsonObject();
        r.addProperty("section", section);
        r.add("name", name == null ? new JsonPrimitive("") : name);
        r.addProperty("amount", amount);
        return r;
    }

    /** The non-blank values of the comma-separated fields, joined by single spaces. */
    private static String name(JsonObject rec, String fields) {
        List<String> parts = new ArrayList<>();
        for (String f : fields.split(",")) if (!StubServer.str(rec.get(f)).isBlank()) parts.add(StubServer.str(rec.get(f)).trim());
        return String.join(" ", parts);
    }

    /** The record an account type and number name, or null. */
    private static JsonObject account(StubServer.Store s, String type, String no) {
        String[] t = ACCOUNT_TYPES.get(type);
        return t == null ? null : s.find(t[0], t[1], no);
    }

    /** The G/L account number that a journal line of this type and account posts to ("" when none). */
    private static String glAccountOf(StubServer.Store s, String type, JsonObject account) {
        switch (type) {
            case "glaccount": return StubServer.str(account.get("accountNumber"));
            case "bank": return StubServer.str(account.get("glAccount"));
            case "customer":
            case "vendor": {
                JsonElement g = account.get(type.equals("customer") ? "customerPostingGroup" : "vendorPostingGroup");
                String code = g != null && g.isJsonObject() ? StubServer.str(g.getAsJsonObject().get("code")) : StubServer.str(g);
                JsonObject group = s.find("postinggroups", "code", code);
                return group == null ? "" : groupAccount(group);
            }
            case "fixedasset": return accountNumber(account.get("account"));
            default: return "";
        }
    }

    private static JsonObject postJournal(StubServer.Store s, Map<String, String> p, boolean reverse) {
        JsonObject j = s.find("journals", "journalNo", p.get("journalNo"));
        if (j == null) return StubServer.response(false, "Record not found", "", "");
        String no = StubServer.str(j.get("journalNo"));
        JsonObject refused = refusal(j, no, reverse);
        if (refused != null) return refused;
        List<JsonObject> lines = s.fetch("journallines", Map.of("journalNo", no), Map.of());
        if (lines.isEmpty()) return StubServer.response(false, "The journal has no lines", no, "");
        double total = lines.stream().mapToDouble(l -> StubServer.num(l, "amount")).sum();
        if (Math.abs(total) > 0.005) return StubServer.response(false, "The journal does not balance: its lines total " + total, no, "");
        List<String[]> posting = new ArrayList<>();
        for (JsonObject l : lines) {
            String type = StubServer.str(l.get("accountType")), accountNo = StubServer.str(l.get("accountNo"));
            JsonObject account = account(s, type, accountNo);
            String gl = account == null ? "" : glAccountOf(s, type, account);
            if (gl.isEmpty()) return StubServer.response(false, "No G/L account for " + type + " " + accountNo, no, "");
            posting.add(new String[]{gl, type.equals("bank") ? accountNo : null});
        }
        String user = p.getOrDefault("actingUser", "");
        String date = reverse ? LocalDate.now().toString() : StubServer.str(j.get("transactionDate"));
        for (int i = 0; i < lines.size(); i++) {
            JsonObject l = lines.get(i);
            JsonObject e = FinanceRules.entry(s, posting.get(i)[0], posting.get(i)[1], no, StubServer.str(l.get("externalDocNo")), date,
                    (reverse ? "Reversal: " : "") + StubServer.str(l.get("description")), StubServer.num(l, "amount") * (reverse ? -1 : 1), user);
            JsonElement tt = l.get("transactionType");
            // the line's type comes nested by the fetch: the entry keeps the type's code
            if (tt != null && tt.isJsonObject()) tt = tt.getAsJsonObject().get("transactionTypeCode");
            if (tt != null && !StubServer.str(tt).isEmpty()) e.add("transactionType", tt);
        }
        return mark(j, no, reverse, user, "Journal");
    }

    private static JsonObject postPettyCash(StubServer.Store s, Map<String, String> p, boolean reverse) {
        JsonObject v = s.find("pettycashvouchers", "pcvNo", p.get("pcvNo"));
        if (v == null) return StubServer.response(false, "Record not found", "", "");
        String no = StubServer.str(v.get("pcvNo"));
        JsonObject refused = refusal(v, no, reverse);
        if (refused != null) return refused;
        JsonObject bank = s.find("banks", "code", StubServer.str(v.get("bank")));
        if (bank == null) return StubServer.response(false, "The voucher has no bank", no, "");
        List<JsonObject> lines = pcvLines(s, no);
        if (lines.isEmpty()) return StubServer.response(false, "The voucher has no lines", no, "");
        String user = p.getOrDefault("actingUser", "");
        String date = reverse ? LocalDate.now().toString() : StubServer.str(v.get("pcvDate"));
        String prefix = reverse ? "Reversal: " : "", ref = StubServer.str(v.get("refNo"));
        double sign = reverse ? -1 : 1, total = 0;
        for (JsonObject l : lines) {
            JsonObject item = s.find("chargeitems", "code", StubServer.str(l.get("code")));
            if (item == null || accountNumber(item.get("account")).isEmpty()) {
                return StubServer.response(false, "No G/L account for charge item " + StubServer.str(l.get("code")), no, "");
            }
        }
        for (JsonObject l : lines) {
            JsonObject item = s.find("chargeitems", "code", StubServer.str(l.get("code")));
            double amount = StubServer.num(l, "amount");
            total += amount;
            FinanceRules.entry(s, accountNumber(item.get("account")), null, no, ref, date, prefix + StubServer.str(item.get("name")), sign * amount, user);
        }
        FinanceRules.entry(s, StubServer.str(bank.get("glAccount")), StubServer.str(bank.get("code")), no, ref, date,
                prefix + "Petty cash voucher " + no, -sign * total, user);
        if (!reverse) v.addProperty("totalPosted", total);
        return mark(v, no, reverse, user, "Petty cash voucher");
    }

    /** The refusal of a post (already posted) or reversal (not posted, already reversed), or null. */
    private static JsonObject refusal(JsonObject doc, String no, boolean reverse) {
        if (!reverse && StubServer.isTrue(doc.get("posted"))) return StubServer.response(false, "Already posted", no, "");
        if (reverse && !StubServer.isTrue(doc.get("posted"))) return StubServer.response(false, "Not posted", no, "");
        if (reverse && StubServer.isTrue(doc.get("reversed"))) return StubServer.response(false, "Already reversed", no, "");
        return null;
    }

    private static JsonObject mark(JsonObject doc, String no, boolean reverse, String user, String what) {
        String flag = reverse ? "reversed" : "posted";
        doc.addProperty(flag, true);
        doc.addProperty(flag + "By", user);
        doc.addProperty(flag + "On", LocalDate.now().toString());
        return StubServer.response(true, what + " " + no + (reverse ? " reversed successfully" : " posted successfully"), no, "");
    }

    private static List<JsonObject> pcvLines(StubServer.Store s, String pcvNo) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : s.records("pcvlines")) if (StubServer.matches(l.get("pcvNo"), pcvNo)) out.add(l);
        return out;
    }

    private static JsonObject findLine(StubServer.Store s, Map<String, String> p) {
        String code = p.getOrDefault("code", "");
        for (JsonObject l : pcvLines(s, p.getOrDefault("pcvNo", ""))) if (StubServer.matches(l.get("code"), code)) return l;
        return null;
    }

    private static JsonObject pcvLine(StubServer.Store s, Map<String, String> p, boolean add) {
        String code = p.getOrDefault("code", "").trim(), pcvNo = p.getOrDefault("pcvNo", "").trim();
        if (s.find("pettycashvouchers", "pcvNo", pcvNo) == null) return StubServer.response(false, "Voucher not found", "", "");
        double amount;
        try {
            amount = Double.parseDouble(p.getOrDefault("amount", "").trim());
        } catch (NumberFormatException e) {
            return StubServer.response(false, "Invalid amount", "", "");
        }
        JsonObject line = findLine(s, p);
        if (line == null && !add) return StubServer.response(false, "Record not found", "", "");
        if (line == null) {
            if (s.find("chargeitems", "code", code) == null) return StubServer.response(false, "Charge item not found", "", "");
            line = new JsonObject();
            line.add("code", StubServer.value(code));
            line.add("item", StubServer.value(code));
            line.add("pcvNo", StubServer.value(pcvNo));
            s.records("pcvlines").add(line);
        } else if (add) {
            amount += StubServer.num(line, "amount");
        }
        line.addProperty("amount", amount);
        return StubServer.response(true, "Saved successfully", code, "");
    }
}
