/*
 * Represents a type known by the name written in source (myType). The name is resolved lazily
 * through the dialect's import handler into a qualified name and declarations, and that result is
 * cached on the type. Copies made by copyWithNewSource and copyWithAllowWidening can seed their
 * cache with resolved info that is still valid, which saves a second resolution while the PSI
 * modification count is unchanged. Assignability checks use the resolved info to handle TypeScript
 * enums and enum literal types before the superclass decides. Substitution expands type aliases,
 * JavaScript typedefs and default generic arguments, and widening turns enum literal types into
 * their enum base type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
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

import java.math.BigInteger;
import java.text.CharacterIterator;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSTypeImpl extends JSNamedType implements JSResolvableType, JSTypeWithWidening {

  public static final JSType.LocalTypeKey RECORD_TYPE_CACHE = JSType.createLocalTypeKey("js.resolve.qualified.type");
  /**
   * getJSTypedef caches its expansion under this key on the resolved type id. The value is wrapped
   * in a Ref so that a null expansion is also cached and not recomputed.
   */
  private static final Key<Ref<JSType>> ourTypedefsExpandedKey = Key.create("typedefs.expanded");
  /**
   * Unresolved name text. SIMPLE text returns it as is, and it is the fallback text whenever the
   * source element is missing or invalid.
   */
  @NotNull private final String myType;
  private final boolean myInheritsFunction;
  /**
   * Set only through the private constructor. copyWithAllowWidening accepts true only for dotted
   * names.
   */
  private final boolean myAllowWidening;

  /**
   * Holds the lazily computed resolution. Its lifetime is chosen in
   * createResolvedTypeInfoCachedValue from the state of the source element.
   */
  @NotNull
  private final CachedValue<JSResolvedTypeInfo> myCachedValue;

  /**
   * Widening is off and there is no earlier resolution, so the first resolveType call resolves
   * from scratch.
   */
  protected JSTypeImpl(@NotNull String type, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance, boolean inheritsFunction) {
    this(type, source, staticOrInstance, inheritsFunction, false, null);
  }

  /**
   * Fields are read in the order serialize writes them: name, inheritsFunction, allowWidening.
   * Changing one method without the other would shift values in deserialized types.
   */
  protected JSTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator serialized) {
    super(source, serialized);
    myType = JSTypeSerializer.readString(serialized);
    myInheritsFunction = JSTypeSerializer.readBoolean(serialized);
    myAllowWidening = JSTypeSerializer.readBoolean(serialized);
    myCachedValue = createResolvedTypeInfoCachedValue(source.getSourceElement(), this::resolveTypeImpl, null);
  }

  /**
   * prevInfo is resolved info taken from the type being copied. The cached value returns it until
   * the project's PSI changes.
   */
  private JSTypeImpl(@NotNull String type, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance, boolean inheritsFunction, boolean allowWidening, @Nullable JSResolvedTypeInfo prevInfo) {
    super(source, staticOrInstance);
    myType = type;
    myInheritsFunction = inheritsFunction;
    myAllowWidening = allowWidening;
    PsiElement element = source.getSourceElement();
    myCachedValue = createResolvedTypeInfoCachedValue(element, this::resolveTypeImpl, prevInfo);
  }

  @Override
  public void serialize(@NotNull StringBuilder builder) {
    super.serialize(builder);
    JSTypeSerializer.writeString(myType, builder);
    JSTypeSerializer.writeBoolean(myInheritsFunction, builder);
    JSTypeSerializer.writeBoolean(myAllowWidening, builder);
  }

  /**
   * Uses the project-wide PSI modification count, which goes up on any PSI change, so any edit
   * anywhere makes a value stamped with it stale.
   */
  private static long calcModification(@NotNull PsiElement element) {
    return PsiModificationTracker.SERVICE.getInstance(element.getProject()).getModificationCount();
  }

  @NotNull
  private static CachedValue<JSResolvedTypeInfo> createResolvedTypeInfoCachedValue(@Nullable PsiElement element,
                                                                                   @NotNull Getter<JSResolvedTypeInfo> builder,
                                                                                   @Nullable JSResolvedTypeInfo prevValue) {
    // Without a valid element there is no project to get a cache manager from. The builder result
    // is then cached forever through NEVER_CHANGED, and resolveTypeImpl returns only the raw name
    // in that case.
    if (isSourceElementNotValid(element)) {
      return new CachedValueImpl<>(() -> CachedValueProvider.Result.create(builder.get(), ModificationTracker.NEVER_CHANGED));
    }
    // The stamp is only compared when prevValue exists, so -1 is never tested. Example: a copy is
    // made at count 42; while the count stays 42 the copied info is returned unchanged, and once
    // an edit moves it to 43 the builder resolves again.
    final long startModification = prevValue == null ? -1 : calcModification(element);
    return CachedValuesManager.getManager(element.getProject()).createCachedValue(() -> {
      // the previous result stays valid as long as nothing has been modified since this value was created
      if (prevValue != null && calcModification(element) == startModification) {
        return CachedValueProvider.Result.create(prevValue, JSTypeUtils.getTypeInvalidationDependency());
      }
      return CachedValueProvider.Result.create(builder.get(), JSTypeUtils.getTypeInvalidationDependency());
    }, false);
  }

  @Override
  @NotNull
  public final JSResolvedTypeInfo resolveType() {
    return myCachedValue.getValue();
  }

  @NotNull
  private JSResolvedTypeInfo resolveTypeImpl() {
    final PsiElement sourceElement = getSource().getSourceElement();
    // With no valid element, the resolved text is the raw name and the declaration list is empty.
    if (isSourceElementNotValid(sourceElement)) {
      return new JSResolvedTypeInfoImpl(myType, ContainerUtil.emptyList());
    }
    // The static or instance side of the type tells the import handler which meaning of the name
    // to look up.
    JSContext context = getTypeContext().toJSContext();
    JSTypeResolveResult result =
      JSDialectSpecificHandlersFactory.forElement(sourceElement).getImportHandler().resolveMainElementName(myType, sourceElement, context);
    return new JSResolvedTypeInfoImpl(result.getQualifiedName(), result.getElements());
  }

  @Override
  @Nullable
  @Deprecated
  public JSClass resolveClass() {
    // Non-ECMA types always give null.
    if (!isEcma()) {
      return null;
    }
    // Resolution can be slow; this throws if the current progress has been cancelled.
    ProgressManager.checkCanceled();
    String qualifiedType = myType;
    JSTypeSource source = getSource();
    PsiElement element = source.getSourceElement();
    PsiElement resolvedElement = null;
    if (element != null) {
      JSImportHandler importHandler = JSDialectSpecificHandlersFactory.forElement(getScope()).getImportHandler();
      JSTypeResolveResult result = importHandler.resolveTypeName(myType, element);
      qualifiedType = result.getQualifiedName();
      // Only the first resolved element is kept, because the loop breaks right after it.
      for (PsiElement elt : result.getElements()) {
        resolvedElement = elt;
        break;
      }
    }
    // If the import handler found nothing, or there was no source element, a global lookup by the
    // qualified (or raw) name within getScope() is tried.
    PsiElement clazz = resolvedElement != null ? resolvedElement : JSResolveUtil.findType(qualifiedType, getScope(), true);
    if (clazz instanceof JSClass) return (JSClass)clazz;
    return null;
  }

  public static boolean isSourceElementNotValid(PsiElement sourceElement) {
    return sourceElement == null || !sourceElement.isValid();
  }

  @Nullable
  public static JSType fromElement(PsiElement element, PsiElement context) {
    JSType type = null;

    if (element instanceof JSVariable) {
      type = ((JSVariable)element).getJSType();
    }
    else if (element instanceof JSFunction) {
      type = JSFunctionImpl.getReturnTypeInContext((JSFunction)element, JSTypeUtils.getScopeInOriginalTree(context));
    }
    return type;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // RESOLVED and CODE print the resolved qualified name, and the other formats print the raw
    // name. For CODE, a qualified name that contains an ambient external module falls back to the
    // name as written.
    if (format == TypeTextFormat.RESOLVED || format == TypeTextFormat.CODE) {
      String qualifiedName = getSimpleResolvedTypeText();
      if (format == TypeTextFormat.CODE && TypeScriptUtil.hasAmbientExternalModuleInQName(qualifiedName)) {
        builder.append(myType);
      } else {
        builder.append(qualifiedName);
      }
    }
    else {
      builder.append(myType);
    }
  }

  @NotNull
  private String getSimpleResolvedTypeText() {
    final PsiElement sourceElement = getSource().getSourceElement();
    // Returns the raw name without resolving when the source element is gone.
    if (isSourceElementNotValid(sourceElement)) return myType;
    final JSResolvedTypeInfo resolvedType = resolveType();
    return resolvedType.getResolvedTypeText();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // For strict, non-ECMA sources, the expanded typedef decides assignability when it exists.
    if (getSource().isStrict() && !isEcma()) {
      final JSType typedefValue = getJSTypedef();
      if (typedefValue != null) {
        return typedefValue.isDirectlyAssignableType(elementType, processingContext);
      }
    }

    final JSResolvedTypeInfo resolvedType = resolveType();

    // Any number type is accepted by an enum type.
    if (elementType instanceof JSNumberType && resolvedType.isEnum()) return true;

    final boolean isEnumLiteral = resolvedType.isEnumLiteral();
    boolean otherIsEnumLiteral = false;
    boolean otherIsEnum = false;

    final JSResolvedTypeInfo resolvedOtherType;
    if (elementType instanceof JSTypeImpl) {
      resolvedOtherType = ((JSTypeImpl)elementType).resolveType();
      otherIsEnumLiteral = resolvedOtherType.isEnumLiteral();
      otherIsEnum = resolvedOtherType.isEnum();
    }
    else resolvedOtherType = null;

    // Both sides are enum literals: the constant values must be identical and both fields must
    // belong to the same enum. Example: E.A = 1 and F.B = 1 have equal values but different
    // owners, so the result is false. If either declaration is not an enum field, the result is
    // also false.
    if (isEnumLiteral && otherIsEnumLiteral) {
      if (!enumValuesIdentical(resolvedType.getEnumConstValue(), resolvedOtherType.getEnumConstValue())) return false;

      final TypeScriptEnumField ownField = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
      final TypeScriptEnumField otherField = resolvedOtherType.getDeclarationOfType(TypeScriptEnumField.class);
      if (ownField != null && otherField != null) {
        final TypeScriptEnum ownEnum = ownField.getOwner();
        final TypeScriptEnum otherEnum = otherField.getOwner();
        if (!Objects.equals(ownEnum, otherEnum)) return false;
      }
      else {
        return false;
      }

      return true;
    }

    // This is an enum type and the other side is one of its members. The check is repeated against
    // the enclosing enum's own type, so E.A is assignable to E. If the field, enum or name is
    // missing, the checks below still run.
    if (otherIsEnumLiteral && resolvedType.isEnum()) {
      final TypeScriptEnumField field = resolvedOtherType.getDeclarationOfType(TypeScriptEnumField.class);
      if (field != null) {
        TypeScriptEnum visitedElement = PsiTreeUtil.getContextOfType(field, TypeScriptEnum.class);
        if (visitedElement != null) {
          final String qualifiedName = visitedElement.getQualifiedName();
          if (qualifiedName != null) {
            final JSNamedType ownType = JSNamedTypeFactory.createExplicitlyDeclaredType(qualifiedName, visitedElement);
            return isDirectlyAssignableType(ownType, processingContext);
          }
        }
      }
    }

    // A whole enum type is not assignable to one of its literal types.
    if (isEnumLiteral && otherIsEnum) return false;

    // A number is accepted by an enum literal only if the field has a numeric constant; the
    // number's actual value is not compared. Example: a field with value 3 accepts any number
    // type, while a string-valued field accepts none.
    if (elementType instanceof JSNumberType && isEnumLiteral) {
      final TypeScriptEnumField field = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
      if (field == null) return false;
      final Double value = field.getConstantValue().getNumericValue();
      return value != null;
    }

    if (elementType instanceof JSStringLiteralTypeImpl && isEnumLiteral) return false;

    // Any other non-enum type is rejected for an enum literal target. The exception is a type with
    // a foreign generic parameter, which the superclass decides.
    if (!otherIsEnum && isEnumLiteral && !JSTypeUtils.hasForeignGenericParameter(elementType)) {
      return false;
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  /**
   * Values match when some representation (numeric, string or bigint) is present on both sides and
   * equal. Example: 2.0 against 2.0 matches, and 1 against "1" does not, because each side has
   * only one kind of value.
   */
  private boolean enumValuesIdentical(EnumConstantValue ownConstantValue, EnumConstantValue otherConstantValue) {
    final Double ownDouble = ownConstantValue.getNumericValue();
    final Double otherDouble = otherConstantValue.getNumericValue();

    if (ownDouble != null && otherDouble != null && Objects.equals(ownDouble, otherDouble)) return true;

    final String ownString = ownConstantValue.getStringValue();
    final String otherString = otherConstantValue.getStringValue();

    if (ownString != null && otherString != null && Objects.equals(ownString, otherString)) return true;

    final BigInteger ownBigInt = ownConstantValue.getBigIntValue();
    final BigInteger otherBigInt = otherConstantValue.getBigIntValue();

    if (ownBigInt != null && otherBigInt != null && Objects.equals(ownBigInt, otherBigInt)) return true;

    return false;
  }

  @Override
  @NotNull
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    JSTypeCastUtil.AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    // A strict result from the superclass is final.
    if (result.isStrict()) return result;

    if (elementType instanceof JSTypeImpl) {
      final JSTypeImpl elementTypeImpl = (JSTypeImpl)elementType;
      final JSTypeContext elementTypeContext = elementTypeImpl.getTypeContext();

      // Both sides are static (constructor) sides: a non-abstract class's static side does not
      // accept an abstract class's static side.
      if (getTypeContext() == JSTypeContext.STATIC && elementTypeContext == JSTypeContext.STATIC) {
        final JSResolvedTypeInfo resolvedType1 = resolveType();
        final JSResolvedTypeInfo resolvedType2 = ((JSTypeImpl)elementType).resolveType();

        if (!resolvedType1.isAbstract() && resolvedType2.isAbstract()) {
          return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
        }
      }
    }

    // Otherwise the type helper's named-type check decides, and its result is turned into a strict
    // result.
    return JSTypeCastUtil.toStrictAssignable(getTypeHelper().isAssignableToNamedType(this, elementType, processingContext));
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                             @Nullable ProcessingContext processingContext,
                                             boolean allowResolve) {
    if (!super.isEquivalentToWithSameClass(type, processingContext, allowResolve)) {
      return false;
    }
    // Equivalence also needs the same source language and the same JS context.
    if (getSource().getLanguage() != type.getSource().getLanguage()) {
      return false;
    }

    final JSTypeImpl jsType = (JSTypeImpl)type;
    if (getJSContext() != jsType.getJSContext()) {
      return false;
    }

    // Without resolution, the raw names are compared, so "Foo" and "ns.Foo" differ even if they
    // resolve to the same declaration.
    if (!allowResolve) {
      return myType.equals(((JSTypeImpl)type).myType);
    }

    // With resolution, the resolved texts must match. For non-ECMA types, the full resolved infos
    // must also be equal.
    return getSimpleResolvedTypeText().equals(((JSTypeImpl)type).getSimpleResolvedTypeText())
           && (isEcma() || Objects.equals(resolveType(), jsType.resolveType()));
  }

  @Nullable
  public JSType getJSTypedef() {
    final JSResolvedTypeInfo resolvedType = resolveType();
    // Aliases are not expanded as typedefs; the result is null.
    if (resolvedType.getAliasedType() != null) return null;
    String text = resolvedType.getResolvedTypeText();
    final JSResolvedTypeIdImpl id = getResolvedTypeId();
    final Ref<JSType> value = id.getLocalCachedValue(ourTypedefsExpandedKey, () -> Ref.create(JSTypeEvaluateManager.expandTypedefs(getScope(), text)));
    assert value != null;
    return value.get();
  }

  @Override
  public void accept(@NotNull JSRecursiveTypeVisitor visitor) {
    visitor.visitJSTypeImpl(this);
  }

  @Override
  public boolean inheritsFunction() {
    return myInheritsFunction;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Resolution is reused only when the new source points to the same element, and only if the
    // cached value is still up to date.
    final boolean sameContext = source.getSourceElement() == getSource().getSourceElement();
    return new JSTypeImpl(getTypeText(), source, getTypeContext(), myInheritsFunction, false, sameContext ? getCachedResolvedTypeInfo() : null);
  }

  @Nullable
  private JSResolvedTypeInfo getCachedResolvedTypeInfo() {
    // hasUpToDateValue checks the cache without computing it, so resolveType here only reads the
    // stored value.
    return myCachedValue.hasUpToDateValue() ? resolveType() : null;
  }

  @Override
  @Nullable
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    final JSResolvedTypeInfo info = resolveType();
    final Collection<? extends PsiElement> declarations = info.getDeclarations();
    List<JSType> genericArguments = context.getGenerics();
    TypeScriptTypeAlias alias = ContainerUtil.findInstance(declarations, TypeScriptTypeAlias.class);
    // Not a type alias: strict JS sources substitute through their typedef, and other types may
    // get default generic arguments.
    if (alias == null) {
      final JSTypeSource source = getSource();
      if (source.isStrict() && source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
        JSType typedefValue = getJSTypedef();
        if (typedefValue != null) {
          return typedefValue.substitute(context);
        }
      }
      return expandDefaultGenericsForSingleType(genericArguments, declarations);
    }

    // If the declarations mix aliases with other kinds, or aliases with different names, the type
    // is returned unchanged.
    if (!validateAliases(info, alias)) return this;

    JSType declaration = info.getAliasedType();
    if (declaration == null) return this;

    // Explicit generic arguments are applied to the alias's type parameters first. The context's
    // generics are then cleared because they have already been used.
    if (!genericArguments.isEmpty()) {
      final JSTypeSubstitutor generics = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(alias, genericArguments);
      declaration = JSTypeUtils.applyGenericArguments(declaration, generics, false, null, false);
    }

    JSType afterProcessing = declaration.substitute(context.withGenerics(ContainerUtil.emptyList()));

    // Record and mapped results are wrapped in an alias type so the alias name, with its
    // arguments, stays next to the expansion. Other results are returned bare.
    if (afterProcessing instanceof JSRecordType || afterProcessing instanceof TypeScriptMappedJSTypeImpl) {
      JSType aliasType = this;
      if (!genericArguments.isEmpty()) {
        aliasType = new JSGenericTypeImpl(getSource(), aliasType, genericArguments);
      }
      return new JSAliasTypeImpl(aliasType, afterProcessing, afterProcessing.getSource());
    }
    return afterProcessing;
  }

  @NotNull
  private JSType expandDefaultGenericsForSingleType(@NotNull List<JSType> genericArguments,
                                                    @NotNull Collection<? extends PsiElement> declarations) {
    // Only a bare TypeScript instance type with declarations and no explicit arguments gets
    // default arguments. The first declaration that has type parameters and gives a non-empty
    // argument list wins.
    if (!genericArguments.isEmpty() || declarations.isEmpty() || !TypeScriptGenericTypesEvaluator.isInstanceJSTypeImpl(this) || !isTypeScript()) {
      return this;
    }
    for (PsiElement declaration : declarations) {
      TypeScriptTypeParameter[] typeParameters = TypeScriptPsiUtil.getTypeParametersForOwner(declaration);
      if (typeParameters.length == 0) continue;
      List<JSType> types = TypeScriptGenericTypesEvaluator.getArgumentsListForTypeWithOwner(this, declaration);
      if (!types.isEmpty()) return new JSGenericTypeImpl(getSource(), this, types);
    }
    return this;
  }

  @Override
  @NotNull
  public final String getTypeText(@NotNull TypeTextFormat format) {
    // SIMPLE text never triggers resolution.
    if (format == TypeTextFormat.SIMPLE) {
      return myType;
    }
    return super.getTypeText(format);
  }

  private static boolean validateAliases(@NotNull JSResolvedTypeInfo info, @NotNull TypeScriptTypeAlias alias) {
    Collection<? extends PsiElement> declarations = info.getDeclarations();
    String name = alias.getName();

    // Every declaration must be an alias with the alias's name. A null name gives false.
    return name != null && declarations.stream().allMatch(e -> e instanceof TypeScriptTypeAlias && name.equals(((TypeScriptTypeAlias)e).getName()));
  }

  @NotNull
  @Override
  public JSTypeImpl copyWithAllowWidening(boolean allowWidening) {
    // Widening is turned on only for dotted names: "E.A" gets a widening copy, while "Foo" stays
    // as it is. Turning widening off always makes a copy.
    if (myAllowWidening == allowWidening) {
      return this;
    }
    if (allowWidening && !myType.contains(".")) {
      return this;
    }
    // May be null; the copy then resolves again on first use.
    JSResolvedTypeInfo info = getCachedResolvedTypeInfo();
    return new JSTypeImpl(getTypeText(), getSource(), getTypeContext(), myInheritsFunction, allowWidening, info);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The widening flag is part of the hash, so copies that differ only in it hash differently.
    return Objects.hash(getClass(), myInheritsFunction, isTypeScript(), super.resolvedHashCodeImpl(), allowWidening());
  }

  @NotNull
  @Override
  public JSType widen(boolean allowResolve) {
    // A type without widening returns itself.
    if (!myAllowWidening) {
      return this;
    }
    // With resolution, an enum literal widens to its enum's base type, and other types stay as
    // they are. Without resolution, the type is wrapped in JSWidenType.
    if (allowResolve) {
      JSResolvedTypeInfo info = resolveType();
      if (info.isEnumLiteral()) {
        return TypeScriptUtil.getBaseTypeOfEnumLiteralType(this);
      }
      return this;
    }
    return new JSWidenType(this);
  }

  @Override
  @NotNull
  protected Stream<JSType> getFunctionTypesImpl(@NotNull ProcessingContext processingContext, boolean newCallSignatures) {
    JSTypeSource source = getSource();
    // Types that inherit Function are their own callable type.
    if (inheritsFunction()) return Stream.of(this);

    boolean isStaticContext = getTypeContext() == JSTypeContext.STATIC;
    // For JavaScript instance types, the call signatures of matching TypeScript interfaces become
    // function types.
    if (source.isJavaScript() && !isStaticContext) {
      Collection<TypeScriptInterface> interfaces = JSTypeUtils.getTypeScriptInterfaceInJavaScriptContext(this);
      if (interfaces.size() > 0) {
        Stream<JSType> functionTypes =
          interfaces.stream().flatMap(anInterface -> TypeScriptSignatureChooser.getCallSignatures(anInterface, newCallSignatures).stream())
            .map(function -> TypeScriptTypeParser.buildFunctionType(function.myFunctionItem));
        return functionTypes;
      }
    }

    // Static or non-JS types are tried through their record type. JS instance types use this, so
    // that step is skipped for them. The stream is collected first because a stream can only be
    // consumed once, and its emptiness must be checked.
    JSType substitute = isJavaScript() && !isStaticContext ? this : asRecordType();
    if (substitute != this) {
      Stream<JSType> types = substitute.getFunctionTypes(processingContext, newCallSignatures);
      List<JSType> collect = types.collect(Collectors.toList());
      if (!collect.isEmpty()) return collect.stream();
    }
    // As a last resort for new call signatures, a function type is built from an empty parameter
    // list and the instance-side type named by this type's code text.
    if (newCallSignatures) {
      JSType instanceType = JSNamedTypeFactory.createType(getTypeText(TypeTextFormat.CODE), getSource(), JSContext.INSTANCE);
      return Stream.of(new JSFunctionTypeImpl(getSource(), ContainerUtil.emptyList(), instanceType));
    }
    return Stream.empty();
  }

  @Override
  public boolean allowWidening() {
    return myAllowWidening;
  }
}
