/*
 * Runs card functions called from the Lisp interpreter, picking a handler by the called symbol's
 * name to open, reset, query or close reader connections and exchange APDUs. Open connections live
 * in a table keyed by the string form of a channel value, and a missing channel argument means an
 * Atom of 0.0. CONNECT or RST must store a connection on a channel before CMD, READER, ATR or
 * PROTOCOL can use it; otherwise those functions throw ApduExecutionException. Reader-library
 * errors are rethrown as ApduExecutionException.
 */
package renrora;

import lisp.LispValue;
import lisp.ApduExecutionException;
import lisp.Atom;
import lisp.Environment;
import lisp.Node;
import lisp.Pair;
import lisp.Procedure;
import lisp.Symbol;

import dordanix.CardConnection;
import dordanix.CardReader;
import dordanix.Command;
import dordanix.DordanixException;
import dordanix.ReaderFactory;
import dordanix.ReaderList;
import dordanix.Response;

import hex.HexUtil;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Interprets a ISO 7816 command, sending it to the reader
 */
public final class CommandProcessor extends Procedure {

    /**
     * One open card connection per channel, keyed by the channel value's toString(); connect adds
     * or replaces entries and disconnect removes them.
     */
    private Hashtable connections = new Hashtable();
    /**
     * Supplies reader lists: connect asks only for present readers, listReaders for present or
     * all.
     */
    private ReaderFactory readers = new ReaderFactory();

    /**
     * Apply the procedure to the given arguments in the specified environment.
     */
    @Override
    public final Node apply(Symbol function, Node args, Environment c) {

        // Matching is exact and case-sensitive on the symbol name; any other name reaches the
        // final branch and throws.
        if (function.toString().equals("RST")) {
	    // RST shares the CONNECT path but drops and reopens an existing connection.
	    return connect(args, c, true);

        } else if (function.toString().equals("CMD")) {
	    return runCommand(args, c);

        } else if (function.toString().equals("REM")) {
	    // REM evaluates its first argument, prints the value to the interpreter's output and
	    // returns the evaluated node unchanged.
	    Node result = eval(((Pair)args.getValue()).getCar(), c);
	    getInterpreter().getOutput().println(result.getValue());
	    return result;

        } else if (function.toString().equals("READERS")) {
	    return listReaders(args, c);

        } else if (function.toString().equals("CONNECT")) {
	    return connect(args, c, false);

        } else if (function.toString().equals("DISCONNECT")) {
	    return disconnect(args, c, true);

        } else if (function.toString().equals("READER")) {
	    Pair temp = (Pair)args.getValue();
	    LispValue chStr;
	    if (!temp.isNil()) {
		chStr = eval(temp.getCar(), c).getValue();
	    } else {
		// An empty argument list selects the default channel, the same key CONNECT uses when given
		// no channel.
		chStr = new Atom(0.0);
	    }
	    CardConnection card = null;
	    if (connections.containsKey(chStr.toString())) {
		card = (CardConnection)connections.get(chStr.toString());
	    }
	    if (card == null) {
		throw new ApduExecutionException("No connection established on channel " + chStr);
	    }
	    // The reader's name comes back as an interned symbol.
	    return new Node(Symbol.intern(card.getReader().getName()));

        } else if (function.toString().equals("ATR")) {
	    return getAtr(args, c);

        } else if (function.toString().equals("PROTOCOL")) {
	    return getProtocol(args, c);

	} else {
	    throw new ApduExecutionException("Function not implemented in the library");
	}
    }


