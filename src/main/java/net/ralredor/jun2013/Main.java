/*
 * A tile-based platform game built on the JGame StdGame framework. The title screen chooses a
 * starting level; defineLevel then lays out six walkway rows with ladders between them and places
 * the first enemies and the player. Each in-game frame counts down a time bonus, moves every
 * object, runs collisions, and spawns bonus items, barrels, falling enemies and flying enemies at
 * rates scaled by levelspeed. The player object reads keyboard or multitouch drag input and treats
 * tiles whose cid has bit 16 as climbable. Collecting total_goals bonus items ends the level, and
 * any other collision kills the player. Level state such as stage, level, levelspeed, the hazard
 * flags and score lives in Main fields that the inner classes read directly.
 */
package net.ralredor.jun2013;

import jgame.JGColor;
import jgame.JGFont;
import jgame.JGObject;
import jgame.JGPoint;
import jgame.JGRectangle;
import jgame.platform.StdGame;

public class Main extends StdGame {

    public static void main(String[] args) {
        // The size must match initCanvas: 24 tiles × 36 px = 864 wide and 18 tiles × 36 px = 648
        // high.
        new Main(new JGPoint(864,648));
    }
    public Main() { initEngineApplet(); }
    public Main(JGPoint size) { initEngine(size.x, size.y); }

    @Override
    public void initCanvas() {
        // Every position in this file assumes 36-pixel tiles; offsets such as +18 (half a tile)
        // and 108 (three tiles, one walkway row) come from this size.
        setCanvasSettings(24, 18,     // width and height in tiles
                          36, 36,     // width and height of one tile
                          JGColor.black, // foreground colour
                          JGColor.black, // background colour
                          null);         // default font
    }

    @Override
    public void initGame() {
        defineMedia("media.tbl");
        // A midlet runs at 20 frames per second with game speed 1.8, and any other platform runs
        // at 40 frames per second; only code that scales by gamespeed (timers and waits) follows
        // the speed factor.
        if(isMidlet()) {
            setFrameRate(20,1);
            setGameSpeed(1.8);
        }
        else if(isAndroid())
            setFrameRate(40,1);
        else
            setFrameRate(40,1);
	setRenderSettings(64, null);
        setOffscreenMargin(72,72);
        // The start, life-lost and game-over sequences play while the game is running rather than
        // replacing it, and the game-over sequence lasts 120 ticks.
        startgame_ingame = true;
        lifelost_ingame = true;
        startgame_ticks = 0;
        gameover_ticks = 120;
        gameover_ingame = true;
	status_font = new JGFont("Arial", 1, 32);
	title_font = new JGFont("Arial", 1, 50);
        // Registers the "sensitivity" setting that FEPlayer.move reads back with storeReadDouble
        // on Android, scaling both drag speed and the vertical drag threshold.
        optsAddNumber("sensitivity","Control sensitivity","Sets control sensitivity",
            1,0.5,5,0.1,1);
    }

    /**
     * Zero-based level chosen on the title screen; it is shown as startlevel+1 and clamped to
     * 0..11 by doFrameTitle.
     */
    int startlevel = 0;

    @Override
    public void startTitle() {
        // Resets the playfield to a plain 24×18 area with no tiles or objects, so a game left on
        // the title screen does not leave sprites behind.
        setTileSettings("", 0, 0);
        setPFWrap(false, false, 0, 0);
        setPFSize(24,18);
        setViewOffset(0, 0, false);
        setBGImage("splash_image");
        removeObjects(null, 0);
        fillBG("");
        instructions_selected = false;
    }
    @Override
    public void doFrameTitle() {
        if (getMouseButton(1)) {
            int x = getMouseX();
            int y = getMouseY();
            // The click bands are measured from the playfield height; at 648 px they are 176..266
            // for the web link, 294..374 for start, 374..464 for the level selector and 476..566
            // for continue. At the shared edge of 374 the start band wins because it is tested
            // first.
            if(y >= pfHeight()/3-40 && y <= pfHeight()/3+50) {
                if(x >= pfWidth()/5 && x <= pfWidth()*4/5)
                    invokeUrl("http://games.example/","_blank");
            } else if(y >= pfHeight()/2-30 && y <= pfHeight()/2+50) {
                // Starting a new game clears both instruction flags, so the hints in
                // paintFrameInGame play again.
                instructions_shown = false;
                elev_instructions_shown = false;
                startGame(startlevel);
            } else if(y >= pfHeight()/2+50 && y <= pfHeight()/2+140) {
                // The left half of the selector band lowers the level and the right half raises
                // it.
                startlevel += x < pfWidth()/2 ? -1 : 1;
                if(startlevel < 0) startlevel = 0;
                if(startlevel > 11) startlevel = 11;
                // Clearing the button makes one click change the level by exactly one step,
                // instead of once per frame while the button is held.
                clearMouseButton(1);
            } else if(stage != 0 && y >= pfHeight()*3/4-10 && y <= pfHeight()*3/4+80) {
                // Continue is offered only when stage is nonzero, and it restarts at that stage
                // with the instructions marked as already seen.
                startGame(stage);
                instructions_shown = true;
            }
        }
    }
    @Override
    public void paintFrameTitle() {
        setColor(JGColor.black);
	setFont(big_font);
        drawString("Start game",pfWidth()/2,pfHeight()/2-20,0);
	setFont(title_font);
        drawString("<< start at level "+(startlevel+1)+" >>",pfWidth()/2,pfHeight()/2+70,0);
        if(stage != 0) {
            setFont(big_font);
            drawString("Continue game",pfWidth()/2,pfHeight()*3/4,0);
            setFont(title_font);
            drawString("at level "+(stage+1),pfWidth()/2,pfHeight()*3/4+65,0);
        }
    }

    // initialize once-per-game variables
    @Override
    public void initNewGame(int level_selected) {
        // stage and level start equal; graphics and tiles are chosen from stage (modulo 6 or 12),
        // while difficulty in defineLevel is chosen from level.
        stage = level_selected;
        level = level_selected;
        score = 0;
        lives = initial_lives;
        next_life_at = 1000;
    }
    
