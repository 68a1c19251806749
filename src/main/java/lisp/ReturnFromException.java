package lisp;

/**
 * Thrown by RETURN-FROM to leave the block it names, carrying the block name and the value; a
 * BLOCK of that name, or a TAGBODY for NIL, catches it. Uncaught, it reports the name as unbound.
 */
final class ReturnFromException extends ApduExecutionException {
                        /** Constructor which constructs a ReturnFromException from its specified arguments. */
    ReturnFromException(Symbol sym, Node nd) {
        // The message names the block; the node is the value the block returns.
        super("Undefined lexical name: " + sym);
        value = nd;
        symbol = sym;
    }
                        /** Yield the value of this exception. */
    final Node getValue() { return value; }

    final Symbol getSymbol() { return symbol; }
    private Node value;
    private Symbol symbol;
}
