package lisp;

/**
 * A cons cell.
 */
public final class Pair extends LispValue {
	/** (car node) */
	private Node car;
	/** (cdr node) */
	private Node cdr;
	public static final Pair NIL = new Pair(); 
	/** Create a pair from the given elements. */
	public Pair(Node car, Node cdr) {
		this.car = car;
		this.cdr = cdr;

	}
	public Pair(Node car) {this(car,Symbol.NIL.asNode());}
	public Pair(LispValue car, LispValue cdr) {this(new Node(car), new Node(cdr));}
	public Pair(LispValue car) {this(new Node(car), Symbol.NIL.asNode());}
	public Pair() {this(Symbol.NIL.asNode(), Symbol.NIL.asNode());}
	/** Return a distinct duplicate of this pair. */
	public final LispValue copy() {
		// The shared empty list stays itself, so a copied list still ends in nil.
		if (this == NIL)
			return NIL;
		return new Pair(car.copy(), cdr.copy());
		
	}
	/** Return the first element of this pair.  */
	public final Node getCar() {return car;}
	/** Return the second element of this pair.  */
	public final Node getCdr() {return cdr;}
	/** Return (CAR (CDR node)). */
	public final Node cadr() {
		// A nil cdr makes every cadr-style accessor return the shared NIL pair's node rather than
		// fail; a non-pair cdr still throws ClassCastException.
		if (cdr.isNil())
			return Pair.NIL.asNode();
		Pair obj = (Pair) cdr.getValue();
		return obj.car;
	}
	/** Return (CAR (CDR (CDR node))). */
	public final Node caddr() {
		if (cdr.isNil())
			return Pair.NIL.asNode();
		Pair obj = (Pair) cdr.getValue();
		// Each deeper accessor recurses one step down the cdr chain, so caddr on a two-element
		// list reaches the nil check in cadr and yields NIL.
		return obj.cadr();
	}
	/** Return (CAR (CDR (CDR (CDR node)))). */
	public final Node cadddr() {
		if (cdr.isNil())
			return Pair.NIL.asNode();
		Pair obj = (Pair) cdr.getValue();
		return obj.caddr();
	}
	/** Set cdr */
	public final void setCdr(Node val) {
		cdr = val;
	}
	/** Compare. */
	public final boolean equals(Object obj) {
		if (obj instanceof Pair) {
			// Compare car and cdr
			return ((Pair)obj).car.equals(car)&&((Pair)obj).cdr.equals(cdr);
		}
		return false;
	}
	/** Textual representation. */
	public final String toString() {
		Node curr = this.car;
		LispValue current = curr.getValue();
		Node rest = this.cdr;
		String res = "("+current.toString();
		while (!rest.isNil()) {
			
			// An improper tail such as (1 . 2) prints with a dot and ends the loop, since no
			// further pairs follow.
			if (!rest.isPair()) {
				res += " . "+rest.toString();
				break;
			}
			Pair p = (Pair) rest.getValue();
			current = p.car.getValue();
			rest = p.cdr;
			res += " "+current.toString();
		}
		res += ")";
		return res;
	}
	/** Type: CONS */
	public final Symbol getType() { return Symbol.intern("CONS"); }
	/** True if both car and cdr are nil. */
	public final boolean isNil() {
		// A pair counts as nil only when both halves are nil, so the empty pair built by the
		// no-argument constructor is nil.
		if (car.isNil()&&cdr.isNil()) {
			return true;
		}
		return false;
	}
	/** Append copies of two lists, printing debug output. */
	public static final Pair append2(Pair pair1,Pair pair2) {
		System.out.println("append");
		// The result never shares cells with either argument; an empty first list yields a copy of
		// the second alone.
		if (pair1.isNil()) return (Pair) pair2.copy();
		Pair pair1_ = (Pair) pair1.copy();
		System.out.println(pair1_);
		Pair pair2_ = (Pair) pair2.copy();
		System.out.println(pair1_);
		Pair last = lastPair(pair1_);
		// Linking the copy of the second list onto the last cell of the first copy leaves both
		// inputs unchanged.
		last.setCdr(pair2_.asNode());
		System.out.println(last);
		return (pair1_);
	}
	/** Return the last pair of a list. */
	public static final Pair lastPair(Pair p) {
		while (true) {
			// Walks until a nil cdr; an improper tail makes the cast throw, and a cyclic list
			// never ends.
			if (p.cdr.isNil()) break;
			else p = (Pair) p.cdr.getValue();	
		}
		return p;
	}
}
