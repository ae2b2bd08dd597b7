/*
 * Builds, simplifies and queries union types of JavaScript and TypeScript values, and shares its
 * simplification path with intersection types. optimizeTypeIfComposite may first distribute a
 * type, then flattens nested composites of the same kind, drops empty members, optionally removes
 * null, undefined or falsy members and deduplicates. What is left is unwrapped, turned into any or
 * never, or rebuilt as a union or intersection. Each result is tagged with the optimization kind
 * it satisfies, so a later call with that kind returns it at once. substituteCompositeImpl
 * collapses a union into one record type that keeps only the properties and call or construct
 * signatures that every member shares, merging signatures parameter by parameter.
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
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import gnu.trove.TObjectIntHashMap;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Union type whose members are printed joined by "|"; the constructors store members as given, so
 * flattening and deduplication are done beforehand by the static helpers.
 */
public final class JSCompositeTypeImpl extends JSCompositeTypeBaseImpl implements JSUnionType {
  public static final int TYPES_NUMBER_LIMIT = 5;
  /**
   * True when any direct member is JSAnyType; computed once in every constructor and makes the
   * union accept any element type in isDirectlyAssignableTypeImpl.
   */
  private final boolean myAnyType;

  @Contract("!null -> !null")
  public static JSType optimizeTypeIfComposite(final @Nullable JSType currentType) {
    // Uses the simple kind, so null and undefined members are kept.
    return optimizeTypeIfComposite(currentType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE);
  }

  /**
   * With a context element and strictNullChecks off, null and undefined members are removed; a
   * null context, as passed by substituteCompositeImpl, always gets the simple kind.
   */
  public static @NotNull JSType optimizeTypeForSubstitute(@NotNull JSType currentType, final @Nullable PsiElement context) {
    return optimizeTypeIfComposite(
      currentType,
      context != null && !TypeScriptConfigUtil.strictNullChecks(context)
      ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED
      : JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE
    );
  }

  @Contract("!null,_->!null")
  public static JSType optimizeTypeIfComposite(final @Nullable JSType currentType, @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind) {
    JSType currentType1 = currentType;
    // Distribution runs only when resolving is allowed; under OPTIMIZED_NO_RESOLVE a distributed
    // type is returned untouched unless it is itself a union or intersection.
    if (currentType1 instanceof JSDistributedType && targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE) {
      currentType1 = ((JSDistributedType)currentType1).distributeType();
    }
    // Every non-composite value, including null, comes back unchanged, which is what the contract
    // promises.
    if (!(currentType1 instanceof JSUnionOrIntersectionType)) return currentType1;
    final JSUnionOrIntersectionType unionOrIntersection = (JSUnionOrIntersectionType) currentType1;
    return optimizeTypeIfUnionOrIntersection(unionOrIntersection, targetKind);
  }

  @Contract("!null,_ -> !null")
  private static JSType optimizeTypeIfUnionOrIntersection(@NotNull final JSUnionOrIntersectionType currentType,
                                                          @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind) {
    boolean allowResolve = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE;
    // Under no-resolve the recorded kinds are ignored and replaced by an empty set, so neither the
    // early return nor the skip-flattening branch of flattenAndDeduplicate can apply.
    Set<JSUnionOrIntersectionType.OptimizedKind> currentOptimized = allowResolve
                                                                    ? currentType.getResolvedOptimized()
                                                                    : Collections.emptySet();

    // Memo hit: the same object was already optimized for exactly this kind by
    // saveResolveOptimized.
    if (isResolvedOptimizedAcceptable(currentOptimized, targetKind)) {
      return currentType;
    }

    boolean isUnion = currentType.isUnionType();
    // Weak types are non-strict or non-TypeScript; only they turn an empty result into any instead
    // of never.
    boolean isWeakType = !currentType.getSource().isStrict() || !currentType.isTypeScript();
    List<JSType> originalTypes = currentType.getTypes();
    List<JSType> results = flattenAndDeduplicate(originalTypes, currentOptimized, targetKind, isUnion);

    // A single survivor is returned bare, so string|string or string|null under null removal
    // becomes plain string.
    if (results.size() == 1) {
      return results.get(0);
    }

    final JSTypeSource source = currentType.getSource();
    // Empty happens when every member was empty or filtered out, e.g. null|undefined optimized
    // with OPTIMIZED_REMOVED_NULL_UNDEFINED.
    if (results.isEmpty()) {
      return isWeakType ? JSAnyType.get(currentType.getSourceElement(), false) : new TypeScriptNeverJSTypeImpl(source);
    }

    if (isUnion) {
      // If flattening kept the same instances in the same order, the original object is reused so
      // the recorded kind lands on it and later calls hit the memo.
      final JSUnionOrIntersectionType result = ContainerUtil.equalsIdentity(results, originalTypes)
                                               ? currentType
                                               : new JSCompositeTypeImpl(source, results);
      if (allowResolve) saveResolveOptimized(result, targetKind);
      return result;
    }

    // Only intersections (and contextual unions) reach this point.
    return normalizeAndOptimizeIntersection(currentType, results, targetKind, source);
  }