    /**
     * Each time score passes the next 1000-point mark, the mark moves up by 1000 and a life is
     * added, capped at 9 lives. The mark still advances when the cap is reached, so that
     * threshold's life is lost rather than saved.
     */
    void checkExtraLife() {
        if(score >= next_life_at) {
            if(lives < 9) lives++;
            next_life_at += 1000;
            playAudio("extralife");
        }
    }

    /**
     * Twelve hues in rainbow order, indexed by seqtimer, gametime or expiry modulo the array
     * length to make text and particles cycle colour.
     */
    JGColor cyclecol2[] = {
        JGColor.red,
        new JGColor(255,140,0),
        JGColor.yellow,
        new JGColor(140,255,0),
        JGColor.green,
        new JGColor(0,255,140),
        JGColor.cyan,
        new JGColor(0,140,255),
        JGColor.blue,
        new JGColor(140,0,255),
        JGColor.magenta,
        new JGColor(255,0,140),
    };
    JGColor cyclecol[] = {JGColor.red,JGColor.yellow,JGColor.green,JGColor.cyan,JGColor.blue,JGColor.magenta};
    /**
     * Fire colours, red to white and back, used by enemy explosions and by the instruction text.
     */
    JGColor explocol[] = {JGColor.red,JGColor.orange,JGColor.yellow,JGColor.white,JGColor.yellow,JGColor.orange};
    
    JGFont msg_font = new JGFont("Arial", 1, 37);
    JGFont big_font = new JGFont("Arial", 1, 65);
    /**
     * Counts down by one per in-game frame from 1000 (1250 from level 6); whatever is left,
     * rounded down to a multiple of 5, is added to the score when the level ends.
     */
    int timebonus;
    double levelspeed = 1.0;
    /**
     * total_goals is the number of bonus items to collect; goals_achieved is incremented by
     * FEPlayer.hit.
     */
    int total_goals;
    int goals_achieved;
    int goals_drawn = 0;
    int lives_drawn = 0;
    int next_life_at = 0;

    @Override
    public void paintFrame() {
        setFont(status_font);
        setColor(JGColor.black);
        // status line at the bottom
        int txtypos = pfHeight()-tileHeight();
        // Numbers are drawn with the "numbers" image font along the bottom tile row, y = 648 − 36
        // = 612.
        drawImageString(""+score, 3, txtypos, -1, "numbers", 48, -3);
        drawImage("txt-bonus", pfWidth()/2-110, txtypos);
        drawImageString(""+roundTo5(timebonus), pfWidth()/2, txtypos, -1, "numbers", 48, -3);
        // The icon shown beside the remaining-goal count uses the same image name as the bonus
        // items spawned in doFrameInGame.
        drawImage("bonus"+(stage % 12), pfWidth()-40-50, txtypos);
        drawImageString(""+(total_goals - goals_achieved), pfWidth()-50, txtypos, -1, "numbers", 48, -3);
        if(goals_drawn != total_goals - goals_achieved) {
            for(int i = 0; i < 10; i++) {
            }
        }
        // draw lives left
        if(lives_drawn != lives) {
            // Lives appear as "pl" tiles along row 0 from the rightmost column leftwards; for 3
            // lives columns 23, 22 and 21 get the tile, and columns down to 14 are cleared.
            for(int i = 0; i < 10; i++)
                setTile(pfTilesX()-1-i, 0, i < lives ? "pl" : "");
        }
    }
    
    /**
     * Integer division truncates, so 998 becomes 995 and 4 becomes 0.
     */
    int roundTo5(int val) {
        return (val/5)*5;
    }

    boolean barrels;
    boolean bouncing;
    boolean elevators;
    boolean bouncing_barrels;
    boolean flying;
    double baseang;

    @Override
    public void defineLevel() {
        // Levels repeat a six-step hazard pattern; levcyc picks the step and level/6 raises the
        // speed.
        int levcyc = level % 6;
        // For example, level 7 gives 1.15 and level 13 gives 1.4, while levels 0 and 1 are slowed
        // to 0.8.
        levelspeed = level >= 12 ? 1.4 : (level >= 6 ? 1.15 : 0.9);
        if(level < 2) levelspeed = 0.8;
        elevators = false;
        // On cycle steps 4 and 5, barrels bounce as well and levelspeed is cut to 70%; level 4,
        // for example, runs at 0.9 × 0.7 = 0.63.
        bouncing_barrels = levcyc >= 4;
        if(elevators || bouncing_barrels)
            levelspeed *= 0.7;
        // Odd cycle steps get barrels and even steps get bouncing enemies; steps 4 and 5 get both.
        barrels = !elevators && (levcyc % 2) == 1;
        bouncing = !barrels;
        if(levcyc >= 4) {
            bouncing = true;
            barrels = true;
        }
        // Flying enemies appear on cycle steps 2, 3 and 5.
        flying = (levcyc == 2 || levcyc == 3 || levcyc == 5);
        timebonus = 1000;
        if(level >= 6) timebonus += 250;
        // Background, walkway tiles and enemy sprites all cycle with stage % 6, so their images
        // must exist for suffixes 0..5.
        setBGImage("bg1" + (stage % 6));
        removeObjects(null, 0);
        fillBG("");
        // Levels 0 and 1 need only 10 goals.
        total_goals = elevators ? 10 : 12;
        if(level < 2) total_goals = 10;
        goals_achieved = 0;
        goals_drawn = 0;
        lives_drawn = 0;
        // Holds the ladder offset last used in each of the three ladder columns, so a ladder is
        // never placed directly below the one in the row above.
        int prevoffset[] = {0,0,0};
        // Walkways sit on tile rows 2, 5, 8, 11, 14 and 17, three rows apart, which matches the
        // 108-pixel row spacing used when spawning.
        for(int y = 2; y < 18; y+=3) {
            for(int x = 0; x < pfTilesX(); x++)
                setTile(x, y, "0"+(stage % 6));
            // Enemies start on the row above each walkway (tile rows 1 to 13); the bottom walkway
            // at row 17 gets none because the player starts there.
            if(bouncing && y < 17)
                new BouncingEnemy(0, y-1);
            if(barrels && y < 17)
                new Barrel(-1, y-1);
            if(y > 2) {
                int idx = 0;
                // With 24 columns the step is 8, giving ladder columns that start at x = 0, 8 and
                // 16.
                for(int x = 0; x < pfTilesX(); x += pfTilesX()/(elevators ? 2 : 3)) {
                    int offset;
                    // Offset is drawn from 1 up to 24/3−2 = 6 and redrawn until it differs from
                    // the previous row's offset in the same column; with elevators it must also
                    // differ by more than 2.
                    do {
                        if(elevators)
                            offset = random(1, pfTilesX() / 2 - 3, 1);
                        else
                            offset = random(1, pfTilesX() / 3 - 2, 1);
                    }
                    while(offset == prevoffset[idx] || elevators && (
                        offset == prevoffset[idx]+1 || offset == prevoffset[idx]-1 ||
                        offset == prevoffset[idx]+2 || offset == prevoffset[idx]-2));
                    prevoffset[idx] = offset;
                    // An elevator takes two adjacent columns and spans four tile rows, from row
                    // y−3 to walkway row y; otherwise a ladder fills the three tiles between
                    // walkway y−3 and walkway y.
                    if(elevators) {
                        setTile(x+offset, y-3, "V");
                        setTile(x+offset+1, y-3, "V");
                        setTile(x+offset, y, "B");
                        setTile(x+offset+1, y, "B");
                        new Elevator(x+offset, y-3);
                    } else
                        for(int dy = 1; dy <= 3; dy++)
                            setTile(x+offset, y-dy, "#"+(levcyc >= 4 ? "1" : "0"));
                    idx++;
                }
            }
        }
        // The player starts in the rightmost column at tile row 16, standing on the bottom
        // walkway.
        new FEPlayer(pfTilesX()-1, 16);
    }

