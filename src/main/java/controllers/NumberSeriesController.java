/*
 * Shows all number series in a table with a live text filter. `setUser` fetches the series. The
 * search field rebuilds the visible list from the unfiltered copy held in `toSearch` on every
 * keystroke. Clearing the filter empties the field and fetches again.
 */
package controllers;

import classes.NumberSeries;
import classes.User;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;

import org.controlsfx.control.MaskerPane;

public class NumberSeriesController implements Initializable {
    private User user;
    /**
     * Unfiltered source for the search filter. It is replaced on each load and never modified by
     * filtering.
     */
    ObservableList<NumberSeries> toSearch = FXCollections.observableArrayList();
    @FXML
    private TableView<NumberSeries> allNumbers;
    @FXML
    private TableColumn colCode;
    @FXML
    private TableColumn colName;
    @FXML
    private TableColumn colPrefix;
    @FXML
    private TableColumn colLength;
    @FXML
    private TableColumn colLastNumber;
    @FXML
    private TableColumn edit;
    @FXML
    private MaskerPane maskerPane;
    @FXML
    private TextField search;
    @FXML
    private Button clearFilter;

    /**
     * Replaced by the FXML table in `initialize`, so other code can reach this screen's table.
     */
    public static TableView myTable = new TableView();

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        loadNumberSeries(getUser());
    }

    public void initialize(URL location, ResourceBundle resources) {
        colCode.setCellValueFactory(new PropertyValueFactory<NumberSeries, String>("code"));
        colName.setCellValueFactory(new PropertyValueFactory<NumberSeries, String>("name"));
        colPrefix.setCellValueFactory(new PropertyValueFactory<NumberSeries, String>("prefix"));
        colLength.setCellValueFactory(new PropertyValueFactory<NumberSeries, String>("length"));
        colLastNumber.setCellValueFactory(new PropertyValueFactory<NumberSeries, String>("lastNumberUsed"));
        edit.setCellValueFactory(new PropertyValueFactory<NumberSeries, String>("edit"));
        myTable =  allNumbers;
        clearFilter.setOnAction(event -> {
            search.setText("");
            loadNumberSeries(getUser());
        });
        // The match is a case-insensitive substring test on code, name, prefix, last number used
        // and length. Empty text matches every row. For example, "inv" keeps a series with prefix
        // "INV".
        search.textProperty().addListener((observable, oldValue, newValue) -> {
            ObservableList<NumberSeries> afterSearch = FXCollections.observableArrayList();
            for (int i = 0; i < toSearch.size(); i++) {
                NumberSeries current = toSearch.get(i);
                String myCode = current.getCode() + "";

                String myLength = current.getLength() + "";

                newValue = newValue.toLowerCase();

                if (myCode.toLowerCase().contains(newValue)
                        || current.getName().toLowerCase().contains(newValue)
                        || current.getPrefix().toLowerCase().contains(newValue)
                        || current.getLastNumberUsed().toLowerCase().contains(newValue)
                        || myLength.toLowerCase().contains(newValue)) {
                    afterSearch.add(current);
                }
            }
            // Emptying the current items does not touch `toSearch`, because the table and
            // `toSearch` hold lists from two separate fetches.
            allNumbers.getItems().removeAll(allNumbers.getItems());
            allNumbers.setItems(afterSearch);
        });
    }

    public void loadNumberSeries(User user) {
        // The fetch is synchronous on the calling thread, so the masker is shown and hidden within
        // the same call.
        maskerPane.setVisible(true);
        allNumbers.setItems(new NumberSeries().getAllNumberSeries(user));
        // A second fetch fills the filter source, keeping it a separate list from the one the
        // table displays.
        toSearch = new NumberSeries().getAllNumberSeries(user);
        maskerPane.setVisible(false);
    }
}
