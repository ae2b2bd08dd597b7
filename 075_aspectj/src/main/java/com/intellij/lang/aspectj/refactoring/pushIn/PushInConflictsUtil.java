package com.intellij.lang.aspectj.refactoring.pushIn;

import com.intellij.lang.aspectj.AspectJBundle;
import com.intellij.lang.aspectj.psi.PsiAspect;
import com.intellij.lang.aspectj.psi.PsiInterTypeDeclaration;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiMember;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.MultiMap;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

/**
 * Checks of the Push In refactoring: what would break once the inter-type members sit in their
 * target classes.
 */
public final class PushInConflictsUtil {
  private PushInConflictsUtil() {
  }

  /**
   * A target class that already declares a method of the same signature, or a field of the same
   * name, as a member pushed into it. The inter-type member itself, as the target class shows it,
   * does not count.
   */
  public static void checkNameConflicts(@NotNull Collection<InterTypeUsageInfo> usages, @NotNull MultiMap<PsiElement, String> conflicts) {
    for (InterTypeUsageInfo usage : usages) {
      final PsiInterTypeDeclaration source = usage.getSource();
      final PsiClass target = usage.getTarget();
      PsiMember existing = null;
      String name = null;
      if (source instanceof PsiMethod) {
        existing = target.findMethodBySignature((PsiMethod)source, false);
        name = ((PsiMethod)source).getName();
      }
      else if (source instanceof PsiField) {
        name = ((PsiField)source).getName();
        existing = target.findFieldByName(name, false);
      }
      if (existing != null && existing.getNavigationElement() != source) {
        conflicts.putValue(source, AspectJBundle.message("action.push.in.conflict.exists", target.getName(), name));
      }
    }
  }

  /**
   * An inter-type member that refers to a member of its aspect: the aspect's member stays behind, so
   * the reference would no longer resolve in the target class. Members that are pushed into the same
   * target class go along and do not count.
   */
  public static void checkReferenceConflicts(@NotNull Collection<InterTypeUsageInfo> usages, @NotNull MultiMap<PsiElement, String> conflicts) {
    for (InterTypeUsageInfo usage : usages) {
      final PsiInterTypeDeclaration source = usage.getSource();
      final PsiAspect aspect = PsiTreeUtil.getParentOfType(source, PsiAspect.class);
      if (aspect != null) {
        checkReferences(source, source, aspect, usage.getTarget(), usages, conflicts);
      }
    }
  }

  private static void checkReferences(@NotNull PsiElement element, @NotNull PsiInterTypeDeclaration source, @NotNull PsiAspect aspect,
                                      @NotNull PsiClass target, @NotNull Collection<InterTypeUsageInfo> usages,
                                      @NotNull MultiMap<PsiElement, String> conflicts) {
    for (PsiReference reference : element.getReferences()) {
      final PsiElement resolved = reference.resolve();
      if (resolved != null && PsiTreeUtil.isAncestor(aspect, resolved, true) && !isPushedInto(resolved, target, usages)) {
        conflicts.putValue(source, AspectJBundle.message("action.push.in.conflict.aspect.member", reference.getCanonicalText(), aspect.getName()));
      }
    }
    for (PsiElement child : element.getChildren()) {
      checkReferences(child, source, aspect, target, usages, conflicts);
    }
  }

  private static boolean isPushedInto(@NotNull PsiElement element, @NotNull PsiClass target, @NotNull Collection<InterTypeUsageInfo> usages) {
    for (InterTypeUsageInfo usage : usages) {
      if (usage.getTarget() == target && PsiTreeUtil.isAncestor(usage.getSource(), element, false)) {
        return true;
      }
    }
    return false;
  }
}
