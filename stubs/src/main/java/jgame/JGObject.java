/*
 * Stand-in for the JGame engine (no registry serves it): a game object. It holds only object
 * members, since the game's objects look names up here before their enclosing game class.
 */
package jgame;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class JGObject {
    public double x, y, xspeed, yspeed, expiry;
    public int xdir = 1, ydir = 1, colid;

    final JGEngine engine = JGEngine.current;
    final String name;
    String gfx;
    boolean alive = true;
    private JGRectangle bbox, tilebbox;

    public JGObject(String name, boolean unique_id, double x, double y, int colid, String gfxname) {
        this(name, unique_id, x, y, colid, gfxname, -1);
    }

    /** Expiry > 0 counts down to removal; -1 never expires; -3 expires outside the view. */
    public JGObject(String name, boolean unique_id, double x, double y, int colid, String gfxname,
            int expiry) {
        this.name = unique_id ? name + engine.ids++ : name;
        this.x = x;
        this.y = y;
        this.colid = colid;
        this.gfx = gfxname;
        this.expiry = expiry;
        engine.add(this);
    }

    public void move() {}

    public void paint() {}

    public void hit(JGObject obj) {}

    public void remove() {
        engine.remove(this);
    }

    public void setGraphic(String gfxname) {
        gfx = gfxname;
    }

    /* The placeholder art has one frame a graphic, so no animation runs. */
    public void setAnimSpeed(double speed) {}

    /**
     * Does nothing in this stub, whereas JGame's startAnim resumes stepping through the object's
     * animation frames.
     */
    public void startAnim() {}

    /**
     * Does nothing in this stub, whereas JGame's stopAnim holds the animation on its current
     * frame.
     */
    public void stopAnim() {}

    public void setBBox(int x, int y, int width, int height) {
        bbox = new JGRectangle(x, y, width, height);
    }

    public void setTileBBox(int x, int y, int width, int height) {
        tilebbox = new JGRectangle(x, y, width, height);
    }

    /** The collision box, or with tiles the tile box, in playfield pixels; null when none. */
    Rectangle2D.Double box(boolean tiles) {
        JGRectangle b = tiles && tilebbox != null ? tilebbox : bbox;
        if (b != null)
            return new Rectangle2D.Double(x + b.x, y + b.y, b.width, b.height);
        if (gfx == null)
            return null;
        BufferedImage image = engine.image(gfx);
        return new Rectangle2D.Double(x, y, image.getWidth(), image.getHeight());
    }

    boolean overlaps(JGObject other) {
        Rectangle2D.Double mine = box(false), theirs = other.box(false);
        return mine != null && theirs != null && mine.intersects(theirs);
    }

    public JGPoint getCenterTile() {
        Rectangle2D.Double b = box(true);
        return new JGPoint((int) Math.floor(b.getCenterX() / engine.tilewidth),
                (int) Math.floor(b.getCenterY() / engine.tileheight));
    }

    public JGRectangle getTiles() {
        Rectangle2D.Double b = box(true);
        int x0 = (int) Math.floor(b.x / engine.tilewidth), y0 = (int) Math.floor(b.y / engine.tileheight);
        return new JGRectangle(x0, y0, (int) Math.ceil(b.getMaxX() / engine.tilewidth) - x0,
                (int) Math.ceil(b.getMaxY() / engine.tileheight) - y0);
    }

    /** Moves x onto a multiple of the tile width where it lies within gridsnapx px of one; y alike. */
    public void snapToGrid(int gridsnapx, int gridsnapy) {
        x = snap(x, engine.tilewidth, gridsnapx);
        y = snap(y, engine.tileheight, gridsnapy);
    }

    private static double snap(double pos, int tile, int within) {
        double grid = Math.round(pos / tile) * (double) tile;
        return Math.abs(grid - pos) <= within ? grid : pos;
    }
}
