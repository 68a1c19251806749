/*
 * Opens the card session for a CardConnection with privileges: run calls connect2, which fills the
 * connection's card and basic channel from its reader's terminal.
 */
package dordanix;

import java.security.PrivilegedAction;

import javax.smartcardio.CardException;

final class ConnectAction implements PrivilegedAction {
    private CardConnection connection;
    private final String readerName;

    ConnectAction(final CardConnection connection, final String readerName) {
        this.connection = connection;
        this.readerName = readerName;
    }

    private Void connect2() {
        try {
            // readerName is passed to CardTerminal.connect as the protocol string, such as "*".
            // The card must be stored before the channel, because the channel is taken from it.
            connection.card = connection.reader.getTerminal().connect(readerName);
            connection.channel = connection.card.getBasicChannel();
        } catch (CardException e) {
            throw new DordanixException(e.getLocalizedMessage());
        }
        return null;
    }

    @Override
    public final Object run() {
        return connect2();
    }
}
