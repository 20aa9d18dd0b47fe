/* Stand-in for the JGame engine (no registry serves it): a point, here mostly a tile index. */
package jgame;

public class JGPoint {
    public int x, y;

    public JGPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
