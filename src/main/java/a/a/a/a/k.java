package a.a.a.a;

import android.opengl.GLSurfaceView;

/**
 * The renderer type that NewYearRenderer implements, so that a GLSurfaceView can run it.
 */
public interface k extends GLSurfaceView.Renderer {
}
