/*
 * Draws a unit quad with OpenGL ES 2.0, either as a flat color or as a texture, optionally tinted
 * and desaturated. initShaders() must run on the GL thread with a current context before any draw;
 * it compiles and links four programs into static ids. One lazily created instance holds direct,
 * native-order buffers for a four-vertex triangle strip centered on the origin. drawImage and
 * drawImageWithoutCulling build a model transform from the caller's matrix and pass it to
 * renderTexture. renderTexture picks a program from id, color and saturation, binds attributes and
 * uniforms, draws, then disables what it enabled.
 */
package com.beltarex.pharaohslock;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Texture {
  private static Texture square = null;

  /**
   * Vertex shaders multiply each position by the combined matrix; the image variant also passes
   * texture coordinates through to the fragment stage.
   */
  public static final String COLOR_VERTEX_SHADER_CODE =
      "uniform   mat4 matrix;" +
      "attribute vec4 position;" +
     
      "void main() {" +
      "  gl_Position = matrix * position;" +
      "}";

  public static final String IMAGE_VERTEX_SHADER_CODE =
      "uniform   mat4 matrix;" +
      "attribute vec4 position;" +
      "attribute vec2 textureCoordIn;" +
      "varying   vec2 textureCoordOut;" +
     
      "void main() {" +
      "  gl_Position = matrix * position;" +
      "  textureCoordOut= textureCoordIn;" +
      "}";

  public static final String COLOR_FRAGMENT_SHADER_CODE =
      "precision mediump float;" +
      "uniform vec4      color;" +
      
      "void main() {" +
      "  gl_FragColor = color;" +
      "}";

  public static final String IMAGE_FRAGMENT_SHADER_CODE = 
      "precision mediump float;" +
      "varying vec2      textureCoordOut;" +
      "uniform sampler2D texture;" +

      "void main() {" +
      "  gl_FragColor = texture2D(texture, textureCoordOut);" +
      "}";
  
  /**
   * Multiplying each texel by color tints the image and scales its alpha.
   */
  public  static final String IMAGE_COLOR_FRAGMENT_SHADER_CODE = 
      "precision mediump float;" +
      "uniform vec4      color;" +
      "varying vec2      textureCoordOut;" +
      "uniform sampler2D texture;" +

      "void main() {" +
      "  gl_FragColor = color * texture2D(texture, textureCoordOut);" +
      "}";

  /**
   * Blends each channel toward the RGB average: saturation 0 gives gray, 1 keeps the texel and
   * larger values exaggerate it. Example: texel (0.9, 0.3, 0.3) has average 0.5, and saturation
   * 0.5 gives (0.7, 0.4, 0.4). Alpha is left as tinted.
   */
  public static final String IMAGE_SATURATION_FRAGMENT_SHADER_CODE = 
      "precision mediump float;" +
      "uniform vec4      color;" +
      "uniform float     saturation;" +
      "varying vec2      textureCoordOut;" +
      "uniform sampler2D texture;" +

      "void main() {" +
      "  vec4 tex = color * texture2D(texture, textureCoordOut);" +
      "  float avg = (tex[0] + tex[1] + tex[2]) / 3.0;" +
      "  tex[0] = avg + saturation * (tex[0] - avg);" +
      "  tex[1] = avg + saturation * (tex[1] - avg);" +
      "  tex[2] = avg + saturation * (tex[2] - avg);" +
      "  gl_FragColor = tex;" +
      "}";

  /**
   * Program ids filled by initShaders() and chosen per draw in renderTexture().
   */
  private static int colorShaderProgram;
  private static int imageShaderProgram;
  private static int imageColorProgram;
  private static int imageSaturationProgram;

  public static Texture get() {
    // Created on first call, so its buffers are built once and reused for every draw.
    if (square == null)
      square = new Texture();

    return square;
  }
      
  /**
   * Returns the new shader handle; a GL error raised while setting the source or compiling throws
   * through checkGlError.
   */
  public static int loadShader(int type, String shaderCode){
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, shaderCode);
    checkGlError("glShaderSource");
    GLES20.glCompileShader(shader);
    checkGlError("glCompileShader");
    return shader;
  }
  
  public static void checkGlError(String glOperation) {
    int error;
    // The loop body throws, so only the first pending error is logged via Util.error and reported.
    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
        Util.error(glOperation + " error: " + error);
        throw new RuntimeException(glOperation + ": glError " + error);
    }
  }

  public static void initShaders() {
    int colorVertexShader = loadShader(GLES20.GL_VERTEX_SHADER, COLOR_VERTEX_SHADER_CODE);
    // The image vertex source is compiled three times, giving each image program its own shader
    // object.
    int imageVertexShader1 = loadShader(GLES20.GL_VERTEX_SHADER, IMAGE_VERTEX_SHADER_CODE);
    int imageVertexShader2 = loadShader(GLES20.GL_VERTEX_SHADER, IMAGE_VERTEX_SHADER_CODE);
    int imageVertexShader3 = loadShader(GLES20.GL_VERTEX_SHADER, IMAGE_VERTEX_SHADER_CODE);
    int colorFragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, COLOR_FRAGMENT_SHADER_CODE);
    int imageFragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, IMAGE_FRAGMENT_SHADER_CODE);
    int imageColorFragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, IMAGE_COLOR_FRAGMENT_SHADER_CODE);
    int imageSaturationFragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, IMAGE_SATURATION_FRAGMENT_SHADER_CODE);

    colorShaderProgram = GLES20.glCreateProgram();
    checkGlError("glCreateProgram");
    GLES20.glAttachShader(colorShaderProgram, colorVertexShader);
    GLES20.glAttachShader(colorShaderProgram, colorFragmentShader);
    GLES20.glLinkProgram(colorShaderProgram);
    checkGlError("colorShaderProgram");

    imageShaderProgram = GLES20.glCreateProgram();
    checkGlError("glCreateProgram");
    GLES20.glAttachShader(imageShaderProgram, imageVertexShader1);
    GLES20.glAttachShader(imageShaderProgram, imageFragmentShader);
    GLES20.glLinkProgram(imageShaderProgram);
    checkGlError("imageShaderProgram");

    imageColorProgram = GLES20.glCreateProgram();
    checkGlError("glCreateProgram");
    GLES20.glAttachShader(imageColorProgram, imageVertexShader2);
    GLES20.glAttachShader(imageColorProgram, imageColorFragmentShader);
    GLES20.glLinkProgram(imageColorProgram);
    checkGlError("imageShaderProgram");

    imageSaturationProgram = GLES20.glCreateProgram();
    checkGlError("glCreateProgram");
    GLES20.glAttachShader(imageSaturationProgram, imageVertexShader3);
    GLES20.glAttachShader(imageSaturationProgram, imageSaturationFragmentShader);
    GLES20.glLinkProgram(imageSaturationProgram);
    checkGlError("imageShaderProgram");
  }

  /**
   * Texture coordinates per vertex, with t running opposite to y: the bottom vertices take t = 1
   * and the top ones t = 0.
   */
  private static final float texture[] = {
    0.0f, 1.0f, 
    0.0f, 0.0f, 
    1.0f, 1.0f, 
    1.0f, 0.0f,
  };

  private static final short indices[] = {
    0, 1, 2, 3,
  };

  /**
   * Unit square centered on the origin at z = 0, so scaling by width and height gives exactly that
   * size around the translated center. In strip order 0, 1, 2 runs bottom-left, top-left,
   * bottom-right, which is clockwise.
   */
  private static final float vertices[] = { 
    -0.5f, -0.5f, 0.0f,
    -0.5f,  0.5f, 0.0f,
     0.5f, -0.5f, 0.0f,
     0.5f,  0.5f, 0.0f,
  };

  private FloatBuffer textureBuffer = null;
  private FloatBuffer vertexBuffer;
  private ShortBuffer indexBuffer;

  private Texture() {
    // GLES20 pointer calls read from direct buffers in native byte order; sizes are 4 bytes per
    // float and 2 per short, and position(0) rewinds each buffer after put() so GL reads from the
    // start.
    ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
    vbb.order(ByteOrder.nativeOrder());
    vertexBuffer = vbb.asFloatBuffer();
    vertexBuffer.put(vertices);
    vertexBuffer.position(0);

    ByteBuffer tbb = ByteBuffer.allocateDirect(texture.length * 4);
    tbb.order(ByteOrder.nativeOrder());
    textureBuffer = tbb.asFloatBuffer();
    textureBuffer.put(texture);
    textureBuffer.position(0);
    
    ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
    ibb.order(ByteOrder.nativeOrder());
    indexBuffer = ibb.asShortBuffer();
    indexBuffer.put(indices);
    indexBuffer.position(0);
  }

  public void renderTexture(final int id, final float[] matrix, final float[] color, final float saturation, final boolean cull) {
    // Id 0 always uses the flat color program; with a texture, a color selects the tinting
    // program, and any saturation other than 1.0 overrides both with the saturation program.
    int program = colorShaderProgram;
    if (id != 0) {
      program = imageShaderProgram;
      if (color != null)
        program = imageColorProgram;
      if (saturation != 1.0f)
        program = imageSaturationProgram;
    }

    GLES20.glUseProgram(program);

    // With the vertex order clockwise and clockwise set as front, an unmirrored quad faces
    // forward, while a negative width or height reverses the winding and is culled.
    if (cull) {
      GLES20.glEnable(GLES20.GL_CULL_FACE);
      GLES20.glFrontFace(GLES20.GL_CW);
      GLES20.glCullFace(GLES20.GL_BACK);
    }

    if (id != 0)
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
    
    int positionHandle = GLES20.glGetAttribLocation(program, "position");
    GLES20.glEnableVertexAttribArray(positionHandle);
    // Three floats per vertex, a 12-byte stride.
    GLES20.glVertexAttribPointer(
      positionHandle, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);

    int matrixAttribute = GLES20.glGetUniformLocation(program, "matrix");
    // Uploaded without transposing, matching the column-major arrays built by
    // android.opengl.Matrix.
    GLES20.glUniformMatrix4fv(matrixAttribute, 1, false, matrix, 0);

    if (color != null) {
      int colorHandle = GLES20.glGetUniformLocation(program, "color");
      GLES20.glUniform4fv(colorHandle, 1, color, 0);
    }

    if (saturation != 1.0f) {
      int saturationHandle = GLES20.glGetUniformLocation(program, "saturation");
      GLES20.glUniform1f(saturationHandle, saturation);
    }

    // The texture-coordinate array is enabled only for textured draws and disabled again after the
    // draw.
    int textureHandle = 0;
    
    if (id != 0) {
      textureHandle = GLES20.glGetAttribLocation(program, "textureCoordIn");
      GLES20.glEnableVertexAttribArray(textureHandle);
      GLES20.glVertexAttribPointer(
        textureHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, textureBuffer);
    }

    // Four indices in a strip make the two triangles of the quad.
    GLES20.glDrawElements(
      GLES20.GL_TRIANGLE_STRIP, indices.length,
      GLES20.GL_UNSIGNED_SHORT, indexBuffer);

    GLES20.glDisableVertexAttribArray(positionHandle);
    if (textureHandle != 0)
      GLES20.glDisableVertexAttribArray(textureHandle);
    
    if (cull) {
      // Culling is switched back off so it does not carry over into later draws.
      GLES20.glDisable(GLES20.GL_CULL_FACE);
    }
  }
      
  public void renderColor(final float[] matrix, final float[] color) {
    // Id 0 and saturation 1.0 select the flat color program and skip the saturation uniform.
    renderTexture(0, matrix, color, 1.0f, true);
  }
        
  public static void drawImage(final int id, final float[] matrix, final float x, final float y, final float z, final float angle, final float width, final float height, final float[] color, final float saturation) {
    // The clone keeps the caller's matrix unchanged. Because each call post-multiplies, vertices
    // are rotated first about z by angle degrees, then scaled, then translated, so the drawn box
    // stays width by height.
    float[] transform = matrix.clone();
    Matrix.translateM(transform, 0, x, y, z);
    Matrix.scaleM(transform, 0, width, height, 1.0f);
    Matrix.rotateM(transform, 0, angle, 0.0f, 0.0f, 1.0f);
    Texture.get().renderTexture(id, transform, color, saturation, true);
  }

  public static void drawImageWithoutCulling(final int id, final float[] matrix, final float x, final float y, final float z, final float angle, final float width, final float height, final float[] color, final float saturation) {
    // Same transform as drawImage, but with culling off, so mirrored quads from negative width or
    // height still draw.
    float[] transform = matrix.clone();
    Matrix.translateM(transform, 0, x, y, z);
    Matrix.scaleM(transform, 0, width, height, 1.0f);
    Matrix.rotateM(transform, 0, angle, 0.0f, 0.0f, 1.0f);
    Texture.get().renderTexture(id, transform, color, saturation, false);
  }
}
