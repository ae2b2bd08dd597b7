package com.intellij.lang.javascript.modules;

import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPsiElementPointer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The names that follow an imported name at the place it is used (`b` and `c` in `a.b.c`), with the reference they
 * end at; an import fix may import the last of them and replace that reference.
 */
public class JSPlaceTail {
  private final @NotNull SmartPsiElementPointer<? extends PsiElement> myReference;
  private final String @NotNull [] myStrings;

  public JSPlaceTail(@NotNull SmartPsiElementPointer<? extends PsiElement> reference, String @NotNull ... strings) {
    myReference = reference;
    myStrings = strings;
  }

  public String @NotNull [] getStrings() {
    return myStrings;
  }

  /** The last name of the tail. */
  public String getLast() {
    return myStrings[myStrings.length - 1];
  }

  /** The reference the tail ends at, to be replaced by the imported name; null once it is gone. */
  public @Nullable PsiElement getTailToReplaceReference() {
    return myReference.getElement();
  }
}
