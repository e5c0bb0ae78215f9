/*
 * Derived replies of the stand-in back end for vendors: vendor balances, vendor invoice line and
 * invoice totals, and the allowed values of enumerated columns. Each rule is computed from the
 * stored records only. Registered from StubServer.registerRules; the types that use them are in
 * types.txt (derived=...).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

class VendorRules {

    /** Enumerated columns as the back end's schema declares them: "table.column" -> allowed values. */
    static final Map<String, List<String>> ENUMS = Map.of("vendors.gender", List.of("Male", "Female"));

    static void register(Map<String, StubServer.Rule> rules) {
        // enumtext: the values declared for {table, column} in ENUMS (none when undeclared)
        rules.put("enumtext", (p, s) -> {
            JsonArray out = new JsonArray();
            ENUMS.getOrDefault(p.get("table") + "." + p.get("column"), List.of()).forEach(out::add);
            return out;
        });

        // vendors: the matching vendors, each with balance = total amount of its posted vendor
        // invoices less the amounts of its posted payment vouchers
        rules.put("vendors", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject v : s.fetch("vendors", p, Map.of())) out.add(withBalance(v, s));
            return out;
        });

        // vendorinvoicelines: the matching lines with their totals (see lineTotals)
        rules.put("vendorinvoicelines", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject line : s.fetch("vendorinvoicelines", p, Map.of())) out.add(lineTotals(line, s));
            return out;
        });

        // vendorinvoices: the matching invoices, totals = the sums of their lines' totals, the vendor
        // with its balance
        rules.put("vendorinvoices", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject inv : s.fetch("vendorinvoices", p, Map.of())) {
                double[] t = invoiceTotals(StubServer.str(inv.get("invoiceNo")), s);
                inv.addProperty("totalExclVAT", t[0]);
                inv.addProperty("totalVAT", t[1]);
                inv.addProperty("totalAmount", t[2]);
                if (inv.get("vendor") != null && inv.get("vendor").isJsonObject()) withBalance(inv.getAsJsonObject("vendor"), s);
                out.add(inv);
            }
            return out;
        });
    }

    /** Line totals: excl. VAT = unitPrice * quantity; VAT = excl. * taxRate / 100 for a taxable charge item, else 0. */
    static JsonObject lineTotals(JsonObject line, StubServer.Store s) {
        double excl = StubServer.num(line, "unitPrice") * StubServer.num(line, "quantity"), vat = 0;
        if ("Charge Items".equalsIgnoreCase(StubServer.str(line.get("itemType")))) {
            JsonObject item = s.find("chargeitems", "code", StubServer.str(line.get("itemNo")));
            if (item != null && StubServer.isTrue(item.get("taxable"))) vat = excl * StubServer.num(item, "taxRate") / 100;
        }
        line.addProperty("totalExclVAT", excl);
        line.addProperty("totalVAT", vat);
        line.addProperty("totalAmount", excl + vat);
        return line;
    }

    /** {excl. VAT, VAT, amount} summed over the invoice's lines. */
    static double[] invoiceTotals(String invoiceNo, StubServer.Store s) {
        double[] t = new double[3];
        for (JsonObject line : s.records("vendorinvoicelines")) {
            if (!StubServer.matches(line.get("invoiceNo"), invoiceNo)) continue;
            JsonObject l = lineTotals(line.deepCopy(), s);
            t[0] += StubServer.num(l, "totalExclVAT");
            t[1] += StubServer.num(l, "totalVAT");
            t[2] += StubServer.num(l, "totalAmount");
        }
        return t;
    }

    /** Sets the vendor's balance: posted vendor invoice totals less posted payment voucher amounts. */
    static JsonObject withBalance(JsonObject vendor, StubServer.Store s) {
        String no = StubServer.str(vendor.get("vendorNumber"));
        double balance = 0;
        for (JsonObject inv : s.records("vendorinvoices")) {
            if (StubServer.isTrue(inv.get("posted")) && vendorOf(inv).equals(no)) balance += invoiceTotals(StubServer.str(inv.get("invoiceNo")), s)[2];
        }
        for (JsonObject pv : s.records("paymentvouchers")) {
            if (StubServer.isTrue(pv.get("posted")) && vendorOf(pv).equals(no)) balance -= StubServer.num(pv, "amount");
        }
        vendor.addProperty("balance", balance);
        return vendor;
    }

    private static String vendorOf(JsonObject doc) {
        JsonElement v = doc.get("vendor");
        return v != null && v.isJsonObject() ? StubServer.str(v.getAsJsonObject().get("vendorNumber")) : StubServer.str(v);
    }
}
