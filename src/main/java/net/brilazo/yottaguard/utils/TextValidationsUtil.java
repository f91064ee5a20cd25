package net.brilazo.yottaguard.utils;

import android.util.Patterns;

/**
 * Class to validate input text
 */
@SuppressWarnings("ALL")
public class TextValidationsUtil {

    /***
     * Matches text against a pattern using the given operator
     * @param textToBeValidated string to be validated
     * @param pattern condition on which matching is done
     * @param operator on which matching is done
     * @return true if correct text else false
     */
    public boolean isValidRegularExpression(String textToBeValidated, int operator, String pattern){
        // textToBeValidated and pattern must be non-null, or this throws NullPointerException. An
        // unknown operator returns false.
        switch (operator) {
            case 1:
                //Contains
                return textToBeValidated.contains(pattern);
            case 2:
                //Does not contain
                return !textToBeValidated.contains(pattern);

            case 3:
                //Equals to
                return textToBeValidated.equals(pattern);

            case 4:
                //Does not Equal to
                return !textToBeValidated.equals(pattern);
        }

        return false;
    }

    /***
     * Matches text against a pattern or a format using the given operator
     * @param textToBeValidated string to be validated
     * @param pattern condition on which matching is done
     * @param operator on which matching is done
     * @return true if correct text else false
     */
    public boolean isValidText(String textToBeValidated, int operator, String pattern){
        switch (operator) {
            case 1:
                //Contains
                return textToBeValidated.contains(pattern);
            case 2:
                //Does not contain
                return !textToBeValidated.contains(pattern);

            // The pattern argument is ignored for the email and URL operators.
            case 3:
                //Email address
                return Patterns.EMAIL_ADDRESS.matcher(textToBeValidated).matches();

            case 4:
                //Web URL
                return Patterns.WEB_URL.matcher(textToBeValidated).matches();
        }

        return false;
    }

    /***
     * Matches a number with conditions
     * @param textToBeValidated string to be validated
     * @param pattern condition on which matching is done
     * @param operator on which matching is done
     * @return true if correct text else false
     */
    public boolean isValidNumber(String textToBeValidated, int operator, int pattern, int pattern2){
        double value;
        try {
            // Any unparsable input gives false, whatever the operator. Null input also throws
            // inside parseDouble and is caught here.
            value = Double.parseDouble(textToBeValidated);

        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        switch (operator) {
            case 1:
                //Greater than
                return value > pattern;
            case 2:
                //Greater than equal
                return value >= pattern;
            case 3:
                //less than
                return value < pattern;
            case 4:
                //less than equal
                return value <= pattern;
            case 5:
                //equals
                return value == pattern;
            case 6:
                //does not equal
                return !(value == pattern);
            // Both bounds are exclusive. For example, with bounds 1 and 5, the value 1 fails and 3
            // passes.
            case 7:
                //Between (exclusive)
                return value > pattern && value < pattern2;
            // Bounds count as outside, so a value equal to either bound returns true.
            case 8:
                //Not between
                return value <= pattern || value >= pattern2;
            // This passes any parsable number, but still fails text that is not a number.
            case 9:
                //any number
                return true;

            case 10:
                //only non-negative numbers
                return value >= 0;
        }

        return false;
    }

    /***
     * Matches paragraph text against a pattern using the given operator
     * @param textToBeValidated string to be validated
     * @param pattern condition on which matching is done
     * @param operator on which matching is done
     * @return true if correct text else false
     */
    public boolean isValidParagraphRegularExpression(String textToBeValidated, int operator, String pattern){
        switch (operator) {
            case 1:
                //Contains
                return textToBeValidated.contains(pattern);
            case 2:
                //Does not contain
                return !textToBeValidated.contains(pattern);

            case 3:
                //Equals to
                return textToBeValidated.equals(pattern);

            case 4:
                //Does not Equal to
                return !textToBeValidated.equals(pattern);
        }

        return false;
    }

    /***
     * Checks the length of paragraph text with conditions
     * @param textToBeValidated string to be validated
     * @param pattern length on which matching is done
     * @param operator on which matching is done
     * @return true if correct text else false
     */
    public boolean isValidParagraphText(String textToBeValidated, int operator, int pattern){
        // Compares character count against pattern. Both operators are inclusive. An unknown
        // operator returns false.
        switch (operator) {
            case 1:
                //Less than equal
                return textToBeValidated.length() <= pattern;
            case 2:
                //Greater than equal
                return textToBeValidated.length() >= pattern;
        }

        return false;
    }

}
