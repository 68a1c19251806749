package lisp;

/**
 * the representation of an array value in the JLISP interpreter
 */
final class ArrayValue extends LispValue
{
	private Node dimensions;
	private Node[] elements;
	private int elementCursor;
	private int rank;
	
	/**
	 * creates a new array
	 * @param dims a list that contains the dimensions of the array.
	 */
	ArrayValue(Node dims)
	{
		// A single atom is taken as a one-dimensional shape, so (make-array 3) and (make-array
		// '(3)) build the same array.
		if (dims.isAtom())
			dims = new Pair(dims).toNode();
		
		this.dimensions = dims;
		
		rank = 0;
		
		int elementCount = 1;
		
		while (!dims.isEmpty())
		{
			// The element count is the product of all dimensions, e.g. (2 3) gives 6; a zero
			// dimension gives an empty array.
			elementCount *= Integer.parseInt(dims.first().toString());
			dims = dims.rest();
			rank++;
		}
		
		this.elements = new Node[elementCount];
		
		// Each fresh element holds its own row-major index, so a new 2x3 array prints as #2A((0 1
		// 2)(3 4 5)).
		for (int i = 0; i < elements.length; i++)
			elements[i] = new Atom(i).toNode();
	}

	/**
	 *the string representation of the array
	 */
	@Override
	public final String toString()
	{
		// formatShape consumes elements through this shared cursor, so it must be reset before
		// every print.
		elementCursor = 0;
		return "#" + rank + "A" + formatShape(dimensions);
	}
	
	/**
	 * Emits one parenthesised level per dimension; only the innermost level reads elements and
	 * advances the cursor by that dimension's length.
	 */
	private String formatShape(Node shape)
	{
		String out = "";
		int dimension = Integer.parseInt(shape.first().toString());
		
		if (shape.rest().isEmpty())
		{
			out = "(";
			
			for (int i = 0; i < dimension; i++)
			{
				out += elements[elementCursor + i].toString();
				if (i != dimension - 1)
					out += " ";
			}
			
			out += ")";
			elementCursor += dimension;
		}
		else
		{
			out += "(";
			
			for (int i = 0; i < dimension; i++)
				out += formatShape(shape.rest());
			
			out += ")";
		}
		
		return out;			
	}

	/**
	 * return the element stored at a given index.
	 * @param index a list of indexes
	 * @return the array element stored at the indexes
	 */
	public final Node elementAt(Node index)
	{
		int rowIndex = 0;
		Node dims = dimensions;
		
		// Row-major offset: each leading index times the product of the dimensions after it; for
		// shape (2 3) and index (1 2) that is 1*3+2 = 5.
		while (index.rest().isEmpty() == false)
		{
			dims = dims.rest();
			rowIndex = (rowIndex + Integer.parseInt(index.first().toString())) *
			                 Integer.parseInt(dims.first().toString());
			index = index.rest();
		}
		
		// The indexes must run out exactly one dimension before the shape does, otherwise the
		// index count does not match the rank.
		if (dims.rest().isEmpty())
			return elements[rowIndex + Integer.parseInt(index.first().toString())];
		else
			throw new ApduExecutionException("Invalid index");
	}

	/**
	 * @see lisp.LispValue#copy()
	 */
	@Override
	public final LispValue copy()
	{
		// The new array shares the element nodes, not copies of them.
		ArrayValue newArray = new ArrayValue(dimensions);
		
		for (int i = 0; i < elements.length; i++)
			newArray.elements[i] = elements[i];
		
		return newArray;
	}

	/**
	 * @see lisp.LispValue#equals(java.lang.Object)
	 */
	@Override
	public final boolean equals(Object o)
	{
		if (o instanceof ArrayValue)
		{
			ArrayValue a2;
		
			if ((a2 = (ArrayValue)o).elements.length != this.elements.length)
				return false;
				
			// Elements are compared by reference, not with equals.
			for (int i = 0; i < this.elements.length; i++)
				if (a2.elements[i] != this.elements[i])
					return false;
				
			return true;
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
		if (rank == 1)
			return Symbol.intern("VECTOR");
		else
			return Symbol.intern("ARRAY");
	}
}
