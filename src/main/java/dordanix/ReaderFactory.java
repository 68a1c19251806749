/*
 * Enumerates the platform's smart card terminals through the default TerminalFactory and wraps
 * each one in a CardReader inside a ReaderList. The two public methods differ only in whether
 * terminals without a card are left out.
 */
package dordanix;

import java.util.Iterator;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

public final class ReaderFactory {
    private TerminalFactory terminalFactory;

    public ReaderFactory() {
        terminalFactory = TerminalFactory.getDefault();
    }

    public final ReaderList listPresentReaders() {
        return listReaders(true);
    }

    public final ReaderList listAllReaders() {
        return listReaders(false);
    }

    private ReaderList listReaders(boolean onlyPresents) {
        final ReaderList ret = new ReaderList();
        final List cardTerminals;
        try {
            if (onlyPresents) {
                // CARD_PRESENT keeps only the terminals that currently hold a card.
                cardTerminals = terminalFactory.terminals().list(CardTerminals.State.CARD_PRESENT);
            } else {
                cardTerminals = terminalFactory.terminals().list();
            }
        } catch (CardException x) {
            // If the terminal list cannot be read, an empty list is returned instead of an
            // exception.
            return ret;
        }
        final Iterator iter = cardTerminals.iterator();
        while (iter.hasNext()) {
            final CardTerminal terminal = (CardTerminal) iter.next();
            final CardReader reader = new CardReader(terminal);
            ret.add(reader);
        }
        return ret;
    }
}
