/*
 * Gives the splash view a controller whose initialize does nothing.
 */
package controllers;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class Splash implements Initializable{
    @Override
    public void initialize( URL location, ResourceBundle resources ) {
    }
}
