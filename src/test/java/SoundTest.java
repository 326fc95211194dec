/*
 * Checks which rows of the sound manager's player table hold a started Player: row 0 on the last
 * splash, then rows 4, 6 and 5 as cards are flipped, matched and missed. It also checks that a
 * pause stops without closing, that two quick plays each get their own player, and that nothing
 * plays with sound off. playing() polls the row for up to 3 seconds until its player reports
 * STARTED.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    private static void playing(Phone phone, int row) {
        phone.waitFor(() -> {
            Player player = phone.player(row);
            return player != null && player.getState() == Player.STARTED;
        }, 3);
    }

    @Test
    public void tracksPlayAtTheLastSplashAndInAGameAndStopInThePause() {
        Phone phone = Phone.boot();
        // Boot does not wait for the menu, so the test can catch the track that starts on the
        // splash, state 5.
        phone.waitFor(() -> phone.state() == 5, 20);
        playing(phone, 0);
        Phone game = phone.menu().newGame("Single player", "Easy");
        int[][] pair = game.cells(true);
        game.turn(pair[0][0], pair[0][1]);
        playing(game, 4);
        Player flip = game.player(4);
        game.press(Phone.FIRE).turn(pair[1][0], pair[1][1]);
        playing(game, 6);
        Player match = game.player(6);
        game.press(Phone.FIRE, Phone.FIRE);
        int[][] miss = game.cells(false);
        game.turn(miss[0][0], miss[0][1]);
        // The flip row keeps the same Player object, and the match row stays open after its sound.
        assertSame("the flip's player is kept for the next flip", flip, game.player(4));
        assertSame("a flip leaves the match sound open", match, game.player(6));
        game.press(Phone.FIRE).turn(miss[1][0], miss[1][1]);
        playing(game, 5);
        game.press(Phone.SOFT_RIGHT);
        // The pause stops the miss sound, leaving its player PREFETCHED rather than closed.
        assertEquals(Player.PREFETCHED, game.player(5).getState());
    }

    @Test
    public void twoQuickPlaysStartEachItsOwnTrack() throws ReflectiveOperationException {
        Phone phone = Phone.start();
        Object soundManager = phone.get("soundManager");
        Method playTrack = soundManager.getClass().getMethod("playTrack", int.class);
        // Tracks 7 and 8 are started back to back, so the second play must not take the place of
        // the first.
        playTrack.invoke(soundManager, 7);
        playTrack.invoke(soundManager, 8);
        phone.waitFor(() -> phone.player(7) != null && phone.player(8) != null, 5);
    }

    @Test
    public void withSoundOffNothingPlays() throws InterruptedException {
        // LEFT turns sound off, and the left soft key keeps the setting.
        Phone phone = Phone.start().choose("Settings").press(Phone.LEFT, Phone.SOFT_LEFT);
        assertEquals(0, phone.saveFlags()[2]);
        int[][] pair = phone.newGame("Single player", "Easy").cells(true);
        phone.turn(pair[0][0], pair[0][1]).press(Phone.FIRE).turn(pair[1][0], pair[1][1]);
        // The half-second sleep gives players time to appear, so the null checks mean no player
        // was created at all.
        Thread.sleep(500);
        assertNull(phone.player(4));
        assertNull(phone.player(6));
    }
}
