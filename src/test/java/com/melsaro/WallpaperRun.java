package com.melsaro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the wallpaper as Android does, then does the GL thread's part with the GL
 * stand-in and prints what the frames drew. Run it with mvn -q test -Dtest=WallpaperRun.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperRun {
    @Test
    public void run() {
        NewYearRenderer renderer = MapleServiceTest.startEngine().renderer;
        RecordingGL gl = MapleServiceTest.startSurface(renderer);
        for (int frame = 1; frame <= 1100; frame++) {
            String drew = String.join(", ", MapleServiceTest.frame(renderer, gl));
            // Shows the first two frames, 1002 (the first with the title) and the last.
            if (frame <= 2 || frame == 1002 || frame == 1100) {
                System.out.println("frame " + frame + " drew: " + drew);
            }
        }
        // The banner toast is posted from the GL frames and shows only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("banner shown: " + ShadowToast.getTextOfLatestToast());
    }
}
