/*
 * Drives the libGDX child animation inside MainActivity under Robolectric. The test registers a
 * rotation sensor, launches the activity, and takes the AnimationSelector from the
 * AndroidFragmentApplication in fragment_holder. It then calls create() and render() by hand over
 * a stub GL. Between seek-bar moves, renderUntilLoaded waits for the asset loading that each
 * switch of day starts. Private fields are read by reflection to check which textures and
 * skeletons are loaded.
 */
package pl.sellanix.adoptujzycie;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBounds;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.concurrent.atomic.AtomicInteger;

import pl.sellanix.adoptujzycie.host.StubGL20;
import pl.sellanix.adoptujzycie.utils.AnimationSelector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AnimationTest extends AppTestCase {

    @Test
    public void showsTheEndPictureThenTheWeeksChildWhichFollowsTiltAndTaps() throws Exception {
        adoptionOfDay(279);
        // The stored sex and end-screen number decide which end picture appears, asserted below as
        // the_end_screen_tata.png.
        prefs.edit().putString("sex", "male").putInt("lastEndScreenNumber", 2).commit();
        ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        // The sensor has to be registered before launch, because the selector can only listen to a
        // sensor that the manager already lists.
        sensors.addSensor(rotation);
        MainActivity main = launchMain().get();
        AndroidFragmentApplication child = (AndroidFragmentApplication) main.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
        AnimationSelector selector = (AnimationSelector) child.getApplicationListener();

        // the device's GL surface would now call create() and then render() each frame
        Gdx.gl = Gdx.gl20 = StubGL20.create();
        selector.create();
        renderUntilLoaded(selector);
        Texture end = field(selector, "endImageTexture");
        assertEquals("the_end_screen_tata.png", field(selector, "endImageTexturePath"));
        assertEquals(90, end.getHeight());

        // Index 50 lies inside the adoption, so the end picture gives way to the child's skeleton,
        // and its texture is released.
        ChildViewTest.seek(main, 50);
        renderUntilLoaded(selector);
        Skeleton baby = field(selector, "babySkeleton");
        AnimationState state = field(selector, "babyAnimationState");
        assertEquals("male", baby.getSkin().getName());
        assertEquals("idle", state.getCurrent(0).getAnimation().getName());
        assertNotNull(field(selector, "waterTexture"));
        assertNotNull(field(selector, "borderTexture"));
        AssetManager assets = field(selector, "assetManager");
        assertFalse(assets.isLoaded("the_end_screen_tata.png"));

        float x = baby.getX();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0.1f, 0.2f, 0.1f, 0.97f}).build());
        // assertNotEquals with a delta of 0.5 fails unless the tilt moves the child more than half
        // a pixel.
        assertNotEquals(x, baby.getX(), 0.5f);

        // a tap on the child, just above the lower edge of where it is drawn
        selector.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(new float[]{0, 0, 0, 1}).build());
        selector.render();
        SkeletonBounds box = new SkeletonBounds();
        box.update(baby, true);
        int height = main.getResources().getDisplayMetrics().heightPixels;
        // SkeletonBounds measures y upwards from the bottom while touch events measure it from the
        // top, so height − minY − 2 is two pixels inside the child's lower edge; the equal x
        // values make this a tap.
        ChildViewTest.touch(main, baby.getX(), baby.getX(), height - box.getMinY() - 2);
        assertEquals("hit", state.getCurrent(0).getAnimation().getName());

        // back from the end picture to a day of the same week, the last
        ChildViewTest.seek(main, 279);
        renderUntilLoaded(selector);
        // Index 274 is in the same final week as 279, so skeleton "40" stays, while the week-8
        // water texture from index 50 is no longer loaded.
        ChildViewTest.seek(main, 274);
        renderUntilLoaded(selector);
        assertEquals("40", ((Skeleton) field(selector, "babySkeleton")).getData().getName());
        assertFalse(assets.isLoaded("water_08.png"));
    }

    /**
     * Renders up to 500 frames, 2 ms apart, until loadState reads 7, then asserts that value so a
     * slow load fails rather than passing silently.
     */
    private static void renderUntilLoaded(AnimationSelector selector) throws Exception {
        AtomicInteger loadState = field(selector, "loadState");
        for (int frame = 0; frame < 500 && loadState.get() != 7; frame++) {
            selector.render();
            Thread.sleep(2);
        }
        assertEquals(7, loadState.get());
        // One more frame is rendered in the loaded state before the caller reads fields.
        selector.render();
    }
}
