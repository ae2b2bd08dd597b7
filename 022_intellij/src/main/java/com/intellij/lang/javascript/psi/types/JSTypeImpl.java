/*
 * Represents a named JavaScript or TypeScript type by its written text, and resolves it lazily to
 * a qualified name and declarations through the dialect's import handler. The result is kept in a
 * CachedValue that follows PSI changes, and copies made for the same source element can pass a
 * still-fresh result into the new cache. Assignability applies TypeScript enum and enum-literal
 * rules first, then hands off to the superclass and the type helper. Two flags, allowWidening and
 * isWidened, drive widen and copyWithAllowWidening, and serialize writes the fields in the order
 * the serialized constructor reads them.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Getter;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.CachedValueImpl;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.text.CharacterIterator;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTypeImpl extends JSNamedType implements JSResolvableType, JSTypeWithWidening {

  /**
   * Key under which expandTypeOrBuildRecordTypeWithCache caches the record type it builds for an
   * unexpanded TypeScript type.
   */
  public static final JSType.LocalTypeKey RECORD_TYPE_CACHE = JSType.createLocalTypeKey("js.resolve.qualified.type");
  /**
   * Key for caching typedef expansion on the resolved type id; wrapping in Ref lets a null
   * expansion be held as a non-null cached value.
   */
  private static final Key<Ref<JSType>> ourTypedefsExpandedKey = Key.create("typedefs.expanded");

  /**
   * The type text as written; it is returned unresolved whenever the source element is missing or
   * invalid.
   */
  @NotNull private final String myType;
  private final boolean myAllowWidening;
  private final boolean myInheritsFunction;
  private final boolean myIsWidened;
  /**
   * Holds the lazily computed resolution; every constructor creates it, so it is never null.
   */
  @NotNull private final CachedValue<JSResolvedTypeInfo> myCachedValue;

  protected JSTypeImpl(@NotNull String type, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance, boolean inheritsFunction, boolean isWidened) {
    this(type, source, staticOrInstance, inheritsFunction, isWidened, false, null);
  }

  /**
   * Reads the superclass part first, then the string and the three booleans in exactly the order
   * serialize writes them; changing one side breaks the other.
   */
  protected JSTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator serialized) {
    super(source, serialized);
    myType = JSTypeSerializer.readString(serialized);
    myInheritsFunction = JSTypeSerializer.readBoolean(serialized);
    myIsWidened = JSTypeSerializer.readBoolean(serialized);
    myAllowWidening = JSTypeSerializer.readBoolean(serialized);
    // No previous info is available after deserialization, so the first access always resolves
    // fresh.
    myCachedValue = createResolvedTypeInfoCachedValue(source.getSourceElement(), this::resolveTypeImpl, null);
  }

  private JSTypeImpl(@NotNull String type,
                     @NotNull JSTypeSource source,
                     @NotNull JSTypeContext staticOrInstance,
                     boolean inheritsFunction,
                     boolean isWidened,
                     boolean allowWidening,
                     @Nullable JSResolvedTypeInfo prevInfo) {
    super(source, staticOrInstance);
    myType = type;
    myInheritsFunction = inheritsFunction;
    myIsWidened = isWidened;
    myAllowWidening = allowWidening;
    final PsiElement element = source.getSourceElement();
    myCachedValue = createResolvedTypeInfoCachedValue(element, this::resolveTypeImpl, prevInfo);
  }

  @Override
  public void serialize(@NotNull StringBuilder builder) {
    // Field order here must match the serialized constructor: text, inheritsFunction, isWidened,
    // allowWidening.
    super.serialize(builder);
    JSTypeSerializer.writeString(myType, builder);
    JSTypeSerializer.writeBoolean(myInheritsFunction, builder);
    JSTypeSerializer.writeBoolean(myIsWidened, builder);
    JSTypeSerializer.writeBoolean(myAllowWidening, builder);
  }

  private static long calcModification(@NotNull PsiElement element) {
    // The project-wide PSI modification count; comparing two readings tells whether anything
    // changed since a previous resolution was captured.
    return PsiModificationTracker.SERVICE.getInstance(element.getProject()).
      getModificationCount();
  }
  
  @NotNull
  private static CachedValue<JSResolvedTypeInfo> createResolvedTypeInfoCachedValue(@Nullable PsiElement element, @NotNull Getter<JSResolvedTypeInfo> builder, @Nullable final JSResolvedTypeInfo prevValue) {
    // With no valid element, resolveTypeImpl returns the raw text anyway, so the cache never needs
    // invalidating.
    if (isSourceElementNotValid(element)) {
      CachedValueImpl<JSResolvedTypeInfo> result = new CachedValueImpl<>(() ->
        CachedValueProvider.Result.create(builder.get(), ModificationTracker.NEVER_CHANGED));
      assert result != null;
      return result;
    }
    // -1 when there is no previous value; it is never compared in that case because the check
    // below requires prevValue.
    final long startModification = prevValue == null ? -1 : calcModification(element);

    CachedValue<JSResolvedTypeInfo> result = CachedValuesManager.getManager(element.getProject()).createCachedValue(() -> {
      // Example: a copy created at modification count 42 keeps returning prevValue while the count
      // stays 42; once it reaches 43, the builder resolves again.
      if (prevValue != null && calcModification(element) == startModification) {
        return CachedValueProvider.Result.create(prevValue, JSTypeUtils.getTypeInvalidationDependency());
      }
      return CachedValueProvider.Result.create(builder.get(), JSTypeUtils.getTypeInvalidationDependency());
    }, false);
    assert result != null;
    return result;
  }

  @Override
  @NotNull
  public final JSResolvedTypeInfo resolveType() {
    // Computed on first call and reused until the type invalidation dependency changes.
    final JSResolvedTypeInfo result = myCachedValue.getValue();
    assert result != null;
    return result;
  }

  @NotNull
  private JSResolvedTypeInfo resolveTypeImpl() {
    final PsiElement sourceElement = getSource().getSourceElement();

    if (isSourceElementNotValid(sourceElement)) {
      // An invalid source yields an unresolved info whose qualified name is the written text and
      // which has no elements.
      final JSResolvedTypeInfoImpl result = new JSResolvedTypeInfoImpl(myType, ContainerUtil.emptyList());
      assert result != null;
      return result;
    }

    // The static or instance context is passed along so the name resolves on the right side of a
    // class.
    final JSContext context = getTypeContext().toJSContext();

    JSTypeResolveResult result = JSDialectSpecificHandlersFactory.forElement(sourceElement)
      .getImportHandler()
      .resolveMainElementName(myType, sourceElement, context);

    JSResolvedTypeInfoImpl impl = new JSResolvedTypeInfoImpl(result.getQualifiedName(), result.getElements());
    assert impl != null;
    return impl;
  }

  @Override
  @Deprecated
  @Nullable
  public JSClass resolveClass() {
    // Returns null unless isEcma holds.
    if (!isEcma()) return null;

    // Lets a long resolution be cancelled by the platform.
    ProgressManager.checkCanceled();

    String qualifiedType = myType;
    PsiElement element = getSource().getSourceElement();
    PsiElement resolvedElement = null;
    // With a source element, the import handler qualifies the name and the first resolved element
    // is taken; without one, only the raw text is searched.
    if (element != null) {
      final JSImportHandler importHandler = JSDialectSpecificHandlersFactory.forElement(getScope()).getImportHandler();
      final JSTypeResolveResult result = importHandler.resolveTypeName(myType, element);
      qualifiedType = result.getQualifiedName();
      final Iterator<? extends PsiElement> iterator = result.getElements().iterator();
      if (iterator.hasNext()) {
        resolvedElement = iterator.next();
      }
    }
    // Falls back to looking up the qualified (or raw) name in scope when the handler found
    // nothing.
    resolvedElement = resolvedElement != null
                      ? resolvedElement
                      : JSResolveUtil.findType(qualifiedType, getScope(), true);
    // Any resolution that is not a class yields null.
    if (resolvedElement instanceof JSClass) {
      return ((JSClass)resolvedElement);
    }
    else {
      return null;
    }
  }

  @NotNull
  @Override
  public final String getResolvedTypeText() {
    final PsiElement sourceElement = getSource().getSourceElement();

    // Skips resolution entirely and returns the written text.
    if (isSourceElementNotValid(sourceElement)) return myType;

    JSResolvedTypeInfo resolvedType = resolveType();
    return resolvedType.getResolvedTypeText();
  }

  public static boolean isSourceElementNotValid(PsiElement sourceElement) {
    return sourceElement == null || !sourceElement.isValid();
  }

  @Nullable
  public static JSType fromElement(PsiElement element, PsiElement context) {
    JSType type = null;
    if (element instanceof JSVariable) {
      type = ((JSVariable)element).getType();
    }
    else if (element instanceof JSFunction) {
      type = JSFunctionImpl.getReturnTypeInContext(((JSFunction)element), JSTypeUtils.getScopeInOriginalTree(context));
    }
    return type;
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    // RESOLVED and CODE use the qualified name, but CODE falls back to the written text when that
    // name contains an ambient external module part; every other format returns the written text.
    if (format == TypeTextFormat.RESOLVED || format == TypeTextFormat.CODE) {
      final String qualifiedName = getResolvedTypeText();
      if (format == TypeTextFormat.CODE && TypeScriptUtil.hasAmbientExternalModuleInQName(qualifiedName)) {
        return myType;
      } else {
        assert qualifiedName != null;
        return qualifiedName;
      }
    }

    assert myType != null;
    return myType;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // For strict, non-Ecma sources, an expanded typedef, when present, alone decides
    // assignability.
    if (getSource().isStrict() && !isEcma()) {
      final JSType typedefValue = getJSTypedef();

      if (typedefValue != null) return typedefValue.isDirectlyAssignableType(elementType, processingContext);
    }

    JSResolvedTypeInfo resolvedType = resolveType();

    // Any number is assignable to an enum type.
    if (elementType instanceof JSNumberType && resolvedType.isEnum()) {
      return true;
    }

    // The other-side flags are set only when the other type is a JSTypeImpl; otherwise they stay
    // false and resolvedOtherType stays null.
    boolean isEnumLiteral = resolvedType.isEnumLiteral();
    boolean otherIsEnumLiteral = false;
    boolean otherIsEnum = false;
    JSResolvedTypeInfo resolvedOtherType = null;

    if (elementType instanceof JSTypeImpl) {
      resolvedOtherType = ((JSTypeImpl)elementType).resolveType();
      otherIsEnumLiteral = resolvedOtherType.isEnumLiteral();
      otherIsEnum = resolvedOtherType.isEnum();
    }

    // Two enum literals match only within the same enum and with equal numeric or equal string
    // constants. Example: E.A = 1 and E.B = 1 match, while E.A = 1 and F.A = 1 do not.
    if (isEnumLiteral && otherIsEnumLiteral) {
      TypeScriptEnumField ownField = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
      TypeScriptEnumField otherField = resolvedOtherType.getDeclarationOfType(TypeScriptEnumField.class);
      
      if (ownField == null || otherField == null) return false;

      final TypeScriptEnum ownEnum = ownField.getOwner();
      final TypeScriptEnum otherEnum = otherField.getOwner();
      
      if (!Objects.equals(ownEnum, otherEnum)) return false;

      final EnumConstantValue ownConstantValue = ownField.getConstantValue();
      final EnumConstantValue otherConstantValue = otherField.getConstantValue();

      final Double ownDouble = ownConstantValue.getNumericValue();
      final Double otherDouble = otherConstantValue.getNumericValue();

      if (ownDouble != null && otherDouble != null && Objects.equals(ownDouble, otherDouble)) return true;

      final String ownString = ownConstantValue.getStringValue();
      final String otherString = otherConstantValue.getStringValue();

      return ownString != null && otherString != null && Objects.equals(ownString, otherString);
    }
    else if (otherIsEnumLiteral && resolvedType.isEnum()) {
      TypeScriptEnumField field = resolvedOtherType.getDeclarationOfType(TypeScriptEnumField.class);
      if (field != null) {
        TypeScriptEnum parentEnumElement = PsiTreeUtil.getContextOfType(field, TypeScriptEnum.class);
        if (parentEnumElement != null) {
          String qualifiedName = parentEnumElement.getQualifiedName();
          if (qualifiedName != null) {
            return this.isDirectlyAssignableType(
              JSNamedTypeFactory.createExplicitlyDeclaredType(qualifiedName, parentEnumElement),
              processingContext
            );
          }
        }
      }
    }

    // A whole enum type is never assignable to one of its literals.
    if (isEnumLiteral && otherIsEnum) {
      return false;
    }
    else if (elementType instanceof JSNumberType && isEnumLiteral) {
      TypeScriptEnumField field = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
      if (field == null) return false;

      Double value = field.getConstantValue().getNumericValue();
      return value != null;
    }
    else if (elementType instanceof JSStringLiteralTypeImpl && isEnumLiteral) {
      return false;
    }
    else if (!otherIsEnum && isEnumLiteral && !JSTypeUtils.hasForeignGenericParameter(elementType)) {
      return false;
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  @Override
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    JSTypeCastUtil.AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);

    // A strict answer from the superclass is final; only non-strict results are refined below.
    if (result.isStrict()) return result;

    if (elementType instanceof JSTypeImpl) {
      JSTypeImpl elementTypeImpl = (JSTypeImpl)elementType;
      final JSTypeContext elementTypeContext = elementTypeImpl.getTypeContext();

      // When both are static (class-side) types, a non-abstract one cannot accept an abstract one.
      if (getTypeContext() == JSTypeContext.STATIC && elementTypeContext == JSTypeContext.STATIC) {
        JSResolvedTypeInfo resolvedType1 = resolveType();
        JSResolvedTypeInfo resolvedType2 = ((JSTypeImpl)elementType).resolveType();

        if (!resolvedType1.isAbstract() && resolvedType2.isAbstract()) {
          return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
        }
      }
    }

    // Otherwise the type helper decides, and its answer is turned into a strict result.
    return JSTypeCastUtil.toStrictAssignable(getTypeHelper().isAssignableToNamedType(this, elementType, processingContext));
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, final boolean allowResolve) {
    if (!super.isEquivalentToWithSameClass(type, processingContext, allowResolve)) return false;

    // Types from different languages are never equivalent.
    if (getSource().getLanguage() != type.getSource().getLanguage()) return false;

    JSTypeImpl jsType = (JSTypeImpl)type;

    if (getJSContext() != jsType.getJSContext()) return false;
    // Without resolving, only the written texts are compared.
    if (!allowResolve) {
      return getTypeText().equals(type.getTypeText());
    }

    // Ecma types compare by resolved text alone; others must also have equal resolution infos.
    return getResolvedTypeText().equals(type.getResolvedTypeText()) && 
           (isEcma() || Objects.equals(resolveType(), jsType.resolveType()));
  }

  @Nullable
  public JSType getJSTypedef() {
    JSResolvedTypeInfo resolvedType = resolveType();

    // Aliased types have no typedef expansion.
    if (resolvedType.getAliasedType() != null) return null;

    String text = resolvedType.getResolvedTypeText();

    final JSResolvedTypeIdImpl id = getResolvedTypeId();

    // The expansion is cached per resolved type id, so repeated assignability checks do not expand
    // again.
    Ref<JSType> value = id.getLocalCachedValue(ourTypedefsExpandedKey, () -> Ref.create(JSTypeEvaluateManager.expandTypedefs(getScope(), text)));

    assert value != null;

    return value.get();
  }

  @Override
  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSTypeImpl(this);
  }

  @Override
  public boolean inheritsFunction() {
    return myInheritsFunction;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // A prior resolution is reused only when the new source keeps the same element, since
    // resolution depends on that element.
    final boolean sameContext = source.getSourceElement() == getSource().getSourceElement();
    return new JSTypeImpl(getTypeText(), source, getTypeContext(), myInheritsFunction, myIsWidened, myAllowWidening, sameContext ? getCachedResolvedTypeInfo() : null);
  }
  
  @Nullable
  private JSResolvedTypeInfo getCachedResolvedTypeInfo() {
    // Returns the resolution only if it is already fresh; it never triggers resolving.
    return myCachedValue.hasUpToDateValue() ? resolveType() : null;
  }

  @Override
  @NotNull
  public JSType substitute() {
    return expandTypeOrBuildRecordTypeWithCache(this);
  }

  @NotNull
  public static JSType expandTypeOrBuildRecordTypeWithCache(@NotNull final JSTypeBaseImpl type) {
    // Ecma types are returned unchanged.
    if (type.isEcma()) return type;

    JSType expanded = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);

    if (expanded instanceof JSWrapperType) {
      expanded = ((JSWrapperType)expanded).getOriginalType();
    }
    // If expansion changed the type, or the type is plain JavaScript, that result is returned;
    // only an unchanged TypeScript type goes on to build a record type.
    if (expanded != type || type.isJavaScript()) return expanded;

    // The cached computation runs on a copy with widening switched off.
    final JSTypeBaseImpl type2 = type instanceof JSTypeImpl ? ((JSTypeImpl)type).copyWithAllowWidening(false) : type;
    return type2.getLocalCachedType(() -> {
      final Collection<? extends PsiElement> elements = TypeScriptTypeParser.resolveElementsByType(type2);
      // An import type that resolves to nothing becomes the any type.
      if (elements.size() == 0 && TypeScriptUtil.isImportType(type2)) {
        return JSAnyType.get(type2.getSource());
      }
      return TypeScriptTypeParser.buildResolvedType(elements, type2);
    }, RECORD_TYPE_CACHE);
  }

  @Override
  @NotNull
  public JSTypeImpl copyWithAllowWidening(boolean allowWidening) {
    // Returns itself when the flag already matches.
    if (myAllowWidening == allowWidening) return this;
    
    // Enabling widening only applies to dotted names: "Color" is returned unchanged, while
    // "Color.Red" gets a copy.
    if (allowWidening && !myType.contains(".")) return this;

    // Passes a fresh resolution into the copy so it does not resolve again.
    final JSResolvedTypeInfo info = getCachedResolvedTypeInfo();
    
    return new JSTypeImpl(getTypeText(), getSource(), getTypeContext(), myInheritsFunction, myIsWidened, allowWidening, info);
  }
  
  @Override
  protected int resolvedHashCodeImpl() {
    // The widening flags take part in the hash, so types that differ only in them hash apart.
    return Objects.hash(getClass(), myInheritsFunction, isTypeScript(), super.resolvedHashCodeImpl(), allowWidening(), isWidened());
  }

  @NotNull
  @Override
  public JSType widen(boolean allowResolve) {
    // A type that does not allow widening stays as it is.
    if (!myAllowWidening) return this;

    if (allowResolve) {
      // When resolving is allowed, an enum literal widens to the base type of its enum literal,
      // and any other type stays unchanged.
      final JSResolvedTypeInfo result = resolveType();
      if (result.isEnumLiteral()) {
        final JSType base = TypeScriptUtil.getBaseTypeOfEnumLiteralType(this);
        assert base != null;
        return base;
      }
      return this;
    }

    // Without resolving, it returns a copy marked widened with allowWidening false, so a later
    // widen call returns that copy unchanged.
    if (myIsWidened) return this;
    
    return new JSTypeImpl(getTypeText(), getSource(), getTypeContext(), myInheritsFunction, true, false, getCachedResolvedTypeInfo());
  }

  @Override
  public boolean allowWidening() {
    return myAllowWidening;
  }

  @Override
  public boolean isWidened() {
    return myIsWidened;
  }
}
