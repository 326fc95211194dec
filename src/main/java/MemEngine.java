/*
 * Runs a card-matching memory game as a MIDlet, with scripted menu screens, a board game loop,
 * settings, two resumable save slots and best results per level. A state change goes through
 * setScreen or switchScreen. Each one calls clearScreenState and then startLoadTask, which either
 * rebuilds a menu from the packed script array through enterScreen or starts a loader thread
 * behind the progress dialog. Menu keys and soft keys become command ids that handleCommand turns
 * into further screen changes. In state 13, handleGameKey and enterSubState step a turn through
 * its substates, updateTick advances animations and the clock, and paint draws whichever state is
 * current. Static fields such as state, busy, refreshMode and saveFlags are shared by the loader
 * thread, the command callbacks and the painting code.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

final public class MemEngine extends MIDlet implements CommandListener {

    /**
     * Panel that takes over painting, ticks and key handling whenever state is 33.
     */
    public static MoreGamesPanel moreGames = null;
    /**
     * Ten scroll slots for drawScrollingText, one per call made during a frame, assigned in draw
     * order. Each slot holds [0] a started flag, [1] the pause countdown at either end, [2] the
     * step delay, [3] the current pixel offset, [4] the measured text width, [5] the group key
     * used by resetScrollStates and [6] the direction (0 moving forward, 1 moving back).
     */
    private static int[][] scrollStates = new int[10][7];
    /**
     * Number of drawScrollingText calls made so far in the current frame. paint resets it to 0,
     * and any call after the tenth draws nothing.
     */
    private static int drawCount = 0;
    // Screen script: pairs of a command word and a screen/flags word.
    private int[] script = {49152032, 1025, 49152048, 1026, 49152064, 1027, 49152080, 1028, 49152096, 1029, 0, 14, 18, 6,
            -16399116, 1030, -16662172, 1030, -16465036, 6, -16629420, 1030, -16613372, 1030, -16760588, 6, 41746451, 6,
            354, 7, 16875555, 1031, 41746451, 7, 353, 30, 16891939, 1054, 33751091, 1054, 353, 31, 16891939, 1055,
            33751091, 1055, 353, 32, 16891939, 1056, 33751091, 1056, 81, 12, -16776844, 12, 114707, 12, 50905091, 12,
            885, 8, 33703092, 8, 6534, 8, 3078, 8, 196627, 8, 50544643, 8, 306, 23, 328548, 23, 345380, 23, 16875555,
            1047, 41746451, 23, 866, 24, 361236, 24, 17154083, 1048, 41746451, 24, 1314, 25, 361236, 25, 17154083, 1049,
            41746451, 25, 865, 26, 900, 26, 17170435, 1050, 34013203, 1050, 1313, 27, 900, 27, 17186819, 1051, 34013203,
            1051, 1314, 28, 17334307, 28, 41746451, 28, 338, 9, -16481900, 1033, -16465644, 1033, -16449404, 1033,
            16875555, 1033, 41746451, 9, 401, 18, 16924707, 1042, 273, 19, 16924707, 1043, 129, 20, 16924707, 1044, 1,
            10, 16875555, 1034};
    /**
     * Current screen id: -1 before the first startApp, 1 to 5 the splash images, 13 the game, 14
     * the in-game menu, 15 the loading dialog while a loader thread runs, 33 the games panel.
     * Other values are menu screens built from the script, and entering 6 clears the back history.
     */
    public static int state;
    /**
     * Screen that the loader thread prepares and then opens with setScreen when it finishes.
     */
    public static int nextState;
    /**
     * The command word of the screen's kind 0, 1, 2 or 5 script entry. Its low four bits decide
     * how paintScreen, handleMenuKey and clearScreenState treat the screen. A value of 0 means the
     * screen is drawn by state number instead (splash screens and dialogs).
     */
    private static int screenType;
    /**
     * Set by switchScreen so that startLoadTask creates the loader thread. The thread clears it as
     * soon as it starts running.
     */
    public static boolean loadPending;
    /**
     * Game phase inside state 13: 200 no game started yet, 201 choosing the first card, 202 first
     * card turned, 203 choosing the second, 204 second card turned, 205 game over, 207 comparing
     * the pair, 209 result shown, 212 rematch intro after a two-player draw. Substate 214 moves on
     * to 209 at the next game key.
     */
    public int subState;
    /**
     * Horizontal offset of the selection arrows. It moves by swayDir each time a selected row is
     * painted and stays between -1 and 1.
     */
    public static int swayX = 0;
    public static int swayDir = 1;
    /**
     * True while the game shows dialog 29 in place of the board. The next game key that gets past
     * the busy and animation checks clears it and restarts the clock.
     */
    public static boolean paused;
    public static int screenWidth;
    public static int screenHeight;
    private static GameCanvas canvas;
    /**
     * Remembered list positions, one Integer per screen: the screen id in bits 0 to 9, the
     * selected row in bits 10 to 17 and the scroll offset from bit 18.
     */
    private static Vector itemFlags;
    private static Image splashImage = null;
    /**
     * Index in softKeys of the left and right soft-key entries, or -1 when the screen defines none
     * for that side.
     */
    private static int leftKeyIndex;
    private static int rightKeyIndex;
    /**
     * Cleared at the start of enterScreen and set at the end of startLoadTask. paintScreen skips
     * list and text drawing while it is false, so half-built lists are never drawn.
     */
    private static boolean listReady = false;
    /**
     * Selectable rows on the current screen: list items for list screens, wrapped lines for text
     * screens (the title is not counted).
     */
    private static int itemCount = 0;
    /**
     * Rows that fit in the content area, computed by enterScreen from the free height and the row
     * height of the screen kind.
     */
    private static int visibleRows = 0;
    /**
     * Distinct strings shown on the current screen. listItems and textItems hold indexes into this
     * pool, filled through indexOfString.
     */
    private static Vector stringPool;
    /**
     * Pool of option value labels for a settings screen. The entries of optionRows after element 0
     * index into it.
     */
    private static Vector labels;
    private static int selected = 0;
    private static int scrollOffset = 0;
    private static Random rng = new Random();
    /**
     * Colors read from the /c resource. The drawing code picks them by fixed index.
     */
    private static int[] palette = null;
    public static Font fonts[] = null;
    private static long lastTick = 0L;
    /**
     * Scroll reset level for the next paint. paint clears every scroll slot whose group key is at
     * least this value and then sets it to -1. A value of 0 clears every slot. List moves set 2 or
     * 1, which in this class clear only the slots of row text, which carry key 2.
     */
    private static int refreshMode = 0;
    /**
     * Maximum and current step of the loading dialog's bar. The loader thread sets both through
     * the static setters.
     */
    private static int progressMax = 0;
    private static int progressValue = 0;
    /**
     * Level whose best result the statistics screens 30 to 32 show and command 7 clears.
     */
    private static int currentSlot = 0;
    /**
     * For each list row, its command id (target plus flags, bits 0 to 13) and its option row from
     * bit 14. Entry i belongs to listItems entry i + 1, because listItems[0] holds the title.
     */
    private Vector itemCommands;
    /**
     * Soft-key entries, each with its target and flags in bits 0 to 13 and the string id field
     * from bit 14. paintScreen uses that string id as the button frame.
     */
    private Vector softKeys;
    /**
     * Pool indexes of the title (element 0) followed by one entry per list row.
     */
    private Vector listItems;
    /**
     * Pool indexes of the title (element 0) followed by each wrapped line of a text screen.
     */
    private Vector textItems;
    /**
     * Contents of the loaded language file without its 2-byte size. Byte 0 selects the string
     * encoding, and an offset table follows that lookupString reads.
     */
    public static byte[] langData;
    /**
     * How the language is chosen, read from the /ldf header: 0 none (lookups return a fixed
     * marker), 1 the default, 2 the device locale as the file name, 3 a lookup in langTable.
     */
    public static byte langMode = 0;
    public static String defaultLang = "";
    /**
     * In mode 3, rows of {locale, language file name} read from the header.
     */
    public static String langTable[][] = null;
    /**
     * Screen ids pushed by forward navigation (command bit 0x400) and popped by the back command
     * 6.
     */
    public static Vector history;
    /**
     * Eight setting values kept in record slot 1, one per option row. The settings screen steps
     * them with the arrow keys, and sound tracks play only when saveFlags[2] is 1, except the last
     * splash screen, which needs it to be non-zero.
     */
    public static byte[] saveFlags;
    /**
     * Copy of saveFlags taken on entering screen 8, so that command 13 can undo any changes.
     */
    public static byte[] saveBackup;
    /**
     * For each option row, its kind in element 0 (0 a list of labels, 1 a value from 0 to 100)
     * followed by one entry per choice.
     */
    public static byte[][] optionRows;
    /**
     * Status of the last record store access: 0 success, -1 failure, -2 not enough space or store
     * not found on a write.
     */
    public int recordResult = 0;
    public static SoundManager soundManager = new SoundManager();
    /**
     * Characters after which wrapText may end a word. The break character stays at the end of the
     * word it closes.
     */
    private static char[] wordBreakChars = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};
    private static int idleTimer = 888;
    private static boolean flagSet = false;
    /**
     * While true, handleMenuKey ignores every key and handleGameKey ignores every key except those
     * for the in-game menu and pausing. It is held during loading, while a game is set up and
     * while a card choice is processed.
     */
    private static boolean busy = false;
    public static Random random = new Random();
    /**
     * Image sizes, with row i holding {width, height}: row 0 is one cell frame, and rows 3 to 18
     * are misc_00 to misc_15 with strips divided down to one frame. The loader allocates it for
     * screen 6.
     */
    public short layout[][];
    /**
     * Board cell counts that computeBoardSize tries, in order, for the rematch grid.
     */
    public short[] gridFactors = {18, 10, 6, 4};
    /**
     * Number of consecutive cell_NN.png skins found. startGame picks one of them at random.
     */
    public int cellCount;
    /**
     * Offset added to a board value while its card is face up. It equals the number of card types
     * read from /m.
     */
    public short maxCard;
    public short cardTypes;
    public short bgCount;
    /**
     * Cells on the board for the chosen level. It is taken from levelSizes and then reduced by
     * computeGrid to what fits.
     */
    public short cardTotal;
    /**
     * Even number of cells that fit on the screen, capped at two per card type.
     */
    public short maxPairs;
    /**
     * Cell size plus a 1-pixel gap: the horizontal and vertical step between cells.
     */
    public short cellPitchX;
    public short cellPitchY;
    public short cellW;
    public short cellH;
    /**
     * Top-left corner of the grid, set by centerBoard.
     */
    public short boardX;
    public short boardY;
    /**
     * Board cells: -1 removed, 0 to maxCard - 1 a card type face down, maxCard or more a card face
     * up (type plus maxCard).
     */
    private int[][] board;
    private int rows;
    private int cols;
    private Image cellImage;
    private Image cardImage;
    private Image bgImage;
    private Image[] smallCards;
    private Image[] uiImages;
    /**
     * Card counts of up to three levels, computed by computeLevelSizes from the cells that fit on
     * the screen.
     */
    private int[] levelSizes;
    private int levelIndex;
    /**
     * Index of the cell_NN.png strip used for this game, stored in saves.
     */
    private int cellSkin;
    private int cardId;
    private int bgIndex;
    /**
     * First and second chosen cells of the current turn, or -1 when there is none.
     */
    private int selRow = -1;
    private int selCol = -1;
    private int pickRow = -1;
    private int pickCol = -1;
    private int bgWidth;
    private int bgHeight;
    /**
     * Number of background tiles needed to cover the screen, rounded up.
     */
    private int bgRows;
    private int bgCols;
    private int cursorRow;
    private int cursorCol;
    /**
     * Moves and matched pairs for player 1 (or the only player) and for player 2.
     */
    private int moves;
    private int movesP2;
    private int pairs;
    private int pairsP2;
    /**
     * Player whose turn it is, 1 or 2. A miss in two-player mode switches it.
     */
    private int turn;
    private boolean gameOver;
    /**
     * Cell strip frame shown during a flip, from 1 to 3.
     */
    private int animFrames;
    /**
     * 1 while a card turns up, -1 while two missed cards turn back down, 0 otherwise.
     */
    private byte animMode;
    private int animTimer;
    /**
     * 1 after a matching pair and -1 otherwise. It selects the match highlight and what the next
     * key does in substate 209.
     */
    private int lastResult;
    /**
     * Height of the bottom status bar, set by layoutBoard from layout[5].
     */
    private short headerHeight = 0;
    private short originX = 0;
    /**
     * Counts from 4 down to 0 and wraps. Values 2 to 4 show one icon frame and 0 to 1 the other,
     * which makes the icon blink.
     */
    private short flashTimer = 4;
    /**
     * Ticks since the final count-up began. While countingUp is true, each stack shows at most
     * counter cells.
     */
    private int counter = 1;
    private boolean countingUp = false;
    /**
     * Top of the game-over banner image.
     */
    private int bannerY = 0;
    /**
     * Most cells a won-card stack may show, computed by layoutBoard.
     */
    private int stackMax = 0;
    private int stackY = 0;
    private int stackOffset = 0;
    /**
     * String shown at the end of a two-player game: 12 for a draw, 58 or 59 for a win.
     */
    private int resultStringId = 0;
    /**
     * Counts from 6 down to 0 during substate 209 after a match and selects the color of
     * drawCellFrame.
     */
    private int timerLeft = 6;
    /**
     * Best results per level, loaded from and saved to record slot 2.
     */
    private long[] times = null;
    private int[] moveCounts = null;
    private int[][] dates = null;
    /**
     * Set when the card-turning animation ends. While it is set, the large card preview is drawn
     * and only the select key acts.
     */
    public boolean waitingInput = false;
    public boolean twoPlayer = false;
    public boolean resourcesLoaded = false;
    /**
     * Substate read from a save. 200 means that no restore is pending, and the first substate
     * entries after a restore set it back to 200.
     */
    public int savedSubState = 200;
    public boolean turnFlash = false;
    /**
     * Game time already banked. While the clock runs, the total shown is elapsedMs + sessionDelta.
     */
    public static long elapsedMs;
    public static long startTime;
    /**
     * Milliseconds since startTime, updated by updateTick while timing is true.
     */
    public static long sessionDelta;
    public static boolean timing = true;
    /**
     * Loader thread created by startLoadTask when loadPending is set. It is started only after the
     * screen fields are set up.
     */
    public Thread worker;

    /**
     * Draws text clipped to a box. When showFill is true and the text is wider than the box, it
     * slides the text back and forth. Its state lives in scrollStates[drawCount], so each caller
     * must run in the same order every frame to keep its slot. Anchor flags are applied by hand
     * before drawing at TOP | LEFT.
     */
    private static final void drawScrollingText(Graphics g, String text, Font font, int x, int y, int anchor, int fillColor, int clipX, int clipY, int clipW, int clipH, boolean showFill, int refreshKey, int pauseFrames) {
        // Calls beyond the tenth in a frame have no slot and draw nothing.
        if (drawCount < 10) {
            int[] scroll = scrollStates[drawCount];

            // A started slot advances: 4 pixels on every third call (the delay counts 2, 1, then a
            // move), and a 5-call pause at each end before the direction reverses. Example: text
            // 140 pixels wide in a 100-pixel box moves forward until the offset reaches 40.
            if (scroll[0] == 1) {
                if (showFill && scroll[4] > clipW) {
                    if (scroll[1] == 0) {
                        if (scroll[2] == 0) {
                            if (scroll[6] == 0) {
                                scroll[3] = scroll[3] + 4;
                                if (scroll[3] >= scroll[4] - clipW) {
                                    scroll[6] = 1;
                                    scroll[1] = 5;
                                }
                            } else {
                                scroll[3] = scroll[3] - 4;
                                if (scroll[3] <= 0) {
                                    scroll[6] = 0;
                                    scroll[1] = 5;
                                }
                            }
                            scroll[2] = 2;
                        } else {
                            scroll[2] = scroll[2] - 1;
                        }
                    } else {
                        scroll[1] = scroll[1] - 1;
                    }
                }
            } else {
                // First use since the slot was cleared: measure the text, tag the slot with
                // refreshKey so resetScrollStates can clear it by group, and wait 5 calls. The
                // offset is still 0 from the cleared slot.
                scroll[0] = 1;
                scroll[1] = 5;
                scroll[4] = font.stringWidth(text);
                scroll[5] = refreshKey;
                scroll[6] = 0;
            }

            if ((anchor & Graphics.HCENTER) != 0) {
                x -= font.stringWidth(text) / 2;
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= font.stringWidth(text);
            }
            if ((anchor & Graphics.VCENTER) != 0) {
                y -= font.getHeight() / 2;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= font.getHeight();
            }

            // Wide text that is centered or right-aligned would start off the box, so it is drawn
            // from the box's left edge and scrolls from there.
            if (scroll[4] > clipW && (((anchor & Graphics.HCENTER) != 0) || ((anchor & Graphics.RIGHT) != 0))) {
                x = clipX;
            }

            g.setFont(font);
            g.setColor(fillColor);
            g.setClip(clipX, clipY, clipW, clipH);
            // The anchor has already been applied to x and y above.
            g.drawString(text, x - scroll[3], y, Graphics.TOP | Graphics.LEFT);
            // Restore the full 176 by 204 clip for the drawing that follows.
            g.setClip(0, 0, 176, 204);
            drawCount++;
        }
    }

    /**
     * Replaces with fresh zeroed arrays every slot whose group key is at least startIndex. Slots
     * never used carry key 0, so they are cleared only when startIndex is 0 or less.
     */
    private static final void resetScrollStates(int startIndex) {
        for (int i = 0; i < scrollStates.length; i++) {
            if (scrollStates[i][5] >= startIndex) {
                scrollStates[i] = new int[7];
            }
        }
    }

    /**
     * Outlines a w by h box and fills value / max of its width in color 0. For w 112, value 30 and
     * max 100 the fill is 33 pixels wide. max must not be 0.
     */
    private static final void drawProgressBar(Graphics g, int x, int y, int w, int h, int value, int max) {
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
        g.fillRect(x, y, w * value / max, h);
        g.setClip(x + w * value / max, y, w - w * value / max, h);
        g.setColor(0xffffff);
        g.setClip(x, y, w * value / max, h);
    }

    /**
     * Inserts a kind 4 item pair at pair position index and moves later pairs up by two ints, so
     * enterScreen meets the new item at that point of the script. The command word packs stringId
     * at bit 4, target at bit 14 and optionRow at bit 24, and the screen word packs flags at bit
     * 10. Example: stringId 5, target 9 and optionRow 0 give 4 + 80 + 147456 = 147540.
     */
    public final void insertScriptEntry(int index, int screenId, int stringId, int target, int flags, int optionRow) {
        if (index < 0 || index >= script.length) {
            return;
        }
        int cmdId = 0;
        int pos = index * 2;
        int arr[] = new int[script.length + 2];
        // Index 0 shifts the whole script up by one pair and leaves the first pair for the new
        // entry.
        if (index == 0) {
            System.arraycopy(script, 0, arr, 2, script.length);
        } else if (pos == script.length - 1) {
            System.arraycopy(script, 0, arr, 0, script.length);
        } else {
            System.arraycopy(script, 0, arr, 0, pos);
            System.arraycopy(script, pos, arr, pos + 2, script.length - pos);
        }
        cmdId = 4;
        cmdId |= stringId << 4;
        cmdId |= target << 14;
        cmdId |= optionRow << 24;
        arr[pos] = cmdId;
        cmdId = screenId;
        cmdId |= flags << 10;
        arr[pos + 1] = cmdId;
        script = arr;
    }

    public final void pushHistory(int screenId) {
        history.addElement(new Integer(screenId));
    }

    /**
     * Returns the most recently pushed screen id and removes an entry equal to it. history must
     * not be empty.
     */
    private final int popHistory() {
        int result = ((Integer) history.lastElement()).intValue();
        history.removeElement(history.lastElement());
        return result;
    }

    /**
     * Reads the settings record into saveFlags. Returns 0 on success, or -1 when the store is
     * missing or unreadable, in which case saveFlags becomes null.
     */
    public final int loadSaveSlot() {
        saveFlags = readRecord(1);
        return recordResult;
    }

    /**
     * Writes saveFlags to slot 1 and returns writeRecord's status: 0, -1 or -2.
     */
    public final int writeSaveSlot() {
        writeRecord(1, saveFlags);
        return recordResult;
    }

    /**
     * Tests for a store by opening "BS" plus slotId without creating it. Any failure counts as
     * absent, and a store that opens is closed again at once.
     */
    private final boolean recordStoreExists(int slotId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(new StringBuffer().append("BS").append(slotId).toString(), false);
        } catch (Exception e) {
            return false;
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception exception) {}
        }
        return true;
    }

    /**
     * Deletes record 1 and then the whole store. A missing store is left alone, and any failure
     * stops the method quietly.
     */
    private final void deleteSlot(int slotId) {
        if (!recordStoreExists(slotId)) {
            return;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(new StringBuffer().append("BS").append(slotId).toString(), false);
            if (rs.getNumRecords() == 1) {
                rs.deleteRecord(1);
            }
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(new StringBuffer().append("BS").append(slotId).toString());
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns record 1 of store "BS" plus slotId. On any failure it returns null with recordResult
     * -1. The store is closed whether or not the read worked.
     */
    private final byte[] readRecord(int slotId) {
        byte[] data = null;
        RecordStore rs = null;
        recordResult = -1;
        try {
            rs = RecordStore.openRecordStore(new StringBuffer().append("BS").append(slotId).toString(), false);
            data = rs.getRecord(1);
            recordResult = 0;
        } catch (Exception e) {
            data = null;
            recordResult = -1;
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception exception) {}
        }
        return data;
    }

    /**
     * Stores data as record 1, creating the store if needed, and returns the status also left in
     * recordResult. An empty store first gets a one-byte placeholder so that setRecord(1) has a
     * record to replace. The write needs free space of at least twice data.length; otherwise the
     * status is -2 and nothing is written.
     */
    private final int writeRecord(int slotId, byte[] data) {
        recordResult = 0;
        RecordStore rs = null;
        boolean createdNew = false;
        try {
            rs = RecordStore.openRecordStore(new StringBuffer().append("BS").append(slotId).toString(), true);
            if (rs.getNumRecords() < 1) {
                rs.addRecord(data, 0, 1);
                createdNew = true;
            }
            if (rs.getSizeAvailable() < 2 * data.length) {
                recordResult = -2;
            } else {
                rs.setRecord(1, data, 0, data.length);
                createdNew = false;
            }
        } catch (RecordStoreNotFoundException fe) {
            recordResult = -2;
        } catch (Exception e) {
            recordResult = -1;
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
                // A store created by this call whose data was never written is deleted again, so
                // recordStoreExists does not report a store that holds only the placeholder.
                if (createdNew) {
                    deleteSlot(slotId);
                }
            } catch (Exception exception) {}
        }
        return recordResult;
    }

    /**
     * Splits text into lines no wider than maxWidth, minus the width of the indent spaces, in
     * font. Each line is trimmed and then padded with indent spaces. A newline in the text forces
     * a break, and a word wider than a whole line is split by characters. Example: for "ab cd"
     * with room for one word only, "ab " fills the first line, "cd" starts the second, and the
     * result is {"ab", "cd"}.
     */
    public static final String[] wrapText(String text, Font font, int maxWidth, int indent) {
        String wrapped = "";
        String line = "";
        int lineIndex = 0;
        int lineWidth = 0;
        // The indent is deducted up front so that the padded lines still fit.
        if (indent > 0) {
            maxWidth -= indent * font.charWidth(' ');
        }
        while (text.length() > 0) {
            // Find the earliest break character. If there is none, the rest of the text is one
            // word.
            int breakPos = text.length();
            for (int i = 0; i < wordBreakChars.length; i++) {
                int delim = text.indexOf(wordBreakChars[i]);
                if (delim < breakPos && delim != -1) {
                    breakPos = delim;
                }
            }
            String word;
            if (breakPos == text.length()) {
                word = text.substring(0, breakPos);
                text = "";
            } else {
                word = text.substring(0, breakPos + 1);
                text = text.substring(breakPos + 1, text.length());
            }
            int wordWidth;
            // Width is measured on the trimmed word. A stripped space is added to the line width
            // only after the word has joined, so it counts against the words that follow and not
            // against the word itself.
            if (word.length() <= 1) {
                wordWidth = font.charsWidth(word.toCharArray(), 0, word.length());
            } else {
                wordWidth = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
            }
            int trailingSpaceW = 0;
            if (word.trim().length() != word.length()) {
                trailingSpaceW = font.charWidth(' ');
            }
            // The word joins the current line if it fits and the line holds no newline yet.
            // lineIndex counts line breaks, so the result has lineIndex + 1 entries.
            if (lineWidth + wordWidth < maxWidth && line.indexOf(10) == -1) {
                line = new StringBuffer().append(line).append(word).toString();
                lineWidth += wordWidth + trailingSpaceW;
            } else {
                int charIndex = 0;
                // A word wider than a whole line fills the remaining room character by character.
                // All but the last character that fitted go onto the line, and the rest carries on
                // to the next lines.
                if (wordWidth > maxWidth) {
                    while (charIndex < word.length()) {
                        if (lineWidth + font.charWidth(word.charAt(charIndex)) < maxWidth) {
                            lineWidth += font.charWidth(word.charAt(charIndex));
                            charIndex++;
                            continue;
                        }
                        if (charIndex > 1) {
                            line = new StringBuffer().append(line).append(word.substring(0, charIndex - 1)).toString();
                            word = word.substring(charIndex - 1, word.length());
                            wordWidth = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
                        }
                        if (wordWidth < maxWidth) {
                            if (line.indexOf(10) == 0) {
                                lineIndex++;
                            }
                            wrapped = new StringBuffer().append(wrapped).append(line).toString();
                            if ((line.indexOf(10) == -1) || (line.indexOf(10) == 0)) {
                                wrapped = new StringBuffer().append(wrapped).append('\n').toString();
                            }
                            line = word;
                            lineWidth = wordWidth + trailingSpaceW;
                            lineIndex++;
                            break;
                        }
                        if (line.indexOf(10) == 0) {
                            lineIndex++;
                        }
                        wrapped = new StringBuffer().append(wrapped).append(line).toString();
                        if ((line.indexOf("\n") == -1) || (line.indexOf(10) == 0)) {
                            wrapped = new StringBuffer().append(wrapped).append('\n').toString();
                        }
                        line = "";
                        lineIndex++;
                        lineWidth = 0;
                        charIndex = 0;
                    }
                } else {
                    // Ordinary break: flush the current line, adding a newline unless the line
                    // already holds one or the next word begins with one.
                    if (line.length() > 0) {
                        wrapped = new StringBuffer().append(wrapped).append(line).toString();
                        if ((line.indexOf(10) == -1) && (word.indexOf(10) != 0)) {
                            wrapped = new StringBuffer().append(wrapped).append('\n').toString();
                        }
                        if ((word.indexOf(10) != 0) || (text.indexOf(10) == 0 && word.indexOf(10) == 0) || (line.indexOf(10) != -1)) {
                            lineIndex++;
                        }
                    }
                    line = word;
                    lineWidth = wordWidth + trailingSpaceW;
                }
            }
            // At the end of the text the pending line is flushed without a newline.
            if (text.length() == 0 && word.length() > 0) {
                wrapped = new StringBuffer().append(wrapped).append(line).toString();
            }
        }
        // Split the joined string at newlines into the result rows.
        String[] result = new String[lineIndex + 1];
        String padding = "";
        if (indent > 0) {
            for (int i = 0; i < indent; i++) {
                padding = new StringBuffer().append(padding).append(' ').toString();
            }
        }
        int idx = 0;
        int row;
        for (row = 0; (idx != -1) && (lineIndex + 1 != row); row++) {
            String segment;
            idx = wrapped.indexOf("\n");
            if (idx == -1) {
                segment = wrapped.substring(0, wrapped.length());
            } else {
                segment = wrapped.substring(0, idx);
            }
            result[row] = segment.trim();
            if (indent > 0) {
                result[row] = new StringBuffer().append(padding).append(result[row]).toString();
            }
            if (idx >= wrapped.length() || idx == -1) {
                wrapped = "";
                break;
            }
            wrapped = wrapped.substring(idx + 1, wrapped.length());
        }
        // Any text left after the loop goes into the next row.
        if (lineIndex > 0 && wrapped.length() > 0) {
            if (indent > 0) {
                result[row] = new StringBuffer().append(padding).append(wrapped).toString();
            } else {
                result[row] = wrapped;
            }
        }
        // A null last row becomes "", so callers never get a null line.
        if (result[result.length - 1] == null) {
            result[result.length - 1] = "";
        }
        return result;
    }

    /**
     * Reads /ldf: one skipped byte, the mode byte and a length-prefixed default language name. For
     * mode 3 only, a count follows, then pairs of length-prefixed locale and file name. Returns 0,
     * or -1 when the resource is missing or any read fails.
     */
    public final int loadLangHeader() {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/ldf");
        } catch (Exception e) {
            return -1;
        }
        if (in == null) {
            return -1;
        }
        try {
            in.read();
            langMode = (byte) in.read();
            byte length = (byte) in.read();
            byte[] nameBuf = new byte[length];
            in.read(nameBuf);
            defaultLang = new String(nameBuf);
            if (langMode == 3) {
                byte count = (byte) in.read();
                langTable = new String[count][2];
                for (int i = 0; i < count; i++) {
                    byte len = (byte) in.read();
                    byte[] buf = new byte[len];
                    in.read(buf);
                    langTable[i][0] = new String(buf);
                    len = (byte) in.read();
                    buf = new byte[len];
                    in.read(buf);
                    langTable[i][1] = new String(buf);
                }
            }
        } catch (Exception e) {
            return -1;
        }
        try {
            in.close();
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * Chooses a language name by langMode, opens "/name.lng" with the default file as fallback,
     * and keeps its data in langData. Returns 0 or -1.
     */
    private final int loadLanguage(String deviceLocale) {
        int returnCode = 0;
        try {
            String langName = null;
            // Mode 1 always uses the default language and mode 2 uses the device locale as the
            // file name. Mode 3 looks the locale up in the header table. An unmatched or missing
            // locale or unknown mode falls back to the default. Mode 0 returns -1, which makes the
            // constructor end the app.
            switch(langMode) {
                case 0:
                    returnCode = -1;
                    break;
                case 1:
                    langName = defaultLang;
                    break;
                case 2:
                    langName = deviceLocale;
                    break;
                case 3:
                    boolean searching = true;
                    for(int i = 0; i < langTable.length && searching; i++) {
                        if(langTable[i][0].equals(deviceLocale)) {
                            langName = langTable[i][1];
                            searching = false;
                        }
                    }
                    break;
                default:
                    break;
            }
            if(returnCode == -1) {
                return returnCode;
            }
            if(langName == null) {
                langName = defaultLang;
            }
            String langFile = "/" + langName + ".lng";
            InputStream in = getClass().getResourceAsStream(langFile);
            if(in == null) {
                // Retry with the default file only when it has a different name from the one that
                // failed.
                if(langName.compareTo(defaultLang) != 0) {
                    langFile = "/" + defaultLang + ".lng";
                    in = getClass().getResourceAsStream(langFile);
                }
            }
            if(in == null) {
                return -1;
            }
            // The first two bytes hold the file size, little-endian and counting themselves.
            // Example: bytes 0x10 0x02 give 0x0210 = 528, so 526 data bytes follow.
            byte[] sizeBuf = new byte[2];
            in.read(sizeBuf, 0, 2);
            int high = sizeBuf[1] & 0xFF;
            int low = sizeBuf[0] & 0xFF;
            int dataSize = (high << 8) | low;
            dataSize -= 2;
            if(dataSize < 0) {
                return -1;
            }
            byte[] data = new byte[dataSize];
            int bytesRead = in.read(data);
            // The data is kept only if one read delivered all of it. Otherwise langData stays as
            // it was and the result is -1.
            if(bytesRead == dataSize) {
                langData = data;
            } else {
                returnCode = -1;
            }
            try {
                in.close();
            }
            catch(Exception e) {
            }
        }
        catch(Exception e) {
            returnCode = -1;
        }
        return returnCode;
    }

    /**
     * Any negative result ends the MIDlet. The constructor passes the results of both language
     * steps through here.
     */
    public final void exitIfFailed(int errorCode) {
        if (errorCode < 0) {
            destroyApp(true);
        }
    }

    /**
     * Returns string number index from langData. Its start and end offsets are 16-bit
     * little-endian words: start at bytes 2 * index + 3 and + 4, end at the next two, so string n
     * ends where string n + 1 starts. Example: index 0 reads its start from bytes 3 to 4 and its
     * end from bytes 5 to 6. With mode 0 a fixed marker string is returned, and an index outside
     * the data gives "".
     */
    public static final String lookupString(int index) {
        String result = "";
        if (langMode == 0) {
            return "BAADFOOD";
        }
        index += 1;
        index *= 2;
        if (index >= 0 && index < langData.length) {
            int end = (langData[index + 4] & 0xFF) << 8 | langData[index + 3] & 0xFF;
            int start = (langData[index + 2] & 0xFF) << 8 | langData[index + 1] & 0xFF;
            byte[] buf = new byte[end - start];
            System.arraycopy(langData, start, buf, 0, buf.length);
            // Byte 0 chooses the decoding: 0 plain bytes in the platform charset, 1 UTF-16
            // little-endian pairs, 2 modified UTF-8 read through readUTF after the 2-byte length
            // it expects is prefixed. Each carriage return becomes a newline, and an unknown
            // encoding yields "".
            switch (langData[0]) {
                case 0:
                    result = new String(buf, 0, buf.length);
                    result = result.replace('\r', '\n');
                    break;
                case 1:
                    StringBuffer sb = new StringBuffer(buf.length / 2);
                    for (int i = 0; i < buf.length - 1; i += 2) {
                        sb.append((char) ((buf[i + 1] & 0xFF) << 8 | buf[i] & 0xFF));
                    }
                    result = sb.toString();
                    result = result.replace('\r', '\n');
                    break;
                case 2:
                    byte[] utfBuf = new byte[buf.length + 2];
                    utfBuf[0] = (byte) (buf.length >>> 8);
                    utfBuf[1] = (byte) buf.length;
                    System.arraycopy(buf, 0, utfBuf, 2, buf.length);
                    try {
                        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(utfBuf));
                        result = dis.readUTF();
                        result = result.replace('\r', '\n');
                    } catch (Exception e) {}
                    break;
                default:
                    break;
            }
            return result;
        } else {
            return "";
        }
    }

    /**
     * The first start (state -1) builds the canvas, sets up splash screen 1, shows the canvas and
     * starts its thread. A later resume only restarts the game clock, and only for a game that is
     * not over.
     */
    public final void startApp() {
        if (state == -1) {
            canvas = new GameCanvas(this);
            setScreen(1);
            canvas.setCommandListener(this);
            if (canvas != null) {
                Display.getDisplay(this).setCurrent(canvas);
                GameCanvas.thread = new Thread(canvas);
                GameCanvas.thread.start();
            }
        } else if (state == 13 && subState != 205) {
            resumeTimer();
        }
    }

    /**
     * Banks the running session time into elapsedMs and stops the clock, so time spent suspended
     * does not count.
     */
    public final void pauseApp() {
        paused = true;
        elapsedMs += sessionDelta;
        stopTimer();
    }

    /**
     * Stops the canvas loop flag and tells the platform the MIDlet is done.
     */
    public final void destroyApp(boolean unconditional) {
        canvas = null;
        GameCanvas.running = false;
        notifyDestroyed();
    }

    /**
     * The command's priority carries the command id in its low 14 bits.
     */
    public final void commandAction(Command command, Displayable d) {
        handleCommand(command.getPriority() & 0x3fff, command.getCommandType() == Command.BACK);
    }

    /**
     * Rebuilds a menu screen from the script. It resets the per-screen fields, then handles each
     * pair whose screen id is screenState by kind: 0 plain, 1 text, 2 list, 3 soft key, 4 item, 5
     * settings list, 6 option value. Afterwards it computes visibleRows. It always returns null,
     * and callers use only its side effects.
     */
    private final Displayable enterScreen(int screenState) {
        listReady = false;
        stringPool = new Vector();
        selected = 0;
        itemCount = 0;
        leftKeyIndex = -1;
        rightKeyIndex = -1;
        softKeys = new Vector();
        // Option row of the latest item. The starting value 255 is at least optionRows.length, so
        // a kind 6 entry met before any item is ignored.
        int itemIndex = 255;

        for (int i = 0; i < script.length; i += 2) {
            int cmd = script[i];
            int param = script[i + 1];

            if (screenState == (param & 0x3ff)) {
                switch (cmd & 0x0F) {
                    case 0:
                        screenType = cmd;
                        break;
                    case 1:
                        textItems = new Vector();
                        // Kind 1 opens a text screen whose title goes in textItems[0]. Later kind
                        // 4 entries add wrapped lines after it.
                        textItems.insertElementAt(new Integer(indexOfString(lookupString((cmd >> 4) & 0x3ff), stringPool)), 0);
                        screenType = cmd;
                        break;
                    case 2:
                        listItems = new Vector();
                        listItems.insertElementAt(new Integer(indexOfString(lookupString((cmd >> 4) & 0x3ff), stringPool)), 0);
                        itemCommands = new Vector();
                        screenType = cmd;
                        break;
                    case 3:
                        // A soft key packs its target and flags in bits 0 to 13 and its string id
                        // from bit 14.
                        softKeys.addElement(new Integer(((cmd >> 14) & 0x3ff) | (param & 0x3c00) | (((cmd >> 4) & 0x3ff) << 14)));
                        // Command bit 24 picks the side: 0 for the left soft key, 1 for the right.
                        // A later entry for the same side replaces an earlier one.
                        if (((cmd >> 24) & 1) == 0) {
                            leftKeyIndex = softKeys.size() - 1;
                        } else if (((cmd >> 24) & 1) == 1) {
                            rightKeyIndex = softKeys.size() - 1;
                        }
                        break;
                    case 4:
                        if (textItems != null) {
                            addTextLines(lookupString((cmd >> 4) & 0x3ff), -1, 0);
                        }
                        if (listItems != null) {
                            // Command bits 24–31 name the option row this item edits.
                            // itemCommands keeps that row from bit 14 up, next to the command and
                            // flags, and the kind 6 entries that follow attach their values to it.
                            itemIndex = (cmd >> 24) & 0xff;
                            listItems.addElement(new Integer(indexOfString(lookupString((cmd >> 4) & 0x3ff), stringPool)));
                            itemCommands.addElement(new Integer(((cmd >> 14) & 0x3ff) | (param & 0x3c00) | (itemIndex << 14)));
                            itemCount++;
                        }
                        break;
                    case 5:
                        labels = new Vector();
                        listItems = new Vector();
                        listItems.insertElementAt(new Integer(indexOfString(lookupString((cmd >> 4) & 0x3ff), stringPool)), 0);
                        itemCommands = new Vector();
                        optionRows = new byte[8][];
                        screenType = cmd;
                        break;
                    case 6:
                        // Kind 6 adds one choice to the option row of the latest item. Subtype 0
                        // appends a labels pool index and subtype 1 a raw value, and element 0
                        // records the subtype. Example: three subtype 0 entries give {0, a, b, c},
                        // a row of length 4 whose choices are saveFlags values 0 to 2.
                        if (itemCount > 0 && itemIndex < optionRows.length) {
                            byte[] existing = optionRows[itemIndex];
                            byte[] buf = null;
                            if (existing == null) {
                                buf = new byte[2];
                            } else {
                                buf = new byte[existing.length + 1];
                                System.arraycopy(existing, 0, buf, 0, existing.length);
                            }
                            if (((cmd >> 4) & 0x07) == 0) {
                                buf[0] = 0;
                                buf[buf.length - 1] = (byte) indexOfString(lookupString((cmd >> 7) & 0x3ff), labels);
                                optionRows[itemIndex] = buf;
                            } else if (((cmd >> 4) & 0x07) == 1) {
                                buf[0] = 1;
                                buf[buf.length - 1] = (byte) ((cmd >> 7) & 0x3ff);
                                optionRows[itemIndex] = buf;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Count the rows that fit between the title area and the soft-key bar.
        visibleRows = 0;
        switch (screenType & 0x0F) {
            case 1:
                if (textItems != null) {
                    int height = 204 - (layout[12][1] + 8) - 12 - (layout[11][1] + 4) - (layout[15][1] / 2 + 2 - 6);
                    int rowHeight = fonts[5].getHeight() + 3;
                    int consumed = 0;
                    while (consumed + rowHeight <= height) {
                        consumed += rowHeight;
                        visibleRows++;
                    }
                }
                break;
            // List rows step by rowHeight + 3, but the last row needs only rowHeight. Example:
            // height 120 and rowHeight 20 admit rows at 0, 23, 46, 69 and 92, which makes 5 rows.
            case 2:
                if (listItems != null) {
                    int height = 204 - (layout[12][1] + 8) - 12 - (layout[11][1] + 4) - (layout[15][1] / 2 + 2 - 6);
                    int rowHeight = fonts[1].getHeight() - 5 + 2 + 2 + 3;
                    int consumed = 0;
                    while (consumed + rowHeight <= height) {
                        consumed += rowHeight + 3;
                        visibleRows++;
                    }
                }
                break;
            // A settings row takes two lines: the name, and the value box below it.
            case 5:
                if (listItems != null) {
                    int height = 204 - (layout[12][1] + 8) - 12 - (layout[11][1] + 4) - (layout[15][1] / 2 + 2 - 6);
                    int rowHeight = fonts[5].getHeight() + 3 + (fonts[1].getHeight() - 5 + 2 + 2 + 3) + 2;
                    int consumed = 0;
                    while (consumed + rowHeight <= height) {
                        consumed += rowHeight;
                        visibleRows++;
                    }
                }
                break;
            default:
                break;
        }
        return null;
    }

    /**
     * Returns the position in itemFlags of the entry for screenId, or -1 if the screen has none
     * yet.
     */
    private final int findItem(int screenId) {
        for (int i = 0; i < itemFlags.size(); i++) {
            if ((((Integer) itemFlags.elementAt(i)).intValue() & 0x3ff) == screenId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Packs the screen id, the selection (bits 10 to 17) and the scroll offset (from bit 18) into
     * one Integer, overwriting any earlier entry for the screen. Example: screen 7, selection 2
     * and scroll 1 give 7 + 2048 + 262144 = 264199.
     */
    private final void storeItemFlags(int screenId, int selectedIndex, int scrollPos) {
        int itemData = screenId;
        itemData |= selectedIndex << 10;
        itemData |= scrollPos << 18;
        int idx;
        if ((idx = findItem(screenId)) == -1) {
            itemFlags.addElement(new Integer(itemData));
        } else {
            itemFlags.setElementAt(new Integer(itemData), idx);
        }
    }

    /**
     * Saved selection of a screen, or 0 for a screen never stored. Only 8 bits are kept.
     */
    private final int getStoredSelection(int screenId) {
        int idx;
        if ((idx = findItem(screenId)) == -1) {
            return 0;
        } else {
            return (((Integer) itemFlags.elementAt(idx)).intValue() >> 10) & 0xff;
        }
    }

    /**
     * Saved scroll offset of a screen, or 0 for a screen never stored.
     */
    private final int getStoredScroll(int screenId) {
        int idx;
        if ((idx = findItem(screenId)) == -1) {
            return 0;
        } else {
            return ((Integer) itemFlags.elementAt(idx)).intValue() >> 18;
        }
    }

    /**
     * Leaves the current screen, saving its list position and dropping its lists, and builds
     * newState at once without the loader thread.
     */
    public final void setScreen(int newState) {
        clearScreenState();
        screenType = 0;
        state = newState;
        startLoadTask();
    }

    /**
     * Like setScreen, but with useTask set a loader thread runs first while dialog 15 shows, and
     * it ends by calling setScreen(targetState).
     */
    public final void switchScreen(int targetState, boolean useTask) {
        clearScreenState();
        screenType = 0;
        loadPending = useTask;
        nextState = targetState;
        state = targetState;
        startLoadTask();
    }

    /**
     * Wraps raw to the text box width and adds each line to textItems through the pool, raising
     * itemCount. With targetIdx below 0 the lines go at the end. Otherwise each line is inserted
     * at targetIdx, so the last line ends up first.
     */
    private final void addTextLines(String raw, int targetIdx, int indent) {
        if (textItems == null) {
            return;
        }
        String[] chunks = wrapText(raw, fonts[5], 164 - (layout[15][0] / 2 + 2 - 6) - 2 - 3 - 3, indent);
        if (targetIdx < 0) {
            for (int j = 0; j < chunks.length; j++) {
                textItems.addElement(new Integer(indexOfString(chunks[j], stringPool)));
                itemCount++;
            }
        } else {
            for (int k = 0; k < chunks.length; k++) {
                textItems.insertElementAt(new Integer(indexOfString(chunks[k], stringPool)), targetIdx);
                itemCount++;
            }
        }
    }

    public final void setSubState(int sub) {
        subState = sub;
        enterSubState();
    }

    /**
     * Advances the splash screens 1 to 5 after 3000 ms each. Screen 5 goes on to the loader for
     * screen 6 instead of to screen 6 directly.
     */
    private final void tickTimers() {
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (System.currentTimeMillis() - lastTick > 3000L) {
                    if (state == 5) {
                        switchScreen(6, true);
                        return;
                    }
                    setScreen(state + 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints a scripted menu screen of kind 1, 2 or 5: background, title image, content, frame,
     * scroll arrows and soft-key buttons. A screen with no script type paints the splash image for
     * states 1 to 5 or the dialogs for 14 and 15.
     */
    private final void paintScreen(Graphics g) {
        if ((screenType & 0x0F) != 0) {
            boolean showDown = false;
            boolean showUp = false;
            g.setClip(0, 0, 176, 204);
            g.setColor(palette[2]);
            g.fillRect(0, 0, 176, 204);
            g.setColor(palette[4]);
            // Bottom band for the soft keys, layout[12][1] + 8 pixels high.
            g.fillRect(0, 204 - (layout[12][1] + 8), 176, layout[12][1] + 8);
            if (uiImages[8] != null) {
                drawImageFrame(g, uiImages[8], 0, layout[11][0], layout[11][1], 88 - layout[11][0] / 2,
                        6 + (layout[11][1] + 4) / 2 - layout[11][1] / 2, Graphics.TOP | Graphics.LEFT);
            }
            switch (screenType & 0x0F) {
                case 1:
                    // An exception while drawing the text is swallowed, and the frame and soft
                    // keys are still painted.
                    try {
                        if (listReady && textItems != null) {
                            int height = 204 - (layout[12][1] + 8) - 12 - (layout[11][1] + 4) - (layout[15][1] / 2 + 2 - 6);
                            int width = 164 - (layout[15][0] / 2 + 2 - 6);
                            int textY = 6 + (layout[11][1] + 4);
                            g.setClip(0, 0, 176, 204);
                            g.setColor(palette[16]);
                            g.fillRect(6, 6 + (layout[11][1] + 4) + 3, width + 3, height);
                            g.setColor(palette[11]);
                            g.fillRect(6, 6 + (layout[11][1] + 4), width, height);
                            g.setColor(palette[13]);
                            g.fillRect(7, 6 + (layout[11][1] + 4) + 1, width - 2, height - 2);
                            g.setFont(fonts[5]);
                            g.setColor(palette[19]);
                            // textItems[0] is the title, so visible row k draws element
                            // scrollOffset + k + 1.
                            int startItem = scrollOffset - 1;
                            int drawn = 0;
                            while (++startItem + 1 < textItems.size() && drawn < visibleRows) {
                                String txt = "null";
                                if (textItems != null && startItem + 1 < textItems.size()) {
                                    txt = (String) stringPool.elementAt(((Integer) textItems.elementAt(startItem + 1)).intValue());
                                }
                                g.drawString(txt, 9, textY + 1, Graphics.TOP | Graphics.LEFT);
                                textY += fonts[5].getHeight() + 3;
                                drawn++;
                            }
                            // The down arrow shows while text remains below, and the up arrow once
                            // the view has scrolled (selected equals scrollOffset on text
                            // screens).
                            if (startItem < textItems.size() - 1) {
                                showDown = true;
                            }
                            if (selected > 0) {
                                showUp = true;
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 2:
                    try {
                        if (!listReady || listItems == null) {
                            break;
                        }
                        g.setColor(palette[3]);
                        g.fillRect(6, 6 + (layout[11][1] + 4), 30, 204 - (layout[12][1] + 8) - 12 - (layout[11][1] + 4));
                        int textY = 6 + (layout[11][1] + 4);
                        boolean infoScreen = state == 6;
                        int rowHeight = fonts[1].getHeight() - 5 + 2 + 2 + 3;
                        int rowWidth = 164 - (layout[15][0] / 2 + 2) - 6;
                        // This reduces to rowWidth - 19, the width to the right of the text start
                        // at x 19. Example: layout[15][0] of 20 gives rowWidth 164 - 12 - 6 = 146
                        // and clipWidth 127.
                        int clipWidth = rowWidth - 6 - (19 + rowWidth - (6 + rowWidth));
                        int startItem = scrollOffset - 1;
                        if (listItems != null) {
                            for (int row = 0; row < visibleRows; row++) {
                                startItem++;
                                if (startItem + 1 >= listItems.size()) {
                                    break;
                                }
                                g.setColor(palette[16]);
                                g.fillRect(36, textY + 3, rowWidth + 3 - 30, rowHeight);
                                g.setColor(palette[17]);
                                g.fillRect(6, textY + 3, 30, rowHeight);
                                // itemCommands[i] belongs to listItems[i + 1]. A row whose target
                                // is 33 gets the alternate palette entries on screen 6.
                                int target = ((Integer) itemCommands.elementAt(startItem)).intValue() & 0x3ff;
                                boolean special = target == 33 && infoScreen;
                                String txt = "null";
                                if (listItems != null && startItem + 1 < listItems.size()) {
                                    txt = (String) stringPool.elementAt(((Integer) listItems.elementAt(startItem + 1)).intValue());
                                }
                                int textColor;
                                if (startItem == selected) {
                                    g.setColor(special ? palette[58] : palette[11]);
                                    g.fillRect(6, textY, rowWidth, rowHeight);
                                    g.setColor(special ? palette[59] : palette[12]);
                                    g.fillRect(6, textY + 1, rowWidth - 1, rowHeight - 2);
                                    g.setColor(special ? palette[56] : palette[9]);
                                    g.fillRect(7, textY + 1 + 1, rowWidth - 1 - 2, rowHeight - 2 - 2);
                                    if (uiImages[11] != null) {
                                        Image arrow = uiImages[11];
                                        // Three copies of the arrow image, half a frame apart and
                                        // shifted by swayX, sit at the right end of the selected
                                        // row.
                                        int imgX = 6 + rowWidth - layout[14][0] * 3 / 4;
                                        int imgY = textY + rowHeight / 2 - layout[14][1] / 2;
                                        imgX += -swayX;
                                        drawImageFrame(g, arrow, 0, layout[14][0], layout[14][1], imgX, imgY, Graphics.TOP | Graphics.LEFT);
                                        imgX += layout[14][0] / 2 - swayX;
                                        drawImageFrame(g, arrow, 0, layout[14][0], layout[14][1], imgX, imgY, Graphics.TOP | Graphics.LEFT);
                                        imgX += layout[14][0] / 2 - swayX;
                                        drawImageFrame(g, arrow, 0, layout[14][0], layout[14][1], imgX, imgY, Graphics.TOP | Graphics.LEFT);
                                        // swayX moves one step for each selected row painted and
                                        // reverses at -1 and 1.
                                        swayX += swayDir;
                                        if (swayX > 1) {
                                            swayX = 1;
                                            swayDir *= -1;
                                        } else if (swayX < -1) {
                                            swayX = -1;
                                            swayDir *= -1;
                                        }
                                    }
                                    textColor = special ? palette[57] : palette[10];
                                    // Only the selected row passes showFill true, so only its text
                                    // scrolls. Both selected and plain rows use group key 2.
                                    drawScrollingText(g, txt, fonts[1], 19, textY + 1 + (rowHeight - fonts[1].getHeight()) / 2 - 1, Graphics.TOP | Graphics.LEFT, textColor, 19, textY, clipWidth, rowHeight, true, 2, 0);
                                } else {
                                    g.setColor(special ? palette[62] : palette[15]);
                                    g.fillRect(6, textY, rowWidth, rowHeight);
                                    g.setColor(special ? palette[60] : palette[13]);
                                    g.fillRect(6, textY + 1, rowWidth - 1, rowHeight - 2);
                                    textColor = special ? palette[61] : palette[14];
                                    drawScrollingText(g, txt, fonts[1], 19, textY + 1 + (rowHeight - fonts[1].getHeight()) / 2 - 1, Graphics.TOP | Graphics.LEFT, textColor, 19, textY, clipWidth, rowHeight, false, 2, 0);
                                }
                                textY += rowHeight + 3;
                            }
                            if (selected < listItems.size() - 2) {
                                showDown = true;
                            }
                            if (selected > 0) {
                                showUp = true;
                            }
                            break;
                        }
                        return;
                    } catch (Exception e) {
                    }
                    break;
                case 5:
                    try {
                        Vector list = listItems;
                        if (listReady && list != null && labels != null) {
                            int height = 204 - (layout[12][1] + 8) - 12 - (layout[11][1] + 4) - (layout[15][1] / 2 + 2 - 6);
                            int rowHeight = fonts[1].getHeight() - 5 + 2 + 2 + 3;
                            int rowWidth = 164 - (layout[15][0] / 2 + 2) - 6;
                            int clipWidth = rowWidth - 6 - (19 + rowWidth - (6 + rowWidth));
                            g.setClip(0, 0, 176, 204);
                            g.setColor(palette[16]);
                            g.fillRect(6, 6 + (layout[11][1] + 4) + 3, rowWidth + 3, height);
                            g.setColor(palette[11]);
                            g.fillRect(6, 6 + (layout[11][1] + 4), rowWidth, height);
                            g.setColor(palette[13]);
                            g.fillRect(7, 6 + (layout[11][1] + 4) + 1, rowWidth - 2, height - 2);
                            int textY = 6 + (layout[11][1] + 4);
                            int startItem = scrollOffset - 1;
                            int visibleCount = 0;
                            while (++startItem + 1 < list.size() && visibleCount < visibleRows) {
                                // The row's option index comes from bit 14 and up of its command
                                // entry.
                                int dataIndex = (((Integer) itemCommands.elementAt(startItem)).intValue() >> 14) & 0xff;
                                String txt = "null";
                                if (list != null && startItem + 1 < list.size()) {
                                    txt = (String) stringPool.elementAt(((Integer) list.elementAt(startItem + 1)).intValue());
                                }
                                drawScrollingText(g, txt, fonts[1], 19, textY + (fonts[5].getHeight() + 3 - fonts[1].getHeight()) / 2, Graphics.TOP | Graphics.LEFT, palette[20], 19, textY, clipWidth, rowHeight, true, 2, 0);
                                textY += fonts[1].getHeight() + 1;
                                visibleCount++;
                                if (startItem == selected) {
                                    if (optionRows[dataIndex][0] == 0) {
                                        g.setColor(palette[23]);
                                        g.fillRect(6, textY, rowWidth - 6, rowHeight);
                                        g.setColor(palette[21]);
                                        g.fillRect(7, textY + 1, rowWidth - 6 - 2, rowHeight - 2);
                                    } else if (optionRows[dataIndex][0] == 1) {
                                        // A row of kind 1 shows its saveFlags value as a bar out
                                        // of 100.
                                        drawProgressBar(g, 42, textY - 1, 112, g.getFont().getHeight(), saveFlags[dataIndex], 100);
                                    }
                                } else if (optionRows[dataIndex][0] == 0) {
                                    g.setColor(palette[26]);
                                    g.fillRect(6, textY, rowWidth - 6, rowHeight);
                                    g.setColor(palette[24]);
                                    g.fillRect(7, textY + 1, rowWidth - 6 - 2, rowHeight - 2);
                                } else if (optionRows[dataIndex][0] == 1) {
                                    drawProgressBar(g, 42, textY - 1, 112, g.getFont().getHeight(), saveFlags[dataIndex], 100);
                                }
                                // A label is drawn only when saveFlags[row] + 1 indexes a stored
                                // choice of the row.
                                if (saveFlags[dataIndex] + 1 >= optionRows[dataIndex].length) {
                                    continue;
                                }
                                if (optionRows[dataIndex][0] == 0) {
                                    // Choice n is stored at element n + 1, after the kind byte,
                                    // and is shown between angle brackets.
                                    String sub = new StringBuffer().append("<").append((String) labels.elementAt(optionRows[dataIndex][1 + saveFlags[dataIndex]])).append(">").toString();
                                    if (startItem == selected) {
                                        drawScrollingText(g, sub, fonts[2], 19, textY + (rowHeight - fonts[1].getHeight()) / 2, Graphics.TOP | Graphics.LEFT, palette[22], 19, textY, clipWidth, rowHeight, true, 2, 0);
                                    } else {
                                        drawScrollingText(g, sub, fonts[2], 19, textY + (rowHeight - fonts[1].getHeight()) / 2, Graphics.TOP | Graphics.LEFT, palette[25], 19, textY, clipWidth, rowHeight, false, 2, 0);
                                    }
                                }
                                textY += rowHeight + 3;
                            }
                            if (selected < list.size() - 2) {
                                showDown = true;
                            }
                            if (selected > 0) {
                                showUp = true;
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
            // The frame is painted after the content, so it covers anything drawn over the screen
            // edges.
            g.setColor(palette[5]);
            g.fillRect(0, 0, 176, 6);
            g.fillRect(0, 204 - (layout[12][1] + 8) - 6, 176, 6);
            g.fillRect(0, 0, 6, 204 - (layout[12][1] + 8));
            g.fillRect(170, 0, 6, 204 - (layout[12][1] + 8));
            g.setColor(palette[6]);
            g.fillRect(2, 2, 172, 1);
            g.fillRect(2, 204 - (layout[12][1] + 8) - 3, 172, 1);
            g.fillRect(2, 2, 1, 204 - (layout[12][1] + 8) - 4);
            g.fillRect(173, 2, 1, 204 - (layout[12][1] + 8) - 4);
            if (uiImages[12] != null) {
                drawImageFrame(g, uiImages[12], 0, layout[15][0], layout[15][1], 176 - layout[15][0],
                        204 - (layout[12][1] + 8) - layout[15][1], Graphics.TOP | Graphics.LEFT);
            }
            if (uiImages[10] != null) {
                Image arrow = uiImages[10];
                if (showDown) {
                    int imgX = 6 + (82 - layout[13][0]);
                    int imgY = 6 + (204 - (layout[12][1] + 8) - 12) - layout[13][1] / 2 - 6;
                    drawImageFrame(g, arrow, 0, layout[13][0], layout[13][1], imgX, imgY, Graphics.TOP | Graphics.LEFT);
                }
                if (showUp) {
                    int imgY = 6 + (204 - (layout[12][1] + 8) - 12) - layout[13][1] / 2 - 6;
                    drawImageFrame(g, arrow, 1, layout[13][0], layout[13][1], 88, imgY, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Soft-key buttons use their packed string id as the frame in the button strip
            // uiImages[9].
            if ((softKeys != null) && (uiImages[9] != null)) {
                Image buttons = uiImages[9];
                int imgY = 204 - (layout[12][1] + 8) + (layout[12][1] + 8) / 2 - layout[12][1] / 2;
                if (leftKeyIndex > -1) {
                    int frame = ((Integer) softKeys.elementAt(leftKeyIndex)).intValue() >> 14;
                    drawImageFrame(g, buttons, frame, layout[12][0], layout[12][1], 6, imgY, Graphics.TOP | Graphics.LEFT);
                }
                if (rightKeyIndex > -1) {
                    int frame = ((Integer) softKeys.elementAt(rightKeyIndex)).intValue() >> 14;
                    drawImageFrame(g, buttons, frame, layout[12][0], layout[12][1], 176 - layout[12][0] - 6, imgY, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            }
        } else {
            // Screens without a script type are painted by state number.
            switch (state) {
                case -1:
                    return;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    g.setColor(palette[0]);
                    g.fillRect(0, 0, 176, 204);
                    if (splashImage != null) {
                        g.drawImage(splashImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                        return;
                    }
                    break;
                case 14:
                case 15:
                    drawDialog(g, state);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * In state 13 draws the board for the playing substates. 200 and any substate not listed draw
     * nothing.
     */
    private final void paintGameScreen(Graphics g) {
        switch (state) {
            case 13:
                switch (subState) {
                    case 200:
                        return;
                    case 201:
                    case 202:
                    case 203:
                    case 204:
                    case 205:
                    case 208:
                    case 209:
                    case 212:
                    case 214:
                        paintBoardArea(g);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Entry point for key codes. A negative code is made positive; the game (13) and the games
     * panel (33) get their own handlers, and everything else goes to the menu handler.
     */
    public final void handleKey(int key) {
        if (key < 0) {
            key = key * -1;
        }
        if (state == 13) {
            handleGameKey(key);
            return;
        }
        if (state == 33 && moreGames != null) {
            moreGames.handleKey(key);
            return;
        }
        handleMenuKey(key);
    }

    public final void handleKeyNoGame(int key) {
        if (key < 0) {
            key = key * -1;
        }
        if (state != 13) {
            handleMenuKey(key);
        }
    }

    /**
     * Menu key handling. Key 21 fires the left soft key and 22 the right. Keys 1 and 6, or number
     * keys 2 and 8, move up and down, and 20 or number 5 selects. On settings rows, 2 or number 4
     * lowers the value and 5, 20 or number 5 or 6 raises it. Nothing happens while busy or on a
     * splash screen.
     */
    private final void handleMenuKey(int key) {
        if (busy) {
            return;
        }
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return;
            // In-game menu (14): key 21 keeps a resumable save, or deletes it if the game is over,
            // and returns to screen 6. Key 22 resumes play.
            case 14:
                switch (key) {
                    case 21:
                        if (twoPlayer) {
                            // A finished two-player game is deleted unless it ended level. In that
                            // case it is saved instead, which keeps the rematch state.
                            if (subState == 205 && pairs != pairsP2) {
                                deleteSlot(4);
                            } else {
                                saveState(4);
                            }
                        } else if (subState == 205) {
                            deleteSlot(3);
                        } else {
                            // Bank the running time so that it is included in the save.
                            elapsedMs += sessionDelta;
                            saveState(3);
                        }
                        setScreen(6);
                        return;
                    case 22:
                        refreshMode = 0;
                        if (subState != 205) {
                            resumeTimer();
                        }
                        setScreen(13);
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        switch (key) {
            case 21:
                // A soft key whose target is 100 does nothing.
                if (leftKeyIndex > -1 && softKeys != null && (((Integer) softKeys.elementAt(leftKeyIndex)).intValue() & 0x3ff) != 100) {
                    handleCommand(((Integer) softKeys.elementAt(leftKeyIndex)).intValue() & 0x3fff, false);
                    return;
                }
                break;
            case 22:
                if (rightKeyIndex > -1 && softKeys != null && (((Integer) softKeys.elementAt(rightKeyIndex)).intValue() & 0x3ff) != 100) {
                    handleCommand(((Integer) softKeys.elementAt(rightKeyIndex)).intValue() & 0x3fff, false);
                    return;
                }
                break;
            default:
                break;
        }
        switch (screenType & 0x0F) {
            case 1:
                switch (key) {
                    // Text screens scroll one line per key. selected doubles as the top line and
                    // stops at itemCount - visibleRows.
                    case 1:
                    case Canvas.KEY_NUM2:
                        if (selected > 0) {
                            --selected;
                            scrollOffset = selected;
                        }
                        break;
                    case 6:
                    case Canvas.KEY_NUM8:
                        if (selected < itemCount - visibleRows) {
                            ++selected;
                            scrollOffset = selected;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (key) {
                    case 1:
                    case Canvas.KEY_NUM2:
                        if (selected > 0) {
                            --selected;
                            refreshMode = 2;
                            if (selected < scrollOffset) {
                                scrollOffset = selected;
                            }
                        }
                        break;
                    case 6:
                    case Canvas.KEY_NUM8:
                        // Moving past the last visible row scrolls so the selection becomes the
                        // bottom row. Example: 5 visible rows, offset 0 and selection 5 give
                        // offset 1.
                        if (selected < itemCount - 1) {
                            ++selected;
                            refreshMode = 2;
                            if (selected - scrollOffset >= visibleRows) {
                                scrollOffset = selected - visibleRows + 1;
                            }
                        }
                        break;
                    case 20:
                    case Canvas.KEY_NUM5:
                        if (itemCommands != null) {
                            handleCommand(((Integer) itemCommands.elementAt(selected)).intValue() & 0x3fff, false);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (key) {
                    case 1:
                    case Canvas.KEY_NUM2:
                        if (selected > 0) {
                            refreshMode = 1;
                            --selected;
                            if (selected < scrollOffset) {
                                scrollOffset = selected;
                                return;
                            }
                        }
                        break;
                    case 2:
                    case Canvas.KEY_NUM4: {
                        // On a label row, lowering wraps from the first choice to the last, at
                        // saveFlags value length - 2. A row of kind 1 drops by 10 and stops at 0.
                        int itemIndex = (((Integer) itemCommands.elementAt(selected)).intValue() >> 14) & 0xff;
                        if (optionRows != null && itemIndex < optionRows.length && optionRows[itemIndex] != null) {
                            refreshMode = 2;
                            if (optionRows[itemIndex][0] == 0) {
                                if (saveFlags[itemIndex] - 1 < 0) {
                                    saveFlags[itemIndex] = (byte) (optionRows[itemIndex].length - 1 - 1);
                                    return;
                                }
                                saveFlags[itemIndex]--;
                                return;
                            }
                            if (optionRows[itemIndex][0] == 1) {
                                if (saveFlags[itemIndex] - 10 > 0) {
                                    saveFlags[itemIndex] = (byte) (saveFlags[itemIndex] - 10);
                                    return;
                                }
                                saveFlags[itemIndex] = 0;
                                return;
                            }
                        }
                        break;
                    }
                    case 5:
                    case 20:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_NUM6: {
                        int itemIndex = (((Integer) itemCommands.elementAt(selected)).intValue() >> 14) & 0xff;
                        if (optionRows != null && itemIndex < optionRows.length && optionRows[itemIndex] != null) {
                            refreshMode = 2;
                            if (optionRows[itemIndex][0] == 0) {
                                // On a label row, raising wraps from the last choice to 0, so a
                                // row of length 4 cycles through 0, 1, 2, 0. A row of kind 1 rises
                                // by 10 up to 100.
                                if (saveFlags[itemIndex] + 1 + 1 >= optionRows[itemIndex].length) {
                                    saveFlags[itemIndex] = 0;
                                    return;
                                }
                                saveFlags[itemIndex]++;
                                return;
                            }
                            if (optionRows[itemIndex][0] == 1) {
                                if (saveFlags[itemIndex] + 10 < 100) {
                                    saveFlags[itemIndex] = (byte) (saveFlags[itemIndex] + 10);
                                    return;
                                }
                                saveFlags[itemIndex] = 100;
                                return;
                            }
                        }
                        break;
                    }
                    case 6:
                    case Canvas.KEY_NUM8:
                        if (selected < itemCount - 1) {
                            refreshMode = 1;
                            ++selected;
                            if (selected - scrollOffset >= visibleRows) {
                                scrollOffset = selected - visibleRows + 1;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Game key handling. Key 22 opens the in-game menu and number 0 pauses in place. Other keys
     * act only when not busy and no flip is animating, or when the preview is up. They move the
     * cursor within the board, or with select advance the turn: pick a card (201), confirm (202),
     * pick a second (203), confirm (204), and continue after the result (209).
     */
    private final void handleGameKey(int key) {
        switch (key) {
            case 22:
                // Only single player banks and stops the clock here.
                if (!twoPlayer) {
                    elapsedMs += sessionDelta;
                    stopTimer();
                }
                soundManager.stopAll();
                refreshMode = 0;
                setScreen(14);
                return;
            // Elapsed time is folded into elapsedMs and the clock stops.
            case Canvas.KEY_NUM0:
                if (!paused) {
                    endSession(true);
                    return;
                }
                break;
            default:
                break;
        }
        if (!busy && (animMode == 0 || waitingInput)) {
            // A key that reaches this point ends the paused dialog and restarts the clock unless
            // the game is over.
            if (state == 13 && paused) {
                paused = false;
                if (subState != 205) {
                    timing = true;
                    startTime = System.currentTimeMillis();
                }
                refreshMode = 0;
                return;
            }
            // After a result, a match removes both cells and ends the game if none remain. A miss
            // starts the reverse flip (animMode -1 from frame 3), which updateTick finishes by
            // turning the cards back down.
            if (subState == 209 && !paused) {
                turnFlash = false;
                if (lastResult == 1) {
                    board[selRow][selCol] = -1;
                    board[pickRow][pickCol] = -1;
                    int leftCount = 0;
                    for (int r = 0; r < rows; r++) {
                        for (int c = 0; c < cols; c++) {
                            if (board[r][c] > -1) {
                                leftCount++;
                            }
                        }
                    }
                    if (leftCount == 0) {
                        gameOver = true;
                        animMode = 0;
                        elapsedMs += sessionDelta;
                        stopTimer();
                        setSubState(205);
                        return;
                    }
                    setSubState(201);
                    return;
                }
                animFrames = 3;
                animMode = -1;
                setSubState(201);
                return;
            }
            if (subState == 214) {
                setSubState(209);
            }
            // While the card preview is up, during the rematch intro and at game over, only select
            // is accepted.
            if (waitingInput || subState == 212 || subState == 205) {
                switch (key) {
                    case 20:
                    case Canvas.KEY_NUM5:
                        break;
                    default:
                        return;
                }
            }
            // 1, 2, 5 and 6 are the folded codes of the up, left, right and down keys.
            switch (key) {
                case 1:
                case Canvas.KEY_NUM2:
                    if (cursorRow > 0) {
                        cursorRow--;
                    }
                    break;
                case 2:
                case Canvas.KEY_NUM4:
                    if (cursorCol > 0) {
                        cursorCol--;
                    }
                    break;
                case 5:
                case Canvas.KEY_NUM6:
                    if (cursorCol < cols - 1) {
                        cursorCol++;
                    }
                    break;
                case 6:
                case Canvas.KEY_NUM8:
                    if (cursorRow < rows - 1) {
                        cursorRow++;
                    }
                    break;
                case 20:
                case Canvas.KEY_NUM5:
                    if (subState == 201) {
                        // Only a face-down card (0 to maxCard - 1) can be chosen. busy holds other
                        // keys until enterSubState has set up the flip.
                        if (board[cursorRow][cursorCol] < maxCard && board[cursorRow][cursorCol] != -1) {
                            animMode = 1;
                            selRow = cursorRow;
                            selCol = cursorCol;
                            busy = true;
                            setSubState(202);
                            break;
                        }
                        return;
                    }
                    if (subState == 202) {
                        setSubState(203);
                        break;
                    }
                    if (subState == 203) {
                        if (board[cursorRow][cursorCol] < maxCard && board[cursorRow][cursorCol] != -1) {
                            animMode = 1;
                            pickRow = cursorRow;
                            pickCol = cursorCol;
                            busy = true;
                            setSubState(204);
                            break;
                        }
                        return;
                    }
                    if (subState == 204) {
                        setSubState(207);
                        break;
                    }
                    // At game over, a two-player draw clears the scores and goes to the rematch
                    // intro (212). Any other result returns to screen 6.
                    if (subState == 205) {
                        waitingInput = false;
                        if (twoPlayer && pairs == pairsP2) {
                            pairs = 0;
                            pairsP2 = 0;
                            setSubState(212);
                            break;
                        }
                        soundManager.stopAll();
                        setScreen(6);
                        break;
                    }
                    // The rematch board is built while subState is still 212, so resetGame uses
                    // computeBoardSize.
                    if (subState == 212) {
                        resetGame();
                        setSubState(201);
                    }
                    break;
                default:
                    break;
            }
            if (!paused) {
                idleTimer = 0;
                flagSet = false;
            }
        }
    }

    /**
     * Stops sound, banks the running time and sets paused, which paintBoardArea shows as dialog
     * 29.
     */
    private final void endSession(boolean final_) {
        soundManager.stopAll();
        elapsedMs += sessionDelta;
        stopTimer();
        paused = true;
    }

    /**
     * Returns a value from 0 to bound - 1 from the shared generator. bound must be positive.
     */
    public static final int randomBelow(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Height, in stacked cells, of each player's won cards: two per pair. When a stack would
     * exceed stackMax, the leader is drawn at stackMax and the other shrinks by the same ratio
     * in integer steps. With stackMax 20 and pairs 15 and 10 (heights 30 and 20), scale is 30 /
     * 10 = 3 and the other height is 20 - 20 / 3 = 14.
     */
    public final int stackHeight(int turn) {
        int result = 0;
        if (stackMax >= pairs * 2 && stackMax >= pairsP2 * 2) {
            if (turn == 1) {
                result = pairs * 2;
            } else {
                result = pairsP2 * 2;
            }
        } else if (pairs > pairsP2) {
            // This branch runs only when a stack exceeds stackMax, and the leader's stack is the
            // larger one, so the divisor pairs * 2 - stackMax is at least 1.
            int scale = (pairs * 2) / ((pairs * 2) - stackMax);
            if (turn == 1) {
                result = stackMax;
            } else {
                result = (pairsP2 * 2) - ((pairsP2 * 2) / scale);
            }
        } else {
            int scale = (pairsP2 * 2) / ((pairsP2 * 2) - stackMax);
            if (turn == 1) {
                result = (pairs * 2) - ((pairs * 2) / scale);
            } else {
                result = stackMax;
            }
        }
        return result;
    }

    /**
     * Stacked cells step up 2 pixels each, so a span of pixels holds (pixels - cellH / 2) / 2 of
     * them. Example: 100 pixels with cellH 20 gives 45.
     */
    public final int stackSteps(int pixels) {
        return (pixels - cellH / 2) / 2;
    }

    public final void resumeTimer() {
        startTime = System.currentTimeMillis();
        sessionDelta = 0L;
        timing = true;
    }

    /**
     * Drops the running segment without banking it. Callers add sessionDelta to elapsedMs first
     * when the time should count.
     */
    public final void stopTimer() {
        startTime = 0L;
        sessionDelta = 0L;
        timing = false;
    }

    /**
     * Places the status bar and the won-card stacks. headerHeight comes from the player icon
     * image, the stack base sits just above the bar, and stackMax comes from the space between the
     * banner image and that base. layout must already hold the misc_ sizes from loadUiImages.
     */
    public final void layoutBoard() {
        headerHeight = (short)(layout[5][1] + 2);
        stackY = 204 - headerHeight - cellH - 5;
        // Integer division comes first, giving 5 pixels per full 100 pixels of height. For
        // example, 174 gives 5.
        bannerY = (204 - headerHeight) / 100 * 5;
        int stackSpan = 0;
        if(uiImages[5] != null) {
            stackSpan = 204 - (headerHeight + 5 + bannerY + layout[8][1]);
        } else if(uiImages[8] != null) {
            stackSpan = 204 - (headerHeight + 5 + bannerY + layout[11][1]);
        }
        stackMax = stackSteps(stackSpan);
        // Centers a cell under a player panel, whose width is the icon, the label and two digits
        // with their gaps.
        stackOffset = (layout[5][0] + 1 + layout[6][0] + 2 + layout[4][0] * 2 + 1 - cellW) / 2;
    }

    /**
     * Sets up a continued game before the loader runs. From screen 24 or 25 it reads save slot 3
     * or 4, derives the animation and game-over flags from the saved substate, and centers the
     * board again.
     */
    public final void prepareScreen() {
        turnFlash = false;
        busy = true;
        if(state == 24) {
            loadSavedState(3);
        } else if(state == 25) {
            loadSavedState(4);
        }
        // A save taken while a card was turned (202 or 204) keeps the animation values it was
        // saved with.
        if(savedSubState != 202 && savedSubState != 204) {
            animTimer = 1;
            animFrames = 1;
        }
        if(!twoPlayer) {
            gameOver = false;
        } else if(savedSubState == 212) {
            gameOver = true;
        } else if(savedSubState == 205) {
            gameOver = true;
            animMode = 0;
            countingUp = true;
            counter = 1;
        } else {
            gameOver = false;
        }
        boardX = originX;
        boardY = headerHeight;
        centerBoard();
        layoutBoard();
        busy = false;
    }

    /**
     * Run by the loader for screen 6. It picks a random cell skin and background, measures cells
     * from cell_00.png, derives the level sizes from how many cells fit, and lays out the status
     * bar. loadCellImage must run before maxPairCount, which divides by the cell pitch.
     */
    public final void startGame() {
        busy = true;
        animTimer = 1;
        lastResult = -1;
        animMode = 0;
        animFrames = 1;
        cardId = 0;
        cellSkin = randomBelow(cellCount);
        try {
            // File names are zero-padded to two digits, so skin 3 loads /cell_03.png.
            cellImage = Image.createImage(new StringBuffer().append("/cell_").append(cellSkin < 10 ? "0" : "").append(cellSkin).append(".png").toString());
        }
        catch(Exception e) {
        }
        selRow = -1;
        selCol = -1;
        pickRow = -1;
        pickCol = -1;
        boardX = originX;
        boardY = headerHeight;
        loadBackground();
        loadCellImage(cellCount);
        computeLevelSizes(maxPairCount());
        layoutBoard();
        busy = false;
    }

    /**
     * Clears the scores, the turn and the cursor, then sizes the grid (the fixed rematch sizes
     * while subState is 212, otherwise from cardTotal), deals a new shuffle and centers the board.
     */
    public final void resetGame() {
        lastResult = -1;
        busy = true;
        waitingInput = false;
        moves = 0;
        movesP2 = 0;
        turnFlash = false;
        turn = 1;
        cursorRow = 0;
        cursorCol = 0;
        gameOver = false;
        pairs = 0;
        pairsP2 = 0;
        if(subState == 212) {
            computeBoardSize(cellPitchX, cellPitchY);
        } else {
            computeGrid(cardTotal, cellPitchX, cellPitchY);
        }
        shuffleCards(rows, cols, cardTypes);
        centerBoard();
        busy = false;
    }

    /**
     * Splits the available cell count into up to three even level sizes: the first at most 10, a
     * middle one halfway to max when max exceeds 20, and max itself. Example: 40 gives {10, 24,
     * 40}, since halfway is 25, rounded down to even; 16 gives {10, 16}.
     */
    public final void computeLevelSizes(short max) {
        int count = 0;
        short sizes[] = {
            0, 0, 0
        };
        if(max % 2 != 0) {
            max--;
        }
        if(max > 10) {
            sizes[0] = 10;
        } else {
            sizes[0] = max;
        }
        if(max > sizes[0] && max > 20) {
            short half = (short)((max - sizes[0]) / 2);
            sizes[1] = (short)(sizes[0] + half);
            if(sizes[1] % 2 != 0) {
                sizes[1]--;
            }
            if(max > sizes[1]) {
                sizes[2] = max;
            }
        } else if(max <= 20) {
            sizes[1] = max;
        }
        for(int i = 0; i < sizes.length; i++) {
            if(sizes[i] != 0) {
                count++;
            }
        }
        if(count == 0) {
            count = 1;
            sizes[0] = max;
        }
        levelSizes = new int[count];
        for(int j = 0; j < levelSizes.length; j++) {
            levelSizes[j] = sizes[j];
        }
    }

    /**
     * Marks a cell face up by adding maxCard. With maxCard 12, card 5 becomes 17.
     */
    public final void turnCardUp(int row, int col) {
        board[row][col] += maxCard;
    }

    /**
     * Scores a completed turn. It counts the move for the current player and compares the two
     * chosen cells, both face up, so maxCard cancels out. A match adds a pair; a miss in
     * two-player mode passes the turn and starts the turn blink. gameOver is set when no cell
     * remains. Returns 1 on a match and -1 otherwise.
     */
    public final int checkMatch() {
        int outcome = -1;
        busy = true;
        // The move counts for the player who made it, before a miss passes the turn.
        if(twoPlayer) {
            if(turn == 1) {
                moves++;
            } else if(turn == 2) {
                movesP2++;
            }
        } else {
            moves++;
        }
        if(board[selRow][selCol] - maxCard == board[pickRow][pickCol] - maxCard) {
            if(twoPlayer) {
                if(turn == 1) {
                    pairs++;
                } else if(turn == 2) {
                    pairsP2++;
                }
            } else {
                pairs++;
            }
            outcome = 1;
        } else if(twoPlayer) {
            if(turn == 1) {
                turn = 2;
            } else if(turn == 2) {
                turn = 1;
            }
            turnFlash = true;
        }
        int leftCount = 0;
        for(int r = 0; r < rows; r++) {
            for(int c = 0; c < cols; c++) {
                if(board[r][c] > -1) {
                    leftCount++;
                }
            }
        }
        if(leftCount == 0) {
            gameOver = true;
        }
        busy = false;
        return outcome;
    }

    /**
     * Loads the large /b_card_NN.png for the card under the cursor, whether it is face up or down.
     */
    public final void loadCardImage() {
        cardId = board[cursorRow][cursorCol];
        if(cardId >= maxCard) {
            cardId -= maxCard;
        }
        try {
            cardImage = Image.createImage(new StringBuffer().append("/b_card_").append(cardId < 10 ? "0" : "").append(cardId).append(".png").toString());
        }
        catch(Exception e) {
        }
    }

    /**
     * Chooses a background index from 0 to bgCount - 1 and works out how many tiles cover the
     * screen, rounding up. Example: tiles 50 pixels high need 5 rows for 204 pixels.
     */
    public final void loadBackground() {
        bgIndex = (short)((randomBelow(bgCount) + 1) % bgCount);
        try {
            bgImage = Image.createImage(new StringBuffer().append("/bg_").append(bgIndex < 10 ? "0" : "").append(bgIndex).append(".png").toString());
        }
        catch(Exception e) {
        }
        // If the image did not load, the width stays 0 and drawBackground fills the screen with a
        // plain color.
        bgWidth = 0;
        bgHeight = 0;
        if(bgImage != null) {
            bgWidth = bgImage.getWidth();
            bgHeight = bgImage.getHeight();
            bgRows = 204 % bgHeight > 0 ? 204 / bgHeight + 1 : 204 / bgHeight;
            bgCols = 176 % bgWidth > 0 ? 176 / bgWidth + 1 : 176 / bgWidth;
        }
    }

    /**
     * Loads misc_00 to misc_15 once and records each image's size in layout[i + 3]. The strips are
     * then divided by their frame counts so each entry holds one frame: 10 score digits, 4 player
     * icons, 11 clock glyphs, 5 buttons and 2 arrows among them.
     */
    public final void loadUiImages() {
        if(resourcesLoaded) {
            return;
        }
        smallCards = new Image[cardTypes];
        uiImages = loadImages("misc_", 16);
        for(int i = 0; i < uiImages.length; i++) {
            if(uiImages[i] != null) {
                layout[i + 3][0] = (short)uiImages[i].getWidth();
                layout[i + 3][1] = (short)uiImages[i].getHeight();
            }
        }
        layout[4][0] /= 10;
        layout[5][0] /= 4;
        layout[10][0] /= 11;
        layout[12][0] /= 5;
        layout[13][0] /= 2;
        layout[18][0] /= 2;
        resourcesLoaded = true;
    }

    /**
     * Loads prefix00.png upward to count images. A missing or unreadable image leaves a null
     * entry.
     */
    public final Image[] loadImages(String prefix, int count) {
        Image images[] = new Image[count];
        for(int j = 0; j < count; j++) {
            try {
                images[j] = Image.createImage(new StringBuffer().append("/").append(prefix).append(j < 10 ? "0" : "").append(j).append(".png").toString());
            }
            catch(Exception exception) { }
        }

        return images;
    }

    /**
     * Centers the grid across the width left after originX and in the height above the status bar.
     * The gap after the last column and row is not counted.
     */
    public final void centerBoard() {
        short boardW = (short)(cols * cellPitchX - 1);
        short boardH = (short)(rows * cellPitchY - 1);
        boardX = (short)((176 - boardW - originX) / 2);
        boardY = (short)((204 - boardH - headerHeight) / 2);
    }

    /**
     * Grows a grid one row or column at a time, adding in whichever direction has more spare whole
     * cells, until it holds cardCount cells or nothing more fits. An overshoot removes a row or
     * column, again chosen by spare room. Example: 10 cards, a 30-pixel pitch and a 170-pixel area
     * grow to 3 by 4 = 12, and the overshoot leaves 2 by 4 = 8.
     */
    public final void computeGrid(short cardCount, short pitchX, short pitchY) {
        if(cardCount < 1) {
            return;
        }
        short rowCount = 1;
        short colCount = 1;
        short areaH = (short)(204 - layout[5][1] - 2);
        boolean done = false;
        short tiles;
        for(tiles = 1; tiles < cardCount && !done; tiles = (short)(rowCount * colCount)) {
            short usedW = (short)(pitchX * colCount);
            short usedH = (short)(pitchY * rowCount);
            short spareX = (short)((176 - usedW) / pitchX);
            short spareY = (short)((areaH - usedH) / pitchY);
            if(spareY > spareX) {
                if(areaH - usedH >= pitchY) {
                    rowCount++;
                } else {
                    done = true;
                }
            } else if(176 - usedW >= pitchX) {
                colCount++;
            } else {
                done = true;
            }
        }
        short usedW = (short)(pitchX * colCount);
        short usedH = (short)(pitchY * rowCount);
        short spareX = (short)((176 - usedW) / pitchX);
        short spareY = (short)((areaH - usedH) / pitchY);
        // tiles is the size of the last grid grown. A value above cardCount means the final step
        // went too far.
        if(tiles > cardCount) {
            if(spareY > spareX) {
                rowCount--;
            } else {
                colCount--;
            }
        }
        short finalW = (short)(pitchX * colCount);
        short finalH = (short)(pitchY * rowCount);
        short finalSpareX = (short)((176 - finalW) / pitchX);
        short finalSpareY = (short)((areaH - finalH) / pitchY);
        short total = (short)(rowCount * colCount);
        // An odd total loses a row or column, whichever has at least as much spare room, so that
        // every card has a partner.
        if(total % 2 != 0) {
            if(finalSpareY >= finalSpareX) {
                rowCount--;
            } else {
                colCount--;
            }
        }
        rows = rowCount;
        cols = colCount;
        cardTotal = (short)(rowCount * colCount);
    }

    /**
     * Chooses the rematch grid: 2 rows (or 2 columns) by half of the first entry of gridFactors
     * that fits, in either orientation. With {18, 10, 6, 4} the candidates are 2 by 9, 2 by 5, 2
     * by 3 and 2 by 2. 2 by 2 is also the fallback.
     */
    public final void computeBoardSize(short pitchX, short pitchY) {
        short maxRows = (short)((204 - layout[5][1] - 2) / pitchY);
        short maxCols = (short)(176 / pitchX);
        boolean found = false;
        int i = 0;
        do {
            for(int r = 2; r <= 2 && !found; r++) {
                int c = gridFactors[i] / r;
                // Each candidate except the last must hold 2 more than a multiple of 4 cells,
                // which is true of 18, 10 and 6.
                if(gridFactors[0] % r == 0 && (r * c % 4 == 2 || i == 3)) {
                    if(r <= maxRows && c <= maxCols) {
                        rows = r;
                        cols = c;
                        found = true;
                    } else if(c <= maxRows && r <= maxCols) {
                        rows = c;
                        cols = r;
                        found = true;
                    }
                }
            }
            i++;
        } while(i < gridFactors.length && !found);
        if(!found) {
            rows = 2;
            cols = 2;
        }
        cardTotal = (short)(rows * cols);
    }

    /**
     * Sets the cell size from cell_00.png, a strip of 5 frames: frame 0 the closed cell, 1 to 3
     * the flip, 4 the stacked won card. The pitch is the size plus 1. If the image fails to load,
     * the cell stays 1 by 1.
     */
    public final void loadCellImage(int unused) {
        try {
            Image image = Image.createImage("/cell_00.png");
            cellW = 1;
            cellH = 1;
            cellPitchX = 1;
            cellPitchY = 1;
            if(image != null) {
                layout[0][0] = (short)(image.getWidth() / 5);
                layout[0][1] = (short)image.getHeight();
                cellW = layout[0][0];
                cellH = layout[0][1];
                cellPitchX = (short)(cellW + 1);
                cellPitchY = (short)(cellH + 1);
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Counts the cells that fit in the board area, rounds down to even and caps the count at two
     * per card type. Example: 5 rows by 6 columns give 30, and with 12 card types the cap makes it
     * 24.
     */
    public final short maxPairCount() {
        maxPairs = (short)((short)((204 - headerHeight) / cellPitchY) * (short)((176 - originX) / cellPitchX));
        if(maxPairs % 2 != 0) {
            maxPairs--;
        }
        if(maxPairs > maxCard * 2) {
            maxPairs = (short)(maxCard * 2);
        }
        return maxPairs;
    }

    /**
     * Counts consecutively numbered files prefix00.png, prefix01.png and so on, stopping at the
     * first gap. An unexpected failure ends the MIDlet.
     */
    public final short countImages(String prefix) {
        short count = 0;
        boolean more = true;
        try {
            while(more) {
                InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(prefix).append(count < 10 ? "0" : "").append(count).append(".png").toString());
                if(in == null) {
                    more = false;
                } else {
                    count++;
                }
                try {
                    in.close();
                } catch (Exception e) { }
            }
            return count;
        }
        catch(Exception e) {
            destroyApp(true);
            return 0;
        }
    }

    /**
     * Deals rows * cols / 2 distinct card types, each into two random empty cells. Since a type is
     * never reused, cardTypes must be at least the pair count, and the cell count must be even for
     * every cell to be filled.
     */
    private final void shuffleCards(int rows, int cols, int cardTypes) {
        int pairCount = rows * cols / 2;
        board = new int[rows][cols];
        boolean used[] = new boolean[cardTypes];
        for(int c = 0; c < cols; c++) {
            for(int r = 0; r < rows; r++) {
                board[r][c] = -1;
            }
        }
        for(int i = 0; i < pairCount; i++) {
            int card;
            do {
                card = randomBelow(cardTypes);
            } while(used[card]);
            used[card] = true;
            for(int k = 0; k < 2; k++) {
                int r;
                int c;
                do {
                    r = randomBelow(rows);
                    c = randomBelow(cols);
                } while(board[r][c] != -1);
                board[r][c] = card;
            }
        }
    }

    /**
     * Draws two nested rectangles around a cell. A code above 3 uses one color and 0 to 3 the
     * other, so the countdown in timerLeft makes the frame blink.
     */
    private final void drawCellFrame(Graphics g, int code, int x, int y) {
        int color;
        if(code > 3) {
            color = palette[64];
        } else {
            color = palette[65];
        }
        g.setColor(color);
        g.drawRect(x, y, cellW - 1, cellH - 1);
        g.setColor(color);
        g.drawRect(x + 1, y + 1, cellW - 3, cellH - 3);
    }

    /**
     * Draws the cursor with the selector image when it is loaded, otherwise with two nested
     * rectangles.
     */
    private final void drawSelector(Graphics g) {
        if(uiImages[6] != null) {
            drawImageFrame(g, uiImages[6], 0, layout[9][0], layout[9][1], boardX + cursorCol * cellPitchX - 1, boardY + cursorRow * cellPitchY - 1, Graphics.TOP | Graphics.LEFT);
            return;
        }
        g.setColor(palette[63]);
        g.drawRect(boardX + cursorCol * cellPitchX, boardY + cursorRow * cellPitchY, cellW - 1, cellH - 1);
        g.setColor(palette[53]);
        g.drawRect(boardX + cursorCol * cellPitchX + 1, boardY + cursorRow * cellPitchY + 1, cellW - 3, cellH - 3);
    }

    /**
     * Tiles the background image over the screen, or fills it with a plain color when there is no
     * image.
     */
    private final void drawBackground(Graphics g) {
        if(bgWidth != 0) {
            for(int r = 0; r < bgRows; r++) {
                for(int c = 0; c < bgCols; c++) {
                    g.drawImage(bgImage, bgWidth * c, bgHeight * r, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            g.setColor(palette[44]);
            g.fillRect(0, 0, 176, 204);
        }
        // When the game is over, a banner image sits at bannerY: uiImages[5] if loaded, else
        // uiImages[8].
        if(gameOver) {
            if(uiImages[5] != null) {
                int x = (176 - layout[8][0]) / 2;
                drawImageFrame(g, uiImages[5], 0, layout[8][0], layout[8][1], x, bannerY, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if(uiImages[8] != null) {
                int x = (176 - layout[11][0]) / 2;
                drawImageFrame(g, uiImages[8], 0, layout[11][0], layout[11][1], x, bannerY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Shows the large card image centered across the screen, in the space above the status bar,
     * with a 5-pixel border. An image taller than that space is placed 5 pixels from the top.
     */
    private final void drawCardPreview(Graphics g) {
        int width = cardImage.getWidth();
        int height = cardImage.getHeight();
        int x = (176 - width) / 2;
        int y;
        if(204 - height < headerHeight) {
            y = 5;
        } else {
            y = (204 - height - headerHeight) / 2;
        }
        if(y < 0) {
            y *= -1;
        }
        g.drawImage(cardImage, x, y, Graphics.TOP | Graphics.LEFT);
        drawBorderRect(g, palette[42], x, y, width, height, 5);
    }

    /**
     * Code 12 is drawn in the vertical middle. 58 and 59 get string 87 just above the middle with
     * the code's string below it. Any other code is drawn at the top.
     */
    private final void drawCenteredText(Graphics g, int code) {
        g.setFont(fonts[3]);
        int y = 0;
        if(code == 12) {
            y = (204 - fonts[3].getHeight()) / 2;
        } else if(code == 58 || code == 59) {
            int textY = 101 - fonts[3].getHeight();
            drawOutlinedText(g, lookupString(87), 88, textY, palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);
            y = textY + (fonts[3].getHeight() + 2);
        }
        drawOutlinedText(g, lookupString(code), 88, y, palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Single-player end text: string 20, then the moves, then the time as mm : ss. Example:
     * elapsedMs 754000 shows 12 : 34.
     */
    private final void drawResult(Graphics g) {
        int minutes = (int)(elapsedMs % 3600000L / 60000L);
        int seconds = (int)(elapsedMs % 3600000L % 60000L / 1000L);
        int[] minParts = splitDigits(minutes);
        String timeStr = new StringBuffer().append(minParts[0]).append(minParts[1]).toString();
        int[] secParts = splitDigits(seconds);
        timeStr = new StringBuffer().append(timeStr).append(" : ").append(secParts[0]).append(secParts[1]).toString();
        g.setFont(fonts[3]);
        int y = (204 - fonts[3].getHeight() * 3 - 4) / 2;
        drawOutlinedText(g, lookupString(20), 88, y, palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);
        y += fonts[3].getHeight() + 2;
        String moveStr = new StringBuffer().append(lookupString(81)).append(" ").append(moves).toString();
        drawOutlinedText(g, moveStr, 88, y, palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);
        moveStr = new StringBuffer().append(lookupString(80)).append(" ").append(timeStr).toString();
        drawOutlinedText(g, moveStr, 88, y + (fonts[3].getHeight() + 2), palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Full-screen dialog with a stripe across the middle: 14 the in-game menu with its two
     * buttons, 15 the loading bar, 29 the paused dialog. The stripe is 102 pixels high or five
     * lines of fonts[6], whichever is taller. Its text uses scroll group 0, which every full
     * scroll reset clears.
     */
    private final void drawDialog(Graphics g, int code) {
        int bg = 0;
        int stripe = 0;
        int border = 0;
        int stripeH = 102;
        int boxH = 204;
        switch(code) {
            case 14:
                bg = palette[35];
                stripe = palette[36];
                border = palette[37];
                boxH = 204 - (layout[12][1] + 8);
                break;
            case 15:
                bg = palette[28];
                stripe = palette[29];
                border = palette[30];
                break;
            case 29:
                bg = palette[39];
                stripe = palette[40];
                border = palette[41];
                break;
            default:
                break;
        }
        g.setColor(bg);
        g.fillRect(0, 0, 176, 204);
        g.setColor(stripe);
        if(fonts[6].getHeight() * 5 > 102) {
            stripeH = fonts[6].getHeight() * 5;
        }
        g.fillRect(0, (boxH - stripeH) / 2, 176, stripeH);
        g.setColor(border);
        g.fillRect(0, (boxH - stripeH) / 2, 176, 1);
        g.fillRect(0, (boxH + stripeH) / 2, 176, 1);
        switch(code) {
            case 14:
                drawScrollingText(g, lookupString(68), fonts[7], 88, boxH / 2 - fonts[7].getHeight(), Graphics.BOTTOM | Graphics.HCENTER, palette[34], 7, 0, 162, boxH, true, 0, 1);
                drawScrollingText(g, lookupString(2), fonts[7], 88, boxH / 2 + fonts[7].getHeight() * 2, Graphics.BOTTOM | Graphics.HCENTER, palette[34], 7, 0, 162, boxH, true, 0, 1);
                g.setColor(palette[4]);
                g.fillRect(0, 204 - (layout[12][1] + 8), 176, layout[12][1] + 8);
                if(uiImages[9] != null) {
                    Image buttons = uiImages[9];
                    int buttonY = 204 - (layout[12][1] + 8) + (layout[12][1] + 8) / 2 - layout[12][1] / 2;
                    drawImageFrame(g, buttons, 1, layout[12][0], layout[12][1], 6, buttonY, Graphics.TOP | Graphics.LEFT);
                    drawImageFrame(g, buttons, 0, layout[12][0], layout[12][1], 176 - layout[12][0] - 6, buttonY, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;
            case 15:
                drawScrollingText(g, lookupString(60), fonts[6], 88, 102 - fonts[6].getHeight(), Graphics.BOTTOM | Graphics.HCENTER, palette[27], 7, 0, 162, 204, true, 0, 1);
                g.setColor(palette[31]);
                g.fillRect(44, 102 + fonts[6].getHeight(), 88, fonts[6].getHeight());
                g.setColor(palette[32]);
                g.fillRect(45, 102 + fonts[6].getHeight() + 1, 86, fonts[6].getHeight() - 2);
                g.setColor(palette[33]);
                int fillW = 0;
                if(progressMax > 0) {
                    int safeValue = progressValue;
                    if(safeValue > progressMax) {
                        safeValue = progressMax;
                    }
                    // The fill is 84 pixels scaled by progress, with the value capped at the
                    // maximum. A value of 3 out of 6 fills 42.
                    fillW = 84 * safeValue / progressMax;
                }
                g.fillRect(46, 102 + fonts[6].getHeight() + 1 + 1, fillW, fonts[6].getHeight() - 2 - 2);
                return;
            case 29:
                drawScrollingText(g, lookupString(57), fonts[8], 88, 102 - fonts[8].getHeight(), Graphics.BOTTOM | Graphics.HCENTER, palette[38], 7, 0, 162, 204, true, 0, 1);
                drawScrollingText(g, lookupString(66), fonts[8], 88, 102 + fonts[8].getHeight() * 2, Graphics.BOTTOM | Graphics.HCENTER, palette[38], 7, 0, 162, 204, true, 0, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Tens and units of a value from 0 to 99; callers cap larger values first. 47 gives {4, 7}.
     */
    private final int[] splitDigits(int value) {
        int[] result = new int[2];
        result[0] = value / 10;
        result[1] = value % 10;
        return result;
    }

    /**
     * Draws one player's panel in the status bar: icon, label, two score digits, and in single
     * player the clock to its right. The icon of the player whose turn it is uses frame 0 (player
     * 1) or 1 (player 2); the other player gets 2 or 3. With turnFlash set, the current player's
     * icon blinks between the two.
     */
    private final void drawTurnInfo(Graphics g, int side) {
        int panelW = layout[5][0] + 1 + layout[6][0] + 2 + layout[4][0] * 2 + 1;
        int startX;
        int gap;
        if(twoPlayer) {
            // The panels share the spare width divided into quarters. The remainder is added to
            // the second position so the total stays exact.
            startX = (176 - panelW * 2 - layout[3][0] - 2) / 4;
            gap = (176 - panelW * 2 - layout[3][0] - 2) % 4;
        } else {
            startX = (176 - panelW - layout[10][0] * 5 - layout[17][0] - 1 - layout[3][0] - 2) / 4;
            gap = (176 - panelW - layout[10][0] * 5 - layout[17][0] - 1 - layout[3][0] - 2) % 4;
        }
        int iconY = 204 - headerHeight;
        int scoreY = 204 - layout[4][1] - 2;
        int[] digits = {
            0, 0
        };
        if(side == 1) {
            int pairsValue;
            if(twoPlayer) {
                pairsValue = pairs;
            } else {
                // Single player draws the clock at the second panel position and shows moves
                // instead of pairs.
                drawClock(g, startX * 3 + layout[5][0] + 1 + layout[6][0] + layout[4][0] * 2 + 2 + 1 + gap);
                pairsValue = moves;
            }
            if(pairsValue > 99) {
                pairsValue = 99;
            }
            digits = splitDigits(pairsValue);
            if(subState != 212) {
                if(turn == 1) {
                    if(turnFlash) {
                        if(flashTimer / 2 > 0) {
                            drawImageFrame(g, uiImages[2], 0, layout[5][0], layout[5][1], startX, iconY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawImageFrame(g, uiImages[2], 2, layout[5][0], layout[5][1], startX, iconY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        drawImageFrame(g, uiImages[2], 0, layout[5][0], layout[5][1], startX, iconY, Graphics.TOP | Graphics.LEFT);
                    }
                } else if(turn == 2) {
                    drawImageFrame(g, uiImages[2], 2, layout[5][0], layout[5][1], startX, iconY, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                drawImageFrame(g, uiImages[2], 0, layout[5][0], layout[5][1], startX, iconY, Graphics.TOP | Graphics.LEFT);
            }
        } else if(side == 2) {
            startX = startX * 3 + layout[5][0] + 1 + layout[6][0] + layout[4][0] * 2 + 2 + 1 + gap;
            int pairsValue = pairsP2;
            if(pairsValue > 99) {
                pairsValue = 99;
            }
            digits = splitDigits(pairsValue);
            if(subState != 212) {
                if(turn == 1) {
                    drawImageFrame(g, uiImages[2], 3, layout[5][0], layout[5][1], startX, iconY, Graphics.TOP | Graphics.LEFT);
                } else if(turn == 2) {
                    if(turnFlash) {
                        if(flashTimer / 2 > 0) {
                            drawImageFrame(g, uiImages[2], 1, layout[5][0], layout[5][1], startX, iconY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawImageFrame(g, uiImages[2], 3, layout[5][0], layout[5][1], startX, iconY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        drawImageFrame(g, uiImages[2], 1, layout[5][0], layout[5][1], startX, iconY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                drawImageFrame(g, uiImages[2], 1, layout[5][0], layout[5][1], startX, iconY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if(twoPlayer) {
            drawImageFrame(g, uiImages[3], 0, layout[6][0], layout[6][1], startX + layout[5][0] + 1, iconY, Graphics.TOP | Graphics.LEFT);
        } else {
            drawImageFrame(g, uiImages[13], 0, layout[16][0], layout[16][1], startX + layout[5][0] + 1, iconY, Graphics.TOP | Graphics.LEFT);
        }
        drawImageFrame(g, uiImages[4], 0, layout[7][0], layout[7][1], startX + layout[5][0] + 1, iconY + layout[6][1] + 1, Graphics.TOP | Graphics.LEFT);
        drawImageFrame(g, uiImages[1], digits[0], layout[4][0], layout[4][1], startX + layout[5][0] + layout[6][0] + 2, scoreY, Graphics.TOP | Graphics.LEFT);
        drawImageFrame(g, uiImages[1], digits[1], layout[4][0], layout[4][1], startX + layout[5][0] + layout[6][0] + 2 + layout[4][0] + 1, scoreY, Graphics.TOP | Graphics.LEFT);
        // uiImages[0] is drawn in the bottom right corner except at game over.
        if(subState != 205) {
            drawImageFrame(g, uiImages[0], 0, layout[3][0], layout[3][1], 176 - layout[3][0] - 2, 204 - layout[3][1] - 2, Graphics.TOP | Graphics.LEFT);
        }
        if(uiImages[9] != null) {
            drawImageFrame(g, uiImages[9], 2, layout[12][0], layout[12][1], 176 - layout[12][0] - 6,
                    204 - (layout[12][1] + 8) + (layout[12][1] + 8) / 2 - layout[12][1] / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Two-player end screen: both panels, with the leader's icon blinking, and under each a stack
     * of won cells whose height comes from stackHeight.
     */
    private final void drawFinalScores(Graphics g) {
        int panelW = layout[5][0] + 1 + layout[6][0] + 2 + layout[4][0] * 2 + 1;
        int startX = (176 - panelW * 2) / 4;
        int gap = (176 - panelW * 2) % 4;
        int iconY = 204 - headerHeight;
        int scoreY = 204 - layout[4][1] - 2;
        int pairsValue = pairs;
        if(pairsValue > 99) {
            pairsValue = 99;
        }
        int[] digits = splitDigits(pairsValue);
        if(pairs > pairsP2) {
            if(flashTimer / 2 > 0) {
                drawImageFrame(g, uiImages[2], 0, layout[5][0], layout[5][1], startX, iconY, Graphics.TOP | Graphics.LEFT);
            } else {
                drawImageFrame(g, uiImages[2], 2, layout[5][0], layout[5][1], startX, iconY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            drawImageFrame(g, uiImages[2], 0, layout[5][0], layout[5][1], startX, iconY, Graphics.TOP | Graphics.LEFT);
        }
        drawImageFrame(g, uiImages[3], 0, layout[6][0], layout[6][1], startX + layout[5][0] + 1, iconY, Graphics.TOP | Graphics.LEFT);
        drawImageFrame(g, uiImages[4], 0, layout[7][0], layout[7][1], startX + layout[5][0] + 1, iconY + layout[6][1] + 1, Graphics.TOP | Graphics.LEFT);
        drawImageFrame(g, uiImages[1], digits[0], layout[4][0], layout[4][1], startX + layout[5][0] + layout[6][0] + 2, scoreY, Graphics.TOP | Graphics.LEFT);
        drawImageFrame(g, uiImages[1], digits[1], layout[4][0], layout[4][1], startX + layout[5][0] + layout[6][0] + 2 + layout[4][0] + 1, scoreY, Graphics.TOP | Graphics.LEFT);
        int leftWidth = stackHeight(1);
        drawCardStack(g, leftWidth, startX + stackOffset, stackY);
        int rightX = startX * 3 + layout[5][0] + 1 + layout[6][0] + layout[4][0] * 2 + 2 + 1 + gap;
        pairsValue = pairsP2;
        if(pairsValue > 99) {
            pairsValue = 99;
        }
        digits = splitDigits(pairsValue);
        if(pairsP2 > pairs) {
            if(flashTimer / 2 > 0) {
                drawImageFrame(g, uiImages[2], 1, layout[5][0], layout[5][1], rightX, iconY, Graphics.TOP | Graphics.LEFT);
            } else {
                drawImageFrame(g, uiImages[2], 3, layout[5][0], layout[5][1], rightX, iconY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            drawImageFrame(g, uiImages[2], 1, layout[5][0], layout[5][1], rightX, iconY, Graphics.TOP | Graphics.LEFT);
        }
        drawImageFrame(g, uiImages[3], 0, layout[6][0], layout[6][1], rightX + layout[5][0] + 1, iconY, Graphics.TOP | Graphics.LEFT);
        drawImageFrame(g, uiImages[4], 0, layout[7][0], layout[7][1], rightX + layout[5][0] + 1, iconY + layout[6][1] + 1, Graphics.TOP | Graphics.LEFT);
        drawImageFrame(g, uiImages[1], digits[0], layout[4][0], layout[4][1], rightX + layout[5][0] + layout[6][0] + 2, scoreY, Graphics.TOP | Graphics.LEFT);
        drawImageFrame(g, uiImages[1], digits[1], layout[4][0], layout[4][1], rightX + layout[5][0] + layout[6][0] + 2 + layout[4][0] + 1, scoreY, Graphics.TOP | Graphics.LEFT);
        int rightWidth = stackHeight(2);
        drawCardStack(g, rightWidth, rightX + stackOffset, stackY);
        // Once counter exceeds both stacks together, the count-up stops, and later frames show the
        // stacks at full height.
        if(counter > rightWidth + leftWidth) {
            countingUp = false;
        }
    }

    /**
     * Draws count stack cells (frame 4), each 2 pixels above the last, starting at topY. While the
     * count-up runs, at most counter cells are drawn.
     */
    private final void drawCardStack(Graphics g, int count, int x, int topY) {
        int shown;
        if(countingUp) {
            shown = counter;
            if(shown > count) {
                shown = count;
            }
        } else {
            shown = count;
        }
        for(int stack = 0; stack < shown; stack++) {
            drawImageFrame(g, cellImage, 4, cellW, cellH, x, topY - 2 * stack, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the clock as mm:ss in glyphs from uiImages[7], with frame 10 the colon. When the
     * running total passes 3599000 ms (59:59), the banked time is set to that value and timing
     * stops.
     */
    private final void drawClock(Graphics g, int left) {
        long total;
        if(timing) {
            total = elapsedMs + sessionDelta;
            if(total > 3599000L) {
                elapsedMs = 3599000L;
                timing = false;
                sessionDelta = 0L;
            }
        } else {
            total = elapsedMs;
        }
        int minutes = (int)(total % 3600000L / 60000L);
        int seconds = (int)(total % 3600000L % 60000L / 1000L);
        int x = left;
        drawImageFrame(g, uiImages[14], 0, layout[17][0], layout[17][1],
                x, 202 - layout[17][1], Graphics.TOP | Graphics.LEFT);
        int y = 204 - layout[10][1] - 2;
        x += layout[17][0] + 1;
        int[] values = splitDigits(minutes);
        drawImageFrame(g, uiImages[7], values[0], layout[10][0], layout[10][1], x, y, Graphics.TOP | Graphics.LEFT);
        x += layout[10][0];
        drawImageFrame(g, uiImages[7], values[1], layout[10][0], layout[10][1], x, y, Graphics.TOP | Graphics.LEFT);
        x += layout[10][0];
        drawImageFrame(g, uiImages[7], 10, layout[10][0], layout[10][1], x, y, Graphics.TOP | Graphics.LEFT);
        values = splitDigits(seconds);
        x += layout[10][0];
        drawImageFrame(g, uiImages[7], values[0], layout[10][0], layout[10][1], x, y, Graphics.TOP | Graphics.LEFT);
        x += layout[10][0];
        drawImageFrame(g, uiImages[7], values[1], layout[10][0], layout[10][1], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws thickness nested rectangles just outside the given box, one pixel apart.
     */
    private final void drawBorderRect(Graphics g, int color, int x, int y, int w, int h, int thickness) {
        g.setColor(color);
        for(int t = 0; t < thickness; t++) {
            g.drawRect(x - t - 1, y - t - 1, w + 1 + t * 2, h + 1 + t * 2);
        }
    }

    /**
     * Paints the game: background, cells, status bar, cursor, panels, card preview and end text.
     * While paused it paints dialog 29 instead.
     */
    private final void paintBoardArea(Graphics g) {
        if(!paused) {
            drawBackground(g);
            if(!gameOver) {
                for(int rr = 0; rr < rows; rr++) {
                    for(int cc = 0; cc < cols; cc++) {
                        // Face-down cells show frame 0 of the cell strip.
                        if(board[rr][cc] < maxCard && board[rr][cc] > -1) {
                            drawImageFrame(g, cellImage, 0, cellW, cellH, boardX + cellPitchX * cc, boardY + cellPitchY * rr, Graphics.TOP | Graphics.LEFT);
                        } else if(board[rr][cc] >= maxCard || animMode == -1) {
                            // The card being turned up animates under the cursor.
                            if(cursorRow == rr && cursorCol == cc && animMode == 1) {
                                drawImageFrame(g, cellImage, animFrames, cellW, cellH, boardX + cursorCol * cellPitchX, boardY + cursorRow * cellPitchY, Graphics.TOP | Graphics.LEFT);
                            } else if(animMode == -1) {
                                drawImageFrame(g, cellImage, animFrames, cellW, cellH, boardX + cursorCol * cellPitchX, boardY + cursorRow * cellPitchY, Graphics.TOP | Graphics.LEFT);
                                drawImageFrame(g, cellImage, animFrames, cellW, cellH, boardX + selCol * cellPitchX, boardY + selRow * cellPitchY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                // A face-up card shows its small image, loaded for this draw and
                                // released after it. A match frames it with the countdown colors;
                                // otherwise it gets a plain border.
                                int sc = board[rr][cc] - maxCard;
                                try {
                                    smallCards[sc] = Image.createImage(new StringBuffer().append("/s_card_").append(sc < 10 ? "0" : "").append(sc).append(".png").toString());
                                }
                                catch(Exception exception) {
                                }
                                g.drawImage(smallCards[sc], boardX + cellPitchX * cc + 1, boardY + cellPitchY * rr + 1, Graphics.TOP | Graphics.LEFT);
                                smallCards[sc] = null;
                                if(lastResult == 1) {
                                    drawCellFrame(g, timerLeft, boardX + cellPitchX * cc + 1, boardY + cellPitchY * rr + 1);
                                } else {
                                    drawBorderRect(g, palette[43], boardX + cellPitchX * cc + 1, boardY + cellPitchY * rr + 1, cellW - 2, cellH - 2, 1);
                                }
                            }
                        }
                    }
                }
            }
            g.setColor(palette[47]);
            g.fillRect(0, 204 - (layout[5][1] - 5 - 2), 176, layout[5][1] - 5 - 2);
            g.setColor(palette[49]);
            g.drawLine(0, 204 - (layout[5][1] - 5 - 2), 176, 204 - (layout[5][1] - 5 - 2));
            g.setColor(palette[48]);
            g.fillRect(0, 198, 176, 4);
            if(!gameOver) {
                if(lastResult == 1) {
                    drawCellFrame(g, timerLeft, boardX + cursorCol * cellPitchX + 1, boardY + cursorRow * cellPitchY + 1);
                } else {
                    drawSelector(g);
                }
                if(twoPlayer) {
                    drawTurnInfo(g, 1);
                    drawTurnInfo(g, 2);
                } else {
                    drawTurnInfo(g, 1);
                }
            }
            // The preview appears once updateTick has drained animTimer to 0, one tick after the
            // flip ended.
            if(waitingInput && animTimer < 1) {
                drawCardPreview(g);
            }
            if(gameOver && twoPlayer) {
                if(subState == 212) {
                    drawTurnInfo(g, 1);
                    drawTurnInfo(g, 2);
                    g.setFont(fonts[3]);
                    drawOutlinedText(g, lookupString(16), 88, (204 - fonts[3].getHeight()) / 2, palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawFinalScores(g);
                    drawCenteredText(g, resultStringId);
                }
            }
            if(gameOver && !twoPlayer) {
                drawTurnInfo(g, 1);
                drawResult(g);
                return;
            }
        } else {
            drawDialog(g, 29);
        }
    }

    /**
     * The first byte of /m is the number of card types, which also serves as the face-up offset
     * maxCard.
     */
    private final void loadCardTypes() {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/m");
            cardTypes = (short)in.read();
            maxCard = cardTypes;
        }
        catch(Exception exception) { }
        if(in != null) {
            try {
                in.close();
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Draws the text at the eight neighbouring offsets in the outline color, then once in the fill
     * color on top.
     */
    public final void drawOutlinedText(Graphics g, String txt, int x, int y, int outlineColor, int fillColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(txt, x - 1, y - 1, anchor);
        g.drawString(txt, x, y - 1, anchor);
        g.drawString(txt, x + 1, y - 1, anchor);
        g.drawString(txt, x + 1, y, anchor);
        g.drawString(txt, x + 1, y + 1, anchor);
        g.drawString(txt, x, y + 1, anchor);
        g.drawString(txt, x - 1, y + 1, anchor);
        g.drawString(txt, x - 1, y, anchor);
        g.setColor(fillColor);
        g.drawString(txt, x, y, anchor);
    }

    /**
     * Draws one frame of a horizontal strip: the clip is set to one frame at (x, y) and the image
     * is shifted left by frame * frameW. Example: frame 3 of 10-pixel frames draws the image at x
     * - 30. A null image draws nothing.
     */
    public final void drawImageFrame(Graphics g, Image img, int frame, int frameW, int frameH, int x, int y, int anchor) {
        if(img != null) {
            g.setClip(x, y, frameW, frameH);
            g.drawImage(img, x - frame * frameW, y, anchor);
            g.setClip(0, 0, 176, 204);
        }
    }

    /**
     * Reads the game state and then the board from save slot 3 or 4. A missing record leaves every
     * field unchanged, and a read error stops partway. Always returns 0.
     */
    private final int loadSavedState(int slot) {
        byte[] data = readRecord(slot);
        if (data != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                if (slot == 3) {
                    readGameState(dis);
                    readBoard(dis);
                } else if (slot == 4) {
                    readGameState(dis);
                    readBoard(dis);
                }
            } catch (Exception e) {}
        }
        return 0;
    }

    /**
     * Writes the game to slot 3 or 4 in the layout that loadSavedState reads. Failures are
     * ignored, and the result is always 0.
     */
    public final int saveState(int slot) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            if (slot == 3) {
                writeGameState(dos);
                writeBoard(dos);
            } else if (slot == 4) {
                writeGameState(dos);
                writeBoard(dos);
            }
            writeRecord(slot, baos.toByteArray());
        } catch (Exception e) {}
        finally {
            try {
                baos.close();
                dos.close();
            } catch (Exception exception) {}
        }
        return 0;
    }

    /**
     * Save layout, read back in the same order by readGameState: 18 ints of game state, the
     * waitingInput flag as 1 or -1, and elapsedMs cut to an int, followed by the rows * cols board
     * ints from writeBoard. The second int is subState; on load it goes to savedSubState and acts
     * as the resume marker.
     */
    public final void writeGameState(DataOutputStream dos) throws Exception {
        dos.writeInt(turn);
        dos.writeInt(subState);
        dos.writeInt(rows);
        dos.writeInt(cols);
        dos.writeInt(selRow);
        dos.writeInt(selCol);
        dos.writeInt(pickRow);
        dos.writeInt(pickCol);
        dos.writeInt(cursorRow);
        dos.writeInt(cursorCol);
        dos.writeInt(moves);
        dos.writeInt(movesP2);
        dos.writeInt(pairs);
        dos.writeInt(pairsP2);
        dos.writeInt(animMode);
        dos.writeInt(lastResult);
        dos.writeInt(cellSkin);
        dos.writeInt(levelIndex);
        if (waitingInput) {
            dos.writeInt(1);
        } else {
            // True is stored as 1 and false as -1; readGameState treats only 1 as true.
            dos.writeInt(-1);
        }
        dos.writeInt((int) elapsedMs);
    }

    /**
     * Reads the fields in writeGameState's order. The saved subState goes into savedSubState, and
     * the current subState is left alone. A read failure keeps the fields read up to that point.
     */
    public final void readGameState(DataInputStream dis) throws Exception {
        try {
            turn = dis.readInt();
            savedSubState = dis.readInt();
            rows = dis.readInt();
            cols = dis.readInt();
            selRow = dis.readInt();
            selCol = dis.readInt();
            pickRow = dis.readInt();
            pickCol = dis.readInt();
            cursorRow = dis.readInt();
            cursorCol = dis.readInt();
            moves = dis.readInt();
            movesP2 = dis.readInt();
            pairs = dis.readInt();
            pairsP2 = dis.readInt();
            animMode = (byte) dis.readInt();
            lastResult = dis.readInt();
            cellSkin = dis.readInt();
            levelIndex = dis.readInt();
            int flag = dis.readInt();
            if (flag == 1) {
                waitingInput = true;
            } else {
                waitingInput = false;
            }
            // The saved int widens back into elapsedMs.
            elapsedMs = dis.readInt();
        } catch (Exception e) {}
    }

    /**
     * Writes the board row by row, rows * cols ints.
     */
    public final void writeBoard(DataOutputStream dos) throws Exception {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                dos.writeInt(board[r][c]);
            }
        }
    }

    /**
     * Allocates the board from the rows and cols just read, so readGameState must run first.
     */
    public final void readBoard(DataInputStream dis) throws Exception {
        try {
            board = new int[rows][cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    board[r][c] = dis.readInt();
                }
            }
            cardTotal = (short) (rows * cols);
        } catch (Exception e) {}
    }

    /**
     * Record 2 is 72 bytes, all little-endian: 3 times as 8-byte longs, 3 move counts as 4-byte
     * ints, then 3 dates as day, month and year ints. Index i is level i. A missing record leaves
     * everything at 0, which enterSubState treats as no result yet.
     */
    private final void loadStats() {
        times = new long[3];
        moveCounts = new int[3];
        dates = new int[3][3];

        byte[] data = readRecord(2);
        try {
            // recordResult is the status of the readRecord call just above.
            if (recordResult == 0) {
                int idx = 0;
                for (int i = 0; i < times.length; i++) {
                    times[i] = ((((long) data[idx + 7] & 0xFF) << 56)
                            | (((long) data[idx + 6] & 0xFF) << 48)
                            | (((long) data[idx + 5] & 0xFF) << 40)
                            | (((long) data[idx + 4] & 0xFF) << 32)
                            | (((long) data[idx + 3] & 0xFF) << 24)
                            | (((long) data[idx + 2] & 0xFF) << 16)
                            | (((long) data[idx + 1] & 0xFF) << 8)
                            | (((long) data[idx] & 0xFF)));
                    idx += 8;
                }
                for (int i = 0; i < moveCounts.length; i++) {
                    moveCounts[i] = ((data[idx + 3] & 0xFF) << 24)
                            | ((data[idx + 2] & 0xFF) << 16)
                            | ((data[idx + 1] & 0xFF) << 8)
                            | (data[idx] & 0xFF);
                    idx += 4;
                }
                for (int i = 0; i < dates.length; i++) {
                    dates[i][0] = ((data[idx + 3] & 0xFF) << 24)
                            | ((data[idx + 2] & 0xFF) << 16)
                            | ((data[idx + 1] & 0xFF) << 8)
                            | (data[idx] & 0xFF);
                    idx += 4;
                    dates[i][1] = ((data[idx + 3] & 0xFF) << 24)
                            | ((data[idx + 2] & 0xFF) << 16)
                            | ((data[idx + 1] & 0xFF) << 8)
                            | (data[idx] & 0xFF);
                    idx += 4;
                    dates[i][2] = ((data[idx + 3] & 0xFF) << 24)
                            | ((data[idx + 2] & 0xFF) << 16)
                            | ((data[idx + 1] & 0xFF) << 8)
                            | (data[idx] & 0xFF);
                    idx += 4;
                }
            }
        } catch (Exception exception) {}
    }

    /**
     * Writes the three best results in the same 72-byte little-endian layout that loadStats reads.
     * dates must already exist, so in this class it runs only after loadStats.
     */
    private final void saveStats() {
        if (times == null || moveCounts == null) {
            times = new long[3];
            moveCounts = new int[3];
        }
        byte[] data = new byte[times.length * 8 + moveCounts.length * 4 + dates.length * 4 * 3];

        int idx = 0;
        for (int i = 0; i < times.length; i++) {
            // Each long is written low byte first in 8 bytes, and each int in 4.
            data[idx] = (byte) (times[i] & 0xFF);
            data[idx + 1] = (byte) ((times[i] >>> 8) & 0xFF);
            data[idx + 2] = (byte) ((times[i] >>> 16) & 0xFF);
            data[idx + 3] = (byte) ((times[i] >>> 24) & 0xFF);
            data[idx + 4] = (byte) ((times[i] >>> 32) & 0xFF);
            data[idx + 5] = (byte) ((times[i] >>> 40) & 0xFF);
            data[idx + 6] = (byte) ((times[i] >>> 48) & 0xFF);
            data[idx + 7] = (byte) ((times[i] >>> 56) & 0xFF);
            idx += 8;
        }

        for (int i = 0; i < moveCounts.length; i++) {
            data[idx] = (byte) (moveCounts[i] & 0xFF);
            data[idx + 1] = (byte) ((moveCounts[i] >>> 8) & 0xFF);
            data[idx + 2] = (byte) ((moveCounts[i] >>> 16) & 0xFF);
            data[idx + 3] = (byte) ((moveCounts[i] >>> 24) & 0xFF);
            idx += 4;
        }

        for (int i = 0; i < dates.length; i++) {
            data[idx] = (byte) (dates[i][0] & 0xFF);
            data[idx + 1] = (byte) ((dates[i][0] >>> 8) & 0xFF);
            data[idx + 2] = (byte) ((dates[i][0] >>> 16) & 0xFF);
            data[idx + 3] = (byte) ((dates[i][0] >>> 24) & 0xFF);
            idx += 4;
            data[idx] = (byte) (dates[i][1] & 0xFF);
            data[idx + 1] = (byte) ((dates[i][1] >>> 8) & 0xFF);
            data[idx + 2] = (byte) ((dates[i][1] >>> 16) & 0xFF);
            data[idx + 3] = (byte) ((dates[i][1] >>> 24) & 0xFF);
            idx += 4;
            data[idx] = (byte) (dates[i][2] & 0xFF);
            data[idx + 1] = (byte) ((dates[i][2] >>> 8) & 0xFF);
            data[idx + 2] = (byte) ((dates[i][2] >>> 16) & 0xFF);
            data[idx + 3] = (byte) ((dates[i][2] >>> 24) & 0xFF);
            idx += 4;
        }

        writeRecord(2, data);
    }

    /**
     * /c starts with a color count, then 3 bytes per color in the order blue, green, red. Bytes
     * 0x10 0x20 0x30 give 0x302010.
     */
    private final void loadPalette() {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/c");
            int len = in.read();
            palette = new int[len];
            byte[] rgb = new byte[3];
            for (int i = 0; i < palette.length; i++) {
                in.read(rgb);
                palette[i] = (rgb[2] & 0xFF) << 16 | (rgb[1] & 0xFF) << 8 | rgb[0] & 0xFF;
            }
        } catch (Exception exception) {}
        if (in != null) {
            try {
                in.close();
            } catch (Exception exception) {}
        }
    }

    /**
     * /f starts with a font count, then face, style and size bytes for each font, read in that
     * order for Font.getFont.
     */
    private final void loadFonts() {
        InputStream in = null;
        try {
            in = getClass().getResourceAsStream("/f");
            int len = in.read();
            fonts = new Font[len];
            for (int i = 0; i < fonts.length; i++) {
                fonts[i] = Font.getFont(in.read(), in.read(), in.read());
            }
        } catch (Exception exception) {}
        if (in != null) {
            try {
                in.close();
            } catch (Exception exception) {}
        }
    }

    /**
     * Loads the card count, palette and fonts, then the language header and file, ending the
     * MIDlet if either language step fails. The device locale is upper-cased before use. Default
     * settings are written to slot 1 when none can be read.
     */
    public MemEngine() {
        state = -1;
        subState = 200;

        loadCardTypes();
        loadPalette();
        loadFonts();
        rng.setSeed(System.currentTimeMillis());
        exitIfFailed(loadLangHeader());

        String locale = null;
        // The locale property may be null, and loadLanguage then uses the default language in
        // modes 2 and 3.
        if ((locale = System.getProperty("microedition.locale")) != null) {
            locale = locale.toUpperCase();
        }
        exitIfFailed(loadLanguage(locale));

        moreGames = new MoreGamesPanel(this);
        history = new Vector();
        itemFlags = new Vector();

        // First run or unreadable settings: flags 0 to 2 set to 1, the other five to 0.
        if (loadSaveSlot() != 0) {
            saveFlags = new byte[8];
            optionRows = new byte[8][];
            saveFlags[0] = 1;
            saveFlags[1] = 1;
            saveFlags[2] = 1;
            saveFlags[3] = 0;
            saveFlags[4] = 0;
            saveFlags[5] = 0;
            saveFlags[6] = 0;
            saveFlags[7] = 0;
            writeSaveSlot();
        }
    }

    /**
     * Returns the index of an equal string in the pool, appending it first when it is absent, so
     * each distinct string is stored once and screens refer to it by index.
     */
    private final int indexOfString(String needle, Vector haystack) {
        int idx = 0;
        if (haystack == null) {
            haystack = new Vector();
        }
        do {
            // Vector.indexOf compares with equals, so the first hit already has the same length
            // and is returned.
            if ((idx = haystack.indexOf(needle, idx)) == -1) {
                haystack.addElement(needle);
                idx = haystack.size() - 1;
                return idx;
            }
        } while (((String) haystack.elementAt(idx)).length() != needle.length());
        return idx;
    }

    /**
     * Builds the current screen after a state change. With loadPending set it creates the loader
     * thread and switches to dialog 15. Otherwise it runs enterScreen, adds items computed at
     * runtime for some screens, restores the remembered selection, and only then starts the
     * loader.
     */
    private final void startLoadTask() {
        refreshMode = 0;
        worker = null;

        if (loadPending) {
            // The loader advances the progress for dialog 15. For screen 6 it sets up the layout,
            // cell and background counts, images and a new game setup; for 13 it enters the
            // starting or restored substate. It ends with setScreen(nextState) and clears busy.
            worker = new Thread() {
                public final void run() {
                    synchronized (this) {
                        setBusy(true);
                        setProgress(0);
                        loadPending = false;

                        long start = System.currentTimeMillis();

                        switch (nextState) {
                            case 6:
                                setProgress(0);
                                setProgressMax(6);
                                // layout is allocated here, before loadUiImages and startGame fill
                                // it and read it.
                                layout = new short[19][2];
                                incProgress();
                                // If no cell skin is found, the MIDlet ends.
                                cellCount = countImages("cell_");
                                if (cellCount == 0) {
                                    destroyApp(true);
                                }
                                incProgress();
                                incProgress();
                                bgCount = countImages("bg_");
                                incProgress();
                                loadUiImages();
                                incProgress();
                                startGame();
                                incProgress();
                                break;
                            case 13:
                                setProgressMax(2);
                                // 200 means a new game: start at 201 with the clock at zero. Any
                                // other value resumes the substate restored into savedSubState.
                                if (subState == 200) {
                                    setSubState(201);
                                    elapsedMs = 0L;
                                    resumeTimer();
                                } else {
                                    setSubState(savedSubState);
                                }
                                paused = false;
                                // A restored unfinished game keeps its saved elapsedMs and starts
                                // a new timing segment here.
                                if (subState != 205) {
                                    resumeTimer();
                                }
                                incProgress();
                                incProgress();
                                incProgress();
                                break;
                            default:
                                break;
                        }

                        long elapsed = System.currentTimeMillis() - start;
                        if (elapsed < 0L) {
                            try {
                                Thread.sleep(0L - elapsed);
                            } catch (Exception ex) {
                            }
                        }
                        setScreen(nextState);
                        setBusy(false);
                    }
                }
            };
            // The progress dialog shows while the thread works, and the switch below matches no
            // case for state 15.
            state = 15;
        } else if (state != 13) {
            enterScreen(state);
        }

        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                boolean missing = false;
                try {
                    // Splash images are named by state, /65001.png to /65005.png.
                    splashImage = Image.createImage(new StringBuffer().append("/").append(65000 + state).append(".png").toString());
                } catch (Exception e) {
                    missing = true;
                }
                if (missing) {
                    // The inner call has built and started the next screen, its worker included.
                    if (state == 5) {
                        switchScreen(6, true);
                    } else {
                        setScreen(state + 1);
                    }
                    return;
                } else {
                    lastTick = System.currentTimeMillis();
                }
                // Entering the last splash screen starts track 0 when saveFlags[2] is not 0.
                if (state == 5 && saveFlags[2] != 0) {
                    soundManager.playTrack(0);
                }
                break;
            }
            case 6:
                splashImage = null;
                if (history != null) {
                    history.removeAllElements();
                }
                break;
            case 7:
                loadStats();
                // Statistics menu: one row per level, with commands 30 to 32 choosing which level
                // to show.
                if (levelSizes.length >= 1) {
                    listItems.addElement(new Integer(indexOfString(lookupString(13), stringPool)));
                    itemCommands.addElement(new Integer(30));
                    itemCount++;
                }
                if (levelSizes.length >= 2) {
                    listItems.addElement(new Integer(indexOfString(lookupString(47), stringPool)));
                    itemCommands.addElement(new Integer(31));
                    itemCount++;
                }
                if (levelSizes.length >= 3) {
                    listItems.addElement(new Integer(indexOfString(lookupString(11), stringPool)));
                    itemCommands.addElement(new Integer(32));
                    itemCount++;
                }
                break;
            case 8:
                if (saveBackup == null) {
                    saveBackup = new byte[8];
                }
                // Keep the settings as they were on entry so that command 13 can undo changes.
                System.arraycopy(saveFlags, 0, saveBackup, 0, saveFlags.length);
                break;
            case 10: {
                char[] dateChars = "25-09-2009".toCharArray();
                String copyright = new StringBuffer().append("(c) 20").append(dateChars[8]).append(dateChars[9]).append(", \n").append(lookupString(83)).toString();
                String[] lines = wrapText(copyright, fonts[5],
                        164 - (layout[15][0] / 2 + 2 - 6) - 2 - 3 - 3, 0);
                for (int iLine = 0; iLine < lines.length; iLine++) {
                    addTextLines(lines[iLine], -1, 0);
                }
                addTextLines(lookupString(1), -1, 0);
                // The version line shows the MIDlet-Version property of the application.
                addTextLines(new StringBuffer().append("v.").append(getAppProperty("MIDlet-Version")).toString(), -1, 0);
                String info = lookupString(9);
                String[] infoLines = wrapText(info, fonts[5], 164 - (layout[15][0] / 2 + 2 - 6), 0);
                for (int iLine = 0; iLine < infoLines.length; iLine++) {
                    addTextLines(infoLines[iLine], -1, 0);
                }
                break;
            }
            case 18:
                addTextLines(lookupString(26), -1, 0);
                break;
            case 19:
                addTextLines(lookupString(18), -1, 0);
                break;
            case 20: {
                // Help text: five entries of the form "a, b: c" and two of the form "a: b",
                // separated by blank lines and wrapped as one block.
                StringBuffer sb = new StringBuffer();
                sb.append(lookupString(31));
                sb.append(", ");
                sb.append(lookupString(34));
                sb.append(": ");
                sb.append(lookupString(74));
                sb.append("\n");
                sb.append("\n");
                sb.append(lookupString(29));
                sb.append(", ");
                sb.append(lookupString(36));
                sb.append(": ");
                sb.append(lookupString(72));
                sb.append("\n");
                sb.append("\n");
                sb.append(lookupString(30));
                sb.append(", ");
                sb.append(lookupString(38));
                sb.append(": ");
                sb.append(lookupString(73));
                sb.append("\n");
                sb.append("\n");
                sb.append(lookupString(28));
                sb.append(", ");
                sb.append(lookupString(40));
                sb.append(": ");
                sb.append(lookupString(71));
                sb.append("\n");
                sb.append("\n");
                sb.append(lookupString(27));
                sb.append(", ");
                sb.append(lookupString(37));
                sb.append(": ");
                sb.append(lookupString(70));
                sb.append("\n");
                sb.append("\n");
                sb.append(lookupString(32));
                sb.append(": ");
                sb.append(lookupString(57));
                sb.append("\n");
                sb.append("\n");
                sb.append(lookupString(45));
                sb.append(": ");
                sb.append(lookupString(6));
                addTextLines(sb.toString(), -1, 0);
                break;
            }
            // A continue row (command 5) appears only when a save exists for this mode.
            case 24:
                if (recordStoreExists(3)) {
                    listItems.addElement(new Integer(indexOfString(lookupString(7), stringPool)));
                    itemCommands.addElement(new Integer(5));
                    itemCount++;
                }
                break;
            case 25:
                if (recordStoreExists(4)) {
                    listItems.addElement(new Integer(indexOfString(lookupString(7), stringPool)));
                    itemCommands.addElement(new Integer(5));
                    itemCount++;
                }
                break;
            case 28:
                // Level selection: every row uses command 2, and the selected index picks the
                // level.
                for (int i = 0; i < levelSizes.length; i++) {
                    if (i == 0) {
                        listItems.addElement(new Integer(indexOfString(lookupString(13), stringPool)));
                        itemCommands.addElement(new Integer(2));
                        itemCount++;
                    }
                    if (i == 1) {
                        listItems.addElement(new Integer(indexOfString(lookupString(47), stringPool)));
                        itemCommands.addElement(new Integer(2));
                        itemCount++;
                    }
                    if (i == 2) {
                        listItems.addElement(new Integer(indexOfString(lookupString(11), stringPool)));
                        itemCommands.addElement(new Integer(2));
                        itemCount++;
                    }
                }
                break;
            case 30:
            case 31:
            case 32: {
                addTextLines(lookupString(81), -1, 0);
                // Values are added with indent 1, so each sits one space in under its heading.
                addTextLines(String.valueOf(moveCounts[currentSlot]), -1, 1);
                addTextLines(lookupString(80), -1, 0);
                // Time as mm:ss. For example, 95000 ms shows 01:35.
                long totalSec = times[currentSlot] / 1000L;
                int secs = (int) (totalSec % 60L);
                int mins = (int) ((totalSec - secs) / 60L);
                addTextLines(new StringBuffer().append(mins < 10 ? "0" : "").append(mins).append(":").append(secs < 10 ? "0" : "").append(secs).toString(), -1, 1);
                addTextLines(lookupString(10), -1, 0);
                // The date is shown as day.month.year, in the order it was stored.
                addTextLines(new StringBuffer().append(dates[currentSlot][0]).append(".").append(dates[currentSlot][1]).append(".").append(dates[currentSlot][2]).toString(), -1, 1);
                break;
            }
            case 33:
                if (moreGames != null) {
                    moreGames.activate();
                }
                break;
            default:
                break;
        }

        // Restore the list position remembered for this screen. A selection at or past the item
        // count resets to 0.
        if (canvas != null) {
            selected = getStoredSelection(state);
            if (itemCount <= selected) {
                selected = 0;
            }
            scrollOffset = getStoredScroll(state);
        }

        // The loader starts only now, after this screen's fields have been set up.
        if (worker != null) {
            worker.start();
        }
        listReady = true;
    }

    /**
     * Runs before state changes. It drops splash images, stops all sound when leaving settings
     * with saveFlags[2] at 0, and stores list selections so a return to the screen restores them.
     */
    private final void clearScreenState() {
        switch (state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                splashImage = null;
                break;
            case 8:
                if (saveFlags[2] == 0) {
                    soundManager.stopAll();
                }
                break;
            // Leaving the loading dialog clears the maximum, so the bar shows empty the next time.
            case 15:
                progressMax = 0;
                break;
            default:
                break;
        }

        switch (screenType & 0x0F) {
            case 1:
                textItems = null;
                break;
            case 2:
                storeItemFlags(state, selected, scrollOffset);
                itemCommands = null;
                listItems = null;
                break;
            case 5:
                storeItemFlags(state, selected, scrollOffset);
                listItems = null;
                labels = null;
                itemCommands = null;
                break;
            default:
                break;
        }
        // Soft keys are rebuilt by enterScreen for every screen.
        softKeys = null;
    }

    /**
     * Carries out a command id. Bit 0x400 pushes the current screen and opens screen cmdId &
     * 0x3ff, and 6 goes back through history. The remaining ids are fixed actions on games,
     * statistics and settings. back is not used in deciding.
     */
    public final void handleCommand(int cmdId, boolean back) {
        if ((cmdId & 0x400) != 0) {
            pushHistory(state);
            setScreen(cmdId & 0x3ff);
            return;
        }
        if ((cmdId & 0x3ff) == 6) {
            storeItemFlags(state, 0, 0);
            screenType &= ~0xf0;
            setScreen(popHistory());
            return;
        }
        switch (cmdId & 0x3ff) {
            case 1:
                destroyApp(true);
                return;
            case 7:
                // Clears the shown level's best result, saves it, and reopens that level's
                // statistics screen.
                moveCounts[currentSlot] = 0;
                times[currentSlot] = 0L;
                dates[currentSlot][0] = 0;
                dates[currentSlot][1] = 0;
                dates[currentSlot][2] = 0;
                saveStats();
                switch (currentSlot) {
                    case 0:
                        setScreen(30);
                        break;
                    case 1:
                        setScreen(31);
                        break;
                    case 2:
                        setScreen(32);
                        break;
                    default:
                        break;
                }
                return;
            case 20:
                // Single player uses screen 24 and save slot 3; two players use screen 25 and slot
                // 4.
                twoPlayer = false;
                setScreen(24);
                return;
            case 21:
                twoPlayer = true;
                setScreen(25);
                return;
            case 19:
                setScreen(8);
                return;
            case 5:
                prepareScreen();
                // prepareScreen loads the save and sets savedSubState. Copying it into subState
                // makes the loader resume that substate.
                subState = savedSubState;
                switchScreen(13, true);
                return;
            case 30:
                currentSlot = 0;
                setScreen(30);
                return;
            case 31:
                currentSlot = 1;
                setScreen(31);
                return;
            case 32:
                currentSlot = 2;
                setScreen(32);
                return;
            case 2:
                // The selected row of the level list is the level index.
                cardTotal = (short) levelSizes[selected];
                levelIndex = selected;
                // subState 200 tells the loader this is a new game: it starts at 201 with the
                // clock at zero. It is set first, so a 212 left from a rematch does not make
                // resetGame build the rematch board.
                subState = 200;
                resetGame();
                switchScreen(13, true);
                return;
            case 34:
                if (twoPlayer) {
                    setScreen(25);
                    return;
                }
                setScreen(24);
                return;
            case 22:
                // New game from 24 or 25: if a save is present, screen 26 or 27 opens first;
                // otherwise the level list 28 opens.
                if (state == 24) {
                    if (recordStoreExists(3)) {
                        setScreen(26);
                        return;
                    }
                    setScreen(28);
                    return;
                }
                if (state == 25) {
                    if (recordStoreExists(4)) {
                        setScreen(27);
                        return;
                    }
                    setScreen(28);
                    return;
                }
                return;
            case 35:
                switch (currentSlot) {
                    case 0:
                        setScreen(30);
                        break;
                    case 1:
                        setScreen(31);
                        break;
                    case 2:
                        setScreen(32);
                        break;
                    default:
                        break;
                }
                return;
            case 13:
                System.arraycopy(saveBackup, 0, saveFlags, 0, saveFlags.length);
                // restore the backup, then save the settings as for 12
            case 12: {
                writeRecord(1, saveFlags);
                setScreen(6);
                return;
            }
            case 500:
                // Acts like select on the current list row.
                if (itemCommands != null && itemCommands.size() > 0) {
                    handleCommand(((Integer) itemCommands.elementAt(selected)).intValue() & 0x3fff, false);
                    return;
                }
                return;
            case 100:
                return;
            default:
                return;
        }
    }

    /**
     * Runs the entry actions of a substate. setSubState calls it after storing the new value.
     */
    private final void enterSubState() {
        switch (subState) {
            // 201 clears the last result and then continues into 203's actions, which clear
            // waitingInput.
            case 201:
                lastResult = -1;
            case 203:
                waitingInput = false;
                if (savedSubState != 200) {
                    savedSubState = 200;
                    return;
                }
                break;
            // A savedSubState other than 200 marks a game just restored from a save. The first
            // substate entry then only clears that marker, because the saved board already holds
            // the face-up value and bumping it again would push it to 2 * maxCard or more.
            case 202:
            case 204:
                animFrames = 1;
                loadCardImage();
                if (savedSubState == 200) {
                    animMode = 1;
                    animTimer = 1;
                    turnCardUp(cursorRow, cursorCol);
                } else {
                    savedSubState = 200;
                }
                // Track 4 plays for the first card. After the second card, track 6 plays for a
                // match and 5 for a miss.
                if (subState == 202 && saveFlags[2] == 1) {
                    soundManager.playTrack(4);
                }
                if (subState == 204) {
                    if (board[selRow][selCol] - maxCard == board[pickRow][pickCol] - maxCard) {
                        if (saveFlags[2] == 1) {
                            soundManager.playTrack(6);
                        }
                    } else if (saveFlags[2] == 1) {
                        soundManager.playTrack(5);
                    }
                }
                busy = false;
                return;
            case 205:
                // A finished game that is not a draw clears the restore marker.
                if (savedSubState != 200 && pairs != pairsP2) {
                    savedSubState = 200;
                }
                if (!twoPlayer) {
                    loadStats();
                    // MONTH counts from 0, hence the + 1.
                    Calendar calendar = Calendar.getInstance();
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int month = calendar.get(Calendar.MONTH) + 1;
                    int year = calendar.get(Calendar.YEAR);
                    // Best record per level. A first result is always stored. With equal moves the
                    // shorter time wins, and fewer moves win regardless of time. A worse result
                    // only plays track 7. Times are capped at 3599000 ms, the 59:59 the clock
                    // can show.
                    if (moveCounts[levelIndex] == 0) {
                        moveCounts[levelIndex] = moves;
                        times[levelIndex] = elapsedMs;
                        if (times[levelIndex] > 3599000L) {
                            times[levelIndex] = 3599000L;
                        }
                        dates[levelIndex][0] = day;
                        dates[levelIndex][1] = month;
                        dates[levelIndex][2] = year;
                        if (saveFlags[2] == 1) {
                            soundManager.playTrack(8);
                        }
                    } else if (moveCounts[levelIndex] == moves) {
                        if (times[levelIndex] > elapsedMs) {
                            times[levelIndex] = elapsedMs;
                            if (times[levelIndex] > 3599000L) {
                                times[levelIndex] = 3599000L;
                            }
                            dates[levelIndex][0] = day;
                            dates[levelIndex][1] = month;
                            dates[levelIndex][2] = year;
                            if (saveFlags[2] == 1) {
                                soundManager.playTrack(8);
                            }
                        }
                    } else if (moveCounts[levelIndex] > moves) {
                        moveCounts[levelIndex] = moves;
                        times[levelIndex] = elapsedMs;
                        if (times[levelIndex] > 3599000L) {
                            times[levelIndex] = 3599000L;
                        }
                        dates[levelIndex][0] = day;
                        dates[levelIndex][1] = month;
                        dates[levelIndex][2] = year;
                        if (saveFlags[2] == 1) {
                            soundManager.playTrack(8);
                        }
                    } else if (saveFlags[2] == 1) {
                        soundManager.playTrack(7);
                    }
                    // A finished single-player game deletes save slot 3, so screen 24 no longer
                    // offers to continue.
                    if (recordStoreExists(3)) {
                        deleteSlot(3);
                    }
                    saveStats();
                    return;
                }
                // Two-player end: string 12 for a draw, 58 or 59 for the winner. Then the stack
                // count-up starts.
                if (pairs == pairsP2) {
                    resultStringId = 12;
                } else if (pairs > pairsP2) {
                    resultStringId = 58;
                    flashTimer = 4;
                    turnFlash = true;
                } else {
                    resultStringId = 59;
                    flashTimer = 4;
                    turnFlash = true;
                }
                countingUp = true;
                counter = 1;
                if (saveFlags[2] == 1) {
                    soundManager.playTrack(10);
                }
                // The finished two-player save is deleted.
                if (recordStoreExists(4)) {
                    deleteSlot(4);
                    return;
                }
                break;
            // Compare the pair, then go to game over or to the result display.
            case 207:
                waitingInput = false;
                lastResult = checkMatch();
                if (gameOver) {
                    animMode = 0;
                    setSubState(205);
                    return;
                }
                setSubState(209);
                return;
            case 209:
                if (savedSubState != 200) {
                    savedSubState = 200;
                }
                // Reset the blink and match countdowns for the result display.
                flashTimer = 4;
                timerLeft = 6;
                break;
            default:
                break;
        }
    }

    /**
     * Per-tick update. In the game it refreshes sessionDelta, advances the count-up and blink
     * counters, steps flip animations and runs the match countdown. On other screens it runs
     * tickTimers, and state 33 defers to the games panel.
     */
    public final void updateTick() {
        if (state == 33 && moreGames != null) {
            moreGames.tick();
            return;
        }
        if (state == 13) {
            if (timing) {
                sessionDelta = System.currentTimeMillis() - startTime;
            }
            if (countingUp) {
                counter++;
            }
            // The blink counter runs during a result or game over only with turnFlash set, and
            // always in 214.
            if (subState == 209 && turnFlash || subState == 205 && turnFlash) {
                if (flashTimer > 0) {
                    flashTimer--;
                } else {
                    flashTimer = 4;
                }
            }
            if (subState == 214) {
                if (flashTimer > 0) {
                    flashTimer--;
                } else {
                    flashTimer = 4;
                }
            }
            // animTimer is drained to 0 each tick and set back to 1 after an animation step.
            while (animTimer > 0) {
                animTimer--;
            }
            // Turning up steps frames 1 to 3, then sets waitingInput so that the preview shows.
            if (animMode == 1) {
                if (animFrames < 3) {
                    animFrames++;
                } else {
                    animMode = 0;
                    waitingInput = true;
                }
                animTimer = 1;
            } else if (animMode == -1) {
                // Turning back steps frames down to 1, then both chosen cells lose their face-up
                // offset, the choices are cleared and play returns to 201.
                if (animFrames > 1) {
                    animFrames--;
                } else {
                    animMode = 0;
                    // Only cells that are still face up lose the offset.
                    if (board[selRow][selCol] >= maxCard && board[selRow][selCol] > -1) {
                        board[selRow][selCol] -= maxCard;
                    }
                    if (board[pickRow][pickCol] >= maxCard && board[pickRow][pickCol] > -1) {
                        board[pickRow][pickCol] -= maxCard;
                    }
                    selRow = -1;
                    selCol = -1;
                    pickRow = -1;
                    pickCol = -1;
                    setSubState(201);
                }
                animTimer = 1;
            }
            switch (subState) {
                case 209:
                    // After a match, timerLeft counts from 6 to 0 and wraps, driving
                    // drawCellFrame's two colors.
                    if (lastResult == 1) {
                        if (timerLeft == 0) {
                            timerLeft = 6;
                            break;
                        }
                        timerLeft--;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        tickTimers();
    }

    /**
     * Per-frame entry: resets the scroll slot counter, applies a pending scroll reset once, and
     * hands off to the game, the games panel or the menu painter.
     */
    public final void paint(Graphics g) {
        drawCount = 0;
        if (refreshMode != -1) {
            resetScrollStates(refreshMode);
            refreshMode = -1;
        }
        if (state == 13) {
            paintGameScreen(g);
            return;
        }
        if (state == 33 && moreGames != null) {
            moreGames.paintPanel(g);
            return;
        }
        paintScreen(g);
    }

    /**
     * Static setters used by the loader thread. Each returns the value it stored.
     */
    public static final boolean setBusy(boolean bl) {
        MemEngine.busy = bl;
        return bl;
    }

    public static final int setProgress(int n) {
        MemEngine.progressValue = n;
        return n;
    }

    public static final int setProgressMax(int n) {
        MemEngine.progressMax = n;
        return n;
    }

    /**
     * Advances the loading bar by one step and returns the new value.
     */
    public static final int incProgress() {
        return ++MemEngine.progressValue;
    }
}
