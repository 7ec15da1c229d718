// Stand-in for Android's MIDI system service, which Robolectric lacks (getSystemService(MIDI_SERVICE) would be
// null). A plain in-process service: devices are the device servers made with MidiManager.createDeviceServer,
// none until a run or test adds one. ServiceManagerWithMidi hands it to every Robolectric run.
package host;

import android.media.midi.IMidiDeviceListener;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiDeviceStatus;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowBinder;

/**
 * Keeps device servers in registration order, keyed by the info it builds for each, and tells
 * registered listeners of each addition and removal after leaving the lock.
 */
public final class MidiService extends IMidiManager.Stub
{
    static final MidiService INSTANCE = new MidiService();

    private final Map<MidiDeviceInfo, IMidiDeviceServer> devices = new LinkedHashMap<>();
    private final List<IMidiDeviceListener> listeners = new ArrayList<>();
    private int nextId = 1;

    synchronized void clear()
    {
        devices.clear();
        listeners.clear();
    }

    @Override
    public synchronized MidiDeviceInfo[] getDevices()
    {
        return devices.keySet().toArray (new MidiDeviceInfo[0]);
    }

    /**
     * The transport is ignored, so every device is returned, unlike Android, which returns only
     * the devices that use the asked transport.
     */
    @Override
    public MidiDeviceInfo[] getDevicesForTransport (int transport)
    {
        return getDevices();
    }

    @Override
    public synchronized void registerListener (IBinder token, IMidiDeviceListener listener)
    {
        listeners.add (listener);
    }

    @Override
    public synchronized void unregisterListener (IBinder token, IMidiDeviceListener listener)
    {
        listeners.remove (listener);
    }

    @Override
    public void openDevice (IBinder token, MidiDeviceInfo info, IMidiDeviceOpenCallback callback) throws RemoteException
    {
        IMidiDeviceServer server;
        synchronized (this)
        {
            server = devices.get (info);
        }
        callback.onDeviceOpened (server, server == null ? null : new Binder());
    }

    @Override
    public void openBluetoothDevice (IBinder token, android.bluetooth.BluetoothDevice device, IMidiDeviceOpenCallback callback) throws RemoteException
    {
        // Always opens nothing, unlike Android, which connects to the Bluetooth device.
        callback.onDeviceOpened (null, null);
    }

    @Override
    public void closeDevice (IBinder clientToken, IBinder deviceToken) {}

    @Override
    public MidiDeviceInfo registerDeviceServer (IMidiDeviceServer server, int numInputPorts, int numOutputPorts,
        String[] inputPortNames, String[] outputPortNames, Bundle properties, int type, int defaultProtocol) throws RemoteException
    {
        MidiDeviceInfo info;
        List<IMidiDeviceListener> toNotify;
        synchronized (this)
        {
            info = new MidiDeviceInfo (type, nextId++, numInputPorts, numOutputPorts, inputPortNames, outputPortNames,
                properties, false, defaultProtocol);
            devices.put (info, server);
            toNotify = new ArrayList<>(listeners);
        }

        // The device server takes its info only from the system.
        int callingUid = Binder.getCallingUid();
        ShadowBinder.setCallingUid (Process.SYSTEM_UID);
        try
        {
            server.setDeviceInfo (info);
        }
        finally
        {
            ShadowBinder.setCallingUid (callingUid);
        }

        for (IMidiDeviceListener listener : toNotify)
            listener.onDeviceAdded (info);
        return info;
    }

    @Override
    public void unregisterDeviceServer (IMidiDeviceServer server) throws RemoteException
    {
        List<MidiDeviceInfo> removed = new ArrayList<>();
        List<IMidiDeviceListener> toNotify;
        synchronized (this)
        {
            for (Map.Entry<MidiDeviceInfo, IMidiDeviceServer> entry : devices.entrySet())
            {
                if (entry.getValue().asBinder() == server.asBinder())
                    removed.add (entry.getKey());
            }
            devices.keySet().removeAll (removed);
            toNotify = new ArrayList<>(listeners);
        }
        for (MidiDeviceInfo info : removed)
        {
            for (IMidiDeviceListener listener : toNotify)
                listener.onDeviceRemoved (info);
        }
    }

    @Override
    public MidiDeviceInfo getServiceDeviceInfo (String packageName, String className)
    {
        return null;
    }

    /**
     * Always null here, where Android returns the device's status.
     */
    @Override
    public MidiDeviceStatus getDeviceStatus (MidiDeviceInfo deviceInfo)
    {
        return null;
    }

    @Override
    public void setDeviceStatus (IMidiDeviceServer server, MidiDeviceStatus status) {}

    @Override
    public void updateTotalBytes (IMidiDeviceServer server, int inputBytes, int outputBytes) {}
}
