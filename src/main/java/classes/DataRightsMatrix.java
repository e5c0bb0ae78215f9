/*
 * Represents one role's permissions on one data right, with six action flags (insert, view,
 * update, delete, post, reverse) that are fetched as JSON and edited through check boxes.
 * getMatrix loads the rows for a module and role and gives each row the caller's User. Each check
 * getter first asks the linked DataRights whether that action applies, and returns null if it does
 * not. Otherwise its box sends matrixId, the action name and 1 or 0 to one shared endpoint, so the
 * action string is what distinguishes the six requests.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.CheckBox;

public class DataRightsMatrix 
{
    /**
     * id is the value sent as matrixId on every toggle.
     */
    private int id,roleId;
    /**
     * Decides which of the six check boxes exist. The getters call it without a null check, so it
     * must be set before any of them is used, or they throw NullPointerException.
     */
    private DataRights dataRight;
    private boolean insert;
    private boolean view;
    private boolean update;
    private boolean delete;
    private boolean post;
    private boolean reverse;
    /**
     * Set by getMatrix and passed with every toggle request.
     */
    private User user;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public DataRights getDataRight() {
        return dataRight;
    }

    public void setDataRight(DataRights dataRight) {
        this.dataRight = dataRight;
    }

    public boolean isInsert() {
        return insert;
    }

    public void setInsert(boolean insert) {
        this.insert = insert;
    }

    public boolean isView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isPost() {
        return post;
    }

    public void setPost(boolean post) {
        this.post = post;
    }

    public boolean isReverse() {
        return reverse;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
    
    /**
     * Returns null when the data right has no insert action, so callers must handle a missing box.
     * A new box is built on each call, preselected from insert. Ticking sends value 1 and
     * unticking sends 0, while the insert field stays as loaded.
     */
    public CheckBox getInsertCheck()
    {
        if(getDataRight().isHasInsert())
        {
            CheckBox myCheck = new CheckBox();
            myCheck.setSelected(isInsert());
            // The handler reads isSelected after the click has already flipped the box, so the
            // value sent is the new state.
            myCheck.setOnAction((ActionEvent e) -> {
                int canInsert = myCheck.isSelected() ? 1 : 0 ;
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("matrixId", getId());
                params.put("action", "insert");
                params.put("value", canInsert);
                Config.loadDataFromPhp("mastercreate?type=datarightsmatrix",params,getUser());
            });
            return myCheck;
        }else
        {
            return null;
        }
    }
    
    /**
     * Same pattern for the view action, sending action view.
     */
    public CheckBox getViewCheck()
    {
        if(getDataRight().isHasView())
        {
            CheckBox myCheck = new CheckBox();
            myCheck.setSelected(isView());
            myCheck.setOnAction((ActionEvent e) -> {
                int canInsert = myCheck.isSelected() ? 1 : 0 ;
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("matrixId", getId());
                params.put("action", "view");
                params.put("value", canInsert);
                Config.loadDataFromPhp("mastercreate?type=datarightsmatrix", params, getUser());
            });
            return myCheck;
        }else
        {
            return null;
        }
    }
    
    /**
     * Same pattern for update; the response of the request is discarded.
     */
    public CheckBox getUpdateCheck()
    {
        if(getDataRight().isHasUpdate())
        {
            CheckBox myCheck = new CheckBox();
            myCheck.setSelected(isUpdate());
            myCheck.setOnAction((ActionEvent e) -> {
                int canInsert = myCheck.isSelected() ? 1 : 0 ;
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("matrixId", getId());
                params.put("action", "update");
                params.put("value", canInsert);
                Config.loadDataFromPhp("mastercreate?type=datarightsmatrix", params, getUser());
            });
            return myCheck;
        }else
        {
            return null;
        }
    }
    
    /**
     * For delete the request is the same, but the server response is printed to standard output.
     */
    public CheckBox getDeleteCheck()
    {
        if(getDataRight().isHasDelete())
        {
            CheckBox myCheck = new CheckBox();
            myCheck.setSelected(isDelete());
            myCheck.setOnAction((ActionEvent e) -> {
                int canInsert = myCheck.isSelected() ? 1 : 0 ;
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("matrixId", getId());
                params.put("action", "delete");
                params.put("value", canInsert);
                String response = Config.loadDataFromPhp("mastercreate?type=datarightsmatrix",params, getUser());
                System.out.println(response);
            });
            return myCheck;
        }else
        {
            return null;
        }
    }
    
    /**
     * Same as delete, with action post and the response printed.
     */
    public CheckBox getPostCheck()
    {
        if(getDataRight().isHasPost())
        {
            CheckBox myCheck = new CheckBox();
            myCheck.setSelected(isPost());
            myCheck.setOnAction((ActionEvent e) -> {
                int canInsert = myCheck.isSelected() ? 1 : 0 ;
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("matrixId", getId());
                params.put("action", "post");
                params.put("value", canInsert);
                String response = Config.loadDataFromPhp("mastercreate?type=datarightsmatrix",params, getUser());
                System.out.println(response);
            });
            return myCheck;
        }else
        {
            return null;
        }
    }
    
    /**
     * Same as delete, with action reverse and the response printed.
     */
    public CheckBox getReverseCheck()
    {
        if(getDataRight().isHasReverse())
        {
            CheckBox myCheck = new CheckBox();
            myCheck.setSelected(isReverse());
            myCheck.setOnAction((ActionEvent e) -> {
                int canInsert = myCheck.isSelected() ? 1 : 0 ;
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("matrixId", getId());
                params.put("action", "reverse");
                params.put("value", canInsert);
                String response = Config.loadDataFromPhp("mastercreate?type=datarightsmatrix",params, getUser());
                System.out.println(response);
            });
            return myCheck;
        }else
        {
            return null;
        }
    }
    
    /**
     * Parameter order differs from the other matrix classes: moduleId comes first here, and it is
     * also put first in the request. Each deserialised row receives user before it is added to the
     * returned list, which the check box handlers need.
     */
    public ObservableList<DataRightsMatrix> getMatrix(int moduleId, int roleId, User user)
    {
        ObservableList<DataRightsMatrix> matrix  = FXCollections.observableArrayList();
        ObservableList<DataRightsMatrix> toReturn = FXCollections.observableArrayList();
        Map<String,Object> params = new LinkedHashMap<>();
        params.put("moduleId", moduleId);
        params.put("roleId", roleId);
        String response = Config.loadDataFromPhp("masterfetch?type=datarightsmatrix",params,user);
        matrix = FXCollections.observableArrayList(new Gson().fromJson(response, DataRightsMatrix[].class));
        for(DataRightsMatrix myMatrix: matrix)
        {
            myMatrix.setUser(user);
            toReturn.add(myMatrix);
        }
        return toReturn;
    }
}
