// Stand-in for the host: compares two PSI subtrees leaf by leaf.
package com.intellij.codeInsight;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class PsiEquivalenceUtil {
  private PsiEquivalenceUtil() {
  }

  /**
   * Whether the two elements have the same leaves (white space left out): each pair equal by text or by the leaf comparator
   * (0 meaning equal). References are compared by text here, so the resolved-elements comparator is not asked.
   */
  public static boolean areElementsEquivalent(@NotNull PsiElement element1, @NotNull PsiElement element2,
                                              @Nullable Comparator<? super PsiElement> resolvedElementsComparator,
                                              @Nullable Comparator<? super PsiElement> leafElementsComparator) {
    if (leafElementsComparator != null && leafElementsComparator.compare(element1, element2) == 0) return true;
    List<PsiElement> leaves1 = leaves(element1);
    List<PsiElement> leaves2 = leaves(element2);
    if (leaves1.size() != leaves2.size()) return false;
    for (int i = 0; i < leaves1.size(); i++) {
      PsiElement leaf1 = leaves1.get(i);
      PsiElement leaf2 = leaves2.get(i);
      boolean equal = leafElementsComparator != null ? leafElementsComparator.compare(leaf1, leaf2) == 0
                                                     : String.valueOf(leaf1.getText()).equals(leaf2.getText());
      if (!equal) return false;
    }
    return true;
  }

  public static boolean areElementsEquivalent(@NotNull PsiElement element1, @NotNull PsiElement element2) {
    return areElementsEquivalent(element1, element2, null, null);
  }

  private static List<PsiElement> leaves(@NotNull PsiElement element) {
    List<PsiElement> result = new ArrayList<>();
    if (element.getFirstChild() == null) {
      result.add(element);
      return result;
    }
    for (PsiElement leaf = PsiTreeUtil.getDeepestFirst(element); leaf != null && PsiTreeUtil.isAncestor(element, leaf, false);
         leaf = PsiTreeUtil.nextLeaf(leaf)) {
      if (!(leaf instanceof PsiWhiteSpace)) result.add(leaf);
    }
    return result;
  }
}
