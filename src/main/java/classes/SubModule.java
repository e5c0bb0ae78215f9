/*
 * Describes a sub-module that belongs to a Module, with a description, a selection code and an
 * enabled flag, and loads lists of sub-modules from the server. Both getAllSubModules overloads
 * call the same masterfetch endpoint and decode the JSON array with Gson. The first sends no
 * parameters; the second adds a module parameter. toString returns the description, so list
 * controls show it as the item label.
 */
package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class SubModule {
    private int id;
    private Module module;
    private String description;
    private int selectionCode;
    private boolean enabled;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSelectionCode() {
        return selectionCode;
    }

    public void setSelectionCode(int selectionCode) {
        this.selectionCode = selectionCode;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString(){
        return this.description;
    }

    /**
     * Sends an empty parameter map, so no filter goes with the request.
     */
    public ObservableList<SubModule> getAllSubModules(User user){
        ObservableList<SubModule> allSubModules = FXCollections.observableArrayList();

        Map<String, Object> params = new LinkedHashMap<String, Object>();

        // Get response
        String response = Config.loadDataFromPhp("masterfetch?type=submodules", params, user);

        // Gson builds each SubModule, including its nested Module, from JSON keys that match these
        // field names.
        allSubModules = FXCollections.observableArrayList(new Gson().fromJson(response, SubModule[].class));
        
        return allSubModules;
    }

    public ObservableList<SubModule> getAllSubModules(User user, int module){
        ObservableList<SubModule> allSubModules = FXCollections.observableArrayList();

        Map<String, Object> params = new LinkedHashMap<String, Object>();
        // The module is passed as an integer id, not as a Module object; for example, module 3
        // sends module=3.
        params.put("module", module);

        // Get response
        String response = Config.loadDataFromPhp("masterfetch?type=submodules", params, user);

        allSubModules = FXCollections.observableArrayList(new Gson().fromJson(response, SubModule[].class));
        
        return allSubModules;
    }

}
