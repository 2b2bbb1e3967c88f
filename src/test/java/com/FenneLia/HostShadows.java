package com.FenneLia;

import android.app.TabActivity;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Build;
import android.widget.TabHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host configuration, named in robolectric.properties: where Robolectric's own shadows differ from
 * a device, these make it behave as the device does.
 */
public class HostShadows {
    /** Robolectric's TabActivity and TabHost shadows hand out a detached TabHost; these run the real code. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** A device refuses an implicit service intent only from target SDK 21 on. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class DeviceContextImpl extends ShadowContextImpl {
        @Override
        protected void validateServiceIntent(Intent service) {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                super.validateServiceIntent(service);
            }
        }
    }

    /**
     * An audio output at 44100 Hz whose 16-bit writes reach ShadowAudioTrack's data listeners as
     * little-endian bytes, as its byte writes do.
     */
    @Implements(AudioTrack.class)
    public static class DeviceAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected static int native_get_output_sample_rate(int streamType) {
            return 44100;
        }

        @Implementation
        protected int native_write_short(short[] data, int offset, int count, int format, boolean blocking) {
            ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asShortBuffer().put(data, offset, count);
            return native_write_byte(bytes.array(), 0, count * 2, format, blocking) / 2;
        }
    }
}
