package com.melsaro;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The background gradient: a quad of four vertices drawn as a triangle strip, with one color per
 * vertex.
 */
class Backdrop {
    // Four xyz points and four rgba colors
    float[] vertices;
    float[] colors;

    void draw(GL10 gl) {
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer(vertices));
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, buffer(colors));
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // The vertex count comes from the array: 12 floats give 4 vertices, and colors must then
        // hold 4 floats per vertex, 16 in all.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }

    // A direct buffer in native order, as GL reads client arrays
    static FloatBuffer buffer(float[] values) {
        // Four bytes per float.
        ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer buffer = bb.asFloatBuffer();
        buffer.put(values);
        // put leaves the position at the end, and GL reads from the position, so it is rewound.
        buffer.position(0);
        return buffer;
    }
}
