/*
 * Implements the interpreter's built-in forms: apply() matches the function symbol against
 * interned constants and runs that form's code, often through one of the private helpers.
 * Arguments arrive unevaluated, so each branch decides which of them to pass to eval and in which
 * Environment. Interned symbols are compared with ==, which works because Symbol.intern returns
 * one shared instance per upper-cased name. Non-local exits travel as ReturnFromException:
 * RETURN-FROM throws it, BLOCK catches it when the name matches, and TAGBODY catches it when the
 * name is NIL. describe() gives the interpreter the list of names handled here.
 */
package lisp;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An evaluator object for LISP special functions.
 * Its <code>apply()</code> method dispatches to each special function's implementation.
 */
final class SpecialFormEvaluator extends Procedure
{
	/**
	 * Symbol.intern upper-cases its argument, so names written in lower case, such as "type-of"
	 * and "function", still resolve to the same instances the reader produces for TYPE-OF and
	 * FUNCTION.
	 */
	private static final Symbol SET_SYM = Symbol.intern("SET");
	private static final Symbol SETF_SYM = Symbol.intern("SETF");
	private static final Symbol SETQ_SYM = Symbol.intern("SETQ");
	private static final Symbol QUOTE_SYM = Symbol.intern("QUOTE");
	private static final Symbol COND_SYM = Symbol.intern("COND");
	private static final Symbol PRINC_SYM = Symbol.intern("PRINC");
	private static final Symbol LET_SYM = Symbol.intern("LET");
	private static final Symbol CAR_SYM = Symbol.intern("CAR");
	private static final Symbol CDR_SYM = Symbol.intern("CDR");
	private static final Symbol CONS_SYM = Symbol.intern("CONS");
	private static final Symbol EQ_SYM = Symbol.intern("EQ");
	private static final Symbol NTH_SYM = Symbol.intern("NTH");
	private static final Symbol EQUAL_SYM = Symbol.intern("EQUAL");
	private static final Symbol OR_SYM = Symbol.intern("OR");
	private static final Symbol NOT_SYM = Symbol.intern("NOT");
	private static final Symbol DEFUN_SYM = Symbol.intern("DEFUN");
	private static final Symbol DEFMACRO_SYM = Symbol.intern("DEFMACRO");
	private static final Symbol APPEND_SYM = Symbol.intern("APPEND");
	private static final Symbol BLOCK_SYM = Symbol.intern("BLOCK");
	private static final Symbol RETURN_FROM_SYM = Symbol.intern("RETURN-FROM");
	private static final Symbol MAKE_ARRAY_SYM = Symbol.intern("MAKE-ARRAY");
	private static final Symbol EVAL_SYM = Symbol.intern("EVAL");
	private static final Symbol TYPE_OF_SYM = Symbol.intern("type-of");
	private static final Symbol FUNCTION_SYM = Symbol.intern("function");
	private static final Symbol LET_STAR_SYM = Symbol.intern("LET*");
	private static final Symbol NIL_SYM = Symbol.NIL;
	private static final Symbol T_SYM = Symbol.TRUE;
	private static final Symbol TAGBODY_SYM = Symbol.intern("TAGBODY");
	private static final Symbol LISTP_SYM = Symbol.intern("LISTP");
	private static final Symbol BOUNDP_SYM = Symbol.intern("BOUNDP");
	private static final Symbol STRINGP_SYM = Symbol.intern("STRINGP");
	private static final Symbol APPLY_SYM = Symbol.intern("APPLY");
	private static final Symbol ERROR_SYM = Symbol.intern("ERROR");
	private static final Symbol AREF_SYM = Symbol.intern("AREF");
	private static final Symbol NCONC_SYM = Symbol.intern("NCONC");
	private static final Symbol LOAD_SYM = Symbol.intern("LOAD");
	private static final Symbol AND_SYM = Symbol.intern("AND");
	private static final Symbol ATOM_SYM = Symbol.intern("ATOM");
	private static final Symbol NUMBERP_SYM = Symbol.intern("NUMBERP");

