/*
 * Renders an animated fixed-function OpenGL ES scene for a GLSurfaceView: a gradient backdrop in
 * the light layout, two textured logo quads, a line-drawn title after frame 1000, then ribbon
 * point clouds and snowflake points that drift toward the viewer. Static fields hold display
 * settings that are read each frame, and instance arrays hold positions built on the first
 * onDrawFrame call. onSurfaceCreated reads the smooth point size range, onSurfaceChanged sets the
 * projection and the display rotation, and onDrawFrame advances and draws everything. handleTouch
 * turns fast sideways drags into a push that the snow and ribbon steps consume and onDrawFrame
 * fades out.
 */
package com.melsaro;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The settings are static, so every renderer instance shares them, while positions, counters and
 * GL buffers are kept per instance.
 */
public class NewYearRenderer implements GLSurfaceView.Renderer {
    static int spareIntSetting;
    static int spareIndexSetting;
    static int spareModeSetting;
    // Smallest and largest supported smooth point size
    static int pointSizeMin = 0;
    /**
     * Filled in onSurfaceCreated from GL_SMOOTH_POINT_SIZE_RANGE. When pointSmoothingMode is 0, a
     * value above 1 turns on point smoothing and the larger point size in onDrawFrame.
     */
    static int pointSizeMax = 0;
    // Size of the logo quads
    static float logoSize = 30.0f;
    // Vertical offset of the logo
    static float logoHeight = 25.0f;
    static float baseHeight = 50.0f;
    // Background: 0 = dark, 1 = light
    static int layoutMode = 0;
    // Point smoothing when it is not chosen automatically: 1 = on
    static int pointSmoothing = 0;
    // 0 = choose point smoothing from the supported point size
    static int pointSmoothingMode = 0;
    // Tilt of the snow and ribbons around the X axis
    static float tiltAngle = 0.0f;
    static float snowDepth = 25.0f;
    static float rotationSpeed = 25.0f;
    static float spareLevel = 25.0f;
    static float spareSpeed = 25.0f;
    static float spareDepth = 25.0f;
    // Color theme
    static int themeIndex = 3;
    static int rotationLayer = 0;
    static float z_scale = 1.4f;
    static int displayMode = 0;
    static boolean scaleOnTwist = false;
    // Drift speed of snow and ribbons
    static float driftSpeed = 25.0f;
    // Base point size for snow and ribbons
    static float pointScale = 225.0f;
    // Tilt below this threshold is ignored
    static float shakeThreshold = 10.0f;
    // Strength of the tilt rotation
    static float sensitivity = 25.0f;
    // 0 = rotate the scene with the device tilt
    static int rotationOrder = 0;
    // Size of the generated snow and ribbon shapes
    static float shapeSize = 0.1f;
    // Number of ribbon groups to draw
    static int ribbonGroupCount = 0;