    /**
     * Arguments in order are the APDU hex, expected response data, expected SW1SW2 mask and
     * channel; all four are evaluated, and a nil channel selects channel 0.
     */
    private Node runCommand(Node args, Environment c) {
	Pair temp = (Pair)args.getValue();
	LispValue data = eval(temp.getCar(), c).getValue();
	LispValue response = eval(temp.cadr(), c).getValue();
	LispValue swMask = eval(temp.caddr(), c).getValue();

	LispValue chStr = eval(temp.cadddr(), c).getValue();
	if (chStr.isNil()) {
	    chStr = new Atom(0.0);
	}
	CardConnection card = null;
	if (connections.containsKey(chStr.toString())) {
	    card = (CardConnection)connections.get(chStr.toString());
	}
            
	if (card == null) {
	    throw new ApduExecutionException("No connection established on channel " + chStr);
	}

	// Check the SW mask.
	String mask = null;
	// A nil mask skips the status check; otherwise it is lower-cased, an optional leading 'h' is
	// dropped and exactly four digits must remain, so "h9000" becomes "9000".
	if (!swMask.isNil()) {
	    mask = swMask.toString().toLowerCase();
	    if (mask.startsWith("h")) {
		mask = mask.substring(1);
	    }
	    if (mask.length() != 4) {
		throw new ApduExecutionException("Invalid SW1SW2 length");
	    }
	}
            
	// Build the command and run it.
	String cmnd = data.toString();
	// The APDU hex may carry the same optional 'h' prefix.
	if (cmnd.toLowerCase().startsWith("h")) {
	    cmnd = cmnd.substring(1);
	}
	System.out.println(cmnd);
	byte[] apduToSend = HexUtil.fromHex(cmnd);
        
	Command comm = new Command(apduToSend);
	Response rApdu = null;

	try {
	    // Reader-library transmit errors surface as ApduExecutionException with the same message.
	    rApdu = card.transmit(comm);
	} catch (DordanixException ex) {
	    throw new ApduExecutionException(ex.getMessage());
	}

	String sw = "";
	// SW1 and SW2 each add two hex digits, so bytes 0x90 and 0x00 give "9000".
	sw = sw + HexUtil.toHex((byte)rApdu.getSw1());
	sw = sw + HexUtil.toHex((byte)rApdu.getSw2());
	System.out.println("SW1SW2 " + sw);
            
	// Match the SW against the mask ('x' matches any digit).
	if (mask != null) {
	    // The scan stops at the first digit that is neither 'x' nor equal to the status; mask
	    // "63xx" accepts "6310" but stops at index 0 for "9000", which throws.
	    int i = 0;
	    while (i < mask.length() && (mask.charAt(i) == 'x' || sw.charAt(i) == mask.charAt(i))) i++;
	    if (i != mask.length()) {
		throw new ApduExecutionException("Command Execution Error: Unexpected SW1SW2\nExpected: " + mask + "\nReceived: " + sw);
	    }
	}

	// Match the response data against the expected output.
	if (rApdu.getData() != null && rApdu.getData().length > 0) {
	    String resp = HexUtil.toHex(rApdu.getData()).toLowerCase();
	    if (!response.isNil()) {
		String expResp = response.toString().toLowerCase();
		if (expResp.startsWith("h")) {
		    expResp = expResp.substring(1);
		}
		// Lengths must match before digits are compared, so a shorter reply fails here even if its
		// prefix matches.
		if (resp.length() != expResp.length()) {
		    throw new ApduExecutionException("Command Execution Error: Unexpected Response" + "\nExpected: " + expResp + "\nReceived: " + resp);
		}
		int i = 0;
		while (i < expResp.length() && (expResp.charAt(i) == 'x' || resp.charAt(i) == expResp.charAt(i))) i++;
		if (i != expResp.length()) {
		    // Bars mark the first differing digit: expected "1234" against received "1294" stops
		    // at i = 2 and shows "12|3|4" and "12|9|4".
		    resp = resp.substring(0, i) + "|" + resp.charAt(i) + "|" + resp.substring(i+1);
		    expResp = expResp.substring(0, i) + "|" + expResp.charAt(i) + "|" + expResp.substring(i+1);
		    throw new ApduExecutionException("Command Execution Error: Unexpected Response" + "\nExpected: " + expResp + "\nReceived: " + resp);
		}
	    }
	    // The result is a two-element list of lower-case response hex and status word.
	    return new Node(new Pair(Symbol.intern(resp), new Pair(Symbol.intern(sw))));
	} else {
	    return new Node(new Pair(Symbol.NIL, new Pair(Symbol.intern(sw))));
	}
    }


    /**
     * An optional argument that evaluates to the symbol TRUE lists only present readers; any other
     * symbol lists all readers.
     */
    private Node listReaders(Node args, Environment c) {
	boolean present = false;
	if (!args.isEmpty()) {
	    Symbol pres = (Symbol)eval(((Pair)args.getValue()).getCar(), c).getValue();
	    present = pres.equals(Symbol.intern("TRUE"));
	}
	ReaderList readers;
	if (present) {
	    readers = this.readers.listPresentReaders();
	} else {
	    readers = this.readers.listAllReaders();
	}
	Pair names = Pair.NIL;
	System.out.println("Readers: " + readers);
	try {
	    for (Iterator el = readers.iterator(); el.hasNext();) {
		CardReader next = (CardReader)el.next();
		System.out.println(next.getName());
		// Consing onto the front leaves the names in reverse of iteration order.
		names = new Pair(Symbol.intern(next.getName()), names);
	    }
	} catch (DordanixException ex) {
	    throw new ApduExecutionException("Command Execution Error: " + ex.getLocalizedMessage());
	}
	return new Node(names);
    }


