package com.selmetra.cubasisle3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Surface;

import engine.Engine;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** J16 to J19: decoding, encoding, previewing and watching files. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest
{
    private File dir;

    @Before
    public void setUp() throws Exception
    {
        Engine.clear();
        dir = Files.createTempDirectory ("media").toFile();
    }

    /** The host's media data for a file: one track of the given type. */
    private File track (String name, String mime, int bytes) throws Exception
    {
        File file = new File (dir, name);
        byte[] data = new byte[bytes];
        for (int i = 0; i < bytes; i++)
            data[i] = (byte) i;
        Files.write (file.toPath(), data);
        ShadowMediaExtractor.addTrack (DataSource.toDataSource (file.getPath()), MediaFormat.createAudioFormat (mime, 44100, 2), data);
        return file;
    }

    /** Runs a blocking conversion on a worker thread while the main looper delivers the codec's callbacks. */
    private static boolean convert (Callable<Boolean> conversion) throws Exception
    {
        FutureTask<Boolean> task = new FutureTask<>(conversion);
        Thread worker = new Thread (task);
        worker.start();
        long end = System.currentTimeMillis() + 30000;
        while (worker.isAlive() && System.currentTimeMillis() < end)
        {
            shadowOf (Looper.getMainLooper()).idle();
            worker.join (5);
        }
        return task.get (1, TimeUnit.SECONDS);
    }

    @Test
    public void decodesToA16BitWav() throws Exception
    {
        File in = track ("in.m4a", MediaFormat.MIMETYPE_AUDIO_AAC, 3000);
        File out = new File (dir, "out.wav");
        assertTrue (convert (() -> AudioDecoder.convertAudiofile (in.getPath(), out.getPath(), 48000, (short) 24)));

        ByteBuffer wav = ByteBuffer.wrap (Files.readAllBytes (out.toPath())).order (ByteOrder.LITTLE_ENDIAN);
        assertEquals (44 + 3000, wav.limit());
        assertEquals ("RIFF", new String (wav.array(), 0, 4));
        assertEquals (wav.limit() - 8, wav.getInt (4));
        assertEquals (2, wav.getShort (22));
        assertEquals (44100, wav.getInt (24));
        assertEquals (44100 * 4, wav.getInt (28));
        assertEquals (16, wav.getShort (34));
        assertEquals (3000, wav.getInt (40));
        assertEquals (1.0f, Engine.last ("AudioDecoder.updateProgress")[0]);

        File missing = new File (dir, "missing.wav");
        assertFalse (convert (() -> AudioDecoder.convertAudiofile (new File (dir, "unknown.m4a").getPath(), missing.getPath(), 44100, (short) 16)));
        assertFalse (missing.exists());
    }

    @Test
    public void encodesThroughTheMuxer() throws Exception
    {
        MediaFormat[] configured = new MediaFormat[1];
        ShadowMediaCodec.addEncoder (MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig (16384, 16384, new ShadowMediaCodec.CodecConfig.Codec()
        {
            @Override public void process (ByteBuffer in, ByteBuffer out) { out.put (in); }
            @Override public void onConfigured (MediaFormat format, Surface surface, MediaCrypto crypto, int flags) { configured[0] = format; }
        }));
        File wav = track ("take.wav", MediaFormat.MIMETYPE_AUDIO_RAW, 2048);
        File out = new File (dir, "take.m4a");
        // The samples are not resampled: the file keeps the wave file's rate, whatever rate is asked for.
        assertTrue (convert (() -> AudioEncoder.convertAudiofile (wav.getPath(), out.getPath(), 48000, 128000)));
        ShadowMediaCodec.clearCodecs();
        assertEquals (44100, configured[0].getInteger (MediaFormat.KEY_SAMPLE_RATE));
        assertEquals (2048, out.length());
        assertEquals (1.0f, Engine.last ("AudioEncoder.updateProgress")[0]);

        assertFalse (convert (() -> AudioEncoder.convertAudiofile (new File (dir, "none.wav").getPath(), out.getPath(), 44100, 128000)));
    }

    @Test
    public void previewPlaysOneFileAtATime() throws Exception
    {
        String first = new File (dir, "first.wav").getPath();
        String second = new File (dir, "second.wav").getPath();
        ShadowMediaPlayer.addMediaInfo (DataSource.toDataSource (first), new ShadowMediaPlayer.MediaInfo (1000, 0));
        ShadowMediaPlayer.addMediaInfo (DataSource.toDataSource (second), new ShadowMediaPlayer.MediaInfo (1000, 0));

        AudioPlayer.play (first, 0.5f);
        ShadowLooper.idleMainLooper();
        assertEquals (1, Engine.calls ("playbackStarted").size());
        MediaPlayer player = ReflectionHelpers.getStaticField (AudioPlayer.class, "mediaPlayer");
        assertEquals (0.5f, shadowOf (player).getLeftVolume(), 0f);
        ShadowLooper.idleMainLooper (2, TimeUnit.SECONDS);
        assertEquals (1, Engine.calls ("playbackFinished").size());

        AudioPlayer.play (second, 1f);
        ShadowLooper.idleMainLooper();
        assertEquals (2, Engine.calls ("playbackStarted").size());
        assertEquals (DataSource.toDataSource (second), shadowOf (player).getDataSource());
        AudioPlayer.stop();
        assertEquals (ShadowMediaPlayer.State.STOPPED, shadowOf (player).getState());

        // A file that can't be loaded ends the playback at once.
        String missing = new File (dir, "missing.wav").getPath();
        ShadowMediaPlayer.addException (DataSource.toDataSource (missing), new IOException ("missing"));
        AudioPlayer.play (missing, 1f);
        assertEquals (2, Engine.calls ("playbackFinished").size());
    }

    @Test
    public void watchedFolderReportsVisibleFileChanges() throws Exception
    {
        FileMonitor monitor = new FileMonitor (42, dir.getPath());
        monitor.startWatching();
        File take = new File (dir, "take.wav");
        Files.write (take.toPath(), new byte[] { 1 });
        App.await ("fileChanged", 1);
        Files.write (new File (dir, ".hidden").toPath(), new byte[] { 1 });
        take.delete();
        App.await ("fileChanged", 2);
        assertArrayEquals (new Object[] { 42L, "take.wav" }, Engine.calls ("fileChanged").get (0));
        assertArrayEquals (new Object[] { 42L, "take.wav" }, Engine.calls ("fileChanged").get (1));

        monitor.stopWatching();
        Files.write (new File (dir, "late.wav").toPath(), new byte[] { 1 });
        Thread.sleep (500);
        assertEquals (2, Engine.calls ("fileChanged").size());
    }
}