    // Ribbon points and their colors
    float[] vertices;
    /**
     * Four floats (RGBA) per ribbon point. It is sized together with vertices at the end of
     * initRibbons and refilled by drawRibbons every frame.
     */
    float[] colors;
    /**
     * Pointer position from the previous touch event of any action, so the first move after a
     * press is measured from the press point.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Set by setContext. drawSnow, drawRibbons, initScene and onSurfaceChanged all read resources
     * or services through it, so it must be set before the surface is created.
     */
    private Context context;
    /**
     * Replaced with a newly allocated direct buffer by every method that submits vertices. It only
     * has to live until the matching glDrawArrays call, when GL reads the client array.
     */
    FloatBuffer vertexBuffer;
    FloatBuffer colorBuffer;
    // Background gradient
    private Backdrop backdrop;
    /**
     * Surface height in pixels from onSurfaceChanged. handleTouch uses it to ignore moves in the
     * top tenth of the view.
     */
    private int viewHeight;
    /**
     * pitch and yaw grow by 0.2 per pixel of vertical and horizontal drag in handleTouch.
     */
    private float pitch;
    private float yaw;
    /**
     * Created in initScene, which also loads its textures. onDrawFrame sets its vertices twice per
     * frame, once for each logo layer.
     */
    LogoModel logoModel;
    // True in landscape orientation
    boolean landscape = false;
    // Height divided by width
    float aspectRatio = 1.0f;
    int reset = 0;
    boolean receivedWorld = false;
    /**
     * Set to false once frame passes 1000 while Maple_service.status is 0. drawTitleOverlay copies
     * it into loadedLogo at the start of each call, so loadedLogo lags one frame behind.
     */
    boolean titleVisible = true;
    boolean loadedLogo = true;
    float[] spareSparkleValues = new float[10000];
    // Sparkle positions, angles and kinds
    float[] sparkleX = new float[10000];
    /**
     * Smoothed in initScene by repeatedly averaging each grid cell with its four neighbours.
     */
    float[] sparkleY = new float[10000];
    float[] sparkleZ = new float[10000];
    float[] sparkleAngle = new float[10000];
    int[] sparkleKind = new int[10000];
    float[] spareBuffer1 = new float[100];
    float[] spareBuffer2 = new float[100];
    float[] spareBuffer3 = new float[100];
    // Number of sparkles
    int sparkleCount = 0;
    boolean[] visFlags = new boolean[1000];
    // 0 until the scene has been built
    int sceneLoaded = 0;
    int spareStep = 1;
    float screenScale = 1.0f;
    float doubleScreenScale = 2.0f;
    int text = 0;
    float[] unitValues = {1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
    // Frame counter for the title overlay
    int frame = 0;
    // Direction of the last swipe: 1 = right, -1 = left
    int swipeDirection = -1;
    // Sideways push from a swipe, fades out each frame
    int swipePush = 0;
    // Horizontal and depth scale of the scene
    float horizontalScale = 6.5f;
    /**
     * Multiplies every depth position and threshold, including the wrap limits and the camera
     * translation in onDrawFrame, so raising it stretches the whole scene in depth.
     */
    float depthScale = 1.0f;
    // True while swiping right
    boolean swipeRight = true;
    private float ambientStrength = 0.5f;
    private float diffuseStrength = 0.5f;
    private float lightDepth = -5.0f;
    private int interaction = 0;
    private boolean autoAirBreathDetection = true;
    private boolean autoWatchBase = true;
    private float[] modelView = {0.5f, 0.5f, 0.5f, 1.0f};
    private float[] mainLighting = {1.0f, 1.0f, 1.0f, 1.0f};
    private float[] shadowLighting = {0.0f, 0.0f, 2.0f, 1.0f};
    private final float spareFactor = 0.2f;
    float[] typeAdjust = new float[20000];
    float[] spareOffsets = new float[20000];
    // Phase of the snow's depth wobble
    float[] wobblePhase = new float[20000];
    /**
     * Sizes the sparkle arrays below when the renderer is built. With 900, each quad array holds
     * 900 * 5 * 3 * 2 = 27000 entries.
     */
    int sparkleCapacity = 900;
    float[] sparkleVertices = new float[sparkleCapacity * 3 * 1];
    float[] sparkleColors = new float[sparkleCapacity * 4 * 1];
    float[] sparkleQuadVertices = new float[sparkleCapacity * 5 * 3 * 2];
    float[] sparkleQuadColors = new float[sparkleCapacity * 5 * 4 * 2];
    int sparkleIndex = 0;
    float sparkleSpread = 3.0f;
    // Whether large smooth points are in use
    boolean largePointSupport = false;
    /**
     * Used for the ribbon angle step, which becomes 2 * 3.141 / 7 ≈ 0.8974 radians.
     */
    float piApprox = 3.141f;
    // Snowflake positions: X (horizontal), Z (height), Y (depth)
    float[] snowX = new float[20000];
    float[] snowZ = new float[20000];
    float[] snowY = new float[20000];
    int[] snowKinds = new int[20000];
    // Fall speed for each snowflake
    float[] fallSpeed = new float[20000];
    // Total number of snowflakes to render
    int flakeCount = 3000;
    /**
     * snowVertices and snowColors are sized from flakeCount when the renderer is built (9000 and
     * 12000 floats). flakeCount must therefore not grow past 3000 later, since drawSnow writes
     * flakeCount entries into both.
     */
    float[] snowVertices = new float[flakeCount * 3 * 1];
    float[] snowColors = new float[flakeCount * 4 * 1];
    // Height offset of the snow and ribbon shapes
    float shapeHeightOffset = -25.0f;
    // Lowest height the snow falls to
    float lowestSnowHeight = -(float) (40.25 * shapeSize * 15.0 + shapeHeightOffset) * 0.5f;
    // Ribbon group positions
    float[] ribbonBaseX = new float[50];
    float[] ribbonBaseY = new float[50];
    float[] ribbonBaseZ = new float[50];
    // Ribbon shape points of each group
    float[][] ribbonX = new float[50][4000];
    float[][] ribbonY = new float[50][4000];
    float[][] ribbonZ = new float[50][4000];
    // Last point index of each ribbon group
    int[] ribbonVertexCounts = new int[50];
    /**
     * Shared cursor into the current group's point arrays during initRibbons. It is reset to -1 at
     * the start of each group, so the first point lands at index 0.
     */
    int ribbonVertexIndex = 0;
    // Total number of ribbon points
    int totalRibbonVertexCount = 0;
    // Number of ribbon groups the arrays were built for
    int builtRibbonGroupCount = 7;
    int[] spareIndexA = new int[sparkleCapacity * 5 * 3 * 2];
    int[] spareIndexB = new int[sparkleCapacity * 5 * 3 * 2];
    boolean spareFlag = false;
    int spareCounterA = 0;
    int spareCounterB = 0;
    int spareCounterC = 0;
    /**
     * Tilt values per axis. onDrawFrame clamps them to ±55, damps them every frame and turns them
     * into rotation angles.
     */
    float angleVelocityX = 0.0f;
    float angleVelocityY = 0.0f;
    float angleVelocityZ = 0.0f;
    double spareDouble = 0.0;
    int spareCounterD = 0;
    /**
     * The rotationRatio values are divided by it (multiplied by the 0.04 inverse) before they are
     * applied. The damped tilt is multiplied by it again before glRotatef, so one unit of tilt is
     * 25 degrees.
     */
    float rotationScale = 25.0f;
    float inverseRotationScale = 1.0f / rotationScale;
    /**
     * Each is subtracted, times inverseRotationScale, from the matching angle velocity on every
     * frame in onDrawFrame.
     */
    float rotationRatioX = 0.0f;
    float rotationRatioY = 0.0f;
    float rotationRatioZ = 0.0f;
    float spareImpulse = 0.0f;
    float[] matrix = new float[9];
    /**
     * orientation comes from the resource Configuration in onSurfaceChanged and decides between
     * the portrait and landscape layout.
     */
    int orientation = 0;
    /**
     * Display rotation from onSurfaceChanged: 0 to 3 for 0, 90, 180 and 270 degrees. onDrawFrame
     * uses it to choose which tilt value drives which axis, and with what sign.
     */
    int rotation = 0;
    /**
     * Counts the swipes in one swipe window. It is set to 1 when a window opens and raised by each
     * further swipe made after the window's first 30 frames.
     */
    int swipeAccumulation = 0;
    /**
     * swipeModeTimer and swipeModeDelay both start at 30 when a window opens. onDrawFrame counts
     * the delay down first and the timer only once the delay has reached 0, so a window lasts
     * about 60 frames.
     */
    int swipeModeTimer = 0;
    int swipeModeDelay = 0;

    /**
     * Gives each of the flakeCount flakes a random start: depth in [-10, 40) times depthScale,
     * horizontal position in [-8, 8) times horizontalScale, a height above lowestSnowHeight and a
     * fall speed in [1, 11). lowestSnowHeight is computed once at construction from shapeSize and
     * shapeHeightOffset, the same values this height range uses.
     */
    void initSnowflakes() {
        for (int i = 0; i < flakeCount; i++) {
            // Depth values above 10 * depthScale wrap on the first drawSnow call. A flake at 30
            // becomes -20 there and gets a new height.
            snowY[i] = (float) Math.random() * 50.0f - 10.0f;
            snowX[i] = (float) Math.random() * 16.0f - 8.0f;
            // With the defaults this is random * -16.95 - 35.375, which gives a value in (-52.3,
            // -35.4]. After the negation and halving on the following lines, flakes start between
            // about 17.7 and 26.2, above lowestSnowHeight.
            snowZ[i] = (float) (Math.random() * (80.5 * shapeSize + shapeHeightOffset) - (40.25 * shapeSize * 15.0 + shapeHeightOffset));
            snowX[i] = snowX[i] * horizontalScale;
            snowY[i] = snowY[i] * depthScale;
            snowZ[i] = -snowZ[i] * 0.5f;
            // Both the fall step and the rate of the depth wobble in drawSnow come from this one
            // value.
            fallSpeed[i] = (float) (10.0 * Math.random() + 1.0);
        }
    }

    /**
     * Must be called before the GL surface callbacks run, since they read display metrics,
     * configuration and the window manager through this context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Advances every flake by one frame, rebuilds the point and color arrays from the new
     * positions, and draws them as one GL_POINTS batch. Motion depends on driftSpeed, depthScale,
     * the swipePush set by handleTouch and each flake's fall speed. Colors depend on layoutMode,
     * themeIndex and the flake's depth.
     */
    void drawSnow(GL10 gl) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpi = metrics.densityDpi;
        // Point size scales with screen density. A 480 dpi screen gives 8, so the default
        // pointScale of 225 yields 225 * 8 * 0.075 = 135 with large points, or 90 without.
        float density = dpi / 60f;

        for (int i = 0; i < flakeCount; i++) {
            // Each frame a flake moves toward the viewer by 25 * 0.02 * 0.18 = 0.09 * depthScale
            // with the defaults. A swipe adds |swipePush| * 0.003, which is up to 0.18 at swipePush
            // 60, and the sine adds a small wobble whose phase moves by the flake's own speed.
            wobblePhase[i] += fallSpeed[i];
            snowY[i] = (float) (snowY[i] + driftSpeed * 0.02f * 0.18f * depthScale + Math.abs(swipePush * 0.003f) + 0.1f * Math.sin(wobblePhase[i] / 20.0f));
            // A swipe slides every flake sideways by 0.04 per unit of push: 2.4 per frame right
            // after a swipe of +60, shrinking as swipePush decays.
            snowX[i] = snowX[i] + swipePush * 0.04f;

            // Flakes that have reached lowestSnowHeight stop falling and stop swaying, and they only
            // move again after they wrap in depth.
            if (snowZ[i] > lowestSnowHeight) {
                // With fallSpeed between 1 and 11, a flake drops 0.11 to 0.31 per frame. From a
                // height of about 22 it reaches the floor at -17.7 in roughly 130 to 360 frames.
                snowZ[i] = snowZ[i] - 0.09f - fallSpeed[i] / 50.0f;
                // The sway depends on the current height, so its phase keeps changing while the
                // flake falls.
                snowX[i] = (float) (snowX[i] + 0.1f * Math.sin(snowZ[i] / 20.0f + fallSpeed[i] / 3.0f));
            }

            // Flakes that came too close start again far away
            if (snowY[i] > 10.0f * depthScale) {
                // Subtracting 50 keeps the depth range exactly 50 units wide. The flake gets a new
                // height in [0, -5 * lowestSnowHeight), which is up to about 88 with the defaults,
                // so it falls in again from above.
                snowY[i] = snowY[i] - 50.0f * depthScale;
                snowZ[i] = (float) (-5.0f * lowestSnowHeight * Math.random());
            }

            // With horizontalScale 6.5, flakes wrap between -45.5 and 45.5, a span of 91, so
            // sideways pushes move them around rather than out of the scene.
            if (snowX[i] < -7.0f * horizontalScale) {
                snowX[i] = snowX[i] + 14.0f * horizontalScale;
            }

            if (snowX[i] > 7.0f * horizontalScale) {
                snowX[i] = snowX[i] - 14.0f * horizontalScale;
            }
        }

        gl.glColor4f(0.9f, 0.9f, 1.0f, 1.0f);

        gl.glDisable(GL10.GL_ALPHA_TEST);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_DITHER);
        gl.glEnable(GL10.GL_BLEND);
        // Each point is alpha-blended over what is already drawn.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // Reciprocals used as fade factors; fadeFar is 1 / 60 with depthScale 1. A flake's color
        // and alpha change only with its depth inside the 50-unit band.
        float fadeNear = 1.0f / (35.0f * depthScale);
        float fadeMid = 1.0f / (50.0f * depthScale);
        float fadeFar = 1.0f / (60.0f * depthScale);

