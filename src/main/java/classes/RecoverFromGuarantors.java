package classes;

/**
 * One guarantor's share of a loan recovery. No member is read yet; it is only the element type
 * of RecoverLoan's guarantor lines.
 */
public class RecoverFromGuarantors {

    public RecoverFromGuarantors() {
    }
}
