/* Stand-in for the JGame engine (no registry serves it): a text font; style 1 is bold. */
package jgame;

public class JGFont {
    final String name;
    final int style;
    final double size;

    public JGFont(String name, int style, double size) {
        this.name = name;
        this.style = style;
        this.size = size;
    }
}
