package lisp;

/**
 * The representation of the string type in the Jlisp interpreter
 */
final class StringValue extends LispValue
{
	/** the string value */
	private String text;
	
	/**
	 * Creates a new string
	 */
	public StringValue(String str)
	{
		this.text = str;
	}
	
	/**
	 * Returns the string value
	 */
	@Override
	public final String toString()
	{
		return text;
	}

	/**
	 * @see lisp.LispValue#copy()
	 */
	@Override
	public final LispValue copy()
	{
		// String is immutable.. no copying
		return this;
	}

	/**
	 * @see lisp.LispValue#hashCode()
	 */
	@Override
	public final int hashCode()
	{
		return text.hashCode();
	}

	/**
	 * @see lisp.LispValue#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object o)
	{
		if (o instanceof StringValue)
		{
			// Strings are equal by content, matching hashCode.
			return ((StringValue)o).text.equals(this.text);		
		}
		else
			return false;
	}

	/**
	 * @see lisp.LispValue#getType()
	 */
	@Override
	public final Symbol getType()
	{
		return Symbol.intern("STRING");
	}
}
