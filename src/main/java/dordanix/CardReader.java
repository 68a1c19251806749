/*
 * Wraps one CardTerminal: it reports the terminal's name and card presence and opens
 * CardConnections on it. It remembers the most recent connection until clearConnection drops it.
 */
package dordanix;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public final class CardReader {
    private CardTerminal terminal;
    private CardConnection connection;

    CardReader(final CardTerminal terminal) {
        this.terminal = terminal;
    }

    public final String getName() {
        return terminal.getName();
    }

    public final boolean isCardPresent() {
        try {
            return terminal.isCardPresent();
        } catch (final CardException e) {
            throw new DordanixException(e.getLocalizedMessage());
        }
    }

    public final CardConnection connect() {
        // "*" lets the terminal pick any available protocol.
        connection = connect("*");
        return connection;
    }

    /**
     * The string travels through CardConnection and ConnectAction to CardTerminal.connect. A
     * failure surfaces as DordanixException and leaves the stored connection unchanged.
     */
    public final CardConnection connect(final String protocol) {
        connection = new CardConnection(this, protocol);
        return connection;
    }

    final void clearConnection(final CardConnection conn) {
        // The field is cleared whatever connection is passed in.
        connection = null;
    }

    final CardTerminal getTerminal() {
        return terminal;
    }
}
