package lisp;

/**
 * The representation of the string type in the Jlisp interpreter
 */
final class StringValue extends ApduCommand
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
	 * @see lisp.ApduCommand#copy()
	 */
	@Override
	public final ApduCommand copy()
	{
		// String is immutable.. no copying
		return this;
	}

	/**
	 * @see lisp.ApduCommand#hashCode()
	 */
	@Override
	public final int hashCode()
	{
		return text.hashCode();
	}

	/**
	 * @see lisp.ApduCommand#equals(java.lang.Object)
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
	 * @see lisp.ApduCommand#getType()
	 */
	@Override
	public final Symbol getType()
	{
		return Symbol.intern("STRING");
	}
}