	/**
	 * Puts these names into the shared symbol table when the class loads and discards the results;
	 * interning an existing name such as AND returns the instance already stored.
	 */
	static
	{
		Symbol.intern("RPLACAR");
		Symbol.intern("RPLACDR");
		Symbol.intern("DELETE");
		Symbol.intern("AND");
	}

	SpecialFormEvaluator()
	{
		super();

		try
		{
			// Defines GO as a macro while the evaluator is constructed; ApduExecutionException
			// needs no throws clause here, so a ParseException is turned into that unchecked
			// exception.
			Interpreter.parse("( defmacro GO (X) '(go X))");
		}
		catch (ParseException e)
		{
			throw new ApduExecutionException(e.toString());
		}
	}

	/**
	 * The library function application
	 * @param functionSymbol the function name
	 * @param args a list with unevaluated arguments
	 * @param old the current environment
	 */
	@Override
	public final Node apply(Symbol functionSymbol, Node args, Environment old)
	{
		if (functionSymbol == QUOTE_SYM)
		{
			// QUOTE returns its first argument as written, without evaluating it.
			return ((Pair)args.value()).getCar();
		}
		else if (functionSymbol == SET_SYM)
		{
			// SET takes arguments in place/value pairs and evaluates both, so the place must
			// evaluate to a symbol: (SET 'X 5) evaluates 'X to X and binds X to a copy of 5. The
			// result is the last value, or null when there are no arguments.
			Node eval1 = null;

			while (!args.isEmpty())
			{
				Pair ev1 = (Pair)args.value();
				Node place = ev1.getCar();
				place = this.eval(place, old);
				eval1 = this.eval(((Pair)ev1.getCdr().value()).getCar(), old);
				old.set((Symbol)place.value(), eval1.copy());
				args = ((Pair)ev1.getCdr().value()).getCdr();
			}

			return eval1;
		}
		else if (functionSymbol == SETF_SYM)
		{
			return evalSetf(args, old);
		}
		else if (functionSymbol == SETQ_SYM)
		{
			// Unlike SET, SETQ does not evaluate the place; it must be written as a symbol, and
			// the value is stored as a copy.
			Symbol store;
			Node eval2 = null;

			while (!args.isEmpty())
			{
				Pair ev1 = (Pair)args.value();
				store = (Symbol)ev1.getCar().value();
				eval2 = this.eval(((Pair)ev1.getCdr().value()).getCar(), old);
				old.set(store, eval2.copy());
				args = ((Pair)ev1.getCdr().value()).getCdr();
			}

			return eval2;
		}
		else if (functionSymbol == EVAL_SYM)
		{
			// EVAL evaluates twice: first its argument, giving a form, then that form. For (EVAL
			// '(CAR '(1 2))) the first step yields (CAR '(1 2)) and the second yields 1.
			Node eval1 = this.eval(((Pair)args.value()).getCar(), old);
			return this.eval(eval1, old);
		}
		else if (functionSymbol == LET_STAR_SYM)
		{
			return evalLetBindings(args, old, true);
		}
		else if (functionSymbol == LET_SYM)
		{
			return evalLetBindings(args, old, false);
		}
		else if (functionSymbol == PRINC_SYM)
		{
			return evalPrint(args, old);
		}
		else if (functionSymbol == COND_SYM)
		{
			// eval0 starts as NIL so the loop runs at least once; it stops at the first clause
			// whose test is non-empty, and eval2 keeps that clause. The clause body runs in order
			// and yields its last value; a clause with only a test, like (T), returns the initial
			// NIL rather than the test value.
			Node eval0 = new Node(NIL_SYM);
			Node eval2 = null;
			Node eval1 = new Node(NIL_SYM);
			Node eval3;

			while (!args.isEmpty() && eval0.isEmpty())
			{
				Pair a1 = (Pair)args.value();
				eval2 = a1.getCar();
				eval0 = this.eval(((Pair)eval2.value()).getCar(), old);
				args = a1.getCdr();
			}

			if (!eval0.isEmpty())
			{
				eval3 = ((Pair)eval2.value()).getCdr();

				while (!eval3.isEmpty())
				{
					eval1 = this.eval(((Pair)eval3.value()).getCar(), old);
					eval3 = ((Pair)eval3.value()).getCdr();
				}

				return eval1;
			}
			else
				return new Node(NIL_SYM);
		}
		else if (functionSymbol == EQUAL_SYM)
		{
			// Both arguments are evaluated, then compared with Node.equals.
			Node eval2, eval3;
			Node evalRet2;
			Node eval1 = args.first();
			Node eval0 = args.second();

			eval2 = this.eval(eval1, old);
			eval3 = this.eval(eval0, old);

			evalRet2 = new Node(eval2.equals(eval3) ? T_SYM : NIL_SYM);

			return evalRet2;
		}
		else if (functionSymbol == PRINC_SYM)
		{
			return evalPrint(args, old);
		}
		else if (functionSymbol == EQ_SYM)
		{
			// EQ evaluates its arguments and compares the values by reference.
			Node eval1 = this.eval(args.first(), old);
			Node eval0 = this.eval(args.second(), old);

			return new Node((eval1.value() == eval0.value()) ? T_SYM : NIL_SYM);
		}
		else if (functionSymbol == APPEND_SYM)
		{
			// APPEND evaluates its first argument as the starting result. While the result is
			// empty, the next argument replaces it only if it is a cons; after that, each
			// non-empty argument is joined with Pair.append2. Example: (APPEND NIL '(1) '(2))
			// becomes (1), then (1 2).
			Node eval3;
			Pair evalRet2 = ((Pair)args.value());
			Node eval0 = this.eval(evalRet2.getCar(), old);
			Node eval1 = evalRet2.getCdr();

			while (!eval1.isEmpty())
			{
				eval3 = this.eval(((Pair)eval1.value()).getCar(), old);
				if (eval0.isEmpty())
				{
					if (eval3.isCons())
						eval0 = eval3;
				}
				else {
					if (!eval3.isEmpty())
					{
						eval0 = Pair.append2((Pair)eval0.value(), (Pair)eval3.value()).toNode();
					}
				}

				eval1 = ((Pair)eval1.value()).getCdr();
			}

			return eval0;
		}
		else if (functionSymbol == CAR_SYM)
		{
			// The CAR of an empty list is that empty list.
			Node eval0 = this.eval(args.first(), old);

			if (eval0.isEmpty())
				return eval0;
			else
				return eval0.first();
		}
		else if (functionSymbol == NTH_SYM)
		{
			// NTH evaluates the index first and the list second; the index is cast to an Atom and
			// its value narrowed to int, and a list that is not a cons raises an error.
			Node eval0 = this.eval(args.nth(0), old);
			Node eval1 = this.eval(args.nth(1), old);

			if (!eval1.isCons())
				throw new ApduExecutionException("The expression " + eval1 + " is not a CONS");
			else
				return eval1.nth((int)((Atom)eval0.value()).value);
		}
		else if (functionSymbol == CDR_SYM)
		{
			Node eval0 = this.eval(args.first(), old);

			if (eval0.isEmpty())
				return eval0;
			else
				return eval0.rest();
		}
		else if (functionSymbol == CONS_SYM)
		{
			// Both parts are evaluated, car first, and wrapped in a new Pair.
			Pair eval0;
			eval0 = ((Pair)args.value());
			Node eval2 = eval0.getCar();
			Node eval3 = ((Pair)eval0.getCdr().value()).getCar();

			Node evalRet1, evalRet2;
			evalRet1 = this.eval(eval2, old);
			evalRet2 = this.eval(eval3, old);

			eval0 = new Pair(evalRet1, evalRet2);
			return eval0.toNode();
		}
		else if (functionSymbol == LISTP_SYM)
		{
			// Only a cons gives T.
			Node eval0 = this.eval(((Pair)args.value()).getCar(), old);

			return ((eval0.isCons()) ? T_SYM : NIL_SYM).toNode();
		}
		else if (functionSymbol == STRINGP_SYM)
		{
			Node eval0 = this.eval(((Pair)args.value()).getCar(), old);

			return ((eval0.isString()) ? T_SYM : NIL_SYM).toNode();
		}
		else if (functionSymbol == BOUNDP_SYM)
		{
			// The result is T when isBound is true and NIL otherwise.
			return ((old.isBound((Symbol)this.eval(args.first(), old).value())) ? T_SYM : NIL_SYM).toNode();
		}
		else if (functionSymbol == OR_SYM)
		{
			return evalOr(args, old);
		}
		else if (functionSymbol == NOT_SYM)
		{
			Node res = this.eval(((Pair)args.value()).getCar(), old);

			// Both empty lists count as false, as in COND and OR; any other value counts as true.
			return new Node(res.isNil() ? T_SYM : NIL_SYM);
		}
		else if (functionSymbol == APPLY_SYM)
		{
			Symbol eval0;
			Node eval1;
			Pair eval2;

			// The function argument is evaluated and cast to Symbol. The argument list is
			// evaluated and then copied before its elements are rewritten, so the list it came
			// from keeps its own elements.
			eval0 = (Symbol)this.eval(((Pair)args.value()).getCar(), old).value();

			eval1 = ((Pair)((Pair)args.value()).getCdr().value()).getCar();
			eval1 = this.eval(eval1, old).copy();

			// The evaluated arguments are quoted in a copy of their list, which becomes the call's
			// arguments, so evaluating the call in the current environment does not evaluate them
			// again.
			for (Node arg = eval1; !arg.isEmpty(); arg = arg.rest())
				arg.first().setValue(new Pair(QUOTE_SYM, new Pair(arg.first().value())));
			// For (APPLY 'F '(1 2)) this builds the call (F '1 '2) and evaluates it in the current
			// environment.
			eval2 = new Pair(eval0, eval1.value());
			return this.eval(eval2.toNode(), old);
		}
		else if (functionSymbol == DEFUN_SYM)
		{
			Symbol eval1;
			Node eval0;
			Pair eval2;

			// DEFUN works on a copy of its arguments and replaces the function name with LAMBDA,
			// so (DEFUN SQ (X) (* X X)) is stored under SQ as (LAMBDA (X) (* X X)).
			eval0 = args.copy();

			eval2 = (Pair)eval0.value();

			eval1 = (Symbol)eval2.getCar().value();

			eval2.getCar().setValue(Symbol.LAMBDA);

			old.defineMacro(eval1, eval0);

			return eval1.toNode();
		}
		else if (functionSymbol == DEFMACRO_SYM)
		{
			Symbol eval0;
			Pair eval1;
			Node eval2;

			// DEFMACRO stores (MACRO params (BLOCK name body...)); wrapping the body in a BLOCK
			// named after the macro lets (RETURN-FROM name value) inside it leave through
			// evalBlock.
			eval0 = (Symbol)args.first().value();

			eval1 = (Pair)args.second().value();

			eval2 = args.rest().rest();

			Pair body;
			
			body = new Pair(BLOCK_SYM ,
				  new Pair(eval0.toNode(), eval2));
			
			Pair t2 = new Pair(Symbol.MACRO_SYMBOL, new Pair(eval1, new Pair(body)));

			old.defineMacro(eval0, t2.toNode());

			return eval0.toNode();
		}
		else if (functionSymbol == RETURN_FROM_SYM)
		{
			// The block name is taken as written; only the value is evaluated before the exception
			// carries both outward.
			Symbol eval0 = (Symbol)args.first().value();
			Node eval1 = this.eval(args.second(), old);

			throw new ReturnFromException(eval0, eval1);
		}
		else if (functionSymbol == BLOCK_SYM)
		{
			return evalBlock(args, old);
		}
		else if (functionSymbol == TAGBODY_SYM)
		{
			return evalTagbody(args, old);
		}
		else if (functionSymbol == ERROR_SYM)
		{
			// The message is the printed text of the evaluated first argument.
			throw new ApduExecutionException("ERROR: " + this.eval(args.first(), old).value().toString());
		}
		else if (functionSymbol == FUNCTION_SYM)
		{
			// The argument is not evaluated. A symbol resolves first to a user definition from
			// lookupMacro and then, if it names a function known to this evaluator, to the symbol
			// itself; a list is accepted only when it starts with LAMBDA or MACRO; anything else
			// raises an error.
			Node eval0 = args.first();

			if (eval0.isSymbol())
			{
				Node res;

				res = old.lookupMacro((Symbol)eval0.value());
				if (res != null)
					return res;

				if (this.isDefined((Symbol)eval0.value()))
					return eval0;
			}
			else if (eval0.isCons())
			{
				Symbol s1 = (Symbol)eval0.first().value();

				if (s1.equals(Symbol.LAMBDA) || s1.equals(Symbol.MACRO_SYMBOL))
					return eval0;
			}

			throw new ApduExecutionException("Expression in not a function definition");
		}
		else if (functionSymbol == MAKE_ARRAY_SYM)
		{
			// The dimensions are evaluated and handed to ArrayValue, which accepts a single number
			// or a list of numbers.
			Node eval0 = this.eval(args.first(), old);
			return new ArrayValue(eval0).toNode();
		}
		else if (functionSymbol == AREF_SYM)
		{
			// Only the array expression is evaluated; the index arguments go to elementAt as
			// written, and it parses their printed text as integers.
			Node eval0 = this.eval(args.first(), old);
			return  ((ArrayValue)eval0.value()).elementAt(args.rest());
		}
		else if (functionSymbol == TYPE_OF_SYM)
		{
			// A list starting with LAMBDA reports FUNCTION; other lists fall through to their
			// value's getType. The empty list reports NULL, a symbol naming a function known to
			// this evaluator reports BUILT-IN-FUNCTION, and anything else reports its value's
			// getType.
			Node eval0 = this.eval(args.first(), old);
			if (eval0.isCons())
			{
				if (eval0.first().equals(Symbol.LAMBDA))
					return FUNCTION_SYM.toNode();
			}
			else if (eval0.isEmpty())
			{
				return Symbol.NULL_SYMBOL.toNode();
			}
			else if (eval0.isSymbol() && isDefined((Symbol)eval0.value()))
				return Symbol.BUILT_IN_FUNCTION.toNode();

			return eval0.value().getType().toNode();
		}
		else if (functionSymbol == NCONC_SYM)
		{
			return evalNconc(args, old);
		}
		else if (functionSymbol == LOAD_SYM)
		{
			return evalLoad(args, old);
		}
		else if (functionSymbol == AND_SYM)
		{
			Node eval0 = T_SYM.toNode();

			// Evaluation stops at the first empty value; with no arguments the result is T.
			while (!args.isEmpty() && !eval0.isEmpty())
			{
				eval0 = this.eval(args.first(), old);
				args = args.rest();
			}

			return eval0;
		}
		else if (functionSymbol == ATOM_SYM)
		{
			Node eval0 = this.eval(args.first(), old);

			// Anything but a non-empty list is an atom, the empty list as well.
			return ((eval0.isAtom() || eval0.isEmpty()) ? T_SYM : NIL_SYM).toNode();
		}
		else if (functionSymbol == NUMBERP_SYM)
		{
			Node eval0 = this.eval(args.first(), old);

			return ((eval0.isNumber()) ? T_SYM : NIL_SYM).toNode();
		}
		else
		{
			// Reached when the symbol matches none of the forms above.
			throw new ApduExecutionException("Function not implemented in the library");
		}
	}// end of apply()

