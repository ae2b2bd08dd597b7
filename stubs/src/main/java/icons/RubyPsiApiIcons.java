// Stand-in for the host: the Ruby plug-in's PSI gutter icons (blank here).
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class RubyPsiApiIcons {
  private RubyPsiApiIcons() {
  }

  public static final Icon ActionToView = IconLoader.getIcon("/icons/ruby/gutter/actionToView.svg", RubyPsiApiIcons.class);
  public static final Icon ViewToAction = IconLoader.getIcon("/icons/ruby/gutter/viewToAction.svg", RubyPsiApiIcons.class);
}
