/*
 * Represents a named JavaScript or TypeScript type by its written text and lazily resolves it,
 * through the dialect's import handler, into a JSResolvedTypeInfo. That info is kept in a cached
 * value that is dropped when the type invalidation dependency changes. Instances are built from
 * fields or read back from the serialized text that serialize writes, and the copy methods hand an
 * already computed resolve result to the new instance. Assignability and equivalence work on
 * resolved names, with extra rules for TypeScript enums and enum literals, typedef expansion for
 * strict non-ECMA sources, and abstract checks between static types. Typedef expansions are
 * memoized per ProcessingContext under a shared key.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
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
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Getter;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.CachedValueImpl;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashMap;

import java.text.CharacterIterator;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeImpl extends JSNamedType implements JSResolvableType {

  /**
   * Key under which substitute stores its expanded type through getLocalCachedType, so each type
   * expands its aliases at most once until that cache is invalidated.
   */
  public static final Key<ParameterizedCachedValue<JSType, Supplier<JSType>>> RESOLVE_TYPE_CACHE = Key.create(
    "js.resolve.qualified.type");

  @NotNull
  private final String myType;

  /**
   * Only the private constructor and the deserializing constructor can set this to true; the
   * protected field constructor always passes false.
   */
  private final boolean myCanBeWidened;
  private final boolean myInheritsFunction;
  private final boolean myIsWidened;

  /**
   * Holds the result of resolveTypeImpl; every constructor assigns it, so resolveType never sees
   * an unset value.
   */
  private final @NotNull CachedValue<JSResolvedTypeInfo> myCachedValue;

  protected JSTypeImpl(@NotNull final String type,
                       @NotNull final JSTypeSource source,
                       @NotNull JSTypeContext staticOrInstance,
                       final boolean inheritsFunction,
                       final boolean isWidened) {
    // Passes no previous resolve info, so the first resolveType call always performs a full
    // resolve.
    this(type, source, staticOrInstance, inheritsFunction, isWidened, false, null);
  }

  /**
   * Reads fields in exactly the order serialize writes them: type text, inheritsFunction,
   * isWidened, canBeWidened; changing one side without the other corrupts every later read.
   */
  protected JSTypeImpl(@NotNull final JSTypeSource source, @NotNull final CharacterIterator serialized) {
    super(source, serialized);

    myType = JSTypeSerializer.readString(serialized);
    myInheritsFunction = JSTypeSerializer.readBoolean(serialized);
    myIsWidened = JSTypeSerializer.readBoolean(serialized);
    myCanBeWidened = JSTypeSerializer.readBoolean(serialized);

    myCachedValue = createResolvedTypeInfoCachedValue(source.getSourceElement(), this::resolveTypeImpl, null);
  }

  @Override
  public void serialize(@NotNull StringBuilder builder) {
    // The base fields go first because the reading constructor calls super(source, serialized)
    // before it reads this class's fields.
    super.serialize(builder);

    JSTypeSerializer.writeString(myType, builder);
    JSTypeSerializer.writeBoolean(myInheritsFunction, builder);
    JSTypeSerializer.writeBoolean(myIsWidened, builder);
    JSTypeSerializer.writeBoolean(myCanBeWidened, builder);
  }

  /**
   * Project-wide PSI modification count; any PSI change in the project increases it.
   */
  private static long calcModification(@NotNull PsiElement element) {
    return PsiModificationTracker.SERVICE.getInstance(element.getProject()).getModificationCount();
  }

  @NotNull
  private static CachedValue<JSResolvedTypeInfo> createResolvedTypeInfoCachedValue(@Nullable PsiElement element,
                                                                                   @NotNull Getter<JSResolvedTypeInfo> builder,
                                                                                   @Nullable JSResolvedTypeInfo prevValue) {
    // With no valid element there is no project to get the manager from, so a plain cached value
    // tied to NEVER_CHANGED computes the builder once and keeps that result.
    if (isSourceElementNotValid(element)) {
      return new CachedValueImpl<>(() -> CachedValueProvider.Result.create(builder.get(), ModificationTracker.NEVER_CHANGED));
    }

    // The start count is taken only when a previous value is supplied; the -1 is never compared
    // because the check below first requires prevValue.
    long startModification = prevValue == null ? -1 : calcModification(element);

    return CachedValuesManager.getManager(element.getProject()).createCachedValue(() -> {
      // Reuses the copied info while nothing in the PSI has changed since creation; for example, a
      // copy made at count 40 returns prevValue if first read at count 40, but calls the builder
      // if read at count 41.
      if (prevValue != null && calcModification(element) == startModification) {
        return CachedValueProvider.Result.create(prevValue, JSTypeUtils.getTypeInvalidationDependency());
      }

      return CachedValueProvider.Result.create(builder.get(), JSTypeUtils.getTypeInvalidationDependency());
    }, false);
  }

  /**
   * Full constructor used by the copy methods so they can pass along a resolve result that is
   * already known.
   */
  private JSTypeImpl(@NotNull final String type,
                     @NotNull final JSTypeSource source,
                     @NotNull JSTypeContext staticOrInstance,
                     final boolean inheritsFunction,
                     final boolean isWidened,
                     boolean canBeWidened,
                     @Nullable JSResolvedTypeInfo prevInfo) {
    super(source, staticOrInstance);
    myType = type;
    myInheritsFunction = inheritsFunction;
    myIsWidened = isWidened;
    myCanBeWidened = canBeWidened;

    PsiElement element = source.getSourceElement();
    myCachedValue = createResolvedTypeInfoCachedValue(element, this::resolveTypeImpl, prevInfo);
  }

  @NotNull
  @Override
  public final JSResolvedTypeInfo resolveType() {
    return myCachedValue.getValue();
  }

  @NotNull
  private JSResolvedTypeInfo resolveTypeImpl() {
    final PsiElement sourceElement = getSource().getSourceElement();
    // Without a valid source element the type stays unresolved: its own text and no declaration
    // elements.
    if (isSourceElementNotValid(sourceElement)) {
      return new JSResolvedTypeInfoImpl(myType, ContainerUtil.emptyList());
    }
    // The import handler chosen for the element's dialect maps the written name to a qualified
    // name plus the declarations it refers to.
    final JSTypeResolveResult result = JSDialectSpecificHandlersFactory.forElement(sourceElement).getImportHandler()
      .resolveMainElementName(myType, sourceElement);

    return new JSResolvedTypeInfoImpl(result.getQualifiedName(), result.getElements());
  }

  @Override
  public @Nullable JSClass resolveClass() {
    // Returns null for any type that isEcma rejects, without attempting a resolve.
    if (!isEcma()) return null;

    // Lets a cancelled operation stop here before the resolve work starts.
    ProgressManager.checkCanceled();
    String qualifiedType = myType;
    JSTypeSource source = getSource();

    PsiElement element = source.getSourceElement();
    PsiElement resolvedElement = null;

    // With no source element, qualifiedType stays the written text and only the global lookup
    // below is tried.
    if (element != null) {
      final JSImportHandler importHandler = JSDialectSpecificHandlersFactory.forElement(getScope()).getImportHandler();
      final JSTypeResolveResult result = importHandler.resolveTypeName(myType, element);
      qualifiedType = result.getQualifiedName();
      resolvedElement = ContainerUtil.getFirstItem(result.getElements());
    }

    // The first resolved declaration wins; the name lookup in scope runs only when there is none,
    // and a result that is not a JSClass yields null.
    PsiElement clazz = (resolvedElement != null) ?
                       resolvedElement :
                       JSResolveUtil.findType(qualifiedType, getScope(), true);
    return clazz instanceof JSClass ? (JSClass)clazz : null;
  }

  @Override
  @NotNull
  public String getResolvedTypeText() {
    final PsiElement sourceElement = getSource().getSourceElement();
    // Same fallback as resolveTypeImpl, but it avoids creating or reading the cached value at all.
    if (isSourceElementNotValid(sourceElement)) {
      return myType;
    }
    return resolveType().getResolvedTypeText();
  }

  public static boolean isSourceElementNotValid(final PsiElement sourceElement) {
    return sourceElement == null || !sourceElement.isValid();
  }

  @Nullable
  public static JSType fromElement(final PsiElement element, final PsiElement context) {
    JSType type = null;
    if (element instanceof JSVariable) {
      type = ((JSVariable)element).getType();
    }
    else if (element instanceof JSFunction) {
      type = JSFunctionImpl.getReturnTypeInContext((JSFunction)element, JSTypeUtils.getScopeInOriginalTree(context));
    }
    return type;
  }

  @NotNull
  @Override
  public String getTypeText() {
    return myType;
  }

  @Override
  public @NotNull String getTypeText(final TypeTextFormat format) {
    // RESOLVED and CODE formats get the qualified name; every other format gets the text as
    // written.
    if (format == TypeTextFormat.RESOLVED || format == TypeTextFormat.CODE) return getResolvedTypeText();
    return getTypeText();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType,
                                                 @Nullable ProcessingContext processingContext) {
    // The qualified name doubles as the key for typedef memoization.
    final String qName = getResolvedTypeText();
    // For strict non-ECMA sources, a typedef is expanded and the check is delegated to its value;
    // the ProcessingContext is created here when absent so the recursive call shares the same
    // typedef memo.
    if (getSource().isStrict() && !isEcma()) {
      if (processingContext == null) processingContext = new ProcessingContext();
      final JSType typedefValue = getTypedef(qName, processingContext);
      if (typedefValue != null) {
        return typedefValue.isDirectlyAssignableType(elementType, processingContext);
      }
    }
    JSResolvedTypeInfo resolvedType = resolveType();
    // Any number type is accepted by an enum type.
    if (elementType instanceof JSNumberType && resolvedType.isEnum()) {
      return true;
    }

    final boolean isEnumLiteral = resolvedType.isEnumLiteral();
    boolean otherIsEnumLiteral = false;
    boolean otherIsEnum = false;
    JSResolvedTypeInfo resolvedOtherType = null;
    if (elementType instanceof JSTypeImpl) {
      resolvedOtherType = ((JSTypeImpl)elementType).resolveType();
      otherIsEnumLiteral = resolvedOtherType.isEnumLiteral();
      otherIsEnum = resolvedOtherType.isEnum();
    }

    // Two enum literals match only inside the same enum and with equal numeric or equal string
    // constants; e.g. members A = 1 and B = 1 of one enum match, while A = 1 and C = "x" do not,
    // and a missing field declaration also gives false.
    if (isEnumLiteral && otherIsEnumLiteral) {
      TypeScriptEnumField ownField = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
      TypeScriptEnumField otherField = resolvedOtherType.getDeclarationOfType(TypeScriptEnumField.class);
      if (ownField != null && otherField != null) {
        TypeScriptEnum ownEnum = (TypeScriptEnum)JSUtils.getMemberContainingClass(ownField);
        TypeScriptEnum otherEnum = (TypeScriptEnum)JSUtils.getMemberContainingClass(otherField);
        if (!Objects.equals(ownEnum, otherEnum)) {
          return false;
        }

        EnumConstantValue ownConstantValue = ownField.getConstantValue();
        EnumConstantValue otherConstantValue = otherField.getConstantValue();
        Double ownDouble = ownConstantValue.getNumericValue();
        Double otherDouble = otherConstantValue.getNumericValue();
        if (ownDouble != null && otherDouble != null && Objects.equals(ownDouble, otherDouble)) {
          return true;
        }

        String ownString = ownConstantValue.getStringValue();
        String otherString = otherConstantValue.getStringValue();
        if (ownString != null && otherString != null && Objects.equals(ownString, otherString)) {
          return true;
        }
        return false;
      }
      else {
        return false;
      }
    }
    else if (otherIsEnumLiteral && resolvedType.isEnum()) {
      TypeScriptEnumField field = resolvedOtherType.getDeclarationOfType(TypeScriptEnumField.class);
      if (field != null) {
        TypeScriptEnum parentEnumElement = PsiTreeUtil.getContextOfType(field, TypeScriptEnum.class);
        if (parentEnumElement != null) {
          String qualifiedName = parentEnumElement.getQualifiedName();
          if (qualifiedName != null) {
            return isDirectlyAssignableType(
              JSNamedTypeFactory.createExplicitlyDeclaredType(qualifiedName, parentEnumElement), processingContext
            );
          }
        }
      }
    }

    // A whole enum type is not accepted where one enum literal is expected.
    if (isEnumLiteral && otherIsEnum) {
      return false;
    }

    // A number or number-literal type is accepted by an enum-literal type whenever that member's
    // constant is numeric; only whether a numeric value exists is checked, not which number.
    if ((elementType instanceof JSNumberLiteralTypeImpl || elementType instanceof JSNumberType) && isEnumLiteral) {
      TypeScriptEnumField field = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
      if (field == null) return false;

      Double value = field.getConstantValue().getNumericValue();
      return value != null;
    }

    // A string literal type is rejected by an enum-literal type here.
    if (elementType instanceof JSStringLiteralTypeImpl && isEnumLiteral) {
      return false;
    }

    // The base class handles all remaining cases except an enum-literal target with a source that
    // is neither an enum nor generic, which is rejected.
    if (otherIsEnum || !isEnumLiteral || JSTypeUtils.hasGenericParameter(elementType)) {
      return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
    }
    return false;
  }

  @NotNull
  @Override
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull final JSType elementType,
                                                                           @Nullable ProcessingContext processingContext) {
    // A strict answer from the base check is final; only non-strict answers get the extra checks
    // below.
    JSTypeCastUtil.AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    if (result.isStrict()) {
      return result;
    }

    if (elementType instanceof JSTypeImpl) {
      JSTypeImpl elementTypeImpl = (JSTypeImpl)elementType;
      JSTypeContext elementTypeContext = elementTypeImpl.getTypeContext();
      // When both sides are static (class references), a non-abstract class type does not accept
      // an abstract one.
      boolean classLevel = getTypeContext() == JSTypeContext.STATIC && elementTypeContext == JSTypeContext.STATIC;

      if (classLevel) {
        JSResolvedTypeInfo resolvedType1 = resolveType();
        JSResolvedTypeInfo resolvedType2 = ((JSTypeImpl)elementType).resolveType();

        if (!resolvedType1.isAbstract() && resolvedType2.isAbstract()) {
          return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
        }
      }
    }
    // Otherwise the type helper's named-type assignability decides, and its answer is turned into
    // a strict result.
    return JSTypeCastUtil.toStrictAssignable(getTypeHelper()
                                              .isAssignableToNamedType(this, elementType, processingContext));
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // Only other JSTypeImpl instances can be equivalent.
    if (!(type instanceof JSTypeImpl)) return false;

    final JSTypeImpl jsType = (JSTypeImpl)type;

    JSContext rContext = getJSContext();
    JSContext lContext = jsType.getJSContext();

    // The static check applies both ways: a static type never equals a non-static one.
    if ((rContext == JSContext.STATIC) != (lContext == JSContext.STATIC)) {
      return false;
    }

    // Without resolving, equivalence needs identical written text and the very same source element
    // instance.
    if (!allowResolve) {
      return getTypeText().equals(type.getTypeText()) &&
             getSource().getSourceElement() == jsType.getSource().getSourceElement()
        ;
    }
    // With resolving, the qualified names must match; two TypeScript types must also have equal
    // resolved infos.
    boolean areEquals = getResolvedTypeText().equals(type.getResolvedTypeText());

    if (!areEquals) return false;

    if (isTypeScript() && jsType.isTypeScript()) {
      return Objects.equals(resolveType(), jsType.resolveType());
    }

    return true;
  }

  /**
   * Key for the per-context map from qualified name to expanded typedef; null results are stored
   * too, so containsKey tells a name with no typedef apart from a name not yet evaluated.
   */
  static Key<Map<String, JSType>> ourTypedefsExpandedKey = Key.create("typedefs.expanded");

  @Nullable
  public JSType getTypedef() {
    // No memo context, and the resolved type text is used as the name.
    return getTypedef(null, null);
  }

  @Nullable
  public JSType getTypedef(@Nullable String qName, @Nullable ProcessingContext processingContext) {
    if (qName == null) {
      qName = getResolvedTypeText();
    }
    Map<String, JSType> evaluatedTypedefs =
      processingContext == null ? null : processingContext.get(ourTypedefsExpandedKey);
    // Remembers whether the map already existed so a new map is placed into the context only once,
    // after it is filled.
    boolean contextContainedTypedefsMap = evaluatedTypedefs != null;

    if (processingContext != null && evaluatedTypedefs == null) {
      evaluatedTypedefs = new THashMap<>();
    }

    final JSType typedefValue;

    // Computed when there is no context or the name is not memoized: if the resolved info carries
    // a typedef, a recursive TypeScript expansion is tried, and only when that returns this same
    // object is the name expanded through JSTypeEvaluateManager in scope.
    if (processingContext == null || !evaluatedTypedefs.containsKey(qName)) {
      JSResolvedTypeInfo resolvedType = resolveType();
      final JSType expandedFromResolveInfo = resolvedType.getTypedef() != null ? TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(this) : this;
      typedefValue = (expandedFromResolveInfo != this)
                     ? expandedFromResolveInfo
                     : JSTypeEvaluateManager.expandTypedefs(getScope(), qName);
    } else {
      typedefValue = evaluatedTypedefs.get(qName);
    }
    if (processingContext != null) {
      // Stored even when null so later lookups in the same context skip the computation.
      evaluatedTypedefs.put(qName, typedefValue);
    }
    if (processingContext != null && !contextContainedTypedefsMap) {
      processingContext.put(ourTypedefsExpandedKey, evaluatedTypedefs);
    }
    return typedefValue;
  }

  @Override
  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSTypeImpl(this);
  }

  @Override
  public boolean inheritsFunction() {
    return myInheritsFunction;
  }

  @Override
  public boolean isWidened() {
    return myIsWidened;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Reuses resolve info only if it is already up to date, and resets canBeWidened to false; the
    // new source's element decides whether that info is kept or a fresh resolve runs.
    return new JSTypeImpl(getTypeText(), source, getTypeContext(), myInheritsFunction, myIsWidened, false,
                          getCachedResolvedTypeInfo());
  }

  @NotNull
  @Override
  public JSTypeImpl copyWithCanBeWidened(boolean canBeWidened) {
    JSResolvedTypeInfo info = getCachedResolvedTypeInfo();
    return new JSTypeImpl(getTypeText(), getSource(), getTypeContext(), myInheritsFunction, myIsWidened, canBeWidened, info);
  }

  @Nullable
  private JSResolvedTypeInfo getCachedResolvedTypeInfo() {
    // Reports the cached info without starting a resolve: when no up-to-date value exists it
    // returns null, so the copy resolves by itself later.
    return myCachedValue.hasUpToDateValue() ? resolveType() : null;
  }

  @Override
  @NotNull
  public JSTypeImpl copyAsWidened() {
    // The widened copy sets isWidened to true and clears canBeWidened.
    return new JSTypeImpl(getTypeText(), getSource(), getTypeContext(), myInheritsFunction, true, false, getCachedResolvedTypeInfo());
  }

  @Override
  @NotNull
  public JSType substitute() {
    return expandTypeOrBuildRecordTypeWithCache(this);
  }

  /**
   * @param type base type to substitute/'expand'
   */
  @NotNull
  public static JSType expandTypeOrBuildRecordTypeWithCache(@NotNull JSTypeBaseImpl type) {
    // Types from sources other than TypeScript are returned unchanged.
    if (!type.getSource().isTypeScript()) return type;

    // Alias expansion is tried first; only when it changes nothing is a type built from the
    // declarations the name resolves to, and either result is cached under RESOLVE_TYPE_CACHE.
    return type.getLocalCachedType(() -> {
        JSType expanded = TypeScriptTypeRelations.expandAliasesRecursive(type, false);
        if (expanded != type) return expanded;

        final Collection<? extends PsiElement> elements = TypeScriptTypeParser.resolveElementsByType(type);
        return TypeScriptTypeParser.buildResolvedType(elements, type);
      },
      RESOLVE_TYPE_CACHE);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash covers the class, inheritsFunction and the TypeScript flag plus the base hash, but
    // not isWidened or canBeWidened.
    return Objects.hash(getClass(), myInheritsFunction, isTypeScript(), super.resolvedHashCodeImpl());
  }

  @Override
  public boolean canBeWidened() {
    return myCanBeWidened;
  }
}
