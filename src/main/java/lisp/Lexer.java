/*
 * Turns a character stream into Token objects with a table-driven DFA. nextToken runs the DFA over
 * characters fetched by read and readSlow, remembers the last accepting state it passed, then
 * backs up to that point and runs the action for that state. Characters live in one growable
 * buffer shared by the scanner and the refill code; tokenStart, tokenEnd and cursor mark the
 * current token, its accepted end and the read position. The lexical state lexState picks the
 * start state for each scan, and actions switch it to handle comments and string literals, whose
 * pieces collect in stringValue until the closing delimiter. Line and offset counters are brought
 * up to date from the previous token at the start of every scan, so calls must not overlap.
 */
package lisp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Table-driven lexer that splits Lisp source text into tokens.
 */
final class Lexer 
{
    /**
     * An external BufferedReader that serves as the uninterpreted
     * input buffer for this <code>Lexer</code>.
     */
    private BufferedReader reader;

    /**
     * Flags for each state in this <code>Lexer</code>'s DFA; a non-zero
     * value marks an accepting state.  The accepting states are also
     * recorded in the <code>switch</code> statement of the
     * <code>nextToken()</code> call.  The flag <code>2</code> is checked
     * there to strip a trailing line terminator from the matched text.
     */
    private int acceptStates[] = {
        0, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        0, 4, 4, 4, 4, 0, 4, 0, 4, 0,
        4, 0, 0
    };


    //
    // Lexer State Variables
    //

    /**
     * A special character buffer for the input stream.
     */
    private char charBuffer[];

    /**
     * The first index in <code>charBuffer</code> that is unread.
     */
    private int cursor;

    /**
     * The last index in <code>charBuffer</code> that contains real
     * information.
     */
    private int bufferLimit;

    /**
     * The first index in <code>charBuffer</code> of the current
     * token.
     */
    private int tokenStart;

    /**
     * An index in <code>charBuffer</code> that marks the end of the
     * current token.
     */
    private int tokenEnd;

    /**
     * How many characters were consumed before the beginning of the
     * current token.
     */
    private int charOffset;

    /**
     * The number of the current line being scanned.
     */
    private int lineNumber;

    /**
     * Whether a beginning-of-line pattern could have been matched at
     * the current position.
     */
    private boolean atLineStart;

    /**
     * The current lexical state.
     */
    private int lexState;

    /**
     * Whether the last character counted for line numbers was a
     * carriage return.
     */
    private boolean lastWasCr;

    /**
     * The DFA start state for each lexical state.
     */
    private final int startStates[] = {0, 39, 41};


    //
    // Constructor
    // 

    /**
     * Initialise a <code>Lexer</code> from an external Reader.
     */
    Lexer(Reader in) {
		// The no-argument constructor must run first to set up the buffer and counters; only then
		// is the reader attached.
		this();
		
		// A null reader is rejected here with an Error, so every later read can assume reader is
		// set.
		if (in == null) {
			throw new Error("Error: Bad input stream initializer.");
        } 
        
        reader = new BufferedReader(in);
    }

    
    private Lexer() {
        super();
    

        // Initial capacity only; readSlow doubles the array whenever a single token fills it, for
        // example 512 becomes 1024.
        charBuffer = new char[512];
        bufferLimit = 0;
        cursor = 0;
        tokenStart = 0;
        tokenEnd = 0;
        charOffset = 0;
        lineNumber = 0;
        // Starting true makes the first scan feed the line-start marker character before any
        // input, so beginning-of-line patterns can match on the first line.
        atLineStart = true;
        lexState = 0;
        lastWasCr = false;
    }

    /** 
     * An array of error messages.  These messages are indexed by
     * error numbers.
     */
    private String[] errorMessages = {"Error: Internal error.\n", "Error: Unmatched input.\n"};

    /**
     * Maps each DFA state to its row in <code>transitionTable</code>.
     */
    private int[] stateRows = buildTable(1, 43, 
	"0,1:5,2,1,3,4,1,5,1,6,7,1:7,8,1:7,9,3,10,11,12,8,13,14,"+
	"15,16,17,18,17")[0];
    
    //
    // Methods
    //

    /**
     * Called to update the line and character position counters after
     * the lexer consumes a series of characters from the underlying
     * input reader.
     */
    private void updateLineCount() {
		// Walks the text of the token just finished, from tokenStart up to cursor, so each
		// character is counted once. A CR counts a line and sets lastWasCr, and an LF directly
		// after it is skipped, so CR LF adds one line while LF LF adds two. lastWasCr carries
		// across calls, so a pair split between tokens still counts once.
		for (int i = tokenStart; i < cursor; i++) {
			if ('\n' == charBuffer[i]) {
				if (!lastWasCr) {
					lineNumber++;
				}
			}
			
			if ('\r' == charBuffer[i]) {
				lineNumber++;
				lastWasCr = true;
			} else {
				lastWasCr = false;
			}
		}
		
		// Moves the token start up to the cursor, so the next token begins where this one stopped.
		// charOffset stays the absolute count of consumed characters and is unaffected by buffer
		// compaction.
		charOffset += (cursor - tokenStart);
		tokenStart = cursor;
    }

