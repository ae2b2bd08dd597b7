/*
 * Represents a TypeScript mapped type as a JSType built from readonly/optional flags, an optional
 * parameter name, a key (parameter) type and a result type. Substitution expands it into a record
 * type with one property per key string. A recursion guard keyed by the type id protects that
 * expansion, and the result is cached per PSI modification count when the source element is valid.
 * The expansion either copies matching properties from the record indexed by the result type or
 * rewrites the result type once per key. It also gathers member sources from the key type's
 * declarations. Assignability first tries the expanded form, then falls back to matching against
 * an indexed access on the candidate.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptLiteralBasedPropertyElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashSet;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** @noinspection ConstantConditions*/
public class TypeScriptMappedJSTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure, JSTypeWithIncompleteSubstitution {
  /**
   * May be null; text then prints "MapParameter" in its place, and substitution produces an any
   * type instead of a record.
   */
  @Nullable private final String myParameterName;
  @NotNull private final JSType myParameterType;
  @NotNull private final JSType myResultType;
  private final boolean myReadonly;
  private final boolean myOptional;

  public TypeScriptMappedJSTypeImpl(@NotNull JSTypeSource source,
                                    boolean readonly,
                                    boolean optional,
                                    @Nullable String parameterName,
                                    @NotNull JSType parameterType,
                                    @NotNull JSType resultType) {
    super(source);
    myReadonly = readonly;
    myOptional = optional;
    myParameterName = parameterName;
    myParameterType = parameterType;
    myResultType = resultType;
  }

  @Override
  public @NotNull String getTypeText(TypeTextFormat format) {
    // SERIALIZED uses compact markers; other formats spell out keywords. For readonly, optional,
    // name P, key K and result T, SERIALIZED gives "#mapped{r[P+K]?", then the separator and T,
    // then "}", while other formats give "{readonly [P in K]?", then the separator, T and "}".
    final boolean ts = format == TypeTextFormat.SERIALIZED;

    final StringBuilder sb = new StringBuilder();
    if (ts) {
      sb.append("#mapped");
    }
    sb.append("{");
    if (isReadonly()) {
      sb.append(ts ? "r" : "readonly ");
    }
    sb.append("[");
    final String name = getParameterName();
    sb.append(name == null ? "MapParameter" : name);
    sb.append(ts ? "+" : " in ");
    sb.append(getParameterType().getTypeText(format));
    sb.append("]");
    if (isOptional()) {
      sb.append("?");
    }
    sb.append(getTypeSeparator(format, ":"))
      .append(getResultType().getTypeText(format));
    sb.append("}");
    return sb.toString();
  }

  @Override
  public @NotNull String getTypeId() {
    // Readonly and optional are marked ("r", "?") as in the serialized text; the parameter name is
    // not part of the id, as it is not compared by equivalence either.
    return "#mapped" + (isReadonly() ? "r" : "") + (isOptional() ? "?" : "") + "#" + getParameterType().getTypeId() + ":" + getResultType().getTypeId();
  }

