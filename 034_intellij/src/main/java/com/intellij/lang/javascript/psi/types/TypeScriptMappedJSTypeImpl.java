/*
 * Models a TypeScript mapped type such as {[P in keyof T]?: X<P>}, holding its readonly and
 * optional modifiers, the id of the mapped parameter, the key constraint and the template result
 * type. substitute() first checks, lazily and at most once, whether the key constraint refers to
 * generic parameters other than the mapped one; if it does, the type stays unexpanded. Otherwise
 * expansion runs under a recursion guard keyed by the parameter id and a local cache. Expansion
 * either distributes over keyof of a union, array or tuple, or lists the key strings and builds a
 * record type, merging optionality and member sources from the keyed type and literal
 * declarations. Assignability tries the substituted form first, then the homomorphic rule through
 * indexed access.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecordType.MemberSource;
import com.intellij.lang.javascript.psi.JSRecordType.MemberSourceKind;
import com.intellij.lang.javascript.psi.JSRecordType.PropertySignature;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptStringLiteralType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptLiteralBasedPropertyElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl.PropertySignatureImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor.JSTypeGenericId;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.javascript.psi.types.JSCompositeTypeBaseImpl.flattenTypes;
import static com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory.createEmptySource;
import static com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory.createSource;
import static com.intellij.util.containers.ContainerUtil.concat;
import static com.intellij.util.containers.ContainerUtil.createMaybeSingletonList;
import static com.intellij.util.containers.ContainerUtil.emptyList;
import static com.intellij.util.containers.ContainerUtil.newArrayList;
import static com.intellij.util.containers.ContainerUtil.newArrayListWithCapacity;
import static com.intellij.util.containers.ContainerUtil.newHashSet;

/**
 * example: {[P in keyof T]?: X<P> }
 */
