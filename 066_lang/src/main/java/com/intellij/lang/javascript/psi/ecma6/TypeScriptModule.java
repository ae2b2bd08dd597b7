package com.intellij.lang.javascript.psi.ecma6;

import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.stubs.StubElement;

/**
 * Stub-based element; T is left to implementations, bounded only by StubElement.
 */
public interface TypeScriptModule<T extends StubElement> extends JSSourceElement, JSQualifiedNamedElement, JSAttributeListOwner, StubBasedPsiElement<T>, JSExecutionScope {
  /** Whether the element can be exported without an export modifier: it is a named declaration. */
  static boolean isImplicitExportAvailable(@org.jetbrains.annotations.NotNull PsiElement element) {
    return element instanceof com.intellij.lang.javascript.psi.JSPsiElementBase;
  }

  boolean isInternal();

  boolean isAugmentation();

  boolean isGlobalScopeAugmentation();

  String getExternalModuleText();

  boolean isInstantiated();

  /** An external module: declared by a quoted name (declare module "x"), as opposed to a namespace. */
  default boolean isExternal() {
    return getExternalModuleText() != null;
  }

  @Nullable
  PsiElement getNameIdentifier();

  /** A module declared by a quoted name with no body, e.g. declare module "x";: no brace opens a body, directly or in a child block. */
  default boolean isShorthandAmbientModule() {
    if (getExternalModuleText() == null) return false;
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNode().getElementType() == com.intellij.lang.javascript.JSTokenTypes.LBRACE ||
          child.getNode().findChildByType(com.intellij.lang.javascript.JSTokenTypes.LBRACE) != null) {
        return false;
      }
    }
    return true;
  }
}