	/**
	 * Each place is evaluated to reach the Node that holds it, and setValue overwrites that Node's
	 * value in place, so every holder of that Node sees the change. Pairs are handled in order;
	 * the result is the last value, or null with no arguments.
	 */
	private Node evalSetf(Node args, Environment e)
	{
		Pair ev1;
		Node eval0 = null;

		while (!args.isEmpty())
		{
			ev1 = ((Pair)args.value());
			eval0 = ev1.getCar();

			try
			{
				// get the object logical address
				eval0 = this.eval(eval0, e);

				// The new value is evaluated after the place.
				eval0.setValue(this.eval(((Pair)ev1.getCdr().value()).getCar(), e).value());
			}
			catch (UndefinedSymbolException s)
			{
				// an undefined symbol as place gets bound like with setq
				if (eval0.isSymbol())

				{
					Node eval2 = null;
					Symbol store;

					// Here eval0 still holds the place as written, because evaluating the place
					// threw before the assignment to eval0 finished.
					store = (Symbol)eval0.value();

					eval2 = this.eval(((Pair)ev1.getCdr().value()).getCar(), e);

					e.set(store, eval2.copy());
					eval0 = eval2;
				}
				else
					throw s;
			}

			args = ((Pair)ev1.getCdr().value()).getCdr();
		}

		return eval0;
	}

