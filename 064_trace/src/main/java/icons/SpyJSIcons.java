/*
 * Holds the tracer's icons as constants, each resolved once, when the class initializes, by
 * passing its resource path and this class to IconLoader.getIcon.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * Icons of the spy-js tracer (blank placeholders where the images are not shipped).
 */
public final class SpyJSIcons {
  public static final Icon Spyjs_nodejs = load("/icons/spyjs/spyjs_nodejs.svg");
  public static final Icon LoadTrace = load("/icons/spyjs/loadTrace.svg");
  public static final Icon SaveTrace = load("/icons/spyjs/saveTrace.svg");
  public static final Icon Close_sessionStop = load("/icons/spyjs/close_sessionStop.svg");
  public static final Icon Remove_all = load("/icons/spyjs/remove_all.svg");
  public static final Icon Remove_all_inactive = load("/icons/spyjs/remove_all_inactive.svg");

  /**
   * Never instantiated; the class only holds constants.
   */
  private SpyJSIcons() {
  }

  /**
   * The class argument tells IconLoader where to look up the path's resources.
   */
  private static Icon load(String path) {
    return IconLoader.getIcon(path, SpyJSIcons.class);
  }
}
