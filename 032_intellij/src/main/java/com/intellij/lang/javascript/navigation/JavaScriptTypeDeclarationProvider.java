/*
 * Finds the declaration of a JavaScript symbol's type for "go to type declaration". Functions use
 * their return type and expressions their inferred type. Variables are first checked for holding a
 * module loaded through require, in which case that module's exported element is the answer.
 * Otherwise the type text is looked up as a qualified class by the dialect's resolver. If that
 * fails, a name search over the file's resolve scope is used, limited to files of the same
 * ActionScript-or-not kind as the symbol's file. When nothing physical is found, the symbol itself
 * is returned; non-named elements yield null.
 */
package com.intellij.lang.javascript.navigation;

import com.intellij.codeInsight.navigation.actions.TypeDeclarationProvider;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaScriptTypeDeclarationProvider implements TypeDeclarationProvider {

  @Override
  public PsiElement[] getSymbolTypeDeclarations(@NotNull PsiElement symbol) {
    if (!(symbol instanceof JSNamedElement)) {
      // Null signals that this provider does not handle the element at all, unlike the
      // single-element fallback at the end.
      return null;
    }
    JSType resolvedType = null;
    if (symbol instanceof JSFunction) {
      resolvedType = ((JSFunction)symbol).getReturnType();
    }
    else if (symbol instanceof JSVariable) {
      // The module check runs before the type lookup, so a variable bound to a required module
      // navigates to that module's export rather than to its declared type.
      final PsiElement module = findReferencedModuleConstructor((JSVariable)symbol);
      if (module != null) {
        return new PsiElement[] { module };
      }
      resolvedType = ((JSVariable)symbol).getType();
    }
    else if (symbol instanceof JSExpression) {
      resolvedType = JSResolveUtil.getExpressionJSType((JSExpression)symbol);
    }
    if (resolvedType != null) {
      final PsiFile psiFile = symbol.getContainingFile();
      final String typeText = resolvedType.getResolvedTypeText();

      final boolean ecmaL4 = JSResolveUtil.isActionScript(psiFile);
      GlobalSearchScope resolveScope = JSResolveUtil.getResolveScope(psiFile);
      // The qualified-name lookup goes through the resolver for the symbol's own dialect and is
      // tried before the broader name search.
      PsiElement result = JSDialectSpecificHandlersFactory.forElement(symbol).getClassResolver().findClassByQName(typeText, symbol);
      if (result == null) {
        final List<JSPsiElementBase> resolvedClasses = new ArrayList<JSPsiElementBase>();

        JSClassResolver.processElementsByNameIncludingImplicit(typeText, resolveScope, false,
                                                                     new Processor<JSPsiElementBase>() {
                                                                       public boolean process(JSPsiElementBase resolved) {
                                                                         final boolean ecmalL4File = JSResolveUtil.isActionScript(resolved.getContainingFile());
                                                                         // Candidates from a file of the other kind are
                                                                         // skipped; returning true keeps the search going
                                                                         // rather than stopping it.
                                                                         if (ecmalL4File != ecmaL4) return true;//we shouldn't add
                                                                         // Inserting at index 0 reverses the order, so get(0)
                                                                         // below picks the last matching candidate the search
                                                                         // reported.
                                                                         resolvedClasses.add(0, resolved);
                                                                         return true;
                                                                       }
                                                                     }
        );
        if (!resolvedClasses.isEmpty()) {
          result = resolvedClasses.get(0);
        }
      }
      // Non-physical results are rejected, and control falls through to returning the symbol
      // itself.
      if (result != null && result.isPhysical()) {
        return new PsiElement[] {result};
      }
    }
    return new PsiElement[] { symbol };
  }

  @Nullable
  private static PsiElement findReferencedModuleConstructor(JSVariable element) {
    if (element instanceof JSParameter) {
      // Only a parameter whose initialization comes from a require argument is considered; any
      // other parameter yields null.
      JSLiteralExpression expr = JSSymbolUtil.getParameterInitializationIfRequireArgument((JSParameter)element);
      if (expr != null) {
        PsiReference[] references = expr.getReferences();
        if (references.length > 0) {
          // Of the literal's references, only the last one is resolved and treated as the module.
          PsiElement module = references[references.length - 1].resolve();
          if (module instanceof JSFile) {
            return JSResolveUtil.getExportedElement((JSFile)module);
          }
        }
      }
    }
    else {
      // For ordinary variables, only an initializer that is a call expression can name a module.
      JSExpression expression = element.getInitializer();
      if (expression instanceof JSCallExpression) {
        return findReferencedModuleConstructorIfRequireCall((JSCallExpression)expression);
      }
    }
    return null;
  }

  @Nullable
  private static PsiElement findReferencedModuleConstructorIfRequireCall(@NotNull JSCallExpression callExpression) {
    final PsiElement module = JSResolveUtil.findReferencedModuleIfRequireCall(callExpression);
    if (module instanceof JSFile) {
      return JSResolveUtil.getExportedElement((JSFile)module);
    }
    // A resolved module that is not a JavaScript file is returned unchanged; null passes through
    // when nothing was found.
    return module;
  }
}
