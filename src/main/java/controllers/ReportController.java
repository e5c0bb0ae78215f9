/*
 * Builds JasperReports output on a background thread while a progress window is open, then closes
 * that window. Each public method wraps the same steps in a JavaFX Task. It gets JSON, either
 * posted to a PHP endpoint through Config.loadDataFromPhp or passed in directly, wraps it in a
 * JsonDataSource and fills the compiled report found at Config.getReportURL() plus the given path.
 * It then shows, prints or saves that report as a PDF. Fill and output errors become error alerts
 * posted to the FX thread. The last step of every task reaches the window through the injected
 * progressBar and closes it, so the controller must be loaded from its FXML before any method
 * runs.
 */
package controllers;

import classes.Config;
import classes.User;

import java.awt.Dialog;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.data.JsonDataSource;
import net.sf.jasperreports.view.JasperViewer;

public class ReportController implements Initializable  {
        /**
         * Injected from FXML. Besides showing progress, its scene's window is the stage each task
         * closes when it ends, so it must be set before any task finishes.
         */
        @FXML
    private ProgressBar progressBar;
        
        
    /**
     * Fetches the report's JSON from dataUrl using dataVariables and user, fills the report file
     * at Config.getReportURL() + reportUrl with reportVariables, and opens it in a maximised
     * viewer titled reportName. It returns at once; the work runs on a daemon thread, and the
     * progress window closes when that work ends, whether or not it succeeded.
     */
    public void getReport(String reportName, String dataUrl, Map<String, Object> dataVariables, String reportUrl, Map<String, Object> reportVariables, User user) {
        

        // Runs off the FX thread so the network call and the report fill do not freeze the UI; the
        // JavaFX alerts and the window close inside are handed back through Platform.runLater.
        Task task1 = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                        Platform.runLater( () -> {
                            
                        } );
                       try {
                            // A null response fails at getBytes() below and reaches the outer
                            // catch. That catch prints the stack trace and shows an error alert,
                            // and the window still closes.
                            String response=Config.loadDataFromPhp(dataUrl, dataVariables, user);
                            // Logs the raw JSON to standard output before it is parsed.
                            System.out.println(response);
                            // The bytes are encoded as UTF-8.
                            ByteArrayInputStream jsonDataStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
                            // JsonDataSource parses the stream when it is constructed, so
                            // malformed JSON fails here and reaches the outer data-loading catch,
                            // not the fill catch.
                            JsonDataSource ds = new JsonDataSource(jsonDataStream);
                            // Plain string concatenation: the base or reportUrl must supply the
                            // path separator, e.g. a base of reports/ and sales.jasper give
                            // reports/sales.jasper.
                            String jasperReport=Config.getReportURL()+reportUrl;
                            try {
                                // Failures while filling or showing the report get this error
                                // alert. Failures while loading the data get the outer one.
                                JasperPrint print = JasperFillManager.fillReport( jasperReport,reportVariables, ds);
                                // Set on the filled print so that XLS exports from the viewer do
                                // not force a white page background.
                                print.setProperty("net.sf.jasperreports.export.xls.white.page.background","false");
                                // The false argument keeps closing the viewer from exiting the
                                // JVM, which would also end the JavaFX application.
                                JasperViewer jv=new JasperViewer(print, false);
                                jv.setDefaultCloseOperation(JasperViewer.DO_NOTHING_ON_CLOSE);
                                // APPLICATION_EXCLUDE keeps the viewer usable while an
                                // application-modal dialog is open.
                                jv.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
                                jv.setTitle(reportName);
                                // Maximises the viewer, shows it and keeps it above other windows.
                                jv.setExtendedState( jv.MAXIMIZED_BOTH );
                                jv.requestFocus();
                                jv.setVisible(true);
                                jv.toFront();
                                jv.setAlwaysOnTop(true);
                                
                            } catch (Exception exception){
                                // An Alert must be built and shown on the FX application thread,
                                // hence runLater; the caught exception is effectively final, so
                                // the lambda can capture it.
                                Platform.runLater(()->{
                                    Alert alert=new Alert(Alert.AlertType.ERROR);
                                    alert.setTitle("Could not load report");
                                    alert.setHeaderText("We could not generate your report. See below detailed error");
                                    alert.setContentText(exception.getMessage());
                                    alert.showAndWait();
                                });
                            }
                        } catch (Exception exception){
                           exception.printStackTrace();
                           Platform.runLater(()->{
                               Alert alert=new Alert(Alert.AlertType.ERROR);
                               alert.setTitle("Could not load report");
                               alert.setHeaderText("We could not load the report data. See below detailed error");
                               alert.setContentText(exception.getMessage());
                               alert.showAndWait();
                           });
                        }
                       // Runs after both try blocks whatever their outcome, so the progress window
                       // closes on success and on failure alike.
                       Platform.runLater( () -> {
                            Stage stage = (Stage)progressBar.getScene().getWindow();
                            stage.close();
                        } );
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // Task<Void> still needs a return value, and null is the only value of Void.
                    return null;
                }
            };
            Thread t=new Thread( task1 ); 
                    t.setDaemon( true );
                    t.start();
        Thread thread = new Thread( task1 );
        // Don't let thread prevent JVM shutdown
        thread.setDaemon( true );
        thread.start();    
      
    }
    
    /**
     * Same flow as getReport, but the filled report is written as a PDF to Config.getReportURL() +
     * fileName instead of being shown. No success message is shown; the window just closes. Unlike
     * getReport it returns only once the PDF is written (or the attempt failed).
     */
    public void saveReportAsPDF(String reportName, String dataUrl, Map<String, Object> dataVariables, String reportUrl, Map<String, Object> reportVariables, User user, String fileName) {
        

        Task task1 = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                        Platform.runLater( () -> {
                            
                        } );
                       try {
                            // Unlike getReport, the response is not logged, and a failure here is
                            // only printed with no alert.
                            String response=Config.loadDataFromPhp(dataUrl, dataVariables, user);
                            ByteArrayInputStream jsonDataStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
                            JsonDataSource ds = new JsonDataSource(jsonDataStream);
                            String jasperReport=Config.getReportURL()+reportUrl;
                            try {
                                JasperPrint print = JasperFillManager.fillReport( jasperReport,reportVariables, ds);
                                print.setProperty("net.sf.jasperreports.export.xls.white.page.background","false");
                                // The PDF path uses the same base as the report templates, e.g.
                                // fileName invoice.pdf with base reports/ writes
                                // reports/invoice.pdf, replacing any file already there.
                                JasperExportManager.exportReportToPdfFile(print, Config.getReportURL()+fileName);
                                
                            } catch (Exception exception){
                                Platform.runLater(()->{
                                    Alert alert=new Alert(Alert.AlertType.ERROR);
                                    alert.setTitle("Could not load report");
                                    alert.setHeaderText("We could not generate your report. See below detailed error");
                                    alert.setContentText(exception.getMessage());
                                    alert.showAndWait();
                                });
                            }
                        } catch (Exception exception){
                           // Data-loading errors are only printed here, so the user sees no alert,
                           // only the window closing.
                           exception.printStackTrace();
                        }
                       Platform.runLater( () -> {
                            Stage stage = (Stage)progressBar.getScene().getWindow();
                            stage.close();
                        } );
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    return null;
                }
            };
            Thread t=new Thread( task1 ); 
                    t.setDaemon( true );
                    t.start();
        Thread thread = new Thread( task1 );
        // Don't let thread prevent JVM shutdown
        thread.setDaemon( true );
        thread.start();    
        // Waits for the PDF in a nested event loop, so the caller can use the file as soon as this
        // returns while the windows keep painting and answering.
        task1.setOnSucceeded(e -> Platform.exitNestedEventLoop(task1, null));
        // Reuses the same handler so that a failed task also leaves the nested loop.
        task1.setOnFailed(task1.getOnSucceeded());
        // Must be called on the FX application thread, since enterNestedEventLoop throws
        // IllegalStateException elsewhere; the key task1 matches the one passed to
        // exitNestedEventLoop.
        Platform.enterNestedEventLoop(task1);
      
    }
    
    /**
     * Like getReport but takes the JSON directly, so there is no network call. It sets no XLS
     * background property, and data errors are only printed.
     */
    public void getReportWithJson(String reportName, String json, String reportUrl, Map<String, Object> reportVariables) {
        
        
        Task task1 = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                        Platform.runLater( () -> {
                            
                        } );
                       try {
                            
                            // A null json throws here and is only printed; the window still closes
                            // afterwards.
                            ByteArrayInputStream jsonDataStream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
                            JsonDataSource ds = new JsonDataSource(jsonDataStream);
                            String jasperReport=Config.getReportURL()+reportUrl;
                            try {
                                
                                JasperPrint print = JasperFillManager.fillReport( jasperReport,reportVariables, ds);
                                JasperViewer jv=new JasperViewer(print, false);
                                jv.setDefaultCloseOperation(JasperViewer.DO_NOTHING_ON_CLOSE);
                                jv.setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
                                jv.setTitle(reportName);
                                jv.setExtendedState( jv.MAXIMIZED_BOTH );
                                jv.requestFocus();
                                jv.setVisible(true);
                                jv.toFront();
                                jv.setAlwaysOnTop(true);
                                
                            } catch (Exception exception){
                                Platform.runLater(()->{
                                    Alert alert=new Alert(Alert.AlertType.ERROR);
                                    alert.setTitle("Could not load report");
                                    alert.setHeaderText("We could not generate your report. See below detailed error");
                                    alert.setContentText(exception.getMessage());
                                    alert.showAndWait();
                                });
                            }
                        } catch (Exception exception){
                           exception.printStackTrace();
                        }
                       Platform.runLater( () -> {
                            Stage stage = (Stage)progressBar.getScene().getWindow();
                            stage.close();
                        } );
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    return null;
                }
            };
            Thread t=new Thread( task1 ); 
                    t.setDaemon( true );
                    t.start();
        Thread thread = new Thread( task1 );
        // Don't let thread prevent JVM shutdown
        thread.setDaemon( true );
        thread.start();    
       
    }
    
    /**
     * Fetches and fills data the way getReport does, but sends the filled report to a printer
     * instead of showing it.
     */
    public void printReport(String reportName, String dataUrl, Map<String, Object> dataVariables, String reportUrl, Map<String, Object> reportVariables, User user) {
        
        Task task1 = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                        Platform.runLater( () -> {
                            
                        } );
                       try {
                            String response=Config.loadDataFromPhp(dataUrl, dataVariables, user);
                            ByteArrayInputStream jsonDataStream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
                            JsonDataSource ds = new JsonDataSource(jsonDataStream);
                            String jasperReport=Config.getReportURL()+reportUrl;
                            try {
                                
                                JasperPrint print = JasperFillManager.fillReport( jasperReport,reportVariables, ds);
                                // The true argument shows the print dialog before printing.
                                JasperPrintManager.printReport(print, true);
                                
                            } catch (Exception exception){
                                Platform.runLater(()->{
                                    Alert alert=new Alert(Alert.AlertType.ERROR);
                                    alert.setTitle("Could not load report");
                                    alert.setHeaderText("We could not generate your report. See below detailed error");
                                    alert.setContentText(exception.getMessage());
                                    alert.showAndWait();
                                });
                            }
                        } catch (Exception exception){
                           exception.printStackTrace();
                        }
                       Platform.runLater( () -> {
                            Stage stage = (Stage)progressBar.getScene().getWindow();
                            stage.close();
                        } );
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    return null;
                }
            };
            Thread t=new Thread( task1 ); 
                    t.setDaemon( true );
                    t.start();
        Thread thread = new Thread( task1 );
        // Don't let thread prevent JVM shutdown
        thread.setDaemon( true );
        thread.start();
       
    }
    
    /**
     * Combines the direct JSON input of getReportWithJson with the printer output of printReport.
     */
    public void printReportWithJson(String reportName, String json, String reportUrl, Map<String, Object> reportVariables) {
        Task task1 = new Task<Void>() {
                @Override
                public Void call() {
                    try {
                        Platform.runLater( () -> {
                            
                        } );
                       try {
                            ByteArrayInputStream jsonDataStream = new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
                            JsonDataSource ds = new JsonDataSource(jsonDataStream);
                            String jasperReport=Config.getReportURL()+reportUrl;
                            try {
                                
                                JasperPrint print = JasperFillManager.fillReport( jasperReport,reportVariables, ds);
                                JasperPrintManager.printReport(print, true);                               
                            } catch (Exception exception){
                                Platform.runLater(()->{
                                    Alert alert=new Alert(Alert.AlertType.ERROR);
                                    alert.setTitle("Could not load report");
                                    alert.setHeaderText("We could not generate your report. See below detailed error");
                                    alert.setContentText(exception.getMessage());
                                    alert.showAndWait();
                                });
                            }
                        } catch (Exception exception){
                           exception.printStackTrace();
                        }
                       Platform.runLater( () -> {
                            Stage stage = (Stage)progressBar.getScene().getWindow();
                            stage.close();
                        } );
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    return null;
                }
            };
            Thread t=new Thread( task1 ); 
                    t.setDaemon( true );
                    t.start();
        Thread thread = new Thread( task1 );
        // Don't let thread prevent JVM shutdown
        thread.setDaemon( true );
        thread.start();
        
    }
         /**
     * Initializes the controller class.
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // Indeterminate mode animates the bar continuously, since none of the tasks report
        // progress.
        progressBar.setProgress( ProgressBar.INDETERMINATE_PROGRESS);
          
    }    
    



    
}
