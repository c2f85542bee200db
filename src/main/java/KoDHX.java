/*
 * Runs the game as a MIDlet. The first startApp creates a single GameScreen, shows it and runs it
 * on its own thread. Later starts show the same screen again and resume it. destroyApp releases
 * the screen's resources and closes any resource that is still pending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class KoDHX extends MIDlet
{
  /**
   * Set in the constructor so static code can reach the running MIDlet.
   */
  static KoDHX instance;
  static GameScreen game = null;
  static Display display = null;

  public KoDHX()
  {
    instance = this;
  }

  public final void startApp()
  {
    if (display == null)
    {
      display = Display.getDisplay(this);
    }

    if (game == null)
    {
      game = new GameScreen();
      display.setCurrent(game);

      Thread gameThread = new Thread(game);
      gameThread.start();
    }
    else
    {
      display.setCurrent(game);
      game.resume();
    }
  }

  public final void pauseApp()
  {
    notifyPaused();
    game.pause();
  }

  public final void destroyApp(boolean unconditional)
  {
    if (game != null)
    {
      GameScreen.beforeExit();
      GameScreen.releaseResources(true);
      game.destroy();
    }

    // This is checked even when no screen was ever created.
    if (GameScreen.resourcePending)
    {
      GameScreen.resourcePending = false;

      if (GameScreen.isResourceOpen(GameScreen.pendingResource))
      {
        GameScreen.closeResource(GameScreen.pendingResource);
        GameScreen.pendingResource = null;
      }
    }

    notifyDestroyed();
  }
}
