package org.webrtc.aoq;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;

/**
 * Converts a texture of one type (GL_TEXTURE_EXTERNAL_OES or GL_TEXTURE_2D) to I420 with GLES20.
 * Each output pixel of the RGBA framebuffer packs four Y, U or V samples; the framebuffer is then
 * read back into the caller's buffer. Must be used on one thread with a current GL context.
 */
public class YuvConverter {
    private static final String FRAGMENT_SHADER_BODY =
            "precision mediump float;\n"
            + "varying vec2 interp_tc;\n"
            // Texture coordinate step between two horizontally adjacent samples.
            + "uniform vec2 xUnit;\n"
            // Weights of R, G and B in rgb, the offset in a.
            + "uniform vec4 coeffs;\n"
            + "void main() {\n"
            + "    gl_FragColor.r = coeffs.a + dot(coeffs.rgb, texture2D(tex, interp_tc - 1.5 * xUnit).rgb);\n"
            + "    gl_FragColor.g = coeffs.a + dot(coeffs.rgb, texture2D(tex, interp_tc - 0.5 * xUnit).rgb);\n"
            + "    gl_FragColor.b = coeffs.a + dot(coeffs.rgb, texture2D(tex, interp_tc + 0.5 * xUnit).rgb);\n"
            + "    gl_FragColor.a = coeffs.a + dot(coeffs.rgb, texture2D(tex, interp_tc + 1.5 * xUnit).rgb);\n"
            + "}\n";
    private static final String OES_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "uniform samplerExternalOES tex;\n" + FRAGMENT_SHADER_BODY;
    private static final String RGB_FRAGMENT_SHADER =
            "uniform sampler2D tex;\n" + FRAGMENT_SHADER_BODY;

    /**
     * Maps texture coordinates upside down, so that the rows read back start at the top.
     */
    private static final float[] VERTICAL_FLIP = {
            1, 0, 0, 0,
            0, -1, 0, 0,
            0, 0, 1, 0,
            0, 1, 0, 1};

    private final int textureType;
    private final int program;
    private final int texMatrixLocation;
    private final int xUnitLocation;
    private final int coeffsLocation;
    private final int frameBufferId;
    private final int frameTextureId;
    private int frameBufferWidth = 0;
    private int frameBufferHeight = 0;
    private boolean released = false;

    /**
     * @param textureType GL_TEXTURE_EXTERNAL_OES or GL_TEXTURE_2D, the target of every texture
     *                    this converter reads.
     */
    public YuvConverter(int textureType) {
        if (textureType != GLES11Ext.GL_TEXTURE_EXTERNAL_OES && textureType != GLES20.GL_TEXTURE_2D) {
            throw new IllegalArgumentException("Unsupported texture type: " + textureType);
        }
        this.textureType = textureType;
        program = GlUtil.createProgram(GlUtil.VERTEX_SHADER,
                textureType == GLES11Ext.GL_TEXTURE_EXTERNAL_OES ? OES_FRAGMENT_SHADER : RGB_FRAGMENT_SHADER);
        GLES20.glUseProgram(program);
        texMatrixLocation = GLES20.glGetUniformLocation(program, "texMatrix");
        xUnitLocation = GLES20.glGetUniformLocation(program, "xUnit");
        coeffsLocation = GLES20.glGetUniformLocation(program, "coeffs");
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex"), 0);
        GLES20.glUseProgram(0);
        frameTextureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        final int[] frameBuffers = new int[1];
        GLES20.glGenFramebuffers(1, frameBuffers, 0);
        frameBufferId = frameBuffers[0];
        GlUtil.checkNoGLES2Error("YuvConverter");
    }

    /**
     * Writes the texture as I420 into buf: height rows of stride bytes of Y, then (height + 1) / 2
     * rows holding the U plane in the first stride / 2 bytes and the V plane in the second.
     *
     * @param stride a multiple of 8, at least width
     */
    public void convert(ByteBuffer buf, int width, int height, int stride, int textureId, int textureType,
                        float[] transformMatrix) {
        if (released) {
            throw new IllegalStateException("YuvConverter.convert called on released object");
        }
        if (textureType != this.textureType) {
            throw new IllegalArgumentException("Texture type " + textureType + ", converter made for " + this.textureType);
        }
        if (stride % 8 != 0 || stride < width) {
            throw new IllegalArgumentException("Invalid stride " + stride + " for width " + width);
        }
        final int yWidth = (width + 3) / 4;
        final int uvWidth = (width + 7) / 8;
        final int uvHeight = (height + 1) / 2;
        final int totalHeight = height + uvHeight;
        if (buf.capacity() < stride * totalHeight) {
            throw new IllegalArgumentException("Need a buffer of " + stride * totalHeight + " bytes");
        }
        final float[] matrix = new float[16];
        Matrix.multiplyMM(matrix, 0, transformMatrix, 0, VERTICAL_FLIP, 0);

        // Four samples per RGBA pixel.
        setFrameBufferSize(stride / 4, totalHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glUseProgram(program);
        GlUtil.bindRectangle(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureType, textureId);
        // A viewport of n pixels holds 4n (Y) or 8n (U, V) samples, which may be more than width:
        // the texture's x axis is stretched by that ratio so that each sample reads its own place.
        final float[] planeMatrix = new float[16];
        Matrix.scaleM(planeMatrix, 0, matrix, 0, 4f * yWidth / width, 1, 1);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, planeMatrix, 0);

        // Y: full resolution; one step is the texture's x axis over width pixels. The matrix is
        // column major, so its first column is the image of that axis.
        GLES20.glViewport(0, 0, yWidth, height);
        GLES20.glUniform2f(xUnitLocation, matrix[0] / width, matrix[1] / width);
        GLES20.glUniform4f(coeffsLocation, 0.299f, 0.587f, 0.114f, 0.0f);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // U and V: half resolution, below the Y plane, side by side.
        Matrix.scaleM(planeMatrix, 0, matrix, 0, 8f * uvWidth / width, 1, 1);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, planeMatrix, 0);
        GLES20.glViewport(0, height, uvWidth, uvHeight);
        GLES20.glUniform2f(xUnitLocation, 2.0f * matrix[0] / width, 2.0f * matrix[1] / width);
        GLES20.glUniform4f(coeffsLocation, -0.169f, -0.331f, 0.499f, 0.5f);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glViewport(stride / 8, height, uvWidth, uvHeight);
        GLES20.glUniform4f(coeffsLocation, 0.499f, -0.418f, -0.0813f, 0.5f);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        buf.position(0);
        GLES20.glReadPixels(0, 0, frameBufferWidth, frameBufferHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        GlUtil.checkNoGLES2Error("YuvConverter.convert");

        GLES20.glBindTexture(textureType, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Gives the framebuffer's texture storage of the given size, keeping it while the size holds.
     */
    private void setFrameBufferSize(int width, int height) {
        if (width == frameBufferWidth && height == frameBufferHeight) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTextureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameTextureId, 0);
        final int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Framebuffer not complete, status: " + status);
        }
        frameBufferWidth = width;
        frameBufferHeight = height;
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
        GLES20.glDeleteTextures(1, new int[]{frameTextureId}, 0);
    }
}
