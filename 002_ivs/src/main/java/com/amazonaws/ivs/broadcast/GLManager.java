/*
 * Wraps OpenGL ES 2.0 calls so that each step reports GL failures as a GLException or a Result
 * instead of leaving them in the GL error queue. createShader compiles the vertex and fragment
 * shaders, links them, looks up the four attribute and uniform locations and packs them into a
 * Shader. createTexture allocates a texture whose target decides which shader samples it.
 * Shader.draw then binds that texture and paints it over a quad covering all of clip space. Every
 * operation goes through check, which runs the GL work, drains glGetError, validates the result
 * and runs a cleanup callback on failure. As with any GLES20 call, a GL context must be current on
 * the calling thread.
 */
package com.amazonaws.ivs.broadcast;

import android.opengl.GLES20;
import android.opengl.Matrix;

import androidx.annotation.Nullable;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

class GLManager {
    /**
     * Texture for passing to Shader.draw()
     */
    static class Texture implements Releasable {
        final static int textureExternalTarget = 0x8D65; // GLES11Ext.GL_TEXTURE_EXTERNAL_OES
        final static int texture2DTarget = 0x0DE1; // GLES20.GL_TEXTURE_2D

        /**
         * GL texture name; release sets it to -1, which marks the texture as deleted.
         */
        int id;
        /**
         * Bind target used by createTexture and by draw's glBindTexture, so a texture is always
         * rebound to the target it was created for.
         */
        final int targetType;

        // Transformation matrix for Shader.draw()
        float[] transform;

        /**
         * Stored alongside the texture; nothing in GLManager reads it.
         */
        void setPresentationTimestamp(long pts) {
            presentationTimestamp = pts;
        }

        long presentationTimestamp;

        /**
         * Instances come only from createTexture, which has already generated the GL name.
         */
        private Texture(int id, int targetType) {
            presentationTimestamp = 0;
            this.id = id;
            this.targetType = targetType;
            // A 4x4 matrix in column-major order, as draw uploads it to uTexMatrix with transpose
            // false.
            transform = new float[16];
        }

        // release the texture
        public void release() {
            // The id guard makes glDeleteTextures run at most once; calling release a second time
            // does nothing.
            if (id >= 0) {
                int[] textures = { id };
                GLES20.glDeleteTextures(1, textures, 0);
                id = -1;
            }
        }
    }

    /**
     * Prepares drawing.
     */
    static class Shader implements Releasable {
        /**
         * Fixed geometry for a quad covering clip space from -1 to 1, with texture coordinates
         * from 0 to 1 at the matching corners.
         */
        static class Drawable {
            final static int VERTEX_COUNT = 4;
            private final static int COORDS_PER_VERTEX = 2;
            /**
             * 2 floats at 4 bytes each gives an 8-byte stride, so vertices are tightly packed.
             */
            final static int POSITION_STRIDE = COORDS_PER_VERTEX * 4;
            final static int TEXCOORD_STRIDE = COORDS_PER_VERTEX * 4;

            /**
             * Corners run bottom-left, bottom-right, top-left, top-right, so a triangle strip
             * forms the triangles (0,1,2) and (2,1,3), which together cover the square.
             */
            private static final float[] POSITIONS = {
                    -1.0f, -1.0f,
                    1.0f, -1.0f,
                    -1.0f, 1.0f,
                    1.0f, 1.0f,
            };
            /**
             * Each entry pairs with the position at the same index, so texture (0,0) lands at clip
             * (-1,-1) and (1,1) at (1,1).
             */
            private static final float[] TEXCOORDS = {
                    0.0f, 0.0f,
                    1.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 1.0f,
            };
            private final static int[] INDICES = new int[]{
                    0, 2, 3, 1, 0, 3
            };
            /**
             * Built once and shared by every Shader; glVertexAttribPointer reads these direct
             * buffers from their current position on each draw.
             */
            final static FloatBuffer POSITION_BUF = createFloatBuffer(POSITIONS);
            final static FloatBuffer TEXCOORD_BUF = createFloatBuffer(TEXCOORDS);
            final static IntBuffer INDEX_BUF = createIntBuffer(INDICES);

