/*
 * Drives the game end to end through the key, wait and read helpers it inherits, one test per job
 * a player can do: each test restarts the game in the shared emulator, presses keys, waits on
 * canvas fields or painted pixels, then checks canvas state, the settings record store or screen
 * colours. Only the first start launches the emulator; later ones end the running game and restart
 * it, wiping stored settings unless asked to keep them. Every tap waits for an empty key queue
 * plus two painted frames, so each assertion reads state left by the update that consumed the key.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * One test for each job the game offers, through PB as MicroEmulator starts it.
 */
public class JobsTest extends Phone {

    @Test
    public void startShowsLogoThenMainList() throws Exception {
        // Uses start rather than menu because the logo has to be seen before the menu replaces it.
        final PushBoxCanvas c = start(false);
        waitFor("the logo", () -> pixel(88, 110) == 0x285aa0);
        // Extra repaints by the system, between two updates, carry the logo's frames past 30.
        while (c.screenState == c.stateTitle && c.frameCount <= 30) {
            c.repaint();
            // serviceRepaints blocks until the queued paint has run, so each pass raises
            // frameCount before the loop tests it again.
            c.serviceRepaints();
        }
        waitFor("the menu", () -> c.screenState == c.stateStageSelect);
        assertEquals(c.menuMain, c.menuId);
        // Paused and resumed, the phone calls startApp again: the same canvas goes on alone.
        MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        access.pauseApp();
        access.startApp();
        // The same canvas object must stay current, showing that resuming reuses it instead of
        // building another.
        assertSame(c, Display.getDisplay(c.midlet).getCurrent());
        // The sprite sets and image tables must still be loaded after the pause, or drawing after
        // the resume would find nothing to draw.
        assertNotNull(c.playerSprites);
        assertNotNull(c.tileSprites);
        assertNotNull(c.fontSprites);
        assertNotNull(c.iconImages[6]);
        assertNotNull(c.backgroundImages[3]);
        // A banner pixel in its colour shows that painting goes on after the resume.
        waitFor("the banner", () -> pixel(5, 30) == 0xe6b43c);
    }

    @Test
    public void menuCursorMovesAndFirePicks() throws Exception {
        PushBoxCanvas c = menu();
        // The cursor starts at 0 and moves 1, 2, 3, then back to 2, which is the help entry.
        tap(c, DOWN, DOWN, DOWN, UP);
        assertEquals(2, c.menuCursor);
        tap(c, FIRE);
        assertEquals(c.menuHelp, c.menuId);
    }

    @Test
    public void newGameStartsTheTypedStage() throws Exception {
        PushBoxCanvas c = menu();
        // FIRE on the first entry, New Game, opens stage select.
        tap(c, FIRE);
        assertEquals(c.menuStageSelect, c.menuId);
        // Stage numbers are typed from 1 but stored from 0, so stage 3 is index 2.
        enter(c, 3);
        assertEquals(2, c.stageIndex);
        assertEquals(7, c.boxCount);
        // In a freshly wiped store every best reads 999, the value of a stage never solved.
        assertEquals(999, c.bestMoves);
    }

    @Test
    public void heldKeyTurnsThenStepsAndPushes() throws Exception {
        final PushBoxCanvas c = stage(1);
        // Frames are made very slow so the key can be released after the turn and before any step
        // starts.
        c.frameDelay = 1000000;
        c.keyPressed(RIGHT);
        waitFor("the turn", () -> c.moveDirection == c.keyRight);
        c.keyReleased(RIGHT);
        // After the release the first press has only turned the player: no move is counted and the
        // column stays 2.
        frames(c, 2);
        assertEquals(0, c.moveCount);
        assertEquals(2, c.player.column);
        // Back to the 100 ms pace that stage() set, so step can finish in time.
        c.frameDelay = 100000;
        step(c, RIGHT);
        assertEquals(3, c.player.column);
        // The grid is indexed [row][column]: the box moved from column 3 to 4 in row 2, and its
        // old square is now empty.
        assertEquals(c.boxSquare, c.grid[2][4]);
        assertEquals(c.emptySquare, c.grid[2][3]);
        assertEquals(4, c.boxes[0].column);
        frames(c, 2);
        // the translucent status strip over the background
        int strip = pixel(170, c.screenHeight - 2), back = 0x466e46;
        // The strip is 60% of 0xcc over 40% of the background, within 2 for rounding; red gives
        // 204*6/10 + 70*4/10 = 122 + 28 = 150, and green gives 122 + 44 = 166.
        assertEquals(0xcc * 6 / 10 + 0x46 * 4 / 10, strip >> 16, 2);
        assertEquals(0xcc * 6 / 10 + 0x6e * 4 / 10, strip >> 8 & 0xff, 2);
        // Twelve pixels higher the strip no longer covers the screen, so the plain background
        // shows.
        assertEquals(back, pixel(170, c.screenHeight - 14));
    }