	/**
	 * With sequential true (LET*), each initial value is evaluated in the new child environment,
	 * so later bindings see earlier ones: (LET* ((A 1) (B A)) B) gives 1, while LET evaluates A in
	 * the outer environment. A bare symbol binds to NIL. The body runs in the child environment,
	 * and its last value is returned.
	 */
	private Node evalLetBindings(Node args, Environment old, boolean sequential)
	{
		Pair a1 = ((Pair)args.value());
		// An empty binding list may be read as the symbol NIL as well as the empty list.
		Pair eval0 = a1.getCar().isEmpty() ? Pair.NIL : (Pair)a1.getCar().value();
		Node eval1 = null;
		Symbol var;
		Node varspec, oldVarspec, val, value;

		eval1 = a1.getCdr();

		// A LET with bindings but no body raises an error.
		if (eval1.isEmpty())
			throw new RuntimeException("Wrong number of parameter");

		Environment e = old.newChild();

		// oldVarspec is the binding being processed and varspec the ones after it; the loop ends
		// when oldVarspec is empty, which the else branch forces once the list is used up.
		oldVarspec = eval0.getCar();
		varspec = eval0.getCdr();

		while (!oldVarspec.isEmpty())
		{
			if (oldVarspec.isSymbol())
			{
				var = (Symbol)oldVarspec.value();
				value = NIL_SYM.toNode();
			}
			else
			{
				var = (Symbol)oldVarspec.first().value();
				val = ((Pair)oldVarspec.rest().value()).getCar();

				if (sequential)
					value = this.eval(val, e);
				else
					value = this.eval(val, old);
			}

			e.define(var, value);

			if (!varspec.isEmpty())
			{
				oldVarspec = ((Pair)varspec.value()).getCar();
				varspec = ((Pair)varspec.value()).getCdr();
			}
			else
				oldVarspec = NIL_SYM.toNode();
		}

		Node eval3 = eval1;
		Node eval2 = new Node(NIL_SYM);

		while (!eval3.isEmpty())
		{
			eval2 = ((Pair)eval3.value()).getCar();
			eval2 = this.eval(eval2, e);
			eval3 = ((Pair)eval3.value()).getCdr();
		}

		return eval2;
	}

