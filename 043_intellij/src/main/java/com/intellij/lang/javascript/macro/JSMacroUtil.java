package com.intellij.lang.javascript.macro;

import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashSet;
import java.util.Set;

/** What the JavaScript live-template macros read from the place a template is expanded at. */
public final class JSMacroUtil {
  private JSMacroUtil() {
  }

  /** The element where the template variable starts; null where there is none. */
  @Nullable
  public static PsiElement getElementFromContext(@NotNull ExpressionContext context) {
    return context.getPsiElementAtStartOffset();
  }

  /** The named declarations visible where the template variable starts, class members included. */
  public static JSNamedElement @NotNull [] getNamedElementsVisibleAt(@NotNull ExpressionContext context) {
    return getNamedElementsVisibleAt(context, true);
  }

  /**
   * The named declarations visible where the template variable starts, walking from the innermost scope out to the
   * file; members of classes are left out unless {@code includeClassMembers}.
   */
  public static JSNamedElement @NotNull [] getNamedElementsVisibleAt(@NotNull ExpressionContext context, boolean includeClassMembers) {
    PsiElement place = getElementFromContext(context);
    if (place == null) return new JSNamedElement[0];
    Set<JSNamedElement> result = new LinkedHashSet<>();
    JSResolveUtil.treeWalkUp(new PsiScopeProcessor() {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        if (element instanceof JSNamedElement &&
            (includeClassMembers || PsiTreeUtil.getParentOfType(element, JSClass.class, true, JSFunction.class) == null)) {
          result.add((JSNamedElement)element);
        }
        return true;
      }
    }, place, null, place);
    return result.toArray(new JSNamedElement[0]);
  }
}
