/*
 * Exposes the Spring icons as constants. Each one is loaded once, when the class initialises, by
 * IconLoader, which resolves its path against this class's resources.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * Icons of the Spring support.
 */
public class SpringApiIcons {
  private static Icon load(final String path) {
    return IconLoader.getIcon(path, SpringApiIcons.class);
  }

  public static final Icon FileSet = load("/icons/fileSet.png");
  public static final Icon SpringProfile = load("/icons/springProfile.png");
  public static final Icon SpringProperty = load("/icons/springProperty.png");
}
