/*
 * Robolectric tests that start Maple_service and its engine as Android does, then call the
 * renderer's surface and frame callbacks directly with a RecordingGL and check the recorded draw
 * calls. The helpers must run in order: startEngine, then startSurface, then frame for each frame.
 * Settings reach the renderer through its static fields. Values stored before startEngine are
 * applied by the service's onCreate, and later commits are applied through the preference change
 * listener.
 */
package com.melsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class MapleServiceTest {
    /**
     * A four-vertex quad as draws() records it: one logo layer, or the backdrop.
     */
    static final String STRIP = "GL_TRIANGLE_STRIP 4";

    // Starts the wallpaper as Android does and shows it
    static Maple_service.MapleEngine startEngine() {
        // setupService runs onCreate, which copies the stored settings into the renderer's static
        // fields.
        Maple_service service = Robolectric.setupService(Maple_service.class);
        Maple_service.MapleEngine engine = (Maple_service.MapleEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        // Visibility is where the gyroscope listener is registered, so any sensor must be added to
        // the sensor manager before this call.
        engine.onVisibilityChanged(true);
        return engine;
    }

    // The GL thread's part: the surface is created and sized 1080 x 1920
    static RecordingGL startSurface(NewYearRenderer renderer) {
        RecordingGL gl = new RecordingGL();
        // The callbacks run on the test thread, so each frame is drawn only when frame calls it;
        // the EGL config is not needed and is passed as null.
        renderer.onSurfaceCreated(gl.gl, null);
        renderer.onSurfaceChanged(gl.gl, 1080, 1920);
        return gl;
    }

    // Draws one frame and returns what it drew
    static List<String> frame(NewYearRenderer renderer, RecordingGL gl) {
        // Clearing first makes draws() and calls(name) report only this frame.
        gl.calls.clear();
        renderer.onDrawFrame(gl.gl);
        return gl.draws();
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void frameDrawsSnowLogoLayersAndNoBackdropInTheDarkLayout() {
        NewYearRenderer renderer = startEngine().renderer;
        RecordingGL gl = startSurface(renderer);

        List<String> first = frame(renderer, gl);
        // The calls were cleared just before this frame, so all five logo textures are uploaded
        // during the first frame drawn, not at surface creation.
        assertEquals(5, gl.calls("glTexImage2D").size());
        int ribbonPoints = renderer.vertices.length / 3;
        assertEquals(Arrays.asList(STRIP, STRIP, "GL_POINTS " + ribbonPoints, "GL_POINTS 3000"), first);

        float[] before = renderer.snowY.clone();
        frame(renderer, gl);
        List<Object[]> binds = gl.calls("glBindTexture");
        // On the second frame the wobble adds to each step toward the viewer; wrapped flakes step back
        for (int i = 0; i < renderer.flakeCount; i++) {
            float step = renderer.snowY[i] - before[i];
            assertTrue(step > 0.095f || step < 0);
        }
        assertEquals(2, binds.size());
        // Index 2 holds the texture name. RecordingGL hands out names 1, 2, 3 and so on, so the
        // two layers bind different textures.
        assertNotEquals(binds.get(0)[2], binds.get(1)[2]);
    }

    @Test
    public void demoTitleAndBannerShowAfter1000FramesOnly() {
        NewYearRenderer renderer = startEngine().renderer;
        RecordingGL gl = startSurface(renderer);

        // Frames 1 to 1001 draw no 44-vertex line overlay.
        for (int i = 0; i < 1001; i++) {
            assertFalse(frame(renderer, gl).contains("GL_LINES 44"));
        }
        // Runs the tasks posted to the main looper, where TitleBanner shows its toast; without
        // this no toast would be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        // Frame 1002 is the first to draw the overlay.
        assertTrue(frame(renderer, gl).contains("GL_LINES 44"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3D New Year 2018", ShadowToast.getTextOfLatestToast());
    }

    // The mean sideways move of the snow in the next frame, after a finger moves from fromX to toX at y
    static float swipe(Maple_service.MapleEngine engine, RecordingGL gl, float fromX, float toX, float y) {
        // A down at fromX and a move to toX 10 ms later on the same row. From 500 to 600 is a 100
        // px swipe to the right.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
        engine.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        return snowShift(engine.renderer, gl);
    }

    static float snowShift(NewYearRenderer renderer, RecordingGL gl) {
        float[] before = renderer.snowX.clone();
        frame(renderer, gl);
        float sum = 0;
        int count = 0;
        for (int i = 0; i < renderer.flakeCount; i++) {
            // Each flake's sideways move over one frame.
            float d = renderer.snowX[i] - before[i];
            // Flakes that wrapped round the edge are left out
            if (Math.abs(d) < 20) {
                sum += d;
                count++;
            }
        }
        // If every flake wrapped, count is 0 and the float division gives NaN, which fails the
        // callers' comparisons.
        return sum / count;
    }

    @Test
    public void swipePushesTheSnowSidewaysExceptInTheTopTenth() {
        Maple_service.MapleEngine engine = startEngine();
        RecordingGL gl = startSurface(engine.renderer);
        // One frame is drawn before any swipe is measured, so the first timed frame is not the one
        // that loads the textures.
        frame(engine.renderer, gl);

        assertTrue(swipe(engine, gl, 500, 600, 1500) > 2.0f);
        // With these 59 frames, the swipe's own frame and the measured frame, 61 frames have
        // passed and the push has died to within 0.5 px per frame.
        for (int i = 0; i < 59; i++) {
            frame(engine.renderer, gl);
        }
        assertEquals(0.0f, snowShift(engine.renderer, gl), 0.5f);

        assertTrue(swipe(engine, gl, 600, 500, 1500) < -2.0f);
        // Gives the leftward push time to settle before the next swipe is measured.
        for (int i = 0; i < 60; i++) {
            frame(engine.renderer, gl);
        }

        // y = 100 lies above 1920 / 10 = 192, in the top tenth of the surface, so this swipe must
        // not move the snow.
        assertEquals(0.0f, swipe(engine, gl, 500, 600, 100), 0.5f);
    }

    // Whether the last frame rotated the scene about X or Y
    static boolean tilted(RecordingGL gl) {
        for (Object[] rotation : gl.calls("glRotatef")) {
            // Index 1 is glRotatef's angle, so any rotation by a non-zero angle counts.
            if ((float) rotation[1] != 0.0f) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void gyroscopeTiltsTheSceneWhichSettlesBackAndHiddenGetsNoEvents() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // Added before startEngine, because the gyroscope is looked up when the engine becomes
        // visible.
        shadowSensors.addSensor(gyroscope);
        Maple_service.MapleEngine engine = startEngine();
        RecordingGL gl = startSurface(engine.renderer);
        frame(engine.renderer, gl);
        assertFalse(tilted(gl));

        // onSensorChanged copies the three rates into the renderer's rotation ratios.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{1.0f, 0.5f, 0.0f}).build());
        frame(engine.renderer, gl);
        assertTrue(tilted(gl));

        // A device held still reports zero rates
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{0.0f, 0.0f, 0.0f}).build());
        // 200 frames with zero rates let the tilt settle back to no rotation.
        for (int i = 0; i < 200; i++) {
            frame(engine.renderer, gl);
        }
        assertFalse(tilted(gl));

        engine.onVisibilityChanged(false);
        // Hiding the engine unregisters it, so the event sent next reaches no listener and the
        // ratios stay at zero.
        assertFalse(shadowSensors.hasListener(engine));
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{1.0f, 0.5f, 0.0f}).build());
        frame(engine.renderer, gl);
        assertFalse(tilted(gl));
    }

    // The points that the ribbon draw (the first GL_POINTS) placed, leaving out unfilled slots
    static int ribbonPointsDrawn(RecordingGL gl) {
        FloatBuffer vertices = null;
        for (Object[] call : gl.calls) {
            if (call[0].equals("glVertexPointer")) {
                // Index 4 is the pointer argument. Only the last vertex pointer set before the
                // first GL_POINTS draw is kept.
                vertices = (FloatBuffer) call[4];
            }
            if (call[0].equals("glDrawArrays") && (int) call[1] == GL10.GL_POINTS) {
                break;
            }
        }
        int placed = 0;
        for (int i = 0; i + 2 < vertices.capacity(); i += 3) {
            // A slot counts as placed when any coordinate is non-zero, so a point exactly at the
            // origin is not counted.
            if (vertices.get(i) != 0 || vertices.get(i + 1) != 0 || vertices.get(i + 2) != 0) {
                placed++;
            }
        }
        return placed;
    }

    static int ribbonPoints(NewYearRenderer renderer, int groups) {
        int points = 0;
        for (int g = 0; g < groups; g++) {
            // Sums the vertex counts of the first groups ribbon groups; groups must not exceed the
            // array's length.
            points += renderer.ribbonVertexCounts[g];
        }
        return points;
    }

    @Test
    public void storedChoicesDrawBackdropAndRibbonsAndChangesShowOnTheNextFrame() {
        // Stored before startEngine. setDefaultValues only fills keys that have no value yet, so
        // these values are the ones applied.
        preferences().edit().putString("layoutMode", "1").putString("ribbonSegmentCount", "5").commit();
        NewYearRenderer renderer = startEngine().renderer;
        RecordingGL gl = startSurface(renderer);

        List<String> draws = frame(renderer, gl);
        // Layout 1 draws three leading strips, one more than the two logo layers of the default
        // layout.
        assertEquals(Arrays.asList(STRIP, STRIP, STRIP), draws.subList(0, 3));
        assertEquals(ribbonPoints(renderer, 5), ribbonPointsDrawn(gl));

        // commit calls the service's listener straight away, so the next frame already uses 3
        // groups.
        preferences().edit().putString("ribbonSegmentCount", "3").commit();
        frame(renderer, gl);
        assertEquals(ribbonPoints(renderer, 3), ribbonPointsDrawn(gl));
    }

    @Test
    public void everyStoredChoiceReachesItsRendererSetting() {
        preferences().edit().putString("themeIndex", "5").putString("pointSmoothing", "1").putBoolean("tilt", false)
                .putString("sensitivity", "50").putString("shakeThreshold", "5").putString("snowDensity", "10")
                .putString("pointScale", "300").putString("figureScale", "20").putString("cameraHeight", "0")
                .putString("tiltAngle", "-20").putString("worldScale", "0.15").commit();
        // Starting the engine is enough, since the service's onCreate applies every stored value.
        startEngine();
        assertEquals(5, NewYearRenderer.themeIndex);
        assertEquals(1, NewYearRenderer.pointSmoothingMode);
        assertEquals(1, NewYearRenderer.pointSmoothing);
        // tilt set to false maps to rotation order 1.
        assertEquals(1, NewYearRenderer.rotationOrder);
        assertEquals(50.0f, NewYearRenderer.sensitivity, 0);
        assertEquals(5.0f, NewYearRenderer.shakeThreshold, 0);
        assertEquals(10.0f, NewYearRenderer.driftSpeed, 0);
        assertEquals(300.0f, NewYearRenderer.pointScale, 0);
        assertEquals(20.0f, NewYearRenderer.logoSize, 0);
        assertEquals(0.0f, NewYearRenderer.logoHeight, 0);
        assertEquals(-20.0f, NewYearRenderer.tiltAngle, 0);
        assertEquals(0.15f, NewYearRenderer.shapeSize, 0);

        // Setting "2" (off) keeps manual mode 1 and turns smoothing to 0.
        preferences().edit().putString("pointSmoothing", "2").commit();
        assertEquals(1, NewYearRenderer.pointSmoothingMode);
        assertEquals(0, NewYearRenderer.pointSmoothing);
        // Setting "0" (automatic) turns manual mode to 0.
        preferences().edit().putString("pointSmoothing", "0").commit();
        assertEquals(0, NewYearRenderer.pointSmoothingMode);
    }

    @Test
    public void settingsScreenShowsEveryPreference() {
        Maple_settings settings = Robolectric.buildActivity(Maple_settings.class).setup().get();
        // Counts the rows the settings screen shows; this changes whenever a preference is added
        // to or removed from the settings resource.
        assertEquals(13, settings.getListView().getAdapter().getCount());
    }
}
