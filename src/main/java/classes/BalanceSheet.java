/*
 * Describes a balance sheet layout by code and name, with flags choosing whether loans, deposits,
 * interest on member deposits, share capital and reserves are included. Four wrapper types pair a
 * bank, posting group, investment or fixed asset with an include flag. Each wrapper's loader
 * fetches the underlying records, wraps every one with include set to false, and returns them for
 * display. Each getCheckInclude builds a new editable checkbox from the flag and writes the user's
 * toggle back into it, so the wrappers themselves hold the user's selection.
 */
package classes;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;

public class BalanceSheet {
    private int code;
    private String name;
    private String createdOn;
    private String createdBy;
    /**
     * Boolean flags stay false when the parsed JSON has no matching key.
     */
    private boolean includeLoans;
    private boolean includeDeposits;
    private boolean includeInterestOnMemberDeposits;
    private boolean includeShareCapital;
    private boolean includeReserves;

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

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public boolean isIncludeLoans() {
        return includeLoans;
    }

    public void setIncludeLoans(boolean includeLoans) {
        this.includeLoans = includeLoans;
    }

    public boolean isIncludeDeposits() {
        return includeDeposits;
    }

    public void setIncludeDeposits(boolean includeDeposits) {
        this.includeDeposits = includeDeposits;
    }

    public boolean isIncludeInterestOnMemberDeposits() {
        return includeInterestOnMemberDeposits;
    }

    public void setIncludeInterestOnMemberDeposits(boolean includeInterestOnMemberDeposits) {
        this.includeInterestOnMemberDeposits = includeInterestOnMemberDeposits;
    }

    public boolean isIncludeShareCapital() {
        return includeShareCapital;
    }

    public void setIncludeShareCapital(boolean includeShareCapital) {
        this.includeShareCapital = includeShareCapital;
    }

    public boolean isIncludeReserves() {
        return includeReserves;
    }

    public void setIncludeReserves(boolean includeReserves) {
        this.includeReserves = includeReserves;
    }

    /**
     * This is an inner class, not a static one, so creating one needs a BalanceSheet instance.
     * getAllBanks passes its own enclosing instance on to the wrappers it builds.
     */
    public class BalanceSheetBanks {
        private Bank bank;
        private boolean include;

        public Bank getBank() {
            return bank;
        }

        public void setBank(Bank bank) {
            this.bank = bank;
        }

        public boolean isInclude() {
            return include;
        }

        public void setInclude(boolean include) {
            this.include = include;
        }

        /**
         * A fresh checkbox is made on each call, starting from the current flag. Its handler
         * updates include, so the flag follows the last toggle of whichever checkbox was clicked.
         */
        public CheckBox getCheckInclude() {
            CheckBox check = new CheckBox();
            check.setSelected(isInclude());
            check.setOnAction((event) -> {
                setInclude(check.isSelected());
            });
            return check;
        }

        public ObservableList<BalanceSheetBanks> getAllBanks(User user) {
            ObservableList<BalanceSheetBanks> allBanks = FXCollections.observableArrayList();
            // Uses the static Bank loader, while the other wrappers load through a newly built
            // instance.
            ObservableList<Bank> myBanks = Bank.getAllBanks(user);
            for (Bank myBank : myBanks) {
                BalanceSheetBanks entry = new BalanceSheetBanks();
                entry.setBank(myBank);
                // Every bank starts excluded; the user opts banks in through the checkbox.
                entry.setInclude(false);
                allBanks.add(entry);
            }
            return allBanks;
        }
    }

    public class BalanceSheetPostingGroup {
        private PostingGroup group;
        private boolean include;

        public PostingGroup getGroup() {
            return group;
        }

        public void setGroup(PostingGroup group) {
            this.group = group;
        }

        public boolean isInclude() {
            return include;
        }

        public void setInclude(boolean include) {
            this.include = include;
        }

        /**
         * Same pattern as the bank checkbox: the handler copies the selection into include.
         */
        public CheckBox getCheckInclude() {
            CheckBox check = new CheckBox();
            check.setSelected(isInclude());
            check.setOnAction((event) -> {
                setInclude(check.isSelected());
            });
            return check;
        }

        /**
         * category is passed unchanged to the posting group loader. The list holds one wrapper for
         * each group returned, all starting unselected.
         */
        public ObservableList<BalanceSheetPostingGroup> getPostingGroups(int category, User user) {
            ObservableList<BalanceSheetPostingGroup> myGroups = FXCollections.observableArrayList();
            ObservableList<PostingGroup> myPostingGroups = new PostingGroup().getAllPostingGroups(category, user);
            for (PostingGroup group : myPostingGroups) {
                BalanceSheetPostingGroup tGroup = new BalanceSheetPostingGroup();
                tGroup.setGroup(group);
                tGroup.setInclude(false);
                myGroups.add(tGroup);
            }
            return myGroups;
        }
    }

    public class BalanceSheetInvestment {
        private Investment investment;
        private boolean include;

        public Investment getInvestment() {
            return investment;
        }

        public void setInvestment(Investment investment) {
            this.investment = investment;
        }

        public boolean isInclude() {
            return include;
        }

        public void setInclude(boolean include) {
            this.include = include;
        }

        /**
         * Toggling writes the new selection back into include; the checkbox is rebuilt on each
         * call.
         */
        public CheckBox getCheckInclude() {
            CheckBox check = new CheckBox();
            check.setSelected(isInclude());
            check.setOnAction((event) -> {
                setInclude(check.isSelected());
            });
            return check;
        }

        public ObservableList<BalanceSheetInvestment> getAllInvestments(User user) {
            ObservableList<BalanceSheetInvestment> allInvestments = FXCollections.observableArrayList();
            // Loaded through a new Investment instance; each entry is wrapped with include false.
            ObservableList<Investment> myInvestments = new Investment().getAllInvestments(user);
            for (Investment investment : myInvestments) {
                BalanceSheetInvestment myInvestment = new BalanceSheetInvestment();
                myInvestment.setInvestment(investment);
                myInvestment.setInclude(false);
                allInvestments.add(myInvestment);
            }
            return allInvestments;
        }

    }

    public class BalanceSheetFixedAsset {
        private FixedAssets fixedAsset;
        private boolean include;

        public FixedAssets getFixedAsset() {
            return fixedAsset;
        }

        public void setFixedAsset(FixedAssets fixedAsset) {
            this.fixedAsset = fixedAsset;
        }

        public boolean isInclude() {
            return include;
        }

        public void setInclude(boolean include) {
            this.include = include;
        }

        /**
         * Editable like the other wrappers' checkboxes; the handler keeps include in step with the
         * box.
         */
        public CheckBox getCheckInclude() {
            CheckBox check = new CheckBox();
            check.setSelected(isInclude());
            check.setOnAction((event) -> {
                setInclude(check.isSelected());
            });
            return check;
        }

        public ObservableList<BalanceSheetFixedAsset> getAllFixedAssets(User user) {
            ObservableList<BalanceSheetFixedAsset> allAssets = FXCollections.observableArrayList();
            // Loaded through a new FixedAssets instance, and the loader's order is kept in the
            // wrapper list.
            ObservableList<FixedAssets> myAssets = new FixedAssets().getAllAssets(user);
            for (FixedAssets fa : myAssets) {
                BalanceSheetFixedAsset asset = new BalanceSheetFixedAsset();
                asset.setFixedAsset(fa);
                // Starts excluded, like the entries of the other loaders.
                asset.setInclude(false);
                allAssets.add(asset);
            }
            return allAssets;
        }
    }

}
