/*
 * Holds one user account as parsed from the server, including the role and the menu rights map,
 * and makes the user calls to the server. signIn works before anyone is signed in and throws when
 * the server can't be reached, while getAllUsers turns any failure into an empty list;
 * activateUser and blockUser both go through setStatus and return the server's parsed reply.
 */
package classes;

import com.google.gson.Gson;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A user account. The signed-in user is passed to every server call; matrixDetails maps each menu
 * id (as text) to "1" when the user's role grants it.
 */
public class User {

    private String userName;
    private String fullName;
    private String email;
    private String phone;
    private String lastSeen;
    private String status;
    private UserRoles userRole;
    /**
     * A User created with new starts with an empty map rather than null.
     */
    private HashMap<String, Object> matrixDetails = new HashMap<>();

    public String getUserName() {
        return userName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public String getStatus() {
        return status;
    }

    public UserRoles getUserRole() {
        return userRole;
    }

    public HashMap<String, Object> getMatrixDetails() {
        return matrixDetails;
    }

    /**
     * Fetches the user with this name, or null when there is none; throws when the server can't be
     * reached.
     */
    public static User signIn(String userName) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("userName", userName);
        // No user is passed, since this call is what finds the user who is signing in.
        String reply = Config.loadDataFromPhp("masterfetch?type=users", params, null);
        if (reply == null) {
            throw new IllegalStateException("The server could not be reached");
        }
        User[] users = new Gson().fromJson(reply, User[].class);
        // Only the first match is used; a null or empty array gives null, which the start reports
        // as no such user.
        return users == null || users.length == 0 ? null : users[0];
    }

    public ObservableList<User> getAllUsers(User user) {
        try {
            String response = Config.loadDataFromPhp("masterfetch?type=users", new LinkedHashMap<>(), user);
            return FXCollections.observableArrayList(new Gson().fromJson(response, User[].class));
        } catch (Exception e) {
            return FXCollections.observableArrayList();
        }
    }

    public JsonResponses activateUser(User selectedUser, User user) {
        return setStatus(selectedUser, "activateuser", user);
    }

    public JsonResponses blockUser(User selectedUser, User user) {
        return setStatus(selectedUser, "blockuser", user);
    }

    private JsonResponses setStatus(User selectedUser, String type, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("userName", selectedUser.getUserName());
        // Only the user name is sent, and the type picks the server action; unlike the fetches,
        // failures are not caught here.
        return new Gson().fromJson(Config.loadDataFromPhp("masterpost?type=" + type, params, user), JsonResponses.class);
    }
}
