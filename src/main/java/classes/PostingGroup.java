package classes;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Customer or vendor posting group: maps its members to a G/L account. Category 1 holds customer
 * (and tenant) groups, category 2 vendor groups. toString gives the name.
 */
public class PostingGroup {
    private int code;
    private String name;
    private Account account;
    private int count;

    public PostingGroup() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Number of customers or vendors in the group.
     */
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Fetches the posting groups of one category. Any failure gives an empty list.
     */
    public ObservableList<PostingGroup> getAllPostingGroups(int category, User user) {
        ObservableList<PostingGroup> allGroups = FXCollections.observableArrayList();
        try {
            Map<String, Object> params = new LinkedHashMap<>();
            params.put("category", category);
            String response = Config.loadDataFromPhp("masterfetch?type=postinggroup", params, user);
            allGroups = FXCollections.observableArrayList(new Gson().fromJson(response, PostingGroup[].class));
        } catch (Exception e) {
        }
        return allGroups;
    }
}
