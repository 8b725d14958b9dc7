/*
 * Stand-in for ZXing's reader exception, under its shrunk name: no code could be read.
 */
package b.a.b;

public class j extends Exception {

    public j(Throwable cause) {
        super(cause);
    }
}
