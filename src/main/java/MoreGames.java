/*
 * Shows a "more games" screen driven by key=value settings read from the resource "mi". The
 * constructor parses them into props, then loadConfig counts the entries and picks colours and
 * flags. loadGame sets up the entry chosen by selected (its text, icon and link), tick scrolls
 * that text, and paint draws it with softkey hints on a fixed 480x320 area. handleKey moves
 * between entries, opens a full-screen text or the link, or returns to screen 6. openLink hands
 * the URL to the engine on the application's event thread and may end the app.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.rim.device.api.system.Application;

public final class MoreGames {
  /**
   * True only when the settings resource was read and parsed; activate does nothing otherwise.
   */
  public boolean available = false;
  
  private MemEngine engine = null;
  
  /**
   * Set by moregames.force.quit. It makes the link key show the exit text first, and it makes
   * openLink end the app whatever the request returns.
   */
  private boolean forceQuit = false;
  
  private Hashtable props = null;
  
  /**
   * Six colours, in pairs of background and text: game entries (0, 1), the operator entry (2, 3),
   * and the operator entry without platform requests (4, 5).
   */
  private int[] colors = null;
  
  /**
   * Number of entries to cycle through: the games plus one for the operator. It stays 0 when a
   * single moregames.url is set.
   */
  private int gameCount = 0;
  
  /**
   * Zero-based entry index, so game N in the settings is index N-1; an index with no game name
   * shows the operator entry.
   */
  private int selected = 0;
  
  private String linkUrl = null;
  
  private Image softkeyIcons = null;
  
  private Image icon = null;
  
  /**
   * Width of one of the six frames in softkeyIcons, or the font height when the image is missing;
   * it also serves as the side margin.
   */
  private int keyWidth = 0;
  
  private int keyHeight = 0;
  
  private int leftMargin = 0;
  
  private int descY = 0;
  
  private int descWidth = 0;
  
  private int descHeight = 0;
  
  private int descScroll = 0;
  
  /**
   * Countdown before scrolling starts; tick lowers it by 100 per call.
   */
  private int descDelay = 0;
  
  private String[] descLines = null;
  
  private int textWidth = 0;
  
  private int textHeight = 0;
  
  private int textScroll = 0;
  
  private int textDelay = 0;
  
  /**
   * Wrapped lines of an open full-screen text. Non-null switches handleKey, paint and the softkeys
   * into text mode.
   */
  private String[] textLines = null;
  
  /**
   * Cleared when moregames.device.platformrequest is anything but "true". The link is then hidden,
   * and the operator entry shows the jarsize1 text in the "na" colours.
   */
  private boolean canPlatformRequest = true;
  
  /**
   * -1 until a request runs, then 1 if the engine's platformRequest returned true and 0 otherwise.
   */
  public static int platformResult = -1;
  
  private final void loadConfig() {
    String value = null;
    this.engine.insertScriptEntry(8, 6, 89, 33, 1, 255);
    // Entries are counted only without moregames.url. Numbering runs from 1 and stops at the first
    // missing name, so with games 1, 2 and 4 only two are counted.
    if (!this.props.containsKey("moregames.url")) {
      int i = 1;
      while (this.props.containsKey("moregames.game." + i + ".name")) {
        this.gameCount++;
        i++;
      } 
      if (this.props.containsKey("moregames.operator.name"))
        this.gameCount++; 
    } 
    // Colours are hex RGB strings: "FF0000" parses to 16711680, the default "na" background.
    this.colors = new int[6];
    if (this.props.containsKey("moregames.color.game.bg")) {
      this.colors[0] = Integer.parseInt((String)this.props.get("moregames.color.game.bg"), 16);
    } else {
      this.colors[0] = 0;
    } 
    if (this.props.containsKey("moregames.color.game.desc")) {
      this.colors[1] = Integer.parseInt((String)this.props.get("moregames.color.game.desc"), 16);
    } else {
      this.colors[1] = 16777215;
    } 
    if (this.props.containsKey("moregames.color.operator.bg")) {
      this.colors[2] = Integer.parseInt((String)this.props.get("moregames.color.operator.bg"), 16);
    } else {
      this.colors[2] = 0;
    } 
    if (this.props.containsKey("moregames.color.operator.desc")) {
      this.colors[3] = Integer.parseInt((String)this.props.get("moregames.color.operator.desc"), 16);
    } else {
      this.colors[3] = 16777215;
    } 
    if (this.props.containsKey("moregames.color.na.bg")) {
      this.colors[4] = Integer.parseInt((String)this.props.get("moregames.color.na.bg"), 16);
    } else {
      this.colors[4] = 16711680;
    } 
    if (this.props.containsKey("moregames.color.na.desc")) {
      this.colors[5] = Integer.parseInt((String)this.props.get("moregames.color.na.desc"), 16);
    } else {
      this.colors[5] = 16777215;
    } 
    // Only the exact text "true" turns a flag on; an absent key keeps the field's default
    // (forceQuit false, platform requests true).
    if (this.props.containsKey("moregames.force.quit")) {
      value = (String)this.props.get("moregames.force.quit");
      if (value.equals("true")) {
        this.forceQuit = true;
      } else {
        this.forceQuit = false;
      } 
    } 
    if (this.props.containsKey("moregames.device.platformrequest")) {
      value = (String)this.props.get("moregames.device.platformrequest");
      if (value.equals("true")) {
        this.canPlatformRequest = true;
      } else {
        this.canPlatformRequest = false;
      } 
    } 
  }
  
  private final boolean readConfig() {
    try {
      StringBuffer data = new StringBuffer();
      // The whole resource is decoded character by character into one string before parsing; any
      // exception along the way returns false.
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream("mi"));
      int i = 0;
      while ((i = readChar(in)) != -1)
        data = data.append((char)i); 
      in.close();
      parseProps(data.toString());
    } catch (Exception exception) {
      return false;
    } 
    return true;
  }
  
  // Reads one UTF-8 encoded character; returns -1 at the end of the stream
  private final int readChar(InputStream in) {
    int result = -1;
    if (in == null)
      return -1; 
    boolean done = false;
    try {
      int bytesLeft = 0;
      int charCode = 0;
      int c;
      while (!done && (c = in.read()) != -1) {
        // A byte starts a new character unless a multi-byte one is pending and the byte is a
        // continuation (10xxxxxx). A stray continuation byte or an invalid lead byte is skipped,
        // and a new lead byte drops a pending partial character.
        if (bytesLeft <= 0 || (c & 0xC0) != 128) {
          charCode = 0;
          bytesLeft = 0;
          if ((c & 0x80) == 0) {
            result = c;
            done = true;
            continue;
          } 
          // A lead byte keeps its payload bits in the high positions: 0xC3 gives 3 << 6 = 192 and
          // waits for one more byte.
          if ((c & 0xE0) == 192) {
            bytesLeft = 1;
            charCode = (c & 0x1F) << 6;
            continue;
          } 
          if ((c & 0xF0) == 224) {
            bytesLeft = 2;
            charCode = (c & 0xF) << 12;
            continue;
          } 
          if ((c & 0xF8) == 240) {
            bytesLeft = 3;
            charCode = (c & 0x7) << 18;
            continue;
          } 
          continue;
        } 
        bytesLeft--;
        // Each continuation byte fills the next six bits down; after 0xC3, the byte 0xA9 adds
        // 0x29, giving 233.
        charCode |= (c & 0x3F) << bytesLeft * 6;
        if (bytesLeft == 0) {
          result = charCode;
          done = true;
        } 
      } 
    } catch (Exception exception) {}
    // Stays -1 at end of stream, on an exception, and when the stream ends inside a multi-byte
    // character.
    return result;
  }
  
  // Parses "key=value" lines ending in CR LF
  private final void parseProps(String data) {
    int limit = 0;
    int offset = 0;
    StringBuffer name = new StringBuffer();
    StringBuffer value = new StringBuffer();
    int i = 0;
    // Every line needs a two-character terminator, because the next line starts two past the CR.
    // A line without '=', a blank one say, is passed over. Text after the last CR is ignored.
    while ((offset = data.indexOf('\r', limit)) != -1) {
      // The key runs up to the first '=' on the line and the value runs to the CR, so "a=b=c" maps
      // a to "b=c"; a later duplicate key replaces the earlier one. For "a=b\r\nc=d\r\n" the
      // passes find CRs at 3 and 8 and store a and c.
      i = data.indexOf('=', limit);
      if (i != -1 && i < offset) {
        name = name.append(data.substring(limit, i++));
        value = value.append(data.substring(i, offset));
        this.props.put(name.toString(), value.toString());
      } 
      name = new StringBuffer();
      value = new StringBuffer();
      limit = offset + 2;
    } 
  }
  
  public final boolean paint(Graphics g) {
    g.setClip(0, 0, 480, 320);
    g.setFont(MemEngine.fonts[1]);
    // The selected index picks the game entry if its name exists, otherwise the operator entry;
    // with neither, no background is drawn.
    if (this.props.containsKey("moregames.game." + (this.selected + 1) + ".name")) {
      g.setColor(this.colors[0]);
      g.fillRect(0, 0, 480, 320);
      g.setColor(this.colors[1]);
      // The game icon is centred at the top, so a 64-pixel-wide icon is drawn from x 208.
      if (this.icon != null && this.textLines == null)
        g.drawImage(this.icon, 240 - (this.icon.getWidth() >> 1), 4, Graphics.TOP | Graphics.LEFT); 
    } else if (this.props.containsKey("moregames.operator.name")) {
      if (this.canPlatformRequest) {
        g.setColor(this.colors[2]);
      } else {
        g.setColor(this.colors[4]);
      } 
      g.fillRect(0, 0, 480, 320);
      if (this.canPlatformRequest) {
        g.setColor(this.colors[3]);
      } else {
        g.setColor(this.colors[5]);
      } 
      // The operator icon sits at the right edge, just above the bottom softkey row.
      if (this.icon != null && this.textLines == null)
        g.drawImage(this.icon, 480 - this.keyWidth, 320 - this.keyHeight - this.icon.getHeight(), Graphics.TOP | Graphics.RIGHT); 
    } 
    // An open text takes the whole screen in place of the description.
    if (this.textLines != null) {
      paintText(g, this.textLines, this.textScroll, 0, 0, this.textWidth, this.textHeight);
    } else {
      paintText(g, this.descLines, this.descScroll, this.leftMargin, this.descY, this.descWidth, this.descHeight);
    } 
    paintSoftkeys(g);
    return false;
  }
  
  private final void paintSoftkeys(Graphics g) {
    // The link hint shows when the entry has a link or link.jad.key setting, but with platform
    // requests off it shows only while a text is open.
    boolean displayLink = false;
    g.setColor(this.colors[1]);
    if (this.props.containsKey("moregames.game." + (this.selected + 1) + ".link") || this.props
      .containsKey("moregames.game." + (this.selected + 1) + ".link.jad.key"))
      displayLink = true; 
    if (!this.props.containsKey("moregames.game." + (this.selected + 1) + ".name") && (this.props
      .containsKey("moregames.operator.link") || this.props.containsKey("moregames.operator.link.jad.key")))
      displayLink = true; 
    if (!this.canPlatformRequest && this.textLines == null)
      displayLink = false; 
    // softkeyIcons is a strip of six keyWidth-wide frames, and clipping plus shifting the image
    // shows one frame. The side arrows use frames 5 and 4, centred vertically. With keyWidth 32,
    // frame 4 (image x 128) is drawn from x 320, so it lands at 448, the right edge.
    if (this.softkeyIcons != null && this.gameCount > 1 && this.textLines == null) {
      g.setClip(0, 0, this.keyWidth, 320);
      g.drawImage(this.softkeyIcons, -(5 * this.keyWidth), 160 - (this.keyHeight >> 1), Graphics.TOP | Graphics.LEFT);
      g.setClip(480 - this.keyWidth, 0, this.keyWidth, 320);
      g.drawImage(this.softkeyIcons, 480 - this.keyWidth - 4 * this.keyWidth, 160 - (this.keyHeight >> 1), Graphics.TOP | Graphics.LEFT);
    } 
    // Bottom-left shows frame 0 only when the icons and a URL both exist; otherwise the
    // moregames.text.visit string is drawn there, if set.
    if (displayLink)
      if (this.softkeyIcons != null && this.linkUrl != null) {
        g.setClip(0, 320 - this.keyHeight, this.keyWidth, this.keyHeight);
        g.drawImage(this.softkeyIcons, 0 * this.keyWidth, 320 - this.keyHeight, Graphics.TOP | Graphics.LEFT);
      } else {
        g.setClip(0, 0, 480, 320);
        if (this.props.containsKey("moregames.text.visit"))
          g.drawString((String)this.props.get("moregames.text.visit"), 0, 320 - this.keyHeight, Graphics.TOP | Graphics.LEFT); 
      }  
    // Bottom-right always shows the back hint, either as frame 1 or as the moregames.text.back
    // string.
    if (this.softkeyIcons != null) {
      g.setClip(480 - this.keyWidth, 320 - this.keyHeight, this.keyWidth, this.keyHeight);
      g.drawImage(this.softkeyIcons, 480 - this.keyWidth - 1 * this.keyWidth, 320 - this.keyHeight, Graphics.TOP | Graphics.LEFT);
    } else {
      g.setClip(0, 0, 480, 320);
      if (this.props.containsKey("moregames.text.back"))
        g.drawString((String)this.props.get("moregames.text.back"), 480, 320 - this.keyHeight, Graphics.TOP | Graphics.RIGHT); 
    } 
  }
  
  public final void paintText(Graphics g, String[] lines, final int scrollY, int x, final int topY, final int w, final int h) {
    if (lines == null)
      return; 
    final int lineHeight = MemEngine.fonts[1].getHeight();
    final int maxHeight = lineHeight * lines.length;
    // Text taller than its area gets two blank lines between loops as it scrolls.
    int loopCount = (maxHeight > h) ? (lines.length + 2) : lines.length;
    // scrollY is in pixels: the row index is scrollY / lineHeight wrapped by loopCount, and y is
    // pulled up by the remainder. With lineHeight 20, 10 lines and h 100, loopCount is 12, and
    // scrollY 45 starts at row 2 from topY - 5.
    int y = topY - scrollY % lineHeight;
    int i = scrollY / lineHeight % loopCount;
    g.setClip(x, topY, w, h);
    // Rows at index lines.length and above are the blank gap. Text is centred at x 240, and x only
    // sets the clip.
    for (int line = 0; line < loopCount; line++) {
      if (i < lines.length)
        g.drawString(lines[i], 240, y, Graphics.TOP | Graphics.HCENTER); 
      y += lineHeight;
      if (++i >= loopCount)
        i = 0; 
    } 
  }
  
  public final boolean loadGame(final int index) {
    // Softkey icons load once and stay until the back key clears them; if the image fails, key
    // sizes come from the font height.
    if (this.softkeyIcons == null)
      try {
        this.softkeyIcons = Image.createImage("/mg/softkeyicons.png");
        this.keyWidth = this.softkeyIcons.getWidth() / 6;
        this.keyHeight = this.softkeyIcons.getHeight();
      } catch (Exception exception) {
        this.softkeyIcons = null;
      }  
    if (this.softkeyIcons == null)
      this.keyHeight = this.keyWidth = MemEngine.fonts[1].getHeight(); 
    this.leftMargin = this.keyWidth;
    // Default layout: side margins of one key width, with text from y 4 down to the softkey row.
    this.descWidth = 480 - 2 * this.leftMargin;
    this.descY = 4;
    this.descHeight = 320 - (this.descY + this.keyHeight);
    String desc = "";
    if (this.props.containsKey("moregames.game." + (index + 1) + ".name")) {
      desc = (String)this.props.get("moregames.game." + (index + 1) + ".desc");
      try {
        this.icon = Image.createImage("/mg/game" + (index + 1) + ".png");
        // A game icon pushes the text down: a 64-pixel icon gives descY 72 and, with keyHeight 32,
        // descHeight 216.
        this.descY = this.icon.getHeight() + 8;
        this.descHeight = 320 - (this.descY + this.keyHeight);
      } catch (Exception exception) {
        this.icon = null;
      } 
      // A link.jad.key setting names an application property, and that property's value replaces
      // the plain link as the URL.
      this.linkUrl = (String)this.props.get("moregames.game." + (index + 1) + ".link");
      if (this.props.containsKey("moregames.game." + (index + 1) + ".link.jad.key")) {
        this.linkUrl = (String)this.props.get("moregames.game." + (index + 1) + ".link.jad.key");
        this.linkUrl = this.engine.getAppProperty(this.linkUrl);
      } 
    } else if (this.props.containsKey("moregames.operator.name")) {
      if (!this.canPlatformRequest) {
        desc = (String)this.props.get("moregames.text.jarsize1");
      } else {
        desc = (String)this.props.get("moregames.operator.desc");
      } 
      try {
        this.icon = Image.createImage("/mg/operator.png");
        // The operator icon keeps descY at 4 and takes its height off the bottom of the text area
        // instead.
        this.descHeight = 320 - (this.descY + this.keyHeight + this.icon.getHeight());
      } catch (Exception exception) {
        this.icon = null;
      } 
      this.linkUrl = (String)this.props.get("moregames.operator.link");
      if (this.props.containsKey("moregames.operator.link.jad.key")) {
        this.linkUrl = (String)this.props.get("moregames.operator.link.jad.key");
        this.linkUrl = this.engine.getAppProperty(this.linkUrl);
      } 
    } 
    this.descLines = MemEngine.wrapText(desc, MemEngine.fonts[1], this.descWidth, 0);
    this.descScroll = 0;
    // With 800 here and tick's step of 100, eight ticks pass and the ninth starts scrolling.
    this.descDelay = 800;
    return false;
  }
  
  public final void tick() {
    // Text scrolls only when the wrapped lines are taller than their area; until the delay runs
    // out, each call lowers it by 100.
    if (this.descLines != null && this.descDelay <= 0) {
      if (this.descLines.length * MemEngine.fonts[1].getHeight() > this.descHeight)
        this.descScroll++; 
    } else {
      this.descDelay -= 100;
    } 
    if (this.textLines != null && this.textDelay <= 0) {
      if (this.textLines.length * MemEngine.fonts[1].getHeight() > this.textHeight)
        this.textScroll++; 
    } else {
      this.textDelay -= 100;
    } 
  }
  
  public final boolean handleKey(int key) {
    // Without an open text, keys move between entries, follow the link or leave the screen; with a
    // text open, the link key opens the link and the back key closes the text.
    if (this.textLines == null) {
      switch (key) {
        case 268566528:
        case 4456448:
          // With platform requests off the link key is hidden and does nothing.
          if (this.linkUrl != null && this.canPlatformRequest) {
            // With forceQuit, the first press only shows the exit warning text. Pressing the link
            // key again in text mode opens the link, and openLink then ends the app.
            if (this.forceQuit && this.textLines == null && this.canPlatformRequest) {
              showText((String)this.props.get("moregames.text.exitapp"));
              break;
            } 
            openLink();
          } 
          break;
        case 4587520:
        case 5:
          // Next and previous wrap around: with gameCount 3, next from 2 goes to 0 and previous
          // from 0 goes to 2.
          if (this.selected < this.gameCount - 1) {
            this.selected++;
          } else {
            this.selected = 0;
          } 
          loadGame(this.selected);
          break;
        case 5439488:
        case 2:
          if (this.selected > 0) {
            this.selected--;
          } else {
            this.selected = this.gameCount - 1;
          } 
          loadGame(this.selected);
          break;
        case 1769472:
          // Leaving drops both images so loadGame reloads them next time, and resets to the first
          // entry.
          this.icon = null;
          this.softkeyIcons = null;
          this.selected = 0;
          if (MemEngine.history != null)
            MemEngine.history.removeAllElements(); 
          this.engine.setScreen(6);
          break;
      } 
    } else {
      switch (key) {
        case 268566528:
        case 4456448:
          if (this.canPlatformRequest) {
            openLink();
            // With a single moregames.url there is no list to return to, so the screen changes to
            // 6 right after the link opens.
            if (this.props.containsKey("moregames.url")) {
              if (MemEngine.history != null)
                MemEngine.history.removeAllElements(); 
              this.engine.setScreen(6);
            } 
          } 
          break;
        case 4587520:
        case 5:
          if (this.selected < this.gameCount - 1) {
            this.selected++;
          } else {
            this.selected = 0;
          } 
          loadGame(this.selected);
          break;
        case 5439488:
        case 2:
          if (this.selected > 0) {
            this.selected--;
          } else {
            this.selected = this.gameCount - 1;
          } 
          loadGame(this.selected);
          break;
        case 1769472:
          hideText();
          break;
      } 
    } 
    return false;
  }
  
  private final void openLink() {
    if (this.props.containsKey("moregames.url"))
      this.linkUrl = (String)this.props.get("moregames.url"); 
    Application application = Application.getApplication();
    // The request runs later on the application's event thread and reads linkUrl only then. It
    // sets platformResult and destroys the app when forceQuit is on or the request returned true;
    // an exception leaves platformResult as it was.
    application.invokeLater(new Runnable() {
          public final void run() {
            try {
              if (MoreGames.this.engine.platformRequest(MoreGames.this.linkUrl)) {
                MoreGames.platformResult = 1;
              } else {
                MoreGames.platformResult = 0;
              } 
              if (MoreGames.this.forceQuit || MoreGames.platformResult == 1)
                MoreGames.this.engine.destroyApp(true); 
            } catch (Exception exception) {}
          }
        });
  }
  
  public final void activate() {
    if (this.available)
      if (this.gameCount > 0) {
        loadGame(this.selected);
      } else {
        openLink();
        if (MemEngine.history != null)
          MemEngine.history.removeAllElements(); 
        this.engine.setScreen(6);
      }  
  }
  
  private final void showText(String text) {
    this.textWidth = 480;
    this.textHeight = 320;
    // Text wraps 20 pixels narrower than the 480-pixel screen and starts with the same 800 delay
    // as descriptions.
    this.textLines = MemEngine.wrapText(text, MemEngine.fonts[1], this.textWidth - 20, 0);
    this.textScroll = 0;
    this.textDelay = 800;
  }
  
  private final void hideText() {
    this.textHeight = 0;
    this.textWidth = 0;
    this.textLines = null;
  }
  
  public MoreGames(MemEngine engine) {
    this.engine = engine;
    // props must exist before readConfig, since parseProps fills it; loadConfig runs only after a
    // successful read.
    this.props = new Hashtable();
    this.available = readConfig();
    if (this.available)
      loadConfig(); 
  }
}
