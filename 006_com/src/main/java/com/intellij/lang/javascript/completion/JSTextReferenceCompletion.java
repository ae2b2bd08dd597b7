/*
 * Collects completion variants for a text reference, such as a string literal or a JSDoc type
 * reference. When the reference uses the ActionScript index, it resolves into a sink, optionally
 * restricted to inheritors of the reference's base classes, and adds those items directly.
 * Otherwise, and always for literals, it gathers "smart" items from the string literal contributor
 * and any enclosing indexed access. calcDefaultVariants then feeds smart, local, locally resolved
 * and indexed items through one VariantsProcessor. When smart items exist outside ActionScript,
 * every other group is demoted to lowest priority.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionUtil;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.impl.ActionScriptTextReference;
import com.intellij.lang.javascript.psi.impl.ActionScriptTextReferenceResolver;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.impl.PublicInheritorFilter;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocReference;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.VariantsProcessor;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSTextReferenceCompletion {
  /**
   * localResults stays null unless the index path runs, and calcDefaultVariants skips that group
   * when it is null.
   */
  static void addVariants(final JSTextReference reference, @NotNull CompletionParameters completionParameters, @NotNull CompletionResultSet resultSet) {
    PsiElement element = reference.getElement();

    PsiFile containingFile = element.getContainingFile();
    List<LookupElement> localResults = null;
    boolean newResolveAndCompletion = reference.useActionScriptIndex(containingFile);
    if (newResolveAndCompletion) {
      final CompletionResultSink resultSink = new CompletionResultSink(containingFile, resultSet.getPrefixMatcher());

      // Only an ActionScriptTextReference can carry base class names; any other reference gets an
      // empty array, so no class filter is installed.
      String[] baseClassFqns = (reference instanceof ActionScriptTextReference)
                               ? ((ActionScriptTextReference)reference).getBaseClassFqns() : ArrayUtilRt.EMPTY_STRING_ARRAY;
      if (baseClassFqns.length > 0) {
        // The filter must be set before processToSink, because the sink applies it while results
        // are added.
        setCompletionFilter(resultSink, baseClassFqns, containingFile);
      }

      ActionScriptTextReferenceResolver.processToSink(reference, containingFile, resultSink);

      localResults = resultSink.getResultsAsObjects();

      resultSet.addAllElements(localResults);
      forceQualifyIfNeeded(reference, localResults);
    }

    // A literal takes this path even after the index path, so its index results reach
    // calcDefaultVariants as localResults and are merged with the smart items.
    if (!newResolveAndCompletion || element instanceof JSLiteralExpression) {
      List<LookupElement> smartResults = new ArrayList<>();

      if (element instanceof JSLiteralExpression) {
        // The cast requires that the contributor registered for the element's language is a
        // JSSmartCompletionContributor.
        JSSmartCompletionContributor contributor = (JSSmartCompletionContributor)JSSmartCompletionContributor.EP_NAME.forLanguage(
          DialectDetector.languageOfElement(element));
        List<LookupElement> stringLiteralResults = contributor.getStringLiteralVariants((JSExpression)element, true);

        if (stringLiteralResults != null) {
          smartResults.addAll(stringLiteralResults);
        }
      }

      PsiElement parent = element.getParent();
      if (parent instanceof JSIndexedPropertyAccessExpression) {
        // The consumer does nothing, so these items are only collected and then merged into
        // smartResults, which counts them as smart items rather than emitting them directly.
        TextReferencePropertiesCollector innerSet = new TextReferencePropertiesCollector(resultSet.getPrefixMatcher(), result -> {});
        // The third argument is true only when the file is written in ECMA_SCRIPT_L4.
        JSReferenceCompletionUtil.calcDefaultVariants(
          (JSExpression)parent,
          containingFile,
          containingFile.getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4,
          new HashSet<>(),
          completionParameters,
          innerSet
        );
        smartResults.addAll(innerSet.getCollectedItems());
      }

      calcDefaultVariants(reference, containingFile, localResults, smartResults, completionParameters, resultSet);
      if (reference instanceof JSDocReference) {
        addJSDocPredefinedTypes(reference, resultSet);
      }
    }
  }

  /**
   * Adds the built-in type names only for the primary reference inside a JSDoc tag value, and
   * offers import() only where the dialect supports import declarations.
   */
  private static void addJSDocPredefinedTypes(JSTextReference reference, CompletionResultSet set) {
    PsiElement element = reference.getElement();
    if (element instanceof JSDocTagValue && reference.isPrimary()) {
      set.addElement(JSCompletionUtil.withJSLookupPriority(LookupElementBuilder.create("boolean"), JSLookupPriority.SMART_PRIORITY));
      set.addElement(JSCompletionUtil.withJSLookupPriority(LookupElementBuilder.create("function"), JSLookupPriority.SMART_PRIORITY));
      set.addElement(JSCompletionUtil.withJSLookupPriority(LookupElementBuilder.create("number"), JSLookupPriority.SMART_PRIORITY));
      set.addElement(JSCompletionUtil.withJSLookupPriority(LookupElementBuilder.create("string"), JSLookupPriority.SMART_PRIORITY));
      if (DialectDetector.hasFeature(element, JSLanguageFeature.IMPORT_DECLARATIONS)) {
        set.addElement(JSCompletionUtil.withJSLookupPriority(LookupElementBuilder.create("import()")
                                                               .withInsertHandler(JSInsertHandler.DEFAULT),
                                                             JSLookupPriority.NON_CONTEXT_KEYWORDS_PRIORITY));
      }
    }
  }

  /**
   * Groups are added in a fixed order: smart items first, before setAddOnlyCompleteMatches, then
   * local results, then locally resolved variants, then indexed symbols. Those last steps are
   * skipped by the early returns for literal types and for non-extended completion that already
   * has smart items.
   */
  public static void calcDefaultVariants(@NotNull JSTextReference reference,
                                         final PsiFile containingFile,
                                         final List<LookupElement> localResults,
                                         final List<? extends LookupElement> smartResults,
                                         @NotNull CompletionParameters parameters,
                                         @NotNull CompletionResultSet resultSet) {
    PsiElement referenceElement = reference.getElement();
    boolean hasSmartItems = smartResults.size() > 0;
    // Completion runs on a copy of the file. The canonical text of the reference at the same
    // offset in the original element lets the processor treat a declaration with that qualified
    // name as the original element.
    PsiElement originalElement = CompletionUtil.getOriginalElement(referenceElement);
    String originalQualifiedName = null;

    if (originalElement != null) {
      PsiReference ref = originalElement.findReferenceAt(reference.getRangeInElement().getStartOffset());

      if (ref != null) originalQualifiedName = ref.getCanonicalText();
    }

    final String finalOriginalQualifiedName = originalQualifiedName;
    VariantsProcessor processor = new VariantsProcessor(containingFile, referenceElement, false, parameters, resultSet) {
      @Override
      protected boolean isOriginalElement(@NotNull JSPsiElementBase element) {
        return super.isOriginalElement(element) ||
               (finalOriginalQualifiedName != null && finalOriginalQualifiedName.equals(element.getQualifiedName()));
      }
    };
    // For a reference such as a.b.C the qualifier is a.b, whose namespace type hierarchy is
    // searched. An unqualified reference outside ActionScript searches the global type instead.
    JSQualifiedName qualifier = reference.getQualifiedName().getParent();
    if (qualifier != null) {
      JSNamespace ns = JSNamedTypeFactory.createNamespace(qualifier, JSContext.UNKNOWN, reference.getElement(), true);
      processor.addTypeHierarchy(ns);
    }
    else if (!DialectDetector.isActionScript(containingFile)) {
      processor.getTypeInfo().addGlobalType();
    }

    if (hasSmartItems) {
      processor.populateCompletionList(smartResults, false, resultSet);
    }

    // Smart items were added before this call, so the complete-match restriction applies only to
    // the groups added later.
    processor.setAddOnlyCompleteMatches();

    // Partial results are allowed only for unqualified literals.
    if (qualifier == null && referenceElement instanceof JSLiteralExpression) {
      processor.allowPartialResults();
    }

    if (localResults != null) {
      if (hasSmartItems) patchResultPrioritiesAndDecorations(containingFile, localResults);
      processor.populateCompletionList(localResults, false, resultSet);
    }

    if (referenceElement instanceof JSLiteralExpression) {
      // For an expected type such as 'a' | 'b', the early return below leaves only the items
      // gathered so far.
      JSType expectedType =
        JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)referenceElement, JSExpectedTypeKind.EXPECTED);

      // If a literal's expected type is a literal type or a union of only literal types, or a quoted
      // literal is completed automatically (invocation count 0), only the items added so far are shown.
      if (isLiteralOrLiteralUnion(expectedType)) return;
      if (((JSLiteralExpression)referenceElement).isQuotedLiteral() && parameters.getInvocationCount() == 0) return;
    }

    PsiElement context = containingFile.getContext();
    // Local variants are collected only when the file has a context or the reference is primary.
    if (context != null || reference.isPrimary()) {
      CompletionResultSink sink = new CompletionResultSink(referenceElement, resultSet.getPrefixMatcher());
      SinkResolveProcessor<CompletionResultSink> localProcessor = new SinkResolveProcessor<>(sink);
      reference.processLocalVariants(localProcessor);

      List<LookupElement> processorResults = sink.getResultsAsObjects();

      if (processorResults.size() > 0) {
        if (hasSmartItems) patchResultPrioritiesAndDecorations(containingFile, processorResults);
        processor.populateCompletionList(processorResults, false, resultSet);
      }
    }

    // When smart items exist, indexed symbols are searched only in extended completion.
    if (!smartResults.isEmpty() && !parameters.isExtendedCompletion()) return;
    List<Collection<LookupElement>> populatedResults = new ArrayList<>();

    // A false result from processIndexedSymbols ends completion before the processor's final
    // results are added.
    boolean stop = !JSReferenceCompletionContributor.processIndexedSymbols(referenceElement, processor, resultSet, populatedResults);
    if (stop) return;

    // The final results are copied into a new list because patchResultPrioritiesAndDecorations
    // replaces entries in place.
    List<LookupElement> results = new ArrayList<>(processor.getFinalResults());
    if (hasSmartItems) patchResultPrioritiesAndDecorations(containingFile, results);

    processor.populateCompletionList(results, false, resultSet);
  }

  /**
   * For 'a' | 'b' every member is a literal, so the result is true. For 'a' | string the result is
   * false because string is not a literal type.
   */
  private static boolean isLiteralOrLiteralUnion(JSType type) {
    return JSTypeUtils.isLiteralType(type, true) ||
           type instanceof JSUnionType && ((JSUnionType)type).getTypes().stream().allMatch(t -> JSTypeUtils.isLiteralType(t, true));
  }

  /**
   * Outside ActionScript each entry is replaced by a wrapper with the lowest priority, so smart
   * items rank above it. In ActionScript the list is left unchanged.
   */
  private static void patchResultPrioritiesAndDecorations(PsiFile containingFile, List<LookupElement> results) {
    boolean reWrapResults = !DialectDetector.isActionScript(containingFile);
    if (reWrapResults) {
      for (int i = 0; i < results.size(); ++i) {
        LookupElement element = results.get(i);
        results.set(i, JSCompletionUtil.withJSLookupPriority(element, JSLookupPriority.LOWEST_PRIORITY));
      }
    }
  }

  private static void forceQualifyIfNeeded(JSTextReference reference, List<LookupElement> results) {
    // Forcing qualification applies only to a primary ActionScriptTextReference that accepts only
    // fully qualified names.
    boolean isOnlyFqns = reference instanceof ActionScriptTextReference && ((ActionScriptTextReference)reference).isOnlyFqns();

    if (isOnlyFqns && reference.isPrimary()) {
      for (Object result : results) {
        if (result instanceof LookupElement) {
          JSLookupUtilImpl.setForceQualify((LookupElement)result);
        }
      }
    }
  }

  /**
   * Without a module no filter is installed, so every class is accepted. One name uses its
   * PublicInheritorFilter directly. Several names are OR-ed, so a class passes if any single
   * filter accepts it.
   */
  private static void setCompletionFilter(CompletionResultSink resultSink, @NotNull String[] baseClassFqns, PsiFile containingFile) {
    Module module = ModuleUtilCore.findModuleForPsiElement(containingFile);
    if (module != null) {
      GlobalSearchScope scope = GlobalSearchScope.moduleWithLibrariesScope(module);
      Condition<JSClass> filter;

      if (baseClassFqns.length == 1) {
        filter = new PublicInheritorFilter(module.getProject(), baseClassFqns[0], scope, false);
      }
      else {
        List<Condition<JSClass>> conditions =
          ContainerUtil.map(baseClassFqns, fqn -> new PublicInheritorFilter(module.getProject(), fqn, scope, false));
        filter = aClass -> {
          for (Condition<JSClass> condition : conditions) {
            if (condition.value(aClass)) return true;
          }
          return false;
        };
      }
      resultSink.acceptOnlyClasses(filter);
    }
  }
}
