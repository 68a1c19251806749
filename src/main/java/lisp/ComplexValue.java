package lisp;

public final class ComplexValue extends Atom {
	private Atom element;
	
	public ComplexValue(Atom a1,Atom a2) {
		// The first atom supplies the real part through the superclass; the second is kept whole
		// as the other part.
		super(a1.value);
		this.element = a2;
	}
	public final String toString() {
		return "#C("+super.toString()+" "+element+")";
	}
	/** Compare with another atom. */
    public final boolean equals(Object another) {
        if (another instanceof ComplexValue) {
        	// Both parts are compared by value, so #C(1 2) equals another #C(1 2).
        	if ((((ComplexValue)another).value == this.value)&&(((ComplexValue)another).element.equals(this.element))) {
        		return true;
        	}
        	else {
        		return false;
        	}
        }
        else return false;
    }
    public final Symbol getType() {
    	return Symbol.intern("COMPLEX");
    }
}
