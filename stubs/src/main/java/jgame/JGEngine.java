/*
 * Stand-in for the JGame engine (no registry serves it): the engine under StdGame, with the
 * playfield and its tiles, the media table, the objects, input, drawing and the window with its
 * frame loop. Written from the game's calls and ../shared/jgame-standin.md.
 */
package jgame;

import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class JGEngine implements KeyListener, MouseListener, MouseMotionListener {
    /** The engine that new objects join. */
    static JGEngine current;

    public int tilewidth, tileheight, pfwidth, pfheight;
    public double gamespeed = 1.0;

    int ids;
    private int viewwidth, viewheight, marginx, marginy;
    private double fps = 40;
    private JGColor fgcolor, bgcolor;
    private JGFont canvasfont;
    private String[][] tiles = new String[0][0];
    private String bgimage;
    private final Map<String, BufferedImage> images = new HashMap<>(), tileimages = new HashMap<>();
    private final Map<String, Integer> tilecids = new HashMap<>();
    private final Map<String, List<BufferedImage>> imagemaps = new HashMap<>();
    private final Map<String, Double> options = new HashMap<>();
    /** Live objects in name order, the order they move and are drawn in. */
    private final TreeMap<String, JGObject> objects = new TreeMap<>();
    /** Objects made while moveObjects or checkCollision runs; they join when it ends. */
    private final List<JGObject> joining = new ArrayList<>();
    private int busy;
    private final Random random = new Random();
    private final Set<Integer> keys = ConcurrentHashMap.newKeySet();
    private volatile boolean button1;
    private volatile int mousex, mousey;
    private Graphics2D g;
    private int outline;
    private JGColor outlinecolor;

    public JGEngine() {
        current = this;
    }

    /** For a host that embeds the game: no window; the host calls doFrame and drawFrame. */
    public void initEngineApplet() {
        initCanvas();
        initGame();
    }

    /** Opens a window of width x height px and runs the frame loop until it is closed. */
    public void initEngine(int width, int height) {
        initEngineApplet();
        BufferedImage shown = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Canvas canvas = new Canvas() {
            @Override
            public void update(Graphics screen) {
                paint(screen);
            }

            @Override
            public void paint(Graphics screen) {
                screen.drawImage(shown, 0, 0, null);
            }
        };
        canvas.setPreferredSize(new Dimension(width, height));
        canvas.addKeyListener(this);
        canvas.addMouseListener(this);
        canvas.addMouseMotionListener(this);
        Frame window = new Frame(getClass().getSimpleName());
        window.add(canvas);
        window.setResizable(false);
        window.pack();
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        window.setVisible(true);
        canvas.requestFocus();
        for (long next = System.nanoTime();; ) {
            doFrame();
            Graphics2D frame = shown.createGraphics();
            drawFrame(frame);
            frame.dispose();
            canvas.repaint();
            next += (long) (1e9 / fps);
            long wait = (next - System.nanoTime()) / 1_000_000;
            try {
                Thread.sleep(Math.max(wait, 0));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void initCanvas() {}

    public void initGame() {}

    /** One frame of game logic. */
    public void doFrame() {}

    public void paintFrame() {}

    /** Draws a frame: background image, tiles, each object and its paint(), then paintFrame(). */
    public void drawFrame(Graphics2D g) {
        this.g = g;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(color(bgcolor));
        g.fillRect(0, 0, viewwidth, viewheight);
        if (bgimage != null) {
            BufferedImage bg = image(bgimage);
            for (int y = 0; y < pfheight; y += bg.getHeight())
                for (int x = 0; x < pfwidth; x += bg.getWidth())
                    g.drawImage(bg, x, y, null);
        }
        for (int x = 0; x < tiles.length; x++)
            for (int y = 0; y < tiles[x].length; y++)
                if (!tiles[x][y].isEmpty())
                    g.drawImage(named(tileimages, tiles[x][y]), x * tilewidth, y * tileheight, null);
        g.setColor(color(fgcolor));
        if (canvasfont != null)
            setFont(canvasfont);
        for (JGObject o : objects.values())
            if (o.alive) {
                if (o.gfx != null)
                    drawImage(o.gfx, o.x, o.y);
                o.paint();
            }
        paintFrame();
    }

    // Canvas, playfield and tiles

    public void setCanvasSettings(int nx, int ny, int tilewidth, int tileheight, JGColor fg,
            JGColor bg, JGFont font) {
        this.tilewidth = tilewidth;
        this.tileheight = tileheight;
        viewwidth = nx * tilewidth;
        viewheight = ny * tileheight;
        fgcolor = fg;
        bgcolor = bg;
        canvasfont = font;
        setPFSize(nx, ny);
    }

    public void setPFSize(int nx, int ny) {
        tiles = new String[nx][ny];
        pfwidth = nx * tilewidth;
        pfheight = ny * tileheight;
        fillBG("");
    }

    /* The game asks for no wrap, no view offset, an empty tile of cid 0 outside the playfield
       and nothing of the render settings: what this stand-in always does. */
    public void setPFWrap(boolean wrapx, boolean wrapy, int shiftx, int shifty) {}

    /**
     * JGame moves the visible window over the playfield here; this stub ignores the call and
     * always draws from the playfield's top-left corner.
     */
    public void setViewOffset(int x, int y, boolean centre) {}

    /**
     * JGame sets the tile and cid found outside the playfield here; this stub ignores all three
     * arguments.
     */
    public void setTileSettings(String outside, int outsidecid, int preservecids) {}

    /**
     * JGame uses these settings when rendering images with transparency; this stub ignores both
     * arguments.
     */
    public void setRenderSettings(int alphathreshold, JGColor renderbg) {}

    public int pfTilesX() {
        return tiles.length;
    }

    public int pfWidth() {
        return pfwidth;
    }

    public int pfHeight() {
        return pfheight;
    }

    public int tileWidth() {
        return tilewidth;
    }

    public int tileHeight() {
        return tileheight;
    }

    public int viewWidth() {
        return viewwidth;
    }

    /** "" is an empty tile. */
    public void setTile(int x, int y, String tilename) {
        if (x >= 0 && y >= 0 && x < tiles.length && y < tiles[x].length)
            tiles[x][y] = tilename;
    }

    /** The cid that the media table gives the tile's name; 0 for "" and outside the playfield. */
    public int getTileCid(int x, int y) {
        if (x < 0 || y < 0 || x >= tiles.length || y >= tiles[x].length)
            return 0;
        return tilecids.getOrDefault(tiles[x][y], 0);
    }

    public void fillBG(String tilename) {
        for (String[] column : tiles)
            Arrays.fill(column, tilename);
    }

    /** The image repeated over the playfield behind the tiles. */
    public void setBGImage(String name) {
        bgimage = name;
    }

    // Media

    /**
     * Reads the media table, a resource beside the game class: one definition a line, fields
     * separated by tabs. An image has 5 (name, tilename or -, cid, file, img_op) and is a tile
     * with that cid where it has a tilename; an image map has 8 (name, file, xofs, yofs,
     * cellwidth, cellheight, skipx, skipy). Other lines are passed over.
     */
    public void defineMedia(String file) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(resource(file).openStream()))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\t");
                if (f.length == 5) {
                    BufferedImage image = ImageIO.read(resource(f[3]));
                    images.put(f[0], image);
                    if (!f[1].equals("-")) {
                        tileimages.put(f[1], image);
                        tilecids.put(f[1], Integer.parseInt(f[2]));
                    }
                } else if (f.length == 8) {
                    BufferedImage image = ImageIO.read(resource(f[1]));
                    int[] n = Arrays.stream(f, 2, 8).mapToInt(Integer::parseInt).toArray();
                    List<BufferedImage> cells = new ArrayList<>();
                    for (int y = n[1]; y + n[3] <= image.getHeight(); y += n[3] + n[5])
                        for (int x = n[0]; x + n[2] <= image.getWidth(); x += n[2] + n[4])
                            cells.add(image.getSubimage(x, y, n[2], n[3]));
                    imagemaps.put(f[0], cells);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private URL resource(String file) throws FileNotFoundException {
        URL url = getClass().getResource(file);
        if (url == null)
            throw new FileNotFoundException(file + " beside " + getClass().getName());
        return url;
    }

    BufferedImage image(String name) {
        return named(images, name);
    }

    private static <T> T named(Map<String, T> media, String name) {
        T found = media.get(name);
        if (found == null)
            throw new IllegalArgumentException("the media table has no " + name);
        return found;
    }

    // Objects

    void add(JGObject o) {
        if (busy > 0)
            joining.add(o);
        else
            join(o);
    }

    /** A new object replaces the live one of the same name. */
    private void join(JGObject o) {
        JGObject old = objects.put(o.name, o);
        if (old != null)
            old.alive = false;
    }

    void remove(JGObject o) {
        o.alive = false;
        if (busy == 0)
            objects.remove(o.name, o);
    }

    /** Ends a moveObjects or checkCollision: the removed go and the new join. */
    private void settle() {
        if (--busy > 0)
            return;
        objects.values().removeIf(o -> !o.alive);
        for (JGObject o : joining)
            if (o.alive)
                join(o);
        joining.clear();
    }

    private static boolean matches(JGObject o, String prefix, int cidmask) {
        return o.alive && (prefix == null || o.name.startsWith(prefix))
                && (cidmask == 0 || (o.colid & cidmask) != 0);
    }

    /** move(), then the speeds times xdir, ydir and gamespeed, then the expiry. */
    public void moveObjects(String prefix, int cidmask) {
        busy++;
        Rectangle2D.Double view = new Rectangle2D.Double(-marginx, -marginy,
                viewwidth + 2 * marginx, viewheight + 2 * marginy);
        for (JGObject o : objects.values())
            if (matches(o, prefix, cidmask)) {
                o.move();
                o.x += o.xspeed * o.xdir * gamespeed;
                o.y += o.yspeed * o.ydir * gamespeed;
                if (o.expiry > 0 && (o.expiry -= gamespeed) <= 0 || o.expiry == -3 && outside(o, view))
                    o.remove();
            }
        settle();
    }

    private static boolean outside(JGObject o, Rectangle2D.Double view) {
        Rectangle2D.Double box = o.box(false);
        return box != null && !box.intersects(view);
    }

    /** Each object sharing a bit with dstcid is hit by each other one sharing a bit with srccid. */
    public void checkCollision(int srccid, int dstcid) {
        busy++;
        for (JGObject a : objects.values())
            for (JGObject b : objects.values())
                if (a != b && a.alive && b.alive && and(a.colid, dstcid) && and(b.colid, srccid)
                        && a.overlaps(b))
                    a.hit(b);
        settle();
    }

    /* Tile hits go to hit_bg, which no object of the game has. */
    public void checkBGCollision(int tilecid, int objcid) {}

    public void removeObjects(String prefix, int cidmask) {
        for (JGObject o : new ArrayList<>(objects.values()))
            if (matches(o, prefix, cidmask))
                o.remove();
    }

    public JGObject getObject(String name) {
        JGObject o = objects.get(name);
        return o != null && o.alive ? o : null;
    }

    public int countObjects(String prefix, int cidmask) {
        return (int) objects.values().stream().filter(o -> matches(o, prefix, cidmask)).count();
    }

    /** Objects whose box is wholly outside the view widened by this margin expire when asked to. */
    public void setOffscreenMargin(int x, int y) {
        marginx = x;
        marginy = y;
    }

    // Input, from the window's listeners

    public boolean getKey(int code) {
        return keys.contains(code);
    }

    /** False until the key is pressed again. */
    public void clearKey(int code) {
        keys.remove(code);
    }

    public boolean getMouseButton(int button) {
        return button == 1 && button1;
    }

    public void clearMouseButton(int button) {
        if (button == 1)
            button1 = false;
    }

    public int getMouseX() {
        return mousex;
    }

    public int getMouseY() {
        return mousey;
    }

    public void keyPressed(KeyEvent e) {
        keys.add(e.getKeyCode());
    }

    public void keyReleased(KeyEvent e) {
        keys.remove(e.getKeyCode());
    }

    public void keyTyped(KeyEvent e) {}

    public void mousePressed(MouseEvent e) {
        mouseMoved(e);
        if (e.getButton() == MouseEvent.BUTTON1)
            button1 = true;
    }

    public void mouseReleased(MouseEvent e) {
        mouseMoved(e);
        if (e.getButton() == MouseEvent.BUTTON1)
            button1 = false;
    }

    public void mouseMoved(MouseEvent e) {
        mousex = e.getX();
        mousey = e.getY();
    }

    public void mouseDragged(MouseEvent e) {
        mouseMoved(e);
    }

    public void mouseClicked(MouseEvent e) {}

    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {}

    // What stands in for a host

    public boolean isMidlet() {
        return false;
    }

    /** Touch mode, with mouse button 1 as touch 0: -Djgame.android=true. */
    public boolean isAndroid() {
        return Boolean.getBoolean("jgame.android");
    }

    public boolean hasMultitouch() {
        return isAndroid();
    }

    public int[] touchGetIDs() {
        return button1 ? new int[] {0} : new int[0];
    }

    public double touchGetX(int id) {
        // The id is ignored because the mouse is the only touch; JGame on Android reports each
        // finger's own position.
        return mousex;
    }

    public double touchGetY(int id) {
        return mousey;
    }

    /** The options menu is a system property named after the key, kept within lower..upper. */
    public void optsAddNumber(String key, String title, String desc, double defaultvalue,
            double lower, double upper, double step, int decimals) {
        double value = defaultvalue;
        try {
            value = Double.parseDouble(System.getProperty(key, ""));
        } catch (NumberFormatException e) {
            // no such property: the default
        }
        options.put(key, value >= lower && value <= upper ? value : defaultvalue);
    }

    public double storeReadDouble(String key, double defaultvalue) {
        return options.getOrDefault(key, defaultvalue);
    }

    /** There is no browser here: prints the address and target. */
    public void invokeUrl(String url, String target) {
        // Unlike JGame, which opens the address in a browser, this stub only prints it.
        System.out.println(url + " " + target);
    }

    /** There is no sound here. */
    public void playAudio(String clip) {}

    public void setFrameRate(double fps, double maxframeskip) {
        // maxframeskip is ignored. JGame skips up to that many drawn frames when behind, while
        // initEngine's loop here draws every frame and only shortens its sleep.
        this.fps = fps;
    }

    public void setGameSpeed(double speed) {
        gamespeed = speed;
    }

    public double random(double min, double max) {
        return min + random.nextDouble() * (max - min);
    }

    /** One of min, min+step, ... up to max. */
    public int random(int min, int max, int step) {
        return min + step * random.nextInt((max - min) / step + 1);
    }

    public boolean and(int value, int mask) {
        return (value & mask) != 0;
    }

    public double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    // Drawing, into the frame being drawn

    public void setColor(JGColor colour) {
        g.setColor(color(colour));
    }

    private static Color color(JGColor c) {
        return new Color(c.r, c.g, c.b);
    }

    public void setFont(JGFont font) {
        g.setFont(new Font(font.name, font.style, 1).deriveFont((float) font.size));
    }

    /** 0 is the thinnest line. */
    public void setStroke(double width) {
        g.setStroke(new BasicStroke((float) width));
    }

    /** Text is drawn with an outline of this width and colour; 0 draws none. */
    public void setTextOutline(int width, JGColor colour) {
        outline = width;
        outlinecolor = colour;
    }

    /** Align -1 puts the text right of x, 0 centres it on x, 1 left of x; y is its top. */
    public void drawString(String s, double x, double y, int align) {
        FontMetrics metrics = g.getFontMetrics();
        float left = (float) (x - (align + 1) * metrics.stringWidth(s) / 2.0);
        float base = (float) y + metrics.getAscent();
        if (outline > 0) {
            Color text = g.getColor();
            g.setColor(color(outlinecolor));
            for (int dx = -outline; dx <= outline; dx += outline)
                for (int dy = -outline; dy <= outline; dy += outline)
                    g.drawString(s, left + dx, base + dy);
            g.setColor(text);
        }
        g.drawString(s, left, base);
    }

    /** Each char c is the image map's cell c - charoffset, the next cell width + spacing on. */
    public void drawImageString(String s, double x, double y, int align, String imgmap,
            int charoffset, int spacing) {
        List<BufferedImage> cells = named(imagemaps, imgmap);
        int step = cells.get(0).getWidth() + spacing;
        double left = x - (align + 1) * (s.length() * step - spacing) / 2.0;
        for (char c : s.toCharArray()) {
            g.drawImage(cells.get(c - charoffset), (int) left, (int) y, null);
            left += step;
        }
    }

    public void drawImage(String name, double x, double y) {
        g.drawImage(image(name), (int) x, (int) y, null);
    }

    /** Centred puts the middle at (x, y). */
    public void drawRect(double x, double y, double width, double height, boolean filled,
            boolean centred) {
        draw(new Rectangle2D.Double(centred ? x - width / 2 : x, centred ? y - height / 2 : y,
                width, height), filled);
    }

    public void drawOval(double x, double y, double width, double height, boolean filled,
            boolean centred) {
        draw(new Ellipse2D.Double(centred ? x - width / 2 : x, centred ? y - height / 2 : y,
                width, height), filled);
    }

    /** The game passes no colours (null): the polygon takes the current colour. */
    public void drawPolygon(double[] xs, double[] ys, JGColor[] colours, int n, boolean filled,
            boolean closed) {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(xs[0], ys[0]);
        for (int i = 1; i < n; i++)
            path.lineTo(xs[i], ys[i]);
        if (closed)
            path.closePath();
        draw(path, filled);
    }

    private void draw(Shape shape, boolean filled) {
        if (filled)
            g.fill(shape);
        else
            g.draw(shape);
    }
}
