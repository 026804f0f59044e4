/*
 * A native component that the embedding app supplies. The app registers a Factory under a name on
 * NsgoView; when the engine places a native element of that name, the view asks the factory for a
 * component and shows its view. Props, animated values and commands arrive as plain Java values
 * (Map, List, String, Number, Boolean or null), on the main thread.
 */
package dev.oneo.nsgo;

import android.content.Context;
import android.view.View;

public interface NsgoComponent {
  /** Makes one component for a placed element. */
  interface Factory {
    NsgoComponent create(Context context);
  }

  /** The view shown in the layout. */
  View view();

  void setProp(String name, Object value);

  void setAnimatedColor(String name, int argb);

  void setAnimatedNumber(String name, double value);

  void command(String name, Object args);

  /** The element is gone; release what the component holds. */
  void destroy();
}
