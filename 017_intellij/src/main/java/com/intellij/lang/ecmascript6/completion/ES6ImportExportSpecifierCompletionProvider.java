/*
 * Supplies completion inside the braces of an import or export declaration. A result sink gathers
 * candidate elements, rejecting module augmentations and names already listed in the same
 * declaration. A variants processor adds inner aliases of the types the specifier is processed
 * against. Both result lists are merged into the completion result. An import that still lacks its
 * from clause also gets exported variants from ES6ImportCompletionUtil, which is given the items
 * already added.
 */
package com.intellij.lang.ecmascript6.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ecmascript6.psi.ES6ExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.completion.JSLookupUtilImpl;
import com.intellij.lang.javascript.completion.JSReferenceCompletionContributor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.resolve.VariantsProcessor;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.typescript.completion.ES6ImportCompletionUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportExportSpecifierCompletionProvider extends CompletionProvider<CompletionParameters> {
  @Override
  protected void addCompletions(@NotNull final CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    PsiElement element = parameters.getPosition().getParent();
    // Relies on the position's parent being a specifier; the assert checks that.
    assert element instanceof ES6ImportExportSpecifier;
    final ES6ImportExportSpecifier specifier = (ES6ImportExportSpecifier)element;

    ResultSink sink = createResultSink(specifier);
    // processSpecifier fills the sink with candidates and returns the types whose inner aliases
    // are added to the processor below.
    List<JSType> types = ES6PsiUtil.processSpecifier(specifier, sink);

    VariantsProcessor processor = new VariantsProcessor(element.getContainingFile(), element, true, parameters, result);

    ES6PsiUtil.addInnerAliases(types, processor);
    JSReferenceCompletionContributor.processCompeteMatchedElements(processor);

    // Sink items come first, then the processor's. The same iterable is passed on below, so the
    // exported-variants step can see what is already offered.
    Iterable<LookupElement> addedElements = ContainerUtil.concat(buildResult(sink.getResults()), processor.getFinalResults());
    result.addAllElements(addedElements);

    ES6ImportExportDeclaration importExportDeclaration = specifier.getDeclaration();
    // This runs only for an import with no from clause yet, such as 'import { fo' typed before a
    // module is named.
    if (importExportDeclaration instanceof ES6ImportDeclaration && ((ES6ImportDeclaration)importExportDeclaration).getFromClause() == null) {
      ES6ImportCompletionUtil.addExportedVariants(specifier, addedElements, result);
    }
  }

  /**
   * Returns the names of the other specifiers of the declaration, skipping the current
   * specifier and a specifier that directly follows it.
   */
  @NotNull
  private static Set<String> getExistingElements(@Nullable ES6ImportExportDeclaration declaration,
                                                 @NotNull final ES6ImportExportSpecifier current) {
    Stream<ES6ImportExportSpecifier> specifiers = null;
    // The specifier right after the current one is also excluded, so its name is not removed from
    // the suggestions.
    PsiElement element = JSRefactoringUtil.skipWhitespaces(current.getNextSibling(), /*forward*/true);
    ES6ImportExportSpecifier mergedSpecifier = element instanceof ES6ImportExportSpecifier ? (ES6ImportExportSpecifier)element : null;
    if (declaration instanceof ES6ImportDeclaration) {
      specifiers = Arrays.stream(((ES6ImportDeclaration)declaration).getImportSpecifiers());
    }
    if (declaration instanceof ES6ExportDeclaration) {
      specifiers = Arrays.stream(((ES6ExportDeclaration)declaration).getExportSpecifiers());
    }
    // A null declaration, or one that is neither an import nor an export, gives an empty set, so
    // the sink filters nothing by name.
    if (specifiers == null) {
      return Collections.emptySet();
    }

    // Specifiers with no reference name are dropped. For 'import { a, b, | }', the set is {a, b}.
    return specifiers
      .filter(el -> el != current && el != mergedSpecifier)
      .map(el -> el.getReferenceName())
      .filter(el -> el != null)
      .collect(Collectors.toSet());
  }

  @NotNull
  public static ResultSink createResultSink(@NotNull ES6ImportExportSpecifier specifier) {
    Set<String> existingElements = getExistingElements(specifier.getDeclaration(), specifier);

    ResultSink resultSink = new ResultSink(specifier) {
      @Override
      public boolean accepts(PsiElement element) {
        // A module augmentation itself is never offered.
        if (element instanceof TypeScriptModule && ((TypeScriptModule)element).isAugmentation()) {
          return false;
        }

        // Names already in the declaration are rejected so the same binding is not offered twice.
        if (element instanceof PsiNamedElement && existingElements.contains(((PsiNamedElement)element).getName())) {
          return false;
        }

        // An exportable TypeScript element whose external module is an augmentation is rejected
        // too.
        if (ES6PsiUtil.isElementCanBeExported(element) && DialectDetector.isTypeScript(element)) {
          PsiElement module = ES6PsiUtil.findExternalModule(element);
          if (module instanceof TypeScriptModule && ((TypeScriptModule)module).isAugmentation()) {
            return false;
          }
        }

        // Anything not rejected above is judged by the base sink's own test.
        return super.accepts(element);
      }

      @Override
      public String getName() {
        return null;
      }
    };

    return resultSink;
  }

  @NotNull
  private static List<LookupElement> buildResult(@Nullable List<PsiElement> elements) {
    // A null list yields no items.
    if (elements == null) return Collections.emptyList();

    List<LookupElement> result = new ArrayList<>(elements.size());
    for (PsiElement element : elements) {
      // A specifier among the results is replaced by its resolve target; if it does not resolve,
      // the specifier itself is kept.
      if (element instanceof ES6ImportExportSpecifier) {
        PsiElement resolve = ((ES6ImportExportSpecifier)element).resolve();
        if (resolve != null) {
          element = resolve;
        }
      }
      // Elements without a name cannot become lookup items and are skipped.
      if (!(element instanceof PsiNamedElement)) continue;

      result.add(JSLookupUtilImpl.createLookupElement((PsiNamedElement)element));
    }
    return result;
  }
}
