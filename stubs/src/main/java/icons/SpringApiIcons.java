// Stand-in for the host: icons of the Spring plug-in (blank).
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class SpringApiIcons {
  public static final Icon FileSet = IconLoader.getIcon("/icons/fileSet.svg");

  public static final Icon SpringProfile = IconLoader.getIcon("/icons/springProfile.svg");
}
