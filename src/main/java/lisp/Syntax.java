/*
 * Evaluates parsed Lisp forms against a global environment. The constructor binds the
 * result-history symbols to NIL, registers built-in procedures under each name in their
 * descriptions, then parses a kernel resource and evaluates its forms in order. evaluateValue is
 * the top-level entry: it clears the evaluation stack, calls eval, and shifts the result into *,
 * ** and ***. eval dispatches on the form's shape; apply binds lambda lists through bindArguments
 * into a child environment; macros are expanded by substitute, and collectDefinitions gives the
 * expansion the caller's bindings. Each eval call pushes an Interpreter onto evalStack, which is
 * cleared only in evaluateValue and is attached to the errors eval raises.
 */
package lisp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Provides Lisp syntax/grammar and evaluation of parsed input.
 * This class gets an environment and an expression to evaluate.
 * It returns the result of evaluating the expression and
 * leaves that result's value in the environment.
 **/
final class Syntax {

    /**
     * Global environment; kernel forms and top-level evaluations run here, and lambda and macro
     * environments are children of it or of a closure environment.
     */
    private Environment environment = new Environment();

    /**
     * Maps interned Symbols to Procedures; a procedure whose description names several symbols has
     * one entry per name.
     */
    private Hashtable builtins;

    /**
     * Gets one Interpreter per eval call and is never popped, so it holds every form entered since
     * the last evaluateValue and is passed to ApduExecutionException as context.
     */
    private Stack evalStack;

    private ApduInterpreter context;

    private int depth;

    // Make sure the MACROEXPAND symbol is interned.
    static {
        Symbol.intern("MACROEXPAND");
    }

    /**
     * Creates the evaluator for the given interpreter context,
     * registers the built-in procedures and loads the kernel.
     **/
    Syntax(ApduInterpreter context) {
        this.builtins = new Hashtable(50);
        this.evalStack = new Stack();
        this.context = context;
        this.depth = 0;
        // Binding the history symbols before any evaluation means evaluateValue's lookups of **
        // and * return a node on the first call rather than null.
        this.environment.set(Symbol.STAR, Symbol.NIL.wrap());
        this.environment.set(Symbol.DOUBLE_STAR, Symbol.NIL.wrap());
        this.environment.set(Symbol.TRIPLE_STAR, Symbol.NIL.wrap());
        this.environment.set(Symbol.intern("_properties"), Symbol.NIL.wrap());

        // Built-ins must be registered before loadKernel, since eval resolves operator symbols
        // against builtins at the moment each kernel form runs.
        this.registerBuiltIn(new SpecialFormEvaluator());

        this.registerBuiltIn(new ArithmeticFunctions());

        InputStream kernelFnStream = this.getClass().getResourceAsStream(
            "/com/ugos/JILisp/resources/JILKernel.txt");

        try {
            loadKernel(kernelFnStream);
        } catch (ParseException e) {
            System.out.println("<e> Syntax error in Kernel: " + e.getMessage());
            // A parse error is printed and rethrown as ApduExecutionException, so constructing a
            // Syntax fails instead of yielding an evaluator without its kernel.
            throw new ApduExecutionException(e.getMessage());
        } catch (ApduExecutionException f) {
            System.out.println("<e> Runtime error in Kernel: " + f.getMessage());
            throw f;
        } finally {
            // The kernel stream is closed on every path; a failure to close is ignored.
            try {
                kernelFnStream.close();
            } catch (IOException c) {
            }
        }
    }

    /**
     * Parses the stream and evaluates each top-level expression
     * in the global environment.
     **/
    final void loadKernel(InputStream stream) throws ParseException {

        Node expression;

        // parse returns the whole stream as one list of top-level forms; the loop evaluates each
        // car in order, so each form sees the effects of the ones before it.
        expression = Interpreter.parse(new InputStreamReader(stream));
        while (!expression.isNil()) {
            this.eval(((Pair) expression.getValue()).getCar(), this.environment);

            expression = ((Pair) expression.getValue()).getCdr();
        }
    }

