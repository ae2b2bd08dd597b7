/*
 * Represents a named type reference that keeps the name as written and resolves it lazily, through
 * the dialect's import handler, into a JSResolvedTypeInfo. That result is cached per instance and
 * invalidated by PSI changes. The resolved info drives type text, equivalence, assignability
 * (including TypeScript enum rules), JSDoc typedef expansion for strict JavaScript sources, and
 * substitution, which expands TypeScript type aliases and default generic arguments. A copy with a
 * new source on the same element can reuse the previous resolution until the PSI modification
 * count moves. Serialization writes the name and local flag after the base data, and the
 * deserializing constructor reads them back in that same order.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluatorBase;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.resolve.generic.JSTypeSubstitutorImpl;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSApplyTypeofType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptEnumNumberLiteralType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.NullableLazyValue;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.CachedValueImpl;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.math.BigInteger;
import java.text.CharacterIterator;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTypeImpl extends JSNamedType implements JSResolvableType {
  /**
   * Key under which getJSTypedef stores its typedef expansion on the resolved type id, so the
   * expansion is computed once per id rather than on every call.
   */
  private static final Key<JSType> ourTypedefsExpandedKey = Key.create("typedefs.expanded");
  /**
   * Raw type name as written. It is returned unchanged for SIMPLE text and is used as the fallback
   * result whenever the source element is null or invalid.
   */
  @NotNull
  private final String myType;

  /**
   * When true, resolution goes through resolveName against the local scope instead of
   * resolveMainElementName. The flag also feeds equivalence and hashing through getLocalScope.
   */
  private final boolean myIsLocal;
  @NotNull
  private final NullableLazyValue<PsiElement> myLocalScope = new NullableLazyValue<>() {
    @Override
    protected @Nullable PsiElement compute() {
      return JSTypeUtils.getLocalScopeFromSource(JSTypeImpl.this);
    }
  };
  @NotNull
  private final NotNullLazyValue<CachedValue<JSResolvedTypeInfo>> myCachedValue;

  /**
   * Entry point for fresh types: passing a null previous info makes the first resolve compute from
   * scratch.
   */
  JSTypeImpl(@NotNull final String type,
             @NotNull final JSTypeSource source,
             @NotNull final JSTypeContext staticOrInstance,
             final boolean isLocal) {
    this(type, source, staticOrInstance, isLocal, null);
  }

  /**
   * Deserializing constructor: the base constructor consumes its part of the iterator first, then
   * the name and the local flag are read in the order serialize writes them; changing either side
   * means changing both.
   */
  JSTypeImpl(@NotNull final JSTypeSource source, @NotNull final CharacterIterator serialized) {
    super(source, serialized);
    myType = JSTypeSerializer.readString(serialized);
    myIsLocal = JSTypeSerializer.readBoolean(serialized);

    // Unlike the private constructor, this reads the source element only when the cache is first
    // built, not at construction.
    myCachedValue = new NotNullLazyValue<>() {
      @Override
      protected @NotNull CachedValue<JSResolvedTypeInfo> compute() {
        return createResolvedTypeInfoCachedValue(source.getSourceElement(), JSTypeImpl.this, null);
      }
    };
  }

  /**
   * Used by copyWithNewSource to seed the new instance's cache with an already resolved info for
   * the same source element.
   */
  private JSTypeImpl(@NotNull final String type,
                     @NotNull final JSTypeSource source,
                     @NotNull final JSTypeContext staticOrInstance,
                     final boolean isLocal,
                     @Nullable final JSResolvedTypeInfo prevInfo) {
    super(source, staticOrInstance);
    myType = type;
    myIsLocal = isLocal;

    final PsiElement element = source.getSourceElement();
    myCachedValue = new NotNullLazyValue<>() {
      @Override
      protected @NotNull CachedValue<JSResolvedTypeInfo> compute() {
        return createResolvedTypeInfoCachedValue(element, JSTypeImpl.this, prevInfo);
      }
    };
    // Import-type text must not reach this class; this is checked only when assertions are
    // enabled.
    assert !type.startsWith("import(");
  }

  /**
   * Write order must mirror the reads in the deserializing constructor: base data, then name, then
   * local flag.
   */
  @Override
  public void serialize(@NotNull StringBuilder builder) {
    super.serialize(builder);
    JSTypeSerializer.writeString(myType, builder);
    JSTypeSerializer.writeBoolean(myIsLocal, builder);
  }

  /**
   * Project-wide PSI modification count, compared later to detect whether any PSI change happened
   * since a cache was created.
   */
  private static long calcModification(@NotNull PsiElement element) {
    return PsiModificationTracker.getInstance(element.getProject()).getModificationCount();
  }

  /**
   * Chooses among three caches. With a null or invalid element, the value never invalidates,
   * because resolveTypeImpl then only echoes the raw name. Without a previous value, a normal
   * cached value tracks the type invalidation dependency. With a previous value, it is returned
   * until the PSI count changes; e.g. built at count 100 and read at 100 gives prevValue, while a
   * read at 101 resolves anew.
   */
  private static @NotNull CachedValue<JSResolvedTypeInfo> createResolvedTypeInfoCachedValue(@Nullable PsiElement element,
                                                                                            @NotNull JSTypeImpl type,
                                                                                            @Nullable JSResolvedTypeInfo prevValue) {
    if (isSourceElementNotValid(element)) {
      return new CachedValueImpl<>(
        () -> CachedValueProvider.Result.create(type.resolveTypeImpl(), ModificationTracker.NEVER_CHANGED));
    }
    else if (prevValue == null) {
      return CachedValuesManager.getManager(element.getProject()).createCachedValue(
        () -> CachedValueProvider.Result.create(type.resolveTypeImpl(), JSTypeUtils.getTypeInvalidationDependency()), false);
    }
    else {
      // Captured when this CachedValue is created, which is on the first access to myCachedValue,
      // not when the type object is constructed.
      final long startModification = calcModification(element);

      return CachedValuesManager.getManager(element.getProject()).createCachedValue(
        () -> {
          if (calcModification(element) == startModification) {
            return CachedValueProvider.Result.create(prevValue, JSTypeUtils.getTypeInvalidationDependency());
          }
          else {
            return CachedValueProvider.Result.create(type.resolveTypeImpl(), JSTypeUtils.getTypeInvalidationDependency());
          }
        }, false);
    }
  }

  @Override
  public @NotNull JSResolvedTypeInfo resolveType() {
    // The first call builds the CachedValue lazily; later calls return the cached info or
    // recompute it after invalidation.
    return myCachedValue.get().getValue();
  }

  /**
   * Local names resolve against the local scope. Others resolve as the main element in a JS
   * context derived from the static or instance type context. An invalid source yields the raw
   * name with no declarations.
   */
  private @NotNull JSResolvedTypeInfo resolveTypeImpl() {
    final PsiElement sourceElement = getSource().getSourceElement();
    if (isSourceElementNotValid(sourceElement)) {
      return new JSResolvedTypeInfoImpl(myType, ContainerUtil.emptyList());
    }
    final JSImportHandler importHandler = JSDialectSpecificHandlersFactory.forElement(sourceElement).getImportHandler();

    final JSTypeResolveResult result;
    if (myIsLocal) {
      result = importHandler.resolveName(myType, sourceElement, getLocalScope());
    }
    else {
      final JSContext context = getTypeContext().toJSContext();
      result = importHandler.resolveMainElementName(myType, sourceElement, context);
    }

    return new JSResolvedTypeInfoImpl(result.getQualifiedName(), result.getElements());
  }

  /**
   * Only ECMA sources are handled. The name is resolved with resolveTypeName and the first
   * resolved element is taken. If there is none, or there is no source element, a lookup of the
   * qualified or raw name by findType is used. Any result that is not a JSClass gives null.
   */
  @Override
  @Deprecated
  public @Nullable JSClass resolveClass() {
    if (!isEcma()) {
      return null;
    }
    // Lets a pending cancellation abort here, before any resolve work starts.
    ProgressManager.checkCanceled();
    String qualifiedType = myType;
    final JSTypeSource source = getSource();
    final PsiElement sourceElement = source.getSourceElement();
    PsiElement resolvedElement = null;
    if (sourceElement != null) {
      // The handler is chosen for getScope(), while resolution is anchored at the source element.
      JSImportHandler importHandler = JSDialectSpecificHandlersFactory.forElement(getScope()).getImportHandler();
      final JSTypeResolveResult result = importHandler.resolveTypeName(myType, sourceElement);
      qualifiedType = result.getQualifiedName();
      final Iterator<? extends PsiElement> iterator = result.getElements().iterator();
      if (iterator.hasNext()) {
        resolvedElement = iterator.next();
      }
    }

    // The fallback lookup is done only when the import handler produced no element.
    PsiElement clazz = resolvedElement != null ? resolvedElement : JSResolveUtil.findType(qualifiedType, getScope(), true);
    if (clazz instanceof JSClass) {
      return (JSClass)clazz;
    }
    else {
      return null;
    }
  }

  public static boolean isSourceElementNotValid(final PsiElement sourceElement) {
    // Null and invalidated elements are treated alike, so callers fall back to the raw name in
    // both cases.
    return sourceElement == null || !sourceElement.isValid();
  }

  @Override
  protected void buildTypeTextImpl(JSType.@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // RESOLVED and CODE print the resolved qualified name, except that CODE prints the raw name
    // when that qualified name contains an ambient external module. Every other format prints the
    // raw name.
    if ((format == JSType.TypeTextFormat.RESOLVED) || (format == JSType.TypeTextFormat.CODE)) {
      final String qualifiedName = getSimpleResolvedTypeText();
      if (format == JSType.TypeTextFormat.CODE && TypeScriptUtil.hasAmbientExternalModuleInQName(qualifiedName)) {
        builder.append(myType);
      }
      else {
        builder.append(qualifiedName);
      }
    }
    else {
      builder.append(myType);
    }
  }

  /**
   * Skips resolution entirely when the source is gone, returning the raw name.
   */
  private @NotNull String getSimpleResolvedTypeText() {
    PsiElement sourceElement = getSource().getSourceElement();
    if (isSourceElementNotValid(sourceElement)) {
      return myType;
    }
    return resolveType().getResolvedTypeText();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Order matters: strict non-ECMA sources first defer to the expanded typedef, then the enum
    // rules may decide, and only an undecided enum result reaches the generic named-type check.
    if (isSourceStrict() && !isEcma()) {
      final JSType typedefValue = getJSTypedef();
      if (typedefValue != null) {
        return typedefValue.isDirectlyAssignableType(elementType, processingContext);
      }
    }

    final Boolean isEnumAssignable = isDirectlyAssignableEnum(this, elementType, processingContext);
    if (isEnumAssignable != null) return isEnumAssignable;

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  /**
   * Three-valued result: true or false settles the question, while null means the enum rules do
   * not apply and the caller continues with its normal checks.
   */
  public static @Nullable Boolean isDirectlyAssignableEnum(@NotNull JSResolvableType thisType,
                                                           @NotNull JSType elementType,
                                                           @NotNull ProcessingContext processingContext) {
    final JSResolvedTypeInfo resolvedType = thisType.resolveType();

    // A plain number is assignable to a whole enum type; number literal types that come from enum
    // members are excluded from this shortcut.
    if (elementType instanceof JSNumberType && !(elementType instanceof TypeScriptEnumNumberLiteralType) && resolvedType.isEnum()) {
      return true;
    }

    final boolean isEnumLiteral = resolvedType.isEnumLiteral();
    boolean otherIsEnumLiteral = false;
    boolean otherIsEnum = false;
    JSResolvedTypeInfo resolvedOtherType = null;
    if (elementType instanceof JSResolvableType) {
      resolvedOtherType = ((JSResolvableType)elementType).resolveType();
      otherIsEnumLiteral = resolvedOtherType.isEnumLiteral();
      otherIsEnum = resolvedOtherType.isEnum();
    }

    // Both sides are enum members: their constant values must match and both fields must belong to
    // the same enum. E.g. E.A = 1 and F.B = 1 have equal values but different owners, so the
    // result is false. A missing field declaration also gives false.
    if (isEnumLiteral && otherIsEnumLiteral) {
      if (!enumValuesIdentical(resolvedType.getEnumConstValue(), resolvedOtherType.getEnumConstValue())) {
        return false;
      }
      final TypeScriptEnumField ownField = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
      final TypeScriptEnumField otherField = resolvedOtherType.getDeclarationOfType(TypeScriptEnumField.class);
      if (ownField != null && otherField != null) {
        final TypeScriptEnum ownEnum = ownField.getOwner();
        final TypeScriptEnum otherEnumn = otherField.getOwner();
        if (!Objects.equals(ownEnum, otherEnumn)) {
          return false;
        }
        return true;
      }
      return false;
    }
    else if (otherIsEnumLiteral && resolvedType.isEnum()) {
      final TypeScriptEnumField field = resolvedOtherType.getDeclarationOfType(TypeScriptEnumField.class);
      if (field != null) {
        final TypeScriptEnum parentEnumElement = PsiTreeUtil.getContextOfType(field, TypeScriptEnum.class);
        if (parentEnumElement != null) {
          final String qualifiedName = parentEnumElement.getQualifiedName();
          if (qualifiedName != null) {
            final JSType otherEnum = JSNamedTypeFactory.createExplicitlyDeclaredType(qualifiedName, parentEnumElement);
            return thisType.isDirectlyAssignableType(otherEnum, processingContext);
          }
        }
      }
    }

    // A whole enum is never assignable to a single member type.
    if (isEnumLiteral && otherIsEnum) {
      return false;
    }
    else if (elementType instanceof JSNumberType && isEnumLiteral) {
      final TypeScriptEnumField field = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
      if (field == null) return false;
      final Double value = field.getConstantValue().getNumericValue();
      return value != null;
    }
    else if (elementType instanceof JSStringLiteralTypeImpl && isEnumLiteral) {
      return false;
    }
    else if (!otherIsEnum && isEnumLiteral && !JSTypeUtils.hasForeignGenericParameter(elementType)) {
      return false;
    }
    else {
      // undecided yet
      return null;
    }
  }

  /**
   * Values count as identical when any one of the numeric, string or BigInteger forms is non-null
   * on both sides and equal; e.g. numeric 1.0 on both returns true at the first check.
   */
  private static boolean enumValuesIdentical(final EnumConstantValue ownConstantValue, final EnumConstantValue otherConstantValue) {
    Double ownDouble = ownConstantValue.getNumericValue();
    Double otherDouble = otherConstantValue.getNumericValue();
    if (ownDouble != null && otherDouble != null && Objects.equals(ownDouble, otherDouble)) return true;

    String ownString = ownConstantValue.getStringValue();
    String otherString = otherConstantValue.getStringValue();
    if (ownString != null && otherString != null && Objects.equals(ownString, otherString)) return true;

    BigInteger ownBigInt = ownConstantValue.getBigIntValue();
    BigInteger otherBigInt = otherConstantValue.getBigIntValue();
    if (ownBigInt != null && otherBigInt != null && Objects.equals(ownBigInt, otherBigInt)) return true;

    return false;
  }

  @Override
  protected @NotNull JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                                    @NotNull ProcessingContext processingContext) {
    // A strict result from the base class is final; only a non-strict one is refined here.
    final JSTypeCastUtil.AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    if (result.isStrict()) return result;

    if (elementType instanceof JSTypeImpl) {
      final JSTypeImpl elementTypeImpl = (JSTypeImpl)elementType;
      final JSTypeContext elementTypeContext = elementTypeImpl.getTypeContext();
      // Between two static (constructor) types, an abstract class is not assignable to a
      // non-abstract one.
      if (getTypeContext() == JSTypeContext.STATIC && elementTypeContext == JSTypeContext.STATIC) {
        final JSResolvedTypeInfo resolvedType1 = resolveType();
        final JSResolvedTypeInfo resolvedType2 = ((JSTypeImpl)elementType).resolveType();
        if (!resolvedType1.isAbstract() && resolvedType2.isAbstract()) {
          return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
        }
      }
    }

    // Remaining cases go to the type helper, and its answer is turned into a strict result.
    return JSTypeCastUtil.toStrictAssignable(getTypeHelper().isAssignableToNamedType(this, elementType, processingContext));
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // Checks run in order: base equality, source language, JS context, local scope, then names.
    if (!super.isEquivalentToWithSameClass(type, processingContext, allowResolve)) {
      return false;
    }
    if (getSource().getLanguage() != type.getSource().getLanguage()) {
      return false;
    }
    JSTypeImpl jsType = (JSTypeImpl)type;
    if (getJSContext() != jsType.getJSContext()) {
      return false;
    }
    if (!Objects.equals(getLocalScope(), jsType.getLocalScope())) {
      return false;
    }
    // Different raw names are rejected unless this is ECMA and resolution is allowed. Equal names
    // without resolution are accepted. Otherwise the resolved texts must match, and non-ECMA types
    // must also have equal resolved info; e.g. in ECMA, "Foo" and "pkg.Foo" may be equivalent when
    // both resolve to the same text.
    if (isEcma() && allowResolve || myType.equals(((JSTypeImpl)type).myType)) {
      if (!allowResolve) {
        return true;
      } // else, otherwise fall back to the resolve
    }
    else {
      return false;
    }
    return getSimpleResolvedTypeText()
             .equals(((JSTypeImpl)type).getSimpleResolvedTypeText()) &&
           (isEcma() || Objects.equals(resolveType(), jsType.resolveType()));
  }

  /**
   * Returns null for TypeScript and for resolved aliases. Otherwise it expands the resolved text
   * as a JSDoc typedef from this type's scope, and in a static context it wraps the result in
   * JSApplyTypeofType. The expansion is cached on the resolved type id.
   */
  public @Nullable JSType getJSTypedef() {
    if (isTypeScript()) return null;

    JSResolvedTypeInfo resolvedType = resolveType();
    if (resolvedType.getAliasedType() != null) return null;

    final String text = resolvedType.getResolvedTypeText();
    final JSTypeBaseImpl.JSResolvedTypeIdImpl id = getResolvedTypeId();
    return id.getLocalCachedValue(ourTypedefsExpandedKey, () -> {
      final JSType type = JSTypeEvaluateManager.expandTypedefs(getScope(), text);
      if (type != null && getJSContext() == JSContext.STATIC) {
        return new JSApplyTypeofType(type, getSource());
      }
      return type;
    });
  }

  @Override
  public void accept(@NotNull JSRecursiveTypeVisitor visitor) {
    visitor.visitJSTypeImpl(this);
  }

  /**
   * A change of language rebuilds the type through the factory, so the result may be a different
   * type class. A copy on the same source element reuses the resolved info only if it is still up
   * to date.
   */
  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    final JSTypeSource currentSource = getSource();
    final boolean sameContext = source.getSourceElement() == currentSource.getSourceElement();
    // in case we transfer between languages, re-create the type
    if (source.getLanguage() != currentSource.getLanguage()) {
      return JSNamedTypeFactory.createType(getTypeText(), source, getTypeContext());
    }
    return new JSTypeImpl(getTypeText(), source, getTypeContext(), myIsLocal, sameContext ? getCachedResolvedTypeInfo() : null);
  }

  private @Nullable JSResolvedTypeInfo getCachedResolvedTypeInfo() {
    // Checking hasUpToDateValue first means no resolve is forced just to make a copy, although the
    // CachedValue itself is created if it was not yet.
    return myCachedValue.get().hasUpToDateValue() ? resolveType() : null;
  }

  /**
   * Without a type alias among the declarations, strict JS sources substitute their typedef (with
   * generic arguments applied) and other sources get their default generics expanded. With an
   * alias, the aliased type gets the generic arguments, is substituted, and is wrapped back in the
   * alias when that should be kept.
   */
  @Override
  public @Nullable JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    final JSResolvedTypeInfo info = resolveType();
    final Collection<? extends PsiElement> declarations = info.getDeclarations();
    List<JSType> genericArguments = context.getGenerics();
    final TypeScriptTypeAlias alias = ContainerUtil.findInstance(declarations, TypeScriptTypeAlias.class);
    if (alias == null) {
      final JSTypeSource source = getSource();
      if (source.isStrict() && source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
        JSType typedefValue = getJSTypedef();
        if (typedefValue != null) {
          if (!genericArguments.isEmpty()) {
            typedefValue = applyGenericsToTypedef(typedefValue, genericArguments);
          }
          return typedefValue.substitute(context);
        }
      }
      return expandDefaultGenericsForSingleType(this, genericArguments, declarations);
    }
    // Mixed or mismatched declarations make alias expansion unsafe to apply, so the reference is
    // kept as is.
    if (!validateAliases(info, alias)) {
      return this;
    }
    JSType declaration = info.getAliasedType();
    if (declaration == null) {
      return this;
    }
    // With no explicit arguments, the defaults of the alias's type parameters supply them, if the
    // expansion yields a generic type.
    if (genericArguments.isEmpty()) {
      final JSType expanded = expandDefaultGenericsForSingleType(this, genericArguments, declarations);
      if (expanded instanceof JSGenericTypeImpl) {
        genericArguments = ((JSGenericTypeImpl)expanded).getArguments();
      }
    }
    if (!genericArguments.isEmpty()) {
      JSTypeSubstitutor generics = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(alias, genericArguments);
      declaration = JSTypeUtils.applyGenericArguments(declaration, generics, false, null);
    }
    // Generics are cleared so this reference's arguments, already applied above, are not applied
    // again inside the aliased body.
    final JSType afterProcessing = declaration.substitute(context.withGenerics(ContainerUtil.emptyList()));
    return wrapWithAliasIfNeeded(this, afterProcessing, genericArguments);
  }

  /**
   * An implicit element is replaced by its parent so that a JSDoc comment can be found. Its
   * generic parameters are matched to the arguments to build a substitutor. Without a JSDoc
   * comment or generic parameters, the typedef is returned unchanged.
   */
  private static @NotNull JSType applyGenericsToTypedef(@NotNull JSType typedefValue, @NotNull List<JSType> genericArguments) {
    PsiElement sourceElement = typedefValue.getSourceElement();
    if (sourceElement instanceof JSImplicitElement) {
      sourceElement = sourceElement.getParent();
    }
    if (sourceElement instanceof JSDocComment) {
      final List<String> parameters =
        ((JSDocComment)sourceElement).getGenericParameters();
      if (!parameters.isEmpty()) {
        final JSTypeSubstitutorImpl substitutor = new JSTypeSubstitutorImpl();
        final List<String> genericParameters = parameters;
        JSGenericTypesEvaluatorBase.addArgumentsToSubstitutor(genericParameters, genericArguments, substitutor);
        return JSTypeUtils.applyGenericArguments(typedefValue, substitutor, false, null);
      }
    }
    return typedefValue;
  }

  /**
   * When the result should keep its alias, it is wrapped with the alias reference; with arguments
   * the reference becomes a generic instance such as Box<string>. A nested alias is unwrapped
   * first, so no alias wraps another alias.
   */
  private static @Nullable JSType wrapWithAliasIfNeeded(JSType type, JSType afterProcessing, List<JSType> genericArguments) {
    if (JSAliasTypeImpl.shouldPreserveAlias(afterProcessing)) {
      JSType aliasType = type;
      if (!genericArguments.isEmpty()) {
        aliasType = new JSGenericTypeImpl(type.getSource(), aliasType, genericArguments);
      }
      if (afterProcessing instanceof JSAliasTypeImpl) {
        afterProcessing = ((JSAliasTypeImpl)afterProcessing).getOriginalType();
      }
      return new JSAliasTypeImpl(aliasType, afterProcessing, afterProcessing.getSource());
    }
    return afterProcessing;
  }

  /**
   * Applies only to TypeScript instance JSTypeImpl references with no arguments and at least one
   * declaration. The first declaration that has type parameters and yields a non-empty argument
   * list produces the generic type. Otherwise the type itself is returned.
   */
  public static @NotNull JSType expandDefaultGenericsForSingleType(@NotNull JSType selfType,
                                                                   @NotNull List<JSType> genericArguments,
                                                                   @NotNull Collection<? extends PsiElement> declarations) {
    if (genericArguments.isEmpty()
        && !declarations.isEmpty()
        && TypeScriptGenericTypesEvaluator.isInstanceJSTypeImpl(selfType)
        && selfType.isTypeScript()) {
      for (PsiElement declaration : declarations) {
        final TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(declaration);
        if (parameters.length == 0) {
          continue;
        }
        final List<JSType> types = TypeScriptGenericTypesEvaluator.getArgumentsListForTypeWithOwner(selfType, declaration);
        if (!types.isEmpty()) {
          return new JSGenericTypeImpl(selfType.getSource(), selfType, types);
        }
      }
      return selfType;
    }

    return selfType;
  }

  @Override
  public @NotNull String getTypeText(@NotNull TypeTextFormat format) {
    // SIMPLE text is the raw name without resolution; other formats go through the base
    // implementation.
    if (format == TypeTextFormat.SIMPLE) {
      return myType;
    }
    return super.getTypeText(format);
  }

  /**
   * Valid only if every declaration is a named element with the alias's name and at least one is a
   * type alias. Non-alias declarations are tolerated only inside library directories; e.g. alias
   * Foo plus a same-named declaration in project sources gives false.
   */
  private static boolean validateAliases(@NotNull JSResolvedTypeInfo info,
                                         @NotNull TypeScriptTypeAlias alias) {
    final Collection<? extends PsiElement> declarations = info.getDeclarations();
    final String name = alias.getName();
    if (name == null) return false;

    boolean hasAliases = false;
    for (PsiElement declaration : declarations) {
      if (declaration instanceof PsiNamedElement) {
        if (!name.equals(((PsiNamedElement)declaration).getName())) return false;
        if (declaration instanceof TypeScriptTypeAlias) {
          hasAliases = true;
        }
        else if (isInvalidForAlias(declaration)) {
          return false;
        }
      }
      else {
        return false;
      }
    }
    return hasAliases;
  }

  /**
   * Elements without a virtual file are never counted as invalid.
   */
  private static boolean isInvalidForAlias(@NotNull PsiElement e) {
    if (e instanceof TypeScriptTypeAlias) return false;
    VirtualFile virtualFile = PsiUtilCore.getVirtualFile(e);
    return virtualFile != null && !JSLibraryUtil.hasDirectoryInPath(virtualFile, JSLibraryUtil.LIBRARY_DIR_NAMES, null);
  }

  @Override
  protected int hashCodeImpl() {
    // Includes the TypeScript flag and local scope, in line with the language and local-scope
    // checks in equivalence.
    return Objects.hash(isTypeScript(), super.hashCodeImpl(), getLocalScope());
  }

  @Override
  protected @NotNull Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {
    return getFunctionTypesForNamedType(this, processingContext, newCallSignatures);
  }

  /**
   * A static JavaScript function type is callable as itself. Otherwise the record type's function
   * types are used when there are any. Failing that, a static type called with new gets a
   * no-argument constructor returning its instance type, and everything else gets no signatures.
   */
  public static Stream<JSType> getFunctionTypesForNamedType(@NotNull JSNamespace type,
                                                            @NotNull ProcessingContext processingContext,
                                                            boolean newCallSignatures) {
    final boolean isStaticContext = type.getTypeContext() == JSTypeContext.STATIC;
    if (isFromJavaScriptFunction(type)) {
      return Stream.of(type);
    }
    // when calling the type as a function, use the function types of its record type
    final JSType substitute = type.asRecordType();
    if (substitute != type) {
      final Stream<JSType> types = substitute.getFunctionTypes(processingContext, newCallSignatures);
      // Collected to a list so emptiness can be tested without consuming the only stream.
      final List<JSType> collect = types.toList();
      if (!collect.isEmpty()) {
        return collect.stream();
      }
    }
    // default constructor without declared constructors, provide instance type
    if (newCallSignatures && isStaticContext) {
      final JSType instanceType = type.copyWithTypeContext(JSTypeContext.INSTANCE);
      return Stream.of(new JSFunctionTypeImpl(type.getSource(), ContainerUtil.emptyList(), instanceType));
    }
    return Stream.empty();
  }

  /**
   * True only for JavaScript sources in a static context whose source element is a function item.
   */
  public static boolean isFromJavaScriptFunction(@NotNull JSNamespace type) {
    final JSTypeSource source = type.getSource();
    return source.isJavaScript()
           && type.getTypeContext() == JSTypeContext.STATIC
           && source.getSourceElement() instanceof JSFunctionItem;
  }

  @Override
  public @NotNull Collection<PsiElement> getDeclarations() {
    // A type that expands to a typedef reports no declarations of its own.
    final JSType typedef = getJSTypedef();
    if (typedef != null) {
      return Collections.emptyList();
    }
    return JSResolvableType.super.getDeclarations();
  }

  @Override
  public boolean isLocal() {
    return myIsLocal;
  }

  /** Whether this type may still be widened; a named type of this kind keeps no widening state, so it never is. */
  public boolean canBeWidened() {
    return false;
  }

  @Override
  public @Nullable PsiElement getLocalScope() {
    // Non-local types always report null, without computing the lazy scope.
    return myIsLocal ? myLocalScope.getValue() : null;
  }

  @Override
  public String toString() {
    // Adds ", local" and a non-INSTANCE context in brackets, e.g. "[<base>, local, STATIC]";
    // instance non-local types print the base string unchanged.
    String str = super.toString();
    if (isLocal() || getTypeContext() != JSTypeContext.INSTANCE) {
      if (isLocal()) {
        str += ", local";
      }
      if (getTypeContext() != JSTypeContext.INSTANCE) {
        str += ", " + getTypeContext();
      }
      return '[' + str + ']';
    }
    else {
      return str;
    }
  }
}
