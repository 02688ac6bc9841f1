/*
 * Builds the OpenGL ES objects used to draw a video frame: textures, a compiled and linked shader
 * program, and a static full-screen quad. Each creation step runs its GL calls inside one of the
 * check overloads, which drain the GL error queue afterwards. On failure, a deleter frees the
 * half-built object and an error Result is returned. createShader chains the compile, link and
 * location lookups and gathers their failures into one GLException. All of these calls need a
 * current GL context on the calling thread, and Shader.draw reads the shared Drawable buffers on
 * every call.
 */
package com.amazonaws.ivs.player;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import androidx.annotation.Nullable;

import com.amazonaws.ivs.broadcast.Result;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Utility class for OpenGL resource creation and state validation.
 */
class GLManager {
    /**
     * Generates one texture name, sets nearest minification, linear magnification and edge
     * clamping on both axes, then unbinds. If the GL error queue is not empty afterwards,
     * Texture.release deletes the new name and an error Result is returned instead of the Texture.
     */
    static Result<GLException, Texture> createTexture(int textureTarget) {
        // A one-element array because glGenTextures writes names into an array, which the lambda
        // then reads back.
        int[] textures = new int[1];
        return check("Create Texture", () -> {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(textureTarget, textures[0]);
            GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindTexture(textureTarget, -1);
            return new Texture(textures[0], textureTarget);
        }, Texture::release);
    }

    /**
     * Compiles the vertex and fragment shaders, links them, and looks up the two attributes and
     * two uniforms that draw needs. Both compiles run before any check, so one failure does not
     * hide the other. All four lookups also run and their errors are combined, and a Shader is
     * built only if none of them failed.
     */
    static Result<GLException, Shader> createShader(int textureTarget) {
        String fragmentShader = "";
        if (textureTarget == Texture.textureExternalTarget) {
            fragmentShader = Shader.FRAGMENT_SHADER_EXT;
        }
        GLException shaderException = new GLException();
        Result<GLException, Integer> vertexShader = Shader.createShader(GLES20.GL_VERTEX_SHADER, Shader.VERTEX_SHADER).ifError(shaderException::appendErrors);
        Result<GLException, Integer> fragmentShaderResult = Shader.createShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader).ifError(shaderException::appendErrors);
        // Linking needs both compiled handles, so any compile error ends the method here.
        if (!shaderException.errors.isEmpty()) {
            return Result.error(shaderException);
        }