    /**
     * Registers a built-in procedure under every name of its
     * ";"-separated description and binds it to this evaluator.
     **/
    final void registerBuiltIn(Procedure newFpe) {
        // A description "A;B" registers the same procedure under symbols A and B; a name already
        // present is overwritten by the later registration.
        String description = newFpe.describe();
        StringTokenizer st = new StringTokenizer(description, ";");
        String appName;

        while (st.hasMoreElements()) {
            appName = (String) st.nextElement();
            this.builtins.put(Symbol.intern(appName), newFpe);
        }

        newFpe.setSyntax(this);
    }

    final boolean hasBuiltIn(Symbol symbol) {
        return this.builtins.containsKey(symbol);
    }

    final ApduInterpreter getContext() {
        return this.context;
    }

    final Node evaluateValue(LispValue entryValue) {
        // Clearing here bounds evalStack to one top-level evaluation, since eval pushes but never
        // pops.
        this.evalStack.removeAllElements();

        Node result = this.eval(entryValue.wrap(), this.environment);

        // Shift the last results into *, ** and ***
        this.environment.set(Symbol.TRIPLE_STAR, this.environment.lookup(Symbol.DOUBLE_STAR));
        this.environment.set(Symbol.DOUBLE_STAR, this.environment.lookup(Symbol.STAR));
        // For example, after evaluating 1, then 2, then 3, * is 3, ** is 2 and *** is 1.
        this.environment.set(Symbol.STAR, result);

        return result;
    }

    final Node eval(Node obj, Environment env) {
        // The record is pushed before any dispatch, so even self-evaluating forms appear on the
        // stack.
        Interpreter ls = new Interpreter(this, obj, env);

        this.evalStack.push(ls);

        try {
            if (obj.isString()) {
                return obj;
            }

            // isNumber tests for Atom, so any Atom subclass, RatioValue included, returns itself.
            if (obj.isNumber()) {
                return obj;
            }

            if (obj.isSymbol()) {

{
                    if (((Symbol) obj.getValue()).isKeyword()) {
                        return obj;
                    }

                    Node lookedUp;

                    // The environment is checked before builtins, so a binding shadows a built-in
                    // of the same name; a bare built-in name is then called with null arguments.
                    if ((lookedUp = env.lookup((Symbol) obj.getValue())) != null) {
                        return lookedUp;
                    }

                    if (this.builtins.containsKey(obj.getValue())) {
                        Procedure fpe = ((Procedure) (this.builtins.get(obj.getValue())));

                        return Syntax.callBuiltIn((Symbol) obj.getValue(), fpe, null, env);
                    }

                    throw new UndefinedSymbolException((Symbol) obj.getValue());
                }
            }

            if (!obj.isCons()) {
                throw new ApduExecutionException("Bad type: " + obj.toString());
            }

            // Get the first element of the Cons
            Node fn = obj.car();

            LispValue fun = fn.getValue();
            Node args = obj.cdr();

            // A list in operator position, such as ((LAMBDA (X) X) 5), is applied directly as a
            // lambda or macro form without being evaluated first.
            if (fn.isCons()) {
                return this.apply(fn, args, env);
            }

            Node result;

            // An operator of NIL makes the whole form evaluate to NIL whatever its arguments.
            if (fn.isNil()) {
                return Symbol.NIL.wrap();
            }

            // Macros are looked up before builtins, so a macro wins over a built-in of the same
            // name; a non-symbol operator such as a number or string fails this cast and is
            // reported as an unexpected expression.
            if ((result = env.lookupMacro((Symbol) fun)) != null) {
                return this.apply(result, args, env);
            }

            if (this.builtins.containsKey(fun)) {
                Procedure fpe = ((Procedure) (this.builtins.get(fun)));

                return Syntax.callBuiltIn((Symbol) fun, fpe, args, env);
            }

            throw new ApduExecutionException("Undefined Symbol: " + fun.toString());
        } catch (ClassCastException cc) {
            throw new ApduExecutionException(("Unexpected expression found while evaluating " +
                obj), this.evalStack);
        } catch (NullPointerException npe) {
            throw new ApduExecutionException(("At least one parameter is incorrect while avaluating " +
                obj), this.evalStack);
        } catch (IllegalArgumentException iae) {
            throw new ApduExecutionException(("Wrong number of arguments while evaluating " +
                obj), this.evalStack);
        } catch (ApduExecutionException ue) {
            throw ue;
        }
    }

