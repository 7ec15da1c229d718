// Stand-in piece of the host's media codec: Robolectric's codec keeps offering input buffers after the
// input's end of stream, which a device's codec does not (until a flush). Here an input buffer queued
// after the end of stream is dropped, so no more are offered and a conversion's callbacks come to an end.
package host;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class MediaCodecAfterEndOfStream extends ShadowMediaCodec
{
    private volatile boolean inputEnded = false;

    @Implementation
    @Override
    protected void native_queueInputBuffer (int index, int offset, int size, long presentationTimeUs, int flags)
    {
        if (inputEnded)
            return;
        inputEnded = (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        super.native_queueInputBuffer (index, offset, size, presentationTimeUs, flags);
    }
}
