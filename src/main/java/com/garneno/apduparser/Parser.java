/*
 * Splits an APDU script into statements. Each line is one statement written without its outer
 * parentheses, its first word naming the function; a line ending in "\" goes on with the next, and
 * blank lines are skipped. Every statement becomes one Lisp call, stored as a String in the given
 * Vector. In a CMD statement the hex words become 'h arguments: neighbouring two-digit words join
 * into one, and any other even-length word of hex digits and x wildcards stands alone.
 */
package com.garneno.apduparser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.util.Vector;

public class Parser {

    private boolean debug;

    /**
     * With debug set, every statement is also printed to the output as it is read.
     */
    public Parser(boolean debug) {
        this.debug = debug;
    }

    /**
     * Fills tokens with one Lisp call per statement and returns the script text read, or null
     * after printing the reason to out when the script cannot be read.
     */
    public final String parse(Reader reader, PrintStream out, Vector tokens) {
        BufferedReader in = new BufferedReader(reader);
        StringBuffer script = new StringBuffer();
        String statement = "";
        String line;
        try {
            while ((line = in.readLine()) != null) {
                script.append(line).append('\n');
                String trimmed = line.trim();
                if (trimmed.endsWith("\\")) {
                    statement += trimmed.substring(0, trimmed.length() - 1) + " ";
                    continue;
                }
                addStatement(statement + trimmed, out, tokens);
                statement = "";
            }
        } catch (IOException ex) {
            out.println("Cannot read the script: " + ex.getMessage());
            return null;
        }
        addStatement(statement, out, tokens);
        return script.toString();
    }

    private void addStatement(String statement, PrintStream out, Vector tokens) {
        Vector words = splitWords(statement);
        if (words.isEmpty()) {
            return;
        }
        boolean hexArguments = ((String) words.elementAt(0)).equalsIgnoreCase("CMD");
        StringBuffer call = new StringBuffer("(").append(words.elementAt(0));
        String hexRun = "";
        for (int i = 1; i < words.size(); i++) {
            String word = (String) words.elementAt(i);
            if (hexArguments && word.length() == 2 && isHex(word, false)) {
                hexRun += word;
                continue;
            }
            if (hexRun.length() > 0) {
                call.append(" 'h").append(hexRun);
                hexRun = "";
            }
            if (hexArguments && word.length() % 2 == 0 && isHex(word, true)) {
                call.append(" 'h").append(word);
            } else {
                call.append(' ').append(word);
            }
        }
        if (hexRun.length() > 0) {
            call.append(" 'h").append(hexRun);
        }
        call.append(')');
        if (debug) {
            out.println(call);
        }
        tokens.addElement(call.toString());
    }

    /**
     * Splits at blanks; a word in double quotes is one word, spaces and quotes included.
     */
    private Vector splitWords(String statement) {
        Vector words = new Vector();
        int i = 0;
        while (i < statement.length()) {
            if (Character.isWhitespace(statement.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            if (statement.charAt(i) == '"') {
                i = statement.indexOf('"', i + 1);
                i = (i == -1) ? statement.length() : i + 1;
            } else {
                while (i < statement.length() && !Character.isWhitespace(statement.charAt(i))) {
                    i++;
                }
            }
            words.addElement(statement.substring(start, i));
        }
        return words;
    }

    private boolean isHex(String word, boolean wildcards) {
        for (int i = 0; i < word.length(); i++) {
            char ch = Character.toLowerCase(word.charAt(i));
            if (Character.digit(ch, 16) == -1 && !(wildcards && ch == 'x')) {
                return false;
            }
        }
        return word.length() > 0;
    }
}
