/*
 * Holds the behaviour shared by JS type objects: source bookkeeping, language queries taken from
 * the source, equivalence, assignability with an optional per-context cache, conversion to a
 * record type and hierarchy transformation. Assignability flows from the final
 * isDirectlyAssignableType through the overridable impl and common hooks, which subclasses refine.
 * Equivalence first tries the subclass's own test, then lets generic-parameter and typeof operands
 * decide from their side. Record conversion is cached on the source element's project when there
 * is a source element, and a global switch set through assertOnRecordTypeUsage makes it throw. The
 * source changes only through setSourceIfEmpty, which fills EMPTY sources in the visited types.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeHelper;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil.AssignableResult;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.javascript.psi.types.JSTypeCastUtil.AssignableResult.NO_CACHE;
import static com.intellij.lang.javascript.psi.types.JSTypeCastUtil.toStrictAssignable;

/**
 * Base class of JSType implementations.
 * Not supposed to be instantiated
 */
public abstract class JSTypeBaseImpl extends UserDataHolderBase implements JSType {
  /**
   * Global switch read by asRecordType; it is set only through assertOnRecordTypeUsage.
   */
  private static boolean ASSERT_ON_RECORD_TYPE_USAGE = false;

  /**
   * Not final so that setSourceIfEmpty can replace an EMPTY source in place.
   */
  @NotNull
  private JSTypeSource mySource;

