package classes;

import javafx.scene.Node;

/**
 * The server's reply to a create, update, delete or post. overLoad1 and overLoad2 carry extra
 * results such as a new document number.
 */
public class JsonResponses {

    private boolean status;
    private String message;
    private String overLoad1;
    private String overLoad2;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOverLoad1() {
        return overLoad1;
    }

    public String getOverLoad2() {
        return overLoad2;
    }

    /**
     * The check icon for success, else the times icon.
     */
    public Node getIconFromStatus() {
        return status ? Config.getCheckIcon() : Config.getTimesIcon();
    }
}