  private static @NotNull JSType normalizeAndOptimizeIntersection(final @NotNull JSUnionOrIntersectionType currentType,
                                                                  final @NotNull List<JSType> results,
                                                                  final @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind,
                                                                  @NotNull final JSTypeSource source) {
    final boolean allowResolve = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE;
    final boolean isContextual = currentType instanceof JSContextualUnionTypeImpl;
    // When resolving is allowed every member has its aliases expanded recursively before
    // normalization; the last argument is false only for contextual unions.
    final JSType normalized =
      JSCompositeTypeFactory.normalizeIfPossible(allowResolve
                                                 ? StreamEx.of(results).map(el -> TypeScriptTypeRelations.expandAliasesRecursive(el)).toList()
                                                 : results,
                                                 source,
                                                 allowResolve,
                                                 !isContextual);

    if (normalized != null) {
      // A normalized type is optimized again with the same kind, since it may be a fresh composite
      // that still needs flattening.
      return optimizeTypeIfComposite(normalized, targetKind);
    }

    return setTargetAndReturnIntersection(currentType, results, targetKind, source, isContextual);
  }

  private static @NotNull JSType setTargetAndReturnIntersection(@NotNull JSUnionOrIntersectionType currentType,
                                                                @NotNull List<JSType> results,
                                                                @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind,
                                                                @NotNull JSTypeSource source,
                                                                boolean isContextual) {
    final JSUnionOrIntersectionType result = ContainerUtil.equalsIdentity(results, currentType.getTypes())
                                             ? currentType
                                             : createIntersectionLikeType(results, source, isContextual);
    if (targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE) {
      saveResolveOptimized(result, targetKind);
    }

    return result;
  }

  private static @NotNull JSUnionOrIntersectionType createIntersectionLikeType(@NotNull List<JSType> results,
                                                                               @NotNull JSTypeSource source,
                                                                               boolean isContextual) {
    // A contextual union input stays contextual when rebuilt; everything else becomes a plain
    // intersection.
    return isContextual
           ? new JSContextualUnionTypeImpl(source, results)
           : new JSIntersectionTypeImpl(source, results);
  }

  /**
   * Produces the simplified member list for a union when isUnion is true and for an intersection
   * otherwise. When some kind is already recorded the members are taken as already flat; otherwise
   * each member goes through getTypeOfType and nested composites of the same kind are spliced in.
   * Empty types are dropped, then null/undefined or falsy members are filtered for the two removal
   * kinds, then duplicates are removed, by resolved identity or, under no-resolve, by structural
   * equivalence.
   */
  static @NotNull List<JSType> flattenAndDeduplicate(final @NotNull Collection<? extends JSType> originalNestedTypes,
                                                     final @NotNull Set<JSUnionOrIntersectionType.OptimizedKind> currentOptimized,
                                                     final @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind,
                                                     boolean isUnion) {
    final boolean allowResolve = targetKind != JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE;

    List<JSType> types;
    if (!currentOptimized.isEmpty()) {
      // The caller's list may be used directly and even returned as-is when it holds at most one
      // member and no filtering applies.
      types = originalNestedTypes instanceof List ? (List<JSType>)originalNestedTypes : ContainerUtil.newArrayList(originalNestedTypes);
    }
    else {
      types = flattenTypesStream(StreamEx.of(originalNestedTypes).map(el -> getTypeOfType(el, allowResolve)), isUnion ? JSUnionType.class : JSIntersectionType.class)
        .filter(el -> !isEmptyType(el))
        .toList();
    }

    // Example: string|null|undefined with OPTIMIZED_REMOVED_NULL_UNDEFINED leaves [string]; with
    // OPTIMIZED_REMOVED_FALSY every member judged falsy by JSTypeCastUtil is dropped instead.
    if ((targetKind == JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED || targetKind == JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_FALSY) && !types.isEmpty()) {
      types = StreamEx.of(types).filter(el -> targetKind == JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_FALSY
                                              ? !JSTypeCastUtil.isFalsy(el)
                                              : !isNullOrUndefinedType(el)).toList();
    }

    // Zero or one member cannot hold duplicates.
    if (types.size() <= 1) {
      return types;
    }

    return allowResolve ? deduplicate(types, isUnion) : deduplicateNoResolve(types, isUnion);
  }

