/*
 * Draws, with libGDX and Spine, an animated baby skeleton for the week that a day count falls in,
 * framed by a water texture and a border, or a full-width end image from day 279 on.
 * setDayOfLife() picks each week's asset paths, queues them in the AssetManager and marks the old
 * ones for unloading. render() on the GL thread unloads those and advances loading, playing a
 * loading skeleton meanwhile; it picks up each finished asset by setting a bit in loadState and
 * draws the scene only when every bit is set. Device tilt from the rotation vector sensor moves
 * the baby and the water in opposite directions, and a tap inside the baby's bounding box plays
 * its hit animation.
 */
package pl.sellanix.adoptujzycie.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetErrorListener;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonBounds;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.esotericsoftware.spine.Skin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import pl.sellanix.adoptujzycie.AdoptujZycie;

public class AnimationSelector implements ApplicationListener, AssetErrorListener, SensorEventListener {
    /**
     * Bit flags for render(): each asset kind sets its own bit when picked up, and the scene draws
     * only once the value equals LOADED_ALL, which is 1|2|4; the end screen sets LOADED_ALL at
     * once because it has a single asset.
     */
    private static final int LOADED_NONE = 0;
    private static final int LOADED_WATERS = 1;
    private static final int LOADED_BORDERS = 2;
    private static final int LOADED_BABY = 4;
    private static final int LOADED_ALL = 7;

    /**
     * Starts at -1 so the constructor's setDayOfLife(1) compares previous week 0 with new week 1
     * and takes the reload branch that sets the first asset paths.
     */
    private int dayOfLife = -1;

    private ShapeRenderer shapeRenderer;
    private PolygonSpriteBatch batch;
    private SkeletonRenderer skeletonRenderer;

    private int screenWidth, screenHeight;
    private int centerX, centerY;

    /**
     * A non-positive value means not yet computed; create() calls establishScale() only then, so
     * the scale is fixed once per instance.
     */
    private float overallScale = -1;

    private String waterTexturePath;
    private String borderTexturePath;
    private String babyAtlasPath;
    private String endImageTexturePath;
    private Texture waterTexture;
    private Texture borderTexture;
    private int borderStartX, borderStartY;
    private int borderWidth, borderHeight;

    private Texture endImageTexture;
    private int endImageHeight;

    private Context context;
    private SensorManager sensorManager;
    private Sensor sensor;
    private float[] rotMat;
    private float[] orientation;
    private float waterXOffset, waterYOffset;
    private float yDrawOffset;
    private String childWeekString;

    private AssetManager assetManager;
    /**
     * Holds the LOADED_* bits and doubles as the lock that setDayOfLife() and render() share over
     * the paths, the day and unusedPaths.
     */
    private final AtomicInteger loadState;
    /**
     * Paths waiting to be unloaded, filled in setDayOfLife() and drained in render(), both under
     * the loadState lock.
     */
    private final List<String> unusedPaths = new ArrayList<>();

    private TextureAtlas loadingAtlas;
    private Skeleton loadingSkeleton;
    private AnimationState loadingAnimationState;

    private Skeleton babySkeleton;
    private AnimationState babyAnimationState;
    private SkeletonBounds bounds;

    public AnimationSelector(Context context) {
        this.context = context;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null on devices without a rotation vector sensor; create() and resume() register the
        // listener only when it exists.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        rotMat = new float[16];
        orientation = new float[3];
        assetManager = new AssetManager();
        assetManager.setErrorListener(this);
        bounds = new SkeletonBounds();
        Texture.setAssetManager(assetManager);

        SharedPreferences pref = context.getSharedPreferences(AdoptujZycie.PREFS_NAME, Context.MODE_PRIVATE);
        // Values 1 and 2 pick their own images; any other stored value, including the default 0,
        // picks the third.
        int lastEndScreenNumber = pref.getInt("lastEndScreenNumber", 0);
        switch (lastEndScreenNumber) {
            case 1:
                endImageTexturePath = "the_end_screen_mama.png";
                break;
            case 2:
                endImageTexturePath = "the_end_screen_tata.png";
                break;
            default:
                endImageTexturePath = "the_end_screen_rodzina.png";
        }

        loadState = new AtomicInteger(LOADED_NONE);

        setDayOfLife(1);
    }