public final class TypeScriptMappedJSTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure,
                                                                                JSTypeWithIncompleteSubstitution,
                                                                                JSDistributedType,
                                                                                JSEvaluableType, JSTypeWithGenericParameters {
  /**
   * Context key passed to JSRecursiveTypeUtil.computeWithRecursiveTypes together with the resolved
   * ids of the compared subtype and the parameter name type, so the homomorphic check does not
   * loop when the same pair is reached again.
   */
  private static final Key<Map<JSResolvedTypeId, Set<JSResolvedTypeId>>> CONVERT_TO_INDEX_ACCESS_KEY = Key.create("convert.as.index.key");

  /**
   * When both myReadonly and myMinusReadonly are set, the type text shows "-readonly", because
   * buildTypeTextImpl checks the minus flag first.
   */
  private final boolean myReadonly;
  private final boolean myMinusReadonly;
  /**
   * When both optional flags are set, the type text shows "?", because buildTypeTextImpl checks
   * the plus flag first.
   */
  private final boolean myOptional;
  private final boolean myMinusOptional;
  /**
   * Id of the mapped parameter P. isParameter matches occurrences of P in the result type against
   * it, and substituteWithPreventingRecursion uses it as its recursion key.
   */
  @NotNull private final JSTypeGenericId myParameterId;
  /**
   * Key constraint, for example keyof T or a union of string literals; its string values become
   * the property names.
   */
  @NotNull private final JSType myParameterType;
  /**
   * Template type that may reference P; substituteInternal replaces P with each key, one key at a
   * time.
   */
  @NotNull private final JSType myResultType;
  /**
   * True when the key constraint mentions a generic parameter other than myParameterId. It is
   * computed on first use only, after which substitute() returns this unchanged.
   */
  private final AtomicNotNullLazyValue<Boolean> myHasForeignParameters;
  /**
   * Recursion limit for fillExtraLiteralSourceElements. Depth starts at 0 and rises by one per
   * nested union or intersection part, so levels 0 through 10 are processed.
   */
  private static final int MAX_SOURCE_DEPTH = 10;

  /**
   * The parameters come in the order readonly, optional, minusReadonly, minusOptional, which
   * differs from the field order; every call in this class passes them in that order.
   */
  public TypeScriptMappedJSTypeImpl(@NotNull JSTypeSource source,
                                    boolean readonly,
                                    boolean optional,
                                    boolean minusReadonly,
                                    boolean minusOptional,
                                    @NotNull JSTypeGenericId parameterId,
                                    @NotNull JSType parameterType,
                                    @NotNull JSType resultType) {
    super(source);
    myReadonly = readonly;
    myMinusReadonly = minusReadonly;
    myOptional = optional;
    myMinusOptional = minusOptional;
    myParameterId = parameterId;
    myParameterType = parameterType;
    myResultType = resultType;
    // Only myParameterId counts as local. Any other generic parameter found in the key constraint
    // marks the type as depending on outer parameters.
    myHasForeignParameters = AtomicNotNullLazyValue.createValue(() ->
                 JSTypeUtils.hasForeignGenericParameter(getParameterType(), newHashSet(getParameterId())));
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // Example: readonly, optional, P, keyof T and T[P] produce "{readonly [P in keyof T]?"
    // followed by the type separator and "T[P]}".
    builder.append("{");
    final boolean readonly = isReadonly();
    final boolean minusReadonly = isMinusReadonly();
    if (readonly || minusReadonly) {
      builder.append(minusReadonly ? "-readonly " : "readonly ");
    }
    builder.append("[");
    String name = getParameterName();
    builder.append(name);
    builder.append(" in ");
    getParameterType().buildTypeText(format, builder);
    builder.append("]");

    final boolean optional = isOptional();
    final boolean minusOptional = isMinusOptional();
    if (optional || minusOptional) {
      builder.append(optional ? "?" : "-?");
    }

    builder.append(getTypeSeparator());
    getResultType().buildTypeText(format, builder);

    builder.append("}");
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash covers only the key and result types, so types that differ only in modifiers share
    // a hash; isEquivalentToWithSameClass still tells them apart.
    return Objects.hash(getClass(), getParameterType().resolvedHashCode(), getResultType().resolvedHashCode());
  }

  @Override
  @NotNull
  protected TypeScriptMappedJSTypeImpl copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform) {
    // When neither child is changed by the transform, this is returned, so unchanged hierarchies
    // keep the same instance. The id and modifiers are carried over as they are.
    final JSType newParameterType = JSTypeUtils.transformTypeHierarchySafe(getParameterType(), childTransform);
    final JSType newResultType = JSTypeUtils.transformTypeHierarchySafe(getResultType(), childTransform);
    if (newParameterType == getParameterType() && newResultType == getResultType()) {
      return this;
    }
    return new TypeScriptMappedJSTypeImpl(getSource(), isReadonly(), isOptional(), isMinusReadonly(), isMinusOptional(), myParameterId,
                                          newParameterType, newResultType);
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull final JSTypeSource source) {
    return new TypeScriptMappedJSTypeImpl(source, myReadonly, myOptional, myMinusReadonly, myMinusOptional, myParameterId, myParameterType,
                                          myResultType);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType subType, @NotNull final ProcessingContext processingContext) {
    // When substitution expands to a concrete type such as a record, assignability is decided
    // entirely on that expansion.
    JSType substitute = substitute();
    if (substitute != this) return substitute.isDirectlyAssignableType(subType, processingContext);
    JSType paramType = getParameterType();

    // from ts spec: Homomorphic mapped type { [P in keyof T]: X }, where keyof T is a type parameter,
    // S is assignable to {[P in keyof T]: X} if S is assignable to T2 with substitution [P: S[P]]
    if (JSTypeCastUtil.isTypeOperatorLikeType(paramType) &&
        isDirectAssignableForMappedTypeWithTypeOperator(subType, this, processingContext, false))
      return true;

    // Falls back to the generic base check when the mapped type stays unexpanded and the
    // homomorphic rule does not accept.
    return super.isDirectlyAssignableTypeImpl(subType, processingContext);
  }

  @Override
  public Set<JSTypeGenericId> getGenericIds() {
    // P is the only generic id this type introduces; ids inside the key or result types are not
    // included.
    return Collections.singleton(myParameterId);
  }

  /**
   * Builds S[P], with P taken as a named type made from the parameter name, and compares it with
   * the result type. isDirectComparing false asks whether the result type accepts S[P]; true asks
   * the reverse. A failed comparison returns false.
   */
  public static boolean isDirectAssignableForMappedTypeWithTypeOperator(@NotNull JSType subType,
                                                                        @NotNull TypeScriptMappedJSTypeImpl mappedType,
                                                                        @NotNull ProcessingContext processingContext,
                                                                        boolean isDirectComparing) {
    String parameterName = mappedType.getParameterName();
    JSType paramType = mappedType.getParameterType();

    JSType nameAsType = JSNamedTypeFactory.createType(parameterName, mappedType.getSource(), JSTypeContext.INSTANCE);


    //for handle next case:
    // form: type M<X, P extends keyof X> = {[P1 in keyof P]: P1};
    // code: let obj: M<{a: {b: 1}}, 'a'> = {b: 1};
    // for avoid recursion:
    JSType typeForGuard = getSubstitutionTypeInIndexAccess(subType);

    return JSRecursiveTypeUtil.computeWithRecursiveTypes(typeForGuard.getResolvedTypeId(),
                                                         nameAsType.getResolvedTypeId(),
                                                         CONVERT_TO_INDEX_ACCESS_KEY,
                                                         nameAsType,
                                                         processingContext, (type, ctx) -> {
                                                           TypeScriptIndexedAccessJSTypeImpl indexedType =
                                                             new TypeScriptIndexedAccessJSTypeImpl(subType, type, mappedType.getSource());
                                                           JSType result = mappedType.getResultType();
                                                           // The indexed type is rebuilt from the original
                                                           // subType, not from the peeled guard type.
                                                           if (!isAssignableDirectOrInverseType(indexedType, result, ctx,
                                                                                                isDirectComparing)) {
                                                             return false;
                                                           }
                                                           else if (JSGenericTypesEvaluator.isGenericProcessingInProgress(ctx) &&
                                                                    paramType instanceof JSGenericParameterImpl) {
                                                             TypeScriptTypeOperatorJSTypeImpl typeOperator =
                                                               new TypeScriptTypeOperatorJSTypeImpl(subType, subType.getSource());
                                                             isAssignableDirectOrInverseType(typeOperator, paramType, ctx,
                                                                                             isDirectComparing);
                                                           }
                                                           return true;
                                                         });
  }

  private static boolean isAssignableDirectOrInverseType(@NotNull JSType thisType, @NotNull JSType rType,
                                                         @NotNull ProcessingContext context, boolean direct) {
    // With direct true, thisType must accept rType; with direct false, the roles are swapped and
    // rType must accept thisType.
    return direct ? thisType.isDirectlyAssignableType(rType, context) : rType.isDirectlyAssignableType(thisType, context);
  }

  @NotNull
  public static JSType getSubstitutionTypeInIndexAccess(@NotNull JSType elementType) {
    // Example: A["x"]["y"] unwraps to A["x"] and then to A, which is returned; any type that is
    // not an indexed access is returned as it is.
    while (elementType instanceof TypeScriptIndexedAccessJSTypeImpl) {
      elementType = ((TypeScriptIndexedAccessJSTypeImpl)elementType).getOwner();
    }
    return elementType;
  }

  @Override
  @NotNull
  public JSType substitute() {
    // Types that depend on outer generic parameters are left unexpanded until those parameters are
    // substituted.
    if (myHasForeignParameters.getValue() == Boolean.TRUE) return this;
    return substituteWithPreventingRecursion();
  }

  @Override
  public @NotNull JSType substituteCompletely() {
    // Skips the foreign-parameter check and always attempts expansion.
    return substituteWithPreventingRecursion();
  }

  @NotNull
  public JSType substituteWithPreventingRecursion() {
    // On re-entry for the same parameter id, the guard yields null and the unexpanded type is
    // returned, which cuts cycles in self-referencing mapped types.
    JSType type = RecursionManager.doPreventingRecursion(myParameterId, false, () -> substituteImpl());
    return type != null ? type : this;
  }

  public boolean hasForeignGenericParameters() {
    return myHasForeignParameters.getValue() == Boolean.TRUE;
  }

  private JSType substituteImpl() {
    // The expansion is cached on this instance and marked as complete.
    return getLocalCachedType(() -> substituteInternal(), COMPLETENESS_TRUE);
  }

  @NotNull
  private JSType substituteInternal() {
    // keyof over a union, array or tuple is handled by distribution, and that result replaces the
    // record expansion.
    JSType distributeType = distributeType();
    if (distributeType != this) return distributeType;
    JSType parameterType = getParameterType();
    JSType originalResultType = getResultType();
    JSType type = JSTypeUtils.getValuableType(parameterType);
    Collection<String> strings = TypeScriptIndexedAccessJSTypeImpl.getParameterStrings(type);
    // With no key strings, for example keyof of an unresolved type, the result is any, using the
    // language and strictness of this type's source.
    if (strings.isEmpty()) return JSAnyType.getWithLanguage(getSource().getLanguage(), getSource().isStrict());

    JSType resultType1 = JSTypeUtils.getValuableType(originalResultType);
    boolean hasOptionalKeyword = isOptional();
    boolean hasMinusOptionalKeyword = isMinusOptional();
    List<JSRecordType.TypeMember> result = ContainerUtil.newSmartList();
    // The type that keyof refers to; it supplies per-property optionality and member sources, and
    // may be null when the constraint is a plain literal union.
    JSRecordType originalType = getOriginalType(parameterType);
    MultiMap<String, PsiElement> sources = buildLiteralSourceElementsMap(parameterType);
    // Homomorphic case where the template is Owner[P], such as {[K in keyof T]: T[K]}. Property
    // types are copied from the owner's members instead of being rebuilt per key.
    if (resultType1 instanceof TypeScriptIndexedAccessJSTypeImpl &&
        isParameter(myParameterId, ((TypeScriptIndexedAccessJSTypeImpl)resultType1).getParameterType())) {
      TypeScriptIndexedAccessJSTypeImpl accessJSType = (TypeScriptIndexedAccessJSTypeImpl)resultType1;
      JSType owner = accessJSType.getOwner();
      // An any owner has no members to copy, so every key gets plain any, and only the ? keyword
      // sets optionality.
      if (JSTypeUtils.isAnyType(owner)) {
        JSAnyType pureAny = JSAnyType.get(owner.getSource());
        for (String string : strings) {
          result.add(new PropertySignatureImpl(string, pureAny, hasOptionalKeyword, type.getSourceElement()));
        }
      }
      else {
        JSRecordType ownerRecordType = owner.asRecordType();
        Set<String> propertyNames = new HashSet<>(strings);
        // Only property signatures whose names are among the keys are kept; a key the owner lacks
        // gets no property, and so do methods and index signatures.
        for (JSRecordType.TypeMember member : ownerRecordType.getTypeMembers()) {
          if (member instanceof JSRecordType.PropertySignature) {
            JSRecordType.PropertySignature propertySignature = (JSRecordType.PropertySignature)member;
            String memberName = propertySignature.getMemberName();
            if (propertyNames.contains(memberName)) {
              // Optionality comes from the keyed type's own signature first, then from a sole
              // member source element when that element is itself a type member.
              JSRecordType.TypeMember originalSignature = originalType != null ? originalType.findPropertySignature(memberName) : null;
              JSRecordType.MemberSource source = computeCommonMemberSource(sources, originalType, propertySignature, memberName);
              if (originalSignature == null) {
                PsiElement element = source.getSingleElement();
                originalSignature = element instanceof JSRecordType.TypeMember ? (JSRecordType.TypeMember)element : null;
              }
              boolean propIsOptional = calcOptionality(originalSignature, hasOptionalKeyword, hasMinusOptionalKeyword);
              result.add(
                new PropertySignatureImpl(memberName, propertySignature.getJSType(), propIsOptional, source));
            }
          }
        }
      }
    }
    else {
      // Under keyof K, each key becomes a key type bound to K's record, so it keeps a link to the
      // declaring member; otherwise it becomes a plain string literal type.
      JSRecordType keyBase = parameterType instanceof JSKeyofType ? ((JSKeyofType)parameterType).getReferencedType().asRecordType() : null;
      for (String string : strings) {
        JSType toReplace;
        if (keyBase != null) {
          toReplace = new JSTypeKeyTypeImpl(string, keyBase, originalResultType.getSource());
        }
        else {
          toReplace = new JSStringLiteralTypeImpl(string, false, originalResultType.getSource());
        }
        // Every occurrence of P in the template is replaced by the current key, so {[P in
        // "a"|"b"]: Box<P>} becomes {a: Box<"a">, b: Box<"b">}.
        JSType propertyType = originalResultType.transformTypeHierarchy(new JSCacheableTypeTransformerResolvedIdBase() {
          @Override
          public @NotNull JSType fun(JSType el) {
            JSType type = isParameter(myParameterId, el) ? toReplace : el;
            return type;
          }
        });

        JSRecordType.MemberSource source = computeCommonMemberSource(sources, originalType, null, string);

        // A property counts as optional in the source only when the merged source resolves to
        // exactly one element that is a type member.
        PsiElement sourceSingleElement = source.getSingleElement();
        JSRecordType.TypeMember originalSourceProperty =
          sourceSingleElement instanceof JSRecordType.TypeMember ? (JSRecordType.TypeMember)sourceSingleElement : null;

        boolean propIsOptional = calcOptionality(originalSourceProperty, hasOptionalKeyword, hasMinusOptionalKeyword);
        result.add(new PropertySignatureImpl(string, propertyType, propIsOptional, source));
      }
    }
    // The record takes the keyed type's source when there is one, so it points back to the
    // declaration it was derived from.
    return new JSRecordTypeImpl(originalType != null ? originalType.getSource() : getSource(), result);
  }

  private static boolean calcOptionality(@Nullable JSRecordType.TypeMember candidate, boolean hasOptionalKeyword,
                                         boolean hasMinusOptionalKeyword) {
    // Truth table: with ? the property is always optional; with -? only the keyword counts, so it
    // is not optional; with neither, it copies the candidate's optional flag. A null candidate or
    // one that is not a property yields just the keyword.
    boolean propIsOptional = hasOptionalKeyword;
    if (candidate instanceof JSRecordType.PropertySignature) {
      propIsOptional = propIsOptional | (!hasMinusOptionalKeyword && ((JSRecordType.PropertySignature)candidate).isOptional());
    }
    return propIsOptional;
  }

  @NotNull
  private static List<JSType> collectReferencedTypes(@Nullable JSType type, boolean expandTypeof) {

    // keyof T contributes T. Union and intersection parts are collected recursively, so keyof A |
    // keyof B yields [A, B].
    if (type instanceof JSKeyofType) {
      return createMaybeSingletonList(((JSKeyofType)type).getReferencedType());
    }
    else if (type instanceof JSUnionOrIntersectionType) {
      List<JSType> types = newArrayList();
      for (JSType part : ((JSUnionOrIntersectionType)type).getTypes()) {
        // Aliases are resolved only at the top level; parts are visited with expandTypeof false,
        // so an alias nested in a union contributes nothing.
        types.addAll(collectReferencedTypes(part, false));
      }
      return types;
    }
    else if (expandTypeof && type instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
      JSType alias = info.getAliasedType();
      if (alias != null) {
        return collectReferencedTypes(alias, false);
      }
    }
    return emptyList();
  }

  @Nullable
  private static JSRecordType getOriginalType(@Nullable JSType type) {
    // Zero referenced types give null, one gives its record type, and several are combined into
    // one composite whose record type merges their members.
    List<JSType> types = collectReferencedTypes(type, true);
    if (types.size() == 0) {
      return null;
    }
    else if (types.size() == 1) {
      return types.get(0).asRecordType();
    }
    // More than one element can only come from a non-null type, because collectReferencedTypes
    // returns an empty list for null.
    assert type != null; // types.size() > 1
    return new JSCompositeTypeImpl(type.getSource(), types).asRecordType();
  }

  @NotNull
  private MemberSource computeCommonMemberSource(@NotNull MultiMap<String, PsiElement> extraSourceElements,
                                                              @Nullable JSRecordType originalType,
                                                              @Nullable PropertySignature propertySignature,
                                                              @NotNull String memberName) {
    // Starts from the owner member's source, when there is one, re-tagged with this mapped type's
    // source kind.
    MemberSource source = propertySignature == null
                       ? createEmptySource()
                       : propertySignature.getMemberSource().copyWithKind(getMemberSourceKind());
    if (originalType != null) {
      PropertySignature originalSignature = originalType.findPropertySignature(memberName);
      if (originalSignature != null) {
        MemberSource originalSignatureSource = originalSignature.getMemberSource();
        if (!originalSignatureSource.isEmpty()) {
          // The keyed type's signature source is added: it is used as it is when nothing was
          // collected yet, and concatenated otherwise.
          if (source.isEmpty()) {
            source = originalSignatureSource.copyWithKind(getMemberSourceKind());
          }
          else {
            source =
              createSource(concat(source.getAllSourceElements(), originalSignatureSource.getAllSourceElements()), getMemberSourceKind());
          }
        }
      }
    }
    // A hash set merges duplicates between the collected sources and the literal map, so element
    // order in the result is not kept.
    Set<PsiElement> sourceElements = newHashSet();
    if (!source.isEmpty()) {
      sourceElements.addAll(source.getAllSourceElements());
    }
    // Adds literal declarations, such as enum fields or literal type nodes, found for this key
    // name.
    sourceElements.addAll(extraSourceElements.get(memberName));
    return createSource(newArrayList(sourceElements), getMemberSourceKind());
  }

  @NotNull
  private MemberSourceKind getMemberSourceKind() {
    // The source kind encodes all four modifier flags, so members from differently modified mapped
    // types are tagged differently.
    return MemberSourceKind.getMappedKind(isOptional(), isMinusOptional(), isReadonly(), isMinusReadonly());
  }

  @NotNull
  private static MultiMap<String, PsiElement> buildLiteralSourceElementsMap(@Nullable JSType type) {
    if (type == null) {
      return MultiMap.empty();
    }
    // Set-valued map, so the same element recorded twice under one key is kept once.
    MultiMap<String, PsiElement> set = MultiMap.createSet();
    fillExtraLiteralSourceElements(type, set, 0);
    return set;
  }

  private static void fillExtraLiteralSourceElements(@Nullable JSType type, @NotNull MultiMap<String, PsiElement> sourceElements,
                                                     int depth) {
    // Stops descending beyond MAX_SOURCE_DEPTH nested union parts.
    if (depth > MAX_SOURCE_DEPTH) return;
    if (type instanceof JSTypeImpl) {
      JSResolvedTypeInfo typeInfo = ((JSTypeImpl)type).resolveType();
      // For a type alias, only the aliased type's literals are collected, and the usual expansion
      // below is skipped.
      if (typeInfo.getDeclarationOfType(TypeScriptTypeAlias.class) != null) {
        addSourceElementsFromAliasedType(sourceElements, typeInfo.getAliasedType());
        return;
      }

      // An enum with literal values contributes each field with a non-empty string initializer,
      // stored under that string.
      if (typeInfo.isEnumWithLiteralValues()) {
        TypeScriptEnum tsEnum = typeInfo.getDeclarationOfType(TypeScriptEnum.class);
        if (tsEnum != null) {
          for (JSField field : tsEnum.getFields()) {
            putIfStringLiteral(sourceElements, field);
          }
        }
      }
      else if (typeInfo.isEnumLiteral()) {
        TypeScriptEnumField field = typeInfo.getDeclarationOfType(TypeScriptEnumField.class);
        if (field != null) {
          putIfStringLiteral(sourceElements, field);
        }
      }
    }
    // Expansion resolves aliases and references, so the union and key checks below see the
    // expanded shape.
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type instanceof JSUnionOrIntersectionType) {
      // Nested unions of the same class are flattened first, and each part is processed one level
      // deeper.
      for (JSType part : flattenTypes(((JSUnionOrIntersectionType)type).getTypes().stream(), type.getClass())) {
        fillExtraLiteralSourceElements(part, sourceElements, depth + 1);
      }
    }

    if (type instanceof JSTypeKeyTypeImpl) {
      String literal = ((JSTypeKeyTypeImpl)type).getLiteral();
      // A key type already carries the declarations of its key, which are stored under its
      // literal.
      sourceElements.putValues(literal, ((JSTypeKeyTypeImpl)type).getKeySourceElements());
    }

    // Tagged literal keys are recorded only when their source node is a string literal type,
    // wrapped as a property element named by the literal.
    if (type instanceof JSTaggedLiteralKeyTypeImpl) {
      PsiElement owner = type.getSource().getSourceElement();
      if (owner instanceof TypeScriptStringLiteralType) {
        String literal = ((JSTaggedLiteralKeyTypeImpl)type).getLiteral();
        sourceElements.putValue(literal, new TypeScriptLiteralBasedPropertyElementImpl(literal, owner));
      }
    }
  }

  private static void putIfStringLiteral(@NotNull MultiMap<String, PsiElement> sourceElements, @NotNull JSField field) {
    JSExpression initializer = field.getInitializerOrStub();
    if (initializer instanceof JSLiteralExpression) {
      String value = ((JSLiteralExpression)initializer).getStringValue();
      // Initializers whose string value is null or empty are ignored, so numeric enum members add
      // nothing.
      if (!StringUtil.isEmpty(value)) {
        sourceElements.putValue(value, new TypeScriptLiteralBasedPropertyElementImpl(value, field));
      }
    }
  }

  /**
   * Walks the expanded aliased type and records string literals. Literals written as literal type
   * nodes are wrapped as property elements; a field or property owner is added directly, but only
   * for key types.
   */
  private static void addSourceElementsFromAliasedType(final MultiMap<String, PsiElement> sourceElements,
                                                       final JSType typedef) {
    JSTypeUtils.processExpandedType(t -> {
      if (t instanceof JSStringLiteralTypeImpl) {
        PsiElement owner = t.getSource().getSourceElement();
        String literal = ((JSStringLiteralTypeImpl)t).getLiteral();
        if (owner instanceof TypeScriptLiteralType) {
          sourceElements.putValue(literal, new TypeScriptLiteralBasedPropertyElementImpl(literal, owner));
        }
        else if ((owner instanceof JSField || owner instanceof JSProperty) &&
                 t instanceof JSTypeKeyTypeImpl) {
          sourceElements.putValue(literal, owner);
        }
      }
      return true;
    }, typedef, false, true, true);
  }

  /**
   * Matches only mapped-type parameter nodes with this exact id, so a same-named parameter from
   * another mapped type is not replaced.
   */
  private static boolean isParameter(@NotNull JSTypeGenericId id, @NotNull JSType el) {
    return el instanceof TypeScriptMappedTypeGenericParameterImpl &&
           id.equals(((TypeScriptMappedTypeGenericParameterImpl)el).getGenericId());
  }

  public boolean isReadonly() {
    return myReadonly;
  }

  public boolean isMinusReadonly() {
    return myMinusReadonly;
  }

  public boolean isMinusOptional() {
    return myMinusOptional;
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, final ProcessingContext context, boolean allowResolve) {
    TypeScriptMappedJSTypeImpl mappedType = (TypeScriptMappedJSTypeImpl)type;
    // Equivalence compares all four modifier flags and both child types, but not the parameter id,
    // so {[P in K]: X} and {[Q in K]: X} compare equal only if their result types do.
    return isReadonly() == mappedType.isReadonly() &&
           isMinusReadonly() == mappedType.isMinusReadonly() &&
           isOptional() == mappedType.isOptional() &&
           isMinusOptional() == mappedType.isMinusOptional() &&
           getParameterType().isEquivalentTo(mappedType.getParameterType(), context, allowResolve) &&
           getResultType().isEquivalentTo(mappedType.getResultType(), context, allowResolve);
  }

  @NotNull
  public JSType getParameterType() {
    return myParameterType;
  }

  @NotNull
  public JSType getResultType() {
    return myResultType;
  }

  public boolean isOptional() {
    return myOptional;
  }

  public @NotNull String getParameterName() {
    return myParameterId.getName();
  }

  @NotNull
  public JSTypeGenericId getParameterId() {
    return myParameterId;
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    // Visits the result type before the key constraint.
    myResultType.accept(visitor);
    myParameterType.accept(visitor);
  }

  @Override
  public @NotNull JSType distributeType() {
    JSType parameterType = getParameterType();
    // Only a keyof constraint can distribute, because its referenced type reveals whether T is a
    // union, array or tuple.
    if (parameterType instanceof JSKeyofType) {
      JSType type = distributeByKey(((JSKeyofType)parameterType).getReferencedType());
      return type;
    }
    return this;
  }

  @NotNull
  private JSType distributeByKey(JSType keyType) {
    // keyof over a non-literal primitive maps to the primitive itself, so mapping over keyof
    // number gives number.
    if (keyType instanceof JSPrimitiveType && !(keyType instanceof JSPrimitiveLiteralType)) {
      return keyType;
    }
    else if (keyType instanceof JSUnionType) {
      List<JSType> types = ((JSUnionType)keyType).getTypes();
      List<JSType> newTypes = newArrayListWithCapacity(types.size());
      JSType resultType = getResultType();
      for (JSType type : types) {
        // Each union member gets its own mapped type keyed by keyof member, with T[P] in the
        // template rewritten to member[P], so Partial over A | B becomes a composite of two mapped
        // types.
        newTypes.add(new TypeScriptMappedJSTypeImpl(getSource(), isReadonly(), isOptional(), isMinusReadonly(), isMinusOptional(),
                                                    myParameterId, new TypeScriptTypeOperatorJSTypeImpl(type, getSource()),
                                                    transformForIndexer(keyType, myParameterId, type, resultType, true)));
      }
      return new JSCompositeTypeImpl(getSource(), newTypes);
    }
    else {
      JSGenericTypeImpl genericArrayType = getGenericArrayType(keyType);
      if (genericArrayType != null) {
        JSType arrayBase = genericArrayType.getType();
        JSType S = genericArrayType.getArguments().get(0);
        JSType X = getResultType();
        // The readonly modifier turns Array into ReadonlyArray, and -readonly turns ReadonlyArray
        // into a plain array; other array bases are kept.
        if (isReadonly() && isArrayKind(arrayBase, "Array")) {
          arrayBase = JSNamedTypeFactory.createType("ReadonlyArray", arrayBase.getSource(), ((JSNamedType)arrayBase).getTypeContext());
        }
        else if (isMinusReadonly() && isArrayKind(arrayBase, "ReadonlyArray")) {
          arrayBase = new JSPrimitiveArrayType(arrayBase.getSource(), ((JSNamedType)arrayBase).getTypeContext());
        }
        // The element type is the template with T[P] replaced by the element type S, so {[P in
        // keyof T]: Promise<T[P]>} over string[] gives an array of Promise<string>.
        return new JSGenericTypeImpl(getSource(), arrayBase, transformForIndexer(keyType, myParameterId, S, X, false));
      }
      else if (keyType instanceof JSTupleType) {
        List<JSType> types = ((JSTupleType)keyType).getTypes();
        List<JSType> newTypes = newArrayListWithCapacity(types.size());
        JSType X = getResultType();
        for (JSType type : types) {
          // Each tuple element is mapped on its own, using the same T[P] replacement as arrays.
          newTypes.add(transformForIndexer(keyType, myParameterId, type, X, false));
        }
        return new JSTupleTypeImpl(getSource(), newTypes, keyType.isSourceStrict(), ((JSTupleType)keyType).getOptionalStart(),
                                   !isMinusReadonly() && (isReadonly() || ((JSTupleType)keyType).isReadonly()));
      }
      return this;
    }
  }

  private static boolean isArrayKind(JSType type, final String arrayClass) {
    // Compares the full qualified name of a named type, so a differently qualified name such as a
    // namespaced Array does not match.
    return type instanceof JSNamedType && arrayClass.equals(((JSNamedType)type).getQualifiedName().getQualifiedName());
  }

  private static JSType transformForIndexer(JSType keyType,
                                            JSTypeGenericId parameterId,
                                            JSType type, JSType x, boolean preserveIndexer) {
    // Rewrites only indexed accesses whose owner is equivalent to keyType and whose index is this
    // mapped parameter; every other node is left as it is.
    return x.transformTypeHierarchy(t -> {
      if (t instanceof TypeScriptIndexedAccessJSTypeImpl) {
        JSType owner = ((TypeScriptIndexedAccessJSTypeImpl)t).getOwner();
        JSType parameterType = ((TypeScriptIndexedAccessJSTypeImpl)t).getParameterType();
        if (owner.isEquivalentTo(keyType, null, true) && isParameter(parameterId, parameterType)) {
          // For unions the access is kept with the member as its new owner and then substituted;
          // for arrays and tuples it is replaced by the element type itself.
          return preserveIndexer ? new TypeScriptIndexedAccessJSTypeImpl(type, parameterType, t.getSource()).substitute() : type;
        }
      }
      return t;
    });
  }

  @Nullable
  private static JSGenericTypeImpl getGenericArrayType(@Nullable JSType keyType) {
    JSGenericTypeImpl genericArrayType = null;
    // Array types are viewed in their generic form so that the base type and element argument can
    // be read uniformly.
    if (keyType instanceof JSArrayType) {
      genericArrayType = ((JSArrayType)keyType).asGenericType();
    }
    else if (keyType instanceof JSGenericTypeImpl) {
      JSType type = ((JSGenericTypeImpl)keyType).getType();
      if (type instanceof JSNamedType) {
        String typeText = type.getTypeText(TypeTextFormat.SIMPLE);
        // A generic type qualifies only when its named base prints as Array or ReadonlyArray in
        // simple text form; other generic types give null.
        if ("Array".equals(typeText) || "ReadonlyArray".equals(typeText)) {
          genericArrayType = (JSGenericTypeImpl)keyType;
        }
      }
    }
    return genericArrayType;
  }
}