    /**
     * Arguments are an optional channel and an optional reader-name symbol; with no arguments
     * channel 0 and the first present reader are used.
     */
    private Node connect(Node args, Environment c, boolean reset) {
	Symbol reader = null;
	LispValue channel = null;
	if (args.isEmpty()) {
	    channel = new Atom(0.0);
	} else {
	    Pair temp = (Pair)args.getValue();
	    if (!temp.isNil()) {
		channel = eval(temp.getCar(), c).getValue();
		if (!temp.getCdr().isEmpty()) {
		    reader = (Symbol)eval(temp.cadr(), c).getValue();
		}
	    }
	}
	try {
	    CardReader readerR = null;
	    // A channel already open is kept when no name is given or the name matches ignoring case;
	    // with reset it is disconnected and reopened on the same reader, and the current ATR hex
	    // is returned.
	    if (connections.containsKey(channel.toString())) {
		CardConnection card = (CardConnection)connections.get(channel.toString());
		// Without a reader name the existing connection on the channel is reused.
		if (reader == null || card.getReader().getName().equalsIgnoreCase(reader.toString())) {
		    if (reset) {
			CardReader rd = card.getReader();
			card.disconnect(true);
			card = rd.connect();
			connections.put(channel.toString(), card);
		    }
		    byte[] atr = card.getAtr();
		    return new Node(Symbol.intern(HexUtil.toHex(atr)));
		}
		// A different reader was requested, so the old connection is closed before a new one is
		// opened.
		card.disconnect(true);
	    }

	    ReaderList rlist = this.readers.listPresentReaders();

	    if (rlist.isEmpty()) {
		throw new ApduExecutionException("No reader present");
	    }

	    if (reader != null) {
		for (Iterator i = rlist.iterator(); i.hasNext();) {
		    CardReader next = (CardReader)i.next();
		    System.out.println(next.getName());
		    // The reader's name is upper-cased and compared with the symbol's text as given, so
		    // only an upper-case symbol can match.
		    if (next.getName().toUpperCase().equals(reader.toString())) {
			readerR = next;
			break;
		    }
		}
	    } else {
		// Without a name the first present reader is taken.
		readerR = rlist.get(0);
	    }
	    if (readerR == null) {
		throw new ApduExecutionException("Reader not found");
	    }
	    CardConnection card = readerR.connect("*");
	    System.out.println("card: " + card);
	    connections.put(channel.toString(), card);
	    byte[] atr = card.getAtr();
	    return new Node(Symbol.intern(HexUtil.toHex(atr)));
	} catch (Exception ex) {
	    throw new ApduExecutionException(ex.toString());
	}
    }

    /**
     * An unknown channel is not an error: nothing is closed and NIL is returned.
     */
    private Node disconnect(Node args, Environment c, boolean reset) {
	Pair temp = (Pair)args.getValue();
	LispValue chStr;
	if (!temp.isNil()) {
	    chStr = eval(temp.getCar(), c).getValue();
	} else {
	    chStr = new Atom(0.0);
	}
	CardConnection card = null;
	if (connections.containsKey(chStr.toString())) {
	    card = (CardConnection)connections.get(chStr.toString());
	}
	if (card != null) {
	    try {
		card.disconnect(true);
		// The entry is removed only after disconnect succeeds; if disconnect throws, the channel
		// stays in the table.
		connections.remove(chStr.toString());
	    } catch (Exception ex) {
		throw new ApduExecutionException(ex.getMessage());
	    }
	}
	return new Node(Pair.NIL);
    }


    private Node getAtr(Node args, Environment c) {
	Pair temp = (Pair)args.getValue();
	LispValue chStr;
	if (!temp.isNil()) {
	    chStr = eval(temp.getCar(), c).getValue();
	} else {
	    chStr = new Atom(0.0);
	}

	CardConnection card = null;
	if (connections.containsKey(chStr.toString())) {
	    card = (CardConnection)connections.get(chStr.toString());
	}

	if (card == null) {
		throw new ApduExecutionException("No connection established on channel" + chStr);
	}

	try {
	    byte[] atr = card.getAtr();
	    // The ATR is returned as a hex symbol, as connect does.
	    return new Node(Symbol.intern(HexUtil.toHex(atr)));
	} catch (Exception ex) {
	    throw new ApduExecutionException(ex.getMessage());
	}
    }


    private Node getProtocol(Node args, Environment c) {
	Pair temp = (Pair)args.getValue();
	LispValue chStr;
	if (!temp.isNil()) {
	    chStr = eval(temp.getCar(), c).getValue();
	} else {
	    chStr = new Atom(0.0);
	}

	CardConnection card = null;
	if (connections.containsKey(chStr.toString())) {
	    card = (CardConnection)connections.get(chStr.toString());
	}

	if (card == null) {
	    throw new ApduExecutionException("No connection established on channel " + chStr);
	}

	try {
	    byte[] atr = card.getAtr();
	    // Skip TS, T0 and the interface bytes present per T0, then read the protocol from TD1.
	    int offset = 2;
	    if ((atr[1] & 0x10) > 0) {
		offset++;
	    }
	    if ((atr[1] & 0x20) > 0) {
		offset++;
	    }
	    if ((atr[1] & 0x40) > 0) {
		offset++;
	    }
	    byte proto;
	    // TD1 present means its low nibble is the protocol; for T0 = 0x91 only TA1 is present, so
	    // offset 3 is read, and for T0 = 0x80 offset stays 2; without TD1 protocol 0 is reported.
	    if ((atr[1] & 0x80) > 0) {
		proto = (byte)(atr[offset] & 0x0F);
	    } else {
		proto = 0;
	    }

	    return new Node(new Atom(proto));
	} catch (Exception ex) {
	    throw new ApduExecutionException(ex.getMessage());
	}
    }


    @Override
    public final String describe() {
	// Names are listed lower-case and semicolon-separated, while apply compares upper-case names.
	return "rst;cmd;readers;connect;disconnect;reader;atr;protocol;rem";
    }
}