    /**
     * AssetManager reports load failures here instead of throwing; the failure message is shown as
     * a long toast.
     */
    @Override
    public void error(AssetDescriptor asset, Throwable throwable) {
        Toast.makeText(context.getApplicationContext(), throwable.getMessage(), Toast.LENGTH_LONG).show();
    }

    public int getCurrentDayOfLife() {
        return dayOfLife;
    }

    /**
     * Negative days are ignored. A reload happens only when the week changes or the day crosses
     * 279; otherwise only dayOfLife changes.
     */
    public void setDayOfLife(int dayOfLife) {
        if (dayOfLife >= 0) {
            int previousDayOfLife = this.dayOfLife;
            int prevWeek = (int) ((double)previousDayOfLife / 7 + 1d);
            // The week is day/7 + 1, truncated: days 0 to 6 give week 1, day 13 gives week 2 and
            // day 273 gives week 40.
            int newWeek = (int) ((double)dayOfLife / 7 + 1d);
            // Days 273 to 279 are all in week 40. Crossing to or from 279 still needs a reload,
            // because 279 switches from the baby assets to the end image.
            if (newWeek != prevWeek || (previousDayOfLife < 279) != (dayOfLife < 279)) {
                synchronized (loadState) {
                    loadState.set(LOADED_NONE);
                    // The assets shown so far, loaded or still queued, are no longer needed.
                    // render() unloads them on the GL thread, which owns their textures.
                    for (String path : new String[]{waterTexturePath, borderTexturePath, babyAtlasPath, endImageTexturePath}) {
                        if (null != path && assetManager.contains(path)) {
                            unusedPaths.add(path);
                        }
                    }
                    childWeekString = String.valueOf(newWeek);
                    // Water and border names zero-pad the week, so week 5 gives water_05.png,
                    // while the atlas folder and file do not, giving 5/5.atlas.
                    String weekString = String.format(Locale.getDefault(), "%02d", newWeek);
                    waterTexturePath = "water_" + weekString + ".png";
                    borderTexturePath = "border_" + weekString + ".png";
                    babyAtlasPath = childWeekString + "/" + childWeekString + ".atlas";
                    // Before create() the batch is null and nothing is queued here; create()
                    // queues the assets for the current paths itself.
                    if (null != batch) {
                        if (dayOfLife < 279) {
                            assetManager.load(waterTexturePath, Texture.class);
                            assetManager.load(borderTexturePath, Texture.class);
                            assetManager.load(babyAtlasPath, TextureAtlas.class);
                        } else {
                            assetManager.load(endImageTexturePath, Texture.class);
                        }
                    }
                    // Set under the lock, so render() never sees the new paths with the old day.
                    this.dayOfLife = dayOfLife;
                }
            }
            this.dayOfLife = dayOfLife;
        }
    }

    public void setDisplayProperties(DisplayMetrics displayMetrics) {
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // The scene sits 10% of screen height above center; on a 1920-pixel-high screen that is
        // 192 pixels.
        yDrawOffset = screenHeight * 0.10F;
    }

    /**
     * Needs overallScale and the screen center already set, and disposes the atlas from an earlier
     * create() first. These assets are read straight from internal files, not through the
     * AssetManager, so its unload and dispose never touch them.
     */
    private void initializeLoading() {
        if (null != loadingAtlas) {
            loadingAtlas.dispose();
        }
        loadingAtlas = new TextureAtlas(Gdx.files.internal("loading/loading.atlas"));
        SkeletonJson json = new SkeletonJson(loadingAtlas);
        json.setScale(overallScale);
        SkeletonData skeletonData = json.readSkeletonData(Gdx.files.internal("loading/loading.json"));
        loadingSkeleton = new Skeleton(skeletonData);
        loadingSkeleton.setPosition(centerX, centerY + yDrawOffset);
        AnimationStateData stateData = new AnimationStateData(skeletonData);
        stateData.setDefaultMix(0.1f);
        loadingAnimationState = new AnimationState(stateData);
        loadingAnimationState.setAnimation(0, "animation", true);
    }

