package classes;

/**
 * A loan top-up voucher: an extra amount added to a member's running loan. Filled by Gson from the
 * server's JSON; the create call sends topUpNo, date, memberNo, loan, topUpAmount, bank and
 * chequeNo, while the record read back carries its number as "number" and the member and loan as
 * objects.
 */
public class LoanTopup {

    private String number;
    private String date;
    private Member member;
    private Loan loan;
    private double topUpAmount;

    public LoanTopup() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Member getMember() {
        return member;
    }

    public void setMember(Member member) {
        this.member = member;
    }

    public Loan getLoan() {
        return loan;
    }

    public void setLoan(Loan loan) {
        this.loan = loan;
    }

    public double getTopUpAmount() {
        return topUpAmount;
    }

    public void setTopUpAmount(double topUpAmount) {
        this.topUpAmount = topUpAmount;
    }
}
