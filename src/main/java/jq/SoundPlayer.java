package jq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{

    public static final String[] clipNames =
    {
        "/gamewin",
        "/gemclick",
        "/hint",
        "/match",
        "/mismatch",
        "/theme",
    };


    // --------------------------------------------------------------------------
    //  Data -- Each clip can be an AMR (.amr), a WAV (.wav), or a MIDI file (.mid)
    // --------------------------------------------------------------------------

    // The actual sound data, each entry in this array is a byte array containing sound data like .amr or
    // .wav
    private byte[][] clips;

    // The type of each sound data item, array has same number of values as array 'clips'
    private byte[] clipTypes;

    /**
     * Equals the array length after setCapacity; loadClip rejects
     * any index at or above it.
     */
    private int capacity;

    // Current clip being played
    private int currentClip;

    /**
     * Set only when start succeeds; playClip compares against it to skip restarting a clip that is
     * already playing.
     */
    public int playingClip = -1;

    /**
     * Holds the scaled level, 0..100 when setVolume is given 0..4.
     */
    private int volumeLevel = 100;

    public boolean enabled;

    public boolean playing;

    private Player player;

    private VolumeControl volumeControl;

    private static final int FORMAT_MIDI = 0;

    private static final int FORMAT_WAVE = 1;

    private static final int FORMAT_AMR = 2;

    // ---------------------------------------------------------------------------
    // S T A N D A R D S O U N D P L A Y E R C L A S S M E T H O D S
    // ---------------------------------------------------------------------------

    public SoundPlayer()
    {
        volumeControl = null;

        player = null;

        playing = false;

        enabled = true;

        currentClip = -1;


        clipTypes = null;
        clips = null;
        capacity = 0;
    }


    public final void setCapacity(int maxNumOfSounds)
    {
        byte[][] oldClips = clips;
        byte[] oldClipTypes = clipTypes;

        // Shrinking keeps the clips that still fit.
        clips = new byte[maxNumOfSounds][];
        clipTypes = new byte[maxNumOfSounds];

        if (oldClips != null)
        {
            for (int i = 0; i < capacity && i < maxNumOfSounds; i++)
            {
                clips[i] = oldClips[i];
                clipTypes[i] = oldClipTypes[i];
            }
        }
        for (int i = capacity; i < maxNumOfSounds; i++)
        {
            clips[i] = null;
            clipTypes[i] = 0;
        }
        // Capacity now equals slot count; empty slots stay null and preparePlayer skips them.
        capacity = maxNumOfSounds;
    }


    public final void setEnabled(boolean enable)
    {
        // Release if disabled
        if (!enable)
        {
            // Release runs before the flag changes because stopPlayback does nothing once enabled
            // is false.
            release();
        }
        enabled = enable;
    }


    // Release player
    private void release()
    {
        // Stopping first moves a started player back to PREFETCHED so deallocate and close apply
        // to a stopped player.
        stopPlayback();
        volumeControl = null;
        currentClip = -1;
        playing = false;

        if (player != null)
        {
            // Deallocate media for audio, etc.
            try
            {
                player.deallocate();
                player.close();
            }
            catch (IllegalStateException ignored)
            {
            }

            player = null;
        }
    }


    // Add a clip to the list of items you can play
    public final boolean loadClip(int index, String file)
    {
        if (index >= capacity)
        {
            return false;
        }
        // The prepared player holds the old clip at this index, so it is released and built anew.
        if (currentClip == index)
        {
            release();
        }

        byte[] data;

        try
        {
            // Formats are tried in the order AMR, WAV, MIDI; the first resource that can be read
            // wins and the rest are not looked for.
            if ((data = readResource(file + ".amr")) == null)
            {
                // A null from readResource is turned into an exception so the catch moves on to
                // the next format.
                throw new IOException();
            }
            clips[index] = data;
            clipTypes[index] = FORMAT_AMR;
        }
        catch (Exception ex)
        {
            try
            {
                if ((data = readResource(file + ".wav")) == null)
                {
                    throw new IOException();
                }
                clips[index] = data;
                clipTypes[index] = FORMAT_WAVE;
            }
            catch (Exception e)
            {
                try
                {
                    if ((data = readResource(file + ".mid")) == null)
                    {
                        throw new IOException();
                    }
                    clips[index] = data;
                    clipTypes[index] = FORMAT_MIDI;
                }
                catch (Exception ignored)
                {
                    // A missing clip leaves that slot unchanged and reports false; other slots are
                    // not affected.
                    return false;
                }
            }
        }
        return true;
    }


    // Prepare player -- Call this before start
    private void preparePlayer(int clip, int volume)
    {
        // If disabled, or no sound data at index, or index already prepared, return
        // and ignore
        if (!enabled || clips[clip] == null || currentClip == clip)
        {
            return;
        }

        // Content type of the sound data
        String mime = null;
        switch (clipTypes[clip])
        {
            case FORMAT_AMR:
                mime = "audio/amr";
                break;

            case FORMAT_WAVE:
                mime = "audio/x-wav";
                break;

            case FORMAT_MIDI:
                mime = "audio/midi";
                break;
        }

        // Close previous clip
        release();

        try
        {
            // An unrecognised type leaves mime null and the content type to the platform.
            player = Manager.createPlayer(new ByteArrayInputStream(clips[clip]), mime);
            player.addPlayerListener(this);

            player.realize();

            player.prefetch();

            // currentClip is set only after prefetch succeeds, so a failed prepare never counts as
            // cached.
            currentClip = clip;

            applyVolume(volume);
        }
        catch (IOException e)
        {
            release();
        }
        catch (MediaException e)
        {
            release();
        }
        catch (IllegalStateException e)
        {
            release();
        }
        // MicroEmulator's createPlayer throws this, not MediaException, when the host has no audio line.
        catch (IllegalArgumentException e)
        {
            release();
        }
    }


    // Start (prepares the player if necessary)
    private void playClip(int clip, int volume, boolean loop)
    {
        // A clip index at or above the array length is not checked here and throws.
        if (!enabled || clip < 0 || clips[clip] == null)
        {
            return;
        }

        // A repeat request for a clip that is still playing is ignored, so it does not restart
        // from the beginning.
        if (playingClip == clip && player != null && player.getState() == Player.STARTED)
        {
            return;
        }

        stopPlayback();

        preparePlayer(clip, volume);

        try
        {
            // If preparePlayer returned early or failed, player can be null; the resulting
            // exception is caught below and releases it.
            if (player.getState() != Player.STARTED && player.getState() != Player.CLOSED)
            {
                if (loop)
                {
                    // A loop count of -1 repeats until stopped; 1 plays once.
                    player.setLoopCount(-1);  // loop forever
                }
                else
                {
                    player.setLoopCount(1);
                }
            }

            if (player.getState() == Player.PREFETCHED && player.getState() != Player.CLOSED)
            {
                player.start();
                playing = true;
                playingClip = clip;
            }
        }
        catch (Exception e)
        {
            release();
        }
    }


    // Set volume
    public final void setVolume(int vol)
    {
        // The step is scaled by 25, so inputs 0..4 map to levels 0..100.
        volumeLevel = vol * 25;
        applyVolume(volumeLevel);
    }


    // Set playback volume level
    private void applyVolume(int level)
    {
        if (player == null)
        {
            return;
        }
        if (volumeControl == null)
        {
            // The control is looked up once per player; release clears it so a new player gets its
            // own.
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
        }
        if (volumeControl != null)
        {
            volumeControl.setLevel(level);
        }
    }


    // Play sound in sound buffer
    public final void playSound(int clip)
    {
        playClip(clip, volumeLevel, false);
    }


    // Play background music
    public final void playBackground(int clip)
    {
        // Background music loops until it is stopped.
        playClip(clip, volumeLevel, true);
    }


    // Stop
    public final void stopPlayback()
    {
        if (!enabled)
        {
            return;
        }
        if (playing)
        {
            try
            {
                if (player != null && player.getState() == Player.STARTED)
                {
                    if (player.getState() != Player.CLOSED)
                    {
                        // stop() is repeated until the player reports PREFETCHED.
                        while (player.getState() != Player.PREFETCHED)
                        {
                            player.stop();
                        }
                    }
                    playing = false;
                }
            }
            catch (IllegalStateException ie)
            {
                release();
            }
            catch (MediaException me)
            {
                release();
            }
        }
    }


    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // Identity comparison against the PlayerListener constant, not equals.
        if (event == PlayerListener.ERROR)
        {
            release();
        }
    }


    // Read a resource into a byte array
    private byte[] readResource(String name)
    {
        InputStream in = null;
        ByteArrayOutputStream os = null;
        byte[] resource;

        try
        {
            // Open resource
            in = this.getClass().getResourceAsStream(name);
            os = new ByteArrayOutputStream();
           
            // Copy data
            int b = in.read();
            // Copies one byte at a time until read returns -1 at end of stream.
            while (b >= 0)
            {
                os.write(b);
                b = in.read();
            }
            resource = os.toByteArray();
        }
        catch (Exception e)
        {
            resource = null;
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
                if (os != null)
                {
                    os.close();
                }
            }
            catch (IOException ioe)
            {
            }
        }

        // Return
        return resource;
    }
}
