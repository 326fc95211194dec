import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays tracks described by rows of trackTable. The players slot for each row holds that row's
 * Player, or null when none is open.
 */
public final class SoundManager implements PlayerListener {
    // Format: { trackId, resourceIndex, preload, keepPlayer, type, loopCount, unused, async, stopPriority }
    private byte[][] trackTable;
    public Object[] players;
    private int activeIndex;
    private int lastStartedIndex;
    public int nextTrack;

    public final void preloadAll() {
        // players is parallel to trackTable, so a row index also indexes its player.
        this.players = new Object[this.trackTable.length];
        for (int i = 0; i < this.trackTable.length; i++) {
            // Column 2 marks rows to create up front. Every row in the constructor has 0 here, so
            // this creates nothing.
            if (this.trackTable[i][2] == 1) {
                createPlayer(i);
            }
        }
    }

    public final void playTrack(int trackIndex) {
        // The argument is matched against column 0, the track id. activeIndex is the row found, or
        // -1 if no row has that id.
        this.activeIndex = findTrackIndex(trackIndex);
        if (this.activeIndex < 0) {
            return;
        }
        for (int i = 0; i < this.players.length; i++) {
            // Stops every row whose stopPriority is at or below the new track's. stopTrack takes
            // an id, and works with a row number only because each row's id equals its row index.
            if (this.trackTable[i][8] <= this.trackTable[this.activeIndex][8]) {
                stopTrack(i);
            }
        }
        // Stops and closes the player of every row that is not kept (column 3 is 0) and nulls its
        // slot. Kept players stay open and are restarted without being created again.
        for (int i = 0; i < this.players.length; i++) {
            if (this.trackTable[i][3] == 0) {
                stopTrack(i);
                if (this.players[i] != null) {
                    ((Player) this.players[i]).close();
                    this.players[i] = null;
                }
            }
        }
        // Column 7 runs creation and start on a new thread, so the caller does not wait while the
        // resource loads and prefetches.
        if (this.trackTable[this.activeIndex][7] == 1) {
            new Thread() {
                // The row is taken when the thread is made, so a later playTrack call that
                // changes activeIndex does not change the track this thread plays.
                private final int index = activeIndex;

                public final void run() {
                    if (trackTable[index][2] == 1) {
                        startPlayer(index);
                        return;
                    }
                    createPlayer(index);
                    startPlayer(index);
                }
            }.start();
        } else if (this.trackTable[this.activeIndex][2] == 1) {
            startPlayer(this.activeIndex);
        } else {
            createPlayer(this.activeIndex);
            startPlayer(this.activeIndex);
        }
    }

    public final void stopTrack(int trackIndex) {
        int idx;
        // The argument is a track id, not a row index. Unknown ids are ignored.
        if ((idx = findTrackIndex(trackIndex)) < 0) {
            return;
        }
        stopPlayer(idx);
    }

    public final void stopAll() {
        // Stops players but leaves them open, so they can be restarted without being created
        // again.
        for (int i = this.trackTable.length - 1; i >= 0; i--) {
            stopPlayer(i);
        }
    }

