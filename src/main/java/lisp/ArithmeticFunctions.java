/*
 * Built-in arithmetic and comparison procedures, selected by the printed name of the operator
 * symbol. Every argument is evaluated in the given environment through eval and cast to Atom, so
 * arithmetic works on doubles and a non-numeric result fails with ClassCastException. Arithmetic
 * results come back as a new Atom wrapped in a Node, and comparisons return Symbol.TRUE or
 * Symbol.NIL. Any other operator name raises ApduExecutionException.
 */
package lisp;

final class ArithmeticFunctions extends Procedure {
    public final Node apply(Symbol op, Node param, Environment env) {
        if (op.toString().equals("+") || op.toString().equals("PLUS")) {
            // Sums from left to right; with no arguments the loop never runs and the result is 0.
            // PLUS, DIFFERENCE, TIMES and QUOTIENT are other names of +, -, * and /.
            double sum = 0;
            Node rest;
            for (rest = param; !rest.isNil(); ) {
                Pair pair2 = (Pair) rest.getValue(); 
                Atom a2 = (Atom) eval(pair2.getCar(), env).getValue();
                sum += a2.value;
                rest = pair2.getCdr();                                                                   
            }
            return new Node(new Atom(sum));

        } else if (op.toString().equals("-") || op.toString().equals("DIFFERENCE")) {
            Node rest = param;
            double sum = 0; 
            // The first argument is read before any check, so at least one is needed.
            Pair pair2 = (Pair) rest.getValue();
            Atom a2 = (Atom) eval(pair2.getCar(), env).getValue();

            rest = pair2.getCdr();
            // A single argument is negated, so (- 5) gives -5. Otherwise it is the starting value
            // and the rest are subtracted, so (- 10 3 2) gives 5.
            if (rest.isNil()) {                                                                       
                sum = -a2.value;                                                                     
            } else {                                                                                  
                sum = a2.value;                                                                      
            }                                                                                                    
            while (!rest.isNil()) {                                                                       
                pair2 = (Pair) rest.getValue();                                                      
                a2 = (Atom) eval(pair2.getCar(), env).getValue();                                
                rest = pair2.getCdr();                                                               
                sum -= a2.value;                                                                                
            }
            return new Node(new Atom(sum));

        } else if (op.toString().equals("*") || op.toString().equals("TIMES")) {
            // Starts at 1, so (*) gives 1 and (* 2 3 4) gives 24.
            double sum = 1;
            Node rest;
            for (rest = param; !rest.isNil();) {
                Pair pair2 = (Pair) rest.getValue(); 
                Atom a2 = (Atom) eval(pair2.getCar(), env).getValue();
                sum *= a2.value;
                rest = pair2.getCdr();                                                                   
            }
            return new Node(new Atom(sum));                        
                                                  
        } else if (op.toString().equals("/") || op.toString().equals("QUOTIENT")) {
            Node rest = param;
            Pair pair2 = (Pair) rest.getValue();
            Atom a2 = (Atom) eval(pair2.getCar(), env).getValue();
            // The first argument is divided by each following one in turn, so (/ 12 3 2) gives 2.
            // Division by zero follows double rules and yields Infinity or NaN instead of
            // throwing.
            double sum = a2.value;
            rest = pair2.getCdr();                                                                       
            while (!rest.isNil()) {                                                                       
                pair2 = (Pair) rest.getValue();                                                      
                sum /= ((Atom) eval(pair2.getCar(), env).getValue()).value;                                
                rest = pair2.getCdr();                                                               
            }
            return new Node(new Atom(sum));

        } else if ("< > >= <= =".indexOf(op.toString()) >= 0) {
            return new Node(compare(op.toString(), param, env));    

        } else if (op.toString().equals("EXPT")) {
            // The first argument raised to the power of the second, so (expt 2 10) gives 1024.
            Atom a2 = (Atom) eval(param.car(), env).getValue();
            Atom a3 = (Atom) eval(param.cdr().car(), env).getValue();
            return new Node(new Atom(Math.pow(a2.value, a3.value)));

        } else if ("SQRT SIN COS TAN ASIN ACOS ATAN ABS LOG EXP".indexOf(op.toString()) >= 0) {
            // Each one-argument function is the java.lang.Math function of the same name; LOG is
            // the natural logarithm.
            double x = ((Atom) eval(param.car(), env).getValue()).value;
            switch (op.toString()) {
                case "SQRT": x = Math.sqrt(x); break;
                case "SIN": x = Math.sin(x); break;
                case "COS": x = Math.cos(x); break;
                case "TAN": x = Math.tan(x); break;
                case "ASIN": x = Math.asin(x); break;
                case "ACOS": x = Math.acos(x); break;
                case "ATAN": x = Math.atan(x); break;
                case "ABS": x = Math.abs(x); break;
                case "LOG": x = Math.log(x); break;
                default: x = Math.exp(x);
            }
            return new Node(new Atom(x));

        } else {
            throw new ApduExecutionException("Function not implemented in the library");
            
        }
    }

    final private Symbol compare(String s, Node rest, Environment env) {
        // The first two arguments are both evaluated up front, so at least two are required.
        Atom a2 = (Atom)eval(rest.car(), env).getValue();
        rest = rest.cdr();
        Atom a3 = (Atom)eval(rest.car(), env).getValue();
        rest = rest.cdr();

        if (s.equals(">")) {
            // Chained comparison: each adjacent pair is tested and the loop stops at the first
            // failing pair, leaving later arguments unevaluated. (> 3 2 1) gives TRUE, while (> 3
            // 1 2) stops at 1 and 2 and gives NIL.
            while (a2.value > a3.value && !rest.isNil()) {
                a2 = a3;
                a3 = (Atom)eval(rest.car(), env).getValue();
                rest = rest.cdr();
            }
            return (a2.value > a3.value) ? Symbol.TRUE : Symbol.NIL;
        } else if (s.equals("<")) {
            while (a2.value < a3.value && !rest.isNil()) {
                a2 = a3;
                a3 = (Atom)eval(rest.car(), env).getValue();
                rest = rest.cdr();
            }
            return (a2.value < a3.value) ? Symbol.TRUE : Symbol.NIL;
        } else if (s.equals("=")) {
            // Values are compared exactly as doubles, so (= 1 1.0) gives TRUE.
            while (a2.value == a3.value && !rest.isNil()) {
                a2 = a3;
                a3 = (Atom)eval(rest.car(), env).getValue();
                rest = rest.cdr();
            }
            return (a2.value == a3.value) ? Symbol.TRUE : Symbol.NIL;
        } else if (s.equals("<=")) {
            while (a2.value <= a3.value && !rest.isNil()) {
                a2 = a3;
                a3 = (Atom)eval(rest.car(), env).getValue();
                rest = rest.cdr();
            }

            return (a2.value <= a3.value) ? Symbol.TRUE : Symbol.NIL;
        } else if (s.equals(">=")) {
            while (a2.value >= a3.value && !rest.isNil()) {
                a2 = a3;
                a3 = (Atom)eval(rest.car(), env).getValue();
                rest = rest.cdr();
            }
            return (a2.value >= a3.value) ? Symbol.TRUE : Symbol.NIL;
        } else {
            throw new ApduExecutionException("Symbol Unknown");
        }
    }

    public final String describe() {
        // Names are separated and terminated by semicolons, including the last one.
        return "expt;sqrt;sin;cos;tan;asin;acos;atan;abs;log;exp;times;plus;difference;quotient;+;-;*;/;<;>;>=;<=;=;";
    }
}
