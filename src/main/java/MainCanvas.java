/*
 * Drives the engine from a repeating run loop that ticks it, forces a synchronous repaint and
 * paces frames, while key, visibility and resize callbacks forward to it. Painting holds the
 * canvas lock while the engine draws.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas implements Runnable {
    private MemEngine engine;
    private static long frameDelta, lastFrameTime;
    public static Thread gameThread = null;
    public static boolean running = true;

    public MainCanvas(MemEngine engine) {
        this.engine = engine;
    }

    public final void paint(Graphics g) {
        synchronized (this) {
            engine.paint(g);
        }
    }

    public final void run() {
        while (running) {
            engine.updateTick();
            repaint();
            // Blocks until paint finishes, so frame timing below includes drawing.
            serviceRepaints();
            // Frames aim for 100 ms: a frame taking 30 ms sleeps 70; the first frame never sleeps,
            // since lastFrameTime starts at zero.
            frameDelta = System.currentTimeMillis() - lastFrameTime;
            if (frameDelta < 100L) {
                try {
                    Thread.sleep(100L - frameDelta);
                } catch (Exception exception) {
                }
            }
            lastFrameTime = System.currentTimeMillis();
        }
    }

    public final void keyPressed(int kCode) {

        engine.handleKey(kCode);

    }

    public final void keyReleased(int kCode) {

    }

    public final void keyRepeated(int kCode) {
        // Repeats go to the non-game handler, not handleKey.
        engine.handleKeyNoGame(kCode);
    }

    public final void hideNotify() {
        // Elapsed time is folded into the total before pausing. The paused flag records that
        // the canvas was hidden.
        MemEngine.elapsedMs += MemEngine.sessionDelta;
        engine.stopTimer();
        MemEngine.paused = true;
    }

    public final void showNotify() {
        // The timer is not resumed while state is 205.
        if (engine.state != 205) {
            engine.resumeTimer();
        }
    }

    public final void sizeChanged(int w, int h) {
        MemEngine.screenWidth = w;
        MemEngine.screenHeight = h;
        // New dimensions are stored first, so both relayouts use them.
        if (MemEngine.state == 6) {
            engine.setScreen(6);
        }
        if (MemEngine.state == 13) {
            engine.layoutBoard();
        }
    }
}
