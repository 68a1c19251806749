/*
 * Runs the card procedures that CommandProcessor adds to an ApduInterpreter against a virtual
 * card, through the same parse-and-eval path a script takes. The tests expect two readers, one of
 * them holding a card whose ATR is the constant below. Connections are kept per channel, channel 0
 * when none is given, and several tests open channels 0 and 1 side by side.
 */
package renrora;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import dordanix.Command;
import hex.HexUtil;
import lisp.LispValue;
import lisp.ApduExecutionException;
import lisp.ApduInterpreter;
import lisp.ParseException;

/**
 * The card functions on the virtual card in "Virtual PCD 00 00" (stubs/virtual-card).
 */
class CommandProcessorTest {
    /**
     * The virtual card's answer to reset, as the upper-case hex text CONNECT, RST and ATR return.
     */
    private static final String ATR = "3B951381018073FF01000B";

    private final ApduInterpreter interpreter = new ApduInterpreter();

    /**
     * Registering the processor makes READERS, CONNECT, CMD and the rest callable next to the
     * built-in Lisp functions in one eval.
     */
    CommandProcessorTest() {
        interpreter.addProcedure(new CommandProcessor());
    }

    private String eval(String text) throws ParseException {
        return interpreter.eval(LispValue.parse(text)).toString();
    }

    private String error(String text) {
        return assertThrows(ApduExecutionException.class, () -> eval(text)).getMessage();
    }

    /**
     * Closes channels 0 and 1 after each test so none inherits another's connection; DISCONNECT
     * returns normally on a channel that was never connected, so this also runs after tests that
     * never connect.
     */
    @AfterEach
    void disconnect() throws Exception {
        eval("(DISCONNECT 0)");
        eval("(DISCONNECT 1)");
    }

    @Test
    void readersListsAllOrOnlyThoseHoldingACard() throws Exception {
        // The reader without a card is listed first; 'TRUE keeps only readers holding a card, and
        // any other argument lists them all.
        assertEquals("(VIRTUAL PCD 00 01 VIRTUAL PCD 00 00)", eval("(READERS)"));
        assertEquals("(VIRTUAL PCD 00 00)", eval("(READERS 'TRUE)"));
        assertEquals(eval("(READERS)"), eval("(READERS 'OTHER)"));
    }

    @Test
    void connectAndResetAnswerTheAtrOnAChannel() throws Exception {
        // Bare CONNECT uses channel 0 and the card reader; channel 1 then connects to the same
        // reader on its own, and CMD's last argument picks the channel, as with the 1 on the
        // select here.
        assertEquals(ATR, eval("(CONNECT)"));
        assertEquals("VIRTUAL PCD 00 00", eval("(READER)"));
        assertEquals(ATR, eval("(CONNECT 1 (CAR (READERS 'TRUE)))"));
        assertEquals("VIRTUAL PCD 00 00", eval("(READER 1)"));
        assertEquals(ATR, eval("(RST 1)"));
        assertEquals("(NIL 9000)", eval("(CMD 'h00A4000C023F00 NIL 'h9000 1)"));
        assertEquals(ATR, eval("(RST)"));
        assertEquals(ATR, eval("(ATR)"));
        assertTrue(error("(CONNECT 2 'NO-SUCH-READER)").contains("Reader not found"));
    }

    @Test
    void cmdChecksTheSwMaskAndTheExpectedResponse() throws Exception {
        eval("(CONNECT)");
        // CMD takes the command, the expected response and the expected status as 'h hex, and x
        // digits match any digit: 'h90xx accepts any status starting 90, and sixteen x's accept
        // any 8-byte answer.
        assertEquals("(NIL 9000)", eval("(CMD 'h00A4000C023F00 NIL 'h9000)"));
        String challenge = eval("(CMD 'h0084000008 'hxxxxxxxxxxxxxxxx 'h90xx 0)");
        assertTrue(challenge.matches("\\([0-9A-F]{16} 9000\\)"), challenge);
        // NIL as the status skips the check and returns the status the card sent; with 9000
        // expected, the mismatch message shows both, the received one in lower case.
        assertEquals("(NIL 6A81)", eval("(CMD 'h00CA008100 NIL NIL)"));
        assertTrue(error("(CMD 'h00CA008100 NIL 'h9000)").contains("Unexpected SW1SW2\nExpected: 9000\nReceived: 6a81"));
        // A response pattern of the wrong length is reported as unexpected, and one whose fixed
        // first byte does not match gives a message containing |.
        assertTrue(error("(CMD 'h0084000008 'hxxxx 'h9000)").contains("Unexpected Response"));
        assertTrue(error("(CMD 'h0084000008 'h00xxxxxxxxxxxxxx 'h9000)").contains("|"));
        // The expected status must be two bytes; one byte is refused.
        assertEquals("Invalid SW1SW2 length", error("(CMD 'h00A4000C023F00 NIL 'h90)"));
        // A command carrying 128 data bytes still reaches the card, and its answer 6986 comes back
        // because the status check is off.
        assertEquals("(NIL 6986)", eval("(CMD 'h00D6000080" + "A0".repeat(128) + " NIL NIL)"));
        // Command must give back exactly the bytes it was built from, for both sample commands.
        for (String apdu : new String[] {"00840000FF", "00A4000C023F00FF"}) {
            assertArrayEquals(HexUtil.fromHex(apdu), new Command(HexUtil.fromHex(apdu)).toBytes());
        }
    }

    @Test
    void atrProtocolReaderAndDisconnectWorkPerChannel() throws Exception {
        eval("(CONNECT)");
        // PROTOCOL reports the connection's protocol as a number, channel 0 when none is given.
        assertEquals("1", eval("(PROTOCOL)"));
        assertEquals("1", eval("(PROTOCOL 0)"));
        assertEquals(ATR, eval("(ATR 0)"));
        // Disconnecting twice both return (NIL); afterwards PROTOCOL, READER and CMD on channel 0
        // throw the same no-connection message, and ATR's is checked only by its start.
        assertEquals("(NIL)", eval("(DISCONNECT)"));
        assertEquals("(NIL)", eval("(DISCONNECT)"));
        assertEquals("No connection established on channel 0", error("(PROTOCOL)"));
        assertEquals("No connection established on channel 0", error("(READER)"));
        assertEquals("No connection established on channel 0", error("(CMD 'h0084000008 NIL NIL)"));
        assertTrue(error("(ATR)").startsWith("No connection established on channel"));
    }

    @Test
    void remPrintsItsArgument() throws Exception {
        // REM evaluates its argument, prints the value on its own line and returns it, so (+ 1 2)
        // prints 3 and an unbound symbol throws as any evaluation does.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        interpreter.setOutput(new PrintStream(bytes, true));
        assertEquals("Select the master file", eval("(REM \"Select the master file\")"));
        assertEquals("3", eval("(REM (+ 1 2))"));
        assertEquals("Select the master file\n3\n", bytes.toString());
        assertEquals("Undefined symbol: X", error("(REM X)"));
    }
}
