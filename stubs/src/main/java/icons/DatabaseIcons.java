// Stand-in for the host: icons of the database plug-in (blank).
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class DatabaseIcons {
  public static final Icon Sql = IconLoader.getIcon("/icons/sql.svg");
}
