package lisp;

/**
 * A procedure backed by a syntax object.
 */
public
abstract
class Procedure {
                                         /** Evaluates the expression through the backing syntax object. */
    public final Node eval(Node expression, Environment env) { return syntax.eval(expression, env); }
    /**
     * Every call delegates to the syntax object, so these throw NullPointerException until
     * setSyntax has run.
     */
    public final ApduInterpreter getInterpreter() { return syntax.getContext(); }
    public final boolean isDefined(Symbol symbol) { return syntax.hasBuiltIn(symbol); }

/** Applies this procedure to a symbol and an argument in an environment. */
    abstract public Node apply(Symbol symbol, Node arg, Environment environment);


    public abstract String describe(); // Printable description.

                                         /** Backing pointer to syntax-value. */
    private Syntax syntax;
                                         /** Set syntax-value, instance variable. */
    final void setSyntax(Syntax synt) { syntax = synt; }
    final Syntax getSyntax() { return syntax; }
}
