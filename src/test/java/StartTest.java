import static org.junit.Assert.assertEquals;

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
}
