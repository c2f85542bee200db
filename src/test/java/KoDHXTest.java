/*
 * Boots the MIDlet in MicroEmulator without a window, then checks the lifecycle of KoDHX and the
 * command queue, priorities and states of SoundChannels. Because JUnit runs every test in one
 * virtual machine, start resets the static fields the game keeps between runs, and destroy ends
 * the game so that the next test finds no game thread left. Sound tests use a second, two-channel
 * SoundChannels whose worker thread is stopped, so queued commands run only when a test calls
 * dequeue or processCommands itself.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the phone does, in MicroEmulator without a window, before each test.
 */
public class KoDHXTest
{
  /**
   * Stands in for a resource stream left open in the middle of a read; close only records the
   * call, so a test can see that destroyApp closed it.
   */
  static class Resource extends ByteArrayInputStream
  {
    boolean closed;

    Resource()
    {
      super(new byte[8]);
    }

    public void close()
    {
      closed = true;
    }
  }

  SoundChannels channels;

  /**
   * Polls at most 100 times, 50 ms apart, so it gives up after about five seconds without failing;
   * the assertions that follow are what report a timeout.
   */
  static void waitUntil(BooleanSupplier condition) throws InterruptedException
  {
    for (int n = 0; (n < 100) && !condition.getAsBoolean(); n++)
    {
      Thread.sleep(50L);
    }
  }

  /**
   * Counts every stack frame of GameScreen.run in any live thread; with one such frame per thread,
   * this is the number of game loops still running.
   */
  static int gameThreads()
  {
    int count = 0;
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
    {
      for (StackTraceElement frame : stack)
      {
        if (frame.getClassName().equals("GameScreen") && frame.getMethodName().equals("run"))
        {
          count++;
        }
      }
    }
    return count;
  }

