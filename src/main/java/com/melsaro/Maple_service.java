package com.melsaro;

import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The live wallpaper that Android loads. Its engine runs a NewYearRenderer on a GL surface and
 * feeds it touch and tilt; the service applies the user's settings to the renderer.
 */
public class Maple_service extends WallpaperService implements SharedPreferences.OnSharedPreferenceChangeListener {
    // Licence state read by NewYearRenderer.drawTitleOverlay. No licence service exists, so the
    // wallpaper stays unverified.
    static int status = 0;
    /**
     * Both fields are only read here, never set.
     */
    static boolean verified = false;

    private SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        // With false, defaults are written only on first run, so every key that number() reads
        // already has a value after this.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.registerOnSharedPreferenceChangeListener(this);
        applySettings();
    }

    @Override
    public void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reapplies every setting, whichever key changed.
        applySettings();
    }

    // Copies the stored settings to the renderer's static setting fields, which it reads each frame
    private void applySettings() {
        // The casts truncate, so a stored "1.5" becomes 1.
        NewYearRenderer.layoutMode = (int) number("layoutMode");
        NewYearRenderer.themeIndex = (int) number("themeIndex");
        NewYearRenderer.ribbonGroupCount = (int) number("ribbonSegmentCount");
        // 0 = automatic, 1 = on, 2 = off
        int smoothing = (int) number("pointSmoothing");
        // The three choices map to mode and smoothing as 0 → (0, 0), 1 → (1, 1), 2 → (1, 0).
        NewYearRenderer.pointSmoothingMode = smoothing == 0 ? 0 : 1;
        NewYearRenderer.pointSmoothing = smoothing == 1 ? 1 : 0;
        // Tilt on gives order 0; off gives order 1.
        NewYearRenderer.rotationOrder = preferences.getBoolean("tilt", true) ? 0 : 1;
        NewYearRenderer.sensitivity = number("sensitivity");
        NewYearRenderer.shakeThreshold = number("shakeThreshold");
        NewYearRenderer.driftSpeed = number("snowDensity");
        NewYearRenderer.pointScale = number("pointScale");
        NewYearRenderer.logoSize = number("figureScale");
        NewYearRenderer.logoHeight = number("cameraHeight");
        NewYearRenderer.tiltAngle = number("tiltAngle");
        NewYearRenderer.shapeSize = number("worldScale");
    }

    // List preferences store their values as strings; setDefaultValues has filled in every key
    private float number(String key) {
        // A missing or non-numeric value makes parseFloat throw NumberFormatException.
        return Float.parseFloat(preferences.getString(key, ""));
    }

    @Override
    public Engine onCreateEngine() {
        return new MapleEngine();
    }

    /**
     * One engine per shown wallpaper, each with its own renderer. The setting fields are static,
     * so all engines share them.
     */
    class MapleEngine extends Engine implements SensorEventListener {
        final NewYearRenderer renderer = new NewYearRenderer();
        private WallpaperGLSurfaceView view;
        private SensorManager sensorManager;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            setTouchEventsEnabled(true);
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // Must come before setRenderer, which starts the GL thread that draws with this
            // context.
            renderer.setContext(Maple_service.this);
            view = new WallpaperGLSurfaceView();
            view.setRenderer(renderer);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                // The GL thread resumes before tilt events can arrive.
                view.onResume();
                // A device without a gyroscope gets no tilt
                Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                if (gyroscope != null) {
                    sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
                }
            } else {
                // Events stop before the GL thread pauses, so a hidden wallpaper gets no tilt.
                sensorManager.unregisterListener(this);
                view.onPause();
                renderer.onPause();
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            renderer.handleTouch(event);
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The gyroscope reports rates about x, y and z. Each event overwrites the last, and
            // the GL thread reads the fields on its own thread.
            renderer.rotationRatioX = event.values[0];
            renderer.rotationRatioY = event.values[1];
            renderer.rotationRatioZ = event.values[2];
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onDestroy() {
            sensorManager.unregisterListener(this);
            // The GL thread is stopped before the engine itself is torn down.
            view.destroy();
            super.onDestroy();
        }

        // A GLSurfaceView that draws on the wallpaper's surface instead of a window's
        class WallpaperGLSurfaceView extends GLSurfaceView {
            WallpaperGLSurfaceView() {
                super(Maple_service.this);
            }

            @Override
            public SurfaceHolder getHolder() {
                // GLSurfaceView creates its EGL surface from this holder, so it draws into the
                // wallpaper's surface.
                return getSurfaceHolder();
            }

            // Stops the GL thread
            void destroy() {
                // GLSurfaceView stops its GL thread when detached from its window.
                onDetachedFromWindow();
            }
        }
    }
}
