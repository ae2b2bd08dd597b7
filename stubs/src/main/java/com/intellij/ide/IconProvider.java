// Stand-in for the host: gives icons to elements (null lets other providers decide).
package com.intellij.ide;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class IconProvider {
  public abstract @Nullable Icon getIcon(@NotNull PsiElement element, int flags);
}