	private Node evalPrint(Node args, Environment e)
	{
		// The evaluated value is printed on its own line to the interpreter's output and also
		// returned.
		Node eval1 = this.eval(args.first(), e);

		this.getInterpreter().getOutput().println(eval1.value());

		return eval1;
	}

	private Node evalOr(Node args, Environment e)
	{
		Node eval0 = null;

		// The first argument is always evaluated; evaluation stops at the first non-empty value,
		// which is returned, or else the last argument's value is returned.
		do
		{
			eval0 = this.eval(((Pair)args.value()).getCar(), e);
			args = ((Pair)args.value()).getCdr();
		}
		while (!args.isEmpty() && eval0.isEmpty());

		return eval0;
	}

	private Node evalBlock(Node args, Environment e)
	{
		// The block name is not evaluated; the body runs in the same environment and yields its
		// last value, or NIL when empty.
		Symbol blockTag = (Symbol)args.first().value();
		Node eval0 = NIL_SYM.toNode();

		args = args.rest();

		try
		{
			while (!args.isEmpty())
			{
				eval0 = args.first();

				eval0 = this.eval(eval0, e);

				args =  args.rest();
			}
		}
		catch (ReturnFromException c)
		{
			// Symbol.equals compares names; a RETURN-FROM aimed at another block is rethrown so an
			// enclosing block can catch it.
			if (c.getSymbol().equals(blockTag))
				return c.getValue();
			else
				throw c;
		}

		return eval0;
	}