  @Before
  public void start() throws Exception
  {
    // as in a new virtual machine
    KoDHX.game = null;
    KoDHX.display = null;
    GameScreen.soundSuspended = false;
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "KoDHX"});
    // Channel 0 starting shows that run has loaded the sounds and begun looping sound 0.
    waitUntil(() -> GameScreen.sound.isStarted(0));
  }

  @After
  public void destroy() throws Exception
  {
    if (channels != null)
    {
      channels.release();
    }
    // A test that already called destroyApp leaves initialized false, so the app is not destroyed
    // twice.
    if (GameScreen.sound.initialized)
    {
      KoDHX.instance.destroyApp(true);
    }
    waitUntil(() -> gameThreads() == 0);
  }

  /**
   * Channels for two copies of the game's first sound, whose commands the test runs itself.
   */
  SoundChannels channels() throws Exception
  {
    // Its worker thread is taken away and joined, so nothing else drains the queue while the test
    // inspects it; both slots share the game's first sound as format 1.
    channels = new SoundChannels(KoDHX.game);
    channels.init(2);
    Thread thread = channels.thread;
    channels.thread = null;
    thread.join();
    for (int index = 0; index < 2; index++)
    {
      channels.soundData[index] = GameScreen.sound.soundData[0];
      channels.soundFormats[index] = 1;
    }
    return channels;
  }

  @Test
  public void startShowsTheGameAndLoopsItsFirstSound() throws Exception
  {
    waitUntil(() -> KoDHX.display.getCurrent() == KoDHX.game);
    assertSame(KoDHX.game, KoDHX.display.getCurrent());
    assertEquals(1, gameThreads());
    assertEquals(0, GameScreen.sound.getCurrentSound(0));
    assertTrue(GameScreen.sound.isStarted(0));
    // A loop count of 0 is the endless loop that run requests.
    assertEquals(0, GameScreen.sound.loopCounts[0]);
  }

  @Test
  public void pauseAppPausesTheGameAndItsSound() throws Exception
  {
    KoDHX.instance.pauseApp();
    assertTrue(KoDHX.game.paused);
    // The pause reaches the player through the queue, so the test waits for state 3.
    waitUntil(() -> GameScreen.sound.states[0] == 3);
    assertEquals(3, GameScreen.sound.states[0]);
    assertFalse(GameScreen.sound.isStarted(0));
  }

  @Test
  public void secondStartAppShowsAndResumesTheSameGame() throws Exception
  {
    GameScreen game = KoDHX.game;
    KoDHX.instance.pauseApp();
    waitUntil(() -> GameScreen.sound.states[0] == 3);
    // Another screen takes the display, as an incoming call would, before startApp must bring back
    // the same game.
    KoDHX.display.setCurrent(new Form("call"));
    waitUntil(() -> KoDHX.display.getCurrent() != game);
    KoDHX.instance.startApp();
    waitUntil(() -> KoDHX.display.getCurrent() == game);
    assertSame(game, KoDHX.game);
    assertSame(game, KoDHX.display.getCurrent());
    assertFalse(game.paused);
    waitUntil(() -> GameScreen.sound.isStarted(0));
    assertEquals(2, GameScreen.sound.states[0]);
    assertTrue(GameScreen.sound.isStarted(0));
    // A second startApp must not start a second game loop.
    assertEquals(1, gameThreads());
  }

  @Test
  public void destroyAppEndsTheGameReleasesItsSoundAndClosesThePendingResource() throws Exception
  {
    SoundChannels sound = GameScreen.sound;
    Player player = sound.players[0];
    Thread soundThread = sound.thread;
    Resource pending = new Resource();
    // Sets the fields as loadSounds would while it reads, so destroyApp meets a read still under
    // way.
    GameScreen.pendingResource = pending;
    GameScreen.resourcePending = true;
    KoDHX.instance.destroyApp(true);
    assertTrue(pending.closed);
    assertNull(GameScreen.pendingResource);
    assertFalse(GameScreen.resourcePending);
    assertFalse(sound.initialized);
    assertEquals(Player.CLOSED, player.getState());
    soundThread.join(1000L);
    assertFalse(soundThread.isAlive());
    waitUntil(() -> gameThreads() == 0);
    assertEquals(0, gameThreads());
  }

  @Test
  public void destroyAppClosesThePendingResourceWhenNoGameWasCreated()
  {
    KoDHX.instance.destroyApp(true);
    // Ends the running app first, so the new KoDHX has no game; its destroyApp must still close
    // the pending resource.
    KoDHX.game = null;
    KoDHX midlet = new KoDHX();
    Resource pending = new Resource();
    GameScreen.pendingResource = pending;
    GameScreen.resourcePending = true;
    midlet.destroyApp(true);
    assertTrue(pending.closed);
    assertNull(GameScreen.pendingResource);
    assertFalse(GameScreen.resourcePending);
  }

  @Test
  public void soundFormatIsToldFromTheSoundsBytes()
  {
    // The leading bytes RIFF match signature 0, whose type is audio/x-wav; "none" matches no
    // signature, which gives -1.
    GameScreen.sound.loadSound("RIFF....WAVE".getBytes(), 0);
    assertEquals(0, GameScreen.sound.soundFormats[0]);
    assertEquals("audio/x-wav", KoDHX.game.getContentType(0));
    GameScreen.sound.loadSound("none".getBytes(), 0);
    assertEquals(-1, GameScreen.sound.soundFormats[0]);
  }

  @Test
  public void queuedCommandsCancelTheirTypeAndTheRingWraps() throws Exception
  {
    SoundChannels channels = channels();
    channels.stopChannel(0);
    channels.stopChannel(0);
    channels.post(0, 3, 0, 3, 100, 0);
    channels.post(0, 3, 1, 3, 100, 0);
    channels.post(0, 1, 0, 2, -1, -1);
    channels.post(0, 1, 1, 4, -1, -1);
    int[] command = new int[6];
    // Six commands remain; each dequeue reports the count before it in slot 5, from 6 down to 1,
    // and the type in slot 0.
    int[] types = {0, 4, 0, 3, 1, 1};
    for (int n = 0; n < types.length; n++)
    {
      channels.dequeue(0, command);
      assertEquals(types.length - n, command[5]);
      assertEquals(types[n], command[0]);
    }
    channels.dequeue(0, command);
    assertEquals(0, command[5]);
    assertEquals(1, command[0]);

    // the head stands at slot 6: the next two commands take slots 6 and 0
    channels.playSound(0, 1, 2, 60, 7);
    channels.pauseChannel(0);
    // With five ints per slot, slot 6 starts at queue[30]; the pause wraps round to queue[0].
    assertEquals(3, channels.queue[30]);
    assertEquals(5, channels.queue[0]);
    channels.dequeue(0, command);
    assertArrayEquals(new int[] {3, 1, 7, 60, 2, 2}, command);
    channels.dequeue(0, command);
    assertEquals(5, command[0]);
    // Two dequeues past slot 6 leave the head at slot 1, which shows the ring wrapped.
    assertEquals(1, channels.queueHead[0]);
  }

  @Test
  public void playingSoundKeepsItsChannelOnlyAgainstAHigherPriorityNumber() throws Exception
  {
    SoundChannels channels = channels();
    channels.play(0, 0, 3, 0, 100);
    Player first = channels.players[0];
    assertTrue(channels.isStarted(0));
    // Asking for priority 4 on a channel held at priority 3 leaves the first sound and its player
    // in place.
    channels.prepare(0, 1, 4);
    assertEquals(0, channels.getCurrentSound(0));
    assertSame(first, channels.players[0]);
    // Equal priority takes the channel, and the player it replaces is closed.
    channels.play(0, 1, 3, 0, 100);
    assertEquals(1, channels.getCurrentSound(0));
    assertTrue(channels.isStarted(0));
    assertEquals(Player.CLOSED, first.getState());

    // stop leaves the channel prefetched, and the same sound reuses its player
    Player second = channels.players[0];
    channels.stopPlayer(0);
    assertEquals(1, channels.states[0]);
    assertFalse(channels.isStarted(0));
    channels.play(0, 1, 9, 0, 100);
    assertSame(second, channels.players[0]);
    assertTrue(channels.isStarted(0));
  }

  @Test
  public void pauseAndResumeActOnlyOnAPlayingOrPausedChannel() throws Exception
  {
    SoundChannels channels = channels();
    channels.prepare(0, 0, 1);
    // A channel that is only prepared, state 1, is left as it was by both resume and pause.
    channels.resumePlayer(0);
    assertEquals(1, channels.states[0]);
    assertFalse(channels.isStarted(0));
    channels.pausePlayer(0);
    assertEquals(1, channels.states[0]);
  }

  @Test
  public void stopAllRunsAtOnceOnlyWhileSoundIsSuspended() throws Exception
  {
    SoundChannels channels = channels();
    channels.play(0, 0, 1, 0, 100);
    // While sound is not suspended, stopAll only queues a command and the channel keeps playing.
    channels.stopAll();
    assertEquals(2, channels.states[0]);
    assertEquals(1, channels.queueCount[0]);
    GameScreen.soundSuspended = true;
    // Once suspended, stopAll stops the channel at once and empties its queue.
    channels.stopAll();
    assertEquals(1, channels.states[0]);
    assertEquals(0, channels.queueCount[0]);
    assertFalse(channels.isStarted(0));
  }

  @Test
  public void soundThatEndedNoLongerHoldsItsChannel() throws Exception
  {
    SoundChannels channels = channels();
    // A loop count of 1 plays the sound once; after it ends the state stays 2 while isStarted
    // turns false.
    channels.play(0, 0, 1, 1, 100);
    waitUntil(() -> !channels.isStarted(0));
    assertEquals(2, channels.states[0]);
    channels.playSound(0, 1, 0, 100, 5);
    // With no worker thread, processCommands runs the queued playSound here.
    channels.processCommands();
    assertEquals(1, channels.getCurrentSound(0));
    assertTrue(channels.isStarted(0));
  }

  @Test
  public void unloadSoundLeavesNoSound() throws Exception
  {
    SoundChannels channels = channels();
    channels.unloadSound(1);
    assertFalse(channels.hasSound(1));
    assertTrue(channels.hasSound(0));
    // Index 2 lies beyond the two slots, and hasSound answers false there instead of failing.
    assertFalse(channels.hasSound(2));
  }
}
