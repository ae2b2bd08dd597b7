// Stand-in for the host: the Ruby plug-in's JavaScript-side icons (blank here).
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class RubyJavascriptDebuggerIcons {
  private RubyJavascriptDebuggerIcons() {
  }

  public static final Icon Channel = IconLoader.getIcon("/icons/ruby/channel.svg", RubyJavascriptDebuggerIcons.class);
}
