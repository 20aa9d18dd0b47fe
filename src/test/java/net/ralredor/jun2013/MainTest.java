/*
 * Tests Main without a window, driving it the way a host would: key and mouse events go straight
 * into the engine's listener methods, doFrame advances the logic, and drawFrame renders into an
 * 864 x 648 image when pixels matter. The helpers build on one another: frames, hold and click
 * step the game with input held, start goes from the title into a level, and player, ladderColumn
 * and touchBonus read or poke the running game. Assertions read the engine's getTileCid,
 * countObjects and getObject alongside Main's own fields. JUnit makes a new MainTest, and so a new
 * Main, for each test; the two system properties the engine reads are cleared after each one.
 */
package net.ralredor.jun2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import jgame.JGObject;
import org.junit.After;
import org.junit.Test;

/** Plays Main as a host would: frame by frame, with key and mouse events sent to the engine. */
public class MainTest {
    /**
     * KeyEvent and MouseEvent need a non-null source, which AWT rejects when null; this canvas is
     * never shown or put in a window.
     */
    private final Canvas source = new Canvas();
    /**
     * Not final because the sensitivity test replaces it with a new Main after setting the
     * property.
     */
    private Main game = new Main();

    @After
    public void clearProperties() {
        // System properties are JVM-wide and read by the engine, so a test that set them would
        // otherwise change every later test.
        System.clearProperty("jgame.android");
        System.clearProperty("sensitivity");
    }

    /**
     * Runs game logic only; nothing is drawn unless a test calls draw.
     */
    private void frames(int n) {
        for (int i = 0; i < n; i++)
            game.doFrame();
    }

    private void hold(int key, int n) {
        // The key reads as down for exactly n doFrame calls and is released before the next one.
        game.keyPressed(new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
        frames(n);
        game.keyReleased(new KeyEvent(source, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
    }

    private MouseEvent mouse(int id, int x, int y) {
        // A single button-1 event at (x, y); the engine copies x and y into its mouse position on
        // every press, release or drag.
        return new MouseEvent(source, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
    }

    private void click(int x, int y) {
        // Press and release each get a frame of their own, so doFrame sees the button down once
        // and then up; both before a single frame would never be seen as a press.
        game.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, x, y));
        frames(1);
        game.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, x, y));
        frames(1);
    }

    /** From the title, "<< start at level >>" clicked up `higher` times, then "Start game". */
    private void start(int higher) {
        // One frame runs before the first click, so the clicks land on whatever that frame set up.
        frames(1);
        for (int i = 0; i < higher; i++)
            click(700, 420);
        click(432, 330);
    }

