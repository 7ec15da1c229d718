package com.selmetra.cubasisle3;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * All calls share one static MediaPlayer, so starting a file replaces whatever was playing.
 */
public class AudioPlayer
{
    //
    // Constants
    //

    private static final String LOG_TAG = "CB3.AudioPlayer";

    //
    // Attributes
    //

    private static MediaPlayer mediaPlayer = null;

    //
    // Native callbacks
    //

    /**
     * @brief
     *
     *  Indicates that playback has successfully started
     *
     */
    private static native void playbackStarted();

    /**
     * @brief
     *
     *  Indicates that playback has finished, i.e. reached the end of the file.
     *
     */
    private static native void playbackFinished();

    //
    // Public Methods
    //

    /**
     * @brief
     *
     *  Starts playback of the audio file and sets the the Volume.
     *
     * @param   filePath    String that represents the filePath to an audio file
     * @param   volume      Volume at which the file will be played. On a range of 0.0f to 1.0f
     *
     */
    public static void play(String filePath, final float volume)
    {
        // The player and its listeners are created once. Later calls reset it to the idle state so
        // a new data source can be set.
        if (mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer player)
                {
                    // Playback begins only once the asynchronous prepare completes, and then
                    // native code is notified.
                    player.start();
                    playbackStarted();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer player)
                {
                    playbackFinished();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
            {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra)
                {
                    Log.d(LOG_TAG,String.format("MediaPlayer error: %d/%d", what, extra));
                    // Returning false makes MediaPlayer call the completion listener, so
                    // playbackFinished also fires after an error.
                    return false;
                }
            });
        }
        else
        {
            mediaPlayer.reset();
        }

        try
        {
            // A failure here ends the playback at once, as a playback error does.
            mediaPlayer.setDataSource(filePath);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, String.format("Failed to load audio file '%s'", filePath), e);
            playbackFinished();
            return;
        }
        // The same value is applied to left and right, within 0.0 to 1.0.
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.prepareAsync();
    }

    /**
     * @brief
     *
     *  Stops the audioplayers playback.
     *
     */
    public static void stop()
    {
        if (mediaPlayer != null)
        {
            // The player stays in the stopped state. The next play call resets it.
            mediaPlayer.stop();
        }
    }
}
