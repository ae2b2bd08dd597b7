// Stand-in for the host: creates CSS elements from text; no CSS parser here, so nothing is created.
package com.intellij.psi.css;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CssElementFactory {
  public static CssElementFactory getInstance(@NotNull Project project) {
    return new CssElementFactory();
  }

  public @Nullable CssRuleset createRuleset(@NotNull String selector, CssDeclaration @NotNull [] declarations, @Nullable Language language) {
    return null;
  }
}
