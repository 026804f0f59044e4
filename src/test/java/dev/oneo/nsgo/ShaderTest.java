package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** GL doesn't run here: what runs is everything up to it, and the shader finds no GL context. */
@RunWith(RobolectricTestRunner.class)
public class ShaderTest {
  /** A 100 point box (1) holding a box (2), and a shader (3). */
  static final String TREE = "send BATCH item:ITEM_CREATE:1{u8:KIND_VIEW} item:ITEM_CREATE:2{u8:KIND_VIEW} item:ITEM_INSERT:0{i32:1 i32:-1}"
      + " item:ITEM_INSERT:1{i32:2 i32:-1} item:ITEM_FRAME:1{f32:0 f32:0 f32:100 f32:100} item:ITEM_FRAME:2{f32:10 f32:10 f32:50 f32:50}"
      + " item:ITEM_CREATE:3{u8:KIND_SHADER}";

  @Test
  public void transitionCoversTheContentUntilItEnds() throws Exception {
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // A forward transition of box 1 (role 2) reading slots 2 and 3, 4 points past its edges.
        TREE + " item:ITEM_SHADER:3{i32:1 u8:2 u8:12 f32:4 str:\"void main() {}\"}",
        "expect HOST",
        // Once laid out, it starts, snapshotting the box, and box 2 moves under it in the same batch.
        "send BATCH item:ITEM_SHADER_TRANSITION:3{u8:1 u8:0} item:ITEM_FRAME:2{f32:40 f32:40 f32:50 f32:50}",
        "expect HOST",
        "send BATCH item:ITEM_SHADER_TRANSITION:3{u8:0 u8:0}",
        "sleep 2000");
    ViewGroup root = (ViewGroup) engine.view().getChildAt(0);
    engine.until("box 1 laid out", () -> root.getChildCount() == 1 && root.getChildAt(0).getWidth() > 0);
    // Not running yet: the shader stays off.
    assertEquals(1, ((ViewGroup) root.getChildAt(0)).getChildCount());
    engine.view().handle("laid out", (args, reply) -> reply.resolve(null));
    engine.until("the transition's shader over box 1", () -> root.getChildCount() == 1
        && ((ViewGroup) root.getChildAt(0)).getChildCount() == 2);
    NsgoView.Group box = (NsgoView.Group) root.getChildAt(0);
    ShaderNode shader = (ShaderNode) box.getChildAt(1);
    assertSame(shader, box.effect.shader);
    assertEquals(-Math.round(4 * engine.view().density()), ((ViewGroup.MarginLayoutParams) shader.getLayoutParams()).leftMargin);
    engine.view().handle("started", (args, reply) -> reply.resolve(null));

    engine.until("the shader gone at the transition's end", () -> shader.getParent() == null);
    assertNull(box.effect);
    assertEquals(1, box.getChildCount());
    assertEquals(Math.round(40 * engine.view().density()), ((ViewGroup.MarginLayoutParams) box.getChildAt(0).getLayoutParams()).leftMargin);
  }

  @Test
  public void shaderWithoutGlReportsItselfUnavailableAndReleaseRemovesIt() throws Exception {
    String effect = "item:ITEM_SHADER:3{i32:1 u8:1 u8:1 f32:0 str:\"void main() {}\"}";
    EngineHarness engine = EngineHarness.start(
        "expect ENVIRONMENT",
        // An effect on box 1 (role 1) reading its picture.
        TREE + " " + effect,
        "expect EVENT",
        "expect HOST",
        "send SHADER_RELEASE i32:3",
        // The released shader is no element any more: this is ignored.
        "send BATCH " + effect,
        "send HOST_CALL u8:1 i32:5 str:\"missing\" str:\"null\" u8:0",
        "expect HOST");
    // EVENT_ERROR on element 3: "no OpenGL ES 3 context".
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=000000030f00000016");
    NsgoView.Group box = (NsgoView.Group) ((ViewGroup) engine.view().getChildAt(0)).getChildAt(0);
    ShaderNode shader = (ShaderNode) box.getChildAt(1);
    assertSame(shader, box.effect.shader);
    engine.view().handle("seen", (args, reply) -> reply.resolve(null));

    engine.await("^< HOST\\(10\\) len=\\d+ hex=0300000005");
    assertNull(shader.getParent());
    assertNull(box.effect);
  }
}