        Result<GLException, Integer> shaderProgram = Shader.createShaderProgram(vertexShader.getValue(), fragmentShaderResult.getValue());
        // A link failure is returned as its own exception rather than being merged into
        // shaderException.
        if (shaderProgram.isError()) {
            return Result.error(shaderProgram.getError());
        }
        int programHandle = shaderProgram.getValue();
        // Each lookup's post-condition rejects a negative location, which GL returns when the name
        // is not an active attribute or uniform of the linked program.
        Result<GLException, Integer> positionLocation = Shader.assignAttribLocation(programHandle, "aPosition").ifError(shaderException::appendErrors);
        Result<GLException, Integer> texCoordLocation = Shader.assignAttribLocation(programHandle, "aTextureCoord").ifError(shaderException::appendErrors);
        Result<GLException, Integer> mvpMatrixLocation = Shader.assignUniformLocation(programHandle, "uMVPMatrix").ifError(shaderException::appendErrors);
        Result<GLException, Integer> texMatrixLocation = Shader.assignUniformLocation(programHandle, "uTexMatrix").ifError(shaderException::appendErrors);
        if (shaderException.errors.isEmpty()) {
            return Result.value(new Shader(programHandle, positionLocation.getValue(), texCoordLocation.getValue(), mvpMatrixLocation.getValue(), texMatrixLocation.getValue()));
        }
        return Result.error(shaderException);
    }

    /**
     * Drains the GL error queue and collects every pending error code.
     *
     * @param message A description to be added to the error.
     * @return An exception holding the errors if there were any, null otherwise.
     */
    private static GLException checkInternal(String message) {
        // Created only on the first error, so the no-error path allocates nothing.
        GLError glError = null;
        int error;
        // glGetError returns and clears one pending flag per call, so the loop runs until
        // GL_NO_ERROR. For example, with GL_INVALID_ENUM and GL_INVALID_OPERATION both pending,
        // one GLError ends up holding both codes.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            if (glError == null) {
                glError = new GLError(message);
            }
            glError.appendErrorCode(error);
        }

        if (glError != null) {
            return new GLException(glError);
        }
        return null;
    }

    /**
     * Runs the GL calls, then reports any errors left in the queue, or returns null when the queue
     * is empty. Errors queued earlier by unchecked calls are drained too and reported under this
     * message.
     */
    @Nullable
    static GLException check(String message, Runnable runnable) {
        runnable.run();
        return checkInternal(message);
    }

    /**
     * Builds a value with the supplier, then drains the GL error queue. On any error the value
     * goes to the deleter, if one is given, so a half-created GL object is freed, and the Result
     * carries the exception. Exceptions thrown by the supplier itself are not caught.
     */
    static <V> Result<GLException, V> check(String message, Supplier<V> supplier, @Nullable Consumer<V> deleter) {
        V result = supplier.get();
        GLException glException = checkInternal(message);
        if (glException != null) {
            if (deleter != null) {
                deleter.accept(result);
            }
            return Result.error(glException);
        }
        return Result.value(result);
    }

    /**
     * Like the three-argument check, but a value that passes the error check must also satisfy
     * postCondition. If it does not, the deleter runs and the error is a GLError whose description
     * is the message plus " post condition failed". For example, an attribute lookup that returns
     * -1 with no GL error still fails here.
     */
    static <V> Result<GLException, V> check(String message, Supplier<V> supplier, @Nullable Consumer<V> deleter, Predicate<V> postCondition) {
        V result = supplier.get();
        GLException glException = checkInternal(message);
        if (glException != null) {
            if (deleter != null) {
                deleter.accept(result);
            }
            return Result.error(glException);
        }

        if (!postCondition.test(result)) {
            if (deleter != null) {
                deleter.accept(result);
            }
            return Result.error(new GLException(new GLError(message + " post condition failed")));
        }
        return Result.value(result);
    }

    /**
     * A texture name plus the per-frame data drawn with it: the texture-coordinate matrix passed
     * to the shader as uTexMatrix, and a presentation timestamp. targetType chooses the bind
     * target used in draw, either the external OES target or the 2D target.
     */
    static class Texture implements Releasable {
        static final int textureExternalTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        static final int texture2DTarget = GLES20.GL_TEXTURE_2D;
        int id;
        /**
         * A 4x4 matrix of 16 floats, uploaded as-is as uTexMatrix in Shader.draw with transpose
         * set to false.
         */
        float[] transform;
        long presentationTimestamp = 0;
        final int targetType;

        void setPresentationTimestamp(long presentationTimestamp) {
            this.presentationTimestamp = presentationTimestamp;
        }

        private Texture(int id, int targetType) {
            this.id = id;
            this.targetType = targetType;
            transform = new float[16];
        }

        @Override
        public void release() {
            // id is set to -1 after deletion, so a second release does nothing.
            if (id >= 0) {
                int[] tex = new int[1];
                tex[0] = id;
                GLES20.glDeleteTextures(1, tex, 0);
                id = -1;
            }
        }
    }

    /**
     * GL shader
     */
    static class Shader implements Releasable {
        /**
         * The program handle and the four locations are looked up once at creation, so draw does
         * no name lookups.
         */
        private final int mProgramHandle;
        private final int mPositionLocation;
        private final int mTexCoordLocation;
        private final int mMVPMatrixLocation;
        private final int mTexMatrixLocation;

        /**
         * Transforms positions by uMVPMatrix, which draw sets to the identity. Each texture
         * coordinate goes through uTexMatrix, and only x and y are passed on to the fragment
         * stage.
         */
        private static final String VERTEX_SHADER =
                "uniform mat4 uMVPMatrix;" +
                        "uniform mat4 uTexMatrix;" +
                        "attribute vec4 aPosition;" +
                        "attribute vec4 aTextureCoord;" +
                        "varying vec2 vTextureCoord;" +
                        "void main() {" +
                        "gl_Position = uMVPMatrix * aPosition;" +
                        "vTextureCoord = (uTexMatrix * aTextureCoord).xy;" +
                        "}";

        /**
         * Filled with the identity once in the static block below and uploaded as uMVPMatrix, so
         * quad positions reach clip space unchanged.
         */
        private static final float[] IDENTITY_MATRIX = new float[16];

        static {
            Matrix.setIdentityM(IDENTITY_MATRIX, 0);
        }

        /**
         * The extension directive must end in a newline because a preprocessor directive takes the
         * rest of its line; the other statements are joined without one. samplerExternalOES
         * samples textures bound to the external OES target.
         */
        private static final String FRAGMENT_SHADER_EXT =
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;" +
                        "varying vec2 vTextureCoord;" +
                        "uniform samplerExternalOES sTexture;" +
                        "void main() {" +
                        "gl_FragColor = texture2D(sTexture, vTextureCoord).rgba;" +
                        "}";

        private Shader(int programHandle,
                       int positionLocation, int texCoordLocation,
                       int mvpMatrixLocation, int texMatrixLocation) {
            mProgramHandle = programHandle;
            mPositionLocation = positionLocation;
            mTexCoordLocation = texCoordLocation;
            mMVPMatrixLocation = mvpMatrixLocation;
            mTexMatrixLocation = texMatrixLocation;
        }

        private static Result<GLException, Integer> assignAttribLocation(int programHandle, String name) {
            return check("Assign attribute " + name,
                    () -> GLES20.glGetAttribLocation(programHandle, name),
                    null,
                    location -> location >= 0);
        }

        private static Result<GLException, Integer> assignUniformLocation(int programHandle, String name) {
            return check("Assign uniform " + name,
                    () -> GLES20.glGetUniformLocation(programHandle, name),
                    null,
                    location -> location >= 0);
        }

        /**
         * Draws the full-screen quad sampling the given texture on unit 0. Afterwards it resets
         * the program, the attribute arrays and the texture binding. It returns the GL errors
         * queued during the draw, or null if there were none. The sampler uniform is never set, so
         * it keeps its default of unit 0, which matches the glActiveTexture call.
         */
        GLException draw(Texture texture) {
            return check("Draw", () -> {
                GLES20.glUseProgram(mProgramHandle);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(texture.targetType, texture.id);

                GLES20.glUniformMatrix4fv(mMVPMatrixLocation, 1, false, IDENTITY_MATRIX, 0);
                GLES20.glUniformMatrix4fv(mTexMatrixLocation, 1, false, texture.transform, 0);

                GLES20.glEnableVertexAttribArray(mPositionLocation);
                // Two floats per vertex read from client memory; a stride of 8 bytes equals tight
                // packing of the float array.
                GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, Drawable.POSITION_STRIDE, Drawable.POSITION_BUF);

                GLES20.glEnableVertexAttribArray(mTexCoordLocation);
                GLES20.glVertexAttribPointer(mTexCoordLocation, 2, GLES20.GL_FLOAT, false, Drawable.TEXCOORD_STRIDE, Drawable.TEXCOORD_BUF);

                // Four vertices as a triangle strip make two triangles, (v0,v1,v2) and (v1,v2,v3),
                // which together cover the whole viewport.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, Drawable.VERTEX_COUNT);
                GLES20.glDisableVertexAttribArray(mPositionLocation);
                GLES20.glDisableVertexAttribArray(mTexCoordLocation);

                GLES20.glBindTexture(texture.targetType, GLES20.GL_NONE);
                GLES20.glUseProgram(GLES20.GL_NONE);
            });
        }

        @Override
        public void release() {
            GLES20.glDeleteProgram(mProgramHandle);
        }

        /**
         * Creates, attaches and links a program. The post-condition fails for handle 0, which
         * glCreateProgram returns on failure, and for a program whose GL_LINK_STATUS is false.
         * Link failures do not enter the GL error queue, so only this check catches them. On
         * either failure the program is deleted.
         */
        private static Result<GLException, Integer> createShaderProgram(int vertexShaderHandle, int fragmentShaderHandle) {

            return GLManager.check("Create Shader Program", () -> {
                int programHandle = GLES20.glCreateProgram();
                GLES20.glAttachShader(programHandle, vertexShaderHandle);
                GLES20.glAttachShader(programHandle, fragmentShaderHandle);
                GLES20.glLinkProgram(programHandle);
                return programHandle;
            }, GLES20::glDeleteProgram, (programHandle) -> {
                if (programHandle == GLES20.GL_NONE) {
                    return false;
                }
                int[] linkStatus = new int[1];
                GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
                return linkStatus[0] != GLES20.GL_FALSE;
            });
        }

        /**
         * Creates and compiles one shader of the given type. A compile failure raises no GL error,
         * so the post-condition reads GL_COMPILE_STATUS and the deleter frees the shader when that
         * status is false.
         */
        private static Result<GLException, Integer> createShader(int type, String shader) {
            return GLManager.check("Create Vertex Shader", () -> {
                int shaderHandle = GLES20.glCreateShader(type);
                GLES20.glShaderSource(shaderHandle, shader);
                GLES20.glCompileShader(shaderHandle);
                return shaderHandle;
            }, GLES20::glDeleteShader, (shaderHandle) -> {
                int[] compileStatus = new int[1];
                GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
                return compileStatus[0] != GLES20.GL_FALSE;
            });
        }

        /**
         * Static geometry shared by every draw: a quad covering clip space from -1 to 1 and
         * texture coordinates from 0 to 1, held in direct buffers that GL can read.
         */
        static class Drawable {
            /**
             * The vertex order is bottom-left, bottom-right, top-left, top-right, which
             * GL_TRIANGLE_STRIP needs to cover the quad with two triangles.
             */
            private static final float[] POSITIONS = {
                    -1.0f, -1.0f,
                    +1.0f, -1.0f,
                    -1.0f, +1.0f,
                    +1.0f, +1.0f
            };

            /**
             * Each pair matches the position at the same index, so (-1,-1) samples (0,0) and (1,1)
             * samples (1,1) before uTexMatrix is applied.
             */
            private static final float[] TEXCOORDS = {
                    0.0f, 0.0f,
                    1.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 1.0f,
            };

            private static final int[] INDICES = {
                    0, 2, 3, 1, 0, 3
            };

            /**
             * 8 floats at 2 per vertex gives 4 vertices.
             */
            static final int VERTEX_COUNT = POSITIONS.length / 2;
            // two floats per vertex, four bytes each
            static final int POSITION_STRIDE = 2 * 4;
            static final int TEXCOORD_STRIDE = 2 * 4;

            /**
             * Built once at class load. glVertexAttribPointer reads from the buffer's current
             * position, which stays 0 because nothing here advances it.
             */
            static final FloatBuffer POSITION_BUF = createFloatBuffer(POSITIONS);
            static final FloatBuffer TEXCOORD_BUF = createFloatBuffer(TEXCOORDS);
            static final IntBuffer INDEX_BUF = createIntBuffer(INDICES);

            // creates a FloatBuffer for the entire source array.
            public static FloatBuffer createFloatBuffer(float[] srcArray) {
                // A direct buffer in native byte order, because GL reads the memory outside the
                // Java heap; each float takes 4 bytes.
                ByteBuffer bb = ByteBuffer.allocateDirect(srcArray.length * 4);
                bb.order(ByteOrder.nativeOrder());
                FloatBuffer fb = bb.asFloatBuffer();
                fb.put(srcArray);
                // put leaves the position at the end of the data, so it is rewound to 0 for GL to
                // read from the start.
                fb.rewind();
                return fb;
            }

            // creates an IntBuffer for the entire source array.
            public static IntBuffer createIntBuffer(int[] srcArray) {
                ByteBuffer bb = ByteBuffer.allocateDirect(srcArray.length * 4);
                bb.order(ByteOrder.nativeOrder());
                IntBuffer ib = bb.asIntBuffer();
                ib.put(srcArray);
                ib.rewind();
                return ib;
            }
        }
    }
}
