/*
 * Holds the state of one Lisp session: a Hashtable of named variables that records the user and
 * current input and output streams, and a Syntax object that does the evaluation and receives
 * added procedures. The constructor creates the table first, then the evaluator, then stores the
 * user streams so the current-stream setters can fall back to them. eval and the variable
 * accessors are synchronized on the instance, so evaluation and stream changes from different
 * threads do not run at the same time.
 */
package lisp;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Hashtable;

/**
 * A <code>ApduInterpreter</code> accepts Lisp expressions, evaluates them,
 * and returns the result as a <code>Node</code>.  It also keeps track of
 * the current input and output streams and accepts additional procedures.
 */

public final class ApduInterpreter {

	private Hashtable variables;
    private Syntax evaluator;

    /**
	 * Creates an <code>ApduInterpreter</code> that uses <code>System.out</code>
	 * and <code>System.in</code> as its user streams.
	 */
    public ApduInterpreter() {
    	// Must exist before anything below stores a stream; 20 is only the initial capacity.
    	this.variables = new Hashtable(20);
        this.evaluator = new Syntax(this);

    	// Add all of the miscellaneous input and output variables.
    	setOutput(System.out);
		
    	InputStream userin = System.in;
    	// Stored before setCurrentInput so that a null input there can fall back to it.
    	setVariable("___userin___", userin);
    	setCurrentInput(userin, "user");
    }

    //
    // Handles changing of current I/O streams
    //

	/**
	 * Sets the default output stream of this <code>ApduInterpreter</code>
	 */
    public final void setOutput(PrintStream out) {
		// The stream is kept as the user stream and also made current. Hashtable rejects null
		// values, so out must not be null.
		setVariable("___userout___", out);
		setCurrentOutput(out, "user");
    }

    public final PrintStream getOutput() {
    	return (PrintStream) getVariable("___currentout___");
    }
    
    private void setCurrentOutput(PrintStream out, String name) {
		if (out == null) {
			// A null stream is replaced by the stored user stream and the name is forced to
			// "user", so the name variable always describes the stream that is actually current.
			setCurrentOutput((PrintStream) getVariable("___userout___"), "user");
			name = "user";
		} else {
			setVariable("___currentout___", out);
		}
		
		setVariable("___CurrentOutStreamName___", name);
    }

    private void setCurrentInput(InputStream in, String name) {
		if (in == null) {
			setCurrentInput((InputStream) getVariable("___userin___"), "user");
			name = "user";
		} else {
			setVariable("___currentin___", in);
		}
		
		setVariable("___CurrentInStreamName___", name);
    }

    //
    // Methods for managing ApduInterpreter variables
    //

    /**
     * Stores a named variable of this <code>ApduInterpreter</code>.
     */
    private synchronized void setVariable(String name, Object value) {
    	variables.put(name, value);
    }
		
    /**
     * Retrieves the value of a named variable of this
     * <code>ApduInterpreter</code>.
     */
    private synchronized Object getVariable(String name) {
		return variables.get(name);
    }


    //
    // Interpreter-thread entry points
    //

    /**
     * Evaluate the given lisp expression and return the result.
     */
    public final synchronized Node eval(LispValue exp) {
		// Evaluation is delegated to the Syntax object; because this method is synchronized, only
		// one expression is evaluated at a time per interpreter.
		return evaluator.evaluateValue(exp);
	}

    public final void addProcedure(Procedure p) {
        evaluator.registerBuiltIn(p);
    }

}
