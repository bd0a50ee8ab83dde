import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.util.MemoryRecordStoreManager;

import static org.junit.Assert.assertEquals;

/**
 * Starts PB the way the phone does, in MicroEmulator's headless runner, reaches its canvas and
 * presses its keys.
 */
class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -7;
    static final int STAR = 42, HASH = 35;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls until the condition holds, failing after a generous time-out. */
    static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(5);
        }
    }

    private static boolean emulatorUp;

    /** A fresh start of PB, with the settings left by the last start or with none. */
    static PushBoxCanvas start(boolean keepSettings) throws Exception {
        if (!emulatorUp) {
            emulatorUp = true;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PB"});
        } else {
            final MIDlet old = MIDletBridge.getCurrentMIDlet();
            if (old instanceof PB) {
                ((PushBoxCanvas) Display.getDisplay(old).getCurrent()).quitRequested = true;
                ((PB) old).exitApp();
                waitFor("the old MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != old);
            }
            if (!keepSettings)
                ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        final PushBoxCanvas[] canvas = new PushBoxCanvas[1];
        waitFor("the canvas", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            canvas[0] = m instanceof PB && Display.getDisplay(m).getCurrent() instanceof PushBoxCanvas
                    ? (PushBoxCanvas) Display.getDisplay(m).getCurrent() : null;
            return canvas[0] != null && canvas[0].random != null;
        });
        return canvas[0];
    }

    /** A fresh start, on the menu screen past the logo. */
    static PushBoxCanvas menu() throws Exception {
        final PushBoxCanvas c = start(false);
        waitFor("the menu", () -> c.screenState == c.stateStageSelect);
        return c;
    }

    /** A fresh start that enters the stage through New Game, with frames slowed to 100 ms. */
    static PushBoxCanvas stage(int stage) throws Exception {
        PushBoxCanvas c = menu();
        c.frameDelay = 100000;
        tap(c, FIRE);
        enter(c, stage);
        return c;
    }

    /** Types the stage number on stage select and starts it. */
    static void enter(final PushBoxCanvas c, int stage) throws Exception {
        for (char d : String.valueOf(stage).toCharArray())
            tap(c, d);
        tap(c, FIRE);
        assertEquals(c.stateGame, c.screenState);
    }

    /** Presses and releases each key, waiting until the game has read it. */
    static void tap(final PushBoxCanvas c, int... keys) throws Exception {
        for (int key : keys) {
            c.keyPressed(key);
            c.keyReleased(key);
            waitFor("key " + key + " to be read", () -> c.queueHead == c.queueTail);
            frames(c, 2);
        }
    }

    /**
     * Waits for n paints. A screen switch resets frameCount, so each change of it counts; after
     * two, the update that read the last key has ended.
     */
    static void frames(final PushBoxCanvas c, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            final int seen = c.frameCount;
            waitFor("a frame", () -> c.frameCount != seen);
        }
    }

    /** Holds a direction until a step starts (turning first if need be), then lets it go. */
    static void step(final PushBoxCanvas c, int key) throws Exception {
        final int moves = c.moveCount;
        c.keyPressed(key);
        waitFor("a step", () -> c.moveCount > moves);
        c.keyReleased(key);
        waitFor("the step to end", () -> !c.isMoving);
        frames(c, 1);
        assertEquals("one step", moves + 1, c.moveCount);
    }

    /** Steps by the letters U, L, D and R. */
    static void play(PushBoxCanvas c, String moves) throws Exception {
        for (char m : moves.toCharArray())
            step(c, key(m));
    }

    static int key(char move) {
        return new int[] {UP, LEFT, DOWN, RIGHT}["ULDR".indexOf(move)];
    }

    /** Holds a direction that is blocked: the player turns to it and stays put. */
    static void blocked(final PushBoxCanvas c, int key, byte facing) throws Exception {
        int moves = c.moveCount, col = c.player.column, row = c.player.row;
        c.keyPressed(key);
        waitFor("the turn", () -> c.moveDirection == facing);
        frames(c, 5);
        c.keyReleased(key);
        assertEquals(moves, c.moveCount);
        assertEquals(col, c.player.column);
        assertEquals(row, c.player.row);
    }

    /** The shortest solution of the loaded stage in U, L, D and R, or null if it has none. */
    static String solve(PushBoxCanvas c) {
        int cols = c.gridCols;
        int[] dirs = {-cols, -1, cols, 1};
        byte[] start = new byte[c.boxCount + 1];
        start[0] = (byte) (c.player.row * cols + c.player.column);
        for (int i = 0; i < c.boxCount; i++)
            start[i + 1] = (byte) (c.boxes[i].row * cols + c.boxes[i].column);
        Arrays.sort(start, 1, start.length);
        Map<String, String> path = new HashMap<>();
        ArrayDeque<byte[]> queue = new ArrayDeque<>();
        path.put(Arrays.toString(start), "");
        queue.add(start);
        while (!queue.isEmpty()) {
            byte[] s = queue.poll();
            String moves = path.get(Arrays.toString(s));
            boolean solved = true;
            for (int i = 1; i < s.length; i++)
                solved &= cell(c, s[i] & 0xff) == c.targetSquare || cell(c, s[i] & 0xff) == c.boxTarget;
            if (solved)
                return moves;
            for (int d = 0; d < 4; d++) {
                byte[] n = s.clone();
                n[0] = (byte) ((s[0] & 0xff) + dirs[d]);
                if (cell(c, n[0] & 0xff) >= c.sand)
                    continue;
                int box = Arrays.binarySearch(n, 1, n.length, n[0]);
                if (box > 0) {
                    int to = (n[0] & 0xff) + dirs[d];
                    if (cell(c, to) >= c.sand || Arrays.binarySearch(n, 1, n.length, (byte) to) > 0)
                        continue;
                    n[box] = (byte) to;
                    Arrays.sort(n, 1, n.length);
                }
                if (path.putIfAbsent(Arrays.toString(n), moves + "ULDR".charAt(d)) == null)
                    queue.add(n);
            }
        }
        return null;
    }

    private static byte cell(PushBoxCanvas c, int at) {
        return c.grid[at / c.gridCols][at % c.gridCols];
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("PBSetting", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }

    /** The RGB colour of a pixel of the phone's screen as last painted. */
    static int pixel(int x, int y) {
        return pixel(DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage(), x, y);
    }

    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xffffff;
    }
}
