/*
 * Plain holder for a brand's numeric id and name, built through the no-argument constructor and
 * setters; toString returns the name field unchanged, null included.
 */
package classes;

/**
 * A shop item brand. toString gives the name.
 */
public class ItemBrand {

    private int id;
    private String name;

    public ItemBrand() {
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
