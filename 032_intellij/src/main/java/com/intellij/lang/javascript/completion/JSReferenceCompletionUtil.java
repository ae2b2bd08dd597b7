/*
 * Computes completion variants for a JavaScript reference expression. calcDefaultVariants picks a
 * path by the reference's qualifier: a self-referencing declaration name, a local
 * context-sensitive resolve, or evaluation of the qualifier's type through a dialect-specific
 * processor. Each path writes into one CompletionResultSink. When a path does not return early, a
 * VariantsProcessor merges the sink results with contributor matches and indexed symbols. For ECMA
 * code, unqualified results can be extended with conditional compilation constants gathered from
 * every registered definitions provider.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSConditionalCompilationDefinitionsProvider;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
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
import com.intellij.lang.javascript.settings.JSRootConfiguration;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.SmartList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class JSReferenceCompletionUtil {
  @NotNull
  public static Collection calcDefaultVariants(@NotNull final JSReferenceExpression element,
                                               PsiFile file,
                                               boolean isEcma) {
    // For the concrete implementation the resolve qualifier is used instead of the syntactic
    // qualifier, so the branch chosen below follows what resolution will actually use.
    final JSExpression qualifier = element instanceof JSReferenceExpressionImpl ?
                                   ((JSReferenceExpressionImpl)element).getResolveQualifier():
                                   element.getQualifier();
    final CompletionResultSink sink = new CompletionResultSink(element);

    PsiElement elementParent = element.getParent();
    if (JSReferenceExpressionImpl.isLocalResolveQualifier(qualifier)) {
      // The reference is the name of the declaration it sits in, so candidates are sibling names
      // rather than resolved symbols.
      if (JSResolveUtil.isSelfReference(elementParent, element)) {
        if (elementParent instanceof TypeScriptModule) {
          PsiElement parent = elementParent.getParent();
          // With no enclosing module the empty qualified name is used, so the candidates are the
          // file's top-level children.
          String qName = parent instanceof TypeScriptModule ? ((TypeScriptModule)parent).getQualifiedName():"";
          Collection<JSPsiElementBase> namedElements = TypeScriptClassResolver.getInstance().findChildren(qName, file);
          List<TypeScriptModule> list = new ArrayList<>();
          for(JSPsiElementBase childElement:namedElements) {
            // Only TypeScript modules are kept; other named children found under the same name are
            // dropped.
            if (childElement instanceof TypeScriptModule) list.add((TypeScriptModule)childElement);
          }
          return list;
        } else {
          if (elementParent instanceof JSQualifiedNamedElement && !(elementParent instanceof JSPackageStatement)) {
            List<Object> results = new SmartList<>();

            // The file name is offered for any qualified declaration except a variable whose
            // parent is a class, such as a class field.
            if (!(elementParent instanceof JSVariable) ||
                !(JSResolveUtil.findParent(elementParent) instanceof JSClass)
               ) {
              // For example, a file named Foo.as yields the single variant Foo.
              results.add(file.getOriginalFile().getVirtualFile().getNameWithoutExtension());
            }
            return results;
          } else {
            return Collections.emptyList();
          }
        }
      } else {
        // we'll use context-sensitive resolve
        SinkResolveProcessor processor = new SinkResolveProcessor(sink);

        // Local declarations are pushed into the sink through the processor.
        JSReferenceExpressionImpl.doProcessLocalDeclarations(element, qualifier, processor, isEcma, true, null);
        // ECMA results are final only if processing met no any-typed access and no dynamic class;
        // otherwise the broader fallback below runs.
        if (isEcma && !processor.processingEncounteredAnyTypeAccess() && !processor.isEncounteredDynamicClasses()) {
          List results = sink.getResultsAsObjects();
          return appendConditionalCompilationVars(element, results);
        } else if (DialectDetector.isTypeScript(file) &&
                   (!(qualifier instanceof JSThisExpression) ||
                    JSContextResolver.findContextElement((JSThisExpression)qualifier) instanceof JSClass
                   )
                   ) {
          return sink.getResultsAsObjects();
        }
      }
    } else {
      // evaluate the qualifier type and collect its members through the dialect-specific processor
      final QualifiedItemProcessor processor =
        JSDialectSpecificHandlersFactory.forElement(element).createCompletionItemProcessor(sink, file);

      JSTypeEvaluator.evaluateTypes(BaseJSSymbolProcessor.getOriginalQualifier(qualifier), file.getOriginalFile(), processor);
      // Resolved is always accepted; Undefined only for TypeScript or ECMA; PrefixUnknown only for
      // ECMA. Any other state falls back to the general variants search.
      final boolean processorResolvedSuccessfully =
        (processor.resolved == QualifiedItemProcessor.TypeResolveState.Resolved) ||
        (processor.resolved == QualifiedItemProcessor.TypeResolveState.Undefined &&
         (DialectDetector.isTypeScript(file) ||
          isEcma
         )
        ) ||
        (processor.resolved == QualifiedItemProcessor.TypeResolveState.PrefixUnknown && isEcma);

      if (processorResolvedSuccessfully) {
        return sink.getResultsAsObjects();
      }
    }

    // Fallback path, reached whenever none of the branches above returned; strict matching is
    // used, and the setting may limit it to type-based completion.
    final VariantsProcessor processor = new VariantsProcessor(null, file, element ,
                                                              BaseJSSymbolProcessor.MatchMode.Strict,
                                                              JSRootConfiguration.getInstance(file.getProject()).isOnlyTypeBasedCompletion());

    // Sink results collected by an earlier branch are seeded first, so partial results are kept
    // rather than lost.
    final List<PsiElement> results = sink.getResults();

    if (results != null) {
      processor.populateCompletionList(sink.resultsToLookupElements(results), true);
    }
    JSReferenceCompletionContributor.processCompeteMatchedElements(element, processor);

    final Collection<? extends LookupElement> currentResults = processor.getCurrentResultsAsIs();

    processor.populateCompletionList(currentResults, false);

    // Non-ECMA code also gathers references used in the current scope; the flag tells whether the
    // reference is qualified.
    if (!isEcma) {
      processor.collectReferencesUsedInCurrentScope(element, qualifier != null);
    }
    // Indexed symbols are added last, restricted to complete matches when the processor requires
    // that.
    JSReferenceCompletionContributor.processIndexedSymbols(element, processor, processor.addOnlyCompleteMatches());

    // Conditional compilation constants are appended only for unqualified ECMA references.
    if (qualifier == null && (isEcma)) {
      return appendConditionalCompilationVars(element, processor.getResultsAsElements());
    } else {
      return processor.getResultsAsElements();
    }
  }

  private static Collection appendConditionalCompilationVars(JSReferenceExpression element, Collection results) {
    JSReferenceExpression namespaceReference = JSReferenceExpressionImpl.getNamespaceReference(element);

    // A namespace reference that resolves to itself is treated as a conditional compilation
    // namespace, so only that namespace's constant names are offered.
    if (namespaceReference != null && namespaceReference.resolve() == namespaceReference) {
      // qualified by a conditional compilation namespace, e.g. `CONFIG::`
      results.addAll(getConditionalCompilationConstantNamesForNamespace(element, namespaceReference.getReferencedName()));
    } else { // no namespace: offer all conditional compilation constants
      results.addAll(getAllConditionalCompilationConstants(element));

    }
    // The given collection is extended in place and the same object is returned, so the caller's
    // collection must accept additions.
    return results;
  }

  /**
   * Each provider is queried with the module of the context element; every constant becomes a
   * lookup item with priority 6, and duplicates from different providers are not merged.
   */
  private static List getAllConditionalCompilationConstants(PsiElement context) {
    JSConditionalCompilationDefinitionsProvider[] providers = JSConditionalCompilationDefinitionsProvider.EP_NAME.getExtensions();
    List<Object> names = new ArrayList<>();
    for (JSConditionalCompilationDefinitionsProvider provider : providers) {
      Collection<String> constants = provider.getAllConstants(ModuleUtilCore.findModuleForPsiElement(context));
      for(String constant:constants) {
        LookupItem item = new LookupItem(constant, constant);
        item.setPriority(6);
        names.add(item);
      }
    }
    return names;
  }

  /**
   * Names are returned as plain strings without lookup priority, concatenated in provider order.
   */
  private static List<String> getConditionalCompilationConstantNamesForNamespace(PsiElement context, String namespace) {
    JSConditionalCompilationDefinitionsProvider[] providers = JSConditionalCompilationDefinitionsProvider.EP_NAME.getExtensions();
    List<String> names = new ArrayList<>();
    for (JSConditionalCompilationDefinitionsProvider provider : providers) {
      names.addAll(
        provider.getConstantNamesForNamespace(ModuleUtilCore.findModuleForPsiElement(context), namespace));
    }
    return names;
  }
}