  /**
   * Keeps the first occurrence of each resolved type id at its original position; later duplicates
   * can only change that slot through getReplacementType. In a union any unknown member makes the
   * whole result that unknown; in an intersection unknowns are dropped unless nothing else
   * remains.
   */
  private static @NotNull List<JSType> deduplicate(final @NotNull List<JSType> types, boolean isUnion) {
    List<JSType> result = ContainerUtil.newArrayListWithCapacity(types.size());
    // Maps each resolved type id to its slot in result, so each duplicate lookup costs one map
    // probe instead of a scan.
    TObjectIntHashMap<JSResolvedTypeId> indexes = new TObjectIntHashMap<>();

    JSUnknownType hasUnknown = null;
    for (JSType newType : types) {
      if (newType instanceof JSUnknownType) {
        if (isUnion) {
          return Collections.singletonList(newType);
        }
        hasUnknown = (JSUnknownType)newType;
        continue;
      }

      // Decorations are stripped before taking the id, so a decorated and a plain form of the same
      // type count as duplicates.
      JSType forChecking = toTypeForCheckingDuplication(newType);
      JSResolvedTypeId id = forChecking.getResolvedTypeId();

      if (!indexes.containsKey(id)) {
        indexes.put(id, result.size());
        result.add(newType);
        continue;
      }

      int oldIndex = indexes.get(id);
      JSType oldType = result.get(oldIndex);
      // Example: a decorated string already kept and a plain string arriving puts the plain string
      // in that slot.
      JSType replacement = getReplacementType(oldType, newType);
      if (replacement != oldType) {
        result.set(oldIndex, replacement);
      }
    }

    if (result.isEmpty() && hasUnknown != null) {
      return Collections.singletonList(hasUnknown);
    }
    return result;
  }

