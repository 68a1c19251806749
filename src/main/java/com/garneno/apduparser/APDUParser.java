/*
 * Runs a text script of card commands. execute has Parser split the script into tokens. Each token
 * is then echoed, parsed into a LispValue and evaluated by an ApduInterpreter that has a
 * CommandProcessor registered, and each result is printed. Any parse or execution error is printed
 * and stops the run.
 */
package com.garneno.apduparser;

import lisp.LispValue;
import lisp.ApduExecutionException;
import lisp.ApduInterpreter;
import lisp.ParseException;

import renrora.CommandProcessor;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Vector;

public class APDUParser {

    private ApduInterpreter interpreter = new ApduInterpreter();

    public APDUParser() {
        // The processor is registered once here, so every execute call on this instance shares the
        // same interpreter and its procedures.
        interpreter.addProcedure(new CommandProcessor());
    }

    public final boolean execute(Reader reader, PrintStream outStream) {

        Vector tokens = new Vector();
        Parser parser = new Parser(false);

        String result = parser.parse(reader, outStream, tokens);
        // A null result from Parser is treated as a cancelled script, and nothing is executed.
        if (result == null) {
            outStream.println("Execution Canceled");
            return false;
        }

        // Points the interpreter's output at the caller's stream before any command is evaluated.
        interpreter.setOutput(outStream);
        try {
            for (int i = 0; i < tokens.size(); i++) {
                outStream.println((String) tokens.elementAt(i));
                LispValue cmd = LispValue.parse((String) tokens.elementAt(i));

                Object retVal = interpreter.eval(cmd);
                outStream.println(retVal.toString());
                outStream.println();
            }
        } catch (ParseException pex) {
            outStream.println(pex.getMessage());
            return false;
        } catch (ApduExecutionException ex) {
            outStream.println(ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Feeds a small inline script to execute, with standard output as the target.
     */
    public static void main(String[] args) {
        String toInterpret = "RST \n CMD 00 CA 00 81 00 <idcard>\n \n echo jane doe \\ \n janet \n SET 01 02 0304 <JANE>";
        BufferedReader reader = new BufferedReader(new StringReader(toInterpret));
        System.out.println("BYACC/J Calculator Demo");
        System.out.println("Note: Since this example uses the StringTokenizer");
        System.out.println("for simplicity, you will need to separate the items");
        System.out.println("with spaces, i.e.: '( 3 + 5 ) * 2'");

        APDUParser cl;
        cl = new APDUParser();
        cl.execute(reader, System.out);
    }
}
