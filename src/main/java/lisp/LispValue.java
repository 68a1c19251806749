/*
 * Base type for Lisp values. Subclasses supply printing, equality and a type symbol,
 * while the shared code parses text into a value and tests for falsity.
 */
package lisp;

public abstract class LispValue {
    
    //
    // Static Parse methods
    //
    
    public final static LispValue parse(String expression) throws ParseException {
		// Only the value reached through car() of the parse result is returned.
		return Interpreter
		    .parse(expression)
		    .car()
		    .getValue();
    }

    
    //
    //  Virtual methods
    //

    public abstract String toString();
    public abstract boolean equals(Object o);
    public abstract Symbol getType();

    
    //
    // Other Methods
    //

    /** Returns true iff this object is a <i>lisp false</i> value.
    */
    public boolean isNil() {
        // Falsity is identity with the single Symbol.NIL instance, so every other value, including
        // the number 0, counts as true.
        if (this == Symbol.NIL) {
            return true;
        } else {
            return false;
        }
    }

    /** Returns a copy of this value; values that never change return themselves.
    */
    public LispValue copy() {
        return this;
    }

    final Node toNode() {
        return new Node(this);
    }

    final Node wrap() {
        return toNode();
    }

    final Node asNode() {
        return toNode();
    }
}
