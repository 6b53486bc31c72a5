package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * One Player is shared by all sounds, so loading or playing a sound releases whatever sound was
 * loaded before.
 */
public final class SoundPlayer implements PlayerListener
{                               // The same player is used for all the sounds

    private Player player = null;
    private byte[][] sounds;
    private byte[] soundTypes;
    private int soundCount;
    private int currentSound;
    public boolean enabled;
    public boolean playing;

    public SoundPlayer()
    {
        this.playing = false;
        this.enabled = true;
        this.currentSound = -1;
        this.soundTypes = null;
        this.sounds = null;
        this.soundCount = 0;
    }

    // Create the sound library with the given number of sounds
    // If the number of sounds is increased the previous ones are kept
    public final void setSoundCount(int size)
    {
        // Make copies of the existing arrays
        byte[][] oldSounds;
        byte[] oldSoundTypes;

        oldSounds = this.sounds;
        oldSoundTypes = this.soundTypes;
        // Create the new ones
        this.sounds = new byte[size][];
        this.soundTypes = new byte[size];
        if (oldSounds != null)
        { // If we have a previous sound set
            for (int i = 0; i < this.soundCount && i < size; i++)
            {
                this.sounds[i] = oldSounds[i];
                this.soundTypes[i] = oldSoundTypes[i];
            }
        }
        for (int j = this.soundCount; j < size; j++)
        { // Empty new ones
            this.sounds[j] = null;
            this.soundTypes[j] = 0; // MIDI
        }
        this.soundCount = size;
    }

    public final void setEnabled(boolean b)
    {
        if (!b)
        {
            releasePlayer();
        }
        this.enabled = b;
    }

    // Clear one sound from memory
    private void clearSound(int index)
    {
        // If the sound being cleared is the one loaded in the player, the player is released first
        // so it no longer holds that sound.
        if (this.currentSound == index)
        { // If this is the current sound
            releasePlayer();
        }
        this.sounds[index] = null;
    }

    // Clear all sounds from memory
    public final void clearAllSounds()
    {
        for (int i = 0; i < this.soundCount; i++)
        {
            clearSound(i);
        }
    }

    // Close the player, stop the signal and free up resources
    private void releasePlayer()
    {
        // currentSound is reset to -1 so the next prepareSound rebuilds the player even for the same
        // index.
        stopPlayback();
        currentSound = -1;
        playing = false;
        if (player != null)
        {
            try
            {
                player.deallocate();
                player.close();
            }
            catch (IllegalStateException e)
            {
            }
            player = null;
        }
    }

    // Load the given sound into the sound library
    public final boolean loadSound(int index, String filename)
    {
        // Formats are tried in the order AMR, WAV, MIDI. The first resource that exists wins, and
        // its type code is 2, 1 or 0.
        if (index >= this.soundCount)
        { // Make sure it is not too large
            return false;
        }
        // The player holds the old sound at this index, so it is released and built anew on play.
        if (this.currentSound == index)
        {
            releasePlayer();
        }
        try
        { // AMR sound format
            byte[] data = readResource(filename + ".amr");
            if (data == null)
            {
                throw new Exception();
            }
            this.sounds[index] = data;
            this.soundTypes[index] = 2; // AMR
            return true;
        }
        catch (Exception e)
        {
        }
        try
        { // WAV format
            byte[] data = readResource(filename + ".wav");
            if (data == null)
            {
                throw new Exception();
            }
            this.sounds[index] = data;
            this.soundTypes[index] = 1; // WAV
            return true;
        }
        catch (Exception e)
        {
        }
        try
        { // MIDI format
            byte[] data = readResource(filename + ".mid");
            if (data == null)
            {
                throw new Exception();
            }
            this.sounds[index] = data;
            this.soundTypes[index] = 0; // MIDI
            return true;
        }
        catch (Exception e)
        {
        }
        System.out.println("SOUND IS NULL" + filename);
        return false;
    }

