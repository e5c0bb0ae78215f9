/*
 * Pairs a customer with a unit; a plain holder with getters and setters and no other logic.
 */
package classes;

public class Tenant {
    private Customer customer;
    private Units unit;

    public Customer getCustomer(){
        return this.customer;
    }

    public void setCustomer(Customer customer){
        this.customer = customer;
    }

    public Units getUnit(){
        return this.unit;
    }

    public void setUnit(Units unit){
        this.unit = unit;
    }
}
