package classes;

import javafx.scene.control.TreeItem;

/**
 * The value of one menu entry: its id (the key of the user's menu rights) and its text.
 */
public class TreeItemClass {

    private final int id;
    private final String description;

    public TreeItemClass(int id, String description) {
        this.id = id;
        this.description = description;
    }

    public static TreeItem<TreeItemClass> generateTreeItem(int id, String description) {
        return new TreeItem<>(new TreeItemClass(id, description));
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