  /**
   * Turns the switch on until parentDisposable is disposed. Nested registrations share one flag,
   * so the first disposal turns it off for all of them.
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

  protected JSTypeBaseImpl(@NotNull final JSTypeSource source) {
    mySource = source;
  }

  @Override
  @NotNull
  public String getTypeText() {
    return getTypeText(TypeTextFormat.SIMPLE);
  }

  @Override
  @NotNull
  public String getResolvedTypeText() {
    return getTypeText(TypeTextFormat.RESOLVED);
  }

  @Override
  @NotNull
  public JSTypeSource getSource() {
    return mySource;
  }

  @Override
  public final boolean isDirectlyAssignableType(@Nullable JSType type, @Nullable ProcessingContext processingContext) {
    // Quick accepts: the same instance, null, equivalence without resolving, or an operand that is
    // always assignable.
    if (type == this || type == null || isEquivalentTo(type, processingContext, false) || JSTypeCastUtil.isAlwaysAssignableType(type)) {
      return true;
    }
    ProgressManager.checkCanceled();

    // The cache lives in the processing context under TYPE_COMPARATOR; with no context, or no
    // cache in it, the check runs uncached.
    JSTypeComparingCache cache =
      processingContext == null ? null : processingContext.get(JSTypeComparingCache.TYPE_COMPARATOR);
    if (cache != null) {
      AssignableResult assignableResult = cache.areAssignableTypes(this, type, processingContext);
      // A settled cached answer is returned directly; in unit-test mode it is also recomputed
      // without the cache and asserted equal.
      if (assignableResult.isStrict()) {
        final boolean result = assignableResult.isAssignable();
        if (ApplicationManager.getApplication().isUnitTestMode()) {
          checkCachedValue(type, processingContext, result);
        }
        return result;
      }
      else if (assignableResult != NO_CACHE) {
        final boolean result = isDirectlyAssignableTypeImpl(type, processingContext);
        cache.putAssignableTypes(this, type, processingContext, toStrictAssignable(result));
        return result;
      }
    }
    return isDirectlyAssignableTypeImpl(type, processingContext);
  }

  private void checkCachedValue(@NotNull JSType type, @NotNull ProcessingContext processingContext, boolean result) {
    // A fresh context holds no comparing cache, so the recomputation cannot be answered from the
    // same cache; only the call-environment flag is carried over.
    ProcessingContext newContext = new ProcessingContext();
    Boolean callEnv = processingContext.get(JSGenericParameterImpl.CALL_ENV_KEY);
    if (callEnv != null) {
      newContext.put(JSGenericParameterImpl.CALL_ENV_KEY, callEnv);
    }
    assert result == isDirectlyAssignableTypeImpl(type, newContext);
  }

  /**
   * Subclasses override this for type-specific rules; by default it takes the boolean from the
   * common result.
   */
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    return isDirectlyAssignableTypeCommon(elementType, processingContext).isAssignable();
  }

  @NotNull
  protected AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    return JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, elementType, processingContext);
  }

  @Override
  public void accept(final JSRecursiveTypeVisitor visitor) {
    visitor.visitJSTypeBaseImpl(this);
  }

  /**
   * Empty by default, so a visitor reaches no nested types unless a subclass overrides this.
   */
  public void acceptChildren(final JSRecursiveTypeVisitor visitor) {
  }

  @Override
  public void setSourceIfEmpty(@NotNull final JSTypeSource source) {
    // Only a source identical to the EMPTY instance (a reference comparison) is replaced; a type
    // that already has a source keeps it. The visitor then defers to the default visit.
    final JSRecursiveTypeVisitor visitor = new JSRecursiveTypeVisitor() {
      @Override
      public void visitJSTypeBaseImpl(final JSType type) {
        if (((JSTypeBaseImpl)type).mySource == JSTypeSource.EMPTY) {
          ((JSTypeBaseImpl)type).mySource = source;
        }
        super.visitJSTypeBaseImpl(type);
      }
    };
    accept(visitor);
  }

  @Nullable
  public PsiFile getScope() {
    return mySource.getScope();
  }

  public boolean isEcma() {
    return mySource.isEcma();
  }

  public boolean isTypeScript() {
    return mySource.getLanguage() == JSTypeSource.SourceLanguage.TS;
  }

  public boolean isJavaScript() {
    return mySource.getLanguage() == JSTypeSource.SourceLanguage.JS;
  }

  public boolean isExplicitlyDeclared() {
    return mySource.isExplicitlyDeclared();
  }

  @NotNull
  protected JSTypeHelper getTypeHelper() {
    Language language = null;
    // The source language picks the dialect whose handlers supply the type helper: TS maps to
    // TypeScript, AS to ECMAScript L4 and JS to plain JavaScript.
    switch (getSource().getLanguage()) {
      case TS:
        language = JavaScriptSupportLoader.TYPESCRIPT;
        break;
      case AS:
        language = JavaScriptSupportLoader.ECMA_SCRIPT_L4;
        break;
      case JS:
        language = JavascriptLanguage.INSTANCE;
        break;
    }
    return JSDialectSpecificHandlersFactory.forLanguage(language).getTypeHelper();
  }

  @Override
  @Nullable
  public JSClass resolveClass() {
    return null;
  }

  @Override
  @NotNull
  public final JSType transformTypeHierarchy(@NotNull final Function<JSType, JSType> transformation) {
    // If the transformation replaces this type, the result is returned as is and is not descended
    // into; only an unchanged type has its nested parts rebuilt through copyTypeHierarchy.
    final JSType transformedType = transformation.fun(this);
    if (this != transformedType) {
      return transformedType;
    }
    else return copyTypeHierarchy(transformation);
  }

  @NotNull
  protected abstract JSType copyTypeHierarchy(@NotNull final Function<JSType, JSType> transformation);

  @Override
  @NotNull
  public JSType substitute() {
    return this;
  }

  @Override
  public final boolean isEquivalentTo(@Nullable JSType rOperand, @Nullable final ProcessingContext processingContext) {
    return isEquivalentTo(rOperand, processingContext, true);
  }

  @Override
  public final boolean isEquivalentTo(@Nullable JSType rOperand, @Nullable final ProcessingContext processingContext, boolean allowResolve) {
    if (this == rOperand) return true;
    if (rOperand == null) return false;

    // The subclass's own rule runs first; isEquivalentCommon is consulted only when it says no.
    return isEquivalentToImpl(rOperand, processingContext, allowResolve) || isEquivalentCommon(rOperand, processingContext, allowResolve);
  }

  protected boolean isEquivalentCommon(@Nullable JSType rOperand, @Nullable final ProcessingContext processingContext, boolean allowResolve) {
    // For generic parameters and typeof types the comparison is handed to the operand, with this
    // type as its argument.
    if (rOperand instanceof JSGenericParameterImpl) {
      return rOperand.isEquivalentTo(this, processingContext, allowResolve);
    }
    else if (rOperand instanceof JSTypeofTypeImpl) {
      return rOperand.isEquivalentTo(this, processingContext, allowResolve);
    }

    return false;
  }

  @Override
  @NotNull
  public final JSType copyWithExplicitlyDeclared(boolean newValue) {
    final JSTypeSource source = getSource();
    // When the flag already matches, this instance is returned and no copy is made.
    if (source.isExplicitlyDeclared() == newValue) return this;
    return copyWithNewSource(JSTypeSourceFactory.copyTypeSource(source, newValue));
  }

  @NotNull
  protected abstract JSType copyWithNewSource(@NotNull final JSTypeSource source);

  protected abstract boolean isEquivalentToImpl(@NotNull JSType rOperand, ProcessingContext processingContext, boolean allowResolve);

  @NotNull
  @Override
  public JSRecordType asRecordType() {
    if (ASSERT_ON_RECORD_TYPE_USAGE) {
      throw new AssertionError("Record type must be not used");
    }
    final JSTypeSource source = getSource();
    final PsiElement element = source.getSourceElement();

    // With a source element, the result is cached per type object on the element's project and
    // invalidated by the type-invalidation dependency; without one it is rebuilt on every call.
    if (element != null) {
      return CachedValuesManager.getManager(element.getProject()).getCachedValue(
        this,
        () -> CachedValueProvider.Result.create(
          asRecordTypeNoCache(),
          JSTypeUtils.getTypeInvalidationDependency()
        )
      );
    }

    return asRecordTypeNoCache();
  }

  @NotNull
  protected JSRecordType asRecordTypeNoCache() {
    // When substitute yields a different type, that type's record form is used. RecursionManager
    // keys the guard on the comparison id and returns null on re-entry, and in that case the code
    // falls back to building from resolved elements.
    final JSType substitute = substitute();
    if (substitute != this) {
      final Object id = JSTypeCastUtil.getTypeIdForComparison(this);
      JSRecordType result = (JSRecordType)RecursionManager.doPreventingRecursion(id, false, () -> substitute.asRecordType());
      if (result != null) return result;
    }

    final PsiElement element = getSource().getSourceElement();
    // Without a source element nothing is resolved, and the record is built from an empty list.
    return TypeScriptTypeParser.buildResolvedType(
      element == null ? ContainerUtil.emptyList() : JSImportHandlingUtil.resolveElementsByType(this, element),
      this
    );
  }

  /**
   * Returns null for null input; otherwise it rewrites the source of every base-implementation
   * type reached in the hierarchy.
   */
  public static JSType replaceSourceRecursive(@Nullable JSType type, @NotNull final JSTypeSource newSource) {
    if (type == null) return null;
    final Function<JSType, JSType> function = new Function<JSType, JSType>() {
      @Override
      public JSType fun(JSType currentType) {
        if (currentType instanceof JSTypeBaseImpl) {
          // Returning the type unchanged makes transformTypeHierarchy rebuild its nested parts, so
          // the descent still reaches them.
          if (currentType.getSource() == newSource) return currentType;
          JSType elementResult = ((JSTypeBaseImpl)currentType).copyWithNewSource(newSource);
          if (elementResult == currentType) return elementResult;
          // The copy is a replaced result, which transformTypeHierarchy would not descend into, so
          // the function is applied to the copy again to rewrite its nested types.
          return elementResult.transformTypeHierarchy(this);
        }
        // Only base-implementation types are expected here; with assertions disabled, any other
        // type is returned unchanged.
        assert false;
        return currentType;
      }
    };
    return type.transformTypeHierarchy(function);
  }
}
