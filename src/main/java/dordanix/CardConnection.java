/*
 * Represents one open session with a card in a CardReader. The constructor connects at once.
 * transmit then turns a Command into an APDU on the basic channel and copies the reply into a
 * Response. ConnectAction fills the card and channel fields, so every other method needs that
 * constructor to have succeeded.
 */
package dordanix;

import java.security.AccessController;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class CardConnection {
    CardReader reader;
    Card card;
    CardChannel channel;

    CardConnection(final CardReader reader, final String protocol) {
        this.reader = reader;
        // Runs the connect inside doPrivileged so it uses this code's own permissions. It either
        // fills card and channel or throws DordanixException.
        AccessController.doPrivileged(new ConnectAction(this, protocol));
    }

    public final byte[] getAtr() {
        final ATR atr = card.getATR();
        return atr.getBytes();
    }

    public final CardReader getReader() {
        return reader;
    }

    public final boolean isCardPresent() {
        return reader.isCardPresent();
    }

    public final void disconnect(final boolean shouldReset) {
        try {
            card.disconnect(shouldReset);
            // This runs only when the card disconnect succeeds, so a failed disconnect leaves the
            // reader's connection set.
            reader.clearConnection(null);
        } catch (final CardException e) {
            throw new DordanixException(e.getLocalizedMessage());
        }
    }

    public final Response transmit(final Command command) {
        final byte[] data = command.encode();
        final CommandAPDU cmd = new CommandAPDU(data);
        ResponseAPDU rsp;
        try {
            rsp = channel.transmit(cmd);
            Response res = new Response();
            res.setData(rsp.getData());
            res.setSw1(rsp.getSW1());
            res.setSw2(rsp.getSW2());
            return res;
        } catch (final CardException e) {
            throw new DordanixException(e.getLocalizedMessage());
        }
    }

    /**
     * Leaves reader, card and channel null, yet getAtr, transmit and disconnect need them set.
     */
    public CardConnection() {
    }
}
