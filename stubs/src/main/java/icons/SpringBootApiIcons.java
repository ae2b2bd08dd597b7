// Stand-in for the host: icons of the Spring Boot plug-in (blank).
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class SpringBootApiIcons {
  public static final Icon SpringBoot_Overlay = IconLoader.getIcon("/icons/springBootOverlay.svg");
}
