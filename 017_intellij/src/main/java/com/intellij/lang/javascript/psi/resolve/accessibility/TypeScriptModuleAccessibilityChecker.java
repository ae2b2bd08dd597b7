/*
 * Decides whether a TypeScript declaration inside a module or namespace can be seen from the place
 * that refers to it. checkImpl returns null when access is allowed or the rule does not apply, and
 * a message key when it is denied. Only exportable elements whose export scope is a TypeScript
 * module are examined; a non-public, unexported one passes only as a class member, when it is
 * itself a module inside an implicit module, or when an unqualified reference sits inside the
 * module. isAvailable limits the checker to TypeScript resolves.
 */
package com.intellij.lang.javascript.psi.resolve.accessibility;

import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImplicitModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptModuleAccessibilityChecker extends JSAccessibilityChecker {
  public static final TypeScriptModuleAccessibilityChecker INSTANCE = new TypeScriptModuleAccessibilityChecker();

  /**
   * The element kinds this checker handles, returned by getSuitableClasses as one shared immutable
   * list.
   */
  private final Collection<Class<? extends JSElement>> myClasses = ContainerUtil
    .immutableList(JSVariable.class, JSFunction.class, TypeScriptImportStatement.class, TypeScriptClass.class,
                   TypeScriptInterface.class, TypeScriptEnum.class, TypeScriptTypeAlias.class, TypeScriptModule.class);

  @Override
  @NotNull
  protected Collection<Class<? extends JSElement>> getSuitableClasses() {
    return myClasses;
  }

  @Override
  @Nullable
  protected String checkImpl(@Nullable PsiElement place, @NotNull PsiElement element) {
    // Without a place there is nothing to compare against, so access is allowed.
    if (place == null) {
      return null;
    }

    if (!ES6PsiUtil.isElementCanBeExported(element)) {
      return null;
    }
    
    // Implicit TypeScriptModuleImpl is a file
    if (element instanceof TypeScriptImplicitModule) {
      return null;
    }

    PsiElement parent = ES6PsiUtil.getExportScope(element);
    // Declarations at file level or in any other scope are not restricted by this checker.
    if (!(parent instanceof TypeScriptModule)) {
      return null;
    }

    JSAttributeListOwner owner = (JSAttributeListOwner)element;
    JSAttributeList attributeList = owner.getAttributeList();
    // An element is restricted only when it has an attribute list, its access type is not PUBLIC,
    // and it is not exported by name, default or assignment; an element without an attribute list
    // counts as accessible.
    if (attributeList != null && attributeList.getAccessType() != JSAttributeList.AccessType.PUBLIC && !ES6ImportHandler.isExportedWithNameOrDefaultOrAssignment(owner)) {
      if (element instanceof JSVariable || element instanceof JSFunction) {
        PsiElement context = element.getContext();
        // A variable sits inside its var statement, so the check moves up one more level to reach
        // a possible class.
        if (context instanceof JSVarStatement) {
          context = context.getContext();
        }
        // Variables and functions that are class members are accepted here.
        if (context instanceof JSClass) {
          return null;
        }
      }

      final TypeScriptModule module = (TypeScriptModule)parent;

      // In namespace merging, implicit module is accessible to explicit modules declared in the same file
      if (element instanceof TypeScriptModule && module instanceof TypeScriptImplicitModule) {
        return null;
      }

      // From inside the module only unqualified references are allowed; a qualified reference such
      // as M.x, written within M to a non-exported x, still falls through to the message key.
      if (PsiTreeUtil.isContextAncestor(module, place, false)
          && (!(place instanceof JSReferenceExpression) || ((JSReferenceExpression)place).getQualifier() == null)) {
        return null;
      }

      return "javascript.element.is.not.accessible.message";
    }

    return null;
  }

  @Override
  public boolean isAvailable(AccessibilityProcessingHandler handler, SinkResolveProcessor processor) {
    // Depends on the dialect the result sink took from its place.
    return processor.getResultSink().isTypeScript();
  }
}