  /**
   * Decides what a kept slot holds after a duplicate arrives. A plain old type always stays. A
   * decorated old type gives way to a plain new one, stays if the new one has the same resolved
   * id, and otherwise keeps only the decorations the new type lacks. Example: old with two
   * decorations, new carrying one of them, gives the original type with the other decoration; if
   * none remain the bare original type is used.
   */
  private static @NotNull JSType getReplacementType(@NotNull JSType oldType, @NotNull JSType newType) {
    if (oldType instanceof JSDecoratedTypeImpl) {
      if (!(newType instanceof JSDecoratedTypeImpl)) {
        return newType;
      }
      else if (newType.getResolvedTypeId().equals(oldType.getResolvedTypeId())) {
        return oldType;
      }
      else {
        JSDecoratedTypeImpl oldDecorated = (JSDecoratedTypeImpl)oldType;
        JSDecoratedTypeImpl newDecorated = (JSDecoratedTypeImpl)newType;
        EnumSet<JSDecoratedTypeImpl.TypeDecoration> resultDecorators = EnumSet.copyOf(oldDecorated.getDecorations());
        resultDecorators.removeAll(newDecorated.getDecorations());
        if (resultDecorators.isEmpty()) {
          return oldDecorated.getOriginalType();
        }
        else {
          return new JSDecoratedTypeImpl(oldDecorated.getSource(), oldDecorated.getOriginalType(), resultDecorators);
        }
      }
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
   * Used when resolving is not allowed: each member is compared with every member already kept
   * through isEquivalentTo, quadratic in the member count, and is added only if none matches. A
   * single ProcessingContext is shared by all comparisons. Unknown members follow the same union
   * and intersection rules as deduplicate.
   */
  private static @NotNull List<JSType> deduplicateNoResolve(@NotNull List<JSType> types, boolean isUnion) {
    ProcessingContext context = new ProcessingContext();
    List<JSType> result = ContainerUtil.newArrayListWithCapacity(types.size());

    JSUnknownType hasUnknown = null;
    compareTypes:
    for (JSType fromCompare : types) {
      if (fromCompare instanceof JSUnknownType) {
        if (isUnion) {
          return Collections.singletonList(fromCompare);
        }
        hasUnknown = (JSUnknownType)fromCompare;
      }
      else {
        for (JSType resultedType : result) {
          if (fromCompare.isEquivalentTo(resultedType, context, false)) {
            // The labelled continue skips the add below as soon as one kept member is equivalent.
            continue compareTypes;
          }
        }

        result.add(fromCompare);
      }
    }

    if (result.isEmpty() && hasUnknown != null) {
      return Collections.singletonList(hasUnknown);
    }
    return result;
  }

  private static boolean isResolvedOptimizedAcceptable(@NotNull Set<JSUnionOrIntersectionType.OptimizedKind> currentOptimized,
                                                       @NotNull JSUnionOrIntersectionType.OptimizedKind targetKind) {
    // Only an exact kind counts: a type tagged OPTIMIZED_SIMPLE is optimized again when
    // OPTIMIZED_REMOVED_NULL_UNDEFINED is requested.
    return currentOptimized.contains(targetKind);
  }

  /**
   * Pairwise common type with shortcuts tried in order: the same instance, an any on either side,
   * an empty or null/undefined side that yields the other one, and, without resolving, two named
   * types with equal text. Otherwise both sides are flattened, splicing in JSCompositeTypeImpl
   * members only, and passed to the collection overload.
   */
  @Deprecated
  public static @NotNull JSType getCommonType(@NotNull JSType type1, @NotNull JSType type2, @Nullable JSTypeSource source, boolean allowResolve) {
    if (type1 == type2) return type1;
    if (type1 instanceof JSAnyType) return type1;
    if (type2 instanceof JSAnyType) return type2;
    if (isEmptyType(type1) || isNullOrUndefinedType(type1)) return type2;
    if (isEmptyType(type2) || isNullOrUndefinedType(type2)) return type1;

    if (!allowResolve && type1 instanceof JSNamedType && type2 instanceof JSNamedType && type1.getTypeText().equals(type2.getTypeText())) {
      return type1;
    }

    List<JSType> allCommonTypes = flattenTypes(Stream.of(type1, type2), JSCompositeTypeImpl.class);
    if (source == null) {
      // Example: with type1 plain and type2 a union, type2's source is used; in every other case
      // type1's source is used.
      source = (type1 instanceof JSCompositeTypeImpl) || !(type2 instanceof JSCompositeTypeImpl) ? type1.getSource() : type2.getSource();
    }

    return getCommonType(allCommonTypes, source, allowResolve);
  }

  @NotNull
  public static JSType getCommonType(@NotNull Collection<? extends JSType> allCommonTypes, @NotNull JSTypeSource source, boolean allowResolve) {
    // Without resolving nothing is filtered; TypeScript sources keep null and undefined, while
    // other sources drop them, so string|null there becomes string.
    final JSUnionOrIntersectionType.OptimizedKind target = !allowResolve
                                                           ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_NO_RESOLVE
                                                           : source.isTypeScript()
                                                             ? JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_SIMPLE
                                                             : JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED;

    // Always flattened as a union, and with an empty recorded set, so the members are fully
    // flattened.
    List<JSType> types = flattenAndDeduplicate(allCommonTypes, Collections.emptySet(), target, true);

    if (types.size() == 0) {
      // Unlike the optimize path, an empty result is never here even for non-TypeScript sources.
      return new TypeScriptNeverJSTypeImpl(source);
    }

    if (types.size() == 1) {
      return types.get(0);
    }

    return new JSCompositeTypeImpl(source, types);
  }

  /**
   * Adds kind to the set stored on the type under KEY_RESOLVE_OPTIMIZED, creating it on first use
   * and mutating that stored set in place afterwards, so one type can accumulate several kinds.
   */
  private static void saveResolveOptimized(@NotNull JSUnionOrIntersectionType type,
                                           @NotNull JSUnionOrIntersectionType.OptimizedKind kind) {
    EnumSet<JSUnionOrIntersectionType.OptimizedKind> flag = type.getResolvedFlag(KEY_RESOLVE_OPTIMIZED);
    if (flag == null) {
      flag = EnumSet.of(kind);
      type.setResolvedFlag(KEY_RESOLVE_OPTIMIZED, flag);
    }
    else {
      flag.add(kind);
    }
  }

  public JSCompositeTypeImpl(final @NotNull JSTypeSource source, final @NotNull Collection<? extends JSType> _types) {
    super(source, _types);
    myAnyType = getTypes().stream().anyMatch(el -> el instanceof JSAnyType);
  }

  public JSCompositeTypeImpl(final @NotNull JSTypeSource source, final JSType... _types) {
    super(source, _types);
    myAnyType = getTypes().stream().anyMatch(el -> el instanceof JSAnyType);
  }

  /**
   * Builds the union from a character stream through the base class; the any flag is computed from
   * whatever members it yields.
   */
  protected JSCompositeTypeImpl(final @NotNull JSTypeSource source, final @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
    myAnyType = getTypes().stream().anyMatch(el -> el instanceof JSAnyType);
  }

  @Override
  protected @NotNull String getTypeSeparator() {
    return "|";
  }

  /**
   * Checks are tried from cheapest to costliest: a member of type any accepts everything, an enum
   * with literals is first turned into a union, then a member equal to the element type. A union
   * element goes to checkAssignableComposite, requiring all of its members when both sides are
   * strict TypeScript or generic evaluation is running. Any other element needs one accepting
   * member.
   */
  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, final @NotNull ProcessingContext processingContext) {
    if (isAnyType()) return true;

    elementType = TypeScriptTypeRelations.getAsUnionTypeIfEnumWithLiterals(elementType);

    if (anyNestedTypeEqualsTo(elementType, processingContext)) return true;

    final boolean processingInProgress = JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext);
    if (elementType instanceof JSUnionType) {
      boolean checkAll = (isTypeScript() && isSourceStrict() && elementType.isSourceStrict())
                         || processingInProgress;

      return JSTypeCastUtil.checkAssignableComposite(this, (JSUnionType)elementType, processingContext, checkAll);
    }

    return anyNestedTypeIsAssignableTo(elementType, processingContext);
  }

