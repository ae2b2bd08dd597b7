// Stand-in for the host: icons of the database plug-in (blank).
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class DatabaseIcons {
  public static final Icon Add = IconLoader.getIcon("/icons/add.svg");
  public static final Icon Add_hover = IconLoader.getIcon("/icons/add_hover.svg");
  public static final Icon Sql = IconLoader.getIcon("/icons/sql.svg");
}
