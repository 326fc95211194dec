/*
 * Drives the menus through the Phone driver. It covers moving in lists with arrows, number keys
 * and held keys, and the best-results screen and its reset. It also checks whether leaving
 * Settings keeps or drops the sound flag, help scrolling, the About text, the more-games panel
 * with its links and exit notice, Exit, and the rebuild after the screen height changes. Platform
 * requests show up as messages the emulator reports, so one test listens for them. GameCanvas is
 * loaded through the MIDlet's own class loader because each start loads the game's classes afresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;

public class MenuTest {
    @Test
    public void listsMoveSelectGoBackAndRememberTheSelection() {
        Phone phone = Phone.start();
        // DOWN and 56 (MIDP KEY_NUM8) each move the selection one row, which gives row 2. UP and
        // 50 (KEY_NUM2) move back to row 0.
        phone.press(Phone.DOWN, 56);
        assertEquals(2, phone.integer("selected"));
        phone.press(Phone.UP, 50);
        assertEquals(0, phone.integer("selected"));
        // keyRepeated events, as sent while a key is held, move the selection just as presses do.
        phone.repeat(Phone.DOWN).repeat(Phone.DOWN).repeat(Phone.DOWN).repeat(Phone.DOWN);
        assertEquals("a held key repeats the move", 4, phone.integer("selected"));
        phone.press(Phone.FIRE);
        assertEquals(9, phone.state());
        // The DOWN moves the selection inside the submenu. The right soft key returns to the main
        // menu, which still has its own row 4 selected.
        phone.press(Phone.DOWN, Phone.SOFT_RIGHT);
        assertEquals(6, phone.state());
        assertEquals(4, phone.integer("selected"));
        // 53 (KEY_NUM5) opens the row the way FIRE does, and the submenu keeps the row it had.
        phone.press(53);
        assertEquals(9, phone.state());
        assertEquals(1, phone.integer("selected"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(19, phone.state());
    }

    @Test
    public void aBestResultIsShownAndCanBeReset() {
        Phone phone = Phone.start().newGame("Single player", "Easy");
        // Playing Easy without a miss stores 4 moves before the best-results list is opened.
        phone.playOut().press(Phone.FIRE).choose("Best results");
        assertEquals(Arrays.asList("Easy", "Medium", "Hard"), phone.items());
        phone.choose("Easy");
        assertEquals(30, phone.state());
        List<String> lines = phone.lines();
        assertEquals("Moves", lines.get(0));
        assertEquals("4", lines.get(1).trim());
        assertEquals("Time", lines.get(2));
        // The time shows as minutes and seconds and must stay under ten seconds here.
        assertTrue(lines.get(3), lines.get(3).trim().matches("00:0\\d"));
        Calendar today = Calendar.getInstance();
        // The date has no zero padding, and Calendar.MONTH counts from 0, hence the +1.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "." + (today.get(Calendar.MONTH) + 1) + "."
                + today.get(Calendar.YEAR), lines.get(5).trim());

        // The left soft key asks first (state 12). The right one cancels back to state 30 with the
        // result kept.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(12, phone.state());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(30, phone.state());
        assertEquals("4", phone.lines().get(1).trim());
        // Two left presses confirm the reset. The screen shows 0, and the low byte of Easy's moves
        // in store BS2 is cleared too.
        phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals(30, phone.state());
        assertEquals("0", phone.lines().get(1).trim());
        assertEquals(0, Phone.record(2)[24]);
    }

    @Test
    public void theSoundSettingIsKeptOrDropped() {
        Phone phone = Phone.start().choose("Settings");
        assertEquals(Arrays.asList("Sound"), phone.items());
        // Byte 2 of saveFlags is the sound flag, which starts at 1 with an empty store. LEFT
        // toggles it each time.
        assertEquals(1, phone.saveFlags()[2]);
        phone.press(Phone.LEFT);
        assertEquals(0, phone.saveFlags()[2]);
        phone.press(Phone.LEFT);
        assertEquals(1, phone.saveFlags()[2]);
        // RIGHT toggles the flag back to 0, and the left soft key keeps it, so byte 2 of store
        // BS1's record is written as 0.
        phone.press(Phone.RIGHT, Phone.SOFT_LEFT);
        assertEquals(6, phone.state());
        assertEquals(0, Phone.record(1)[2]);

        // The restart keeps the record store, so the game starts with sound off.
        phone = phone.restart();
        assertEquals(0, phone.saveFlags()[2]);
        phone.choose("Settings").press(Phone.RIGHT);
        assertEquals(1, phone.saveFlags()[2]);
        // The right soft key drops the change: the flag in memory returns to 0 and the stored byte
        // is unchanged.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, phone.state());
        assertEquals(0, phone.saveFlags()[2]);
        assertEquals(0, Phone.record(1)[2]);
    }

    @Test
    public void helpPagesScrollLineByLineAndGoBack() {
        Phone phone = Phone.start().choose("Help");
        assertEquals(Arrays.asList("Rules", "Two players", "Controls"), phone.items());
        phone.choose("Rules");
        // The screen lines are the string wrapped at spaces, so joining them with spaces gives the
        // string back.
        assertEquals(phone.string(26), String.join(" ", phone.lines()));
        phone.press(Phone.SOFT_RIGHT).choose("Two players");
        assertEquals(phone.string(18), String.join(" ", phone.lines()));
        phone.press(Phone.SOFT_RIGHT).choose("Controls");
        assertEquals(20, phone.state());
        // last is the highest scroll offset, which is reached when the final line sits in the
        // bottom visible row.
        int last = phone.lines().size() - phone.integer("visibleRows");
        assertTrue(last > 0);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.integer("scrollOffset"));
        // Two presses past the end leave the offset at last, so scrolling stops at the bottom and
        // does not wrap.
        for (int i = 0; i < last + 2; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(last, phone.integer("scrollOffset"));
        phone.press(Phone.UP);
        assertEquals(last - 1, phone.integer("scrollOffset"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(9, phone.state());
    }

    @Test
    public void aboutShowsTheVersionOfTheManifest() {
        Phone phone = Phone.start().choose("About");
        List<String> lines = phone.lines();
        assertEquals(Arrays.asList("(c) 2009,", "Memory developers", "Memory", "v.1.0.0"), lines.subList(0, 4));
        // After the four heading lines, the rest of the text is string 9 wrapped into lines.
        assertEquals(phone.string(9), String.join(" ", lines.subList(4, lines.size())));
    }

    @Test
    public void moreGamesGoesThroughTheEntriesAndOpensTheirLinks() throws Exception {
        List<String> messages = new ArrayList<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        Phone phone = Phone.start().choose("More games");
        // The class has to come from the MIDlet's loader, because the test's own class path would
        // give a different GameCanvas.
        Class<?> canvas = phone.midlet.getClass().getClassLoader().loadClass("GameCanvas");
        assertEquals(33, phone.state());
        Object panel = phone.get("moreGames");
        assertEquals("Slide the tiles into order.", String.join(" ", (String[]) Phone.get(panel, "lines")));
        // Each entry shows its own text. RIGHT from the third entry wraps to the first, and LEFT
        // from the first wraps to the third.
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals("Find more games on the portal.", String.join(" ", (String[]) Phone.get(panel, "lines")));
        phone.press(Phone.RIGHT);
        assertEquals(0, Phone.get(panel, "selected"));
        phone.press(Phone.LEFT);
        assertEquals(2, Phone.get(panel, "selected"));
        // 52 (KEY_NUM4) moves to the middle entry, and the left soft key requests its link, which
        // the emulator reports as a message.
        phone.press(52, Phone.SOFT_LEFT);
        phone.waitFor(() -> messages.stream().anyMatch(m -> m.endsWith("http://localhost/games/blocks")), 5);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(6, phone.state());

        phone.choose("More games");
        // The same panel object is reused on re-entry. These fields make the link key quit after
        // its request, and first without platform requests at all.
        Phone.set(panel, "forceQuit", true);
        Phone.set(panel, "canRequest", false);
        phone.press(53);
        assertEquals("without platform requests the link key does nothing", true, canvas.getField("running").get(null));
        Phone.set(panel, "canRequest", true);
        phone.press(53);
        // With requests allowed, the link key shows the exit notice in the panel instead of
        // leaving at once.
        assertEquals("the exit notice shows first", 33, phone.state());
        String[] notice = (String[]) Phone.get(panel, "messageLines");
        assertNotNull(notice);
        List<String> drawn = new ArrayList<>();
        // A Graphics that only records drawn strings shows whether painting the panel draws every
        // line of the notice.
        panel.getClass().getMethod("paintPanel", Graphics.class).invoke(panel, new Graphics() {
            public void setClip(int x, int y, int width, int height) {}
            public void setFont(Font font) {}
            public void setColor(int rgb) {}
            public void fillRect(int x, int y, int width, int height) {}
            public void drawString(String text, int x, int y, int anchor) {
                drawn.add(text);
            }
        });
        assertTrue(drawn.containsAll(Arrays.asList(notice)));
        // Confirming the notice requests the first entry's link and then the MIDlet ends, leaving
        // the emulator's launcher current.
        phone.press(Phone.SOFT_LEFT);
        phone.waitFor(() -> messages.stream().anyMatch(m -> m.endsWith("http://localhost/games/tiles")), 5);
        phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 5);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone phone = Phone.start().choose("Exit");
        phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 5);
        Class<?> canvas = phone.midlet.getClass().getClassLoader().loadClass("GameCanvas");
        // The static running flag of GameCanvas is cleared when the MIDlet exits.
        assertEquals(false, canvas.getField("running").get(null));
    }

    @Test
    public void aNewScreenSizeRebuildsTheMenuOrRelaysTheBoard() {
        Phone phone = Phone.start().press(Phone.DOWN, Phone.DOWN);
        // The list object is kept so a later check can tell whether a new one was built.
        Object menu = phone.get("listItems");
        Canvas canvas = (Canvas) Display.getDisplay(phone.midlet).getCurrent();
        // Full-screen mode changes the canvas height, and the game must take up the new height.
        canvas.setFullScreenMode(true);
        assertEquals(canvas.getHeight(), phone.integer("screenHeight"));
        assertEquals(6, phone.state());
        assertNotSame(menu, phone.get("listItems"));
        // The menu is rebuilt as a new list, but its selection is kept.
        assertEquals(2, phone.integer("selected"));

        phone.newGame("Single player", "Easy");
        // headerHeight is zeroed so the following check can only pass if the size change computes
        // it again.
        phone.set("headerHeight", (short) 0);
        canvas.setFullScreenMode(false);
        // 204 is the canvas height the handset profile gives outside full-screen mode.
        assertEquals(204, phone.integer("screenHeight"));
        assertEquals(13, phone.state());
        assertTrue(phone.integer("headerHeight") > 0);
    }
}