  private boolean anyNestedTypeIsAssignableTo(@NotNull JSType elementType,
                                              final @Nullable ProcessingContext processingContext) {
    for (JSType t : getTypes()) {
      // Empty, null and undefined members are skipped here, so they can accept an element only
      // through the equality check above.
      if (!isEmptyType(t) && !isNullOrUndefinedType(t) && t.isDirectlyAssignableType(elementType, processingContext)) {
        return true;
      }
    }

    return false;
  }

  private boolean anyNestedTypeEqualsTo(@NotNull JSType elementType, final @Nullable ProcessingContext processingContext) {
    // Both sides are mapped through getRegularTypeOfLiteralType before comparing, so a literal and
    // its regular form count as equal here.
    JSType regularLiteralType = TypeScriptTypeRelations.getRegularTypeOfLiteralType(elementType);
    return getTypes().stream().anyMatch(
      type -> type != null && TypeScriptTypeRelations.getRegularTypeOfLiteralType(type).isEquivalentTo(regularLiteralType, processingContext));
  }

  @Override
  protected @NotNull JSType createType(@NotNull List<JSType> transformedTypes, @NotNull JSTypeSource newSource, boolean sourceOnly) {
    // sourceOnly keeps the transformed list as given; otherwise nested unions of this same class
    // are spliced in, because getClass() here is always JSCompositeTypeImpl.
    if (sourceOnly) {
      return new JSCompositeTypeImpl(newSource, transformedTypes);
    }

    return new JSCompositeTypeImpl(newSource, flattenTypes(StreamEx.of(transformedTypes), getClass()));
  }

  /**
   * Optimizes first; a non-composite result is returned directly. Otherwise the members' record
   * forms are merged: the first record is the reference, and only its properties found in every
   * other record and its call or construct signatures shared by all are kept, in a new record with
   * this union's source.
   */
  @Override
  protected @NotNull JSType substituteCompositeImpl() {
    final JSType result = getSimpleCompositeTypeResult();

    if (result != null) return result;

    JSType typeToProcess = optimizeTypeForSubstitute(this, null);

    if (!(typeToProcess instanceof JSCompositeTypeImpl)) return typeToProcess;

    Collection<JSRecordType> resolvedTypes = ((JSCompositeTypeImpl)typeToProcess).getNestedTypesAsRecordType();
    if (resolvedTypes.isEmpty()) {
      // No record forms at all yields any, carrying this source's element and strictness.
      return JSAnyType.get(getSource().getSourceElement(), getSource().isStrict());
    }

    final JSRecordType item = ContainerUtil.getFirstItem(resolvedTypes);
    // The reference is removed so only the remaining records are compared against it; a member
    // list of one record therefore keeps all of its properties.
    resolvedTypes.remove(item);

    assert item != null;
    List<JSRecordType.TypeMember> resultMembers = ContainerUtil.newArrayList();

    for (JSRecordType.TypeMember member : item.getTypeMembers()) {
      // Only property signatures are copied here; other member kinds of the reference are not
      // carried over except call and construct signatures below.
      if (member instanceof JSRecordType.PropertySignature) {
        addCommonPropertyMember(resolvedTypes, resultMembers, (JSRecordType.PropertySignature)member);
      }
    }

    addCommonCallSignatureMembers(resolvedTypes, resultMembers, item.getCallSignatures());

    return new JSRecordTypeImpl(getSource(), resultMembers);
  }

