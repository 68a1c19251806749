/*
 * Opens the card session for a CardConnection with privileges: run calls connect, which fills the
 * connection's card and basic channel from its reader's terminal.
 */
package dordanix;

import java.security.PrivilegedAction;

import javax.smartcardio.CardException;

final class ConnectAction implements PrivilegedAction {
    private CardConnection connection;
    private final String protocol;

    ConnectAction(final CardConnection connection, final String protocol) {
        this.connection = connection;
        this.protocol = protocol;
    }

    private Void connect() {
        try {
            // The protocol string, such as "*", goes to CardTerminal.connect. The card must be
            // stored before the channel, because the channel is taken from it.
            connection.card = connection.reader.getTerminal().connect(protocol);
            connection.channel = connection.card.getBasicChannel();
        } catch (CardException e) {
            throw new DordanixException(e.getLocalizedMessage());
        }
        return null;
    }

    @Override
    public final Object run() {
        return connect();
    }
}