    /** 
     * Called to update this <code>Lexer</code>'s state to reflect
     * a matched token in the input stream.  
     */
    private void markTokenEnd() {
        // Records the end of the longest accepted match so far; the scanner may read further and
        // later rewinds cursor to this point.
        tokenEnd = cursor;
    }

	private String currentText() {
		// Meaningful only after markTokenEnd; builds a new string from the text between tokenStart
		// and tokenEnd.
		return new String(charBuffer, tokenStart, tokenEnd - tokenStart);
	}
    
    /**
     * Uses a compact matrix representation to build a table.
     * The values of the table are specified as being the next
     * value from a comma separated list of values, or as
     * value:count for a run of repeated values.
     */
    private static int[][] buildTable(int rows, int cols, String init) {
	    // count holds how many more cells the current run must fill and value holds the run's
	    // number; a run may spill over into the next row.
	    int count = 0;
	    int value = 0;

	    int result[][] = new int[rows][cols];
	
	    for (int i = 0; i < rows; i++) {
		    for (int j = 0; j < cols; j++) {
			    if (count != 0) {
				    result[i][j] = value;
				    --count;
			    } 
			    else {
				    // Takes the next entry off the front of init. For example "3,1:2,7" over four
				    // cells gives 3, 1, 1, 7: the "1:2" entry writes one cell and leaves count at
				    // 1 for the next. After the last entry there is no comma, and substring(0)
				    // leaves the string unchanged.
				    int comma = init.indexOf(',');
				    String tok = (comma == -1) ? init : init.substring(0,comma);
				    init = init.substring(comma+1);
	
				    int colon = tok.indexOf(':');
				    if (colon == -1) {
					    result[i][j] = Integer.parseInt(tok);
				    } 
				    else {
					    count = Integer.parseInt(tok.substring(colon+1));
					    value = Integer.parseInt(tok.substring(0,colon));
					    result[i][j] = value;
					    --count;
				    }
			    }
		    }
	    }
	    return result;
    }

    /** 
     * A matrix representation for the default DFA transition function.
     */
    private int[][] transitionTable = buildTable(19, 24, 
		"1,2,3,4,3,5,6,7,8,33,9,10,8,31,11,8:2,12,13,14,15,16,17,2,"+
		"-1:30,6,30,8:2,-1,35,8,-1:2,8:2,-1:13,8,-1,8:2,-1:2,8,-1:2,"+
		"8:2,-1:13,36,-1:32,18,19,-1:27,20,-1:23,21,-1:9,22,-1:23,"+
		"38,-1:23,32,-1,8:2,-1,35,8,-1:2,8:2,-1:13,32,-1,8:2,-1:2,"+
		"8,-1:2,8:2,-1:10,28,29,-1:25,36,-1:4,35,-1:18,40,-1:2,42,"+
		"-1:20,38,-1,37,-1:15,1,23,24:22,-1:6,40,-1:17,1,25,"+
		"26,27,34,26:19");

    /**
     * Contains an entry for each input character.  The value assigned
     * to the character is the column in the default DFA transition function
     * assigned to that character.
     */
    private int[] charClasses = buildTable(1, 130, 
		"2:8,23:2,1,2:2,1,2:18,23,2,3,14,2:2,13,17,21,22,12,10,2,"+
		"9,7,11,6:10,13,5,19,20,18,2:2,12:2,15,12:23,2,4,2:2,12,"+
		"2,12:2,16,12,8,12:21,2:5,0:2")[0];
    
