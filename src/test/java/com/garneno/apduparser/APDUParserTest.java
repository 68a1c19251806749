/*
 * Runs APDU scripts through APDUParser.execute and checks the text written to an in-memory stream,
 * and calls Parser.parse directly to check the Lisp calls it builds. JUnit creates a new test
 * instance for each test method, so every test gets its own output buffer and parser. The expected
 * outputs show the pattern of a run: each statement is echoed as its Lisp call, then its output,
 * then a blank line. A failure stops the run and makes execute return false.
 */
package com.garneno.apduparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/**
 * Scripts run through APDUParser.execute on the virtual card (stubs/virtual-card).
 */
class APDUParserTest {
    /**
     * The PrintStream autoflushes, so bytes.toString() holds everything written so far.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final PrintStream out = new PrintStream(bytes, true);
    private final APDUParser parser = new APDUParser();

    /**
     * Returns execute's result: true when the whole script ran, and false when it stopped early,
     * as the tests below assert.
     */
    private boolean run(String script) {
        return parser.execute(new StringReader(script), out);
    }

    @Test
    void eachStatementIsEchoedThenItsResult() {
        assertTrue(run("REM \"Select the master file\"\n\nCONNECT\nCMD 00 A4 00 0C 02 3F 00 NIL 9000\nDISCONNECT\n"));
        assertEquals("(REM \"Select the master file\")\nSelect the master file\nSelect the master file\n\n"
                + "(CONNECT)\n3B951381018073FF01000B\n\n"
                + "(CMD 'h00A4000C023F00 NIL 'h9000)\n(NIL 9000)\n\n"
                + "(DISCONNECT)\n(NIL)\n\n", bytes.toString());
    }

    @Test
    void continuedLinesAndHexRunsJoin() {
        // The trailing "\" joins the first two lines. The five two-digit words become
        // 'h0084000008. The wildcard word and 90xx each stand alone, and the one-digit 0 stays a
        // plain word.
        assertTrue(run("RST\nCMD 00 84 00 00 \\\n   08 xxxxxxxxxxxxxxxx 90xx 0\nSETQ N 10\nDISCONNECT 0"));
        String output = bytes.toString();
        assertTrue(output.contains("(CMD 'h0084000008 'hxxxxxxxxxxxxxxxx 'h90xx 0)\n("), output);
        assertTrue(output.contains("(SETQ N 10)\n10\n"), output);
    }

    @Test
    void statementsBecomeLispCalls() {
        Vector tokens = new Vector();
        // Lower-case cmd still gets hex arguments. "3f 00" joins into 'h3f00, and 3F00XX is
        // even-length with wildcards. The return value is the script text, with each line ended by
        // "\n".
        assertEquals("cmd 3f 00 3F00XX\n", new Parser(false).parse(new StringReader("cmd 3f 00 3F00XX\n"), out, tokens));
        // Tokens from both parse calls collect in the same Vector. The " \" line continues with
        // nothing. In "CMD 0 A 0AB" no word is a hex argument, because 0 and A are one digit and
        // 0AB has odd length.
        new Parser(false).parse(new StringReader("REM \"two  words\" x\nCONNECT 1 (CAR (READERS 'TRUE))\n \\\nCMD 0 A 0AB"), out, tokens);
        assertEquals("[(cmd 'h3f00 'h3F00XX), (REM \"two  words\" x), (CONNECT 1 (CAR (READERS 'TRUE))), (CMD 0 A 0AB)]",
                tokens.toString());
    }

    @Test
    void anUnexpectedSwStopsTheRun() {
        // The CMD expects 9000 and receives another status, so the run ends there and the REM
        // after it never prints.
        assertFalse(run("CONNECT\nCMD 00 CA 00 81 00 NIL 9000\nREM \"not reached\"\nDISCONNECT"));
        String output = bytes.toString();
        assertTrue(output.endsWith("Command Execution Error: Unexpected SW1SW2\nExpected: 9000\nReceived: 6a81\n"), output);
        assertFalse(output.contains("not reached\n"), output);
        // Running the same parser again after a failed run still works.
        assertTrue(run("DISCONNECT"));
        assertTrue(bytes.toString().endsWith("(DISCONNECT)\n(NIL)\n\n"));
    }

    @Test
    void aReaderErrorStopsTheRun() {
        // The unclosed parenthesis is echoed unchanged and then reported with its line number.
        assertFalse(run("SETQ A (+ 1"));
        assertTrue(bytes.toString().endsWith("(SETQ A (+ 1)\nSyntax error at line 1: missing )\n"), bytes.toString());
    }

    @Test
    void aScriptThatCannotBeReadIsCanceled() {
        // Every read throws, so the first readLine fails.
        Reader broken = new Reader() {
            @Override
            public int read(char[] buffer, int offset, int length) throws IOException {
                throw new IOException("disk gone");
            }

            @Override
            public void close() {
            }
        };
        assertFalse(parser.execute(broken, out));
        // execute prints Parser's message and then "Execution Canceled", while parse on its own
        // returns null.
        assertEquals("Cannot read the script: disk gone\nExecution Canceled\n", bytes.toString());
        assertNull(new Parser(false).parse(broken, out, new Vector()));
    }
}