  @NotNull
  @Override
  protected TypeScriptMappedJSTypeImpl copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // Keeps flags, parameter name and source, and passes only the key and result types through the
    // transform.
    return new TypeScriptMappedJSTypeImpl(getSource(), isReadonly(), isOptional(), myParameterName,
                                          JSTypeUtils.transformTypeHierarchySafe(getParameterType(), childTransform),
                                          JSTypeUtils.transformTypeHierarchySafe(getResultType(), childTransform));
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Reuses the same child type instances and changes only the source.
    return new TypeScriptMappedJSTypeImpl(source, myReadonly, myOptional, myParameterName, myParameterType, myResultType);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext context) {
    // substitute() returns this when expansion is deferred or blocked by recursion; any other
    // result (a record or any type) decides assignability on its own.
    final JSType substituted = substitute();
    if (substituted != this) {
      return substituted.isDirectlyAssignableType(elementType, context);
    }

    final JSType parameterType = getParameterType();
    // For a type-operator-like key with a named parameter P, the candidate is accepted when the
    // result type accepts the candidate indexed by a named type P.
    if (JSTypeCastUtil.isTypeOperatorLikeType(parameterType)) {
      final String parameterName = getParameterName();
      if (parameterName != null) {
        final boolean result = getResultType().isDirectlyAssignableType(new TypeScriptIndexedAccessJSTypeImpl(
          elementType, JSNamedType.createType(parameterName, getSource(), JSTypeContext.INSTANCE), getSource()), context);
        if (result) {
          // During generic inference, the generic key parameter is also offered the type operator
          // applied to the candidate so it can be bound; the boolean from that call is ignored
          // because the match already succeeded.
          if (JSGenericTypesEvaluator.isGenericProcessingInProgress(context) && parameterType instanceof JSGenericParameterImpl) {
            parameterType.isDirectlyAssignableType(new TypeScriptTypeOperatorJSTypeImpl(elementType, getSource()), context);
          }
          return true;
        }
      }
    }

    return super.isDirectlyAssignableTypeImpl(elementType, context);
  }

  @NotNull
  @Override
  public JSType substitute() {
    return substituteWithPreventingRecursion(false);
  }

  @NotNull
  @Override
  public JSType substituteCompletely() {
    return substituteWithPreventingRecursion(true);
  }

  @NotNull
  public JSType substituteWithPreventingRecursion(boolean complete) {
    // The guard is keyed by getTypeId(), so a nested expansion of an equal mapped type gets null
    // and this method returns the unexpanded type.
    final JSType type = RecursionManager.doPreventingRecursion(getTypeId(), false, () -> substituteImpl(complete));
    return type != null ? type : this;
  }

  /**
   * Separate keys keep complete and incomplete expansions cached independently on the same
   * instance.
   */
  private static final Key<CachedValue<JSType>> completenessTrue = new Key<>("TSMAPPED.TRUE");
  private static final Key<CachedValue<JSType>> completenessFalse = new Key<>("TSMAPPED.FALSE");

  private JSType substituteImpl(boolean complete) {
    final JSTypeSource source = getSource();
    final PsiElement sourceElement = source.getSourceElement();
    // Caching needs a valid source element to reach the project; otherwise the expansion is
    // recomputed on each call. Cached values are discarded on any PSI modification.
    if (sourceElement != null && sourceElement.isValid()) {
      final CachedValuesManager manager = CachedValuesManager.getManager(sourceElement.getProject());
      return manager.getCachedValue(this,
                                    complete ? completenessTrue : completenessFalse,
                                    () -> CachedValueProvider.Result.create(substituteInternal(complete),
                                                                            PsiModificationTracker.MODIFICATION_COUNT),
                                    false);
    }
    return substituteInternal(complete);
  }

  private @NotNull JSType substituteInternal(boolean complete) {
    final JSType parameterType = getParameterType();
    // Incomplete substitution leaves the type as is while the key type still has generic
    // parameters; complete substitution expands it regardless.
    if (!complete && JSTypeUtils.hasGenericParameter(parameterType)) {
      return this;
    }

    final JSType parameterTypeValuable = JSTypeUtils.getValuableType(parameterType);
    final Collection<String> parameterStrings = TypeScriptIndexedAccessJSTypeImpl.getParameterStrings(parameterTypeValuable);

    final String name = getParameterName();
    // Without key strings, or without a parameter name to replace, no properties can be built, so
    // any is returned with the source's language and strictness.
    if (parameterStrings.isEmpty() || name == null) {
      return JSAnyType.getWithLanguage(getSource().getLanguage(), getSource().isStrict());
    }

    final JSType resultType = getResultType();
    final JSType resultTypeValuable = JSTypeUtils.getValuableType(resultType, false);
    final boolean optional = isOptional();

    final List<JSRecordType.TypeMember> props = ContainerUtil.newSmartList();
    // May be null; it records the types referenced by the key type and is used to locate the
    // declarations behind each key for member sources.
    final JSRecordType originalRecordType = getOriginalType(parameterTypeValuable);

    // Result of the form O[P], where P is this parameter: properties are copied from O's record
    // instead of substituting P per key.
    if (resultTypeValuable instanceof TypeScriptIndexedAccessJSTypeImpl &&
        isParameter(name, ((TypeScriptIndexedAccessJSTypeImpl)resultTypeValuable).getParameterType())) {

      final TypeScriptIndexedAccessJSTypeImpl indexedAccess = (TypeScriptIndexedAccessJSTypeImpl)resultTypeValuable;

      final JSRecordType resultRecordType = indexedAccess.getOwner().asRecordType();

      // Only property signatures of O whose names are keys survive, and keys with no such property
      // produce nothing here. Example: keys "a" and "b" with O = {a?: string; c: number} yield
      // just a: string, optional because O marks it optional, even if the mapped type is not.
      final Set<String> parameterNamesSet = new HashSet<>(parameterStrings);
      for (JSRecordType.TypeMember member : resultRecordType.getTypeMembers()) {
        if (member instanceof JSRecordType.PropertySignature) {
          final JSRecordType.PropertySignature ps = (JSRecordType.PropertySignature)member;
          final String memberName = ps.getMemberName();
          if (parameterNamesSet.contains(memberName)) {
            final JSRecordType.MemberSource source =
              computeCommonMemberSource(parameterTypeValuable, originalRecordType, ps, memberName);
            props.add(new JSRecordTypeImpl.PropertySignatureImpl(memberName, ps.getType(), optional || ps.isOptional(),
                                                                 source));
          }
        }
      }
    }
    else {
      // Each key string gets its own copy of the result type with every reference to the parameter
      // replaced by that string literal. Example: keys "x" and "y" with result Box<P> give x:
      // Box<"x"> and y: Box<"y">.
      for (String parameterString : parameterStrings) {
        JSType substituted = JSTypeUtils.transformTypeHierarchySafe(resultTypeValuable, type -> {
          if (isParameter(name, type)) {
            return new JSStringLiteralTypeImpl(parameterString, true, type.getSource());
          }
          return type;
        });

        if (substituted instanceof TypeScriptIndexedAccessJSTypeImpl) {
          // invoke substitution of deep nested indexed member access
          substituted = substituted.substitute();
        }
        final JSRecordType.MemberSource source =
          computeCommonMemberSource(parameterTypeValuable, originalRecordType, null, parameterString);
        final PsiElement singleElement = source.getSingleElement();
        // A property is optional if the mapped type is optional or its single source element is an
        // optional property signature.
        boolean thisOptional = optional;
        if (singleElement instanceof JSRecordType.PropertySignature) {
          thisOptional |= ((JSRecordType.PropertySignature)singleElement).isOptional();
        }
        props.add(new JSRecordTypeImpl.PropertySignatureImpl(parameterString, substituted, thisOptional, source));
      }
    }
    // Properties appear in the order of the key strings (or of O's members in the indexed branch).
    return new JSRecordTypeImpl(getSource(), props);
  }

  @NotNull
  private static List<JSType> collectReferencedTypes(@Nullable JSType originalType, boolean typeOfExpand) {
    JSType type = originalType;
    if (type instanceof TypeScriptTypeOperatorJSTypeImpl) {
      return ContainerUtil.createMaybeSingletonList(((TypeScriptTypeOperatorJSTypeImpl)type).getReferencedType());
    }

    if (type instanceof JSUnionOrIntersectionType) {
      final List<JSType> types = ContainerUtil.newArrayList();
      for (JSType t : ((JSUnionOrIntersectionType)type).getTypes()) {
        types.addAll(collectReferencedTypes(t, typeOfExpand));
      }
      return types;
    }

    if (typeOfExpand && type instanceof JSTypeofTypeImpl) {
      return collectReferencedTypes(((JSTypeofTypeImpl)type).evaluateType(), false);
    }

    if (typeOfExpand && type instanceof JSResolvableType) {
      final JSResolvedTypeInfo typeInfo = ((JSResolvableType)type).resolveType();
      if (typeInfo != null) {
        final JSType typedef = typeInfo.getTypedef();
        if (typedef != null) {
          return collectReferencedTypes(typedef, false);
        }
      }
    }

    return ContainerUtil.emptyList();
  }

  @Nullable
  private static JSRecordType getOriginalType(@Nullable JSType originalType) {
    final List<JSType> types = collectReferencedTypes(originalType, true);

    // No referenced types gives null, one gives its record directly, and several are combined into
    // a composite type carrying the key type's source.
    if (types.size() == 0) {
      return null;
    }

    if (types.size() == 1) {
      return types.get(0).asRecordType();
    }

    assert originalType != null; // if list is not empty then given type is not null
    return new JSCompositeTypeImpl(originalType.getSource(), types).asRecordType();
  }

  @NotNull
  private static JSRecordType.MemberSource computeCommonMemberSource(JSType originalType, @Nullable JSRecordType originalRecordType,
                                                                     @Nullable JSRecordType.PropertySignature propertySignature,
                                                                     String name) {
    // Starts from the given property's source re-kinded as Mapped, or from an empty source, then
    // appends the original record's property source elements and finally the literal and alias
    // elements; the returned source is always of the Mapped kind.
    JSRecordType.MemberSource source = propertySignature == null
                                       ? JSRecordMemberSourceFactory.createEmptySource()
                                       : propertySignature.getMemberSource().copyWithKind(JSRecordType.MemberSourceKind.Mapped);

    if (originalRecordType != null) {
      final JSRecordType.PropertySignature originalPropertySignature = originalRecordType.findPropertySignature(name);
      if (originalPropertySignature != null) {
        final JSRecordType.MemberSource oSource = originalPropertySignature.getMemberSource();
        if (!oSource.isEmpty()) {
          source = source.isEmpty()
                   ? oSource.copyWithKind(JSRecordType.MemberSourceKind.Mapped)
                   : JSRecordMemberSourceFactory.createSource(ContainerUtil.concat(source.getAllSourceElements(),
                                                                                   oSource.getAllSourceElements()),
                                                              JSRecordType.MemberSourceKind.Mapped);
        }
      }
    }

    final List<PsiElement> sourceElements = ContainerUtil.newArrayList();
    // Called with flat true only here, so union members are examined one level deep.
    addExtraSourceElements(originalType, name, sourceElements, true);
    source = JSRecordMemberSourceFactory.createSource(
      source.isEmpty() ? sourceElements : ContainerUtil.concat(source.getAllSourceElements(), sourceElements),
      JSRecordType.MemberSourceKind.Mapped);

    return source;
  }

  private static void addExtraSourceElements(@Nullable JSType originalType, String name,
                                             @NotNull List<PsiElement> sourceElements, boolean flat) {
    // A tagged literal key declared by a string literal type contributes a property-like element
    // wrapping that literal expression and the key's unquoted value.
    if (originalType instanceof JSTaggedLiteralKeyTypeImpl) {
      PsiElement se = originalType.getSource().getSourceElement();
      if (se instanceof TypeScriptStringLiteralType) {
        JSExpression literal = ((TypeScriptStringLiteralType)se).getExpression();
        if (literal != null) {
          sourceElements.add(new TypeScriptLiteralBasedPropertyElementImpl(
            ((JSTaggedLiteralKeyTypeImpl)originalType).myUnquotedValue,
            literal));
        }
      }
    }

    // Keys resolving to a type alias contribute matching string literals found inside the aliased
    // type.
    if (originalType instanceof JSTypeImpl) {
      JSResolvedTypeInfo resolve = ((JSTypeImpl)originalType).resolveType();
      if (resolve != null && resolve.getDeclarationOfType(TypeScriptTypeAlias.class) != null) {
        addSourceElementsFromAliasedType(name, sourceElements, resolve.getTypedef());
      }
    }

    // Same-kind nested composites are flattened first; members are then visited with flat false so
    // they are not descended further.
    if (flat && originalType instanceof JSUnionOrIntersectionType) {
      List<JSType> types = JSCompositeTypeBaseImpl.flattenTypes(((JSUnionOrIntersectionType)originalType).getTypes().stream(),
                                                                (Class)originalType.getClass());
      for (JSType t : types) {
        addExtraSourceElements(t, name, sourceElements, false);
      }
    }
  }

  private static void addSourceElementsFromAliasedType(String name, List<PsiElement> sourceElements, JSType typedef) {
    JSTypeUtils.processExpandedType(t -> {
      // Only string literal types whose literal equals the name are used. A literal-type
      // declaration is wrapped as a property-like element; a field or property declaration of a
      // key type is added as is. Returning true keeps the traversal going over the whole expanded
      // type.
      if (t instanceof JSStringLiteralTypeImpl && Objects.equals(((JSStringLiteralTypeImpl)t).getLiteral(), name)) {
        PsiElement se = t.getSource().getSourceElement();
        if (se instanceof TypeScriptLiteralType) {
          JSExpression literal = ((TypeScriptLiteralType)se).getExpression();
          if (literal != null) {
            sourceElements.add(new TypeScriptLiteralBasedPropertyElementImpl(name, literal));
          }
        }
        else if ((se instanceof JSField || se instanceof JSProperty) && t instanceof JSTypeKeyTypeImpl) {
          sourceElements.add(se);
        }
      }
      return true;
    }, typedef, false, true, true);
  }

  /**
   * A type counts as the parameter when it is a JSTypeImpl whose simple text equals the name, so
   * any such type with that text is replaced.
   */
  private static boolean isParameter(@NotNull String name, @NotNull JSType t) {
    return t instanceof JSTypeImpl && name.equals(t.getTypeText(TypeTextFormat.SIMPLE));
  }

  public boolean isReadonly() {
    return myReadonly;
  }

  @Override
  protected boolean isEquivalentToImpl(@NotNull JSType type, ProcessingContext context, boolean resolve) {
    // The parameter name is not compared, matching its absence from getTypeId(); any other kind of
    // type is never equivalent.
    if (type instanceof TypeScriptMappedJSTypeImpl) {
      final TypeScriptMappedJSTypeImpl anotherMappedType = (TypeScriptMappedJSTypeImpl)type;
      return isReadonly() == anotherMappedType.isReadonly() && isOptional() == anotherMappedType.isOptional() &&
             getParameterType().isEquivalentTo(anotherMappedType.getParameterType(), context, resolve) &&
             getResultType().isEquivalentTo(anotherMappedType.getResultType(), context, resolve);
    }

    return false;
  }

  public @NotNull JSType getParameterType() {
    return myParameterType;
  }

  public @NotNull JSType getResultType() {
    return myResultType;
  }

  public boolean isOptional() {
    return myOptional;
  }

  public @Nullable String getParameterName() {
    return myParameterName;
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    // Visits the result type before the key type.
    myResultType.accept(visitor);
    myParameterType.accept(visitor);
  }
}
