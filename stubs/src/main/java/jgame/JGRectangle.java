/* Stand-in for the JGame engine (no registry serves it): a rectangle of pixels or tiles. */
package jgame;

public class JGRectangle {
    public int x, y, width, height;

    public JGRectangle(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