        for (int i = 0; i < flakeCount; i++) {
            // Horizontal position and height are scaled by 0.2 for drawing. The ±45.5 wrap limit
            // becomes about ±9.1, and the floor at -17.7 becomes about -3.5.
            snowVertices[i * 3] = snowX[i] * 0.2f;
            snowVertices[i * 3 + 1] = snowZ[i] * 0.2f;
            // Adding 20 * depthScale cancels the -20 * depthScale camera translation in
            // onDrawFrame. Before any tilt, a flake's eye-space depth is therefore just snowY:
            // near -40 when it wraps in, 0 at the camera.
            snowVertices[i * 3 + 2] = snowY[i] + 20.0f * depthScale;

            float alphaScale = 1.0f;

            // Dark background
            if (layoutMode == 0) {
                // Default dark formula, kept for themes 2, 4, 5 and any index without its own
                // branch. At depth -20, green is 20/35 ≈ 0.57 and alpha is 20/50 = 0.4, and both
                // rise as the flake approaches.
                snowColors[i * 4] = 0.1f;
                snowColors[i * 4 + 1] = (snowY[i] + 40.0f * depthScale) * fadeNear;
                snowColors[i * 4 + 2] = 0.9f;
                snowColors[i * 4 + 3] = (snowY[i] + 40.0f * depthScale) * fadeMid;

                if (themeIndex == 0) {
                    // With f = (depth + 50) / 60, theme 0 at depth -20 gives f = 0.5: red 1.0,
                    // green 0.5, blue 0 and alpha 0.6. These are the same values as theme 3 below.
                    alphaScale = 1.2f;
                    snowColors[i * 4] = 0.5f + (snowY[i] + 50.0f * depthScale) * fadeFar;
                    snowColors[i * 4 + 1] = (snowY[i] + 50.0f * depthScale) * fadeFar;
                    snowColors[i * 4 + 2] = 0.0f;
                    snowColors[i * 4 + 3] = (snowY[i] + 50.0f * depthScale) * fadeFar * 1.2f;
                }

                if (themeIndex == 1) {
                    // Grey with r = g = b = alpha = f, so flakes get brighter and more opaque as
                    // they approach; alphaScale is still 1 here.
                    snowColors[i * 4] = (snowY[i] + 50.0f * depthScale) * fadeFar;
                    snowColors[i * 4 + 1] = (snowY[i] + 50.0f * depthScale) * fadeFar;
                    snowColors[i * 4 + 2] = (snowY[i] + 50.0f * depthScale) * fadeFar;
                    snowColors[i * 4 + 3] = alphaScale * ((snowY[i] + 50.0f * depthScale) * fadeFar);
                }

                if (themeIndex == 3) {
                    // Theme 3, the default, on a dark background: red runs from about 0.67 at the
                    // far edge (f ≈ 0.17) upward as the flake approaches, with green equal to f.
                    snowColors[i * 4] = 0.5f + (snowY[i] + 50.0f * depthScale) * fadeFar;
                    snowColors[i * 4 + 1] = (snowY[i] + 50.0f * depthScale) * fadeFar;
                    snowColors[i * 4 + 2] = 0.0f;
                    snowColors[i * 4 + 3] = 1.2f * ((snowY[i] + 50.0f * depthScale) * fadeFar);
                }
            }

            // Light background
            if (layoutMode == 1) {
                // At depth -20 this gives green 0.8 - 0.5 = 0.3 and alpha 30/70 * 1.6 ≈ 0.69.
                // Green falls as flakes come nearer and drops below 0 past a depth of about -2.
                snowColors[i * 4] = 0.1f;
                snowColors[i * 4 + 1] = 0.8f - (snowY[i] + 50.0f * depthScale) / (60.0f * depthScale);
                snowColors[i * 4 + 2] = 0.9f;
                snowColors[i * 4 + 3] = (snowY[i] + 50.0f * depthScale) / (70.0f * depthScale) * 1.6f;

                if (themeIndex == 1) {
                    // At depth -20 the grey is 0.3 and alpha 0.8, so nearer flakes turn darker and
                    // more opaque against the light backdrop.
                    snowColors[i * 4] = 0.8f - (snowY[i] + 50.0f * depthScale) / (60.0f * depthScale);
                    snowColors[i * 4 + 1] = 0.8f - (snowY[i] + 50.0f * depthScale) / (60.0f * depthScale);
                    snowColors[i * 4 + 2] = 0.8f - (snowY[i] + 50.0f * depthScale) / (60.0f * depthScale);
                    snowColors[i * 4 + 3] = 1.6f * ((snowY[i] + 50.0f * depthScale) / (60.0f * depthScale));
                }

                if (themeIndex == 3) {
                    // At depth -20 (f = 0.5) this gives red 0.9, green 0.7, blue 0 and alpha 0.8.
                    snowColors[i * 4] = 1.0f - 0.2f * (snowY[i] + 50.0f * depthScale) / (60.0f * depthScale);
                    snowColors[i * 4 + 1] = 0.8f - 0.2f * (snowY[i] + 50.0f * depthScale) / (60.0f * depthScale);
                    snowColors[i * 4 + 2] = 0.0f;

                    snowColors[i * 4 + 3] = 1.6f * ((snowY[i] + 50.0f * depthScale) / (60.0f * depthScale));
                }
            }
        }