  /**
   * Splits the reference signatures into construct and call lists, each the first row of its own
   * table. Every other record adds one row of its signatures of that kind; as soon as a record has
   * none, that kind stops being collected and is dropped from the result. Collected tables are
   * merged by getUnionSignatures.
   */
  private void addCommonCallSignatureMembers(@NotNull Collection<JSRecordType> typesToMerge,
                                             @NotNull List<JSRecordType.TypeMember> resultMembers,
                                             @NotNull List<JSRecordType.CallSignature> callSignatures) {
    if (callSignatures.isEmpty()) return;


    PsiElement element = getSource().getSourceElement();
    // A valid source element is required because the dialect used for merging is looked up from
    // it.
    if (element == null || !element.isValid()) return;

    ProgressManager.checkCanceled();

    List<JSRecordType.CallSignature> toProcessNewSignatures = ContainerUtil.newSmartList();
    List<JSRecordType.CallSignature> toProcessCallSignatures = ContainerUtil.newSmartList();
    for (JSRecordType.CallSignature signature : callSignatures) {
      (signature.hasNew() ? toProcessNewSignatures : toProcessCallSignatures).add(signature);
    }

    boolean collectNew = !toProcessNewSignatures.isEmpty();
    boolean collectCall = !toProcessCallSignatures.isEmpty();
    List<List<JSRecordType.CallSignature>> newTable = collectNew ? createTable(toProcessNewSignatures) : ContainerUtil.emptyList();
    List<List<JSRecordType.CallSignature>> callTable = collectCall ? createTable(toProcessCallSignatures) : ContainerUtil.emptyList();

    for (JSRecordType type : typesToMerge) {
      final List<JSRecordType.CallSignature> signatures = type.getCallSignatures();

      if (collectCall) {
        collectCall = addToTable(callTable, signatures, false);
      }

      if (collectNew) {
        collectNew = addToTable(newTable, signatures, true);
      }
    }

    int before = resultMembers.size();
    if (collectCall) {
      resultMembers.addAll(getUnionSignatures(callTable, element));
    }
    if (collectNew) {
      resultMembers.addAll(getUnionSignatures(newTable, element));
    }

    // Applies only when a kind survived every record but merging produced no members; the function
    // type's members are added instead.
    if ((collectCall || collectNew) && before == resultMembers.size()) {
      // possibly {}
      resultMembers.addAll(TypeScriptUtil.getFunctionTypeMembers(getSource().getSourceElement()).getTypeMembers());
    }
  }

  /**
   * Appends the signatures of the requested kind as a new row, even when empty, and reports
   * whether the row had any; b true selects construct signatures.
   */
  private static boolean addToTable(@NotNull List<List<JSRecordType.CallSignature>> callTable,
                                    @NotNull List<JSRecordType.CallSignature> signatures, boolean b) {
    final List<JSRecordType.CallSignature> collected = getSignaturesWithKind(signatures, b);
    callTable.add(collected);
    return !collected.isEmpty();
  }

  private static @NotNull List<JSRecordType.CallSignature> getSignaturesWithKind(@NotNull List<JSRecordType.CallSignature> signatures,
                                                                                 boolean hasNew) {
    return ContainerUtil.filter(signatures, signature -> hasNewKind(hasNew, signature));
  }

  /**
   * Returns a mutable table whose first row is the given list, so later rows line up after it in
   * member order.
   */
  private static List<List<JSRecordType.CallSignature>> createTable(@NotNull List<JSRecordType.CallSignature> value) {
    List<List<JSRecordType.CallSignature>> result = ContainerUtil.newArrayList();
    result.add(value);
    return result;
  }

  /**
   * Walks the table row by row; a signature already matched by a collected result is skipped.
   * Matches for it are searched across the table starting at its row. Several matches are folded
   * into one signature by merging each distinct function type into the running one, keeping the
   * previous one whenever a merge returns null; hasNew comes from the first match. A single match
   * or none is added unchanged.
   */
  public static @NotNull List<JSRecordType.CallSignature> getUnionSignatures(@NotNull List<? extends List<JSRecordType.CallSignature>> signatureTable,
                                                                             @NotNull PsiElement context) {
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(context);
    if (holder == null) return ContainerUtil.emptyList();

    ArrayList<JSRecordType.CallSignature> result = ContainerUtil.newArrayList();

    for (int i = 0; i < signatureTable.size(); i++) {
      final List<JSRecordType.CallSignature> signatures = signatureTable.get(i);

      for (JSRecordType.CallSignature signature : signatures) {
        if (!result.isEmpty() && TypeScriptSignatureChooser.findMatchedSignature(result, signature, false, true) != null) continue;

        final List<JSRecordType.CallSignature> matchingSignatures = TypeScriptSignatureChooser.findMatchingSignatures(signatureTable, signature, i);

        if (matchingSignatures.size() > 1) {
          final JSRecordType.CallSignature callSignature = matchingSignatures.get(0);
          //noinspection ConstantConditions
          JSFunctionType type = callSignature.getFunctionType();

          for(JSRecordType.CallSignature matchingSignature: matchingSignatures) {
            JSFunctionType candidate = matchingSignature.getFunctionType();
            if (type != candidate) {
              //noinspection ConstantConditions
              JSFunctionType commonFunctionType = getCommonFunctionType(type, candidate, holder);
              if (commonFunctionType != null) {
                type = commonFunctionType;
              }
            }
          }
          result.add(new JSRecordTypeImpl.CallSignatureImpl(callSignature.hasNew(), type)); // don't use source of matchingSignature!

        }
        else {
          result.addAll(matchingSignatures);
        }
      }
    }

    return result;
  }

