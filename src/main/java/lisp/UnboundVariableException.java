package lisp;

/**
 * Exception that will be thrown when the name specified by the expression is unbound. 
 */
final class UnboundVariableException extends ApduExecutionException {
                        /** Constructor which constructs an UnboundVariableException from its specified arguments. */
    UnboundVariableException(Symbol sym, Node nd) {
        // The message names the symbol; the node is kept for handlers that need the offending
        // value.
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
