// Stand-in for the host: a gutter-mark tooltip that is always the same text (Ruby plug-in).
package org.jetbrains.plugins.ruby.rails.codeInsight.daemon;

import com.intellij.util.Function;

public class StaticTooltipProvider implements Function<Object, String> {
  private final String myTooltip;

  public StaticTooltipProvider(String tooltip) {
    myTooltip = tooltip;
  }

  @Override
  public String fun(Object element) {
    return myTooltip;
  }
}
