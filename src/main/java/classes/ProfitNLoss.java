package classes;

/**
 * A profit and loss statement definition. Only code and name are kept; its lines are
 * ProfitNLossLines.
 */
public class ProfitNLoss {
    private int code;
    private String name;

    public ProfitNLoss() {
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
}
