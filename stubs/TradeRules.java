/*
 * Derived replies of the stand-in back end for customers: customer balances and statements,
 * posting groups with their member counts, and customer invoices and receipts
 * (drafts are saved here; posting is the generic masterpost). Each rule is computed from the
 * stored records only. Registered from StubServer.registerRules; the types that use them are in
 * types.txt (derived=...).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class TradeRules {

    static void register(Map<String, StubServer.Rule> rules) {
        // customers: the matching customers, each with balance (see balance); with balance=1 only
        // those whose balance is not zero
        rules.put("customers", (p, s) -> {
            boolean withBalance = StubServer.isTrue(StubServer.value(p.remove("balance")));
            JsonArray out = new JsonArray();
            for (JsonObject c : s.fetch("customers", p, Map.of())) {
                withBalance(c, s);
                if (!withBalance || StubServer.num(c, "balance") != 0) out.add(c);
            }
            return out;
        });

        // customerentries: the posted invoices (debit, their total amount) and posted receipts
        // (credit, their amount) of customerNo in date then document order, with the running balance
        rules.put("customerentries", (p, s) -> {
            String no = p.getOrDefault("customerNo", "");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject inv : s.records("customerinvoices")) {
                if (!StubServer.isTrue(inv.get("posted")) || !StubServer.str(inv.get("customer")).equals(no)) continue;
                String invoiceNo = StubServer.str(inv.get("invoiceNo"));
                rows.add(entry(StubServer.str(inv.get("invoiceDate")), invoiceNo, "Invoice " + invoiceNo, invoiceTotals(invoiceNo, s)[2], 0));
            }
            for (JsonObject r : s.records("customerreceipts")) {
                if (!StubServer.isTrue(r.get("posted")) || !StubServer.str(r.get("customer")).equals(no)) continue;
                String description = StubServer.str(r.get("paymentDescription"));
                rows.add(entry(StubServer.str(r.get("paymentDate")), StubServer.str(r.get("receiptNo")),
                        description.isEmpty() ? "Receipt" : description, 0, StubServer.num(r, "amount")));
            }
            rows.sort(Comparator.comparing((JsonObject e) -> StubServer.str(e.get("transactionDate")))
                    .thenComparing(e -> StubServer.str(e.get("documentNo"))));
            JsonArray out = new JsonArray();
            double running = 0;
            for (JsonObject e : rows) {
                running += StubServer.num(e, "debit") - StubServer.num(e, "credit");
                e.addProperty("balance", running);
                out.add(e);
            }
            return out;
        });

        // postinggroups: the matching groups with count = the customers (category 1) or vendors
        // (category 2) whose posting group is the group's code
        rules.put("postinggroups", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject g : s.fetch("postinggroups", p, Map.of())) {
                String code = StubServer.str(g.get("code"));
                long category = (long) StubServer.num(g, "category");
                String collection = category == 1 ? "customers" : category == 2 ? "vendors" : null;
                String field = category == 1 ? "customerPostingGroup" : "vendorPostingGroup";
                g.addProperty("count", collection == null ? 0
                        : s.records(collection).stream().filter(r -> StubServer.matches(r.get(field), code)).count());
                out.add(g);
            }
            return out;
        });

        // customerinvoices: the invoices whose posted flag is the posted param, totals = the sums
        // of their lines' stored totals, the customer with its balance
        rules.put("customerinvoices", (p, s) -> {
            boolean posted = StubServer.isTrue(StubServer.value(p.remove("posted")));
            JsonArray out = new JsonArray();
            for (JsonObject inv : s.fetch("customerinvoices", p, Map.of())) {
                if (StubServer.isTrue(inv.get("posted")) != posted) continue;
                double[] t = invoiceTotals(StubServer.str(inv.get("invoiceNo")), s);
                inv.addProperty("totalExclVAT", t[0]);
                inv.addProperty("totalVAT", t[1]);
                inv.addProperty("totalAmount", t[2]);
                if (inv.get("customer") != null && inv.get("customer").isJsonObject()) withBalance(inv.getAsJsonObject("customer"), s);
                out.add(inv);
            }
            return out;
        });

        // savecustomerinvoice: upsert of a draft header (see saveDraft)
        rules.put("savecustomerinvoice", (p, s) -> saveDraft(s, "customerinvoices", "invoiceNo", p, "customer"));

        // savecustomerreceipt: upsert of a draft receipt (see saveDraft)
        rules.put("savecustomerreceipt", (p, s) -> saveDraft(s, "customerreceipts", "receiptNo", p, "customer"));

        // deletecustomerinvoice: a draft is deleted with its lines; a posted invoice is refused
        rules.put("deletecustomerinvoice", (p, s) -> {
            JsonObject inv = s.find("customerinvoices", "invoiceNo", p.get("invoiceNo"));
            if (inv == null) return StubServer.response(false, "Record not found", "", "");
            String no = StubServer.str(inv.get("invoiceNo"));
            if (StubServer.isTrue(inv.get("posted"))) return StubServer.response(false, "A posted invoice cannot be deleted", no, "");
            s.records("customerinvoicelines").removeIf(l -> StubServer.matches(l.get("invoiceNo"), no));
            s.records("customerinvoices").remove(inv);
            return StubServer.response(true, "Deleted successfully", no, "");
        });

        // customerinvoiceline: create adds a line (lineId = the highest + 1) to a draft invoice with
        // its totals: excl. VAT = unitPrice * quantity, VAT = excl. * taxRate / 100 for a taxable
        // charge item (shop items carry no tax), amount = excl. + VAT; delete removes a draft's line
        rules.put("customerinvoiceline", (p, s) -> {
            List<JsonObject> lines = s.records("customerinvoicelines");
            JsonObject line = p.containsKey("lineId") ? s.find("customerinvoicelines", "lineId", p.get("lineId")) : null;
            JsonObject inv = s.find("customerinvoices", "invoiceNo", line != null ? StubServer.str(line.get("invoiceNo")) : p.get("invoiceNo"));
            if (inv == null) return StubServer.response(false, "Invoice not found", "", "");
            if (StubServer.isTrue(inv.get("posted"))) return StubServer.response(false, "The invoice is posted and cannot be changed", "", "");
            if (p.containsKey("lineId")) {
                if (line == null) return StubServer.response(false, "Record not found", "", "");
                lines.remove(line);
                return StubServer.response(true, "Deleted successfully", StubServer.str(line.get("lineId")), "");
            }
            JsonObject added = new JsonObject();
            long id = (long) lines.stream().mapToDouble(l -> StubServer.num(l, "lineId")).max().orElse(0) + 1;
            added.addProperty("lineId", id);
            p.remove("actingUser");
            p.forEach((k, v) -> added.add(k, StubServer.value(v)));
            double excl = StubServer.num(added, "unitPrice") * StubServer.num(added, "quantity"), vat = 0;
            if ("Charge Items".equalsIgnoreCase(StubServer.str(added.get("itemType")))) {
                JsonObject item = s.find("chargeitems", "code", StubServer.str(added.get("itemNo")));
                if (item != null && StubServer.isTrue(item.get("taxable"))) vat = excl * StubServer.num(item, "taxRate") / 100;
            }
            added.addProperty("totalExclVAT", excl);
            added.addProperty("totalVAT", vat);
            added.addProperty("totalAmount", excl + vat);
            lines.add(added);
            return StubServer.response(true, "Line added successfully", String.valueOf(id), "");
        });
    }

    /**
     * Upserts a draft document by key (the client numbers it), refusing a posted one and one
     * without a customer; a new document starts unposted. The key comes back in overLoad1.
     */
    static JsonObject saveDraft(StubServer.Store s, String collection, String key, Map<String, String> p, String customerField) {
        String no = p.getOrDefault(key, "").trim();
        if (no.isEmpty()) return StubServer.response(false, "Missing " + key, "", "");
        if (p.getOrDefault(customerField, "").trim().isEmpty()) return StubServer.response(false, "Please select the customer", no, "");
        JsonObject doc = s.find(collection, key, no);
        if (doc != null && StubServer.isTrue(doc.get("posted"))) return StubServer.response(false, "The document is posted and cannot be changed", no, "");
        if (doc == null) {
            doc = new JsonObject();
            doc.addProperty("posted", false);
            s.records(collection).add(doc);
        }
        Map<String, String> fields = new LinkedHashMap<>(p);
        fields.remove("actingUser");
        for (Map.Entry<String, String> f : fields.entrySet()) doc.add(f.getKey(), StubServer.value(f.getValue()));
        return StubServer.response(true, "Saved successfully", no, "");
    }

    /** {excl. VAT, VAT, amount} summed over the invoice's stored lines. */
    static double[] invoiceTotals(String invoiceNo, StubServer.Store s) {
        double[] t = new double[3];
        for (JsonObject line : s.records("customerinvoicelines")) {
            if (!StubServer.matches(line.get("invoiceNo"), invoiceNo)) continue;
            t[0] += StubServer.num(line, "totalExclVAT");
            t[1] += StubServer.num(line, "totalVAT");
            t[2] += StubServer.num(line, "totalAmount");
        }
        return t;
    }

    /** Sets the customer's balance: posted invoice totals less posted receipt amounts. */
    static JsonObject withBalance(JsonObject customer, StubServer.Store s) {
        String no = StubServer.str(customer.get("customerNumber"));
        double balance = 0;
        for (JsonObject inv : s.records("customerinvoices")) {
            if (StubServer.isTrue(inv.get("posted")) && StubServer.str(inv.get("customer")).equals(no)) {
                balance += invoiceTotals(StubServer.str(inv.get("invoiceNo")), s)[2];
            }
        }
        for (JsonObject r : s.records("customerreceipts")) {
            if (StubServer.isTrue(r.get("posted")) && StubServer.str(r.get("customer")).equals(no)) balance -= StubServer.num(r, "amount");
        }
        customer.addProperty("balance", balance);
        return customer;
    }

    private static JsonObject entry(String date, String documentNo, String description, double debit, double credit) {
        JsonObject e = new JsonObject();
        e.addProperty("transactionDate", date);
        e.addProperty("documentNo", documentNo);
        e.addProperty("description", description);
        e.addProperty("debit", debit);
        e.addProperty("credit", credit);
        return e;
    }
}
