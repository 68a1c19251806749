/*
 * Reads Lisp source into values, one token at a time from the Lexer. parse returns every
 * top-level expression in one list; lists are built of Pair cells ending in Pair.NIL.
 */
package lisp;

import java.io.IOException;
import java.io.Reader;

final class SExpParser {
    private static final Symbol QUOTE = Symbol.intern("QUOTE");
    private static final Symbol FUNCTION = Symbol.intern("FUNCTION");

    private Lexer lexer;
    private Token token;
    /** The token before token: the one readExpression is reading. */
    private Token previous;
    private boolean debug;

    /**
     * With debug set, every token read is printed to standard output.
     */
    SExpParser(boolean debug, Reader reader) {
        this.debug = debug;
        this.lexer = new Lexer(reader);
    }

    /**
     * Reads up to the end of the input and returns the list of all expressions read.
     */
    final Node parse() throws ParseException {
        try {
            next();
            return readList(264);
        } catch (IOException e) {
            throw new ParseException("Read error: " + e.getMessage());
        } catch (Error e) {
            // The Lexer throws Error on input that starts no token.
            throw error(e.getMessage());
        } catch (NumberFormatException e) {
            throw error("Bad number " + previous.text);
        }
    }

    private void next() throws IOException {
        previous = token;
        token = lexer.nextToken();
        if (debug) {
            System.out.println(token);
        }
    }

    private ParseException error(String message) {
        int line = (token == null) ? 1 : token.line + 1;
        return new ParseException("Syntax error at line " + line + ": " + message);
    }

    /**
     * Reads expressions until the token type end: 41 for ")" or 264 for the end of input. A "."
     * inside parentheses makes the next expression the tail of the list.
     */
    private Node readList(int end) throws IOException, ParseException {
        Pair first = null;
        Pair last = null;
        while (token.type != end) {
            if (token.type == 264) {
                throw error("missing )");
            }
            if (token.type == 263 && last != null && end == 41) {
                next();
                last.setCdr(readExpression());
                if (token.type != end) {
                    throw error("expected ) after the tail of a dotted list");
                }
                break;
            }
            Pair cell = new Pair(readExpression(), Pair.NIL.toNode());
            if (last == null) {
                first = cell;
            } else {
                last.setCdr(cell.toNode());
            }
            last = cell;
        }
        if (end != 264) {
            next();
        }
        return (first == null) ? Pair.NIL.toNode() : first.toNode();
    }

    private Node readExpression() throws IOException, ParseException {
        Token t = token;
        next();
        switch (t.type) {
        case 40:
            return readList(41);
        case 257:
            return Symbol.intern(t.text).toNode();
        case 260:
            return new Atom(Double.parseDouble(t.text)).toNode();
        case 261:
            return new RatioValue(t.text).toNode();
        case 265:
            return new StringValue(t.text).toNode();
        case 259:
            return new Pair(QUOTE.toNode(), new Pair(readExpression(), Pair.NIL.toNode()).toNode()).toNode();
        case 258:
            if (token.type != 259) {
                throw error("expected ' after #");
            }
            next();
            return new Pair(FUNCTION.toNode(), new Pair(readExpression(), Pair.NIL.toNode()).toNode()).toNode();
        case 262:
            if (token.type != 40) {
                throw error("expected ( after #C");
            }
            next();
            Node parts = readList(41);
            if (!parts.first().isNumber() || !parts.second().isNumber()) {
                throw error("#C takes two numbers");
            }
            return new ComplexValue((Atom) parts.first().value(), (Atom) parts.second().value()).toNode();
        default:
            throw error("unexpected " + t.text);
        }
    }
}
