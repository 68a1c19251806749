package lisp;

/**
 * Exception thrown by a reference to an undefined symbol.
 */
public final class UndefinedSymbolException extends ApduExecutionException {
                        /** Constructor which constructs an UndefinedSymbolException from symbol. 
                            ~
                            @param symbol  the undefined symbol */
    public UndefinedSymbolException(Symbol symbol) {
        // The message names the symbol; this class carries no other state.
        super("Undefined symbol: " + symbol);
    }
}
