/*
 * Unchecked exception for evaluation errors. Its message comes either from the caller or from a
 * static table keyed by Integer, and it may be followed by the printed form of an offending value.
 */
package lisp;

import java.util.Hashtable;
import java.util.Stack;

/** An <code>ApduExecutionException</code> describes an
 * error-condition encountered while evaluating a Lisp expression.
 * <p>
 * An <code>ApduExecutionException</code> is unchecked, meaning that
 * callers are not required to catch it.
 */

public class ApduExecutionException extends RuntimeException {

    //
    // Class variables
    //

    private static Hashtable messages = new Hashtable();

    // Initialize class variables
    static {
        // The table is filled once, when the class loads.
        messages.put(new Integer(1), "Constant symbol cannot be bounded");
    }


    //
    // Constructors
    //

    /** Exception with own message; the stack is not used. */
    ApduExecutionException(String message, Stack stack) {
        super(message);
    }

    /** Exception with the predefined message. */
    public ApduExecutionException(int error) {
        // The text comes from the table entry stored under key 1.
        super((String) messages.get(new Integer(1)));
    }

    /** Exception with the predefined message and an extra argument. */
    public ApduExecutionException(int error, LispValue arg) {
        // Appends the argument's toString after a colon; an Atom of 3, for example, gives
        // "Constant symbol cannot be bounded: 3".
        super(
        ((String) messages.get(new Integer(1))) + ": " + arg);
    }
    
    /** Exception with own message */
    public ApduExecutionException(String message) {
        super(message);
    }
}