  /**
   * Equivalent types return lType. Otherwise the shared parameter count decides how many positions
   * are built; -1 means the argument ranges do not overlap and the pair cannot merge. Each
   * position merges both parameter types with the dialect, and the return types are merged the
   * same way, under lType's source.
   */
  private static @Nullable JSFunctionType getCommonFunctionType(@NotNull JSFunctionType lType, @NotNull JSFunctionType rType, @NotNull DialectOptionHolder holder) {
    if (rType.isEquivalentTo(lType, null)) {
      return lType;
    }

    final int count = getIntersectionParameters(lType, rType);
    if (count == -1) {
      return null;
    }

    List<JSParameterTypeDecorator> lParameters = lType.getParameters();
    List<JSParameterTypeDecorator> rParameters = rType.getParameters();

    List<JSParameterTypeDecorator> resultParameters = ContainerUtil.newArrayList();
    int lLength = lParameters.size();
    int rLength = rParameters.size();

    for (int i = 0; i < count; i++) {
      JSParameterTypeDecorator lDecorator = lLength > i ? lParameters.get(i) : null;
      JSParameterTypeDecorator rDecorator = rLength > i ? rParameters.get(i) : null;

      // A side's own parameter type is used unless it is a rest parameter facing a regular one or
      // it has no parameter at this index; then the indexable component of its trailing rest type
      // is used, or null when the last parameter is not rest. Example: at index 1 of (a, ...r:
      // number[]) against (a, b), the left side uses the component of number[].
      JSType lParameterType = lDecorator != null && (!lDecorator.isRest() || rDecorator == null || rDecorator.isRest())
                              ? lDecorator.getType()
                              : getRestComponentType(lParameters);

      JSType rParameterType = rDecorator != null && (!rDecorator.isRest() || lDecorator == null || lDecorator.isRest())
                              ? rDecorator.getType()
                              : getRestComponentType(rParameters);

      // The missing side borrows the other side's decorator so the flag checks below see two
      // values.
      if (lDecorator == null) lDecorator = rDecorator;
      if (rDecorator == null) rDecorator = lDecorator;

      if (rDecorator == null) {
        Logger.getInstance(JSCompositeTypeImpl.class).error("Incorrect state in signature merging \nltype: " + lType.getTypeText() + "\nrtype: "
                                                            + rType.getTypeText());
        return null;
      }
      final JSType parameterType = getCommonTypeWithDialect(holder, lParameterType, rParameterType);

      // Each flag survives only when both sides have it, e.g. an optional parameter facing a
      // required one becomes required.
      boolean isOptional = lDecorator.isOptional() && rDecorator.isOptional();
      boolean explicit = rDecorator.isExplicitlyDeclared() && lDecorator.isExplicitlyDeclared();
      boolean isRest = lDecorator.isRest() && rDecorator.isRest();
      resultParameters.add(new JSParameterTypeDecoratorImpl(parameterType, isOptional, isRest, explicit));
    }

    final JSType lReturnType = lType.getReturnType();
    final JSType rReturnType = rType.getReturnType();
    final JSType resultReturn = getCommonTypeWithDialect(holder, lReturnType, rReturnType);

    return new JSFunctionTypeImpl(lType.getSource(), resultParameters, resultReturn);
  }