    @Override
    public void initNewLife() {
        // After a life is lost, the level is not rebuilt; a new player appears at the start
        // position among the surviving objects.
        new FEPlayer(pfTilesX()-1, 16);
    }

    @Override
    public void paintFrameLifeLost() {
    }
    @Override
    public void paintFrameGameOver() {
        setFont(title_font);
        setTextOutline(3, JGColor.black);
        // The colour changes every 2 ticks of seqtimer and wraps through the 12 entries of
        // cyclecol2.
        setColor(cyclecol2[(int)(seqtimer/2) % cyclecol2.length]);
        drawString("Game over!", pfWidth()/2, pfHeight()/3, 0);
        setTextOutline(0, JGColor.black);
    }

    @Override
    public void startLevelDone() {
        instructions_shown = true;
        // Elevator instructions are marked seen from cycle steps 4 and 5 onwards.
        if(stage % 6 >= 4)
            elev_instructions_shown = true;
        // The bonus is paid only when time remains: 250 points plus the rounded remainder, and the
        // extra-life check runs on the new score.
        if(timebonus > 0) {
            score += roundTo5(timebonus);
            score += 250;
            checkExtraLife();
        }
        // Random starting rotation, in radians, for the squares drawn by paintFrameLevelDone.
        baseang = random(0,6.2);
    }

    @Override
    public void paintFrameLevelDone() {
        if(seqtimer > 3) {
            double size, ang;
            for(int n = 0; n < 2; n++) {
                // The first square starts turning at once; the second lags 3 ticks in angle and 5
                // ticks in size.
                ang = 0.05*(seqtimer - (n*3)) + baseang;
                // The half-diagonal grows 17 px per tick after a 3-tick delay; at seqtimer 10 it
                // is 119 for the first square and 34 for the second.
                size = 17*(seqtimer - (n*5) - 3);
                if(size <= 0) continue;
                for(int i = 0; i < 4; i++) {
                    levpolyx[i] = pfWidth()/2;
                    levpolyy[i] = pfHeight()/2;
                    levpolyx[i] += Math.sin(ang)*size;
                    levpolyy[i] += Math.cos(ang)*size;
                    ang += Math.PI/2;
                }
                // The second square is filled black over the coloured one, leaving a growing
                // coloured frame.
                if(n == 1) setColor(JGColor.black);
                else setColor(cyclecol2[(int)(n + 5 + seqtimer/2) % cyclecol2.length]);
                drawPolygon(levpolyx, levpolyy, null, 4, true, false);
            }
        }
        setFont(title_font);
        setColor(cyclecol2[(int)(seqtimer)/2 % cyclecol2.length]);
        drawString("Level "+(stage+1)+" done!",pfWidth()/2+5,pfHeight()/3,0);
        if(timebonus > 0)
            drawString("Time bonus: 250 + "+roundTo5(timebonus),pfWidth()/2,pfHeight()/2+5,0);
    }
    double levpolyx[] = new double[4];
    double levpolyy[] = new double[4];

    @Override
    public void doFrameLevelDone() {
        // During the level-done sequence only explosions and particles keep moving, so every other
        // object stays where it was.
        moveObjects("Aexplo", 0);
        moveObjects("zexplo", 0);
    }

    boolean elev_instructions_shown = false;
    
