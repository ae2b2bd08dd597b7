/*
 * Loads the Spring Web Flow icons once, as static constants, from PNG resources resolved relative
 * to this class.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class SpringWebflowIcons {
  private static Icon load(String path) {
    return IconLoader.getIcon(path, SpringWebflowIcons.class);
  }

  public static final Icon SpringWebFlow = load("/resources/icons/SpringWebFlow.png");
  public static final Icon SpringWebFlowFile = load("/resources/icons/SpringWebFlowFile.png");
}