            /**
             * Native byte order lets GL read the floats exactly as they were written; a direct
             * buffer keeps the data in native memory for GL.
             */
            public static FloatBuffer createFloatBuffer(float[] coords) {
                // allocate a direct ByteBuffer, using 4 bytes per Float
                // use native byte order
                FloatBuffer fb = ByteBuffer.allocateDirect(coords.length * 4).
                        order(ByteOrder.nativeOrder()).asFloatBuffer();
                fb.put(coords);
                ((Buffer) fb).rewind();
                return fb;
            }

            public static IntBuffer createIntBuffer(int[] coords) {
                // allocate a direct ByteBuffer, using 4 bytes per Int
                // use native byte order
                IntBuffer fb = ByteBuffer.allocateDirect(coords.length * 4).
                        order(ByteOrder.nativeOrder()).asIntBuffer();
                fb.put(coords);
                ((Buffer) fb).rewind();
                return fb;
            }
        }

        private final int mProgramHandle;
        private final int mMVPMatrixLocation;
        private final int mTexMatrixLocation;
        /**
         * All four locations were checked to be non-negative in createShader before the Shader was
         * built.
         */
        private final int mPositionLocation, mTexCoordLocation;

        /**
         * glGetAttribLocation returns -1 when the program has no active attribute of that name,
         * and validate turns that into an error; no cleanup is passed because nothing was
         * allocated.
         */
        private static Result<GLException, Integer> assignAttribLocation(int mProgramHandle, String locationName) {
            return check("Assign attribute " + locationName,
                    () -> GLES20.glGetAttribLocation(mProgramHandle, locationName), null,
                    (value) -> value >= 0);
        }

        private static Result<GLException, Integer> assignUniformLocation(int mProgramHandle, String locationName) {
            return check("Assign uniform " + locationName,
                    () -> GLES20.glGetUniformLocation(mProgramHandle, locationName), null,
                    (value) -> value >= 0);
        }

        /**
         * Reached only from createShader, after linking and all four lookups have succeeded.
         */
        private Shader(int mProgramHandle, int mPositionLocation, int mTexCoordLocation, int mMatrixLocation, int mTexMatrixLocation) {
            this.mProgramHandle = mProgramHandle;
            this.mPositionLocation = mPositionLocation;
            this.mTexCoordLocation = mTexCoordLocation;
            this.mMVPMatrixLocation = mMatrixLocation;
            this.mTexMatrixLocation = mTexMatrixLocation;
        }

        /**
         * Used as uMVPMatrix, so quad positions reach gl_Position unchanged and the quad fills the
         * viewport.
         */
        private final static float[] IDENTITY_MATRIX;
        /**
         * Transforms the position by uMVPMatrix and the texture coordinate by uTexMatrix, and
         * keeps only xy for the fragment stage.
         */
        private final static String VERTEX_SHADER =
                "uniform mat4 uMVPMatrix;uniform mat4 uTexMatrix;attribute vec4 aPosition;attribute vec4 aTextureCoord;varying vec2 vTextureCoord;void main() {gl_Position = uMVPMatrix * aPosition;vTextureCoord = (uTexMatrix * aTextureCoord).xy;}";
        /**
         * Samples a samplerExternalOES, so this program suits textures bound to the external
         * target.
         */
        private final static String FRAGMENT_SHADER_EXT =
                "#extension GL_OES_EGL_image_external : require\nprecision mediump float;varying vec2 vTextureCoord;uniform samplerExternalOES sTexture;void main() {gl_FragColor = texture2D(sTexture, vTextureCoord).rgba;}";