    /**
     * fn is a form (LAMBDA params body...) or (MACRO params body); its car must be a Symbol,
     * otherwise the cast fails here and eval reports it.
     */
    private Node apply(Node fn, Node args, Environment env) {
        Symbol head = (Symbol) fn.car().getValue();
        Environment fenv;

        // Use the closure's environment when the function has one
        if ((fenv = fn.getEnvironment()) == null) {
            fenv = env;
        }

        if (head == Symbol.MACRO_SYMBOL) {
            Environment defenv = fenv.newChild();

            // Macro arguments are bound with a null environment, so they stay unevaluated source
            // forms that substitute splices into the body.
            Hashtable argstbl = this.bindArguments(fn.cdr(), args, null);

            // Node.cddr delegates to Pair.caddr, so fun is the form right after the macro's
            // parameter list.
            Node fun = fn.cddr();
            Node expanded = Syntax.substitute(fun, argstbl);

            // Free symbols of the expansion that have values in the caller's env are copied into
            // defenv, so the expansion, run in a child of the macro's own environment, still sees
            // the caller's variables.
            Syntax.collectDefinitions(expanded, env, defenv);

            // Evaluate the expansion in the new environment
            return this.eval(expanded, defenv);
        }

        // LAMBDA APPLY
        if (head == Symbol.LAMBDA) {
            // Evaluate the form associated to the lambda function!
            Node rv;
            Node fun = fn.cdr();

            Environment defenv = fenv.newChild();

            Hashtable argstbl;
            // Lambda arguments are evaluated in the caller's env during binding, then defined in
            // defenv, a child of the closure environment, so parameters shadow outer names only
            // inside the body.
            Enumeration enum2 = (argstbl = this.bindArguments(fun, args, env)).keys();

            while (enum2.hasMoreElements()) {
                Symbol key = (Symbol) enum2.nextElement();
                Node value = (Node) argstbl.get(key);

                defenv.define(key, value);
            }

            // Get the kernel to eval
            Node jobToEvaluate = ((Pair) fun.cdr().getValue()).getCar();

            rv = this.eval(jobToEvaluate, defenv);

            Node seq = ((Pair) fun.cdr().getValue()).getCdr();

            // The remaining body forms run in order and the last value is returned
            while (!seq.isNil()) {
                rv = this.eval(((Pair) seq.getValue()).getCar(), defenv);
                seq = ((Pair) seq.getValue()).getCdr();
            }

            return rv;
        }

        // Only MACRO and LAMBDA heads are applicable; any other symbol reaches this error.
        throw new ApduExecutionException("Function type undefined: " + head);
    }

    /**
     * The symbol is passed along because one Procedure may be registered under several names.
     */
    private static Node callBuiltIn(Symbol name, Procedure builtIns, Node args, Environment env) {
        return builtIns.apply(name, args, env);
    }

    private static final void collectDefinitions(Node res, Environment env, Environment defenv) {
        // From the environment in w/c the macro was run,
        // export all defined symbols to the new one created
        // for the macro expansion.
        if (res.isSymbol()) {
            Symbol resSym = (Symbol) res.getValue();

            // A symbol defenv already reports as bound is not looked up again, so a symbol
            // occurring several times is copied once.
            if (!defenv.isBound(resSym)) {
                if ((res = env.lookup(resSym)) != null) {
                    defenv.define(resSym, res);
                }
            }

            return;
        } else if (res.isCons()) {
            Node p = res;

            for (;;) {
                Node tmp;

                // NIL elements are skipped; for (F X . Y) the walk visits F and X, then the dotted
                // tail Y through the branch below.
                if (!(tmp = p.car()).isNil()) {
                    Syntax.collectDefinitions(tmp, env, defenv);
                }

                if (p.cdr().isNil()) {
                    break;
                }

                p = p.cdr();

                // A dotted tail is handled like a single expression
                if (!p.isCons()) {
                    Syntax.collectDefinitions(p, env, defenv);
                    break;
                }
            }

            return;
        } else {
            // If res is not a symbol nor a Cons cell
            // that's not a free variable
            return;
        }
    }