    @Override
    public void doFrameInGame() {
        // the L key skips the level
        if(getKey(76))
            levelDone();
        // One point of time bonus is lost per frame; at 40 frames per second, 1000 points last 25
        // seconds.
        if(timebonus > 0) timebonus--;
        moveObjects(null, 0);
        // Objects with colid 4 (enemies) or 8 (bonus items) are tested against colid 1, the
        // player, whose hit() tells them apart by bit 8.
        checkCollision(12, 1);
        checkCollision(2, 4);
        checkBGCollision(63, 15);

        JGObject player = getObject("player");
        // At most three bonus items exist at a time, and none are spawned while there is no
        // player.
        if(countObjects("bonus", 0) < 3 && player != null) {
            double ypos, xpos;
            do {
                // ypos is a multiple of 108 from 0 to 540, one level per walkway, and any level
                // within one tile of the player's height is redrawn.
                ypos = random(0,5,1)*108;
            } while(Math.abs(player.y-ypos) <= 36);
            xpos = random(36,pfWidth()-72);
            JGObject o = new JGObject("bonus", true, xpos, ypos, 8, "bonus"+(stage % 12), -3);
            // An item spawned in the left half drifts right and one in the right half drifts left,
            // at 0.4 to 1.2 times levelspeed.
            double d = (xpos < pfWidth()/2 ? 1 : -1) * levelspeed;
            o.xspeed = d * random(0.4, 1.2);
        }
        // checkTime fires once per period; for example, 85/1.15 gives a barrel every 73 frames on
        // level 7, and bouncing barrels use 110 instead.
        if(barrels && checkTime(0,9999999,(int)((bouncing_barrels ? 110 : 85)/levelspeed)) && player != null) {
            // The barrel enters off-screen on the side away from the player; random(0,0,1) is 0,
            // so it always starts on tile row 1.
            new Barrel(player.x < pfWidth()/2 ? pfTilesX() : -1, random(0,0,1)*3 + 1);
        }
        if(stage >= 6) {
            // From stage 6, a falling enemy appears every 400/levelspeed frames at a column at
            // least 10 tiles from the player's column.
            if(checkTime(0,9999999,(int)(400/levelspeed)) && player != null) {
                int xpos;
                do {
                    xpos = random(0, pfTilesX()-1, 1);
                } while(Math.abs(xpos-player.x/tileWidth()) < 10);
                new FallingEnemy(xpos, -1);
            }
        }
        int flying_delay = 60;
        if(elevators) flying_delay = 80;
        // The new flyer's row is a multiple of 3 from 0 to 15 and differs from the previous
        // flyer's row; it enters from the side away from the player.
        if(flying && checkTime(0,9999999,(int)(flying_delay/levelspeed)) && player != null) {
            int ypos;
            do {
                ypos = random(0,5,1) * 3;
            } while(ypos == prevflyypos);
            new FlyingEnemy(player.x < pfWidth()/2 ? pfTilesX() : -1, ypos);
            prevflyypos = ypos;
        }
    }

    boolean instructions_shown = false;
    boolean instructions_selected = false;
    public void paintFrameInGame() {
        // On Android, an offer to show instructions is displayed first; touching its top-left area
        // rewinds gametime to 45, so the instruction timeline below starts 5 ticks later.
        if(!instructions_shown && !instructions_selected && isAndroid()) {
            if(gametime > 50 && gametime < 300) {
                setTextOutline(4, JGColor.black);
                setFont(msg_font);
                setColor(explocol[(int)(seqtimer)/2 % explocol.length]);
                drawString("Press here for instructions",pfWidth()/4,70,0);
                if(getMouseButton(1) && getMouseX() < pfWidth()/2 && getMouseY() < 216) {
                    gametime = 45;
                    instructions_selected = true;
                }
            }
        }
        else if(!instructions_shown) {
            setTextOutline(4, JGColor.black);
            setFont(msg_font);
            setColor(explocol[(int)(seqtimer)/2 % explocol.length]);
            if(gametime > 50 && gametime < 300) {
                drawString(isAndroid() ? "Swipe left-right to move." : "Use cursor keys to move.", viewWidth()/2, 70, 0);
                drawString(isAndroid() ? "Swipe up-down to climb ladders." : "Press Z to jump.", viewWidth()/2, 178, 0);
            } else if(gametime > 330 && gametime < 530) {
                if(isAndroid()) {
                    setStroke(7);
                    setColor(JGColor.black);
                    // The outlined rectangle covers the left third of the lower half, the same
                    // area FEPlayer.move treats as the jump button for multitouch.
                    drawRect(6,pfHeight()/2+5, pfWidth()/3-6,pfHeight()/2-15, false, false);
                    setColor(explocol[(int)(seqtimer)/2 % explocol.length]);
                    setStroke(3);
                    drawRect(6,pfHeight()/2+5, pfWidth()/3-6,pfHeight()/2-15, false, false);
                    setStroke(0);
                    drawString("Touch the bottom left corner to jump.", viewWidth()/2, 286, 0);
                }
            } else if(gametime > 560 && gametime < 760) {
                if(isAndroid())
                    drawString("Set control options in options menu.", viewWidth()/2, 178, 0);
            }
        }
        setTextOutline(0, JGColor.black);
    }
    
    int prevflyypos = 0;

    /**
     * Spawns nine particles on a spiral around the hit point, at radii 4, 8 … 36 with delays 0, 2
     * … 16, starting from a colour chosen by gametime.
     */
    void getObjectEffect(double x, double y) {
        double phase = random(0,3.14);
        double inc = random(0.5,2.5);
        int cyclestart = (int)gametime % cyclecol2.length;
        for(int i = 0; i < 9; i++)
            new Particle(x, y, x + (i+1)*4*Math.cos(i*inc + phase), y + (i+1)*4*Math.sin(i*inc + phase), i*2, 20, cyclestart);
    }
    
    void PlayerExplo(double x, double y) {
        playAudio("lifelost");
        // Five rings start at sizes 5, 20, 35, 50 and 65, each 2 ticks after the previous one, and
        // grow 3 px per tick for 40 ticks.
        for(int i = 0; i < 5; i++)
            new Explo(x, y, i*15+5, 3, i*2, 40, 5, cyclecol);
    }
    void EnemyExplo(double x, double y) {
        for(int i = 0; i < 6; i++)
            new Explo(x+random(-10,10), y+random(-10,10), 20, random(6,8), i*2, 20, 7, explocol);
    }

