/*
 * Models a TypeScript typeof query as reference text tied to the PSI element it came from.
 * substitute resolves that text through the dialect's import handler. For dotted text it falls
 * back to resolving the qualifier and then searching that qualifier's declarations, statics
 * included, for the last segment. Results are cached on the source element under
 * TYPEOF_RESOLVE_KEY with the type-invalidation dependency. Instantiated modules become module
 * types, other elements are evaluated under a guard, and several results form an intersection;
 * assignability and resolving equivalence both defer to that substituted type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeOfJSTypeImpl extends JSSimpleTypeBaseImpl implements JSEvaluableType {

  /**
   * Computes the elements that a typeof text refers to from a (source element, text) pair; every
   * outcome, the empty list included, is cached with the type-invalidation dependency so it is
   * recomputed when types change.
   */
  private static final ParameterizedCachedValueProvider<Collection<? extends PsiElement>, Pair<PsiElement, String>> PROVIDER =
    new ParameterizedCachedValueProvider<>() {

      @Override
      public @NotNull CachedValueProvider.Result<Collection<? extends PsiElement>> compute(@NotNull Pair<PsiElement, String> param) {
        final PsiElement sourceElement = param.getFirst();
        final String refString = param.getSecond();

        JSTypeResolveResult result = resolveName(sourceElement, refString);
        if (result.hasElements()) return CachedValueProvider.Result.create(result.getElements(), JSTypeUtils.getTypeInvalidationDependency());

        // handle qualified references
        int i = refString.lastIndexOf('.');
        // The split needs a non-empty qualifier and a non-empty name: for "a.b.c", i is 3, giving
        // qualifier "a.b" and name "c"; text such as ".x" or "a." skips this path and ends with
        // the empty list.
        if (i > 0 && refString.length() > i + 1) {
          String qName = refString.substring(0, i);
          String name = refString.substring(i + 1);
          result = resolveName(sourceElement, qName);
          if (result.hasElements()) {
            Collection<? extends PsiElement> elements = result.getElements();

            ResolveResultSink sink = new ResolveResultSink(sourceElement, name, true);
            QualifiedItemProcessor<ResolveResultSink> qualifiedItemProcessor = JSDialectSpecificHandlersFactory
              .forElement(sourceElement)
              .createQualifiedItemProcessor(sink, sourceElement);
            // Statics are processed so that members reached through the qualifier itself, as in
            // typeof A.x, can be found.
            qualifiedItemProcessor.getAccessibilityProcessingHandler().setProcessStatics(true);
            // Each element resolved for the qualifier feeds its declarations into the same sink,
            // so matches from all of them are gathered together.
            elements.forEach(el -> el.processDeclarations(qualifiedItemProcessor, ResolveState.initial(), el, el));
            final ResolveResult[] resultsResolveResults = sink.getResultsAsResolveResults();

            final Collection<PsiElement> items = JSResolveResult.toElements(resultsResolveResults);
            if (!items.isEmpty()) {
              return CachedValueProvider.Result.create(items, JSTypeUtils.getTypeInvalidationDependency());
            }
          }
        }
        return CachedValueProvider.Result.create(ContainerUtil.emptyList(), JSTypeUtils.getTypeInvalidationDependency());
      }
    };

  public static final Key<ParameterizedCachedValue<Collection<? extends PsiElement>, Pair<PsiElement, String>>> TYPEOF_RESOLVE_KEY =
    Key.create("typeof.resolve.store");

  private final @NotNull String myText;

  public TypeScriptTypeOfJSTypeImpl(final @NotNull String typeOfText, final @NotNull JSTypeSource source) {
    super(source);
    myText = typeOfText;
  }

  @Override
  public @NotNull String getTypeText(final JSType.TypeTextFormat format) {
    // The serialized form wraps the text in a marker, e.g. "#tstypeof(a.b)", while other formats
    // give the source form "typeof a.b".
    if (format == TypeTextFormat.SERIALIZED) {
      return "#tstypeof(" + myText + ")";
    }
    return "typeof " + myText;
  }

  @Override
  public @NotNull String getTypeId() {
    // The id is built from hashCode() rather than from myText.
    return "#typeof#" + hashCode();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(final @NotNull JSType elementType, final @Nullable ProcessingContext processingContext) {
    return substitute().isDirectlyAssignableType(elementType, processingContext);
  }

  @Override
  protected @NotNull JSType copyWithNewSource(final @NotNull JSTypeSource source) {
    return new TypeScriptTypeOfJSTypeImpl(myText, source);
  }

  @Override
  protected boolean isEquivalentToImpl(final @NotNull JSType type, final ProcessingContext context, boolean allowResolve) {
    JSTypeSource source = getSource();
    PsiElement sourceElement = source.getSourceElement();
    // A missing or invalid source element on this type makes the two unequal, even when
    // resolving is allowed.
    if (sourceElement == null || !sourceElement.isValid()) {
      return false;
    }
    // Without resolving, two typeof types are equal only for identical text and the very same
    // source element instance.
    if (type instanceof TypeScriptTypeOfJSTypeImpl && ((TypeScriptTypeOfJSTypeImpl)type).myText.equals(myText)) {
      final JSTypeSource typeSource = type.getSource();
      if (typeSource.getSourceElement() == sourceElement) {
        return true;
      }
    }
    // Otherwise equality is decided by substituting this type and comparing, and only when
    // resolving is allowed.
    return allowResolve && substitute().isEquivalentTo(type, context, true);
  }

  @Override
  public @NotNull JSType substitute() {
    final PsiElement sourceElement = getSource().getSourceElement();
    // With no usable source element there is nothing to resolve against, so the result falls back
    // to the any type.
    if (sourceElement == null || !sourceElement.isValid()) return JSAnyType.get(sourceElement, false);

    final Collection<? extends PsiElement> elements = getTypeOfResultElements(sourceElement, myText);
    if (elements.size() > 0) {
      return convertResolvedElementsToType(elements);
    }
    return JSAnyType.get(sourceElement, false);
  }

  /**
   * Reads the value stored on sourceElement under TYPEOF_RESOLVE_KEY, letting PROVIDER compute it
   * from the (sourceElement, refString) pair when needed.
   */
  public static @NotNull Collection<? extends PsiElement> getTypeOfResultElements(@NotNull PsiElement sourceElement,
                                                                                  @NotNull String refString) {
    Collection<? extends PsiElement> type =
      CachedValuesManager.getManager(sourceElement.getProject())
        .getParameterizedCachedValue(sourceElement, TYPEOF_RESOLVE_KEY, PROVIDER, false, Pair.create(sourceElement, refString));
    return type;
  }

  private static @NotNull JSTypeResolveResult resolveName(@NotNull PsiElement sourceElement, @NotNull String refString) {
    JSDialectSpecificHandlersFactory factory = JSDialectSpecificHandlersFactory.forElement(sourceElement);
    return factory.getImportHandler().resolveName(refString, sourceElement);
  }

  /**
   * Compile-time-only declarations and uninstantiated modules are dropped before conversion, and
   * elements whose evaluation gives no type are dropped after it.
   */
  private @NotNull JSType convertResolvedElementsToType(Collection<? extends PsiElement> elements) {
    List<JSType> results =
      elements
        .stream()
        .filter(el ->
                  el != null &&
                  !(el instanceof TypeScriptCompileTimeType) &&
                  (!(el instanceof TypeScriptModule) || ((TypeScriptModule)el).isInstantiated())
        )
        .map(el -> {
          if (el instanceof TypeScriptModule) {
            return TypeScriptTypeParser.buildTypeForModule((TypeScriptModule)el);
          }
          else {
            Ref<JSTypeEvaluationResult> ref = Ref.create();
            // Evaluation runs under a guard for the TS_TYPEOF_TYPE place; if the callback is not
            // run, ref stays null and the element is filtered out.
            JSTypeEvaluator.processWithEvaluationGuard(
              el,
              JSEvaluateContext.JSEvaluationPlace.TS_TYPEOF_TYPE,
              toProcess -> ref.set(JSTypeEvaluator.getElementType(toProcess))
            );
            JSTypeEvaluationResult type = ref.get();
            return type == null ? null : type.getType();
          }
        })
        .filter(el -> el != null)
        .collect(Collectors.toList());
    // A single type is returned as is; zero or several are wrapped in an intersection, so when
    // every element is filtered out the result is an empty intersection rather than the any type.
    return results.size() == 1 ? results.get(0) : new JSIntersectionTypeImpl(getSource(), results);
  }
}
