package classes;

/**
 * A unit of measure for shop items, such as a piece or a carton. toString gives the name.
 */
public class UnitOfMeasure {
    private int id;
    private String name;

    public UnitOfMeasure() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
