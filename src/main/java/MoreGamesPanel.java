/*
 * Shows a scrollable panel of game entries and an optional operator entry on a 176x204 screen,
 * each with a description, an icon and a link that can be opened through a platform request. The
 * constructor reads resource "mi" as UTF-8 and parses its CR LF key=value lines into props, and
 * readSettings then derives the entry count, colours and flags. activate() loads the first entry,
 * or opens the URL straight away when there are none. After that, tick advances scrolling,
 * paintPanel draws, and handleKey cycles entries, opens links or drives a full-screen message
 * overlay through showText and hideText.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoreGamesPanel {

	/**
	 * True only when the resource was read and parsed without an exception; readSettings and
	 * activate depend on it.
	 */
	public boolean loaded = false;
	//--------------------------------------------------------------------------
	// Instance Variables
	//--------------------------------------------------------------------------
	private MemEngine engine = null;
	private boolean forceQuit = false;
	private Hashtable props = null;
	/**
	 * Six entries: background and text colour for games, then for the operator entry, then for the
	 * operator entry when platform requests are off.
	 */
	private int[] colors = null;
	/**
	 * Game names found plus one for an operator entry; it stays 0 when moregames.url is set.
	 */
	private int gameCount = 0;
	/**
	 * Zero-based, while property keys are one-based, so selected 0 reads keys
	 * "moregames.game.1.*".
	 */
	private int selected = 0;
	private String linkUrl = null;
	private Image softkeys = null;
	private Image gameIcon = null;
	private int softkeyWidth = 0;
	private int softkeyHeight = 0;
	private int softkeyPad = 0;
	private int topY = 0;
	private int textWidth = 0;
	private int textHeight = 0;
	private int scrollOffset = 0;
	/**
	 * Countdown before scrolling starts: 800 minus 120 per tick reaches -40 after 7 ticks.
	 */
	private int scrollDelay = 0;
	private String[] lines = null;
	private int messageWidth = 0;
	private int messageHeight = 0;
	private int messageScroll = 0;
	private int messageDelay = 0;
	/**
	 * Non-null while the message overlay is open; handleKey and the painting code switch behaviour
	 * on it.
	 */
	private String[] messageLines = null;
	private boolean canRequest = true;

	public MoreGamesPanel(MemEngine engine) {
		this.engine = engine;
		props = new Hashtable();
		loaded = loadResource();
		if(loaded){
			readSettings();
		}

	}
	
	private final void readSettings() {	
		engine.insertScriptEntry(8, 6, 89, 33, 1, 255);
		
		int i;
		String value;
		
		if (!props.containsKey("moregames.url")) {
			// Counting stops at the first missing index, so names 1, 2 and 4 give a count of 2.
			for (i = 1; props.containsKey("moregames.game." + i + ".name"); i++)
				gameCount++;
		
			if (props.containsKey("moregames.operator.name")) {
				gameCount++;
			}
		}
		colors = new int[6];
		if (props.containsKey("moregames.color.game.bg")) {
			// Colours are hex strings without a prefix; a malformed value throws
			// NumberFormatException out of the constructor.
			colors[0] = Integer.parseInt((String)(props.get("moregames.color.game.bg")), 16);
		}
		else {
			colors[0] = 0x000000;
		}
		if (props.containsKey("moregames.color.game.desc")) {
			colors[1] = Integer.parseInt((String)(props.get("moregames.color.game.desc")), 16);
		}
		else {
			colors[1] = 0xffffff;
		}
		if (props.containsKey("moregames.color.operator.bg")) {
			colors[2] = Integer.parseInt((String)(props.get("moregames.color.operator.bg")), 16);
		}
		else {
			colors[2] = 0x000000;
		}
		if (props.containsKey("moregames.color.operator.desc")) {
			colors[3] = Integer.parseInt((String)(props.get("moregames.color.operator.desc")), 16);
		}
		else {
			colors[3] = 0xffffff;
		}
		if (props.containsKey("moregames.color.na.bg")) {
			colors[4] = Integer.parseInt((String)(props.get("moregames.color.na.bg")), 16);
		}
		else {
			colors[4] = 0xff0000;
		}
		if (props.containsKey("moregames.color.na.desc")) {
			colors[5] = Integer.parseInt((String)(props.get("moregames.color.na.desc")), 16);
		}
		else {
			colors[5] = 0xffffff;
		}
		// An absent key keeps the field default, and any value other than exactly "true" turns the
		// flag off.
		if (props.containsKey("moregames.force.quit")) {
			value = (String)props.get("moregames.force.quit");
			if (value.equals("true")) {
				forceQuit = true;
			}
			else {
				forceQuit = false;
			}
		}
		if (props.containsKey("moregames.device.platformrequest")) {
			value = (String)props.get("moregames.device.platformrequest");
			if (value.equals("true")) {
				canRequest = true;
			}
			else {
				canRequest = false;
			}
		}
	}
	private final boolean loadResource() {
		// Any exception while reading, closing or parsing returns false, so readSettings is
		// skipped and activate does nothing.
		try {
			StringBuffer sb = new StringBuffer();
			DataInputStream ds = new DataInputStream(getClass().getResourceAsStream("mi"));
			int c = 0;
			while ((c = readUtf8Char(ds)) != -1) {
					sb = sb.append((char)c);
			}
			ds.close();
			parseProperties(sb.toString());
			return true;			
		}
		catch (Exception ex) {
			return false;
		}
	}
	/**
	 * Decodes one UTF-8 sequence of up to four bytes into a code point. For example, 0xC3 then
	 * 0xA9 gives 0xC0 from the lead byte and 0x29 from the continuation, which is 0xE9. It returns
	 * -1 at end of stream or on a read error before a character is complete.
	 */
	private final int readUtf8Char(InputStream s) {
		int c;
		int result = -1;
		int value = 0;
		int bytesLeft = 0;
		boolean parsed = false;
		if (s == null)
			return -1;		
		try {
			while (!parsed && (c = s.read()) != -1) {
				if (bytesLeft > 0 && (c & 0xC0) == 0x80) {
					// byte is a continuation.
					bytesLeft--;
					// The remaining count sets the shift, so the earliest continuation byte fills
					// the highest six bits.
					value |= ((c & 0x3F) << (bytesLeft * 6));
					if (bytesLeft == 0) {
						parsed = true;
						result = value;
					}
				}
				else {
					// A new lead byte, or a stray continuation, drops any partial value; bytes
					// that match no lead pattern are skipped.
					bytesLeft = value = 0;
					if ((c & 0x80) == 0) {
						parsed = true;
						result = c;
					}
					else if ((c & 0xE0) == 0xC0) {
						value = (c & 0x1F) << 6;
						bytesLeft = 1;
					}
					else if ((c & 0xF0) == 0xE0) {
						value = (c & 0x0F) << 12;
						bytesLeft = 2;
					}
					else if ((c & 0xF8) == 0xF0) {
						value = (c & 0x07) << 18;
						bytesLeft = 3;
					}
				}
			}
		}
		catch (Exception ex) {
		}
		// -1 when the stream ended before a complete character
		return result;
	}
	private final void parseProperties(String s) {
		int pos = 0;
		int endPos = 0;
		StringBuffer key = new StringBuffer();
		StringBuffer value = new StringBuffer();
		
		endPos = 0;
		// Each entry must end in "\r\n": pos skips two characters past the CR. The key runs up to
		// the first '=' and the value up to the CR, so "a=b\r\nc=d\r\n" gives a=b and c=d. A last
		// line without CR is dropped, and a line without '=', a blank one say, is passed over.
		while ((endPos = s.indexOf('\r', pos)) != -1) {
			int midPos = s.indexOf('=', pos);
			if (midPos != -1 && midPos < endPos) {
				// The post-increment moves midPos past '=', and nothing is trimmed. A repeated key
				// keeps the later value.
				key = key.append(s.substring(pos, midPos++));
				value = value.append(s.substring(midPos, endPos));
				props.put(key.toString(), value.toString());
			}
			key = new StringBuffer();
			value = new StringBuffer();
			pos = endPos + 2;
		}
	}
	
	/**
	 * The background follows the selection: a game entry when its name key exists, otherwise the
	 * operator entry. Returns false in every case.
	 */
	public final boolean paintPanel(Graphics g) {
		g.setClip(0, 0, 176, 204);
		g.setFont(MemEngine.fonts[1]);

		// paint background
		if (props.containsKey("moregames.game." + (selected + 1) + ".name")) {
			g.setColor(colors[0]);
			g.fillRect(0, 0, 176, 204);
			g.setColor(colors[1]);
			if (gameIcon != null && messageLines == null) {
				// Centres the icon on column 88, so a 40 px icon goes at x 68, and it is hidden
				// while the overlay is open.
				g.drawImage(gameIcon, 88 - (gameIcon.getWidth() >> 1), 4, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (props.containsKey("moregames.operator.name")) {
			if (canRequest) {
				g.setColor(colors[2]);
			}
			else {
				g.setColor(colors[4]);
			}
			g.fillRect(0, 0, 176, 204);
			if (canRequest) {
				g.setColor(colors[3]);
			}
			else {
				g.setColor(colors[5]);
			}

			if (gameIcon != null && messageLines == null) {
				// Right-aligned beside the right softkey, with its bottom edge on the softkey row.
				g.drawImage(gameIcon, 176 - softkeyWidth, 204 - softkeyHeight - gameIcon.getHeight(), Graphics.TOP | Graphics.RIGHT);
			}
		}
		
		// paint text, or the message over the whole screen while one is open
		if (messageLines != null) {
			paintScrollingText(g, messageLines, messageScroll, 0, 0, messageWidth, messageHeight);
		}
		else {
			paintScrollingText(g, lines, scrollOffset, softkeyPad, topY, textWidth, textHeight);
		}
		// paint softkeys
		paintSoftkeys(g);

		return false;
	}
	/**
	 * The softkey image holds six frames, each softkeyWidth wide. Each draw clips to one frame's
	 * slot and shifts the image left by frame index times width: 5 for the left arrow, 4 for the
	 * right arrow, 0 for the link and 1 for back.
	 */
	private final void paintSoftkeys(Graphics g) {
		boolean link = false;
		g.setColor(colors[1]);
		// determine whether a show link softkey should be displayed
		if (props.containsKey("moregames.game." + (selected + 1) + ".link") ||
			props.containsKey("moregames.game." + (selected + 1) + ".link.jad.key")) {
			link = true;
		}
		if (!props.containsKey("moregames.game." + (selected + 1) + ".name") &&
			(props.containsKey("moregames.operator.link") || props.containsKey("moregames.operator.link.jad.key"))) {
			link = true;
		}
		// With requests off, the link key is hidden except while the overlay is open.
		if (!canRequest && messageLines == null) {
			link = false;
		}

		// softkey icons are available
		if (softkeys != null && gameCount > 1 && messageLines == null) {
			g.setClip(0, 0,  softkeyWidth,  204);
			g.drawImage(softkeys, 0 - softkeyWidth * 5, 102 - (softkeyHeight >> 1), Graphics.TOP | Graphics.LEFT);
			g.setClip(176 - softkeyWidth, 0,  softkeyWidth,  204);
			// With a width of 20, x is 76, so frame 4 falls in the clip from 156 to 176.
			g.drawImage(softkeys, 176 - softkeyWidth - softkeyWidth * 4, 102 - (softkeyHeight >> 1), Graphics.TOP | Graphics.LEFT);
		}

		if (link) {
			if (softkeys != null && linkUrl != null) {
				// paint link softkey
				g.setClip(0, 204 - softkeyHeight,  softkeyWidth,  softkeyHeight);
				g.drawImage(softkeys, 0 - softkeyWidth * 0, 204 - softkeyHeight, Graphics.TOP | Graphics.LEFT);
			}
			else {
				g.setClip(0, 0, 176, 204);
				// paint link text
				if (props.containsKey("moregames.text.visit")) {
					g.drawString((String)(props.get("moregames.text.visit")), 0, 204 - softkeyHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		if (softkeys != null) {
			g.setClip(176 - softkeyWidth, 204 - softkeyHeight,  softkeyWidth,  softkeyHeight);
			g.drawImage(softkeys, 176 - softkeyWidth - softkeyWidth * 1, 204 - softkeyHeight, Graphics.TOP | Graphics.LEFT);
			// The icon back key replaces the text fallback below.
			return;
		}
		g.setClip(0, 0, 176, 204);
		if (props.containsKey("moregames.text.back")) {
			g.drawString((String)(props.get("moregames.text.back")), 176, 204 - softkeyHeight, Graphics.TOP | Graphics.RIGHT);
		}
	}
	public final void paintScrollingText(Graphics g, String[] strings, int offset, int x, int y, int width, int height) {
		// validate
		if (strings == null) {
			return;
		}

		// constants
		int stringHeight = MemEngine.fonts[1].getHeight();
		int stringsHeight = stringHeight * strings.length;
		int lineCount = strings.length;
		if (stringsHeight > height) {
			lineCount += 2;
		}
		// start position for each line
		int currentY = y - (offset % stringHeight);
		// start line for drawing
		int currentLine = (offset / stringHeight) % lineCount;

		// set allowed drawing area
		g.setClip(x, y, width, height);

		// draw strings
		for (int i = 0; i < lineCount; i++) {
			// Indices at or past strings.length are the blank gap rows.
			if (currentLine < strings.length) {
				// draw string if not empty
				g.drawString(strings[currentLine], 88, currentY, Graphics.HCENTER | Graphics.TOP);
			}
			// adjust positions for next line
			currentY += stringHeight;
			currentLine++;
			if (currentLine >= lineCount) {
				currentLine = 0;
			}
		}
	}
	/**
	 * Lays out entry index and wraps its text. The softkey image is loaded only once, until
	 * handleKey clears it.
	 */
	public final boolean loadGame(int index) {
		// load softkeys
		if (softkeys == null) {
			try {
				softkeys = Image.createImage("/mg/softkeyicons.png");
				softkeyWidth = softkeys.getWidth() / 6;
				softkeyHeight = softkeys.getHeight();
			}
			catch (Exception ex) {
				softkeys = null;
			}
		}
		// use text as default if images not present
		if (softkeys == null) {
			// Without images, the softkeys are square cells one font line high.
			softkeyHeight = softkeyWidth = MemEngine.fonts[1].getHeight();
		}
		// determine required variables
		softkeyPad = softkeyWidth;
		// Side margins equal one softkey width, so a width of 20 leaves 136 px for text.
		textWidth = 176 - 2 * softkeyPad;
		topY = 4;
		// With a 14 px font and no icon, textHeight is 204 - (4 + 14) = 186. A 40 px game icon
		// moves topY to 48 and textHeight to 142.
		textHeight = 204 - (topY + softkeyHeight);

		// set text
		String text = "";
		if (props.containsKey("moregames.game." + (index + 1) + ".name")) {
			// load content for a game
			text = (String)(props.get("moregames.game." + (index + 1) + ".desc"));
			try {
				// load image
				gameIcon = Image.createImage("/mg/game" + (index + 1) + ".png");
				// A game icon pushes the text below it, with a 4 px gap on each side.
				topY = 4 + gameIcon.getHeight() + 4;
				textHeight = 204 - (topY + softkeyHeight);
			}
			catch (Exception ex) {
				gameIcon = null;
			}
			linkUrl = (String)(props.get("moregames.game." + (index + 1) + ".link"));
			// A jad.key entry overrides the plain link: its value names an application property,
			// which gives the URL.
			if (props.containsKey("moregames.game." + (index + 1) + ".link.jad.key")) {
				linkUrl = (String)(props.get("moregames.game." + (index + 1) + ".link.jad.key"));
				linkUrl = engine.getAppProperty(linkUrl);
			}
		}
		else if (props.containsKey("moregames.operator.name")) {
			// load content for operator content
			if (!canRequest) {
				// When requests are off, the operator entry shows the jarsize1 text instead of its
				// description.
				text = (String)(props.get("moregames.text.jarsize1"));
			}
			else {
				text = (String)(props.get("moregames.operator.desc"));
			}
			try {
				// load image
				gameIcon = Image.createImage("/mg/operator.png");
				// adjust image
				textHeight = 204 - (topY + softkeyHeight + gameIcon.getHeight());
			}
			catch (Exception ex) {
				gameIcon = null;
			}
			linkUrl = (String)(props.get("moregames.operator.link"));
			if (props.containsKey("moregames.operator.link.jad.key")) {
				linkUrl = (String)(props.get("moregames.operator.link.jad.key"));
				linkUrl = engine.getAppProperty(linkUrl);
			}
		}

		lines = MemEngine.wrapText(text, MemEngine.fonts[1], textWidth, 0);

		// init variables
		scrollOffset = 0;
		// Each new entry restarts scrolling from the top after the delay.
		scrollDelay = 800;

		return false;
	}
	/**
	 * Called once per frame. Each delay counts down by 120, and once it reaches zero or less, the
	 * offset grows by 1 px per tick, but only for text taller than its area.
	 */
	public final void tick() {
		// update timer
		if (lines != null && scrollDelay <= 0) {
			if (lines.length * MemEngine.fonts[1].getHeight() > textHeight) {
				scrollOffset++;
			}
		}
		else
			scrollDelay -= 120;
		if (messageLines != null && messageDelay <= 0) {
			if (messageLines.length * MemEngine.fonts[1].getHeight() > messageHeight) {
				messageScroll++;
			}
		}
		else
			messageDelay -= 120;
	}
	public final boolean handleKey(int keyCode) {
		if (messageLines == null) {
			switch (keyCode) {
				case 2:
				case Canvas.KEY_NUM4:
					if (selected > 0) {
						selected--;
					}
					else {
						// Selection wraps, so with three entries, stepping back from 0 gives 2.
						selected = gameCount - 1;
					}
					loadGame(selected);
					break;

				case 5:
				case Canvas.KEY_NUM6:
					if (selected < gameCount - 1) {
						selected++;
					}
					else {
						selected = 0;
					}
					loadGame(selected);
					break;

				case 21:
				case Canvas.KEY_NUM5:
					// With platform requests off the link softkey is hidden and does nothing.
					if (linkUrl != null && canRequest) {
						// With forceQuit set, the first confirm shows the exitapp text, and
						// confirming again in the overlay opens the link.
						if (!forceQuit || messageLines != null || !canRequest) {
							// open the url
							openUrl();
						}
						else
							showText((String)props.get("moregames.text.exitapp"));
					}
					break;

				case 22:
					// Clearing softkeys makes the next loadGame reload the image; the selection
					// resets to the first entry.
					gameIcon = null;
					softkeys = null;
					selected = 0;
					if (MemEngine.history != null) 
						MemEngine.history.removeAllElements();
					engine.setScreen(6);
					break;
			}
		}
		else {
			switch (keyCode) {
				case 2:
				case Canvas.KEY_NUM4:
					if (selected > 0) {
						selected--;
					}
					else {
						selected = gameCount - 1;
					}
					loadGame(selected);
					break;

				case 5:
				case Canvas.KEY_NUM6:
					if (selected < gameCount - 1) {
						selected++;
					}
					else {
						selected = 0;
					}
					loadGame(selected);
					break;

				case 21:
				case Canvas.KEY_NUM5:
					if (canRequest) {
						openUrl();
						// A global URL also leaves the panel, since openUrl then ignores per-entry
						// links.
						if (props.containsKey("moregames.url")) {
							if (MemEngine.history != null) 
								MemEngine.history.removeAllElements();
							engine.setScreen(6);
						}
					}
					break;

				case 22:
					// Only closes the overlay; the entry's own scroll position is kept.
					hideText();
					break;
			}
		}
		return false;
	}
	/**
	 * A global moregames.url replaces the entry link.
	 */
	private final void openUrl() {
		if (props.containsKey("moregames.url")) {
			linkUrl = (String)(props.get("moregames.url"));
		}
		
		try {
			// If platformRequest returns true or forceQuit is set, destroyApp(true) ends the
			// application; exceptions are swallowed, so a failed request leaves the panel as it
			// is.
			if (engine.platformRequest(linkUrl) || forceQuit) {
				engine.destroyApp(true);
			}
		}
		catch (Exception ex) {
		}
	}
	public final void activate() {
		if (loaded) {
			// determine content for first selection
			if (gameCount > 0) {
				loadGame(selected);
			}
			else {
				// With no entries, as when moregames.url is set, the panel opens the link at once
				// and leaves.
				openUrl();
				if (MemEngine.history != null) 
					MemEngine.history.removeAllElements();
				engine.setScreen(6);
			}
		}
	}
	private final void showText(String value) {
		messageWidth = 176;
		messageHeight = 204;
		// The message wraps 20 px narrower than the screen, at 156, and starts scrolling after the
		// same 800 delay.
		messageLines = MemEngine.wrapText(value, MemEngine.fonts[1], messageWidth - 20, 0);
		messageScroll = 0;
		messageDelay = 800;
	}
	private final void hideText() {
		messageWidth = messageHeight = 0;
		messageLines = null;
	}
}
