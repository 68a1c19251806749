/*
 * Parses text such as "3/4" into an int numerator and denominator, keeps their double quotient as
 * the atom's numeric value, and prints back the ratio form it was built from.
 */
package lisp;

/**
 * Lisp rational number written as numerator/denominator.
 **/
public final class RatioValue extends Atom {

    private int numerator;

    private int denominator;

    public RatioValue(String ratio) {

        super(0.0);

        int slash;

        if ((slash = ratio.indexOf('/')) == -1) {
            throw new NumberFormatException(ratio + " is not a rational number");
        }

        this.numerator = Integer.parseInt(ratio.substring(0, slash));
        this.denominator = Integer.parseInt(ratio.substring(slash + 1));
        // The numerator is cast before dividing, so the fraction is kept: "1/4" gives 0.25, not 0.
        this.value = (double) numerator / denominator;
    }

    public final String toString() {
        return String.valueOf(numerator) + "/" + denominator;
    }

    public final Symbol getType() {
        return Symbol.intern("RATIONAL");
    }
}