        // A new direct buffer in native byte order is built on every call, because GL reads client
        // arrays from native memory. The colors of 3000 flakes alone take 12000 floats, or 48000
        // bytes.
        ByteBuffer colorBuff = ByteBuffer.allocateDirect(snowColors.length * 4);
        colorBuff.order(ByteOrder.nativeOrder());
        colorBuffer = colorBuff.asFloatBuffer();
        colorBuffer.put(snowColors);
        colorBuffer.position(0);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);

        ByteBuffer vbb = ByteBuffer.allocateDirect(snowVertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(snowVertices);
        vertexBuffer.position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

        // Both client arrays are enabled only around this draw and disabled after it. Later draws
        // such as the title lines therefore use only the vertex array they enable themselves.
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // Large points are 1.5 times the size of plain points.
        if (largePointSupport) {
            gl.glPointSize(pointScale * density * 0.075f);
        } else {
            gl.glPointSize(pointScale * density * 0.05f);
        }
        // One point per flake: 9000 floats / 3 = 3000 points.
        gl.glDrawArrays(GL10.GL_POINTS, 0, snowVertices.length / 3);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        // clear() only resets the buffers' positions and limits. The memory goes away with the
        // buffers once the next call replaces the fields.
        vbb.clear();
        colorBuffer.clear();
        vertexBuffer.clear();
    }

    /**
     * Turns drag moves into pitch and yaw, and into swipes. A move of more than 20 px sideways
     * between two events sets swipePush to ±60, which drawSnow and drawRibbons turn into sideways
     * and forward motion. Each qualifying ACTION_MOVE counts on its own, so one long fast drag can
     * register several swipes. The method always returns true.
     */
    public boolean handleTouch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = x - lastTouchX; // Horizontal movement
            float dy = y - lastTouchY; // Vertical movement

            // Moves near the top edge are ignored
            if (!(y < viewHeight / 10)) {
                pitch = dy * 0.2f + pitch;
                yaw += dx * 0.2f;

                // A dx of exactly 0 leaves swipeRight as it was.
                if (dx > 0) {
                    swipeRight = true;
                }
                if (dx < 0) {
                    swipeRight = false;
                }

                // Swipe right
                if (dx > 20.0f) {
                    swipePush = 60;
                    swipeDirection = 1;
                    // Inside an open window a swipe counts only after the 30-frame delay has run
                    // out. Swipes during the first 30 frames neither count nor restart the window.
                    if (swipeModeTimer > 0 && swipeModeDelay <= 0) {
                        swipeAccumulation++;
                    }
                    // swipeModeTimer is 0 only before the first swipe and after onDrawFrame closes
                    // a window. In that case this swipe opens a new window and counts as its
                    // first.
                    if (swipeModeTimer == 0) {
                        swipeAccumulation = 1;
                        swipeModeTimer = 30;
                        swipeModeDelay = 30;
                    }
                }

                // Swipe left
                if (dx < -20.0f) {
                    // Mirrors the right-swipe branch with the opposite push and direction.
                    swipePush = -60;
                    swipeDirection = -1;
                    if (swipeModeTimer > 0 && swipeModeDelay <= 0) {
                        swipeAccumulation++;
                    }
                    if (swipeModeTimer == 0) {
                        swipeAccumulation = 1;
                        swipeModeTimer = 30;
                        swipeModeDelay = 30;
                    }
                }
            }
        }
        // Stored for every action, including ACTION_DOWN, so the next move's delta is measured
        // from the latest known position.
        lastTouchX = x;
        lastTouchY = y;
        return true;
    }

    /**
     * Builds 20 groups of points. Each is a randomly placed stack of rings whose spread grows with
     * the ring index, plus a layer of scattered points at floor height. vertices and colors are
     * then sized to hold every point. turn is not reset between groups, so each group's rings
     * start at a different angle.
     */
    void initRibbons() {
        float turn = 0.0f;
        // Starts at -1 and goes up once per point, so after the loops it equals the total point
        // count minus 1. That is the size used for the arrays below.
        totalRibbonVertexCount = -1;
        // With piApprox this is about 0.8974 radians, so each angle loop makes about seven steps
        // around the circle.
        float angleStep = piApprox * 2.0f / 7.0f;

        // Exactly 20 groups are always generated, whatever ribbonGroupCount is. Only groups 0 to
        // 19 hold points.
        for (int groupIndex = 0; groupIndex < 20; groupIndex++) {
            ribbonVertexIndex = -1;
            // Group depth lies in (-40, 10] and x in [-7, 7), the same bands the snow uses, before
            // scaling.
            float baseZ = -(float) Math.random() * 50.0f + 10.0f;
            float baseX = (float) Math.random() * 14.0f - 7.0f;
            ribbonBaseX[groupIndex] = baseX * horizontalScale;
            ribbonBaseZ[groupIndex] = baseZ * depthScale;

            // 0 to 6 extra rings, so a group has 8 to 14 rings. Because of Math.round, 0 and 6
            // come up half as often as the values in between.
            int extraRings = (int) Math.round(Math.random() * 6.0);

            // Rings of the ribbon body
            for (int ring = 0; ring <= extraRings + 7; ring++) {
                for (float theta = 0.0f; theta < 2.0f * piApprox; theta += angleStep) {
                    // The radius step 5.5 / (ring + 1) shrinks as the ring index grows. Ring 0
                    // gets 2 points per angle (radius 1 and 6.5), ring 13 gets 23. A 14-ring group
                    // holds roughly 1,300 ring points, well below the 4000 per group.
                    for (float radius = 1.0f; radius <= 10.0f; radius += 5.5f / (ring + 1.0f)) {
                        ribbonVertexIndex++;
                        totalRibbonVertexCount++;
                        // Horizontal spread grows with the radius and, through the ring / 2
                        // factor, with the ring index. Ring 0 points get only the random jitter.
                        ribbonX[groupIndex][ribbonVertexIndex] = (float) ((0.6f * radius * Math.sin(turn * angleStep / 2.0f + theta) * ring / 2.0
                                + Math.random() * radius / 1.5 + Math.random() * 0.15f) * shapeSize);
                        ribbonZ[groupIndex][ribbonVertexIndex] = (float) ((0.6f * radius * Math.cos(turn * angleStep / 2.0f + theta) * ring / 2.0
                                + Math.random() * radius / 1.5 + Math.random() * 0.15f) * shapeSize);
                        // The last ring always lands at the same height whatever extraRings is:
                        // there, ring + 4 - extraRings = 11. With radius 1 and no jitter that
                        // gives (38.5 - 0.5) * 1.5 - 25 = 32, which becomes -16 after the negate
                        // and halve below. Extra rings only add height at the top.
                        ribbonY[groupIndex][ribbonVertexIndex] = (float) ((ring * 3.5f + (4 - extraRings) * 3.5f - 0.5f * (10.0f / (11.0f - radius))
                                + Math.random() * 1.2f) * shapeSize * 15.0 + shapeHeightOffset);
                        ribbonX[groupIndex][ribbonVertexIndex] = ribbonX[groupIndex][ribbonVertexIndex] * 0.5f * horizontalScale;
                        ribbonZ[groupIndex][ribbonVertexIndex] = ribbonZ[groupIndex][ribbonVertexIndex] * 0.5f * depthScale;
                        // Negating and halving turns larger raw values into lower points. With
                        // extraRings 0, ring 0 at radius 1 ends near 2.4, above the last ring at
                        // -16.
                        ribbonY[groupIndex][ribbonVertexIndex] = -ribbonY[groupIndex][ribbonVertexIndex] * 0.5f;
                    }
                    // turn advances once per angle step, not per point, so all radii at one angle
                    // share the same angular offset.
                    turn += 1.0f;
                }
            }
            // Scattered points at the base height
            for (int side = 1; side <= 25; side++) {
                // 25 passes of about seven angles each add about 175 scattered points per group.
                for (float theta = 0.0f; theta < 2.0f * piApprox; theta += 1.0f * angleStep) {
                    ribbonVertexIndex++;
                    totalRibbonVertexCount++;
                    float radius = (float) (Math.random() * 7.0);
                    // The Math.random() * 75 term is never negative, so these points lean toward
                    // positive x and z offsets of up to 75 * shapeSize before scaling.
                    ribbonX[groupIndex][ribbonVertexIndex] = (float) ((4.0f * radius * Math.sin(theta) * 11.5 / 2.0 + Math.random() * radius / 1.5
                            + Math.random() * 75.0) * shapeSize);
                    ribbonZ[groupIndex][ribbonVertexIndex] = (float) ((4.0f * radius * Math.cos(theta) * 11.5 / 2.0 + Math.random() * radius / 1.5
                            + Math.random() * 75.0) * shapeSize);
                    // After the next lines, every scattered point sits at -(40.25 * 0.1 * 15 - 25)
                    // * 0.5 = -17.6875. That is the same height as lowestSnowHeight, where falling
                    // snow stops.
                    ribbonY[groupIndex][ribbonVertexIndex] = (float) (40.25 * shapeSize * 15.0 + shapeHeightOffset);
                    ribbonX[groupIndex][ribbonVertexIndex] = ribbonX[groupIndex][ribbonVertexIndex] * 0.5f * horizontalScale;
                    ribbonZ[groupIndex][ribbonVertexIndex] = ribbonZ[groupIndex][ribbonVertexIndex] * 0.5f * depthScale;
                    ribbonY[groupIndex][ribbonVertexIndex] = -ribbonY[groupIndex][ribbonVertexIndex] * 0.5f;
                }
            }
            // Stores the group's last index, one less than its point count.
            ribbonVertexCounts[groupIndex] = ribbonVertexIndex;
        }
        // Both arrays are replaced on every rebuild, so their lengths follow the new point total.
        vertices = new float[totalRibbonVertexCount * 3 * 1];
        colors = new float[totalRibbonVertexCount * 4 * 1];
    }

    /**
     * Moves each group's base position by one frame, the same way the snow moves, then rebuilds
     * the packed point and color arrays and draws all groups as one GL_POINTS batch. Points keep
     * the shape offsets from initRibbons and only the base moves, so each group drifts as one
     * rigid cloud.
     */
    void drawRibbons(GL10 gl) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dpi = metrics.densityDpi;
        float scale2 = dpi / 60f;

        // Rebuilds whenever the ribbonGroupCount setting changes. builtRibbonGroupCount starts at
        // 7 and ribbonGroupCount at 0, so the first frame rebuilds here again right after
        // onDrawFrame's own initRibbons call.
        if (builtRibbonGroupCount != ribbonGroupCount) {
            builtRibbonGroupCount = ribbonGroupCount;
            initRibbons();
        }

        for (int g = 0; g < builtRibbonGroupCount; g++) {
            // Same forward drift as the snow, without its per-point wobble.
            ribbonBaseZ[g] = ribbonBaseZ[g] + driftSpeed * 0.02f * 0.18f * depthScale + Math.abs(swipePush * 0.003f);
            ribbonBaseX[g] = ribbonBaseX[g] + swipePush * 0.04f;
            // A group that passes 10 * depthScale jumps 50 units back and gets a new random x, so
            // it reappears far away at another place.
            if (ribbonBaseZ[g] > 10.0f * depthScale) {
                ribbonBaseZ[g] = ribbonBaseZ[g] - 50.0f * depthScale;
                ribbonBaseX[g] = ((float) Math.random() * 14.0f - 7.0f) * horizontalScale;
            }
            // The sideways wrap is wider than the snow's: ±9.5 * 6.5 = ±61.75, with a span of
            // 123.5.
            if (ribbonBaseX[g] < -9.5f * horizontalScale) {
                ribbonBaseX[g] = ribbonBaseX[g] + 19.0f * horizontalScale;
            }

            if (ribbonBaseX[g] > 9.5f * horizontalScale) {
                ribbonBaseX[g] = ribbonBaseX[g] - 19.0f * horizontalScale;
            }
        }

        gl.glColor4f(0.9f, 0.9f, 1.0f, 1.0f);

        gl.glDisable(GL10.GL_ALPHA_TEST);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_DITHER);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        // p indexes the packed arrays across all groups, so the groups follow one another without
        // gaps.
        int p = -1;
        float fadeNear = 1.0f / (35.0f * depthScale);
        float fadeFar = 1.0f / (30.0f * depthScale);

        for (int g = 0; g < builtRibbonGroupCount; g++) {
            for (int i = 0; i < ribbonVertexCounts[g]; i++) {
                p++;
                // Group base plus shape offset, with the same 0.2 scaling and the same +20 *
                // depthScale depth shift as the snow.
                vertices[p * 3] = (ribbonBaseX[g] + ribbonX[g][i]) * 0.2f;
                vertices[p * 3 + 1] = ribbonY[g][i] * 0.2f;
                vertices[p * 3 + 2] = ribbonBaseZ[g] + ribbonZ[g][i] + 20.0f * depthScale;
                float size = 1.0f;

                if (themeIndex == 5) {
                    size = 1.6f;
                }

                // Dark background
                if (layoutMode == 0) {
                    if (themeIndex == 0) {
                        // Here f = (depth + 40) / 35, where depth is the group's base plus the
                        // point's offset. For example, a depth of -5 gives f = 1.
                        colors[p * 4] = 0.1f;
                        colors[p * 4 + 1] = 0.0f + 0.4f * (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                        colors[p * 4 + 2] = 0.65f + 0.2f * (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                        colors[p * 4 + 3] = 0.9f * (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                    }

                    if (themeIndex == 1) {
                        size = 1.6f;
                        colors[p * 4] = 0.0f + (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                        colors[p * 4 + 1] = 0.0f + (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                        colors[p * 4 + 2] = 0.0f + (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                        colors[p * 4 + 3] = (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                    }

                    if (themeIndex == 2) {
                        colors[p * 4] = 0.1f;
                        colors[p * 4 + 1] = 0.0f + 0.6f * (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                        colors[p * 4 + 2] = 0.55f + 0.7f * (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                        colors[p * 4 + 3] = 1.0f * (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                    }

                    if (themeIndex == 3) {
                        size = 1.2f;
                        // Theme 3, the default: at f = 0.5, red is 0.9, green 0.05, blue 0 and
                        // alpha 0.5.
                        colors[p * 4] = 0.55f + 0.7f * (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                        colors[p * 4 + 1] = 0.0f + 0.1f * (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                        colors[p * 4 + 2] = 0.0f;
                        colors[p * 4 + 3] = 1.0f * (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                    }

                    if (themeIndex == 4) {
                        colors[p * 4] = 0.5f + 0.75f * (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                        colors[p * 4 + 1] = 0.0f + 0.5f * (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                        colors[p * 4 + 2] = 0.0f;
                        colors[p * 4 + 3] = 1.0f * (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) * fadeNear;
                    }

                    if (themeIndex == 5) {
                        size = 0.9f;
                        colors[p * 4] = 0.0f + 0.0f * (ribbonBaseZ[g] + ribbonZ[g][i] + 35.0f * depthScale) * fadeNear;
                        colors[p * 4 + 1] = 0.35f + 0.5f * (ribbonBaseZ[g] + ribbonZ[g][i] + 35.0f * depthScale) * fadeNear;
                        colors[p * 4 + 2] = 0.2f + 0.45f * (ribbonBaseZ[g] + ribbonZ[g][i] + 35.0f * depthScale) * fadeNear;
                        colors[p * 4 + 3] = 1.0f * (ribbonBaseZ[g] + ribbonZ[g][i] + 35.0f * depthScale) * fadeNear;
                    }

                    // Fade out groups that come close to the viewer
                    if (ribbonBaseZ[g] > -20.0f * depthScale) {
                        // For depthScale 1 the factor is (10 - baseZ) / 30: 1 at baseZ -20, 0.5 at
                        // -5 and 0 at 10. Groups therefore fade to nothing exactly where they wrap
                        // back.
                        colors[p * 4 + 3] = colors[p * 4 + 3] * ((30.0f * depthScale - (ribbonBaseZ[g] + 20.0f * depthScale)) * fadeFar);
                    }
                }

                // Light background
                if (layoutMode == 1) {
                    // Base light formula. It stays in effect only for theme 2 and for indices
                    // without a branch below; size multiplies its alpha.
                    colors[p * 4] = 0.1f;
                    colors[p * 4 + 1] = 0.8f - (ribbonBaseZ[g] + ribbonZ[g][i] + 50.0f * depthScale) / (60.0f * depthScale);
                    colors[p * 4 + 2] = 0.9f;
                    colors[p * 4 + 3] = (ribbonBaseZ[g] + ribbonZ[g][i] + 50.0f * depthScale) / (70.0f * depthScale) * size;

                    if (themeIndex == 0) {
                        colors[p * 4] = 0.1f;
                        colors[p * 4 + 1] = (ribbonBaseZ[g] + ribbonZ[g][i] + 50.0f * depthScale) / (60.0f * depthScale);
                        colors[p * 4 + 2] = 0.9f;
                        colors[p * 4 + 3] = (ribbonBaseZ[g] + ribbonZ[g][i] + 50.0f * depthScale) / (60.0f * depthScale) * size;
                    }

                    if (themeIndex == 1) {
                        size = 1.6f;
                        // Grey 0.8 - d/35 with d = depth + 40. At depth -20 the grey is about 0.23
                        // and alpha about 0.57.
                        colors[p * 4] = 0.8f - (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) / (35.0f * depthScale);
                        colors[p * 4 + 1] = 0.8f - (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) / (35.0f * depthScale);
                        colors[p * 4 + 2] = 0.8f - (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) / (35.0f * depthScale);
                        colors[p * 4 + 3] = (ribbonBaseZ[g] + ribbonZ[g][i] + 40.0f * depthScale) / (35.0f * depthScale);
                    }

                    if (themeIndex == 3) {
                        size = 1.2f;
                        // At depth -20, f = 0.5: red is fixed at 0.9, green is 0.05 and alpha 0.6.
                        colors[p * 4] = 0.9f;
                        colors[p * 4 + 1] = 0.1f * (ribbonBaseZ[g] + ribbonZ[g][i] + 50.0f * depthScale) / (60.0f * depthScale);
                        colors[p * 4 + 2] = 0.0f;
                        colors[p * 4 + 3] = (ribbonBaseZ[g] + ribbonZ[g][i] + 50.0f * depthScale) / (60.0f * depthScale) * 1.2f;
                    }

                    if (themeIndex == 4) {
                        colors[p * 4] = 0.5f + (ribbonBaseZ[g] + ribbonZ[g][i] + 50.0f * depthScale) / (60.0f * depthScale);
                        colors[p * 4 + 1] = (ribbonBaseZ[g] + ribbonZ[g][i] + 50.0f * depthScale) / (60.0f * depthScale);
                        colors[p * 4 + 2] = 0.0f;
                        colors[p * 4 + 3] = size * ((ribbonBaseZ[g] + ribbonZ[g][i] + 50.0f * depthScale) / (60.0f * depthScale));
                    }

                    if (themeIndex == 5) {
                        colors[p * 4] = 0.1f;
                        colors[p * 4 + 1] = (ribbonBaseZ[g] + ribbonZ[g][i] + 50.0f * depthScale) / (60.0f * depthScale);
                        colors[p * 4 + 2] = 0.1f;
                        colors[p * 4 + 3] = 0.9f * ((ribbonBaseZ[g] + ribbonZ[g][i] + 50.0f * depthScale) / (60.0f * depthScale));
                    }
                }
            }
        }

        // Sized from the arrays allocated in initRibbons, so these buffers always match the last
        // rebuild.
        ByteBuffer colorBuff = ByteBuffer.allocateDirect(colors.length * 4);
        colorBuff.order(ByteOrder.nativeOrder());
        colorBuffer = colorBuff.asFloatBuffer();
        colorBuffer.put(colors);
        colorBuffer.position(0);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);

        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);

        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        if (largePointSupport) {
            gl.glPointSize(pointScale * scale2 * 0.075f);
        } else {
            gl.glPointSize(pointScale * scale2 * 0.05f);
        }
        // Submits every slot of vertices, which initRibbons sized to the total point count minus
        // 1.
        gl.glDrawArrays(GL10.GL_POINTS, 0, vertices.length / 3);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        vbb.clear();
        colorBuffer.clear();
        vertexBuffer.clear();
    }

    /**
     * Does nothing. All scene state stays in the fields across a pause.
     */
    public void onPause() {
    }

    /**
     * Loads the five logo textures, then scatters sparkles over a 41 by 16 grid with random
     * heights. It smooths those heights over ten passes and finally thins the set by dropping
     * every sixth entry, then every seventh. It needs the GL context of the rendering thread,
     * because the textures are loaded through gl.
     */
    void initScene(GL10 gl) {
        // Load the logo textures
        logoModel = new LogoModel();
        // All five textures go into the one LogoModel, which onDrawFrame later draws with
        // drawLayer.
        logoModel.loadFirstTexture(gl, context);
        logoModel.loadSecondTexture(gl, context);
        logoModel.loadThirdTexture(gl, context);
        logoModel.loadFourthTexture(gl, context);
        logoModel.loadFifthTexture(gl, context);

        // Sparkles on a 41 x 16 grid
        sparkleCount = 0;
        // x steps by 0.5 from -10 to 10 (41 rows) and z by 1 from -10 to 5 (16 columns), giving
        // 656 sparkles. A sparkle's index is row * 16 + col, with the row following x.
        for (float x = -10.0f; x <= 10.0f; x = 0.5f + x) {
            for (float z = -10.0f; z <= 5.0f; z += 1.0f) {
                sparkleX[sparkleCount] = (float) (horizontalScale * x + Math.random() / 1.5);
                // Before smoothing, heights are uniform in [-11.7, 11.8).
                sparkleY[sparkleCount] = (float) Math.random() * 23.5f - 11.7f;
                sparkleZ[sparkleCount] = (float) (depthScale * z + Math.random() / 1.5);
                sparkleAngle[sparkleCount] = (float) Math.random() * 270.0f;
                // Kinds 0 to 3. Because of rounding, 0 and 3 come up half as often as 1 and 2.
                sparkleKind[sparkleCount] = (int) Math.round(Math.random() * 3.0);
                sparkleCount++;
            }
        }

        // Smooth the heights with their grid neighbours, wrapping at the edges
        for (int pass = 0; pass <= 2; pass++) {
            // Rows wrap: row 0 uses row 40 (indices 640 to 655) as its upper neighbour, row 40
            // uses row 0, and columns 0 and 15 wrap to each other. Cells are updated in place, so
            // later cells see neighbours already averaged in the same pass.
            for (int row = 0; row <= 40; row++) {
                for (int col = 0; col <= 15; col++) {
                    if (row == 0 && col == 0) {
                        sparkleY[row * 16 + col] = (sparkleY[col + 640] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + 15] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (row == 0 && col == 15) {
                        sparkleY[row * 16 + col] = (sparkleY[col + 640] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (row == 40 && col == 0) {
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + 15] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (row == 40 && col == 15) {
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[col] + sparkleY[row * 16]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (row == 0) {
                        sparkleY[row * 16 + col] = (sparkleY[col + 640] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (row == 40) {
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (col == 0) {
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + 15] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (col == 15) {
                        // No branch covers interior cells here, so these three passes smooth only
                        // the border rows and columns.
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    }
                }
            }
        }
        // These four passes also average the interior cells, with the same wrapping at the
        // borders.
        for (int pass = 0; pass <= 3; pass++) {
            for (int row = 0; row <= 40; row++) {
                for (int col = 0; col <= 15; col++) {
                    if (row == 0 && col == 0) {
                        sparkleY[row * 16 + col] = (sparkleY[col + 640] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + 15] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (row == 0 && col == 15) {
                        sparkleY[row * 16 + col] = (sparkleY[col + 640] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (row == 40 && col == 0) {
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + 15] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (row == 40 && col == 15) {
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[col] + sparkleY[row * 16]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (row == 0) {
                        sparkleY[row * 16 + col] = (sparkleY[col + 640] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (row == 40) {
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (col == 0) {
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + 15] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (col == 15) {
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    } else {
                        // An interior cell at 5 with neighbours 0, 0, 10 and 0 becomes (0 + 0 + 10
                        // + 0 + 5) / 5 = 3.
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    }
                }
            }
        }
        // Three more border-only passes, matching the first block.
        for (int pass = 0; pass <= 2; pass++) {
            for (int row = 0; row <= 40; row++) {
                for (int col = 0; col <= 15; col++) {
                    if (row == 0 && col == 0) {
                        sparkleY[row * 16 + col] = (sparkleY[col + 640] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + 15] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (row == 0 && col == 15) {
                        sparkleY[row * 16 + col] = (sparkleY[col + 640] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (row == 40 && col == 0) {
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + 15] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (row == 40 && col == 15) {
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[col] + sparkleY[row * 16]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (row == 0) {
                        sparkleY[row * 16 + col] = (sparkleY[col + 640] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (row == 40) {
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (col == 0) {
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16 + (col + 1)]
                                + sparkleY[row * 16 + 15] + sparkleY[row * 16 + col]) / 5.0f;
                    } else if (col == 15) {
                        sparkleY[row * 16 + col] = (sparkleY[(row - 1) * 16 + col] + sparkleY[(row + 1) * 16 + col] + sparkleY[row * 16]
                                + sparkleY[row * 16 + (col - 1)] + sparkleY[row * 16 + col]) / 5.0f;
                    }
                }
            }
        }

        // Scratch arrays of 1000 entries, enough for the 656 grid sparkles.
        float[] tmp1 = new float[1000];
        float[] tmp2 = new float[1000];
        float[] tmp3 = new float[1000];
        float[] tmp4 = new float[1000];
        int[] tmp5 = new int[1000];

        int d = 0;
        // Indices with c % 6 == 5 (5, 11, 17, ...) are left out and the rest move down, so the
        // former index 6 becomes index 5.
        for (int c = 0; c <= sparkleCount; c++) {
            if (c % 6 < 5) { // Drop every sixth sparkle
                tmp1[d] = sparkleX[c];
                tmp2[d] = sparkleY[c];
                tmp3[d] = sparkleZ[c];
                tmp4[d] = sparkleAngle[c];
                tmp5[d] = sparkleKind[c];
                d++;
            }
        }
        for (int c = 0; c <= d; c++) {
            sparkleX[c] = tmp1[c];
            sparkleY[c] = tmp2[c];
            sparkleZ[c] = tmp3[c];
            sparkleAngle[c] = tmp4[c];
            sparkleKind[c] = tmp5[c];
        }
        sparkleCount = d;

        d = 0;
        for (int c = 0; c <= sparkleCount; c++) {
            // Applied to the already thinned list: its positions 6, 13, 20, ... are left out.
            if (c % 7 < 6) { // Drop every seventh sparkle
                tmp1[d] = sparkleX[c];
                tmp2[d] = sparkleY[c];
                tmp3[d] = sparkleZ[c];
                tmp4[d] = sparkleAngle[c];
                tmp5[d] = sparkleKind[c];
                d++;
            }
        }
        for (int c = 0; c <= d; c++) {
            sparkleX[c] = tmp1[c];
            sparkleY[c] = tmp2[c];
            sparkleZ[c] = tmp3[c];
            sparkleAngle[c] = tmp4[c];
            sparkleKind[c] = tmp5[c];
        }
        sparkleCount = d;

        // Marks the scene as built. onDrawFrame sets the same flag after its own call.
        sceneLoaded = 1;
    }

    /**
     * Runs once per frame. It counts frames and, after frame 1000, draws the title lines depending
     * on the Maple_service state. Once frame passes 1000 it is never set below 1010 again, so the
     * first 1000 frames without a title happen only once per renderer.
     */
    void drawTitleOverlay(GL10 gl) {
        if (titleVisible) {
            loadedLogo = true;
        } else {
            loadedLogo = false;
        }

        if (frame > 1000) {
            if (Maple_service.status == 0) {
                titleVisible = false;
            }

            // Yellow 14 px lines with blending and texturing off, drawn in the current matrix,
            // which still includes the logo offset and tilt.
            if (Maple_service.status == 0) {
                gl.glDisable(GL10.GL_ALPHA_TEST);
                gl.glDisable(GL10.GL_TEXTURE_2D);
                gl.glDisable(GL10.GL_BLEND);
                gl.glColor4f(1.0f, 1.0f, 0.0f, 1.0f);
                gl.glLineWidth(14.0f);
                title(gl);
            }

            // Red 3 px lines when Maple_service.verified is false. Both blocks can draw in the
            // same frame.
            if (!Maple_service.verified) {
                gl.glDisable(GL10.GL_ALPHA_TEST);
                gl.glDisable(GL10.GL_TEXTURE_2D);
                gl.glDisable(GL10.GL_BLEND);
                gl.glLineWidth(3.0f);
                gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f);
                title(gl);
                // frame equals 1001 only once, because every later reset goes to 1010.
                if (frame == 1001) {
                    TitleBanner.show("3D New Year 2018", context);
                }

                // Each time frame passes 2000 it drops back to 1010 and the banner is shown again,
                // which repeats every 991 frames.
                if (frame > 2000) {
                    frame = 1010;
                    TitleBanner.show("3D New Year 2018", context);
                }
            }
        }

        frame++;
        // Reached only while Maple_service.verified is true, since otherwise the block above keeps
        // frame at or below 2001.
        if (frame > 3000) {
            frame = 1010;
        }
    }

    // Draws the title line strokes
    void title(GL10 gl) {
        // 22 segments given as pairs of points, all at z = 15, spanning 0 to 17 in x and 0 to 4 in
        // y before scaling.
        float[] indicesTmp = {
                8.0f, 4.0f, 15.0f, 8.0f, 0.0f, 15.0f,
                8.0f, 4.0f, 15.0f, 10.0f, 2.0f, 15.0f,
                10.0f, 2.0f, 15.0f, 12.0f, 4.0f, 15.0f,
                12.0f, 0.0f, 15.0f, 12.0f, 4.0f, 15.0f,
                4.0f, 0.0f, 15.0f, 4.0f, 4.0f, 15.0f,
                4.0f, 0.0f, 15.0f, 7.0f, 0.0f, 15.0f,
                4.0f, 2.0f, 15.0f, 7.0f, 2.0f, 15.0f,
                4.0f, 4.0f, 15.0f, 7.0f, 4.0f, 15.0f,
                0.0f, 0.0f, 15.0f, 0.0f, 4.0f, 15.0f,
                0.0f, 0.0f, 15.0f, 2.0f, 0.0f, 15.0f,
                0.0f, 4.0f, 15.0f, 2.0f, 4.0f, 15.0f,
                2.0f, 0.0f, 15.0f, 3.0f, 1.0f, 15.0f,
                3.0f, 1.0f, 15.0f, 3.0f, 3.0f, 15.0f,
                3.0f, 3.0f, 15.0f, 2.0f, 4.0f, 15.0f,
                13.0f, 1.0f, 15.0f, 13.0f, 3.0f, 15.0f,
                13.0f, 1.0f, 15.0f, 14.0f, 0.0f, 15.0f,
                13.0f, 3.0f, 15.0f, 14.0f, 4.0f, 15.0f,
                14.0f, 0.0f, 15.0f, 16.0f, 0.0f, 15.0f,
                14.0f, 4.0f, 15.0f, 16.0f, 4.0f, 15.0f,
                16.0f, 0.0f, 15.0f, 17.0f, 1.0f, 15.0f,
                16.0f, 4.0f, 15.0f, 17.0f, 3.0f, 15.0f,
                17.0f, 1.0f, 15.0f, 17.0f, 3.0f, 15.0f,
        };

        // After dividing by 5 the strokes span 0 to 3.4 by 0 to 0.8 at z = 3. The -20 * depthScale
        // camera translation puts that 17 units in front of the camera when depthScale is 1.
        for (int i = 0; i < indicesTmp.length; i++) {
            indicesTmp[i] /= 5.0f;
        }

        ByteBuffer vbb = ByteBuffer.allocateDirect(indicesTmp.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(indicesTmp);
        vertexBuffer.position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // 44 points make 22 separate lines. Only the vertex array is enabled, so the color set by
        // the caller applies to all of them.
        gl.glDrawArrays(GL10.GL_LINES, 0, indicesTmp.length / 3);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Draws one frame. It clears and chooses point smoothing and the backdrop for layoutMode,
     * builds the scene on the first call, and applies the camera shift and the damped tilt. It
     * then draws the two logo layers and the title overlay, tilts by tiltAngle, draws ribbons and
     * snow, and decays the swipe state. The matrix steps add up, so the logo offset is undone
     * before the ribbons and snow are drawn.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Each branch below clears again with the layout's own color, and that second clear
        // decides the frame's background.
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();

        // Enable z-buffer
        gl.glEnable(GL10.GL_DEPTH_TEST);

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        gl.glEnable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glDisable(GL10.GL_TEXTURE_2D);

        if (layoutMode == 1) {
            gl.glClearColor(0.8f, 0.9f, 1f, 1);
            gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            gl.glLoadIdentity();

            // In automatic mode, smoothing is on only when the driver reports a smooth point size
            // range above 1 px. Otherwise pointSmoothing decides.
            if (pointSmoothingMode == 0) {
                // pointSizeMax comes from onSurfaceCreated. A device that reports only 1 px smooth
                // points gets plain points and the smaller point size.
                if (pointSizeMax > 1) {
                    largePointSupport = true;
                    gl.glEnable(GL10.GL_POINT_SMOOTH);
                } else {
                    largePointSupport = false;
                    gl.glDisable(GL10.GL_POINT_SMOOTH);
                }
            } else {
                if (pointSmoothing == 1) {
                    largePointSupport = true;
                    gl.glEnable(GL10.GL_POINT_SMOOTH);
                } else {
                    largePointSupport = false;
                    gl.glDisable(GL10.GL_POINT_SMOOTH);
                }
            }

            // Enable z-buffer
            gl.glEnable(GL10.GL_DEPTH_TEST);

            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
            gl.glEnable(GL10.GL_DITHER);
            gl.glDisable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDisable(GL10.GL_TEXTURE_2D);

            // A new Backdrop is created on every frame and given fresh vertices and colors before
            // it draws.
            backdrop = new Backdrop();
            // The first two vertices (y = -70 or -90) get near-white, the last two (y = 70 or 90)
            // blue, so the backdrop shades between them. Themes 1 and 3 replace these colors.
            float[] colors2 = {
                    0.99f, 0.99f, 0.99f, 1.0f,
                    0.99f, 0.99f, 0.99f, 1.0f,
                    0.4f, 0.6f, 0.99f, 1f,
                    0.4f, 0.6f, 0.99f, 1f,
            };
            if (themeIndex == 1) {
                colors2 = new float[]{
                        0.99f, 0.95f, 0.75f, 1.0f,
                        0.99f, 0.95f, 0.75f, 1.0f,
                        0.8f, 0.5f, 0.3f, 1f,
                        0.8f, 0.5f, 0.3f, 1f,
                };
                colors2 = new float[]{
                        0.5f, 0.5f, 0.5f, 1.0f,
                        0.5f, 0.5f, 0.5f, 1.0f,
                        1f, 1f, 1f, 1f,
                        1f, 1f, 1f, 1f,
                };
            }
            if (themeIndex == 3) {
                colors2 = new float[]{
                        0.99f, 0.95f, 0.75f, 1.0f,
                        0.99f, 0.95f, 0.75f, 1.0f,
                        0.8f, 0.5f, 0.3f, 1f,
                        0.8f, 0.5f, 0.3f, 1f,
                };
            }

            // Portrait and landscape differ only in height, ±70 against ±90, at z = -140. That is
            // inside the far limit of 150 because the camera translation has not been applied yet.
            if (!landscape) {
                backdrop.vertices = new float[]{
                        -233.0f, -70.0f, -140.0f,
                        233.0f, -70.0f, -140.0f,
                        -233.0f, 70.0f, -140.0f,
                        233.0f, 70.0f, -140.0f
                };
                backdrop.colors = colors2;
                backdrop.draw(gl);
            } else {
                backdrop.vertices = new float[]{
                        -233.0f, -90.0f, -140.0f,
                        233.0f, -90.0f, -140.0f,
                        -233.0f, 90.0f, -140.0f,
                        233.0f, 90.0f, -140.0f
                };
                backdrop.colors = colors2;
                backdrop.draw(gl);
            }
        } else {
            gl.glClearColor(0.0f, 0.0f, 0.0f, 1);
            gl.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            gl.glLoadIdentity();

            if (pointSmoothingMode == 0) {
                if (pointSizeMax > 1) {
                    largePointSupport = true;
                    gl.glEnable(GL10.GL_POINT_SMOOTH);
                } else {
                    largePointSupport = false;
                    gl.glDisable(GL10.GL_POINT_SMOOTH);
                }
            } else {
                if (pointSmoothing == 1) {
                    largePointSupport = true;
                    gl.glEnable(GL10.GL_POINT_SMOOTH);
                } else {
                    largePointSupport = false;
                    gl.glDisable(GL10.GL_POINT_SMOOTH);
                }
            }

            // Enable z-buffer
            gl.glEnable(GL10.GL_DEPTH_TEST);

            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
            gl.glEnable(GL10.GL_DITHER);
            gl.glDisable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glDisable(GL10.GL_TEXTURE_2D);

            backdrop = new Backdrop();
            float[] colors1 = {
                    0.99f, 0.99f, 0.99f, 1.0f,
                    0.99f, 0.99f, 0.99f, 1.0f,
                    0.99f, 0.99f, 0.99f, 1.0f,
                    0.99f, 0.99f, 0.99f, 1.0f,
            };

            // The dark background is not drawn
            if (!landscape) {
                backdrop.vertices = new float[]{
                        -2330.5f, -900.0f, -140.0f,
                        2330.5f, -900.0f, -140.0f,
                        -2330.5f, 350.0f, -140.0f,
                        2330.5f, 350.0f, -140.0f
                };
                backdrop.colors = colors1;
                backdrop.vertices = new float[]{
                        2330.5f, 900.0f, -140.0f,
                        -2330.5f, 900.0f, -140.0f,
                        2330.5f, 350.0f, -140.0f,
                        -2330.5f, 350.0f, -140.0f
                };
                backdrop.colors = colors1;
            } else {
                backdrop.vertices = new float[]{
                        -2330.5f, -700.0f, -140.0f,
                        2330.5f, -700.0f, -140.0f,
                        -2330.5f, 250.0f, -140.0f,
                        2330.5f, 250.0f, -140.0f
                };
                backdrop.colors = colors1;
                backdrop.vertices = new float[]{
                        2330.5f, 700.0f, -140.0f,
                        -2330.5f, 700.0f, -140.0f,
                        2330.5f, 250.0f, -140.0f,
                        -2330.5f, 250.0f, -140.0f
                };
                backdrop.colors = colors1;
            }
        }

        // The first-frame build has to run here, on the GL thread, because initScene loads
        // textures through gl. initScene also creates the logoModel that the logo drawing below
        // uses.
        if (sceneLoaded == 0) {
            initScene(gl);
            initRibbons();
            initSnowflakes();
            sceneLoaded = 1;
        }

        // Moves the scene 20 * depthScale units away from the camera. The draw methods add 20 *
        // depthScale back to their depths, so their depth values are measured from the camera.
        gl.glTranslatef(0.0f, 0.0f, -20 * depthScale);

        // Each axis value is pushed by rotationRatio / 25 and clamped to ±55 before damping.
        angleVelocityX -= rotationRatioX * inverseRotationScale;
        if (angleVelocityX > 55)
            angleVelocityX = 55;
        if (angleVelocityX < -55)
            angleVelocityX = -55;
        angleVelocityY -= rotationRatioY * inverseRotationScale;
        if (angleVelocityY > 55)
            angleVelocityY = 55;
        if (angleVelocityY < -55)
            angleVelocityY = -55;
        angleVelocityZ -= rotationRatioZ * inverseRotationScale;
        if (angleVelocityZ > 55)
            angleVelocityZ = 55;
        if (angleVelocityZ < -55)
            angleVelocityZ = -55;

        // Let the tilt settle back
        angleVelocityX -= angleVelocityX / 23;
        // Each frame keeps 22/23 of the value: 23 becomes 22, and after 23 frames about 36 percent
        // remains.
        angleVelocityY -= angleVelocityY / 23;
        angleVelocityZ -= angleVelocityZ / 23;

        float rpx = angleVelocityX;
        float rpy = angleVelocityY;
        float rpz = angleVelocityZ;

        // Dead zone: with shakeThreshold 10 and rotationScale 25, values below 0.3 / 25 = 0.012
        // produce no rotation.
        if (Math.abs(angleVelocityX * rotationScale) < 0.03f * shakeThreshold)
            rpx = 0;
        if (Math.abs(angleVelocityY * rotationScale) < 0.03f * shakeThreshold)
            rpy = 0;
        if (Math.abs(angleVelocityZ * rotationScale) < 0.03f * shakeThreshold)
            rpz = 0;

        // With sensitivity 25, k is 1, so the rotation in degrees is 25 times the damped value, up
        // to about 25 * 52.6 ≈ 1315.
        float k = sensitivity * 0.04f;

        // Each case maps the x and y tilt values to the X and Y axes with the signs for that
        // display rotation. A rotationOrder other than 0 skips the tilt.
        if (rotationOrder == 0) {
            if (rotation == 0) {
                gl.glRotatef(rotationScale * rpx * k, 1.0f, 0.0f, 0.0f);
                gl.glRotatef(rotationScale * rpy * k + 0, 0.0f, 1.0f, 0.0f);
            }
            if (rotation == 1) {
                gl.glRotatef(-rpy * rotationScale * k, 1.0f, 0.0f, 0.0f);
                gl.glRotatef(rotationScale * rpx * k + 0, 0.0f, 1.0f, 0.0f);
            }
            if (rotation == 2) {
                gl.glRotatef(-rpx * rotationScale * k, 1.0f, 0.0f, 0.0f);
                gl.glRotatef(-rpy * rotationScale * k + 0, 0.0f, 1.0f, 0.0f);
            }
            if (rotation == 3) {
                gl.glRotatef(rpy * rotationScale * k, 1.0f, 0.0f, 0.0f);
                gl.glRotatef(-rpx * rotationScale * k + 0, 0.0f, 1.0f, 0.0f);
            }
        }

        // With the default logoHeight of 25 this is -17.5 in portrait (-7.5 in landscape). The
        // shift below is 6.5 * -17.5 * 0.02 = -2.275 and is undone before the snow is drawn.
        float ltmp = (logoHeight - 50f) * 0.7f;
        // In landscape the default logoHeight gives (25 - 50) * 0.3 = -7.5.
        if (landscape) {
            ltmp = (logoHeight - 50f) * 0.3f;
        }

        gl.glTranslatef(0.0f, horizontalScale * ltmp * 0.020f, 0.0f);

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glEnable(GL10.GL_BLEND);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_ALPHA_BITS);

        gl.glEnable(GL10.GL_ALPHA_TEST);
        // Texels with alpha 0.9 or less are discarded, so the transparent parts of the logo write
        // neither color nor depth.
        gl.glAlphaFunc(GL10.GL_GREATER, 0.9f);

        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        // With the default logoSize of 30 this is 0.78 in portrait, and it never goes below
        // 0.2. The quad half-size is then 0.38 * 6.5 * 0.78 ≈ 1.93, shifted down by 0.05 * 6.5 *
        // 0.78 ≈ 0.25.
        float logoScale = 0.65f * logoSize / 25.0f;
        // Landscape uses 0.55, which gives 0.66 at logoSize 30. In portrait the 0.2 floor applies
        // below a logoSize of about 7.7: logoSize 5 gives 0.13, which is raised to 0.2.
        if (landscape) {
            logoScale = 0.55f * logoSize / 25.0f;
        }
        if (logoScale < 0.2f) {
            logoScale = 0.2f;
        }
        // A square quad centred 0.05 * horizontalScale * logoScale below the origin, at z = 9 *
        // depthScale. With depthScale 1 that is 11 units in front of the camera.
        float[] indices2 = {
                -0.38f * horizontalScale * logoScale, -0.38f * horizontalScale * logoScale - 0.05f * horizontalScale * logoScale, 9.0f * depthScale,
                0.38f * horizontalScale * logoScale, -0.38f * horizontalScale * logoScale - 0.05f * horizontalScale * logoScale, 9.0f * depthScale,
                -0.38f * horizontalScale * logoScale, 0.38f * horizontalScale * logoScale - 0.05f * horizontalScale * logoScale, 9.0f * depthScale,
                0.38f * horizontalScale * logoScale, 0.38f * horizontalScale * logoScale - 0.05f * horizontalScale * logoScale, 9.0f * depthScale,
        };

        logoModel.vertices = indices2;
        logoModel.drawLayer(gl, 0);

        // The second layer sits 0.1 * depthScale farther away. With depth testing on, it shows
        // only where the first layer's fragments failed the alpha test.
        indices2 = new float[]{
                -0.38f * horizontalScale * logoScale, -0.38f * horizontalScale * logoScale - 0.05f * horizontalScale * logoScale, 8.9f * depthScale,
                0.38f * horizontalScale * logoScale, -0.38f * horizontalScale * logoScale - 0.05f * horizontalScale * logoScale, 8.9f * depthScale,
                -0.38f * horizontalScale * logoScale, 0.38f * horizontalScale * logoScale - 0.05f * horizontalScale * logoScale, 8.9f * depthScale,
                0.38f * horizontalScale * logoScale, 0.38f * horizontalScale * logoScale - logoScale * (0.05f * horizontalScale), 8.9f * depthScale
        };

        logoModel.vertices = indices2;
        logoModel.drawLayer(gl, 1);

        // Drawn while the logo offset and the device tilt are still applied, so the title lines
        // move with the logo.
        drawTitleOverlay(gl);

        // Removes the logo's vertical offset so that the snow and ribbons are not moved by
        // logoHeight.
        gl.glTranslatef(0.0f, -ltmp * horizontalScale * 0.020f, 0.0f);

        // tiltAngle tilts only the ribbons and snow, since it is applied after the logo and title
        // are drawn.
        gl.glRotatef(tiltAngle, 1.0f, 0.0f, 0.0f);
        // Ribbons are drawn before snow, and both blend over what is already drawn while depth
        // testing stays on.
        drawRibbons(gl);
        drawSnow(gl);

        // swipePush moves one step toward 0 each frame, so a swipe push of ±60 fades out over 60
        // frames.
        if (swipePush > 0) {
            swipePush--;
        }
        if (swipePush < 0) {
            swipePush++;
        }

        // The timer counts down only after the delay has run out. From 30 and 30, the delay
        // reaches 0 after 30 frames and the timer after 30 more; the window then closes and all
        // three values reset to 0.
        if (swipeModeDelay <= 0) {
            swipeModeTimer--;
        }
        swipeModeDelay--;
        if (swipeModeDelay <= 0 && swipeModeTimer <= 0) {
            swipeAccumulation = 0;
            swipeModeTimer = 0;
            swipeModeDelay = 0;
        }
    }

    /**
     * Called on every size change. It records the view height and display rotation, sets the
     * viewport and a perspective projection, and leaves GL in model-view mode for onDrawFrame.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Zero sizes become 1, so the divisions by width and height below stay finite.
        if (width == 0) width = 1;
        if (height == 0) height = 1;
        viewHeight = height;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Read again on every size change, so rotating the device updates the tilt mapping in
        // onDrawFrame.
        rotation = windowManager.getDefaultDisplay().getRotation();
        Configuration config = context.getResources().getConfiguration();
        orientation = config.orientation;
        // Any value other than portrait, including an undefined orientation, counts as landscape.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            aspectRatio = (float) height / width;
            landscape = false;
        } else {
            landscape = true;
            aspectRatio = (float) height / width;
        }

        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        if (landscape) {
            // Landscape uses a 25-degree vertical field of view instead of 50, which makes the
            // scene look larger. Both projections clip between 0.1 and 150.
            GLU.gluPerspective(gl, 25.0f, (float) width / height, 0.1f, 150);
        } else {
            GLU.gluPerspective(gl, 50.0f, (float) width / height, 0.1f, 150);
        }

        if (width <= height) {
            screenScale = width / 540.0f;
            doubleScreenScale = width / 540.0f * 2.0f;
        } else {
            screenScale = height / 540.0f;
            doubleScreenScale = height / 540.0f * 2.0f;
        }

        doubleScreenScale = (width / 540.0f * 2.0f + height / 540.0f * 2.0f) / 2.0f;

        doubleScreenScale = 1.0f;
        screenScale = 1.0f;

        // Switches back to model-view so that the glLoadIdentity, translate and rotate calls in
        // onDrawFrame move the scene and leave the projection alone.
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    /**
     * Reads the smooth point size range into the static fields used by the automatic smoothing
     * choice; the buffer receives two ints, minimum then maximum. It also sets the depth function
     * to GL_LEQUAL, which onDrawFrame does not change.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        IntBuffer intBuffer = IntBuffer.allocate(2);
        gl.glGetIntegerv(GL10.GL_SMOOTH_POINT_SIZE_RANGE, intBuffer);
        pointSizeMin = intBuffer.get(0);
        pointSizeMax = intBuffer.get(1);

        gl.glShadeModel(GL10.GL_SMOOTH);                    //Enable Smooth Shading
        // onDrawFrame clears with its own colors every frame, so this clear color never shows.
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.9f);   //Black Background
        gl.glClearDepthf(1.0f);                             //Depth Buffer Setup
        gl.glEnable(GL10.GL_DEPTH_TEST);                    //Enables Depth Testing
        gl.glDepthFunc(GL10.GL_LEQUAL);                     //The Type Of Depth Testing To Do
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }
}
