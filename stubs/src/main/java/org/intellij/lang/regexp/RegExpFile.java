// Stand-in for the host: a regular expression's own file (injected into a literal).
package org.intellij.lang.regexp;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public interface RegExpFile extends PsiFile {
  /** The capturing groups of the expression, in order. */
  @NotNull Collection<PsiElement> getGroups();
}
