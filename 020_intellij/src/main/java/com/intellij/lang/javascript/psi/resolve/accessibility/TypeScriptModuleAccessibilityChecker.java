/*
 * Reports a non-public declaration inside a TypeScript module when it is referenced from outside
 * that module, returning "javascript.element.is.not.accessible.message". checkImpl runs a chain of
 * early exits, each returning null: no place, public or missing attributes, an element that cannot
 * be exported, an implicit module, a class member, no enclosing module, a module inside an
 * implicit module, or a place within the module. Only a reference that passes all of these gets
 * the key. The checker runs only for TypeScript result sinks.
 */
package com.intellij.lang.javascript.psi.resolve.accessibility;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptModuleAccessibilityChecker extends JSAccessibilityChecker {

  public static final TypeScriptModuleAccessibilityChecker INSTANCE = new TypeScriptModuleAccessibilityChecker();

  /**
   * Unlike the other checkers, this list is an instance field, but it still lives once inside the
   * shared INSTANCE.
   */
  private Collection<Class<? extends JSElement>> myClasses =
    ContainerUtil.newArrayList(JSVariable.class,
                 JSFunction.class,
                 TypeScriptClass.class,
                 TypeScriptInterface.class,
                 TypeScriptEnum.class,
                 TypeScriptTypeAlias.class,
                 TypeScriptModule.class);

  @NotNull
  @Override
  protected Collection<Class<? extends JSElement>> getSuitableClasses() {
    return myClasses;
  }

  /**
   * Returns true only for attribute-list owners that are not type members, parameters, properties
   * or TypeScript type nodes. checkImpl uses it to skip elements that cannot carry an export.
   */
  public static boolean checkElementCanBeExported(@NotNull PsiElement element) {
    return element instanceof JSAttributeListOwner &&
            !(element instanceof TypeScriptTypeMember) &&
            !(element instanceof JSParameter) &&
            !(element instanceof JSProperty) &&
            !(element instanceof TypeScriptType);
  }

  @Nullable
  @Override
  protected String checkImpl(@Nullable PsiElement place, @NotNull PsiElement element) {
    if (place == null) {
      return null;
    }
    // The cast is unchecked, so every element passed in must be a JSAttributeListOwner or this
    // line throws. A missing attribute list, or PUBLIC access, is never flagged.
    JSAttributeList attributeList = ((JSAttributeListOwner)element).getAttributeList();
    if (attributeList == null || attributeList.getAccessType() == JSAttributeList.AccessType.PUBLIC) {
      return null;
    }
    // This test runs after the cast, so it filters semantics, not types, and implicit modules are
    // excluded too.
    if (!checkElementCanBeExported(element) ||
        element instanceof TypeScriptImplicitModule) {
      return null;
    }

    // A variable or function whose parent is a class, after stepping over an enclosing var
    // statement, is a class member and is not flagged here.
    if (element instanceof JSVariable || element instanceof JSFunction) {
      PsiElement elementParent = element.getParent();
      if (elementParent instanceof JSVarStatement) {
        elementParent = elementParent.getParent();
      }
      if (elementParent instanceof JSClass) {
        return null;
      }
    }

    // Only declarations whose top-level container is a TypeScriptModule go on; a declaration in
    // any other container returns null.
    PsiElement parent = TypeScriptPsiUtil.getTopLevelContainer(element);
    if (!(parent instanceof TypeScriptModule)) {
      return null;
    }

    TypeScriptModule module = (TypeScriptModule)parent;
    // A module whose top-level container is an implicit module is not reported.
    if (element instanceof TypeScriptModule && module instanceof TypeScriptImplicitModule) {
      return null;
    }

    // With strict set to false, the module counts as its own ancestor. For example, for a
    // non-public x declared in namespace N, a place anywhere inside N gives null, while a place
    // outside N falls through to the key.
    if (PsiTreeUtil.isAncestor(module, place, false)) {
      return null;
    }

    return "javascript.element.is.not.accessible.message";
  }

  @Override
  public boolean isAvailable(AccessibilityProcessingHandler handler, SinkResolveProcessor resolveProcessor) {
    return resolveProcessor.getResultSink().isTypeScript();
  }
}