    /**
     * Rebuilds the cons tree from fresh Pairs, leaving the stored macro body unchanged; a symbol
     * found in argstbl is replaced by its bound node itself, not a copy. For example, body (+ X 1)
     * with X bound to (G Y) becomes (+ (G Y) 1).
     */
    private static final Node substitute(Node p, Hashtable argstbl) {
        if (p.isSymbol()) {
            if (argstbl.containsKey(p.getValue())) {
                return (Node) argstbl.get(p.getValue());
            }

            return p;
        } else if (p.isCons()) {
            Node left = Symbol.NIL.wrap();
            Node right = Symbol.NIL.wrap();

            if (!p.car().isNil()) {
                left = Syntax.substitute(p.car(), argstbl);
            }

            if (!p.cdr().isNil()) {
                right = Syntax.substitute(p.cdr(), argstbl);
            }

            return new Pair(left, right).wrap();
        } else {
            return p;
        }
    }

    /**
     * Returns a table from parameter symbol to value for lambda list fun.car(); with env null each
     * value is the raw argument or default form, otherwise it is evaluated in env. &KEY pairs are
     * extracted first, then plain, &OPTIONAL and &REST parameters consume the remaining arguments
     * in order, and leftovers are an error.
     */
    private Hashtable bindArguments(Node fun, Node args, Environment env) {
        Hashtable argstbl = new Hashtable(10);

        Node funAll = fun.car();

        // Bind the &KEY arguments first and remove them from the actual arguments
        Node current = funAll;

        while (!current.isNil()) {
            // Node.equals accepts a bare LispValue, so this finds the KEY symbol anywhere in the
            // lambda list before positional binding starts.
            if (current.car().equals(Symbol.KEY)) {
                Node keys = current.cdr();

                // Matched keyword/value pairs are unlinked from rest, which afterwards holds only
                // the positional arguments.
                Node rest = args.copy();

                for (; !keys.isNil(); keys = keys.cdr()) {
                    Node curkey = keys.car();

                    Symbol keyword;
                    String keyName;
                    // Each key spec has its own default, NIL unless the spec gives one.
                    Node keywordAll = Symbol.NIL.wrap();

                    // A spec is a bare symbol X matched by ":X" with default NIL, (X default)
                    // matched by ":X", or ((key var) default) where key's text is matched and var
                    // receives the value.
                    if (curkey.isSymbol()) {
                        // A following lambda-list keyword such as &OPTIONAL ends the key specs.
                        if ((keyword = (Symbol) curkey.getValue()).isLambdaListKeyword()) {
                            break;
                        }

                        keyName = ":" + keyword;
                    } else {
                        Pair key = (Pair) curkey.getValue();

                        if (key.getCar().isSymbol()) {
                            keyword = (Symbol) key.getCar().getValue();
                            keyName = ":" + keyword;
                            keywordAll = key.cadr();
                        } else {
                            keyName = key.getCar().car().getValue().toString();
                            keyword = (Symbol) key.getCar().cadr().getValue();
                            keywordAll = key.cadr();
                        }
                    }

                    Node prev2 = null;

                    Node arg2 = null;

                    for (Node keyscan = rest; !keyscan.isNil(); keyscan = keyscan.cdr()) {
                        // Matching compares printed text; for spec COUNT and args (1 :COUNT 5),
                        // the scan passes 1, matches :COUNT, takes 5 and cuts the pair out of the
                        // list, leaving rest as (1).
                        if (keyscan.car().toString().equals(keyName)) {
                            keyscan = keyscan.cdr();
                            arg2 = keyscan.car();

                            if (prev2 == null) {
                                rest = keyscan.cdr();
                            } else {
                                prev2.cdr().assignFrom(keyscan.cdr());
                            }
                        }

                        prev2 = keyscan;
                    }

                    // An absent key takes the spec's default, which is evaluated in env like a
                    // supplied value.
                    if (arg2 == null) {
                        arg2 = keywordAll;
                    }

                    Node value = (env == null)
                        ? arg2
                        : this.eval(arg2, env);

                    argstbl.put(keyword, value);
                }

                args = rest;
                // Resetting current to NIL ends the scan after the first &KEY section.
                current = Symbol.NIL.wrap();

                continue;
            }

            current = current.cdr();
        }

        while (!funAll.isNil()) {
            Symbol lambdaListKeyword = (Symbol) funAll.car().getValue();

            // &optional
            if (lambdaListKeyword == Symbol.OPTIONAL) {
                // Each spec consumes one argument until a lambda-list keyword; once arguments run
                // out, a bare symbol gets NIL and (X init) gets init, evaluated when env is set.
                for (funAll = funAll.cdr(); !funAll.isNil(); funAll = funAll.cdr()) {
                    Node curkey = funAll.car();

                    Symbol keyword;
                    Node value;

                    if (curkey.isSymbol()) {
                        if ((keyword = (Symbol) curkey.getValue()).isLambdaListKeyword()) {
                            break;
                        }

                        if (args.isNil()) {
                            value = Symbol.NIL.wrap();
                        } else {
                            Node argval;
                            argval = args.car();

                            value = (env == null)
                                ? argval
                                : this.eval(argval, env);

                            args = args.cdr();
                        }
                    } else {
                        Pair argspec2;
                        argspec2 = ((Pair) curkey.getValue());
                        keyword = (Symbol) argspec2.getCar().getValue();

                        if (args.isNil()) {
                            Node initform = argspec2.cadr();

                            value = (env == null)
                                ? initform
                                : this.eval(initform, env);
                        } else {
                            Node arg;

                            arg = args.car();

                            value = (env == null) ? arg
                                : this.eval(arg, env);

                            args = args.cdr();
                        }
                    }

                    argstbl.put(keyword, value);
                }

                // funAll now points at the keyword that stopped the specs, or at NIL, so the outer
                // loop dispatches on it next.
                continue;
            }

            // &key parameters were already bound above
            if (lambdaListKeyword == Symbol.KEY) {
                Node curkey;

                // Only skips the already-bound specs, stopping at the next bare lambda-list
                // keyword or the end; list-form specs never stop the scan.
                do {
                    if ((funAll = funAll.cdr()).isNil()) {
                        break;
                    }

                    curkey = funAll.car();
                } while (!curkey.isSymbol() || !((Symbol) curkey.getValue()).isLambdaListKeyword());

                continue;
            }

            // &rest
            if (lambdaListKeyword == Symbol.REST) {
                Node arglist = funAll.cdr();

                Symbol keyword = (Symbol) arglist.car().getValue();

                Node value;

                // All remaining arguments are collected here, evaluated when env is set, so args
                // is empty afterwards.
                if (!args.isNil()) {
                    Pair cur = new Pair(Symbol.NIL);

                    for (; !args.isNil(); args = args.cdr()) {
                        Node arg;

                        arg = args.car();

                        Node value2;
                        value2 = (env == null) ? arg : this.eval(arg, env);

                        cur = Pair.append2(cur, new Pair(value2));
                    }

                    value = cur.wrap();
                } else {
                    value = Symbol.NIL.wrap();
                }

                argstbl.put(keyword, value);

                // &REST must end the lambda list; any element after its variable is an error.
                funAll = arglist.cdr();

                if (!funAll.isNil()) {
                    throw new ApduExecutionException(("Unexpected formal argument " +
                        funAll.car() + " found after &REST keyword in: " + fun));
                }

                continue;
            }

            // Plain parameters
            if (!lambdaListKeyword.isPlain()) {
                throw new ClassCastException();
            }

            Symbol keyword;

            // Binds required parameters left to right up to the next lambda-list keyword; with
            // params (X Y) and args (1), X gets 1 and Y throws IllegalArgumentException, reported
            // as a wrong argument count.
            for (; !funAll.isNil() && !(keyword = (Symbol) funAll.car().getValue()).isLambdaListKeyword();
                    funAll = funAll.cdr()) {
                if (args.isNil()) {
                    throw new IllegalArgumentException();
                }

                Node arg;
                arg = args.car();
                args = args.cdr();

                Node value = (env == null) ? arg
                    : this.eval(arg, env);

                argstbl.put(keyword, value);
            }
        }

        // Arguments not consumed by any parameter, such as (1 2 3) for params (X Y), are rejected.
        if (!args.isNil()) {
            throw new ApduExecutionException(("Unexpected arguments " +
                args + " found while appling: " + fun));
        }

        return argstbl;
    }
}
