/*
 * Implements the shared behaviour of JavaScript-family type objects: assignability and equivalence
 * checks, rebuilding a type tree through a transformation, conversion to a record type, and a
 * resolved identity usable as a map key. An assignability check first tries cheap rules, then runs
 * under a recursion guard keyed by both types' resolved ids, consults the comparing cache kept in
 * the ProcessingContext, and finally falls through to JSTypeCastUtil. Record types and resolved
 * hash codes may be cached on the type instance itself, through the CachedValuesManager of the
 * source element's project, and invalidated together with JSTypeUtils' type invalidation
 * dependency. Subclasses supply equivalence, hash, copying with a new source and copying of child
 * types.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecursiveTypeTransformer;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil.AssignableResult;
import com.intellij.lang.javascript.settings.JSSymbolPresentationProvider;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.util.function.Supplier;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSTypeBaseImpl extends UserDataHolderBase implements JSType {

  /**
   * Context key marking a call environment; it is one of the entries carried into the fresh
   * context that checkCachedValue uses to re-check a cached result.
   */
  public final static Key<Boolean> CALL_ENV_KEY = Key.create("js.type.is.call.env");

  /**
   * Per-instance cache slots stored as user data on the type object, so each type keeps its own
   * cached record type and hash.
   */
  private static final Key<ParameterizedCachedValue<JSType, Supplier<JSType>>> RECORD_TYPE_CACHE = Key.create("js.record.type.cache.base");
  private static final Key<ParameterizedCachedValue<Integer, JSTypeBaseImpl>> TYPE_ID_CACHE = Key.create("js.type.base.type.id");

  /**
   * Static switch read by asRecordType; while true, any record type request throws AssertionError.
   */
  private static boolean ASSERT_ON_RECORD_TYPE_USAGE = false;

  /**
   * Enables the assertion until parentDisposable is disposed, at which point the registered child
   * disposable sets the flag back to false.
   */
  public static void assertOnRecordTypeUsage(@NotNull Disposable parentDisposable) {
    ASSERT_ON_RECORD_TYPE_USAGE = true;
    Disposer.register(parentDisposable, new Disposable() {
      @Override
      public void dispose() {
        ASSERT_ON_RECORD_TYPE_USAGE = false;
      }
    });

  }

  /**
   * Computes the value by calling the supplied factory and ties its lifetime to the shared type
   * invalidation dependency, so every cached type is dropped when that dependency changes.
   */
  private static final ParameterizedCachedValueProvider<JSType, Supplier<JSType>> LOCAL_TYPE_CACHE_VALUE_PROVIDER = new ParameterizedCachedValueProvider<JSType, Supplier<JSType>>() {
    @Override
    public @NotNull CachedValueProvider.Result<JSType> compute(@NotNull Supplier<JSType> param) {
      return CachedValueProvider.Result.create(param.get(), JSTypeUtils.getTypeInvalidationDependency());
    }
  };

  /**
   * Only a type whose source element exists and is still valid gets caching, because the cache
   * manager is obtained from that element's project; otherwise the factory runs on every call and
   * nothing is stored.
   */
  @Override
  public final @NotNull JSType getLocalCachedType(@NotNull Supplier<JSType> factory, @NotNull Key<ParameterizedCachedValue<JSType, Supplier<JSType>>> cacheKey) {

    JSTypeSource source = getSource();
    PsiElement sourceElement = source.getSourceElement();
    if (sourceElement != null && sourceElement.isValid()) {
      JSType cachedValue = CachedValuesManager.getManager(sourceElement.getProject()).getParameterizedCachedValue(this, cacheKey, LOCAL_TYPE_CACHE_VALUE_PROVIDER, false, factory);
      return cachedValue;
    }

    return factory.get();
  }

  /**
   * Caches resolvedHashCodeImpl of the given type, invalidated by the same dependency as the
   * record type cache.
   */
  private static final ParameterizedCachedValueProvider<Integer, JSTypeBaseImpl> TYPE_ID_PROVIDER = new ParameterizedCachedValueProvider<Integer, JSTypeBaseImpl>() {
    @Override
    public @NotNull CachedValueProvider.Result<Integer> compute(@NotNull JSTypeBaseImpl param) {
      return CachedValueProvider.Result.create(param.resolvedHashCodeImpl(), JSTypeUtils.getTypeInvalidationDependency());
    }
  };

  /**
   * Created once per instance; its hashCode and equals delegate back to this type's resolved hash
   * and resolvedEquals.
   */
  private final @NotNull JSResolvedTypeId myResolvedKey;

  private final @NotNull JSTypeSource mySource;

  protected JSTypeBaseImpl(final @NotNull JSTypeSource source) {
    mySource = source;
    myResolvedKey = new JSResolvedTypeIdImpl();
  }

  @Override
  public @NotNull String getTypeText() {
    return getTypeText(TypeTextFormat.SIMPLE);
  }

  @Override
  public @NotNull String getResolvedTypeText() {
    return getTypeText(TypeTextFormat.RESOLVED);
  }

  @Override
  public @NotNull JSTypeSource getSource() {
    return mySource;
  }

  @Override
  public final boolean isDirectlyAssignableType(@Nullable JSType right, final @Nullable ProcessingContext context) {
    // Exotic string literals are compared as their plain literal form so the remaining rules see
    // one representation.
    if (right instanceof JSExoticStringLiteralType) {
      right = ((JSExoticStringLiteralType)right).asSimpleLiteralType();
    }

    // Also covers a null right side, so right is non-null from here on.
    if (isDirectAssignableTypeSimple(right, context)) return true;

    ProgressManager.checkCanceled();
    // A context is created when none was given, because the recursion guard and the comparing
    // cache both store their state in it.
    final ProcessingContext finalContext = context != null ? context : new ProcessingContext();
    final JSResolvedTypeId thisId = getResolvedTypeId();
    final JSResolvedTypeId rTypeId = right.getResolvedTypeId();
    JSType finalRight = right;
    return JSRecursiveTypeUtil.computeWithRecursiveTypes(
      thisId,
      rTypeId,
      JSRecursiveTypeUtil.ASSIGNABLE_KEY, finalContext,
      () -> {
        JSTypeComparingCache cache = finalContext.get(JSTypeComparingCache.TYPE_COMPARATOR);
        if (cache != null) {
          AssignableResult areAssignableTypes = cache.areAssignableTypes(this, finalRight, finalContext);
          // A strict cached answer is returned as is; under unit tests it is first recomputed to
          // catch a stale or wrong cache entry.
          if (areAssignableTypes.isStrict()) {
            if (ApplicationManager.getApplication().isUnitTestMode()) {
              checkCachedValue(finalRight, finalContext, areAssignableTypes);
            }

            return areAssignableTypes.isAssignable();
          }
          // A non-strict entry (anything other than NO_CACHE) is recomputed and written back as a
          // strict result, so the next lookup takes the branch above.
          if (areAssignableTypes != AssignableResult.NO_CACHE) {
            final boolean assignableWithoutCache = calculateAssignabilityWithoutCache(finalRight, finalContext);
            cache.putAssignableTypes(this, finalRight, finalContext, JSTypeCastUtil.toStrictAssignable(assignableWithoutCache));
            return assignableWithoutCache;
          }
        }

        // Reached when the context holds no comparing cache or the cache reports NO_CACHE.
        return calculateAssignabilityWithoutCache(finalRight, finalContext);
      });
  }

  /**
   * Cheap checks before the full algorithm: identity and null are always assignable, as the
   * contract states. Equivalence is strict only when this type is not ECMA and no generic
   * evaluation is in progress in the context. The last rule receives true only when both this and
   * right are JavaScript types.
   */
  @Contract("null,_-> true")
  public boolean isDirectAssignableTypeSimple(@Nullable JSType right, final @Nullable ProcessingContext context) {
    if (right == this || right == null) return true;

    boolean strictThis = !isEcma() && !JSGenericTypesEvaluator.isGenericProcessingInProgress(context);
    return isEquivalentTo(right, context, strictThis) ||
           (this instanceof JSExoticStringLiteralType &&
            ((JSExoticStringLiteralType)this).asSimpleLiteralType().isEquivalentTo(right, context, strictThis)) ||
           JSTypeCastUtil.isAlwaysAssignableType(right, isJavaScript() && right.isJavaScript());
  }

  /**
   * A fresh object literal is stripped of freshness for the structural check, but in TypeScript
   * the original fresh literal is also passed to the excess-property comparison, so both must
   * pass.
   */
  private boolean calculateAssignabilityWithoutCache(@NotNull JSType right,
                                                     @NotNull ProcessingContext finalContext) {
    JSFreshObjectLiteralType objectLiteralType = right instanceof JSFreshObjectLiteralType ? (JSFreshObjectLiteralType)right : null;
    if (objectLiteralType != null) {
      right = ((JSFreshObjectLiteralType)right).removeFreshness();
    }
    return isDirectlyAssignableTypeImpl(right, finalContext) &&
           (!isTypeScript() ||
            objectLiteralType == null ||
            JSTypeCastUtil.compareByExcessProperties(this, objectLiteralType));
  }

  /**
   * Recomputes assignability in a new context holding only the listed keys, so cache and recursion
   * state from the original context cannot influence the check, and logs an error when the result
   * differs from the cached one.
   */
  private void checkCachedValue(@NotNull JSType right, @NotNull ProcessingContext context, @NotNull AssignableResult fromCache) {
    ProcessingContext newContext = new ProcessingContext();
    for (Key key:new Key[]{CALL_ENV_KEY,
      JSTypeComparingCache.SUBTYPING_CONTEXT,
      JSGenericTypesEvaluator.ourGenericArgumentsMapKey,
      JSGenericTypesEvaluator.ourSuspendGenericEvaluation,
      JSGenericTypesEvaluator.ourHadContravariantGenerics,
      JSTypeCastUtil.SKIP_NULL_CHECKS} ) {
      Object data = context.get(key);
      if (data != null) {
        newContext.put(key, data);
      }
    }
    final boolean isAssignable = isDirectlyAssignableTypeImpl(right, newContext);
    if (fromCache.isAssignable() != isAssignable) {
      String errorMessage =
        String.format("checkCachedValue failed. This: %s;\nElement: %s;\nFrom cache: %s;\nIsAssignable:%s", getTypeText(),
                      right.getTypeText(), fromCache, isAssignable);
      Logger.getInstance(getClass()).error(errorMessage);
    }
  }

  /**
   * Default structural check; subclasses override this instead of the final
   * isDirectlyAssignableType so caching and recursion handling stay in one place.
   */
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType right,
                                                 @Nullable ProcessingContext context) {
    return isDirectlyAssignableTypeCommon(right, context).isAssignable();
  }

  protected @NotNull AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType right, @Nullable ProcessingContext context) {
    return JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, right, context);
  }

  @Override
  public void accept(final JSRecursiveTypeVisitor recursiveTypeVisitor) {
    recursiveTypeVisitor.visitJSTypeBaseImpl(this);
  }

  /**
   * The base type has no child types, so there is nothing to visit.
   */
  @Override
  public void acceptChildren(final JSRecursiveTypeVisitor recursiveTypeVisitor) {
  }

  public @Nullable PsiFile getScope() {
    return mySource.getScope();
  }

  /**
   * Maps the source's language to a dialect; any other language value passes null to the handler
   * factory.
   */
  protected @NotNull JSTypeHelper getTypeHelper() {
    Language language = switch (getSource().getLanguage()) {
      case TS -> JavaScriptSupportLoader.TYPESCRIPT;
      case AS -> JavaScriptSupportLoader.ECMA_SCRIPT_L4;
      case JS -> JavascriptLanguage.INSTANCE;
      default -> null;
    };
    return JSDialectSpecificHandlersFactory.forLanguage(language).getTypeHelper();
  }

  @Override
  public @Nullable JSClass resolveClass() {
    return null;
  }

  /**
   * Recursive transformers are routed to the overload that lets them handle cycles; a plain
   * function is applied directly.
   */
  @Override
  public final @NotNull JSType transformTypeHierarchy(@NotNull Function<JSType, JSType> transformation) {
    ProgressManager.checkCanceled();
    if (transformation instanceof JSRecursiveTypeTransformer) {
      return transformTypeHierarchy(((JSRecursiveTypeTransformer)transformation));
    }

    return transformTypeOrCopyWithTransformation(transformation);
  }

  @Override
  public final @NotNull JSType transformTypeHierarchy(@NotNull final JSRecursiveTypeTransformer transformFunction) {

    // The transformer receives this type plus a supplier that does the real work, so it decides
    // when, or whether, to run it.
    return transformFunction.transformRecursive(this, () -> transformTypeOrCopyWithTransformation(transformFunction));
  }

  /**
   * A transformation that returns a different object replaces this type entirely and its children
   * are not visited; returning this means "keep me", and the children are then rebuilt through
   * copyTypeHierarchy.
   */
  private @NotNull JSType transformTypeOrCopyWithTransformation(@NotNull Function<JSType, JSType> transformation) {

    JSType transformed = transformation.fun(this);
    if (this != transformed) return transformed;
    return copyTypeHierarchy(transformation);
  }

  protected abstract @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> transformation);

  @Override
  public @NotNull JSType substitute() {
    return this;
  }

  @Override
  public final boolean isEquivalentTo(final @Nullable JSType aType, final @Nullable ProcessingContext context) {
    return isEquivalentTo(aType, context, true);
  }

  /**
   * Order matters: identity and null are settled first, then the subclass's own rule, and only
   * then the shared fallback.
   */
  @Override
  public final boolean isEquivalentTo(final @Nullable JSType aType, final @Nullable ProcessingContext context, final boolean strict) {
    ProgressManager.checkCanceled();
    if (this == aType) return true;
    if (aType == null) return false;
    if (isEquivalentToImpl(aType, context, strict)) return true;

    return isEquivalentCommon(aType, context, strict);
  }

  /**
   * A generic parameter on the right gets to decide, by comparing itself against this type,
   * because only it knows its binding.
   */
  protected boolean isEquivalentCommon(@Nullable JSType aType, @Nullable ProcessingContext context, final boolean strict) {
    if (aType instanceof JSGenericParameterImpl) {
      return aType.isEquivalentTo(this, context, strict);
    }
    return false;
  }

  /**
   * Returns this unchanged when strictness already matches; otherwise a copy with a copied source
   * differing only in the strict flag.
   */
  @Override
  public final @NotNull JSType copyWithStrict(boolean newStrict) {
    final JSTypeSource source = getSource();
    if (source.isStrict() == newStrict) return this;
    return copyWithNewSource(JSTypeSourceFactory.copyTypeSource(source, newStrict));
  }

  protected abstract @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source);

  protected abstract boolean isEquivalentToImpl(@NotNull JSType aType, @Nullable ProcessingContext context, boolean strict);

  @Override
  public final @NotNull JSRecordType asRecordType() {
    if (ASSERT_ON_RECORD_TYPE_USAGE) {
      throw new AssertionError("Record type must be not used");
    }

    ProgressManager.checkCanceled();

    // Caching is used only when a subclass opts in; any result that is not a JSRecordType becomes
    // NO_RECORD_TYPE.
    JSType cachedRecordType = useCacheForRecordType() ? getLocalCachedType(this::asRecordTypeNoCache, RECORD_TYPE_CACHE) : asRecordTypeNoCache();
    final JSRecordType type = cachedRecordType instanceof JSRecordType ? (JSRecordType)cachedRecordType : JSTypeCastUtil.NO_RECORD_TYPE;
    return type;
  }


  protected boolean useCacheForRecordType() {
    return false;
  }

  protected @NotNull JSRecordType asRecordTypeNoCache() {
    // ECMA types never get a structural record type.
    return isEcma() ? JSTypeCastUtil.NO_RECORD_TYPE : JSTypeComparingCacheService.buildRecordType(this);
  }

  /**
   * Replaces only sources that are the very EMPTY instance, compared by reference.
   */
  public static @Contract(value = "!null,_ -> !null", pure = true) JSType replaceEmptySourceRecursive(@Nullable JSType type,
                                                                                                      @NotNull JSTypeSource newSource) {
    return replaceSourceRecursive(type, newSource, oldSource -> oldSource == JSTypeSource.EMPTY);
  }

  /**
   * Replaces every source that is not the same instance as newSource.
   */
  @Deprecated
  public static JSType replaceSourceRecursive(@Nullable JSType type, final @NotNull JSTypeSource newSource) {
    return replaceSourceRecursive(type, newSource, oldSource -> oldSource != newSource);
  }

  private static JSType replaceSourceRecursive(@Nullable JSType type,
                                               final @NotNull JSTypeSource newSource,
                                               final @NotNull Condition<JSTypeSource> replaceCondition) {
    if (type == null) return null;
    // A type whose source fails the condition is returned unchanged, which makes the
    // transformation descend into its children. A type that is copied is transformed again, so
    // that its children are visited as well.
    Function<JSType, JSType> function = new Function<JSType, JSType>() {
      @Override
      public JSType fun(JSType jsType) {
        if (jsType instanceof JSTypeBaseImpl) {
          if (!replaceCondition.value(jsType.getSource())) return jsType;
          JSType elementResult = ((JSTypeBaseImpl)jsType).copyWithNewSource(newSource);
          if (elementResult == jsType) return elementResult;
          else {
            return elementResult.transformTypeHierarchy(this);
          }
        }
        // Only JSTypeBaseImpl instances are expected; others trip the assertion when assertions
        // are on and are otherwise left unchanged.
        assert false;
        return jsType;
      }
    };
    return type.transformTypeHierarchy(function);
  }

  /**
   * Must agree with resolvedEquals: equal resolved types need equal hashes, because
   * JSResolvedTypeIdImpl.equals rejects on a hash mismatch before comparing types.
   */
  protected abstract int resolvedHashCodeImpl();

  protected boolean resolvedEquals(final @Nullable JSType rightType) {
    return isEquivalentTo(rightType, null, true);
  }

  /**
   * Falls back to the identity hash when the source element is missing or invalid.
   */
  protected final int getSourceHashCode() {
    PsiElement sourceElement = getSource().getSourceElement();
    if (sourceElement != null && sourceElement.isValid()) return sourceElement.hashCode();

    return this.hashCode();
  }

  /**
   * The cached hash is used only when caching is enabled and the source element is valid;
   * otherwise it is recomputed each call.
   */
  @Override
  public final int resolvedHashCode() {
    boolean fromCache = useCacheForResolvedHashCode();
    if (fromCache) {
      PsiElement sourceElement = getSource().getSourceElement();
      if (sourceElement != null && sourceElement.isValid()) {
        Integer cachedValue = CachedValuesManager.getManager(sourceElement.getProject())
          .getParameterizedCachedValue(this, TYPE_ID_CACHE, TYPE_ID_PROVIDER, false, this);
        return cachedValue;
      }
    }
    return resolvedHashCodeImpl();
  }

  protected boolean useCacheForResolvedHashCode() {
    return true;
  }

  /**
   * Lets types serve as map and recursion-guard keys by resolved meaning rather than object
   * identity: equal hashes plus strict equivalence of the owning types.
   */
  private final class JSResolvedTypeIdImpl implements JSResolvedTypeId {

    @Override
    public int hashCode() {
      return resolvedHashCode();
    }

    @Override
    public @NotNull JSType getOwnerType() {
      return JSTypeBaseImpl.this;
    }

    @Override
    public boolean equals(final Object obj) {
      if (obj == this) return true;
      return (obj instanceof JSResolvedTypeId) &&
             (obj.hashCode() == hashCode()) &&
             resolvedEquals(((JSResolvedTypeId)obj).getOwnerType());
    }

    @Override
    public String toString() {
      return getTypeText();
    }
  }

  @Override
  public @NotNull JSResolvedTypeId getResolvedTypeId() {
    return myResolvedKey;
  }

  protected @NotNull String getTypeSeparator() {
    // The separator depends on presentation settings for the source element, which may be null.
    return JSSymbolPresentationProvider.getDefaultTypeSeparator(getSource().getSourceElement());
  }

  @Override
  public String toString() {
    return getTypeText();
  }

}