        /**
         * All GL steps run inside the runnable and check then drains the error queue, so the
         * method returns null on success and a GLException listing every error otherwise.
         */
        GLException draw(Texture texture) {
            Runnable runnable = () -> {
                GLES20.glUseProgram(mProgramHandle);
                // install the texture into the slot
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(texture.targetType, texture.id);

                // The texture's own transform goes to uTexMatrix, so any flip or crop it carries
                // applies to the sampling coordinates.
                GLES20.glUniformMatrix4fv(mMVPMatrixLocation, 1, false, IDENTITY_MATRIX, 0);
                GLES20.glUniformMatrix4fv(mTexMatrixLocation, 1, false, texture.transform, 0);

                GLES20.glEnableVertexAttribArray(mPositionLocation);
                GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT,
                        false, Drawable.POSITION_STRIDE, Drawable.POSITION_BUF);

                GLES20.glEnableVertexAttribArray(mTexCoordLocation);
                GLES20.glVertexAttribPointer(mTexCoordLocation, 2, GLES20.GL_FLOAT,
                        false, Drawable.TEXCOORD_STRIDE, Drawable.TEXCOORD_BUF);

                // Draw the rect.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, Drawable.VERTEX_COUNT);

                // Disabling the arrays and then unbinding the texture and program stops later GL
                // code on the same context from inheriting this state.
                GLES20.glDisableVertexAttribArray(mPositionLocation);
                GLES20.glDisableVertexAttribArray(mTexCoordLocation);

                GLES20.glBindTexture(texture.targetType, 0);
                GLES20.glUseProgram(0);
            };

            return GLManager.check("Draw", runnable);
        }

        // release the shader program
        public void release() {
            GLES20.glDeleteProgram(mProgramHandle);
        }

