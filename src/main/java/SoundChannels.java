/*
 * Plays sounds on two channels through MMAPI Players. Callers post commands (prepare, close, play,
 * stop, pause, resume) into a small ring queue for each channel, under the object lock. After
 * init, a worker thread wakes about every 83 ms, drains each channel's queue in order and applies
 * each command to that channel's Player. Per-channel state is kept in parallel arrays. Sounds are
 * stored as raw bytes by index, and a Player is built from them only when needed. init must run
 * before any other call. release stops and closes the players and nulls the arrays, and nulling
 * thread ends the worker loop.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundChannels implements Runnable
{
    /**
     * Supplies the content type and format for each stored sound.
     */
    GameScreen game;
    byte[][] soundData;
    int[] soundFormats;
    Player[] players;
    int soundCount;
    int volume;
    // buffer for one dequeued command; index 5 holds the queue length
    int[] command;
    /**
     * Read only by hasSound, as a second place to look when soundData has no entry for an index.
     */
    Player[] cachedPlayers;
    int[] currentSounds;
    int[] volumes;
    // 0 closed, 1 prefetched, 2 playing, 3 paused
    int[] states;
    /**
     * Priority of the sound last played on each channel. While that sound is playing, prepare
     * refuses any request with a larger number. For example, with stored priority 2, a request at
     * 4 is ignored but a request at 1 replaces it.
     */
    int[] priorities;
    // per channel a ring of 7 commands of 5 ints: type, sound, priority, level, loop count
    int[] queue;
    Thread thread;
    /**
     * Slot 0 to 6 of the oldest queued command on each channel; queueCount runs from 0 to 7.
     */
    int[] queueHead;
    int[] queueCount;
    int[] loopCounts;
    /**
     * Set while a drain is running, so a direct call from stopAll cannot run at the same time as
     * the worker's drain.
     */
    volatile boolean processing;
    boolean initialized;

    SoundChannels(GameScreen screen)
    {
        game = screen;
    }

  /**
   * Reduces a slot into the range 0 to 6: wrap(8) gives 1 and wrap(-1) gives 6.
   */
  final int wrap(int slot) { 
    while(slot >= 7) slot -= 7; 
    while(slot < 0) slot += 7; 
    return slot; 
    }
  
 /**
  * Each channel owns 35 ints (7 slots of 5), so channel 1, slot 2 starts at 35 + 10 = 45, which
  * fits in the 70-int queue.
  */
 final int slotOffset(int channel, int slot) { return channel * 35 + slot * 5; }

    final void prepare(int channel, int sound, int priority)
    {
        if ((states[channel] == 2) && (priorities[channel] < priority)) return;
        // The same sound is already loaded and not closed, so the existing Player is reused
        // without being rebuilt.
        if ((currentSounds[channel] == sound) && (states[channel] != 0)) return;
        closePlayer(channel);
        if (players[channel] == null)
        {
            if (soundData[sound] == null) return;
            // Any failure is swallowed and leaves the player null, and the check below then stops
            // the prepare.
            try { players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]), game.getContentType(soundFormats[sound])); } catch (Exception e) {}
        }
        if (players[channel] == null) return;
        try { players[channel].realize(); } catch (Exception e) {}
        try { players[channel].prefetch(); } catch (Exception e) {}
        // The state is marked prefetched even if realize or prefetch threw.
        states[channel] = 1;
        currentSounds[channel] = sound;
    }

    final void enqueue(int channel, int type, int sound, int priority, int level, int loopCount)
    {
        // This method is not synchronized; callers go through enqueueSync so it runs under the
        // lock.
        if (!initialized) return;
        int head = queueHead[channel];
        int count = queueCount[channel];
        // a full ring drops its oldest command to make room
        if (count >= 7)
        {
            // Example: head 3 with count 7 becomes head 4 with count 6, and the new tail wrap(10)
            // = 3 reuses the dropped slot.
            queueHead[channel] = head = wrap(head + 1);
            queueCount[channel] = count = 6;
        }
        int tail = wrap(head + count);
        // a new command cancels queued ones of the same type
        for (int n = 0; n < count; n++)
        {
            int offset = slotOffset(channel, wrap(tail - n - 1));
            // A cancelled entry keeps its slot but gets type 0, which matches no case when
            // drained. Play and prepare entries are cancelled only if their queued priority is at
            // least the new one: a queued play at 5 is dropped for a new play at 2, but one at 1
            // is kept.
            if ((queue[offset] == type) && ((type != 3) && (type != 1) || (queue[offset + 2] >= priority))) queue[offset] = 0;
        }
        int offset = slotOffset(channel, tail);
        queue[offset] = type;
        queue[offset + 1] = sound;
        queue[offset + 2] = priority;
        queue[offset + 3] = level;
        queue[offset + 4] = loopCount;
        queueCount[channel]++;
    }

    final synchronized void enqueueSync(int channel, int type, int sound, int priority, int level, int loopCount)
    {
        enqueue(channel, type, sound, priority, level, loopCount);
    }

    final void post(int channel, int type, int sound, int priority, int level, int loopCount)
    {
        enqueueSync(channel, type, sound, priority, level, loopCount);
    }

    final void postSimple(int channel, int type)
    {
        // Fields that stop, pause and resume do not use are filled with -1.
        post(channel, type, -1, -1, -1, -1);
    }

    final void dequeue(int channel, int[] command)
    {
        // Holds the count from before removal, so a value above 0 means a command was copied and 0
        // means the queue was empty.
        command[5] = queueCount[channel];
        if (queueCount[channel] <= 0) return;
        int offset = slotOffset(channel, queueHead[channel]);
        System.arraycopy(queue, offset, command, 0, 5);
        queueHead[channel] = wrap(queueHead[channel] + 1);
        queueCount[channel] -= 1;
    }

    final synchronized void dequeueSync(int channel, int[] command)
    {
        dequeue(channel, command);
    }

    final void poll(int channel, int[] command)
    {
        dequeueSync(channel, command);
    }

    final void init(int count)
    {
        // The channel count is fixed at two, and every per-channel array is sized to match.
        players = new Player[2];
        currentSounds = new int[2];
        volumes = new int[2];
        states = new int[2];
        priorities = new int[2];
        loopCounts = new int[2];
        queue = new int[70];
        queueHead = new int[2];
        queueCount = new int[2];
        command = new int[6];
        for (int channel = 0; channel < 2; channel++)
        {
            currentSounds[channel] = -1;
            queueHead[channel] = 0;
            queueCount[channel] = 0;
        }
        soundCount = count;
        soundData = new byte[soundCount][];
        soundFormats = new int[soundCount];
        volume = 100;
        initialized = true;
        thread = new Thread(this);
        // The worker starts at once, so all arrays must be ready before this line.
        thread.start();
    }

    final void release()
    {
        if (!initialized) return;
        // Stop commands go in first. closePlayer must run while initialized is still true, because
        // it returns early once the flag is false.
        stopAll();
        for (int channel = 0; channel < 2; channel++) closePlayer(channel);
        players = null;
        initialized = false;
        for (int index = 0; index < soundCount; index++) soundData[index] = null;
        soundData = null;
        soundFormats = null;
        currentSounds = null;
        volumes = null;
        states = null;
        priorities = null;
        loopCounts = null;
        // With thread null, the loop in run ends after its current pass.
        thread = null;
        queue = null;
        queueHead = null;
        queueCount = null;
        command = null;
        System.gc();
    }

    final void loadSound(byte[] data, int index)
    {
        storeSound(data, index, false);
    }

    final void storeSound(byte[] data, int index, boolean flag)
    {
        if (!initialized) return;
        soundData[index] = data;
        soundFormats[index] = game.getSoundFormat(index);
    }

    final boolean hasSound(int index)
    {
        // A sound counts as present if its raw bytes are stored or a cached Player exists at that
        // index.
        if ((soundData != null) && (index < soundData.length) && (soundData[index] != null)) return true;
        if ((cachedPlayers == null) || (index >= cachedPlayers.length) || (cachedPlayers[index] == null)) return false;
        return true;
    }

    final void unloadSound(int index)
    {
        if (!initialized) return;
        if (index < 0) return;
        // Only the bytes are dropped; a Player already built from them on a channel stays open.
        soundData[index] = null;
        System.gc();
    }

    final void playSound(int channel, int sound, int loopCount, int level, int priority)
    {
        if ((sound < 0) || (level == 0)) return;
        // The queue fields run priority, level, loop count in that order, and processCommands maps
        // them back into play's parameters.
        post(channel, 3, sound, priority, level, loopCount);
    }

    final void stopChannel(int channel)
    {
        postSimple(channel, 4);
    }

    final void pauseChannel(int channel)
    {
        postSimple(channel, 5);
    }

    final void resumeChannel(int channel)
    {
        postSimple(channel, 6);
    }

    final void play(int channel, int sound, int priority, int loopCount, int level)
    {
        if (GameScreen.soundSuspended) return;
        prepare(channel, sound, priority);
        // Checked again because prepare may take time in realize and prefetch, and a suspension
        // during that time must still keep the player from starting.
        if (GameScreen.soundSuspended) return;
        if ((states[channel] != 1) || (players[channel] == null)) return;
        // A loop count of 0 means endless playback, which MMAPI writes as -1.
        if (loopCount == 0) players[channel].setLoopCount(-1);
        else players[channel].setLoopCount(loopCount);
        ((VolumeControl)players[channel].getControl("VolumeControl")).setLevel(level * volume * 70 / 10000);
        // Playback always restarts from the beginning. resumePlayer, by contrast, continues from
        // where the player stopped.
        try { players[channel].setMediaTime(0L); } catch (Exception e) {}
        try { players[channel].start(); } catch (Exception e) {}
        states[channel] = 2;
        volumes[channel] = level;
        loopCounts[channel] = loopCount;
        priorities[channel] = priority;
        currentSounds[channel] = sound;
    }

    final void stopPlayer(int channel)
    {
        if (players[channel] == null) return;
        try { players[channel].stop(); } catch (Exception e) {}
        // The player stays prefetched in state 1, so a later prepare of the same sound reuses it
        // instead of rebuilding it.
        states[channel] = 1;
    }

    final void pausePlayer(int channel)
    {
        if (states[channel] != 2) return;
        if (players[channel] == null) return;
        try { players[channel].stop(); } catch (Exception e) {}
        states[channel] = 3;
    }

    final void resumePlayer(int channel)
    {
        if (states[channel] != 3) return;
        if (players[channel] == null) return;
        try { players[channel].start(); } catch (Exception e) {}
        states[channel] = 2;
    }

    final void ensureThread()
    {
        if ((thread != null) && (!thread.isAlive())) thread.start();
    }

    final void processCommands()
    {
        synchronized (this)
        {
            // If a drain is already running, this call returns and the commands wait for the
            // worker's next pass.
            if (processing) return;
            if (!initialized) return;
            processing = true;
        }
        for (int channel = 0; channel < 2; channel++)
        {
            poll(channel, command);
            if (command[5] <= 0) continue;
            // A channel still marked playing whose player has finished drops to state 1, so the
            // priority check in prepare no longer blocks new sounds.
            if (states[channel] == 2) try
            {
                if (!isStarted(channel)) states[channel] = 1;
            }
            catch (Exception e)
            {
                states[channel] = 1;
            }
            while (command[5] > 0)
            {
                try
                {
                    // An exception thrown by one command is swallowed here, so the commands queued
                    // after it still run.
                    switch (command[0])
                    {
                        case 1:
                            prepare(channel, command[1], command[2]); break;
                        case 2:
                            closePlayer(channel); break;
                        case 3:
                            play(channel, command[1], command[2], command[4], command[3]); break;
                        case 4:
                            stopPlayer(channel); break;
                        case 5:
                            pausePlayer(channel); break;
                        case 6:
                            resumePlayer(channel); break;
                    }
                }
                catch (Exception ignored)
                {
                }
                poll(channel, command);
            }
        }
        processing = false;
    }

    public final void run()
    {
        while (thread != null)
        {
            processCommands();
            try
            {
                // Sets the gap between queue drains, which is the longest a posted command waits
                // when no drain is already running.
                Thread.sleep(83L);
            }
            catch (Exception e)
            {
            }
        }
    }

    protected final boolean isStarted(int channel)
    {
        if (!initialized) return false;
        // Any channel index of 2 or more reports not started.
        if ((channel >= 2) || (players[channel] == null)) return false;
        if (players[channel].getState() != Player.STARTED) return false;
        return true;
    }

    final void closePlayer(int channel)
    {
        if (!initialized) return;
        if (players[channel] != null)
        {
            // Each call has its own try, so a failing stop does not skip deallocate or close.
            try { players[channel].stop(); } catch (Exception e) {}
            try { players[channel].deallocate(); } catch (Exception e) {}
            try { players[channel].close(); } catch (Exception e) {}
            players[channel] = null;
            System.gc();
        }
        // Resetting to closed with no sound forces the next prepare to build a new Player.
        states[channel] = 0;
        currentSounds[channel] = -1;
    }

    final void stopAll()
    {
        for (int channel = 0; channel < 2; channel++) stopChannel(channel);
        // Stops are normally applied by the worker. The queue is drained right away only while
        // sound is suspended.
        if (!GameScreen.soundSuspended) return;
        processCommands();
    }

    final int getCurrentSound(int channel)
    {
        // Returns -1 before init or after release, and also when the channel holds no sound.
        if (!initialized) return -1;
        if (currentSounds != null) return currentSounds[channel];
        return -1;
    }
}
