/*
 * Marks JavaScript usages whose reference does not resolve strictly as dynamic, and leaves those
 * usages unchecked by default in the refactoring preview tab. The same test runs twice: when a
 * usage is added, and again when the view decides exclusion. A usage counts as dynamic only when
 * its element has exactly one reference covering the usage's range.
 */
package com.intellij.lang.javascript.findUsages;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.util.ProperTextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageInfo2UsageAdapter;
import com.intellij.usages.UsageView;
import com.intellij.usages.impl.UsageViewElementsListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSUsageViewElementsListener implements UsageViewElementsListener {
  @Override
  public void beforeUsageAdded(@NotNull final Usage usage) {
    // Only adapters wrapping a UsageInfo carry the element and range the dynamic check needs.
    if (!(usage instanceof UsageInfo2UsageAdapter)) return;

    final UsageInfo usageInfo = ((UsageInfo2UsageAdapter)usage).getUsageInfo();
    if (isJavaScriptDynamicUsage(usageInfo)) {
      usageInfo.setDynamicUsage(true);
    }
  }

  @Override
  public boolean isExcludedByDefault(@NotNull final UsageView view, @NotNull final Usage usage) {
    final String tabText = RefactoringBundle.message("usageView.tabText");
    final String title = view.getPresentation().getTabText();

    // Default exclusion applies only in the view whose tab text matches the refactoring preview
    // title; other views include everything.
    if (!tabText.equals(title)) return false;
    if (!(usage instanceof UsageInfo2UsageAdapter)) return false;

    final UsageInfo usageInfo = ((UsageInfo2UsageAdapter)usage).getUsageInfo();

    // Requires the flag set in beforeUsageAdded and the live check to both hold.
    return usageInfo.isDynamicUsage() && isJavaScriptDynamicUsage(usageInfo);
  }

  public static boolean isJavaScriptDynamicUsage(@NotNull final UsageInfo usageInfo) {
    final PsiReference ref = extractReference(usageInfo);
    // Returns true only for a found reference whose resolve is not strict; a usage with no single
    // matching reference is never dynamic.
    if (ref != null && !JSResolveUtil.isResolveStrict(ref)) {
      return true;
    }
    return false;
  }

  @Nullable
  private static PsiReference extractReference(@NotNull final UsageInfo usageInfo) {
    final PsiElement usageInfoElement = usageInfo.getElement();
    if (!(usageInfoElement instanceof JSElement)) {
      return null;
    }
    final ProperTextRange rangeInElement = usageInfo.getRangeInElement();
    if (rangeInElement == null) return null;
    // Looks for the one reference whose range equals the usage range exactly. With no match, null
    // is returned, and a second match returns null at once.
    PsiReference found = null;
    for (PsiReference ref : usageInfoElement.getReferences()) {
      if (rangeInElement.equals(ref.getRangeInElement())) {
        if (found == null) {
          found = ref;
        } else {
          // more than one reference at this range - ambiguous
          return null;
        }
      }
    }

    return found;
  }
}
