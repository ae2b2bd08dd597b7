/*
 * Models a TypeScript mapped type such as {readonly [K in keyof T]?: T[K]}: four modifier flags,
 * the key parameter id, its constraint (the parameter type) and the per-key result type.
 * Substitution is the main path. distributeType first splits a keyof constraint over unions,
 * arrays and tuples. substituteInternal then expands the literal keys into a record type, taking
 * each property's optionality, readonly flag and source elements from the keyed base types, enums
 * and literal aliases. Assignability substitutes first; only a still-unexpanded type with a
 * keyof-like constraint checks operand[K] against the result type, and during generic evaluation
 * it also infers the keyed generic. Instance fields are final, and the foreign-generic check is
 * computed lazily once.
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
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeOperator;
import com.intellij.lang.javascript.psi.ecma6.impl.TypeScriptLiteralBasedPropertyElementImpl;
import com.intellij.lang.javascript.psi.resolve.JSGenericMappings;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveReadonlyArrayType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptMappedJSTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure,
                                                                                JSTypeWithIncompleteSubstitution,
                                                                                JSDistributedType,
                                                                                JSEvaluableType,
                                                                                JSTypeWithGenericParameters {
  /**
   * Context key that computeWithRecursiveTypes uses to remember which pairs of resolved type ids
   * are already being compared. A cyclic type that maps back onto itself then ends the recursion
   * instead of looping.
   */
  private static final Key<Map<JSResolvedTypeId, Set<JSResolvedTypeId>>> CONVERT_TO_INDEX_ACCESS_KEY = Key.create("convert.as.index.key");
  /**
   * Prefix for the temporary generic ids made per operand property in processHomomorphicType.
   * After inference, ids are found by this prefix, removed from the mappings, and the rest of the
   * id is taken as the property name.
   */
  private static final String INFER_GENERIC_PREFIX = "_infer_";

  /**
   * The four flags stand for the modifiers readonly, -readonly, ? and -?. Each pair is stored
   * independently, so nothing here stops both members of a pair from being true.
   */
  private final boolean myReadonly;
  private final boolean myMinusReadonly;
  private final boolean myOptional;
  private final boolean myMinusOptional;
  @NotNull private final JSTypeSubstitutor.JSTypeGenericId myParameterId;
  @NotNull private final JSType myParameterType;
  @NotNull private final JSType myResultType;
  /**
   * True when the constraint refers to a generic other than this type's own key parameter, for
   * example keyof T inside an unresolved generic. Such a type cannot be expanded by ordinary
   * substitution; see substituteImpl and substituteCompletely.
   */
  private final AtomicNotNullLazyValue<Boolean> myHasForeignParameters =
    AtomicNotNullLazyValue.createValue(() -> JSTypeUtils.hasForeignGenericParameter(getParameterType(), ContainerUtil.newHashSet(getParameterId())));

  @ApiStatus.Internal
  /** A mapped type with no -readonly or -? modifier, over the parameter of that name. */
  public TypeScriptMappedJSTypeImpl(@NotNull JSTypeSource source, boolean isReadonly, boolean isOptional,
                                    @NotNull String parameterName, @NotNull JSType parameterType, @NotNull JSType resultType) {
    // The name is wrapped in a StringGenericId. Two types built from the same name therefore share
    // a key id and are matched by id equality in isParameter.
    this(source, isReadonly, isOptional, false, false, new JSTypeSubstitutor.StringGenericId(parameterName), parameterType, resultType);
  }

  public TypeScriptMappedJSTypeImpl(@NotNull JSTypeSource source, boolean isReadonly, boolean isOptional, boolean isMinusReadonly, boolean isMinusOptional,
                                    @NotNull JSTypeSubstitutor.JSTypeGenericId parameterId, @NotNull JSType parameterType, @NotNull JSType resultType) {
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
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // Renders {readonly [K in P]?: R}. When both readonly flags are set, "-readonly" is printed;
    // when both optional flags are set, "?" is printed.
    builder.append("{");
    boolean readonly = isReadonly();
    boolean minusReadonly = isMinusReadonly();
    if (readonly || minusReadonly) {
      builder.append(minusReadonly ? "-readonly " : "readonly ");

    }
    builder.append("[");
    String name = getParameterName();
    builder.append(name);
    builder.append(" in ");
    getParameterType().buildTypeText(format, builder);
    builder.append("]");
    boolean optional = isOptional();
    boolean minusOptional = isMinusOptional();
    if (optional || minusOptional) {
      builder.append(optional ? "?" : "-?");
    }
    builder.append(getTypeSeparator());
    getResultType().buildTypeText(format, builder);
    builder.append("}");
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Only the two child types are hashed, not the flags. Types equal under
    // isEquivalentToWithSameClass still get equal hashes, while types differing only in modifiers
    // share a hash and are told apart by the equivalence check.
    return Objects.hash(getParameterType().resolvedHashCode(), getResultType().resolvedHashCode());
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType newParameterType = JSTypeUtils.transformTypeHierarchySafe(getParameterType(), childTransform);
    JSType newResultType = JSTypeUtils.transformTypeHierarchySafe(getResultType(), childTransform);
    // Identity comparison: if the transform left both children untouched, the same instance is
    // returned and nothing is allocated. Callers can use reference equality to detect "no change".
    if (newParameterType == getParameterType() && newResultType == getResultType()) return this;

    JSType type = JSCompositeTypeFactory.createMappedType(getSource(), isReadonly(), isOptional(), isMinusReadonly(), isMinusOptional(),
                                                          myParameterId, newParameterType, newResultType);
    return type;
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Keeps every flag, the key id and both child types; only the source changes, so no factory
    // normalisation is needed.
    return new TypeScriptMappedJSTypeImpl(source, myReadonly, myOptional,
                                          myMinusReadonly, myMinusOptional,
                                          myParameterId, myParameterType, myResultType);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // Substitution usually turns the mapped type into a record, union, tuple or array type. When
    // it does, that concrete type decides assignability, and the mapped-type rules below apply
    // only to a type that could not be expanded.
    JSType substitute = substitute();
    if (substitute != this) {
      return substitute.isDirectlyAssignableType(elementType, processingContext);
    }

    JSType paramType = getParameterType();
    // The keyof-style rule is tried only for operator-like constraints. If it fails, the base
    // class check still runs, so a false here does not mean "not assignable".
    if (JSTypeCastUtil.isTypeOperatorLikeType(paramType) &&
        isDirectAssignableForMappedTypeWithTypeOperator(elementType, this, processingContext, false)) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public Set<JSTypeSubstitutor.JSTypeGenericId> getGenericIds() {
    // A mapped type introduces exactly one generic, its key K. processHomomorphicType and
    // isIndexedByOwnKey use this set to recognise T[K] indexed by the own key.
    return Collections.singleton(myParameterId);
  }

  public static boolean isDirectAssignableForMappedTypeWithTypeOperator(@NotNull JSType operand,
                                                                        @NotNull TypeScriptMappedJSTypeImpl mappedType,
                                                                        @NotNull ProcessingContext processingContext,
                                                                        boolean isDirectComparing) {
    JSType paramType = mappedType.getParameterType();

    // A generic parameter standing for K itself. It is fed into the recursive computation as the
    // index for operand[K].
    JSType nameAsType = new TypeScriptMappedTypeGenericParameterImpl(mappedType.myParameterId, mappedType.getSource());
    // The recursion guard is keyed on the innermost owner of the operand, so A[K1][K2] and A count
    // as the same type when detecting cycles.
    JSType typeForGuard = getSubstitutionTypeInIndexAccess(operand);

    // A non-null answer from the homomorphic shortcut is final. Null means "undecided", and the
    // general operand[K] versus result-type check follows.
    Boolean referencedType = processHomomorphicType(operand, mappedType, processingContext, paramType);
    if (referencedType != null) return referencedType;

    return JSRecursiveTypeUtil.computeWithRecursiveTypes(typeForGuard.getResolvedTypeId(), nameAsType.getResolvedTypeId(), CONVERT_TO_INDEX_ACCESS_KEY, nameAsType, processingContext,
                                                         (type, ctx) -> {
                                                           // Core rule: the mapped type relates to the operand
                                                           // when operand[K] relates to the result type. With
                                                           // isDirectComparing the indexed type must accept the
                                                           // result type; otherwise the result type must accept
                                                           // the indexed type.
                                                           JSType indexedType = JSCompositeTypeFactory.createIndexedAccessType(operand, type, mappedType.getSource());
                                                           JSType result = mappedType.getResultType();
                                                           if (!isAssignableDirectOrInverseType(indexedType, result, ctx, isDirectComparing)) {
                                                             return false;
                                                           }

                                                           // During generic inference, keyof operand is also
                                                           // related to the constraint so that foreign generics
                                                           // inside the constraint receive mappings. The
                                                           // boolean is discarded; the call matters only for
                                                           // what it records in ctx.
                                                           if (JSGenericTypesEvaluator.isGenericProcessingInProgress(ctx) && JSTypeUtils.hasForeignGenericParameter(paramType)) {
                                                             JSType typeOperator = JSCompositeTypeFactory.createKeyOfType(operand, operand.getSource());
                                                             isAssignableDirectOrInverseType(typeOperator, paramType, ctx, isDirectComparing);
                                                           }

                                                           return true;
                                                         });
  }

  @Nullable
  private static Boolean processHomomorphicType(@NotNull JSType operand,
                                                @NotNull TypeScriptMappedJSTypeImpl mappedType,
                                                @NotNull ProcessingContext processingContext,
                                                JSType paramType) {
    // Only keyof T constraints qualify as homomorphic. Any other constraint returns null so the
    // caller falls through to the general check.
    if (!(paramType instanceof JSKeyofType)) return null;

    JSType referencedType = ((JSKeyofType)paramType).getReferencedType();
    JSType resultType = mappedType.getResultType();
    // Recognises the identity form {[K in keyof T]: T[K]}: the result indexes the same T by the
    // type's own key. Such a type is assignable whenever T itself accepts the operand. A
    // JavaScript operand is accepted outright when T is still a generic parameter.
    if (resultType instanceof TypeScriptIndexedAccessJSTypeImpl) {
      JSType parameterType = ((TypeScriptIndexedAccessJSTypeImpl)resultType).getParameterType();
      if (parameterType instanceof JSGenericParameterType &&
          mappedType.getGenericIds().contains(((JSGenericParameterType)parameterType).getGenericId()) &&
          referencedType.isEquivalentTo(((TypeScriptIndexedAccessJSTypeImpl)resultType).getOwner(), processingContext)) {
        return referencedType instanceof JSGenericParameterType && operand.isJavaScript() ||
               referencedType.isDirectlyAssignableType(operand, processingContext);
      }
    }

    // Inference branch: reached only when T is an unresolved generic parameter and generic
    // evaluation is running. It rebuilds T from the operand's properties. The method still returns
    // null afterwards, so the caller's general check runs too.
    if (JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext)) {
      if (referencedType instanceof JSGenericParameterType) {
        final Map<String, JSRecordType.MemberSource> sourceMap = new HashMap<>();

        Collection<JSRecordType.PropertySignature> allProperties = operand.asRecordType().getProperties();
        Set<String> optionalProps = new HashSet<>();
        Set<String> readonlyProps = new HashSet<>();
        for (JSRecordType.PropertySignature property : allProperties) {
          // One fresh generic per operand property. It stands for that property's type inside the
          // result type, so each property is inferred separately.
          JSGenericParameterImpl tempGeneric = new JSGenericParameterImpl(new JSTypeSubstitutor.StringGenericId(INFER_GENERIC_PREFIX + property.getMemberName()),
                                                                          resultType.getSource(), true, null);

          // Every X[K] indexed by the own key becomes the temporary generic. Example: result
          // Box<T[K]> with operand property a: Box<number> becomes Box<_infer_a>, and the check
          // below maps _infer_a to number.
          JSType type = resultType.transformTypeHierarchy(newType -> newType instanceof TypeScriptIndexedAccessJSTypeImpl &&
                                                                     isIndexedByOwnKey((TypeScriptIndexedAccessJSTypeImpl)newType, mappedType.getGenericIds())
                                                                     ? tempGeneric
                                                                     : newType);
          JSType propType = property.getJSType();
          // A property without a known type is skipped. It then gets no inferred mapping, so the
          // all-properties condition below fails and T is left unmapped.
          if (propType == null) continue;
          // Both RecursionManager and computeWithRecursiveTypes guard this nested check, because
          // the property type may refer back to the operand or to this mapped type. The
          // assignability result is ignored; only the inference it records in processingContext
          // matters.
          RecursionManager.doPreventingRecursion("TypeScriptMappedJSTypeImpl.processHomomorphicType", false, () -> {
            JSRecursiveTypeUtil.computeWithRecursiveTypes(type.getResolvedTypeId(), propType.getResolvedTypeId(), CONVERT_TO_INDEX_ACCESS_KEY, propType, processingContext
              , (t, ctx) -> type.isDirectlyAssignableType(t, ctx));
            return null;
          });

          // The member's source elements are kept with kind MappedNoStatus so the rebuilt property
          // still points at the operand's declarations. The map also records which names belong to
          // this operand.
          sourceMap.put(property.getMemberName(), JSRecordMemberSourceFactory.createSource(property.getMemberSource().getAllSourceElements(), JSRecordType.MemberSourceKind.MappedNoStatus));

          if (property.isOptional()) {
            optionalProps.add(property.getMemberName());
          }
          if (property.isConst()) {
            readonlyProps.add(property.getMemberName());
          }
        }

        JSGenericMappings mappings = processingContext.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);
        List<JSRecordType.TypeMember> newTypeProps = new ArrayList<>();
        int inferredCount = 0;
        // Iterates over a copy of the key set because matching ids are removed from the live
        // mapping inside the loop. Removal also keeps the temporary _infer_ generics out of the
        // final inference result.
        for (JSTypeSubstitutor.JSTypeGenericId id : new HashSet<>(mappings.getMapping().keySet())) {
          String name = id.getName();
          if (name.startsWith(INFER_GENERIC_PREFIX)) {
            Collection<JSType> types = mappings.getMapping().remove(id);
            String propName = name.substring(INFER_GENERIC_PREFIX.length());
            if (types != null && sourceMap.containsKey(propName)) {
              // A property can collect several candidate types during inference. They are joined
              // into one union as that property's inferred type.
              JSType type = JSCompositeTypeFactory.createUnionType(referencedType.getSource(), types);
              newTypeProps.add(new JSRecordTypeImpl.PropertySignatureImpl(propName, type, optionalProps.contains(propName), readonlyProps.contains(propName), sourceMap.get(propName)));
              inferredCount++;
            }
          }
        }
        // T is mapped only when every operand property got an inference. Example: an operand with
        // properties a and b where only a inferred leaves T unmapped instead of binding a partial
        // record.
        if (inferredCount == allProperties.size()) {
          mappings.getMapping().put(((JSGenericParameterType)referencedType).getGenericId(),
                                    new SmartList<>(new JSRecordTypeImpl(referencedType.getSource(), newTypeProps)));
        }
      }
    }
    return null;
  }

  /**
   * True for X[K] whose index is one of the given generic ids, that is, an access by the mapped
   * type's own key; the owner X is not checked.
   */
  private static boolean isIndexedByOwnKey(TypeScriptIndexedAccessJSTypeImpl t, Set<JSTypeSubstitutor.JSTypeGenericId> ids) {
    JSType type = t.getParameterType();
    return type instanceof JSGenericParameterType && ids.contains(((JSGenericParameterType)type).getGenericId());
  }

  private static boolean isAssignableDirectOrInverseType(@NotNull JSType thisType, @NotNull JSType rType, @NotNull ProcessingContext context, boolean direct) {
    // direct asks whether rType can be assigned to thisType; inverse asks the opposite. This lets
    // one callback serve both comparison directions.
    return direct ? thisType.isDirectlyAssignableType(rType, context) : rType.isDirectlyAssignableType(thisType, context);
  }

  @NotNull
  public static JSType getSubstitutionTypeInIndexAccess(@NotNull JSType elementType) {
    // Strips every indexed-access layer: A[K1][K2] yields A, and a non-indexed type is returned
    // unchanged.
    while (elementType instanceof TypeScriptIndexedAccessJSTypeImpl) {
      elementType = ((TypeScriptIndexedAccessJSTypeImpl)elementType).getOwner();
    }
    JSType type = elementType;
    return type;
  }

  @Override
  @Nullable
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // With foreign generics the keys are not yet known, so the type stays as it is.
    // substituteCompletely is the path that forces expansion.
    if (myHasForeignParameters.getValue() == Boolean.TRUE) return this;
    return substituteInternal(context);
  }

  @Override
  @NotNull
  public JSType substituteCompletely() {
    if (myHasForeignParameters.getValue() == Boolean.TRUE) {
      // Forced expansion uses a fresh, empty substitution context and caches the result under
      // SUBSTITUTE_COMPLETE, so repeated calls reuse one computed type.
      JSType localCachedType = getLocalCachedType(() -> substituteInternal(new JSTypeSubstitutionContextImpl()), SUBSTITUTE_COMPLETE);
      return localCachedType;
    }
    JSType type = substitute();
    return type;
  }

  public boolean hasForeignGenericParameters() {
    return myHasForeignParameters.getValue() == Boolean.TRUE;
  }

  @Nullable
  private JSType substituteInternal(@NotNull JSTypeSubstitutionContext context) {
    // Distribution over keyof of a union, array or tuple takes precedence. Its result is returned
    // as is, without the key-by-key expansion below.
    JSType distributeType = distributeType();
    if (distributeType != this) return distributeType;

    JSType parameterType = getParameterType();
    JSType originalResultType = getResultType();

    JSType type = context.substituteNested(parameterType);
    if (type == null) {
      return null;
    }

    // Finite literal keys, such as the names in keyof {a; b} or the literals "x" | "y", take the
    // record-building path further down. An empty collection means the keys are open-ended or
    // unknown and are handled by the index-signature cases first.
    Collection<String> strings = TypeScriptIndexedAccessJSTypeImpl.getParameterStrings(type);
    if (strings.isEmpty()) {
      // With no literal keys, K is replaced by plain string when computing the value type, so the
      // result type is evaluated for an arbitrary string key.
      JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
      substitutor.put(getParameterId(), new JSStringType(true, getSource(), JSTypeContext.INSTANCE));
      JSType resultType = JSTypeUtils.applyGenericArguments(originalResultType, substitutor);

      if (myOptional) {
        resultType = TypeScriptTypeGuard.wrapWithUndefined(resultType, getSource());
      }

      // Case order matters. any or an unresolved generic gives {[key: string]: R}, string or
      // number gives one index signature of that type, and a union of only strings and numbers
      // gives both signatures. never gives an empty record, and anything else collapses to any.
      if (JSTypeUtils.isAnyType(type) || type instanceof JSGenericParameterType) {
        return new JSRecordTypeImpl(getSource(), Collections.singletonList(
          new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, getSource(), JSTypeContext.INSTANCE), resultType, getSourceElement(), false)));
      }

      if (type instanceof JSStringType || type instanceof JSNumberType) {
        return new JSRecordTypeImpl(getSource(), Collections.singletonList(
          new JSRecordTypeImpl.IndexSignatureImpl(type, resultType, getSourceElement(), false)));
      }

      if (type instanceof JSUnionType && ((JSUnionType)type).getTypes().stream().allMatch(t -> t instanceof JSStringType || t instanceof JSNumberType)) {
        return new JSRecordTypeImpl(getSource(), Arrays.asList(
          new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, getSource(), JSTypeContext.INSTANCE), resultType, getSourceElement(), false),
          new JSRecordTypeImpl.IndexSignatureImpl(new JSNumberType(true, getSource(), JSTypeContext.INSTANCE), resultType, getSourceElement(), false)
        ));
      }

      if (type instanceof TypeScriptNeverJSTypeImpl) {
        return new JSRecordTypeImpl(getSource(), Collections.emptyList());
      }

      return JSAnyType.getWithLanguage(getSource().getLanguage(), isSourceStrict());
    }

    // The result type is substituted only on the literal-key path. A null from the context aborts
    // the whole expansion, just as for the constraint above.
    JSType resultType = context.substituteNested(originalResultType);
    if (resultType == null) {
      return null;
    }

    boolean hasOptionalKeyword = isOptional();
    boolean hasMinusOptionalKeyword = isMinusOptional();

    List<JSRecordType.TypeMember> result = new SmartList<>();

    // originalType is the record behind keyof in the constraint; it is consulted for optionality
    // and declarations. sources maps each literal key to the elements that introduced it, such as
    // string enum members and alias literals.
    JSRecordType originalType = getOriginalType(parameterType);
    Map<String, LiteralStatus> sources = buildLiteralSourceElementsMap(parameterType, context);
    // Homomorphic form X[K]: each property copies its declared type from X instead of
    // instantiating the result type. Keys that are not properties of X are dropped.
    if (resultType instanceof TypeScriptIndexedAccessJSTypeImpl &&
        isParameter(myParameterId, ((TypeScriptIndexedAccessJSTypeImpl)resultType).getParameterType())) {

      TypeScriptIndexedAccessJSTypeImpl accessJSType = (TypeScriptIndexedAccessJSTypeImpl)resultType;
      JSType owner = accessJSType.getOwner();

      // An any owner has no members to copy, so every key becomes a property of plain any carrying
      // only the optional and readonly modifiers.
      if (JSTypeUtils.isAnyType(owner)) {
        JSAnyType pureAny = JSAnyType.get(owner.getSource());
        for (String string : strings) {
          result.add(new JSRecordTypeImpl.PropertySignatureImpl(string, pureAny, hasOptionalKeyword, isReadonly(),
                                                                type.getSourceElement()));
        }
      }
      else {
        JSRecordType ownerRecordType = owner.asRecordType();
        Set<String> propertyNames = new HashSet<>(strings);
        for (JSRecordType.TypeMember member : ownerRecordType.getTypeMembers()) {
          if (member instanceof JSRecordType.PropertySignature) {
            JSRecordType.PropertySignature propertySignature = (JSRecordType.PropertySignature)member;
            String memberName = propertySignature.getMemberName();
            if (propertyNames.contains(memberName)) {
              LiteralStatus status = sources.get(memberName);
              JSRecordType.MemberSource source =
                computeCommonMemberSource(status == null? Collections.emptySet() : status.sources, originalType, propertySignature, memberName);

              boolean originalOptional = calcOriginalOptional(originalType, source, memberName, status);
              // The ? modifier makes every property optional. Otherwise optionality is inherited
              // only when the constraint allows it and no -? is present. Example: T = {a?: number;
              // b: string} gives a optional and b required, and with -? both become required.
              boolean propIsOptional = hasOptionalKeyword || (canPropagateOptionalStatus(parameterType) && !hasMinusOptionalKeyword && originalOptional);

              result.add(new JSRecordTypeImpl.PropertySignatureImpl(memberName, propertySignature.getJSType(), propIsOptional, isReadonly(), source));
            }
          }
        }
      }
    }
    else {

      // For non-homomorphic results each key is substituted into the original, unsubstituted
      // result type. Keys from keyof bases become key types that remember their base records;
      // other keys become plain string literal types.
      List<JSRecordType> keyBases = getKeyBases(parameterType);

      for (String string : strings) {
        JSType toReplace = !keyBases.isEmpty()
                           ? new JSTypeKeyTypeImpl(string, keyBases, originalResultType.getSource())
                           : new JSStringLiteralTypeImpl(string, false, originalResultType.getSource());
        // Replaces only K itself, matched by id. Other generics in the result type are left as
        // they are.
        JSType propertyType = originalResultType.transformTypeHierarchy(new JSCacheableTypeTransformerResolvedIdBase() {
          @Override
          @NotNull
          public JSType fun(@NotNull JSType el) {
            return isParameter(myParameterId, el) ? toReplace : el;
          }
        });
        LiteralStatus status = sources.get(string);

        JSRecordType.MemberSource source = computeCommonMemberSource(status == null? Collections.emptySet() : status.sources, originalType, null, string);
        boolean originalOptional = calcOriginalOptional(originalType, source, string, status);
        boolean propIsOptional = hasOptionalKeyword || (canPropagateOptionalStatus(parameterType) && !hasMinusOptionalKeyword && originalOptional);
        result.add(new JSRecordTypeImpl.PropertySignatureImpl(string, propertyType, propIsOptional, isReadonly(), source));
      }
    }
    // The record takes the source of the keyed original type when there is one, so navigation
    // leads to the declaration the keys came from. Otherwise it takes this mapped type's source.
    return new JSRecordTypeImpl(originalType != null? originalType.getSource() : getSource(), result);
  }

  private static boolean calcOriginalOptional(@Nullable JSRecordType originalType, @NotNull JSRecordType.MemberSource source, @NotNull String memberName, @Nullable LiteralStatus status) {
    // Precedence: the original type's own signature decides first. A single source element that is
    // itself a property signature comes next. Finally the literal status, which is optional only
    // when every contributing key was optional.
    JSRecordType.PropertySignature originalSignature = originalType != null? originalType.findPropertySignature(memberName) : null;
    if (originalSignature != null) return originalSignature.isOptional();
    List<PsiElement> elements = source.getAllSourceElements();
    if (elements.size() == 1) {
      PsiElement element = elements.get(0);
      if (element instanceof JSRecordType.PropertySignature) return ((JSRecordType.PropertySignature)element).isOptional();
    }
    return status != null && status.isOptional();
  }

  private static boolean canPropagateOptionalStatus(@Nullable JSType parameterType) {
    // A single constraint may always pass optionality on. A union or intersection passes it on
    // only when its source element is a type-operator expression.
    if (!(parameterType instanceof JSUnionOrIntersectionType)) return true;
    return parameterType.getSourceElement() instanceof TypeScriptTypeOperator;
  }

  @NotNull
  private static List<JSRecordType> getKeyBases(@Nullable JSType parameterType) {
    // A single keyof yields one base record. A union or intersection yields the records of its
    // keyof members, and non-keyof members contribute nothing.
    if (parameterType instanceof JSKeyofType) {
      List<JSRecordType> list = Collections.singletonList(((JSKeyofType)parameterType).getReferencedType().asRecordType());
      return list;
    }
    if (parameterType instanceof JSUnionOrIntersectionType) {
      List<JSRecordType> list = ((JSUnionOrIntersectionType)parameterType).getTypes().stream()
        .filter(t -> t instanceof JSKeyofType)
        .map(t -> ((JSKeyofType)t).getReferencedType().asRecordType())
        .collect(Collectors.toList());
      return list;
    }
    List<JSRecordType> list = ContainerUtil.emptyList();
    return list;
  }

  @NotNull
  private static List<JSType> collectReferencedTypes(@Nullable JSType type, boolean expandTypeof) {
    // Only keyof targets are collected. Union or intersection parts are searched one level with
    // alias expansion turned off, and an alias is followed at most once since the recursive call
    // passes false.
    if (type instanceof JSKeyofType) {
      List<JSType> list = ContainerUtil.createMaybeSingletonList(((JSKeyofType)type).getReferencedType());
      return list;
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
      if (alias != null) {
        return collectReferencedTypes(alias, false);
      }
    }
    List<JSType> list = ContainerUtil.emptyList();
    return list;
  }

  @Nullable
  private static JSRecordType getOriginalType(@Nullable JSType type) {
    List<JSType> types = collectReferencedTypes(type, true);
    // No keyed type means no original to consult. Several keyed types are merged into one union
    // record, so a property is looked up across all of them.
    if (types.size() == 0) return null;
    if (types.size() == 1) return types.get(0).asRecordType();

    // A non-empty list can only come from a non-null type, so the assert holds whenever this line
    // is reached.
    assert type != null;
    return JSCompositeTypeFactory.createUnionType(type.getSource(), types).asRecordType();
  }

  @NotNull
  private JSRecordType.MemberSource computeCommonMemberSource(@NotNull Set<PsiElement> extraSourceElements,
                                                              @Nullable JSRecordType originalType,
                                                              @Nullable JSRecordType.PropertySignature propertySignature,
                                                              @NotNull String memberName) {
    // The owner's property source is re-tagged with this type's modifier kind. If the original
    // keyed type also declares the member, its elements are merged in, and the extra literal
    // elements are appended last.
    JSRecordType.MemberSource source =
      propertySignature == null ? JSRecordMemberSourceFactory.createEmptySource()
                                : propertySignature.getMemberSource().copyWithKind(getMemberSourceKind());

    if (originalType != null) {
      JSRecordType.PropertySignature originalSignature = originalType.findPropertySignature(memberName);
      if (originalSignature != null) {
        JSRecordType.MemberSource originalSignatureSource = originalSignature.getMemberSource();
        if (!originalSignatureSource.isEmpty()) {
          if (source.isEmpty()) {
            source = originalSignatureSource.copyWithKind(getMemberSourceKind());
          } else {
            source = JSRecordMemberSourceFactory.createSource(
              ContainerUtil.concat(source.getAllSourceElements(), originalSignatureSource.getAllSourceElements()),
              getMemberSourceKind());
          }
        }
      }
    }

    List<PsiElement> sourceElements = new ArrayList<>();
    if (!source.isEmpty()) {
      sourceElements.addAll(source.getAllSourceElements());
    }

    sourceElements.addAll(extraSourceElements);
    // Every path ends in a fresh source with the mapped kind, even when no elements were found, so
    // callers never receive null.
    JSRecordType.@NotNull MemberSource source1 = JSRecordMemberSourceFactory.createSource(sourceElements, getMemberSourceKind());
    return source1;
  }

  @NotNull
  private JSRecordType.MemberSourceKind getMemberSourceKind() {
    // The member source kind encodes all four modifiers. Properties made by different mapped types
    // over the same base can therefore be told apart by source.
    JSRecordType.MemberSourceKind mappedKind =
      JSRecordType.MemberSourceKind.getMappedKind(isOptional(), isMinusOptional(), isReadonly(), isMinusReadonly());
    return mappedKind;
  }

  @NotNull
  private static Map<String, LiteralStatus> buildLiteralSourceElementsMap(@Nullable JSType type, @NotNull JSTypeSubstitutionContext context) {
    if (type == null) {
      Map<String, LiteralStatus> map = Collections.emptyMap();
      return map;
    }
    Map<String, LiteralStatus> map = new HashMap<>();
    fillExtraLiteralSourceElements(type, map, context, 0);
    return map;
  }

  private static final int MAX_SOURCE_DEPTH = 10;

  private static void fillExtraLiteralSourceElements(@Nullable JSType type, @NotNull Map<String, LiteralStatus> sourceElements,
                                                     @NotNull JSTypeSubstitutionContext context, int depth) {
    // Depth counts nested union or intersection levels and stops after 10. This bounds the walk
    // over deeply nested or self-referencing key unions.
    if (depth > MAX_SOURCE_DEPTH) return;
    if (type instanceof JSTypeImpl) {
      JSResolvedTypeInfo typeInfo = ((JSTypeImpl)type).resolveType();
      // A type alias is handled entirely by scanning its expanded aliased type for literals. The
      // method returns early, so the substitution and union handling below are skipped for it.
      if (typeInfo.getDeclarationOfType(TypeScriptTypeAlias.class) != null) {
        addSourceElementsFromAliasedType(sourceElements, typeInfo.getAliasedType());
        return;
      }
      // A string enum used as a key type contributes each member whose constant is a non-empty
      // string. A single enum literal contributes just its own field.
      if (typeInfo.isEnumWithLiteralValues()) {
        TypeScriptEnum tsEnum = typeInfo.getDeclarationOfType(TypeScriptEnum.class);
        if (tsEnum != null) {
          for (JSField field : tsEnum.getFields()) {
            putIfStringLiteral(sourceElements, (TypeScriptEnumField)field);
          }
        }
      } else if (typeInfo.isEnumLiteral()) {
        TypeScriptEnumField field = typeInfo.getDeclarationOfType(TypeScriptEnumField.class);
        if (field != null) {
          putIfStringLiteral(sourceElements, field);
        }
      }
    }

    // Substitution happens after the declaration-based checks. An unresolved reference is
    // therefore inspected both as written and as substituted.
    type = context.substituteNested(type);

    if (type instanceof JSUnionOrIntersectionType) {
      // Nested unions of the same kind are flattened before recursion, so the depth limit counts
      // distinct levels rather than each wrapped member.
      for (JSType part : JSCompositeTypeBaseImpl.flattenTypes(((JSUnionOrIntersectionType)type).getTypes().stream(), ((JSUnionOrIntersectionType)type).getClass())) {
        fillExtraLiteralSourceElements(part, sourceElements, context, depth + 1);
      }
    }

    if (type instanceof JSTypeKeyTypeImpl) {
      String literal = ((JSTypeKeyTypeImpl)type).getLiteral();
      LiteralStatus status = getStatus(sourceElements, literal);
      status.addKey((JSTypeKeyTypeImpl)type);
    }

    if (type instanceof JSTaggedLiteralKeyTypeImpl) {
      PsiElement owner = type.getSource().getSourceElement();
      if (owner instanceof TypeScriptStringLiteralType) {
        String literal = ((JSTaggedLiteralKeyTypeImpl)type).getLiteral();
        LiteralStatus status = getStatus(sourceElements, literal);
        // Only tagged literal keys written as string literal types are recorded. The literal's own
        // element serves as the property's source, which also marks the key as not optional.
        status.add(new TypeScriptLiteralBasedPropertyElementImpl(literal, owner));
      }
    }
  }

  private static void putIfStringLiteral(@NotNull Map<String, LiteralStatus> sourceElements, @NotNull TypeScriptEnumField field) {
    String stringValue = field.getConstantValue().getAsString();
    // isEmpty covers both null and "". Fields without a non-empty string constant therefore add no
    // entry.
    if (!StringUtil.isEmpty(stringValue)) {
      LiteralStatus status = getStatus(sourceElements, stringValue);
      status.add(new TypeScriptLiteralBasedPropertyElementImpl(stringValue, field));
    }
  }

  @NotNull
  private static LiteralStatus getStatus(@NotNull Map<String, LiteralStatus> sourceElements, @NotNull String stringValue) {
    // Creates the status on first sight of a literal. Later contributions for the same key
    // accumulate in one status.
    return sourceElements.computeIfAbsent(stringValue, key -> new LiteralStatus());
  }

  private static void addSourceElementsFromAliasedType(@NotNull Map<String, LiteralStatus> sourceElements, @Nullable JSType typedef) {
    JSTypeUtils.processExpandedType(t -> {
      // Literals written in source add a literal-based element. Literals from a field or property
      // count only when they are key types, and then the field or property itself is recorded.
      if (t instanceof JSStringLiteralTypeImpl) {
        PsiElement owner = t.getSource().getSourceElement();

        String literal = ((JSStringLiteralTypeImpl)t).getLiteral();
        if (owner instanceof TypeScriptLiteralType) {
          LiteralStatus status = getStatus(sourceElements, literal);
          status.add(new TypeScriptLiteralBasedPropertyElementImpl(literal, owner));
        }
        else if (owner instanceof JSField || owner instanceof JSProperty) {
          if (t instanceof JSTypeKeyTypeImpl) {
            LiteralStatus status = getStatus(sourceElements, literal);
            status.add(owner);
          }
        }
      }
      return true;
    }, typedef, false, true, true);
  }

  private static boolean isParameter(@NotNull JSTypeSubstitutor.JSTypeGenericId id, @NotNull JSType el) {
    // Matches only the mapped type's own generic-parameter class with this exact id. A regular
    // generic that happens to share the name does not match.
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
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type,
                                                ProcessingContext context,
                                                boolean allowResolve) {
    // The cast is sound because this method is called only for a type of the same class. All four
    // modifiers must match, in addition to equivalent constraint and result types.
    TypeScriptMappedJSTypeImpl mappedType = (TypeScriptMappedJSTypeImpl)type;
    return
      isReadonly() == mappedType.isReadonly() &&
      isMinusReadonly() == mappedType.isMinusReadonly() &&
      isOptional() == mappedType.isOptional() &&
      isMinusOptional() == mappedType.isMinusOptional() &&
      getParameterType().isEquivalentTo(mappedType.getParameterType(), context, allowResolve) &&
      getResultType().isEquivalentTo(mappedType.getResultType(), context, allowResolve);
  }

  @NotNull
  public JSType getParameterType() {
    JSType myParameterType1 = myParameterType;
    return myParameterType1;
  }

  @NotNull
  public JSType getResultType() {
    JSType myResultType1 = myResultType;
    return myResultType1;
  }

  public boolean isOptional() {
    return myOptional;
  }

  @NotNull
  public String getParameterName() {
    String name = myParameterId.getName();
    return name;
  }

  @NotNull
  public JSTypeSubstitutor.JSTypeGenericId getParameterId() {
    JSTypeSubstitutor.JSTypeGenericId myParameterId1 = myParameterId;
    return myParameterId1;
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myResultType.accept(visitor);
    myParameterType.accept(visitor);
  }

  @Override
  @NotNull
  public JSType distributeType() {
    JSType parameterType = getParameterType();
    if (parameterType instanceof JSKeyofType) {
      return distributeByKey(((JSKeyofType)parameterType).getReferencedType());
    }
    return this;
  }

  @NotNull
  private JSType distributeByKey(JSType keyType) {
    // keyof of a non-literal primitive maps to the primitive itself. Example: a mapped type over
    // keyof string yields string.
    if (keyType instanceof JSPrimitiveType && !(keyType instanceof JSPrimitiveLiteralType)) return keyType;

    // Distributes over union members. Example: {[K in keyof T]: T[K]} with T = A | B becomes {[K
    // in keyof A]: A[K]} | {[K in keyof B]: B[K]}, since every T[K] is re-indexed with the member.
    if (keyType instanceof JSUnionType) {
      List<JSType> types = ((JSUnionType)keyType).getTypes();
      List<JSType> newTypes = new ArrayList<>(types.size());
      JSType resultType = getResultType();
      for (JSType type : types) {
        newTypes.add(JSCompositeTypeFactory.createMappedType(
          getSource(), isReadonly(), isOptional(), isMinusReadonly(), isMinusOptional(),
          myParameterId,
          JSCompositeTypeFactory.createKeyOfType(type, getSource()),
          transformForIndexer(keyType, myParameterId, type, resultType, true)
        ));
      }
      JSType type = JSCompositeTypeFactory.createUnionType(getSource(), newTypes);
      return type;
    }

    JSGenericTypeImpl genericArrayType = getGenericArrayType(keyType);
    if (genericArrayType != null) {
      JSType arrayBase = genericArrayType.getType();
      // S is the element type. Example: {[K in keyof T]: Promise<T[K]>} with T = string[] yields
      // Array<Promise<string>>, because T[K] is replaced by S directly.
      JSType S = genericArrayType.getArguments().get(0);
      JSType X = getResultType();

      // readonly turns Array into ReadonlyArray, and -readonly turns ReadonlyArray back into
      // Array. Otherwise the array kind is kept.
      if (isReadonly() && isArrayKind(arrayBase, "Array")) {
        arrayBase = new JSPrimitiveReadonlyArrayType(arrayBase.getSource(), ((JSNamedType)arrayBase).getTypeContext());
      }
      else if (isMinusReadonly() && isArrayKind(arrayBase, "ReadonlyArray")) {
        arrayBase = new JSPrimitiveArrayType(arrayBase.getSource(), ((JSNamedType)arrayBase).getTypeContext());
      }

      return new JSGenericTypeImpl(getSource(), arrayBase,
                                   transformForIndexer(keyType, myParameterId, S, X, false));
    }

    if (keyType instanceof JSTupleType) {
      // a mapped type over a tuple maps each element and yields a tuple again

      List<JSType> types = ((JSTupleType)keyType).getTypes();
      List<JSType> newTypes = new ArrayList<>(types.size());
      JSType X = getResultType();
      for (JSType type : types) {
        newTypes.add(transformForIndexer(keyType, myParameterId, type, X, false));
      }
      // Tuple strictness and the start of its optional elements are kept. The result is readonly
      // unless -readonly is present and either readonly or the source tuple's own readonly flag
      // holds.
      JSType type = JSCompositeTypeFactory.createTupleType(getSource(), newTypes, keyType.isSourceStrict(), ((JSTupleType)keyType).getOptionalStart(),
                                                           !isMinusReadonly() && (isReadonly() || ((JSTupleType)keyType).isReadonly()));
      return type;
    }

    return this;
  }

  private static boolean isArrayKind(JSType type, String arrayClass) {
    return type instanceof JSNamedType &&
           arrayClass.equals(((JSNamedType)type).getQualifiedName().getQualifiedName());
  }

  private static JSType transformForIndexer(JSType keyType,
                                            JSTypeSubstitutor.JSTypeGenericId parameterId,
                                            JSType type,
                                            JSType x,
                                            boolean preserveIndexer) {
    return x.transformTypeHierarchy(t -> {
      if (t instanceof TypeScriptIndexedAccessJSTypeImpl) {
        JSType owner = ((TypeScriptIndexedAccessJSTypeImpl)t).getOwner();
        JSType parameterType = ((TypeScriptIndexedAccessJSTypeImpl)t).getParameterType();
        // Only indexed accesses on this exact key type by the own parameter are rewritten.
        // preserveIndexer keeps an access type[K], substituted at once, for the union case; array
        // and tuple elements use the element type itself.
        if (owner.isEquivalentTo(keyType, null, true) &&
            isParameter(parameterId, parameterType)) {

          return preserveIndexer
                 ? JSCompositeTypeFactory.createIndexedAccessType(type, parameterType, t.getSource()).substitute()
                 : type;
        }
      }
      return t;
    });
  }

  @Nullable
  private static JSGenericTypeImpl getGenericArrayType(@Nullable JSType keyType) {
    JSGenericTypeImpl genericArrayType = null;
    // Arrays may appear either as array types or as generic types named Array or ReadonlyArray.
    // Both are normalised to a generic type whose first argument is the element type.
    if (keyType instanceof JSArrayType) {
      JSType genericType = ((JSArrayType)keyType).asGenericType();
      genericArrayType = genericType instanceof JSGenericTypeImpl ? (JSGenericTypeImpl)genericType : null;
    }
    else if (keyType instanceof JSGenericTypeImpl) {
      JSType type = ((JSGenericTypeImpl)keyType).getType();
      if (type instanceof JSNamedType) {
        String typeText = type.getTypeText(TypeTextFormat.SIMPLE);
        if ("Array".equals(typeText) || "ReadonlyArray".equals(typeText)) {
          genericArrayType = (JSGenericTypeImpl)keyType;
        }
      }
    }
    return genericArrayType;
  }

  /**
   * Collects, per literal key, the declaring elements and a tri-state optional flag. An explicit
   * literal sets NO for good. Keys set the flag to their own optionality until a NO appears, so
   * the flag ends as YES only if every contribution was an optional key.
   */
  private static class LiteralStatus {
    private final Set<PsiElement> sources = new THashSet<>();
    private ThreeState optional = ThreeState.UNSURE;

    void add(@NotNull PsiElement key) {
      optional = ThreeState.NO;
      sources.add(key);
    }

    void addKey(@NotNull JSTypeKeyTypeImpl key) {
      sources.addAll(key.getKeySourceElements());
      if (optional != ThreeState.NO) {
        optional = ThreeState.fromBoolean(key.isOptional());
      }
    }

    boolean isOptional() {
      return optional == ThreeState.YES;
    }
  }
}
