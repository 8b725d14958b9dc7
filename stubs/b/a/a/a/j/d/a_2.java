/*
 * Stand-in for a barcode detector's result, under its shrunk name.
 */
package b.a.a.a.j.d;

public class a_2 {

    /** The barcode's raw text. */
    public final String b;

    a_2(String rawValue) {
        b = rawValue;
    }
}
