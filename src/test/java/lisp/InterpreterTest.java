/*
 * Checks the Lisp interpreter one form at a time: each string goes through LispValue.parse and
 * ApduInterpreter.eval, and the result's printed form is compared as text. Errors are compared by
 * their ApduExecutionException messages and reader errors by ParseException, so any change in the
 * interpreter's wording breaks these tests.
 */
package lisp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The interpreter's jobs, each run as the script runner runs it: LispValue.parse, then eval.
 */
class InterpreterTest {
    /**
     * An instance field under JUnit's default per-method lifecycle, so bindings made by SETQ or
     * DEFUN last for the rest of one test method but never carry into another.
     */
    private final ApduInterpreter interpreter = new ApduInterpreter();

    /**
     * Compares printed forms, so truth values read as T and NIL and lists as their parenthesised
     * text.
     */
    private String eval(String text) throws ParseException {
        return interpreter.eval(LispValue.parse(text)).toString();
    }

    /**
     * Fails the test unless evaluation throws ApduExecutionException; a ParseException from the
     * reader makes the assertion fail instead.
     */
    private String error(String text) {
        return assertThrows(ApduExecutionException.class, () -> eval(text)).getMessage();
    }

    @Test
    void arithmeticAndChainedComparisons() throws Exception {
        // Arithmetic takes any number of arguments and folds left, so (- 10 3 2) is 10-3-2 = 5; a
        // lone argument to - is negated, and 5/2 gives 2.5 rather than a truncated integer.
        assertEquals("6", eval("(+ 1 2 3)"));
        assertEquals("5", eval("(- 10 3 2)"));
        assertEquals("-5", eval("(- 5)"));
        assertEquals("2", eval("(/ 12 3 2)"));
        assertEquals("2.5", eval("(/ 5 2)"));
        // A chained comparison holds only if every adjacent pair does: 3>1 holds but 1>2 does not,
        // so (> 3 1 2) is NIL.
        assertEquals("T", eval("(< 1 2 3)"));
        assertEquals("NIL", eval("(> 3 1 2)"));
        // The word-named operators behave like the symbols: (1+3)*(5-3)/2 = 4, and 2^10 + 4 + 1 =
        // 1029.
        assertEquals("4", eval("(QUOTIENT (TIMES (PLUS 1 3) (DIFFERENCE 5 3)) 2)"));
        assertEquals("1029", eval("(+ (EXPT 2 10) (SQRT 16) (ABS -1))"));
    }

    @Test
    void assignmentBindingAndConditions() throws Exception {
        // X is 5, SET on the quoted symbol Y stores 6, and SETF returns the 7 it stores, so X+Y+Z
        // = 18.
        eval("(SETQ X 5)");
        eval("(SET 'Y (+ X 1))");
        assertEquals("7", eval("(SETF Z 7)"));
        assertEquals("18", eval("(+ X Y Z)"));
        // LET binds in parallel and restores outer values afterwards: X is 5 again after it, and
        // W's initial form still sees the outer X, 5, whereas LET* binds in order so B sees A.
        assertEquals("3", eval("(LET ((X 1) (Y 2)) (+ X Y))"));
        assertEquals("5", eval("X"));
        assertEquals("5", eval("(LET ((X 1) (W X)) W)"));
        assertEquals("2", eval("(LET* ((A 1) (B (+ A 1))) B)"));
        assertEquals("1", eval("(LET NIL 1)"));
        // COND yields the value of the first clause whose test is true, and NIL when none is.
        assertEquals("YES", eval("(COND ((EQ 1 2) 'NO) (T 'YES))"));
        assertEquals("NIL", eval("(COND ((EQ 1 2) 'NO))"));
        assertEquals("T", eval("(EQ 'A 'A)"));
        assertEquals("T", eval("(EQ X X)"));
        assertEquals("NIL", eval("(EQ 'A 'B)"));
        assertEquals("T", eval("(EQUAL '(1 (2)) '(1 (2)))"));
        assertEquals("NIL", eval("(EQUAL '(1 2) '(1 3))"));
        assertEquals("T", eval("(NOT NIL)"));
        // Only NIL is false, so 0 counts as true and NOT of it is NIL.
        assertEquals("NIL", eval("(NOT 0)"));
        // LEN recurses on CDR until the list is NIL: (1 2 3) gives 1+1+1+0 = 3.
        eval("(DEFUN LEN (L) (COND ((NOT L) 0) (T (+ 1 (LEN (CDR L))))))");
        assertEquals("3", eval("(LEN '(1 2 3))"));
        // OR and AND stop at the deciding argument, so the ERROR forms after it never run; OR
        // returns the first non-NIL value and AND the last value.
        assertEquals("3", eval("(OR NIL 3 (ERROR \"not reached\"))"));
        assertEquals("2", eval("(AND 1 2)"));
        assertEquals("NIL", eval("(AND NIL (ERROR \"not reached\"))"));
    }

