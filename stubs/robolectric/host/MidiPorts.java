// Part of the MIDI service stand-in (see MidiService). Robolectric's socket pairs carry no bytes, so the ports
// of a connection are paired here: what a MidiInputPort sends reaches the receivers connected to the
// MidiOutputPort at the other end of its socket pair (app to device and device to app alike).
package host;

import android.media.midi.MidiDeviceServer;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * On Android, an input port writes to a connected socket and the output port reads it on a thread
 * of its own. Here a send calls each receiver connected at the far end directly, on the sender's
 * thread. A descriptor not made by createSeqPacketSocketPair has no peer, so a send on it throws
 * IOException.
 */
public final class MidiPorts
{
    private static final Map<FileDescriptor, FileDescriptor> peers = new HashMap<>();
    private static final Map<FileDescriptor, List<MidiReceiver>> receivers = new HashMap<>();

    private MidiPorts() {}

    private static synchronized List<MidiReceiver> receiversOf (FileDescriptor fd)
    {
        return receivers.computeIfAbsent (fd, k -> new CopyOnWriteArrayList<>());
    }

    @Implements(MidiDeviceServer.class)
    public static class Server
    {
        @Implementation
        protected static FileDescriptor[] createSeqPacketSocketPair()
        {
            FileDescriptor[] pair = { new FileDescriptor(), new FileDescriptor() };
            synchronized (MidiPorts.class)
            {
                peers.put (pair[0], pair[1]);
                peers.put (pair[1], pair[0]);
            }
            return pair;
        }
    }

    @Implements(MidiOutputPort.class)
    public static class OutputPort
    {
        @RealObject private MidiOutputPort realPort;

        private FileDescriptor fd() throws IOException
        {
            FileInputStream in = ReflectionHelpers.getField (realPort, "mInputStream");
            return in.getFD();
        }

        @Implementation
        protected void onConnect (MidiReceiver receiver) throws IOException
        {
            receiversOf (fd()).add (receiver);
        }

        @Implementation
        protected void onDisconnect (MidiReceiver receiver) throws IOException
        {
            receiversOf (fd()).remove (receiver);
        }
    }

    @Implements(MidiInputPort.class)
    public static class InputPort
    {
        @RealObject private MidiInputPort realPort;

        @Implementation
        protected void onSend (byte[] msg, int offset, int count, long timestamp) throws IOException
        {
            FileDescriptor own = ReflectionHelpers.getField (realPort, "mFileDescriptor");
            FileDescriptor peer;
            synchronized (MidiPorts.class)
            {
                peer = peers.get (own);
            }
            if (peer == null)
                throw new IOException ("MIDI port is not connected");
            for (MidiReceiver receiver : new ArrayList<>(receiversOf (peer)))
                receiver.send (msg, offset, count, timestamp);
        }
    }
}
