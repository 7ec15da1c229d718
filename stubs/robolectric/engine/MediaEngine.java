// Stand-in for the native engine's side of AudioDecoder, AudioEncoder and AudioPlayer (see Engine).
package engine;

import com.selmetra.cubasisle3.AudioDecoder;
import com.selmetra.cubasisle3.AudioEncoder;
import com.selmetra.cubasisle3.AudioPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Progress and playback callbacks are only recorded here, and nothing but the call list sees them.
 */
public final class MediaEngine
{
    private MediaEngine() {}

    @Implements(AudioDecoder.class)
    public static class Decoder
    {
        @Implementation protected static void updateProgress (float progress) { Engine.record ("AudioDecoder.updateProgress", progress); }
    }

    @Implements(AudioEncoder.class)
    public static class Encoder
    {
        @Implementation protected static void updateProgress (float progress) { Engine.record ("AudioEncoder.updateProgress", progress); }
    }

    @Implements(AudioPlayer.class)
    public static class Player
    {
        @Implementation protected static void playbackStarted() { Engine.record ("playbackStarted"); }
        @Implementation protected static void playbackFinished() { Engine.record ("playbackFinished"); }
    }
}