    /**
     * An expanding ring whose lifetime is its delay plus expiry ticks; its size does not change
     * until the delay has run out.
     */
    class Explo extends JGObject {
        double size;
        double expand;
        int delay;
        int thickness;
        JGColor[] cycle;
        Explo(double x, double y, double startsize, double expand, int delay, int expiry, int thickness, JGColor cycle[]) {
            // The 18-pixel shift moves the given tile corner to the tile centre, where the oval is
            // drawn.
            super("Aexplo", true, 18+x, 18+y, 0, null, expiry+delay);
            this.size = startsize;
            this.expand = expand;
            this.delay = delay;
            this.thickness = thickness;
            this.cycle = cycle;
        }
        public void move() {
            if(delay <= 0) size += expand;
            delay--;
        }
        public void paint() {
            if(delay <= 0) {
                setStroke(thickness+2);
                setColor(JGColor.black);
                drawOval(x, y, size, size, false, true);
                setStroke(thickness);
                // Because expiry counts down, the colour steps through the cycle every 2 ticks.
                setColor(cycle[(int)(expiry/2 % cycle.length)]);
                drawOval(x, y, size, size, false, true);
            }
        }
    }
    
    /**
     * A blob that, after its delay, moves away from its spawn centre while turning 0.1 radians per
     * tick and growing 2 px per tick.
     */
    class Particle extends JGObject {
        int delay;
        int cycleofs;
        double angle;
        double speed;
        double size;
        Particle(double bx, double by, double x, double y, int delay, int expiry, int cycleofs) {
            super("zexplo", true, 18+x, 18+y, 0, null, expiry+delay);
            this.delay = delay;
            this.cycleofs = cycleofs;
            // The arguments are (dx, dy), so the angle is measured from the y axis; this is why
            // move() applies sin to x and cos to y.
            this.angle = atan2(x-bx, y-by);
            // Particles spawned farther out move faster; a particle 36 px out moves 0.13 × 46 ≈ 6
            // px per tick.
            this.speed = 0.13*(10 + Math.sqrt((x-bx)*(x-bx)+(y-by)*(y-by)));
            this.size = this.speed;
        }
        public void move() {
            delay--;
            if(delay < 0) {
                x += speed * Math.sin(angle);
                y += speed * Math.cos(angle);
                size += 2;
                angle -= 0.1;
            }
        }
        public void paint() {
            if(delay <= 0) {
                setColor(JGColor.black);
                drawOval(x, y, size + 6, size + 6, true, true);
                setColor(cyclecol2[(int)((cycleofs+expiry/5) % cyclecol2.length)]);
                drawOval(x, y, size, size, true, true);
            }
        }
    }

    /**
     * A rolling enemy that moves one tile at a time, checks at each tile whether the tile beneath
     * its centre has cid bit 16, and drops three tiles down that ladder after passing a random
     * number of ladders.
     */
    class Barrel extends JGObject {
        double rolldist = 0;
        double falldist = 0;
        int nr_till_fall;
        Barrel(int tx, int ty) {
            super("enemy", true, tileWidth()*tx, tileHeight()*ty, 4, null);
            xspeed = levelspeed * random(2.0,3.5);
            yspeed = xspeed;
            xdir = tx > pfTilesX()/2 ? -1 : 1;
            ydir = 0;
            rolldist = 1;
            // A value of 0, 1 or 2, so the barrel drops at the first, second or third ladder it
            // reaches.
            nr_till_fall = random(0,2,1);
        }
        public void move() {
            if(falldist > 0) {
              setAnimSpeed(0);
            } else {
              setGraphic("barrel"+((stage/2) % 3)+"_" + (xdir > 0 ? "r" : "l"));
              setAnimSpeed(0.2 * xspeed);
            }
            if(rolldist > 0) {
              rolldist += xspeed;
              // The roll of one tile ends when rolldist comes within one step of the tile width;
              // snapToGrid then corrects any overshoot before the tile below is read.
              if(rolldist > tilewidth-xspeed) {
                rolldist = 0;
                snapToGrid(18,18);
                JGPoint cen = getCenterTile();
                int tciddown = Main.this.getTileCid(cen.x, cen.y+1);
                // Every ladder the barrel passes counts down nr_till_fall, and the barrel falls
                // once the count goes below zero.
                if(and(tciddown,16)) nr_till_fall--;
                if(and(tciddown,16) && nr_till_fall < 0) {
                  falldist = 1;
                  xdir = 0;
                  ydir = 1;
                  nr_till_fall = random(0,2,1);
                } else {
                  rolldist = 1;
                  // Barrels turn at the playfield edges only above tile row 16 (y < 576), so on
                  // the bottom walkway they roll off the side and are removed.
                  if(y < pfheight-tileheight*2) {
                    if(x <= 0 && xdir < 0) xdir = 1;
                    if(x >= pfwidth-tilewidth && xdir > 0) xdir = -1;
                  }
                }
              }
            } else if(falldist > 0) {
              falldist += yspeed;
              // A fall covers about three tiles, from one walkway to the next, and then snaps back
              // onto the grid.
              if(falldist > tilewidth*3-yspeed-2) {
                falldist = 0;
                rolldist = 1;
                snapToGrid(18,18);
                // After a fall, the direction is random(-1,1,2), giving −1 or 1.
                xdir = random(-1,1,2);
                ydir = 0;
              }
            }
            // A barrel is removed once it is more than two tiles past the left edge or one tile
            // past the right edge.
            if(x < -tilewidth*2 || x > pfwidth+tilewidth) {
              remove();
            }
        }
    }

