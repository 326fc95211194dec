/*
 * Checks how the game clock and saves behave around pauses: the pause dialog, saving and
 * continuing, the warning before a new game overwrites a save, the 0-key pause, and a pause from
 * the phone itself. The clock is read as elapsedMs plus sessionDelta. The assertions treat
 * elapsedMs as the time folded in at pauses and sessionDelta as the part still running. The sleeps
 * give the clock real time to move, so the time bounds are kept loose.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static long clock(Phone phone) {
        return phone.time("elapsedMs") + phone.time("sessionDelta");
    }

    @Test
    public void thePauseDialogResumesOrSavesAndContinueRestoresTheGame() {
        Phone phone = Phone.start().newGame("Single player", "Easy");
        int[][] miss = phone.cells(false);
        phone.move(miss[0], miss[1]);
        int[][] pair = phone.cells(true);
        phone.move(pair[0], pair[1]);
        // A 300 ms sleep must show up as at least 200 ms folded into elapsedMs when the pause
        // dialog opens.
        sleep(300);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(14, phone.state());
        long paused = phone.time("elapsedMs");
        assertTrue(paused >= 200);
        sleep(300);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(13, phone.state());
        sleep(300);
        // After 300 ms of play, the clock should have moved on from the paused value by at least
        // 200 ms and by less than a second.
        assertTrue("the clock goes on", clock(phone) >= paused + 200 && clock(phone) < paused + 1000);

        // Pausing again and taking the left soft key saves the single-player game to store BS3 and
        // returns to the menu.
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
        assertEquals(6, phone.state());
        assertNotNull(Phone.record(3));
        int[][] board = phone.board();
        long saved = phone.time("elapsedMs");
        int cursorRow = phone.integer("cursorRow");

        phone = phone.restart().choose("Play").choose("Single player");
        phone.choose("Continue");
        // The lambda needs a variable that is not reassigned, and phone was reassigned above.
        Phone game = phone;
        phone.waitFor(() -> game.state() == 13 && !game.bool("busy"), 10);
        assertEquals(201, phone.integer("subState"));
        assertArrayEquals(board, phone.board());
        assertEquals(2, phone.integer("moves"));
        assertEquals(1, phone.integer("pairs"));
        assertEquals(cursorRow, phone.integer("cursorRow"));
        assertEquals(saved, phone.time("elapsedMs"));

        phone.playOut();
        assertEquals(205, phone.integer("subState"));
        // The save is gone once the game finishes.
        assertNull("a finished game drops its save", Phone.record(3));
    }

    @Test
    public void aNewGameOverASaveWarnsFirst() {
        Phone phone = Phone.start().newGame("Two players", "Easy");
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
        // A two-player save goes to store BS4.
        assertNotNull(Phone.record(4));
        phone.choose("Play").choose("Two players").choose("New game");
        assertEquals(27, phone.state());
        assertEquals(phone.string(56), String.join(" ", phone.lines()));
        // The right soft key backs out of the warning. The left soft key goes on to the level
        // list, state 28.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(25, phone.state());
        phone.choose("New game").press(Phone.SOFT_LEFT);
        assertEquals(28, phone.state());
    }

    @Test
    public void keyZeroStopsTheClockAndTheNextKeyOnlyResumes() {
        Phone phone = Phone.start().newGame("Single player", "Easy");
        sleep(300);
        // 48 is MIDP KEY_NUM0.
        phone.press(48);
        assertTrue(phone.bool("paused"));
        long stopped = clock(phone);
        sleep(400);
        assertEquals(stopped, clock(phone));
        // The first key after the pause only resumes, so the cursor stays in column 0.
        phone.press(Phone.RIGHT);
        assertFalse(phone.bool("paused"));
        assertEquals(0, phone.integer("cursorCol"));
        sleep(300);
        assertTrue(clock(phone) > stopped);
    }

    @Test
    public void thePhonePausesAndTheNextKeyResumesWhereTheClockStopped() throws Exception {
        Phone phone = Phone.start().newGame("Single player", "Easy");
        sleep(300);
        // pauseApp and startApp are called the way the phone's own lifecycle would call them.
        phone.access().pauseApp();
        assertTrue(phone.bool("paused"));
        long stopped = phone.time("elapsedMs");
        assertTrue("the running time is folded into the clock: " + stopped, stopped >= 200);
        phone.access().startApp();
        assertTrue("the paused overlay shows", phone.bool("paused"));
        sleep(1000);
        phone.press(Phone.RIGHT);
        assertFalse(phone.bool("paused"));
        assertEquals(0, phone.integer("cursorCol"));
        sleep(300);
        // elapsedMs stays at the folded value, so time since resuming is counted outside it.
        assertEquals(stopped, phone.time("elapsedMs"));
        // Of the 1000 ms spent behind the overlay, none may count. After 300 ms of play the clock
        // must stay well below stopped plus that second.
        assertTrue("the time behind the overlay does not count", clock(phone) < stopped + 700);
    }
}