    /**
     * Every week's assets share one scale, taken from the week 40 border so that it spans 75% of
     * screen width: a 1080-pixel screen and a 900-pixel border give 0.9. With screenWidth still 0
     * the scale comes out 0.
     */
    private void establishScale() {
        Pixmap borderPixmap = new Pixmap(Gdx.files.internal("border_40.png"));
        overallScale = screenWidth * 0.75F / borderPixmap.getWidth();
        borderPixmap.dispose();
    }

    /**
     * Called from render() only once the atlas at babyAtlasPath is loaded; the skeleton JSON is
     * read directly from the same week folder.
     */
    private void initializeBaby() {
        SkeletonJson json = new SkeletonJson(assetManager.get(babyAtlasPath, TextureAtlas.class));
        json.setScale(overallScale);
        SkeletonData skeletonData = json.readSkeletonData(Gdx.files.internal(childWeekString + "/" + childWeekString + ".json"));

        SharedPreferences pref = context.getSharedPreferences(AdoptujZycie.PREFS_NAME, Context.MODE_PRIVATE);
        // The stored sex names the skin; when the skeleton has no skin by that name it keeps its
        // default skin.
        String sex = pref.getString("sex", "female");
        Skin childSkin = null;

        if (null != sex) {
            childSkin = skeletonData.findSkin(sex);
        }

        babySkeleton = new Skeleton(skeletonData);
        babySkeleton.setPosition(centerX, centerY + yDrawOffset);
        if (null != childSkin) {
            babySkeleton.setSkin(childSkin);
            // Resets the slot attachments so the newly set skin's attachments show in the setup
            // pose.
            babySkeleton.setSlotsToSetupPose();
        }
        AnimationStateData stateData = new AnimationStateData(skeletonData);
        stateData.setDefaultMix(0.1f);
        babyAnimationState = new AnimationState(stateData);
        babyAnimationState.setAnimation(0, "idle", true);
    }

    /**
     * Keeps the image's aspect ratio at full screen width: a 1000x1500 texture on a 1080-pixel
     * screen is drawn 1620 pixels high.
     */
    private void initializeEndScreen() {
        endImageTexture = assetManager.get(endImageTexturePath, Texture.class);
        float textureHeight = endImageTexture.getHeight();
        float textureWidth = endImageTexture.getWidth();
        float multiplier = textureHeight / textureWidth;
        endImageHeight = Math.round(screenWidth * multiplier);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            SensorManager.getRotationMatrixFromVector(
                    rotMat, event.values);
        } catch (IllegalArgumentException e) {
            // Some devices reject longer rotation vectors; retry with the first three values.
            if (event.values.length > 3) {
                float[] truncatedRotationVector = {
                        event.values[0], event.values[1], event.values[2]};
                // With three or fewer values the failure is dropped and rotMat keeps its previous
                // matrix.
                SensorManager.getRotationMatrixFromVector(rotMat, truncatedRotationVector);
            }
        }

        // Swaps the X and Y axes before the angles are read; below, index 1 drives horizontal
        // movement and index 2 vertical movement.
        SensorManager.remapCoordinateSystem(rotMat, SensorManager.AXIS_Y, SensorManager.AXIS_X, rotMat);

        SensorManager.getOrientation(rotMat, orientation);
        // getOrientation yields azimuth, pitch and roll in radians; they are turned into degrees
        // for the pixel factors below.
        orientation[0] = (float) Math.toDegrees(orientation[0]);
        orientation[1] = (float) Math.toDegrees(orientation[1]);
        orientation[2] = (float) Math.toDegrees(orientation[2]);

        // The baby moves 2 pixels per degree and the water 1.3 pixels per degree the other way: 10
        // degrees shifts the baby by +20 and the water by -13.
        float newCenterX = centerX + orientation[1] * 2F;
        float newCenterY;
        waterXOffset = -1.3F * orientation[1];