    /**
     * The player: walks 12 px per frame, jumps 36 px, and climbs three tiles at 16 px per frame;
     * it is driven by cursor keys and Z, or by multitouch drags and a jump zone.
     */
    class FEPlayer extends JGObject{
        double downy,upy;
        boolean freeze = false;
        double invultimer = 150;
        double speed=12;
        double walkdist=0;
        double climbdist=0;
        double jumptime=0;
        int climbdelay = 0;
        int lastdir = 1;
        double lastmousex = -1;
        double lastmousey = -1;
        double curmousex = -1;
        double curmousey = -1;
        double origmousex = -1;
        double origmousey = -1;
        boolean jumpbuttonpressed = false;
        /**
         * VERTSENS/SENS is the vertical drag in pixels needed to start a climb; for example, 30 px
         * at sensitivity 1 and 15 px at sensitivity 2.
         */
        double SENS = 1;
        double VERTSENS = 30;
        double lastx = 0;
        double lastlastx = 0;
        double lasty = 0;
        FEPlayer(int x, int y) {
            super("player",false, tileWidth()*x, tileHeight()*y, 1, "player");
            xdir = 0;
            ydir = 0;
            setTileBBox(0,0, 36,36);
            setBBox(8,8, 20,20);
        }
        public void paint() {
            if(invultimer > 0) {
                // While invulnerable, the ring is drawn when invultimer % 4 is at most
                // invultimer/32; at 150 it always shows, at 40 it shows 2 frames in 4, and below
                // 32 it shows 1 frame in 4.
                int phase = (int)invultimer % 4;
                int duty = (int)(invultimer/32.0);
                setColor(JGColor.white);
                setStroke(3);
                if(phase <= duty)
                    drawOval(x+18,y+18,48,48,false,true);
                setStroke(0);
            }
            if(isAndroid()) {
                // The Android blur image is chosen from horizontal movement averaged over the last
                // two frames, or from vertical movement when there is little sideways motion.
                double dx = (Math.abs(lastx-x) + Math.abs(lastlastx-lastx)) / 2;
                double dy = Math.abs(lasty-y);
                if(dx > 33)         drawImage("playerblur3", x-30, y);
                else if(dx > 24)    drawImage("playerblur2", x-30, y);
                else if(dx > 15)    drawImage("playerblur1", x-30, y);
                else if(dx > 6)     drawImage("playerblur0", x-30, y);
                else if(dy > 13)    drawImage("playerblurv", x, y-30);
            }
        }
        public void move() {
            if(isAndroid())
                SENS = storeReadDouble("sensitivity",1);
            // When the elevator has just moved the player, this frame is skipped so no input acts
            // against the new position.
            if(freeze) {freeze = false; return;}
            lastlastx = lastx;
            lastx = x;
            lasty = y;
            if(invultimer >= 0) invultimer -= gamespeed;
            if(climbdelay > 0) climbdelay--;
            
            lastmousex = curmousex;
            lastmousey = curmousey;
            // A touch in the lower-left jump area counts only as a jump; any other touch is the
            // drag point. A cur or last position of −1 means no drag, and orig records where the
            // current drag began.
            if(hasMultitouch()) {
                jumpbuttonpressed = false;
                boolean mousemoved = false;
                int[] ids = touchGetIDs();
                for(int i = 0; i < ids.length; i++) {
                    double mx = touchGetX(ids[i]); double my = touchGetY(ids[i]);
                    if(mx < pfWidth()/3 && my > pfHeight()/2)
                        jumpbuttonpressed = true;
                    else {
                        curmousex = mx;
                        curmousey = my;
                        if(lastmousex == -1) origmousex = curmousex;
                        if(lastmousey == -1) origmousey = curmousey;
                        mousemoved = true;
                    }
                }
                if(!mousemoved) {
                    curmousex = -1;
                    curmousey = -1;
                }
            }
                
            // Tile cids are read for the column of the centre tile and the columns on either side,
            // in the player's row and the row below, so a ladder in any of the three columns can
            // start a climb.
            JGPoint cen = getCenterTile();
            int tcidup1 = getTileCid(cen.x-1, cen.y);
            int tciddown1 = getTileCid(cen.x-1, cen.y+1);
            int tcidup2 = getTileCid(cen.x, cen.y);
            int tciddown2 = getTileCid(cen.x, cen.y+1);
            int tcidup3 = getTileCid(cen.x+1, cen.y);
            int tciddown3 = getTileCid(cen.x+1, cen.y+1);
            int tcidup = tcidup1 | tcidup2 | tcidup3;
            int tciddown = tciddown1 | tciddown2 | tciddown3;
            if(climbdist > 0) {
                y += 16 * ydir;
                climbdist += 16;
                // climbdist goes 1, 17 … 113, so a climb lasts 7 frames and moves 112 px;
                // snapToGrid then rounds this to 108, exactly one walkway row, and climbdelay
                // blocks another climb for 3 frames.
                if(climbdist >= 98) {
                    snapToGrid(18,18);
                    climbdist = 0;
                    origmousex = curmousex; origmousey = curmousey;
                    climbdelay = 3;
                }
            } else if(jumptime > 0) {
                // The jump rises 12 px per frame to upy while jumptime is below 11, holds, and
                // from jumptime 22 descends 12 px per frame back to downy.
                if(jumptime < 11 && y > upy) y -= 12;
                if(y <= upy) y = upy;
                xdir = 0;
                if(getKey(key_left)) xdir = -1;
                else if(getKey(key_right)) xdir = 1;
                else if(curmousex != -1 && lastmousex != -1)
                    x += calcSpeed();
                jumptime += gamespeed;
                x += speed * xdir;
                if(jumptime >= 22) {
                    if(y < downy) y += 12;
                    if(y >= downy) {
                        y = downy;
                        jumptime = 0;
                    }
                }
            } else if(curmousex == -1 && lastmousex == -1) {
                // Jumping is checked before climbing, and climbing before walking, so a jump key
                // pressed together with an arrow key wins.
                if(getKey(key_fire) || jumpbuttonpressed) {
                    clearKey(key_fire);
                    jumptime = 1;
                    upy = y - 36;
                    downy = y;
                    playAudio("eddie-jump"+random(1,3,1));
                } else if(getKey(key_up) && and(tcidup, 16) && climbdelay <= 0) {
                    ydir = -1;
                    climbdist = 1;
                    snapToGrid(18,18);
                    // When several columns have a ladder, the later assignments win: the right
                    // column over the left over the centre.
                    if(and(tcidup2, 16)) x = cen.x * tilewidth;
                    if(and(tcidup1, 16)) x = (cen.x-1) * tilewidth;
                    if(and(tcidup3, 16)) x = (cen.x+1) * tilewidth;
                } else if(getKey(key_down) && and(tciddown, 16) && climbdelay <= 0) {
                    ydir = 1;
                    climbdist = 1;
                    snapToGrid(18,18);
                    if(and(tciddown2, 16)) x = cen.x * tilewidth;
                    if(and(tciddown1, 16)) x = (cen.x-1) * tilewidth;
                    if(and(tciddown3, 16)) x = (cen.x+1) * tilewidth;
                } else if(getKey(key_left)) {
                    lastdir = -1;
                    xdir = -1;
                    x += speed * xdir;
                } else if(getKey(key_right)) {
                    lastdir = 1;
                    xdir = 1;
                    x += speed * xdir;
                }
            } else {
                // Drag mode: horizontal drag moves the player through calcSpeed, and a vertical
                // drag past the threshold from origmousey starts a climb, using the same checks as
                // the keyboard branch.
                if(curmousex != -1 && lastmousex != -1) {
                    x += calcSpeed();
                    if(jumpbuttonpressed) {
                        jumptime = 1;
                        upy = y - 36;
                        downy = y;
                        playAudio("eddie-jump"+random(1,3,1));
                    }
                    else if(curmousey < origmousey - (VERTSENS / SENS) && and(tcidup, 16) && climbdelay <= 0) {
                        ydir = -1;
                        climbdist = 1;
                        snapToGrid(18,18);
                        if(and(tcidup2, 16)) x = cen.x * tilewidth;
                        if(and(tcidup1, 16)) x = (cen.x-1) * tilewidth;
                        if(and(tcidup3, 16)) x = (cen.x+1) * tilewidth;
                    } else if(curmousey > origmousey + (VERTSENS / SENS) && and(tciddown, 16) && climbdelay <= 0) {
                        ydir = 1;
                        climbdist = 1;
                        snapToGrid(18,18);
                        if(and(tciddown2, 16)) x = cen.x * tilewidth;
                        if(and(tciddown1, 16)) x = (cen.x-1) * tilewidth;
                        if(and(tciddown3, 16)) x = (cen.x+1) * tilewidth;
                    }
                } else if(lastmousex != -1) {
                }
            }
            // Keeps the 36-pixel sprite inside the playfield horizontally.
            if(x < 0) x = 0;
            if(x > pfWidth()-36) x = pfWidth()-36;
            JGRectangle tiles = this.getTiles();
            int cid = 0;
            for(int dx = 0; dx < tiles.width; dx++)
                for(int dy = 1; dy < tiles.height+2; dy++)
                    cid = cid | getTileCid(tiles.x+dx, tiles.y+dy);
            if(and(cid, 2)) {
            }
            // The walk animation speed follows the pixels moved this frame, so it stops when the
            // player stands still.
            setAnimSpeed(0.1 * (Math.abs(x-lastx)+Math.abs(y-lasty)));
        }
        /**
         * Called by an Elevator while the player stands on it; it returns true for a key press or
         * a vertical drag in direction dir and consumes the input. Resetting origmousey means a
         * further drag must pass the threshold again.
         */
        public boolean pressElevatorMove(int dir) {
            if(dir == -1 && getKey(key_up)) {
                clearKey(key_up);
                freeze = true;
                return(true);
            } else if(dir == 1 && getKey(key_down)) {
                clearKey(key_down);
                freeze = true;
                return(true);
            } else if((curmousex != -1 && lastmousex != -1)) {
                if(dir == -1 && (curmousey < origmousey - (VERTSENS / SENS))) {
                    origmousey = curmousey;
                    freeze = true;
                    return(true);
                } else if(dir == 1 && (curmousey > origmousey + (VERTSENS / SENS))) {
                    origmousey = curmousey;
                    freeze = true;
                    return(true);
                }
            }
            return(false);
        }
        /**
         * Carries the player one tile with the elevator; during a jump, the jump's top and bottom
         * are moved to match the new row, and otherwise the player is placed one tile above row
         * newy.
         */
        public void elevatorMove(int newy, int dir) {
            freeze = true;
            origmousey = curmousey;
            if(jumptime > 0) {
                y += tileheight*dir;
                upy = tileheight*(newy-2);
                downy = tileheight*(newy-1);
            } else
                y = tileheight * (newy-1);
        }
        /**
         * The horizontal step is twice the drag delta times SENS, clamped to one tile; at SENS 1,
         * a 10 px drag gives 20 px.
         */
        private double calcSpeed() {
            double speed = 2*SENS * (curmousex - lastmousex);
            if(speed > tilewidth) speed = tilewidth;
            if(speed < -tilewidth) speed = -tilewidth;
            x += speed;
            // Moving origmousey toward the current point by up to half (at a 36 px step) stops
            // sideways drags from slowly building up into a climb.
            double dx = Math.abs(speed)/72.0;
            // averages (weighs) current and orig. control point
            origmousey = (1-dx)*origmousey + curmousey * dx;
            return(speed);
        }
        /**
         * Bonus items have colid bit 8 and give 25 points; reaching total_goals ends the level.
         * Any other hitter kills the player unless invultimer has run down to 0.
         */
        public void hit(JGObject hitter){
            if(and(hitter.colid, 8)){
                getObjectEffect(hitter.x, hitter.y);
                score += 25;
                checkExtraLife();
                hitter.remove();
                goals_achieved++;
                if(goals_achieved >= total_goals) {
                    playAudio("leveldone");
                    levelDone();
                } else {
                    playAudio("eddie-bonusii"+random(0,3,1));
                }
                // A replacement bouncing enemy spawns on the side away from the player, except on
                // elevator or bouncing-barrel levels once 8 or more goals are collected.
                if(bouncing && (!Main.this.elevators && !Main.this.bouncing_barrels || goals_achieved < 8)) {
                    int tx = x < pfWidth()/2 ? pfTilesX()-1 : 0;
                    // The spawn row cycles through 1, 4 … 16: for 1 goal (1+4)%6 = 5 gives row 16,
                    // and for 2 goals 0 gives row 1.
                    int ty = ((goals_achieved+4) % 6) * 3 + 1;
                    new BouncingEnemy(tx, ty);
                }
            } else if(invultimer <= 0) {
                remove();
                PlayerExplo(x, y);
                lifeLost();
            }
        }
    }

