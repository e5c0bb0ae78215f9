/*
 * Drives the loan application form: it fills combo boxes from the server, keeps derived figures
 * (qualifying amount, monthly repayment, insurance, total charges) in step with the inputs, and
 * posts the loan, its guarantors and its vehicle collateral through Config.loadDataFromPhp,
 * reading Gson-decoded JsonResponses. The loan number shown in the loanNumber hyperlink is the
 * shared key: it stays empty until saveLoan succeeds for a new loan, and the guarantor, collateral
 * and issue requests reuse it. Adding a guarantor or collateral and issuing each call saveLoan
 * first and go on only when it returns true. The member, product, bank and setup lookups are
 * deferred with Platform.runLater in initialize, after setUser has had a chance to run; setLoan
 * reloads an existing loan into the controls.
 */
package controllers;

import classes.Bank;
import classes.Config;
import classes.Guarantor;
import classes.JsonResponses;
import classes.Loan;
import classes.LoanCollateral;
import classes.LoanDisbursementMethods;
import classes.LoanProduct;
import classes.LoanSetups;
import classes.Member;
import classes.NumberSeries;
import classes.User;

import com.google.gson.Gson;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.File;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;

public class LoanApplication implements Initializable{
    /**
     * Logged-in user passed to every server call and lookup through getUser(); stays null until
     * setUser is called.
     */
    private User user;
    @FXML
    private ComboBox<String> applicationType;
    @FXML
    private ComboBox<Loan> loanToTopUp;
    @FXML
    Button choosemember,choosememberGeneral;
    @FXML
    private ComboBox<Member> guarantorMember;
    @FXML
    private DatePicker issuedOn;
    @FXML
    private TextField guarantorAmount;
    @FXML
    private Button addGuarantor; 
    @FXML
    TabPane  tabpane;
    
    @FXML
    private NotificationPane notificationPane;
    /**
     * Static handle on the most recently initialized form's notification pane; initialize
     * overwrites it, so the instance created here is replaced as soon as a form loads.
     */
    public static NotificationPane publicNotificationPane = new NotificationPane();
    
    /**
     * Holds the loan number that keys every save, guarantor, collateral and issue request; an
     * empty text marks a loan not yet saved, which saveLoan treats as new.
     */
    @FXML
    private Hyperlink loanNumber;
    
    @FXML
    private TextField loanAmount;
    
    @FXML
    private TextField installments;
    
    @FXML
    private TextField chequeNumber;
    
    @FXML
    private Hyperlink qualifyingAmount;
    
    @FXML
    private Hyperlink monthlyRepayment;
    
    @FXML
    private ComboBox<Member> member;
    
    @FXML
    private TableView<Guarantor> guarantors;
    
    @FXML
    private TableColumn colMemberNumber;
    
    @FXML
    private TableColumn colMemberName;
    
    @FXML
    private TextField vehicleNo;
    
    @FXML
    private TextField vehicleValue;
    
    @FXML
    private CheckBox logBookReceived;
    
    @FXML
    private Button addCollateral;
    
    @FXML
    private TableColumn colFreeShares;
    
    @FXML
    private TableColumn colAmountToGuarantee;
    
    @FXML
    private TableColumn colPercentage;
    
    @FXML
    private TableView<LoanCollateral> vehicles1;
    
    @FXML
    private TableColumn colVehicleNumber1;
    
    @FXML
    private TableColumn colVehicleValue1;
    
    @FXML
    private TableColumn colLogbookReceived1;
    
    
    @FXML
    private Button cancel;
    
    @FXML
    private Button save;
    
    @FXML
    private Button issue;
    
    @FXML
    private ComboBox<LoanProduct> loanProduct;
    
    @FXML
    private ComboBox<Bank> payingBank;
    
    @FXML
    private ComboBox<LoanDisbursementMethods> disbursementMode;
    
    @FXML
    private TextField crbCharge;
    
    @FXML
    private TextField loanForm;
    
    @FXML
    private TextField chequeCommission;
    
    @FXML
    private TextField insurance;
    
    @FXML
    private Label totalCharges;
    
    @FXML
    private TextField externalDocNo;
    
    @FXML
    private ComboBox<Bank> receivingBank;
    /**
     * Loan passed to setLoan; saveLoan reads the controls, not this object, when building its
     * request.
     */
    private Loan loan;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Loan getLoan() {
        return loan;
    }
    
