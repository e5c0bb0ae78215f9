/*
 * Holds four private fields and no methods, so only reflection, such as Gson, can read or set
 * them.
 */
package classes;

public class Interest {
    private String bankName;
    private String investment;
    private double amount;
    private double interest;

}
