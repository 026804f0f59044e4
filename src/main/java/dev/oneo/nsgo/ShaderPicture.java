/*
 * Records Canvas drawing into a RenderNode and renders it with a HardwareRenderer into a Surface
 * backed by a SurfaceTexture. On the shader thread each frame is copied into this object's own
 * RGBA8 texture with a fullscreen triangle, using a shared copy program. take is refused while a
 * frame is pending. The copy posts to the main thread, which clears pending and runs the update
 * callback. close frees the renderer and surface on the caller's thread and the GL objects on the
 * shader thread.
 */
package dev.oneo.nsgo;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.HardwareRenderer;
import android.graphics.RecordingCanvas;
import android.graphics.RenderNode;
import android.graphics.SurfaceTexture;
import android.opengl.GLES30;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.util.function.Consumer;

@TargetApi(Build.VERSION_CODES.Q)
final class ShaderPicture {
  private static final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Samples the external texture through the SurfaceTexture transform, flipping y so row 0 of the
   * output is the picture's top.
   */
  private static final String COPY =
      "#version 300 es\n"
          + "#extension GL_OES_EGL_image_external_essl3 : require\n"
          + "precision highp float;\nuniform samplerExternalOES picture;\n"
          + "uniform mat4 transform;\nuniform vec2 size;\nout vec4 color;\n"
          + "void main() {\n    vec2 uv = gl_FragCoord.xy / size;\n"
          + "    vec2 tex = (transform * vec4(uv.x, 1.0 - uv.y, 0.0, 1.0)).xy;\n"
          + "    color = texture(picture, tex);\n}\n";
  /**
   * -1 means not linked yet and 0 means linking failed. These are shared by every instance and
   * touched only on the shader thread.
   */
  private static int copyProgram = -1, transformUniform, sizeUniform, vao;

  final int width, height;

  private final RenderNode node = new RenderNode("nsgo-shader-picture");
  private final HardwareRenderer renderer;
  private final SurfaceTexture buffer;
  private final Surface surface;
  private final Runnable updated;
  private final float[] transform = new float[16];
  int texture;
  private int framebuffer;
  private boolean pending, attached;
  /**
   * Volatile because close sets it on the main thread while shader-thread tasks read it.
   */
  private volatile boolean closed;

  ShaderPicture(int width, int height, Runnable updated) {
    this.width = width;
    this.height = height;
    this.updated = updated;
    buffer = new SurfaceTexture(false);
    buffer.setDefaultBufferSize(width, height);
    surface = new Surface(buffer);
    HardwareRenderer created = null;
    try {
      created = new HardwareRenderer();
      created.setOpaque(false);
      created.setSurface(surface);
      created.setContentRoot(node);
      node.setPosition(0, 0, width, height);

      var thread = ShaderNode.threadHandler();
      // Posted before the frame listener is set, so on the same handler the texture is attached
      // before any copy runs.
      thread.post(this::attach);
      buffer.setOnFrameAvailableListener(this::copy, thread);
    } catch (RuntimeException error) {
      // On failure everything created so far is released before rethrowing.
      if (created != null) created.destroy();
      surface.release();
      buffer.release();
      throw error;
    }
    renderer = created;
  }

  boolean take(Consumer<Canvas> draw) {
    if (pending || closed) return false;
    var canvas = node.beginRecording(width, height);
    try {
      draw.accept(canvas);
    } finally {
      node.endRecording();
    }
    var submitted = renderer.createRenderRequest().setWaitForPresent(false).syncAndDraw();
    // Pending only if a frame was really submitted. Dropped, stopped or lost-surface frames return
    // false so the caller can retry.
    pending = (submitted & (HardwareRenderer.SYNC_FRAME_DROPPED
        | HardwareRenderer.SYNC_CONTEXT_IS_STOPPED
        | HardwareRenderer.SYNC_LOST_SURFACE_REWARD_IF_FOUND)) == 0;
    return pending;
  }

