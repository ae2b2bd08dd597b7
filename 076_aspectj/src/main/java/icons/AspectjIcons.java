/*
 * Loads the two AspectJ icons from SVG resources on the classpath as interface constants.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * Icons of the AspectJ support.
 */
public interface AspectjIcons {
  Icon Aspect = IconLoader.getIcon("/icons/aspect.svg");
  Icon AspectjOutsideSource = IconLoader.getIcon("/icons/aspectjOutsideSource.svg");
}
