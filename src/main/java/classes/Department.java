/*
 * Describes a department with a numeric code, a name and a head-of-department employee, and loads
 * every department from the server in one request with no parameters.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Department 
{
    private int code;
    private String departmentName;
    private Employee hod;

    public Employee getHod() {
        return hod;
    }

    public void setHod(Employee hod) {
        this.hod = hod;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }
    
    /**
     * Gson fills each Department, including the nested hod Employee, from the JSON array. The
     * array is wrapped directly in an ObservableList.
     */
    public ObservableList<Department> getAllDepartments(User user)
    {
        Map<String,Object> params = new LinkedHashMap<>();
        String response = Config.loadDataFromPhp("masterfetch?type=departments", params, user);
        Gson g = new Gson();
        Department[] myDepartments = g.fromJson(response, Department[].class);
        return FXCollections.observableArrayList(myDepartments);
    }    
    
    /**
     * Returns just the name, which JavaFX list and combo controls show by default; a null name is
     * returned as null.
     */
    @Override
    public String toString()
    {
        return this.departmentName;
    }
}