    @Test
    public void solvingSavesTheBestAndSoftKeyStartsTheNext() throws Exception {
        final PushBoxCanvas c = stage(1);
        play(c, "RR");
        waitFor("the complete screen", () -> c.screenState == c.stateComplete);
        assertEquals(2, c.stageBest[0]);
        // Record 2 holds the bests as numbers each followed by '*', stage 1 first.
        assertTrue(new String(record(2)).startsWith("2*999*"));
        tap(c, SOFT);
        waitFor("stage 2", () -> c.screenState == c.stateGame);
        assertEquals(1, c.stageIndex);
        assertEquals(8, c.gridCols);
        assertEquals(0, c.moveCount);
        // solve returns a shortest push path found by breadth-first search, so stage 2 needs no
        // moves typed into the test.
        play(c, solve(c));
        waitFor("the complete screen", () -> c.screenState == c.stateComplete);
        // FIRE on the complete screen goes back to the main menu instead of starting the next
        // stage.
        tap(c, FIRE);
        assertEquals(c.stateStageSelect, c.screenState);
        assertEquals(c.menuMain, c.menuId);
    }

    @Test
    public void playKeysHideBoxesAndBarriersAndRotate() throws Exception {
        PushBoxCanvas c = stage(2);
        // STAR toggles hidden boxes and '0' hidden barriers; a second press of each switches them
        // back.
        tap(c, STAR);
        assertTrue(c.hideBoxes);
        tap(c, '0');
        assertTrue(c.hideBarriers);
        tap(c, STAR, '0');
        assertFalse(c.hideBoxes || c.hideBarriers);
        int col = c.player.column, row = c.player.row;
        // HASH turns the stage a quarter turn: 8 columns by 7 rows becomes 7 by 8, the old row
        // becomes the new column, the new row is 7 minus the old column, and the facing becomes
        // left.
        tap(c, HASH);
        assertEquals(7, c.gridCols);
        assertEquals(8, c.gridRows);
        assertEquals(row, c.player.column);
        assertEquals(7 - col, c.player.row);
        assertEquals(c.keyLeft, c.moveDirection);
    }

    @Test
    public void viewModePansAndReturns() throws Exception {
        PushBoxCanvas c = stage(1);
        // '5' switches into view mode and, pressed again, back to play.
        tap(c, '5');
        assertEquals(c.stateViewMode, c.screenState);
        tap(c, RIGHT, '6', '2', DOWN, DOWN);
        assertEquals(2, c.panX);
        assertEquals(1, c.panY);
        // Rotation and both hide keys work in view mode too; stage 1 rotated has 5 columns.
        tap(c, HASH, STAR, '0');
        assertEquals(5, c.gridCols);
        assertTrue(c.hideBoxes && c.hideBarriers);
        tap(c, '5');
        assertEquals(c.stateGame, c.screenState);
        // The menu opened from view mode records view mode in previousScreen, so leaving the menu
        // returns there.
        tap(c, '5', FIRE);
        assertEquals(c.stateMenu, c.screenState);
        assertEquals(c.stateViewMode, c.previousScreen);
    }

    @Test
    public void pauseMenuResetsAndReturns() throws Exception {
        PushBoxCanvas c = stage(1);
        // Two steps are made first, so the reset has moves and a position to undo.
        play(c, "UR");
        tap(c, FIRE);
        assertEquals(c.stateMenu, c.screenState);
        assertEquals(c.menuPause, c.menuId);
        tap(c, SOFT);
        assertEquals(c.stateGame, c.screenState);
        // The third pause entry resets the stage: no moves, player back at column 2, row 2.
        tap(c, FIRE, DOWN, DOWN, FIRE);
        assertEquals(c.stateGame, c.screenState);
        assertEquals(0, c.moveCount);
        assertEquals(2, c.player.column);
        assertEquals(2, c.player.row);
        // The second pause entry leaves for the in-game list rather than the main one.
        tap(c, FIRE, DOWN, FIRE);
        assertEquals(c.stateStageSelect, c.screenState);
        assertEquals(c.menuInGame, c.menuId);
    }