        // Both branches use the absolute angle, so tilting either way raises the baby by 2 pixels
        // per degree and lowers the water by 1.3. The base line is half the draw offset below
        // center, not the raised position set in initializeBaby().
        if (orientation[2] > 0) {
            // Tilted down
            newCenterY = centerY - yDrawOffset * 0.5F + orientation[2] * 2F;
            waterYOffset = -1.3F * orientation[2];
        } else {
            // Tilted up
            newCenterY = centerY - yDrawOffset * 0.5F - orientation[2] * 2F;
            waterYOffset = 1.3F * orientation[2];
        }
        // Until the baby is built, only the water offsets change.
        if (null != babySkeleton) {
            babySkeleton.setPosition(newCenterX, newCenterY);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Nothing to do yet
    }

    public void onTap(float x, float y) {
        if (null != babySkeleton) {
            bounds.update(babySkeleton, true);
            // Touch y runs down from the top of the screen and world y runs up from the bottom.
            // The bounds already include the skeleton's position, draw offset and all.
            if (bounds.aabbContainsPoint(x, screenHeight - y)) {
                invokeHit();
            }
        }
    }

    /**
     * Plays "hit" once on track 0, replacing whatever runs there, and queues a looping "idle" to
     * start after the hit's full duration.
     */
    private synchronized void invokeHit() {
        if (null != babyAnimationState) {
            Animation hitAnimation = babyAnimationState.getData().getSkeletonData().findAnimation("hit");
            babyAnimationState.setAnimation(0, hitAnimation, false);
            babyAnimationState.addAnimation(0, "idle", true, hitAnimation.getDuration());
        }
    }

