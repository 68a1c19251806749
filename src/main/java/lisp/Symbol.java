package lisp;

import java.util.Hashtable;

/**
 * the representation of a symbol in the JLisp interpreter
 */
public final class Symbol extends LispValue
{
	/** the symbol Table */
	private static Hashtable symbolTable = new Hashtable(100);
	

	/** frequently used symbols: */
	public static final Symbol TRUE = intern("t");
	/**
	 * Every name is stored upper-cased, so "nil" and "NIL" yield the same instance.
	 */
	public static final Symbol NIL = intern("nil");
	public static final Symbol NULL_SYMBOL = intern("NULL");
	public static final Symbol MACRO_SYMBOL = intern("MACRO");
	public static final Symbol LAMBDA = intern("LAMBDA");
	public static final Symbol STAR = intern("*");
	public static final Symbol GO_SYMBOL = intern("GO");
	public static final Symbol DOUBLE_STAR = intern("**");
	public static final Symbol TRIPLE_STAR = intern("***");
	public static final Symbol BUILT_IN_FUNCTION = intern("built-in-function");
	public static final Symbol OPTIONAL = intern("&OPTIONAL");
	public static final Symbol KEY = intern("&KEY");
	public static final Symbol REST = intern("&REST");
	
	static
	{
		intern("ERROR");
		intern("QUOTE");
		// Kind 3 marks T and NIL apart from plain symbols, so isPlain is false for both.
		TRUE.kind = 3;
		NIL.kind = 3;
	}


	/**
	 * internal method that creates symbols
	 */
	public static final Symbol intern(String str)
	{
		// Upper-casing before lookup makes interning case-insensitive; an existing entry is always
		// returned, so equal names share one instance.
		String s2 = str.toUpperCase();

		if (symbolTable.containsKey(s2))
			return (Symbol)symbolTable.get(s2);
			
		Symbol newSymbol = new Symbol(s2);
		symbolTable.put(s2, newSymbol);
		return newSymbol;
	}
	
	/** the symbol name. */
	private String symbolName;
	
	/** the symbol kind */
	private int kind;
	
	/**
	 * private constructor used by intern
	 */
	private Symbol(String str)
	{
		this.symbolName = str;
		// An empty name fails here at charAt(0).
		switch (str.charAt(0))
		{
			case ':' : kind = 1; break;
			
			case '&' : kind = 2; break;
			
			default : kind = 0;
		}
	}
	
	/**
	 * says if a symbol is a plain symbol
	 */
	public final boolean isPlain()
	{
		if (this.kind == 0)
			return true;
		else
			return false;
	}

	/**
	 * says if a symbol is a keyword
	 */
	public final boolean isKeyword()
	{
		if (this.kind == 1)
			return true;
		else
			return false;
	}

	/**
	 * says if a symbol is a lambda list  keyword
	 */
	public final boolean isLambdaListKeyword()
	{
		if (this.kind == 2)
			return true;
		else
			return false;
	}
	
	/**
	 * the readable string representation of a symbol
	 */
	@Override
	public final String toString()
	{
		return symbolName;
	}

	/**
	 * @see lisp.LispValue#copy()
	 */
	@Override
	public final LispValue copy()
	{
		// Symbols are unique per name, so copying returns the same instance.
		return this;
	}

	/**
	 * @see lisp.LispValue#hashCode()
	 */
	@Override
	public final int hashCode()
	{
		return symbolName.hashCode();
	}

	/**
	 * @see lisp.LispValue#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object o)
	{
		if (o instanceof Symbol)
			return ((Symbol)o).symbolName.equals(symbolName);
		else
			return false;
	}

	/**
	 * @see lisp.LispValue#getType()
	 */
	@Override
	public final Symbol getType()
	{
		return intern("SYMBOL");
	}

}
