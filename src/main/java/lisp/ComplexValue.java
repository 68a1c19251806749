package lisp;

public final class ComplexValue extends Atom {
	private Atom element;
	
	public ComplexValue(Atom a1,Atom a2) {
		// The first atom supplies the real part through the superclass; the second is kept whole
		// as the other part.
		super(a1.real);
		this.element = a2;
	}
	public final String toString() {
		return "#C("+super.toString()+" "+element+")";
	}
	/** Compare with another atom. */
    public final boolean equals(Object another) {
        if (another instanceof ComplexValue) {
        	// The second part is compared by reference, so two equal but distinct atoms make the
        	// values unequal.
        	if ((((ComplexValue)another).real == this.real)&&(((ComplexValue)another).element == this.element)) {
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