    /**
     * Each renderer is made only once, but the loading skeleton is rebuilt and the current assets
     * are queued again on every call. setDisplayProperties() must run first, since the scale and
     * the center come from the screen size.
     */
    @Override
    public void create() {
        if (null == batch) {
            batch = new PolygonSpriteBatch();
        }
        if (overallScale <= 0f) {
            establishScale();
        }
        if (null == skeletonRenderer) {
            skeletonRenderer = new SkeletonRenderer();
        }

        if (null == shapeRenderer) {
            shapeRenderer = new ShapeRenderer();
            // The shape fill shares the batch's projection, so its rectangles line up with what
            // the batch draws.
            shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
            shapeRenderer.setColor(0.92F, 0.59F, 0.59F, 1F);
        }

        initializeLoading();

        // Queues the same assets that setDayOfLife() queues once the batch exists.
        if (dayOfLife < 279) {
            assetManager.load(waterTexturePath, Texture.class);
            assetManager.load(borderTexturePath, Texture.class);
            assetManager.load(babyAtlasPath, TextureAtlas.class);
        } else {
            assetManager.load(endImageTexturePath, Texture.class);
        }

        if (null != sensor) {
            // 10000 is the sampling period in microseconds, 10 ms.
            sensorManager.registerListener(this, sensor, 10000);
        }
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void render() {
        synchronized (loadState) {
            // Unloading happens here on the GL thread; the lock keeps setDayOfLife() from adding
            // paths during the loop.
            for (String path : unusedPaths) {
                assetManager.unload(path);
            }
            unusedPaths.clear();
        }
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The color set after glClear takes effect at the next frame's clear.
        Gdx.gl.glClearColor(1, 0.5F, 0.59F, 1);

        batch.begin();
        // Example: a 0.1 s frame is capped at 1/30 s and then scaled to 0.025 s, so animations run
        // at 75% speed.
        float delta = Math.min(Gdx.graphics.getDeltaTime(), (1f / 30f)) * 0.75F; // Defined minimum of 30fps

        // update() advances loading one step and returns true only when the queue is empty; until
        // then the loading skeleton plays instead of the scene.
        if (assetManager.update()) {
            synchronized (loadState) {
                if (dayOfLife < 279) {
                    // Each part draws only at LOADED_ALL; otherwise, in the first frame its asset
                    // is loaded, it takes the asset and sets its bit. Since setDayOfLife() clears
                    // the bits, texture fields left over from the previous week are not drawn
                    // before being replaced.
                    if (loadState.get() == LOADED_ALL && null != waterTexture) {
                        batch.draw(waterTexture,
                                (centerX - waterTexture.getWidth() / 2F + screenWidth * 0.1F) + waterXOffset,
                                (centerY - waterTexture.getHeight() / 2F + screenHeight * 0.25F) + waterYOffset,
                                overallScale * waterTexture.getWidth(), overallScale * waterTexture.getHeight());
                    } else if (assetManager.isLoaded(waterTexturePath)) {
                        waterTexture = assetManager.get(waterTexturePath, Texture.class);
                        loadState.set(loadState.get() | LOADED_WATERS);
                    }

                    if (loadState.get() == LOADED_ALL) {
                        if (delta > 0) {
                            babyAnimationState.update(delta);
                            babyAnimationState.apply(babySkeleton);
                            babySkeleton.update(delta);
                        }

                        // Runs even with a zero delta, so position changes from onSensorChanged
                        // still show.
                        babySkeleton.updateWorldTransform();

                        skeletonRenderer.draw(batch, babySkeleton);
                    } else if (assetManager.isLoaded(babyAtlasPath)) { // Check if new skeleton files and textures have been loaded
                        initializeBaby();
                        loadState.set(loadState.get() | LOADED_BABY);
                    }

                    if (loadState.get() == LOADED_ALL && null != borderTexture) {
                        batch.draw(borderTexture, borderStartX, borderStartY, borderWidth, borderHeight);
                        // The batch ends before the shape renderer begins and restarts after it,
                        // since only one of them may draw at a time.
                        batch.end();
                        shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
                        // The four filled rectangles cover the screen below, left of, right of and
                        // above the border, hiding whatever lies outside its frame.
                        shapeRenderer.rect(0, 0, screenWidth, borderStartY);
                        shapeRenderer.rect(0, borderStartY, borderStartX, borderStartY + borderHeight);
                        shapeRenderer.rect(borderStartX + borderWidth, borderStartY, screenWidth, borderStartY + borderHeight);
                        shapeRenderer.rect(0, borderStartY + borderHeight, screenWidth, screenHeight);
                        shapeRenderer.end();
                        batch.begin();
                    } else if (assetManager.isLoaded(borderTexturePath)) {
                        borderTexture = assetManager.get(borderTexturePath, Texture.class);
                        borderWidth = Math.round(borderTexture.getWidth() * overallScale);
                        borderHeight = Math.round(borderTexture.getHeight() * overallScale);
                        // The border is centered horizontally and raised by yDrawOffset, like the
                        // skeleton's starting position.
                        borderStartX = centerX - borderWidth / 2;
                        borderStartY = Math.round(centerY - (borderHeight / 2F) + yDrawOffset);
                        loadState.set(loadState.get() | LOADED_BORDERS);
                    }
                } else {
                    if (loadState.get() == LOADED_ALL) {
                        // The image spans the full width from the bottom edge.
                        batch.draw(endImageTexture, 0, 0, screenWidth, endImageHeight);
                    } else if (assetManager.isLoaded(endImageTexturePath)) { // Check if the end image has been loaded
                        initializeEndScreen();
                        // The end screen has one asset, so it goes straight to LOADED_ALL.
                        loadState.set(LOADED_ALL);
                    }
                }
            }
        } else {
            if (null != loadingAnimationState && null != loadingSkeleton) {
                if (delta > 0) {
                    loadingAnimationState.update(delta);
                    loadingAnimationState.apply(loadingSkeleton);
                    loadingSkeleton.update(delta);
                }

                loadingSkeleton.updateWorldTransform();

                skeletonRenderer.draw(batch, loadingSkeleton);
            }
        }

        batch.end();
    }

    @Override
    public void pause() {
        // Stops sensor updates while paused; resume() registers again with the same period.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void resume() {
        if (null != sensor) {
            sensorManager.registerListener(this, sensor, 10000);
        }
    }

    @Override
    public void dispose() {
        // assetManager.dispose() releases what it loaded; the loading atlas is disposed separately
        // because it did not come through the manager. All of this is in one try block, so the
        // first exception skips the rest and is only printed.
        sensorManager.unregisterListener(this);
        try {
            assetManager.dispose();
            if (batch != null) batch.dispose();
            if (shapeRenderer != null) shapeRenderer.dispose();
            if (loadingAtlas != null) loadingAtlas.dispose();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
