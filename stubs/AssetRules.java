/*
 * Derived replies of the stand-in back end for fixed assets: the asset photo, deleting an asset,
 * and posting acquisitions, appreciation/depreciation vouchers and disposals, which set the asset's
 * book value. Each rule is computed from the stored records only.
 * Registered from StubServer.registerRules; the types that use them are in types.txt (derived=...).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

class AssetRules {

    /** The asset documents: collection and key. */
    private static final String[][] DOCUMENTS = {
            {"assetacquisitions", "acquisitionNo"}, {"appreciations", "voucherNo"}, {"assetdisposals", "disposalNo"}};

    static void register(Map<String, StubServer.Rule> rules) {
        // assetimage: the stored photo (Base64 text) of asset assetNo as a one-element array; an
        // empty array when there is no such asset
        rules.put("assetimage", (p, s) -> {
            JsonArray out = new JsonArray();
            JsonObject asset = s.find("fixedassets", "assetNo", p.get("assetNo"));
            if (asset != null) out.add(StubServer.str(asset.get("image")));
            return out;
        });

        // fixedassetdelete: deletes asset assetNo unless an acquisition, appreciation/depreciation
        // or disposal document names it
        rules.put("fixedassetdelete", (p, s) -> {
            JsonObject asset = s.find("fixedassets", "assetNo", p.get("assetNo"));
            if (asset == null) return StubServer.response(false, "Record not found", "", "");
            String assetNo = StubServer.str(asset.get("assetNo"));
            for (String[] d : DOCUMENTS) {
                if (s.find(d[0], "asset", assetNo) != null) {
                    return StubServer.response(false, "Asset " + assetNo + " has acquisition, appreciation/depreciation or disposal documents", assetNo, "");
                }
            }
            s.records("fixedassets").remove(asset);
            return StubServer.response(true, "Deleted successfully", assetNo, "");
        });

        rules.put("assetacquisitionpost", (p, s) -> post(s, DOCUMENTS[0], p, null));

        // appreciationpost: before posting, the voucher keeps the asset's book value (bookValue) and
        // newBookValue = bookValue + change, change = rateAmount % of bookValue (method
        // "Percentage") or rateAmount (otherwise), negative for type "Depreciation"
        rules.put("appreciationpost", (p, s) -> post(s, DOCUMENTS[1], p, voucher -> {
            JsonObject asset = s.find("fixedassets", "assetNo", StubServer.str(voucher.get("asset")));
            double bookValue = asset == null ? 0 : StubServer.num(asset, "bookValue");
            double rate = StubServer.num(voucher, "rateAmount");
            double change = "Percentage".equalsIgnoreCase(StubServer.str(voucher.get("computationMethod"))) ? bookValue * rate / 100 : rate;
            if ("Depreciation".equalsIgnoreCase(StubServer.str(voucher.get("computationType")))) change = -change;
            voucher.addProperty("bookValue", bookValue);
            voucher.addProperty("newBookValue", bookValue + change);
        }));

        rules.put("assetdisposalpost", (p, s) -> post(s, DOCUMENTS[2], p, null));
    }

    /** Marks the document posted (refused when missing or already posted), then resets its asset's book value. */
    private static JsonObject post(StubServer.Store s, String[] doc, Map<String, String> p, java.util.function.Consumer<JsonObject> beforePost) {
        JsonObject rec = s.find(doc[0], doc[1], p.get(doc[1]));
        if (rec == null) return StubServer.response(false, "Record not found", "", "");
        String key = StubServer.str(rec.get(doc[1]));
        if (StubServer.isTrue(rec.get("posted"))) return StubServer.response(false, "Already posted", key, "");
        if (beforePost != null) beforePost.accept(rec);
        rec.addProperty("posted", true);
        JsonObject asset = s.find("fixedassets", "assetNo", StubServer.str(rec.get("asset")));
        if (asset != null) asset.addProperty("bookValue", bookValue(s, StubServer.str(asset.get("assetNo"))));
        return StubServer.response(true, "Posted successfully", key, "");
    }

    /**
     * Book value of an asset: 0 once a disposal of it is posted; otherwise the buying prices of its
     * posted acquisitions plus the changes (newBookValue - bookValue) of its posted
     * appreciation/depreciation vouchers.
     */
    static double bookValue(StubServer.Store s, String assetNo) {
        if (!posted(s, DOCUMENTS[2][0], assetNo).isEmpty()) return 0;
        double value = 0;
        for (JsonObject a : posted(s, DOCUMENTS[0][0], assetNo)) value += StubServer.num(a, "buyingPrice");
        for (JsonObject v : posted(s, DOCUMENTS[1][0], assetNo)) value += StubServer.num(v, "newBookValue") - StubServer.num(v, "bookValue");
        return value;
    }

    private static List<JsonObject> posted(StubServer.Store s, String collection, String assetNo) {
        return s.records(collection).stream()
                .filter(r -> StubServer.isTrue(r.get("posted")) && StubServer.matches(r.get("asset"), assetNo))
                .collect(java.util.stream.Collectors.toList());
    }
}
