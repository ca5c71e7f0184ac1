/*
 * Provides GLES20 helpers for drawing a texture over the whole viewport. createProgram builds
 * shader programs, with compileShader compiling each shader. bindRectangle feeds the two shared
 * quad buffers to a program's in_pos and in_tc attributes. OESTo2DTextureCopier combines these to
 * render an external OES texture into a 2D texture through its own framebuffer. Its calls must run
 * in order: init, then copy as often as needed, then release.
 */
package org.webrtc.aoq;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GLES20 helpers. Every call needs a current GL context on the calling thread.
 */
public class GlUtil {
    /**
     * Vertex shader shared by the texture programs: draws the quad given in in_pos and transforms
     * its texture coordinates by texMatrix.
     */
    static final String VERTEX_SHADER =
            "varying vec2 interp_tc;\n"
            + "attribute vec4 in_pos;\n"
            + "attribute vec4 in_tc;\n"
            + "uniform mat4 texMatrix;\n"
            + "void main() {\n"
            + "    gl_Position = in_pos;\n"
            + "    interp_tc = (texMatrix * in_tc).xy;\n"
            + "}\n";

    /**
     * The full viewport as a triangle strip, and the matching texture coordinates.
     */
    static final FloatBuffer FULL_RECTANGLE_BUFFER = createFloatBuffer(new float[]{
            -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
    /**
     * Each pair is the texture corner for the matching vertex above: (-1,-1) gets (0,0) and (1,1)
     * gets (1,1), so the quad covers the whole texture once.
     */
    static final FloatBuffer FULL_RECTANGLE_TEXTURE_BUFFER = createFloatBuffer(new float[]{
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

    /**
     * Creates a texture for the given target with linear filtering and edges clamped.
     */
    public static int generateTexture(int target) {
        // The new texture stays allocated until the caller deletes it; this method only sets its
        // parameters.
        final int[] textureArray = new int[1];
        GLES20.glGenTextures(1, textureArray, 0);
        final int textureId = textureArray[0];
        GLES20.glBindTexture(target, textureId);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Unbinding leaves nothing bound to the target, so later texture calls cannot change this
        // texture by accident.
        GLES20.glBindTexture(target, 0);
        // Any pending GL error throws here, including one left by earlier calls.
        checkNoGLES2Error("generateTexture");
        return textureId;
    }

    static void checkNoGLES2Error(String msg) {
        // glGetError returns and clears only one recorded error, so an error from an earlier call
        // can be reported under this message.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(msg + ": GLES20 error: " + error);
        }
    }

    static FloatBuffer createFloatBuffer(float[] coords) {
        // Four bytes per float, so 8 coordinates take 32 bytes. The buffer is direct and in native
        // order because GL reads it from native memory.
        FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(coords);
        // Rewinding matters: after put the position is at the end, and GL reads from the current
        // position.
        fb.position(0);
        return fb;
    }

    /**
     * Compiles and links the two shaders into a program.
     */
    static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // A return of 0 means no program object could be created.
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("glCreateProgram() failed. GLES20 error: " + GLES20.glGetError());
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // The program keeps the shaders it needs; flagging them here frees them with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            // The log is read before the program is deleted, because deleting the program discards
            // it.
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Could not link program: " + log);
        }
        checkNoGLES2Error("createProgram");
        return program;
    }

    private static int compileShader(int shaderType, String source) {
        // On success the caller owns the returned shader name and must delete it.
        int shader = GLES20.glCreateShader(shaderType);
        if (shader == 0) {
            throw new RuntimeException("glCreateShader() failed. GLES20 error: " + GLES20.glGetError());
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] != GLES20.GL_TRUE) {
            // The log is read before the shader is deleted, because deleting the shader discards
            // it.
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Could not compile shader " + shaderType + ": " + log);
        }
        return shader;
    }

