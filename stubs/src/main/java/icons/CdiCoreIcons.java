// Stand-in for the host: icons of the CDI plug-in (blank).
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class CdiCoreIcons {
  public static final Icon CdiBean = IconLoader.getIcon("/icons/cdiBean.svg");
  public static final Icon Inject = IconLoader.getIcon("/icons/inject.svg");
}
