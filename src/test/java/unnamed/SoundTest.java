/*
 * Calls SoundManager's static methods by reflection on the loaded game and checks its static
 * arrays: each sound's info word, and each channel's player, sound, loop flag, group and volume,
 * plus the volume of each group. Each test writes the info words it needs with describe. play then
 * requests a sound and runs processStates once, and the test checks the channel arrays and
 * players. The channels are set up again before every test, so channel state from one test does
 * not reach the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The sound manager's channels as the game drives them, on the shipped sounds. */
public class SoundTest {
    /**
     * SoundManager's class; its static fields are read with a null instance.
     */
    private Class sound;

    @Before
    public void loadTheGameWithSoundOn() throws Exception {
        Phone.toMenu();
        sound = Phone.type("SoundManager");
        // two channels in two volume groups, as km.bin's sound byte gives them
        Phone.invokeStatic("SoundManager", "initChannels", new Object[] {Integer.valueOf(0x22)});
    }

    /** Sets a sound's u24 entry: volume, priority, loop, channel and group bits as bgm.bin holds them. */
    private void describe(int num, int volume, int priority, boolean loop, int channel, int group) throws Exception {
        ((int[]) Phone.get(sound, null, "soundInfo"))[num] = volume | priority << 8 | (loop ? 0x8000 : 0) | channel << 16 | group << 19;
    }

    /**
     * Requests the sound with the given mode and -1 as the third argument, then runs processStates
     * once so the request has been handled before the caller checks.
     */
    private void play(int num, int mode) throws Exception {
        Phone.invokeStatic("SoundManager", "playSound", new Object[] {Short.valueOf((short) num), Short.valueOf((short) mode), Short.valueOf((short) -1)});
        Phone.invokeStatic("SoundManager", "processStates", new Object[0]);
    }

    /**
     * The player on a channel, which is null when none has been created there.
     */
    private Player player(int channel) throws Exception {
        return ((Player[]) Phone.get(sound, null, "players"))[channel];
    }

    @Test
    public void aSoundStartsAPlayerOnItsChannelWithItsLoopAndVolume() throws Exception {
        // Volume 100, priority 1, looping, channel 1, group 1: the player must start on channel 1
        // with these settings, while channel 0 stays empty (-1).
        describe(3, 100, 1, true, 1, 1);
        play(3, 5);
        Player player = player(1);
        assertNotNull("a player on channel 1", player);
        short[] channelSounds = (short[]) Phone.get(sound, null, "channelSounds");
        assertEquals(3, channelSounds[1]);
        assertEquals(-1, channelSounds[0]);
        assertEquals(Player.STARTED, player.getState());
        assertTrue("looping", ((boolean[]) Phone.get(sound, null, "channelLoops"))[1]);
        assertEquals(1, ((byte[]) Phone.get(sound, null, "channelGroups"))[1]);
        assertEquals(100, ((short[]) Phone.get(sound, null, "channelVolumes"))[1]);
    }

    @Test
    public void volumeGroupScalesOnlyItsOwnChannels() throws Exception {
        describe(3, 128, 1, false, 0, 0);
        describe(4, 128, 1, false, 1, 1);
        play(3, 5);
        play(4, 5);
        // Mode 0 sets group 1 to 50 and leaves group 0 at 100. Mode 2 with 80 lowers it: 50 - 80
        // clamps to 0. Mode 1 with 120 raises it: 0 + 120 clamps to 100.
        Phone.invokeStatic("SoundManager", "setVolume", new Object[] {Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(50)});
        byte[] volumes = (byte[]) Phone.get(sound, null, "volumes");
        assertEquals(100, volumes[0]);
        assertEquals(50, volumes[1]);
        Phone.invokeStatic("SoundManager", "setVolume", new Object[] {Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(80)});
        assertEquals("lowered, not below 0", 0, volumes[1]);
        Phone.invokeStatic("SoundManager", "setVolume", new Object[] {Integer.valueOf(1), Integer.valueOf(1), Integer.valueOf(120)});
        assertEquals("raised, not above 100", 100, volumes[1]);
    }

    @Test
    public void mutedOrSilentSoundsStartNoPlayer() throws Exception {
        // Three ways to silence a sound: its group at volume 0, the manager muted, and a sound
        // volume of 0. None of them creates a player on channel 0.
        describe(3, 128, 1, false, 0, 1);
        Phone.invokeStatic("SoundManager", "setVolume", new Object[] {Integer.valueOf(1), Integer.valueOf(0), Integer.valueOf(0)});
        play(3, 5);
        assertNull(player(0));
        describe(3, 128, 1, false, 0, 0);
        Phone.invokeStatic("SoundManager", "setMuted", new Object[] {Boolean.TRUE, Boolean.FALSE});
        play(3, 5);
        assertNull(player(0));
        Phone.invokeStatic("SoundManager", "setMuted", new Object[] {Boolean.FALSE, Boolean.FALSE});
        describe(3, 0, 1, false, 0, 0);
        play(3, 5);
        assertNull(player(0));
    }

    @Test
    public void aBusyChannelGivesWayOnlyToAHigherPriority() throws Exception {
        // Channel 0 keeps sound 3 (priority 5) against sound 4 (priority 2). Sound 5 (priority 9)
        // replaces it, and its player starts.
        describe(3, 128, 5, true, 0, 0);
        describe(4, 128, 2, false, 0, 0);
        describe(5, 128, 9, false, 0, 0);
        play(3, 1);
        play(4, 1);
        assertEquals(3, ((short[]) Phone.get(sound, null, "channelSounds"))[0]);
        play(5, 1);
        assertEquals(5, ((short[]) Phone.get(sound, null, "channelSounds"))[0]);
        assertEquals(Player.STARTED, player(0).getState());
    }

    @Test
    public void pauseStopsThePlayersAndRestartStartsThemAgain() throws Exception {
        // After pauseAll the player is stopped, and even a priority 9 request while paused starts
        // none; restartAll starts channel 0's player again.
        describe(3, 128, 1, true, 0, 0);
        play(3, 5);
        Phone.invokeStatic("SoundManager", "pauseAll", new Object[0]);
        assertTrue(player(0).getState() != Player.STARTED);
        describe(4, 128, 9, false, 0, 0);
        play(4, 5);
        assertTrue("a paused manager starts no player", player(0).getState() != Player.STARTED);
        Phone.invokeStatic("SoundManager", "restartAll", new Object[0]);
        assertEquals(Player.STARTED, player(0).getState());
    }
}
