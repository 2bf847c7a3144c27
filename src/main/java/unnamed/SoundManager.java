/*
 * Drives a fixed set of audio channels from script commands. playSound and updateChannel mostly
 * record a requested state per channel, along with its volume, loop flag and priority.
 * processStates, called separately, carries out those requests by creating, starting, rewinding,
 * stopping or releasing Players, and it resets each handled state to 0. Each sound's entry in
 * bgm.bin packs its default channel, priority, volume, group, loop and format bits into one 24-bit
 * value. A player's level is its channel volume times its group volume, shifted right by 7.
 * initChannels must run first, since the other methods index the arrays it creates.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
    /**
     * One volume per group, kept in 0..100 by setVolume.
     */
    public static byte[] volumes;
    public static Player[] players;
    public static short[] channelSounds;
    public static byte[] channelPriorities;
    public static short[] channelVolumes;
    public static byte[] channelGroups;
    public static boolean[] channelLoops;
    public static boolean paused;
    /**
     * Pending request per channel: 0 idle, 1 or 5 load and play, 2 start, 3 rewind and play, 4
     * load and play once the current player stops, 6 stop, 7 release.
     */
    public static byte[] channelStates;
    private static short soundCount;
    private static int[] soundInfo;
    static boolean muted;
    
    /**
     * The low nibble of config is the group count and the rest is the channel count. Example: 0x43
     * gives 3 groups and 4 channels.
     */
    public static void initChannels(int config)
    {
        int i;
        
        //set volume categories
        volumes = new byte[config & 0xF];
        for(i = 0; i < volumes.length; i++) volumes[i] = 100;
        
        //create channels
        config >>= 4;
        players = new Player[config];
        channelSounds = new short[config];
        // -1 marks a channel with no sound assigned.
        for(i = 0; i < channelSounds.length; i++) channelSounds[i] = -1;
        channelPriorities = new byte[config];
        channelVolumes = new short[config];
        channelGroups = new byte[config];
        channelLoops = new boolean[config];
        channelStates = new byte[config];
        
        //get sound information
        ResourceReader rr = new ResourceReader("bgm.bin");
        soundCount = rr.readShort();
        soundInfo = new int[soundCount];
        // Sound info bits: 0-7 default volume, 8-14 priority, 15 loop, 16-18 channel, 19-22 group,
        // 23 wave rather than MIDI.
        for(i = 0; i < soundCount; i++) soundInfo[i] = rr.readInt24();
        rr.close();
    }

    /**
     * The low nibble of command is the action. Bit 0x10 takes the volume from the params low byte,
     * bit 0x20 takes the loop flag from params bit 15, and bit 0x40 takes the priority from params
     * bits 8-14. The channel always comes from the sound's own info.
     */
    public static void playSound(short num, short command, short params)
    {
        if(num < 0) return;
        
        //get parameters
        int action = command & 0xF;
        int info = soundInfo[num];
        
        //get channel
        int channelNum = (info >> 16) & 7;
        boolean startPlay = false;
        int priority;
        if((command & 0x40) != 0)
            priority = (params >> 8) & 127;
        else
            priority = (soundInfo[num] >> 8) & 127;
        
        //play from/stop channel state
        if(action == 1)
        {
            // A channel counts as busy when its player is started or a request is pending. It is
            // taken over only by a higher priority or when a stop or release is pending.
            if((players[channelNum] != null && players[channelNum].getState() == Player.STARTED) || channelStates[channelNum] != 0)
            {
                if(channelPriorities[channelNum] < priority || channelStates[channelNum] == 6 || channelStates[channelNum] == 7)
                {
                    channelStates[channelNum] = 1;
                    startPlay = true;
                }
            }
            else
            {
                channelStates[channelNum] = 1;
                startPlay = true;
            }
        }
        else if(action == 2 || action == 3)
        {
            // For the sound already on the channel, only the state and any flagged parameters
            // change; the player is kept. A different sound replaces it on higher priority, an
            // idle channel, or a pending stop or release.
            if(channelSounds[channelNum] == num)
            {
                channelStates[channelNum] = (byte)action;
                if((command & 0x10) != 0)
                {
                    //update volume
                    channelVolumes[channelNum] = (short)(params & 0xFF);
                }
                if((command & 0x20) != 0)
                {
                    //update looping
                    if((params & 0x8000) != 0) channelLoops[channelNum] = true;
                    else channelLoops[channelNum] = false;
                }
                if((command & 0x40) != 0)
                {
                    //update priority
                    channelPriorities[channelNum] = (byte)priority;
                }
            }
            else if(priority > channelPriorities[channelNum]
                || ((players[channelNum] == null || players[channelNum].getState() != Player.STARTED) && channelStates[channelNum] == 0)
                || channelStates[channelNum] == 6 || channelStates[channelNum] == 7)
            {
                //another sound is on the channel, replace it
                channelStates[channelNum] = 1;
                startPlay = true;
            }
        }
        else if(action == 4)
        {
            // Queued play is accepted only when no start-type request is pending; processStates
            // then waits for the current player to stop.
            if(channelStates[channelNum] == 0 || channelStates[channelNum] == 6 || channelStates[channelNum] == 7)
            {
                channelStates[channelNum] = 4;
                startPlay = true;
            }
        }
        else if(action == 5)
        {
            // Action 5 always wins unless a state-5 request is already pending with an equal or
            // higher priority.
            if(channelStates[channelNum] != 5 || (channelStates[channelNum] == 5 && priority > channelPriorities[channelNum]))
            {
                channelStates[channelNum] = 5;
                startPlay = true;
            }
        }
        else if(action == 6 || action == 7)
        {
            if(channelSounds[channelNum] == num) channelStates[channelNum] = (byte)action;
        }
        
        //update channel info and add play request
        if(startPlay)
        {
            // The sound and its parameters are stored here, and processStates reads them later
            // when it calls loadAndPlay.
            channelSounds[channelNum] = num;
            channelPriorities[channelNum] = (byte)priority;

            //update channel volume
            if((command & 0x10) != 0)
            {
                //apply parameter volume
                channelVolumes[channelNum] = (short)(params & 0xFF);
            }
            else
            {
                //apply default volume set in data
                channelVolumes[channelNum] = (short)(info & 0xFF);
            }

            //update channel group
            channelGroups[channelNum] = (byte)((info >> 19) & 0xF);

            //update looping
            if((command & 0x20) != 0)
            {
                //apply parameter loop flag
                if((params & 0x8000) != 0) channelLoops[channelNum] = true;
                else channelLoops[channelNum] = false;
            }
            else
            {
                //apply default loop flag
                if((info & 0x8000) != 0) channelLoops[channelNum] = true;
                else channelLoops[channelNum] = false;
            }
        }
    }
    /**
     * The channel comes from params bits 8-10, not from a sound. Actions 1 and 3 both become a
     * rewind. Unlike playSound, flagged volume and loop changes reach the existing player at once.
     */
    public static void updateChannel(short command, short params)
    {
        int action = command & 0xF;
        int channelNum = (params >> 8) & 7;
        if (channelNum < 0) return;
        
        //set to update state
        boolean update = false;
        if(action == 1 || action == 3)
        {
            //restart from beginning
            if(players[channelNum] != null)
            {
                channelStates[channelNum] = 3;
                update = true;
            }
        }
        else if(action == 2 || action == 4 || action == 5)
        {
            //resume/queued play/reload
            if(players[channelNum] != null)
            {
                channelStates[channelNum] = (byte)action;
                update = true;
            }
        }
        else if(action == 6 || action == 7)
        {
            //stop/release
            channelStates[channelNum] = (byte)action;
        }
        
        //update channel parameters
        if(update)
        {
            //update volume
            if((command & 0x10) != 0)
            {
                //apply parameter volume
                channelVolumes[channelNum] = (short)(params & 0xFF);
                applyVolume(channelNum);
            }

            //update looping
            if((command & 0x20) != 0)
            {
                //apply parameter loop flag
                if((params & 0x8000) != 0) setLoop(channelNum, true);
                else setLoop(channelNum, false);
            }
        }
    }
    
    public static void processStates()
    {
        // While paused, requests stay queued until resumed.
        if(channelStates == null || paused) return;
        
        for(int i = 0; i < channelStates.length; i++)
        {
            //handle state
            switch(channelStates[i])
            {
                case 1:
                case 5:
                    loadAndPlay(i, channelSounds[i]);
                    channelStates[i] = 0;
                    break;
                case 2:
                    startChannel(i);
                    channelStates[i] = 0;
                    break;
                case 3:
                    rewindChannel(i);
                    channelStates[i] = 0;
                    break;
                // State 4 stays set across calls until the channel's player is gone or no longer
                // started.
                case 4:
                    //wait until the channel has stopped playing
                    if(players[i] == null || players[i].getState() != Player.STARTED)
                    {
                        //start from beginning
                        loadAndPlay(i, channelSounds[i]);
                        channelStates[i] = 0;
                    }
                    break;
                case 6:
                    stopChannel(i);
                    channelStates[i] = 0;
                    break;
                case 7:
                    releaseChannel(i);
                    channelStates[i] = 0;
                    break;
            }
        }
    }
    
    public static void stopChannel(int index)
    {
        try
        {
            if(players[index] != null) players[index].stop();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Players are stopped but kept; processStates does nothing until paused is cleared.
     */
    public static void pauseAll()
    {
        paused = true;
        for(int i = 0; i < players.length; i++) stopChannel(i);
    }
    
    public static void releaseChannel(int index)
    {
        if(players[index] != null)
        {
            try
            {
                if(players[index].getState() == Player.STARTED)
                {
                    players[index].stop();
                    players[index].deallocate();
                }
            }
            catch (Exception ex) {}
            finally
            {
                try
                {
                    players[index].close();
                }
                catch (Exception ex) {}
            }
            players[index] = null;
        }
    }
    
    /**
     * Every player is released and every request dropped, so nothing that was playing restarts;
     * restartAll restarts the existing players instead.
     */
    public static void resumeAll()
    {
        paused = false;
        for(int i = 0; i < players.length; i++)
        {
            releaseChannel(i);
            channelStates[i] = 0;
        }
    }
    
    /**
     * Does nothing while muted. Any failure, including a null player, falls back to reloading the
     * channel's sound from its resource.
     */
    public static void startChannel(int index)
    {
        try
        {
            if(!muted) players[index].start();
        }
        catch (Exception ex)
        {
            loadAndPlay(index, channelSounds[index]);
        }
    }
    
    public static void restartAll()
    {
        paused = false;
        for(int i = 0; i < players.length; i++) startChannel(i);
    }
    
    public static void rewindChannel(int index)
    {
        try
        {
            // A failed seek is ignored so playback still starts from wherever the player is.
            try
            {
                players[index].setMediaTime(0L);
            }
            catch (Exception ex) {}
            
            if(!muted) players[index].start();
        }
        catch (Exception ex)
        {
            loadAndPlay(index, channelSounds[index]);
        }
    }
    
    /**
     * The old player is released first, so a muted or zero-volume channel ends with no player and
     * the method returns false. The resource is "/a" plus the sound number in base 36 plus ".bin".
     * On failure, a half-built player is closed unless it was already stored in players.
     */
    public static boolean loadAndPlay(int channel, short num)
    {
        Player player = null;
        try
        {
            releaseChannel(channel);
            
            //check for wave format
            int info = soundInfo[num];
            boolean isWave = (info & 0x800000) != 0;
            
            //check volume
            if(muted || channelVolumes[channel] == 0 || volumes[channelGroups[channel]] == 0)
                return false;
            
            //create player
            player = Manager.createPlayer(
                new DataInputStream(
                "".getClass().getResourceAsStream("/a" + ResourceReader.toBase36(num) + ".bin")),
                (isWave ? "audio/x-wav" : "audio/midi"));
            
            //realize/prefetch
            player.realize();
            player.prefetch();
            
            //update looping
            if(channelLoops[channel])
                player.setLoopCount(-1);
            
            players[channel] = player;
            
            //update volume
            applyVolume(channel);
            
            //play
            player.start();
            
            return true;
        }
        catch (Exception ex)
        {
            if(player != null && players[channel] != player) player.close();
        }
        return false;
    }
    
    /**
     * Mode 0 sets the group volume, mode 1 adds vol and mode 2 subtracts it, then the result is
     * clamped to 0..100. Every player in the group gets the new level. Example: channel volume 128
     * at group volume 100 gives (128*100)>>7 = 100.
     */
    public static void setVolume(int group, int mode, int vol)
    {
        int i, current = volumes[group];
        
        //process volume
        if (mode == 0)
        {
            if (vol == current) return;
            current = (byte) vol;
        }
        else
        {
            if (vol == 0) return;
            if (mode == 1) current += vol;
            else if (mode == 2) current -= vol;
        }

        if (current > 100) current = 100;
        else if (current < 0) current = 0;

        //store group volume
        volumes[group] = (byte) current;
        
        //update channels
        for(i = 0; i < players.length; i++)
        {
            if(channelGroups[i] == group && players[i] != null)
            {
                try
                {
                    ((VolumeControl)players[i].getControl("VolumeControl")).
                        setLevel((channelVolumes[i] * current) >> 7);
                }
                catch(Exception e) {}
            }
        }
    }
    public static void applyVolume(int index)
    {
        if(players[index] != null)
        {
            try
            {
                ((VolumeControl)players[index].getControl("VolumeControl")).
                    setLevel((channelVolumes[index] * volumes[channelGroups[index]]) >> 7);
            }
            catch(Exception e) {}
        }
    }
    public static void setLoop(int index, boolean loop)
    {
        if(channelLoops[index] == loop) return;
        
        channelLoops[index] = loop;
        
        if(players[index] != null)
        {
            try
            {
                // A loop count of 1 plays the sound once.
                if(loop) players[index].setLoopCount(-1);
                else players[index].setLoopCount(1);
            }
            catch(Exception e) {}
        }
    }
    /**
     * Muting stops the players but keeps them. Unmuting restarts them only when shouldResume is
     * set; otherwise they wait for a later request.
     */
    public static void setMuted(boolean mute, boolean shouldResume)
    {
        if(mute == muted) return;
        muted = mute;
        if(players == null) return;
        for(int i = 0; i < players.length; i++)
        {
            if(players[i] != null)
            {
                if(mute) stopChannel(i);
                else if(shouldResume) startChannel(i);
            }
        }
    }
}
