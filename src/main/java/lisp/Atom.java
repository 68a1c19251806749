/*
 * Numeric Lisp value stored as a double. It evaluates to itself, prints whole numbers without a
 * fraction and reports INTEGER or DOUBLE as its type.
 */
package lisp;

/** An <code>Atom</code> holds a numeric value.
  * @see Node, Symbol
  */

public class Atom extends LispValue {

    double value;


    
    //
    // Constructors and virtual invokers
    //

    public Atom(double value) {
        this.value = value;
    }

    /**
     * 3.0 prints as "3" and 2.5 as "2.5".
     */
    public String toString() {
        if (isInteger()) {
            return Integer.toString((int)value);
        }
        
        return Double.toString(value);
    }

    public final LispValue evaluate() {
        return this;
    }

    //
    // Other Methods
    //

    private boolean isInteger() {
        // A value counts as whole if it survives conversion to int. Values beyond the int range
        // saturate in that conversion, so 1e10 counts as DOUBLE and prints as "1.0E10".
        if (value == (int) value) {
            return true;
        } 
        
        return false;
    }
    
	public boolean equals(Object o) {
        // A complex number never equals a plain one, as ComplexValue.equals answers the other way.
        if ((o instanceof Atom) && !(o instanceof ComplexValue)) {
            // Numbers are compared with ==, so NaN never equals another Atom, not even one holding
            // NaN.
            if (((Atom) o).value == value) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
	}

	public Symbol getType() {
	    if (isInteger()) {
	        return Symbol.intern("INTEGER");    
	    }
	    
	    return Symbol.intern("DOUBLE");
	}
}
