package classes;

/**
 * A data right (a kind of record that permissions apply to), nested in DataRightsMatrix. The has*
 * flags say which actions exist for it at all, so the matrix only offers those check boxes.
 * toString gives the description for the dataRight column.
 */
public class DataRights {

    private int id;
    private String description;
    private boolean hasInsert;
    private boolean hasView;
    private boolean hasUpdate;
    private boolean hasDelete;
    private boolean hasPost;
    private boolean hasReverse;

    public DataRights() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isHasInsert() {
        return hasInsert;
    }

    public void setHasInsert(boolean hasInsert) {
        this.hasInsert = hasInsert;
    }

    public boolean isHasView() {
        return hasView;
    }

    public void setHasView(boolean hasView) {
        this.hasView = hasView;
    }

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public boolean isHasDelete() {
        return hasDelete;
    }

    public void setHasDelete(boolean hasDelete) {
        this.hasDelete = hasDelete;
    }

    public boolean isHasPost() {
        return hasPost;
    }

    public void setHasPost(boolean hasPost) {
        this.hasPost = hasPost;
    }

    public boolean isHasReverse() {
        return hasReverse;
    }

    public void setHasReverse(boolean hasReverse) {
        this.hasReverse = hasReverse;
    }

    @Override
    public String toString() {
        return this.description;
    }
}