    private BufferedImage draw() {
        // 864 x 648 is 24 x 18 tiles of 36 px, the area the tests treat as the view; TYPE_INT_RGB
        // has no alpha, so anything left unpainted reads as black.
        BufferedImage frame = new BufferedImage(864, 648, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        game.drawFrame(g);
        g.dispose();
        return frame;
    }

    private static int count(BufferedImage frame, int x0, int y0, int x1, int y1, int... rgbs) {
        // The box is half-open, [x0, x1) x [y0, y1), and the alpha byte is masked off before
        // comparing, so an all-black 2 x 2 box counted for colour 0 gives 4.
        int n = 0;
        for (int x = x0; x < x1; x++)
            for (int y = y0; y < y1; y++)
                for (int rgb : rgbs)
                    if ((frame.getRGB(x, y) & 0xffffff) == rgb)
                        n++;
        return n;
    }

    private Main.FEPlayer player() {
        // Gives null, not an exception, while no live object is named player, as between a lost
        // life and the respawn.
        return (Main.FEPlayer) game.getObject("player");
    }

    private void touchBonus() {
        // Placed on the player itself, so the next frame's collision check finds the two
        // overlapping.
        new JGObject("bonus", true, player().x, player().y, 8, "bonus0", -3);
        frames(1);
    }

    /** The first column from the left whose tile on row y is a ladder. */
    private int ladderColumn(int y) {
        int x = 0;
        // Bit 16 of a cid marks a ladder throughout these tests. Row y must hold one: past the
        // right edge getTileCid gives 0, and the loop would not stop.
        while ((game.getTileCid(x, y) & 16) == 0)
            x++;
        return x;
    }

    private int instructionPixels() {
        // A full-width band from y 70 to 119, counting the colours of JGColor.red, orange, yellow
        // and white; 0 means none of the instruction text is painted there.
        return count(draw(), 0, 70, 864, 120, 0xff0000, 0xffa000, 0xffff00, 0xffffff);
    }

    // The jobs

    @Test
    public void startShowsTheTitleOnTheSplashBackground() {
        frames(2);
        BufferedImage frame = draw();
        assertEquals(0xc8e1f5, frame.getRGB(20, 100) & 0xffffff);
        assertTrue(count(frame, 200, 300, 660, 460, 0) > 2000);
        // No game has started yet, so no player exists.
        assertNull(game.getObject("player"));
    }

    @Test
    public void startLevelClicksStepWithin1To12() {
        frames(1);
        click(700, 420);
        click(700, 420);
        assertEquals(2, game.startlevel);
        // Three left clicks from 2 would give -1; the expected 0 shows the lower bound.
        for (int i = 0; i < 3; i++)
            click(100, 420);
        assertEquals(0, game.startlevel);
        // Thirteen right clicks from 0 would give 13; the level stops at 11, the twelfth level
        // counting from 0.
        for (int i = 0; i < 13; i++)
            click(700, 420);
        assertEquals(11, game.startlevel);
    }

    @Test
    public void startGameBuildsTheChosenLevel() {
        // Leftovers that starting a game must reset: score to 0 and lives to 4.
        game.score = 123;
        game.lives = 1;
        start(1);
        assertEquals(1, game.level);
        assertEquals(1, game.stage);
        assertEquals(0, game.score);
        assertEquals(4, game.lives);
        // Floors lie on every third row, 2 to 17, filled across all 24 columns.
        for (int y = 2; y < 18; y += 3)
            for (int x = 0; x < 24; x++)
                assertNotEquals(0, game.getTileCid(x, y));
        // A ladder tile just above floor y must also fill the row above it and floor row y - 3.
        // The AND gives 16 only when both tiles have bit 16 and share no other bit; y = 5 checks
        // rows 4, 3 and 2. Each gap holds exactly 3 ladders.
        for (int y = 5; y < 18; y += 3) {
            int ladders = 0;
            for (int x = 0; x < 24; x++)
                if ((game.getTileCid(x, y - 1) & 16) != 0) {
                    ladders++;
                    assertEquals(16, game.getTileCid(x, y - 2) & game.getTileCid(x, y - 3));
                }
            assertEquals(3, ladders);
        }
        // Level 1 has barrels only, five of them, as levelCycleSetsTheEnemyMixAndSpeed also
        // expects.
        assertTrue(game.barrels && !game.bouncing);
        assertEquals(5, game.countObjects("enemy", 0));
        // The player starts at column 23, row 16: 828 = 23 * 36 and 576 = 16 * 36.
        assertEquals(828, player().x, 0);
        assertEquals(576, player().y, 0);
    }

    @Test
    public void keysWalkClimbAndJump() {
        start(0);
        hold(KeyEvent.VK_LEFT, 2);
        // Two frames of walking move the player 24 px, 12 a frame.
        assertEquals(804, player().x, 0);
        player().x = ladderColumn(16) * 36;
        hold(KeyEvent.VK_UP, 8);
        // Eight frames of climbing end on row 13 (468 / 36), three rows up, standing on the next
        // floor.
        assertEquals(468, player().y, 0);
        hold(KeyEvent.VK_DOWN, 12);
        assertEquals(576, player().y, 0);
        // One frame of Z starts a jump; over the next 30 frames the highest point is one tile up
        // (540), and the player lands back on 576.
        hold(KeyEvent.VK_Z, 1);
        double top = player().y;
        for (int i = 0; i < 30; i++) {
            frames(1);
            top = Math.min(top, player().y);
        }
        assertEquals(540, top, 0);
        assertEquals(576, player().y, 0);
    }

    @Test
    public void bonusScoresAndTheLastGoalEndsTheLevel() {
        start(0);
        int walkers = game.countObjects("enemy", 0);
        touchBonus();
        // One bonus is worth 25 points, counts as one goal and brings in one more enemy.
        assertEquals(25, game.score);
        assertEquals(1, game.goals_achieved);
        assertEquals(walkers + 1, game.countObjects("enemy", 0));
        // Set one goal short, so the next bonus completes the level; 85 frames are then enough for
        // level 1 to be built.
        game.goals_achieved = game.total_goals - 1;
        touchBonus();
        frames(85);
        assertEquals(1, game.level);
    }

    @Test
    public void enemyCostsALifeOnlyAfterTheInvulnerableTime() {
        start(0);
        Main.FEPlayer first = player();
        game.new BouncingEnemy(23, 16);
        frames(5);
        // With 2 left, the player survives one more frame and the hit comes on the frame after.
        first.invultimer = 2;
        frames(1);
        assertEquals(4, game.lives);
        assertTrue(player() == first);
        frames(1);
        assertNull(game.getObject("player"));
        // After the 85-frame pause a life is gone, and a new player object stands at the start
        // column.
        frames(85);
        assertEquals(3, game.lives);
        assertNotSame(first, player());
        assertEquals(828, player().x, 0);
    }

    @Test
    public void levelDoneAddsTheTimeBonusAndBuildsTheNextLevel() {
        start(0);
        frames(10);
        hold(KeyEvent.VK_L, 1);
        // Read after the key's frame, before the frame that pays the bonus.
        int timebonus = game.timebonus;
        frames(1);
        // The time bonus is rounded down to a multiple of 5 and 250 is added: 993 gives 990 + 250
        // = 1240.
        assertEquals(timebonus / 5 * 5 + 250, game.score);
        frames(10);
        // Drawn once mid-pause so the level-done painting runs at least once.
        draw();
        frames(75);
        assertEquals(1, game.level);
        assertEquals(1, game.stage);
        assertTrue(game.barrels);
        assertEquals(576, player().y, 0);
    }

    @Test
    public void everyThousandPointsGivesALifeUpToNine() {
        start(0);
        game.score = 990;
        // 990 + 25 = 1015 crosses 1000, giving a fifth life.
        touchBonus();
        assertEquals(5, game.lives);
        game.lives = 9;
        game.score = 2010;
        // At the cap of 9 no life is added, yet the threshold still moves past 2010 to 3000.
        game.checkExtraLife();
        assertEquals(9, game.lives);
        assertEquals(3000, game.next_life_at);
    }

    @Test
    public void gameOverReturnsToTheTitleWhichContinuesAtTheStageReached() {
        start(0);
        // L finishes level 0, so the game reaches stage 1 before the lives run out.
        hold(KeyEvent.VK_L, 1);
        frames(85);
        game.lives = 1;
        game.new BouncingEnemy(23, 16);
        // Immunity is over, so the walker placed on the player's tile can take the last life.
        player().invultimer = 0;
        frames(100);
        assertEquals(0, game.lives);
        draw();
        frames(125);
        // Game over clears every object and the title comes back, drawing more than 1000 black
        // pixels in the band where (432, 500) is clicked to continue.
        assertEquals(0, game.countObjects(null, 0));
        assertTrue(count(draw(), 200, 480, 660, 560, 0) > 1000);
        click(432, 500);
        // Continuing starts at stage 1, the stage reached, with a full 4 lives.
        assertEquals(1, game.stage);
        assertEquals(4, game.lives);
        assertEquals(576, player().y, 0);
    }

    @Test
    public void linkBandAsksForTheWebPage() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // invokeUrl prints the address, so standard output is captured; the finally block restores
        // it even if a frame throws.
        System.setOut(new PrintStream(printed));
        try {
            frames(1);
            click(432, 220);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("http://games.example/"));
        // Following the link starts no game.
        assertNull(game.getObject("player"));
    }

