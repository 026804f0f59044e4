/*
 * The view a shader effect shows: a TextureView that the shared shader thread renders into with
 * OpenGL ES 3. The engine's fragment shader is linked with a vertex shader that makes one
 * full-screen triangle from gl_VertexID alone, so a draw needs no vertex attributes. Each frame
 * the fragment shader gets the effect's input pictures as sampler2D input0..input3 (texture units
 * 0-3, top row first), size (the output's pixels) and time (seconds since the effect frame was
 * reset). ShaderEffect attaches it over its host and hands it pictures; ShaderPicture shares its
 * thread and EGL context.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;

import java.util.function.Consumer;

final class ShaderNode extends TextureView implements TextureView.SurfaceTextureListener {
  private static final String VERTEX = "#version 300 es\n"
      + "void main() {\n"
      + "  gl_Position = vec4(gl_VertexID == 1 ? 3.0 : -1.0, gl_VertexID == 2 ? 3.0 : -1.0, 0.0, 1.0);\n"
      + "}\n";
  private static final Handler ui = new Handler(Looper.getMainLooper());
  private static Handler thread;
  /** The shared EGL state, made on the shader thread at first use; context stays null if that failed. */
  private static EGLDisplay display;
  private static EGLConfig config;
  private static EGLContext context;
  private static EGLSurface pbuffer;
  private static boolean tried;

  /** 0 and 1 act on the owner, 2 and 5 are owner transitions, 3 acts on the root, 4 is a root transition. */
  int role;
  boolean backwards;
  /** The input slots the shader samples, one bit each. */
  int reads;
  /** Pixels the output reaches past its host on every side. */
  int margin;
  /** A transition runs: frames follow one another until it ends. */
  boolean running;
  /** Run when a new output frame is visible. */
  Runnable pictureShown;
  /** A frame of the current effect is visible; the host shows it in place of its content. */
  boolean shown;
  /** Told, on the main thread, why this shader can't run. */
  Consumer<String> unavailable;

  private String source;
  private ShaderPicture[] inputs;
  private int required;
  private volatile long start = SystemClock.uptimeMillis();
  /** The linked program, 0 for none; set on the shader thread. */
  private volatile int program;
  /** Shader thread only. */
  private int sizeUniform, timeUniform, width, height;
  private EGLSurface window;

  ShaderNode(Context context) {
    super(context);
    setOpaque(false);
    setSurfaceTextureListener(this);
  }

  /** The handler of the shader thread, which does all GL work. */
  static Handler threadHandler() {
    if (thread == null) {
      HandlerThread started = new HandlerThread("nsgo-shader");
      started.start();
      thread = new Handler(started.getLooper());
    }
    return thread;
  }

  /** On the shader thread: makes the shared context current; false when there is none. */
  static boolean pictureContext() {
    if (!tried) {
      tried = true;
      makeContext();
    }
    return context != null && EGL14.eglMakeCurrent(display, pbuffer, pbuffer, context);
  }

  private static void makeContext() {
    display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    int[] version = new int[2], count = new int[1];
    EGLConfig[] configs = new EGLConfig[1];
    if (!EGL14.eglInitialize(display, version, 0, version, 1) || !EGL14.eglChooseConfig(display, new int[] {
        EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
        EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_NONE},
        0, configs, 0, 1, count, 0) || count[0] == 0) return;
    EGLContext made = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
        new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
    EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0], new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
    // A context that names no GL version is no context: what EGL gives where no GPU drives it.
    if (made == null || made.equals(EGL14.EGL_NO_CONTEXT) || !EGL14.eglMakeCurrent(display, surface, surface, made)
        || GLES30.glGetString(GLES30.GL_VERSION) == null) return;
    config = configs[0];
    pbuffer = surface;
    context = made;
  }

  /** On the shader thread: links fragment with the full-screen triangle; the program, or 0. */
  static int linkProgram(String fragment) {
    int vertex = compile(GLES30.GL_VERTEX_SHADER, VERTEX), shader = compile(GLES30.GL_FRAGMENT_SHADER, fragment);
    int linked = GLES30.glCreateProgram();
    GLES30.glAttachShader(linked, vertex);
    GLES30.glAttachShader(linked, shader);
    GLES30.glLinkProgram(linked);
    int[] status = new int[1];
    GLES30.glGetProgramiv(linked, GLES30.GL_LINK_STATUS, status, 0);
    if (status[0] == 0) {
      Log.w("nsgo", "shader program: " + GLES30.glGetShaderInfoLog(shader) + GLES30.glGetProgramInfoLog(linked));
      GLES30.glDeleteProgram(linked);
      linked = 0;
    }
    GLES30.glDeleteShader(vertex);
    GLES30.glDeleteShader(shader);
    return linked;
  }

  private static int compile(int type, String source) {
    int shader = GLES30.glCreateShader(type);
    GLES30.glShaderSource(shader, source);
    GLES30.glCompileShader(shader);
    return shader;
  }

  /** Sets the engine's fragment shader; the shader thread links it, or reports why it can't run. */
  void program(String fragment) {
    if (fragment.equals(source)) return;
    source = fragment;
    threadHandler().post(() -> {
      String failure = link(fragment);
      ui.post(() -> {
        if (failure == null) {
          draw();
        } else if (unavailable != null) {
          unavailable.accept(failure);
        }
      });
    });
  }

  private String link(String fragment) {
    if (!pictureContext()) return "no OpenGL ES 3 context";
    if (program != 0) GLES30.glDeleteProgram(program);
    program = 0;
    int linked = linkProgram(fragment);
    if (linked == 0) return "the shader does not link";
    GLES30.glUseProgram(linked);
    for (int i = 0; i < 4; i++) GLES30.glUniform1i(GLES30.glGetUniformLocation(linked, "input" + i), i);
    sizeUniform = GLES30.glGetUniformLocation(linked, "size");
    timeUniform = GLES30.glGetUniformLocation(linked, "time");
    program = linked;
    return null;
  }

  /** The program is linked in a GL context. */
  boolean available() {
    return program != 0;
  }

  /** Takes the input slots (entries may be null) and the ones a frame needs; null and 0 clear them. */
  void inputs(ShaderPicture[] pictures, int required) {
    inputs = pictures != null ? pictures.clone() : null;
    this.required = required;
    if (pictures != null) draw();
  }

  /** Starts the effect's clock again; the host shows its content until the next frame. */
  void resetEffectFrame() {
    start = SystemClock.uptimeMillis();
    shown = false;
  }

  /** Renders a frame from the current inputs. */
  void draw() {
    ShaderPicture[] pictures = inputs;
    int needed = required;
    threadHandler().post(() -> render(pictures, needed));
  }

  private void render(ShaderPicture[] pictures, int needed) {
    if (window == null || program == 0 || !EGL14.eglMakeCurrent(display, window, window, context)) return;
    for (int i = 0; i < 4; i++) {
      int texture = pictures != null && pictures[i] != null ? pictures[i].texture : 0;
      // A frame waits until every input it needs has been copied.
      if (texture == 0 && (needed & 1 << i) != 0) return;
      GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + i);
      GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture);
    }
    GLES30.glViewport(0, 0, width, height);
    GLES30.glClearColor(0, 0, 0, 0);
    GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
    GLES30.glUseProgram(program);
    GLES30.glUniform2f(sizeUniform, width, height);
    GLES30.glUniform1f(timeUniform, (SystemClock.uptimeMillis() - start) / 1000f);
    GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3);
    if (EGL14.eglSwapBuffers(display, window)) ui.post(this::shown);
  }

  private void shown() {
    shown = true;
    if (pictureShown != null) pictureShown.run();
    if (running) postOnAnimation(this::draw);
  }

  /** Frees the program; the node is not used after. */
  void release() {
    source = null;
    threadHandler().post(() -> {
      if (program != 0 && pictureContext()) GLES30.glDeleteProgram(program);
      program = 0;
    });
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    threadHandler().post(() -> {
      if (pictureContext()) window = EGL14.eglCreateWindowSurface(display, config, surface, new int[] {EGL14.EGL_NONE}, 0);
      this.width = width;
      this.height = height;
    });
    draw();
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    threadHandler().post(() -> {
      this.width = width;
      this.height = height;
    });
    draw();
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    // Released on the shader thread once its EGL surface is gone.
    threadHandler().post(() -> {
      if (window != null && pictureContext()) EGL14.eglDestroySurface(display, window);
      window = null;
      surface.release();
    });
    return false;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {
  }
}
