/*
 * Resolves a JavaScript reference expression to the elements it names. Resolution runs through a
 * fixed sequence of steps. First, a reference that is its own declaration is handled. Next, either
 * local declarations are searched or the qualifier's types are evaluated, depending on the kind of
 * qualifier. Then a per-file cache of unqualified results is checked. Finally, every symbol in the
 * JavaScript index is scanned with a walk-up processor that has already been given the earlier
 * partial results. Subclasses can change the referenced name, the processor setup, the definition
 * fallback and the placeholder result.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.javascript.index.JSIndexEntry;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.index.JavaScriptSymbolProcessor;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;

import gnu.trove.THashMap;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSReferenceExpressionResolver implements JSResolveUtil.Resolver<JSReferenceExpressionImpl>{
  /**
   * Key for the per-file map from referenced name to results. The map lives in a CachedValue that
   * is rebuilt after any PSI modification, so stale entries are dropped on every edit.
   */
  private static final Key<CachedValue<Map<String, ResolveResult[]>>> cachedTopResolveKey = Key.create("top.level.cached.results");

  protected final JSReferenceExpressionImpl myRef;
  protected final PsiElement myParent;
  protected final PsiFile myContainingFile;
  protected final String myReferencedName;

  protected final JSExpression myQualifier;
  protected final boolean myLocalResolve;

  /**
   * adjustReferencedName is called here, inside the constructor. An override therefore runs before
   * any subclass constructor body and cannot rely on state that body sets.
   */
  public JSReferenceExpressionResolver(JSReferenceExpressionImpl expression, PsiFile file) {
    myRef = expression;
    myContainingFile = file;

    // A null name makes doResolve return an empty array right away.
    myReferencedName = adjustReferencedName(myRef.getReferencedName(), myRef);
    myParent = myRef.getParent();
    myQualifier = myRef.getResolveQualifier();
    // Chooses the path taken by doResolve: local declaration search when true, type-based
    // qualified lookup when false.
    myLocalResolve = JSReferenceExpressionImpl.isLocalResolveQualifier(myQualifier);
  }

  /**
   * Each step below can return early; later steps run only when earlier ones found nothing
   * conclusive. localResultFound records a local hit that was rejected, which keeps such
   * references out of the cache.
   */
  public ResolveResult[] doResolve() {
    if (myReferencedName == null) return ResolveResult.EMPTY_ARRAY;
    boolean localResultFound = false;



    final PsiElement currentParent = JSResolveUtil.getTopReferenceParent(myParent);
    // When the reference is its own declaration, the declaring element is the answer. A
    // require-style initializer or parameter may expand it to the loaded file first.
    if (JSResolveUtil.isSelfReference(currentParent, myRef)) {
      ResolveResult[] r = resolveIfSpecialCase(currentParent);
      return r != null ? r : new ResolveResult[] {new JSResolveResult(currentParent)};
    }

    SinkResolveProcessor localProcessor;
    if (myLocalResolve) {
      localProcessor = new SinkResolveProcessor(myReferencedName, myRef);
      localProcessor.setToProcessHierarchy(true);
      JSReferenceExpressionImpl.doProcessLocalDeclarations(myRef, myQualifier, localProcessor, false, false, null);
      final PsiElement jsElement = localProcessor.getResult();
      // The require special case is tried only when exactly one local declaration matched. With
      // two or more matches, the ordinary results are used.
      if (jsElement != null && localProcessor.getResultSink().getResultCount() == 1) {
        ResolveResult[] r = resolveIfSpecialCase(jsElement);
        if (r != null) return r;
      }

      // Inside a new expression, a local result is accepted only if it has a function type. For
      // example, new Foo() with a local non-function Foo falls through to the index, with
      // localResultFound set.
      if (jsElement != null && (!(myParent instanceof JSNewExpression) || (JSPsiImplUtils.hasFunctionType(jsElement)))) {
        return localProcessor.getResultsAsResolveResults();
      }
      localResultFound = jsElement != null;
    } else {
      // For a record type that came from a valid parameter, each property signature is emitted as
      // a synthetic doc-defined element. An untyped property gets ANY. Default type processing
      // then runs as well.
      final JSReferenceExpressionImpl.QualifiedItemProcessor processor = new JSReferenceExpressionImpl.QualifiedItemProcessor(
        myReferencedName, myContainingFile, myRef) {
        @Override
        public void process(@NotNull JSType type, @NotNull BaseJSSymbolProcessor.EvaluateContext evaluateContext, PsiElement source) {
          final JSTypeSource typeSource = type.getSource();
          // Falls back to the processor's place when the type carries no source element.
          final PsiElement sourceElement = typeSource != null ? typeSource.getSourceElement() : place;

          if (type instanceof JSRecordTypeImpl && source instanceof JSParameter && source.isValid()) {
            for (JSRecordTypeImpl.TypeMember typeMember : ((JSRecordTypeImpl)type).getTypeMembers()) {
              if (!(typeMember instanceof JSRecordTypeImpl.PropertySignature)) continue;
              JSRecordTypeImpl.PropertySignature propertySignature = (JSRecordTypeImpl.PropertySignature)typeMember;
              JSType propType = propertySignature.type != null ? propertySignature.type : JSType.ANY;
              execute(new JSDocDefinedElementImpl(propertySignature.name, propType, sourceElement), ResolveState.initial());
            }
          }
          super.process(type, evaluateContext, source);
        }
      };
      processor.setTypeContext(true);
      //type based resolve
      JSTypeEvaluator.evaluateTypes(myQualifier, myContainingFile, processor);
      // A Resolved or Undefined type state, or any collected result, ends resolution here.
      // Otherwise this processor's partial results are passed on to the index search.
      if (processor.resolved == JSReferenceExpressionImpl.QualifiedItemProcessor.TypeResolveState.Resolved ||
          processor.resolved == JSReferenceExpressionImpl.QualifiedItemProcessor.TypeResolveState.Undefined ||
          processor.getResult() != null) {
        return processor.getResultsAsResolveResults();
      } else {
        localProcessor = processor;
      }
    }

    Map<String, ResolveResult[]> cachedResultsMap = null;
    if (myQualifier == null && !localResultFound) {
      // cache lookups of top level symbols per file
      if (!(myParent instanceof JSDefinitionExpression) || JSResolveUtil.isEcmaScript5(myRef)) {
        cachedResultsMap = getCachedTopLevelResultsMap(myContainingFile);
        ResolveResult[] results = cachedResultsMap.get(myReferencedName);
        if (results != null) return results;
      }
    }

    ResolveResult[] results = resolveFromIndices(localProcessor);
    // When the index finds nothing and an XML literal was encountered, the reference resolves to
    // itself instead of to nothing.
    if (results.length == 0 && localProcessor.isEncounteredXmlLiteral()) return dummyResult(myRef);

    if (cachedResultsMap != null && !(myParent instanceof JSDefinitionExpression)) {
      cachedResultsMap.put(myReferencedName, results);
    }

    return results;
  }

  /**
   * Returns null unless the element is a variable initialised by a require-style call, or a
   * parameter whose argument is a require-style literal, and the target resolves to a JS file. In
   * that case it returns two results: the target first, then the declaring element.
   */
  private static ResolveResult[] resolveIfSpecialCase(PsiElement parent) {
    if (parent instanceof JSVariable) {
      final JSExpression initializer = ((JSVariable)parent).getInitializer();

      if (initializer instanceof JSCallExpression) {
        final JSExpression methodExpression = ((JSCallExpression)initializer).getMethodExpression();

        if (methodExpression instanceof JSReferenceExpression) {
          final JSReferenceExpression methodNameReferenced = (JSReferenceExpression)methodExpression;
          final PsiReference fileRefIfRequireCall = JSTypeEvaluator.getFileRefIfRequireCall(methodNameReferenced.getReferencedName(), methodNameReferenced,
                                                                            ((JSCallExpression)initializer));
          if (fileRefIfRequireCall != null) {
            PsiElement resolve = fileRefIfRequireCall.resolve();
            if (resolve instanceof JSFile) {
              final PsiFile file = (PsiFile)resolve;
              final JavaScriptIndex index = JavaScriptIndex.getInstance(resolve.getProject());
              final JSIndexEntry entry = index.getEntryForFile(file);
              if (entry != null) {
                // If the file exports an inner alias namespace that has a parent, that parent is
                // searched for a symbol named like the alias. The first proxy found replaces the
                // file as the target.
                final JSNamespace exportedNs = entry.getExportedNamespaceInnerAlias(entry.getTopLevelNs());
                if (exportedNs != null && exportedNs.getParent() != null) {
                  final JSNamespace parentNs = exportedNs.getParent();
                  final Ref<JSNamedElementProxy> ref = new Ref<JSNamedElementProxy>();

                  entry.processSymbolsInNs(new JavaScriptSymbolProcessor.DefaultSymbolProcessor() {
                    @Override
                    protected boolean process(PsiElement namedElement, JSNamespace namespace) {
                      if (namedElement instanceof JSNamedElementProxy) {
                        ref.set((JSNamedElementProxy)namedElement);
                        // Returning false stops the namespace walk, so only the first matching
                        // proxy is kept.
                        return false;
                      }
                      return true;
                    }

                    @Override
                    public PsiFile getBaseFile() {
                      return file;
                    }

                    @Override
                    public String getRequiredName() {
                      return exportedNs.getName();
                    }
                  }, parentNs);

                  JSNamedElementProxy proxy = ref.get();
                  if (proxy != null) {
                    resolve = proxy;
                  }
                }
              }
              // The file, or the exported proxy, comes first and the declaring variable second, so
              // callers taking the first result get the module target.
              return new ResolveResult[] {
                new JSResolveResult(resolve), new JSResolveResult(parent)
              };
            }
          }
        }
      }

      if (parent instanceof JSParameter) {
        final JSFunction function = ((JSParameter)parent).getDeclaringFunction();
        final JSLiteralExpression argument = function != null ? JSSymbolUtil.getParameterInitializationIfRequireArgument(
          ((JSParameter)parent),
          function
        ):null;
        if (argument != null) {
          final PsiReference[] references = argument.getReferences();
          if (references.length > 0) {
            // Only the last of the literal's references is resolved, and it is accepted only if it
            // lands on a JS file.
            final PsiElement resolve = references[references.length - 1].resolve();
            if (resolve instanceof JSFile) {
              return new ResolveResult[] {
                new JSResolveResult(resolve), new JSResolveResult(parent)
              };
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Scans every indexed symbol in strict match mode. If nothing matches, a definition falls back
   * to getResultsForDefinition. Otherwise, when a limiting scope was in effect, the scope is
   * cleared and the entire index is scanned a second time.
   */
  protected ResolveResult[] resolveFromIndices(final SinkResolveProcessor localProcessor) {
    final WalkUpResolveProcessor processor = new WalkUpResolveProcessor(myReferencedName, null, myContainingFile, myRef,
                                                                        BaseJSSymbolProcessor.MatchMode.Strict);

    final boolean inDefinition = myParent instanceof JSDefinitionExpression;
    prepareProcessor(processor, localProcessor);
    JavaScriptIndex instance = JavaScriptIndex.getInstance(myContainingFile.getProject());
    instance.processAllSymbols(processor);
    ResolveResult[] results = processor.getResults();

    if (results.length == 0) {
      if (inDefinition) return getResultsForDefinition();
      if (processor.getLimitingScope() != null) {
        processor.resetLimitingScope();
        instance.processAllSymbols(processor);
        results = processor.getResults();
      }
    }
    return results;
  }

  /**
   * Hook for subclasses; this version returns the name as given.
   */
  protected String adjustReferencedName(String referencedName, JSReferenceExpressionImpl ref) {
    return referencedName;
  }

  /**
   * Definitions accept only complete matches. Other references allow partial results.
   */
  protected void prepareProcessor(WalkUpResolveProcessor processor, final SinkResolveProcessor localProcessor) {
    boolean allowOnlyCompleteMatches = false;
    boolean searchForDefinitionDefinition = false;
    boolean inDefinition = false;

    if (myParent instanceof JSDefinitionExpression) {
      inDefinition = true;
      // Definition targets are also searched for when the assigned-to qualifier is neither absent
      // nor this, and its type does not allow new properties to be defined on it.
      if (processor.myContext instanceof JSReferenceExpression) { // search for definition to know if we can assign new
        // property to the definition
        final JSReferenceExpression referenceExpression = (JSReferenceExpression)processor.myContext;
        final JSExpression qualifier = referenceExpression.getQualifier();
        // we are not allowed to assign new properties with this or to
        // properties

        if (qualifier != null && !(qualifier instanceof JSThisExpression)) {
          final JSType qualifierType = JSResolveUtil.getExpressionJSType(qualifier, qualifier.getContainingFile());
          searchForDefinitionDefinition = !JSTypeUtils.isNewPropertiesDefinitionAllowed(qualifierType);
        }
      }

      allowOnlyCompleteMatches = true;
    }
    else {
      processor.allowPartialResults();
    }

    // allowOnlyCompleteMatches is set only together with inDefinition, so this call happens only
    // for definitions. Other references keep the processor's default.
    if (inDefinition || allowOnlyCompleteMatches) processor.setAddOnlyCompleteMatches(allowOnlyCompleteMatches);
    // Definitions are skipped as candidates unless the qualifier's type forbids adding properties.
    processor.setSkipDefinitions(inDefinition && !searchForDefinitionDefinition);
    // Seeds the walk with whatever the local or type-based step already collected, so those
    // results take part in the final answer.
    if (localProcessor != null) processor.addLocalResults(localProcessor.getResultsAsResolveResults());
  }

  /**
   * An unqualified ES5 definition with no match resolves to nothing. Any other unmatched
   * definition resolves to its own definition expression.
   */
  protected ResolveResult[] getResultsForDefinition() {
    if (myQualifier == null && JSResolveUtil.isEcmaScript5(myRef)) {
      return ResolveResult.EMPTY_ARRAY;
    }
    return new ResolveResult[]{new JSResolveResult(myParent)};
  }

  /**
   * Placeholder that resolves the expression to itself, used when XML literals make an empty
   * result unreliable.
   */
  protected ResolveResult[] dummyResult(JSReferenceExpression expression){
    return new ResolveResult[] { new JSResolveResult(expression) };
  }

  /**
   * Creates the CachedValue lazily on first use and stores it in the file's user data. The map it
   * yields is a synchronized THashMap, so concurrent resolves can put entries into it.
   */
  private static Map<String, ResolveResult[]> getCachedTopLevelResultsMap(final PsiFile containingFile) {
    CachedValue<Map<String, ResolveResult[]>> cachedResultsMapCachedValue = containingFile.getUserData(cachedTopResolveKey);

    if (cachedResultsMapCachedValue == null) {
      cachedResultsMapCachedValue = CachedValuesManager.getManager(containingFile.getProject())
        .createCachedValue(new CachedValueProvider<Map<String, ResolveResult[]>>() {
          public Result<Map<String, ResolveResult[]>> compute() {
            // Depending on MODIFICATION_COUNT makes the map empty again after any PSI change
            // anywhere in the project.
            return new Result<Map<String, ResolveResult[]>>(Collections.synchronizedMap(new THashMap<String, ResolveResult[]>()), PsiModificationTracker.MODIFICATION_COUNT);
          }
        }, false);

      containingFile.putUserData(cachedTopResolveKey, cachedResultsMapCachedValue);
    }
    final Map<String, ResolveResult[]> cachedResultsMap = cachedResultsMapCachedValue.getValue();
    return cachedResultsMap;
  }
}
