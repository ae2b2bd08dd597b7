/*
 * Models a TypeScript mapped type of the form {[K in P]: R} with optional readonly and ?
 * modifiers, each possibly negated, and turns it into concrete types when its key set becomes
 * known. Substitution first tries to distribute over the operand of a keyof parameter, which
 * handles unions, arrays, tuples and primitives. Otherwise it expands the substituted key set into
 * a record with one property per literal key, or into index signatures when the keys are string,
 * number or any. Assignability checks substitute first; while the type stays unresolved, they
 * compare the operand key by key through indexed access, with a homomorphic shortcut and a
 * generic-inference path. Property sources are merged from the keyof'ed original type and from
 * literal declarations found in aliases and enums, and the modifier flags set both the member
 * source kind and each generated property's flags.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecordType.MemberSource;
import com.intellij.lang.javascript.psi.JSRecordType.MemberSourceKind;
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
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor.JSTypeGenericId;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor.StringGenericId;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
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
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptMappedJSTypeImpl extends JSTypeBaseImpl implements
  JSType.CompositeStructure,
  JSTypeWithIncompleteSubstitution,
  JSDistributedType,
  JSEvaluableType,
  JSTypeWithGenericParameters {

  /**
   * Context key passed to JSRecursiveTypeUtil.computeWithRecursiveTypes by both the key-by-key
   * check and homomorphic inference; it maps a resolved type id to the set of ids already being
   * related against it.
   */
  private static final Key<Map<JSResolvedTypeId, Set<JSResolvedTypeId>>> CONVERT_TO_INDEX_ACCESS_KEY = Key.create("convert.as.index.key");

  /**
   * Prefix for temporary generic ids made per operand property during homomorphic inference, so
   * property "a" becomes id "_infer_a"; ids with this prefix are later taken out of the generic
   * mapping and the prefix is cut off to recover the property name.
   */
  private static final String INFER_GENERIC_PREFIX = "_infer_";

  /**
   * Modifier flags: for {-readonly [K in keyof T]?: T[K]}, myMinusReadonly and myOptional are true
   * and the other two are false.
   */
  private final boolean myReadonly;
  private final boolean myMinusReadonly;
  private final boolean myOptional;
  private final boolean myMinusOptional;
  /**
   * Id of the iteration variable K; myParameterType is the key constraint P, and myResultType is
   * the template R, which may mention K.
   */
  private final @NotNull JSTypeGenericId myParameterId;
  private final @NotNull JSType myParameterType;
  private final @NotNull JSType myResultType;

  /**
   * Computed once, this records whether P mentions generic parameters other than K itself; when it
   * does, substituteImpl returns this unchanged.
   */
  private final AtomicNotNullLazyValue<Boolean> myHasForeignParameters = AtomicNotNullLazyValue.createValue(
    () -> JSTypeUtils.hasForeignGenericParameter(getParameterType(), ContainerUtil.newHashSet(getParameterId())));

  /**
   * Cap on how deep fillExtraLiteralSourceElements recurses through nested union and intersection
   * parts.
   */
  private static final int MAX_SOURCE_DEPTH = 10;

  /**
   * The constructor takes readonly, optional, minus-readonly, minus-optional in that order, which
   * differs from the field order, so every copy below passes the flags in exactly this sequence.
   */
  public TypeScriptMappedJSTypeImpl(final @NotNull JSTypeSource source,
                                    final boolean isReadonly,
                                    final boolean isOptional,
                                    final boolean isMinusReadonly,
                                    final boolean isMinusOptional,
                                    final @NotNull JSTypeGenericId parameterId,
                                    final @NotNull JSType parameterType,
                                    final @NotNull JSType resultType) {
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
    builder
      .append("{");
    final boolean readonly = isReadonly();
    final boolean minusReadonly = isMinusReadonly();
    if (readonly || minusReadonly) {
      builder.append(minusReadonly ? "-readonly " : "readonly ");
    }
    builder.append("[");
    String name = getParameterName();

    builder.append(name)
      .append(" in ");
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
    return Objects.hash(getParameterType().resolvedHashCode(), getResultType().resolvedHashCode());
  }

  @Override
  protected @NotNull TypeScriptMappedJSTypeImpl copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType newParameterType = JSTypeUtils.transformTypeHierarchySafe(getParameterType(), childTransform);
    final JSType newResultType = JSTypeUtils.transformTypeHierarchySafe(getResultType(), childTransform);
    if (newParameterType == getParameterType() && newResultType == getResultType()) {
      return this;
    }
    return new TypeScriptMappedJSTypeImpl(getSource(), isReadonly(), isOptional(), isMinusReadonly(), isMinusOptional(), myParameterId,
                                          newParameterType, newResultType);
  }


  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptMappedJSTypeImpl(source, myReadonly, myOptional, myMinusReadonly, myMinusOptional, myParameterId,
                                          myParameterType, myResultType);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {

    JSType substitute = substitute();
    if (substitute != this) {
      return substitute.isDirectlyAssignableType(elementType, processingContext);
    }

    final JSType paramType = getParameterType();
    // The key-wise check is tried only for a type-operator-like P, such as keyof X; if it fails,
    // the base implementation still gets a chance.
    if (JSTypeCastUtil.isTypeOperatorLikeType(paramType) &&
        isDirectAssignableForMappedTypeWithTypeOperator(elementType, this, processingContext, false)) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public Set<JSTypeGenericId> getGenericIds() {
    return Collections.singleton(myParameterId);
  }

  /**
   * Checks operand against mappedType by treating K as an opaque generic parameter: it forms
   * operand[K] and relates it to R, with operand[K] as the target when isDirectComparing is true
   * and R as the target otherwise. The homomorphic shortcut runs first, and any non-null answer
   * from it is final.
   */
  public static boolean isDirectAssignableForMappedTypeWithTypeOperator(@NotNull JSType operand,
                                                                        @NotNull TypeScriptMappedJSTypeImpl mappedType,
                                                                        @NotNull ProcessingContext processingContext,
                                                                        boolean isDirectComparing) {
    final JSType paramType = mappedType.getParameterType();
    // Type for K itself, so the indexed access operand[K] below ranges over every key rather than
    // one literal.
    JSType nameAsType = new TypeScriptMappedTypeGenericParameterImpl(mappedType.myParameterId, mappedType.getSource());

    // Strips nested indexed accesses down to the innermost owner, so operand A[X][Y] keys the
    // recursion guard on A.
    JSType typeForGuard = getSubstitutionTypeInIndexAccess(operand);
    // Homomorphic mapped types (`{[K in keyof T]: T[K]}`) are handled separately
    Boolean referencedTypeResult = processHomomorphicType(operand, mappedType, processingContext, paramType);
    if (referencedTypeResult != null) {
      return referencedTypeResult;
    }
    return JSRecursiveTypeUtil.computeWithRecursiveTypes(typeForGuard.getResolvedTypeId(),
                                                         nameAsType.getResolvedTypeId(), CONVERT_TO_INDEX_ACCESS_KEY, nameAsType,
                                                         processingContext, (type, ctx) -> {

        TypeScriptIndexedAccessJSTypeImpl indexedType =
          new TypeScriptIndexedAccessJSTypeImpl(operand, type, mappedType.getSource());

        JSType result = mappedType.getResultType();
        // Fails as soon as operand[K] and R are not related in the requested direction.
        if (!isAssignableDirectOrInverseType(indexedType, result, ctx, isDirectComparing)) {
          return false;
        }
        // During generic inference, when P mentions outside generics (for example keyof T), it
        // also relates keyof operand to P. The boolean result is discarded, so only what this call
        // records in ctx can matter.
        if (JSGenericTypesEvaluator.isGenericProcessingInProgress(ctx) && JSTypeUtils.hasForeignGenericParameter(paramType)) {
          TypeScriptTypeOperatorJSTypeImpl typeOperator = new TypeScriptTypeOperatorJSTypeImpl(operand, operand.getSource());
          isAssignableDirectOrInverseType(typeOperator, paramType, ctx, isDirectComparing);
        }
        return true;
      });
  }

  /**
   * Returns null for "not decided here" and a Boolean for a final answer. It applies only when P
   * is a type operator such as keyof X. A template that is exactly X[K] over the same X reduces
   * the whole check to X accepting operand; a JavaScript operand against a generic X is accepted
   * outright.
   */
  private static @Nullable Boolean processHomomorphicType(@NotNull JSType operand,
                                                          @NotNull TypeScriptMappedJSTypeImpl mappedType,
                                                          @NotNull ProcessingContext processingContext,
                                                          JSType paramType) {
    if (!(paramType instanceof TypeScriptTypeOperatorJSTypeImpl)) {
      return null;
    }
    JSType referencedType = ((TypeScriptTypeOperatorJSTypeImpl)paramType).getReferencedType();
    JSType resultType = mappedType.getResultType();
    if (resultType instanceof TypeScriptIndexedAccessJSTypeImpl) {
      JSType parameterType = ((TypeScriptIndexedAccessJSTypeImpl)resultType).getParameterType();
      if (parameterType instanceof JSGenericParameterType &&
          mappedType.getGenericIds().contains(((JSGenericParameterType)parameterType).getGenericId()) &&
          referencedType.isEquivalentTo(((TypeScriptIndexedAccessJSTypeImpl)resultType).getOwner(), processingContext)) {
        return referencedType instanceof JSGenericParameterType && operand.isJavaScript() ||
               referencedType.isDirectlyAssignableType(operand, processingContext);
      }
    }
    // Inference path, used while generic processing is running and X is a generic parameter. For
    // each operand property, every X[K] in R is replaced by a fresh generic _infer_<name>, and the
    // property type is checked against the rewritten template so the evaluator can bind that
    // generic. For example, with R = X[K][] and operand {a: string[]}, if inference maps _infer_a
    // to string, X is later bound to {a: string}.
    if (JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext) && referencedType instanceof JSGenericParameterType) {
      Map<String, MemberSource> sourceMap = new HashMap<>();
      Collection<JSRecordType.PropertySignature> allProperties = operand.asRecordType().getProperties();
      Set<String> optionalProps = new HashSet<>();
      Set<String> readonlyProps = new HashSet<>();
      for (JSRecordType.PropertySignature property : allProperties) {
        JSGenericParameterImpl temp_Generic =
          new JSGenericParameterImpl(new StringGenericId(INFER_GENERIC_PREFIX + property.getMemberName()), resultType.getSource(), true);
        JSType type = resultType.transformTypeHierarchy(t ->
                                                          t instanceof TypeScriptIndexedAccessJSTypeImpl
                                                          && isIndexedByOwnKey((TypeScriptIndexedAccessJSTypeImpl)t, mappedType.getGenericIds())
                                                          ? temp_Generic
                                                          : t);
        JSType propType = property.getJSType();
        // A property without a type is skipped before it reaches sourceMap, so it can never be
        // counted as inferred, and X then stays unbound.
        if (propType == null) continue;
        //noinspection ConstantValue
        RecursionManager.doPreventingRecursion("TypeScriptMappedJSTypeImpl.processHomomorphicType", false,
                                   () -> JSRecursiveTypeUtil.computeWithRecursiveTypes(
                                     type.getResolvedTypeId(), propType.getResolvedTypeId(),
                                     CONVERT_TO_INDEX_ACCESS_KEY, propType, processingContext, (t, ctx) -> type.isDirectlyAssignableType(t, ctx)));
        // Sources are recorded with MappedNoStatus kind because the optional and readonly status
        // travel separately through the two sets below.
        sourceMap.put(property.getMemberName(),
                      JSRecordMemberSourceFactory.createSource(property.getMemberSource().getAllSourceElements(),
                                                               JSRecordType.MemberSourceKind.MappedNoStatus));
        if (property.isOptional()) {
          optionalProps.add(property.getMemberName());
        }
        // A const member counts as readonly in the inferred record.
        if (property.isConst()) {
          readonlyProps.add(property.getMemberName());
        }
      }
      // The mapping is read from the context without a null check, so this path relies on the
      // evaluator having stored it.
      JSGenericMappings mappings = processingContext.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);
      List<JSRecordType.TypeMember> newTypeProps = new ArrayList<>();
      int inferredCount = 0;
      // Iterates over a copy of the key set because matching ids are removed from the live map
      // inside the loop. Every prefixed id is removed, even one whose name is not a property in
      // this operand.
      for (JSTypeGenericId id : new HashSet<>(mappings.getMapping().keySet())) {
        String name = id.getName();
        if (name.startsWith(INFER_GENERIC_PREFIX)) {
          Collection<JSType> types = mappings.getMapping().remove(id);
          String propName = name.substring(INFER_GENERIC_PREFIX.length());
          if (types != null && sourceMap.containsKey(propName)) {
            // All types inferred for one property are merged into a union, which becomes that
            // property's type in the rebuilt record.
            JSType type = JSCompositeTypeFactory.createUnionType(referencedType.getSource(), types);
            newTypeProps.add(new JSRecordTypeImpl.PropertySignatureImpl(propName, type, optionalProps.contains(propName),
                                                                        readonlyProps.contains(propName), sourceMap.get(propName)));
            inferredCount++;
          }
        }
      }
      // Binding is all or nothing: X is mapped to the rebuilt record only when every operand
      // property produced an inference, so one skipped or uninferred property leaves the mapping
      // untouched.
      if (inferredCount == allProperties.size()) {
        mappings.getMapping().put(((JSGenericParameterType)referencedType).getGenericId(),
                                  new SmartList<>(
                                    new JSRecordTypeImpl(referencedType.getSource(), newTypeProps)));
      }
    }
    // After inference the answer is still undecided, so the caller goes on to the ordinary
    // key-by-key check.
    return null;
  }

  private static boolean isIndexedByOwnKey(TypeScriptIndexedAccessJSTypeImpl t, Set<JSTypeGenericId> ids) {
    // True only for an indexed access whose index is one of the given generic ids, such as X[K]
    // when ids holds K.
    JSType type = t.getParameterType();
    return type instanceof JSGenericParameterType && ids.contains(((JSGenericParameterType)type).getGenericId());
  }

  private static boolean isAssignableDirectOrInverseType(@NotNull JSType thisType,
                                                         @NotNull JSType rType,
                                                         @NotNull ProcessingContext context,
                                                         boolean direct) {
    // When direct is true, thisType must accept rType; otherwise rType must accept thisType.
    return direct
           ? thisType.isDirectlyAssignableType(rType, context)
           : rType.isDirectlyAssignableType(thisType, context);
  }

  public static @NotNull JSType getSubstitutionTypeInIndexAccess(@NotNull JSType elementType) {
    // Unwraps any depth of indexed access, so A[X][Y] yields A and a non-indexed type is returned
    // as is.
    while (elementType instanceof TypeScriptIndexedAccessJSTypeImpl) {
      elementType = ((TypeScriptIndexedAccessJSTypeImpl)elementType).getOwner();
    }
    return elementType;
  }

  @Override
  public @Nullable JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // If P depends on generics other than K, the type stays unexpanded until those generics are
    // known.
    if (myHasForeignParameters.getValue()) {
      return this;
    }
    return substituteInternal(context);
  }

  @Override
  public @NotNull JSType substituteCompletely() {
    // Full substitution uses a fresh context, and its result is cached locally under
    // SUBSTITUTE_COMPLETE.
    return getLocalCachedType(() -> substituteInternal(new JSTypeSubstitutionContextImpl()), SUBSTITUTE_COMPLETE);
  }

  public boolean hasForeignGenericParameters() {
    return myHasForeignParameters.getValue();
  }

  private @Nullable JSType substituteInternal(@NotNull JSTypeSubstitutionContext context) {
    // Distribution takes priority; a keyof over a union, array, tuple or primitive never reaches
    // the record expansion below.
    JSType distributeType = distributeType();
    if (distributeType != this) {
      return distributeType;
    }
    JSType parameterType = getParameterType();
    JSType originalResultType = getResultType();

    JSType type = context.substituteNested(parameterType);
    // A parameter that cannot be substituted makes the whole mapped type unsubstitutable.
    if (type == null) return null;

    // Literal keys of the substituted P. An empty result means the keys are not literals, so the
    // type becomes index signatures instead of named properties.
    Collection<String> strings = TypeScriptIndexedAccessJSTypeImpl.getParameterStrings(type);
    if (strings.isEmpty()) {
      JSTypeSubstitutor substitutor = new JSTypeSubstitutor();
      // With no literal keys, K inside R is replaced by plain string to form the index value type.
      substitutor.put(getParameterId(), new JSStringType(true, getSource(), JSTypeContext.INSTANCE));
      JSType resultType = JSTypeUtils.applyGenericArguments(originalResultType, substitutor);
      // In this branch, "?" only adds undefined to the value type, and "-?" has no effect.
      if (myOptional) {
        resultType = TypeScriptTypeGuard.wrapWithUndefined(resultType, getSource());
      }
      // any keys give a string index signature.
      if (JSTypeUtils.isAnyType(type)) {
        return new JSRecordTypeImpl(getSource(), Collections.singletonList(
          new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, getSource(), JSTypeContext.INSTANCE), resultType, getSourceElement(), false)));
      }
      else if (type instanceof JSStringType ||
               type instanceof JSNumberType
        ) {
        return new JSRecordTypeImpl(getSource(), Collections.singletonList(
          new JSRecordTypeImpl.IndexSignatureImpl(type, resultType, getSourceElement(), false)));
      }
      else if (type instanceof JSCompositeTypeImpl &&
               ((JSCompositeTypeImpl)type).getTypes().stream().allMatch(t -> t instanceof JSStringType || t instanceof JSNumberType)) {
        return new JSRecordTypeImpl(getSource(), Arrays.asList(
          new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, getSource(), JSTypeContext.INSTANCE), resultType, getSourceElement(), false),
          new JSRecordTypeImpl.IndexSignatureImpl(new JSNumberType(true, getSource(), JSTypeContext.INSTANCE), resultType, getSourceElement(), false))
        );
      }
      else if (type instanceof TypeScriptNeverJSTypeImpl) {
        return new JSRecordTypeImpl(getSource(), Collections.emptyList());
      }
      else {
        return JSAnyType.getWithLanguage(getSource().getLanguage(), getSource().isStrict());
      }
    }
    else {
      // Literal keys: R is substituted once here, and K is replaced per key further down.
      JSType resultType = context.substituteNested(originalResultType);
      if (resultType == null) return null;


      boolean hasOptionalKeyword = isOptional();
      boolean hasMinusOptionalKeyword = isMinusOptional();

      List<JSRecordType.TypeMember> result = new SmartList<>();
      // originalType is the record behind keyof, or behind the keyof'ed parts of a union; it
      // supplies each key's original optionality and source. sources holds extra declarations of
      // the literal keys.
      JSRecordType originalType = getOriginalType(parameterType);
      MultiMap<String, PsiElement> sources = buildLiteralSourceElementsMap(parameterType);


      // Template is exactly X[K]: property types are copied from X's members instead of rewriting
      // R. A key that has no matching property in X produces no property at all.
      if (resultType instanceof TypeScriptIndexedAccessJSTypeImpl &&
          isParameter(myParameterId, ((TypeScriptIndexedAccessJSTypeImpl)resultType).getParameterType())) {

        TypeScriptIndexedAccessJSTypeImpl accessJSType = (TypeScriptIndexedAccessJSTypeImpl)resultType;

        JSType owner = accessJSType.getOwner();
        // When X is any, every key becomes a property of plain any.
        if (JSTypeUtils.isAnyType(owner)) {
          JSAnyType pureAny = JSAnyType.get(owner.getSource());
          for (String string : strings) {
            result.add(new JSRecordTypeImpl.PropertySignatureImpl(string, pureAny, hasOptionalKeyword, isReadonly(), type.getSourceElement()));
          }
        }
        else {
          JSRecordType ownerRecordType = owner.asRecordType();

          final Set<String> propertyNames = new HashSet<>(strings);
          for (JSRecordType.TypeMember member : ownerRecordType.getTypeMembers()) {
            if (member instanceof JSRecordType.PropertySignature) {
              final JSRecordType.PropertySignature propertySignature = (JSRecordType.PropertySignature)member;
              final String memberName = propertySignature.getMemberName();

              if (propertyNames.contains(memberName)) {
                // originalSignature comes from the keyof'ed type when it has the member.
                JSRecordType.TypeMember originalSignature = originalType != null ? originalType.findPropertySignature(memberName) : null;

                final MemberSource source = computeCommonMemberSource(sources, originalType, propertySignature, memberName);

                // Otherwise, the merged source's single element is used if it is itself a type
                // member.
                if (originalSignature == null) {
                  final PsiElement element = source.getSingleElement();
                  originalSignature = (element instanceof JSRecordType.TypeMember) ? (JSRecordType.TypeMember)element : null;
                }

                // The modifiers combine with the original optionality, but only when
                // canPropagateOptionalStatus allows it for P.
                boolean propIsOptional =
                  canPropagateOptionalStatus(parameterType) &&
                  calcOptionality(originalSignature, hasOptionalKeyword, hasMinusOptionalKeyword);

                result.add(new JSRecordTypeImpl.PropertySignatureImpl(memberName, propertySignature.getJSType(), propIsOptional, isReadonly(),
                                                                      source));
              }
            }
          }
        }
      }
      else {
        // General template: for each key, K in R is replaced by that key. For example, {[K in "a"
        // | "b"]: Box<K>} gives {a: Box<"a">, b: Box<"b">}. When P contains keyof parts, the key
        // becomes a JSTypeKeyTypeImpl tied to those records; otherwise it is a plain string
        // literal.
        List<JSRecordType> keyBases = getKeyBases(parameterType);
        for (String string : strings) {
          JSType toReplace = !keyBases.isEmpty() ?
                             new JSTypeKeyTypeImpl(string, keyBases, originalResultType.getSource()) :
                             new JSStringLiteralTypeImpl(string, false, originalResultType.getSource());
          final JSType propertyType = originalResultType.transformTypeHierarchy(new JSCacheableTypeTransformerResolvedIdBase(){
            @Override
            public @NotNull JSType fun(JSType el) {
              return isParameter(myParameterId, el) ? toReplace : el;
            }
          });

          // No property signature exists here, so the source comes only from the original type and
          // the literal declarations.
          MemberSource source = computeCommonMemberSource(sources, originalType, null, string);

          final PsiElement sourceSingleElement = source.getSingleElement();
          final JSRecordType.TypeMember originalSourceProperty =
            sourceSingleElement instanceof JSRecordType.TypeMember ? (JSRecordType.TypeMember)sourceSingleElement : null;

          final boolean propIsOptional =
            canPropagateOptionalStatus(parameterType) && calcOptionality(originalSourceProperty, hasOptionalKeyword, hasMinusOptionalKeyword);
          result.add(new JSRecordTypeImpl.PropertySignatureImpl(string, propertyType, propIsOptional, isReadonly(), source));
        }
      }


      // The record takes the original type's source when there is one, so its members point back
      // to the mapped object's declaration.
      return new JSRecordTypeImpl(originalType != null ? originalType.getSource() : getSource(), result);
    }
  }

  /**
   * Union and intersection parameter types propagate the optional status of the original properties
   * only when their source element is a type operator (e.g. {@code keyof}).
   */
  private static boolean canPropagateOptionalStatus(@Nullable JSType parameterType) {
    // A non-composite P always propagates optionality; a union or intersection does so only when
    // its source element is a type operator.
    if (!(parameterType instanceof JSUnionOrIntersectionType)) {
      return true;
    }
    return parameterType.getSourceElement() instanceof TypeScriptTypeOperator;
  }

  private static @NotNull List<JSRecordType> getKeyBases(@Nullable JSType parameterType) {
    // Records whose keys the generated key types refer to: the single keyof operand, or the
    // operand of each keyof member of a union or intersection, skipping the other members.
    if (parameterType instanceof JSKeyofType) {
      return Collections.singletonList(((JSKeyofType)parameterType).getReferencedType().asRecordType());
    }
    if (parameterType instanceof JSUnionOrIntersectionType) {
      return ((JSUnionOrIntersectionType)parameterType).getTypes().stream()
        .filter(t -> t instanceof JSKeyofType).map(t -> ((JSKeyofType)t).getReferencedType().asRecordType())
        .collect(Collectors.toList());
    }
    return ContainerUtil.emptyList();
  }

  private static boolean calcOptionality(@Nullable JSRecordType.TypeMember enrichment, boolean hasOptionalKeyword, boolean hasMinusOptionalKeyword) {
    // "?" forces optional. Otherwise the original member's own optionality is kept unless "-?" is
    // present; for example, original a? with -? gives false, and with no modifier gives true.
    boolean propIsOptional = hasOptionalKeyword;

    if (enrichment instanceof JSRecordType.PropertySignature) {
      propIsOptional |= !hasMinusOptionalKeyword && ((JSRecordType.PropertySignature)enrichment).isOptional();
    }
    return propIsOptional;
  }

  private static @NotNull List<JSType> collectReferencedTypes(@Nullable JSType type, boolean expandTypeof) {
    // keyof X gives [X]; a union or intersection gives the concatenated results of its parts.
    // Alias expansion is done once, at the top level only, because parts and expanded aliases are
    // visited with expandTypeof false.
    if (type instanceof JSKeyofType) {
      return ContainerUtil.createMaybeSingletonList(((JSKeyofType)type).getReferencedType());
    }
    if (type instanceof JSUnionOrIntersectionType) {
      final List<JSType> types = new ArrayList<>();
      for (JSType part : ((JSUnionOrIntersectionType)type).getTypes()) {
        types.addAll(collectReferencedTypes(part, false));
      }
      return types;
    }
    if (expandTypeof && type instanceof JSResolvableType) {
      final JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
      final JSType alias = info.getAliasedType();
      if (alias != null) return collectReferencedTypes(alias, false);
    }
    return ContainerUtil.emptyList();
  }

  private static @Nullable JSRecordType getOriginalType(@Nullable JSType type) {
    final List<JSType> types = collectReferencedTypes(type, true);
    // No referenced type gives null, one gives that type's record, and several give the record of
    // their union. The assert holds because an empty list is always returned for a null type.
    if (types.size() == 0) {
      return null;
    }
    if (types.size() == 1) {
      return types.get(0).asRecordType();
    }
    assert type != null;
    return JSCompositeTypeFactory.createUnionType(type.getSource(), types).asRecordType();
  }

  private @NotNull MemberSource computeCommonMemberSource(@NotNull MultiMap<String, PsiElement> extraSourceElements,
                                                          @Nullable JSRecordType originalType,
                                                          @Nullable final JSRecordType.PropertySignature propertySignature,
                                                          @NotNull String memberName) {
    // Merges three sources for memberName: the property signature's own source, the original
    // type's matching member, and the literal-declaration elements. Deduplication through a
    // HashSet means the final element order is not kept, and every merged source is relabelled
    // with this type's mapped kind.
    MemberSource source = propertySignature == null
                          ? JSRecordMemberSourceFactory.createEmptySource()
                          : propertySignature.getMemberSource().copyWithKind(getMemberSourceKind());

    if (originalType != null) {
      JSRecordType.PropertySignature originalSignature = originalType.findPropertySignature(memberName);
      if (originalSignature != null) {
        MemberSource originalSignatureSource = originalSignature.getMemberSource();
        if (!originalSignatureSource.isEmpty()) {
          if (source.isEmpty()) {
            source = originalSignatureSource.copyWithKind(getMemberSourceKind());
          }
          else {
            source = JSRecordMemberSourceFactory.createSource(
              ContainerUtil.concat(source.getAllSourceElements(), originalSignatureSource.getAllSourceElements()),
              getMemberSourceKind()
            );
          }
        }
      }

    }
    final HashSet<PsiElement> sourceElements = new HashSet<>();
    if (!source.isEmpty()) {
      sourceElements.addAll(source.getAllSourceElements());
    }
    sourceElements.addAll(extraSourceElements.get(memberName));
    return JSRecordMemberSourceFactory.createSource(new ArrayList<>(sourceElements), getMemberSourceKind());
  }

  private @NotNull MemberSourceKind getMemberSourceKind() {
    // The kind encodes all four modifier flags, so generated members keep the record of how they
    // were mapped.
    return MemberSourceKind.getMappedKind(isOptional(), isMinusOptional(), isReadonly(), isMinusReadonly());
  }

  private static @NotNull MultiMap<String, PsiElement> buildLiteralSourceElementsMap(@Nullable JSType type) {
    // Literal key name to declaring elements, collected from a null-safe start at depth 0.
    if (type == null) return MultiMap.empty();
    final MultiMap<String, PsiElement> set = MultiMap.createSet();
    fillExtraLiteralSourceElements(type, set, 0);
    return set;
  }

  private static void fillExtraLiteralSourceElements(@Nullable JSType type, @NotNull MultiMap<String, PsiElement> sourceElements, int depth) {
    // Gathers key declarations. A type alias contributes its expanded literal members and stops
    // there. A literal-valued enum contributes each field, and an enum literal contributes its own
    // field. After expansion, union or intersection parts are walked recursively, and key types
    // and tagged string literals add their own elements.
    if (depth > MAX_SOURCE_DEPTH) {
      return;
    }
    if (type instanceof JSTypeImpl) {
      final JSResolvedTypeInfo typeInfo = ((JSTypeImpl)type).resolveType();
      if (typeInfo.getDeclarationOfType(TypeScriptTypeAlias.class) != null) {
        addSourceElementsFromAliasedType(sourceElements, typeInfo.getAliasedType());
        return;
      }
      else if (typeInfo.isEnumWithLiteralValues()) {
        final TypeScriptEnum tsEnum = typeInfo.getDeclarationOfType(TypeScriptEnum.class);
        if (tsEnum != null) {
          for (JSField field : tsEnum.getFields()) {
            putIfStringLiteral(sourceElements, (TypeScriptEnumField)field);
          }
        }
      }
      else if (typeInfo.isEnumLiteral()) {
        final TypeScriptEnumField field = typeInfo.getDeclarationOfType(TypeScriptEnumField.class);
        if (field != null) {
          putIfStringLiteral(sourceElements, field);
        }
      }
    }
    // Expansion can turn an alias reference into a union or into key types, so the checks below
    // see the expanded form.
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type instanceof JSUnionOrIntersectionType) {
      // Nested parts of the same composite class are flattened first, so depth grows only per
      // recursive call.
      for (JSType part : JSCompositeTypeBaseImpl.flattenTypes(((JSUnionOrIntersectionType)type).getTypes().stream(), type.getClass())) {
        fillExtraLiteralSourceElements(part, sourceElements, depth + 1);
      }
    }
    if (type instanceof JSTypeKeyTypeImpl) {
      String literal = ((JSTypeKeyTypeImpl)type).getLiteral();
      sourceElements.putValues(literal, ((JSTypeKeyTypeImpl)type).getKeySourceElements());
    }
    if (type instanceof JSTaggedLiteralKeyTypeImpl) {
      PsiElement owner = type.getSource().getSourceElement();
      if (owner instanceof TypeScriptStringLiteralType) {
        String literal = ((JSTaggedLiteralKeyTypeImpl)type).getLiteral();
        sourceElements.putValue(literal, new TypeScriptLiteralBasedPropertyElementImpl(literal, owner));
      }
    }
  }

  private static void putIfStringLiteral(@NotNull MultiMap<String, PsiElement> sourceElements, @NotNull TypeScriptEnumField field) {
    // A field whose constant has an empty or null string form adds nothing; otherwise a
    // literal-based element wrapping the field is stored under that string.
    final String stringValue = field.getConstantValue().getAsString();
    if (!StringUtil.isEmpty(stringValue)) sourceElements.putValue(stringValue, new TypeScriptLiteralBasedPropertyElementImpl(stringValue, field));
  }

  private static void addSourceElementsFromAliasedType(MultiMap<String, PsiElement> sourceElements, JSType typedef) {
    // Only string literal members count. A literal type owner is wrapped in a literal-based
    // element, while a field or property owner is stored directly, but only when the literal is
    // also a key type.
    JSTypeUtils.processExpandedType(t -> {
      if (t instanceof JSStringLiteralTypeImpl) {
        PsiElement owner = t.getSource().getSourceElement();
        String literal = ((JSStringLiteralTypeImpl)t).getLiteral();
        if (owner instanceof TypeScriptLiteralType) {
          sourceElements.putValue(literal, new TypeScriptLiteralBasedPropertyElementImpl(literal, owner));
        }
        else if ((owner instanceof JSField || owner instanceof JSProperty) && t instanceof JSTypeKeyTypeImpl) {
          sourceElements.putValue(literal, owner);
        }
      }
      return true;
    }, typedef, false, true, true);
  }

  private static boolean isParameter(@NotNull JSTypeGenericId id, @NotNull JSType el) {
    // Matches only the mapped-type generic parameter carrying this exact id, so other generics
    // named like K are not replaced.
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
    TypeScriptMappedJSTypeImpl mappedType = (TypeScriptMappedJSTypeImpl)type;
    return isReadonly() == mappedType.isReadonly() &&
           isMinusReadonly() == mappedType.isMinusReadonly() &&
           isOptional() == mappedType.isOptional() &&
           isMinusOptional() == mappedType.isMinusOptional() &&
           getParameterType().isEquivalentTo(mappedType.getParameterType(), context, allowResolve) &&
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

  public @NotNull JSTypeGenericId getParameterId() {
    return myParameterId;
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myResultType.accept(visitor);
    myParameterType.accept(visitor);
  }

  @Override
  public @NotNull JSType distributeType() {
    final JSType parameterType = getParameterType();
    if (parameterType instanceof JSKeyofType) {
      return distributeByKey(((JSKeyofType)parameterType).getReferencedType());
    }
    return this;
  }

  private @NotNull JSType distributeByKey(JSType keyType) {

    if (keyType instanceof JSPrimitiveType && !(keyType instanceof JSPrimitiveLiteralType)) {
      return keyType;
    }
    // keyof (A | B) gives a union of mapped types over keyof A and keyof B. In each one, R's (A |
    // B)[K] is rewritten to member[K] and substituted.
    if (keyType instanceof JSUnionType) {
      final List<JSType> types = ((JSUnionType)keyType).getTypes();
      final List<JSType> newTypes = new ArrayList<>(types.size());
      final JSType resultType = getResultType();
      for (JSType type : types) {
        newTypes.add(new TypeScriptMappedJSTypeImpl(
          getSource(), isReadonly(), isOptional(), isMinusReadonly(), isMinusOptional(), myParameterId,
          new TypeScriptTypeOperatorJSTypeImpl(type, getSource()),
          transformForIndexer(keyType, myParameterId, type, resultType, true))
        );
      }
      return JSCompositeTypeFactory.createUnionType(getSource(), newTypes);
    }

    // Array case: R is applied to the element type S, with X[K] replaced by S, and the array kind
    // is adjusted for the readonly modifiers.
    final JSGenericTypeImpl genericArrayType = getGenericArrayType(keyType);
    if (genericArrayType != null) {
      JSType arrayBase = genericArrayType.getType();
      JSType S = genericArrayType.getArguments().get(0);
      JSType X = getResultType();

      // readonly turns Array into ReadonlyArray, and -readonly turns ReadonlyArray into Array; any
      // other base, or no modifier, keeps the base as is.
      if (isReadonly() && isArrayKind(arrayBase, "Array")) {
        arrayBase = new JSPrimitiveReadonlyArrayType(arrayBase.getSource(), ((JSNamedType) arrayBase).getTypeContext());
      } else if (isMinusReadonly() && isArrayKind(arrayBase, "ReadonlyArray")) {
        arrayBase = new JSPrimitiveArrayType(arrayBase.getSource(), ((JSNamedType) arrayBase).getTypeContext());
      }

      return new JSGenericTypeImpl(getSource(), arrayBase, transformForIndexer(keyType, myParameterId, S, X, false));
    }
    // Tuple case: each element is mapped through R, and the optional start is kept. The result is
    // readonly unless -readonly is set, when readonly is set or the tuple was already readonly;
    // for example, a readonly tuple with no modifier stays readonly.
    if (keyType instanceof JSTupleType) {
      final List<JSType> types = ((JSTupleType)keyType).getTypes();
      final List<JSType> newTypes = new ArrayList<>(types.size());
      final JSType X = getResultType();
      for (JSType type : types) {
        newTypes.add(transformForIndexer(keyType, myParameterId, type, X, false));
      }
      return JSCompositeTypeFactory.createTupleType(getSource(), newTypes, keyType.isSourceStrict(), ((JSTupleType)keyType).getOptionalStart(), !isMinusReadonly() && (isReadonly() || ((JSTupleType)keyType).isReadonly()));
    }
    // Any other key type, such as an object, stays a mapped type for record expansion.
    return this;
  }

  private static boolean isArrayKind(JSType type, String arrayClass) {
    // Compares the full qualified name of a named type with the given array class name.
    return type instanceof JSNamedType && arrayClass.equals(((JSNamedType)type).getQualifiedName().getQualifiedName());
  }

  private static JSType transformForIndexer(JSType keyType, JSTypeGenericId parameterId, JSType type, JSType x, boolean preserveIndexer) {
    // Replaces occurrences of keyType[K] in x. For example, with x = Promise<T[K]>, T = string[]
    // and S = string, the result is Promise<string>. With preserveIndexer set, the part[K] indexed
    // access is kept and substituted instead. Accesses with any other owner or index are left
    // unchanged.
    return x.transformTypeHierarchy(t -> {
      if (t instanceof TypeScriptIndexedAccessJSTypeImpl) {
        JSType owner = ((TypeScriptIndexedAccessJSTypeImpl)t).getOwner();
        JSType parameterType = ((TypeScriptIndexedAccessJSTypeImpl)t).getParameterType();

        if (owner.isEquivalentTo(keyType, null, true) && isParameter(parameterId, parameterType)) {
          return preserveIndexer
                 ? new TypeScriptIndexedAccessJSTypeImpl(type, parameterType, t.getSource()).substitute()
                 : type;
        }
      }
      return t;
    });
  }

  private static @Nullable JSGenericTypeImpl getGenericArrayType(@Nullable JSType keyType) {
    // A JSArrayType is converted to its generic form, and a generic whose base prints simply as
    // Array or ReadonlyArray is accepted; everything else gives null.
    JSGenericTypeImpl genericArrayType = null;

    if (keyType instanceof JSArrayType) {
      genericArrayType = ((JSArrayType)keyType).asGenericType();
    }
    else if (keyType instanceof JSGenericTypeImpl) {
      JSType type = ((JSGenericTypeImpl)keyType).getType();
      if (type instanceof JSNamedType) {
        String typeText = type.getTypeText(TypeTextFormat.SIMPLE);
        if ("Array".equals(typeText) || "ReadonlyArray".equals(typeText)) {
          genericArrayType = ((JSGenericTypeImpl)keyType);
        }
      }
    }

    return genericArrayType;
  }
}
