/*
 * Supplies the goto-target list renderer for JS named elements and returns null for every other
 * element. The renderer sends each element through getDistinctElement before computing its text,
 * location, icon or sort key. A function that belongs to a class is therefore shown, and sorted,
 * as that class.
 */
package com.intellij.lang.javascript.search;

import com.intellij.codeInsight.navigation.GotoTargetHandler;
import com.intellij.codeInsight.navigation.GotoTargetRendererProvider;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiElement;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class JSGotoTargetRendererProvider implements GotoTargetRendererProvider {
  public PsiElementListCellRenderer getRenderer(@NotNull final PsiElement element,
                                                @NotNull final GotoTargetHandler.GotoData gotoData) {
    if (element instanceof JSNamedElement) {
      return new JSClassListCellRenderer();
    }
    return null;
  }

  public static class JSClassListCellRenderer extends PsiElementListCellRenderer<JSPsiNamedElementBase> {
    public String getElementText(JSPsiNamedElementBase element) {
      element = getDistinctElement(element);

      String name = element.getName();

      // Elements without a name are listed as "anonymous".
      return name != null ? name : "anonymous";
    }

    protected String getContainerText(JSPsiNamedElementBase element, final String name) {
      element = getDistinctElement(element);

      final ItemPresentation presentation = element.getPresentation();
      // The container text is the presentation's location string, or null when the element has no
      // presentation.
      return presentation != null ? presentation.getLocationString() : null;
    }

    protected Icon getIcon(PsiElement element) {
      element = getDistinctElement(element);

      return super.getIcon(element);
    }

    @Override
    protected int getIconFlags() {
      // Asks for icons with the visibility marker layered on.
      return Iconable.ICON_FLAG_VISIBILITY;
    }

    @NotNull
    public Comparable getComparingObject(JSPsiNamedElementBase element) {
      element = getDistinctElement(element);

      Comparable comparingObject = super.getComparingObject(element);
      // Enforces the @NotNull contract at runtime by throwing instead of returning null.
      if (comparingObject == null) {
        throw new IllegalStateException("@NotNull method com/intellij/lang/javascript/search/JSGotoTargetRendererProvider$JSClassListCellRenderer.getComparingObject must not return null");
      }
      return comparingObject;
    }

    /**
     * Only functions are replaced: a function with a containing class becomes that class, while a
     * function with no containing class and any non-function are returned unchanged.
     */
    private static <T extends PsiElement> T getDistinctElement(T element) {
      if (element instanceof JSFunction) {
        JSClass clazz = JSUtils.getMemberContainingClass(element);
        element = clazz != null ? (T)clazz : element;
      }

      return element;
    }
  }
}
