/*
 * Plays the game through the Phone driver: it checks the board a level deals, turns cards one at a
 * time, plays single and two-player games to the end, and reads best results back from the record
 * store. Each test starts a fresh emulator with an empty record store. Games within one test share
 * that store, so later games compete with earlier results.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class GameTest {
    /** Moves of a level in record 2 of store BS2: after three 8-byte times, 4 bytes each. */
    private static int bestMoves(int level) {
        byte[] data = Phone.record(2);
        // Level 0 reads bytes 24 to 27 and level 1 reads bytes 28 to 31.
        int i = 24 + 4 * level;
        // The first byte is the lowest, so bytes 5, 0, 0, 0 give 5. The top byte needs no mask
        // because shifting it by 24 drops its sign-extended bits.
        return (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | data[i + 3] << 24;
    }

    @Test
    public void aLevelStartsAShuffledBoardOfItsSize() {
        // Stops before a level is picked, so the level list itself can be checked.
        Phone phone = Phone.start().choose("Play").choose("Single player").choose("New game");
        assertEquals(28, phone.state());
        assertEquals(Arrays.asList("Easy", "Medium", "Hard"), phone.items());
        phone.choose("Medium");
        // Dealing happens after the choice, so the test polls for the board instead of reading it
        // at once.
        phone.waitFor(() -> phone.state() == 13 && phone.integer("subState") == 201, 10);
        int[][] board = phone.board();
        assertEquals(16, board.length * board[0].length);
        // There are twelve slots, so a card value outside 0 to 11, such as a removed card's -1,
        // throws here and fails the test.
        int[] count = new int[12];
        for (int[] row : board) {
            for (int card : row) {
                count[card]++;
            }
        }
        // The 16 cells must form exactly eight pairs: eight values seen twice and every other
        // value absent.
        assertEquals(8, Arrays.stream(count).filter(n -> n == 2).count());
        assertEquals(0, Arrays.stream(count).filter(n -> n != 0 && n != 2).count());
    }

    @Test
    public void aSinglePlayerGameIsPlayedToTheEnd() {
        Phone phone = Phone.start().newGame("Single player", "Easy");
        // RIGHT and 54 (MIDP KEY_NUM6) move right, and DOWN and 56 (KEY_NUM8) move down. The
        // asserted cell is where these four presses land on the Easy board.
        phone.press(Phone.RIGHT, 54, Phone.DOWN, 56);
        assertEquals(1, phone.integer("cursorRow"));
        assertEquals(2, phone.integer("cursorCol"));
        // The opposite keys, UP, 52, LEFT and 50, bring the cursor back to the top-left cell.
        phone.press(Phone.UP, 52, Phone.LEFT, 50);
        assertEquals(0, phone.integer("cursorRow"));
        assertEquals(0, phone.integer("cursorCol"));

        int[][] miss = phone.cells(false);
        // The row is copied before the move, so it can be compared once the cards turn back.
        int[] first = phone.board()[miss[0][0]].clone();
        phone.turn(miss[0][0], miss[0][1]);
        // Turning the first card moves subState from 201 to 202, and FIRE then moves it to 203.
        assertEquals(202, phone.integer("subState"));
        phone.press(Phone.FIRE);
        assertEquals(203, phone.integer("subState"));
        phone.press(Phone.FIRE);
        assertEquals("the card already up is not turned again", 203, phone.integer("subState"));
        phone.turn(miss[1][0], miss[1][1]);
        // The second card gives 204. FIRE settles the miss at 209, and one more FIRE turns both
        // cards back; that ends when animMode returns to 0.
        assertEquals(204, phone.integer("subState"));
        phone.press(Phone.FIRE);
        assertEquals(209, phone.integer("subState"));
        phone.press(Phone.FIRE);
        phone.waitFor(() -> phone.integer("animMode") == 0, 5);
        assertEquals(201, phone.integer("subState"));
        assertArrayEquals("both cards turn back", first, phone.board()[miss[0][0]]);
        assertEquals(1, phone.integer("moves"));

        int[][] pair = phone.cells(true);
        phone.move(pair[0], pair[1]);
        // A matched pair leaves the board as -1, which cells() skips.
        assertEquals(-1, phone.board()[pair[0][0]][pair[0][1]]);
        assertEquals(1, phone.integer("pairs"));
        // The cursor still rests on the second removed cell, so this FIRE must not start a turn.
        phone.press(Phone.FIRE);
        assertEquals("a removed card is not turned", 201, phone.integer("subState"));

        phone.playOut();
        assertEquals(205, phone.integer("subState"));
        // One miss and four pair moves make 5, which becomes the first best result for level 0.
        assertEquals(5, phone.integer("moves"));
        assertTrue(phone.time("elapsedMs") > 0);
        assertEquals(5, bestMoves(0));
        phone.press(Phone.FIRE);
        assertEquals(6, phone.state());
    }

    @Test
    public void aBestResultIsReplacedOnlyByABetterOne() {
        Phone phone = Phone.start().newGame("Single player", "Easy");
        int[][] miss = phone.cells(false);
        phone.move(miss[0], miss[1]);
        phone.playOut();
        phone.press(Phone.FIRE);
        assertEquals(5, bestMoves(0));

        phone.newGame("Single player", "Easy");
        miss = phone.cells(false);
        // Missing the same two cells twice makes 6 moves, which is worse than 5, so the stored
        // value must stay.
        phone.move(miss[0], miss[1]).move(miss[0], miss[1]);
        phone.playOut();
        phone.press(Phone.FIRE);
        assertEquals(5, bestMoves(0));

        phone.newGame("Single player", "Easy");
        // With no miss the game takes 4 moves, which replaces the stored 5.
        phone.playOut();
        phone.press(Phone.FIRE);
        assertEquals(4, bestMoves(0));
    }

    @Test
    public void twoPlayersTakeTurnsAndTheEndNamesTheWinner() {
        Phone phone = Phone.start().newGame("Two players", "Easy");
        assertEquals(1, phone.integer("turn"));
        int[][] miss = phone.cells(false);
        phone.move(miss[0], miss[1]);
        // Player 1 starts.
        assertEquals("a miss passes the turn", 2, phone.integer("turn"));
        int[][] pair = phone.cells(true);
        phone.move(pair[0], pair[1]);
        assertEquals("a pair keeps it", 2, phone.integer("turn"));
        assertEquals(1, phone.integer("pairsP2"));
        // pairsP2 counts player 2's pairs and pairs counts player 1's.
        assertEquals(0, phone.integer("pairs"));
        // Player 2 keeps the turn on each pair, so it takes the remaining three and ends with
        // four.
        phone.playOut();
        assertEquals(205, phone.integer("subState"));
        assertEquals(4, phone.integer("pairsP2"));
        assertEquals("Player 2 wins", phone.string(phone.integer("resultStringId")));
        phone.press(Phone.FIRE);
        assertEquals(6, phone.state());
    }

    /** Plays a two-player game of Easy to a draw, two pairs each, and goes on to the rematch. */
    private static Phone draw() {
        Phone phone = Phone.start().newGame("Two players", "Easy");
        int[][] miss = phone.cells(false);
        // Player 1 misses, and player 2 takes two pairs.
        phone.move(miss[0], miss[1]);
        for (int i = 0; i < 2; i++) {
            int[][] pair = phone.cells(true);
            phone.move(pair[0], pair[1]);
        }
        miss = phone.cells(false);
        // Player 2 misses, so player 1 plays out the last two pairs and the score ends at two
        // each.
        phone.move(miss[0], miss[1]);
        assertEquals(1, phone.integer("turn"));
        phone.playOut();
        assertEquals(205, phone.integer("subState"));
        assertEquals("A draw!", phone.string(phone.integer("resultStringId")));
        // After a draw, FIRE leads to the rematch offer, subState 212, rather than the menu.
        phone.press(Phone.FIRE);
        assertEquals(212, phone.integer("subState"));
        return phone;
    }

    @Test
    public void aDrawOffersARematchOnANewBoard() {
        Phone phone = draw();
        phone.press(Phone.FIRE);
        assertEquals(201, phone.integer("subState"));
        int[][] board = phone.board();
        // The rematch board has 10 cells, two more than Easy, and both scores start again at zero.
        assertEquals(10, board.length * board[0].length);
        assertEquals(0, phone.integer("pairs") + phone.integer("pairsP2"));
    }

    @Test
    public void aNewGameAfterLeavingTheRematchHasTheBoardOfItsLevel() {
        Phone phone = draw();
        // The two soft keys leave the rematch offer for the main menu, which newGame starts from.
        phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT).newGame("Two players", "Easy");
        int[][] board = phone.board();
        // The board is back to Easy's 8 cells, so the larger rematch board does not carry into the
        // next game.
        assertEquals(8, board.length * board[0].length);
    }
}
