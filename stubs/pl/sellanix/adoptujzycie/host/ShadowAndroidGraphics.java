package pl.sellanix.adoptujzycie.host;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's OpenGL ES (not a part of the app): this machine has no GPU and
 * Robolectric no EGL, so libGDX's view is created without a GL thread and nothing renders.
 * Registered in robolectric.properties.
 */
@Implements(value = AndroidGraphics.class, isInAndroidSdk = false)
public class ShadowAndroidGraphics {

    /** The device would answer whether it has OpenGL ES 2.0. */
    @Implementation
    protected boolean checkGL20() {
        return true;
    }

    /** With no GL thread there is nothing to wait for when the fragment pauses or finishes. */
    @Implementation
    protected void pause() {
    }

    @Implementation
    protected void destroy() {
    }
}