  private void attach() {
    if (closed || !ShaderNode.pictureContext()) return;
    var names = new int[1];
    GLES30.glGenTextures(1, names, 0);
    try {
      buffer.attachToGLContext(names[0]);
      attached = true;
    } catch (RuntimeException error) {
      GLES30.glDeleteTextures(1, names, 0);
      Log.w("nsgo", "shader picture surface", error);
    }
  }

  private void copy(SurfaceTexture source) {
    if (closed) return;
    try {
      if (attached && ShaderNode.pictureContext()) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        // Consumes the new frame into the external texture bound to unit 0, where the copy program
        // samples it.
        source.updateTexImage();
        if (prepareCopy()) {
          source.getTransformMatrix(transform);
          GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer);
          GLES30.glViewport(0, 0, width, height);
          GLES30.glUseProgram(copyProgram);
          GLES30.glUniformMatrix4fv(transformUniform, 1, false, transform, 0);
          GLES30.glUniform2f(sizeUniform, width, height);
          GLES30.glBindVertexArray(vao);
          GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3);
          GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        }
      }
    } catch (RuntimeException error) {
      Log.w("nsgo", "shader picture texture", error);
    }
    // Posted even when copying failed or was skipped, so pending is always cleared and capture can
    // continue.
    ui.post(() -> {
      if (closed) return;
      pending = false;
      updated.run();
    });
  }

  private boolean prepareCopy() {
    if (copyProgram == -1) linkCopy();
    if (copyProgram == 0) return false;
    if (texture != 0) return true;

    var names = new int[2];
    GLES30.glGenTextures(1, names, 0);
    GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, names[0]);
    // Immutable storage fixes the texture at the picture's size, so a size change needs a new
    // picture.
    GLES30.glTexStorage2D(GLES30.GL_TEXTURE_2D, 1, GLES30.GL_RGBA8, width, height);
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_NEAREST);
    GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_NEAREST);
    GLES30.glGenFramebuffers(1, names, 1);
    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, names[1]);
    GLES30.glFramebufferTexture2D(
        GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, names[0], 0);
    var complete = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER)
        == GLES30.GL_FRAMEBUFFER_COMPLETE;
    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
    if (complete) {
      texture = names[0];
      framebuffer = names[1];
    } else {
      // An incomplete framebuffer frees both objects and leaves texture 0, so the next copy tries
      // again.
      GLES30.glDeleteTextures(1, names, 0);
      GLES30.glDeleteFramebuffers(1, names, 1);
    }
    return complete;
  }

  private static void linkCopy() {
    copyProgram = ShaderNode.linkProgram(COPY);
    if (copyProgram == 0) return;
    GLES30.glUseProgram(copyProgram);
    GLES30.glUniform1i(GLES30.glGetUniformLocation(copyProgram, "picture"), 0);
    transformUniform = GLES30.glGetUniformLocation(copyProgram, "transform");
    sizeUniform = GLES30.glGetUniformLocation(copyProgram, "size");
    var names = new int[1];
    // Only an empty vertex array is bound; the draw call supplies three vertices with no
    // attributes.
    GLES30.glGenVertexArrays(1, names, 0);
    vao = names[0];
  }

  void close() {
    // Idempotent: only the first call releases anything.
    if (closed) return;
    closed = true;
    renderer.destroy();
    node.discardDisplayList();
    surface.release();
    ShaderNode.threadHandler().post(() -> {
      if (ShaderNode.pictureContext()) {
        if (attached) {
          try {
            buffer.detachFromGLContext();
          } catch (RuntimeException error) {
            Log.w("nsgo", "releasing shader picture surface", error);
          }
        }
        if (texture != 0) {
          GLES30.glDeleteTextures(1, new int[] {texture}, 0);
          GLES30.glDeleteFramebuffers(1, new int[] {framebuffer}, 0);
          texture = 0;
        }
      }
      // Released only after the detach above, on the same thread.
      buffer.release();
    });
  }
}
