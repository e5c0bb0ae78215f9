/*
 * Represents one allowance or deduction assigned to an employee, with its calculation method, rate
 * and validity dates, and supplies table-cell widgets for it. getMatrix fetches an employee's
 * entries of one type and stamps the session user onto each. The delete button later reads that
 * user. Its handler posts to the delete endpoint and reports the reply through the static
 * notification pane of AllocateAllowanceDeduction. On success it reloads that screen's static
 * table by calling getMatrix again.
 */
package classes;

import com.google.gson.Gson;

import controllers.AllocateAllowanceDeduction;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;

/**
 * allowance deduction matrix
 */
public class AllowanceDeductionMatrix {
    /**
     * getMatrix sets this after parsing so the delete handler can pass it to its request.
     */
    private User user;
    private Employee employee;
    private AllowancesDeductions allowanceDeduction;
    private String calculationMethod;
    private double amountRate;
    private String startDate;
    private String endDate;
    private boolean disabled;
    private String type;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public AllowancesDeductions getAllowanceDeduction() {
        return allowanceDeduction;
    }

    public void setAllowanceDeduction(AllowancesDeductions allowanceDeduction) {
        this.allowanceDeduction = allowanceDeduction;
    }

    public String getCalculationMethod() {
        return calculationMethod;
    }

    public void setCalculationMethod(String calculationMethod) {
        this.calculationMethod = calculationMethod;
    }

    public double getAmountRate() {
        return amountRate;
    }

    public String getAmountRateString() {
        // Calls equalsIgnoreCase on calculationMethod, so calculationMethod must be non-null here.
        // Example: rate 5 with method "percentage of basic salary" gives the formatted 5 followed
        // by " %"; any other method adds nothing.
        String postFix = getCalculationMethod().equalsIgnoreCase("Percentage of Basic Salary") ? " %" : "";
        return Config.formatNumber (amountRate) + postFix;
    }

    public void setAmountRate(double amountRate) {
        this.amountRate = amountRate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public CheckBox getDisabledCheck() {
        CheckBox checkBox = new CheckBox();
        checkBox.setSelected(isDisabled());
        // Disabled so the cell only shows the flag; clicking it cannot change the entry.
        checkBox.setDisable(true);
        return checkBox;
    }

    public Button getDelete() {
        FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        icon.setStyle("-fx-fill: #d32f2f;");
        icon.setSize("16.0");
        Button deleteButton = new Button();
        deleteButton.setGraphic(icon);
        // The getters run when the button is clicked, not when it is built, so employee, type,
        // allowanceDeduction and user must be set by then.
        deleteButton.setOnAction((event) -> {
            try {
                Map<String, Object> params = new LinkedHashMap<>();
                // These three values are the only parameters sent to the delete endpoint.
                params.put("employeeNo", getEmployee().getEmployeeNumber());
                params.put("type", getType());
                params.put("code", getAllowanceDeduction().getCode());
                String response = Config.loadDataFromPhp("masterdelete?type=allowancedeductionmatrix", params, getUser());
                Gson g = new Gson();
                JsonResponses jr = g.fromJson(response, JsonResponses.class);
                AllocateAllowanceDeduction.publicNotificationPane.setText(jr.getMessage());
                AllocateAllowanceDeduction.publicNotificationPane.setGraphic(jr.getIconFromStatus());
                AllocateAllowanceDeduction.publicNotificationPane.show();
                // The table is refreshed only when the reply's status is true; on failure the pane
                // still shows the message.
                if (jr.isStatus()) {
                    AllocateAllowanceDeduction.publicTable.setItems(getMatrix(getType(), getEmployee().getEmployeeNumber(), getUser()));
                }
            } catch (Exception t) {
                // Errors from the request or from parsing are printed, and the table keeps its
                // current items.
                t.printStackTrace();
            }
        });
        return deleteButton;
    }

    /**
     * Uses no state of this instance, so any instance can call it, as getDelete does on the row
     * being deleted.
     */
    public ObservableList<AllowanceDeductionMatrix> getMatrix(String type, String employeeNo, User user) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("employeeNo", employeeNo);
        params.put("type", type);
        String response = Config.loadDataFromPhp("masterfetch?type=allowancedeductionmatrix", params, user);
        ObservableList<AllowanceDeductionMatrix> myEntries = FXCollections.observableArrayList(new Gson().fromJson(response, AllowanceDeductionMatrix[].class));
        ObservableList<AllowanceDeductionMatrix> toReturn = FXCollections.observableArrayList();
        for (AllowanceDeductionMatrix singleEntry : myEntries) {
            // Every returned entry carries the caller's user, so its own delete button can reuse
            // it.
            singleEntry.setUser(user);
            toReturn.add(singleEntry);
        }
        return toReturn;
    }
}