    /**
     * Waits 100 to 150 ticks, scaled by gamespeed, then walks right and turns at each playfield
     * edge.
     */
    class BouncingEnemy extends JGObject {
        double wait = random(100,150);
        BouncingEnemy(int tx, int ty) {
            super("enemy", true, tileWidth()*tx, tileHeight()*ty, 4, "spr0"+(stage % 6));
            xspeed = levelspeed * random(2.0,3.5);
            yspeed = levelspeed * random(2.0,3.5);
            setAnimSpeed(0.08 * xspeed);
            xdir = 0;
            ydir = 0;
        }
        public void move() {
            if(wait > 0) {
                wait -= gamespeed;
                if(wait <= 0) {
                    xdir = 1;
                }
            }
            if(x < 0 && xdir < 0) xdir = 1;
            if(x > pfWidth()-36 && xdir > 0) xdir = -1;
        }
    }

    class FallingEnemy extends JGObject {
        double wait = 1;
        int targety = tileHeight();
        FallingEnemy(int tx, int ty) {
            super("enemy", true, tileWidth()*tx, tileHeight()*ty, 4, null);
            setGraphic("spr2"+(stage % 2));
        }
        public void move() {
            if(wait <= 0) {
                stopAnim();
                yspeed += 0.1;
                // It accelerates downward by 0.1 per tick; when the next step would pass targety,
                // it lands there, the target moves down three tiles, and it waits 80 to 90 ticks
                // divided by levelspeed before the next drop.
                if(y+yspeed > targety) {
                    y = targety;
                    targety += tileheight*3;
                    xspeed = 0;
                    yspeed = 0;
                    wait = random(80,90) / levelspeed;
                    snapToGrid(18,18);
                }
            } else {
                startAnim();
                wait -= gamespeed;
                if(wait <= 0) {
                    // When the wait ends, it drifts right near the left edge, left near the right
                    // edge, and otherwise ±1.5 at random.
                    if(x < tilewidth) xspeed = 1;
                    else if(x > pfwidth - tilewidth * 2) xspeed = -1;
                    else xspeed = 1.5 * random(-1,1,2);
                }
            }
            if(y > pfHeight()) remove();
        }
    }