    @Test
    void princPrintsToTheInterpreterOutput() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // setOutput redirects PRINC's printing to the buffer; PRINC also returns its string as the
        // form's value, and trim allows for any line end it adds.
        interpreter.setOutput(new PrintStream(bytes, true));
        assertEquals("hello", eval("(PRINC \"hello\")"));
        assertEquals("hello", bytes.toString().trim());
    }

    @Test
    void listsPredicatesApplyEvalAndError() throws Exception {
        assertEquals("1", eval("(CAR '(1 2))"));
        assertEquals("(2)", eval("(CDR '(1 2))"));
        // CONS onto a non-list makes a dotted pair, and onto a list prepends the element.
        assertEquals("(1 . 2)", eval("(CONS 1 2)"));
        assertEquals("(0 1 2)", eval("(CONS 0 '(1 2))"));
        // NTH counts from 0 and gives NIL past the end instead of throwing.
        assertEquals("B", eval("(NTH 1 '(A B C))"));
        assertEquals("NIL", eval("(NTH 5 '(A B))"));
        assertEquals("(1 2 3)", eval("(APPEND '(1) NIL '(2 3))"));
        // NCONC joins onto the list held in L and returns the joined list.
        eval("(SETQ L '(1))");
        assertEquals("(1 2)", eval("(NCONC L '(2))"));
        assertEquals("T", eval("(LISTP '(1))"));
        assertEquals("NIL", eval("(LISTP 1)"));
        assertEquals("T", eval("(STRINGP \"s\")"));
        assertEquals("NIL", eval("(STRINGP 'S)"));
        // NIL counts as an atom, and 1/2 is read as a number.
        assertEquals("T", eval("(ATOM NIL)"));
        assertEquals("NIL", eval("(ATOM '(1))"));
        assertEquals("T", eval("(NUMBERP 1/2)"));
        assertEquals("NIL", eval("(NUMBERP 'A)"));
        eval("(SETQ BOUND 1)");
        assertEquals("T", eval("(BOUNDP 'BOUND)"));
        assertEquals("NIL", eval("(BOUNDP 'UNBOUND)"));
        // APPLY takes a quoted function name and a list of arguments; EVAL evaluates a quoted
        // form; ERROR's message is prefixed with ERROR: .
        assertEquals("6", eval("(APPLY '+ '(1 2 3))"));
        assertEquals("A", eval("(APPLY 'CAR '((A B)))"));
        assertEquals("2", eval("(EVAL '(+ 1 1))"));
        assertEquals("ERROR: boom", error("(ERROR \"boom\")"));
    }

    @Test
    void functionsMacrosBlocksAndTagbody() throws Exception {
        // DEFUN returns the function's name; a body of several forms runs in order and returns its
        // last value, so STEPS 4 gives (4+1)*2 = 10.
        assertEquals("INC", eval("(DEFUN INC (X) (+ X 1))"));
        assertEquals("42", eval("(INC 41)"));
        eval("(DEFUN STEPS (X) (SETQ N X) (SETQ N (+ N 1)) (SETQ N (* N 2)) N)");
        assertEquals("10", eval("(STEPS 4)"));
        // This macro's call returns its body's last value, 1+100 = 101.
        eval("(DEFMACRO MM (A) (SETQ MMV A) (+ A 100))");
        assertEquals("101", eval("(MM 1)"));
        // &KEY parameters are passed as :NAME value pairs; a missing one takes its default or NIL,
        // so (KF) is (CONS 1 NIL), printed (1).
        eval("(DEFUN KF2 (X &KEY Y) (CONS X Y))");
        assertEquals("(1 . 2)", eval("(KF2 1 :Y 2)"));
        eval("(DEFUN KF (&KEY (A 1) B) (CONS A B))");
        assertEquals("(1)", eval("(KF)"));
        // RETURN-FROM leaves the named block at once with its value, a block without one returns
        // its last form, and RETURN-FROM NIL reaches out of a TAGBODY to the enclosing NIL block.
        assertEquals("9", eval("(BLOCK B (RETURN-FROM B 9) 1)"));
        assertEquals("1", eval("(BLOCK B 1)"));
        assertEquals("DONE", eval("(BLOCK NIL (TAGBODY (RETURN-FROM NIL 'DONE)))"));
        // GO SKIP jumps over (SETQ K 99), so K goes from 0 to 1; TAGBODY itself returns NIL, and a
        // GO to a tag absent from the body throws.
        assertEquals("NIL", eval("(TAGBODY (SETQ K 0) (GO SKIP) (SETQ K 99) SKIP (SETQ K (+ K 1)))"));
        assertEquals("1", eval("K"));
        assertEquals("Undefined tag found: NOWHERE", error("(TAGBODY (GO NOWHERE))"));
        // FUNCTION on a user function gives its LAMBDA form, #' on a built-in gives back the name,
        // and a non-symbol argument throws.
        assertEquals("(LAMBDA (X) (+ X 1))", eval("(FUNCTION INC)"));
        assertEquals("CAR", eval("#'CAR"));
        assertEquals("Expression in not a function definition", error("(FUNCTION 3)"));
    }

    @Test
    void arraysAndTypes() throws Exception {
        // MAKE-ARRAY fills each element with its row-major index: in a 2x3 array element (1 2) is
        // 1*3+2 = 5, in 2x3x4 element (1 2 3) is 1*12+2*4+3 = 23, and AREF needs one index per
        // dimension.
        assertEquals("#2A((0 1 2)(3 4 5))", eval("(MAKE-ARRAY '(2 3))"));
        assertEquals("5", eval("(AREF (MAKE-ARRAY '(2 3)) 1 2)"));
        assertEquals("23", eval("(AREF (MAKE-ARRAY '(2 3 4)) 1 2 3)"));
        assertEquals("Invalid index", error("(AREF (MAKE-ARRAY '(2 3)) 1)"));
        // TYPE-OF calls a one-dimensional array VECTOR and a quoted LAMBDA list FUNCTION.
        assertEquals("VECTOR", eval("(TYPE-OF (MAKE-ARRAY 3))"));
        assertEquals("RATIONAL", eval("(TYPE-OF 1/2)"));
        assertEquals("COMPLEX", eval("(TYPE-OF #C(1 2))"));
        assertEquals("INTEGER", eval("(TYPE-OF 3)"));
        assertEquals("FUNCTION", eval("(TYPE-OF '(LAMBDA (X) X))"));
        // EQUAL compares complex numbers part by part and does not match 1 with #C(1 2).
        assertEquals("T", eval("(EQUAL #C(1 2) #C(1 2))"));
        assertEquals("NIL", eval("(EQUAL #C(1 2) #C(1 3))"));
        assertEquals("NIL", eval("(EQUAL 1 #C(1 2))"));
    }

    @Test
    void loadRunsAFileOfForms(@TempDir Path dir) throws Exception {
        // The ; comment line is skipped, and LOAD's definitions stay in this interpreter, so
        // DOUBLE of LOADED is 2*20 = 40; a missing file's error names the file.
        Path file = dir.resolve("forms.lisp");
        Files.writeString(file, "; definitions\n(SETQ LOADED 20)\n(DEFUN DOUBLE (X) (* 2 X))\n");
        eval("(LOAD \"" + file + "\")");
        assertEquals("40", eval("(DOUBLE LOADED)"));
        assertTrue(error("(LOAD \"" + dir.resolve("missing.lisp") + "\")").contains("missing.lisp"));
    }

    @Test
    void errorPathsAnswerWithTheInterpretersMessages() throws Exception {
        // An unknown symbol gets one message as a variable and another, with a capital S, as a
        // function call.
        assertEquals("Undefined symbol: NOSUCH", error("NOSUCH"));
        assertEquals("Undefined Symbol: NOSUCH", error("(NOSUCH 1)"));
        eval("(DEFUN ONE (X) X)");
        // Too few arguments names the failing form; too many is checked only by the message's
        // start.
        assertEquals("Wrong number of arguments while evaluating (ONE)", error("(ONE)"));
        assertTrue(error("(ONE 1 2)").startsWith("Unexpected arguments (2)"));
        assertEquals("Function not implemented in the library", error("(SYMBOLS)"));
        // An unclosed list fails in the reader, so it surfaces as ParseException with the line
        // number.
        assertEquals("Syntax error at line 1: missing )", assertThrows(ParseException.class, () -> eval("(+ 1")).getMessage());
    }

    @Test
    void readerBuildsListsQuotesAndRejectsOtherInput() throws Exception {
        // Interpreter.parse wraps all top-level forms in one list: a quote reads as (QUOTE X), #'
        // as (FUNCTION F), a string prints without quotes, and () reads as NIL.
        Node all = Interpreter.parse("(A . B) 'X #'F \"two words\" () (1 2)");
        assertEquals("((A . B) (QUOTE X) (FUNCTION F) two words (NIL) (1 2))", all.toString());
        // Non-ASCII text survives reading, and a ; comment runs to the end of the line.
        assertEquals("(café)", Interpreter.parse("\"café\" ; naïve\n").toString());
        assertTrue(all.nth(3).isString());
        assertTrue(all.nth(4).isNil());
        assertTrue(assertThrows(ParseException.class, () -> Interpreter.parse("(A)\n`B")).getMessage().contains("line 2"));
        assertThrows(ParseException.class, () -> Interpreter.parse("(A ,B)"));
        assertThrows(ParseException.class, () -> Interpreter.parse("(A . B C)"));
        assertThrows(ParseException.class, () -> Interpreter.parse("#C(A 1)"));
        // This rational with an eleven-digit numerator is refused, and the message ends with the
        // number as written.
        assertTrue(assertThrows(ParseException.class, () -> Interpreter.parse("(99999999999/2)")).getMessage().endsWith("Bad number 99999999999/2"));
    }
}
