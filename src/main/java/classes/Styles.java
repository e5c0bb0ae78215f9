/*
 * Holds shared inline CSS strings for login buttons, cancel buttons and error text, in the form
 * JavaFX setStyle accepts.
 */
package classes;

public abstract class Styles {
    public static String loginButtonStyle = "-fx-background-color: #5cb85c;-fx-text-fill: white;";
    public static String cancelButtonStyle = "-fx-background-color: #d9534f;-fx-text-fill: white;";
    public static String errorStyle = "-fx-background-color: #fff8f7;-fx-text-fill: #f44336;-fx-padding: 3 3 3 3;-fx-alignment: center;-fx-font-weight: bold;";
}