    class FlyingEnemy extends JGObject {
        double wait;
        FlyingEnemy(int tx, int ty) {
            super("enemy", true, tileWidth()*tx, tileHeight()*ty, 4, null);
            xspeed = levelspeed * random(4.0,5.0);
            setAnimSpeed(0.1 * xspeed);
            // A flyer moves away from the side it entered on at 4 to 5 times levelspeed, and is
            // removed once it passes the far edge.
            xdir = tx > pfTilesX()/2 ? -1 : 1;
            setGraphic("spr1"+(stage % 6) + (xdir < 0 ? "l" : "r"));
        }
        public void move() {
            if(x < -tilewidth && xdir < 0) remove();
            if(x > pfWidth() && xdir > 0) remove();
        }
    }

    /**
     * A two-tile-wide lift moving between curpos 0 (top) and 3 (bottom) of its shaft, one tile per
     * frame, drawn by rewriting shaft tiles. It reverses on its own after a random 40 to 50
     * frames, and carries the player only on trips the player asked for.
     */
    class Elevator extends JGObject {
        double timer = 0;
        int targetpos = 0;
        int curpos = 0;
        boolean moveplayer = false;
        double duration = random(40,50);
        JGPoint cen;
        Elevator(int tx, int ty) {
            super("elevator", true, tileWidth()*tx, tileHeight()*ty, 0, null);
            setBBox(0,0, tilewidth,tileheight);
            cen = getCenterTile();
        }
        public void move() {
            JGObject po = getObject("player");
            if(curpos != targetpos) {
                // At the end stops, the tile left behind becomes "B"; in the middle of the shaft
                // it is cleared.
                if(curpos == 0 || curpos == 3) {
                    setTile(cen.x, cen.y+curpos, "B");
                    setTile(cen.x+1, cen.y+curpos, "B");
                } else {
                    setTile(cen.x, cen.y+curpos, "");
                    setTile(cen.x+1, cen.y+curpos, "");
                }
                
                int dir;
                if(targetpos > curpos)
                    dir = 1;
                else
                    dir = -1;
                if(po != null) {
                    int xx = cen.x * tilewidth, yy = (cen.y+curpos)*tileheight;
                    // The player counts as on board only when its y is exactly one tile above the
                    // lift's row and its x lies between one tile left of the lift and the lift's
                    // right edge.
                    if(po.x > xx-36 && po.x < xx+72 && po.y >= yy-36 && po.y <= yy-36) {
                        FEPlayer p = (FEPlayer)po;
                        if(moveplayer)
                            p.elevatorMove(cen.y+curpos + dir, dir);
                    }
                }
                curpos += dir;

                String tile = "=";
                if(curpos == 3) tile = "^";
                if(curpos == 0) tile = "V";
                setTile(cen.x, cen.y+curpos, tile);
                setTile(cen.x+1, cen.y+curpos, tile);
            } else {
                moveplayer = false;
                timer += 1;
                // timer counts frames at rest; when it reaches duration, the leftover is kept and
                // the target flips to the other end.
                if(timer >= duration) {
                    timer -= duration;
                    targetpos = (targetpos == 0 ? 3 : 0);
                }
                if(po != null) {
                    int xx = cen.x * tilewidth, yy = (cen.y+curpos)*tileheight;
                    // At the top (targetpos 0) the player may ask to go down, and at the bottom to
                    // go up; a request restarts the timer and makes this trip carry the player.
                    if(po.x > xx-36 && po.x < xx+72 && po.y >= yy-36 && po.y <= yy-36) {
                        int dir;
                        if(targetpos == 0)
                            dir = 1;
                        else
                            dir = -1;
                        FEPlayer p = (FEPlayer)po;
                        if(p.pressElevatorMove(dir)) {
                            moveplayer = true;
                            timer = 0;
                            targetpos = (targetpos == 0 ? 3 : 0);
                        }
                    }
                }
            }
        }
    }

}
