/*
 * MIDlet that opens with the splash screen and then runs the game loop on its own thread. While
 * not paused, the loop repaints the RacingCanvas and flushes queued sounds about every 60 ms. On
 * exitRequested it calls destroyApp, which saves scores and the record before finishing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class XozRacing extends MIDlet implements Runnable {
    public static boolean exitRequested = false;
    public boolean paused;
    private Thread loopThread;

    public static RacingCanvas gameCanvas = null;

    public final void startApp() {
        if (loopThread != null) {
            // Resumed after a pause: back to the running game.
            showGame();
        } else if (SplashScreen.midlet != this) {
            // Show the splash screen first.
            new SplashScreen(this).start();
        }
    }

    public final void destroyApp(boolean exiting) {
        HighScores.saveScores();
        RacingCanvas.saveRecord();
        notifyDestroyed();
    }

    public final void pauseApp() {
        paused = true;
        notifyPaused();
    }

    public final void run() {
        do {
            long sleepEnd = System.currentTimeMillis();
            if (!paused) {
                Thread.yield();
                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
                RacingCanvas.flushSounds();
            }

            try {
                // Spins with yield until 60 ms have passed since this iteration began, so repaint
                // time counts toward the 60 ms.
                while (System.currentTimeMillis() - sleepEnd < 60L) {
                    Thread.yield();
                }
            } catch (Exception e) {
                // Timing only.
            }
        } while (!exitRequested);

        destroyApp(false);
    }

    public void createGame() {
        paused = false;
        gameCanvas = new RacingCanvas(this);
    }

    public void showGame() {
        // Transition from the splash screen to the game canvas.
        Display.getDisplay(this).setCurrent(gameCanvas);

        // The loop thread is created only once; later calls just switch the display and clear
        // paused.
        if (loopThread == null) {
            loopThread = new Thread(this);
            loopThread.start();
        }

        paused = false;
    }
}
