/*
 * Holds the plugin's icons as static constants, loaded from paths resolved against this class.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class RSIcons {

  private static Icon load(String path) {
    return IconLoader.getIcon(path, RSIcons.class);
  }

  public static final Icon WebServicesClass = load("/resources/icons/WebServicesClass.png");

}
