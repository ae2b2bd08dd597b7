/*
 * Represents a JavaScript/TypeScript type known by its name text, and lazily resolves that text
 * into a qualified name and declaring elements. Resolution goes through the dialect's import
 * handler and is kept in a cached value that is dropped on type invalidation. Copies made by the
 * copy methods hand over an up-to-date resolution, which the copy reuses until the project's PSI
 * modification count changes. Assignability checks expand typedefs for strict non-ECMA sources and
 * apply enum and enum-literal rules before falling back to the base class. The `SERIALIZED` text
 * adds suffix markers for the static, function and widened flags, and `substitute` replaces
 * TypeScript type aliases with their declared types.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeResolveResult;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.Getter;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.openapi.util.text.StringUtil;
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

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeImpl extends JSNamedType implements JSResolvableType {
  /**
   * Cache key passed to `getLocalCachedType` by `resolveQualifiedType`, so the substituted type is
   * computed at most once per cached value for each type instance.
   */
  public static final Key<ParameterizedCachedValue<JSType, Supplier<JSType>>> RESOLVE_TYPE_CACHE = Key.create("js.resolve.qualified.type");
  @NotNull private final String myType;
  private final boolean myCanBeWidened;
  private final boolean myInheritsFunction;
  private final boolean myIsWidened;

  /**
   * Holds the resolution built by `createResolvedTypeInfoCachedValue`; every read of resolved
   * names, elements, enum and abstract flags goes through `resolveType()` and this field.
   */
  @NotNull private final CachedValue<JSResolvedTypeInfo> myCachedValue;

  protected JSTypeImpl(@NotNull String type,
                       @NotNull JSTypeSource source,
                       @NotNull JSTypeContext staticOrInstance,
                       boolean inheritsFunction,
                       boolean isWidened) {
    // Public-facing construction never carries over a previous resolution and always starts with
    // `canBeWidened` false.
    this(type, source, staticOrInstance, inheritsFunction, isWidened, false, null);
  }

  /**
   * Uses the project-wide PSI modification count, so any PSI change anywhere in the project counts
   * as a change here.
   */
  private static long calcModification(@NotNull PsiElement element) {
    return PsiModificationTracker.SERVICE.getInstance(element.getProject()).getModificationCount();
  }

  @NotNull
  private static CachedValue<JSResolvedTypeInfo> createResolvedTypeInfoCachedValue(@Nullable PsiElement element,
                                                                                   @NotNull Getter<JSResolvedTypeInfo> builder,
                                                                                   @Nullable JSResolvedTypeInfo prevValue) {
    // A missing or invalid source element gets a value tied to `NEVER_CHANGED`, so it is computed
    // once and never recomputed; `resolveTypeImpl` then yields the raw text with no elements.
    if (isSourceElementNotValid(element)) {
      return new CachedValueImpl<>(() -> CachedValueProvider.Result
        .create(builder.get(), ModificationTracker.NEVER_CHANGED));
    }

    // The count is captured when the copy is built, not on first read; -1 marks that there is no
    // previous value to reuse.
    final long startModification = prevValue == null ? -1 : calcModification(element);
    return CachedValuesManager.getManager(element.getProject()).createCachedValue(() -> {
      // Reuses the handed-over resolution only while nothing in the project has changed since
      // construction, e.g. a copy built at count 42 and read at 42 returns `prevValue`, but read
      // at 43 it resolves again through `builder`.
      if (prevValue != null && calcModification(element) == startModification) {
        return CachedValueProvider.Result.create(prevValue, JSTypeUtils.getTypeInvalidationDependency());
      }

      return CachedValueProvider.Result.create(builder.get(), JSTypeUtils.getTypeInvalidationDependency());
    }, false);
  }

  private JSTypeImpl(@NotNull String type,
                     @NotNull JSTypeSource source,
                     @NotNull JSTypeContext staticOrInstance,
                     boolean inheritsFunction,
                     boolean isWidened,
                     boolean canBeWidened,
                     @Nullable JSResolvedTypeInfo prevInfo) {
    super(source, staticOrInstance);
    myType = type;
    myInheritsFunction = inheritsFunction;
    myIsWidened = isWidened;
    myCanBeWidened = canBeWidened;

    final PsiElement element = source.getSourceElement();
    // The lambda defers resolution until the first `resolveType()` call, so constructing a type
    // never triggers name resolution.
    myCachedValue = createResolvedTypeInfoCachedValue(element, () -> resolveTypeImpl(), prevInfo);
  }

  @Override
  @NotNull
  public final JSResolvedTypeInfo resolveType() {
    return myCachedValue.getValue();
  }

  @NotNull
  private JSResolvedTypeInfo resolveTypeImpl() {
    final PsiElement sourceElement = getSource().getSourceElement();
    // Without a valid source element there is no context to resolve against, so the unqualified
    // text is returned with an empty element list.
    if (isSourceElementNotValid(sourceElement)) return new JSResolvedTypeInfoImpl(myType, ContainerUtil.emptyList());

    // Resolution is done by the dialect-specific import handler picked for the source element, so
    // the same text can resolve differently in different dialects.
    JSTypeResolveResult resolveResult = JSDialectSpecificHandlersFactory.forElement(sourceElement).getImportHandler()
      .resolveMainElementName(myType, sourceElement);

    return new JSResolvedTypeInfoImpl(resolveResult.getQualifiedName(), resolveResult.getElements());
  }

  @Nullable
  @Override
  public JSClass resolveClass() {
    // Only ECMA types are resolved to classes here; all others get null without any lookup.
    if (!isEcma()) {
      return null;
    }

    ProgressManager.checkCanceled();
    String qualifiedType = myType;
    final JSTypeSource source = getSource();
    final PsiElement element = source.getSourceElement();
    PsiElement resolvedElement = null;
    if (element != null) {
      // The handler is chosen by `getScope()`, while the name is resolved relative to the source
      // element itself.
      final JSImportHandler importHandler = JSDialectSpecificHandlersFactory.forElement(getScope()).getImportHandler();
      final JSTypeResolveResult result = importHandler.resolveTypeName(myType, element);
      qualifiedType = result.getQualifiedName();
      // Only the first resolved element is used; any further candidates are ignored.
      for (PsiElement e : result.getElements()) {
        resolvedElement = e;
        break;
      }
    }
    // Falls back to a lookup by qualified name in scope when nothing was resolved; with no source
    // element the lookup uses the raw `myType`. A result that is not a `JSClass` yields null.
    PsiElement clazz = resolvedElement != null ? resolvedElement : JSResolveUtil.findType(qualifiedType, getScope(), true);
    return clazz instanceof JSClass ? (JSClass)clazz : null;
  }

  @Override
  @NotNull
  public String getResolvedTypeText() {
    final PsiElement sourceElement = getSource().getSourceElement();
    // Returns the raw text directly instead of going through the never-invalidated cache that an
    // invalid element would create.
    if (isSourceElementNotValid(sourceElement)) return myType;

    final JSResolvedTypeInfo resolvedType = resolveType();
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
      type = JSFunctionImpl.getReturnTypeInContext((JSFunction)element, JSTypeUtils.getScopeInOriginalTree(context));
    }
    return type;
  }

  @Override
  @NotNull
  public String getTypeText() {
    return myType;
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat textFormat) {
    // Both `RESOLVED` and `CODE` formats use the qualified, resolved name.
    if (textFormat == TypeTextFormat.RESOLVED || textFormat == TypeTextFormat.CODE) { // qualified
      return getResolvedTypeText();
    }
    else if (textFormat == TypeTextFormat.SERIALIZED) {
      // Quotes are escaped first, then markers are appended in a fixed order: static `^s`,
      // function `^f`, widened `^w`. For example, a static, widened `Foo` serializes as `Foo^s^w`.
      String toProcess = myType;
      if (StringUtil.contains(toProcess, "\"")) {
        toProcess = toProcess.replace("\"", JSNamedTypeFactory.QUOTE_ESCAPE);
      }

      if (isStaticOrInstance() == JSContext.STATIC) {
        toProcess += "^s";
      }
      if (inheritsFunction()) toProcess += "^f";
      if (isWidened()) toProcess += "^w";

      @NotNull String s = toProcess;
      return s;
    }
    return getTypeText();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @Nullable ProcessingContext processingContext) {
    final String qName = getResolvedTypeText();

    // Strict non-ECMA sources may name a typedef; if one expands, assignability is decided by the
    // expanded type instead of the name.
    if (getSource().isStrict() && !isEcma()) {
      // A shared context lets `getTypedef` memoize expansions and lets the recursion guard track
      // visited pairs across nested calls.
      if (processingContext == null) processingContext = new ProcessingContext();
      JSType typedefValue = getTypedef(qName, processingContext);
      if (typedefValue != null) {
        JSResolvedTypeId elementTypeText = elementType.getResolvedTypeId();
        // If this pair of resolved type ids is already being checked further up the call chain,
        // the guard returns TRUE instead of recursing forever.
        return JSRecursiveTypeUtil.computeWithRecursiveTypes(getResolvedTypeId(), elementTypeText, processingContext, (ctx) -> {
          return typedefValue.isDirectlyAssignableType(elementType, ctx);
        }, Boolean.TRUE);
      }
    }

    JSResolvedTypeInfo resolvedType = resolveType();
    // Any `number` is accepted by a whole enum type.
    if (elementType instanceof JSNumberType) {
      if (resolvedType.isEnum()) return true;
    }

    boolean isEnumLiteral = resolvedType.isEnumLiteral();
    JSResolvedTypeInfo resolvedOtherType;
    boolean otherIsEnumLiteral = false;
    boolean otherIsEnum = false;

    resolvedOtherType = null;
    if (elementType instanceof JSTypeImpl) {
      resolvedOtherType = ((JSTypeImpl)elementType).resolveType();
      otherIsEnumLiteral = resolvedOtherType.isEnumLiteral();
      otherIsEnum = resolvedOtherType.isEnum();
    }

    // Two enum literals match only if they belong to the same enum and have equal numeric
    // constants or equal string constants. For example, `E.A = 1` against `E.B = 1` is true, while
    // `E.A` against `F.A` is false.
    if (isEnumLiteral && otherIsEnumLiteral) {
      TypeScriptEnumField ownField = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
      TypeScriptEnumField otherField = resolvedOtherType.getDeclarationOfType(TypeScriptEnumField.class);

      if (ownField != null && otherField != null) {
        TypeScriptEnum ownEnum = (TypeScriptEnum)JSUtils.getMemberContainingClass(ownField);
        TypeScriptEnum otherEnum = (TypeScriptEnum)JSUtils.getMemberContainingClass(otherField);

        if (!Objects.equals(ownEnum, otherEnum)) return false;
        EnumConstantValue ownConstantValue = ownField.getConstantValue();
        EnumConstantValue otherConstantValue = otherField.getConstantValue();
        Double ownDouble = ownConstantValue.getNumericValue();
        Double otherDouble = otherConstantValue.getNumericValue();
        if (ownDouble != null && otherDouble != null && Objects.equals(ownDouble, otherDouble)) return true;

        String ownString = ownConstantValue.getStringValue();
        String otherString = otherConstantValue.getStringValue();
        if (ownString != null && otherString != null && Objects.equals(ownString, otherString)) return true;
        return false;
      }
      else {
        // Two enum literals are rejected when either field declaration cannot be found.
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
              JSNamedTypeFactory.createExplicitlyDeclaredType(qualifiedName, parentEnumElement),
              processingContext
            );
          }
        }
      }
    }

    // The checks below run when the enum-literal branches above did not return; each one that
    // matches returns, otherwise the base class decides.
    if (isEnumLiteral && otherIsEnum) {
      return false; // enum element is assignable only to itself
    }
    else if ((elementType instanceof JSNumberLiteralTypeImpl || elementType instanceof JSNumberType) && isEnumLiteral) {
      // A number or number literal is accepted by an enum-literal type only when that field has a
      // numeric constant; the number itself is not compared with it.
      TypeScriptEnumField field = resolvedType.getDeclarationOfType(TypeScriptEnumField.class);
      if (field == null) return false;
      Double value = field.getConstantValue().getNumericValue();
      return value != null;
    }
    else if (elementType instanceof JSStringLiteralTypeImpl && isEnumLiteral) {
      return false;
    }
    else if (!otherIsEnum && isEnumLiteral && !JSTypeUtils.hasGenericParameter(elementType)) {
      return false;
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  @NotNull
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                           @Nullable ProcessingContext processingContext) {
    JSTypeCastUtil.AssignableResult baseResult = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    // A strict result from the base class is final; only a non-strict result is refined below.
    if (baseResult.isStrict()) return baseResult;

    if (elementType instanceof JSTypeImpl) {
      final JSTypeImpl elementTypeImpl = (JSTypeImpl)elementType;
      final JSTypeContext elementTypeContext = elementTypeImpl.getTypeContext();

      // an abstract class is not assignable to a non-abstract class type
      if (getTypeContext() == JSTypeContext.STATIC && elementTypeContext == JSTypeContext.STATIC) {
        JSResolvedTypeInfo resolvedType1 = resolveType();
        JSResolvedTypeInfo resolvedType2 = ((JSTypeImpl)elementType).resolveType();

        if (!resolvedType1.isAbstract() && resolvedType2.isAbstract()) {
          return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
        }
      }
    }
    // Any other case is decided by the type helper's named-type check, wrapped as a strict result.
    return JSTypeCastUtil.toStrictAssignable(getTypeHelper().isAssignableToNamedType(this, elementType, processingContext));
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    if (!(type instanceof JSTypeImpl)) return false;

    final JSTypeImpl jsType = (JSTypeImpl)type;

    final JSContext rContext = getJSContext();
    final JSContext lContext = jsType.getJSContext();

    // Only this side's static context is checked here: a static type matches only static types,
    // while a non-static type may still match a static one.
    if (rContext == JSContext.STATIC && lContext != rContext) {
      return false;
    }

    if (!allowResolve) {
      // Without resolving, equivalence needs identical text and the very same source element
      // object.
      return getTypeText().equals(type.getTypeText()) && getSource().getSourceElement() == jsType.getSource().getSourceElement();
    }
    else {
      boolean areEquals = getResolvedTypeText().equals(type.getResolvedTypeText());
      if (!areEquals) return areEquals;
      // For TypeScript on both sides, the full resolved info must also be equal, not just the
      // qualified name.
      if (isTypeScript() && jsType.isTypeScript()) return Objects.equals(resolveType(), jsType.resolveType());
    }
    return true;
  }

  /**
   * Per-`ProcessingContext` memo from qualified name to typedef expansion; null results are stored
   * too, since lookups use `containsKey`.
   */
  static Key<Map<String,JSType>> ourTypedefsExpandedKey = Key.create("typedefs.expanded");

  @Nullable
  public JSType getTypedef() {
    return getTypedef(null, null);
  }

  @Nullable
  public JSType getTypedef(@Nullable String qName, @Nullable ProcessingContext processingContext) {
    // A null name defaults to this type's resolved, qualified text.
    if (qName == null) qName = getResolvedTypeText();

    Map<String,JSType> p = processingContext == null ? null : processingContext.get(ourTypedefsExpandedKey);
    boolean inContext = p != null;
    // A fresh map is made when the context has none; it is stored into the context only after the
    // first entry is written.
    if (processingContext != null && p == null) p = new THashMap<>();

    final JSType v;
    if (processingContext != null && p.containsKey(qName)) {
      v = p.get(qName);
    }
    else {
      JSResolvedTypeInfo resolvedType = resolveType();
      JSType typedef = resolvedType.getTypedef();
      // A typedef found during resolution is preferred; otherwise the name is expanded through the
      // evaluate manager in this type's scope.
      v = typedef != null ? typedef : JSTypeEvaluateManager.expandTypedefs(getScope(), qName);
    }
    if (processingContext != null) p.put(qName, v);

    // `inContext` stops a map that came from the context from being stored again.
    if (processingContext != null && !inContext) processingContext.put(ourTypedefsExpandedKey, p);
    return v;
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

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // The new copy resets `canBeWidened` to false and receives the current resolution only if it
    // is up to date, so it can skip resolving until PSI changes.
    return new JSTypeImpl(getTypeText(), source, getTypeContext(), myInheritsFunction, myIsWidened, false, getCachedResolvedTypeInfo());
  }

  @Override
  @NotNull
  public JSTypeImpl copyWithCanBeWidened(boolean canBeWidened) {
    JSResolvedTypeInfo info = getCachedResolvedTypeInfo();
    // Only `canBeWidened` changes; the text, source, context and the other flags are carried over.
    return new JSTypeImpl(getTypeText(), getSource(), getTypeContext(), myInheritsFunction, myIsWidened, canBeWidened, info);
  }

  @Nullable
  private JSResolvedTypeInfo getCachedResolvedTypeInfo() {
    // Returns null instead of resolving when the cache is stale or empty, so copying never
    // triggers resolution.
    return myCachedValue.hasUpToDateValue() ? resolveType() : null;
  }

  @Override
  @NotNull
  public JSTypeImpl copyAsWidened() {
    // Marks the copy as widened, resets `canBeWidened` to false, and keeps the other flags.
    return new JSTypeImpl(getTypeText(), getSource(), getTypeContext(), myInheritsFunction, true, false, getCachedResolvedTypeInfo());
  }

  @Override
  @NotNull
  public JSType substitute() {
    return resolveQualifiedType(this);
  }

  public static JSType resolveQualifiedType(@NotNull JSTypeBaseImpl type) {
    // Non-TypeScript types are returned unchanged and never cached.
    if (!type.getSource().isTypeScript()) return type;
    return type.getLocalCachedType(() -> {
      Collection<? extends PsiElement> elements = TypeScriptTypeParser.resolveElementsByType(type);
      PsiElement item = ContainerUtil.getFirstItem(elements);
      if (item instanceof TypeScriptTypeAlias) {
        String name = ((TypeScriptTypeAlias)item).getName();
        // The alias is inlined only when every resolved element is an alias with that same name.
        // Mixed results, such as an alias plus an interface, or no elements at all, go to
        // `buildResolvedType`.
        if (name != null && elements.stream().allMatch(e -> e instanceof TypeScriptTypeAlias && name.equals(((TypeScriptTypeAlias)e).getName()))) {
          JSType declaration = ((TypeScriptTypeAlias)item).getParsedTypeDeclaration();
          if (declaration != null) {
            // For a generic use such as `Box<string>`, the alias's type parameters are substituted
            // with the use's type arguments in its declaration.
            if (type instanceof JSGenericTypeImpl) {
              JSTypeSubstitutor generics = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(((TypeScriptTypeAlias)item),
                                                                                                          type);
              declaration = JSTypeUtils.applyGenericArguments(declaration, generics);
            }
            return declaration;
          }
        }
      }
      return TypeScriptTypeParser.buildResolvedType(elements, type);
    }, RESOLVE_TYPE_CACHE);
  }

  @Override
  public boolean canBeWidened() {
    return myCanBeWidened;
  }
}