	/**
	 * The first pass binds each tag in a child environment to the part of the body after it, so a
	 * jump just replaces args with that tail. The second pass skips tags, follows GO forms written
	 * directly in the body, and evaluates other forms in the outer environment, where the tag
	 * bindings are not visible. Falling off the end returns NIL.
	 */
	private Node evalTagbody(Node args, Environment old)
	{
		Environment e = old.newChild();

		Node form;
		Node scan = args;

		while (!scan.isEmpty())
		{
			form = scan.first();

			if (form.isSymbol())
			{
				e.define(Symbol.intern("^" + scan.first()), scan.rest());
			}

			scan = scan.rest();
		}

		while (!args.isEmpty())
		{
			form = args.first();

			if (form.isSymbol())
			{
				args = args.rest();
			}
			else if (form.isCons() && (form.first().value() == Symbol.GO_SYMBOL))
			{
				Symbol tag = (Symbol)form.second().value();
				
				// estou-colocando o simbolo ^ para diferenciar o nome de tag dos nomes de variaveis
				if ((args = e.lookup(Symbol.intern("^" + tag))) == null)
					throw new ApduExecutionException("Undefined tag found: " + tag.toNode());
			}
			else
			{
				try
				{
					this.eval(form, old);
	
					args = args.rest();
				}
				catch (ReturnFromException c)
				{
					// An exit whose symbol is NIL ends the tagbody with the carried value, which
					// RETURN-FROM has already evaluated.
					if (c.getSymbol().equals(NIL_SYM))
						return c.getValue();
					else
						throw c;
				}
			}
		}

		return NIL_SYM.toNode();
	}

