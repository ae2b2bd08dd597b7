/*
 * Implements the shared behaviour of JavaScript, TypeScript and ActionScript type objects, each
 * built around an immutable type source. Assignability and equivalence checks first try cheap
 * identity and equivalence tests, then a comparing cache found in the ProcessingContext, and only
 * then the subclass logic. Hierarchy transformation runs a replacement function over this type and
 * lets the subclass copy its children when the function leaves a node unchanged. Record-type views
 * and resolved hash codes are cached on the type object while its source element is valid, and
 * those caches are dropped through the shared type-invalidation dependency. Subclasses supply
 * copying, equivalence and hashing.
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
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.settings.JSSymbolPresentationProvider;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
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
   * Context flag that checkCachedValue copies into its fresh ProcessingContext so the uncached
   * recheck runs in the same call environment.
   */
  public static final Key<Boolean> CALL_ENV_KEY = Key.create("js.type.is.call.env");
  /**
   * Per-instance cache key for asRecordType results; it is only used when a subclass enables
   * useCacheForRecordType.
   */
  private static final Key<ParameterizedCachedValue<JSType, Supplier<JSType>>> RECORD_TYPE_CACHE =
    Key.create("js.record.type.cache.base");
  private static final Key<ParameterizedCachedValue<Integer, JSTypeBaseImpl>> TYPE_ID_CACHE = Key.create("js.type.base.type.id");

  /**
   * Global switch rather than a per-instance one: while it is true, every asRecordType call on any
   * type throws an AssertionError.
   */
  private static boolean ASSERT_ON_RECORD_TYPE_USAGE = false;
  /**
   * Turns the record-type assertion on for as long as parentDisposable lives; the registered child
   * disposable resets the flag when the parent is disposed.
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
   * Caches the factory result on this type object under the given key, but only while the source
   * element exists and is valid. Without a valid element the factory runs again on every call and
   * nothing is stored.
   */
  @NotNull
  protected final JSType getLocalCachedType(@NotNull Supplier<JSType> factory,
                                            @NotNull Key<ParameterizedCachedValue<JSType, Supplier<JSType>>> key) {
    JSTypeSource source = getSource();
    PsiElement element = source.getSourceElement();
    if (element != null && element.isValid()) {
      JSType result =
        CachedValuesManager.getManager(element.getProject()).getParameterizedCachedValue(this, key, LOCAL_TYPE_CACHE_VALUE_PROVIDER, false,
                                                                                         factory);
      return result;
    }
    else {
      return factory.get();
    }
  }

  /**
   * Runs the factory passed as the parameter and ties the result to the type-invalidation
   * dependency, so cached types are discarded when that dependency changes.
   */
  private static final ParameterizedCachedValueProvider<JSType, Supplier<JSType>> LOCAL_TYPE_CACHE_VALUE_PROVIDER =
    new ParameterizedCachedValueProvider<JSType, Supplier<JSType>>() {
      @Override
      public @NotNull CachedValueProvider.Result<JSType> compute(@NotNull Supplier<JSType> factory) {
        return CachedValueProvider.Result.create(factory.get(), JSTypeUtils.getTypeInvalidationDependency());
      }
    };

  @NotNull
  private final JSTypeSource mySource;
  @NotNull
  private final JSResolvedTypeId myResolvedKey;

  /**
   * Each instance gets its own resolved-id wrapper bound to this type, so map keys built from it
   * hash and compare through this object.
   */
  protected JSTypeBaseImpl(@NotNull JSTypeSource source) {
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

  /**
   * Exotic string literals on the incoming side are reduced to simple literals first. A null
   * element, identity, equivalence without resolving, or an always-assignable element
   * short-circuits to true. Otherwise a strict cached answer is returned directly. A non-strict
   * answer other than NO_CACHE is recomputed and stored back as strict, and a missing cache or
   * NO_CACHE falls through to direct computation.
   */
  @Override
  public final boolean isDirectlyAssignableType(@Nullable JSType elementType, @Nullable ProcessingContext context) {
    if (elementType instanceof JSExoticStringLiteralType) {
      elementType = ((JSExoticStringLiteralType)elementType).asSimpleLiteralType();
    }
    if (elementType != this && elementType != null && !isEquivalentTo(elementType, context, false) &&
        !(this instanceof JSExoticStringLiteralType && ((JSExoticStringLiteralType)this).asSimpleLiteralType().isEquivalentTo(elementType, context, false)) &&
        !JSTypeCastUtil.isAlwaysAssignableType(elementType, this.isJavaScript() && elementType.getSource().isJavaScript())) {
      ProgressManager.checkCanceled();

      JSTypeComparingCache cache = context == null ? null : (JSTypeComparingCache)context.get(JSTypeComparingCache.TYPE_COMPARATOR);
      if (cache != null) {
        JSTypeCastUtil.AssignableResult result = cache.areAssignableTypes(this, elementType, context);
        if (result.isStrict()) {
          // In unit-test mode each strict cache hit is recomputed without the cache to catch stale
          // or inconsistent entries.
          if (ApplicationManager.getApplication().isUnitTestMode()) {
            checkCachedValue(elementType, context, result);
          }

          return result.isAssignable();
        }
        else if (result != JSTypeCastUtil.AssignableResult.NO_CACHE) {
          boolean calculatedAssignableValue = calculateAssignabilityWithoutCache(elementType, context);
          cache.putAssignableTypes(this, elementType, context, JSTypeCastUtil.toStrictAssignable(calculatedAssignableValue));
          return calculatedAssignableValue;
        }
      }
      return calculateAssignabilityWithoutCache(elementType, context);
    }

    return true;
  }

  /**
   * Freshness is stripped before the structural check. In TypeScript the original fresh literal
   * must also pass the excess-property comparison, so assigning a fresh {a, b} to {a} can pass
   * structurally and still be rejected by that second check.
   */
  private boolean calculateAssignabilityWithoutCache(@NotNull JSType elementType, @Nullable ProcessingContext context) {
    final JSFreshObjectLiteralType freshObjectType = elementType instanceof JSFreshObjectLiteralType ?
                                                     ((JSFreshObjectLiteralType)elementType) : null;
    if (freshObjectType != null) {
      elementType = ((JSFreshObjectLiteralType)elementType).removeFreshness();
    }

    return isDirectlyAssignableTypeImpl(elementType, context) &&
           (!isTypeScript() || freshObjectType == null || JSTypeCastUtil.compareByExcessProperties(this, freshObjectType));
  }

  /**
   * Computed once when the class loads; checkCachedValue throws only when assertions are enabled
   * for this class.
   */
  private static final boolean assertionsOff = !JSTypeBaseImpl.class.desiredAssertionStatus();
  /**
   * Builds a new context that carries only the call-environment and subtyping flags, so the
   * comparing cache in the original context is not used for the recheck. A mismatch with the
   * cached answer raises an AssertionError that includes both type texts.
   */
  private void checkCachedValue(@NotNull JSType elementType,
                                @NotNull ProcessingContext context,
                                JSTypeCastUtil.AssignableResult result) {
    ProcessingContext ctx = new ProcessingContext();
    Boolean callEnv = context.get(CALL_ENV_KEY);
    if (callEnv != null) {
      ctx.put(CALL_ENV_KEY, callEnv);
    }
    Boolean subtypingEnv = context.get(JSTypeComparingCache.SUBTYPING_CONTEXT);
    if (subtypingEnv != null) {
      ctx.put(JSTypeComparingCache.SUBTYPING_CONTEXT, subtypingEnv);
    }
    boolean cache2 = isDirectlyAssignableTypeImpl(elementType, ctx);

    if (result.isAssignable() != cache2) {
      if(!assertionsOff) throw new AssertionError(String.format(
        "checkCachedValue failed. This: %s;\nElement: %s;\nFrom cache: %s;\nIsAssignable:%s",
        getTypeText(), elementType.getTypeText(), result, cache2));
    }
  }

  /**
   * Subclass hook for the uncached assignability rule. The default version uses the shared rule in
   * JSTypeCastUtil and keeps only its boolean result.
   */
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType,
                                                 @Nullable ProcessingContext context) {
    return isDirectlyAssignableTypeCommon(elementType, context).isAssignable();
  }

  protected @NotNull JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                                    @Nullable ProcessingContext context) {
    return JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, elementType, context);
  }

  @Override
  public void accept(final JSRecursiveTypeVisitor recordBuilder) {
    recordBuilder.visitJSTypeBaseImpl(this);
  }

  @Override
  public void acceptChildren(final JSRecursiveTypeVisitor recordBuilder) { }

  public @Nullable PsiFile getScope() {
    return mySource.getScope();
  }

  /**
   * Maps the source's language kind to its dialect: TS to TypeScript, AS to ECMAScript L4, and JS
   * to plain JavaScript. The type helper is then taken from that dialect's handler factory.
   */
  protected @NotNull JSTypeHelper getTypeHelper() {
    Language language = null;
    switch (getSource().getLanguage()) {
      case TS -> language = JavaScriptSupportLoader.TYPESCRIPT;
      case AS -> language = JavaScriptSupportLoader.ECMA_SCRIPT_L4;
      case JS -> language = JavascriptLanguage.INSTANCE;
    }
    return JSDialectSpecificHandlersFactory.forLanguage(language).getTypeHelper();
  }

  @Override
  public @Nullable JSClass resolveClass() {
    return null;
  }

  /**
   * Recursive transformers are routed through their own transformRecursive hook. Any other
   * function goes straight to the map-or-copy step.
   */
  @Override
  public final @NotNull JSType transformTypeHierarchy(@NotNull Function<JSType, JSType> typeReplacementFunction) {
    ProgressManager.checkCanceled();

    final JSType result;
    if (typeReplacementFunction instanceof JSRecursiveTypeTransformer) {
      result = transformTypeHierarchy((JSRecursiveTypeTransformer)typeReplacementFunction);
    }
    else {
      result = transformTypeOrCopyWithTransformation(typeReplacementFunction);
    }
    return result;
  }

  @Override
  public final @NotNull JSType transformTypeHierarchy(final @NotNull JSRecursiveTypeTransformer typeReplacementFunction) {
    // The transformer receives this type plus a callback for the default map-or-copy step, so it
    // can decide itself whether, and when, to descend.
    return typeReplacementFunction.transformRecursive(this, () -> transformTypeOrCopyWithTransformation(typeReplacementFunction));
  }

  /**
   * A function result that is a different object replaces the whole subtree without visiting its
   * children. Only when the function returns this same object does the subclass copy its children
   * through the function.
   */
  private @NotNull JSType transformTypeOrCopyWithTransformation(@NotNull Function<JSType, JSType> typeReplacementFunction) {
    JSType mapped = typeReplacementFunction.fun(this);

    if (this != mapped) return mapped;

    return copyTypeHierarchy(typeReplacementFunction);
  }

  protected abstract @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> typeReplacementFunction);

  @Override
  public @NotNull JSType substitute() {
    return this;
  }

  @Override
  public final boolean isEquivalentTo(@Nullable JSType otherType, @Nullable ProcessingContext context) {
    return isEquivalentTo(otherType, context, true);
  }

  /**
   * Identity is checked first and null is never equivalent. The subclass comparison runs before
   * the common fallback.
   */
  @Override
  public final boolean isEquivalentTo(@Nullable JSType otherType, @Nullable ProcessingContext context, boolean tryResolve) {
    ProgressManager.checkCanceled();

    if (this == otherType) return true;
    if (otherType == null) return false;

    return isEquivalentToImpl(otherType, context, tryResolve) || isEquivalentCommon(otherType, context, tryResolve);
  }

  /**
   * Generic parameters and typeof types are asked in reverse, so their own equivalence logic
   * decides when they appear on the other side.
   */
  protected boolean isEquivalentCommon(@Nullable JSType otherType, @Nullable ProcessingContext context, boolean tryResolve) {
    if (otherType instanceof JSGenericParameterImpl) {
      return otherType.isEquivalentTo(this, context, tryResolve);
    }
    else if (otherType instanceof JSTypeofTypeImpl) {
      return otherType.isEquivalentTo(this, context, tryResolve);
    }
    return false;
  }

  /**
   * Returns this unchanged when the strictness already matches. Otherwise it copies the type with
   * a source that differs only in strictness.
   */
  @Override
  public final @NotNull JSType copyWithStrict(boolean strict) {
    final JSTypeSource typeSource = getSource();

    if (typeSource.isStrict() == strict) return this;

    return copyWithNewSource(JSTypeSourceFactory.copyTypeSource(typeSource, strict));
  }

  protected abstract @NotNull JSType copyWithNewSource(@NotNull JSTypeSource newSource);

  protected abstract boolean isEquivalentToImpl(@NotNull JSType otherType, @Nullable ProcessingContext context, boolean tryResolve);

  /**
   * Non-record results, including NO_RECORD_TYPE from ECMAScript L4 types, are normalised to the
   * NO_RECORD_TYPE constant, so callers always receive a non-null JSRecordType.
   */
  @Override
  public final @NotNull JSRecordType asRecordType() {
    if (ASSERT_ON_RECORD_TYPE_USAGE) throw new AssertionError("Record type must be not used");

    ProgressManager.checkCanceled();

    JSType recordType = useCacheForRecordType()
                        ? getLocalCachedType(this::asRecordTypeNoCache, RECORD_TYPE_CACHE)
                        : asRecordTypeNoCache();

    return recordType instanceof JSRecordType ? (JSRecordType)recordType : JSTypeCastUtil.NO_RECORD_TYPE;
  }

  protected boolean useCacheForRecordType() {
    return false;
  }

  /**
   * ECMAScript L4 (ActionScript) types have no structural record form. All other types build
   * theirs through the comparing-cache service.
   */
  protected @NotNull JSRecordType asRecordTypeNoCache() {
    return isEcma() ? JSTypeCastUtil.NO_RECORD_TYPE : JSTypeComparingCacheService.buildRecordType(this);
  }
  
  /**
   * Replaces only nodes whose source is the EMPTY instance itself, compared by identity; nodes
   * that already have any other source keep it.
   */
  @Contract(value = "!null,_ -> !null", pure = true)
  public static JSType replaceEmptySourceRecursive(@Nullable final JSType type,
                                                   final @NotNull JSTypeSource newSource) {
    return replaceSourceRecursive(type, newSource, source -> source == JSTypeSource.EMPTY);
  }

  /**
   * Replaces the source of every node whose source is not already newSource, compared by identity.
   */
  @Deprecated
  public static JSType replaceSourceRecursive(@Nullable final JSType type,
                                              final @NotNull JSTypeSource newSource) {
    return replaceSourceRecursive(type, newSource, source -> source != newSource);
  }

  /**
   * A null type passes through as null, which is what the contract of the public overloads states.
   */
  private static JSType replaceSourceRecursive(@Nullable final JSType type,
                                               final @NotNull JSTypeSource newSource,
                                               final @NotNull Condition<JSTypeSource> replaceCondition) {
    if (type == null) return null;

    final Function<JSType, JSType> f = new Function<>() {
      @Override
      public JSType fun(JSType element) {
        if (!(element instanceof JSTypeBaseImpl)) {
          assert false;
          return element;
        }

        // Unmatched nodes are returned as themselves, which makes the transform copy their
        // children through this same function.
        if (!replaceCondition.value(element.getSource())) {
          return element;
        }

        // A matched node is copied with the new source. Because a replaced node is not descended
        // automatically, the copy is transformed again with this function so its children are
        // processed too. When copyWithNewSource returns the same object, returning it lets the
        // normal child copying happen instead.
        final JSType result = ((JSTypeBaseImpl)element).copyWithNewSource(newSource);

        if (result == element) {
          return result;
        }

        return result.transformTypeHierarchy(this);
      }
    };

    return type.transformTypeHierarchy(f);
  }

  protected abstract int resolvedHashCodeImpl();

  /**
   * Equality for resolved ids: equivalence with resolving enabled and no context.
   */
  protected final boolean resolvedEquals(@Nullable JSType rType) {
    return isEquivalentTo(rType, null, true);
  }

  /**
   * Uses the hash of a valid source element, so types from the same element share a value. Without
   * one it falls back to this object's own hashCode.
   */
  protected final int getSourceHashCode() {
    final PsiElement sourceElement = getSource().getSourceElement();
    int sourceId;
    if (sourceElement != null && sourceElement.isValid()) {
      sourceId = sourceElement.hashCode();
    }
    else {
      sourceId = hashCode();
    }
    return sourceId;

  }

  /**
   * Cached per instance under TYPE_ID_CACHE while the source element is valid. Otherwise
   * resolvedHashCodeImpl is recomputed on every call.
   */
  @Override
  public final int resolvedHashCode() {
    PsiElement element = getSource().getSourceElement();
    if (element != null && element.isValid()) {
      return CachedValuesManager.getManager(element.getProject()).getParameterizedCachedValue(this,
                                                                                              TYPE_ID_CACHE,
                                                                                              TYPE_ID_PROVIDER,
                                                                                              false,
                                                                                              this);
    }
    return resolvedHashCodeImpl();
  }

  /**
   * The cache parameter is the type itself, so one shared static provider serves every instance.
   */
  private static final ParameterizedCachedValueProvider<Integer, JSTypeBaseImpl> TYPE_ID_PROVIDER =
    new ParameterizedCachedValueProvider<Integer, JSTypeBaseImpl>() {
    @Override
    public CachedValueProvider.@NotNull Result<Integer> compute(@NotNull JSTypeBaseImpl key) {
      return CachedValueProvider.Result.create(key.resolvedHashCodeImpl(), JSTypeUtils.getTypeInvalidationDependency());
    }
  };

  @Override
  public @NotNull JSResolvedTypeId getResolvedTypeId() {
    return myResolvedKey;
  }

  /**
   * A wrapper that makes types usable as hash keys by resolved meaning: hashCode is the resolved
   * hash, and equals compares the owner types by equivalence.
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
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      }
      // Unequal hashes reject early, so the costlier equivalence check runs only on hash
      // collisions.
      if (!(obj instanceof JSResolvedTypeId) || obj.hashCode() != hashCode()) {
        return false;
      }

      final JSResolvedTypeId resolvedKey = ((JSResolvedTypeId)obj);
      return resolvedEquals(resolvedKey.getOwnerType());
    }

    @Override
    public String toString() {
      return getTypeText();
    }
  }

  /**
   * The serialized format uses the separator supplied by the caller. Every other format uses the
   * presentation default for the source element.
   */
  protected @NotNull String getTypeSeparator(final @NotNull TypeTextFormat format, final String separatorForSerializedForm) {
    return format == TypeTextFormat.SERIALIZED ? separatorForSerializedForm : JSSymbolPresentationProvider.getDefaultTypeSeparator(getSource().getSourceElement());
  }
}