    // Preparing a sound for playback
    public final void prepareSound(int index)
    {
        String type = null;

        // Verify that the sound is loaded
        if (this.enabled && sounds[index] != null
                && this.currentSound != index)
        {
            // Get the MIME audio type for the player

            switch (this.soundTypes[index])
            {
                case 2: // AMR
                    type = "audio/amr";
                    break;
                case 0: // MIDI
                    type = "audio/midi";
                    break;
                case 1: // WAV
                    type = "audio/x-wav";
                    break;
                default:
                    break;
            }

            // Free up the resources before setting up the player
            releasePlayer();
            try
            {
                // Create the player object
                // The byte array of the sound file is converted to input stream
                player = Manager.createPlayer(new ByteArrayInputStream(
                        sounds[index]), type);
                player.addPlayerListener(this);

                // Realizing and prefetching here means start() can begin playback with less delay
                // later.
                player.realize(); // Resources are allocated for the playback
                player.prefetch(); // Sound is ready to be played
                this.currentSound = index;
            }
            catch (IOException ioe)
            {
                releasePlayer();
                System.out.println("io exception error");
            }
            catch (MediaException me)
            {
                releasePlayer();
                System.out.println("Media exception error");
            }
            catch (IllegalStateException ise)
            {
                releasePlayer();
                System.out.println("Illegal State exception error");
            }
            // MicroEmulator's createPlayer throws this, not MediaException, when the host has no audio line.
            catch (IllegalArgumentException iae)
            {
                releasePlayer();
            }
        }
    }

    // Start the playback
    private void startSound(int index, boolean looping)
    {
        if (this.enabled && sounds[index] != null)
        {
            // stopPlayback returns the player to PREFETCHED, so a replay of the current sound can
            // start again.
            stopPlayback();
            prepareSound(index);

            try
            {
                if ((player.getState() != Player.STARTED)
                        && (player.getState() != Player.CLOSED))
                {

                    if (looping)
                    {
                        // A loop count of -1 repeats until the player is stopped.
                        player.setLoopCount(-1); // Infinite looping
                    }
                    else
                    {
                        player.setLoopCount(1);
                    }
                }

                // start() is called only from PREFETCHED; if prepareSound failed, player is null and
                // the resulting exception releases the player.
                if ((player.getState() == Player.PREFETCHED)
                        && (player.getState() != Player.CLOSED))
                {
                    player.start(); // Start playback
                    playing = true;
                }
            }
            catch (Exception e)
            {
                releasePlayer();
            }
        }
    }

    // Play the sound just once i.e. no looping
    public final void playOnce(int index)
    {
        startSound(index, false);
    }

    // Stop the playback
    public final void stopPlayback()
    {
        // When sound is disabled, no player is held because setEnabled(false) releases it, so
        // there is nothing to stop.
        if (!this.enabled)
        {
            return;
        }
        if (this.playing)
        {
            try
            {
                if (player != null)
                {
                    if ((player.getState() == Player.STARTED))
                    {
                        if (player.getState() != Player.CLOSED)
                        {
                            // stop() is repeated until the player reports PREFETCHED.
                            while (player.getState() != Player.PREFETCHED)
                            {
                                player.stop(); // Pause playback
                            }
                        }
                        playing = false;
                    }
                }
            }
            catch (IllegalStateException ise)
            {
                releasePlayer();
            }
            catch (MediaException me)
            {
                releasePlayer();
            }
        }
    }

    // Release the player on an error event
    public final void playerUpdate(Player play, String event, Object obj)
    {
        // Matches by reference, which works for the shared PlayerListener.ERROR constant.
        if (event == PlayerListener.ERROR)
        {
            releasePlayer();
        }
    }

    /**
     * Returns null if the resource is missing, because in is then null and the exception is
     * swallowed. loadSound relies on this null to try the next format.
     */
    private byte[] readResource(String filename)
    {
        byte[] result = null;
        try
        {
            InputStream in = getClass().getResourceAsStream(filename);
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int b = in.read();
                while (b >= 0)
                {
                    out.write(b);
                    b = in.read();
                }
                result = out.toByteArray();
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
        }
        return result;
    }
}