    /**
     * Copies a stored loan into the controls, then reloads its guarantors and collateral by the
     * loan number just set and recomputes the derived figures. It writes to injected controls, so
     * it must run after FXML loading; the date, insurance and top-up steps are each wrapped so a
     * failure there leaves the other fields filled.
     */
    public void setLoan(Loan loan) {
        this.loan = loan;
        loanAmount.setText(loan.getLoanAmount()+"");
        installments.setText(loan.getLoanInstallments()+"");
        chequeNumber.setText(loan.getCheckNumber()+"");
        // populateLoans reads the member just set, so the top-up list is loaded here before the
        // loan to top up is looked up at the end of this method.
        member.setValue(loan.getMember());populateLoans();
        loanProduct.setValue(loan.getLoanProduct());
        payingBank.setValue(loan.getPayingBank());
        disbursementMode.setValue(loan.getLoanDisbursementMode());
        loanNumber.setText(loan.getLoanNumber());
        
        try{
             // A single d accepts a one- or two-digit day; a null or unparsable stored date leaves
             // the picker on its current value.
             DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-d");
            String date = loan.getIssuedOn();
            try {
                LocalDate localDate = LocalDate.parse(date, formatter);
                issuedOn.setValue(localDate);
            } catch (Exception ve) {

            }
        
        }catch(Exception r){
            
        }
        // Both loads key on the loan number set above, so they must follow it; getQualifyingAmount
        // then reads the refreshed tables.
        loadCollateral();
        loadGuarantors();
        getQualifyingAmount();
        try{
               double tLoanAmount = loan.getLoanAmount();
            double tInstallments = loan.getLoanInstallments();
            // Insurance is recomputed from amount and installments and the repayment refreshed;
            // the stored insurance set a few lines down then replaces this figure, so the saved
            // value is what the form shows.
            insurance.setText(new LoanSetups().computeInsurance(tLoanAmount, tInstallments,getUser())+"");
            getMonthlyRepayment();
        }catch(Exception r){
            
        }
        
        // Stored charges go into the fields, and the repayment is refreshed again once they are
        // all set.
        crbCharge.setText(loan.getCrbCharge()+"");
        chequeCommission.setText(loan.getChequeCommission()+"");
        insurance.setText(loan.getInsurance()+"");
        loanForm.setText(loan.getLoanForm()+"");
        getMonthlyRepayment();
        receivingBank.setValue(loan.getChargesReceivingBank());
        externalDocNo.setText(loan.getChargesExternalDocNo());
        try{
            // Index 1 is "Loan Top Up" in the list built by initialize; enabling the picker here
            // mirrors what the type combo's action handler does.
            if(loan.isLoanTopUp()){
                applicationType.getSelectionModel().select(1);
                loanToTopUp.setDisable(false);
            }
        }catch(Exception y){
            
        }
        try{
            //set the loan being topped up
            try{
                // Matches the stored top-up number against the loaded loans ignoring case; with no
                // match, or a null number, the picker keeps its current value.
                String tLNo = loan.getLoanTopUpNo();
                ObservableList<Loan> loans = loanToTopUp.getItems();
                for(Loan y: loans)
                {
                    Loan selectedLoan = (Loan)y;
                    if(selectedLoan.getLoanNumber().equalsIgnoreCase(tLNo))
                    {
                        loanToTopUp.setValue(selectedLoan);
                        break;
                    }
                }
            }catch(Exception y){
                
            }
        }catch(Exception y){
            
        }
    }
    /**
     * Builds the static parts of the form at once and defers the server lookups with
     * Platform.runLater. Table columns, the collateral and guarantor buttons, context menus and
     * the save and issue actions are wired directly; combo contents, charge defaults and field
     * listeners are set inside the deferred block.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        ObservableList<String> applicationTypes = FXCollections.observableArrayList();
        applicationTypes.add("New Loan");
        applicationTypes.add("Loan Top Up");
        applicationType.setItems(applicationTypes);
        // Starts every form as a new loan; saveLoan later sends this selected index as the top-up
        // flag, 0 for new and 1 for top-up.
        applicationType.getSelectionModel().select(0);
        // Any selection other than "New Loan" enables the loan-to-top-up picker.
        applicationType.setOnAction(e->{
            String mySelection = applicationType.getValue().trim();
            if(mySelection.equalsIgnoreCase("New Loan")){
                loanToTopUp.setDisable(true);
            }else{
                loanToTopUp.setDisable(false);
            }
        });
        
        
        // Exposes this form's injected pane through the static field so code without a reference
        // to this controller can post to it.
        publicNotificationPane=notificationPane;
        
        // Defaults the issue date to Config's current date; setLoan replaces it with the stored
        // date when that parses.
        issuedOn.setValue(Config.getCurrentLocaldate());
        // Runs after initialize returns, which lets the caller invoke setUser first; every lookup
        // in this block passes getUser() to the server.
        Platform.runLater(()->{
            //load members
            ObservableList<Member> allMembers = new Member().getAllMembers(getUser());
            member.setItems(allMembers);
            guarantorMember.setItems(allMembers);
            // Opens the member picker and puts the chosen member in the guarantor combo; a
            // cancelled pick throws on getMemberNumber and is swallowed, leaving the combo
            // unchanged.
            choosemember.setOnAction(e->{
                //show the member list
                try{
                    Member member = new Member().getMemberFromSelection(getUser());
                    //throws when no member was selected
                    member.getMemberNumber();
                    guarantorMember.setValue(member);
                    populateLoans();
                }catch(NullPointerException y){
                    
                }catch(Exception t){
                    
                }
            });
            
            
            // Same picker for the applicant; the qualifying amount is recomputed because it
            // depends on the member's share deposit.
            choosememberGeneral.setOnAction(
                    e->{
                        //show the member list
                        try{
                            Member selectedMember = new Member().getMemberFromSelection(getUser());
                            //throws when no member was selected
                            selectedMember.getMemberNumber();
                            member.setValue(selectedMember);
                            getQualifyingAmount();
                        }catch(NullPointerException y){
                            
                        }catch(Exception t){
                            
                        }
                    }
                    
            );
            // Marks these controls as required in the UI only; saveLoan does not consult this
            // support, and issueLoan runs its own checks.
            ValidationSupport vs = new ValidationSupport();
            vs.registerValidator(crbCharge, Validator.createEmptyValidator("Required"));
            vs.registerValidator(loanForm, Validator.createEmptyValidator("Required"));
            vs.registerValidator(insurance, Validator.createEmptyValidator("Required"));
            vs.registerValidator(chequeCommission, Validator.createEmptyValidator("Required"));
            vs.registerValidator(receivingBank, Validator.createEmptyValidator("Required"));
            vs.registerValidator(member, Validator.createEmptyValidator("Required"));
            vs.registerValidator(loanProduct, Validator.createEmptyValidator("Required"));
            vs.registerValidator(loanAmount, Validator.createEmptyValidator("Required"));
            vs.registerValidator(installments, Validator.createEmptyValidator("Required"));
            vs.registerValidator(disbursementMode, Validator.createEmptyValidator("Required"));
            vs.registerValidator(payingBank, Validator.createEmptyValidator("Required"));
            vs.registerValidator(issuedOn, Validator.createEmptyValidator("Required"));

            //load loan products
             ObservableList<LoanProduct> allProducts = new LoanProduct().getAllLoanProducts(getUser());
             loanProduct.setItems(allProducts);
            //get banks
            
            ObservableList<Bank> allBanks = Bank.getAllBanks(getUser());
            payingBank.setItems(allBanks);
            receivingBank.setItems(allBanks);
            // Setup defaults are read once here; ls is also captured by the amount and installment
            // listeners below, so insurance uses these setups for the life of the form.
            LoanSetups ls = new LoanSetups().populate(getUser());
            loanForm.setText(ls.getLoanForm()+"");
            crbCharge.setText(ls.getCrb()+"");
            chequeCommission.setText(ls.getChequeCommission()+"");
            
            //add the listeners
            crbCharge = new Config().setDoubleTextField(crbCharge);
            chequeCommission = new Config().setDoubleTextField(chequeCommission);
            loanForm = new Config().setDoubleTextField(loanForm);
            insurance = new Config().setDoubleTextField(insurance);
            // Computes the total once for the defaults just set; the four listeners keep it
            // current on every edit.
            calculateTotalLoanCharges();
            insurance.textProperty().addListener((observable,oldValue,newValue)-> {
                calculateTotalLoanCharges();
            });
            crbCharge.textProperty().addListener((observable,oldValue,newValue)-> {
                calculateTotalLoanCharges();
            });
            chequeCommission.textProperty().addListener((observable,oldValue,newValue)-> {
                calculateTotalLoanCharges();
            });
            loanForm.textProperty().addListener((observable,oldValue,newValue)-> {
                calculateTotalLoanCharges();
            });
            
            // A change in amount refreshes the qualifying amount. A change in amount or installments
            // recomputes insurance and the monthly repayment; if either field does not parse, both
            // stay as they were.
            loanAmount.textProperty().addListener((observable, oldValue, newValue) -> {
                getQualifyingAmount();
                //get the loan amount and installment
                try{
                    double tLoanAmount = Double.parseDouble(newValue.trim());
                    double tInstallments = Double.parseDouble(installments.getText().trim());
                    // Writing insurance also fires its text listener registered above, which
                    // updates the total charges.
                    insurance.setText(ls.computeInsurance(tLoanAmount, tInstallments,getUser())+"");
                    getMonthlyRepayment();
                }catch(Exception r){
                    
                }
                
            });
            installments.textProperty().addListener((observable, oldValue, newValue) -> {
                try{
                    double tLoanAmount = Double.parseDouble(loanAmount.getText().trim());
                    double tInstallments = Double.parseDouble(newValue.trim());
                    insurance.setText(ls.computeInsurance(tLoanAmount, tInstallments,getUser())+"");
                    getMonthlyRepayment();
                }catch(Exception r){
                    
                }
            });
        
            //get disbursement modes
            ObservableList<LoanDisbursementMethods> methods = new LoanDisbursementMethods().getAllLoanDisbursementMethods(getUser());
            // Disbursement methods come from the server; issueLoan refuses a selection whose id is
            // 0.
            disbursementMode.setItems(methods);


            // On a fresh form the loan number is empty, so these ask the server for the lines of
            // an unsaved loan; setLoan reloads them with a real number.
            loadGuarantors();
            loadCollateral();





            // Because this block runs after initialize returns, this handler replaces the one set
            // on loanProduct further down, so a product change refreshes both the qualifying
            // amount and the monthly repayment.
            loanProduct.setOnAction((e) -> {
                //get the amount the user qualifies for
                getQualifyingAmount();
                getMonthlyRepayment();
            });
        } );
        
        new Member().getAllMembers(getUser());
        
        // PropertyValueFactory looks up a getter or property by the quoted name on the Guarantor
        // and LoanCollateral rows; renaming those accessors leaves these cells empty.
        colMemberName.setCellValueFactory(new PropertyValueFactory<>("fullName"));
        colFreeShares.setCellValueFactory(new PropertyValueFactory<>("freeShares"));
        colMemberNumber.setCellValueFactory(new PropertyValueFactory<>("memberNumber"));
        colAmountToGuarantee.setCellValueFactory(new PropertyValueFactory("editAmount"));
        colPercentage.setCellValueFactory(new PropertyValueFactory("percentage"));
        colVehicleNumber1.setCellValueFactory(new PropertyValueFactory("regNumber"));
        colLogbookReceived1.setCellValueFactory(new PropertyValueFactory("LogReceived"));
        colVehicleValue1.setCellValueFactory(new PropertyValueFactory("vehicleValueString"));
        // Validates all three collateral inputs before anything is saved, collecting every problem
        // into one newline-separated message rather than stopping at the first.
        addCollateral.setOnAction(e->{
            try{
                //get the vehicle reg number
                String tRegNo = vehicleNo.getText().trim();
                // Inner spaces are stripped, so input typed as kbc 123a is tested as kbc123a.
                tRegNo = tRegNo.replace(" ", "");
                double vValue = 0;
                boolean error = false;
                String message = "";
                // Case-insensitive test for the letter K, two letters, three digits and a letter;
                // kbc123a passes as KBC123A, while KBC12A fails on the digit count.
                if(!tRegNo.toUpperCase().matches("K[A-Z][A-Z]\\d\\d\\d[A-Z]")){
                    error = true;
                    message = message + (message.length()>0?"\n":"");
                    message = message + "Please provide a valid car registration number";
                }
                // Empty or non-numeric value text fails here; any number that parses passes.
                try{
                    vValue = Double.parseDouble(vehicleValue.getText().trim());
                }catch(Exception re){
                    error = true;
                     message = message + (message.length()>0?"\n":"");
                    message = message + "Please provide a valid car value";
                }
                // An unticked logbook blocks the add, so every collateral row saved from this
                // button is sent with logbookreceived set to 1.
                if(!logBookReceived.isSelected()){
                    error = true;
                    message = message + (message.length()>0?"\n":"");
                    message = message + "To be used as collateral, vehicle logbook must be received";
                }
                if(error){
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getBanIcon());
                    notificationPane.show();
                }else{
                    // The loan is saved first so a new loan gets its number; the collateral
                    // request reads that number back from the hyperlink. A false return stops
                    // here, leaving saveLoan's own message on the pane.
                    if(saveLoan()){
                        String loanNo = loanNumber.getText().trim();
                        Map<String,Object> params = new LinkedHashMap<>();
                        params.put("loanNo", loanNo);
                        params.put("regNo", tRegNo);
                        params.put("vehicleValue", vValue);
                        params.put("logbookreceived", logBookReceived.isSelected()?1:0);
                        String response = Config.loadDataFromPhp("mastercreate?type=collateral", params, getUser());
                        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                        // Inputs are cleared only on success so a refused row can be corrected;
                        // the server message shows either way.
                        if(jr.isStatus()){
                            loadCollateral();
                            vehicleNo.setText(null);
                            vehicleValue.setText(null);
                            logBookReceived.setSelected(false);
                        }
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }
                }
            }catch(Exception r){
                // Any unexpected exception, including a null or malformed server reply, ends here
                // with a generic message.
                notificationPane.setText("We encountered an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                r.printStackTrace();
            }
        });
        // Right-click delete for a guarantor row passes the selected row, which is null when
        // nothing is selected; updateGuarantor then sends id 0 and empty details.
        ContextMenu menu = new ContextMenu();
        FontAwesomeIconView deleteIcon = new FontAwesomeIconView(FontAwesomeIcon.TRASH);
        deleteIcon.setStyle("-fx-fill: #d32f2f;");
        deleteIcon.setSize("18.0");
        MenuItem delete = new MenuItem("Delete");
        delete.setGraphic(deleteIcon);
        menu.getItems().add(delete);
        delete.setOnAction(e->{
            updateGuarantor(guarantors.getSelectionModel().getSelectedItem(),"delete");
        });
        guarantors.setContextMenu(menu);
        
        ContextMenu collateralMenu = new ContextMenu();
        MenuItem deleteCollateral = new MenuItem("Delete");
        deleteCollateral.setGraphic(deleteIcon);
        collateralMenu.getItems().add(deleteCollateral);
        // Collateral delete works the same way through updateCollateral.
        deleteCollateral.setOnAction(e->{
           updateCollateral(vehicles1.getSelectionModel().getSelectedItem(), "delete");
        });
        vehicles1.setContextMenu(collateralMenu);
        
        // Checks the guarantor and amount, saves the loan, then posts the guarantor against the
        // loan number; problems are collected into one message as with collateral.
        addGuarantor.setOnAction(e -> {
            
            try {
                boolean error = false;
                String message = "";
                String guarantorMemberNo = "";
                double amountToGuarantee = 0;
                try {
                    // No selection throws a NullPointerException here and is reported the same way
                    // as an empty member number.
                    guarantorMemberNo = guarantorMember.getValue().getMemberNumber();
                    if (guarantorMemberNo.equals(null) || guarantorMemberNo.equals("")) {
                        throw new Exception();
                    }
                } catch (Exception f) {
                    error = true;
                    message = "Please select the member guaranteeing the loan";
                }

                try {
                    amountToGuarantee = Double.parseDouble(guarantorAmount.getText().trim());
                    // Zero and negative amounts are refused; 0 or -500 gives the "valid amount"
                    // message, while text that does not parse gives the "enter the amount" one.
                    if (amountToGuarantee == 0 || amountToGuarantee < 0) {
                        error = true;
                        message = message + (message.length() > 0 ? "\n" : "");
                        message = message + "Please enter a valid amount the  member is guaranteeing";
                    }
                } catch (Exception y) {
                    error = true;
                    message = message + (message.length() > 0 ? "\n" : "");
                    message = message + "Please enter the amount the  member is guaranteeing";
                }

                if (error) {
                    notificationPane.setText(message);
                    notificationPane.setGraphic(Config.getTimesIcon());
                    notificationPane.show();
                } else {
                    //save the loan
                    if (saveLoan()) {
                        //save the guarantor
                        String loanNo = loanNumber.getText().trim();
                        // Reads the number saveLoan just wrote, so a first guarantor on a new loan
                        // uses the freshly drawn number.
                        Map<String, Object> params = new LinkedHashMap<>();
                        params.put("loanNo", loanNo);
                        params.put("guarantor", guarantorMemberNo);
                        params.put("amountToGuarantee", amountToGuarantee);
                        String response = Config.loadDataFromPhp("mastercreate?type=guarantor", params, getUser());
                        JsonResponses jr = new Gson().fromJson(response, JsonResponses.class);
                        // Reloading the guarantors also reruns getQualifyingAmount, since
                        // guaranteed sums raise the qualifying figure.
                        if (jr.isStatus()) {
                            loadGuarantors();
                            guarantorMember.setValue(null);
                            guarantorAmount.setText("");
                        }
                        notificationPane.setText(jr.getMessage());
                        notificationPane.setGraphic(jr.getIconFromStatus());
                        notificationPane.show();
                    }

                }

            } catch (Exception r) {
                notificationPane.setText("We encountered an error while processing your request");
                notificationPane.setGraphic(Config.getBanIcon());
                notificationPane.show();
                r.printStackTrace();
            }

        });
        // Save alone leaves the form open; issue needs a successful save first so the server works
        // from the current values.
        save.setOnAction(e->{
            saveLoan();
        });
        issue.setOnAction(e->{
            //save the loan, then issue it
            if(saveLoan()){
                issueLoan();
            }
        });
        
        // The pane wraps the tab pane, so its messages appear over the whole form.
        notificationPane.setContent(tabpane);
        notificationPane.getStyleClass().add("dark");
         
        loanProduct.setOnAction(e->{
            getQualifyingAmount();
        });
        // Changing the applicant refreshes the qualifying amount, checks the member's status and
        // reloads the loans open to top-up; a cleared selection is tolerated.
        member.setOnAction(e->{
            try{
                Member m = member.getValue();
                getQualifyingAmount();
                checkMemberActive();
                populateLoans();
            }catch(NullPointerException w){
                
            }
            
        });
        
        
        
    }
     /**
      * Fetches the guarantors for the current loan number and shows them; on a failed fetch the
      * table is still replaced, with an empty list, and an error appears. Ends with
      * getQualifyingAmount because that figure sums the guarantor rows.
      */
     public void loadGuarantors() {
        ObservableList<Guarantor> allGuarantors = FXCollections.observableArrayList();
        try {
            Map<String,Object> params = new LinkedHashMap<>();
            params.put("loanNumber", loanNumber.getText().trim());
            String response = Config.loadDataFromPhp("masterfetch?type=loanguarantors", params, getUser());
            Gson g = new Gson();
            Guarantor[] myGuarantors = g.fromJson(response, Guarantor[].class);
            allGuarantors.addAll(FXCollections.observableArrayList(myGuarantors));
        } catch (Exception t) {
            t.printStackTrace();
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
            icon.setStyle("-fx-fill: #d32f2f;");
            icon.setSize("24.0");
            notificationPane.setGraphic(icon);
            notificationPane.show();
        }
        guarantors.setItems(allGuarantors);
        getQualifyingAmount();
    }
     /**
      * Same pattern for vehicle collateral: an empty list replaces the table on failure, and the
      * qualifying amount is recomputed because any collateral row changes how it is capped.
      */
     public void loadCollateral(){
         ObservableList<LoanCollateral> allCollateral = FXCollections.observableArrayList();
        try {
            Map<String,Object> params = new LinkedHashMap<>();
            params.put("loanNumber", loanNumber.getText().trim());
            
            String response = Config.loadDataFromPhp("masterfetch?type=loancollateral", params, getUser());
            Gson g = new Gson();
            LoanCollateral[] myCollateral = g.fromJson(response, LoanCollateral[].class);
            allCollateral.addAll(FXCollections.observableArrayList(myCollateral));
        } catch (Exception t) {
            t.printStackTrace();
            
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
        vehicles1.setItems(allCollateral);
        getQualifyingAmount();
     }
     /**
      * Derives the amount the member can borrow: share deposit plus guaranteed sums, capped at
      * shares times the product's multiplier, then reduced by the balancing charge and by three
      * times the combined interest and penalty rates applied to the requested amount. Each input
      * falls back to a neutral value when missing, and any other failure leaves the label
      * unchanged.
      */
     public void getQualifyingAmount(){
        
         try{
             ObservableList<Guarantor> myGuarantors = guarantors.getItems();
             ObservableList<LoanCollateral> myCollateral = vehicles1.getItems();
             double myContributions = 0;
             double myQualifying = 0;
             try{
                Member selectedMember = (Member)member.getValue();
                
                // No member selected gives 0 contributions and with it a cap of 0, so the result
                // is at most zero.
                myContributions = selectedMember.getShareDeposit();
             }catch(Exception e){
                myContributions = 0;
             }
             
             
             
             //set the myQualifying amount to the share contributions and get qualifying amount
             myQualifying = myContributions;
                // Without a product the multiplier stays 1, which caps the figure at the share
                // deposit itself.
                double multiplier = 1;
                try{
                    multiplier = ((LoanProduct)loanProduct.getValue()).getLoanShareMultiplicationFactor();
                }catch(Exception r){
                    multiplier = 1;
                }
             double contWithMultiplier = myContributions * multiplier;
             // Guarantees add on top of the member's own deposit before the cap is applied.
             for(Guarantor g : myGuarantors){
                 myQualifying = myQualifying + g.getAmountDouble();
             }

             
             // Any collateral row, whatever its value, sets the figure straight to the full cap;
             // shares of 10000 with a multiplier of 3 give 30000 even with no guarantors.
             if(myCollateral.size()>0){
                 myQualifying = contWithMultiplier;
             }
             // Without collateral, shares of 10000, a multiplier of 3 and guarantees of 15000 and
             // 10000 give 35000, cut here to 30000; a single guarantee of 5000 would leave 15000.
             if(myQualifying>contWithMultiplier){
                //cap it at the contributions times the multiplier
                myQualifying = contWithMultiplier;
             }

             //deduct balancing and penalty from the qualifying amount
             double toSubtract = 0;
             double balancingCharge = 0; 
             // Setups are fetched from the server on every call, and this method runs on each
             // change to the amount and on each table reload.
             LoanSetups ls = new LoanSetups().populate(getUser());
             try{
                 balancingCharge = ls.getBalancingCharge();
                 
             }catch(Exception e0){
                 balancingCharge = 0;
             }
             
             double penalty = 0;
             double interest = 0;
             try{
                 // Both rates are stored as percentages and divided by 100 here.
                 penalty=ls.getDefaultPenalty()/100;
             }catch(Exception r){
                 penalty = 0;
             }
             
             try{
                 interest = ((LoanProduct) loanProduct.getValue()).getLoanInterestRate()/100;
             }catch(Exception r){
                 interest = 0;
             }
             double myLoanAmount = 1;
             try{
                 myLoanAmount = Double.parseDouble(loanAmount.getText().trim());
             }catch(Exception t){
                 myLoanAmount = 0;
             }
             
             // Continuing the example with a 500 balancing charge, 12% interest, 2% penalty and a
             // requested 20000: (0.12+0.02)*3*20000 = 8400, so 30000 - 500 - 8400 leaves 21100. A
             // blank amount counts as 0 and removes this term.
             double interestPenalty = (interest+penalty) * 3 * myLoanAmount;
             toSubtract=toSubtract + balancingCharge + interestPenalty;
             
             myQualifying = myQualifying - toSubtract;
             
             // The result can be negative when the deductions exceed the cap; it is shown as
             // formatted, not clamped.
             qualifyingAmount.setText(Config.formatNumber(myQualifying));
         }catch(Exception e){
             
         }
        
    }
     /**
      * Hides any earlier message, then asks the server for the member's status and shows its
      * message only when the status is false; no selection or a bad reply fails silently.
      */
     public void checkMemberActive(){
         notificationPane.hide();
         try{
            Member selectedMember = (Member)member.getValue();
            String tMemberNo = selectedMember.getMemberNumber();
            Map<String,Object> params = new LinkedHashMap<>();
            params.put("memberNo", tMemberNo);
            String response = Config.loadDataFromPhp("masterfetch?type=memberstatus",params,getUser());
            JsonResponses[] jr = new Gson().fromJson(response, JsonResponses[].class);
            // Only the first element of the returned array is read; an empty array throws and is
            // swallowed.
            JsonResponses jr1 = jr[0];
            if(!jr1.isStatus()){
               notificationPane.setText(jr1.getMessage());
               notificationPane.setGraphic(jr1.getIconFromStatus());
               notificationPane.show();
           }
         }catch(Exception r){
            
         }
     }
     /**
      * Collects every field, posts them as one loan record and reports the outcome on the pane;
      * returns true only when the server status is true. Missing selections are sent as empty
      * strings and unparsable charges as 0, so validation is left to the server and to issueLoan.
      */
     public boolean saveLoan(){
        String tIssuedOn = "";
        String myLoanNumber = "";
        Boolean newLoan = false;
        // The series supplies the next number for a new loan and is told that number was used only
        // after a successful save.
        NumberSeries ns = new NumberSeries(4,getUser());
        try{
             myLoanNumber = loanNumber.getText().trim();
        }catch(Exception e){
            
        }
        // An empty hyperlink means the loan has never been saved, so a number is drawn from the
        // series; otherwise the existing number updates the same loan.
        if(myLoanNumber.equals("")){
            //get the next number
            myLoanNumber = ns.getNextNumber();
            newLoan = true;
        }
        
        String myLoanAmount = "";
        try{
             myLoanAmount = loanAmount.getText().trim();
        }catch(Exception e){
            
        }

        String myinstallments = "";
        try{
             myinstallments = installments.getText().trim();
        }catch(Exception e){
            
        }
        
        String mychequeNumber = "";
        try{
             mychequeNumber = chequeNumber.getText().trim();
        }catch(Exception e){
            
        }

        String mymember = "";
        try{
             // Codes are sent rather than objects; a null combo value throws and falls back to an
             // empty string.
             mymember = member.getValue().getMemberNumber();
        }catch(Exception e){
            mymember = "";
        }
        String myloanProduct = "";
        try{
             myloanProduct = loanProduct.getValue().getLoanProductCode();
        }catch(Exception e){
            myloanProduct = "";
        }
        String mypayingBank = "";
        try{
             mypayingBank = payingBank.getValue().getCode()+"";
        }catch(Exception e){
            mypayingBank = "";
        }
        String mydisbursementMode = "";
        try{
             mydisbursementMode = disbursementMode.getValue().getId()+"";
        }catch(Exception e){
            mydisbursementMode = "";
        }
        try{
            // LocalDate.toString gives ISO yyyy-MM-dd; with no date picked the parameter stays
            // empty.
            tIssuedOn = issuedOn.getValue().toString();
        }catch(Exception y){
            
        }
        //add charges
        double mCrbCharge = 0;
        double mChequeCommission = 0;
        double mLoanForm = 0;
        double mInsurance = 0;
        double mMonthlyRepayment = 0;
        int mReceivingBankCode = 0;
        String mChargesExternalAccount = "";
        try{
            mCrbCharge = Double.parseDouble(crbCharge.getText().trim());
        }catch(Exception y){
            mCrbCharge = 0;
        }
        try{
            mChequeCommission = Double.parseDouble(chequeCommission.getText().trim());
        }catch(Exception y){
            mChequeCommission = 0;
        }
        try{
            mLoanForm = Double.parseDouble(loanForm.getText().trim());
        }catch(Exception y){
            mLoanForm = 0;
        }
        try{
            mInsurance = Double.parseDouble(insurance.getText().trim());
        }catch(Exception y){
            mInsurance = 0;
        }
        
        try{
            mReceivingBankCode = receivingBank.getValue().getCode();
        }catch(Exception y){
            mReceivingBankCode = 0;
        }
        try{
            // Recomputed rather than read from the label, so a product that is not flat rate
            // triggers a server request here.
            mMonthlyRepayment = getMonthlyRepaymentAmount();
        }catch(Exception y){
            mMonthlyRepayment=0;
        }
        
        try{
            mChargesExternalAccount = externalDocNo.getText().trim();
        }catch(Exception y){
            mChargesExternalAccount = "";
        }
        
        int tTop = 0;
        String tLoanToTopUp = "";
        try{
            // The selected index doubles as the top-up flag: 0 for "New Loan", 1 for "Loan Top
            // Up".
            tTop = applicationType.getSelectionModel().getSelectedIndex();
        }catch(Exception y){
            tTop = 0;
        }
        try{
            tLoanToTopUp = loanToTopUp.getValue().getLoanNumber();
        }catch(Exception y){
            tLoanToTopUp = "";
        }
        
         try{
            String path = System.getProperty("user.dir");
            path = path.replace("\\", "/");
            String fileLocation = path+ "/loading.gif";
            File file = new File(fileLocation);
            // The JavaFX Image constructor does not throw when the file cannot be loaded, so a
            // missing loading.gif only leaves the graphic blank.
            Image image = new Image(file.toURI().toString());
            ImageView loader = new ImageView(image);
            loader.setFitHeight(30);
            loader.setFitWidth(30);
            notificationPane.setGraphic(loader);
            notificationPane.setText("Saving the loan. Please wait...");
            notificationPane.show();
             // LinkedHashMap keeps the parameters in insertion order for the request.
             Map<String,Object> params = new LinkedHashMap<>();
             params.put("loanNumber", myLoanNumber);
             params.put("loanAmount", myLoanAmount);
             params.put("loanInstallments", myinstallments);
             params.put("chequeNumber", mychequeNumber);
             params.put("member",mymember);
             params.put("loanProduct", myloanProduct);
             params.put("payingBank", mypayingBank);
             params.put("disbursementMode", mydisbursementMode);
             params.put("issuedOn", tIssuedOn);
             params.put("crbCharge", mCrbCharge);
             params.put("chequeCommission", mChequeCommission);
             params.put("loanForm", mLoanForm);
             params.put("insurance", mInsurance);
             params.put("monthlyRepayment", mMonthlyRepayment);
             params.put("receivingBankCode", mReceivingBankCode);
             params.put("chargesExternalAccount", mChargesExternalAccount);
             params.put("topup", tTop);
             params.put("topuploanno", tLoanToTopUp);
             Gson g = new Gson();

             String response = Config.loadDataFromPhp("mastercreate?type=loan",params, getUser());
             JsonResponses myResponse = g.fromJson(response, JsonResponses.class);
             // On success the number is committed to the series only for new loans and written
             // back to the hyperlink, which turns later saves into updates of the same loan.
             if(myResponse.isStatus()){
                notificationPane.setText(myResponse.getMessage());
                notificationPane.setGraphic(Config.getCheckIcon());
                notificationPane.show();
                if(newLoan){
                    ns.updateLastUsed(myLoanNumber);
                }
                loanNumber.setText(myLoanNumber);
                 return true;
             }else{
                notificationPane.setText(myResponse.getMessage());
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
             }
         }catch(Exception t){
            t.printStackTrace();
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
         }
        
        // Reached on a refused save or on any exception, including a null reply from the server.
        return false;
    }
     /**
      * Validates the form, then posts the saved loan. The buttons stay disabled while this runs
      * and are re-enabled once it ends, so a refused or failed post can be retried or cancelled.
      */
     public void issueLoan(){
        // The spinner and disabled buttons are set first; every path below re-enables the buttons,
        // closing the stage as well on success.
        ProgressIndicator indicate = new ProgressIndicator();
        indicate.setStyle(" -fx-progress-color: #ffffff;");
        notificationPane.setGraphic(indicate);
        notificationPane.setText("Validating the loan request. Please wait.....");
        notificationPane.show();
        issue.setDisable(true);
        save.setDisable(true);
        cancel.setDisable(true);
        //perform validation here
        double myQualifying = 0;
        double requestedAmount = 0;
        double requestedInstallments = 0;
        boolean error = false;
        String memberNumber = "";
        String message = "";
        String loanProductCode = "";
        int bankCode = 0;
        int receivingBankCode = 0;
        int loanDisbursement = 0;
        String myCheque = "";
        // Each check below records its own message and sets error, so the user sees every missing
        // field at once, one per line.
        try{
            memberNumber = member.getValue().getMemberNumber();
            if(memberNumber.equals(null)||memberNumber.equals("")){
                throw new Exception();
            } 
        }catch(Exception t){
            memberNumber = "";
            error = true;
            message = "Please select a member to issue the loan";
        }
        try{
            loanProductCode = loanProduct.getValue().getLoanProductCode();
            if(loanProductCode.equals(null)||loanProductCode.equals("")){
                throw new Exception();
            } 
        }catch(Exception t){
            loanProductCode = "";
            error = true;
            message += (message.length() > 0) ? "\n"  : "";
            message = message + "Please select the loan product you are issuing";
        }
        try{
            requestedAmount = Double.parseDouble(loanAmount.getText().trim());
            // Only an exact zero or unparsable text is refused here.
            if(requestedAmount==0){
                throw new Exception();
            }
        }catch(Exception t){
            requestedAmount = 0;
            error = true;
            message += (message.length() > 0) ? "\n"  : "";
            message = message + "Please enter a valid requested amount";
        }
        try{
            requestedInstallments = Double.parseDouble(installments.getText().trim());
            if(requestedInstallments==0){
                throw new Exception();
            }
            //check that the installments are within the borrowers range
            try{
                // Bounds are inclusive: with a minimum of 6 and a maximum of 36, both 6 and 36
                // pass while 5 and 37 fail. With no product selected this inner check is skipped
                // silently, the product error having been recorded above.
                LoanProduct lp = loanProduct.getValue();
                if(requestedInstallments<lp.getLoanMinimumInstallments()){
                    error = true;
                    message += (message.length() > 0) ? "\n"  : "";
                    message = message + "Number of installments must be more than "+lp.getLoanMinimumInstallments();
                    
                }
                if(requestedInstallments>lp.getLoanMaximumInstallments()){
                    error = true;
                    message += (message.length() > 0) ? "\n"  : "";
                    message = message +  "Number of installments must be less than "+lp.getLoanMaximumInstallments(); 
                }
            }catch(Exception e){
                
            }
        }catch(Exception t){
            requestedInstallments = 0;
            error = true;
            message+= (message.length() > 0) ? "\n"  : "";
            message = message + "Please enter a valid number of installments";
        }
        // A disbursement method, paying bank and receiving bank are all required, and an id or
        // code of 0 counts as not chosen.
        try{
            loanDisbursement = disbursementMode.getValue().getId();
            if(loanDisbursement==0){
                throw new Exception();
            }
        }catch(Exception o){
            loanDisbursement = 0;
            error = true;
            message+= (message.length() > 0) ? "\n"  : "";
            message = message + "Please enter a valid loan disbursement mode";
        }
        try{
            bankCode = payingBank.getValue().getCode();
            if(bankCode==0){
                throw new Exception();
            }
        }catch(Exception o){
            bankCode = 0;
            error = true;
            message+= (message.length() > 0) ? "\n"  : "";
            message = message + "Please select the bank from which to pay the loan";
        }
        try{
            receivingBankCode = receivingBank.getValue().getCode();
            if(receivingBankCode==0){
                throw new Exception();
            }
        }catch(Exception o){
            receivingBankCode = 0;
            error = true;
            message+= (message.length() > 0) ? "\n"  : "";
            message = message + "Please select the bank receiving the bank charges";
        }
        try{
            myCheque = chequeNumber.getText().trim();
        }catch(Exception o){
            myCheque = "";
        }
        
        
        ObservableList<Guarantor> myLoanGuarantors = guarantors.getItems();
        double fromGuarantors = 0;
        double fromCollateral = 0;
        for(int a=0;a<myLoanGuarantors.size();a++){
            try{
                fromGuarantors = fromGuarantors + myLoanGuarantors.get(a).amountDouble;
            }catch(Exception e){
                
            }
        }
        ObservableList<LoanCollateral> myCollateral = vehicles1.getItems();
        for(int b=0;b<myCollateral.size();b++){
            try{
                if(myCollateral.get(b).isLogBookReceived()){
                    fromCollateral = fromCollateral + myCollateral.get(b).getVehicleValue();
                }
            }catch(Exception e){
                
            }
        }
        String errorMessage = message;
        
        // On any validation error nothing is sent; the buttons are unlocked so the user can
        // correct the form.
        if(error){
            FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
            icon.setStyle("-fx-fill: #d32f2f;");
            icon.setSize("24.0");
            notificationPane.setGraphic(icon);
            notificationPane.setText(errorMessage);
            notificationPane.show();
            issue.setDisable(false);
            save.setDisable(false);
            cancel.setDisable(false);
        }else{
            // Only the loan number is posted, so the server works from the values of the last
            // successful save.
            try{
                Map<String,Object> params = new LinkedHashMap<>();
                params.put("loanNumber",loanNumber.getText().trim());
                Gson g = new Gson();
                String response = Config.loadDataFromPhp("masterpost?type=loanapplication", params, getUser());
                JsonResponses responses = g.fromJson(response, JsonResponses.class);
                // Success closes the stage held in LoanApplicationList's static field; a refusal
                // shows the server's message and keeps the form open.
                if(responses.isStatus()){
                    LoanApplicationList.stage.close();
                }else{
                    notificationPane.setText(responses.getMessage());
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
                }
                
            }catch(Exception t){
                notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
            }
            issue.setDisable(false);
            save.setDisable(false);
            cancel.setDisable(false);
        }
        
           
    }
    /**
     * Sends one guarantor row to the server with the given action and reloads the table on
     * success. A null guarantor yields id 0, an empty member number and zero amounts, each
     * fallback caught on its own.
     */
    public void updateGuarantor(Guarantor guarantor,String action){
        notificationPane.hide();
        
        int id = 0;
        try{
            id = guarantor.getId();
        }catch(Exception t){
            id = 0;
        }
        String memberNumber="";
        try{
            memberNumber = guarantor.getMember().getMemberNumber();
        }catch(Exception r){
            memberNumber = "";
        }
        String lNumber = loanNumber.getText();
        
        double myPercentage = 0;
        try{
            myPercentage = guarantor.getPercentageDouble();
        }catch(Exception t){
            myPercentage = 0;
        }
        double myAmount = 0;
        try{
            myAmount = guarantor.getAmountDouble();
        }catch(Exception t){
            myAmount = 0;
        }
        try{
            Map<String,Object> params = new LinkedHashMap<>();
            params.put("guarantorId", id);
            params.put("memberNumber", memberNumber);
            params.put("loanNumber",lNumber);
            params.put("percentage",myPercentage);
            params.put("amountToGuaraantee", myAmount);
            // The action string tells the server what to do with the row; the context menu passes
            // "delete".
            params.put("action", action);
            Gson g = new Gson();
            String response = Config.loadDataFromPhp("masterupdate?type=guarantors",params, getUser());
            JsonResponses myResponse = g.fromJson(response, JsonResponses.class);
            // A successful change reloads the guarantors, which also recomputes the qualifying
            // amount.
            if(myResponse.isStatus()){
                loadGuarantors();
            }else{
                notificationPane.setText(myResponse.getMessage());
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        }catch(Exception t){
            t.printStackTrace();
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            FontAwesomeIconView icon = new FontAwesomeIconView(FontAwesomeIcon.BAN);
            icon.setStyle("-fx-fill: #d32f2f;");
            icon.setSize("24.0");
            notificationPane.setGraphic(icon);
            notificationPane.show();
        }
        
    }
    /**
     * Same request pattern for a collateral row, keyed by its id and the loan number, with the
     * logbook flag sent as a boolean rather than the 1 or 0 used when adding.
     */
    public void updateCollateral(LoanCollateral collateral,String action){
        notificationPane.hide();
        String lNumber = loanNumber.getText();
        int id = 0;
        try{
            id = collateral.getId();
        }catch(Exception t){
            id = 0;
        }
        String vehicleRegNumber = "";
        try{
            vehicleRegNumber = collateral.getRegNumber();
        }catch(Exception r){
            vehicleRegNumber = "";
        }
        double vehicleValue=0;
        try{
            vehicleValue = collateral.getVehicleValue();
        }catch(Exception t){
            vehicleValue = 0;
        }
        boolean logbookReceived = false;
        try{
            logbookReceived = collateral.isLogBookReceived();
        }catch(Exception t){
            logbookReceived = false;
        }
        try{
            Map<String,Object> params = new LinkedHashMap<>();
            params.put("collateralId", id);
            params.put("regNumber", vehicleRegNumber);
            params.put("loanNumber",lNumber);
            params.put("vehicleValue", vehicleValue);
            params.put("logBookReceived", logbookReceived);
            params.put("action", action);
            String response = Config.loadDataFromPhp("masterupdate?type=loancollateral",params, getUser());
            Gson g = new Gson();
            
            JsonResponses myResponse = g.fromJson(response, JsonResponses.class);
            // Reloading refreshes the table and the qualifying amount; with no rows left the
            // figure goes back to deposit plus guarantees under the cap.
            if(myResponse.isStatus()){
                loadCollateral();
            }else{
                notificationPane.setText(myResponse.getMessage());
                notificationPane.setGraphic(Config.getTimesIcon());
                notificationPane.show();
            }
        }catch(Exception t){
            t.printStackTrace();
            notificationPane.setText("We encountered an error while processing your request. Please try again later");
            notificationPane.setGraphic(Config.getBanIcon());
            notificationPane.show();
        }
        
    }
     /**
      * Returns the repayment per installment: a flat-rate product is computed locally, while any
      * other method, or a missing product, is priced by the server. A blank or zero amount or
      * installment count returns 0 without any request.
      */
     public double getMonthlyRepaymentAmount(){
        //get the repayment amount
        double tLoanAmount = 0;
        double tInstallments = 0;
        LoanProduct selectedProduct = new LoanProduct();
        try{
            tLoanAmount = Double.parseDouble(loanAmount.getText().trim());
        }catch(Exception t){
            tLoanAmount = 0;
        }
        try{
            tInstallments = Double.parseDouble(installments.getText().trim());
        }catch(Exception t){
            tInstallments = 0;
        }
        
        try{
            selectedProduct = loanProduct.getValue();
        }catch(Exception e){
            
        }
        
        // Guards the division below; an amount of 50000 with installments left blank returns 0.
        if(tLoanAmount==0||tInstallments==0){
            return 0;
        }else{
            try{
                String calculationMethod = selectedProduct.getLoanCalculationMethod();
                // A null method throws here, so a product without one, or no product at all, also
                // goes to the server branch.
                if(!calculationMethod.equalsIgnoreCase("Flat Rate")){
                    //reducing balance, computed by the server below
                    throw new Exception();
                }else{
                    //compute
                    double totalInterest = tLoanAmount * (selectedProduct.getLoanInterestRate()/100);
                    // Interest is charged once on the principal: 12000 at 12% over 12 installments
                    // gives 1440 interest, 13440 in total and 1120 per installment.
                    double mLoanAmount = tLoanAmount + totalInterest;
                    double mMonthlyRepayment = mLoanAmount / tInstallments;
                    
                    return mMonthlyRepayment;
                }
                
            }catch(Exception y){
                //get the monthly repayment
                double mInterestRate = 1;
                // With no product the rate sent falls back to 1.
                try{
                    mInterestRate = selectedProduct.getLoanInterestRate();
                }catch(Exception yt){
                    mInterestRate = 1;
                }
               try{
                   Map<String,Object> params = new LinkedHashMap<>();
                    params.put("interestrate", mInterestRate);
                    params.put("installment", tInstallments);
                    params.put("loanAmount", tLoanAmount);
                    String response = Config.loadDataFromPhp("masterfetch?type=loanmonthlyrepaymentamount", params, getUser());
                    Double[] myResponse = new Gson().fromJson(response, Double[].class);
                    
                    // The reply is read as a JSON array whose first number is the repayment; an
                    // empty or malformed reply returns 0.
                    return myResponse[0];
               }catch(Exception e){
                   return 0;
               }
            }
        }
    }
     /**
      * Shows the computed repayment; for products that are not flat rate each call makes a server
      * request.
      */
     public void getMonthlyRepayment(){
        
        monthlyRepayment.setText(Config.formatNumber(getMonthlyRepaymentAmount()));
    }
     /**
      * Sums the four charge fields, each blank or unparsable field counting as 0; charges of 500,
      * 1200, 100 and 300 show 2100.
      */
     public void calculateTotalLoanCharges(){
        double mCrb = 0;
        double mInsurance = 0;
        double mChequeCommission = 0;
        double mLoanForm = 0;
                try{
                    mCrb = Double.parseDouble(crbCharge.getText().trim());
                }catch(Exception h){
                    mCrb = 0;
                }
                try{
                    mInsurance = Double.parseDouble(insurance.getText().trim());
                }catch(Exception h){
                    mInsurance = 0;
                }
                try{
                    mChequeCommission = Double.parseDouble(chequeCommission.getText().trim());
                }catch(Exception h){
                    mChequeCommission = 0;
                }
                try{
                    mLoanForm = Double.parseDouble(loanForm.getText().trim());
                }catch(Exception h){
                    mLoanForm = 0;
                }
        totalCharges.setText(Config.formatNumber(mCrb+mInsurance+mChequeCommission+mLoanForm));
    }
    /**
     * Loads the selected member's loans into the top-up picker; with no member the picker keeps
     * its previous list.
     */
    public void populateLoans(){
        //populate loans
        try{
            Member selectedMember = member.getValue();
            ObservableList<Loan> myLoans = new Loan().getAllLoans(true,selectedMember.getMemberNumber(),getUser());
            loanToTopUp.setItems(myLoans);
        }catch(Exception e){
            
        }  
    }
}
