package com.selmetra.cubasisle3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.midi.MidiManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import engine.Engine;
import host.ServiceManagerWithMidi;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

/** J13 to J15: audio devices, MIDI devices and the network, as the engine learns of them. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest
{
    private ActivityController<? extends Activity> controller;
    private Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp()
    {
        Engine.clear();
        ServiceManagerWithMidi.reset();
    }

    @After
    public void tearDown()
    {
        controller.pause().stop().destroy();
    }

    private static AudioDeviceInfo device (int type, int id, String name, boolean source)
    {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType (type).build();
        Object port = ReflectionHelpers.getField (info, "mPort");
        ReflectionHelpers.setField (ReflectionHelpers.getField (port, "mHandle"), "mId", id);
        ReflectionHelpers.setField (port, "mName", name);
        ReflectionHelpers.setField (port, "mRole", source ? 1 : 2);
        if (source)
            ReflectionHelpers.setField (port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice (type));
        return info;
    }

    @Test
    public void audioDevicesAreNumberedPerType() throws Exception
    {
        AudioManager am = (AudioManager) app.getSystemService (Context.AUDIO_SERVICE);
        shadowOf (am).addOutputDevice (device (AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "speaker", false), false);
        shadowOf (am).addOutputDevice (device (AudioDeviceInfo.TYPE_WIRED_HEADSET, 3, "headset", false), false);
        shadowOf (am).addOutputDevice (device (AudioDeviceInfo.TYPE_USB_DEVICE, 4, "Interface X", false), false);
        shadowOf (am).addInputDevice (device (AudioDeviceInfo.TYPE_BUILTIN_MIC, 5, "mic", true), false);
        shadowOf (am).addInputDevice (device (AudioDeviceInfo.TYPE_USB_DEVICE, 6, "Interface X", true), false);
        controller = App.launch (null);

        assertArrayEquals (new Object[] { new int[] { 2, 3, 4 }, new int[] { 0, 1, 5 },
            new String[] { "Built-in Speaker 1", "Headset 1", "Interface X 1" }, true }, Engine.last ("updateOutputHardwareConnected"));
        assertArrayEquals (new Object[] { new int[] { 5, 6 }, new int[] { 0, 5 },
            new String[] { "Built-in Microphone 1", "Interface X 1" } }, Engine.last ("updateInputHardwareConnected"));

        AudioDeviceInfo second = device (AudioDeviceInfo.TYPE_WIRED_HEADSET, 7, "headset", false);
        shadowOf (am).addOutputDevice (second, true);
        ShadowLooper.idleMainLooper();
        assertEquals ("Headset 2", ((String[]) Engine.last ("updateOutputHardwareConnected")[2])[3]);
        shadowOf (am).removeOutputDevice (second, true);
        ShadowLooper.idleMainLooper();
        assertEquals (3, ((String[]) Engine.last ("updateOutputHardwareConnected")[2]).length);
    }

    @Test
    public void midiDevicesOpenOnceEnabled() throws Exception
    {
        controller = App.launch (null);
        AndroidActivity activity = (AndroidActivity) controller.get();
        MidiManager mm = (MidiManager) app.getSystemService (Context.MIDI_SERVICE);
        byte[] noteOn = { (byte) 0x90, 60, 100 };

        Keys early = new Keys (mm, "Early Keys");
        activity.sendMidi (noteOn, 3, 0);
        assertTrue (early.received.isEmpty());

        ReflectionHelpers.callInstanceMethod (activity, "setMidiEnabled");
        Keys keys = new Keys (mm, "Keys");
        activity.sendMidi (noteOn, 3, 0);
        activity.sendMidi (noteOn, 3, 500);
        assertEquals (Arrays.asList ("[-112, 60, 100]", "[-112, 60, 100]"), keys.received);
        // No timestamp means now; 500 us ahead is the engine's clock (Robolectric's) plus 500000 ns.
        assertEquals (Arrays.asList (0L, ShadowSystem.nanoTime() + 500000L), keys.timestamps);
        assertEquals (2, early.received.size());

        // Another device plugged in rescans; each message from Keys still arrives once, from its offset,
        // with the us elapsed since its timestamp.
        new Keys (mm, "Pads");
        keys.server.getOutputPortReceivers()[0].send (new byte[] { 0, (byte) 0x80, 60, 0 }, 1, 3, ShadowSystem.nanoTime() - 2000000L);
        assertEquals (1, Engine.calls ("receiveMidi").size());
        assertArrayEquals (new Object[] { new byte[] { (byte) 0x80, 60, 0 }, 3, 2000 }, Engine.last ("receiveMidi"));
    }

    @Test
    public void internetNeedsAValidatedConnection() throws Exception
    {
        controller = App.launch (null);
        ((AndroidActivity) controller.get()).monitorInternetConnectivity();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf (caps).addCapability (NetworkCapabilities.NET_CAPABILITY_INTERNET);
        for (ConnectivityManager.NetworkCallback callback : shadowOf (cm).getNetworkCallbacks())
            callback.onCapabilitiesChanged (ShadowNetwork.newInstance (1), caps);
        assertArrayEquals (new Object[] { false }, Engine.last ("internetConnectivityChanged"));

        shadowOf (caps).addCapability (NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        for (ConnectivityManager.NetworkCallback callback : shadowOf (cm).getNetworkCallbacks())
            callback.onCapabilitiesChanged (ShadowNetwork.newInstance (1), caps);
        assertArrayEquals (new Object[] { true }, Engine.last ("internetConnectivityChanged"));
    }
}
