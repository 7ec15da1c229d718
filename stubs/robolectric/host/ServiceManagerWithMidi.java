// Part of the MIDI service stand-in (see MidiService): Robolectric's service manager, with the MIDI service added.
package host;

import android.content.Context;
import android.media.midi.IMidiManager;
import android.os.IBinder;
import android.os.ServiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class ServiceManagerWithMidi extends ShadowServiceManager
{
    static
    {
        addBinderService (Context.MIDI_SERVICE, IMidiManager.class, MidiService.INSTANCE);
    }

    /** Declared here so that a look-up runs the static block above first. */
    @Implementation
    protected static IBinder getService (String name)
    {
        return ShadowServiceManager.getService (name);
    }

    /** Forgets the MIDI devices and listeners. Robolectric runs no @Resetter of a shadow that it doesn't
     *  generate, so a test calls this before it starts an app. */
    public static void reset()
    {
        MidiService.INSTANCE.clear();
    }
}
