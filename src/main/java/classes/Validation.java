/*
 * Checks user input strings and returns either the word "valid" or a message meant for display, so
 * callers compare the result with "valid" instead of testing a boolean. Each check looks only at
 * length and at which characters appear. Every method expects a non-null string.
 */
package classes;

public class Validation {

    public String isValidDate(String date) {
        String returnString = "";
        // Only the lengths of the parts are checked, not their characters, so any text shaped as
        // four characters, a dash, two or more, a dash and two or more passes; parts after the
        // third are ignored.
        String[] dateDetails = date.split("-");

        if (dateDetails.length < 3) {

            returnString = ("Please provide a valid date");

        } else if ((dateDetails[0].length() == 4)
                && (dateDetails[1].length() >= 2)
                && (dateDetails[2].length() >= 2)) {
            returnString = "valid";
        } else {
            returnString = "Please provide a valid date";
        }

        return returnString;
    }

    public String isValidName(String name) {
        String returnString = "";

        if (name.length() < 3) {

            returnString = "Please provide a valid name";

        } else {
            try {
                // A name that parses as an int, such as "123", is rejected; text with letters, or
                // digits too long for an int, fails the parse and counts as valid.
                Integer.parseInt(name);
                returnString = "invalid name";
            } catch (Exception t) {
                returnString = "valid";
            }
        }

        return returnString;
    }

    public String isvalidIdNumber(String idNumber) {
        String returnString = "";

        // Requires exactly 7 or 8 characters that Integer.parseInt accepts; eight digits always
        // fit in an int.
        if ((idNumber.length() != 7) && (idNumber.length() != 8)) {

            returnString = "Please provide a valid id Number";

        } else {
            try {
                Integer.parseInt(idNumber);
                returnString = "valid";
            } catch (Exception y) {
                returnString = "Please provide a valid id Number";
            }
        }

        return returnString;
    }

    public String isValidPhoneNumber(String phoneNumber) {
        String returnString = "";

        if ((phoneNumber.length() != 10) && (phoneNumber.length() != 9) && (phoneNumber.length() != 13)) {

            returnString = "Please provide a valid phone number";

        } else {

            for (int a = 0; a < phoneNumber.length(); a++) {

                char fIndex = phoneNumber.charAt(a);

                if (a == 0) {
                    // Only the first character may be '+', so a '+' followed by twelve digits
                    // makes a 13-character number; every other character is parsed on its own and
                    // must be a digit.
                    if (fIndex != '+') {
                        try {

                            Integer.parseInt(fIndex + "");
                        } catch (Exception r) {
                            returnString = "Please provide a valid phone number";
                            break;
                        }

                    }

                } else {
                    try {

                        Integer.parseInt(fIndex + "");
                    } catch (Exception r) {
                        returnString = "Please provide a valid phone number";
                        break;
                    }
                }

            }
        }

        // returnString stays empty only when no length or character check failed, and that marks
        // the number valid.
        if (returnString.equals("")) {
            returnString = "valid";
        }

        return returnString;
    }

    public String isValidEmail(String email) {

        String returnString = "";

        // Needs at least four characters containing an "@" and a "." anywhere, in any order.
        if (email.length() < 4) {
            returnString = "Please provide a valid email address";
        } else if (!(email.contains("@"))) {
            returnString = "Please provide a valid email address";
        } else if (!(email.contains("."))) {
            returnString = "Please provide a valid email address";
        } else {
            returnString = "valid";
        }
        return returnString;

    }

}
