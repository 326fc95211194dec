/*
 * Runs a game loop on a full-screen canvas that paces frames to at least 120 ms each, and passes
 * pointer, key, show/hide and resize events to MemEngine. The pointer handlers on the UI thread
 * and run() share pointerState and the coordinates under the canvas lock. A press sets state 10,
 * and run() counts it up once per frame. At 15 it reports event 1 and switches to dragging (4); a
 * move of more than 15 pixels does the same at once. Release reports 3 after a press or 2 after a
 * drag, and any nonzero pressCooldown makes the handlers ignore the pointer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Canvas implements Runnable {
    private MemEngine engine;
    public static Thread thread = null;
    public static boolean running = true;
    // 0: idle, 4: dragging, 10 and up: pressed, counting frames towards a long press
    public byte pointerState = 0;
    public int pointerX;
    public int pointerY;
    public int dragStartX;
    public int dragStartY;
    public int pressCooldown = 0;
    // Frame pacing timers
    private static long frameDelta;
    private static long lastFrameStart;

    public GameView(MemEngine me) {
        this.engine = me;
        setFullScreenMode(true);
    }

    public final void paint(Graphics g) {
        synchronized (this) {
            this.engine.draw(g);
        }
    }

    public final void run() {
        while (running) {
            if (this.pressCooldown > 0) {
                // Wears the cooldown down by 120 per frame, for example 200, then 80, then 0. It
                // is clamped at zero because the handlers accept input only when it equals 0
                // exactly.
                this.pressCooldown -= 120;
                if (this.pressCooldown < 0) {
                    this.pressCooldown = 0;
                }
            }
            // The pointer state is read and changed under the canvas lock, as the pointer
            // handlers do, so a release on the UI thread cannot be lost in between.
            synchronized (this) {
                if (this.pointerState == 4) {
                    this.engine.onDrag(this.pointerX, this.pointerY, this.dragStartX, this.dragStartY);
                    // Moves the drag origin to the current point, so the next onDrag call gets
                    // only the movement since this frame.
                    this.dragStartX = this.pointerX;
                    this.dragStartY = this.pointerY;
                } else if (this.pointerState >= 10) {
                    // Five frames take the state from 10 to 15, so a held press becomes a drag
                    // after at least about 600 ms.
                    this.pointerState++;
                    if (this.pointerState >= 15) {
                        this.engine.onPointerEvent(this.pointerX, this.pointerY, 1);
                        this.pointerState = 4;
                    }
                }
            }
            this.engine.tick();
            repaint();
            serviceRepaints();
            // lastFrameStart is taken after the sleep, so frameDelta covers input, tick and
            // painting. If they took 50 ms, the loop sleeps 70.
            frameDelta = System.currentTimeMillis() - lastFrameStart;
            if (frameDelta < 120) {
                try {
                    Thread.sleep(120 - frameDelta);
                } catch (Exception e) {
                }
            }
            lastFrameStart = System.currentTimeMillis();
        }
    }

    public final synchronized void pointerPressed(int mx, int my) {
        if (this.pressCooldown == 0) {
            this.pointerState = 10;
            this.pointerX = mx;
            this.pointerY = my;
        }
    }

    public final synchronized void pointerReleased(int mx, int my) {
        if (this.pressCooldown == 0) {
            if (this.pointerState == 3 || this.pointerState >= 10) {
                this.engine.onPointerEvent(mx, my, 3);
            } else if (this.pointerState == 4) {
                this.engine.onPointerEvent(mx, my, 2);
            }
            this.pointerState = 0;
        }
    }

    public final synchronized void pointerDragged(int mx, int my) {
        if (this.pressCooldown == 0) {
            if (this.pointerState == 4) {
                this.pointerX = mx;
                this.pointerY = my;
            } else if (Math.abs(this.pointerX - mx) + Math.abs(this.pointerY - my) > 15) {
                this.engine.onPointerEvent(this.pointerX, this.pointerY, 1);
                this.pointerState = 4;
                this.dragStartX = this.pointerX;
                this.dragStartY = this.pointerY;
                this.pointerX = mx;
                this.pointerY = my;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        this.engine.onKeyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
        this.engine.onKeyRepeated(keyCode);
    }

    public final void hideNotify() {
        MemEngine.soundManager.stopAll();
        // Adds the session time to the total before the engine pauses.
        MemEngine.totalTime += MemEngine.sessionTime;
        this.engine.pauseGame();
        MemEngine.paused = true;
    }

    public final void showNotify() {
        // Resumes the game unless overlayState is 205.
        if (this.engine.overlayState != 205) {
            this.engine.resumeGame();
        }
    }

    public final void sizeChanged(int w, int h) {
        // Stores the new size first, so that setState(6) and relayout see it.
        MemEngine.screenWidth = w;
        MemEngine.screenHeight = h;
        if (MemEngine.state == 6) {
            this.engine.setState(6);
        }
        if (MemEngine.state == 13) {
            this.engine.relayout();
        }
    }
}
