import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator without a window, with the handset's device profile and RMS in
 * memory, and presses its keys. Each start loads the MIDlet's classes afresh, so the game is read
 * through reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the emulator with an empty RMS and the game, and waits for the main menu. */
    static Phone start() {
        return boot().menu();
    }

    /** Starts the emulator with an empty RMS and the game, and returns at its first splash. */
    static Phone boot() {
        Headless.main(new String[] {"--quiet", "--device", "handset/device.xml",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "MemEngine"});
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Ends the game and starts it again in the same emulator, which keeps its RMS. */
    Phone restart() {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone(MIDletBridge.getCurrentMIDlet()).menu();
    }

    Phone menu() {
        // state is 6 for a moment before the loader takes over, with no list yet, and again while
        // the loader builds the list, after startGame has cleared busy
        waitFor(() -> state() == 6 && !bool("busy") && get("listItems") != null && bool("listReady"), 40);
        return this;
    }

    /** Record 1 of the game's record store BS + slot, or null when there is none. */
    static byte[] record(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("BS" + slot, false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /** Presses each key, and returns when the game has handled them. */
    Phone press(int... keys) {
        for (int key : keys) {
            display().keyPressed(key);
            settle();
        }
        return this;
    }

    Phone repeat(int key) {
        display().keyRepeated(key);
        settle();
        return this;
    }

    private DisplayAccess display() {
        return access().getDisplayAccess();
    }

    /** The emulator's handle on the MIDlet, to pause and start it as the phone does. */
    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** The player of a row of the sound table, or null when the row has none open. */
    Player player(int row) {
        try {
            Object soundManager = get("soundManager");
            return (Player) ((Object[]) soundManager.getClass().getField("players").get(soundManager))[row];
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the event queue has run everything put on it so far, while the MIDlet runs. */
    void settle() {
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        DisplayAccess display = context == null ? null : context.getMIDletAccess().getDisplayAccess();
        if (display == null) {
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + state() + "/" + integer("subState"));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    int state() {
        return integer("state");
    }

    Object get(String name) {
        return get(midlet, name);
    }

    /** A field of one of the game's objects, whatever its access. */
    static Object get(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int integer(String name) {
        return ((Number) get(name)).intValue();
    }

    long time(String name) {
        return ((Number) get(name)).longValue();
    }

    boolean bool(String name) {
        return (Boolean) get(name);
    }

    byte[] saveFlags() {
        return (byte[]) get("saveFlags");
    }

    int[][] board() {
        return (int[][]) get("board");
    }

    void set(String name, Object value) {
        set(midlet, name, value);
    }

    Object call(String name, Object... args) {
        try {
            for (Method m : midlet.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(midlet, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The rows of the list on screen, without its title. */
    List<String> items() {
        return strings("listItems");
    }

    /** The lines of the text on screen, without its title. */
    List<String> lines() {
        return strings("textItems");
    }

    private List<String> strings(String name) {
        Vector<?> pool = (Vector<?>) get("stringPool");
        Vector<?> indices = (Vector<?>) get(name);
        List<String> result = new ArrayList<>();
        for (int i = 1; i < indices.size(); i++) {
            result.add((String) pool.elementAt((Integer) indices.elementAt(i)));
        }
        return result;
    }

    String string(int index) {
        return (String) call("lookupString", index);
    }

    /** Selects the list row with this text: moves up to the top, then down to it, and fires. */
    Phone choose(String item) {
        int row = items().indexOf(item);
        if (row < 0) {
            throw new AssertionError(item + " not in " + items());
        }
        while (integer("selected") > 0) {
            press(UP);
        }
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitFor(() -> !bool("busy"), 10);
        return this;
    }

    /** From the main menu, starts a new game of this mode and level, and waits for its board. */
    Phone newGame(String mode, String level) {
        choose("Play").choose(mode).choose("New game");
        if (state() != 28) {
            press(SOFT_LEFT);
        }
        choose(level);
        waitFor(() -> state() == 13 && integer("subState") == 201 && !bool("busy"), 10);
        return this;
    }

    /** Moves the cursor to the cell and turns its card, then waits until the card is shown. */
    Phone turn(int row, int col) {
        while (integer("cursorRow") > row) {
            press(UP);
        }
        while (integer("cursorRow") < row) {
            press(DOWN);
        }
        while (integer("cursorCol") > col) {
            press(LEFT);
        }
        while (integer("cursorCol") < col) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor(() -> bool("waitingInput"), 5);
        return this;
    }

    /** Turns two cards as one move and settles it: 209, then back to 201 or on to 205. */
    Phone move(int[] first, int[] second) {
        turn(first[0], first[1]).press(FIRE);
        turn(second[0], second[1]).press(FIRE);
        waitFor(() -> integer("subState") == 209 || integer("subState") == 205, 5);
        if (integer("subState") == 209) {
            press(FIRE);
            waitFor(() -> integer("animMode") == 0 && integer("subState") != 209, 5);
        }
        return this;
    }

    /** Finds every pair left, one move each. */
    Phone playOut() {
        for (int[][] pair = cells(true); pair != null; pair = cells(true)) {
            move(pair[0], pair[1]);
        }
        return this;
    }

    /** The cells of a pair of the same card type, or of two types when match is false. */
    int[][] cells(boolean match) {
        int[][] board = board();
        for (int r = 0; r < board.length; r++) {
            for (int c = 0; c < board[r].length; c++) {
                for (int r2 = 0; r2 < board.length; r2++) {
                    for (int c2 = 0; c2 < board[r2].length; c2++) {
                        boolean other = r2 != r || c2 != c;
                        if (other && board[r][c] >= 0 && board[r2][c2] >= 0
                                && (board[r][c] == board[r2][c2]) == match) {
                            return new int[][] {{r, c}, {r2, c2}};
                        }
                    }
                }
            }
        }
        return null;
    }
}
