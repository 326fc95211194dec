/*
 * Builds a promotion screen from a key=value resource named "mi". The resource is decoded as UTF-8
 * into properties, readConfig derives the entry count, six colors and two flags, and loadGameInfo
 * sets the logo, link and wrapped description for one entry. paint draws the current entry, its
 * scrolling text and the soft-key icons; updateScroll must be called repeatedly to move the text.
 * handleKey works in two modes chosen by messageLines: entry navigation, or confirming and
 * dismissing a message opened by showMessage. Every way off the screen clears the history and
 * calls setScreen(6).
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoreGamesMenu {
	/** indicates that everything is in place and parsed correctly */
	public boolean loaded = false;

	private MemEngine engine = null;

	private boolean forceQuit = false;

	private Hashtable properties = null;

	/**
	 * Indices 0/1 hold the game background and text colors, 2/3 the operator colors, and 4/5 the
	 * operator colors used when platform requests are disabled.
	 */
	private int[] colors = null;

	/**
	 * Counts the games plus one for the operator entry. It stays 0 when moregames.url is set, and
	 * activate then opens that URL directly.
	 */
	private int numberOfApps = 0;

	/**
	 * Zero-based index, while property keys are one-based: index 0 reads moregames.game.1.*, and
	 * an index past the games falls through to the operator keys.
	 */
	private int currentIndex = 0;

	private String link = null;

	private Image softKeyIcons = null;

	private Image logo = null;

	private int softKeyIconWidth = 0;

	private int softKeyIconHeight = 0;

	private int buttonWidth = 0;

	private int descTop = 0;

	private int descWidth = 0;

	private int descHeight = 0;

	private int descScroll = 0;

	/**
	 * loadGameInfo sets this to 800 and each updateScroll subtracts 120. After seven calls it
	 * reaches -40, so scrolling starts on the eighth call.
	 */
	private int descTimer = 0;

	private String[] descStr = null;

	private int messageWidth = 0;

	private int messageHeight = 0;

	private int messageScroll = 0;

	private int messageTimer = 0;

	/**
	 * Non-null only while a full-screen message is shown. It switches handleKey to message mode
	 * and hides the arrow icons.
	 */
	private String[] messageLines = null;

	private boolean m_platformRequest = true;

	public MoreGamesMenu(MemEngine engine)
	{
		this.engine = engine;

		properties = new Hashtable();

		loaded = this.loadProperties();

		if (loaded)
		{
			this.readConfig();
		}
	}

	private final void readConfig()
	{
		int i = 0;
		String s = null;

		engine.insertScriptEntry(8, 6, 89, 33, 1, 255);

		if (!properties.containsKey("moregames.url"))
		{
			// get the number of apps
			i = 1;
			// Counting stops at the first missing number, so if games 1, 2 and 4 are defined only
			// two are counted.
			while (properties.containsKey("moregames.game." + i + ".name"))
			{
				numberOfApps++;
				i++;
			}
			if (properties.containsKey("moregames.operator.name"))
			{
				numberOfApps++;
			}
		}

		colors = new int[6];

		if (properties.containsKey("moregames.color.game.bg"))
		{
			// Values must be bare hex digits: "ff0000" gives 0xff0000.
			colors[0] = Integer.parseInt((String) properties.get("moregames.color.game.bg"), 16);
		}
		else
		{
			colors[0] = 0x000000;
		}

		if (properties.containsKey("moregames.color.game.desc"))
		{
			colors[1] = Integer.parseInt((String) properties.get("moregames.color.game.desc"), 16);
		}
		else
		{
			colors[1] = 0xffffff;
		}

		if (properties.containsKey("moregames.color.operator.bg"))
		{
			colors[2] = Integer.parseInt((String) properties.get("moregames.color.operator.bg"), 16);
		}
		else
		{
			colors[2] = 0x000000;
		}

		if (properties.containsKey("moregames.color.operator.desc"))
		{
			colors[3] = Integer.parseInt((String) properties.get("moregames.color.operator.desc"), 16);
		}
		else
		{
			colors[3] = 0xffffff;
		}

		if (properties.containsKey("moregames.color.na.bg"))
		{
			colors[4] = Integer.parseInt((String) properties.get("moregames.color.na.bg"), 16);
		}
		else
		{
			colors[4] = 0xff0000;
		}

		if (properties.containsKey("moregames.color.na.desc"))
		{
			colors[5] = Integer.parseInt((String) properties.get("moregames.color.na.desc"), 16);
		}
		else
		{
			colors[5] = 0xffffff;
		}

		if (properties.containsKey("moregames.force.quit"))
		{
			s = (String) properties.get("moregames.force.quit");

			// Only the exact string true sets the flag. Any other value clears it, and a missing
			// key leaves the field default.
			if (s.equals("true"))
			{
				forceQuit = true;
			}
			else
			{
				forceQuit = false;
			}
		}

		if (properties.containsKey("moregames.device.platformrequest"))
		{
			s = (String) properties.get("moregames.device.platformrequest");

			if (s.equals("true"))
			{
				m_platformRequest = true;
			}
			else
			{
				m_platformRequest = false;
			}
		}
	}

	private final boolean loadProperties()
	{
		// Any exception, including a missing resource, returns false, so loaded stays false and
		// readConfig is skipped.
		try
		{
			StringBuffer buffer = new StringBuffer();
			int ch;
			DataInputStream iStream = null;

			iStream = new DataInputStream(this.getClass().getResourceAsStream("mi"));

			// Read data from the stream
			while ((ch = this.readUtf8Char(iStream)) != -1)
			{
				buffer = buffer.append((char) ch);
			}

			// Close it.
			iStream.close();

			this.parseProperties(buffer.toString());

			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Reads one UTF-8 encoded character, -1 at the end of the stream */
	private final int readUtf8Char(InputStream inStream)
	{
		int ch = -1;

		if (inStream == null)
		{
			return -1;
		}

		try
		{
			int c = 0;
			int needed = 0;
			int value = 0;
			boolean characterFound = false;

			while (characterFound == false && (c = inStream.read()) != -1)
			{
				// Each continuation byte adds six bits, starting from the top. For the bytes C3
				// A9, the lead byte sets needed to 1 and value to 0xC0, then A9 ORs in 0x29 to
				// give 0xE9.
				if (needed > 0 && (c & 0xC0) == 0x80)
				{
					// Huphff ... need a character (10xx xxxx)
					needed--;
					value |= (c & 0x3F) << (needed * 6);
					if (needed == 0)
					{
						ch = value;
						characterFound = true;
					}
					continue;
				}
				else
				{
					// Start new
					value = 0;
					// A byte that does not continue a pending sequence discards that sequence.
					// Stray continuation bytes and lead bytes above 0xF7 match no branch and are
					// skipped.
					needed = 0;
				}

				if ((c & 0x80) == 0x00)
				{
					// A 1-byte character
					ch = c;
					characterFound = true;
				}
				else if ((c & 0xe0) == 0xc0)
				{
					// A 2-byte character (110xxxxx)
					needed = 1;
					value = (c & 0x1F) << 6;
				}
				else if ((c & 0xf0) == 0xe0)
				{
					// A 3-byte character (1110 xxxx)
					needed = 2;
					value = (c & 0x0F) << 12;
				}
				else if ((c & 0xf8) == 0xf0)
				{
					// A 4-byte character (1111 0xxx)
					needed = 3;
					value = (c & 0x07) << 18;
				}
			}
		}
		catch (Exception e)
		{
			// Oke. Let this!
		}

		// Returns -1 at the end of the stream, also when the stream ends inside a multi-byte
		// sequence, and on a read error.
		return ch;
	}

	private final void parseProperties(String data)
	{
		int start = 0;
		int separator = 0;
		int end = 0;

		StringBuffer key = new StringBuffer();
		StringBuffer val = new StringBuffer();

		String k = null;
		String v = null;

		// Each record must end in CR followed by one more character (CR LF), because start jumps
		// two characters past the CR. Text after the last CR is ignored.
		while ((end = data.indexOf('\r', start)) != -1)
		{
			// The key ends at the first '=' and the value runs to the CR, so "a=b=c" stores key a
			// with value b=c. A record without '=', a blank line say, is passed over.
			separator = data.indexOf('=', start);

			if (separator != -1 && separator < end)
			{
				k = data.substring(start, separator++);
				v = data.substring(separator, end);

				key = key.append(k);
				val = val.append(v);

				properties.put(key.toString(), val.toString());
			}

			key = new StringBuffer();
			val = new StringBuffer();

			start = end + 2;
		}
	}

	public final boolean paint(Graphics g)
	{
		// The layout is fixed at 128 by 149 pixels, and the positions below are computed from
		// those numbers.
		g.setClip(0, 0, 128, 149);
		g.setFont(MemEngine.fonts[1]);

		if (properties.containsKey("moregames.game." + (currentIndex + 1) + ".name"))
		{
			g.setColor(colors[0]);
			g.fillRect(0, 0, 128, 149);

			g.setColor(colors[1]);
			if (logo != null && messageLines == null)
			{
				// The game logo is centred at the top: a 40-pixel-wide logo is drawn at x = 64 -
				// 20 = 44.
				g.drawImage(logo, 64 - (logo.getWidth() >> 1), 4, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (properties.containsKey("moregames.operator.name"))
		{
			if (m_platformRequest)
			{
				g.setColor(colors[2]);
			}
			else
			{
				g.setColor(colors[4]);
			}

			g.fillRect(0, 0, 128, 149);

			if (m_platformRequest)
			{
				g.setColor(colors[3]);
			}
			else
			{
				g.setColor(colors[5]);
			}

			if (logo != null && messageLines == null)
			{
				g.drawImage(logo, 128 - softKeyIconWidth, 149 - softKeyIconHeight - logo.getHeight(), Graphics.TOP | Graphics.RIGHT);
			}

		}

		// text, scroll, left, top, width, height; an open message takes the whole screen
		if (messageLines != null)
		{
			this.paintScrollingText(g, messageLines, messageScroll, 0, 0, messageWidth, messageHeight);
		}
		else
		{
			this.paintScrollingText(g, descStr, descScroll, buttonWidth, descTop, descWidth, descHeight);
		}

		this.paintSoftKeys(g);

		return false;

	}

	private final void paintSoftKeys(Graphics g)
	{
		boolean linkIsShown = false;

		g.setColor(colors[1]);

		// The link key shows when the game has a link or jad key, or, on the operator entry, when
		// operator link keys exist. With platform requests disabled it is hidden unless a message
		// is open.
		if (properties.containsKey("moregames.game." + (currentIndex + 1) + ".link") || properties.containsKey("moregames.game." + (currentIndex + 1) + ".link.jad.key"))
		{

			linkIsShown = true;
		}
		// display for operator anyway
		if (!properties.containsKey("moregames.game." + (currentIndex + 1) + ".name"))
		{
			if (properties.containsKey("moregames.operator.link") || properties.containsKey("moregames.operator.link.jad.key"))
			{
				linkIsShown = true;
			}
		}

		if (!m_platformRequest && messageLines == null)
		{
			linkIsShown = false;
		}

		if (softKeyIcons != null && numberOfApps > 1)
		{
			if (messageLines == null)
			{
				// softKeyIcons is a strip of six equal frames. Clipping to one frame and shifting
				// the image left by n widths shows frame n: frame 5 on the left, frame 4 on the
				// right, frame 0 for the link and frame 1 for back. With 16-pixel frames the right
				// clip starts at 112 and the image is drawn at 48.
				g.setClip(0, 0, softKeyIconWidth, 149);
				g.drawImage(softKeyIcons, 0 - (5 * softKeyIconWidth), 74 - (softKeyIconHeight >> 1), Graphics.TOP | Graphics.LEFT);

				g.setClip(128 - softKeyIconWidth, 0, softKeyIconWidth, 149);
				g.drawImage(softKeyIcons, 128 - softKeyIconWidth - (4 * softKeyIconWidth), 74 - (softKeyIconHeight >> 1), Graphics.TOP | Graphics.LEFT);
			}

		}

		if (linkIsShown)
		{
			if (softKeyIcons != null && link != null)
			{
				g.setClip(0, 149 - softKeyIconHeight, softKeyIconWidth, softKeyIconHeight);
				g.drawImage(softKeyIcons, 0 * softKeyIconWidth, 149 - softKeyIconHeight, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.setClip(0, 0, 128, 149);
				if (properties.containsKey("moregames.text.visit"))
				{
					g.drawString((String) properties.get("moregames.text.visit"), 0, 149 - softKeyIconHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		if (softKeyIcons != null)
		{
			g.setClip(128 - softKeyIconWidth, 149 - softKeyIconHeight, softKeyIconWidth, softKeyIconHeight);
			g.drawImage(softKeyIcons, 128 - softKeyIconWidth - (1 * softKeyIconWidth), 149 - softKeyIconHeight, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.setClip(0, 0, 128, 149);

			if (properties.containsKey("moregames.text.back"))
			{
				g.drawString((String) properties.get("moregames.text.back"), 128, 149 - softKeyIconHeight, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}

	public final void paintScrollingText(Graphics g, String[] text, int scroll, int left, int top, int width, int height)
	{
		if (text == null)
		{
			return;
		}

		// font could be changed (for example captcha font)
		int h = MemEngine.fonts[1].getHeight();
		int textHeight = text.length * h;
		int l = text.length;
		int y;
		int i;
		int j;

		// add empty line
		if (textHeight > height)
		{
			l += 2;
		}

		y = top - (scroll % h);
		i = (scroll / h) % l;

		// Lines are always centred on x = 64.
		g.setClip(left, top, width, height);
		for (j = 0; j < l; j++)
		{
			if (i < text.length)
			{
				g.drawString(text[i], 64, y, Graphics.TOP | Graphics.HCENTER);
			}

			y += h;

			i++;

			if (i >= l)
			{
				i = 0;
			}

		}
	}

	public final boolean loadGameInfo(int i)
	{
		if (softKeyIcons == null)
		{
			try
			{
				softKeyIcons = Image.createImage("/mg/softkeyicons.png");
				// If loading fails, icon width and height fall back to the font height, so the
				// layout still keeps room for the soft keys.
				softKeyIconWidth = softKeyIcons.getWidth() / 6;
				softKeyIconHeight = softKeyIcons.getHeight();
			}
			catch (Exception e)
			{
				softKeyIcons = null;
			}
		}

		if (softKeyIcons == null)
		{
			softKeyIconWidth = softKeyIconHeight = MemEngine.fonts[1].getHeight();
		}

		buttonWidth = softKeyIconWidth;
		descWidth = 128 - (2 * buttonWidth);
		descTop = 4;
		descHeight = 149 - (descTop + softKeyIconHeight);

		String desc = "";

		if (properties.containsKey("moregames.game." + (i + 1) + ".name"))
		{
			desc = (String) properties.get("moregames.game." + (i + 1) + ".desc");

			// load game logo
			try
			{
				logo = Image.createImage("/mg/game" + (i + 1) + ".png");

				// Text starts 8 pixels below the logo. A 40-pixel logo with 16-pixel icons gives
				// descTop 48 and descHeight = 149 - 64 = 85.
				descTop = logo.getHeight() + 8;

				descHeight = 149 - (descTop + softKeyIconHeight);
			}
			catch (Exception e)
			{
				logo = null;
			}

			link = (String) properties.get("moregames.game." + (i + 1) + ".link");

			if (properties.containsKey("moregames.game." + (i + 1) + ".link.jad.key"))
			{
				// A jad key overrides the plain link: its value names an application property, and
				// that property's value becomes the link.
				link = (String) properties.get("moregames.game." + (i + 1) + ".link.jad.key");
				link = engine.getAppProperty(link);
			}
		}
		else if (properties.containsKey("moregames.operator.name"))
		{
			if (!m_platformRequest)
			{
				desc = (String) properties.get("moregames.text.jarsize1");
			}
			else
			{
				desc = (String) properties.get("moregames.operator.desc");
			}

			// load operator logo
			try
			{
				logo = Image.createImage("/mg/operator.png");

				// The operator logo sits above the soft keys, so its height reduces the text area
				// instead of pushing the text down.
				descHeight = 149 - (descTop + softKeyIconHeight + logo.getHeight());
			}
			catch (Exception e)
			{
				logo = null;
			}

			link = (String) properties.get("moregames.operator.link");

			if (properties.containsKey("moregames.operator.link.jad.key"))
			{
				link = (String) properties.get("moregames.operator.link.jad.key");
				link = engine.getAppProperty(link);
			}

		}

		descStr = MemEngine.wrapText(desc, MemEngine.fonts[1], descWidth, 0);

		descScroll = 0;
		descTimer = 800;

		return false;
	}

	public final void updateScroll()
	{
		// The timer counts down only while it is above zero or no text is loaded. After that, each
		// call moves the text one pixel if its wrapped height exceeds descHeight: 10 lines of 12
		// pixels is 120, which is more than 85.
		if (descStr != null && descTimer <= 0)
		{
			// scroll only while the text does not fit
			if (descStr.length * (MemEngine.fonts[1].getHeight()) > descHeight)
			{
				descScroll++;
			}
		}
		else
		{
			descTimer -= 120;
		}

		if (messageLines != null && messageTimer <= 0)
		{
			if (messageLines.length * (MemEngine.fonts[1].getHeight()) > messageHeight)
			{
				messageScroll++;
			}
		}
		else
		{
			messageTimer -= 120;
		}
	}

	public final boolean handleKey(int k)
	{
		if (messageLines == null)
		{
			switch (k)
			{
			// Both images are dropped so the next visit reloads them, and the entry resets to the
			// first.
			case -22:
				// exit
				logo = null;
				softKeyIcons = null;
				currentIndex = 0;
				if (MemEngine.history != null)
				{
					MemEngine.history.removeAllElements();
				}
				this.engine.setScreen(6);
				break;

			case -21:
			case Canvas.KEY_NUM5:
				// open the link; with platform requests disabled the key is hidden and does nothing
				if (link != null && m_platformRequest)
				{
					// show an alert or open the link
					if (forceQuit && messageLines == null && m_platformRequest)
					{
						// With forceQuit set, openLink always destroys the app, so this message is
						// shown first and the link opens only after it is confirmed.
						this.showMessage((String) properties.get("moregames.text.exitapp"));
					}
					else
					{
						this.openLink();
					}
				}
				break;

			case -5:
			case Canvas.KEY_NUM6:

				// Navigation wraps around: with three entries, next from index 2 gives 0 and
				// previous from 0 gives 2.
				if (currentIndex < (numberOfApps - 1))
				{
					currentIndex++;
				}
				else
				{
					currentIndex = 0;
				}

				this.loadGameInfo(currentIndex);

				break;

			case -2:
			case Canvas.KEY_NUM4:

				if (currentIndex > 0)
				{
					currentIndex--;
				}
				else
				{
					currentIndex = numberOfApps - 1;
				}

				this.loadGameInfo(currentIndex);

				break;
			}

		}
		else
		{
			switch (k)
			{
			case -22:
				this.hideMessage();
				break;

			case -21:
			case Canvas.KEY_NUM5:

				// open the link
				if (m_platformRequest)
				{
					// In message mode the link opens only when platform requests are enabled, and
					// in single-URL mode the screen is left afterwards.
					this.openLink();

					// leave the screen when a single URL is configured
					if (properties.containsKey("moregames.url"))
					{
						// exit
						if (MemEngine.history != null)
						{
							MemEngine.history.removeAllElements();
						}
						this.engine.setScreen(6);
					}
				}

				break;

			case -5:
			case Canvas.KEY_NUM6:

				if (currentIndex < numberOfApps - 1)
				{
					currentIndex++;
				}
				else
				{
					currentIndex = 0;
				}

				this.loadGameInfo(currentIndex);

				break;

			case -2:
			case Canvas.KEY_NUM4:

				if (currentIndex > 0)
				{
					currentIndex--;
				}
				else
				{
					currentIndex = numberOfApps - 1;
				}

				this.loadGameInfo(currentIndex);

				break;
			}
		}

		return false;
	}

	/** opens the more games link */
	private final void openLink()
	{
		if (properties.containsKey("moregames.url"))
		{
			link = (String) properties.get("moregames.url");
		}

		try
		{
			// Destroys the app when engine.platformRequest returns true or forceQuit is set.
			// Exceptions are swallowed, so a failed request leaves the screen unchanged.
			if (engine.platformRequest(link) || forceQuit)
			{
				engine.destroyApp(true);
			}
		}
		catch (Exception e)
		{
			// Oke. Let this!
		}
	}

	public final void activate()
	{
		// Does nothing when the resource failed to load. With no entries (single-URL mode) it
		// opens the URL and leaves the screen at once.
		if (loaded)
		{
			if (numberOfApps > 0)
			{
				this.loadGameInfo(currentIndex);
			}
			else
			{
				this.openLink();

				if (MemEngine.history != null)
				{
					MemEngine.history.removeAllElements();
				}
				this.engine.setScreen(6);
			}
		}
	}

	/** shows a message that scrolls over the whole screen */
	private final void showMessage(String text)
	{
		messageWidth = 128;
		messageHeight = 149;
		// The message is wrapped to 108 pixels, 20 narrower than the screen.
		messageLines = MemEngine.wrapText(text, MemEngine.fonts[1], messageWidth - 20, 0);
		messageScroll = 0;
		messageTimer = 800;
	}

	private final void hideMessage()
	{
		messageHeight = 0;
		messageWidth = 0;
		messageLines = null;
	}
}