	private Node evalNconc(Node args, Environment e)
	{
		// The first argument must evaluate to a list that can be cast to Pair. Each later argument
		// is evaluated and attached to the cdr of the current last pair, which changes the first
		// list in place: with X bound to (1 2), (NCONC X '(3)) turns X into (1 2 3) and returns
		// it.
		Node head = this.eval(args.first(), e);
		Pair tail = (Pair)head.value();

		args = args.rest();

		while (!args.isEmpty())
		{
			tail = Pair.lastPair(tail);
			tail.setCdr(this.eval(args.first(), e));
			args = args.rest();
		}

		return head;
	}
	
	private Node evalLoad(Node args, Environment e)
	{
		// The printed text of the evaluated argument is used as the file path, and the file is
		// read through loadKernel. A missing file or a parse failure becomes an
		// ApduExecutionException, and the stream is closed in the finally block, where close
		// failures are ignored. The evaluated filename is returned.
		Node filename = this.eval(args.first(), e);
		String fn = filename.value().toString();
		FileInputStream i = null;
		
		try
		{
			i = new FileInputStream(fn);
			this.getSyntax().loadKernel(i);
		}
		catch (FileNotFoundException c)
		{
			throw new ApduExecutionException(c.getMessage());
		}
		catch (ParseException e1)
		{
			throw new ApduExecutionException(e1.getMessage());
		}
		finally
		{
			try 
			{
				if (i != null)
					i.close();
			}
			catch (IOException c) {}
		}

		return filename;
	}

	/**
	 * gets a description of the functions in the library, so that the
	 * interpreter can recognize the functions it implements.
	 * @return an upper case string with library functions separated by semicolons
	 */
	@Override
	public final String describe()
	{
		// The names are written in lower case and upper-cased on return, so they match the
		// upper-cased names that Symbol.intern stores.
		return (
		"symbols;" +
		"nconc;" +
		"type-of;" +
		"aref;" +
		"make-array;" +
		"apply;" +
		"error;" +
		"return-from;" +
		"tagbody;" +
		"block;" +
		"function;" + 
		"nth;" +
		"symbols;" +
		"boundp;" + 	/* checks if a symbol has a value */
		"append;" +
		"defun;" + 	/* function definition */
		"defmacro;" + 	/* macro definition */
		"eq;" +
		"equal;" +
		"princ;" +
		"let;" +
		"let*;" +
		"cond;" +
		"eval;" +
		"quote;" +
		"set;" +
		"setq;" +
		"setf;" +
		"and;" +
		"or;" +
		
		"not;" +
		"car;" +
		"cdr;" + 
		"cons;" + 	/* construct a list*/
		"atom;" +
		"numberp;" +	/* says yes if the expression is a number */
		
		"listp;" +
		
		"stringp;" +
		"load" 		 /* load a LISP source */
		
		).toUpperCase();
	}

}
