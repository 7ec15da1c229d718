package com.selmetra.cubasisle3;

import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceServer;
import android.media.midi.MidiManager;
import android.media.midi.MidiReceiver;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/** Test helper: a MIDI device of this machine, plugged in when made: what it receives, with each message's timestamp. */
public class Keys extends MidiReceiver
{
    public final List<String> received = new ArrayList<>();
    public final List<Long> timestamps = new ArrayList<>();
    public final MidiDeviceServer server;

    public Keys (MidiManager mm, String name)
    {
        Bundle properties = new Bundle();
        properties.putString (MidiDeviceInfo.PROPERTY_NAME, name);
        server = mm.createDeviceServer (new MidiReceiver[] { this }, 1, null, null, properties,
            MidiDeviceInfo.TYPE_VIRTUAL, MidiDeviceInfo.PROTOCOL_UNKNOWN, null);
        ShadowLooper.idleMainLooper();
    }

    @Override
    public void onSend (byte[] msg, int offset, int count, long timestamp)
    {
        received.add (Arrays.toString (Arrays.copyOfRange (msg, offset, offset + count)));
        timestamps.add (timestamp);
    }
}
