/* Stand-in for the JGame engine (no registry serves it): an RGB colour. */
package jgame;

public class JGColor {
    public static final JGColor black = new JGColor(0, 0, 0), white = new JGColor(255, 255, 255),
            red = new JGColor(255, 0, 0), orange = new JGColor(255, 160, 0),
            yellow = new JGColor(255, 255, 0), green = new JGColor(0, 255, 0),
            cyan = new JGColor(0, 255, 255), blue = new JGColor(0, 0, 255),
            magenta = new JGColor(255, 0, 255);

    final int r, g, b;

    public JGColor(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }
}
