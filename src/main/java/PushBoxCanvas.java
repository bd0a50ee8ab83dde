/*
 * Runs an isometric box-pushing puzzle on a full-screen MIDP canvas: a title, the main and style
 * menus, help, about, stage entry, animated play, a pannable view mode, a pause menu and a
 * stage-complete screen. run() loops on one thread. Each pass calls the update method chosen by
 * screenState, which takes keys from a ring buffer that keyPressed fills (or, in play, reads the
 * held-direction flags), then repaints so that paint() calls the draw method for the same state.
 * setScreen and setMenu are the only places that switch screen or menu; they reset frameCount,
 * which the draw methods advance to time fades and sprite animation. readLevel unpacks a stage
 * from a resource into grid, boxes and player, while loadSettings and saveSettings keep the style,
 * the image flag and the per-stage best move counts in a record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class PushBoxCanvas extends FullCanvas implements Runnable
{
    // Menu ids
    final byte menuMain = 0;
    final byte menuStyle = 1;
    final byte menuInGame = 2;
    final byte menuPause = 3;
    final byte menuAbout = 4;
    final byte menuHelp = 5;
    final byte menuStageSelect = 6;

    /**
     * Each row is indexed by one of the menu ids above, so the row order must match those ids.
     * Menu boxes show at most 5 rows at a time, and the help rows are shown 7 at a time. For the
     * pause row, drawMenu draws other text in place of items 3, 5, 6 and 7 when the matching mode
     * or flag is active.
     */
    String[][] menuLabels = new String[][] {
        // main
        new String[]{"New Game", "Style", "Help", "About", "Exit"},
        // style
        new String[]{"Classic", "Spring", "Summer", "Autumn", "Winter"},
        // in game
        new String[]{"Resume", "New Game", "Style", "Help", "About", "Exit"},
        // pause
        new String[]{"Resume", "Main Menu", "Reset stage",
                "View Mode", "Rotate Map", "Hide Barriar",
                "Hide Box", "Hide Image"},
        // about
        new String[]{"\u00a9 Sampleco Ltd 2004",
                "All Rights Reserved",
                "",
                "Info and Support",
                "www.sampleco.example",
                "games@sampleco.example"},
        // help
        new String[]{"[Introduction]",
                "Push-Box is a classic puzzle",
                "game. You should push all",
                "the boxes from their original",
                "places to the target places.",
                "There are 368 stages in this",
                "game and 5 styles to choose.",
                "",
                "[Keys]",
                "2 or 3 : Move up",
                "1 or 4 : Move left",
                "7 or 8 : Move down",
                "6 or 9 : Move right",
                "The directional keys can also",
                "be used for movement.",
                "5 : Play or View mode",
                "0 : Show or Hide barriar",
                "* : Show or Hide box",
                "# : Rotate map"}
    };

    /**
     * Index into menuLabels. It is changed only through setMenu, which also resets the cursor and
     * scroll.
     */
    byte menuId;
    /**
     * menuCursor is the absolute index of the selected label, and menuScroll is the index of the
     * first visible label. Both are bytes and stay below the label count: at most 19, for help.
     */
    byte menuScroll = 0, menuCursor = 0;

    /**
     * Used to find the Display and the resources, and to call exitApp when the player chooses
     * Exit.
     */
    PB midlet;

    /**
     * Shows this canvas, enters the title screen with frameCount at 0, and then prepares settings,
     * images, input and menu state. run() still has to be driven by a thread before anything
     * updates or animates.
     */
    PushBoxCanvas(PB midlet)
    {
        this.midlet = midlet;
        Display.getDisplay(midlet).setCurrent(this);
        // Initialize
        setScreen(stateTitle, true);
        // loadSettings must run before loadImages, because loadImages reads style and hideImage to
        // decide which style background to load. An exception from any of the four steps skips
        // every step after it, and the exception is swallowed.
        try {
            loadSettings();
            loadImages();
            clearKeyQueue();
            initGame();
        } catch (Exception ex) {}
    }

    /**
     * Number of stages read from the level resource. It also sizes stageBest and the saved record,
     * and sets the stage-number range accepted in stage select (1 to 10).
     */
    int stageCount = 10;
    /**
     * Digits the player has entered on the stage select screen. 0 means nothing typed yet, and
     * drawMenuScreen then shows an underscore.
     */
    int typedStage = 0;
    /**
     * Fewest moves recorded for each stage, indexed by the 0-based stage index. loadSettings fills
     * every entry with 999 when no record store exists.
     */
    int[] stageBest;

    /**
     * Placeholder values until initGame replaces them with the canvas size. Many layouts in the
     * draw methods are centred on these.
     */
    int screenWidth = 176, screenHeight = 208;

    /**
     * Scaled by 1000. run() subtracts the elapsed milliseconds of an update from it and sleeps a
     * thousandth of the difference: an update taking 5 ms gives (30000 - 5) / 1000 = 29 ms.
     */
    int frameDelay = 30000;

    /**
     * Used for the vertical pan step in view mode and, as lineHeight - 3 = 12, for the vertical
     * offset of barriers drawn in the last pass of drawMoving.
     */
    final byte lineHeight = 15;

    // Tile types
    final byte emptySquare = 1;
    /**
     * updateGame relies on the numeric order of these codes. Codes below boxSquare (empty, target)
     * can be walked onto. Codes from boxSquare up to, but not including, sand (box, box on target)
     * can be pushed. Sand, water, brick and wall block. The draw loops never draw wall cells.
     */
    final byte targetSquare = 2;
    final byte boxSquare = 3;
    final byte boxTarget = 4;
    final byte sand = 5;
    final byte water = 6;
    final byte brick = 7;
    final byte wall = 8;

    // Grid parameters
    byte gridCols, gridRows;

    // Animation
    int frameCount;
    /**
     * Holds one of keyUp, keyLeft, keyDown or keyRight. It sets both the facing sprite and the
     * direction of the next step. rotateMap turns it by one in this order.
     */
    byte moveDirection;
    /**
     * Counts the painted frames of the step in progress, from 1 to animFrames. drawMoving ends the
     * step when the count reaches animFrames.
     */
    int animStep;
    /**
     * A step lasts this many painted frames. The projection offsets are scaled by animStep /
     * animFrames, so with 4 the player slides 3, 6, 9 and 12 px horizontally when moving up.
     */
    byte animFrames = 4;
    /**
     * Set by updateGame when a step begins, and cleared by drawMoving when the step is committed.
     * While it is set, updateGame does nothing and drawPlay animates the step instead of drawing
     * the still board.
     */
    boolean isMoving = false;

    // Flags
    boolean pressUp = false;
    /**
     * These four flags are set by keyPressed only during play and cleared by keyReleased.
     * updateGame polls them every tick, so a held key keeps the player stepping.
     */
    boolean pressLeft = false;
    boolean pressDown = false;
    boolean pressRight = false;

    // Screens
    final byte stateTitle = 0;
    final byte stateStageSelect = 1;
    final byte stateGame = 2;
    final byte stateViewMode = 3;
    final byte stateComplete = 4;
    final byte stateMenu = 5;
    /**
     * One of the state constants above. run() picks the update method from it and paint() picks
     * the draw method.
     */
    byte screenState;
    /**
     * The screen the pause menu was opened from, stateGame or stateViewMode. Resume, the toggles
     * and drawMenu's backdrop all depend on it.
     */
    byte previousScreen;

    // Keys
    final byte keyDigit0 = 0;
    /**
     * Each digit constant equals its digit, and updateMenus adds key directly into typedStage.
     * keyUp through keyRight must stay consecutive because rotateMap advances moveDirection by
     * incrementing it.
     */
    final byte keyDigit1 = 1;
    final byte keyDigit2 = 2;
    final byte keyDigit3 = 3;
    final byte keyDigit4 = 4;
    final byte keyDigit5 = 5;
    final byte keyDigit6 = 6;
    final byte keyDigit7 = 7;
    final byte keyDigit8 = 8;
    final byte keyDigit9 = 9;
    final byte keyUp = 10;
    final byte keyLeft = 11;
    final byte keyDown = 12;
    final byte keyRight = 13;
    final byte keyHash = 14;
    final byte keyStar = 15;
    final byte keyFire = 16;
    final byte keySoftKey = 17;

    // Ring buffer of pressed keys
    byte keyQueueSize = 16;
    /**
     * Slot queueTail holds the newest key. A reader first advances queueHead and then reads that
     * slot, so queueHead == queueTail means nothing is waiting.
     */
    byte[] keyQueue;
    /**
     * Both indices wrap modulo keyQueueSize. At most 15 unread keys fit: a 16th press moves
     * queueTail onto queueHead, and the readers then see an empty queue, so the unread keys are
     * dropped.
     */
    byte queueHead, queueTail;

    /**
     * Indexed grid[row][column] and sized gridRows by gridCols. Each cell holds one of the tile
     * codes, and box cells must agree with the boxes array.
     */
    byte[][] grid;
    /**
     * Column and row of each box, parallel to the box codes in grid. drawMoving also stores each
     * box's projected screen offset here.
     */
    FrameInfo[] boxes;
    /**
     * During a step, projectedX and projectedY carry the projected position of the sliding
     * player.
     */
    FrameInfo player;
    /**
     * Read from the level header. updateGame declares the stage complete when this many cells hold
     * boxTarget.
     */
    byte boxCount;
    /**
     * isDoublePush is set when the step being animated pushes a box, and it chooses the draw order
     * in drawMoving. Setting quitRequested makes run() return after the current update.
     */
    boolean isDoublePush, quitRequested;
    /**
     * moveCount counts started steps in the current stage. stageIndex is 0-based. bestMoves is
     * copied from stageBest when a stage starts and is shown in the status bar.
     */
    int moveCount = 0, stageIndex = 0, bestMoves = 0;

    /**
     * hideBoxes and hideBarriers are cleared by every loadStage. hideImage is persisted, and when
     * it is set styleImage is released and not drawn.
     */
    boolean hideBoxes, hideBarriers, hideImage;

    // Sprites and Images
    Image logoImage, styleImage;
    /**
     * Holds /res/1.png to /res/4.png. It is filled by loadBackgroundImages while menus are shown
     * and emptied by unloadBackgroundImages before play.
     */
    Image[] backgroundImages;
    /**
     * iconImages[0] and [1] replace barriers when they are hidden; [2] to [6] are drawn on the
     * status bar.
     */
    Image[] iconImages;
    /**
     * Tile frames are laid out in blocks of six per style: base tile, sand, water and brick at
     * offsets 1 to 3, and box at offset 5. With 5 styles these are frames 0 to 29, followed by
     * frame 30 for the target marker and 31 for the completion label.
     */
    PngSprite fontSprites, playerSprites, tileSprites;

    /**
     * Index of the selected style, 0 to 4. It picks the tile frame block (style * 6) and the
     * background image /res/(12 + style).png.
     */
    byte style = 0;

    // Level
    int levelSize = 51;

    /**
     * True while a game is in progress: set when play is entered and cleared on completion. It
     * decides whether the menus show the main list or the in-game list.
     */
    boolean hasSavedGame;

    /**
     * Only used to pick sand, water or brick for each barrier cell while a level is read. Because
     * it is seeded from the clock, the same stage can look different on each load.
     */
    Random random;

    /**
     * View-mode pan in half-tile steps. Set to 0 when view mode is entered from play, then changed
     * by the direction keys in updateView.
     */
    byte panX, panY;

    /**
     * Half of this (11 px) centres sprites over a tile's projected origin and shifts the camera so
     * the player's tile sits at the screen centre.
     */
    byte tileSize = 22;

    /**
     * Draws text with the fontSprites bitmap font at a fixed 7 px per character. Only the three
     * TOP anchors below are handled; any other anchor starts drawing at x = 0. Example: "Play
     * Mode" (9 characters) centred on x starts at x - 31.
     */
    void drawText(Graphics g, String text, int x, int y, int anchor) throws Exception
    {
        int posX = 0;
        int len = text.length();
        switch (anchor)
        {
            case Graphics.HCENTER + Graphics.TOP:
                posX = x - len * 7 / 2;
            break;
            case Graphics.LEFT + Graphics.TOP:
                posX = x;
            break;
            case Graphics.RIGHT + Graphics.TOP:
                posX = x - len * 7;
            break;
        }
        // The character width was taken before upper-casing. Letters then map to font frames from
        // 'A' = 0, and a space only advances the pen by 7 px.
        text = text.toUpperCase();

        for (int i = 0; i < len; i++)
        {
            char ch = text.charAt(i);
            if (ch != ' ')
            {
                // Digits use font frames starting at 25 + digit, so '0' is frame 25 and '9' is
                // frame 34.
                if (ch >= '0' && ch <= '9')
                {
                    fontSprites.drawFrame(g, 25 + ch - '0', posX, y, Graphics.TOP + Graphics.LEFT); // Number
                }
                else
                {
                    fontSprites.drawFrame(g, ch - 'A', posX, y, Graphics.TOP + Graphics.LEFT); // Character
                }
            }
            posX += 7;
        }
    }

    /**
     * Draws an integer as line-drawn digits of 3 by 5 pixels, one every 4 px, in the given colour.
     * It needs no font or sprite, so the status bar can draw stage, best and move counts
     * repeatedly, offset for an outline.
     */
    void drawNumber(Graphics g, int number, int x, int y, int color)
    {
        // Digits are taken from the absolute value. A negative number only adds the minus bar.
        int num = (number > 0 ? number : -number);
        // pow is the number of digits, for example 3 for 207, and sets how many slots are drawn.
        int pow = String.valueOf(num).length();
        g.setColor(color);
        int start = 0;
        // The minus bar takes the first 4 px slot, and start = 1 moves every digit one slot to the
        // right.
        if (number < 0)
        {
            start = 1;
            g.drawLine(x, y + 2, x + 2, y + 2);
        }
        // Each pass takes the leading digit by dividing by 10 raised to the number of digits still
        // after it. For 207: p = 100 gives 2 with remainder 7; p = 10 gives 0 with remainder 7; p
        // = 1 gives 7.
        for (int i = start; i < pow + start; i++)
        {
            int p = 1;
            // Builds p = 10^(pow - slot - 1) by repeated multiplication.
            for (byte j = 0; j < pow - (i - start) - 1; j++)
                p *= 10;
            // Every digit is drawn within the 3-pixel-wide cell from x + i*4 to x + i*4 + 2.
            // drawRect with width 2 and height 4 covers exactly that 3 by 5 area.
            switch (num / p)
            {
                case 0:
                    g.drawRect(x + i * 4, y, 2, 4);
                break;
                case 1:
                    g.drawLine(x + i * 4 + 1, y, x + i * 4 + 1, y + 4);
                break;
                case 2:
                    g.drawLine(x + i * 4, y, x + i * 4 + 2, y);
                    g.drawLine(x + i * 4 + 2, y + 1, x + i * 4 + 2, y + 2);
                    g.drawLine(x + i * 4 + 1, y + 2, x + i * 4, y + 2);
                    g.drawLine(x + i * 4, y + 3, x + i * 4, y + 4);
                    g.drawLine(x + i * 4 + 1, y + 4, x + i * 4 + 2, y + 4);
                break;
                case 3:
                    g.drawLine(x + i * 4, y, x + i * 4 + 2, y);
                    g.drawLine(x + i * 4 + 2, y + 1, x + i * 4 + 2, y + 2);
                    g.drawLine(x + i * 4 + 1, y + 2, x + i * 4, y + 2);
                    g.drawLine(x + i * 4 + 2, y + 3, x + i * 4 + 2, y + 4);
                    g.drawLine(x + i * 4, y + 4, x + i * 4 + 2, y + 4);
                break;
                case 4:
                    g.drawLine(x + i * 4, y, x + i * 4, y + 2);
                    g.drawLine(x + i * 4, y + 2, x + i * 4 + 2, y + 2);
                    g.drawLine(x + i * 4 + 2, y, x + i * 4 + 2, y + 4);
                break;
                case 5:
                    g.drawLine(x + i * 4, y, x + i * 4 + 2, y);
                    g.drawLine(x + i * 4, y + 1, x + i * 4, y + 2);
                    g.drawLine(x + i * 4 + 1, y + 2, x + i * 4 + 2, y + 2);
                    g.drawLine(x + i * 4 + 2, y + 3, x + i * 4 + 2, y + 4);
                    g.drawLine(x + i * 4, y + 4, x + i * 4 + 2, y + 4);
                break;
                case 6:
                    g.drawLine(x + i * 4, y, x + i * 4 + 2, y);
                    g.drawLine(x + i * 4, y + 1, x + i * 4, y + 2);
                    g.drawRect(x + i * 4, y + 2, 2, 2);
                break;
                case 7:
                    g.drawLine(x + i * 4, y, x + i * 4 + 2, y);
                    g.drawLine(x + i * 4 + 2, y, x + i * 4 + 2, y + 4);
                break;
                case 8:
                    g.drawRect(x + i * 4, y, 2, 4);
                    g.drawLine(x + i * 4, y + 2, x + i * 4 + 2, y + 2);
                break;
                case 9:
                    g.drawRect(x + i * 4, y, 2, 2);
                    g.drawLine(x + i * 4 + 2, y + 3, x + i * 4 + 2, y + 4);
                    g.drawLine(x + i * 4, y + 4, x + i * 4 + 1, y + 4);
                break;
            }
            // Drops the digit just drawn, so the next pass sees only the remaining lower digits.
            num %= p;
        }
    }

    /**
     * Draws a small filled triangle 7 px wide and 4 px tall, starting at x, y: 0 points up and 1
     * points down. Any other direction draws nothing. The help screen uses these as scroll
     * markers.
     */
    void drawArrow(Graphics g, int direction, int x, int y, int color)
    {
        g.setColor(color);
        switch (direction)
        {
            case 0:
                g.drawLine(x + 3, y, x + 3, y);
                g.drawLine(x + 2, y + 1, x + 4, y + 1);
                g.drawLine(x + 1, y + 2, x + 5, y + 2);
                g.drawLine(x, y + 3, x + 6, y + 3);
            break;
            case 1:
                g.drawLine(x, y, x + 6, y);
                g.drawLine(x + 1, y + 1, x + 5, y + 1);
                g.drawLine(x + 2, y + 2, x + 4, y + 2);
                g.drawLine(x + 3, y + 3, x + 3, y + 3);
            break;
        }
    }

    /**
     * Loads the sprite sheets, the logo, the seven icons and, unless images are hidden, the
     * current style background. The backgroundImages array is only allocated here;
     * loadBackgroundImages fills it. Any failure stops loading at that point, and the images after
     * it stay null.
     */
    void loadImages()
    {
        try {

            // Each sprite sheet is created from a resource stream in MODE_LOADALL and then loadAll
            // is called on it, before any draw method uses its frames.
            playerSprites = new PngSprite(new DataInputStream(midlet.getClass().getResourceAsStream("/res/p.png")), PngSprite.MODE_LOADALL);
            playerSprites.loadAll();
            tileSprites = new PngSprite(new DataInputStream(midlet.getClass().getResourceAsStream("/res/s.png")), PngSprite.MODE_LOADALL);
            tileSprites.loadAll();
            fontSprites = new PngSprite(new DataInputStream(midlet.getClass().getResourceAsStream("/res/n.png")), PngSprite.MODE_LOADALL);
            fontSprites.loadAll();
            logoImage = Image.createImage("/res/0.png");
            backgroundImages = new Image[4];
            iconImages = new Image[7];

            // iconImages[i] comes from /res/(i + 5).png, so the seven icons are /res/5.png to
            // /res/11.png.
            for (byte i = 0; i < 7; i++)
            {
                iconImages[i] = Image.createImage("/res/" + (i + 5) + ".png");
            }

            // This reads hideImage and style, so loadSettings must already have run.
            if (!hideImage)
            {
                // Styles 0 to 4 use /res/12.png to /res/16.png.
                styleImage = Image.createImage("/res/" + (12 + style) + ".png");
            }
        } catch (Exception ex) {}
    }

    /**
     * Allocates a fresh buffer and sets both indices to 0, which means the queue is empty.
     */
    void clearKeyQueue()
    {
        keyQueue = new byte[keyQueueSize];
        queueHead = 0;
        queueTail = 0;
    }

    /**
     * Replaces the current stage with the 0-based stage level, resets the hide toggles and faces
     * the player up. If readLevel fails, for example when level >= stageCount, the exception is
     * swallowed and grid, boxes or player can stay null.
     */
    void loadStage(int level)
    {
        // The old stage's arrays are dropped and a collection is requested before the new stage is
        // allocated, so both stages are not held in memory at once.
        grid = null;
        boxes = null;
        player = null;
        System.gc();

        hideBoxes = false;
        hideBarriers = false;

        moveDirection = keyUp;

        try
        {
            readLevel(level);
        } catch (Exception ex) {}
    }

    /**
     * Resets menu and session state, reads the real canvas size and seeds the random generator. It
     * runs once from the constructor, after the images are loaded.
     */
    void initGame()
    {
        setMenu(menuMain);

        hasSavedGame = false;

        typedStage = 0;

        // Replaces the 176 by 208 defaults. Every centred layout and the fade widths depend on
        // these values.
        screenWidth = getWidth();
        screenHeight = getHeight();

        random = new Random();
        random.setSeed(System.currentTimeMillis());

        quitRequested = false;
    }

    /**
     * Handles key presses. During play, the movement keys only set the held-direction flags; every
     * other key, and every key on other screens, is turned into a key constant and appended to the
     * ring buffer. Codes 48 to 57 are the digit keys '0' to '9', 35 is '#' and 42 is '*'. The code
     * maps -1 to -4 to up, down, left and right, -5 and -6 to fire, and -7 to the soft key.
     * Unmapped codes are ignored.
     */
    public void keyPressed(int keyCode)
    {
        // In play mode the movement keys are held, not queued
        if (screenState == stateGame)
        {
            // Each direction accepts two digit keys and one directional code, as the help text
            // lists. Returning here keeps movement keys out of the queue while playing.
            if (keyCode == 50 || keyCode == 51 || keyCode == -1)
            {
                pressUp = true;
                return;
            }
            if (keyCode == 52 || keyCode == 49 || keyCode == -3)
            {
                pressLeft = true;
                return;
            }
            if (keyCode == 56 || keyCode == 55 || keyCode == -2)
            {
                pressDown = true;
                return;
            }
            if (keyCode == 54 || keyCode == 57 || keyCode == -4)
            {
                pressRight = true;
                return;
            }
        }
        // -1 marks an unmapped code, so only recognised keys reach the queue.
        int key = -1;
        switch (keyCode)
        {
            case -7:
                key = keySoftKey;
                break;
            case -6:
            case -5:
                key = keyFire;
                break;
            case -4:
                key = keyRight;
                break;
            case -3:
                key = keyLeft;
                break;
            case -2:
                key = keyDown;
                break;
            case -1:
                key = keyUp;
                break;
            case 35:
                key = keyHash;
                break;
            case 42:
                key = keyStar;
                break;
            case 48:
                key = keyDigit0;
                break;
            case 49:
                key = keyDigit1;
                break;
            case 50:
                key = keyDigit2;
                break;
            case 51:
                key = keyDigit3;
                break;
            case 52:
                key = keyDigit4;
                break;
            case 53:
                key = keyDigit5;
                break;
            case 54:
                key = keyDigit6;
                break;
            case 55:
                key = keyDigit7;
                break;
            case 56:
                key = keyDigit8;
                break;
            case 57:
                key = keyDigit9;
                break;
        }
        if (key == -1)
            return;
        // The tail advances before the write, so slot queueHead itself is never unread data. See
        // the readers' increment-then-read order.
        queueTail++;
        queueTail %= keyQueueSize;
        keyQueue[queueTail] = (byte) key;
    }

    /**
     * Only the movement flags are cleared, on every screen, so a key released away from play
     * cannot keep the player walking once play resumes.
     */
    public void keyReleased(int keyCode)
    {
        if (keyCode == 50 || keyCode == 51 || keyCode == -1)
            pressUp = false;
        else if (keyCode == 52 || keyCode == 49 || keyCode == -3)
            pressLeft = false;
        else if (keyCode == 56 || keyCode == 55 || keyCode == -2)
            pressDown = false;
        else if (keyCode == 54 || keyCode == 57 || keyCode == -4)
            pressRight = false;
    }

    /**
     * A repeat is treated as a new press. Held menu keys queue repeated moves, and in play the
     * flag is simply set again.
     */
    public void keyRepeated(int keyCode)
    {
        keyPressed(keyCode);
    }

    /**
     * Loads /res/1.png to /res/4.png into the four background slots. A failure leaves the
     * remaining slots as they were.
     */
    void loadBackgroundImages()
    {
        try
        {
            for (byte i = 0; i < 4; i++)
                backgroundImages[i] = Image.createImage("/res/" + (i + 1) + ".png");
        } catch (Exception ex) {}
    }

    /**
     * Reads stage level from /res/d.png, which stores stages one after another in fixed 51-byte
     * slots. A slot holds one size byte, one box-count byte, one byte per target, one byte per
     * box, one player byte, and then a bitmap with one bit per cell. Each position byte holds the
     * column in its high nibble and the row in its low nibble, so grids are 1 to 16 cells per
     * side.
     */
    void readLevel(int level) throws Exception
    {
        // levels are stored in /res/d.png
        if (level >= stageCount)
            throw new Exception();

        DataInputStream levelStream = new DataInputStream(getClass().getResourceAsStream("/res/d.png"));
        // Seeks to the start of the stage's slot. For stage 3 that is 3 * 51 = 153 bytes. A short
        // skip means the resource is too small and reading stops.
        if (levelStream.skip(level * levelSize) != level * levelSize)
            throw new Exception();

        // get grid size
        int z = levelStream.read();
        // A size byte of 0x97 gives 10 columns and 8 rows: each nibble is stored as the size minus
        // one.
        gridCols = (byte) (((z >> 4) & 0xF) + 1);
        gridRows = (byte) ((z & 0xF) + 1);

        // get box number
        boxCount = (byte) levelStream.read();

        // read target positions
        byte[] targetX = new byte[boxCount]; byte[] targetY = new byte[boxCount];
        // Targets are kept only in these local arrays and written into grid after the walls are
        // placed.
        for (byte i = 0; i < boxCount; i++)
        {
            z = levelStream.read();
            targetX[i] = (byte) ((z >> 4) & 0xF);
            targetY[i] = (byte) (z & 0xF);
        }

        // read box positions
        boxes = new FrameInfo[boxCount];
        // FrameInfo is used here only through its column and row fields; drawMoving later fills in
        // its projected fields.
        for (byte i = 0; i < boxCount; i++)
        {
            z = levelStream.read();
            boxes[i] = new FrameInfo();
            // The grid is indexed as grid[row][column].
            boxes[i].column = (byte) ((z >> 4) & 0xF);
            boxes[i].row = (byte) (z & 0xF);
        }

        // The player's column and row come from one position byte, packed the same way as the box
        // bytes.
        z = levelStream.read();
        player = new FrameInfo();
        player.column = (byte) ((z >> 4) & 0xF);
        player.row = (byte) (z & 0xF);

        // Rows are allocated first because the grid is indexed [row][column].
        grid = new byte[gridRows][];
        for (byte i = 0; i < gridRows; i++)
            grid[i] = new byte[gridCols];
        // The bitmap begins right after the player byte and is read one byte at a time.
        z = levelStream.read();
        // bPosit counts from 1 to 8 within the current byte. Bit (8 - bPosit) is tested, so bits
        // are used from most to least significant.
        byte bPosit = 1;
        int r = 0;
        for (byte j = 0; j < gridCols; j++)
        {
            for (byte i = 0; i < gridRows; i++)
            {
                // The bitmap runs down each column before moving to the next column. A 0 bit is an
                // open cell and a 1 bit is a barrier.
                if (((z >> (8 - bPosit)) & 1) == 0)
                {
                    // empty
                    grid[i][j] = emptySquare;
                } else {
                    // sand is more probable than others
                    byte h = (byte) (random.nextInt() % 10);
                    // nextInt() % 10 keeps the sign of nextInt, so h lies in -9..9. The sixteen
                    // values -9..6 give sand, 7 and 8 give water, and 9 gives brick.
                    if (h < 7)
                        grid[i][j] = sand;
                    else if (h < 9)
                        grid[i][j] = water;
                    else
                        grid[i][j] = brick;
                }
                // After the 8th bit the next byte is read and counting restarts. This also happens
                // after the last cell, so one more byte may be read past the bitmap.
                bPosit++;
                if (bPosit > 8)
                {
                    z = levelStream.read();
                    bPosit = 1;
                }
            }
        }

        // scan the boundaries
        for (byte i = 0; i < gridRows; i++)
        {
            // The four sweeps change open cells to wall, walking inward from the left and right
            // end of each row and from the top and bottom of each column. Each sweep stops at the
            // first cell that is not emptySquare, so only straight runs of open cells from an edge
            // become wall.
            for (byte j = 0; j < gridCols; j++)
            {
                if (grid[i][j] != emptySquare)
                    break;
                grid[i][j] = wall;
            }
        }
        // Sweep from the right end of each row. The counter is a byte and stops after index 0.
        for (byte i = 0; i < gridRows; i++)
        {
            for (byte j = (byte) (gridCols - 1); j > -1; j--)
            {
                if (grid[i][j] != emptySquare)
                    break;
                grid[i][j] = wall;
            }
        }
        // Sweep down each column from the top row.
        for (byte j = 0; j < gridCols; j++)
        {
            for (byte i = 0; i < gridRows; i++)
            {
                if (grid[i][j] != emptySquare)
                    break;
                grid[i][j] = wall;
            }
        }
        // Sweep up each column from the bottom row.
        for (byte j = 0; j < gridCols; j++)
        {
            for (byte i = (byte) (gridRows - 1); i > -1; i--)
            {
                if (grid[i][j] != emptySquare)
                    break;
                grid[i][j] = wall;
            }
        }

        // add the targets
        for (byte i = 0; i < boxCount; i++)
        {
            // Targets are written after the sweeps, so a target cell ends up as targetSquare even
            // if a sweep turned it into wall.
            grid[targetY[i]][targetX[i]] = targetSquare;
        }

        // add the boxes
        for (byte i = 0; i < boxCount; i++)
        {
            // A box on an open cell becomes boxSquare and a box on a target becomes boxTarget. On
            // any other code the cell is left unchanged, while the box stays in boxes.
            if (grid[boxes[i].row][boxes[i].column] == emptySquare)
                grid[boxes[i].row][boxes[i].column] = boxSquare;
            else if (grid[boxes[i].row][boxes[i].column] == targetSquare)
                grid[boxes[i].row][boxes[i].column] = boxTarget;
        }

        // The stream is closed only after the whole stage has been read. An exception earlier in
        // the method leaves it open.
        levelStream.close();
        System.gc();
    }

    /**
     * Loads style, best move counts and the image flag from the "PBSetting" store. If the store
     * does not exist yet, it uses defaults: style 1, a best of 999 for every stage, and images
     * shown.
     */
    void loadSettings()
    {
        RecordStore store = null;
        try
        {
            // Opens the store without creating it, so a missing store falls through to the
            // defaults below.
            store = RecordStore.openRecordStore("PBSetting", false);
        } catch (Exception ex)
        {
            store = null;
        }
        // Allocated before either branch, so stageBest always has stageCount entries. Entries that
        // are not parsed keep 0.
        stageBest = new int[stageCount];
        if (store == null)
        {
            this.style = 1;
            for (int i = 0; i < stageCount; i++)
                stageBest[i] = 999;
            hideImage = false;
            return;
        }
        // Open game database
        try
        {
            // Record 1 holds the style in its first byte.
            this.style = store.getRecord(1)[0];
            // Record 2 is the best counts as decimal text, each followed by '*', in stage order.
            byte[] record = store.getRecord(2);
            String recordData = new String(record);
            String stage;
            int pos = 0;
            // Each pass takes the text before the next '*' and then cuts the text after it. For
            // "12*999*", the first pass reads 12 and leaves "999*". A missing '*' or a bad number
            // ends parsing through the catch.
            for(int i = 0; i < stageCount; i++)
            {
                int len = recordData.indexOf("*");
                stage = recordData.substring(0, len);
                stageBest[i] =  Integer.valueOf(stage).intValue();
                recordData = recordData.substring(len + 1);
            }
            // Record 3 stores 0 when images are hidden, matching what saveSettings writes.
            hideImage = (store.getRecord(3)[0] == 0);
        }
        catch (Exception ex) {}
        finally
        {
            try
            {
                // Runs even after a failed read. A failed close is ignored.
                store.closeRecordStore();
                store = null;
            }
            catch (Exception ex)
            {

            }
        }
    }

    /**
     * Draws the screen for screenState, then a "DEMO" mark in the top-right corner. The mark is
     * drawn even when the screen code throws, because that exception is swallowed first.
     */
    public void paint(Graphics g)
    {
        // Reset on every paint because the about and help screens switch to bold and medium fonts
        // for their headings.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        try
        {
            switch (screenState)
            {
                case stateTitle:
                    drawTitle(g);
                    break;
                case stateStageSelect:
                    drawMenuScreen(g);
                    break;
                case stateGame:
                    drawPlay(g);
                    break;
                case stateViewMode:
                    drawViewMode(g);
                    break;
                case stateComplete:
                    drawComplete(g);
                    break;
                case stateMenu:
                    drawMenu(g);
                    break;
            }
        } catch (Exception ex) {}
        // Nine white copies at offsets of -1 to 1 in each direction form an outline under the red
        // text drawn last.
        g.setColor(0xffffff);
        for (int i = -1; i < 2; i++)
        {
            for (int j = -1; j < 2; j++)
            {
                g.drawString("DEMO", screenWidth - 5 + j, 5 + i, Graphics.TOP | Graphics.RIGHT);
            }
        }
        g.setColor(0xff0000);
        g.drawString("DEMO", screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws the pause menu over the screen it was opened from. Rows are sized from the longest
     * label, at most 5 items are shown starting at menuScroll, and the cursor row is shifted 1 px
     * left with a player sprite beside it.
     */
    void drawMenu(Graphics g) throws Exception
    {
        // Play shows the still board here, not the moving one, so an interrupted step is not
        // animated behind the menu.
        if (previousScreen == stateGame)
        {
            drawBoard(g);
        }
        else if (previousScreen == stateViewMode)
        {
            drawViewMode(g);
        }

        // At most 5 rows are visible. The pause menu has 8 labels, so it scrolls.
        int itemCount = menuLabels[menuId].length > 4 ? 5 : menuLabels[menuId].length;

        int maxLength = 0;

        for (byte i = 0; i < menuLabels[menuId].length; i++) {
            if (menuLabels[menuId][i].length() > maxLength)
                maxLength = menuLabels[menuId][i].length();
        }
        // Width is 11 px per character of the longest label plus 24 px for the cursor column.
        // "Hide Barriar" (12 characters) gives 156 px, so menuX = (176 - 156) / 2 = 10.
        maxLength = maxLength * 11 + 24;

        int menuX = (screenWidth - maxLength) / 2;
        int menuY = 40;

        // Centre of the label area: 10 + 24 + (156 - 32) / 2 = 96 for the example above.
        int textX = menuX + 24 + (maxLength - 32) / 2;
        g.setColor(0x996600);
        g.drawLine(menuX + 1, menuY, menuX + maxLength - 1, menuY);
        g.drawLine(menuX + 1, 21 * itemCount + menuY + 6, menuX + maxLength - 1, 21 * itemCount + menuY + 6);
        g.drawLine(menuX, menuY + 1, menuX, 21 * itemCount + menuY + 5);
        g.drawLine(menuX + maxLength, menuY + 1, menuX + maxLength, 21 * itemCount + menuY + 5);
        g.setColor(0xffffcc);
        g.drawLine(menuX + 1, menuY + 1, menuX + maxLength - 1, menuY + 1);
        g.drawLine(menuX + 1, menuY + 1, menuX + 1, 21 * itemCount + menuY + 5);
        g.setColor(0xcc9966);
        g.drawLine(menuX + 1, 21 * itemCount + menuY + 5, menuX + maxLength - 1, 21 * itemCount + menuY + 5);
        g.drawLine(menuX + maxLength - 1, menuY + 1, menuX + maxLength - 1, 21 * itemCount + menuY + 5);

        // Each row is 21 px high. The outer frame spans 21 * itemCount + 6 px, which is 111 px for
        // 5 rows.
        for (byte i = menuScroll; i < menuScroll + itemCount; i++)
        {
            // The selected button is drawn 1 px to the left of the others.
            int offset = (i == menuCursor ? 1 : 0);
            int row = (i - menuScroll) * 21;
            g.setColor(0x996600);
            g.drawLine(menuX + 24 - offset, menuY + 5 + row, menuX + maxLength - 6 - offset, menuY + 5 + row);
            g.drawLine(menuX + 24 - offset, menuY + 23 + row, menuX + maxLength - 6 - offset, menuY + 23 + row);
            g.drawLine(menuX + 23 - offset, menuY + 6 + row, menuX + 23 - offset, menuY + 22 + row);
            g.drawLine(menuX + maxLength - 5 - offset, menuY + 6 + row, menuX + maxLength - 5 - offset, menuY + 22 + row);

            g.setColor(0xcc9966);
            g.drawLine(menuX + 23 - offset, menuY + 22 + row, menuX + maxLength - 6 - offset, menuY + 22 + row);
            g.drawLine(menuX + maxLength - 6 - offset, menuY + 6 + row, menuX + maxLength - 6 - offset, menuY + 22 + row);

            g.setColor(0xffffcc);
            g.drawLine(menuX + 24 - offset, menuY + 6 + row, menuX + 24 - offset, menuY + 21 + row);
            g.drawLine(menuX + 24 - offset, menuY + 6 + row, menuX + maxLength - 6 - offset, menuY + 6 + row);

            if (menuCursor == i)
                playerSprites.drawFrame(g, 7, menuX + 7, menuY + 8 + row, Graphics.TOP + Graphics.LEFT);
            // Indices 3, 5, 6 and 7 are the view-mode and hide-toggle rows of the pause menu.
            // Their text flips to the opposite action when that mode or flag is active. The width
            // above is still computed from the base labels.
            if (i == 3 && previousScreen == stateViewMode)
                drawText(g, "Play Mode", textX - offset, menuY + 10 + row, Graphics.HCENTER + Graphics.TOP);
            else if (i == 5 && hideBarriers)
                drawText(g, "Show Barriar", textX - offset, menuY + 10 + row, Graphics.HCENTER + Graphics.TOP);
            else if (i == 6 && hideBoxes)
                drawText(g, "Show Box", textX - offset, menuY + 10 + row, Graphics.HCENTER + Graphics.TOP);
            else if (i == 7 && hideImage)
                drawText(g, "Show Image", textX - offset, menuY + 10 + row, Graphics.HCENTER + Graphics.TOP);
            else
                drawText(g, menuLabels[menuId][i], textX - offset, menuY + 10 + row, Graphics.HCENTER + Graphics.TOP);
        }

    }

    /**
     * Shows the finished board, first growing a pair of framed bars across the middle, then
     * sliding the completion label in from the right with a walking player beside it, and the
     * status bar. drawBoard advances frameCount, so the first paint after setScreen sees 1.
     */
    void drawComplete(Graphics g) throws Exception
    {
        drawBoard(g);

        final int blockSize = 16;
        // On a 176 px screen this is 11 blocks of 16 px, so the bars grow fully over frames 1 to
        // 11.
        int fadingBlocks = screenWidth / blockSize;
        DirectGraphics gd = DirectUtils.getDirectGraphics(g);
        // The bars reach frameCount * 16 px: 16 px at frame 1 and 176 px at frame 11. Until then
        // nothing else, not even the status bar, is drawn.
        if (frameCount < fadingBlocks + 1)
        {
            // fade in
            g.setColor(0xffffff);
            // White lines at 30 and 32 px above and below the centre surround black lines at 31
            // px, giving two framed bars.
            g.drawLine(0, screenHeight / 2 - 30, frameCount * blockSize, screenHeight / 2 - 30);
            g.drawLine(0, screenHeight / 2 + 30, frameCount * blockSize, screenHeight / 2 + 30);
            g.drawLine(0, screenHeight / 2 - 32, frameCount * blockSize, screenHeight / 2 - 32);
            g.drawLine(0, screenHeight / 2 + 32, frameCount * blockSize, screenHeight / 2 + 32);

            g.setColor(0x000000);
            g.drawLine(0, screenHeight / 2 - 31, frameCount * blockSize, screenHeight / 2 - 31);
            g.drawLine(0, screenHeight / 2 + 31, frameCount * blockSize, screenHeight / 2 + 31);
            return;
        }

        g.setColor(0xffffff);
        g.drawLine(0, screenHeight / 2 - 30, fadingBlocks * blockSize, screenHeight / 2 - 30);
        g.drawLine(0, screenHeight / 2 + 30, fadingBlocks * blockSize, screenHeight / 2 + 30);
        g.drawLine(0, screenHeight / 2 - 32, fadingBlocks * blockSize, screenHeight / 2 - 32);
        g.drawLine(0, screenHeight / 2 + 32, fadingBlocks * blockSize, screenHeight / 2 + 32);

        g.setColor(0x000000);
        g.drawLine(0, screenHeight / 2 - 31, fadingBlocks * blockSize, screenHeight / 2 - 31);
        g.drawLine(0, screenHeight / 2 + 31, fadingBlocks * blockSize, screenHeight / 2 + 31);

        // steps counts the frames since the bars filled the width.
        int steps = frameCount - fadingBlocks;
        // The label moves 6 px per frame from the right edge and stops at x = 36, which it reaches
        // at step 24: 176 - 144 = 32, clamped to 36.
        int posx = screenWidth - steps * 6;
        if (posx < 36)
            posx = 36;
        int posy = (screenHeight + 32) / 2;

        // Complete label slides in, followed by the player
        tileSprites.drawFrame(g, 31, posx, posy, Graphics.LEFT | Graphics.BOTTOM);
        // The player is drawn 70 px to the right of the label's left edge, so it follows the
        // label.
        posx += 70;
        // The player cycles through frames 4, 5, 6, 5, one per painted frame, with small x shifts
        // for frames 5 and 6.
        int guy = steps % 4;
        if (guy < 1)
        {
            playerSprites.drawFrame(g, 4, posx, posy, Graphics.LEFT | Graphics.BOTTOM);
        }
        else if (guy < 2)
        {
            playerSprites.drawFrame(g, 5, posx - 1, posy, Graphics.LEFT | Graphics.BOTTOM);
        }
        else if (guy < 3)
        {
            playerSprites.drawFrame(g, 6, posx - 2, posy, Graphics.LEFT | Graphics.BOTTOM);
        }
        else
        {
            playerSprites.drawFrame(g, 5, posx, posy, Graphics.LEFT | Graphics.BOTTOM);
        }

        // A 13 px strip across the bottom, filled with the ARGB colour 0x99cccccc so the board
        // shows through it.
        gd.fillPolygon(new int[] { 0, screenWidth, screenWidth, 0 }, 0, new int[] { screenHeight - 13, screenHeight - 13, screenHeight, screenHeight }, 0, 4, 0x99cccccc);

        g.drawImage(iconImages[2], 1, screenHeight - 11, Graphics.TOP + Graphics.LEFT);
        g.drawImage(iconImages[3], 36, screenHeight - 12, Graphics.TOP + Graphics.LEFT);
        g.drawImage(iconImages[4], 72, screenHeight - 12, Graphics.TOP + Graphics.LEFT);
        g.drawImage(iconImages[5], 125, screenHeight - 12, Graphics.TOP + Graphics.RIGHT);

        // Shadow
        for (int i = -1; i < 2; i++)
        {
            // Nine white copies of each number, at offsets of -1 to 1 px, form an outline under
            // the red copies drawn next. The numbers are the 1-based stage, the best count and the
            // current move count.
            for (int j = -1; j < 2; j++)
            {
                drawNumber(g, stageIndex + 1, 17 + j, screenHeight - 7 + i, 0xffffff);
                drawNumber(g, bestMoves, 52 + j, screenHeight - 7 + i, 0xffffff);
                drawNumber(g, moveCount, 88 + j, screenHeight - 7 + i, 0xffffff);
            }
        }

        drawNumber(g, stageIndex + 1, 17, screenHeight - 7, 0xff0000);
        drawNumber(g, bestMoves, 52, screenHeight - 7, 0xff0000);
        drawNumber(g, moveCount, 88, screenHeight - 7, 0xff0000);
    }

    /**
     * Draws play: either the step animation or the still board, then the status bar, then a white
     * wipe that uncovers the screen from the right during the first frames after setScreen reset
     * frameCount.
     */
    void drawPlay(Graphics g) throws Exception
    {
        // drawMoving also advances the step and commits it on its last frame, so a step only
        // progresses while the screen is painted.
        if (isMoving)
        {
            drawMoving(g);
        }
        else
        {
            drawBoard(g);
        }

        DirectGraphics gd = DirectUtils.getDirectGraphics(g);
        // The same translucent 13 px status strip as on the complete screen.
        gd.fillPolygon(new int[] { 0, screenWidth, screenWidth, 0 }, 0, new int[] { screenHeight - 13, screenHeight - 13, screenHeight, screenHeight }, 0, 4, 0x99cccccc);

        g.drawImage(iconImages[2], 1, screenHeight - 11, Graphics.TOP + Graphics.LEFT);
        g.drawImage(iconImages[3], 36, screenHeight - 12, Graphics.TOP + Graphics.LEFT);
        g.drawImage(iconImages[4], 72, screenHeight - 12, Graphics.TOP + Graphics.LEFT);
        g.drawImage(iconImages[5], 125, screenHeight - 12, Graphics.TOP + Graphics.RIGHT);

        // Shadow
        for (int i = -1; i < 2; i++)
        {
            for (int j = -1; j < 2; j++)
            {
                drawNumber(g, stageIndex + 1, 17 + j, screenHeight - 7 + i, 0xffffff);
                drawNumber(g, bestMoves, 52 + j, screenHeight - 7 + i, 0xffffff);
                drawNumber(g, moveCount, 88 + j, screenHeight - 7 + i, 0xffffff);
            }
        }

        drawNumber(g, stageIndex + 1, 17, screenHeight - 7, 0xff0000);
        drawNumber(g, bestMoves, 52, screenHeight - 7, 0xff0000);
        drawNumber(g, moveCount, 88, screenHeight - 7, 0xff0000);

        final int blockSize = 16;
        int fadingBlocks = screenWidth / blockSize;
        // The wipe covers (11 - frameCount) * 16 px from the left on a 176 px screen: 160 px at
        // frame 1 and nothing from frame 11. With frameCount set to 100 on resume, no wipe is
        // drawn.
        if (frameCount < fadingBlocks + 3)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, (fadingBlocks - frameCount) * blockSize, screenHeight);
        }
    }

    /**
     * Paints one frame of a step and advances animStep. The camera follows the player's projected
     * position, the pushed box slides with it, and boxes and barriers are drawn diagonal by
     * diagonal, with the player and the pushed box placed in the order that keeps overlaps
     * correct. On the last frame it writes the new player position, the box position and the grid
     * codes.
     */
    void drawMoving(Graphics g) throws Exception
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (!hideImage)
            g.drawImage(styleImage, 0, 0, Graphics.TOP + Graphics.LEFT);
        // animStep goes 1, 2, 3, 4 across the four frames of a step. frameCount advances as in the
        // other board views.
        animStep++;
        frameCount++;

        // Squares in front of the player
        byte squareX1 = 0, squareY1 = 0, squareX2 = 0, squareY2 = 0;
        boolean specialSquares = false;
        // The isometric projection is x = column*10 - row*12 and y = column*10 + row*6, so a row
        // step moves 12 px across and 6 px down, and a column step moves 10 px across and 10 px
        // down. squareX1/squareY1 is the cell entered and squareX2/squareY2 is the cell behind it.
        if (moveDirection == keyUp)
        {
            player.projectedX = player.column * 10 - player.row * 12 + 12 * animStep / animFrames;
            player.projectedY = player.column * 10 + player.row * 6 - 6 * animStep / animFrames;
            squareX1 = squareX2 = player.column;
            squareY1 = (byte) (player.row - 1);
            squareY2 = (byte) (player.row - 2);
            specialSquares = true;
        }
        else if (moveDirection == keyLeft)
        {
            player.projectedX = player.column * 10 - player.row * 12 - 10 * animStep / animFrames;
            player.projectedY = player.column * 10 + player.row * 6 - 10 * animStep / animFrames;
            squareX1 = (byte) (player.column - 1);
            squareX2 = (byte) (player.column - 2);
            squareY1 = squareY2 = player.row;
            specialSquares = true;
        }
        else if (moveDirection == keyDown)
        {
            player.projectedX = player.column * 10 - player.row * 12 - 12 * animStep / animFrames;
            player.projectedY = player.column * 10 + player.row * 6 + 6 * animStep / animFrames;
            squareX1 = squareX2 = player.column;
            squareY1 = (byte) (player.row + 1);
            squareY2 = (byte) (player.row + 2);
        }
        else if (moveDirection == keyRight)
        {
            player.projectedX = player.column * 10 - player.row * 12 + 10 * animStep / animFrames;
            player.projectedY = player.column * 10 + player.row * 6 + 10 * animStep / animFrames;
            squareX1 = (byte) (player.column + 1);
            squareX2 = (byte) (player.column + 2);
            squareY1 = squareY2 = player.row;
        }

        // Keeps the moving player centred; on a 176 px screen this is 88 - 11 - projectedX.
        int relOffsetX = screenWidth / 2 - tileSize / 2 - player.projectedX;
        // Keeps the moving player near mid-height, 7 px above the centre.
        int relOffsetY = screenHeight / 2 - 7 - player.projectedY;

        // draw box offsets
        for (byte i = 0; i < boxCount; i++)
        {
            // Every box gets its resting projection, and only the box on the square being entered
            // gets the same fractional shift as the player, so it moves together with the player.
            boxes[i].projectedX = boxes[i].column * 10 - boxes[i].row * 12;
            boxes[i].projectedY = boxes[i].column * 10 + boxes[i].row * 6;
            if (boxes[i].column == squareX1 && boxes[i].row == squareY1)
            {
                if (moveDirection == keyUp)
                {
                    boxes[i].projectedX += 12 * animStep / animFrames;
                    boxes[i].projectedY -= 6 * animStep / animFrames;
                }
                else if (moveDirection == keyLeft)
                {
                    boxes[i].projectedX -= 10 * animStep / animFrames;
                    boxes[i].projectedY -= 10 * animStep / animFrames;
                }
                else if (moveDirection == keyDown)
                {
                    boxes[i].projectedX -= 12 * animStep / animFrames;
                    boxes[i].projectedY += 6 * animStep / animFrames;
                }
                else if (moveDirection == keyRight)
                {
                    boxes[i].projectedX += 10 * animStep / animFrames;
                    boxes[i].projectedY += 10 * animStep / animFrames;
                }
            }
        }

        // Base layer
        for (byte n = 0; n < gridRows + gridCols; n++)
        {
            // Cells are visited in order of x + y: n is the diagonal and j is the column on it.
            // Cells outside the grid are skipped. This pass draws only floor tiles and target
            // markers; boxes and barriers are drawn later in the diagonal passes.
            for (byte j = 0; j <= n; j++)
            {
                byte x = j, y = (byte) (n - j);
                if (y >= gridRows || x >= gridCols)
                    continue;
                int posx = relOffsetX + x * 10 - y * 12;
                int posy = relOffsetY + x * 10 + y * 6;
                // Tiles more than 30 px outside the screen are skipped.
                if (posx - 30 <= screenWidth && posy - 30 <= screenHeight && posx + 30 >= 0 && posy + 30 >= 0 && grid[y][x] != wall)
                {
                    tileSprites.drawFrame(g, style * 6, posx, posy, Graphics.TOP + Graphics.LEFT);
                    switch (grid[y][x])
                    {
                        case targetSquare:
                        case boxTarget:
                            tileSprites.drawFrame(g, 30, posx - 1, posy - 1, Graphics.TOP + Graphics.LEFT);
                            break;
                    }
                }
            }
        }

        // The names can be misleading: for up and left, leastDiagonal is the entered square's
        // diagonal (player's minus 1) and greatestDiagonal is the one beyond (minus 2). For down
        // and right, greatestDiagonal is the player's own diagonal and leastDiagonal is the
        // entered square's (plus 1).
        byte leastDiagonal;
        byte greatestDiagonal;

        if (specialSquares)
        {
            leastDiagonal = (byte) (squareX1 + squareY1);
            greatestDiagonal = (byte) (squareX2 + squareY2);
        }
        else
        {
            greatestDiagonal = (byte) (player.column + player.row);
            leastDiagonal = (byte) (squareX1 + squareY1);
        }
        // Push steps draw the pushed box separately, between the diagonal passes, so that it
        // overlaps correctly with the player sliding behind or in front of it.
        if (isDoublePush)
        {
            if (specialSquares)
            {
                // Up or left push, where d is the player's diagonal: first everything on diagonals
                // 0 to d-2, the row the box is sliding into.
                for (byte n = 0; n <= greatestDiagonal; n++)
                {
                    for (byte j = 0; j <= n; j++)
                    {
                        byte x = j, y = (byte) (n - j);
                        if (y >= gridRows || x >= gridCols)
                            continue;
                        // At most one box is drawn per cell, at its projected position. The
                        // barrier on the same cell is drawn after it.
                        for (byte k = 0; k < boxCount; k++)
                        {
                            if (boxes[k].column != x || boxes[k].row != y)
                                continue;
                            int drawingPointX = relOffsetX + boxes[k].projectedX;
                            int drawingPointY = relOffsetY + boxes[k].projectedY;
                            if (drawingPointX - 30 <= screenWidth && drawingPointY - 30 <= screenHeight && drawingPointX + 30 >= 0 && drawingPointY + 30 >= 0 && !hideBoxes)
                                tileSprites.drawFrame(g, 5 + style * 6, drawingPointX + tileSize / 2 - 1, drawingPointY + 12 + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            break;
                        }
                        // Barriers sit 11 px right of and 12 px below the tile origin and are
                        // bottom-anchored, like boxes.
                        int drawingPointX = relOffsetX + x * 10 - y * 12;
                        int drawingPointY = relOffsetY + x * 10 + y * 6;

                        if (grid[y][x] == sand || grid[y][x] == water || grid[y][x] == brick)
                        {
                            drawingPointX += tileSize / 2;
                            drawingPointY += 12;
                            if (!hideBarriers)
                            {
                                if (grid[y][x] == sand)
                                    tileSprites.drawFrame(g, 1 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else if (grid[y][x] == water)
                                    tileSprites.drawFrame(g, 2 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    tileSprites.drawFrame(g, 3 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            } else {
                                if (style == 0)
                                    g.drawImage(iconImages[0], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    g.drawImage(iconImages[1], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                        }
                    }
                }
                // the pushed box
                for (byte i = 0; i < boxCount; i++)
                {
                    // The pushed box is drawn after the diagonals it is moving into, so it covers
                    // them.
                    if (boxes[i].column == squareX1 && boxes[i].row == squareY1)
                    {
                        int drawingPointX = relOffsetX + boxes[i].projectedX;
                        int drawingPointY = relOffsetY + boxes[i].projectedY;
                        if (drawingPointX - 30 <= screenWidth && drawingPointY - 30 <= screenHeight && drawingPointX + 30 >= 0 && drawingPointY + 30 >= 0 && !hideBoxes)
                            tileSprites.drawFrame(g, 5 + style * 6, drawingPointX + tileSize / 2 - 1, drawingPointY + 12 + 2, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    }
                }
                // Then the rest of diagonal d-1, the entered square's diagonal.
                for (byte n = (byte) (greatestDiagonal + 1); n <= leastDiagonal; n++)
                {
                    for (byte j = 0; j <= n; j++)
                    {
                        byte x = j, y = (byte) (n - j);
                        if (y >= gridRows || x >= gridCols)
                            continue;
                        for (byte k = 0; k < boxCount; k++)
                        {
                            // The pushed box was already drawn, so it is skipped when
                            // specialSquares is set.
                            if (boxes[k].column != x || boxes[k].row != y || specialSquares && x == squareX1 && y == squareY1)
                                continue;
                            int drawingPointX = relOffsetX + boxes[k].projectedX;
                            int drawingPointY = relOffsetY + boxes[k].projectedY;
                            if (drawingPointX - 30 <= screenWidth && drawingPointY - 30 <= screenHeight && drawingPointX + 30 >= 0 && drawingPointY + 30 >= 0 && !hideBoxes)
                                tileSprites.drawFrame(g, 5 + style * 6, drawingPointX + tileSize / 2 - 1, drawingPointY + 12 + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            break;
                        }
                        int drawingPointX = relOffsetX + x * 10 - y * 12;
                        int drawingPointY = relOffsetY + x * 10 + y * 6;

                        if (grid[y][x] == sand || grid[y][x] == water || grid[y][x] == brick)
                        {
                            drawingPointX += tileSize / 2;
                            drawingPointY += 12;
                            if (!hideBarriers)
                            {
                                if (grid[y][x] == sand)
                                    tileSprites.drawFrame(g, 1 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else if (grid[y][x] == water)
                                    tileSprites.drawFrame(g, 2 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    tileSprites.drawFrame(g, 3 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            } else {
                                if (style == 0)
                                    g.drawImage(iconImages[0], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    g.drawImage(iconImages[1], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                        }
                    }
                }
                // The player is drawn after everything up to the entered square's diagonal, so it
                // appears in front of it.
                drawPlayer(g, relOffsetX + player.column * 10 - player.row * 12, relOffsetY + player.column * 10 + player.row * 6);
                // The remaining diagonals, from the player's own onward, are drawn over the
                // player.
                for (byte n = (byte) (leastDiagonal + 1); n < gridRows + gridCols; n++)
                {
                    for (byte j = 0; j <= n; j++)
                    {
                        byte x = j, y = (byte) (n - j);
                        if (y >= gridRows || x >= gridCols)
                            continue;
                        for (byte k = 0; k < boxCount; k++)
                        {
                            // A box on the entered square is skipped when specialSquares is false.
                            // When it is set, that square lies on leastDiagonal, which is before
                            // this loop.
                            if (boxes[k].column != x || boxes[k].row != y || !specialSquares && x == squareX1 && y == squareY1)
                                continue;
                            int drawingPointX = relOffsetX + boxes[k].projectedX;
                            int drawingPointY = relOffsetY + boxes[k].projectedY;
                            if (drawingPointX - 30 <= screenWidth && drawingPointY - 30 <= screenHeight && drawingPointX + 30 >= 0 && drawingPointY + 30 >= 0 && !hideBoxes)
                                tileSprites.drawFrame(g, 5 + style * 6, drawingPointX + tileSize / 2 - 1, drawingPointY + 12 + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            break;
                        }
                        // tileSize / 2 = 11 and lineHeight - 3 = 12 give the same barrier offset
                        // as the other passes.
                        int drawingPointX = relOffsetX + x * 10 - y * 12 + tileSize / 2;
                        int drawingPointY = relOffsetY + x * 10 + y * 6 + lineHeight - 3;
                        if (grid[y][x] == sand || grid[y][x] == water || grid[y][x] == brick)
                        {
                            if (!hideBarriers)
                            {
                                if (grid[y][x] == sand)
                                    tileSprites.drawFrame(g, 1 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else if (grid[y][x] == water)
                                    tileSprites.drawFrame(g, 2 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    tileSprites.drawFrame(g, 3 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            } else {
                                if (style == 0)
                                    g.drawImage(iconImages[0], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    g.drawImage(iconImages[1], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                        }
                    }
                }
            }
            else
            {
                // Down or right push: first everything up to the player's own diagonal d.
                for (byte n = 0; n <= greatestDiagonal; n++)
                {
                    for (byte j = 0; j <= n; j++)
                    {
                        byte x = j, y = (byte) (n - j);
                        if (y >= gridRows || x >= gridCols)
                            continue;
                        for (byte k = 0; k < boxCount; k++)
                        {
                            if (boxes[k].column != x || boxes[k].row != y)
                                continue;
                            int drawingPointX = relOffsetX + boxes[k].projectedX;
                            int drawingPointY = relOffsetY + boxes[k].projectedY;
                            if (drawingPointX - 30 <= screenWidth && drawingPointY - 30 <= screenHeight && drawingPointX + 30 >= 0 && drawingPointY + 30 >= 0 && !hideBoxes)
                                tileSprites.drawFrame(g, 5 + style * 6, drawingPointX + tileSize / 2 - 1, drawingPointY + 12 + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            break;
                        }
                        int drawingPointX = relOffsetX + x * 10 - y * 12;
                        int drawingPointY = relOffsetY + x * 10 + y * 6;

                        if (grid[y][x] == sand || grid[y][x] == water || grid[y][x] == brick)
                        {
                            drawingPointX += tileSize / 2;
                            drawingPointY += 12;
                            if (!hideBarriers)
                            {
                                if (grid[y][x] == sand)
                                    tileSprites.drawFrame(g, 1 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else if (grid[y][x] == water)
                                    tileSprites.drawFrame(g, 2 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    tileSprites.drawFrame(g, 3 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            } else {
                                if (style == 0)
                                    g.drawImage(iconImages[0], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    g.drawImage(iconImages[1], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                        }
                    }
                }
                // The player is drawn before the entered square's diagonal, so the objects it is
                // moving toward are drawn over it.
                drawPlayer(g, relOffsetX + player.column * 10 - player.row * 12, relOffsetY + player.column * 10 + player.row * 6);
                // Objects on diagonal d+1, the entered square's diagonal.
                for (byte n = (byte) (greatestDiagonal + 1); n <= leastDiagonal; n++)
                {
                    for (byte j = 0; j <= n; j++)
                    {
                        byte x = j, y = (byte) (n - j);
                        if (y >= gridRows || x >= gridCols)
                            continue;
                        for (byte k = 0; k < boxCount; k++)
                        {
                            if (boxes[k].column != x || boxes[k].row != y || specialSquares && x == squareX1 && y == squareY1)
                                continue;
                            int drawingPointX = relOffsetX + boxes[k].projectedX;
                            int drawingPointY = relOffsetY + boxes[k].projectedY;
                            if (drawingPointX - 30 <= screenWidth && drawingPointY - 30 <= screenHeight && drawingPointX + 30 >= 0 && drawingPointY + 30 >= 0 && !hideBoxes)
                                tileSprites.drawFrame(g, 5 + style * 6, drawingPointX + tileSize / 2 - 1, drawingPointY + 12 + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            break;
                        }
                        int drawingPointX = relOffsetX + x * 10 - y * 12;
                        int drawingPointY = relOffsetY + x * 10 + y * 6;

                        if (grid[y][x] == sand || grid[y][x] == water || grid[y][x] == brick)
                        {
                            drawingPointX += tileSize / 2;
                            drawingPointY += 12;
                            if (!hideBarriers)
                            {
                                if (grid[y][x] == sand)
                                    tileSprites.drawFrame(g, 1 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else if (grid[y][x] == water)
                                    tileSprites.drawFrame(g, 2 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    tileSprites.drawFrame(g, 3 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            } else {
                                if (style == 0)
                                    g.drawImage(iconImages[0], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    g.drawImage(iconImages[1], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                        }
                    }
                }
                // the pushed box
                for (byte i = 0; i < boxCount; i++)
                {
                    // Then the pushed box, which slides toward diagonal d+2.
                    if (boxes[i].column == squareX1 && boxes[i].row == squareY1)
                    {
                        int drawingPointX = relOffsetX + boxes[i].projectedX;
                        int drawingPointY = relOffsetY + boxes[i].projectedY;
                        if (drawingPointX - 30 <= screenWidth && drawingPointY - 30 <= screenHeight && drawingPointX + 30 >= 0 && drawingPointY + 30 >= 0 && !hideBoxes)
                            tileSprites.drawFrame(g, 5 + style * 6, drawingPointX + tileSize / 2 - 1, drawingPointY + 12 + 2, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    }
                }
                // The diagonals from d+2 onward are drawn last.
                for (byte n = (byte) (leastDiagonal + 1); n < gridRows + gridCols; n++)
                {
                    for (byte j = 0; j <= n; j++)
                    {
                        byte x = j, y = (byte) (n - j);
                        if (y >= gridRows || x >= gridCols)
                            continue;
                        for (byte k = 0; k < boxCount; k++)
                        {
                            if (boxes[k].column != x || boxes[k].row != y || !specialSquares && x == squareX1 && y == squareY1)
                                continue;
                            int drawingPointX = relOffsetX + boxes[k].projectedX;
                            int drawingPointY = relOffsetY + boxes[k].projectedY;
                            if (drawingPointX - 30 <= screenWidth && drawingPointY - 30 <= screenHeight && drawingPointX + 30 >= 0 && drawingPointY + 30 >= 0 && !hideBoxes)
                                tileSprites.drawFrame(g, 5 + style * 6, drawingPointX + tileSize / 2 - 1, drawingPointY + 12 + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            break;
                        }
                        int drawingPointX = relOffsetX + x * 10 - y * 12 + tileSize / 2;
                        int drawingPointY = relOffsetY + x * 10 + y * 6 + lineHeight - 3;
                        if (grid[y][x] == sand || grid[y][x] == water || grid[y][x] == brick)
                        {
                            if (!hideBarriers)
                            {
                                if (grid[y][x] == sand)
                                    tileSprites.drawFrame(g, 1 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else if (grid[y][x] == water)
                                    tileSprites.drawFrame(g, 2 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    tileSprites.drawFrame(g, 3 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            } else {
                                if (style == 0)
                                    g.drawImage(iconImages[0], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    g.drawImage(iconImages[1], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // A plain step draws everything up to the entered square's diagonal, then the player,
            // then the rest. For up and left that is diagonal d-1; for down and right it is d+1.
            for (byte n = 0; n <= leastDiagonal; n++)
            {
                for (byte j = 0; j <= n; j++)
                {
                    byte x = j, y = (byte) (n - j);
                    if (y >= gridRows || x >= gridCols)
                        continue;
                    for (byte k = 0; k < boxCount; k++)
                    {
                        if (boxes[k].column != x || boxes[k].row != y)
                            continue;
                        int drawingPointX = relOffsetX + boxes[k].projectedX;
                        int drawingPointY = relOffsetY + boxes[k].projectedY;
                        if (drawingPointX - 30 <= screenWidth && drawingPointY - 30 <= screenHeight && drawingPointX + 30 >= 0 && drawingPointY + 30 >= 0 && !hideBoxes)
                            tileSprites.drawFrame(g, 5 + style * 6, drawingPointX + tileSize / 2 - 1, drawingPointY + 12 + 2, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    }
                    int drawingPointX = relOffsetX + x * 10 - y * 12;
                    int drawingPointY = relOffsetY + x * 10 + y * 6;

                    if (grid[y][x] == sand || grid[y][x] == water || grid[y][x] == brick)
                    {
                        drawingPointX += tileSize / 2;
                        drawingPointY += 12;
                        if (!hideBarriers)
                        {
                            if (grid[y][x] == sand)
                                tileSprites.drawFrame(g, 1 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (grid[y][x] == water)
                                tileSprites.drawFrame(g, 2 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            else
                                tileSprites.drawFrame(g, 3 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                        } else {
                            if (style == 0)
                                g.drawImage(iconImages[0], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            else
                                g.drawImage(iconImages[1], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    }
                }
            }
            // drawPlayer receives the player's resting origin, not the projected one, and applies
            // its own offset for each animStep.
            drawPlayer(g, relOffsetX + player.column * 10 - player.row * 12, relOffsetY + player.column * 10 + player.row * 6);
            for (byte n = (byte) (leastDiagonal + 1); n < gridRows + gridCols; n++)
            {
                for (byte j = 0; j <= n; j++)
                {
                    byte x = j, y = (byte) (n - j);
                    if (y >= gridRows || x >= gridCols)
                        continue;
                    for (byte k = 0; k < boxCount; k++)
                    {
                        if (boxes[k].column != x || boxes[k].row != y)
                            continue;
                        int drawingPointX = relOffsetX + boxes[k].projectedX;
                        int drawingPointY = relOffsetY + boxes[k].projectedY;
                        if (drawingPointX - 30 <= screenWidth && drawingPointY - 30 <= screenHeight && drawingPointX + 30 >= 0 && drawingPointY + 30 >= 0 && !hideBoxes)
                            tileSprites.drawFrame(g, 5 + style * 6, drawingPointX + tileSize / 2 - 1, drawingPointY + 12 + 2, Graphics.HCENTER | Graphics.BOTTOM);
                        break;
                    }
                    int drawingPointX = relOffsetX + x * 10 - y * 12 + tileSize / 2;
                    int drawingPointY = relOffsetY + x * 10 + y * 6 + lineHeight - 3;
                    if (grid[y][x] == sand || grid[y][x] == water || grid[y][x] == brick)
                    {
                        if (!hideBarriers)
                        {
                            if (grid[y][x] == sand)
                                tileSprites.drawFrame(g, 1 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (grid[y][x] == water)
                                tileSprites.drawFrame(g, 2 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            else
                                tileSprites.drawFrame(g, 3 + style * 6, drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                        } else {
                            if (style == 0)
                                g.drawImage(iconImages[0], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            else
                                g.drawImage(iconImages[1], drawingPointX - 1, drawingPointY + 2, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    }
                }
            }
        }

        // Stop moving
        if (animStep == animFrames)
        {
            // The step is committed here, in the paint pass, so updateGame cannot start another
            // step until this frame is drawn.
            isMoving = false;
            animStep = 0;
            // The player moves onto the entered square.
            player.column = squareX1;
            player.row = squareY1;

            // Only a box standing on the entered square is moved, one cell further in the same
            // direction. Its old cell goes back to empty or target, and its new cell becomes
            // boxSquare or boxTarget.
            for (byte i = 0; i < boxCount; i++)
            {
                if (boxes[i].column == squareX1 && boxes[i].row == squareY1)
                {
                    // take the box off its square
                    if (grid[squareY1][squareX1] == boxSquare)
                        grid[squareY1][squareX1] = emptySquare;
                    else if (grid[squareY1][squareX1] == boxTarget)
                        grid[squareY1][squareX1] = targetSquare;

                    // The cell one step beyond squareX1/squareY1 is squareX2/squareY2. updateGame
                    // checked that it is walkable before starting the push.
                    if (moveDirection == keyUp)
                    {
                        boxes[i].row--;
                        if (grid[squareY1 - 1][squareX1] == emptySquare)
                            grid[squareY1 - 1][squareX1] = boxSquare;
                        else if (grid[squareY1 - 1][squareX1] == targetSquare)
                            grid[squareY1 - 1][squareX1] = boxTarget;
                    }
                    else if (moveDirection == keyLeft)
                    {
                        boxes[i].column--;
                        if (grid[squareY1][squareX1 - 1] == emptySquare)
                            grid[squareY1][squareX1 - 1] = boxSquare;
                        else if (grid[squareY1][squareX1 - 1] == targetSquare)
                            grid[squareY1][squareX1 - 1] = boxTarget;
                    }
                    else if (moveDirection == keyDown)
                    {
                        boxes[i].row++;
                        if (grid[squareY1 + 1][squareX1] == emptySquare)
                            grid[squareY1 + 1][squareX1] = boxSquare;
                        else if (grid[squareY1 + 1][squareX1] == targetSquare)
                            grid[squareY1 + 1][squareX1] = boxTarget;
                    }
                    else if (moveDirection == keyRight)
                    {
                        boxes[i].column++;
                        if (grid[squareY1][squareX1 + 1] == emptySquare)
                            grid[squareY1][squareX1 + 1] = boxSquare;
                        else if (grid[squareY1][squareX1 + 1] == targetSquare)
                            grid[squareY1][squareX1 + 1] = boxTarget;
                    }
                }
            }
        }
    }

    /**
     * Draws the still board centred on the player's tile. Cells are drawn by diagonal, each with
     * its floor, target marker, box or barrier. The player is drawn on its own cell with an idle
     * animation for the direction it faces.
     */
    void drawBoard(Graphics g) throws Exception
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (!hideImage)
            g.drawImage(styleImage, 0, 0, Graphics.TOP + Graphics.LEFT);
        // frameCount is advanced here because drawBoard also serves the complete screen and the
        // pause backdrop, which time their effects on it.
        frameCount++;

        // Places the player's tile origin at the centre minus 11 px horizontally and 7 px
        // vertically.
        int relOffsetX = screenWidth / 2 - tileSize / 2 - (player.column * 10 - player.row * 12);
        int relOffsetY = screenHeight / 2 - 7 - (player.column * 10 + player.row * 6);

        // Back-to-front order by x + y, as in drawMoving, so nearer objects cover farther ones.
        for (byte n = 0; n < gridRows + gridCols; n++)
        {
            for (byte j = 0; j <= n; j++)
            {
                byte x = j, y = (byte) (n - j);
                if (y >= gridRows || x >= gridCols)
                    continue;
                int posx = relOffsetX + x * 10 - y * 12;
                int posy = relOffsetY + x * 10 + y * 6;
                // Cells more than 30 px off screen, and wall cells, are skipped. A player off
                // screen is therefore not drawn either.
                if (posx - 30 <= screenWidth && posy - 30 <= screenHeight && posx + 30 >= 0 && posy + 30 >= 0 && grid[y][x] != wall)
                {
                    tileSprites.drawFrame(g, style * 6, posx, posy, Graphics.TOP + Graphics.LEFT);
                    switch (grid[y][x])
                    {
                        case targetSquare:
                            tileSprites.drawFrame(g, 30, posx - 1, posy - 1, Graphics.TOP + Graphics.LEFT);
                            break;
                        case boxSquare:
                            if (!hideBoxes)
                            {
                                // A box sits 11 px right of and 12 px below the tile origin and is
                                // anchored at its bottom centre, 2 px lower.
                                posx += tileSize / 2;
                                posy += 12;
                                tileSprites.drawFrame(g, 5 + style * 6, posx - 1, posy + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            break;
                        case boxTarget:
                            tileSprites.drawFrame(g, 30, posx - 1, posy - 1, Graphics.TOP + Graphics.LEFT);
                            if (!hideBoxes)
                            {
                                posx += tileSize / 2;
                                posy += 12;
                                tileSprites.drawFrame(g, 5 + style * 6, posx - 1, posy + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            break;
                        case sand:
                        case water:
                        case brick:
                            posx += tileSize / 2;
                            posy += 12;
                            if (!hideBarriers)
                            {
                                if (grid[y][x] == sand)
                                    tileSprites.drawFrame(g, 1 + style * 6, posx - 1, posy + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else if (grid[y][x] == water)
                                    tileSprites.drawFrame(g, 2 + style * 6, posx - 1, posy + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    tileSprites.drawFrame(g, 3 + style * 6, posx - 1, posy + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            else
                            {
                                if (style == 0)
                                    g.drawImage(iconImages[0], posx - 1, posy + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    g.drawImage(iconImages[1], posx - 1, posy + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            break;
                    }
                    // The player is drawn after its cell's contents. The player's cell holds only
                    // floor or a target, so posx is still the tile origin here.
                    if (player.column == x && player.row == y)
                    {
                        int playerX = posx + tileSize / 2;
                        posy += 12;
                        // The idle cycle is 20 frames: the base pose for 0 to 12, a second pose
                        // for 13 and 14, the base pose for 15, and a third pose for 16 to 19. Up
                        // uses frames 10, 13 and 14; left 15, 18 and 19; down 20, 23 and 24; right
                        // 25, 28 and 29.
                        int guy = frameCount % 20;
                        if (moveDirection == keyUp)
                        {
                            if (guy < 13)
                                playerSprites.drawFrame(g, 10, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 15)
                                playerSprites.drawFrame(g, 13, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 16)
                                playerSprites.drawFrame(g, 10, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else
                                playerSprites.drawFrame(g, 14, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                        else if (moveDirection == keyLeft)
                        {
                            if (guy < 13)
                                playerSprites.drawFrame(g, 15, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 15)
                                playerSprites.drawFrame(g, 18, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 16)
                                playerSprites.drawFrame(g, 15, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else
                                playerSprites.drawFrame(g, 19, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                        else if (moveDirection == keyDown)
                        {
                            if (guy < 13)
                                playerSprites.drawFrame(g, 20, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 15)
                                playerSprites.drawFrame(g, 23, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 16)
                                playerSprites.drawFrame(g, 20, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else
                                playerSprites.drawFrame(g, 24, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                        else if (moveDirection == keyRight)
                        {
                            if (guy < 13)
                                playerSprites.drawFrame(g, 25, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 15)
                                playerSprites.drawFrame(g, 28, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 16)
                                playerSprites.drawFrame(g, 25, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else
                                playerSprites.drawFrame(g, 29, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills white and centres the logo. updateTitle leaves this screen once frameCount reaches 30.
     */
    void drawTitle(Graphics g)
    {
        frameCount++;
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER + Graphics.VCENTER);
    }

    /**
     * Draws the menu screens that are used outside play. A white wipe runs first, then a second
     * background slides down, then a player pushing an image walks across in a loop. The active
     * menu decides what is drawn on top: the stage entry box, the about text, the scrolling help,
     * or the generic list box.
     */
    void drawMenuScreen(Graphics g) throws Exception
    {
        frameCount++;
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImages[0], 0, 0, Graphics.LEFT + Graphics.TOP);

        final int blockSize = 16;
        // 11 blocks on a 176 px screen.
        int fadingBlocks = screenWidth / blockSize;

        // The wipe covers (11 - frameCount) * 16 px. Nothing else is drawn until frameCount
        // reaches 14.
        if (frameCount < fadingBlocks + 3)
        {
            // fade in
            g.setColor(0xffffff);
            g.fillRect(0, 0, (fadingBlocks - frameCount) * blockSize, screenHeight);
            return;
        }
        // For frames 14 to 19 the second background slides from y = -100 down to y = 0 in steps of
        // 20 px: -120 * (20 - frameCount - 1) / 6.
        if (frameCount < fadingBlocks + 9)
        {
            g.drawImage(backgroundImages[1], 0, -120 * (fadingBlocks + 9 - frameCount - 1) / 6, Graphics.LEFT + Graphics.TOP);
            return;
        }
        g.drawImage(backgroundImages[1], 0, 0, Graphics.LEFT + Graphics.TOP);

        int posx = screenWidth;
        int posy = 140;
        // The walk restarts every 90 frames. Each frame it moves 3 px left and 1 px down from x =
        // screenWidth, y = 140.
        int counter = (frameCount - fadingBlocks - 7) % 90;
        posx -= counter * 3;
        posy += counter;
        // Cycles player frames 4, 5, 6, 5, the same walk used on the complete screen.
        int guy = frameCount % 4;
        if (guy < 1)
        {
            playerSprites.drawFrame(g, 4, posx + 20, posy - 10, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(backgroundImages[2], posx, posy, Graphics.LEFT | Graphics.BOTTOM);
        }
        else if (guy < 2)
        {
            playerSprites.drawFrame(g, 5, posx + 20, posy - 10, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(backgroundImages[2], posx, posy, Graphics.LEFT | Graphics.BOTTOM);
        }
        else if (guy < 3)
        {
            playerSprites.drawFrame(g, 6, posx + 20, posy - 10, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(backgroundImages[2], posx, posy, Graphics.LEFT | Graphics.BOTTOM);
        }
        else
        {
            playerSprites.drawFrame(g, 5, posx + 20, posy - 10, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(backgroundImages[2], posx, posy, Graphics.LEFT | Graphics.BOTTOM);
        }

        // The stage entry box is a fixed 142 px wide and is centred.
        if (menuId == menuStageSelect)
        {
            int menuX = (screenWidth - 142) / 2;
            int menuY = 70;

            g.setColor(0x996600);
            g.drawLine(menuX + 1, menuY, menuX + 141, menuY);
            g.drawLine(menuX + 1, menuY + 74, menuX + 141, menuY + 74);
            g.drawLine(menuX, menuY + 1, menuX, menuY + 73);
            g.drawLine(menuX + 142, menuY + 1, menuX + 142, menuY + 73);
            g.setColor(0xffffcc);
            g.drawLine(menuX + 1, menuY + 1, menuX + 141, menuY + 1);
            g.drawLine(menuX + 1, menuY + 1, menuX + 1, menuY + 73);
            g.setColor(0xcc9966);
            g.drawLine(menuX + 1, menuY + 73, menuX + 141, menuY + 73);
            g.drawLine(menuX + 141, menuY + 1, menuX + 141, menuY + 73);

            drawText(g, "Choose Stage", screenWidth / 2, menuY + 8, Graphics.HCENTER + Graphics.TOP);
            drawText(g, "1 to 10", screenWidth / 2, menuY + 25, Graphics.HCENTER + Graphics.TOP);

            g.setColor(0x996600);
            g.drawLine(menuX + 26, menuY + 48, menuX + 115, menuY + 48);
            g.drawLine(menuX + 26, menuY + 66, menuX + 115, menuY + 66);
            g.drawLine(menuX + 25, menuY + 49, menuX + 25, menuY + 65);
            g.drawLine(menuX + 116, menuY + 49, menuX + 116, menuY + 65);
            g.setColor(0xffffcc);
            g.drawLine(menuX + 26, menuY + 49, menuX + 115, menuY + 49);
            g.drawLine(menuX + 26, menuY + 65, menuX + 26, menuY + 65);
            g.setColor(0xcc9966);
            g.drawLine(menuX + 26, menuY + 65, menuX + 115, menuY + 65);
            g.drawLine(menuX + 115, menuY + 49, menuX + 115, menuY + 65);

            // An empty entry is shown as an underscore outlined in black. Otherwise the typed
            // number is drawn right-aligned in the sprite font.
            if (typedStage <= 0)
            {
                g.setColor(0x000000);
                for (byte i = -1; i < 2; i++)
                    for (byte j = -1; j < 2; j++)
                        g.drawString("_", menuX + 110 + i, menuY + 52 + j, Graphics.TOP + Graphics.RIGHT);
                g.setColor(0xffffff);
                g.drawString("_", menuX + 110, menuY + 52, Graphics.TOP + Graphics.RIGHT);
            }
            else
            {
                drawText(g, String.valueOf(typedStage), menuX + 110, menuY + 54, Graphics.RIGHT + Graphics.TOP);
            }

            g.drawImage(backgroundImages[3], screenWidth - 6, screenHeight - 3, Graphics.BOTTOM + Graphics.RIGHT);
            return;
        }
        // The about screen draws each label on its own 18 px line from y = 60, outlined in white,
        // with a "back" hint at the bottom right.
        if (menuId == menuAbout)
        {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0xffffff);
            for (int i = -1; i < 2; i++)
                for (int j = -1; j < 2; j++)
                    g.drawString("ABOUT", screenWidth / 2 + j, 30 + i, Graphics.TOP + Graphics.HCENTER);
            g.setColor(0xff0000);
            g.drawString("ABOUT", screenWidth / 2, 30, Graphics.TOP + Graphics.HCENTER);
            for (byte i = 0; i < menuLabels[menuId].length; i++)
            {
                g.setColor(0xffffff);
                for (int j = -1; j < 2; j++)
                    for (int k = -1; k < 2; k++)
                        g.drawString(menuLabels[menuId][i], screenWidth / 2 + k, 60 + i * 18 + j, Graphics.TOP + Graphics.HCENTER);
                g.setColor(0x000000);
                g.drawString(menuLabels[menuId][i], screenWidth / 2, 60 + i * 18, Graphics.TOP + Graphics.HCENTER);
            }

            g.setColor(0xffffff);
            for (int j = -1; j < 2; j++)
                for (int k = -1; k < 2; k++)
                    g.drawString("back", screenWidth - 6 + k, screenHeight - 3 + j, Graphics.BOTTOM + Graphics.RIGHT);
            g.setColor(0x000000);
            g.drawString("back", screenWidth - 6, screenHeight - 3, Graphics.BOTTOM + Graphics.RIGHT);
            return;
        }
        // Help shows 7 lines starting at menuScroll. updateMenus keeps menuScroll + 7 within the
        // label count.
        if (menuId == menuHelp)
        {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0xffffff);
            for (int i = -1; i < 2; i++)
                for (int j = -1; j < 2; j++)
                    g.drawString("HELP", screenWidth / 2 + j, 30 + i, Graphics.TOP + Graphics.HCENTER);
            g.setColor(0xff0000);
            g.drawString("HELP", screenWidth / 2, 30, Graphics.TOP + Graphics.HCENTER);

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            for (byte i = menuScroll; i < menuScroll + 7; i++)
            {
                g.setColor(0xffffff);
                for (int j = -1; j < 2; j++)
                    for (int k = -1; k < 2; k++)
                        g.drawString(menuLabels[menuId][i], 10 + k, 60 + (i - menuScroll) * 18 + j, Graphics.LEFT + Graphics.TOP);
                g.setColor(0x000000);
                g.drawString(menuLabels[menuId][i], 10, 60 + (i - menuScroll) * 18, Graphics.LEFT + Graphics.TOP);
            }

            for (int i = -1; i < 2; i++)
            {
                for (int j = -1; j < 2; j++)
                {
                    drawArrow(g, 0, screenWidth / 2 - 3 + j, screenHeight - 19 + i, 0xffffff);
                    drawArrow(g, 1, screenWidth / 2 - 3 + j, screenHeight - 11 + i, 0xffffff);
                }
            }

            // An arrow is drawn grey when no scrolling is possible in its direction: up at the
            // top, down when the last line is visible (menuScroll 12 for 19 lines).
            if (menuScroll == 0)
                drawArrow(g, 0, screenWidth / 2 - 3, screenHeight - 19, 0x999999);
            else
                drawArrow(g, 0, screenWidth / 2 - 3, screenHeight - 19, 0x000000);
            if (menuScroll + 7 == menuLabels[menuId].length)
                drawArrow(g, 1, screenWidth / 2 - 3, screenHeight - 11, 0x999999);
            else
                drawArrow(g, 1, screenWidth / 2 - 3, screenHeight - 11, 0x000000);

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0xffffff);
            for (int j = -1; j < 2; j++)
                for (int k = -1; k < 2; k++)
                    g.drawString("back", screenWidth - 6 + k, screenHeight - 3 + j, Graphics.BOTTOM + Graphics.RIGHT);
            g.setColor(0x000000);
            g.drawString("back", screenWidth - 6, screenHeight - 3, Graphics.BOTTOM + Graphics.RIGHT);
            return;
        }

        // The generic list box for the main, in-game and style menus, laid out like drawMenu but
        // 30 px lower.
        int itemCount = menuLabels[menuId].length > 4 ? 5 : menuLabels[menuId].length;

        int maxLength = 0;

        for (byte i = 0; i < menuLabels[menuId].length; i++) {
            if (menuLabels[menuId][i].length() > maxLength)
                maxLength = menuLabels[menuId][i].length();
        }
        maxLength = maxLength * 11 + 24;

        int menuX = (screenWidth - maxLength) / 2;
        int menuY = 70;

        int textX = menuX + 24 + (maxLength - 32) / 2;
        g.setColor(0x996600);
        g.drawLine(menuX + 1, menuY, menuX + maxLength - 1, menuY);
        g.drawLine(menuX + 1, 21 * itemCount + menuY + 6, menuX + maxLength - 1, 21 * itemCount + menuY + 6);
        g.drawLine(menuX, menuY + 1, menuX, 21 * itemCount + menuY + 5);
        g.drawLine(menuX + maxLength, menuY + 1, menuX + maxLength, 21 * itemCount + menuY + 5);
        g.setColor(0xffffcc);
        g.drawLine(menuX + 1, menuY + 1, menuX + maxLength - 1, menuY + 1);
        g.drawLine(menuX + 1, menuY + 1, menuX + 1, 21 * itemCount + menuY + 5);
        g.setColor(0xcc9966);
        g.drawLine(menuX + 1, 21 * itemCount + menuY + 5, menuX + maxLength - 1, 21 * itemCount + menuY + 5);
        g.drawLine(menuX + maxLength - 1, menuY + 1, menuX + maxLength - 1, 21 * itemCount + menuY + 5);

        for (byte i = menuScroll; i < menuScroll + itemCount; i++)
        {
            int offset = (i == menuCursor ? 1 : 0);
            int row = (i - menuScroll) * 21;
            g.setColor(0x996600);
            g.drawLine(menuX + 24 - offset, menuY + 5 + row, menuX + maxLength - 6 - offset, menuY + 5 + row);
            g.drawLine(menuX + 24 - offset, menuY + 23 + row, menuX + maxLength - 6 - offset, menuY + 23 + row);
            g.drawLine(menuX + 23 - offset, menuY + 6 + row, menuX + 23 - offset, menuY + 22 + row);
            g.drawLine(menuX + maxLength - 5 - offset, menuY + 6 + row, menuX + maxLength - 5 - offset, menuY + 22 + row);

            g.setColor(0xcc9966);
            g.drawLine(menuX + 23 - offset, menuY + 22 + row, menuX + maxLength - 6 - offset, menuY + 22 + row);
            g.drawLine(menuX + maxLength - 6 - offset, menuY + 6 + row, menuX + maxLength - 6 - offset, menuY + 22 + row);

            g.setColor(0xffffcc);
            g.drawLine(menuX + 24 - offset, menuY + 6 + row, menuX + 24 - offset, menuY + 21 + row);
            g.drawLine(menuX + 24 - offset, menuY + 6 + row, menuX + maxLength - 6 - offset, menuY + 6 + row);

            if (menuCursor == i)
                playerSprites.drawFrame(g, 7, menuX + 7, menuY + 8 + row, Graphics.TOP + Graphics.LEFT);

            drawText(g, menuLabels[menuId][i], textX - offset, menuY + 10 + row, Graphics.HCENTER + Graphics.TOP);
        }

        g.drawImage(backgroundImages[3], screenWidth - 6, screenHeight - 3, Graphics.BOTTOM + Graphics.RIGHT);
    }

    /**
     * Draws the moving player relative to the resting tile origin x, y. Each animStep has its own
     * offset and frame, anchored at the bottom left. Step 4 (the else branch) uses the idle pose
     * for that direction, so the last frame matches the still board.
     */
    void drawPlayer(Graphics g, int x, int y) throws Exception
    {
        // player sprite for each step of the move animation
        if (moveDirection == keyUp)
        {
            if (animStep == 1)
            {
                x += 3;
                y += 10;
                playerSprites.drawFrame(g, 11, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
            else if (animStep == 2)
            {
                x += 8;
                y += 8;
                playerSprites.drawFrame(g, 12, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
            else if (animStep == 3)
            {
                x += 9;
                y += 7;
                playerSprites.drawFrame(g, 11, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
            else
            {
                x += 12;
                y += 7;
                playerSprites.drawFrame(g, 10, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        else if (moveDirection == keyLeft)
        {
            if (animStep == 1)
            {
                y += 9;
                playerSprites.drawFrame(g, 16, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
            else if (animStep == 2)
            {
                x -= 4;
                y += 7;
                playerSprites.drawFrame(g, 17, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
            else if (animStep == 3)
            {
                x -= 6;
                y += 3;
                playerSprites.drawFrame(g, 16, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
            else
            {
                x -= 7;
                y += 0;
                playerSprites.drawFrame(g, 15, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        else if (moveDirection == keyDown)
        {
            if (animStep == 1)
            {
                y += 13;
                playerSprites.drawFrame(g, 21, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
            else if (animStep == 2)
            {
                x -= 7;
                y += 17;
                playerSprites.drawFrame(g, 22, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
            else if (animStep == 3)
            {
                x -= 9;
                y += 18;
                playerSprites.drawFrame(g, 21, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
            else
            {
                x -= 10;
                y += 19;
                playerSprites.drawFrame(g, 20, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        else if (moveDirection == keyRight)
        {
            if (animStep == 1)
            {
                x += 3;
                y += 17;
                playerSprites.drawFrame(g, 26, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
            else if (animStep == 2)
            {
                x += 8;
                y += 19;
                playerSprites.drawFrame(g, 27, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
            else if (animStep == 3)
            {
                x += 8;
                y += 21;
                playerSprites.drawFrame(g, 26, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
            else
            {
                x += 11;
                y += 22;
                playerSprites.drawFrame(g, 25, x, y, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
    }

    /**
     * Draws the board like drawBoard but with the camera moved by panX and panY, followed by the
     * status bar. Boxes and barriers respect the hide toggles, and the player keeps its idle
     * animation.
     */
    void drawViewMode(Graphics g) throws Exception
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (!hideImage)
            g.drawImage(styleImage, 0, 0, Graphics.TOP + Graphics.LEFT);
        // frameCount drives the player's idle animation here. View mode has no fade.
        frameCount++;

        // panX shifts by tileSize / 2 = 11 px per step. panY shifts by panY * lineHeight / 2,
        // computed after multiplying, so a panY of 1 gives 7 px and 3 gives 22 px.
        int relOffsetX = screenWidth / 2 - tileSize / 2 - (player.column * 10 - player.row * 12) - panX * tileSize / 2;
        int relOffsetY = screenHeight / 2 - 7 - (player.column * 10 + player.row * 6) - panY * lineHeight / 2;

        // Base layer
        for (byte n = 0; n < gridRows + gridCols; n++)
        {
            for (byte j = 0; j <= n; j++)
            {
                byte x = j, y = (byte) (n - j);
                if (y >= gridRows || x >= gridCols)
                    continue;
                int posx = relOffsetX + x * 10 - y * 12;
                int posy = relOffsetY + x * 10 + y * 6;
                // The same 30 px culling and wall skipping as drawBoard.
                if (posx - 30 <= screenWidth && posy - 30 <= screenHeight && posx + 30 >= 0 && posy + 30 >= 0 && grid[y][x] != wall)
                {
                    tileSprites.drawFrame(g, style * 6, posx, posy, Graphics.TOP + Graphics.LEFT);
                    switch (grid[y][x])
                    {
                        case targetSquare:
                            tileSprites.drawFrame(g, 30, posx - 1, posy - 1, Graphics.TOP + Graphics.LEFT);
                            break;
                        case boxSquare:
                            if (!hideBoxes)
                            {
                                posx += tileSize / 2;
                                posy += 12;
                                tileSprites.drawFrame(g, 5 + style * 6, posx - 1, posy + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            break;
                        case boxTarget:
                            tileSprites.drawFrame(g, 30, posx - 1, posy - 1, Graphics.TOP + Graphics.LEFT);
                            if (!hideBoxes)
                            {
                                posx += tileSize / 2;
                                posy += 12;
                                tileSprites.drawFrame(g, 5 + style * 6, posx - 1, posy + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            break;
                        case sand:
                        case water:
                        case brick:
                            posx += tileSize / 2;
                            posy += 12;
                            if (!hideBarriers)
                            {
                                if (grid[y][x] == sand)
                                    tileSprites.drawFrame(g, 1 + style * 6, posx - 1, posy + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else if (grid[y][x] == water)
                                    tileSprites.drawFrame(g, 2 + style * 6, posx - 1, posy + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    tileSprites.drawFrame(g, 3 + style * 6, posx - 1, posy + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            } else {
                                if (style == 0)
                                    g.drawImage(iconImages[0], posx - 1, posy + 2, Graphics.HCENTER | Graphics.BOTTOM);
                                else
                                    g.drawImage(iconImages[1], posx - 1, posy + 2, Graphics.HCENTER | Graphics.BOTTOM);
                            }
                            break;
                    }
                    if (player.column == x && player.row == y)
                    {
                        int playerX = posx + tileSize / 2;
                        posy += 12;
                        int guy = frameCount % 20;
                        if (moveDirection == keyUp)
                        {
                            if (guy < 13)
                                playerSprites.drawFrame(g, 10, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 15)
                                playerSprites.drawFrame(g, 13, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 16)
                                playerSprites.drawFrame(g, 10, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else
                                playerSprites.drawFrame(g, 14, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                        else if (moveDirection == keyLeft)
                        {
                            if (guy < 13)
                                playerSprites.drawFrame(g, 15, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 15)
                                playerSprites.drawFrame(g, 18, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 16)
                                playerSprites.drawFrame(g, 15, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else
                                playerSprites.drawFrame(g, 19, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                        else if (moveDirection == keyDown)
                        {
                            if (guy < 13)
                                playerSprites.drawFrame(g, 20, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 15)
                                playerSprites.drawFrame(g, 23, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 16)
                                playerSprites.drawFrame(g, 20, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else
                                playerSprites.drawFrame(g, 24, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                        else if (moveDirection == keyRight)
                        {
                            if (guy < 13)
                                playerSprites.drawFrame(g, 25, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 15)
                                playerSprites.drawFrame(g, 28, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else if (guy < 16)
                                playerSprites.drawFrame(g, 25, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                            else
                                playerSprites.drawFrame(g, 29, playerX, posy, Graphics.HCENTER | Graphics.BOTTOM);
                        }
                    }
                }
            }
        }

        // The same translucent 13 px status strip as in play.
        DirectGraphics gd = DirectUtils.getDirectGraphics(g);
        gd.fillPolygon(new int[] { 0, screenWidth, screenWidth, 0 }, 0, new int[] { screenHeight - 13, screenHeight - 13, screenHeight, screenHeight }, 0, 4, 0x99cccccc);

        g.drawImage(iconImages[2], 1, screenHeight - 11, Graphics.TOP + Graphics.LEFT);
        g.drawImage(iconImages[3], 36, screenHeight - 12, Graphics.TOP + Graphics.LEFT);
        g.drawImage(iconImages[4], 72, screenHeight - 12, Graphics.TOP + Graphics.LEFT);
        // The right-hand icon is iconImages[6] here, where play uses iconImages[5].
        g.drawImage(iconImages[6], 125, screenHeight - 12, Graphics.TOP + Graphics.RIGHT);

        // Shadow
        for (int i = -1; i < 2; i++)
        {
            for (int j = -1; j < 2; j++)
            {
                drawNumber(g, stageIndex + 1, 17 + j, screenHeight - 7 + i, 0xffffff);
                drawNumber(g, bestMoves, 52 + j, screenHeight - 7 + i, 0xffffff);
                drawNumber(g, moveCount, 88 + j, screenHeight - 7 + i, 0xffffff);
            }
        }

        drawNumber(g, stageIndex + 1, 17, screenHeight - 7, 0xff0000);
        drawNumber(g, bestMoves, 52, screenHeight - 7, 0xff0000);
        drawNumber(g, moveCount, 88, screenHeight - 7, 0xff0000);
    }

    /**
     * Drops the four background images and requests a collection. It is called when play starts
     * and around saving a style.
     */
    void unloadBackgroundImages()
    {
        for (byte i = 0; i < 4; i++)
            backgroundImages[i] = null;
        System.gc();
    }

    /**
     * Turns the stage a quarter turn: the grid, the player and every box are remapped, and the
     * facing direction advances one step in the order up, left, down, right. The pan offsets are
     * left unchanged.
     */
    void rotateMap()
    {
        // perform map rotation
        byte z = gridCols; gridCols = gridRows; gridRows = z;
        // Rows and columns have already been swapped, so newGrid has the old column count as its
        // rows.
        byte[][] newGrid = new byte[gridRows][];
        for (byte i = 0; i < gridRows; i++)
            newGrid[i] = new byte[gridCols];
        // New cell [i][j] takes old cell [j][R - 1 - i], where R is the old column count. With 5
        // old columns and 3 old rows, old cell row 0, column 4 moves to new row 0, column 0.
        for (byte i = 0; i < gridRows; i++)
            for (byte j = 0; j < gridCols; j++)
                newGrid[i][j] = grid[j][gridRows - 1 - i];
        grid = newGrid;

        // rotate the player
        z = player.column;
        // The player gets the same remapping as the grid cells: new column = old row, new row = R
        // - 1 - old column.
        player.column = player.row;
        player.row = (byte) (gridRows - 1 - z);

        // This relies on keyUp to keyRight being consecutive.
        moveDirection++;
        if (moveDirection > keyRight)
            moveDirection = keyUp;

        // rotate the boxes
        for (byte i = 0; i < boxCount; i++)
        {
            z = boxes[i].column;
            boxes[i].column = boxes[i].row;
            boxes[i].row = (byte) (gridRows - 1 - z);
        }
    }

    /**
     * The game loop: update for the current screen, stop if a quit was requested, sleep for the
     * rest of the frame, then paint. Updates and paints alternate on this thread, and a step's
     * progress happens in the paint.
     */
    public void run()
    {
        while (true)
        {
            // The timestamp is taken before the update, so the sleep makes up only the time the
            // update did not use.
            long now = System.currentTimeMillis();
            switch (screenState)
            {
                case stateTitle:
                    updateTitle();
                    break;
                case stateStageSelect:
                    updateMenus();
                    break;
                case stateGame:
                    updateGame();
                    break;
                case stateViewMode:
                    updateView();
                    break;
                case stateComplete:
                    updateComplete();
                    break;
                case stateMenu:
                    updateMenuInput();
                    break;
            }
            // Checked before painting, so no frame is drawn after Exit.
            if (quitRequested)
                return;
            long delay = System.currentTimeMillis() - now;
            if (delay < frameDelay)
            {
                try
                {
                    // The difference is divided by 1000 to give milliseconds: 30000 - 10 gives 29
                    // ms.
                    Thread.sleep((frameDelay - delay) / 1000L);
                }
                catch (Exception ex)
                {
                }
            }
            // serviceRepaints waits for the repaint to finish, so the next update sees any step
            // that the paint has just committed.
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Handles one queued key in the pause menu: up and down move the cursor through the 8 items
     * with a 5-row window, fire acts on the selected item, and the soft key resumes the screen the
     * menu was opened from.
     */
    void updateMenuInput()
    {
        // Nothing to do while the queue is empty.
        if (queueHead == queueTail)
            return;
        queueHead++;
        queueHead %= keyQueueSize;
        byte key = keyQueue[queueHead];
        // The pause menu always shows 5 of its 8 rows.
        int itemCount = menuLabels[menuId].length > 4 ? 5 : menuLabels[menuId].length;
        switch (key)
        {
            case keyUp:
                // At the top of the list the cursor moves freely. After a scroll, moving up also
                // scrolls back once the cursor reaches the top visible row. From scroll 3 and
                // cursor 4, pressing up gives cursor 3 and scroll 2.
                if (menuScroll == 0 && menuCursor > 0)
                {
                    menuCursor--;
                }
                else if (menuScroll > 0)
                {
                    menuCursor--;
                    if (menuCursor == menuScroll)
                        menuScroll--;
                }
                break;
            case keyDown:
                // When the window already shows the last rows, the cursor moves down to the last
                // item. Otherwise the window scrolls as soon as the cursor is more than one row
                // below its top: from cursor 1 and scroll 0, pressing down gives cursor 2 and
                // scroll 1.
                if (menuScroll + itemCount == menuLabels[menuId].length &&
                    menuCursor < menuLabels[menuId].length - 1)
                {
                    menuCursor++;
                }
                else if (menuScroll + itemCount < menuLabels[menuId].length)
                {
                    menuCursor++;
                    if (menuCursor - menuScroll > 1)
                        menuScroll++;
                }
                break;
            case keyFire:
                // Resume returns to play without the wipe (frameCount 100). View mode is
                // re-entered with frameCount reset, which only restarts its idle animation.
                if (menuCursor == 0)
                {
                    if (previousScreen == stateGame)
                    {
                        setScreen(stateGame, false);
                    }
                    else if (previousScreen == stateViewMode)
                    {
                        setScreen(stateViewMode, true);
                    }
                }
                else if (menuCursor == 1)
                {
                    // Goes to the menu screens. setScreen loads the backgrounds and, since a game
                    // is in progress, shows the in-game menu.
                    setScreen(stateStageSelect, true);
                }
                else if (menuCursor == 2)
                {

                    // Restarts the same stage: the best count is refreshed, moves are zeroed, the
                    // level is reloaded, and play starts with the wipe.
                    bestMoves = stageBest[stageIndex];
                    moveCount = 0;
                    loadStage(stageIndex);
                    setScreen(stateGame, true);
                }
                else if (menuCursor == 3)
                {
                    if (previousScreen == stateGame)
                    {
                        setScreen(stateViewMode, true);
                    }
                    else if (previousScreen == stateViewMode)
                    {
                        setScreen(stateGame, false);
                    }
                }
                else if (menuCursor == 4)
                {
                    rotateMap();
                    if (previousScreen == stateGame)
                        setScreen(stateGame, false);
                    else if (previousScreen == stateViewMode)
                        setScreen(stateViewMode, true);
                }
                else if (menuCursor == 5)
                {
                    hideBarriers = !hideBarriers;
                    if (previousScreen == stateGame)
                        setScreen(stateGame, false);
                    else if (previousScreen == stateViewMode)
                        setScreen(stateViewMode, true);
                }
                else if (menuCursor == 6)
                {
                    hideBoxes = !hideBoxes;
                    if (previousScreen == stateGame)
                        setScreen(stateGame, false);
                    else if (previousScreen == stateViewMode)
                        setScreen(stateViewMode, true);
                }
                else if (menuCursor == 7)
                {
                    // Hiding releases the style image. Showing it loads it again, and a failed
                    // load is ignored.
                    hideImage = !hideImage;
                    if (hideImage)
                        styleImage = null;
                    else
                        try
                        {
                            styleImage = Image.createImage("/res/" + (12 + style) + ".png");
                        }
                        catch (Exception ex) {}
                    if (previousScreen == stateGame)
                        setScreen(stateGame, false);
                    else if (previousScreen == stateViewMode)
                        setScreen(stateViewMode, true);
                }
                break;
            case keySoftKey:
                if (previousScreen == stateGame)
                {
                    setScreen(stateGame, false);
                }
                else if (previousScreen == stateViewMode)
                {
                    setScreen(stateViewMode, true);
                }
                break;
        }
    }

    /**
     * On the complete screen, fire goes to the menu screens and the soft key starts the next
     * stage.
     */
    void updateComplete()
    {
        if (queueHead == queueTail)
            return;
        queueHead++;
        queueHead %= keyQueueSize;
        switch (keyQueue[queueHead])
        {
            case keyFire:
                setScreen(stateStageSelect, true);
                break;
            case keySoftKey:
                // Wraps from the last stage back to the first: stageIndex 9 with stageCount 10
                // goes to 0.
                stageIndex++;
                if (stageIndex == stageCount)
                    stageIndex = 0;
                bestMoves = stageBest[stageIndex];
                moveCount = 0;
                loadStage(stageIndex);
                setScreen(stateGame, true);
                break;
        }
    }

    /**
     * One play tick. It does nothing while a step animates. It checks for completion, turns or
     * starts a step from the held direction flags, and otherwise handles one queued command key.
     */
    void updateGame()
    {
        if (isMoving)
        {
            return;
        }
        // Completion is detected by counting boxTarget cells in the grid rather than from the
        // boxes array. A stage with boxCount 0 completes on its first tick.
        byte boxCounter = 0;
        for (byte i = 0; i < gridRows; i++)
            for (byte j = 0; j < gridCols; j++)
                if (grid[i][j] == boxTarget)
                    boxCounter++;
        if (boxCounter == boxCount)
        {
            setScreen(stateComplete, true);
            // Unread keys are discarded, so keys pressed before the stage ended cannot act on the
            // complete screen.
            queueHead = queueTail;
            // Only a lower count replaces the best. The store is saved in either case.
            if (moveCount < stageBest[stageIndex])
            {
                stageBest[stageIndex] = moveCount;

            }
            saveSettings();
            return;
        }

        // a held key first turns the player
        if (pressUp && moveDirection != keyUp)
        {
            moveDirection = keyUp;
            return;
        }
        if (pressLeft && moveDirection != keyLeft)
        {
            moveDirection = keyLeft;
            return;
        }
        if (pressDown && moveDirection != keyDown)
        {
            moveDirection = keyDown;
            return;
        }
        if (pressRight && moveDirection != keyRight)
        {
            moveDirection = keyRight;
            return;
        }

        // Up, left, down and right are checked in that order, so when several keys are held the
        // first in this order wins. The cell ahead must be open or a target to walk. If it holds a
        // box, the cell beyond the box must be open or a target to push. moveCount counts a step
        // when it starts, not when the animation ends.
        if (pressUp)
        {
            if (grid[player.row - 1][player.column] < boxSquare)
            {
                isMoving = true;
                animStep = 0;
                moveCount++;
                isDoublePush = false;
            }
            else if (grid[player.row - 1][player.column] < sand)
            {
                // A box ahead with an open or target cell beyond it starts a push, which
                // drawMoving animates and commits.
                if (grid[player.row - 2][player.column] < boxSquare)
                {
                    isMoving = true;
                    animStep = 0;
                    moveCount++;
                    isDoublePush = true;
                }
            }
        }
        else if (pressLeft)
        {
            if (grid[player.row][player.column - 1] < boxSquare)
            {
                isMoving = true;
                animStep = 0;
                moveCount++;
                isDoublePush = false;
            }
            else if (grid[player.row][player.column - 1] < sand)
            {
                if (grid[player.row][player.column - 2] < boxSquare)
                {
                    isMoving = true;
                    animStep = 0;
                    moveCount++;
                    isDoublePush = true;
                }
            }
        }
        else if (pressDown)
        {
            if (grid[player.row + 1][player.column] < boxSquare)
            {
                isMoving = true;
                animStep = 0;
                moveCount++;
                isDoublePush = false;
            }
            else if (grid[player.row + 1][player.column] < sand)
            {
                if (grid[player.row + 2][player.column] < boxSquare)
                {
                    isMoving = true;
                    animStep = 0;
                    moveCount++;
                    isDoublePush = true;
                }
            }
        }
        else if (pressRight)
        {
            if (grid[player.row][player.column + 1] < boxSquare)
            {
                isMoving = true;
                animStep = 0;
                moveCount++;
                isDoublePush = false;
            }
            else if (grid[player.row][player.column + 1] < sand)
            {
                if (grid[player.row][player.column + 2] < boxSquare)
                {
                    isMoving = true;
                    animStep = 0;
                    moveCount++;
                    isDoublePush = true;
                }
            }
        }
        else
        {
            // Command keys are only read when no direction is held.
            if (queueHead == queueTail)
                return;
            queueHead++;
            queueHead %= keyQueueSize;
            switch (keyQueue[queueHead])
            {
                case keyFire:
                    setScreen(stateMenu, true);
                    break;
                case keyStar:
                    // Show things
                    hideBoxes = !hideBoxes;
                    break;
                case keyDigit0:
                    // Show things
                    hideBarriers = !hideBarriers;
                    break;
                case keyDigit5:
                    setScreen(stateViewMode, true);
                    panX = 0;
                    panY = 0;
                    break;
                case keyHash:
                    rotateMap();
                    break;
            }
        }

    }

    /**
     * Leaves the title once 30 frames are painted; an extra system repaint may pass 30 between two
     * updates. logoImage is released because nothing draws it afterwards.
     */
    void updateTitle()
    {
        if (frameCount >= 30)
        {
            setScreen(stateStageSelect, true);
            logoImage = null;
        }
    }

    /**
     * Handles one queued key on the menu screens, choosing the behaviour by menuId. Most cases
     * return directly. The about and help cases break out instead and reach the soft-key handling
     * at the end.
     */
    void updateMenus()
    {
        if (queueHead == queueTail)
            return;
        queueHead++;
        queueHead %= keyQueueSize;
        byte key = keyQueue[queueHead];
        // Only the keyDown branches use itemCount, and each computes it for its own menu.
        int itemCount = 0;
        switch (menuId)
        {
            case menuMain:
                switch (key)
                {
                    case keyUp:
                        // The same cursor and scroll rules as the pause menu in updateMenuInput.
                        if (menuScroll == 0 && menuCursor > 0)
                        {
                            menuCursor--;
                        }
                        else if (menuScroll > 0)
                        {
                            menuCursor--;
                            if (menuCursor == menuScroll)
                                menuScroll--;
                        }
                        return;
                    case keyDown:
                        itemCount = menuLabels[menuId].length > 4 ? 5 : menuLabels[menuId].length;
                        if (menuScroll + itemCount == menuLabels[menuId].length &&
                            menuCursor < menuLabels[menuId].length - 1)
                        {
                            menuCursor++;
                        }
                        else if (menuScroll + itemCount < menuLabels[menuId].length)
                        {
                            menuCursor++;
                            if (menuCursor - menuScroll > 1)
                                menuScroll++;
                        }
                        return;
                    case keyFire:
                        // Actions on the main list: index 0 opens stage entry, 1 opens styles, 2
                        // help, 3 about, and the last item saves and exits.
                        if (menuCursor == 0)
                        {
                            // New game
                            setMenu(menuStageSelect);
                        }
                        else if (menuCursor == 1)
                        {
                            // Set style
                            setMenu(menuStyle);
                            // Set after setMenu, which resets the cursor, so the style list opens
                            // with the current style selected.
                            menuCursor = style;
                            menuScroll = 0;
                        }
                        else if (menuCursor == 2)
                        {
                            // Help
                            setMenu(menuHelp);
                        }
                        else if (menuCursor == 3)
                        {
                            // About
                            setMenu(menuAbout);
                        }
                        else
                        {
                            // exit
                            saveSettings();
                            // quitRequested stops run() after this update returns, so no further
                            // frame is painted.
                            quitRequested = true;
                            midlet.exitApp();
                        }
                        return;
                    default:
                        return;
                }
            case menuStyle:
                switch (key)
                {
                    case keyUp:
                        if (menuScroll == 0 && menuCursor > 0)
                        {
                            menuCursor--;
                        }
                        else if (menuScroll > 0)
                        {
                            menuCursor--;
                            if (menuCursor == menuScroll)
                                menuScroll--;
                        }
                        return;
                    case keyDown:
                        itemCount = menuLabels[menuId].length > 4 ? 5 : menuLabels[menuId].length;
                        if (menuScroll + itemCount == menuLabels[menuId].length &&
                            menuCursor < menuLabels[menuId].length - 1)
                        {
                            menuCursor++;
                        }
                        else if (menuScroll + itemCount < menuLabels[menuId].length)
                        {
                            menuCursor++;
                            if (menuCursor - menuScroll > 1)
                                menuScroll++;
                        }
                        return;
                    case keyFire:
                        // The selected row becomes the style, and the background for that style is
                        // reloaded if images are shown.
                        style = (byte) menuCursor;
                        if (!hideImage)
                            try
                            {
                                styleImage = Image.createImage("/res/" + (12 + style) + ".png");
                            }
                            catch (Exception ex) {}
                        if (hasSavedGame)
                        {
                            setMenu(menuInGame);
                        }
                        else
                        {
                            setMenu(menuMain);
                        }
                        // The backgrounds are released while the store is written and then loaded
                        // again for the menu screens.
                        unloadBackgroundImages();
                        saveSettings();
                        loadBackgroundImages();
                        return;
                    case keySoftKey:
                        if (hasSavedGame)
                        {
                            setMenu(menuInGame);
                            return;
                        }
                        setMenu(menuMain);
                        return;
                    default:
                        return;
                }
            case menuInGame:
                switch (key)
                {
                    case keyUp:
                        if (menuScroll == 0 && menuCursor > 0)
                        {
                            menuCursor--;
                        }
                        else if (menuScroll > 0)
                        {
                            menuCursor--;
                            if (menuCursor == menuScroll)
                                menuScroll--;
                        }
                        return;
                    case keyDown:
                        itemCount = menuLabels[menuId].length > 4 ? 5 : menuLabels[menuId].length;
                        if (menuScroll + itemCount == menuLabels[menuId].length &&
                            menuCursor < menuLabels[menuId].length - 1)
                        {
                            menuCursor++;
                        }
                        else if (menuScroll + itemCount < menuLabels[menuId].length)
                        {
                            menuCursor++;
                            if (menuCursor - menuScroll > 1)
                                menuScroll++;
                        }
                        return;
                    case keyFire:
                        if (menuCursor == 0)
                        {
                            // Resume
                            setScreen(stateGame, true);
                        }
                        else if (menuCursor == 1)
                        {
                            // New game
                            setMenu(menuStageSelect);
                        }
                        else if (menuCursor == 2)
                        {
                            // Set style
                            setMenu(menuStyle);
                            menuCursor = style;
                            menuScroll = 0;
                        }
                        else if (menuCursor == 3)
                        {
                            // Help
                            setMenu(menuHelp);
                        }
                        else if (menuCursor == 4)
                        {
                            // About
                            setMenu(menuAbout);
                        }
                        else
                        {
                            // exit
                            saveSettings();
                            quitRequested = true;
                            midlet.exitApp();
                        }
                        return;
                    default:
                        return;
                }
            // About only responds to the soft key, through the handling after this switch.
            case menuAbout:
                break;
            // Help scrolls one line per key within its 7-line window. The soft key returns to the
            // main or in-game menu, and the handling after this switch then runs again with the
            // same result.
            case menuHelp:
                switch (key)
                {
                    case keyUp:
                        if (menuScroll > 0)
                            menuScroll--;
                        break;
                    case keyDown:
                        if (menuScroll + 7 < menuLabels[menuId].length)
                            menuScroll++;
                        break;
                    case keySoftKey:
                        if (hasSavedGame)
                        {
                            setMenu(menuInGame);
                            break;
                        }
                        setMenu(menuMain);
                        break;
                }
                break;
            case menuStageSelect:
                switch (key)
                {
                    case keyDigit0:
                    case keyDigit1:
                    case keyDigit2:
                    case keyDigit3:
                    case keyDigit4:
                    case keyDigit5:
                    case keyDigit6:
                    case keyDigit7:
                    case keyDigit8:
                    case keyDigit9:
                        // Digits are appended while the typed number is at most 10. Typing 2 then
                        // 5 gives 25, after which digits are ignored until '#' removes one.
                        if (typedStage < stageCount + 1)
                            typedStage = typedStage * 10 + key;
                        return;
                    case keyHash:
                        // '#' removes the last digit: 25 becomes 2, and 2 becomes 0.
                        typedStage /= 10;
                        return;
                    case keyFire:
                        // Only 1 to 10 start a stage, converted to the 0-based index. Other values
                        // leave the entry as typed.
                        if (typedStage > 0 && typedStage < stageCount + 1)
                        {
                            stageIndex = typedStage - 1;
                            bestMoves = stageBest[stageIndex];
                            moveCount = 0;
                            // setScreen runs before loadStage here. It releases the backgrounds
                            // and marks a game in progress before the level is read.
                            setScreen(stateGame, true);
                            loadStage(stageIndex);
                        }
                        return;
                    case keySoftKey:
                        if (hasSavedGame)
                        {
                            setMenu(menuInGame);
                            return;
                        }
                        setMenu(menuMain);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
        // Reached only from the about and help cases. The soft key returns to the menu that
        // matches hasSavedGame.
        switch (key)
        {
            case keySoftKey:
                if (hasSavedGame)
                    setMenu(menuInGame);
                else
                    setMenu(menuMain);
                break;
        }
    }

    /**
     * Handles one queued key in view mode: directions pan the camera by half a tile, 0 and *
     * toggle barriers and boxes, # rotates, 5 returns to play without the wipe, and fire opens the
     * pause menu.
     */
    void updateView()
    {
        if (queueHead == queueTail)
            return;
        queueHead++;
        queueHead %= keyQueueSize;
        switch (keyQueue[queueHead])
        {
            case keyDigit0:
                // Show things
                hideBarriers = !hideBarriers;
                break;
            case keyUp:
            case keyDigit2:
                // Pan values are bytes. Each step moves the view 11 px horizontally or 7 px
                // vertically, as computed in drawViewMode.
                panY--;
                break;
            case keyLeft:
            case keyDigit4:
                panX--;
                break;
            case keyDigit5:
                setScreen(stateGame, false);
                break;
            case keyRight:
            case keyDigit6:
                panX++;
                break;
            case keyDown:
            case keyDigit8:
                panY++;
                break;
            case keyHash:
                rotateMap();
                break;
            case keyStar:
                // Show things
                hideBoxes = !hideBoxes;
                break;
            case keyFire:
                setScreen(stateMenu, true);
                break;
        }
    }

    /**
     * Writes style, the best counts and the image flag to the "PBSetting" store as records 1, 2
     * and 3. The store is created with new records the first time and overwritten after that.
     * Failures are ignored.
     */
    void saveSettings()
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("PBSetting", false);
        }
        catch (Exception ex)
        {
            store = null;
        }
        // A store that cannot be opened without creating it is treated as missing.
        if (store == null)
        {
            try
            {
                store = RecordStore.openRecordStore("PBSetting", true);
                byte[] record = new byte[1];
                record[0] = style;
                // On a new record store the added records get ids 1, 2 and 3 in this order, which
                // is what loadSettings reads.
                store.addRecord(record, 0, record.length);
                String infoString;
                String recordData = "";
                // The counts are written as decimal text, each followed by '*'. Best counts 12 and
                // 999 become "12*999*".
                for(int i = 0; i < stageCount; i++)
                {
                    infoString = String.valueOf(stageBest[i]);
                    recordData = recordData + infoString + "*";
                }
                record = recordData.getBytes();
                store.addRecord(record, 0, record.length);
                record = new byte[1];
                // 0 means images are hidden, the value loadSettings tests for.
                record[0] = (byte) (hideImage ? 0 : 1);
                store.addRecord(record, 0, record.length);
            }
            catch (Exception ex) {}
            finally
            {
                try
                {
                    store.closeRecordStore();
                    store = null;
                }
                catch (Exception ex)
                {

                }
            }
        }
        else
        {
            try
            {
                // The store is reopened before the records are overwritten in place.
                store.closeRecordStore();
                store = RecordStore.openRecordStore("PBSetting", false);
                byte[] record = new byte[1];
                record[0] = style;
                store.setRecord(1, record, 0, record.length);
                String infoString;
                String recordData = "";
                for(int i = 0; i < stageCount; i++)
                {
                    infoString = String.valueOf(stageBest[i]);
                    recordData = recordData + infoString + "*";
                }
                record = recordData.getBytes();
                store.setRecord(2, record, 0, record.length);
                record = new byte[1];
                record[0] = (byte) (hideImage ? 0 : 1);
                store.setRecord(3, record, 0, record.length);
            }
            catch (Exception ex) {}
            finally
            {
                try
                {
                    store.closeRecordStore();
                    store = null;
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Switches to a menu, placing the cursor and scroll at the top. Entering stage select also
     * clears the typed number. Callers that need another cursor position set it afterwards.
     */
    void setMenu(byte menuId)
    {
        if (menuId == menuStageSelect)
            typedStage = 0;
        this.menuId = menuId;
        menuScroll = 0;
        menuCursor = 0;
    }

    /**
     * The single switch between screens, with the side effects of each change. Entering play
     * releases the backgrounds and marks a game in progress. Completion clears that mark. The menu
     * screens reload the backgrounds and pick the main or in-game menu. The pause menu records
     * where it came from. frameCount becomes 0 to restart fades and intros, or 100 to skip them.
     */
    void setScreen(byte screen, boolean resetCounter)
    {
        if (screen == stateGame)
        {
            // The backgrounds are only drawn on the menu screens, so they are released for play.
            unloadBackgroundImages();
            hasSavedGame = true;
        }
        else if (screen == stateComplete)
        {
            hasSavedGame = false;
        }
        else if (screen == stateStageSelect)
        {
            // Must run before any menu screen is painted, since drawMenuScreen draws
            // backgroundImages[0] to [3].
            loadBackgroundImages();
            if (hasSavedGame)
                setMenu(menuInGame);
            else
                setMenu(menuMain);
        }
        else if (screen == stateMenu)
        {
            // Read before screenState changes, so it holds the play or view screen being paused.
            previousScreen = screenState;
            setMenu(menuPause);
        }

        screenState = screen;
        // 100 is past every fade threshold (14 frames on a 176 px screen), so resumed play shows
        // no wipe.
        if (resetCounter)
            frameCount = 0;
        else
            frameCount = 100;
    }
}
