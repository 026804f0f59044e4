/*
 * Drives the demo widget end to end. A script makes the engine write a timeline file for the demo
 * kind. A bound widget is then refreshed through an update broadcast, and the tests read the view
 * that Robolectric's widget manager holds for widget 5. One test checks that the entry in effect
 * is drawn and that tapping it sends its url back to the engine. The other checks the fallback
 * shown when the timeline's version is not accepted.
 */
package dev.oneo.nsgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import dev.oneo.nsgo.widgets.Kdemo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The shadow of the application's widget manager, where widget 5 is bound and its rendered view
   * is read back.
   */
  private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

  /** Starts the engine on a script that writes timeline as the demo kind's timeline, then refreshes widget 5. */
  private EngineHarness refresh(String timeline) throws Exception {
    EngineHarness engine = EngineHarness.start(
        "write ${NSGO_WIDGETS_DIR}/demo/timeline.json json:" + timeline,
        "expect EVENT 20000");
    // Binding waits for the engine to report writing the file, so the refresh below reads this
    // timeline rather than none.
    engine.await("^> write .*/NSGoWidgets/demo/timeline.json$");
    ComponentName demo = new ComponentName(app, Kdemo.class);
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = demo;
    widgets.addBoundWidget(5, info);
    // The broadcast is aimed at Kdemo's component. The wait below counts the widget as ready only
    // once its icon holds a bitmap, not merely once a view exists.
    app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(demo));
    engine.until("rendered", () -> widgets.getViewFor(5) != null
        && ((ImageView) widgets.getViewFor(5).findViewById(android.R.id.icon)).getDrawable() instanceof BitmapDrawable);
    return engine;
  }

  @Test
  public void timelineEntryInEffectIsRenderedAndItsTapOpensTheUrl() throws Exception {
    // The entry dated 0 is already in effect and the other carries a much larger date, so "Now" is
    // the one shown and tapped.
    EngineHarness engine = refresh("{\"v\":1,\"entries\":["
        + "{\"date\":0,\"url\":\"app://now\",\"view\":{\"t\":\"text\",\"text\":\"Now\"}},"
        + "{\"date\":4102444800,\"url\":\"app://later\",\"view\":{\"t\":\"text\",\"text\":\"Later\"}}]}");
    View widget = widgets.getViewFor(5);
    assertEquals("Now", widget.findViewById(android.R.id.icon).getContentDescription().toString());
    assertTrue(widget.findViewById(android.R.id.content).performClick());
    // The tap starts an activity, and handing that intent back to the activity as a new intent is
    // how the engine hears of it.
    engine.controller.newIntent(shadowOf(app).getNextStartedActivity());
    // EVENT_OPEN_URL (0x37) with the entry's url.
    engine.await("^< EVENT\\(3\\) len=\\d+ hex=0000000037\\w* \"app://now\"$");
  }

  @Test
  public void invalidTimelineShowsTheWidgetsLabelAndDescription() throws Exception {
    // Version 2 is not accepted, so the widget falls back to its label and description joined by a
    // comma.
    refresh("{\"v\":2}");
    assertEquals("NSGo demo, Shows what the app puts on its timeline",
        widgets.getViewFor(5).findViewById(android.R.id.icon).getContentDescription().toString());
  }
}
