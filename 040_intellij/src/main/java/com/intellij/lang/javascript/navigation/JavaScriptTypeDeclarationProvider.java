/*
 * Finds the targets of "go to type declaration" for JavaScript symbols. For a variable it first
 * checks whether the value comes from a required module, either through a require call initializer
 * or a parameter bound to a require argument, and returns that module's exports. Otherwise it
 * takes a JSType from the function's return type, the variable's type or the expression's type. In
 * TypeScript it asks the type parser for the declarations of that type. For a named type it then
 * looks the class up by qualified name, falling back to a name search limited to files of the same
 * dialect. When none of this yields a physical element, the symbol itself is returned.
 */
package com.intellij.lang.javascript.navigation;

import com.intellij.codeInsight.navigation.actions.TypeDeclarationProvider;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.SmartList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavaScriptTypeDeclarationProvider implements TypeDeclarationProvider {
  @Override
  public PsiElement[] getSymbolTypeDeclarations(@NotNull PsiElement symbol) {
    // Elements that are not named get null rather than an array holding the symbol.
    if (!(symbol instanceof JSNamedElement)) return null;

    JSType type = null;
    if (symbol instanceof JSFunction) {
      type = ((JSFunction)symbol).getReturnType();
    }
    else if (symbol instanceof JSVariable) {
      // Module exports take priority over the variable's own type, and a non-empty result is
      // returned at once.
      final Collection<PsiElement> constructors = findReferencedModuleConstructors((JSVariable)symbol);
      if (!constructors.isEmpty()) {
        return constructors.toArray(PsiElement.EMPTY_ARRAY);
      }
      type = ((JSVariable)symbol).getJSType();
    } else if (symbol instanceof JSExpression) {
      type = JSResolveUtil.getExpressionJSType((JSExpression)symbol);
    }

    // TypeScript results win only when non-empty; otherwise control falls through to the
    // named-type lookup below.
    if (DialectDetector.isTypeScript(symbol)) {
      final Collection<? extends PsiElement> elements = TypeScriptTypeParser.resolveElementsByType(type);
      final PsiElement[] results = elements.toArray(PsiElement.EMPTY_ARRAY);
      if (results.length > 0) {
        return results;
      }
    }

    if (type instanceof JSNamedType) {
      final PsiFile containingFile = symbol.getContainingFile();
      final String s = type.getResolvedTypeText();
      // Records whether the symbol's file is ActionScript, so the name search below can keep only
      // files of the same dialect.
      final boolean ecmaL4 = DialectDetector.isActionScript(containingFile);

      final GlobalSearchScope scope = JSResolveUtil.getResolveScope(containingFile);
      // The dialect's class resolver is tried first with the resolved type text; the broader name
      // search runs only when this finds nothing.
      PsiElement item = JSDialectSpecificHandlersFactory.forElement(symbol).getClassResolver().findClassByQName(s, symbol);

      if (item == null) {
        List<JSPsiElementBase> result = new ArrayList<>();

        // only elements from files of the same dialect (ActionScript or not) are taken
        JSClassResolver.processElementsByNameIncludingImplicit(s, scope, false, namedElement -> {
          final boolean ecmalL4File = DialectDetector.isActionScript(namedElement.getContainingFile());
          if (ecmalL4File != ecmaL4) return true;
          // Inserting at index 0 reverses the processing order, so the element picked below is the
          // last match processed: if A then B match, the list is [B, A] and B is chosen.
          result.add(0, namedElement);
          return true;
        });

        if (!result.isEmpty()) {
          item = result.get(0);
        }
      }

      // Non-physical elements are not offered as targets; the code falls back to the symbol
      // instead.
      if (item != null && item.isPhysical()) return new PsiElement[] {item};
    }

    return new PsiElement[] {symbol};
  }

  @NotNull
  private static Collection<PsiElement> findReferencedModuleConstructors(final JSVariable element) {
    if (element instanceof JSParameter) {
      final JSLiteralExpression argument = JSSymbolUtil.getParameterInitializationIfRequireArgument((JSParameter)element);
      if (argument != null) {
        final PsiReference[] references = argument.getReferences();
        final Collection<PsiElement> modules = JSFileReferencesUtil.getMostPriorityModules(element, references);
        for (final PsiElement resolve : modules) {
          if (resolve instanceof JSFile) {
            Collection<? extends PsiElement> exportedElements = JSResolveUtil.getExportedElements((JSFile) resolve);
            // A module with no exports yields the file itself, so navigation still lands
            // somewhere.
            final Collection<PsiElement> collection = exportedElements.isEmpty()
                                                      ? Collections.singleton(resolve)
                                                      : Collections.unmodifiableCollection(exportedElements);
            return collection;
          }
        }
      }
    } else {
      final JSExpression initializer = element.getInitializer();
      if (initializer instanceof JSCallExpression) {
        return findReferencedModuleConstructorIfRequireCall((JSCallExpression)initializer);
      }
    }
    final List<PsiElement> list = Collections.emptyList();
    return list;
  }

  @NotNull
  private static Collection<PsiElement> findReferencedModuleConstructorIfRequireCall(@NotNull final JSCallExpression callExpression) {
    final Collection<PsiElement> result = new SmartList<>();

    final PsiElement module = CommonJSUtil.findReferencedModuleIfRequireCall(callExpression);
    if (module instanceof JSFile) {
      final Collection<? extends PsiElement> exportedElements = JSResolveUtil.getExportedElements((JSFile)module);
      for (PsiElement exportedElement : exportedElements) {
        if (exportedElement instanceof JSDefinitionExpression) {
          final String reference = ((JSDefinitionExpression)exportedElement).getInitializerReference();
          if (reference != null) {
            final PsiElement element = JSStubBasedPsiTreeUtil.resolveLocally(reference, exportedElement);
            if (element != null) {
              result.add(element);
              // Skips adding the export itself, so each export adds exactly one element.
              continue;
            }
          }
        }

        if (exportedElement != null) {
          result.add(exportedElement);
        }
      }
    }
    // Falls back to the module element when no exports were collected, including when it is not a
    // JSFile; a null module leaves the result empty.
    if (result.isEmpty() && module != null) {
      result.add(module);
    }

    return result;
  }
}