    @Test
    public void inGameListResumesTheStage() throws Exception {
        PushBoxCanvas c = stage(1);
        // One step up leaves moveCount at 1 and row at 1, so a resume can be told from a restart.
        play(c, "U");
        tap(c, FIRE, DOWN, FIRE);
        assertEquals(c.menuInGame, c.menuId);
        tap(c, DOWN, FIRE);
        assertEquals(c.menuStageSelect, c.menuId);
        // SOFT backs out of stage select to the in-game list, where the first entry resumes the
        // stage as it was.
        tap(c, SOFT, FIRE);
        assertEquals(c.stateGame, c.screenState);
        assertEquals(1, c.moveCount);
        assertEquals(1, c.player.row);
    }

    @Test
    public void styleChangesTilesAndBackgroundAndIsSaved() throws Exception {
        final PushBoxCanvas c = menu();
        // The style list opens with its cursor on row 1, the same number as the default style.
        tap(c, DOWN, FIRE);
        assertEquals(c.menuStyle, c.menuId);
        assertEquals(1, c.menuCursor);
        tap(c, DOWN, FIRE);
        assertEquals(2, c.style);
        assertEquals(c.menuMain, c.menuId);
        // The chosen style is saved at once as the first byte of record 1.
        assertEquals(2, record(1)[0]);
        tap(c, UP, FIRE);
        enter(c, 1);
        // The stage background pixel takes the colour of the newly chosen style.
        waitFor("the summer background", () -> pixel(2, 30) == 0x5a6e8c);
    }

    @Test
    public void helpScrollsAndAboutGoesBack() throws Exception {
        PushBoxCanvas c = menu();
        tap(c, DOWN, DOWN, FIRE);
        assertEquals(19, c.menuLabels[c.menuId].length);
        for (int i = 0; i < 14; i++)
            tap(c, DOWN);
        // Fourteen DOWNs leave the help scroll at 12 and one UP takes it back a row.
        assertEquals(12, c.menuScroll);
        tap(c, UP);
        assertEquals(11, c.menuScroll);
        tap(c, SOFT);
        assertEquals(c.menuMain, c.menuId);
        tap(c, DOWN, DOWN, DOWN, FIRE);
        assertEquals(c.menuAbout, c.menuId);
        tap(c, SOFT);
        assertEquals(c.menuMain, c.menuId);
    }

    @Test
    public void exitSavesAndEndsTheMIDlet() throws Exception {
        final PushBoxCanvas c = menu();
        final Object pb = MIDletBridge.getCurrentMIDlet();
        tap(c, DOWN, DOWN, DOWN, DOWN);
        // keyPressed alone is used, not tap, because tap waits for frames that stop once the game
        // has ended.
        c.keyPressed(FIRE);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != pb);
        assertTrue(c.quitRequested);
        // Exit writes the settings: style 1 and ten untouched bests of 999.
        assertEquals(1, record(1)[0]);
        assertEquals("999*999*999*999*999*999*999*999*999*999*", new String(record(2)));
    }

    @Test
    public void settingsAreDefaultThenReadAtTheNextStart() throws Exception {
        PushBoxCanvas c = menu();
        assertEquals(1, c.style);
        assertEquals(999, c.stageBest[9]);
        assertFalse(c.hideImage);
        // From the style cursor on 1, three DOWNs reach 4 and FIRE saves it.
        tap(c, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
        // start(true) keeps the record store, so the new run must read style 4 back.
        c = start(true);
        assertEquals(4, c.style);
        assertEquals(999, c.stageBest[0]);
        assertNotNull(c.styleImage);
    }

    @Test
    public void spriteFramesDrawInEveryMode() throws Exception {
        // The emulator must be running for Image and class resources to work, so a menu start
        // comes first.
        menu();
        // frame, x, y and the colour there: floor, its edge, box, shifted target mark, past the count
        int[][] draws = {{0, 21, 15, 0x96966e}, {0, 22, 16, 0xffffff}, {5, 15, 17, 0xe68c14},
                {30, 7, 6, 0xff3ca0}, {30, 6, 5, 0xffffff}, {32, 0, 0, 0xffffff}};
        // Modes 1 to 3 go to the constructor as they are; mode 4 reuses mode 3 with every frame
        // preloaded by loadAll.
        for (int mode = 1; mode <= 4; mode++) {
            PngSprite sprite = new PngSprite(new DataInputStream(
                    getClass().getResourceAsStream("/res/s.png")), Math.min(mode, 3));
            if (mode == 4)
                sprite.loadAll();
            for (int[] draw : draws) {
                // A fresh mutable image starts all white, so each draw is checked on its own and
                // white means nothing was drawn at that pixel, as with frame 32.
                Image image = Image.createImage(40, 40);
                sprite.drawFrame(image.getGraphics(), draw[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                assertEquals("mode " + mode + " frame " + draw[0], draw[3], pixel(image, draw[1], draw[2]));
            }
        }
    }
}
