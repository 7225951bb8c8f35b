/*
 * Canvas that shows a centred splash image on black for about two seconds, then starts the game.
 * The constructor stores the MIDlet and makes the canvas current, and start runs the timing loop
 * on a new thread. When the loop ends, launchGame calls createGame and then showGame on XozRacing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends Canvas implements Runnable {
    private Image splashImage;
    public int frameMillis = 50;
    public long totalMillis = 2000;
    public long elapsedMillis = 0;
    // MIDlet passed from XozRacing for app-state changes.
    public static MIDlet midlet;

    public SplashScreen(MIDlet midlet) {
        SplashScreen.midlet = midlet;
        loadImage();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public static Displayable getOtherDisplayable() {
        // Gives the current displayable unless there is none or it is a SplashScreen, returning
        // null in those cases.
        Displayable displayable = Display.getDisplay(midlet).getCurrent() != null
                ? (Display.getDisplay(midlet).getCurrent() instanceof SplashScreen
                    ? null
                    : Display.getDisplay(midlet).getCurrent())
                : null;
        return displayable;
    }

    public void start() {
        new Thread(this).start();
    }

    public void run() {
        // The test is inclusive, so with 50 ms counted per frame the loop ends after 41 frames at
        // 2050.
        while (elapsedMillis <= totalMillis) {
            // Time is counted only while the canvas is visible; otherwise the loop just yields.
            if (isShown()) {
                long frameStart = System.currentTimeMillis();
                update();
                repaint();
                serviceRepaints();
                int frameElapsed = (int) (System.currentTimeMillis() - frameStart);

                if (frameElapsed < frameMillis) {
                    try {
                        Thread.sleep(frameMillis - frameElapsed);
                    } catch (Exception e) {
                        // Animation timing only; continue if sleep is interrupted.
                    }
                    // Only the sleep is counted: a 10 ms frame adds 40, and a frame of 50 ms or
                    // more adds 50, so wall time can exceed totalMillis.
                    elapsedMillis += frameMillis - frameElapsed;
                } else {
                    elapsedMillis += frameMillis;
                }
            } else {
                Thread.yield();
            }
        }

        onLoopEnd();
        try {
            launchGame();
        } catch (Exception e) {
            // Game startup failure is non-recoverable here.
        }
    }

    private void onLoopEnd() {
    }

    public void loadImage() {
        try {
            splashImage = Image.createImage("/minisoyo.png");
        } catch (Exception e) {
            // Missing splash image is non-critical.
        }
    }

    public void update() {
    }

    public void launchGame() throws Exception {
        ((XozRacing) midlet).createGame();
        ((XozRacing) midlet).showGame();
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(16777215);
        if (splashImage != null) {
            // Anchor 3 combines HCENTER and VCENTER, centring the image on the screen.
            graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
        }
    }
}
