/*
 * Holds the logo quad and five GL texture names, one per layer. Each load method decodes one
 * drawable and uploads it as an RGBA texture into its own slot of textures. drawLayer then binds
 * that slot's texture and draws the shared quad with fixed texture coordinates. A layer must be
 * loaded on the GL thread before it is drawn.
 */
package com.melsaro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The logo: one quad, drawn once per layer with that layer's texture. Each texture is loaded from
 * a drawable on the GL thread.
 */
class LogoModel {
    // The quad as four xyz points in triangle strip order
    float[] vertices;
    /**
     * Slot index equals layer, 0 to 4; a slot holds 0 until its load method runs, and a layer
     * outside 0..4 throws ArrayIndexOutOfBoundsException.
     */
    private final int[] textures = new int[5];
    /**
     * Two texture coordinates for each of the quad's four vertices, in the same strip order as
     * vertices.
     */
    private static final float[] TEXTURE_COORDS = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};

    void loadFirstTexture(GL10 gl, Context context) {
        loadTexture(gl, context, 0, R.drawable.logo_first);
    }

    void loadSecondTexture(GL10 gl, Context context) {
        loadTexture(gl, context, 1, R.drawable.logo_second);
    }

    void loadThirdTexture(GL10 gl, Context context) {
        loadTexture(gl, context, 2, R.drawable.logo_third);
    }

    void loadFourthTexture(GL10 gl, Context context) {
        loadTexture(gl, context, 3, R.drawable.logo_fourth);
    }

    void loadFifthTexture(GL10 gl, Context context) {
        loadTexture(gl, context, 4, R.drawable.logo_fifth);
    }

    private void loadTexture(GL10 gl, Context context, int layer, int drawable) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawable);
        // ARGB_8888 pixels are stored as RGBA bytes, the layout that GL_RGBA with GL_UNSIGNED_BYTE reads
        ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(pixels);
        // copyPixelsToBuffer leaves the position at the end, so it is rewound for GL to read from
        // the first pixel.
        pixels.position(0);

        // Writes the generated name straight into the layer's slot, at offset layer.
        gl.glGenTextures(1, textures, layer);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[layer]);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
        // glTexImage2D has copied the pixels by the time it returns, so the bitmap can be freed.
        bitmap.recycle();
    }

    void drawLayer(GL10 gl, int layer) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[layer]);
        // Both client arrays become new direct buffers on every draw; vertices.length / 3 gives
        // the 4 vertices of the quad.
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, Backdrop.buffer(vertices));
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, Backdrop.buffer(TEXTURE_COORDS));
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }
}
