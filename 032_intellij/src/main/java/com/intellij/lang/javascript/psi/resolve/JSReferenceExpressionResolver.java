/*
 * Resolves a JavaScript reference expression to the elements it may refer to. doResolve first
 * checks whether the reference is itself a declaration. It then either walks local declarations,
 * when the qualifier allows a local resolve, or evaluates the qualifier's types through a
 * qualified item processor; a decisive answer from either returns at once. Otherwise
 * resolveFromIndices feeds a WalkUpResolveProcessor from XML and injected-context elements,
 * qualified-name and plain-name index lookups, and the implicit elements index. Unqualified
 * lookups go through a per-file map keyed by name, which is rebuilt whenever the PSI modification
 * count changes.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNamespaceImpl;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES7Decorator;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSOffsetBasedImplicitElement;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReferenceExpressionResolver implements JSResolveUtil.Resolver<JSReferenceExpressionImpl> {
  /**
   * Cap used by resolveGlobalReference; resolveFromIndices applies the same cap of 20 as a
   * literal, so a search yielding 35 results keeps the first 20.
   */
  public static final int MAX_RESULTS_COUNT_TO_KEEP = 20;

  /**
   * User-data key on a PsiFile for the cached map from referenced name to top-level results; see
   * getCachedTopLevelResultsMap.
   */
  private static final Key<CachedValue<Map<String,ResolveResult[]>>> cachedTopResolveKey = Key.create("top.level.cached.results");

  protected final JSReferenceExpressionImpl myRef;
  protected final PsiElement myParent;
  protected final PsiFile myContainingFile;
  protected final String myReferencedName;
  protected final JSExpression myQualifier;
  /**
   * True when the qualifier allows doResolve to walk local declarations; false sends it through
   * qualifier type evaluation instead.
   */
  protected final boolean myLocalResolve;

  public JSReferenceExpressionResolver(JSReferenceExpressionImpl expression, PsiFile file) {
    myRef = expression;
    myContainingFile = file;
    // Subclasses may adjust the name through this hook; a null result makes doResolve return an
    // empty array before any lookup.
    myReferencedName = adjustReferencedName(myRef);
    myParent = myRef.getParent();
    myQualifier = myRef.getResolveQualifier();
    myLocalResolve = JSReferenceExpressionImpl.isLocalResolveQualifier(myQualifier);
  }

  @Override
  public ResolveResult[] doResolve() {
    if (myReferencedName == null) return ResolveResult.EMPTY_ARRAY;
    boolean localResultFound = false;
    final PsiElement currentParent = JSResolveUtil.getTopReferenceParent(myParent);

    // A reference that is itself the declaration under its top parent resolves straight to that
    // parent, with no local, cache or index lookup.
    if (JSResolveUtil.isSelfReference(currentParent, myRef)) {
      final ResolveResult[] result = {new JSResolveResult(currentParent)};
      return result;
    }

    SinkResolveProcessor<ResolveResultSink> localProcessor;

    if (myLocalResolve) {
      localProcessor = new SinkResolveProcessor<>(myReferencedName, myRef, new ResolveResultSink(myRef, myReferencedName));
      localProcessor.setToProcessHierarchy(true);
      JSReferenceExpressionImpl.doProcessLocalDeclarations(myRef, myQualifier, localProcessor, false, false, null);
      final PsiElement jsElement = localProcessor.getResult();

      // A local hit is returned unless it is an implicit element of minor importance; such a hit
      // stays in localProcessor and is merged with index results later by prepareProcessor.
      if (jsElement != null &&
          (
          !(jsElement instanceof JSImplicitElement) ||
          !((JSImplicitElement)jsElement).hasMinorImportance()
          )) {
        return localProcessor.getResultsAsResolveResults();
      }

      // A minor local hit keeps the file-wide cache, which is keyed only by name, from being read
      // or filled for this reference.
      localResultFound = jsElement != null;

    } else {
      // Qualified path: the qualifier's types are evaluated and the processor collects matching
      // members of those types into its sink.
      final QualifiedItemProcessor<ResolveResultSink> processor = createQualifiedItemProcessor();
      processor.setTypeContext(true);
      JSTypeEvaluator.evaluateTypes(myQualifier, myContainingFile, processor);
      final ResolveResultSink resultSink = processor.getResultSink();
      // A Resolved or Undefined type state, or a complete result in the sink, ends resolution;
      // otherwise this processor's partial results become localProcessor for the index search.
      if (processor.resolved == QualifiedItemProcessor.TypeResolveState.Resolved
          || processor.resolved == QualifiedItemProcessor.TypeResolveState.Undefined
          || (resultSink.getCompleteResult() != null)) { // shortcut for qualified access, no special processing required
        return processor.getResultsAsResolveResults();
      }
      localProcessor = processor;
    }

    Map<String, ResolveResult[]> cachedResultsMap = null;
    // The cache is consulted only for an unqualified reference with no local hit; a reference
    // whose parent is a JSDefinitionExpression qualifies only in ECMAScript 5.
    if (myQualifier == null && !localResultFound && 
        (!(myParent instanceof JSDefinitionExpression) || JSResolveUtil.isEcmaScript5(myRef))) {
      cachedResultsMap = getCachedTopLevelResultsMap(myContainingFile);
      final ResolveResult[] results = cachedResultsMap.get(myReferencedName);
      if (results != null) return results;
    }

    ResolveResult[] results = resolveFromIndices(localProcessor);

    // With no results, a reference that met an XML literal during the local walk resolves to
    // itself.
    if (results.length == 0 && localProcessor.isEncounteredXmlLiteral()) {
      return dummyResult(myRef);
    }

    // Definitions may read the cache in ECMAScript 5 but never write to it; an empty result array
    // is cached like any other.
    if (cachedResultsMap != null && !(myParent instanceof JSDefinitionExpression)) {
      cachedResultsMap.put(myReferencedName, results);
    }

    return results;
  }

  @NotNull
  protected QualifiedItemProcessor<ResolveResultSink> createQualifiedItemProcessor() {
    return JSDialectSpecificHandlersFactory.forElement(myRef).createQualifiedItemProcessor(new ResolveResultSink(myRef, myReferencedName), myRef);
  }

  protected ResolveResult[] resolveFromIndices(@NotNull final SinkResolveProcessor<ResolveResultSink> localProcessor) {
    final WalkUpResolveProcessor processor = new WalkUpResolveProcessor(myReferencedName, null, myContainingFile, myRef, BaseJSSymbolProcessor.MatchMode.Strict);
    PsiElement parent = myParent;

    // Climbs through nested object and array literals, so a reference inside a literal whose
    // holder is a JSDefinitionExpression still counts as in a definition here.
    while(parent instanceof JSObjectLiteralExpression || parent instanceof JSArrayLiteralExpression) {
      parent = parent.getParent();
    }
    final boolean inDefinition = parent instanceof JSDefinitionExpression;
    // Must run before the lookups below, because it sets match modes and merges the local results
    // into the processor.
    prepareProcessor(processor, localProcessor);

    JSResolveUtil.tryProcessXmlFileImplicitElements(myRef, processor);
    // Each element of the injected context whose name equals the referenced name gets a qualified
    // check; returning true keeps the iteration going.
    JSResolveUtil.tryProcessAllElementsInInjectedContext(myContainingFile, new Processor<JSPsiElementBase>() {
      @Override
      public boolean process(JSPsiElementBase element) {
        if (myReferencedName.equals(element.getName())) {
          processor.doQualifiedCheck(element);
        }
        return true;
      }
    });

    processAllSymbols(processor);

    ResolveResult[] results = getResultsFromProcessor(processor);

    // Fallbacks apply only when every lookup above found nothing.
    if (results.length == 0) {
      if (inDefinition) {
        // A definition with no match resolves through getResultsForDefinition: empty in
        // unqualified ECMAScript 5 code, otherwise the definition itself.
        return getResultsForDefinition();
      }

      // When the qualifier refers to a module, the namespaces module.exports and exports are added
      // and the symbol search is run again.
      if (processor.isQualifierReferencesModule()) {
        final JSNamespaceImpl moduleExports =
            new JSNamespaceImpl(JSQualifiedNameImpl.create("exports", JSQualifiedNameImpl.create("module", null)), JSContext.UNKNOWN, true);
        processor.addNamespace(moduleExports, true);
        final JSNamespaceImpl exports =
            new JSNamespaceImpl(JSQualifiedNameImpl.create("exports", null), JSContext.UNKNOWN, true);
        processor.addNamespace(exports, true);
        processAllSymbols(processor);
        results = processor.getResults();
      }
    }

    return results.length > 20 ? Arrays.copyOfRange(results, 0, 20) : results;
  }

  /**
   * Looks the name up among the symbols visible from the context, as an unqualified reference
   * does after its local walk, capped like resolveFromIndices.
   */
  @NotNull
  public static ResolveResult[] resolveGlobalReference(@NotNull String name, @NotNull PsiElement context,
                                                       boolean flag1, boolean flag2) {
    final WalkUpResolveProcessor processor =
      new WalkUpResolveProcessor(name, null, context.getContainingFile(), context, BaseJSSymbolProcessor.MatchMode.Strict);
    processAllSymbols(processor);
    final ResolveResult[] results = processor.getResults();
    return results.length > MAX_RESULTS_COUNT_TO_KEEP ? Arrays.copyOfRange(results, 0, MAX_RESULTS_COUNT_TO_KEEP) : results;
  }

  /**
   * For each context level the name is prefixed by that level's namespace: namespace a.b and name
   * c give a.b.c, and a level with no qualified name uses c alone. Hits from these lookups are
   * checked first.
   */
  public static void processAllSymbols(final WalkUpResolveProcessor processor) {
    final PsiFile file = processor.getBaseFile();
    final GlobalSearchScope scope = JSResolveUtil.getResolveScope(file);
    final Project project = file.getProject();
    final String name = processor.getRequiredName();
    final JSSymbolCollector completeMatchCollector = new JSSymbolCollector();
    for (BaseJSSymbolProcessor.TypeInfo.ContextLevel level : processor.getTypeInfo().myContextLevels) {
      final JSNamespace namespace = level.myNamespace;
      final JSQualifiedName ns = namespace.getQualifiedName();
      final String qName = ns != null ? ns.getQualifiedName() + "." + name : name;
      JSClassResolver.getInstance().processElementsByQNameIncludingImplicit(qName, scope, completeMatchCollector);
    }
    final List<WalkUpResolveProcessor.TaggedResolveResult> resultsBeforeCompleteMatch = processor.getTaggedResolveResults();
    checkElements(processor, completeMatchCollector.myCollectedElements);
    final List<WalkUpResolveProcessor.TaggedResolveResult> resultsWithCompleteMatches = processor.getTaggedResolveResults();
    // The search by plain name runs only when checking the qualified-name hits left the tagged
    // results unchanged, compared element by element by identity.
    if (ContainerUtil.equalsIdentity(resultsBeforeCompleteMatch, resultsWithCompleteMatches)) {
      final JSSymbolCollector collector = new JSSymbolCollector();
      JSClassResolver.processElementsByNameIncludingImplicit(name, scope, false, collector);
      checkElements(processor, collector.myCollectedElements);
    }

    // Every proxy stored in the implicit elements index under the name, in a file the processor
    // accepts, becomes an offset-based implicit element and gets a qualified check; returning true
    // keeps the index scan going.
    final FileBasedIndex.ValueProcessor<Collection<JSImplicitElementsIndex.JSElementProxy>> implicitElementsProcessor =
      new FileBasedIndex.ValueProcessor<Collection<JSImplicitElementsIndex.JSElementProxy>>() {
        @Override
        public boolean process(VirtualFile file, Collection<JSImplicitElementsIndex.JSElementProxy> value) {
          // Files with no PSI give null here and are skipped.
          final PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
          if (psiFile != null && processor.acceptsFile(psiFile)) {
            for (final JSImplicitElementsIndex.JSElementProxy proxy : value) {
              processor.doQualifiedCheck(new JSOffsetBasedImplicitElement(proxy.getBuilder(), proxy.getOffset(), psiFile));
            }
          }
          return true;
        }
      };
    FileBasedIndex.getInstance().processValues(JSImplicitElementsIndex.INDEX_ID, name, null, implicitElementsProcessor, scope);
  }

  /**
   * Elements from files the processor rejects are skipped; qualified named and implicit elements
   * get the qualified check, all others the unqualified one.
   */
  private static void checkElements(WalkUpResolveProcessor processor,
                                    Collection<JSPsiElementBase> elementsToProcess) {
    for (JSPsiElementBase element : elementsToProcess) {
      if (!processor.acceptsFile(element.getContainingFile())) {
        continue;
      }
      if (element instanceof JSQualifiedNamedElement || element instanceof JSImplicitElement) {
        processor.doQualifiedCheck(element);
      } else {
        processor.doUnqualifiedCheck(element);
      }
    }
  }

  /**
   * Subclass hook for post-processing results; the base version returns the processor's results
   * unchanged.
   */
  protected ResolveResult[] getResultsFromProcessor(WalkUpResolveProcessor processor) {
    return processor.getResults();
  }

  @Nullable
  protected String adjustReferencedName(@NotNull final JSReferenceExpression ref) {
    return ref.getReferenceName();
  }

  /**
   * For a reference whose parent is a JSDefinitionExpression, only complete matches are added, and
   * existing definitions are skipped unless searchForDefinitionDefinition holds. Any other
   * reference allows partial results. Local results are merged last in both cases.
   */
  protected void prepareProcessor(final WalkUpResolveProcessor processor, @NotNull SinkResolveProcessor<ResolveResultSink> localProcessor) {
    boolean allowOnlyCompleteMatches = false;
    boolean searchForDefinitionDefinition = false;
    boolean inDefinition = false;
    if (myParent instanceof JSDefinitionExpression) {
      inDefinition = true;
      if (processor.myContext instanceof JSReferenceExpression) {
        final JSExpression qualifier = ((JSReferenceExpression)processor.myContext).getQualifier();
        if (qualifier != null && !(qualifier instanceof JSThisExpression)) {
          final JSType qualifierType = JSResolveUtil.getExpressionJSType(qualifier);

          // Definitions are still searched when the context's qualifier, neither absent nor this,
          // has a type that forbids adding new properties, or is a named type in instance context.
          searchForDefinitionDefinition =
            !JSTypeUtils.isNewPropertiesDefinitionAllowed(qualifierType) ||
            (qualifierType instanceof JSNamedType &&
             ((JSNamedType)qualifierType).isStaticOrInstance() == JSContext.INSTANCE);

        }
      }
      allowOnlyCompleteMatches = true;
    } else {
      processor.allowPartialResults();
    }

    // The two flags are set together, so complete-only matching is switched on only for
    // definitions and left untouched otherwise.
    if (inDefinition || allowOnlyCompleteMatches) {
      processor.setAddOnlyCompleteMatches(allowOnlyCompleteMatches);
    }
    processor.setSkipDefinitions(inDefinition && !searchForDefinitionDefinition);

    processor.addLocalResults(localProcessor);
  }

  protected ResolveResult[] getResultsForDefinition() {
    if (myQualifier == null && JSResolveUtil.isEcmaScript5(myRef)) {
      return ResolveResult.EMPTY_ARRAY;
    }
    return new ResolveResult[]{new JSResolveResult(myParent)};
  }

  protected ResolveResult[] dummyResult(JSReferenceExpression expression) {
    return new ResolveResult[]{new JSResolveResult(expression)};
  }

  /**
   * Creates the cached value lazily and stores it in the file's user data; each PSI modification
   * yields a fresh empty map on the next getValue.
   */
  private static Map<String,ResolveResult[]> getCachedTopLevelResultsMap(final PsiFile containingFile) {
    CachedValue<Map<String,ResolveResult[]>> cachedResultsMapCachedValue = containingFile.getUserData(cachedTopResolveKey);
    if (cachedResultsMapCachedValue == null) {
      cachedResultsMapCachedValue = CachedValuesManager.getManager(containingFile.getProject()).createCachedValue(new CachedValueProvider<Map<String, ResolveResult[]>>() {
        @Override
        public Result<Map<String, ResolveResult[]>> compute() {
          // The map is synchronized, so concurrent get and put calls on it are serialized.
          return new Result<>(
              Collections.synchronizedMap(new THashMap<String, ResolveResult[]>()),
              PsiModificationTracker.MODIFICATION_COUNT
          );
        }
      }, false);

      containingFile.putUserData(cachedTopResolveKey, cachedResultsMapCachedValue);
    }

    final Map<String, ResolveResult[]> cachedResultsMap = cachedResultsMapCachedValue.getValue();
    return cachedResultsMap;
  }

  /**
   * Gathers index hits into a set, so duplicates collapse; function expressions and decorators are
   * skipped, and process always returns true so the index walk never stops early.
   */
  private static class JSSymbolCollector implements Processor<JSPsiElementBase> {
    private final Set<JSPsiElementBase> myCollectedElements = new THashSet<>();

    public boolean process(JSPsiElementBase element) {
      if (element instanceof JSFunctionExpression ||
          element instanceof ES7Decorator) {
        return true; // do not deep into function expressions and decorators
      }
      myCollectedElements.add(element);
      return true;
    }
  }
}