    /**
     * Finds and returns the next token in the input stream.
     * @return the next token; at the end of the input a token of
     *         type 264
     * @see Token
     */
    public final Token nextToken() throws IOException {
        // Each scan starts from the DFA start state of the current lexical state.
        int currentState = startStates[lexState];
        int peekState = -1;
        boolean atBeginning = true;
       
        // Accounts for the characters of the previously returned token before this one starts.
        updateLineCount();
        
        // If the start state itself accepts, an empty match is recorded so there is a fallback
        // when the first character has no transition.
        if ((acceptStates[currentState] != 0)) {
            peekState = currentState;
            markTokenEnd();
        }
        
		// This is the main loop to find the next token.  This
		// loop is terminated with either a return statement, or by
		// throwing an error.  The inner loop reads a character from
		// the input stream, and finds the next state from the
		// current state by transitioning along an edge with the
		// input character.  If there isn't an appropriate edge,
		// then the action of the last accepting state is performed.
    	char currentChar;
    	while (true) {
   		while (true) {
			// At the very start of a scan, when the previous token ended a line, the synthetic
			// character 128 is fed instead of reading, which lets the tables match line-start
			// patterns. The real next character is read on the following step.
			currentChar =  (atBeginning && atLineStart) ? (char)128 : read();
			
		    // The character is first mapped to its column class, then the state's row is looked
		    // up; -1 means there is no transition. A character past the class table, such as an
		    // accented letter, takes class 2, that of other characters such as '!'.
		    int dispatch = transitionTable[stateRows[currentState]]
		        [(currentChar < charClasses.length) ? charClasses[currentChar] : 2];
		    
		    // Character 129 is what readSlow returns at end of input. Only when nothing of a new
		    // token has been consumed does it produce the end-of-input token of type 264.
		    if ((char)129 == currentChar && atBeginning) {
		    	return new Token(264, currentText(), lineNumber, charOffset, charOffset + 1);
		    }
		    
		    // Greedy matching: transitions are followed as long as possible and every accepting
		    // state passed is remembered, so the longest match wins.
		    if (-1 != dispatch) {
		    	currentState = dispatch;
		    	atBeginning = false;
		    	
		    	if ((acceptStates[currentState] != 0)) {
		    		peekState = currentState;
		    		markTokenEnd();
		    	}
		    } else if (-1 == peekState) {
		        // No transition and no accepting state seen means the input cannot start any
		        // token.
		        throw new Error("Lexical Error: Unmatched Input.");
		    } else {
		    	// States flagged with 2 drop a trailing LF and then a CR from the match, so a
		    	// token ending in CR LF loses both.
		    	if (((acceptStates[peekState] & 2) != 0)) {
		    		if (tokenEnd > tokenStart && (char)0x0a == charBuffer[tokenEnd - 1]) {
		    			tokenEnd--;
		    		}
		    		if (tokenEnd > tokenStart && (char)0x0d == charBuffer[tokenEnd - 1]) {
		    			tokenEnd--;
		    		}
		    	}

		    	// Rewinds to the end of the longest match; characters read past it are read again
		    	// by the next scan.
		    	cursor = tokenEnd;
		    	// Records whether the accepted text ends in a line terminator, which decides
		    	// whether the next scan begins with the line-start marker.
		    	atLineStart = (tokenEnd > tokenStart)
		    	&& (((char)0x0d == charBuffer[tokenEnd - 1])
		    			|| ((char)0x0a == charBuffer[tokenEnd - 1])
		    			|| ((char)0x07ec == charBuffer[tokenEnd - 1])
		    			|| ((char)0x07ed == charBuffer[tokenEnd - 1]));
		    	
		    	break;
		    }
		}

		//
		// All remaining code performs the final actions associated with the
		// accepting state which last fully matched the input.
		//
		switch (peekState) {
		        
// Actions that return produce a token. Those that break fall through to the reset after the switch
// and keep scanning, which is how whitespace, comments and string pieces are consumed without
// being returned.
case 4:
    // start of a string literal; remember its delimiter
    stringValue = "";
    // The matched opening text is kept so that only the same text closes the string.
    delimiter = currentText();
    lexState = 2;
    break;
case 5:
    // enter the comment state
    lexState = 1;
    break;
case 7:
    return new Token(263, currentText(), lineNumber, charOffset, charOffset + 1);
case 24:
    //No action specified for this state.
    break;
case 1:
case 25:
    //No action specified for this state.
    break;
case 34:
case 26:
    // Plain text inside a string literal is collected into stringValue.
    stringValue += (currentText());
    break;
case 36:
case 32:
    String text36_32 = currentText();
    return new Token(260, text36_32, lineNumber, charOffset, charOffset + text36_32.length());
case 27:
    // Closes the string only when the matched text equals the opening delimiter; any other matched
    // closing candidate becomes part of the string. The returned token carries the collected
    // content without the delimiters.
    if (delimiter.equals(currentText())) {
        lexState = 0;
        System.out.println("String");
        return new Token(265, stringValue, lineNumber, charOffset, charOffset + stringValue.length());
    } else {
        stringValue += (currentText());
    }
    break;
case 2:
    //No action specified for this state.
    break;
case 23:
    // back to the default state
    lexState = 0;
    break;
case 12:
    return new Token(259, "quote", lineNumber, charOffset, charOffset + 1);
// Escaped quote and escaped backslash each append the single character they denote.
case 28:
    stringValue += "\"";
    break;
case 29:
    stringValue += "\\";
    break;
case 6:
    String text6 = currentText();
    return new Token(260, text6, lineNumber, charOffset, charOffset + text6.length());
case 8:
    String text8 = currentText();
    return new Token(257, text8, lineNumber, charOffset, charOffset + text8.length());
case 33:
    String text33 = currentText();
    return new Token(257, text33, lineNumber, charOffset, charOffset + text33.length());
case 40:
    String text40 = currentText();
    return new Token(260, text40, lineNumber, charOffset, charOffset + text40.length());
case 22:
    String text22 = currentText();
    return new Token(261, text22, lineNumber, charOffset, charOffset + text22.length());
case 38:
    String text38 = currentText();
    return new Token(260, text38, lineNumber, charOffset, charOffset + text38.length());
case 3:
    // The token type is the code of the first matched character rather than a fixed number.
    return new Token(currentText().charAt(0), currentText(), lineNumber, charOffset, charOffset + 1);
case 31:
    return new Token(currentText().charAt(0), currentText(), lineNumber, charOffset, charOffset + 1);
case 17:
    return new Token(41, currentText(), lineNumber, charOffset, charOffset + 1);
case 16:
    return new Token(40, currentText(), lineNumber, charOffset, charOffset + 1);
case 13:
    return new Token(257, currentText(), lineNumber, charOffset, charOffset + 1);
case 21:
    return new Token(257, currentText(), lineNumber, charOffset, charOffset + 1);
case 20:
    return new Token(257, currentText(), lineNumber, charOffset, charOffset + 1);
case 14:
    return new Token(257, currentText(), lineNumber, charOffset, charOffset + 1);
case 15:
    return new Token(257, currentText(), lineNumber, charOffset, charOffset + 1);
case 9:
    return new Token(257, currentText(), lineNumber, charOffset, charOffset + 1);
case 10:
    return new Token(257, currentText(), lineNumber, charOffset, charOffset + 1);
case 18:
    return new Token(262, "function", lineNumber, charOffset, charOffset + 1);
case 11:
    return new Token(258, "function", lineNumber, charOffset, charOffset + 1);
case 19:
    return new Token(262, "function", lineNumber, charOffset, charOffset + 1);
default:
			//
			// If the state wasn't matched, then there is an internal 
			// error in the Lexer, and it is reported here.
			//
			int index = 0;
			if (index >= 0 && index < errorMessages.length) {
			  System.out.print(errorMessages[index]);
			}
			else {
				System.out.print(errorMessages[0]);
			}
			System.out.flush();
		} // end of large switch statement
	// Resets the scan as at method entry after a non-returning action, so the outer loop starts a
	// fresh token in the possibly changed lexical state.
	currentState = startStates[lexState];
    peekState = -1;
    atBeginning = true;
       
    updateLineCount();
    
    if ((acceptStates[currentState] != 0)) {
        peekState = currentState;
        markTokenEnd();
        }
    	}
    }

