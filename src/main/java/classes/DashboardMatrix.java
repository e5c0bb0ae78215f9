/*
 * Represents one row of a role's dashboard visibility matrix, loaded as a JSON array from the
 * server and edited through one check box per row. getMatrix fetches the rows and stamps each with
 * the caller's User. getCanView later relies on that User to send the toggled flag back, so rows
 * must come from getMatrix, or have setUser called, before their check boxes are used.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.CheckBox;

public class DashboardMatrix 
{
    private int id;
    private Module module;
    private SubModule submodule;
    private boolean view;
    private User user;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public SubModule getSubmodule() {
        return submodule;
    }

    public void setSubmodule(SubModule submodule) {
        this.submodule = submodule;
    }

    public boolean isView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
    
    /**
     * Builds a new CheckBox on every call, preselected from view; when toggled it posts matrixId
     * and view as 1 or 0. The view field itself is not changed by the toggle, so a box built again
     * later starts from the value loaded at fetch time.
     */
    public CheckBox getCanView()
    {
        CheckBox myCheck = new CheckBox();
        myCheck.setSelected(isView());
        myCheck.setOnAction((ActionEvent e) -> {
            int canView = myCheck.isSelected() ? 1 : 0 ;
            Map<String,Object> params = new LinkedHashMap<>();
            params.put("matrixId", getId());
            params.put("view", canView);
            Config.loadDataFromPhp("mastercreate?type=dashboardmatrix", params, getUser());
        });
        return myCheck;
    }
    
    /**
     * Sends only roleId. The deserialised rows are copied into a second list, each after receiving
     * the user.
     */
    public ObservableList<DashboardMatrix> getMatrix(User user, int roleId)
    {
        ObservableList<DashboardMatrix> matrix = FXCollections.observableArrayList();
        ObservableList<DashboardMatrix> toReturn = FXCollections.observableArrayList();
        Map<String,Object> params = new LinkedHashMap<>();
        params.put("roleId", roleId);
        String response = Config.loadDataFromPhp("masterfetch?type=dashboardmatrix", params, user);
        matrix = FXCollections.observableArrayList(new Gson().fromJson(response, DashboardMatrix[].class));
        for(DashboardMatrix myMatrix: matrix)
        {
            myMatrix.setUser(user);
            toReturn.add(myMatrix);
        }
        return toReturn;
    }
    
    /**
     * Same as the two-argument form, but moduleId is added after roleId in the request parameters
     * to the same endpoint.
     */
    public ObservableList<DashboardMatrix> getMatrix(User user, int roleId,int moduleId)
    {
        ObservableList<DashboardMatrix> matrix = FXCollections.observableArrayList();
        ObservableList<DashboardMatrix> toReturn = FXCollections.observableArrayList();
        Map<String,Object> params = new LinkedHashMap<>();
        params.put("roleId", roleId);
        params.put("moduleId", moduleId);
        String response = Config.loadDataFromPhp("masterfetch?type=dashboardmatrix", params, user);
        matrix = FXCollections.observableArrayList(new Gson().fromJson(response, DashboardMatrix[].class));
        for(DashboardMatrix myMatrix: matrix)
        {
            myMatrix.setUser(user);
            toReturn.add(myMatrix);
        }
        return toReturn;
    }
}
