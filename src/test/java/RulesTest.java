/*
 * Pins down the rules the job tests depend on, each at the edge where it could fail: blocked
 * pushes, the stage numbers that can be entered, keeping only lower bests, the wrap from the last
 * stage to the first, quarter-turn rotation, the settings record and the shipped stages
 * themselves. The tests use the same emulated restarts and key helpers, so each starts from a
 * wiped record store except where a restart keeps it to read settings back.
 */
import java.util.ArrayDeque;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The rules the jobs rest on, each where it can go wrong.
 */
public class RulesTest extends Phone {

    @Test
    public void barriersAndASecondBoxStopTheWay() throws Exception {
        PushBoxCanvas c = stage(1);
        play(c, "U");
        // blocked holds UP for five frames and checks that the player only turns; no move is
        // counted.
        blocked(c, UP, c.keyUp);
        // These steps put the player under the box at row 1, column 3, which cannot be pushed
        // further up.
        play(c, "DDRU");
        assertEquals(c.boxSquare, c.grid[1][3]);
        blocked(c, UP, c.keyUp);
        assertEquals(c.boxSquare, c.grid[1][3]);

        c = stage(2);
        play(c, "UULD");
        assertEquals(c.boxSquare, c.grid[3][2]);
        // Two boxes stacked down column 2 cannot be pushed together, so both stay where they are.
        blocked(c, DOWN, c.keyDown);
        assertEquals(c.boxSquare, c.grid[3][2]);
        assertEquals(c.boxSquare, c.grid[4][2]);
    }

    @Test
    public void stageEntryTakesOnlyOneToTen() throws Exception {
        PushBoxCanvas c = menu();
        // Zero, and 11 below, are refused and stage select stays open.
        tap(c, FIRE, '0', FIRE);
        assertEquals(c.stateStageSelect, c.screenState);
        tap(c, '1', '1', FIRE);
        assertEquals(c.stateStageSelect, c.screenState);
        assertEquals(c.menuStageSelect, c.menuId);
        // After HASH the entry starts stage 1, index 0.
        tap(c, HASH, FIRE);
        assertEquals(c.stateGame, c.screenState);
        assertEquals(0, c.stageIndex);
    }

    @Test
    public void aBestIsKeptOnlyWhenLower() throws Exception {
        final PushBoxCanvas c = stage(1);
        play(c, "RR");
        waitFor("the complete screen", () -> c.screenState == c.stateComplete);
        // The first FIRE returns to the main menu and the second opens stage select again.
        tap(c, FIRE, FIRE);
        enter(c, 1);
        // bestMoves is read from the saved bests when the stage loads.
        assertEquals(2, c.bestMoves);
        // Six moves solve it again, but 6 is not below 2, so the saved best and its record stay 2.
        play(c, "ULDRRR");
        waitFor("the complete screen", () -> c.screenState == c.stateComplete);
        assertEquals(2, c.stageBest[0]);
        assertTrue(new String(record(2)).startsWith("2*999*"));
    }

    /** Stage 10 is finished with its last direction still held, and released on the complete screen. */
    @Test
    public void afterTheLastStageComesTheFirstStandingStill() throws Exception {
        final PushBoxCanvas c = stage(10);
        String moves = solve(c);
        play(c, moves.substring(0, moves.length() - 1));
        int last = key(moves.charAt(moves.length() - 1));
        // The last key is held across the win so that its release falls on the complete screen.
        c.keyPressed(last);
        waitFor("the complete screen", () -> c.screenState == c.stateComplete);
        c.keyReleased(last);
        // SOFT after stage 10 wraps to index 0; ten quiet frames prove the held direction did not
        // carry into it.
        tap(c, SOFT);
        assertEquals(c.stateGame, c.screenState);
        assertEquals(0, c.stageIndex);
        frames(c, 10);
        assertEquals(0, c.moveCount);
        assertEquals(2, c.player.column);
        assertEquals(2, c.player.row);
    }

    @Test
    public void fourRotationsGiveTheStageBack() throws Exception {
        PushBoxCanvas c = stage(3);
        play(c, "R");
        // clone on a 2D array copies only the outer array, so each row is cloned as well.
        byte[][] grid = c.grid.clone();
        for (int i = 0; i < grid.length; i++)
            grid[i] = grid[i].clone();
        int col = c.player.column, row = c.player.row, facing = c.moveDirection;
        tap(c, HASH, HASH, HASH);
        // After three quarter turns the rows and columns are swapped; the fourth must restore
        // grid, player and facing exactly.
        assertEquals(8, c.gridRows);
        tap(c, HASH);
        assertTrue(Arrays.deepEquals(grid, c.grid));
        assertEquals(col, c.player.column);
        assertEquals(row, c.player.row);
        assertEquals(facing, c.moveDirection);
        // Every box in the box list must still sit on a box square of the grid.
        for (int i = 0; i < c.boxCount; i++) {
            byte box = grid[c.boxes[i].row][c.boxes[i].column];
            assertTrue(box == c.boxSquare || box == c.boxTarget);
        }
    }

    @Test
    public void settingsRecordIsWrittenAndReadBack() throws Exception {
        final PushBoxCanvas c = stage(1);
        tap(c, FIRE);
        // Seven DOWNs from the pause menu's top reach the entry that sets hideImage, and the style
        // image is then released.
        for (int i = 0; i < 7; i++)
            tap(c, DOWN);
        tap(c, FIRE);
        assertTrue(c.hideImage);
        assertNull(c.styleImage);
        play(c, "RR");
        waitFor("the complete screen", () -> c.screenState == c.stateComplete);
        assertEquals(0, record(3)[0]);
        // start(true) keeps the record store, so hideImage and the best of 2 come back while the
        // other bests stay 999.
        PushBoxCanvas next = start(true);
        assertTrue(next.hideImage);
        assertEquals(2, next.stageBest[0]);
        assertEquals(999, next.stageBest[1]);
        assertEquals(1, next.style);
    }

    @Test
    public void everyStageLoadsClosedAndSolvableAndAnEleventhIsRefused() throws Exception {
        PushBoxCanvas c = menu();
        for (int stage = 0; stage < 10; stage++) {
            // readLevel is called directly, without keys, to load each of the ten stages in turn.
            c.readLevel(stage);
            assertNotNull("stage " + (stage + 1), solve(c));
            // no cell the player can reach lies on the edge
            boolean[][] seen = new boolean[c.gridRows][c.gridCols];
            ArrayDeque<int[]> cells = new ArrayDeque<>();
            cells.add(new int[] {c.player.row, c.player.column});
            while (!cells.isEmpty()) {
                int[] at = cells.poll();
                // Squares at or above sand block the flood, the same rule solve uses for the
                // player.
                if (seen[at[0]][at[1]] || c.grid[at[0]][at[1]] >= c.sand)
                    continue;
                seen[at[0]][at[1]] = true;
                // A reachable square on the border would let the next neighbour's index fall
                // outside the grid arrays.
                assertTrue("stage " + (stage + 1) + " is closed", at[0] > 0 && at[1] > 0
                        && at[0] < c.gridRows - 1 && at[1] < c.gridCols - 1);
                cells.add(new int[] {at[0] - 1, at[1]});
                cells.add(new int[] {at[0] + 1, at[1]});
                cells.add(new int[] {at[0], at[1] - 1});
                cells.add(new int[] {at[0], at[1] + 1});
            }
        }
        try {
            // There is no eleventh stage, so readLevel(10) has to throw.
            c.readLevel(10);
            fail("an 11th stage loaded");
        } catch (Exception expected) {
        }
    }
}
