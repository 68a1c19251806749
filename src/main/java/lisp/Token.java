/*
 * Simple holder for a token's type code, its text and the line it was found on, with a readable
 * form for debugging.
 */
package lisp;

/** Stores a lexical token.
 * Instances of <code>Token</code> are used internally to hold information
 * from lexical analysis.
 */

final class Token 
{
	public int type;
    public String text;
    public int line;

    Token(int type, String text, int line, int begin, int end) {
		this.type = type;
		this.text = new String(text);
		this.line = line;
    }
    

	public final String toString() {
		return "Token #" + this.type + ": "+ this.text + " (line "+this.line+")";
    }
}