    private final void stopPlayer(int index) {
        // Only types 6, 7 and 10 ever get a player, so other types have nothing to stop. Stop
        // failures are swallowed.
        switch (this.trackTable[index][4]) {
            case 6:
            case 7:
            case 10:
                if (this.players[index] != null) {
                    Player player = (Player) this.players[index];
                    try {
                        player.stop();
                        return;
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                break;
        }
    }

    private final synchronized void createPlayer(int index) {
        // Does nothing if the slot already holds a player. Synchronized, so two threads playing
        // the same row build one player between them.
        if (this.players[index] != null) {
            return;
        }
        String ext = null;
        String type = null;
        switch (this.trackTable[index][4]) {
            case 6:
                ext = ".mid";
                type = "audio/midi";
                break;
            case 7:
                ext = ".iml";
                type = "audio/imelody";
                break;
            case 8:
            case 9:
            default:
                // Types 8, 9 and unknown types never get a player.
                return;
            case 10:
                ext = ".amr";
                type = "audio/amr";
                break;
        }
        if (this.players[index] == null && ext != null && type != null) {
            InputStream jad = null;
            try {
                // The path is "/" + resourceIndex + extension. Row 4, for example, loads
                // "/10.mid". If the resource is missing, jad stays null and the createPlayer call
                // below fails.
                jad = getClass().getResourceAsStream(new StringBuffer().append("/").append(this.trackTable[index][1]).append(ext).toString());
            } catch (Exception e) {
            }
            try {
                // Any failure leaves the slot null. prefetch moves the player to PREFETCHED, which
                // startPlayer requires.
                this.players[index] = Manager.createPlayer(jad, type);
                if (this.players[index] != null) {
                    ((Player) this.players[index]).addPlayerListener(this);
                    ((Player) this.players[index]).prefetch();
                }
                return;
            } catch (Exception e2) {
                return;
            }
        }
    }

    private final void startPlayer(int index) {
        switch (this.trackTable[index][4]) {
            case 6:
            case 7:
            case 10:
                if (this.players[index] != null) {
                    Player player = null;
                    try {
                        player = (Player) this.players[index];
                    } catch (Exception e) {
                    }
                    // Start only a prefetched player, and only while the last started one is not playing
                    if (player.getState() == Player.PREFETCHED && (this.players[this.lastStartedIndex] == null || ((Player) this.players[this.lastStartedIndex]).getState() != Player.STARTED)) {
                        // A negative loopCount loops forever. Otherwise the track plays loopCount
                        // + 1 times, so 0 plays it once and setLoopCount never receives 0.
                        if (this.trackTable[index][5] < 0) {
                            player.setLoopCount(-1);
                        } else {
                            player.setLoopCount(this.trackTable[index][5] + 1);
                        }
                        try {
                            player.start();
                            // Only a successful start updates lastStartedIndex.
                            this.lastStartedIndex = index;
                        } catch (Exception e2) {
                        }
                        // With keepPlayer 0 the reference is dropped once the track starts, so the
                        // next play creates a new player.
                        if (this.trackTable[index][3] == 0) {
                            this.players[index] = null;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Linear search. Returns the first row whose id matches, or -1.
     */
    private final int findTrackIndex(int soundId) {
        for (int i = 0; i < this.trackTable.length; i++) {
            if (this.trackTable[i][0] == soundId) {
                return i;
            }
        }
        return -1;
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Acts only when saveFlags[2] is 2.
        if (MemEngine.saveFlags[2] == 2) {
            if (event.equals(PlayerListener.END_OF_MEDIA)) {
                try {
                    player.stop();
                    // At end of media, a random track id from MemEngine.randomBelow(3) + 1 is played
                    // next if state is 13 and the game is not paused. In other unpaused states
                    // track 1 plays. While paused, nothing plays.
                    this.nextTrack = MemEngine.randomBelow(3) + 1;
                    if (MemEngine.state == 13 && !MemEngine.paused) {
                        playTrack(this.nextTrack);
                        return;
                    } else if (MemEngine.state == 13 || MemEngine.paused) {
                        return;
                    } else {
                        playTrack(1);
                        return;
                    }
                } catch (Exception e) {
                    return;
                }
            }
            if (event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.ERROR)) {
                try {
                    player.stop();
                } catch (Exception e2) {
                }
            }
        }
    }

    public SoundManager() {
        // Format: { trackId, resourceIndex, preload, keepPlayer, type, loopCount, unused, async, stopPriority }
        this.trackTable = new byte[][]{
                {0, 0, 0, 1, 6, 0, 0, 1, 0},
                {1, 1, 0, 1, 6, -1, 0, 1, 1},
                {2, 2, 0, 1, 6, -1, 0, 1, 1},
                {3, 3, 0, 1, 6, -1, 0, 1, 1},
                {4, 10, 0, 1, 6, 0, 0, 1, 3},
                {5, 11, 0, 1, 6, 0, 0, 1, 4},
                {6, 12, 0, 1, 6, 0, 0, 1, 4},
                {7, 13, 0, 1, 6, 0, 0, 1, 5},
                {8, 14, 0, 1, 6, 0, 0, 1, 5},
                {9, 20, 0, 1, 6, 0, 0, 1, 5},
                {10, 15, 0, 1, 6, 0, 0, 1, 2}};
        this.nextTrack = 1;
        preloadAll();
    }
}
