/*
 * Holds the environment an interpreter works in and parses S-expression text into a Node, the
 * String form wrapping its text in a StringReader to share the Reader path.
 */
package lisp;

import java.io.Reader;
import java.io.StringReader;

/**
 * A base class of interpreters.
 */
class Interpreter {
	/** Environment */
	Environment environment;

	Interpreter() {}

	/** Parse SExp */
	static final Node parse(String expression) throws ParseException {
		StringReader reader = new StringReader(expression);
		return parse(reader);
	}
	
    static final Node parse(Reader reader) throws ParseException {
        // Each call builds a new SExpParser with a false flag and returns its parse result.
        return new SExpParser(false, reader).parse();
    }
	/** Base constructor. */
	Interpreter(Syntax syntaxObject, Node node, Environment env) {
		this.environment = env;
	}
}
