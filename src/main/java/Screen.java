import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the game canvas and starts its thread.
public final class Screen extends MIDlet {

    protected void startApp() {
        // Once the canvas exists, a later startApp, as after pauseApp, builds nothing and starts
        // no second game thread.
        if (GameScreen.instance == null) {
            Display.getDisplay(this).setCurrent(new GameScreen(this));
            GameScreen.gameThread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The canvas's thread is ended here, so the Exit item and a forced destroy stop the game
        // the same way.
        GameScreen.stopGame();
    }

    // Called by the menu's Exit item.
    public void dismiss() {
        destroyApp(true);
        notifyDestroyed();
    }
}