        /**
         * A link failure does not raise a GL error, so validate reads GL_LINK_STATUS. A zero
         * handle or GL_FALSE fails, and glDeleteProgram then frees the handle through
         * onPostCheckError.
         */
        private static Result<GLException, Integer> createShaderProgram(int vertexShaderHandle, int fragmentShaderHandle) {
            return check("Create Shader Program",
                    () -> {
                        int programHandle = GLES20.glCreateProgram();
                        GLES20.glAttachShader(programHandle, vertexShaderHandle);
                        GLES20.glAttachShader(programHandle, fragmentShaderHandle);
                        GLES20.glLinkProgram(programHandle);
                        return programHandle;
                    },
                    GLES20::glDeleteProgram,
                    (programHandle) -> {
                        if (programHandle == 0) {
                            return false;
                        }
                        int[] vars = new int[1];
                        int errorCode = GLES20.GL_FALSE;
                        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, vars, 0);
                        return vars[0] != errorCode;
                    });
        }

        /**
         * Compiles one shader of the given type; GL_FALSE in GL_COMPILE_STATUS makes validate
         * fail, and glDeleteShader then frees the object.
         */
        private static Result<GLException, Integer> createShader(int type, String source) {
            return check("Create Vertex Shader",
                    () -> {
                        int vertexShader = GLES20.glCreateShader(type);
                        GLES20.glShaderSource(vertexShader, source);
                        GLES20.glCompileShader(vertexShader);
                        return vertexShader;
                    },
                    GLES20::glDeleteShader,
                    (shader) -> {
                        int[] vars = new int[1];
                        int errorCode = GLES20.GL_FALSE;
                        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, vars, 0);
                        return vars[0] != errorCode;
                    });
        }

        static {
            IDENTITY_MATRIX = new float[16];
            Matrix.setIdentityM(IDENTITY_MATRIX, 0);
        }
    }

    /**
     * glGetError returns one flag per call, so the loop drains the queue until GL_NO_ERROR. This
     * keeps errors from this op out of the next check. For example, INVALID_ENUM followed by
     * INVALID_VALUE become one GLError named after op holding both codes. Returns null when no
     * error was queued.
     */
    private static GLException checkInternal(String op) {
        int error;
        GLError errors = null;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            if (errors == null) {
                errors = new GLError(op);
            }
            errors.appendErrorCode(error);
        }
        return errors != null ? new GLException(errors) : null;
    }

    @Nullable
    static GLException check(String op, Runnable runnable) {
        runnable.run();
        return checkInternal(op);
    }

    static <V> Result<GLException, V> check(String op, Supplier<V> action,
                                            @Nullable Consumer<V> onPostCheckError) {
        return check(op, action, onPostCheckError, (value) -> true);
    }

    /**
     * The order is action first, then the error drain, then validate, and validate runs only when
     * no GL error occurred. On either failure onPostCheckError receives the produced value for
     * cleanup. For example, a failed link gives no GL error, validate returns false, the program
     * is deleted and the message reads "Create Shader Program post condition failed".
     */
    static <V> Result<GLException, V> check(String op, Supplier<V> action,
                                            @Nullable Consumer<V> onPostCheckError, Predicate<V> validate) {
        V value = action.get();
        GLException errors = checkInternal(op);
        if (errors != null) {
            if (onPostCheckError != null) {
                onPostCheckError.accept(value);
            }
            return Result.error(errors);
        } else if (!validate.test(value)) {
            if (onPostCheckError != null) {
                onPostCheckError.accept(value);
            }
            return Result.error(new GLException(new GLError(op + " post condition failed")));
        }
        return Result.value(value);
    }

    static Result<GLException, Shader> createShader(int targetType) {
        String fragmentShader = "";
        if (targetType == Texture.textureExternalTarget) {
            fragmentShader = Shader.FRAGMENT_SHADER_EXT;
        }

        // One GLException gathers the errors from both compiles, so a caller sees both failures at
        // once; an empty error list means everything succeeded.
        GLException shaderException = new GLException();
        Result<GLException, Integer> vertexResult = Shader.createShader(GLES20.GL_VERTEX_SHADER, Shader.VERTEX_SHADER)
                .ifError(shaderException::appendErrors);
        Result<GLException, Integer> fragmentResult = Shader.createShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
                .ifError(shaderException::appendErrors);
        if (!shaderException.errors.isEmpty()) {
            return Result.error(shaderException);
        }

        // getValue is reached only after both compile results are known to hold values.
        Result<GLException, Integer> program = Shader.createShaderProgram(vertexResult.getValue(), fragmentResult.getValue());
        if (program.isError()) {
            // linking failed
            return Result.error(program.getError());
        }

        int programHandle = program.getValue();
        // All four lookups run even if an earlier one fails, so the returned exception names every
        // missing attribute and uniform.
        Result<GLException, Integer> positionLocation = Shader.assignAttribLocation(programHandle, "aPosition")
                .ifError(shaderException::appendErrors);
        Result<GLException, Integer> texCoordLocation = Shader.assignAttribLocation(programHandle, "aTextureCoord")
                .ifError(shaderException::appendErrors);
        Result<GLException, Integer> matrixLocation = Shader.assignUniformLocation(programHandle, "uMVPMatrix")
                .ifError(shaderException::appendErrors);
        Result<GLException, Integer> texMatrixLocation = Shader.assignUniformLocation(programHandle, "uTexMatrix")
                .ifError(shaderException::appendErrors);
        if (shaderException.errors.isEmpty()) {
            Shader toRet = new Shader(programHandle, positionLocation.getValue(), texCoordLocation.getValue(),
                    matrixLocation.getValue(), texMatrixLocation.getValue());
            return Result.value(toRet);
        } else {
            return Result.error(shaderException);
        }
    }

    /**
     * Generates a texture name, binds it to targetType, sets nearest minification, linear
     * magnification and clamp-to-edge wrapping, then wraps it in a Texture. If any GL error is
     * queued, Texture::release deletes the name before the error is returned.
     */
    static Result<GLException, Texture> createTexture(int targetType) {
        int[] textures = new int[1];
        return check("Create Texture",
                () -> {
                    GLES20.glGenTextures(1, textures, 0);
                    GLES20.glBindTexture(targetType, textures[0]);
                    GLES20.glTexParameterf(targetType,
                            GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
                    GLES20.glTexParameterf(targetType,
                            GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameterf(targetType,
                            GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameterf(targetType,
                            GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glBindTexture(targetType, -1);
                    return new Texture(textures[0], targetType);
                },
                Texture::release);
    }

}
