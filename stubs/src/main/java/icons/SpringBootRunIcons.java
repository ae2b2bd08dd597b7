// Stand-in for the host: icons of the Spring Boot run support (blank).
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class SpringBootRunIcons {
  public static final Icon SpringBoot = IconLoader.getIcon("/icons/springBoot.svg");
  public static final Icon SpringBootEndpoint = IconLoader.getIcon("/icons/springBootEndpoint.svg");
}
