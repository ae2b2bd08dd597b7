// Stand-in for the host: a group of the Find Usages view named after a named element, shown with an icon.
package com.intellij.usages;

import com.intellij.psi.PsiNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public class PsiNamedElementUsageGroupBase<T extends PsiNamedElement> implements UsageGroup {
  private final T myElement;
  private final Icon myIcon;

  public PsiNamedElementUsageGroupBase(@NotNull T element, @Nullable Icon icon) {
    myElement = element;
    myIcon = icon;
  }

  /** The element's name; an element without a name is shown as "<anonymous>". */
  public @NotNull String getPresentableName() {
    String name = myElement.getName();
    return name != null ? name : "<anonymous>";
  }
}
