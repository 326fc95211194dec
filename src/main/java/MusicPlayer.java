/*
 * Plays short audio tracks described by the tracks table, keeping one cached Player per table row
 * in players. play finds a row by id, stops every row of equal or lower priority, then creates the
 * Player from a classpath resource when needed and starts it, either on a new thread or inline.
 * stopTrack, stopAll and playerUpdate stop and deallocate players but leave them in the array, so
 * later calls can restart them. playingIndex holds the row started last, and startPlayer will not
 * start a track while that row's player is still STARTED.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener {

	/** track chosen at random when a track ends during state 13 */
	public int nextTrack = 1;

	/** Index of the track that was started last */
	private int playingIndex;

	/**
	 * index of the current track playing. this is needed and accessed in other
	 * class
	 */
	private int currentIndex;

	/** Information of audio tracks */
	private byte tracks[][] =
	{
	// id, resource id, static, keep player, type (6 = MIDI, 7 = iMelody,
	// 10 = AMR), loop count, unused, start in thread, priority

			{ 0, 0, 0, 1, 6, 0, 0, 1, 0 },
			{ 1, 1, 0, 1, 6, -1, 0, 1, 1 },
			{ 2, 2, 0, 1, 6, -1, 0, 1, 1 },
			{ 3, 3, 0, 1, 6, -1, 0, 1, 1 },
			{ 4, 10, 0, 1, 6, 0, 0, 1, 3 },
			{ 5, 11, 0, 1, 6, 0, 0, 1, 4 },
			{ 6, 12, 0, 1, 6, 0, 0, 1, 4 },

			{ 7, 13, 0, 1, 6, 0, 0, 1, 5 },
			{ 8, 14, 0, 1, 6, 0, 0, 1, 5 },
			{ 9, 20, 0, 1, 6, 0, 0, 1, 5 },
			{ 10, 15, 0, 1, 6, 0, 0, 1, 2 },
	};

	/**
	 * Create media players. Only static player will be initialize on start
	 * program!
	 */
	public Object[] players;

	/**
	 * Preload cached players
	 */
	public final void preloadPlayers()
	{
		// The array is sized to match tracks, so row index and player slot always line up. No row
		// in the current table has the static flag set, so every slot starts null and play creates
		// the players on demand.
		this.players = new Object[this.tracks.length];
		for (int i = 0; i < this.tracks.length; i++)
		{
			if (this.tracks[i][2] == 1)
			{
				this.createPlayer(i);
			}
		}

	}

	/**
	 * Play a sound having id (mapping to resource id)
	 * @param id: id of audio resource
	 */
	public final void play(final int id)
	{
		this.currentIndex = this.findTrackIndex(id);

		if (this.currentIndex < 0)
		{
			return;
		}

		for (int i = 0; i < this.players.length; i++)
		{
			// Stops every row whose priority is at or below the new row's, including the new row
			// itself. For id 4 (priority 3) this stops rows 0 to 4 and row 10, while rows 5 to 9
			// (priority 4 and 5) keep playing. Passing the row index as an id works because each
			// row's id equals its position.
			if (this.tracks[i][8] <= this.tracks[this.currentIndex][8])
			{
				this.stopTrack(i);
			}
		}

		// Rows with the thread flag load and start on a new thread, so play returns without
		// waiting for the resource; every current row has this flag set.
		if (this.tracks[this.currentIndex][7] == 1)
		{
			// the thread plays the row found by this call, even if another call changes currentIndex
			final int index = this.currentIndex;
			new Thread()
			{
				@Override
				public void run()
				{
					if (MusicPlayer.this.tracks[index][2] == 1)
					{
						MusicPlayer.this.startPlayer(index);
					}
					else
					{
						MusicPlayer.this.createPlayer(index);
						MusicPlayer.this.startPlayer(index);
					}
				}
			}.start();
		}
		else
		{
			if (this.tracks[this.currentIndex][2] == 1)
			{
				this.startPlayer(this.currentIndex);
			}
			else
			{
				this.createPlayer(this.currentIndex);
				this.startPlayer(this.currentIndex);
			}
		}
	}

	/**
	 * Stop a sound having id
	 * @param id: id of audio resource
	 */
	public final void stopTrack(final int id)
	{
		final int index;

		if ((index = this.findTrackIndex(id)) < 0)
		{
			return;
		}

		// The Player stays in its slot after release. stop and deallocate bring it back to
		// REALIZED, a state startPlayer still accepts, so the next play reuses it.
		this.releasePlayer(index);
	}

	/** Stop All playing sounds and get back all allocated player */
	public final void stopAll()
	{
		for (int i = this.tracks.length; --i >= 0;)
		{
			this.releasePlayer(i);
		}
	}

	/** Release player of a given track (index) */
	private final void releasePlayer(int index)
	{
		switch (this.tracks[index][4])
		{
		case 6:
		case 7:
		case 10:
			if (this.players[index] != null)
			{
				Player player = (Player) this.players[index];

				try
				{
					player.stop();
					player.deallocate();
				}
				catch (Exception e)
				{
					// Oke. Let this!
				}
			}
			break;

		default:
			break;
		}
	}

	/** Create a player */
	private final synchronized void createPlayer(final int index)
	{
		// A row is built and prefetched at most once while its slot stays filled, also when two
		// threads play it at once.
		if (this.players[index] != null)
		{
			return;
		}

		InputStream in = null;
		Player player = null;
		String extension = null, type = null;
		switch (this.tracks[index][4])
		{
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

		default:
			break;
		}

		if (this.players[index] == null && extension != null && type != null)
		{
			in = null;
			// The resource name is the resource id column plus the extension, so row 4 (resource
			// 10, type 6) loads "/10.mid".
			try
			{
				in = this.getClass().getResourceAsStream(
						new StringBuffer().append("/").append(this.tracks[index][1]).append(extension).toString());
			}
			catch (Exception e)
			{
				// Ok. Let this!
			}

			try
			{
				// Any exception here is swallowed, so a row that fails to load simply plays
				// nothing.
				this.players[index] = Manager.createPlayer(in, type);

				if (this.players[index] != null)
				{
					player = (Player) this.players[index];

					player.addPlayerListener(this);
					player.prefetch();
				}
			}
			catch (Exception e)
			{
				return;
			}
		}
	}

	/** Play a given track (index) with given condition */
	private final void startPlayer(final int index)
	{
		switch (this.tracks[index][4])
		{
		case 6:
		case 7:
		case 10:
			if (this.players[index] != null)
			{
				Player player = null;
				try
				{
					player = (Player) this.players[index];
				}
				catch (Exception e)
				{
					// Oke. Let this!
				}

				// Starts only a REALIZED or PREFETCHED player, and only when the row started last
				// is not still STARTED. playingIndex starts at 0, so row 0 is the row checked
				// before anything has played.
				if ((player.getState() == Player.REALIZED || player.getState() == Player.PREFETCHED) && (this.players[this.playingIndex] == null || ((Player) this.players[this.playingIndex]).getState() != Player.STARTED))
				{
					// A negative table value means loop forever. Any other value counts extra
					// repeats, so 0 becomes setLoopCount(1) and plays once.
					if (this.tracks[index][5] < 0)
					{
						player.setLoopCount(-1);
					}
					else
					{
						player.setLoopCount(this.tracks[index][5] + 1);
					}

					try
					{
						player.start();
						// managed to start playing sound -> this player is now playing sound, has to be stopped later
						this.playingIndex = index;
					}
					catch (Exception e)
					{
						// ignore it
					}

					// keep player = 0 -> drop the reference so it can be collected
					if (this.tracks[index][3] == 0)
					{
						this.players[index] = null;
					}
				}
			}
			break;

		default:
			break;
		}
	}

	private int findTrackIndex(final int id)
	{
		for (int i = 0; i < this.tracks.length; i++)
		{
			if (this.tracks[i][0] == id)
			{
				return i;
			}
		}

		// -1 marks an unknown id; play and stopTrack return without doing anything for it.
		return -1;
	}

	@Override
	public void playerUpdate(Player player, String event, Object eventData)
	{

		// only while sound is switched on
		if (MemEngine.saveFlags[2] == 2)
		{
			if (event.equals(PlayerListener.END_OF_MEDIA))
			{
				try
				{
					// Close the player and free resources
					player.stop();
					player.deallocate();

					// After a track ends, state 13 plays a random id from
					// MemEngine.randomBelow(3) + 1, other states restart id 1, and nothing plays
					// while paused.
					nextTrack = MemEngine.randomBelow(3) + 1;
					if (MemEngine.state == 13 && !MemEngine.paused)
					{
						this.play(nextTrack);
					}
					else if (MemEngine.state != 13 && !MemEngine.paused)
					{
						this.play(1);
					}
				}
				catch (Exception e)
					{ // Oke. Let this!
					}
			}
			else if (event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.ERROR))
			{
				try
				{
					// Stop and close the player to free resources
					player.stop();
					player.deallocate();
				}
				catch (Exception e)
					{ // Oke. Let this!
					}
			}
		}
	}

	public MusicPlayer()
	{
		this.preloadPlayers();
	}

}
