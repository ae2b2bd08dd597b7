/*
 * Holds icons loaded once, at class initialization, from resources resolved through this class's
 * loader.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class SpringMvcApiIcons {

  private static Icon load(final String path) {
    return IconLoader.getIcon(path, SpringMvcApiIcons.class);
  }

  public static final Icon SpringWeb = load("/icons/SpringWeb.png");
  public static final Icon WebOverlay = load("/icons/WebOverlay.png");
}
