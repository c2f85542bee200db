import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen and its loop. Its art is missing, so it paints a blank screen; its sounds are
 * placeholders.
 */
public class GameScreen extends Canvas implements Runnable
{
  static final int SOUND_COUNT = 1;
  /**
   * Leading bytes of each format, in the order of MimeTypes.mimeTypes.
   */
  static final String[] signatures = {"RIFF", "MThd", "\u00fe\u0001", "#!AMR", "ID3", "MMMD"};

  static SoundChannels sound;
  static boolean soundSuspended = false;
  // the resource stream being read, so that destroyApp can close it in the middle of a read
  static InputStream pendingResource = null;
  static boolean resourcePending = false;

  boolean running = true;
  boolean paused = false;

  public GameScreen()
  {
    sound = new SoundChannels(this);
    sound.init(SOUND_COUNT);
  }

  public final void run()
  {
    loadSounds();
    // a loop count of 0 loops for ever
    sound.playSound(0, 0, 0, 100, 1);

    while (running)
    {
      if (!paused)
      {
        repaint();
      }

      try
      {
        Thread.sleep(50L);
      }
      catch (Exception e)
      {
      }
    }
  }

  final void loadSounds()
  {
    for (int index = 0; index < SOUND_COUNT; index++)
    {
      InputStream in = getClass().getResourceAsStream("/sound" + index + ".mid");
      pendingResource = in;
      resourcePending = true;
      try
      {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int count; (count = in.read(buffer)) > 0; )
        {
          data.write(buffer, 0, count);
        }
        sound.loadSound(data.toByteArray(), index);
      }
      catch (Exception e)
      {
      }
      resourcePending = false;
      closeResource(in);
      pendingResource = null;
    }
  }

  protected void paint(Graphics g)
  {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, getWidth(), getHeight());
  }

  final void pause()
  {
    paused = true;
    soundSuspended = true;
    sound.pauseChannel(0);
    sound.pauseChannel(1);
  }

  final void resume()
  {
    paused = false;
    soundSuspended = false;
    sound.resumeChannel(0);
    sound.resumeChannel(1);
  }

  final void destroy()
  {
    running = false;
  }

  static void beforeExit()
  {
    sound.stopAll();
  }

  static void releaseResources(boolean withSound)
  {
    if (withSound)
    {
      sound.release();
    }
  }

  static boolean isResourceOpen(InputStream resource)
  {
    return resource != null;
  }

  static void closeResource(InputStream resource)
  {
    try
    {
      resource.close();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * The index in MimeTypes.mimeTypes of the sound stored at this index, told from its first bytes;
   * -1 when no format matches.
   */
  final int getSoundFormat(int index)
  {
    byte[] data = sound.soundData[index];
    for (int format = 0; format < signatures.length; format++)
    {
      String signature = signatures[format];
      int at = 0;
      while ((at < signature.length()) && (at < data.length) && ((data[at] & 0xFF) == signature.charAt(at)))
      {
        at++;
      }
      if (at == signature.length())
      {
        return format;
      }
    }
    return -1;
  }

  final String getContentType(int format)
  {
    return MimeTypes.mimeTypes[format];
  }
}
