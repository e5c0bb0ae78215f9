/*
 * Derived replies of the stand-in back end for payroll: saving the payroll card, pay items and
 * their allocation to employees (the client sends its flags as 1/0, stored here as booleans so the
 * model classes read them), the payroll setup, the payroll years, the salary computation of a
 * voucher's lines with the matrix, payslip and master roll built from them, and cleared staff loans.
 * Each rule is computed from the stored records only.
 * Registered from StubServer.registerRules; the types that use them are in types.txt (derived=...).
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class PayrollRules {

    // Statutory deductions: PAYE and NHIF are read from the stored bands that Tax Brackets
    // (taxbrackets) and NHIF Rates (nhifrates) list, with lowerLimit, upperLimit and percentageRate:
    // - PAYE: each tax bracket takes percentageRate % of the part of the pay (the taxable pay above
    //   the setup's minimum taxable amount) that lies between its lowerLimit and upperLimit;
    // - NHIF: the percentageRate of an NHIF band is a fixed amount, that of the band with the highest
    //   lowerLimit not above the gross pay.
    // NSSF has no table: NSSF = 6% of the basic pay.
    static final double NSSF_RATE = 0.06;

    static void register(Map<String, StubServer.Rule> rules) {
        // payrollemployeesave: the payroll card updates employee employeeNumber (made by HR) with
        // its fields; the pay flags are stored as booleans, and the head of department follows hod
        rules.put("payrollemployeesave", (p, s) -> s.find("employees", "employeeNumber", p.get("employeeNumber")) == null
                ? StubServer.response(false, "Record not found", "", "")
                : HrRules.headOfDepartment(HrRules.save("employees", "employeeNumber", 5, "paysPAYE", "paysNHIF", "paysNSSF", "suspendPay")).apply(p, s));

        // payrollallowancesave: inserts or updates allowance code as a pay item of type Earning
        rules.put("payrollallowancesave", (p, s) -> {
            p.put("type", "Earning");
            return HrRules.save("payrollitems", "code", 26, "taxable", "disabled").apply(p, s);
        });

        // payrolldeductionsave: inserts or updates deduction code as a pay item of type Deduction;
        // deductionVendor is its G/L account when loanAdvance is 1, else its vendor
        rules.put("payrolldeductionsave", (p, s) -> {
            p.put("type", "Deduction");
            boolean loanAdvance = StubServer.isTrue(StubServer.value(p.get("loanAdvance")));
            String linked = p.remove("deductionVendor");
            p.put(loanAdvance ? "glAccount" : "vendor", linked);
            p.put(loanAdvance ? "vendor" : "glAccount", "");
            return HrRules.save("payrollitems", "code", 25, "taxable", "disabled", "loanAdvance").apply(p, s);
        });

        // allocationsave / allocationdelete: an employee's allocation of a pay item is keyed by
        // employee, allowanceDeduction (the item code) and type together; saving again replaces it
        rules.put("allocationsave", (p, s) -> {
            JsonObject rec = allocation(s, p);
            if (rec == null) {
                rec = new JsonObject();
                s.records("payrollallocations").add(rec);
            }
            store(rec, p, Set.of("disabled"));
            return StubServer.response(true, "Saved successfully", "", "");
        });
        rules.put("allocationdelete", (p, s) -> {
            JsonObject rec = allocation(s, p);
            if (rec == null) return StubServer.response(false, "Record not found", "", "");
            s.records("payrollallocations").remove(rec);
            return StubServer.response(true, "Deleted successfully", "", "");
        });

        // payrollsetups: the stored setup rows (a blank minimum taxable amount read as 0), or one
        // empty row with id 1 (the row the client always saves) while none is saved
        rules.put("payrollsetups", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject row : s.fetch("payrollsetups", Map.of(), Map.of())) {
                row.addProperty("minTaxableAmount", (long) StubServer.num(row, "minTaxableAmount"));
                out.add(row);
            }
            if (out.size() == 0) {
                JsonObject row = new JsonObject();
                row.addProperty("id", 1);
                out.add(row);
            }
            return out;
        });

        // years: last year to next year, plus every year a stored salary voucher uses, newest first
        rules.put("years", (p, s) -> {
            Set<Integer> years = new TreeSet<>(java.util.Comparator.reverseOrder());
            int now = LocalDate.now().getYear();
            for (int y = now - 1; y <= now + 1; y++) years.add(y);
            for (JsonObject v : s.records("salaryvouchers")) if (StubServer.num(v, "year") > 0) years.add((int) StubServer.num(v, "year"));
            JsonArray out = new JsonArray();
            for (int y : years) {
                JsonObject o = new JsonObject();
                o.addProperty("year", y);
                out.add(o);
            }
            return out;
        });

        // salaryvouchers: the matching vouchers with month as {code, monthName}, year as {year} and
        // totalNetPay = the sum of the net pay of their lines
        rules.put("salaryvouchers", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject v : s.fetch("salaryvouchers", p, Map.of())) {
                int month = (int) StubServer.num(v, "month");
                JsonObject m = new JsonObject();
                m.addProperty("code", month);
                m.addProperty("monthName", month >= 1 && month <= 12 ? java.time.Month.of(month).getDisplayName(TextStyle.FULL, Locale.ENGLISH) : "");
                v.add("month", m);
                JsonObject y = new JsonObject();
                y.addProperty("year", (int) StubServer.num(v, "year"));
                v.add("year", y);
                v.addProperty("totalNetPay", lines(s, StubServer.str(v.get("voucherNo"))).stream().mapToDouble(l -> StubServer.num(l, "netPay")).sum());
                out.add(v);
            }
            return out;
        });

        rules.put("salaryvoucherline", PayrollRules::computeLine);

        // salaryvoucherlines: one row per line of voucher voucherNo: employee number, name, the
        // amount of each allowance, then of each deduction (in the order the pay item lists are
        // fetched, as the client builds its columns), then the net pay
        rules.put("salaryvoucherlines", (p, s) -> {
            List<JsonObject> earnings = items(s, "Earning"), deductions = items(s, "Deduction");
            JsonArray out = new JsonArray();
            for (JsonObject line : lines(s, p.get("voucherNo"))) {
                JsonArray row = new JsonArray();
                row.add(StubServer.str(line.get("employee")));
                row.add(StubServer.str(line.get("employeeName")));
                for (JsonObject item : earnings) row.add(money(StubServer.num(line.getAsJsonObject("earnings"), StubServer.str(item.get("code")))));
                for (JsonObject item : deductions) row.add(money(StubServer.num(line.getAsJsonObject("deductions"), StubServer.str(item.get("code")))));
                row.add(money(StubServer.num(line, "netPay")));
                out.add(row);
            }
            return out;
        });

        // payslip: the pay entries (section Earnings or Deductions, item, amount) of employee
        // employeeNo in the posted vouchers of month and year, each row with the line's totals
        rules.put("payslip", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject line : postedLines(s, p.get("month"), p.get("year"), null)) {
                if (!StubServer.matches(line.get("employee"), p.getOrDefault("employeeNo", ""))) continue;
                for (JsonElement e : line.getAsJsonArray("entries")) {
                    JsonObject row = e.getAsJsonObject().deepCopy();
                    for (String f : new String[]{"employeeName", "grossPay", "totalDeductions", "netPay"}) row.add(f, line.get(f));
                    row.add("employeeNumber", line.get("employee"));
                    out.add(row);
                }
            }
            return out;
        });

        // masterroll: one row per line of the posted vouchers of month and year whose caretaker
        // flag matches: employee, basic pay, gross pay, total deductions and net pay
        rules.put("masterroll", (p, s) -> {
            JsonArray out = new JsonArray();
            for (JsonObject line : postedLines(s, p.get("month"), p.get("year"), p.getOrDefault("caretaker", "0"))) {
                JsonObject row = new JsonObject();
                row.add("employeeNumber", line.get("employee"));
                for (String f : new String[]{"employeeName", "basicPay", "grossPay", "totalDeductions", "netPay"}) row.add(f, line.get(f));
                out.add(row);
            }
            return out;
        });

        // staffloans: the matching staff loans, each with cleared = posted, not reversed and repaid
        // (its repayments in posted salary vouchers) at least its amount; a cleared param filters on it
        rules.put("staffloans", (p, s) -> {
            String cleared = p.remove("cleared");
            JsonArray out = new JsonArray();
            for (JsonObject loan : s.fetch("staffloans", p, Map.of())) {
                boolean isCleared = ShellRules.postedNotReversed(loan) && repaid(s, StubServer.str(loan.get("id"))) >= StubServer.num(loan, "amount");
                loan.addProperty("cleared", isCleared);
                if (cleared == null || cleared.isEmpty() || StubServer.matches(loan.get("cleared"), cleared)) out.add(loan);
            }
            return out;
        });
    }

    /**
     * salaryvoucherline: computes and stores (replacing any earlier one) the pay of employee
     * employeeNo on voucher voucherNo for month and year. Named rule:
     * - basic pay = the employee's basicSalary; nothing is stored for an employee whose pay is
     *   suspended;
     * - each enabled allocation of the employee whose dates overlap the month adds to its pay item
     *   "Fixed Amount" = amountRate, "Percentage of Basic Salary" = amountRate % of the basic pay;
     * - gross pay = basic pay + the allocated earnings; taxable pay = basic pay + the allocated
     *   earnings of taxable items;
     * - the setup's codes add to their deduction items: PAYE, NHIF and NSSF (rules at the top,
     *   each only when the employee pays it), salary advance = the employee's posted, not reversed
     *   advances dated in the month, staff loans = per posted, not reversed loan dated by the month's
     *   end the lesser of its monthly repayment and its balance (amount less its repayments in
     *   other posted vouchers); the setup's basic salary code shows the basic pay on its item;
     * - net pay = gross pay - all deductions. Disabled pay items get no amount.
     */
    static JsonObject computeLine(Map<String, String> p, StubServer.Store s) {
        String voucherNo = p.getOrDefault("voucherNo", "");
        JsonObject voucher = s.find("salaryvouchers", "voucherNo", voucherNo);
        JsonObject employee = s.find("employees", "employeeNumber", p.get("employeeNo"));
        if (voucher == null || employee == null) return StubServer.response(false, "Voucher or employee not found", "", "");
        String empNo = StubServer.str(employee.get("employeeNumber"));
        String name = HrRules.fullName(employee);
        s.records("salaryvoucherlines").removeIf(l -> StubServer.matches(l.get("voucherNo"), voucherNo) && StubServer.matches(l.get("employee"), empNo));
        if (StubServer.isTrue(employee.get("suspendPay"))) return StubServer.response(true, "Pay of " + name + " is suspended", empNo, "");

        int month = (int) StubServer.num(voucher, "month"), year = (int) StubServer.num(voucher, "year");
        LocalDate start = LocalDate.of(year, month, 1), end = start.withDayOfMonth(start.lengthOfMonth());
        JsonObject setup = s.records("payrollsetups").isEmpty() ? new JsonObject() : s.records("payrollsetups").get(0);
        double basic = StubServer.num(employee, "basicSalary");

        JsonObject earnings = new JsonObject(), deductions = new JsonObject();
        double gross = basic, taxable = basic;
        for (JsonObject a : s.records("payrollallocations")) {
            if (!StubServer.matches(a.get("employee"), empNo) || StubServer.isTrue(a.get("disabled"))) continue;
            String from = StubServer.str(a.get("startDate")), to = StubServer.str(a.get("endDate"));
            if ((!from.isEmpty() && from.compareTo(end.toString()) > 0) || (!to.isEmpty() && to.compareTo(start.toString()) < 0)) continue;
            JsonObject item = s.find("payrollitems", "code", StubServer.str(a.get("allowanceDeduction")));
            if (item == null || StubServer.isTrue(item.get("disabled"))) continue;
            double amount = "Percentage of Basic Salary".equalsIgnoreCase(StubServer.str(a.get("calculationMethod")))
                    ? basic * StubServer.num(a, "amountRate") / 100 : StubServer.num(a, "amountRate");
            boolean earning = "Earning".equalsIgnoreCase(StubServer.str(item.get("type")));
            add(earning ? earnings : deductions, StubServer.str(item.get("code")), amount);
            if (earning) {
                gross += amount;
                if (StubServer.isTrue(item.get("taxable"))) taxable += amount;
            }
        }
        add(earnings, StubServer.str(setup.get("basicSalaryCode")), basic);
        double minTaxable = StubServer.num(setup, "minTaxableAmount");
        if (StubServer.isTrue(employee.get("paysPAYE"))) add(deductions, StubServer.str(setup.get("PAYECode")), paye(s, Math.max(0, taxable - minTaxable)));
        if (StubServer.isTrue(employee.get("paysNHIF"))) add(deductions, StubServer.str(setup.get("NHIFCode")), nhif(s, gross));
        if (StubServer.isTrue(employee.get("paysNSSF"))) add(deductions, StubServer.str(setup.get("NSSFCode")), basic * NSSF_RATE);
        double advances = 0;
        for (JsonObject adv : s.records("salaryadvances")) {
            String date = StubServer.str(adv.get("date"));
            if (StubServer.matches(adv.get("employee"), empNo) && ShellRules.postedNotReversed(adv)
                    && date.compareTo(start.toString()) >= 0 && date.compareTo(end.toString()) <= 0) advances += StubServer.num(adv, "amount");
        }
        add(deductions, StubServer.str(setup.get("advanceCode")), advances);
        JsonObject loans = new JsonObject();
        if (!StubServer.str(setup.get("loansCode")).isEmpty()) {
            for (JsonObject loan : s.records("staffloans")) {
                if (!StubServer.matches(loan.get("employee"), empNo) || !ShellRules.postedNotReversed(loan)
                        || StubServer.str(loan.get("date")).compareTo(end.toString()) > 0) continue;
                String loanId = StubServer.str(loan.get("id"));
                double repayment = Math.min(StubServer.num(loan, "monthlyRepayment"), StubServer.num(loan, "amount") - repaid(s, loanId));
                if (repayment > 0) loans.addProperty(loanId, repayment);
                add(deductions, StubServer.str(setup.get("loansCode")), Math.max(0, repayment));
            }
        }

        // only enabled items of the right type keep an amount; entries list them for the payslip
        JsonArray entries = new JsonArray();
        double totalDeductions = 0;
        for (String type : new String[]{"Earning", "Deduction"}) {
            JsonObject amounts = type.equals("Earning") ? earnings : deductions;
            JsonObject kept = new JsonObject();
            for (JsonObject item : items(s, type)) {
                String code = StubServer.str(item.get("code"));
                double amount = StubServer.isTrue(item.get("disabled")) ? 0 : StubServer.num(amounts, code);
                if (amount == 0) continue;
                kept.addProperty(code, round(amount));
                JsonObject entry = new JsonObject();
                entry.addProperty("section", type.equals("Earning") ? "Earnings" : "Deductions");
                entry.addProperty("item", StubServer.str(item.get("name")));
                entry.addProperty("amount", round(amount));
                entries.add(entry);
                if (type.equals("Deduction")) totalDeductions += round(amount);
            }
            if (type.equals("Earning") && StubServer.num(kept, StubServer.str(setup.get("basicSalaryCode"))) == 0 && basic != 0) {
                JsonObject entry = new JsonObject();
                entry.addProperty("section", "Earnings");
                entry.addProperty("item", "Basic Salary");
                entry.addProperty("amount", round(basic));
                entries.add(entry);
            }
            if (type.equals("Earning")) earnings = kept; else deductions = kept;
        }

        JsonObject line = new JsonObject();
        line.addProperty("voucherNo", StubServer.str(voucher.get("voucherNo")));
        line.addProperty("employee", empNo);
        line.addProperty("employeeName", name);
        line.add("caretaker", voucher.get("caretaker"));
        line.addProperty("basicPay", round(basic));
        line.addProperty("grossPay", round(gross));
        line.addProperty("taxablePay", round(taxable));
        line.add("earnings", earnings);
        line.add("deductions", deductions);
        line.add("loans", loans);
        line.add("entries", entries);
        line.addProperty("totalDeductions", round(totalDeductions));
        line.addProperty("netPay", round(gross - totalDeductions));
        s.records("salaryvoucherlines").add(line);
        return StubServer.response(true, "Salary computed for " + name, empNo, "");
    }

    /** PAYE on this pay from the stored tax brackets (rule at the top of the class). */
    static double paye(StubServer.Store s, double pay) {
        double tax = 0;
        for (JsonObject band : s.records("taxbrackets")) {
            double part = Math.min(pay, StubServer.num(band, "upperLimit")) - StubServer.num(band, "lowerLimit");
            if (part > 0) tax += part * StubServer.num(band, "percentageRate") / 100;
        }
        return tax;
    }

    /** NHIF on this gross pay: the amount of the stored band it falls in (rule at the top of the class). */
    static double nhif(StubServer.Store s, double gross) {
        JsonObject found = null;
        for (JsonObject band : s.records("nhifrates")) {
            if (StubServer.num(band, "lowerLimit") <= gross && (found == null || StubServer.num(band, "lowerLimit") > StubServer.num(found, "lowerLimit"))) found = band;
        }
        return found == null ? 0 : StubServer.num(found, "percentageRate");
    }

    /** The pay items of a type (Earning or Deduction) in stored order, as the client's lists fetch them. */
    static List<JsonObject> items(StubServer.Store s, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : s.records("payrollitems")) if (type.equalsIgnoreCase(StubServer.str(item.get("type")))) out.add(item);
        return out;
    }

    static List<JsonObject> lines(StubServer.Store s, String voucherNo) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : s.records("salaryvoucherlines")) if (StubServer.matches(l.get("voucherNo"), voucherNo == null ? "" : voucherNo)) out.add(l);
        return out;
    }

    /** The lines of posted vouchers of month and year (and caretaker flag, when not null). */
    static List<JsonObject> postedLines(StubServer.Store s, String month, String year, String caretaker) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject v : s.records("salaryvouchers")) {
            if (!StubServer.isTrue(v.get("posted")) || !StubServer.matches(v.get("month"), month == null ? "" : month)
                    || !StubServer.matches(v.get("year"), year == null ? "" : year)) continue;
            if (caretaker != null && !StubServer.matches(v.get("caretaker"), caretaker)) continue;
            out.addAll(lines(s, StubServer.str(v.get("voucherNo"))));
        }
        return out;
    }

    /** What the posted salary vouchers have repaid of staff loan loanId. */
    static double repaid(StubServer.Store s, String loanId) {
        double total = 0;
        for (JsonObject v : s.records("salaryvouchers")) {
            if (!StubServer.isTrue(v.get("posted"))) continue;
            for (JsonObject l : lines(s, StubServer.str(v.get("voucherNo")))) {
                JsonObject loans = l.getAsJsonObject("loans");
                if (loans != null) total += StubServer.num(loans, loanId);
            }
        }
        return total;
    }

    private static JsonObject allocation(StubServer.Store s, Map<String, String> p) {
        for (JsonObject r : s.records("payrollallocations")) {
            if (StubServer.matches(r.get("employee"), p.getOrDefault("employee", "")) && StubServer.matches(r.get("type"), p.getOrDefault("type", ""))
                    && StubServer.matches(r.get("allowanceDeduction"), p.getOrDefault("allowanceDeduction", ""))) return r;
        }
        return null;
    }

    /** Copies the params into the record (not the acting user), the flag params as booleans. */
    private static void store(JsonObject rec, Map<String, String> p, Set<String> flags) {
        p.forEach((k, v) -> {
            if (k.equals("actingUser")) return;
            if (flags.contains(k)) rec.addProperty(k, StubServer.isTrue(StubServer.value(v)));
            else rec.add(k, StubServer.value(v));
        });
    }

    private static void add(JsonObject amounts, String code, double amount) {
        if (code.isEmpty()) return;
        amounts.addProperty(code, StubServer.num(amounts, code) + amount);
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static String money(double amount) {
        return new DecimalFormat("#,##0.00").format(amount);
    }
}
