/*
 * Plays the game's music and effects through MMAPI players, one per soundTable row. The
 * constructor's preload creates and prefetches the rows marked preloaded. play looks up a sound
 * id, stops sounds of lower priority, creates the player if needed, and starts it only when the
 * last started player is not running. playerUpdate is called by each player; when a track ends and
 * MemEngine.saveFlags[2] is 2, it queues the next track.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
  // Columns: sound id, resource number, preloaded, kept after playing, format, extra loops (-1 = forever), -, -, priority
  private byte[][] soundTable = {
      { 0, 0, 1, 1, 6, 0, 0, 0, 0 }, { 1, 1, 0, 1, 6, -1, 0, 0, 1 }, { 2, 2, 0, 1, 6, -1, 0, 0, 1 },
      { 3, 3, 0, 1, 6, -1, 0, 0, 1 }, { 4, 10, 1, 1, 10, 0, 0, 0, 3 }, { 5, 11, 1, 1, 10, 0, 0, 0, 4 },
      { 6, 12, 1, 1, 10, 0, 0, 0, 4 }, { 7, 13, 1, 1, 6, 0, 0, 0, 5 }, { 8, 14, 1, 1, 6, 0, 0, 0, 5 },
      { 9, 20, 1, 1, 10, 0, 0, 0, 5 }, { 10, 15, 1, 1, 10, 0, 0, 0, 2 } };
  
  /**
   * One player per soundTable row, at the same index; null until created, or when creation failed.
   */
  public Object[] players;
  
  private int currentIndex;
  
  /**
   * Row of the last player started. It starts at 0, and startPlayer checks it before starting
   * another.
   */
  private int playingIndex;
  
  public int nextTrack = 1;
  
  public final void preload() {
    this.players = new Object[this.soundTable.length];
    for (int i = 0; i < this.soundTable.length; i++) {
      if (this.soundTable[i][2] == 1)
        createPlayer(i); 
    } 
  }
  
  public final void play(int sound) {
    this.currentIndex = indexOf(sound);
    if (this.currentIndex < 0)
      return; 
    for (int i = 0; i < this.players.length; i++) {
      // Row indices serve as sound ids here, because each row's id equals its position. A sound
      // stops every row of lower priority: sound 5 (priority 4) stops rows 0 to 4 and 10, but not
      // 6 to 9.
      if (this.soundTable[i][8] < this.soundTable[this.currentIndex][8])
        stopSound(i); 
    } 
    // Preloaded rows already have a prefetched player. Others are created on demand, and
    // createPlayer returns at once if the player already exists.
    if (this.soundTable[this.currentIndex][2] == 1) {
      startPlayer(this.currentIndex);
      return;
    } 
    createPlayer(this.currentIndex);
    startPlayer(this.currentIndex);
  }
  
  public final void stopSound(int soundId) {
    int index;
    if ((index = indexOf(soundId)) < 0)
      return; 
    stopPlayer(index);
  }
  
  public final void stopAll() {
    int i = this.soundTable.length;
    while (--i >= 0)
      stopPlayer(i); 
  }
  
  private final void stopPlayer(int index) {
    // Only format codes 6, 7 and 10 have players; other codes are ignored.
    switch (this.soundTable[index][4]) {
      case 6:
      case 7:
      case 10:
        if (this.players[index] != null) {
          Player player = (Player)this.players[index];
          try {
            player.stop();
          } catch (Exception exception) {}
        } 
        return;
    } 
  }
  
  private final void createPlayer(int index) {
    if (this.players[index] != null)
      return; 
    String extension = null;
    String type = null;
    switch (this.soundTable[index][4]) {
      case 6:
        extension = ".mid";
        type = "audio/midi";
        break;
      case 7:
        extension = ".iml";
        type = "audio/imelody";
        break;
      case 10:
        extension = ".amr";
        type = "audio/amr";
        break;
    } 
    if (this.players[index] != null || extension == null || type == null)
      return; 
    InputStream input = null;
    try {
      // The resource name is the resource number plus the format's extension, so row 4 loads
      // "/10.amr".
      input = getClass().getResourceAsStream("/" + this.soundTable[index][1] + extension);
    } catch (Exception exception) {}
    try {
      this.players[index] = Manager.createPlayer(input, type);
      // Prefetching here lets startPlayer's PREFETCHED check pass, and a stopped player returns to
      // PREFETCHED, so it can be started again.
      if (this.players[index] != null) {
        ((Player)this.players[index]).addPlayerListener(this);
        ((Player)this.players[index]).prefetch(); 
      }
    } catch (Exception exception) {}
  }
  
  private final void startPlayer(int index) {
    switch (this.soundTable[index][4]) {
      case 6:
      case 7:
      case 10:
        if (this.players[index] != null) {
          Player player = null;
          try {
            player = (Player)this.players[index];
          } catch (Exception exception) {}
          // A sound starts only if it is prefetched and the last started player is not still
          // running, so a new sound is dropped while another is playing.
          if (player.getState() == Player.PREFETCHED && (this.players[this.playingIndex] == null || ((Player)this.players[this.playingIndex]).getState() != Player.STARTED)) {
            // -1 loops forever; otherwise the column counts extra plays, so 0 plays once.
            if (this.soundTable[index][5] < 0) {
              player.setLoopCount(-1);
            } else {
              player.setLoopCount(this.soundTable[index][5] + 1);
            } 
            try {
              player.start();
              this.playingIndex = index;
            } catch (Exception exception) {}
            // A row marked 0 drops its player after starting, so it is created again next time;
            // every row in this table is marked 1.
            if (this.soundTable[index][3] == 0)
              this.players[index] = null; 
          } 
        } 
        return;
    } 
  }
  
  private final int indexOf(int soundId) {
    for (int i = 0; i < this.soundTable.length; i++) {
      if (this.soundTable[i][0] == soundId)
        return i; 
    } 
    return -1;
  }
  
  public final void playerUpdate(Player player, String event, Object eventData) {
    if (MemEngine.saveFlags[2] != 2)
      return; 
    if (event.equals(PlayerListener.END_OF_MEDIA)) {
      try {
        player.stop();
        // At the end of a track, state 13 plays the newly picked nextTrack and other states play
        // sound 1; nothing plays while paused.
        this.nextTrack = MemEngine.randomBelow(3) + 1;
        if (MemEngine.state == 13 && !MemEngine.paused) {
          play(this.nextTrack);
        } else if (MemEngine.state != 13 && !MemEngine.paused) {
          play(1);
        } 
      } catch (Exception exception) {}
    } else if (event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.ERROR)) {
      try {
        player.stop();
      } catch (Exception exception) {}
    } 
  }
  
  public SoundPlayer() {
    preload();
  }
}
