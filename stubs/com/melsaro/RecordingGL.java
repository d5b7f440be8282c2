package com.melsaro;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES 1.x, which Robolectric lacks: a GL10 that draws nothing and
 * records each call with its arguments. It answers the smooth point size range (1 to 64) and hands
 * out texture names.
 */
public class RecordingGL implements InvocationHandler {
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, this);
    // Each call as its method name followed by its arguments
    public final List<Object[]> calls = new ArrayList<>();
    private int nextTexture = 1;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        // Only this query is answered; real GL fills in every glGetIntegerv query, while this stub
        // leaves other buffers untouched.
        if (name.equals("glGetIntegerv") && (int) args[0] == GL10.GL_SMOOTH_POINT_SIZE_RANGE) {
            ((IntBuffer) args[1]).put(0, 1).put(1, 64);
        }
        if (name.equals("glGenTextures")) {
            int[] textures = (int[]) args[1];
            for (int i = 0; i < (int) args[0]; i++) {
                textures[(int) args[2] + i] = nextTexture++;
            }
        }
        Object[] call = new Object[args == null ? 1 : args.length + 1];
        call[0] = name;
        if (args != null) {
            System.arraycopy(args, 0, call, 1, args.length);
        }
        calls.add(call);
        return method.getReturnType() == int.class ? 0 : null;
    }

    // The arguments of each call to the named method, in order
    public List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    // Each glDrawArrays as "mode count", e.g. "GL_POINTS 3000"
    public List<String> draws() {
        List<String> draws = new ArrayList<>();
        for (Object[] call : calls("glDrawArrays")) {
            int mode = (int) call[1];
            String modeName = mode == GL10.GL_POINTS ? "GL_POINTS" : mode == GL10.GL_LINES ? "GL_LINES"
                    : mode == GL10.GL_TRIANGLE_STRIP ? "GL_TRIANGLE_STRIP" : String.valueOf(mode);
            draws.add(modeName + " " + call[3]);
        }
        return draws;
    }
}
