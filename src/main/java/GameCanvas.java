/*
 * Wraps the game engine in a canvas and drives it. run loops on its own thread, calling the
 * engine's updateTick and then painting, about every 100 ms. Key, trackwheel and global events are
 * registered with the running application in the constructor and forwarded to the engine. Size
 * changes and hiding update MemEngine's shared static state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.TrackwheelListener;

public final class GameCanvas extends Canvas implements Runnable, KeyListener, TrackwheelListener, GlobalEventListener {
  private MemEngine engine;
  
  private static long elapsed;
  
  private static long lastFrameTime;
  
  public static Thread thread = null;
  
  /**
   * Static flag checked before each loop pass; clearing it ends run after the current frame.
   */
  public static boolean running = true;
  
  public GameCanvas(MemEngine engine) {
    this.engine = engine;
    Application.getApplication().addKeyListener(this);
    Application.getApplication().addTrackwheelListener(this);
    Application.getApplication().addGlobalEventListener(this);
  }
  
  public final void paint(Graphics g) {
    try {
      // Painting holds this canvas's lock, and any exception from the engine's paint is dropped so
      // it does not propagate out of paint.
      synchronized (this) {
        this.engine.paint(g);
      } 
    } catch (Exception exception) {}
  }
  
  public final void run() {
    while (running) {
      this.engine.updateTick();
      repaint();
      // serviceRepaints waits until the paint is done, so the timing below covers both the update
      // and the paint.
      serviceRepaints();
      // lastFrameTime starts at 0, so the first pass finds a huge elapsed time and does not sleep.
      elapsed = System.currentTimeMillis() - lastFrameTime;
      // Pads each frame to 100 ms: a frame that takes 30 ms sleeps 70 ms, and one that takes 100
      // ms or more runs on at once.
      if (elapsed < 100L)
        try {
          Thread.sleep(100L - elapsed);
        } catch (Exception exception) {} 
      lastFrameTime = System.currentTimeMillis();
    } 
  }
  
  public final void keyPressed(int keyCode) {
    this.engine.handleKey(keyCode);
  }
  
  public final void keyReleased(int keyCode) {}
  
  public final void keyRepeated(int keyCode) {
    this.engine.handleKeyNoGame(keyCode);
  }
  
  public final void hideNotify() {
    MemEngine.paused = true;
  }
  
  public final void showNotify() {}
  
  public final void sizeChanged(int w, int h) {
    MemEngine.screenWidth = w;
    MemEngine.screenHeight = h;
    // Only states 6 and 13 are laid out again for the new size.
    if (MemEngine.state == 6)
      this.engine.setScreen(6); 
    if (MemEngine.state == 13)
      this.engine.layoutBoard(); 
  }
  
  public final boolean keyStatus(int keyCode, int time) {
    return true;
  }
  
  public final boolean keyRepeat(int keyCode, int time) {
    this.engine.handleKeyNoGame(keyCode);
    return true;
  }
  
  public final boolean keyUp(int keyCode, int time) {
    return true;
  }
  
  public final boolean keyDown(int keyCode, int time) {
    this.engine.handleKey(keyCode);
    return true;
  }
  
  public final boolean keyChar(char keyChar, int status, int time) {
    return true;
  }
  
  public final boolean trackwheelClick(int status, int time) {
    // A trackwheel click goes through the same handler as a key press, with key code -5.
    this.engine.handleKey(-5);
    return true;
  }
  
  public final boolean trackwheelUnclick(int status, int time) {
    return true;
  }
  
  public final boolean trackwheelRoll(int amount, int status, int time) {
    return true;
  }
  
  public final void eventOccurred(long guid, int data0, int data1, Object object0, Object object1) {
    // Pause the game when this global event arrives
    if (guid == 5961289116197897667L)
      this.engine.pauseApp(); 
  }
}
