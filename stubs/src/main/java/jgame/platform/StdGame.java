/*
 * Stand-in for the JGame engine (no registry serves it): StdGame, the game's states of title
 * screen and play with the start-game, level-done, life-lost and game-over sequences, and the
 * score, lives and timers they keep. Written from the game's calls and ../shared/jgame-standin.md.
 */
package jgame.platform;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import jgame.JGEngine;
import jgame.JGFont;

public class StdGame extends JGEngine {
    public int score, level, stage, lives, initial_lives = 4;
    public double gametime, seqtimer;
    public int key_left = KeyEvent.VK_LEFT, key_right = KeyEvent.VK_RIGHT, key_up = KeyEvent.VK_UP,
            key_down = KeyEvent.VK_DOWN, key_fire = KeyEvent.VK_Z;
    public int startgame_ticks = 80, leveldone_ticks = 80, lifelost_ticks = 80, gameover_ticks = 80;
    public boolean startgame_ingame, lifelost_ingame, gameover_ingame;
    public JGFont status_font, title_font;

    private static final int TITLE = 0, STARTGAME = 1, PLAY = 2, LEVELDONE = 3, LIFELOST = 4,
            GAMEOVER = 5;
    /** The state, and the one that takes effect at the next frame with what it starts with. */
    private int state = -1, next = TITLE;
    private Runnable entry = this::startTitle;

    private void change(int to, Runnable entering) {
        next = to;
        entry = entering;
    }

    /** InGame runs in play and in the sequences whose *_ingame flag is set. */
    private boolean inGame() {
        return state == PLAY || state == STARTGAME && startgame_ingame
                || state == LIFELOST && lifelost_ingame || state == GAMEOVER && gameover_ingame;
    }

    @Override
    public void doFrame() {
        if (next >= 0) {
            state = next;
            next = -1;
            seqtimer = 0;
            entry.run();
        }
        seqtimer += gamespeed;
        if (inGame()) {
            gametime += gamespeed;
            doFrameInGame();
        }
        if (state == TITLE)
            doFrameTitle();
        else if (state == LEVELDONE)
            doFrameLevelDone();
        int[] ticks = {0, startgame_ticks, 0, leveldone_ticks, lifelost_ticks, gameover_ticks};
        if (next < 0 && state != TITLE && state != PLAY && seqtimer >= ticks[state])
            endSequence();
    }

    private void endSequence() {
        if (state == LEVELDONE)
            change(PLAY, () -> {
                level++;
                stage++;
                gametime = 0;
                defineLevel();
                initNewLife();
            });
        else if (state == LIFELOST && --lives > 0)
            change(PLAY, this::initNewLife);
        else if (state == LIFELOST)
            change(GAMEOVER, () -> {});
        else if (state == GAMEOVER)
            change(TITLE, this::startTitle);
        else
            change(PLAY, () -> {});
    }

    @Override
    public void drawFrame(Graphics2D g) {
        super.drawFrame(g);
        if (inGame())
            paintFrameInGame();
        if (state == TITLE)
            paintFrameTitle();
        else if (state == LEVELDONE)
            paintFrameLevelDone();
        else if (state == LIFELOST)
            paintFrameLifeLost();
        else if (state == GAMEOVER)
            paintFrameGameOver();
    }

    public void startGame(int level_selected) {
        change(startgame_ticks > 0 ? STARTGAME : PLAY, () -> {
            initNewGame(level_selected);
            defineLevel();
            initNewLife();
            gametime = 0;
        });
    }

    /** Acts only in play. */
    public void levelDone() {
        if (state == PLAY && next < 0)
            change(LEVELDONE, this::startLevelDone);
    }

    /** Acts only in play; the lives drop when the sequence ends. */
    public void lifeLost() {
        if (state == PLAY && next < 0)
            change(LIFELOST, () -> {});
    }

    /** True in a frame where gametime lies within from..to and has passed a multiple of period. */
    public boolean checkTime(int from, int to, int period) {
        return gametime >= from && gametime <= to
                && (int) (gametime / period) > (int) ((gametime - gamespeed) / period);
    }

    public void startTitle() {}

    /**
     * Empty in this stub, so the title screen never starts a game by itself; JGame's default
     * doFrameTitle starts the game when the start-game key is pressed.
     */
    public void doFrameTitle() {}

    public void paintFrameTitle() {}

    public void initNewGame(int level_selected) {}

    public void defineLevel() {}

    public void initNewLife() {}

    public void doFrameInGame() {}

    public void paintFrameInGame() {}

    public void startLevelDone() {}

    public void doFrameLevelDone() {}

    public void paintFrameLevelDone() {}

    public void paintFrameLifeLost() {}

    public void paintFrameGameOver() {}
}
