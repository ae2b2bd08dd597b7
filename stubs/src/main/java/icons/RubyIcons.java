// Stand-in for the host: the Ruby plug-in's icons (blank here).
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class RubyIcons {
  private RubyIcons() {
  }

  public static final class Ruby {
    public static final class Nodes {
      public static final Icon Symbol = IconLoader.getIcon("/icons/ruby/nodes/symbol.svg", RubyIcons.class);
    }
  }
}