    @Test
    public void firstLevelShowsTheKeyboardInstructionsInTheirWindow() {
        start(0);
        // No instructions show on the first frame of level 0; they appear by 60 frames and are
        // gone 300 frames later.
        assertEquals(0, instructionPixels());
        frames(60);
        assertTrue(instructionPixels() > 500);
        frames(300);
        assertEquals(0, instructionPixels());
        // After L the next level is built, and its instructions never appear.
        hold(KeyEvent.VK_L, 1);
        frames(145);
        assertEquals(0, instructionPixels());
    }

    /** Button 1 pressed at (x0, y0) for a frame, dragged to (x1, y1) for n frames, released. */
    private void drag(int x0, int y0, int x1, int y1, int n) {
        game.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, x0, y0));
        frames(1);
        game.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, x1, y1));
        frames(n);
        game.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, x1, y1));
        frames(2);
    }

    private double dragLeftBy5() {
        double x = player().x;
        // A 5 px drag to the left held for one frame; the result is the player's change in x.
        drag(600, 200, 595, 200, 1);
        return player().x - x;
    }

    @Test
    public void touchDragsMoveClimbAndJumpScaledBySensitivity() {
        // Touch mode: button 1 stands for touch 0, and the mouse position for its place.
        System.setProperty("jgame.android", "true");
        start(0);
        // At the default sensitivity, a 5 px drag moves the player 10 px.
        assertEquals(-10, dragLeftBy5(), 0);
        player().x = ladderColumn(16) * 36;
        // Dragging 40 px up over 10 frames climbs the ladder to row 13, as the up key does.
        drag(600, 300, 600, 260, 10);
        assertEquals(468, player().y, 0);
        // A press held at the lower left makes the player jump: 36 px up after 4 frames, and back
        // on 468 within 30 frames of release.
        game.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 100, 500));
        frames(4);
        assertEquals(432, player().y, 0);
        game.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 100, 500));
        frames(30);
        assertEquals(468, player().y, 0);

        frames(30);
        // No doFrame runs between this press and the checks, so the instructions are selected
        // while drawFrame paints.
        game.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 100, 100));
        draw();
        assertTrue(game.instructions_selected);
        assertEquals(45, game.gametime, 0);

        // With sensitivity 2 the same drag moves twice as far; the new Main is built after the
        // property is set, so it reads the new value.
        System.setProperty("sensitivity", "2");
        game = new Main();
        start(0);
        assertEquals(-20, dragLeftBy5(), 0);
    }

    // The rules the jobs rest on

    @Test
    public void levelCycleSetsTheEnemyMixAndSpeed() {
        frames(1);
        String[] mix = {"walkers", "barrels", "walkers fliers", "barrels fliers", "walkers barrels",
                "walkers barrels fliers"};
        double[] speed = {0.8, 0.8, 0.9, 0.9, 0.63, 0.63, 1.15, 1.15, 1.15, 1.15, 0.805, 0.805, 1.4};
        for (int level = 0; level < 13; level++) {
            // Level and stage are set together and the level is built directly, bypassing the
            // title. Level 8, for example, expects mix[2] (walkers and fliers) and speed 1.15.
            game.level = game.stage = level;
            game.defineLevel();
            String found = ((game.bouncing ? "walkers " : "") + (game.barrels ? "barrels " : "")
                    + (game.flying ? "fliers" : "")).trim();
            assertEquals("level " + level, mix[level % 6], found);
            assertEquals("level " + level, speed[level], game.levelspeed, 1e-9);
            // Walkers and barrels come five of each when the level is built; fliers are not among
            // them.
            assertEquals((game.bouncing ? 5 : 0) + (game.barrels ? 5 : 0), game.countObjects("enemy", 0));
            assertEquals(level < 2 ? 10 : 12, game.total_goals);
            assertEquals(level < 6 ? 1000 : 1250, game.timebonus);
        }
    }

    @Test
    public void laddersNeverStackIntoAShaft() {
        frames(1);
        // Thirty builds, since ladder placement varies from build to build. No column may hold a
        // ladder both just above floor y and just below it, so ladders in neighbouring gaps never
        // line up.
        for (int i = 0; i < 30; i++) {
            game.defineLevel();
            for (int y = 5; y < 17; y += 3)
                for (int x = 0; x < 24; x++)
                    assertFalse((game.getTileCid(x, y - 1) & game.getTileCid(x, y + 1) & 16) != 0);
        }
    }

    @Test
    public void barrelsDropDownTheirLadderAndLeaveAtTheBottomEdges() {
        frames(1);
        for (int x = 0; x < 24; x++) {
            // Rows 2 and 5 become plain floors, and columns 5 and 10 get "#0" tiles in rows 2 to
            // 4, the ladders the barrel may drop down.
            game.setTile(x, 2, "00");
            game.setTile(x, 5, "00");
        }
        for (int y = 2; y < 5; y++) {
            game.setTile(5, y, "#0");
            game.setTile(10, y, "#0");
        }
        Main.Barrel barrel = game.new Barrel(0, 1);
        // With nr_till_fall at 1, the barrel is expected to roll past the ladder in column 5 and
        // drop at column 10 (x 360), never going beyond it.
        barrel.nr_till_fall = 1;
        while (barrel.y == 36) {
            assertTrue(barrel.x <= 360);
            game.moveObjects(null, 0);
        }
        assertEquals(360, barrel.x, 0);
        // Capped at 100 moves. The fall ends at y 144, row 4, on the floor of row 5, and the
        // barrel rolls on sideways.
        for (int i = 0; i < 100 && barrel.falldist > 0; i++)
            game.moveObjects(null, 0);
        assertEquals(144, barrel.y, 0);
        assertEquals(1, Math.abs(barrel.xdir));

        game.fillBG("");
        // With all tiles cleared, a barrel heading left on row 1 turns at the left edge instead of
        // leaving; both barrels still count as enemies after 80 moves.
        Main.Barrel upper = game.new Barrel(1, 1), bottom = game.new Barrel(1, 16);
        upper.xdir = bottom.xdir = -1;
        for (int i = 0; i < 80; i++)
            game.moveObjects(null, 0);
        assertEquals(1, upper.xdir);
        assertTrue(upper.x > 0);
        assertEquals(2, game.countObjects("enemy", 0));
    }

    @Test
    public void walkersWaitThenTurnAtTheEdges() {
        frames(1);
        Main.BouncingEnemy walker = game.new BouncingEnemy(22, 1);
        // A wait of 2 holds the walker at 792 (22 * 36) on the first move.
        walker.wait = 2;
        game.moveObjects(null, 0);
        assertEquals(792, walker.x, 0);
        boolean turned = false;
        for (int i = 0; i < 600; i++) {
            game.moveObjects(null, 0);
            turned |= walker.xdir < 0;
            // Across 600 moves the walker must turn, and it may overshoot columns 0 and 23 by at
            // most one step of xspeed.
            assertTrue(walker.x > -walker.xspeed - 1 && walker.x < 828 + walker.xspeed + 1);
        }
        assertTrue(turned);
    }

    @Test
    public void fliersCrossAndFallersDropFloorByFloor() {
        start(2);
        frames(1);
        int enemies = game.countObjects("enemy", 0);
        // Level 2 has walkers and fliers; one new enemy must appear within 60 / levelspeed frames,
        // which is 66 at speed 0.9.
        frames((int) (60 / game.levelspeed));
        assertEquals(enemies + 1, game.countObjects("enemy", 0));

        // Every object goes, the player included, so only the enemies made next are counted.
        game.removeObjects(null, 0);
        // Starting in column 24, just right of the playfield, the flier heads left and is gone
        // within 400 moves.
        Main.FlyingEnemy flier = game.new FlyingEnemy(24, 3);
        assertEquals(-1, flier.xdir);
        for (int i = 0; i < 400; i++)
            game.moveObjects(null, 0);
        assertEquals(0, game.countObjects("enemy", 0));

        // Starting above the top, on row -1 of column 5, the faller lands on row 1 over floor 2
        // and moves off column 5. Within 150 more moves it drops to row 4, over floor 5.
        Main.FallingEnemy faller = game.new FallingEnemy(5, -1);
        for (int i = 0; i < 50; i++)
            game.moveObjects(null, 0);
        assertEquals(36, faller.y, 0);
        assertNotEquals(180, faller.x, 0);
        for (int i = 0; i < 150; i++)
            game.moveObjects(null, 0);
        assertEquals(144, faller.y, 0);
    }

    @Test
    public void anExhaustedTimeBonusForfeitsTheLevelBonus() {
        start(0);
        // Two points left run out within 5 frames and stop at 0, not below.
        game.timebonus = 2;
        frames(5);
        assertEquals(0, game.timebonus);
        hold(KeyEvent.VK_L, 1);
        frames(2);
        // An empty time bonus also forfeits the 250 for the level: 0 / 5 * 5 + 250 would otherwise
        // have given 250.
        assertEquals(0, game.score);
    }
}
