/*
 * Computes the non-smart completion items for a reference or indexed property access, pushes them
 * into the result set and returns them to the caller. The qualifier decides the route. A locally
 * resolvable qualifier is handled by walking local declarations into a CompletionResultSink;
 * otherwise the qualifier's type is evaluated through a dialect-specific QualifiedItemProcessor.
 * When neither route yields a usable answer, a VariantsProcessor adds sink results, indexed
 * symbols and its final results. pushVariants drops items whose lookup string the smart pass
 * already offered.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionData;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.javascript.JSFileReference;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSConditionalCompilationDefinitionsProvider;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.VariantsProcessor;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

class JSReferenceCompletionUtil {

  @SuppressWarnings({"ConstantConditions","AssertWithSideEffects"})
  @NotNull
  public static Iterable calcDefaultVariants(@NotNull JSExpression expression,
                                             PsiFile containingFile,
                                             final boolean ecma,
                                             @NotNull final Set<String> pushedSmartVariants,
                                             @NotNull CompletionResultSet resultSet) {
    assert expression instanceof JSReferenceExpression ||
           expression instanceof JSIndexedPropertyAccessExpression;
    // For an indexed access the qualifier comes from getQualifier_2. For the implementation class
    // it is the resolve qualifier, and otherwise it is the plain qualifier. It may be null for an
    // unqualified reference.
    JSExpression referenceExpression =
      expression instanceof JSIndexedPropertyAccessExpression
      ? ((JSIndexedPropertyAccessExpression)expression).getQualifier_2()
      : expression instanceof JSReferenceExpressionImpl
        ? ((JSReferenceExpressionImpl)expression).getResolveQualifier()
        : ((JSReferenceExpression)expression).getQualifier();
    // Both routes below collect into this sink, and the fallback at the end reads whatever it
    // holds.
    final CompletionResultSink sink = new CompletionResultSink(expression);

    final PsiElement parent = expression.getParent();

    if (JSReferenceExpressionImpl.isLocalResolveQualifier(referenceExpression)) {
      // For a reference that is a self reference of its parent, the only suggestion is a name
      // derived from the file. This is offered only for qualified named elements other than
      // package statements.
      if (expression instanceof JSReferenceExpression && JSResolveUtil.isSelfReference(parent, expression)) {
        if ((parent instanceof JSQualifiedNamedElement) && !(parent instanceof JSPackageStatement)) {

          List<Object> results = new SmartList<Object>();

          // A variable whose enclosing element found by findParent is a class gets no suggestion,
          // so an empty list is pushed.
          if (!(parent instanceof JSVariable) ||
              !(JSResolveUtil.findParent(parent) instanceof JSClass)
              ) {
            VirtualFile file = containingFile.getOriginalFile().getVirtualFile();
            String name = JSFileReference.getFileNameWithoutExtension(file.getName(), JSFileReference.IMPLICIT_EXTENSIONS);
            if (DialectDetector.isTypeScript(containingFile)) {
              // In TypeScript the name is turned into a type-style word: "my-widget.service"
              // becomes "My Widget Service" and then "MyWidgetService" once spaces are removed.
              name = capitalizeWords(name);
            }
            results.add(name);
          }

          return pushVariants(results, pushedSmartVariants, resultSet);
        }
        return Collections.emptyList();
      }

      final SinkResolveProcessor sinkResolveProcessor = new SinkResolveProcessor(sink);
      // Local declarations visible from the expression are fed through the processor into the
      // sink.
      JSReferenceExpressionImpl.doProcessLocalDeclarations(expression, referenceExpression, sinkResolveProcessor, ecma, true, null);

      // In ECMAScript L4 the sink is trusted only if processing met no any-typed access and no
      // dynamic classes. Conditional compilation constants are appended to the sink's results.
      if (ecma && !sinkResolveProcessor.processingEncounteredAnyTypeAccess() && !sinkResolveProcessor.isEncounteredDynamicClasses()) {
        final List results = sink.getResultsAsObjects();

        Iterable result = expression instanceof JSReferenceExpression
                          ? ContainerUtil.concat(results, conditionalCompilationVars((JSReferenceExpression)expression))
                          : results; 
        return pushVariants(result, pushedSmartVariants, resultSet);
      }
      else {
        // TypeScript uses the sink too, except when the qualifier is a this expression whose
        // context element is not a class. Any other case falls through to the VariantsProcessor
        // below.
        if (DialectDetector.isTypeScript(containingFile) &&
            (!(referenceExpression instanceof JSThisExpression) || JSContextResolver.findContextElement((JSThisExpression)referenceExpression) instanceof JSClass)
          ) {
          final List resultsAsObjects = sink.getResultsAsObjects();
          return pushVariants(resultsAsObjects, pushedSmartVariants, resultSet);
        }
      }
    }
    else {
      QualifiedItemProcessor<?> itemProcessor =
        JSDialectSpecificHandlersFactory.forElement(expression).createCompletionItemProcessor(sink, containingFile);

      // The type of the original qualifier is evaluated against the original file, and the
      // processor records members and a resolve state.
      JSTypeEvaluator.evaluateTypes(
        BaseJSSymbolProcessor.getOriginalQualifier(referenceExpression),
        containingFile.getOriginalFile(),
        itemProcessor
      );

      // Because && binds tighter than ||, the processor results are used in three cases: Resolved
      // in any dialect; Undefined in TypeScript or ECMAScript L4; or PrefixUnknown in ECMAScript
      // L4 only.
      boolean useProcessorResults = itemProcessor.resolved == QualifiedItemProcessor.TypeResolveState.Resolved ||
                                    itemProcessor.resolved == QualifiedItemProcessor.TypeResolveState.Undefined &&
                                    (DialectDetector.isTypeScript(containingFile) || ecma)
                                    ||
                                    itemProcessor.resolved == QualifiedItemProcessor.TypeResolveState.PrefixUnknown && ecma
        ;

      if (useProcessorResults) {
        final List resultsAsObjects = sink.getResultsAsObjects();
        return pushVariants(resultsAsObjects, pushedSmartVariants, resultSet);
      }
    }

    // Each source below adds its own collection, and they are concatenated at the end into the
    // returned iterable.
    final List<Collection<LookupElement>> result = ContainerUtil.newArrayList();

    final VariantsProcessor processor = new VariantsProcessor(containingFile, expression, false, resultSet);

    final List<PsiElement> results = sink.getResults();
    if (results != null) {
      final List<LookupElement> elements = sink.resultsToLookupElements(results);
      processor.populateCompletionList(elements, DialectDetector.isTypeScript(containingFile), resultSet);
      result.add(elements);
    }

    // Only non-L4 code collects references already used in the current scope. The flag tells
    // whether the expression is qualified.
    if (!ecma) processor.collectReferencesUsedInCurrentScope(expression, referenceExpression != null);
    // processIndexedSymbols returning false means the indexed symbols were cut off. The lookup
    // then restarts on any prefix change and tells the user to type more.
    boolean tooMuch = !JSReferenceCompletionContributor.processIndexedSymbols(expression, processor, resultSet, result);

    if (tooMuch) {
      handleOverflow(resultSet);
    }

    // Conditional compilation constants are added here only for an unqualified ECMAScript L4
    // reference, and they go through pushVariants so smart names are skipped.
    if (referenceExpression == null && ecma && expression instanceof JSReferenceExpression) {
      List<LookupElement> vars = conditionalCompilationVars((JSReferenceExpression)expression);
      pushVariants(vars, pushedSmartVariants, resultSet);
      result.add(vars);
    }

    // The processor's final results are populated last; concat joins the collections lazily in the
    // order added.
    result.add(finishCompletion(resultSet, processor));
    return ContainerUtil.concat(result);
  }

  public static String capitalizeWords(String name) {
    return StringUtil.capitalizeWords(name, "-.", true, false).replace(" ", "");
  }

  protected static void handleOverflow(@NotNull CompletionResultSet resultSet) {
    resultSet.restartCompletionOnAnyPrefixChange();
    resultSet.addLookupAdvertisement("Not all variants are shown, please type more letters to see the rest");
  }

  protected static Collection<LookupElement> finishCompletion(@NotNull CompletionResultSet resultSet, VariantsProcessor processor) {
    final Collection<LookupElement> result = processor.getFinalResults();
    processor.populateCompletionList(result, false, resultSet);
    return result;
  }
  
  @NotNull
  private static List<LookupElement> conditionalCompilationVars(JSReferenceExpression expression) {
    JSReferenceExpression namespaceReference = JSReferenceExpressionImpl.getNamespaceReference(expression);
    // If the namespace part of the reference resolves to itself, only constants from that
    // namespace are listed; otherwise every provider's constants are listed.
    return namespaceReference != null && namespaceReference.resolve() == namespaceReference
           ? getConditionalCompilationConstantNamesForNamespace(expression, namespaceReference.getReferenceName())
           : getAllConditionalCompilationConstants(expression);
  }

  @NotNull
  private static List<LookupElement> getAllConditionalCompilationConstants(PsiElement place) {
    List<LookupElement> result = new ArrayList<>();
    final Set<String> constants = ContainerUtil.newHashSet();
    for (JSConditionalCompilationDefinitionsProvider provider : JSConditionalCompilationDefinitionsProvider.EP_NAME.getExtensions()) {
      for (String name : provider.getAllConstants(ModuleUtilCore.findModuleForPsiElement(place))) {
        // The set keeps a name reported by several providers from being added twice. Each added
        // name gets the conditional compilation lookup priority.
        if (constants.add(name)) {
          final LookupElementBuilder elementBuilder = LookupElementBuilder.create(name, name);
          result.add(JSCompletionUtil.withJSLookupPriority(elementBuilder, JSLookupPriority.CONDITIONAL_COMPILATION_CONSTANTS_PRIORITY));
        }
      }
    }
    return result;
  }

  @NotNull
  private static List<LookupElement> getConditionalCompilationConstantNamesForNamespace(PsiElement place, String namespaceName) {
    // Names from every provider for the given namespace are gathered into plain builders, in
    // provider order.
    return Arrays.stream(JSConditionalCompilationDefinitionsProvider.EP_NAME.getExtensions())
      .flatMap(provider -> provider.getConstantNamesForNamespace(ModuleUtilCore.findModuleForPsiElement(place), namespaceName).stream())
      .map(name -> LookupElementBuilder.create(name))
      .collect(Collectors.toList());
  }

  /**
   * Each item is converted to a LookupElement and added with the default insert handler, unless
   * its lookup string is in populatedVariants. The unfiltered input is returned, so the caller
   * still sees skipped items.
   */
  @NotNull
  private static Iterable pushVariants(@NotNull Iterable variants,
                                       final Set<String> populatedVariants,
                                       @NotNull CompletionResultSet result) {
    for (Object item : variants) {
      LookupElement element = com.intellij.codeInsight.completion.CompletionData.objectToLookupItem(item);
      if (populatedVariants.contains(element.getLookupString())) {
        continue;
      }
      JSReferenceCompletionProvider.addVariant(JSInsertHandler.DEFAULT, element, result);
    }

    return variants;
  }
}