    /**
     * Binds the quad to the program's in_pos and in_tc attributes.
     */
    static void bindRectangle(int program) {
        int posLocation = GLES20.glGetAttribLocation(program, "in_pos");
        GLES20.glEnableVertexAttribArray(posLocation);
        // Two floats per vertex with stride 0 means the floats are tightly packed: 8 floats give 4
        // vertices. The arrays stay enabled after this returns.
        GLES20.glVertexAttribPointer(posLocation, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_BUFFER);
        int tcLocation = GLES20.glGetAttribLocation(program, "in_tc");
        GLES20.glEnableVertexAttribArray(tcLocation);
        GLES20.glVertexAttribPointer(tcLocation, 2, GLES20.GL_FLOAT, false, 0, FULL_RECTANGLE_TEXTURE_BUFFER);
    }

    /**
     * Draws an OES texture into a 2D texture of the view size through a framebuffer. The target
     * texture must already have storage of that size.
     */
    public static class OESTo2DTextureCopier {
        /**
         * Samples the external texture bound to unit 0 at the coordinates that VERTEX_SHADER
         * passes on.
         */
        private static final String FRAGMENT_SHADER =
                "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float;\n"
                + "varying vec2 interp_tc;\n"
                + "uniform samplerExternalOES tex;\n"
                + "void main() {\n"
                + "    gl_FragColor = texture2D(tex, interp_tc);\n"
                + "}\n";

        /**
         * A program of 0 means init has not run or release has run, and copy then returns false.
         */
        private int program = 0;
        private int frameBufferId = 0;
        private int texMatrixLocation;
        /**
         * This is the viewport of every copy and should match the target texture's storage size.
         */
        private int viewWidth;
        private int viewHeight;

        public void init(int width, int height) {
            program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            GLES20.glUseProgram(program);
            texMatrixLocation = GLES20.glGetUniformLocation(program, "texMatrix");
            // A uniform can only be set on the program in use, hence the glUseProgram call first.
            // The sampler value persists in the program, so it is set once here.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex"), 0);
            final int[] frameBuffers = new int[1];
            GLES20.glGenFramebuffers(1, frameBuffers, 0);
            frameBufferId = frameBuffers[0];
            GLES20.glUseProgram(0);
            checkNoGLES2Error("OESTo2DTextureCopier.init");
            updateViewSize(width, height);
        }

        public void updateViewSize(int width, int height) {
            // Only stored; the new size takes effect at the next copy.
            viewWidth = width;
            viewHeight = height;
        }

        /**
         * Draws oesTextureId, its coordinates transformed by matrix, into textureId. Returns false
         * when the target cannot be attached or GL reports an error.
         */
        public boolean copy(int oesTextureId, int textureId, float[] matrix) {
            if (program == 0) {
                return false;
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
            // Attaches mip level 0 of textureId, so the draw writes straight into that texture.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureId, 0);
            boolean copied = false;
            // An incomplete framebuffer, for example a target without storage, skips the draw and
            // returns false.
            if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE) {
                GLES20.glViewport(0, 0, viewWidth, viewHeight);
                GLES20.glUseProgram(program);
                bindRectangle(program);
                // The matrix holds 16 floats in column-major order, hence transpose is false.
                GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, matrix, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
                // Four vertices as a triangle strip form two triangles that cover the viewport.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
                GLES20.glUseProgram(0);
                // Waits for the draw so the copy is complete before the OES texture is updated.
                GLES20.glFinish();
                // Reads a single error flag, so an error left before this call can also make the
                // result false.
                copied = GLES20.glGetError() == GLES20.GL_NO_ERROR;
            }
            // Detaching runs on both paths, so textureId never stays attached to the shared
            // framebuffer.
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, 0, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            return copied;
        }

        public void release() {
            // Zeroing each name makes a second release do nothing and makes copy return false
            // until init runs again.
            if (program != 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
            if (frameBufferId != 0) {
                GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
                frameBufferId = 0;
            }
        }
    }
}
