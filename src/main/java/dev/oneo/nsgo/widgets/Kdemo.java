/*
 * The receiver of the demo widget kind. AppWidgets finds it in the manifest by its widgets.K name
 * and its kind meta-data, and does all its work: the engine draws the widget by writing
 * NSGoWidgets/demo/timeline.json.
 */
package dev.oneo.nsgo.widgets;

import dev.oneo.nsgo.AppWidgets;

public final class Kdemo extends AppWidgets {
}
