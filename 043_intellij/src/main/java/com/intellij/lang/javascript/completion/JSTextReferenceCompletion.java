/*
 * Builds the completion variants for a JavaScript text reference. addVariants uses a
 * CompletionResultSink when the reference reports new resolve mode, and the index-based
 * getOldVariants path otherwise. Literal expressions go through both paths, and the sink's lookup
 * elements are handed on to the old processor as local results. When the reference names base
 * classes, setCompletionFilter limits the sink to public inheritors of them before processToSink
 * fills it. JSDoc references on the old path also get four built-in type names.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.impl.PublicInheritorFilter;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocReference;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.CompletionResultSink;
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

public class JSTextReferenceCompletion
{
  /**
   * Every variant goes into one list. localResults stays null when the sink path is skipped, and
   * getOldVariants checks for that before passing it to the processor.
   */
  static List<LookupElement> addVariants(JSTextReference reference)
  {
    final PsiFile containingFile = reference.getElement().getContainingFile();
    List<LookupElement> localResults = null;

    final List<LookupElement> result = new ArrayList();
    final boolean newResolveAndCompletion = reference.isNewResolveAndCompletion(containingFile);

    if (newResolveAndCompletion)
    {
      final CompletionResultSink resultSink = new CompletionResultSink(containingFile);
      final Collection<String> baseClassFqns = reference.getBaseClassFqns();

      if (baseClassFqns != null && !baseClassFqns.isEmpty())
      {
        // The filter is installed before processToSink runs. With no base classes, or an empty
        // collection, the sink is left unfiltered.
        setCompletionFilter(resultSink, baseClassFqns, containingFile);
      }

      reference.processToSink(containingFile, resultSink);

      final List<PsiElement> results = resultSink.getResults();

      if (results != null)
      {
        localResults = resultSink.resultsToLookupElements(results);
        result.addAll(localResults);
        // forceQualify changes the same LookupItem objects that were just added to result, so
        // running it after addAll still affects the returned variants.
        forceQualifyIfNeeded(reference, localResults);
      }
      else
      {
        // A null sink result becomes an empty list, so a literal expression in new mode still
        // passes a non-null list to getOldVariants.
        localResults = Collections.emptyList();
      }
    }

    // In new mode, a non-literal element returns only the sink variants. A literal element gets
    // both the sink variants and the old variants.
    if (!newResolveAndCompletion || reference.getElement() instanceof JSLiteralExpression)
    {
      result.addAll(getOldVariants(reference, containingFile, localResults));

      if (reference instanceof JSDocReference)
      {
        addJSDocTags(reference, result);
      }
    }

    return result;
  }

  private static void addJSDocTags(final JSTextReference reference, final List<LookupElement> set)
  {
    if (reference.getElement() instanceof JSDocTagValue)
    {
      // All four names share priority 101, and they are added only when the element is a JSDoc tag
      // value.
      set.add(LookupItem.fromString("boolean").setPriority(101));
      set.add(LookupItem.fromString("function").setPriority(101));
      set.add(LookupItem.fromString("number").setPriority(101));
      set.add(LookupItem.fromString("string").setPriority(101));
    }
  }

  /**
   * Fills a VariantsProcessor with every indexed symbol, plus reference-specific variants when
   * they apply. Results are filtered by the canonical text of the matching reference in the
   * original element, or null when there is none.
   */
  public static List<LookupElement> getOldVariants(final JSTextReference reference, final PsiFile containingFile, final List<LookupElement> localResults)
  {
    final JavaScriptIndex index = JavaScriptIndex.getInstance(containingFile.getProject());
    String[] contextNames = null;
    final List<String> contextNames1 = reference.fillContextNames(index);
    // A null context list falls back to BaseJSSymbolProcessor.EMPTY_CONTEXT.
    if (contextNames1 != null) contextNames = ArrayUtil.toStringArray(contextNames1);
    VariantsProcessor processor = new VariantsProcessor(contextNames != null ? contextNames : BaseJSSymbolProcessor.EMPTY_CONTEXT, containingFile, reference.getElement(), BaseJSSymbolProcessor.MatchMode.Any);
    // Complete matches are required except for a literal element with no context names. For
    // example, a literal with a null context list sets this to false.
    processor.setAddOnlyCompleteMatches(!(contextNames1 == null && reference.getElement() instanceof JSLiteralExpression));
    if (localResults != null) processor.addLocalResults(localResults);
    index.processAllSymbols(processor);
    final PsiElement context = containingFile.getContext();

    // Reference-specific variants are processed only when the file has a context element or the
    // reference is primary.
    if (context != null || reference.isPrimary())
    {
      reference.processOldVariants(containingFile, processor, context);
    }

    String name = null;
    PsiElement originalElement = PsiUtilBase.getOriginalElement(reference.getElement(), reference.getElement().getClass());
    if (originalElement != null)
    {
      // Looks up the reference in the original element at the same start offset as this
      // reference's range.
      final PsiReference reference1 = originalElement.findReferenceAt(reference.getRangeInElement().getStartOffset());
      if (reference1 != null)
      {
        name = reference1.getCanonicalText();
      }
    }
    return processor.getResults(name);
  }

  private static void forceQualifyIfNeeded(final JSTextReference reference, final List<LookupElement> results)
  {
    // Both conditions are required: FQN-only references that are also primary get every LookupItem
    // qualified. Other lookup element kinds are skipped.
    if (reference.isOnlyFqns() && reference.isPrimary())
    {
      for (final LookupElement result : results)
      {
        if (result instanceof LookupItem)
        {
          ((LookupItem)result).forceQualify();
        }
      }
    }
  }

  private static void setCompletionFilter(final CompletionResultSink resultSink,
                                          final Collection<String> baseClassFqns,
                                          final PsiFile element)
  {
    // If the file belongs to no module, no filter is set and all results pass.
    final Module module = ModuleUtilCore.findModuleForPsiElement(element);
    if (module != null) {
      final GlobalSearchScope scope = GlobalSearchScope.moduleWithLibrariesScope(module);
      Condition<JSClass> filter;

      // A single FQN uses its PublicInheritorFilter directly and skips the combining wrapper.
      if (baseClassFqns.size() == 1) {
        filter = new PublicInheritorFilter(module.getProject(), baseClassFqns.iterator().next(), scope, false);
      } else {
        final List<Condition<JSClass>> conditions =
          ContainerUtil.map(baseClassFqns,
                            new Function<String, Condition<JSClass>>() {
                              public Condition<JSClass> fun(final String s) {
                                return new PublicInheritorFilter(module.getProject(), s, scope, false);
                              }
                            }
          );

        // Accepts a class if any base-class condition accepts it, and stops at the first match.
        // For example, with two FQNs, a class that inherits only from the second still passes.
        filter = new Condition<JSClass>() {
          public boolean value(final JSClass aClass) {
            for (Condition<JSClass> condition : conditions) {
              if (condition.value(aClass)) return true;
            }
            return false;
          }
        };
      }
      resultSink.setPlaceFilter(CompletionResultSink.createFilter(filter));
    }
  }
}
