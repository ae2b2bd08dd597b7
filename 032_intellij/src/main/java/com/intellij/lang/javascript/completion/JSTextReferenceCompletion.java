/*
 * Builds the completion list for a JavaScript text reference. addVariants takes one of two paths,
 * or both: the index path fills a CompletionResultSink through the reference, optionally filtered
 * to public inheritors of base classes, and turns its PSI results into lookup elements. The
 * default path, calcDefaultVariants, merges local, in-file and indexed symbols in a
 * VariantsProcessor. Literal elements run both paths and also get string-literal variants. The
 * sink results are handed to calcDefaultVariants as localResults so the processor can merge them.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.completion.PrioritizedLookupElement;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.impl.PublicInheritorFilter;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocReference;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.resolve.VariantsProcessor;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiUtilBase;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class JSTextReferenceCompletion {

  /**
   * When the index path is used and the element is not a literal, only the sink results are
   * returned; otherwise string-literal, default and JSDoc variants are appended to the same list.
   */
  static List<LookupElement> addVariants(JSTextReference reference) {
    final PsiElement element = reference.getElement();
    final PsiFile containingFile = element.getContainingFile();
    List<LookupElement> localResults = null;
    final List<LookupElement> result = new ArrayList<LookupElement>();
    // This flag picks the path: true runs the sink first, false goes straight to the default
    // variants.
    final boolean newResolveAndCompletion = reference.useActionScriptIndex(containingFile);

    if (newResolveAndCompletion) {
      final CompletionResultSink resultSink = new CompletionResultSink(containingFile);
      final Collection<String> baseClassFqns = reference.getBaseClassFqns();

      // A null or empty base-class list sets no filter, so every sink result is kept.
      if (baseClassFqns != null && !baseClassFqns.isEmpty()) {
        setCompletionFilter(resultSink, baseClassFqns, containingFile);
      }

      reference.processToSink(containingFile, resultSink);

      final List<PsiElement> results = resultSink.getResults();
      if (results != null) {
        // localResults keeps the sink elements, so that for a literal calcDefaultVariants can
        // merge them into its processor as well.
        localResults = resultSink.resultsToLookupElements(results);
        result.addAll(localResults);
        // Runs after addAll, but the same element objects are in result, so forcing qualification
        // here also changes what result holds.
        forceQualifyIfNeeded(reference, localResults);
      } else localResults = Collections.emptyList();
    }

    // A literal element takes this branch even after the index path has already filled result.
    if (!newResolveAndCompletion || element instanceof JSLiteralExpression) {
      if (element instanceof JSLiteralExpression) {
        List<LookupElement> stringLiteralVariants = JSSmartCompletionContributor.getStringLiteralVariants((JSExpression)element, false);
        if (stringLiteralVariants != null) {
          ContainerUtil.addAll(result, stringLiteralVariants);
        }
      }

      // localResults is still null when the index path was skipped, so calcDefaultVariants then
      // adds no prepared elements.
      result.addAll(calcDefaultVariants(reference, containingFile, localResults));

      if (reference instanceof JSDocReference) addJSDocTags(reference, result);
    }
    return result;
  }

  private static void addJSDocTags(final JSTextReference reference, final List<LookupElement> set) {
    if (reference.getElement() instanceof JSDocTagValue) {
      // Only a JSDoc tag value gets the four primitive type names, each with the same priority of
      // 101.0.
      set.add(PrioritizedLookupElement.withPriority(LookupElementBuilder.create("boolean"), 101.0));
      set.add(PrioritizedLookupElement.withPriority(LookupElementBuilder.create("function"), 101.0));
      set.add(PrioritizedLookupElement.withPriority(LookupElementBuilder.create("number"), 101.0));
      set.add(PrioritizedLookupElement.withPriority(LookupElementBuilder.create("string"), 101.0));
    }
  }

  /**
   * Gathers variants from up to three sources into one VariantsProcessor: the given localResults,
   * local variants when the file has a context or the reference is primary, and indexed symbols.
   * It then asks the processor for results using the canonical text of the matching reference in
   * the original element.
   */
  public static List<LookupElement> calcDefaultVariants(final JSTextReference reference, final PsiFile containingFile,
                                         List<LookupElement> localResults) {
    final List<String> contextNames = reference.fillContextNames();
    final VariantsProcessor processor = new VariantsProcessor(
      contextNames != null ? ArrayUtil.toStringArray(contextNames) : BaseJSSymbolProcessor.EMPTY_CONTEXT, containingFile,
      reference.getElement(),
      BaseJSSymbolProcessor.MatchMode.Any
    );
    // Partial matches are allowed only for a literal with no context names; a literal with null
    // contextNames sets this to false.
    processor.setAddOnlyCompleteMatches(contextNames != null || !(reference.getElement() instanceof JSLiteralExpression));

    if (localResults != null) {
      processor.populateCompletionList(localResults, true);
    }

    final PsiElement context = containingFile.getContext();

    // Local variants are collected only when the file has a PSI context or the reference is
    // primary; otherwise only indexed symbols and localResults feed the processor.
    if ((context != null || reference.isPrimary())
       ) {
      final CompletionResultSink sink = new CompletionResultSink(reference.getElement());
      final SinkResolveProcessor<CompletionResultSink> localProcessor = new SinkResolveProcessor<CompletionResultSink>(sink);
      reference.processLocalVariants(containingFile, localProcessor, context);
      final List<PsiElement> processorResults = sink.getResults();

      if (processorResults != null) {
        processor.populateCompletionList(sink.resultsToLookupElements(processorResults), true);
      }
    }

    JSReferenceCompletionContributor.processIndexedSymbols(reference.getElement(), processor);

    // name stays null if there is no original element or no reference at the start offset of the
    // reference's range.
    String name = null;
    PsiElement originalElement = PsiUtilBase.getOriginalElement(reference.getElement(), reference.getElement().getClass());
    if (originalElement != null) {
      PsiReference ref = originalElement.findReferenceAt(reference.getRangeInElement().getStartOffset());
      if (ref != null) {
        name = ref.getCanonicalText();
      }
    }

    return processor.getResults(name);
  }

  /**
   * Acts only when the reference accepts only fully qualified names and is primary; list entries
   * that are not LookupItem are left unchanged.
   */
  private static void forceQualifyIfNeeded(final JSTextReference reference, List<LookupElement> results) {
    if ((((JSTextReference)reference).isOnlyFqns()) && reference.isPrimary()) {
      for (Object result : results) {
        if (result instanceof LookupItem) {
          ((LookupItem)result).forceQualify();
        }
      }
    }
  }

  /**
   * When the file belongs to no module, no filter is set and all sink results pass.
   */
  private static void setCompletionFilter(final CompletionResultSink resultSink, final Collection<String> baseClassFqns,
                                          final PsiFile containingFile) {
    final Module module = ModuleUtilCore.findModuleForPsiElement(containingFile);

    if (module != null) {
      final GlobalSearchScope scope = GlobalSearchScope.moduleWithLibrariesScope(module);
      final Condition<JSClass> filter;

      // One FQN uses its filter directly; with several, a class passes if it matches any of them,
      // so for {"a.A", "b.B"} an inheritor of either is kept.
      if (baseClassFqns.size() == 1) {
        filter = new PublicInheritorFilter(module.getProject(), baseClassFqns.iterator().next(), scope, false);
      } else {
        final List<Condition<JSClass>> conditions = ContainerUtil.map(
          baseClassFqns,
          new Function<String, Condition<JSClass>>() {
            @Override
            public Condition<JSClass> fun(final String fqn) {
              return new PublicInheritorFilter(module.getProject(), fqn, scope, false);
            }
          }
        );
        filter = new Condition<JSClass>() {
          @Override
          public boolean value(final JSClass jsClass) {
            for (Condition<JSClass> condition : conditions) {
              if (condition.value(jsClass)) return true;
            }
            return false;
          }
        };
      }

      resultSink.setPlaceFilter(CompletionResultSink.createFilter(filter));
    }
  }
}
