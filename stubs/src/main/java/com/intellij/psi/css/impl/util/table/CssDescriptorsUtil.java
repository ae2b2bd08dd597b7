// Stand-in for the host: finds the CSS descriptor provider of a context.
package com.intellij.psi.css.impl.util.table;

import com.intellij.psi.PsiElement;
import com.intellij.psi.css.CssElementDescriptorProvider;
import org.jetbrains.annotations.Nullable;

public final class CssDescriptorsUtil {
  private CssDescriptorsUtil() {
  }

  public static @Nullable CssElementDescriptorProvider findDescriptorProvider(@Nullable PsiElement context) {
    return null;
  }
}
