/*
 * Builds, simplifies and evaluates union types. The static optimizers flatten nested unions or
 * intersections, drop members according to an OptimizedKind (empty, unknown, null/undefined,
 * falsy), remove duplicates and cache which kinds were already applied in a flag on the resulting
 * type. The same flattening and deduplication back getCommonType, which merges several types into
 * one union. Instances accept a type when any member accepts it. Their record view keeps only the
 * properties and call signatures that every member shares, merging the member types of each.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSGenericMappings;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TObjectIntHashMap;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSCompositeTypeImpl extends JSCompositeTypeBaseImpl implements JSUnionType {
  public static final int TYPES_NUMBER_LIMIT = 5;

  /**
   * True when at least one direct member is a JSAnyType; computed once in each constructor and
   * returned by isAnyType.
   */
  private final boolean myAnyType;

  /**
   * A null argument passes straight through the two-argument overload and comes back as null.
   */
  @Contract("!null -> !null")
  public static JSType optimizeTypeIfComposite(@Nullable JSType currentType) {
    return optimizeTypeIfComposite(currentType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE);
  }

  /**
   * Null and undefined members are kept when there is no context, when strictNullChecks is on for
   * the context, or when the type comes from a JSDoc comment. Otherwise they are stripped, so
   * `string | null` in a non-strict project becomes `string`.
   */
  public static @NotNull JSType optimizeTypeForSubstitute(@NotNull JSType currentType, @Nullable PsiElement context) {
    boolean keepNullTypes = context == null ||
                            TypeScriptConfigUtil.strictNullChecks(context) ||
                            currentType.getSourceElement() instanceof JSDocComment;
    JSType type = optimizeTypeIfComposite(currentType, keepNullTypes
                                                       ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE
                                                       : JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED);
    // Holds because a non-null input always yields a non-null result from the overload.
    assert type != null;
    return type;
  }

  @Contract("!null,_->!null")
  public static JSType optimizeTypeIfComposite(@Nullable JSType currentType, @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind) {
    // Distributed types are expanded first, except in NO_RESOLVE mode, where they are returned as
    // they are. Anything that is not a union or intersection after this step is returned
    // unchanged.
    if (currentType instanceof JSDistributedType &&
        targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE) {
      currentType = ((JSDistributedType)currentType).distributeType();
    }
    if (!(currentType instanceof JSUnionOrIntersectionType)) return currentType;
    JSUnionOrIntersectionType unionOrIntersection = (JSUnionOrIntersectionType)currentType;
    return optimizeTypeIfUnionOrIntersection(unionOrIntersection, targetKind);
  }

  private static @NotNull JSType optimizeTypeIfUnionOrIntersection(
    @NotNull JSUnionOrIntersectionType currentType,
    @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind) {

    // In NO_RESOLVE mode the cached kinds are ignored by using an empty set. Such a type is
    // therefore reprocessed on every call, and it is also always flattened afresh.
    boolean allowResolve = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE;
    Set<JSUnionOrIntersectionType.OptimizedKind> currentOptimized = allowResolve
                                                              ? currentType.getResolvedOptimized() : Collections.emptySet();
    // A type that an earlier call already optimized for exactly this kind is returned as the same
    // instance.
    if (isResolvedOptimizedAcceptable(currentOptimized, targetKind)) {
      return currentType;
    }

    boolean isUnion = currentType.isUnionType();
    // Decides the empty outcome below: a lenient (non-strict or non-TypeScript) type collapses to
    // any, a strict TypeScript one to never.
    boolean isWeakType = !currentType.isSourceStrict() || !currentType.isTypeScript();

    List<JSType> originalTypes = currentType.getTypes();
    // A non-empty cached set makes flattenAndDeduplicate skip the flattening and member filters,
    // because an earlier pass already did that work.
    List<? extends JSType> results = flattenAndDeduplicate(originalTypes, currentOptimized, targetKind, isUnion);

    // A single survivor replaces the whole composite, so `string | string` yields `string`.
    if (results.size() == 1) {
      JSType type = results.iterator().next();
      assert type != null;
      return type;
    }

    JSTypeSource source = currentType.getSource();
    // For example, `null | undefined` with REMOVED_NULL_UNDEFINED becomes never in strict
    // TypeScript and any in plain JavaScript.
    if (results.isEmpty()) {
      return isWeakType ? JSAnyType.get(currentType.getSourceElement(), false) : new TypeScriptNeverJSTypeImpl(source);
    }
    if (isUnion) {
      // Reusing the original instance when the member list is identical, element by element by
      // reference, lets the flag saved below land on that instance. A later call with the same
      // kind then returns early.
      JSType result = equalsIdentity(results, originalTypes)
                      ? currentType
                      : results.size() == 1
                        ? results.iterator().next()
                        : new JSCompositeTypeImpl(source, results);
      if (allowResolve && result instanceof JSUnionOrIntersectionType) {
        saveResolveOptimized((JSUnionOrIntersectionType)result, targetKind);
      }
      assert result != null;
      return result;
    }

    // Intersections, and any non-union composite, go through normalization instead of being
    // rebuilt directly.
    return normalizeAndOptimizeIntersection(currentType, results, targetKind, source);
  }

  /**
   * Compares sizes and elements by reference, not by equivalence, so a rebuilt but equal member
   * still counts as a change.
   */
  private static boolean equalsIdentity(List<? extends JSType> results, List<JSType> originalTypes) {
    return ContainerUtil.equalsIdentity(results, originalTypes);
  }

  private static @NotNull JSType normalizeAndOptimizeIntersection(
    @NotNull JSUnionOrIntersectionType currentType,
    @NotNull List<? extends JSType> results,
    @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind,
    @NotNull JSTypeSource source) {

    boolean allowResolve = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE;
    boolean isContextual = currentType instanceof JSContextualUnionType;
    // When resolving is allowed, aliases inside each member are expanded before
    // normalizeIfPossible sees them. A non-null normalized result may itself be a union or
    // intersection, so it is optimized again with the same target kind.
    JSType normalized = JSCompositeTypeFactory.normalizeIfPossible(allowResolve ? StreamEx.of(results)
                                                                     .map(el -> TypeScriptTypeRelations.expandAliasesRecursive(el))
                                                                     .toList() : results, source, allowResolve,
                                                                   !isContextual);
    if (normalized != null) {
      JSType type = optimizeTypeIfComposite(normalized, targetKind);
      assert type != null;
      return type;
    }

    // Normalization was not possible, so the deduplicated member list is kept as the result.
    return setTargetAndReturnIntersection(currentType, results, targetKind, source, isContextual);
  }

  private static @NotNull JSType setTargetAndReturnIntersection(
    @NotNull JSUnionOrIntersectionType currentType,
    @NotNull List<? extends JSType> results,
    @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind,
    @NotNull JSTypeSource source, boolean isContextual) {

    // The original instance is kept when nothing changed, so the optimized-kind flag is stored on
    // the object callers already hold.
    JSType result = equalsIdentity(results, currentType.getTypes())
                    ? currentType
                    : createIntersectionLikeType(results, source, isContextual);
    if (targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE &&
        result instanceof JSUnionOrIntersectionType) {
      saveResolveOptimized((JSUnionOrIntersectionType)result, targetKind);
    }
    assert result != null;
    return result;
  }

  private static @NotNull JSType createIntersectionLikeType(
    @NotNull Collection<? extends JSType> results,
    @NotNull JSTypeSource source,
    boolean isContextual) {
    // The rebuilt type keeps the original's kind: a contextual union stays a contextual union, and
    // every other type becomes an intersection.
    JSType type = isContextual
                  ? JSCompositeTypeFactory.createContextualUnionType(results, source)
                  : JSCompositeTypeFactory.createIntersectionType(results, source);
    assert type != null;
    return type;
  }

  /**
   * Members are mapped through getTypeOfType and nested composites of the same kind are flattened
   * into one level. For unions, empty types are dropped. For intersections, nulls, unknown types
   * and record types with no members are dropped. The kind-specific filters come next, then
   * deduplication. Lists of zero or one element are returned without deduplication.
   */
  static @NotNull List<? extends JSType> flattenAndDeduplicate(
    @NotNull Collection<? extends JSType> originalNestedTypes,
    @NotNull Set<JSUnionOrIntersectionType.OptimizedKind> currentOptimized,
    @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind,
    boolean isUnion) {

    boolean allowResolve = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE;
    StreamEx<? extends JSType> typesStream = !currentOptimized.isEmpty()
                                             ? StreamEx.of(originalNestedTypes)
                                             : flattenTypesStream(StreamEx.of(originalNestedTypes)
                                                                    .map(el -> getTypeOfType(el, allowResolve)),
                                                                  isUnion ? JSUnionType.class : JSIntersectionType.class).filter(
                                               el -> isUnion ? !isEmptyType(el) :
                                                     el != null &&
                                                     !(el instanceof JSUnknownType) &&
                                                     (!(el instanceof JSRecordType) || !((JSRecordType)el).getTypeMembers().isEmpty())
                                             );
    // For example, `string | null | undefined` with REMOVED_NULL_UNDEFINED leaves `[string]`,
    // which the caller unwraps to `string`.
    if (targetKind == JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED) {
      typesStream = typesStream.filter(el -> !JSTypeUtils.isNullOrUndefinedType(el));
    }
    else if (targetKind == JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_FALSY) {
      // REMOVED_FALSY drops every member that JSTypeCastUtil reports as falsy. The two filters are
      // exclusive: a single call applies at most one of them.
      typesStream = typesStream.filter(el -> !JSTypeCastUtil.isFalsy(el));
    }
    List<? extends JSType> types = typesStream.toList();
    if (types.size() <= 1) return types;
    // The resolving path keys members by resolved type id and merges decorations. The no-resolve
    // path falls back to pairwise equivalence checks.
    return allowResolve ? deduplicate(types, isUnion) : deduplicateNoResolve(types, isUnion);
  }

  /**
   * The first occurrence of each resolved id keeps its position, and later duplicates are merged
   * into it. In a union, an unknown member absorbs everything: `[A, unknown, B]` gives
   * `[unknown]`. In an intersection the unknown is skipped, so the same list gives `[A, B]`; it is
   * returned alone only when nothing else survives. A never member collapses an intersection to
   * `[never]`.
   */
  private static @NotNull List<JSType> deduplicate(@NotNull Collection<? extends JSType> types, boolean isUnion) {
    List<JSType> result = new ArrayList<>(types.size());
    TObjectIntHashMap<JSResolvedTypeId> indexes = new TObjectIntHashMap<>();
    JSUnknownType unknownType = null;
    for (final JSType newType : types) {
      if (newType instanceof JSUnknownType) {
        if (isUnion) {
          return Collections.singletonList(newType);
        }
        unknownType = (JSUnknownType)newType;
        continue;
      }
      else if (newType instanceof TypeScriptNeverJSTypeImpl && !isUnion) {
        return Collections.singletonList(newType);
      }

      // Decorated types are keyed by their undecorated original, so a decorated `T` and a plain
      // `T` occupy one slot and getReplacementType decides which form stays.
      final JSType forChecking = toTypeForCheckingDuplication(newType);
      final JSResolvedTypeId id = forChecking.getResolvedTypeId();
      if (!indexes.containsKey(id)) {
        indexes.put(id, result.size());
        result.add(newType);
      }
      else {
        int oldIndex = indexes.get(id);
        JSType oldType = result.get(oldIndex);
        // The replacement is written back only when it differs, leaving the list untouched in the
        // common case.
        JSType replacement = getReplacementType(oldType, newType);
        if (replacement != oldType) {
          result.set(oldIndex, replacement);
        }
      }
    }
    if (result.isEmpty() && unknownType != null) {
      return Collections.singletonList(unknownType);
    }
    return result;
  }

  /**
   * A plain duplicate beats a decorated one, because the decoration is dropped. Two decorated
   * duplicates with equal ids keep the old one. Otherwise only the decorations common to both
   * survive, for example `{X, Y}` and `{Y, Z}` give `{Y}`. A plain old type always stays.
   */
  private static @NotNull JSType getReplacementType(@NotNull JSType oldType, @NotNull JSType newType) {
    if (oldType instanceof JSDecoratedTypeImpl) {
      if (!(newType instanceof JSDecoratedTypeImpl)) {
        return newType;
      }

      if (newType.getResolvedTypeId().equals(oldType.getResolvedTypeId())) {
        return oldType;
      }

      JSDecoratedTypeImpl oldDecorated = (JSDecoratedTypeImpl)oldType;
      JSDecoratedTypeImpl newDecorated = (JSDecoratedTypeImpl)newType;
      Collection<JSDecoratedType.TypeDecoration> resultDecorators = ContainerUtil.intersection(oldDecorated.getDecorations(),
                                                                                               newDecorated.getDecorations());
      // EnumSet.copyOf on an empty collection that is not itself an EnumSet throws, so the
      // no-common-decoration case returns the bare original type before that call.
      if (resultDecorators.isEmpty()) {
        return oldDecorated.getOriginalType();
      }
      return new JSDecoratedTypeImpl(oldDecorated.getSource(), oldDecorated.getOriginalType(), EnumSet.copyOf(resultDecorators));
    }

    return oldType;
  }

  private static JSType toTypeForCheckingDuplication(@NotNull JSType type) {
    if (type instanceof JSDecoratedTypeImpl) {
      return ((JSDecoratedTypeImpl)type).getOriginalType();
    }
    return type;
  }

  /**
   * Quadratic: each member is compared with every kept member through isEquivalentTo, sharing one
   * ProcessingContext. The first of each set of equivalent members is kept, with no decoration
   * merging. Unknown members follow the same rules as in deduplicate.
   */
  private static @NotNull List<JSType> deduplicateNoResolve(@NotNull Collection<? extends JSType> types, boolean isUnion) {
    ProcessingContext context = new ProcessingContext();
    List<JSType> result = new ArrayList<>(types.size());
    JSUnknownType hasUnknown = null;
    for (final JSType fromCompare : types) {
      if (fromCompare instanceof JSUnknownType) {
        if (isUnion) {
          return Collections.singletonList(fromCompare);
        }
        hasUnknown = (JSUnknownType)fromCompare;
        continue;
      }
      if (result.stream().noneMatch(resultedType -> fromCompare.isEquivalentTo(resultedType, context, false))) {
        result.add(fromCompare);
      }
    }
    if (result.isEmpty() && hasUnknown != null) {
      return Collections.singletonList(hasUnknown);
    }
    return result;
  }

  /**
   * Only an exact match counts. A type cached for SIMPLE is still reprocessed when
   * REMOVED_NULL_UNDEFINED is requested.
   */
  private static boolean isResolvedOptimizedAcceptable(@NotNull Set<JSUnionOrIntersectionType.OptimizedKind> currentOptimized,
                                                       @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind) {
    return currentOptimized.contains(targetKind);
  }

  /**
   * Shortcuts run before any flattening. Identical references return type1, and an any side wins.
   * An empty side yields the other side. Without resolving, two named types with equal text are
   * treated as the same type. Only then are top-level unions of both sides flattened into one
   * list.
   */
  public static @NotNull JSType getCommonType(@NotNull JSType type1, @NotNull JSType type2, @Nullable JSTypeSource source,
                                              boolean allowResolve) {
    if (type1 == type2) return type1;
    if (type1 instanceof JSAnyType) return type1;
    if (type2 instanceof JSAnyType) return type2;
    if (isEmptyType(type1)) return type2;
    if (isEmptyType(type2)) return type1;
    if (!allowResolve && type1 instanceof JSNamedType && type2 instanceof JSNamedType &&
        type1.getTypeText().equals(type2.getTypeText())) return type1;

    final List<JSType> allCommonTypes = flattenTypes(Stream.of(type1, type2), JSUnionType.class);

    // Without an explicit source, the source of the union operand is preferred when only type2 is
    // a union. Otherwise type1's source is used.
    if(source == null) {
      source = !(type1 instanceof JSUnionType) && type2 instanceof JSUnionType ? type2.getSource() : type1.getSource();
    }

    return getCommonType(allCommonTypes,
                         source,
                         allowResolve
    );
  }

  /**
   * The target kind follows the source: NO_RESOLVE when resolving is off, SIMPLE for TypeScript,
   * and null/undefined removal otherwise. In JavaScript, for example, the common type of `string`
   * and `null` is `string`. Unlike the optimizer, an empty result is always never, even for
   * lenient sources.
   */
  public static @NotNull JSType getCommonType(@NotNull Collection<? extends JSType> allCommonTypes,
                                              @NotNull JSTypeSource source,
                                              boolean allowResolve) {
    JSUnionOrIntersectionType.OptimizedKind target = !allowResolve
                                                     ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE
                                                     : source.isTypeScript()
                                                       ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE
                                                       : JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED;

    // The empty cached set forces flattening, since these inputs were never optimized as a group.
    final Collection<? extends JSType> types = flattenAndDeduplicate(allCommonTypes, Collections.emptySet(), target, true);
    if (types.size() == 0) {
      return new TypeScriptNeverJSTypeImpl(source);
    }

    if (types.size() == 1) {
      final JSType type = types.iterator().next();
      assert type != null;
      return type;
    }

    return new JSCompositeTypeImpl(source, types);
  }

  /**
   * The kinds accumulate in one mutable EnumSet stored under KEY_RESOLVE_OPTIMIZED. The first call
   * creates it and later calls add to the same set in place, so a type can be marked for several
   * kinds.
   */
  private static void saveResolveOptimized(@NotNull JSUnionOrIntersectionType type,
                                           @NotNull JSUnionOrIntersectionType.OptimizedKind kind) {
    EnumSet<JSUnionOrIntersectionType.OptimizedKind> flag = (EnumSet<JSUnionOrIntersectionType.OptimizedKind>)type.getResolvedFlag(
      KEY_RESOLVE_OPTIMIZED);
    if (flag == null) {
      flag = EnumSet.of(kind);
      type.setResolvedFlag(KEY_RESOLVE_OPTIMIZED, flag);
    }
    else {
      flag.add(kind);
    }
  }

  /**
   * The members are stored by the base constructor; myAnyType is then computed from the stored
   * list returned by getTypes.
   */
  @ApiStatus.Internal
  public JSCompositeTypeImpl(@NotNull JSTypeSource source, @NotNull Collection<? extends JSType> _types) {
    super(source, _types);
    myAnyType = getTypes().stream().anyMatch(el -> el instanceof JSAnyType);
  }

  @ApiStatus.Internal
  public JSCompositeTypeImpl(@NotNull JSTypeSource source, JSType... _types) {
    this(source, Arrays.asList(_types));
  }

  /**
   * Members come from the character stream parsed by the base constructor, and the any flag is
   * computed the same way as in the collection constructor.
   */
  JSCompositeTypeImpl(@NotNull JSTypeSource source,
                      final @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
    myAnyType = getTypes().stream().anyMatch(el -> el instanceof JSAnyType);
  }

  @Override
  protected @NotNull String getTypeSeparator() {
    // Joins the members in the type text, for example `string|number`.
    return "|";
  }

  /**
   * The checks run from cheapest to most general: an any union accepts everything, and a boolean
   * union accepts boolean. Enums with literal members are expanded to unions first. An equivalent
   * member is a direct match. A union source is checked member-wise by checkAssignableComposite,
   * which checks every member when both sides are strict TypeScript or generics are being
   * processed. Any other source needs just one accepting member.
   */
  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    if (isAnyType()) {
      return true;
    }
    if (TypeScriptTypeRelations.isBooleanUnionType(this) && elementType instanceof JSBooleanType) {
      return true;
    }

    elementType = TypeScriptTypeRelations.getAsUnionTypeIfEnumWithLiterals(elementType);
    if (anyNestedTypeEqualsTo(elementType, processingContext)) {
      return true;
    }

    boolean processingInProgress = JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext);
    if (elementType instanceof JSUnionType) {
      boolean checkAll = isTypeScript() && isSourceStrict() && elementType.isSourceStrict() || processingInProgress;
      return JSTypeCastUtil.checkAssignableComposite(this, (JSUnionType)elementType, processingContext, checkAll);
    }
    else {
      return anyNestedTypeIsAssignableTo(elementType, processingContext);
    }
  }

  /**
   * Empty, null and undefined members are never asked. Outside generic processing the first
   * accepting member ends the scan. During generic processing the scan continues so later members
   * are checked too, but once a member has matched, members whose applying generics are all
   * already mapped are skipped.
   */
  private boolean anyNestedTypeIsAssignableTo(
    @NotNull JSType elementType,
    @Nullable ProcessingContext processingContext
  ) {
    boolean hasAssignable = false;
    final boolean isProcessingGenerics = JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext);
    for (JSType t : getTypes()) {
      if (!isEmptyType(t) &&
          !JSTypeUtils.isNullOrUndefinedType(t) &&
          !(isProcessingGenerics &&
            hasAssignable &&
            allGenericsMapped(t, processingContext)) // in case of union of generics we shouldn't check all types
          && t.isDirectlyAssignableType(elementType, processingContext)) {
        hasAssignable = true;
        if (!isProcessingGenerics) {
          return true;
        }
      }
    }
    return hasAssignable;
  }

  /**
   * Collects the ids of applying generic parameters anywhere inside the type and removes those
   * already present in the inferred mapping. A type with no such parameters counts as fully
   * mapped. It expects the context to hold a JSGenericMappings under ourGenericArgumentsMapKey,
   * and is reached only while generic processing is in progress.
   */
  private static boolean allGenericsMapped(@NotNull JSType originalType, @NotNull ProcessingContext context) {
    Set<JSTypeSubstitutor.JSTypeGenericId> allIDs = new HashSet<>();

    originalType.accept(new JSRecursiveTypeVisitor(false) {
      @Override
      public void visitJSGenericParameter(@NotNull JSType tt) {
        if (tt instanceof JSGenericParameterImpl) {
          if (((JSGenericParameterImpl)tt).isApplying()) {
            allIDs.add(((JSGenericParameterImpl)tt).getGenericId());
          }
        }
        super.visitJSGenericParameter(tt);
      }
    });

    JSGenericMappings mappings = (JSGenericMappings)context.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);

    Set<JSTypeSubstitutor.JSTypeGenericId> allInferredKeys = mappings.getMapping().keySet();
    allIDs.removeAll(allInferredKeys);
    return allIDs.isEmpty();
  }

  /**
   * Both sides pass through getRegularTypeOfLiteralType before the equivalence test. Null members
   * are skipped.
   */
  private boolean anyNestedTypeEqualsTo(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    JSType regularLiteralType = TypeScriptTypeRelations.getRegularTypeOfLiteralType(elementType);
    return getTypes().stream().anyMatch(
      type -> type != null && TypeScriptTypeRelations.getRegularTypeOfLiteralType(type).isEquivalentTo(regularLiteralType, processingContext)
    );
  }

  /**
   * A source-only change keeps the transformed members exactly as given. Otherwise nested unions
   * are flattened and the result is optimized without resolving, so a transform that produces
   * duplicates or a single member collapses accordingly.
   */
  @Override
  protected @NotNull JSType createType(@NotNull List<JSType> transformedTypes,
                                       @NotNull JSTypeSource newSource,
                                       boolean sourceOnly) {
    if (sourceOnly) {
      return new JSCompositeTypeImpl(newSource, transformedTypes);
    }
    JSType type = optimizeTypeIfComposite(
      new JSCompositeTypeImpl(newSource, this.flattenTypes(StreamEx.of(transformedTypes), this.getClass())),
      JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE);
    assert type != null;
    return type;
  }

  /**
   * The base class's simple result, when non-null, short-circuits the full union expansion.
   */
  @Override
  public @Nullable JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    final JSType result = getSimpleCompositeTypeResult();
    if (result != null) return result;

    return TypeScriptTypeRelations.expandUnionOrIntersectionType(this, context);
  }

  @Override
  protected boolean useCacheForRecordType() {
    return true;
  }

  /**
   * The type is first optimized with the null handling of its own context. If that leaves a
   * non-composite type, such as a single member, that type's record view is used instead.
   * Otherwise the first member's properties and call signatures become the candidates, and each is
   * kept only if every other member supplies it. For example, `{a: string, b: number} | {a:
   * boolean}` gives `{a: string | boolean}`. No members yields an empty record.
   */
  @Override
  protected @NotNull JSRecordType asRecordTypeNoCache() {
    JSType rawTypeToProcess = optimizeTypeForSubstitute(this, getSourceElement());
    if (!(rawTypeToProcess instanceof JSCompositeTypeImpl)) {
      return rawTypeToProcess.asRecordType();
    }
    JSCompositeTypeImpl typeToProcess = (JSCompositeTypeImpl)rawTypeToProcess;
    Collection<JSRecordType> resolvedTypes = typeToProcess.getNestedTypesAsRecordType();
    if (resolvedTypes.isEmpty()) {
      return new JSRecordTypeImpl(getSource(), ContainerUtil.emptyList());
    }

    JSRecordType item = ContainerUtil.getFirstItem(resolvedTypes);
    // The first member is removed so it is not merged with itself. This requires
    // getNestedTypesAsRecordType to return a mutable collection.
    resolvedTypes.remove(item);
    assert item != null;

    List<JSRecordType.TypeMember> resultMembers = new ArrayList<>();
    for (JSRecordType.TypeMember member : item.getTypeMembers()) {
      ProgressManager.checkCanceled();
      if (member instanceof JSRecordType.PropertySignature) {
        addCommonPropertyMember(resolvedTypes, resultMembers, (JSRecordType.PropertySignature)member);
      }
    }
    addCommonCallSignatureMembers(resolvedTypes, resultMembers, item.getCallSignatures());
    return new JSRecordTypeImpl(getSource(), resultMembers);
  }

  /**
   * Needs a valid source element, because the merge depends on its dialect. The first member's
   * signatures are split into construct and call kinds. Each kind gets a table whose row 0 holds
   * the first member's signatures and whose later rows hold each other member's. A kind is dropped
   * entirely once some member has no signature of that kind. If a kind survived but merging
   * produced nothing, generic function members from TypeScriptUtil are used instead.
   */
  private void addCommonCallSignatureMembers(@NotNull Collection<JSRecordType> typesToMerge,
                                             @NotNull List<JSRecordType.TypeMember> resultMembers,
                                             @NotNull List<JSRecordType.CallSignature> callSignatures) {
    if (callSignatures.isEmpty()) return;
    PsiElement element = getSource().getSourceElement();
    if (element == null || !element.isValid()) {
      return;
    }
    ProgressManager.checkCanceled();

    List<JSRecordType.CallSignature> toProcessNewSignatures = new SmartList<>();
    List<JSRecordType.CallSignature> toProcessCallSignatures = new SmartList<>();
    for (JSRecordType.CallSignature signature : callSignatures) {
      (signature.hasNew() ? toProcessNewSignatures : toProcessCallSignatures).add(signature);
    }

    boolean collectNew = !toProcessNewSignatures.isEmpty();
    boolean collectCall = !toProcessCallSignatures.isEmpty();
    List<List<JSRecordType.CallSignature>> newTable = collectNew ? createTable(toProcessNewSignatures) : ContainerUtil.emptyList();
    List<List<JSRecordType.CallSignature>> callTable = collectCall ? createTable(toProcessCallSignatures) : ContainerUtil.emptyList();
    for (JSRecordType type : typesToMerge) {
      List<JSRecordType.CallSignature> signatures = type.getCallSignatures();
      // The flag is reassigned from addToTable, so once one member lacks this kind, no later rows
      // are appended and the kind is not emitted.
      if (collectCall) {
        collectCall = addToTable(callTable, signatures, false);
      }
      if (collectNew) {
        collectNew = addToTable(newTable, signatures, true);
      }
    }
    int before = resultMembers.size();
    if (collectCall) {
      resultMembers.addAll(JSCompositeTypeImpl.getUnionSignatures(callTable, element));
    }
    if (collectNew) {
      resultMembers.addAll(JSCompositeTypeImpl.getUnionSignatures(newTable, element));
    }
    if ((collectCall || collectNew) && before == resultMembers.size()) {
      JSRecordType functionTypeMembers = TypeScriptUtil.getFunctionTypeMembers(getSource().getSourceElement());
      if (functionTypeMembers != null) {
        resultMembers.addAll(functionTypeMembers.getTypeMembers());
      }
    }
  }

  /**
   * The row is appended even when empty; the return value tells the caller whether this member has
   * signatures of the requested kind.
   */
  private static boolean addToTable(@NotNull List<List<JSRecordType.CallSignature>> callTable,
                                    @NotNull List<JSRecordType.CallSignature> signatures, boolean hasNew) {
    List<JSRecordType.CallSignature> collected = getSignaturesWithKind(signatures, hasNew);
    callTable.add(collected);
    return !collected.isEmpty();
  }

  private static @NotNull List<JSRecordType.CallSignature> getSignaturesWithKind(@NotNull List<JSRecordType.CallSignature> signatures,
                                                                                 boolean hasNew) {
    return ContainerUtil.filter(signatures, signature -> signature.hasNew() == hasNew);
  }

  /**
   * Returns a growable list seeded with the first member's row, because addToTable appends one row
   * per remaining member.
   */
  private static List<List<JSRecordType.CallSignature>> createTable(@NotNull List<JSRecordType.CallSignature> value) {
    List<List<JSRecordType.CallSignature>> result = new ArrayList<>();
    result.add(value);
    return result;
  }

  /**
   * Rows are scanned in order, and a signature already covered by a result entry is skipped. Its
   * matches across the table, starting at row i, are merged into one function type through
   * getCommonFunctionType. A generic candidate stops the merge for that group. It is queued for
   * the end when it is the first match or merged successfully, and dropped when its merge failed.
   * A non-generic candidate that fails to merge is left out of the merged type. A single generic
   * match is also deferred, so generic signatures always follow the others. No dialect gives an
   * empty list.
   */
  public static @NotNull List<JSRecordType.CallSignature> getUnionSignatures(
    @NotNull List<? extends List<JSRecordType.CallSignature>> signatureTable,
    @NotNull PsiElement context) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(context);
    if (holder == null) {
      return ContainerUtil.emptyList();
    }
    List<JSRecordType.CallSignature> result = new ArrayList<>();
    List<JSRecordType.CallSignature> postponed = new ArrayList<>();
    for (int i = 0; i < signatureTable.size(); i++) {
      List<JSRecordType.CallSignature> signatures = signatureTable.get(i);
      for (JSRecordType.CallSignature signature : signatures) {
        if (!result.isEmpty() && TypeScriptSignatureChooser.findMatchedSignature(result, signature, false, true) != null) {
          continue;
        }
        List<JSRecordType.CallSignature> matchingSignatures = TypeScriptSignatureChooser.findMatchingSignatures(signatureTable, signature, i);
        if (matchingSignatures.size() > 1) {
          JSRecordType.CallSignature callSignature = matchingSignatures.get(0);
          JSFunctionType type = callSignature.getFunctionType();
          boolean postponedAdd = false;
          for (JSRecordType.CallSignature matchingSignature : matchingSignatures) {
            JSFunctionType candidate = matchingSignature.getFunctionType();
            if (type != candidate) {
              // A failed merge with a non-generic candidate leaves the accumulated type as it is,
              // and the loop continues with the next candidate.
              JSFunctionType commonFunctionType = getCommonFunctionType(type, candidate, holder);
              if (commonFunctionType != null) {
                type = commonFunctionType;
              }
              else if (candidate.hasGenericArguments()) {
                postponedAdd = true;
                break;
              }
            }
            if (candidate.hasGenericArguments()) {
              postponed.add(matchingSignature);
              postponedAdd = true;
              break;
            }
          }
          if (!postponedAdd)
            result.add(new JSRecordTypeImpl.CallSignatureImpl(callSignature.hasNew(), type));
        }
        else if (matchingSignatures.size() == 1) {
          JSRecordType.CallSignature callSignature = matchingSignatures.get(0);
          JSFunctionType type = callSignature.getFunctionType();
          if (type.hasGenericArguments()) {
            postponed.add(callSignature);
          }
          else {
            result.add(callSignature);
          }
        }
      }
    }
    result.addAll(postponed);
    return result;
  }

  /**
   * Equivalent types return lType. Otherwise the shared argument range decides how many parameters
   * the result has, and -1 means incompatible arity, so null. Where one side lacks a parameter, or
   * only one side is a rest parameter, that side's rest element type is used. The result is
   * optional, explicit or rest only when both sides are. Parameter and return types are merged per
   * dialect, and the source is lType's.
   */
  private static @Nullable JSFunctionType getCommonFunctionType(@NotNull JSFunctionType lType, @NotNull JSFunctionType rType,
                                                                @NotNull DialectOptionHolder holder) {
    if (rType.isEquivalentTo(lType, null)) return lType;
    int count = getIntersectionParameters(lType, rType);
    if (count == -1) return null;
    List<JSParameterTypeDecorator> lParameters = lType.getParameters();
    List<JSParameterTypeDecorator> rParameters = rType.getParameters();
    List<JSParameterTypeDecorator> resultParameters = new ArrayList<>();
    int lLength = lParameters.size();
    int rLength = rParameters.size();
    for (int i = 0; i < count; i++) {
      JSParameterTypeDecorator lDecorator = lLength > i ? lParameters.get(i) : null;
      JSParameterTypeDecorator rDecorator = rLength > i ? rParameters.get(i) : null;
      JSType lParameterType = lDecorator == null || lDecorator.isRest() && (rDecorator != null && !rDecorator.isRest())
                              ? getRestComponentType(lParameters) : lDecorator.getSimpleType();
      JSType rParameterType = rDecorator == null || rDecorator.isRest() && (lDecorator != null && !lDecorator.isRest())
                              ? getRestComponentType(rParameters) : rDecorator.getSimpleType();
      // Each missing decorator borrows the other side's. Both can be absent only in an
      // inconsistent state, which is logged before returning null.
      if (lDecorator == null) lDecorator = rDecorator;
      if (rDecorator == null) rDecorator = lDecorator;
      if (rDecorator == null) {
        Logger.getInstance(JSCompositeTypeImpl.class)
          .error("Incorrect state in signature merging \n" +
                 "ltype: " +
                 lType.getTypeText(JSType.TypeTextFormat.PRESENTABLE) +
                 "\n" +
                 "rtype: " +
                 rType.getTypeText(JSType.TypeTextFormat.PRESENTABLE)
          );
        return null;
      }
      JSType parameterType = getCommonTypeWithDialect(holder, lParameterType, rParameterType);
      boolean isOptional = lDecorator.isOptional() && rDecorator.isOptional();
      boolean explicit = rDecorator.isExplicitlyDeclared() && lDecorator.isExplicitlyDeclared();
      boolean isRest = lDecorator.isRest() && rDecorator.isRest();
      resultParameters.add(new JSParameterTypeDecoratorImpl(parameterType, isOptional, isRest, explicit));
    }

    JSType lReturnType = lType.getReturnType();
    JSType rReturnType = rType.getReturnType();
    JSType resultReturn = getCommonTypeWithDialect(holder, lReturnType, rReturnType);
    return new JSFunctionTypeImpl(lType.getSource(), resultParameters, resultReturn);
  }

  /**
   * Intersects the two [min, max] argument ranges. For example, [1, 3] and [2, MAX] give min 3 and
   * max 2, so 3. An empty overlap gives -1 and a single point gives that value. When both maxima
   * are Integer.MAX_VALUE, the shorter declared parameter list bounds the count instead.
   */
  private static int getIntersectionParameters(JSFunctionType commonCurrent, JSFunctionType type) {
    List<JSParameterTypeDecorator> commonCurrentParameters = commonCurrent.getParameters();
    List<JSParameterTypeDecorator> typeParameters = type.getParameters();
    final int max1 = TypeScriptSignatureChooser.getMaxArgumentCount(commonCurrentParameters);
    final int max2 = TypeScriptSignatureChooser.getMaxArgumentCount(typeParameters);
    final int commonMaxLength = Math.min(max1, max2);
    final int min1 = TypeScriptSignatureChooser.getMinArgumentCount(commonCurrentParameters);
    final int min2 = TypeScriptSignatureChooser.getMinArgumentCount(typeParameters);
    final int commonMinLength = Math.max(min1, min2);
    if (commonMinLength > commonMaxLength) {
      return -1;
    }
    if (commonMaxLength == commonMinLength) {
      return commonMaxLength;
    }

    return commonMaxLength == Integer.MAX_VALUE ? Math.min(commonCurrentParameters.size(), typeParameters.size()) : commonMaxLength;
  }

  /**
   * Only a typed rest parameter in last position counts; its indexable component type, such as the
   * element type of an array, is returned. An empty list gives null.
   */
  private static @Nullable JSType getRestComponentType(@NotNull List<JSParameterTypeDecorator> parameters) {
    int size = parameters.size();
    if (size == 0) return null;
    JSParameterTypeDecorator last = parameters.get(size - 1);
    return last.isRest() && last.getSimpleType() != null
           ? JSTypeUtils.getIndexableComponentType(last.getSimpleType()) : null;
  }

  /**
   * When both sides are present their common type is used. If that is null or a side is missing,
   * the non-null side is returned, preferring lType. Both null gives null.
   */
  private static @Nullable JSType getCommonTypeWithDialect(@Nullable DialectOptionHolder holder,
                                                           @Nullable JSType lType,
                                                           @Nullable JSType rType) {
    JSType parameterType = null;
    if (lType != null && rType != null) {
      parameterType = JSTypeUtils.getCommonType(lType, rType, holder, true);
    }
    return parameterType != null ? parameterType : lType == null ? rType : lType;
  }

  /**
   * Gathers the property's type from every other member. A member without the property but with a
   * string indexer contributes the indexer's member type. A member with neither drops the property
   * entirely by returning early. The result is optional if any member is optional and readonly if
   * any is const. Source elements from all members form a Union member source.
   */
  private void addCommonPropertyMember(@NotNull Collection<JSRecordType> typesToMerge,
                                       @NotNull List<JSRecordType.TypeMember> resultMembers,
                                       @NotNull JSRecordType.PropertySignature currentProperty) {
    ProgressManager.checkCanceled();
    List<JSType> commonTypes = new ArrayList<>();
    final JSType startType = currentProperty.getJSType();
    ContainerUtil.addIfNotNull(commonTypes, startType);
    final String memberName = currentProperty.getMemberName();
    JSRecordType.MemberSource source = currentProperty.getMemberSource();
    List<PsiElement> allProps = new ArrayList<>(source.getAllSourceElements());
    boolean isOptional = currentProperty.isOptional();
    boolean isReadonly = currentProperty.isConst();

    // Once any member types the property as any, later member types are no longer collected and
    // the merged type is that any.
    JSAnyType anyType = startType instanceof JSAnyType ? (JSAnyType)startType : null;
    for (JSRecordType resolvedType : typesToMerge) {
      ProgressManager.checkCanceled();
      final JSRecordType.PropertySignature signature = resolvedType.findPropertySignature(memberName);

      if (signature == null) {
        // Only a string-keyed index signature can stand in for the property; it leaves the
        // optional flag unchanged.
        JSRecordType.IndexSignature indexer = resolvedType.findIndexer(JSRecordType.IndexSignatureKind.STRING);
        if (indexer != null) {
          commonTypes.add(indexer.getMemberType());
        }
        else {
          return;
        }
      }
      else if (currentProperty != signature) {
        if (signature.isOptional()) isOptional = true;
        if (signature.isConst()) isReadonly = true;
        final JSType type = signature.getJSType();

        if (anyType == null) {
          if (type instanceof JSAnyType) {
            anyType = (JSAnyType)type;
          }
          else {
            ContainerUtil.addIfNotNull(commonTypes, type);
          }
        }
        allProps.addAll(signature.getMemberSource().getAllSourceElements());
      }
    }

    // The merge uses the TypeScript/JavaScript null handling of getCommonType, so in a JavaScript
    // source `string | null` members merge to `string`.
    JSType commonType = anyType != null ? anyType : getCommonType(commonTypes, getSource(), true);
    String name = currentProperty.getMemberName();
    JSRecordType.MemberSource memberSource = JSRecordMemberSourceFactory.createSource(allProps, JSRecordType.MemberSourceKind.Union);
    resultMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, commonType, isOptional, isReadonly, memberSource));
  }

  @Override
  public final boolean isAnyType() {
    return myAnyType;
  }

  @Override
  protected boolean skipTypeFromPresentable(JSType t) {
    // Never members are left out of the presentable text, so `string | never` is shown as
    // `string`.
    return t instanceof TypeScriptNeverJSTypeImpl;
  }
}
