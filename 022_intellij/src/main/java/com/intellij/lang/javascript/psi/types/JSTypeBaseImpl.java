/*
 * Base behaviour shared by the JavaScript, TypeScript and ActionScript type objects. Each type
 * holds a source and lazily builds a resolved-type id, keyed by the project's PSI modification
 * count, which serves as the key for per-type cached values such as the record view and resolved
 * flags. Assignability first tries cheap checks, then canonicalises both types and compares them
 * under a recursion guard with an optional comparing cache. Equivalence is limited to objects of
 * exactly the same class, and hierarchy transformation either takes the transformer's result or
 * asks the subclass to copy its children. In unit-test mode, extra checks log errors for wrong
 * cache hits, useless copies and asymmetric equivalence.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.javascript.types.TSSymbol;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSOverflowTypeTextStringBuilder;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecursiveTypeTransformer;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.typescript.TSSymbolBackedByPropertySignature;
import com.intellij.lang.javascript.settings.JSSymbolPresentationProvider;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSTypeBaseImpl implements JSType {
  public static final Key<Boolean> CALL_ENV_KEY = Key.create("js.type.is.call.env");

  /**
   * Cache key for the record view, used only when a subclass turns on useCacheForRecordType.
   */
  private static final JSType.LocalTypeKey RECORD_TYPE_CACHE = JSType.createLocalTypeKey("js.record.type.cache.base");

  /**
   * Set by assertOnRecordTypeUsage and cleared when its disposable is disposed; while it is set,
   * asRecordType throws.
   */
  private static boolean ASSERT_ON_RECORD_TYPE_USAGE = false;

  /**
   * The processing-context keys that copyProcessingContextWithoutComparingCache carries over.
   * TYPE_COMPARATOR is not among them, so the copy has no comparing cache and a check run with it
   * computes from scratch.
   */
  private static final @NotNull Key<?>[] IDS = new Key[]{
    CALL_ENV_KEY,
    JSTypeComparingCache.SUBTYPING_CONTEXT,
    JSGenericTypesEvaluator.ourGenericArgumentsMapKey,
    JSGenericTypesEvaluator.ourHadContravariantGenerics,
    JSTypeComparingContextService.NULL_CHECKS
  };

  /**
   * Built on demand by getResolvedTypeId and replaced whenever the modification count it was built
   * with no longer matches; volatile so a replacement done by one thread is visible to the others.
   */
  @Nullable
  private volatile JSResolvedTypeIdImpl myResolvedKey;
  private final @NotNull JSTypeSource mySource;

  /**
   * Sentinel a transformation may return to mean "keep this type as it is";
   * transformTypeOrCopyWithTransformation maps it back to the receiver without copying children.
   */
  public static @NotNull JSType getSelfNoTransformationType() {
    return Holder.SELF_NO_TRANSFORMATION;
  }

  public static void assertOnRecordTypeUsage(@NotNull Disposable parentDisposable) {
    ASSERT_ON_RECORD_TYPE_USAGE = true;
    Disposer.register(parentDisposable, new Disposable() {
      @Override
      public void dispose() {
        ASSERT_ON_RECORD_TYPE_USAGE = false;
      }
    });
  }

  @Contract("!null->!null")
  public static ProcessingContext copyProcessingContextWithoutComparingCache(@Nullable final ProcessingContext context) {
    // A null context gives null. Otherwise the copy holds only the keys in IDS that have a
    // non-null value in the source context.
    if (context == null) {
      return null;
    }
    final ProcessingContext newContext = new ProcessingContext();

    for (Key<?> id : IDS) {
      Object value = context.get(id);
      if (value != null) {
        newContext.put(id, value);
      }
    }
    return newContext;
  }

  protected JSTypeBaseImpl(@NotNull JSTypeSource source) {
    mySource = source;
  }

  @Override
  public final @NotNull JSType getLocalCachedType(@NotNull Supplier<? extends JSType> factory,
                                                  @NotNull JSType.LocalTypeKey cacheKey) {
    // When the id is invalid (no valid source element) or has no cache, the factory runs on every
    // call; a null result falls back to this type.
    JSResolvedTypeIdImpl id = getResolvedTypeId();
    JSType value = id.getLocalCachedValue((Key<JSType>)cacheKey, factory);
    return value == null ? this : value;
  }

  @Override
  public final @NotNull String getTypeText() {
    return getTypeText(TypeTextFormat.SIMPLE);
  }

  @Override
  public @NotNull String getResolvedTypeText() {
    return getTypeText(TypeTextFormat.RESOLVED);
  }

  @Override
  public final @NotNull JSTypeSource getSource() {
    return mySource;
  }

  @Override
  public final boolean isDirectlyAssignableType(@Nullable JSType elementType, @Nullable ProcessingContext processingContext) {
    boolean result = isDirectlyAssignableTypeWithCache(elementType, processingContext);
    if (processingContext != null) {
      JSTypesAssignableError.updateAssignableChain(this, elementType, result, processingContext);
    }
    return result;
  }

  private boolean isDirectlyAssignableTypeWithCache(@Nullable JSType elementType, @Nullable ProcessingContext processingContext) {
    // A null element type counts as assignable to anything.
    if (elementType == null) {
      return true;
    }
    if (isDirectAssignableTypeSimple(elementType, processingContext)) {
      return true;
    }

    ProgressManager.checkCanceled();
    // A new context has no TYPE_COMPARATOR, so below the comparing cache is null and the result is
    // computed directly; the recursion guard still needs somewhere to keep its state.
    if (processingContext == null) {
      processingContext = new ProcessingContext();
    }

    // Both sides are expanded and canonicalised. If either one changes, the check is redone on the
    // canonical pair through the public method at the end; only a pair that is already canonical
    // is computed here.
    JSType receiver = TypeScriptTypeRelations.getCanonicalTypeForExoticLiterals(TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(this));
    JSType parameter = TypeScriptTypeRelations.getCanonicalTypeForExoticLiterals(TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(elementType));

    if (this == receiver && elementType == parameter) {
      JSResolvedTypeId receiverKey = getResolvedTypeId();
      JSResolvedTypeId parameterKey = elementType.getResolvedTypeId();
      ProcessingContext finalProcessingContext = processingContext;
      JSType finalElementType = elementType;
      // Guarded by the pair of resolved ids, so a pair that refers back to itself through nested
      // types does not recurse without end.
      return JSRecursiveTypeUtil.computeWithRecursiveTypes(receiverKey, parameterKey, JSRecursiveTypeUtil.ASSIGNABLE_KEY, processingContext, () -> {
        JSTypeComparingCache cache = finalProcessingContext.get(JSTypeComparingContextService.TYPE_COMPARATOR);

        if (cache != null) {
          JSTypeCastUtil.AssignableResult assignableResult = cache.areAssignableTypes(this, finalElementType, finalProcessingContext);
          // A strict cached answer is returned as it is; in test mode it is first compared against
          // a fresh computation.
          if (assignableResult.isStrict()) {
            checkCachedValue(finalElementType, finalProcessingContext, assignableResult);
            return assignableResult.isAssignable();
          }

          // A non-strict cached answer is recomputed and stored back as strict. NO_CACHE means the
          // pair must not be cached, so it falls through to a plain computation.
          if (assignableResult != JSTypeCastUtil.AssignableResult.NO_CACHE) {
            boolean result = calculateAssignabilityWithoutCache(finalElementType, finalProcessingContext);
            cache.putAssignableTypes(this, finalElementType, finalProcessingContext, JSTypeCastUtil.toStrictAssignable(result));
            return result;
          }
        }

        return calculateAssignabilityWithoutCache(finalElementType, finalProcessingContext);
      });
    }

    return receiver.isDirectlyAssignableType(parameter, processingContext);
  }

  private boolean isDirectAssignableTypeSimple(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // In TypeScript, the TS unknown instance is directly assignable only to any.
    if (isTypeScript() && elementType == JSUnknownType.TS_INSTANCE) {
      return this instanceof JSAnyType;
    }
    // Resolving during the equivalence test is allowed for every language except ECMAScript L4.
    return isEquivalentTo(elementType, processingContext, !isEcma()) || checkAlwaysAssignableType(elementType, processingContext);
  }

  protected boolean checkAlwaysAssignableType(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    return JSTypeCastUtil.isAlwaysAssignableType(elementType, isJavaScript() && elementType.isJavaScript(), processingContext, null);
  }

  private boolean calculateAssignabilityWithoutCache(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // A fresh object literal is compared without its freshness. In TypeScript, the fresh form is
    // then also checked for excess properties, so both tests must pass.
    JSFreshObjectLiteralType freshType = elementType instanceof JSFreshObjectLiteralType ? (JSFreshObjectLiteralType)elementType : null;
    if (freshType != null) {
      elementType = ((JSFreshObjectLiteralType)elementType).removeFreshness();
    }

    return isDirectlyAssignableTypeImpl(elementType, processingContext) &&
           (!isTypeScript() || freshType == null || JSTypeCastUtil.compareByExcessProperties(this, freshType, processingContext));
  }

  private void checkCachedValue(@NotNull JSType elementType, @NotNull ProcessingContext processingContext,
                                @NotNull JSTypeCastUtil.AssignableResult fromCache) {
    // Test mode only: recomputes with a context that has no comparing cache and logs an error when
    // the cached answer differs.
    if (!Holder.TEST_MODE) return;

    ProcessingContext newContext = copyProcessingContextWithoutComparingCache(processingContext);
    boolean isAssignable = isDirectlyAssignableTypeImpl(elementType, newContext);
    if (fromCache.isAssignable() != isAssignable) {
      String message = String.format(
        "checkCachedValue failed. This: %s;\nElement: %s;\nFrom cache: %s;\nIsAssignable:%s",
        getTypeText(), elementType.getTypeText(), fromCache, isAssignable
      );
      Logger.getInstance(getClass()).error(message);
    }
  }

  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    return isDirectlyAssignableTypeCommon(elementType, processingContext).isAssignable();
  }

  @NotNull
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                           @NotNull ProcessingContext processingContext) {
    return JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, elementType, processingContext);
  }

  @Override
  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSTypeBaseImpl(this);
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
  }

  public final @Nullable PsiFile getScope() {
    return mySource.getScope();
  }

  protected final @NotNull JSTypeHelper getTypeHelper() {
    // The language of the source picks the dialect whose type helper is used.
    return JSDialectSpecificHandlersFactory.forLanguage(switch (getSource().getLanguage()) {
      case TS -> JavaScriptSupportLoader.TYPESCRIPT;
      case AS -> JavaScriptSupportLoader.ECMA_SCRIPT_L4;
      case JS -> JavascriptLanguage.INSTANCE;
      default -> null;
    }).getTypeHelper();
  }

  @Override
  @Deprecated
  public @Nullable JSClass resolveClass() {
    return null;
  }

  @Override
  public final @NotNull JSType transformTypeHierarchy(@NotNull Function<JSType, JSType> transformation) {
    // Recursive transformers go through transformRecursive, which is handed the plain
    // transform-or-copy step as the supplier to run.
    ProgressManager.checkCanceled();

    if (transformation instanceof JSRecursiveTypeTransformer) {
      return transformTypeHierarchy((JSRecursiveTypeTransformer)transformation);
    }

    return transformTypeOrCopyWithTransformation(transformation);
  }

  @Override
  public final @NotNull JSType transformTypeHierarchy(@NotNull JSRecursiveTypeTransformer transformation) {
    return transformation.transformRecursive(this, () -> transformTypeOrCopyWithTransformation(transformation));
  }

  private @NotNull JSType transformTypeOrCopyWithTransformation(@NotNull Function<JSType, JSType> transformation) {
    // A transformation that returns a different object replaces this type, except for the
    // sentinel, which keeps it. Returning this itself means "no change here", so the subclass
    // copies its children through the same transformation.
    JSType transformed = transformation.fun(this);
    if (this != transformed) {
      if (transformed == getSelfNoTransformationType()) return this;
      checkUselessCopy(transformation, transformed);
      return transformed;
    }

    JSType result = copyTypeHierarchy(transformation);
    checkUselessCopy(transformation, result);
    return result;
  }

  private void checkUselessCopy(@NotNull Function<JSType, JSType> transformation, @NotNull JSType result) {
    // Test mode only: a recursive transformer that built a new object with the same source and an
    // equal resolved id is reported, since an unchanged subtree must come back as the same
    // instance.
    if (!Holder.TEST_MODE) return;

    if (transformation instanceof JSRecursiveTypeTransformer &&
        result.getSource() == getSource() &&
        result != this &&
        result.getResolvedTypeId().equals(this.getResolvedTypeId())
    ) {
      Logger.getInstance(getClass()).error(
        "Useless type copy " + getTypeText() + ". \nTypes must be the same if there are no changes in nested types."
      );
    }
  }

  private void checkSymmetrical(@NotNull JSType rType, @Nullable ProcessingContext context, boolean allowResolve) {
    // The cast holds because isEquivalentTo only calls this after checking that both objects have
    // the same class. The reverse comparison must also succeed.
    if (!Holder.TEST_MODE) return;

    if (!((JSTypeBaseImpl)rType).isEquivalentToWithSameClass(this, context, allowResolve)) {
      Logger.getInstance(getClass())
        .error("isEquivalentTo must be symmetrical relation: " + getTypeText() + ", " + rType.getTypeText());
    }
  }

  /**
   * Must apply the transformation to the nested types and build a new type from them; it is called
   * when the transformation left this type itself unchanged.
   */
  protected abstract @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> transformation);

  /** The type this one stands for, in a context with no generic arguments (a type evaluated on demand is evaluated). */
  @Override
  public @NotNull JSType substitute() {
    return substitute(new JSTypeSubstitutionContextImpl());
  }

  @Override
  public @NotNull JSType substitute(@NotNull JSTypeSubstitutionContext context) {
    // A null result from substituteImpl means the type stays as it is.
    JSType result = substituteImpl(context);
    return result == null ? this : result;
  }

  /**
   * The type this one stands for in the given context; null or this when it stays as it is.
   */
  protected @Nullable JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    return this;
  }

  @Override
  public @NotNull String getTypeText(@NotNull TypeTextFormat format) {
    // The overflow builder is filled through buildTypeText, and its result is the text.
    JSOverflowTypeTextStringBuilder text = new JSOverflowTypeTextStringBuilder();
    buildTypeText(format, text);
    return text.getResult();
  }

  @Override
  public void buildTypeText(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // Text is written only when the builder's startProcessType accepts this type.
    if (builder.startProcessType(this)) buildTypeTextImpl(format, builder);
  }

  /**
   * Writes the text of this type; a type that gives its text through getTypeText(format) keeps this one.
   */
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // A subclass must override either this method or getTypeText(format); otherwise the two call
    // each other without end.
    builder.append(getTypeText(format));
  }

  @Override
  public @NotNull Stream<JSType> getFunctionTypes(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {
    return getFunctionTypesImpl(processingContext, newCallSignatures);
  }

  protected @NotNull Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {
    JSRecordType recordType = asRecordType();
    // A type that is its own record view yields no function types here, which keeps the record
    // type from asking itself again.
    return recordType == this ? Stream.empty() : recordType.getFunctionTypes(processingContext, newCallSignatures);
  }

  @Override
  public final boolean isEquivalentTo(@Nullable JSType type, @Nullable ProcessingContext processingContext) {
    return isEquivalentTo(type, processingContext, true);
  }

  @Override
  public final boolean isEquivalentTo(@Nullable JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // Identity and null are settled first. The exact-class test means that even a subclass or an
    // anonymous subclass is never equivalent to an instance of its parent class.
    if (this == type) return true;
    if (type == null) return false;
    final Class<? extends JSTypeBaseImpl> typeCls = getClass();
    final Class<? extends JSType> elementCls = type.getClass();
    if (!typeCls.equals(elementCls)) return false;

    ProgressManager.checkCanceled();

    if (isEquivalentToWithSameClass(type, processingContext, allowResolve)) {
      checkSymmetrical(type, processingContext, allowResolve);
      return true;
    }

    return false;
  }

  @Override
  public final @NotNull JSType copyWithStrict(boolean strict) {
    final JSTypeSource currentSource = getSource();
    // When the strictness is unchanged, the same instance is returned rather than a copy.
    if (currentSource.isStrict() == strict) return this;
    return copyWithNewSource(JSTypeSourceFactory.copyTypeSource(currentSource, strict));
  }

  protected abstract @NotNull JSType copyWithNewSource(@NotNull JSTypeSource newSource);

  @Override
  public @NotNull JSType withNewSource(@NotNull JSTypeSource source) {
    return copyWithNewSource(source);
  }

  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    return isEquivalentToImpl(type, processingContext, allowResolve);
  }

  /**
   * The comparison of the types that override it instead of isEquivalentToWithSameClass.
   */
  protected boolean isEquivalentToImpl(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    return false;
  }

  @Override
  public final @NotNull JSRecordType asRecordType() {
    // Throws while assertOnRecordTypeUsage is active.
    if (ASSERT_ON_RECORD_TYPE_USAGE) {
      throw new AssertionError("Record type must be not used");
    }
    ProgressManager.checkCanceled();
    JSType cachedType = useCacheForRecordType() ?
                        getLocalCachedType(this::asRecordTypeNoCache, RECORD_TYPE_CACHE) :
                        asRecordTypeNoCache();
    // Anything that is not a record, including this type when the cache returns nothing, is
    // reported as NO_RECORD_TYPE.
    return cachedType instanceof JSRecordType ? (JSRecordType)cachedType : JSTypeCastUtil.NO_RECORD_TYPE;
  }

  protected boolean useCacheForRecordType() {
    return false;
  }

  protected @NotNull JSRecordType asRecordTypeNoCache() {
    // ECMAScript L4 types have no record view; the others build one through the comparing service.
    if (isEcma()) return JSTypeCastUtil.NO_RECORD_TYPE;
    return JSTypeComparingContextService.buildRecordType(this);
  }

  /** The properties of the record view, each as a TS symbol. */
  public @NotNull List<TSSymbol> getTSSymbolProperties() {
    return ContainerUtil.map(asRecordType().getProperties(), TSSymbolBackedByPropertySignature::new);
  }

  @Contract(value = "!null,_ -> !null", pure = true)
  public static JSType replaceEmptySourceRecursive(@Nullable JSType type, @NotNull JSTypeSource newSource) {
    // Only nodes whose source is exactly JSTypeSource.EMPTY are given the new source.
    return replaceSourceRecursive(type, newSource, src -> src == JSTypeSource.EMPTY);
  }

  @Deprecated
  public static JSType replaceSourceRecursive(@Nullable JSType type, @NotNull JSTypeSource newSource) {
    // Every node whose source is not already the new one is given it.
    return replaceSourceRecursive(type, newSource, src -> src != newSource);
  }

  @Contract("!null, _ -> !null")
  public static JSType copyWithLanguageRecursive(@Nullable JSType type, final @NotNull JSTypeSource.SourceLanguage sourceLanguage) {
    // Nodes already in the requested language are kept; the others are copied with a source that
    // differs only in language.
    return replaceSourceRecursive(type, jsTypeBase -> {
      JSTypeSource source = jsTypeBase.getSource();
      if (source.getLanguage() == sourceLanguage) return jsTypeBase;

      return jsTypeBase.copyWithNewSource(JSTypeSourceFactory.copyTypeSource(source, sourceLanguage));
    });
  }

  private static JSType replaceSourceRecursive(@Nullable JSType type,
                                               @NotNull JSTypeSource newSource,
                                               @NotNull Condition<? super JSTypeSource> replaceCondition)
  {
    // A null type gives null.
    if (type == null) return null;
    return replaceSourceRecursive(type, jsTypeBase -> {
      if (!replaceCondition.value(jsTypeBase.getSource())) return jsTypeBase;

      return jsTypeBase.copyWithNewSource(newSource);
    });
  }

  @Contract("!null, _ -> !null")
  public static JSType replaceSourceRecursive(@Nullable JSType type,
                                               @NotNull Function<? super JSTypeBaseImpl, ? extends JSType> createNewSource) {
    if (type == null) return null;
    // Each node is passed to createNewSource. A replaced node is transformed again with this same
    // function; the second pass then leaves it as it is and copies its children. For example, a
    // node with an EMPTY source is copied with newSource, and on the next pass its source is no
    // longer EMPTY, so only its children are visited. Nodes that are not JSTypeBaseImpl fail the
    // assertion when assertions are enabled and are otherwise returned untouched.
    final Function<JSType, JSType> function = new Function<JSType, JSType>() {
      @Override
      public JSType fun(JSType s) {
        if (!(s instanceof JSTypeBaseImpl)) {
          assert false;
          return s;
        }
        JSType result = createNewSource.fun((JSTypeBaseImpl)s);
        return result == s ? result : result.transformTypeHierarchy(this);
      }
    };
    return type.transformTypeHierarchy(function);
  }

  /** The hash of the resolved form; the one of hashCodeImpl unless a type says more. */
  protected int resolvedHashCodeImpl() {
    return hashCodeImpl();
  }

  /** The hash of what this type holds; its class alone unless a type says more. */
  protected int hashCodeImpl() {
    return getClass().hashCode();
  }

  protected boolean resolvedEquals(@Nullable JSType t) {
    return isEquivalentTo(t, null);
  }

  protected final int getSourceHashCode() {
    final PsiElement element = getSource().getSourceElement();
    // An invalid or absent source element falls back to this object's hashCode.
    return element != null && element.isValid() ? element.hashCode() : hashCode();
  }

  @Override
  public final int resolvedHashCode() {
    return getResolvedTypeId().hashCode();
  }

  @Override
  public final @NotNull JSResolvedTypeIdImpl getResolvedTypeId() {
    // The count is the project's PSI modification count when the source element is valid, and -1
    // otherwise. An id built at count 5 is replaced once the count reaches 6, so values cached
    // under the old id are no longer reached. With -1 there is no project and no cache, and the id
    // is invalid.
    JSResolvedTypeIdImpl key = myResolvedKey;
    PsiElement element = getSource().getSourceElement();
    boolean isElementValid = element != null && element.isValid();
    Project project = isElementValid ? element.getProject() : null;
    long trackId = isElementValid ? PsiModificationTracker.SERVICE.getInstance(project).getModificationCount() : -1;
    if (key == null || key.myTrackId != trackId) {
      JSResolvedTypeIdCache cache = null;
      if (project != null) {
        cache = JSTypeComparingContextService.getService(project).getResolvedTypeIdCacheCache();
      }
      // The id's hash comes from resolvedHashCodeImpl, so ids of types that hash alike can be
      // compared by equals.
      key = new JSResolvedTypeIdImpl(trackId, resolvedHashCodeImpl(), cache);
      myResolvedKey = key;
    }

    return key;
  }

  protected @NotNull String getTypeSeparator() {
    return JSSymbolPresentationProvider.getDefaultTypeSeparator(getSource().getSourceElement());
  }

  /** The serialized form takes the given separator; other formats the default one. */
  protected @NotNull String getTypeSeparator(@NotNull TypeTextFormat format, String separatorForSerializedForm) {
    // For example, the serialized format takes the separator passed in, while any other format
    // takes the default for the source element.
    return format == TypeTextFormat.SERIALIZED ? separatorForSerializedForm : getTypeSeparator();
  }

  @Override
  public <T> void setResolvedFlag(@NotNull Key<T> key, @Nullable T value) {
    JSResolvedTypeIdImpl id = getResolvedTypeId();
    // Flags are dropped for types without a valid id; they are stored through the id's local cache
    // under the given key.
    if (!id.isValid()) return;
    id.getLocalCachedValue(key, () -> value);
  }

  @Override
  public <T> @Nullable T getResolvedFlag(@NotNull Key<T> key) {
    JSResolvedTypeIdImpl id = getResolvedTypeId();
    // Reads through the same cache with a supplier that returns null, so an absent flag reads as
    // null, and so does any flag on an invalid id.
    if (!id.isValid()) return null;
    return id.getLocalCachedValue(key, () -> null);
  }

  protected final @NotNull JSRecordType emptyRecordType() {
    // TypeScript gets a record with no properties; other languages get NO_RECORD_TYPE.
    return isTypeScript() ? new JSRecordTypeImpl(getSource(), Collections.emptyList()) : JSTypeCastUtil.NO_RECORD_TYPE;
  }

  @Override
  public String toString() {
    return getTypeText();
  }

  /**
   * Being an inner class, each id is tied to the type that built it, which getOwnerType returns.
   * Two ids are equal when their hashes match and the owner types are equivalent under
   * resolvedEquals.
   */
  public final class JSResolvedTypeIdImpl implements JSResolvedTypeId {
    private final long myTrackId;
    private final int myHashCode;
    private final @Nullable JSResolvedTypeIdCache myCache;

    public JSResolvedTypeIdImpl(long trackId, int hashCode, @Nullable JSResolvedTypeIdCache cache) {
      myTrackId = trackId;
      myHashCode = hashCode;
      myCache = cache;
    }

    public boolean isValid() {
      // -1 is the count used when the type has no valid source element.
      return myTrackId != -1;
    }

    @Override
    public int hashCode() {
      return myHashCode;
    }

    @Override
    public @NotNull JSType getOwnerType() {
      return JSTypeBaseImpl.this;
    }

    @Nullable
    public <T> T getLocalCachedValue(final @NotNull Key<T> key, final @NotNull Supplier<? extends T> supplier) {
      // Without a valid id or a cache, the supplier runs on every call and nothing is stored.
      if (!isValid() || myCache == null) {
        return supplier.get();
      }
      return myCache.getLocalCachedValue(this, key, supplier);
    }

    @Override
    public boolean equals(Object e) {
      if (e == this) return true;
      // The hash test is a quick filter; the owner-type comparison decides.
      if (e instanceof JSResolvedTypeId && e.hashCode() == hashCode()) {
        return resolvedEquals(((JSResolvedTypeId)e).getOwnerType());
      }
      return false;
    }

    @Override
    public String toString() {
      return JSTypeBaseImpl.this.toString();
    }
  }

  /**
   * As a static nested class, Holder is initialised on first use, so the unit-test-mode lookup and
   * the sentinel are created only when they are first needed.
   */
  private static final class Holder {
    private static final boolean TEST_MODE = ApplicationManager.getApplication().isUnitTestMode();
    /**
     * Sentinel returned by getSelfNoTransformationType; it is compared by identity only.
     */
    private static final JSType SELF_NO_TRANSFORMATION = new JSAnyType(JSTypeSource.SourceLanguage.JS, true) {
      @Override
      public String toString() {
        return "Self type";
      }
    };
  }
}
