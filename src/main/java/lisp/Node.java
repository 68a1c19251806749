package lisp;

/**
 * Wrapper class for LispValue values. Is used in linked lists representing the program being run.
 **/
public final class Node {
    /**
     * Never null: setValue maps null to Symbol.NIL, and assignFrom only copies another node's
     * value.
     */
    private LispValue value;

    private Environment environment;

    public Node(LispValue value) {
        setValue(value);
    }

    public final LispValue getValue() {
        return this.value;
    }

    /**
     * Return a string representation of the node suitable for pretty-printing.
     **/
    public final String toString() {
        return this.value.toString();
    }

    /**
     * The copy gets a copied value but no environment, so a copied closure falls back to the
     * caller's environment when applied.
     */
    public final Node copy() {
        return new Node(this.value.copy());
    }

    /**
     * Accepts a bare LispValue as well as a Node, so a list element can be compared directly
     * with a value.
     */
    public final boolean equals(Object other) {
        if (other instanceof Node) {
            Node otherNode = (Node) other;
            return this.value.equals(otherNode.value);
        } else if (other instanceof LispValue) {
            LispValue otherValue = (LispValue) other;
            return this.value.equals(otherValue);
        } else {
            return false;
        }
    }

    public final LispValue value() {
        return getValue();
    }

    public final boolean isCons() {
        return this.value instanceof Pair;
    }

    public final boolean isPair() {
        return isCons();
    }

    public final boolean isAtom() {
        return !isCons();
    }

    public final boolean isSymbol() {
        return this.value instanceof Symbol;
    }

    public final boolean isString() {
        return this.value instanceof StringValue;
    }

    public final boolean isNumber() {
        return this.value instanceof Atom;
    }

    // Check if this is the empty list.
    public final boolean isNil() {
        // Identity test: both Symbol.NIL and Pair.NIL count as the empty list.
        return ((this.value == Symbol.NIL) || (this.value == Pair.NIL));
    }

    public final boolean isEmpty() {
        return isNil();
    }

    // Set the value of this node; null becomes NIL.
    final void setValue(LispValue newValue) {
        if (newValue == null) {
            this.value = Symbol.NIL;
            return;
        }
        this.value = newValue;
    }

    /**
     * Shares the other node's value instead of copying it; bindArguments uses this to splice an
     * argument list in place.
     */
    final void assignFrom(Node other) {
        this.value = other.value;
    }

    /**
     * These accessors cast the value to Pair and throw ClassCastException on any other value; eval
     * reports that as an unexpected expression.
     */
    final Node car() {
        return ((Pair) this.value).getCar();
    }

    final Node cadr() {
        return ((Pair) this.value).cadr();
    }

    /**
     * Returns the pair's caddr; apply uses it to reach the form after a macro's lambda list.
     */
    final Node cddr() {
        return ((Pair) this.value).caddr();
    }

    final Node cdr() {
        return ((Pair) this.value).getCdr();
    }

    final Node first() {
        return car();
    }

    final Node rest() {
        return cdr();
    }

    final Node second() {
        return cadr();
    }

    final Node third() {
        return cddr();
    }

    // Get Nth object in a list structure.
    final Node nth(int nw) {
{
            Node current = (this);
// Takes nw cdr steps and stops early at a non-pair tail. A zero or negative nw yields the first
// element, and an index past the end yields NIL: nth(5) of (A B) is NIL.
while(((nw > 0) && (current.value instanceof Pair))){nw--;current = current.cdr();}
            if ((current.value instanceof Pair)) {
                return current.car();
            }
            return Symbol.NIL.wrap();
        }
    }

    final void setEnvironment(Environment env) {
        this.environment = env;
    }

    final Environment getEnvironment() {
        return this.environment;
    }
}
