/*
 * Drives the game through Phone to check start-up: that the splashes and loader end on the main
 * menu and its seven items, that booting still reaches the menu with the canvas frame thread alive
 * when the last splash image is gone, and that loading a language from a one-entry table with
 * empty data, passed null, gives back the default strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashesAndLoaderLeadToTheMainMenu() {
        Phone phone = Phone.start();
        assertEquals(6, phone.state());
        assertEquals(Arrays.asList("Play", "More games", "Best results", "Settings", "Help", "About", "Exit"),
                phone.items());
    }

    @Test
    public void withoutTheLastSplashTheLoaderFollowsAndTheFrameLoopRunsOn() throws Exception {
        File splash = new File("target/classes/65005.png");
        File aside = new File("target/65005.png");
        // Moves the splash image out of the class path so boot must run without it; the finally
        // block moves it back so the other tests still find it.
        assertTrue(splash.renameTo(aside));
        try {
            Phone phone = Phone.boot().menu();
            // Looks GameCanvas up through the midlet's own class loader so the static thread field
            // read is the one the running game set.
            Class<?> canvas = phone.midlet.getClass().getClassLoader().loadClass("GameCanvas");
            assertTrue(((Thread) canvas.getField("thread").get(null)).isAlive());
        } finally {
            aside.renameTo(splash);
        }
    }

    @Test
    public void aLanguageTableWithoutADeviceLocaleLoadsTheDefaultLanguage() {
        Phone phone = Phone.start();
        phone.set("langMode", (byte) 3);
        phone.set("langTable", new String[][] {{"DE", "DE"}});
        phone.set("langData", new byte[0]);
        // Passing null as the argument, the call must return 0 and leave string 79 as the default
        // "Play".
        assertEquals(0, phone.call("loadLanguage", (Object) null));
        assertEquals("Play", phone.string(79));
    }
}