  /**
   * Intersects the argument-count ranges: common minimum is the larger minimum, common maximum the
   * smaller maximum. Example: ranges 1..2 and 3..3 give 3 > 2, so -1. Equal bounds give that
   * count; an unbounded common maximum, Integer.MAX_VALUE, falls back to the shorter declared
   * parameter list.
   */
  private static int getIntersectionParameters(JSFunctionType commonCurrent, JSFunctionType type) {
    List<JSParameterTypeDecorator> commonCurrentParameters = commonCurrent.getParameters();
    List<JSParameterTypeDecorator> typeParameters = type.getParameters();
    int max1 = TypeScriptSignatureChooser.getMaxArgumentCount(commonCurrentParameters);
    int max2 = TypeScriptSignatureChooser.getMaxArgumentCount(typeParameters);

    int commonMaxLength = Math.min(max1, max2);

    int min1 = TypeScriptSignatureChooser.getMinArgumentCount(commonCurrentParameters);
    int min2 = TypeScriptSignatureChooser.getMinArgumentCount(typeParameters);
    int commonMinLength = Math.max(min1, min2);

    if (commonMinLength > commonMaxLength) {
      return -1;
    }

    if (commonMaxLength == commonMinLength) return commonMaxLength;
    else if (commonMaxLength == Integer.MAX_VALUE) return Math.min(commonCurrentParameters.size(), typeParameters.size());
    return commonMaxLength; // corresponding parameters will be found in getCommonFunctionType()
  }

  /**
   * Returns null for an empty list or when the last parameter is not rest or has no type.
   */
  private static @Nullable JSType getRestComponentType(@NotNull List<JSParameterTypeDecorator> parameters) {
    int size = parameters.size();
    if (size == 0) return null;

    final JSParameterTypeDecorator last = parameters.get(size - 1);
    return last.isRest() && last.getType() != null ? JSTypeUtils.getIndexableComponentType(last.getType()) : null;
  }

  /**
   * When either side is null the other is returned; when merging yields null, lType wins, so the
   * result is null only if both inputs are.
   */
  private static @Nullable JSType getCommonTypeWithDialect(@Nullable DialectOptionHolder holder, @Nullable JSType lType, @Nullable JSType rType) {
    final JSType parameterType = lType == null || rType == null
                                 ? null
                                 : JSTypeUtils.getCommonType(lType, rType, holder, true);

    return parameterType != null ? parameterType : lType == null ? rType : lType;
  }

  private static boolean hasNewKind(boolean hasNew, final JSRecordType.CallSignature el) {
    return el.hasNew() == hasNew;
  }

  /**
   * Drops the property entirely by returning early as soon as one other record lacks the name.
   * Otherwise the type is folded across all records, the source elements of every occurrence are
   * gathered into a union member source, and optionality is taken from the reference property
   * alone.
   */
  private void addCommonPropertyMember(@NotNull Collection<JSRecordType> typesToMerge,
                                       @NotNull List<JSRecordType.TypeMember> resultMembers,
                                       @NotNull JSRecordType.PropertySignature currentProperty) {
    ProgressManager.checkCanceled();

    JSType commonType = null;
    String memberName = currentProperty.getMemberName();

    JSRecordType.MemberSource source = currentProperty.getMemberSource();
    List<PsiElement> allProps = ContainerUtil.newArrayList(source.getAllSourceElements());

    for (JSRecordType resolvedType : typesToMerge) {
      JSRecordType.PropertySignature signature = resolvedType.findPropertySignature(memberName);
      if (signature == null) return;

      commonType = getCommonPropertyType(signature, currentProperty, commonType);
      allProps.addAll(signature.getMemberSource().getAllSourceElements());
    }

    String name = currentProperty.getMemberName();
    boolean optional = currentProperty.isOptional();
    resultMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, commonType, optional,
                                                                 JSRecordMemberSourceFactory.createSource(allProps,
                                                                                                          JSRecordType.MemberSourceKind.Union)));
  }

  /**
   * Folds one record's property into the running common type: an equivalent property keeps the
   * running type, or the reference type when none exists yet. A differing property with the same
   * name is merged with the running type, or with the reference type on the first step, using the
   * dialect of this union's source element, or none when that element is null.
   */
  private @Nullable JSType getCommonPropertyType(@NotNull JSRecordType.PropertySignature typeMember, @NotNull JSRecordType.PropertySignature currentProperty, @Nullable JSType commonType) {
    if (currentProperty.isEquivalentTo(typeMember, true)) {
      return commonType == null ? currentProperty.getType() : commonType;
    }
    else {
      final PsiElement sourceElement = getSource().getSourceElement();
      if (StringUtil.equals(currentProperty.getMemberName(), typeMember.getMemberName())) {
        final JSType type1 = currentProperty.getType();
        final JSType type2 = typeMember.getType();
        final DialectOptionHolder holder = sourceElement == null ? null : DialectDetector.dialectOfElement(sourceElement);
        final JSType typeToUse = ObjectUtils.coalesce(commonType, type1);
        commonType = getCommonTypeWithDialect(holder, typeToUse, type2);
      }
    }
    return commonType;
  }

  /**
   * Returns the flag computed in the constructor; members are not re-scanned.
   */
  @Override
  public final boolean isAnyType() {
    return myAnyType;
  }
}