    private final char read() throws IOException {
		// Fast path that hands out buffered characters; readSlow refills only when the cursor has
		// reached bufferLimit.
		if (cursor >= bufferLimit) {
			return readSlow();
		}
    	
		return charBuffer[cursor++];
	}
	
	private final char readSlow() throws IOException {
		// Before refilling, the current token is moved to index 0 so the space in front of it can
		// be reused. tokenEnd is shifted by the same amount and cursor is left just past the
		// copied text.
		if (tokenStart != 0) {
			int length = bufferLimit - tokenStart;
			int destIdx = 0;
    		
			for (int i = tokenStart; i < bufferLimit; i++) {
				charBuffer[destIdx++] = charBuffer[i];
			}
			
			tokenEnd -= tokenStart;
			tokenStart = 0;
			bufferLimit = length;
			cursor = length;
			
			int read = reader.read(charBuffer, bufferLimit, charBuffer.length - bufferLimit);
			// End of input is signalled by the sentinel character 129 rather than an exception;
			// nextToken checks for it.
			if (-1 == read) {
				return (char)129;
			}
			
			bufferLimit += read;
		}
		
		// Loops until at least one new character is available. The buffer is doubled only when it
		// is completely full, which happens when one token occupies all of it from index 0.
		while (cursor >= bufferLimit) {
			if (cursor >= charBuffer.length) {
				char newChar[] = new char[2 * charBuffer.length];
				for (int i = 0; i < charBuffer.length; i++) {
					newChar[i] = charBuffer[i];
				}
				
				charBuffer = newChar;
			}
			
			int read = reader.read(charBuffer, bufferLimit, charBuffer.length - bufferLimit);
			if (-1 == read) {
				return (char)129;
			}
			
			bufferLimit += read;
		}
		
		return charBuffer[cursor++];
	}

	 /**
	  * Opening text of the string literal being scanned; set when a string starts and compared
	  * against each closing candidate.
	  */
	 private String delimiter;

	 /**
	  * Content collected so far for the current string literal; reset to empty when a string
	  * starts.
	  */
	 private String stringValue; 
}
