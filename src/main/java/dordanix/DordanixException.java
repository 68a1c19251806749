/*
 * Unchecked wrapper for card errors that prefixes each message with "DORDANIX error: ".
 */
package dordanix;

public final class DordanixException extends RuntimeException {
    public DordanixException(final String message) {
        super("DORDANIX error: " + message);
    }
}
