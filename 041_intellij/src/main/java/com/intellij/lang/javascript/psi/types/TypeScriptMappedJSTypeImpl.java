/*
 * Models a TypeScript mapped type: a key parameter that ranges over a constraint type, a result
 * type for each key, and the readonly and optional modifiers with their minus forms. Substitution
 * first tries distributeType, which rewrites a `keyof X` constraint over a union, array or tuple
 * into per-member mapped types, an array or a tuple. Otherwise it substitutes the constraint,
 * collects its literal key strings and builds a JSRecordTypeImpl with one property signature per
 * key. Each property's optionality and member source come from the record behind `keyof`, and from
 * literal source elements such as enum fields and alias literals, gathered down to a fixed depth.
 * Assignability is decided on the substituted form when that differs, and otherwise by an
 * indexed-access check run under a recursion guard. Instances are immutable, and every transform
 * that changes a child builds a new instance.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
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
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptMappedJSTypeImpl extends JSTypeBaseImpl
  implements JSType.CompositeStructure, JSTypeWithIncompleteSubstitution, JSDistributedType, JSEvaluableType, JSTypeWithGenericParameters {
  /**
   * Passed to JSRecursiveTypeUtil.computeWithRecursiveTypes, together with the operand's and the
   * parameter-name type's resolved ids, so the recursion guard in
   * isDirectAssignableForMappedTypeWithTypeOperator can track pairs already under comparison.
   */
  private static final Key<Map<JSResolvedTypeId, Set<JSResolvedTypeId>>> CONVERT_TO_INDEX_ACCESS_KEY =
    Key.create("convert.as.index.key");
  /**
   * `readonly` and `-readonly` are stored separately; when both are set, the text form prints
   * `-readonly`.
   */
  private final boolean myReadonly;
  private final boolean myMinusReadonly;
  /**
   * `?` and `-?` are stored separately; unlike readonly, the plus form wins in the text and in
   * calcOptionality when both are set.
   */
  private final boolean myOptional;
  private final boolean myMinusOptional;
  /**
   * Identifies the key variable; only TypeScriptMappedTypeGenericParameterImpl instances carrying
   * this id are treated as the key (see isParameter).
   */
  private final @NotNull JSTypeSubstitutor.JSTypeGenericId myParameterId;
  private final @NotNull JSType myParameterType;
  private final @NotNull JSType myResultType;
  /**
   * Computed lazily on first access and reused: the result of
   * JSTypeUtils.hasForeignGenericParameter on the constraint, with a set holding only this type's
   * own key id; when true, substituteImpl returns this unchanged.
   */
  private final AtomicNotNullLazyValue<Boolean> myHasForeignParameters = AtomicNotNullLazyValue
    .createValue(() -> JSTypeUtils.hasForeignGenericParameter(getParameterType(), ContainerUtil.newHashSet(getParameterId())));
  /**
   * Depth bound for fillExtraLiteralSourceElements: depths 0 through 10 are processed, so union or
   * intersection parts nested deeper contribute no source elements.
   */
  private static final int MAX_SOURCE_DEPTH = 10;

  /**
   * Parameter order is readonly, optional, minus-readonly, minus-optional, which differs from the
   * field order; every call site below passes the flags in that order.
   */
  public TypeScriptMappedJSTypeImpl(@NotNull JSTypeSource source,
                                    boolean isReadonly,
                                    boolean isOptional,
                                    boolean isMinusReadonly,
                                    boolean isMinusOptional,
                                    @NotNull JSTypeSubstitutor.JSTypeGenericId parameterId,
                                    @NotNull JSType parameterType,
                                    @NotNull JSType resultType) {
    super(source);
    myReadonly = isReadonly;
    myMinusReadonly = isMinusReadonly;
    myOptional = isOptional;
    myMinusOptional = isMinusOptional;
    myParameterId = parameterId;
    myParameterType = parameterType;
    myResultType = resultType;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull final JSTypeTextBuilder builder) {
    // Output shape is `{readonly [K in P]?<separator>R}`, with the separator taken from
    // getTypeSeparator; for example, minus-readonly with optional prints `{-readonly [K in
    // P]?...}`.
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
    // Only the class and the two child types feed the hash; the flags and parameter id do not, so
    // types differing only in modifiers share a hash and are told apart in
    // isEquivalentToWithSameClass.
    return Objects.hash(getClass(), getParameterType().resolvedHashCode(), getResultType().resolvedHashCode());
  }

  @Override
  protected @NotNull TypeScriptMappedJSTypeImpl copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // Both children are transformed; returning this when neither instance changed keeps identity,
    // and any local caches, for untouched hierarchies.
    JSType newParameterType = JSTypeUtils.transformTypeHierarchySafe(getParameterType(), childTransform);
    JSType newResultType = JSTypeUtils.transformTypeHierarchySafe(getResultType(), childTransform);
    if (newParameterType != getParameterType() || newResultType != getResultType()) {
      return new TypeScriptMappedJSTypeImpl(getSource(), isReadonly(), isOptional(), isMinusReadonly(), isMinusOptional(),
                                            myParameterId, newParameterType, newResultType);
    }
    return this;
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // The new instance gets its own lazy foreign-parameter value, which is recomputed on first
    // use.
    return new TypeScriptMappedJSTypeImpl(source, myReadonly, myOptional, myMinusReadonly, myMinusOptional, myParameterId, myParameterType,
                                          myResultType);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @NotNull ProcessingContext processingContext) {
    // If substitution yields a different type (a record, or a distributed composite, array or
    // tuple), assignability is decided entirely on that result.
    JSType substitute = substitute();
    if (substitute != this) {
      return substitute.isDirectlyAssignableType(elementType, processingContext);
    }
    JSType paramType = getParameterType();
    // With a type-operator-like constraint, a successful indexed-access check is enough; a failed
    // one still falls through to the base check instead of returning false.
    if (JSTypeCastUtil.isTypeOperatorLikeType(paramType)) {
      if (isDirectAssignableForMappedTypeWithTypeOperator(elementType, this, processingContext, false)) {
        return true;
      }
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public Set<JSTypeSubstitutor.JSTypeGenericId> getGenericIds() {
    // The key parameter is the only generic id this type introduces.
    return Collections.singleton(myParameterId);
  }

  public static boolean isDirectAssignableForMappedTypeWithTypeOperator(@NotNull final JSType operand,
                                                                        @NotNull TypeScriptMappedJSTypeImpl mappedType,
                                                                        @NotNull ProcessingContext processingContext,
                                                                        boolean isDirectComparing) {
    // A named type built from the key's name stands in for the key inside the guarded computation.
    String parameterName = mappedType.getParameterName();
    JSType paramType = mappedType.getParameterType();
    JSType nameAsType = JSNamedTypeFactory.createType(parameterName, mappedType.getSource(), JSTypeContext.INSTANCE);
    // The guard id comes from the operand with indexed-access wrappers removed, so `T["a"]` and
    // `T` share one guard entry.
    JSType typeForGuard = getSubstitutionTypeInIndexAccess(operand);
    return JSRecursiveTypeUtil.computeWithRecursiveTypes(typeForGuard.getResolvedTypeId(), nameAsType.getResolvedTypeId(),
                                                         CONVERT_TO_INDEX_ACCESS_KEY,
                                                         nameAsType,
                                                         processingContext,
                                                         ((type, ctx) -> {
      // Requires `operand[type]` to relate to the result type: with isDirectComparing false the
      // result type must accept the indexed access, and with true the indexed access must accept
      // the result type.
      TypeScriptIndexedAccessJSTypeImpl indexedType = new TypeScriptIndexedAccessJSTypeImpl(operand, type, mappedType.getSource());
      JSType result = mappedType.getResultType();
      if (!isAssignableDirectOrInverseType(indexedType, result, ctx, isDirectComparing)) {
        return false;
      }
      // During generic processing with a plain generic-parameter constraint, `keyof operand` is
      // also compared with that constraint; its boolean is discarded, so the returned answer
      // depends only on the indexed-access comparison.
      if (JSGenericTypesEvaluator.isGenericProcessingInProgress(ctx) && paramType instanceof JSGenericParameterImpl) {
        TypeScriptTypeOperatorJSTypeImpl typeOperator = new TypeScriptTypeOperatorJSTypeImpl(operand, operand.getSource());
        isAssignableDirectOrInverseType(typeOperator, paramType, ctx, isDirectComparing);
      }
      return true;
    }));
  }

  private static boolean isAssignableDirectOrInverseType(@NotNull JSType thisType,
                                                         @NotNull JSType rType,
                                                         @NotNull ProcessingContext context,
                                                         boolean direct) {
    // direct true asks whether thisType accepts rType; false asks whether rType accepts thisType.
    return direct ? thisType.isDirectlyAssignableType(rType, context) : rType.isDirectlyAssignableType(thisType, context);
  }

  /**
   * Follows owners down to the innermost non-indexed type: for `T["a"]["b"]` the owner is
   * `T["a"]`, whose owner is `T`, which is returned.
   */
  public static @NotNull JSType getSubstitutionTypeInIndexAccess(@NotNull JSType elementType) {
    while (elementType instanceof TypeScriptIndexedAccessJSTypeImpl) {
      elementType = ((TypeScriptIndexedAccessJSTypeImpl)elementType).getOwner();
    }
    return elementType;
  }

  @Override
  public @Nullable JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // Partial substitution keeps the mapped form while other generic parameters are involved;
    // substituteCompletely ignores this flag.
    if (myHasForeignParameters.getValue()) return this;
    return substituteInternal(context);
  }

  @Override
  public @NotNull JSType substituteCompletely() {
    // Runs the full expansion with a fresh substitution context and caches it locally under
    // SUBSTITUTE_COMPLETE.
    return getLocalCachedType(() -> substituteInternal(new JSTypeSubstitutionContextImpl()), SUBSTITUTE_COMPLETE);
  }

  public boolean hasForeignGenericParameters() {
    return myHasForeignParameters.getValue();
  }

  /**
   * Null from substituting either the constraint or the result type is passed straight back to the
   * caller.
   */
  private @Nullable JSType substituteInternal(@NotNull JSTypeSubstitutionContext context) {
    // A distributed form, such as a union of mapped types or an array or tuple, takes precedence
    // over building a record.
    final JSType distributeType = distributeType();
    if (distributeType != this) {
      return distributeType;
    }
    JSType parameterType = getParameterType();
    JSType originalResultType = getResultType();
    JSType type = context.substituteNested(parameterType);
    if (type == null) return null;
    Collection<String> strings = TypeScriptIndexedAccessJSTypeImpl.getParameterStrings(type);
    // With no literal keys, a `string` or `number` constraint becomes a single index signature
    // using the unsubstituted result type: `{[K in string]: boolean}` gives a record with a string
    // index of boolean. Any other constraint gives `any` for the source's language and strictness.
    if (strings.isEmpty()) {
      if (type instanceof JSStringType || type instanceof JSNumberType) {
        return new JSRecordTypeImpl(getSource(), Collections.singletonList(
          new JSRecordTypeImpl.IndexSignatureImpl(type, originalResultType, getSourceElement(), false)));
      }
      else {
        return JSAnyType.getWithLanguage(getSource().getLanguage(), getSource().isStrict());
      }
    }
    // The result type is substituted only once literal keys exist; below, it is used to detect the
    // `Owner[K]` form and to read the owner.
    JSType resultType = context.substituteNested(originalResultType);
    if (resultType == null) return null;
    boolean hasOptionalKeyword = isOptional();
    boolean hasMinusOptionalKeyword = isMinusOptional();
    List<JSRecordType.TypeMember> result = ContainerUtil.newSmartList();
    // The record named by `keyof X`, or a composite of several such records, supplies the
    // optionality and member sources; it is null when the constraint references no such type.
    final JSRecordType originalType = getOriginalType(parameterType);
    MultiMap<String, PsiElement> sources = buildLiteralSourceElementsMap(parameterType);
    // When the result type is `Owner[K]` for this key, property types are copied from the owner's
    // members instead of substituting each key.
    if (resultType instanceof TypeScriptIndexedAccessJSTypeImpl &&
        isParameter(myParameterId, ((TypeScriptIndexedAccessJSTypeImpl)resultType).getParameterType())) {
      TypeScriptIndexedAccessJSTypeImpl accessJSType = (TypeScriptIndexedAccessJSTypeImpl)resultType;
      JSType owner = accessJSType.getOwner();
      // An `any` owner gives every key a plain `any` type, with optionality taken from the `?`
      // modifier alone.
      if (JSTypeUtils.isAnyType(owner)) {
        JSAnyType pureAny = JSAnyType.get(owner.getSource());
        for (String string : strings) {
          result.add(new JSRecordTypeImpl.PropertySignatureImpl(string, pureAny, hasOptionalKeyword, type.getSourceElement()));
        }
      }
      else {
        // Members are visited in the owner's order, and only property signatures whose names are
        // keys are kept: keys "a" and "b" over owner `{a: string; c: number}` produce just `a:
        // string`.
        JSRecordType ownerRecordType = owner.asRecordType();
        Set<String> propertyNames = new HashSet<>(strings);
        for (JSRecordType.TypeMember member : ownerRecordType.getTypeMembers()) {
          if (member instanceof JSRecordType.PropertySignature) {
            JSRecordType.PropertySignature propertySignature = (JSRecordType.PropertySignature)member;
            String memberName = propertySignature.getMemberName();
            if (propertyNames.contains(memberName)) {
              // Optionality is inherited from the original record's property of the same name, or
              // else from the merged source when it holds a single TypeMember element.
              JSRecordType.TypeMember originalSignature =
                originalType != null ? originalType.findPropertySignature(memberName) : null;
              JSRecordType.MemberSource source = computeCommonMemberSource(sources, originalType, propertySignature, memberName);
              if (originalSignature == null) {
                final PsiElement element = source.getSingleElement();
                originalSignature = (element instanceof JSRecordType.TypeMember) ? (JSRecordType.TypeMember)element : null;
              }
              boolean propIsOptional = calcOptionality(originalSignature,
                                                       hasOptionalKeyword, hasMinusOptionalKeyword);
              result.add(new JSRecordTypeImpl.PropertySignatureImpl(memberName, propertySignature.getJSType(), propIsOptional, source));
            }
          }
        }
      }
    }
    else {
      // General case: each key replaces the key parameter inside the unsubstituted result type.
      // With a `keyof X` constraint the replacement is a key type bound to X's record, otherwise a
      // plain string literal, so `{[K in "x"|"y"]: Box<K>}` yields `x: Box<"x">` and `y:
      // Box<"y">`.
      JSRecordType keyBase =
        parameterType instanceof JSKeyofType ? ((JSKeyofType)parameterType).getReferencedType().asRecordType() : null;
      for (String string : strings) {
        final JSType toReplace = keyBase != null
                                 ? new JSTypeKeyTypeImpl(string, keyBase, originalResultType.getSource())
                                 : new JSStringLiteralTypeImpl(string, false, originalResultType.getSource());
        JSType propertyType = originalResultType.transformTypeHierarchy(new JSCacheableTypeTransformerResolvedIdBase() {
          @Override
          public @NotNull JSType fun(JSType el) {
            return isParameter(myParameterId, el) ? toReplace : el;
          }
        });
        // No owner property exists here, so the source is built from the original record and the
        // collected literal elements.
        JSRecordType.MemberSource source = computeCommonMemberSource(sources, originalType, null, string);
        PsiElement sourceSingleElement = source.getSingleElement();
        JSRecordType.TypeMember originalSourceProperty =
          sourceSingleElement instanceof JSRecordType.TypeMember ? (JSRecordType.TypeMember)sourceSingleElement : null;
        boolean propIsOptional = calcOptionality(originalSourceProperty, hasOptionalKeyword, hasMinusOptionalKeyword);
        result.add(new JSRecordTypeImpl.PropertySignatureImpl(string, propertyType, propIsOptional, source));
      }
    }
    // The record takes the original record's source when there is one, so the produced type is
    // attributed to the mapped-over type.
    return new JSRecordTypeImpl(originalType != null ? originalType.getSource() : getSource(), result);
  }

  /**
   * A `?` modifier always makes the property optional. Otherwise a PropertySignature candidate
   * passes on its own optionality unless `-?` is set, and anything else gives false; for example,
   * with no modifiers an optional candidate stays optional, and with `-?` it becomes required.
   */
  private static boolean calcOptionality(@Nullable JSRecordType.TypeMember candidate, boolean hasOptionalKeyword, boolean hasMinusOptionalKeyword) {
    boolean propIsOptional = hasOptionalKeyword;
    if (candidate instanceof JSRecordType.PropertySignature) {
      propIsOptional |= !hasMinusOptionalKeyword && ((JSRecordType.PropertySignature)candidate).isOptional();
    }
    return propIsOptional;
  }

  @NotNull
  private static List<JSType> collectReferencedTypes(@Nullable JSType type, boolean expandTypeof) {
    if (type instanceof JSKeyofType) {
      return ContainerUtil.createMaybeSingletonList(((JSKeyofType)type).getReferencedType());
    }
    if (type instanceof JSUnionOrIntersectionType) {
      List<JSType> types = new ArrayList<>();
      for (JSType part : ((JSUnionOrIntersectionType)type).getTypes()) {
        types.addAll(collectReferencedTypes(part, false));
      }
      return types;
    }
    if (expandTypeof && type instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
      JSType alias = info.getAliasedType();
      if (alias != null) return collectReferencedTypes(alias, false);
    }
    return ContainerUtil.emptyList();
  }

  /**
   * No referenced types gives null, one gives its record view, and several are combined into a
   * JSCompositeTypeImpl first.
   */
  private static @Nullable JSRecordType getOriginalType(@Nullable JSType type) {
    List<JSType> types = collectReferencedTypes(type, true);
    if (types.size() == 0) return null;
    if (types.size() == 1) return types.get(0).asRecordType();
    assert type != null;
    return new JSCompositeTypeImpl(type.getSource(), types).asRecordType();

  }

  @NotNull
  private JSRecordType.MemberSource computeCommonMemberSource(@NotNull MultiMap<String, PsiElement> extraSourceElements,
                                                              @Nullable JSRecordType originalType,
                                                              @Nullable JSRecordType.PropertySignature propertySignature,
                                                              final @NotNull String memberName) {
    // Begins from the owner property's source, re-tagged with this type's mapped kind, or from an
    // empty source when there is no owner property.
    JSRecordType.MemberSource source =
      propertySignature == null
      ? JSRecordMemberSourceFactory.createEmptySource()
      : propertySignature.getMemberSource().copyWithKind(getMemberSourceKind());

    if (originalType != null) {
      JSRecordType.PropertySignature originalSignature = originalType.findPropertySignature(memberName);
      if (originalSignature != null) {
        final JSRecordType.MemberSource originalSignatureSource = originalSignature.getMemberSource();
        if (!originalSignatureSource.isEmpty()) {
          // The original record's same-named property source either replaces an empty source or is
          // concatenated with the existing one.
          if (source.isEmpty()) {
            source = originalSignatureSource.copyWithKind(getMemberSourceKind());
          }
          else {
            source = JSRecordMemberSourceFactory.createSource(ContainerUtil.concat(source.getAllSourceElements(),
                                                                                   originalSignatureSource.getAllSourceElements()),
                                                              getMemberSourceKind());
          }
        }
      }
    }
    // Elements are merged through a HashSet, so duplicates from the three origins collapse and
    // their order is not kept; getSingleElement on the result is non-null only when one distinct
    // element remains.
    HashSet<PsiElement> sourceElements = new HashSet<>();
    if (!source.isEmpty()) {
      sourceElements.addAll(source.getAllSourceElements());
    }
    sourceElements.addAll(extraSourceElements.get(memberName));
    return JSRecordMemberSourceFactory.createSource(new ArrayList<>(sourceElements), getMemberSourceKind());
  }

  private @NotNull JSRecordType.MemberSourceKind getMemberSourceKind() {
    // The source kind is derived from all four modifier flags, so sources created here record how
    // the mapped type changed the member.
    return JSRecordType.MemberSourceKind.getMappedKind(isOptional(), isMinusOptional(), isReadonly(), isMinusReadonly());
  }

  @NotNull
  private static MultiMap<String, PsiElement> buildLiteralSourceElementsMap(@Nullable JSType type) {
    // A null type gives an empty map; otherwise a set-valued MultiMap is used, so a PSI element
    // repeated under one key is stored once.
    if (type == null) return MultiMap.empty();
    final MultiMap<String, PsiElement> set = MultiMap.createSet();
    fillExtraLiteralSourceElements(type, set, 0);
    return set;
  }

  private static void fillExtraLiteralSourceElements(@Nullable JSType type,
                                                     @NotNull MultiMap<String, PsiElement> sourceElements,
                                                     final int depth) {
    // Past the depth bound the type is ignored entirely, including its alias and enum elements.
    if (depth > MAX_SOURCE_DEPTH) return;
    if (type instanceof JSTypeImpl) {
      JSResolvedTypeInfo typeInfo = ((JSTypeImpl)type).resolveType();
      // An alias contributes only the string literals found in its expanded aliased type, and
      // processing stops there without the union walk below.
      if (typeInfo.getDeclarationOfType(TypeScriptTypeAlias.class) != null) {
        addSourceElementsFromAliasedType(sourceElements, typeInfo.getAliasedType());
        return;
      }
      // An enum with literal values contributes every field's string constant; a single
      // enum-literal type contributes only its own field.
      if (typeInfo.isEnumWithLiteralValues()) {
        TypeScriptEnum tsEnum = typeInfo.getDeclarationOfType(TypeScriptEnum.class);
        if (tsEnum != null) {
          for (JSField field : tsEnum.getFields()) {
            putIfStringLiteral(sourceElements, (TypeScriptEnumField)field);
          }
        }
      }
      else if (typeInfo.isEnumLiteral()) {
        TypeScriptEnumField field = typeInfo.getDeclarationOfType(TypeScriptEnumField.class);
        if (field != null) putIfStringLiteral(sourceElements, field);
      }
    }
    // Expansion runs after the enum checks, so an enum type can also reach the union branch and
    // contribute its parts.
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type instanceof JSUnionOrIntersectionType) {
      for (JSType part : JSCompositeTypeBaseImpl.flattenTypes(((JSUnionOrIntersectionType)type).getTypes().stream(), type.getClass())) {
        fillExtraLiteralSourceElements(part, sourceElements, depth + 1);
      }
    }
    // Key types carry their own source elements, stored under the key's literal.
    if (type instanceof JSTypeKeyTypeImpl) {
      String literal = ((JSTypeKeyTypeImpl)type).getLiteral();
      sourceElements.putValues(literal, ((JSTypeKeyTypeImpl)type).getKeySourceElements());
    }
    // Tagged literal keys contribute only when their source element is a string-literal type node,
    // wrapped as a property element for that literal.
    if (type instanceof JSTaggedLiteralKeyTypeImpl) {
      PsiElement owner = type.getSource().getSourceElement();
      if (owner instanceof TypeScriptStringLiteralType) {
        String literal = ((JSTaggedLiteralKeyTypeImpl)type).getLiteral();
        sourceElements.putValue(literal,
                                new TypeScriptLiteralBasedPropertyElementImpl(literal, owner));
      }
    }
  }

  private static void putIfStringLiteral(@NotNull MultiMap<String, PsiElement> sourceElements,
                                         @NotNull TypeScriptEnumField field) {
    // Fields whose string constant is empty or null add nothing.
    String stringValue = field.getConstantValue().getAsString();
    if (!StringUtil.isEmpty(stringValue)) {
      sourceElements.putValue(stringValue, new TypeScriptLiteralBasedPropertyElementImpl(stringValue, field));
    }
  }

  private static void addSourceElementsFromAliasedType(MultiMap<String, PsiElement> sourceElements, JSType typedef) {
    // The visitor returns true for every type, so the whole expanded alias is walked. Literals
    // written in type nodes are wrapped as property elements; key types whose source is a field or
    // property add that element directly.
    JSTypeUtils.processExpandedType(t -> {
      if (t instanceof JSStringLiteralTypeImpl) {
        PsiElement owner = t.getSource().getSourceElement();
        String literal = ((JSStringLiteralTypeImpl)t).getLiteral();
        if (owner instanceof TypeScriptLiteralType) {
          sourceElements.putValue(literal,
                                  new TypeScriptLiteralBasedPropertyElementImpl(literal, owner));
        }
        else if ((owner instanceof JSField || owner instanceof JSProperty) && t instanceof JSTypeKeyTypeImpl) {
          sourceElements.putValue(literal, owner);
        }
      }
      return true;
    }, typedef, false, true, true);
  }

  private static boolean isParameter(@NotNull JSTypeSubstitutor.JSTypeGenericId id, @NotNull JSType el) {
    // Matches by generic id on the mapped-type parameter class only; an ordinary generic parameter
    // with the same name is not the key.
    return el instanceof TypeScriptMappedTypeGenericParameterImpl && id.equals(((TypeScriptMappedTypeGenericParameterImpl)el).getGenericId());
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
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    // The cast assumes the same concrete class. The parameter id is not compared directly; only
    // the flags and the two child types are.
    final TypeScriptMappedJSTypeImpl mappedType = (TypeScriptMappedJSTypeImpl)type;
    return isReadonly() == mappedType.isReadonly()
           && isMinusReadonly() == mappedType.isMinusReadonly()
           && isOptional() == mappedType.isOptional()
           && isMinusOptional() == mappedType.isMinusOptional()
           && getParameterType().isEquivalentTo(mappedType.getParameterType(), context, allowResolve) &&
           getResultType().isEquivalentTo(mappedType.getResultType(), context, allowResolve);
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

  public @NotNull String getParameterName() {
    return myParameterId.getName();
  }

  public @NotNull JSTypeSubstitutor.JSTypeGenericId getParameterId() {
    return myParameterId;
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    // The result type is visited before the parameter type.
    myResultType.accept(visitor);
    myParameterType.accept(visitor);
  }

  @Override
  public @NotNull JSType distributeType() {
    JSType parameterType = getParameterType();
    if (parameterType instanceof JSKeyofType) {
      return distributeByKey(((JSKeyofType)parameterType).getReferencedType());
    }
    return this;
  }

  private @NotNull JSType distributeByKey(JSType keyType) {
    // A non-literal primitive is returned as is, so mapping over `keyof string` yields `string`.
    if (keyType instanceof JSPrimitiveType && !(keyType instanceof JSPrimitiveLiteralType)) {
      return keyType;
    }
    // A union key gives one mapped type per member, with constraint `keyof member` and `U[K]` in
    // the result rewritten to `member[K]`; for `A | B` this yields mapped types over `keyof A` and
    // `keyof B`, combined in a JSCompositeTypeImpl.
    if (keyType instanceof JSUnionType) {
      List<JSType> types = ((JSUnionType)keyType).getTypes();
      List<JSType> newTypes = new ArrayList<>(types.size());
      JSType resultType = getResultType();
      for (JSType type : types) {
        newTypes.add(new TypeScriptMappedJSTypeImpl(
          getSource(),
          isReadonly(),
          isOptional(),
          isMinusReadonly(),
          isMinusOptional(),
          myParameterId,
          new TypeScriptTypeOperatorJSTypeImpl(type, getSource()),
          transformForIndexer(keyType, myParameterId, type, resultType, true)));
      }
      return new JSCompositeTypeImpl(getSource(), newTypes);
    }

    // For arrays, the element type S replaces `keyType[K]` in the result X, so `{[K in keyof T]:
    // T[K]}` with `T = string[]` becomes `Array<string>`.
    JSGenericTypeImpl genericArrayType = getGenericArrayType(keyType);
    if (genericArrayType != null) {
      JSType arrayBase = genericArrayType.getType();
      JSType S = genericArrayType.getArguments().get(0);
      JSType X = getResultType();
      // The `readonly` modifier turns Array into ReadonlyArray, and `-readonly` turns
      // ReadonlyArray into the primitive array type; in any other combination the base is kept.
      if (isReadonly() && isArrayKind(arrayBase, "Array")) {
        arrayBase = JSNamedTypeFactory.createType("ReadonlyArray", arrayBase.getSource(), ((JSNamedType)arrayBase).getTypeContext());
      }
      else if (isMinusReadonly() && isArrayKind(arrayBase, "ReadonlyArray")) {
        arrayBase = new JSPrimitiveArrayType(arrayBase.getSource(), ((JSNamedType)arrayBase).getTypeContext());
      }
      return new JSGenericTypeImpl(getSource(), arrayBase, transformForIndexer(keyType, myParameterId, S, X, false));
    }

    if (keyType instanceof JSTupleType) {
      List<JSType> types = ((JSTupleType)keyType).getTypes();
      List<JSType> newTypes = new ArrayList<>(types.size());
      JSType X = getResultType();
      for (JSType type : types) {
        newTypes.add(transformForIndexer(keyType, myParameterId, type, X, false));
      }
      // Element order and the optional start are kept. The tuple is readonly when `-readonly` is
      // absent and either the `readonly` modifier is set or the source tuple is readonly, so
      // `readonly [a, b]` under `-readonly` becomes mutable.
      return new JSTupleTypeImpl(getSource(), newTypes, keyType.isSourceStrict(), ((JSTupleType)keyType).getOptionalStart(),
                                 !isMinusReadonly() && (isReadonly() || ((JSTupleType)keyType).isReadonly()));
    }

    // Other key types, such as object types or literal primitives, are not distributed, and
    // substituteInternal goes on to build a record from their keys.
    return this;
  }

  private static boolean isArrayKind(JSType type, String arrayClass) {
    // Compares the exact qualified name, unlike getGenericArrayType, which matches the simple type
    // text.
    return type instanceof JSNamedType && arrayClass.equals(((JSNamedType)type).getQualifiedName().getQualifiedName());
  }

  private static JSType transformForIndexer(JSType keyType,
                                            JSTypeSubstitutor.JSTypeGenericId parameterId,
                                            JSType type,
                                            JSType x,
                                            boolean preserveIndexer) {
    // Only `keyType[K]` occurrences whose owner is equivalent to keyType (resolving allowed) and
    // whose index is this key are rewritten; other uses of K are left unchanged. preserveIndexer
    // keeps `type[K]` and substitutes it at once (the union case), while false inserts `type`
    // itself (the array and tuple cases).
    return x.transformTypeHierarchy(t -> {
      if (t instanceof TypeScriptIndexedAccessJSTypeImpl) {
        JSType owner = ((TypeScriptIndexedAccessJSTypeImpl)t).getOwner();
        JSType parameterType = ((TypeScriptIndexedAccessJSTypeImpl)t).getParameterType();
        if (owner.isEquivalentTo(keyType, null, true) && isParameter(parameterId, parameterType)) {
          return preserveIndexer ? new TypeScriptIndexedAccessJSTypeImpl(type, parameterType, t.getSource()).substitute() : type;
        }
      }
      return t;
    });
  }

  /**
   * Returns the generic form of an array type, or a generic whose named base prints as "Array" or
   * "ReadonlyArray" in SIMPLE text; it returns null for anything else.
   */
  private static @Nullable JSGenericTypeImpl getGenericArrayType(@Nullable JSType keyType) {
    JSGenericTypeImpl genericArrayType = null;
    if (keyType instanceof JSArrayType) {
      genericArrayType = ((JSArrayType)keyType).asGenericType();
    }
    else if (keyType instanceof JSGenericTypeImpl) {
      JSType type = ((JSGenericTypeImpl)keyType).getType();
      if (type instanceof JSNamedType) {
        final String typeText = type.getTypeText(TypeTextFormat.SIMPLE);
        if ("Array".equals(typeText) || "ReadonlyArray".equals(typeText)) {
          genericArrayType = (JSGenericTypeImpl)keyType;
        }
      }
    }
    return genericArrayType;
  }
}
