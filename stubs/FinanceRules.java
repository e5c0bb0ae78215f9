/*
 * Derived replies of the stand-in back end for finance: G/L accounts with their balances, the
 * ledger entries that posting writes, banks with their balances, statements and the financial
 * reports. Each rule is computed from the stored records only. Registered from
 * StubServer.registerRules; the types that use them are in types.txt (derived=...).
 *
 * The ledger: posting a document writes its entries into the collection "glentries" (use entry()),
 * one record per account line:
 *   {TransactionId, accountNumber, bankCode (bank lines only), DocumentNumber, ExternalDocumentNumber,
 *    TransactionDateTime (yyyy-MM-dd), Description, Debit, Credit, PostedBy}
 * A G/L account's balance is the sum of Debit - Credit of its entries; a bank's balance is the same
 * sum over the entries carrying its bankCode. Reversing posts the same lines with Debit and Credit
 * swapped.
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class FinanceRules {

    static void register(Map<String, StubServer.Rule> rules) {
        // glaccounts: the stored accounts, each with accountBalance, noOfGlEntries and
        // lastTransactionDate summed from its ledger entries
        rules.put("glaccounts", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject a : s.fetch("glaccounts", p, Map.of())) {
                List<JsonObject> entries = entries(s, "accountNumber", StubServer.str(a.get("accountNumber")));
                a.addProperty("accountBalance", balance(entries));
                a.addProperty("noOfGlEntries", entries.size());
                a.addProperty("lastTransactionDate", lastDate(entries));
                out.add(a);
            }
            return out;
        });

        // createglaccount: a new account (an existing number is refused); allowPosting and
        // bsAccount (1/0) become the booleans postingAllowed and balanceSheetAccount
        rules.put("createglaccount", (p, s) -> {
            String no = p.getOrDefault("accountNumber", "").trim();
            if (no.isEmpty()) return StubServer.response(false, "Missing accountNumber", "", "");
            if (s.find("glaccounts", "accountNumber", no) != null) {
                return StubServer.response(false, "G/L account " + no + " already exists", no, "");
            }
            JsonObject a = new JsonObject();
            a.addProperty("accountNumber", no);
            s.records("glaccounts").add(a);
            setAccount(a, p);
            return StubServer.response(true, "G/L account " + no + " created successfully", no, "");
        });

        // editglaccount: the name and both flags of an existing account, as sent
        rules.put("editglaccount", (p, s) -> {
            JsonObject a = s.find("glaccounts", "accountNumber", p.get("accountNumber"));
            if (a == null) return StubServer.response(false, "Record not found", "", "");
            setAccount(a, p);
            return StubServer.response(true, "G/L account updated successfully", StubServer.str(a.get("accountNumber")), "");
        });

        // deleteglaccount: an account with ledger entries is kept (its history would be lost)
        rules.put("deleteglaccount", (p, s) -> {
            JsonObject a = s.find("glaccounts", "accountNumber", p.get("accountNumber"));
            if (a == null) return StubServer.response(false, "Record not found", "", "");
            if (!entries(s, "accountNumber", StubServer.str(a.get("accountNumber"))).isEmpty()) {
                return StubServer.response(false, "The account has ledger entries and cannot be deleted", "", "");
            }
            s.records("glaccounts").remove(a);
            return StubServer.response(true, "Deleted successfully", StubServer.str(a.get("accountNumber")), "");
        });

        // glentries: the account's entries in date order, from/to (yyyy-MM-dd, blank = open)
        // bounding the rows shown, each with the running Balance from its first entry
        rules.put("glentries", (p, s) -> statement(entries(s, "accountNumber", p.getOrDefault("accountNumber", "")), p, ""));

        // banks: the stored banks, each with balance and lastTransactionDate from the entries
        // carrying its bankCode
        rules.put("banks", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject b : s.fetch("banks", p, Map.of())) {
                List<JsonObject> entries = entries(s, "bankCode", StubServer.str(b.get("code")));
                b.addProperty("balance", balance(entries));
                b.addProperty("lastTransactionDate", lastDate(entries));
                out.add(b);
            }
            return out;
        });

        // bankstatement: the bank's entries as glentries shows them, chequeNumber (when given)
        // keeping the entries whose ExternalDocumentNumber it is
        rules.put("bankstatement", (p, s) -> statement(entries(s, "bankCode", p.getOrDefault("bankCode", "")), p,
                p.getOrDefault("chequeNumber", "").trim()));

        // postbanktransfer: marks the transfer posted and writes its two bank lines: the receiving
        // bank's G/L account is debited and the paying bank's credited with the amount
        rules.put("postbanktransfer", (p, s) -> transferEntries(p, s, false));

        // reversebanktransfer: marks a posted transfer reversed and writes its lines swapped
        rules.put("reversebanktransfer", (p, s) -> transferEntries(p, s, true));

        // saveregion: regionId 0 (or blank) adds a region with the next id, another id updates it;
        // rsmManager keeps the vendor number (blank when none); the id goes back in overLoad1
        rules.put("saveregion", (p, s) -> {
            List<JsonObject> regions = s.records("regions");
            String id = p.getOrDefault("id", "").trim();
            JsonObject r = id.isEmpty() || id.equals("0") ? null : s.find("regions", "id", id);
            if (r == null && !(id.isEmpty() || id.equals("0"))) return StubServer.response(false, "Record not found", "", "");
            if (r == null) {
                r = new JsonObject();
                r.addProperty("id", (long) regions.stream().mapToDouble(x -> StubServer.num(x, "id")).max().orElse(0) + 1);
                regions.add(r);
            }
            r.addProperty("name", p.getOrDefault("name", ""));
            r.addProperty("rsmManager", p.getOrDefault("rsmManager", ""));
            return StubServer.response(true, "Region saved successfully", StubServer.str(r.get("id")), "");
        });

        // savetransactiontype: adds (or updates by code) a transaction type; the G/L account is
        // looked up by the name the screen sends; addedOn is today, addedBy the acting user
        rules.put("savetransactiontype", (p, s) -> {
            String code = p.getOrDefault("transactionTypeCode", "").trim();
            JsonObject account = s.find("glaccounts", "accountName", p.get("accountName"));
            if (code.isEmpty() || account == null) return StubServer.response(false, "Missing code or G/L account", "", "");
            JsonObject t = s.find("transactiontypes", "transactionTypeCode", code);
            if (t == null) {
                t = new JsonObject();
                t.addProperty("transactionTypeCode", code);
                t.addProperty("addedOn", LocalDate.now().toString());
                t.addProperty("addedBy", p.getOrDefault("actingUser", ""));
                t.addProperty("enabled", true);
                s.records("transactiontypes").add(t);
            }
            t.addProperty("transactionTypeDescription", p.getOrDefault("transactionTypeDescription", ""));
            t.add("glAccount", account.get("accountNumber"));
            t.add("accountName", account.get("accountName"));
            return StubServer.response(true, "Saved successfully", code, "");
        });

        // transactiontypes: the stored types, glAccount nested, noOfTransactions = the ledger
        // entries whose transactionType is the type's code
        rules.put("transactiontypes", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject t : s.fetch("transactiontypes", p, Map.of())) {
                t.addProperty("noOfTransactions", entries(s, "transactionType", StubServer.str(t.get("transactionTypeCode"))).size());
                out.add(t);
            }
            return out;
        });

        // trialbalance: one row per G/L account with entries; a positive balance (Debit - Credit)
        // shows as debit, a negative one as credit
        rules.put("trialbalance", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject a : s.records("glaccounts")) {
                List<JsonObject> entries = entries(s, "accountNumber", StubServer.str(a.get("accountNumber")));
                if (entries.isEmpty()) continue;
                double b = balance(entries);
                out.add(row(a, "debit", b > 0 ? b : 0, "credit", b < 0 ? -b : 0));
            }
            return out;
        });

        // profitandlossstatement: one row per account that is not a balance-sheet account and has
        // entries, amount = Credit - Debit (income positive, expenses negative)
        rules.put("profitandlossstatement", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject a : s.records("glaccounts")) {
                List<JsonObject> entries = entries(s, "accountNumber", StubServer.str(a.get("accountNumber")));
                if (entries.isEmpty() || StubServer.isTrue(a.get("balanceSheetAccount"))) continue;
                out.add(row(a, "amount", -balance(entries), null, 0));
            }
            return out;
        });
    }

    /**
     * Writes one ledger entry (amount > 0 debits the account, < 0 credits it); bankCode may be
     * null for entries that are not bank lines.
     */
    static JsonObject entry(StubServer.Store s, String accountNumber, String bankCode, String documentNumber,
            String externalDocumentNumber, String date, String description, double amount, String postedBy) {
        List<JsonObject> all = s.records("glentries");
        JsonObject e = new JsonObject();
        e.addProperty("TransactionId", (long) all.stream().mapToDouble(x -> StubServer.num(x, "TransactionId")).max().orElse(0) + 1);
        e.addProperty("accountNumber", accountNumber);
        if (bankCode != null) e.addProperty("bankCode", bankCode);
        e.addProperty("DocumentNumber", documentNumber);
        e.addProperty("ExternalDocumentNumber", externalDocumentNumber);
        e.addProperty("TransactionDateTime", date);
        e.addProperty("Description", description);
        e.addProperty("Debit", Math.max(amount, 0));
        e.addProperty("Credit", Math.max(-amount, 0));
        e.addProperty("PostedBy", postedBy);
        all.add(e);
        return e;
    }

    /** The ledger entries whose field matches the value (none for a blank value). */
    static List<JsonObject> entries(StubServer.Store s, String field, String value) {
        List<JsonObject> out = new ArrayList<>();
        if (value == null || value.isBlank()) return out;
        for (JsonObject e : s.records("glentries")) if (e.has(field) && StubServer.matches(e.get(field), value)) out.add(e);
        return out;
    }

    static double balance(List<JsonObject> entries) {
        return entries.stream().mapToDouble(e -> StubServer.num(e, "Debit") - StubServer.num(e, "Credit")).sum();
    }

    private static String lastDate(List<JsonObject> entries) {
        return entries.stream().map(e -> StubServer.str(e.get("TransactionDateTime"))).max(String::compareTo).orElse("");
    }

    private static void setAccount(JsonObject a, Map<String, String> p) {
        a.addProperty("accountName", p.getOrDefault("accountName", ""));
        a.addProperty("postingAllowed", StubServer.isTrue(StubServer.value(p.get("allowPosting"))));
        a.addProperty("balanceSheetAccount", StubServer.isTrue(StubServer.value(p.get("bsAccount"))));
    }

    /** Copies of the entries in date order with the running Balance, cut to from/to (and cheque). */
    private static JsonArray statement(List<JsonObject> entries, Map<String, String> p, String cheque) {
        String from = p.getOrDefault("from", "").trim(), to = p.getOrDefault("to", "").trim();
        List<JsonObject> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparing((JsonObject e) -> StubServer.str(e.get("TransactionDateTime")))
                .thenComparingDouble(e -> StubServer.num(e, "TransactionId")));
        JsonArray out = new JsonArray();
        double running = 0;
        for (JsonObject e : sorted) {
            running += StubServer.num(e, "Debit") - StubServer.num(e, "Credit");
            String date = StubServer.str(e.get("TransactionDateTime"));
            if (!from.isEmpty() && date.compareTo(from) < 0) continue;
            if (!to.isEmpty() && date.compareTo(to) > 0) continue;
            if (!cheque.isEmpty() && !cheque.equals(StubServer.str(e.get("ExternalDocumentNumber")))) continue;
            JsonObject c = e.deepCopy();
            c.addProperty("Balance", running);
            out.add(c);
        }
        return out;
    }

    private static JsonObject transferEntries(Map<String, String> p, StubServer.Store s, boolean reverse) {
        JsonObject t = s.find("banktransfers", "transferNo", p.get("transferNo"));
        if (t == null) return StubServer.response(false, "Record not found", "", "");
        String no = StubServer.str(t.get("transferNo"));
        if (!reverse && StubServer.isTrue(t.get("posted"))) return StubServer.response(false, "Already posted", no, "");
        if (reverse && !StubServer.isTrue(t.get("posted"))) return StubServer.response(false, "Not posted", no, "");
        if (reverse && StubServer.isTrue(t.get("reversed"))) return StubServer.response(false, "Already reversed", no, "");
        JsonObject from = s.find("banks", "code", StubServer.str(t.get("fromBank")));
        JsonObject to = s.find("banks", "code", StubServer.str(t.get("toBank")));
        if (from == null || to == null) return StubServer.response(false, "Bank not found", no, "");
        String user = p.getOrDefault("actingUser", "");
        double amount = StubServer.num(t, "amount") * (reverse ? -1 : 1);
        String description = (reverse ? "Reversal: " : "") + StubServer.str(t.get("description"));
        String date = reverse ? LocalDate.now().toString() : StubServer.str(t.get("transferDate"));
        String ext = StubServer.str(t.get("externalRefNo"));
        entry(s, StubServer.str(to.get("glAccount")), StubServer.str(to.get("code")), no, ext, date, description, amount, user);
        entry(s, StubServer.str(from.get("glAccount")), StubServer.str(from.get("code")), no, ext, date, description, -amount, user);
        String flag = reverse ? "reversed" : "posted";
        t.addProperty(flag, true);
        t.addProperty(flag + "By", user);
        t.addProperty(flag + "On", LocalDate.now().toString());
        return StubServer.response(true, reverse ? "Bank transfer reversed successfully" : "Bank transfer posted successfully", no, "");
    }

    private static JsonObject row(JsonObject account, String k1, double v1, String k2, double v2) {
        JsonObject r = new JsonObject();
        r.add("accountNumber", account.get("accountNumber"));
        r.add("accountName", account.get("accountName"));
        r.addProperty(k1, v1);
        if (k2 != null) r.addProperty(k2, v2);
        return r;
    }
}
