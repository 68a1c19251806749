/*
 * Checked exception that carries only a message, for reporting failures while parsing expressions.
 */
package lisp;

public final class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
