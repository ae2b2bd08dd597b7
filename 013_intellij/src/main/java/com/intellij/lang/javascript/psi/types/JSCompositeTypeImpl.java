/*
 * Models a union of JavaScript or TypeScript types and turns such unions into simpler forms.
 * optimizeTypeIfComposite drops empty, null/undefined or falsy members, optionally substitutes
 * evaluable members and removes members equivalent to an earlier one, recording in myOptimized
 * which filtering was done so later calls can skip the work. getCommonType merges two types or a
 * collection into a single type or a new union. The assignability overrides combine a whole-union
 * check from the superclass with per-member checks. substitute collapses the union into one record
 * type holding only the properties found in every member record, plus call and construct
 * signatures merged across the members.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.ecmascript6.TypeScriptSignatureChooser;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Please be sure, that you understand what you are doing. Do not try to use methods from the class if not sure,
 * that JSCompositeTypeBaseImpl suits you.
 */
public class JSCompositeTypeImpl extends JSCompositeTypeBaseImpl implements JSUnionType {
  public static final int TYPES_NUMBER_LIMIT = 5;

  /**
   * Ranks plain types first, then generic parameters, then null, then undefined, and treats pairs
   * of the same rank as equal, so a stable sort keeps each rank's own order; for example [T, null,
   * string, undefined] sorts to [string, T, null, undefined].
   */
  public static final Comparator<JSType> GENERIC_PARAMETER_LAST = (o1, o2) -> {
    if (o1 instanceof JSUndefinedType) return o2 instanceof JSUndefinedType ? 0 : 1;
    if (o2 instanceof JSUndefinedType) return -1;

    if (o1 instanceof JSNullType) return o2 instanceof JSNullType ? 0 : 1;
    if (o2 instanceof JSNullType) return -1;

    if (o1 instanceof JSGenericParameterImpl) return o2 instanceof JSGenericParameterImpl ? 0 : 1;
    if (o2 instanceof JSGenericParameterImpl) return -1;

    return 0;
  };

  /**
   * Tells how far a union has already been filtered; isOptimizedAcceptable compares it with the
   * kind a caller asks for to decide whether optimizing again can be skipped.
   */
  public enum OptimizedKind {
    NOT_OPTIMIZED,
    OPTIMIZED_SIMPLE,
    OPTIMIZED_REMOVED_NULL_UNDEFINED,
    OPTIMIZED_REMOVED_FALSY
  }

  /**
   * Fixed at construction; the list and varargs public constructors both set NOT_OPTIMIZED, so
   * only optimizeTypeIfComposite creates unions that carry another kind.
   */
  @NotNull
  private final OptimizedKind myOptimized;

  /**
   * Resolves nested types and asks for the plainest optimization, which any already-optimized
   * union satisfies.
   */
  @Contract("!null -> !null")
  public static JSType optimizeTypeIfComposite(@Nullable JSType currentType) {
    return optimizeTypeIfComposite(currentType, true, OptimizedKind.NOT_OPTIMIZED);
  }

  @Contract("!null,_ -> !null")
  public static JSType optimizeTypeIfComposite(@Nullable JSType currentType, boolean allowResolve) {
    return optimizeTypeIfComposite(currentType, allowResolve, OptimizedKind.NOT_OPTIMIZED);
  }

  /**
   * With a TypeScript config that enables strictNullChecks, null and undefined must stay in the
   * union, so the plain kind is requested; for JavaScript, a file without config or
   * strictNullChecks off, they are removed.
   */
  @NotNull
  private static JSType optimizeTypeForSubstitute(@NotNull JSCompositeTypeImpl currentType) {
    PsiFile scope = currentType.getScope();
    TypeScriptConfig config = currentType.isTypeScript() && scope != null ? TypeScriptConfigUtil.getConfigForPsiFile(scope) : null;
    OptimizedKind kind = config != null && config.strictNullChecks() ? OptimizedKind.NOT_OPTIMIZED : OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED;
    return optimizeTypeIfComposite(currentType, true, kind);
  }

  @Contract("!null,_,_ -> !null")
  public static JSType optimizeTypeIfComposite(@Nullable JSType currentType,
                                               boolean allowResolve,
                                               @NotNull OptimizedKind optimizedKind) {
    // Intersections, excluding contextual union types, are simplified first; when that yields a
    // union it goes through the union path below, and any other result is returned by the next
    // check.
    if (currentType instanceof JSIntersectionTypeImpl && !(currentType instanceof JSContextualUnionTypeImpl)) {
      JSType simplified = JSIntersectionTypeImpl.getSimplifiedTypeIfPossible(((JSIntersectionTypeImpl)currentType).getTypes(),
                                                                             currentType.getSource(), allowResolve, true);
      if (simplified != null) {
        currentType = simplified;
      }
    }
    if (!(currentType instanceof JSCompositeTypeImpl)) {
      return currentType;
    }
    JSCompositeTypeImpl compositeType = (JSCompositeTypeImpl)currentType;
    OptimizedKind optimized = compositeType.getOptimized();
    // A union already optimized to an acceptable kind is returned as the same object.
    if (isOptimizedAcceptable(optimized, optimizedKind)) {
      return compositeType;
    }
    List<JSType> originalNestedTypes = compositeType.getTypes();
    if (originalNestedTypes.isEmpty()) {
      return compositeType;
    }

    // Empty members are always dropped; null and undefined, or every falsy member when
    // REMOVED_FALSY is asked for, are dropped when requested or whenever the source is not strict
    // or not TypeScript, so only strict TypeScript under a plain request keeps them.
    Stream<JSType> typeStream = originalNestedTypes.stream().filter(el -> !isEmptyType(el));
    if (optimizedKind == OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED ||
        optimizedKind == OptimizedKind.OPTIMIZED_REMOVED_FALSY ||
        !currentType.getSource().isStrict() ||
        !currentType.isTypeScript()) {
      typeStream = typeStream
        .filter(el -> optimizedKind == OptimizedKind.OPTIMIZED_REMOVED_FALSY ? !JSTypeCastUtil.isFalsy(el) : !isNullOrUndefinedType(el));
    }

    List<JSType> preFilteredTypes = typeStream.collect(Collectors.toList());

    // If filtering removed everything, the first original member is returned rather than an empty
    // union, e.g. null|undefined in JavaScript yields null.
    if (preFilteredTypes.size() == 0) {
      return ContainerUtil.getFirstItem(originalNestedTypes);
    }
    else if (preFilteredTypes.size() == 1) {
      return ContainerUtil.getFirstItem(preFilteredTypes);
    }

    // Evaluable members are substituted only when resolving is allowed; members that become empty
    // are dropped again before the list goes through flattenTypes.
    List<JSType> types = flattenTypes(preFilteredTypes.stream().map(el -> getTypeOfType(el, allowResolve)).filter(el -> !isEmptyType(el)),
            JSCompositeTypeImpl.class);

    if (types.size() == 1) {
      return ContainerUtil.getFirstItem(types);
    }

    // Removes equivalents while keeping first occurrences: for [A, B, A2] with A2 equivalent to A,
    // A removes A2, B removes nothing and A2 is skipped as already removed, leaving [A, B]. The
    // identity check stops a type from removing itself, and one ProcessingContext is shared by all
    // comparisons.
    List<JSType> filteredEqualsTypes = ContainerUtil.newArrayList(types);
    Set<JSType> removedTypes = ContainerUtil.newHashSet();
    ProcessingContext context = new ProcessingContext();
    for (final JSType fromCompare : types) {
      if (removedTypes.contains(fromCompare)) {
        continue;
      }
      Iterator<JSType> iterator = filteredEqualsTypes.iterator();
      while (iterator.hasNext()) {
        JSType toCompare = iterator.next();
        if (fromCompare != toCompare && fromCompare.isEquivalentTo(toCompare, context, allowResolve)) {
          iterator.remove();
          removedTypes.add(toCompare);
        }
      }
    }
    final int filteredSize = filteredEqualsTypes.size();
    if (filteredSize == 1) {
      return filteredEqualsTypes.get(0);
    }
    // Without resolving, an unchanged member count returns the original object, so no new union is
    // built and its NOT_OPTIMIZED mark stays.
    if (filteredSize == originalNestedTypes.size() && !allowResolve) {
      return currentType;
    }
    // Unresolved results stay NOT_OPTIMIZED so a later resolving call processes them again;
    // resolved results record the requested kind, with OPTIMIZED_SIMPLE standing in for a plain
    // request.
    OptimizedKind kind = allowResolve ? optimizedKind != OptimizedKind.NOT_OPTIMIZED ? optimizedKind : OptimizedKind.OPTIMIZED_SIMPLE
                                      : OptimizedKind.NOT_OPTIMIZED;
    return new JSCompositeTypeImpl(compositeType.getSource(), filteredEqualsTypes, kind);
  }

  /**
   * A request to remove null/undefined or falsy members is met only by a union with exactly that
   * kind; any other request is met by every kind except NOT_OPTIMIZED. For example an
   * OPTIMIZED_SIMPLE union asked for REMOVED_FALSY is optimized again, but asked for NOT_OPTIMIZED
   * it is returned as is.
   */
  private static boolean isOptimizedAcceptable(@NotNull OptimizedKind compositeTypeOptimizedKind, @NotNull OptimizedKind kind) {
    return kind == OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED && compositeTypeOptimizedKind == OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED ||
           kind == OptimizedKind.OPTIMIZED_REMOVED_FALSY && compositeTypeOptimizedKind == OptimizedKind.OPTIMIZED_REMOVED_FALSY ||
           kind != OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED &&
           kind != OptimizedKind.OPTIMIZED_REMOVED_FALSY &&
           compositeTypeOptimizedKind != OptimizedKind.NOT_OPTIMIZED;
  }

  /**
   * Shortcuts run in order: the same instance, then any type on either side wins, then an empty,
   * null or undefined side yields the other side, which here happens for TypeScript too.
   * Unresolved named types with equal text count as one. Otherwise both are passed through
   * flattenTypes and merged by the collection overload; a missing source is taken from type2 only
   * when it alone is a union.
   */
  @NotNull
  public static JSType getCommonType(@NotNull JSType type1, @NotNull JSType type2, @Nullable JSTypeSource source, boolean allowResolve) {
    if (type1 == type2) {
      return type1;
    }

    if (type1 instanceof JSAnyType) {
      return type1;
    }
    if (type2 instanceof JSAnyType) {
      return type2;
    }

    if (isEmptyType(type1) || isNullOrUndefinedType(type1)) {
      return type2;
    }
    if (isEmptyType(type2) || isNullOrUndefinedType(type2)) {
      return type1;
    }

    if (!allowResolve && type1 instanceof JSNamedType && type2 instanceof JSNamedType) {
      if(type1.getTypeText().equals(type2.getTypeText())) {
        return type1;
      }
    }

    List<JSType> allCommonTypes = flattenTypes(Stream.of(type1, type2), JSCompositeTypeImpl.class);
    if (source == null) {
      source = !(type1 instanceof JSCompositeTypeImpl) && type2 instanceof JSCompositeTypeImpl ? type2.getSource() : type1.getSource();
    }

    return getCommonType(allCommonTypes, source, allowResolve);
  }

  /**
   * An any member ends the merge at once and is returned. Empty members are skipped, and null and
   * undefined are kept only for TypeScript sources. A member equivalent to one already kept is
   * dropped, so the first wins. A single survivor is returned unwrapped; zero survivors give a
   * union with no members. For example [number, any] gives any and [number, number] gives number.
   */
  @NotNull
  public static JSType getCommonType(@NotNull Collection<JSType> allCommonTypes, @NotNull JSTypeSource source, boolean allowResolve) {
    List<JSType> result = ContainerUtil.newArrayList();
    List<JSType> flattenTypes = flattenTypes(allCommonTypes.stream(), JSCompositeTypeImpl.class);
    for (final JSType currentType : flattenTypes) {
      if (currentType instanceof JSAnyType) return currentType;
      if (isEmptyType(currentType)) continue;
      if (isNullOrUndefinedType(currentType) && !source.isTypeScript()) continue; // null and undefined are kept only for TypeScript
      boolean add = true;
      for (JSType resultedType : result) {
        if (currentType.isEquivalentTo(resultedType, null, allowResolve)) {
          add = false;
          break;
        }
      }
      if (add) {
        result.add(currentType);
      }
    }
    if (result.size() == 1) {
      return ContainerUtil.getFirstItem(result);
    }
    return new JSCompositeTypeImpl(source, result);
  }

  @NotNull
  private static JSType getTypeOfType(JSType type, boolean allowResolve) {
    if (!allowResolve) return type;
    return type instanceof JSEvaluableType ? ((JSEvaluableType)type).substitute() : type;
  }

  /**
   * A null kind is stored as NOT_OPTIMIZED so getOptimized never returns null.
   */
  private JSCompositeTypeImpl(@NotNull JSTypeSource source, @NotNull final List<JSType> _types, @Nullable OptimizedKind optimized) {
    super(source, _types);
    myOptimized = optimized == null ? OptimizedKind.NOT_OPTIMIZED : optimized;
  }

  public JSCompositeTypeImpl(@NotNull JSTypeSource source, @NotNull final List<JSType> _types) {
    this(source, _types, null);
  }

  public JSCompositeTypeImpl(@NotNull JSTypeSource source, @NotNull final JSType... _types) {
    super(source, _types);
    myOptimized = OptimizedKind.NOT_OPTIMIZED;
  }

  @NotNull
  @Override
  protected String getTypeSeparator() {
    return "|";
  }

  /**
   * An equivalent type is assignable at once. Enums with literal members are first turned into
   * unions, and when the element is then a union and this type is TypeScript, the union-to-union
   * check is used, strict only when both sources are strict; otherwise the superclass decides.
   */
  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable final ProcessingContext processingContext) {
    if (isEquivalentTo(elementType, processingContext)) {
      return true;
    }

    elementType = TypeScriptTypeRelations.getAsUnionTypeIfEnumWithLiterals(elementType);

    final JSCompositeTypeImpl resolvedComposite
      = elementType instanceof JSCompositeTypeImpl ? (JSCompositeTypeImpl)elementType
                                                   : null;
    if (resolvedComposite == null || !isTypeScript()) {
      return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
    }
    else {
      return JSTypeCastUtil.checkAssignableComposite(this, resolvedComposite, processingContext,
                                                     getSource().isStrict() && elementType.getSource().isStrict());
    }
  }

  /**
   * The superclass result for the whole union comes first, with null checks skipped; a strict
   * answer is final unless the element is itself a union or intersection. Otherwise the element is
   * accepted as strictly assignable if any member accepts it, and the superclass result is
   * returned if none does.
   */
  @Override
  @NotNull
  protected JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType,
                                                                           @Nullable ProcessingContext processingContext) {
    final JSTypeCastUtil.AssignableResult b = checkDirectAssignableCommonInSuperClass(elementType, processingContext);
    if (b.isStrict() && !(elementType instanceof JSUnionOrIntersectionType)) return b;
    if (checkAssignableForNestedTypes(elementType, processingContext)) {
      return JSTypeCastUtil.toStrictAssignable(true);
    }
    return b;
  }

  /**
   * Equivalence to a member is tried before per-member assignability; empty, null and undefined
   * members are never asked, so they cannot make the union accept an element on their own.
   */
  private boolean checkAssignableForNestedTypes(@NotNull final JSType elementType, @Nullable final ProcessingContext processingContext) {
    if (anyNestedTypeEqualsTo(elementType, processingContext)) return true;
    for (JSType t : getTypes()) {
      if (!isEmptyType(t) && !isNullOrUndefinedType(t)
          && t.isDirectlyAssignableType(elementType, processingContext)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  private JSTypeCastUtil.AssignableResult checkDirectAssignableCommonInSuperClass(@NotNull final JSType elementType,
                                                                                  @Nullable final ProcessingContext processingContext) {
    // null checks are skipped while the union is checked as a whole; the flag is reset afterwards on the caller's context
    try {
      // Without a caller context a local one carries the flag and is thrown away, which is why
      // only the caller's context is reset.
      final ProcessingContext context = processingContext != null ? processingContext : new ProcessingContext();
      context.put(JSTypeCastUtil.SKIP_NULL_CHECKS, true);
      return super.isDirectlyAssignableTypeCommon(elementType, context);
    } finally {
      if (processingContext != null) processingContext.put(JSTypeCastUtil.SKIP_NULL_CHECKS, false);
    }
  }

  private boolean anyNestedTypeEqualsTo(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // nested types are not compared while generic processing is in progress
    if (JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext)) {
      return false;
    }
    // Null members are skipped, and the caller's context is passed on to each equivalence check.
    return getTypes().stream().anyMatch(type -> type != null && type.isEquivalentTo(elementType, processingContext));
  }

  @NotNull
  private OptimizedKind getOptimized() {
    return myOptimized;
  }

  /**
   * Merging here never resolves members; a result that is not a union, including a single type or
   * any, is wrapped in a one-member union so this factory always returns a union.
   */
  @Override
  @NotNull
  protected JSType createType(@NotNull List<JSType> types, @NotNull JSTypeSource source) {
    JSType type = getCommonType(types, source, false);
    return type instanceof JSCompositeTypeImpl ? (JSCompositeTypeImpl)type : new JSCompositeTypeImpl(source, type);
  }

  @NotNull
  @Override
  public JSType substitute() {
    // A non-null result from getSimpleCompositeTypeResult ends substitution without building a
    // record.
    JSType result = getSimpleCompositeTypeResult();

    if (result != null) {
      return result;
    }

    // Optimization may collapse the union to a single member, which is returned as it is.
    JSType rawTypeToProcess = optimizeTypeForSubstitute(this);

    if (!(rawTypeToProcess instanceof JSCompositeTypeImpl)) {
      return rawTypeToProcess;
    }

    JSCompositeTypeImpl typeToProcess = (JSCompositeTypeImpl)rawTypeToProcess;

    Collection<JSRecordType> resolvedTypes = typeToProcess.getNestedTypesAsRecordType();

    // With no member records the result is any, keeping the source element and strictness of this
    // union.
    if (resolvedTypes.isEmpty()) return JSAnyType.get(getSource().getSourceElement(), getSource().isStrict());
    JSRecordType item = ContainerUtil.getFirstItem(resolvedTypes);
    // The first record is the base: only its properties and signatures can appear in the result,
    // and the remaining records are merged against it.
    resolvedTypes.remove(item);
    assert item != null;

    List<JSRecordType.TypeMember> resultMembers = ContainerUtil.newArrayList();
    for (JSRecordType.TypeMember member : item.getTypeMembers()) {
      if (member instanceof JSRecordType.PropertySignature) {
        addCommonPropertyMember(resolvedTypes, resultMembers, (JSRecordType.PropertySignature)member);
      }
    }

    addCommonCallSignatureMembers(resolvedTypes, resultMembers, item.getCallSignatures());

    return new JSRecordTypeImpl(getSource(), resultMembers);
  }

  /**
   * Splits the base record's signatures into construct and call signatures and builds one table
   * per kind, whose first row is the base's list and which gets one row for each other record. A
   * kind is dropped entirely as soon as some record has none of it, since addToTable then returns
   * false and stops further rows. Nothing is added without a valid source element, because that
   * element is needed to look up the dialect.
   */
  private void addCommonCallSignatureMembers(@NotNull Collection<JSRecordType> typesToMerge,
                                             @NotNull List<JSRecordType.TypeMember> resultMembers,
                                             @NotNull List<JSRecordType.CallSignature> callSignatures) {
    if (callSignatures.isEmpty()) return;

    PsiElement element = getSource().getSourceElement();
    if (element == null || !element.isValid()) return;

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
      List<JSRecordType.CallSignature> signatures = type.getCallSignatures();
      if (collectCall) {
        collectCall = addToTable(callTable, signatures, false);
      }
      if (collectNew) {
        collectNew = addToTable(newTable, signatures, true);
      }
    }

    if (collectCall) {
      resultMembers.addAll(getUnionSignatures(callTable, element));
    }
    if (collectNew) {
      resultMembers.addAll(getUnionSignatures(newTable, element));
    }
  }

  /**
   * The row is appended even when empty; the result only tells the caller whether to keep
   * collecting this kind.
   */
  private static boolean addToTable(@NotNull List<List<JSRecordType.CallSignature>> callTable,
                                    @NotNull List<JSRecordType.CallSignature> signatures,
                                    boolean b) {
    List<JSRecordType.CallSignature> collected = getSignaturesWithKind(signatures, b);
    callTable.add(collected);
    return !collected.isEmpty();
  }

  @NotNull
  private static List<JSRecordType.CallSignature> getSignaturesWithKind(@NotNull List<JSRecordType.CallSignature> signatures, boolean hasNew) {
    return signatures.stream().filter(el -> el.hasNew() == hasNew).collect(Collectors.toList());
  }

  private static List<List<JSRecordType.CallSignature>> createTable(@NotNull final List<JSRecordType.CallSignature> value) {
    List<List<JSRecordType.CallSignature>> result = ContainerUtil.newArrayList();
    result.add(value);
    return result;
  }

  /**
   * Goes row by row; each signature that does not already match one in the result is looked up by
   * findMatchingSignatures starting from its own row. Several matches are folded into one
   * signature by merging function types pairwise from the first, where a failed merge keeps the
   * type built so far, and the result keeps the first match's construct flag. A single match or
   * none adds whatever was found. An empty list is returned when the context has no dialect.
   */
  @NotNull
  public static List<JSRecordType.CallSignature> getUnionSignatures(@NotNull List<List<JSRecordType.CallSignature>> signatureTable,
                                                                    @NotNull PsiElement context) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(context);
    if (holder == null) return ContainerUtil.emptyList();

    ArrayList<JSRecordType.CallSignature> result = ContainerUtil.newArrayList();

    for (int i = 0; i < signatureTable.size(); i++) {
      List<JSRecordType.CallSignature> signatures = signatureTable.get(i);
      for (JSRecordType.CallSignature signature : signatures) {
        if (result.isEmpty() || TypeScriptSignatureChooser.findMatchedSignature(result, signature, false, true) == null) {
          List<JSRecordType.CallSignature> matchingSignatures = TypeScriptSignatureChooser.findMatchingSignatures(signatureTable, signature, i);
          if (matchingSignatures.size() > 1) {
            JSRecordType.CallSignature callSignature = matchingSignatures.get(0);
            JSFunctionType type = callSignature.getFunctionType();
            for (JSRecordType.CallSignature matchingSignature : matchingSignatures) {
              JSFunctionType candidate = matchingSignature.getFunctionType();
              if (type != candidate) {
                JSFunctionType commonFunctionType = getCommonFunctionType(type, candidate, holder);
                if (commonFunctionType != null) {
                  type = commonFunctionType;
                }
              }
            }
            result.add(new JSRecordTypeImpl.CallSignatureImpl(callSignature.hasNew(), type));
          }
          else {
            result.addAll(matchingSignatures);
          }
        }
      }
    }
    return result;
  }

  /**
   * Equivalent types return lType. Otherwise positions up to the shared parameter count are
   * merged; a parameter missing on one side, or a rest parameter facing a plain one, uses the
   * element type of that side's trailing rest parameter. Example: (a: string, ...r: number[]) and
   * (a: string, b: boolean) merge number with boolean at position 1. Optional and explicitly
   * declared hold only when both sides hold them, and so does rest. The merged function uses
   * lType's source.
   */
  @Nullable
  private static JSFunctionType getCommonFunctionType(@NotNull JSFunctionType lType, @NotNull JSFunctionType rType, @NotNull DialectOptionHolder holder) {
    if (rType.isEquivalentTo(lType, null)) return lType;

    int count = getIntersectionParameters(lType, rType);
    if (count == -1) {
      return null;
    }
    List<JSParameterTypeDecorator> lParameters = lType.getParameters();
    List<JSParameterTypeDecorator> rParameters = rType.getParameters();
    List<JSParameterTypeDecorator> resultParameters = ContainerUtil.newArrayList();
    final int lLength = lParameters.size();
    final int rLength = rParameters.size();
    for (int i = 0; i < count; i++) {
      JSParameterTypeDecorator lRawDecorator = lLength > i ? lParameters.get(i) : null;
      JSParameterTypeDecorator rRawDecorator = rLength > i ? rParameters.get(i) : null;
      JSType lParameterType = lRawDecorator != null && !(lRawDecorator.isRest() && rRawDecorator != null && !rRawDecorator.isRest())
                              ? lRawDecorator.getType()
                              : getRestComponentType(lParameters);
      JSType rParameterType = rRawDecorator != null && !(rRawDecorator.isRest() && lRawDecorator != null && !lRawDecorator.isRest())
                              ? rRawDecorator.getType()
                              : getRestComponentType(rParameters);
      // A side without a parameter borrows the other side's decorator, so the flags then come from
      // the parameter that exists.
      JSParameterTypeDecorator lDecorator = lRawDecorator != null ? lRawDecorator : rRawDecorator;
      JSParameterTypeDecorator rDecorator = rRawDecorator != null ? rRawDecorator : lRawDecorator;
      if (rDecorator == null) {
        Logger.getInstance(JSCompositeTypeImpl.class).error("Incorrect state in signature merging \nltype: " + lType.getTypeText() + "\nrtype: " + rType.getTypeText());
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
   * Intersects the two allowed argument-count ranges [min, max]. Disjoint ranges give -1; a single
   * shared value is returned; otherwise the shared maximum, or, when that maximum is
   * Integer.MAX_VALUE, the shorter declared parameter list length. Examples: [1,2] and [2,3] give
   * 2; [0,1] and [2,4] give -1.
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

    if (commonMaxLength == commonMinLength) {
      return commonMaxLength;
    }

    return commonMaxLength == Integer.MAX_VALUE ? Math.min(commonCurrentParameters.size(), typeParameters.size()) : commonMaxLength;
  }

  /**
   * Returns null for an empty list or when the last parameter is not a typed rest parameter, so
   * callers fall back to the other side's type.
   */
  @Nullable
  private static JSType getRestComponentType(@NotNull List<JSParameterTypeDecorator> parameters) {
    int size = parameters.size();
    if (size == 0) return null;
    JSParameterTypeDecorator last = parameters.get(size - 1);
    return last.isRest() && last.getType() != null ? JSTypeUtils.getIndexableComponentType(last.getType()) : null;
  }

  /**
   * Merges only when both types are present; if either is missing or the merge returns null, lType
   * is used when non-null, else rType, so two nulls give null.
   */
  @Nullable
  private static JSType getCommonTypeWithDialect(@Nullable DialectOptionHolder holder, @Nullable JSType lType, @Nullable JSType rType) {
    JSType parameterType = null;
    if (lType != null && rType != null) {
      parameterType = JSTypeUtils.getCommonType(lType, rType, holder, true);
    }

    return parameterType != null ? parameterType : lType == null ? rType : lType;
  }

  /**
   * The property is added only when every other record declares a property with the same name; its
   * type is merged across them, and the source elements of all of them are gathered under a Union
   * member source. The optional flag comes from the base property alone.
   */
  private void addCommonPropertyMember(@NotNull Collection<JSRecordType> typesToMerge,
                                       @NotNull List<JSRecordType.TypeMember> resultMembers,
                                       @NotNull JSRecordType.PropertySignature currentProperty) {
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

    resultMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(currentProperty.getMemberName(), commonType,
                                                                 currentProperty.isOptional(),
                                                                 JSRecordMemberSourceFactory.createSource(
                                                                   allProps, JSRecordType.MemberSourceKind.Union)));
  }

  /**
   * An equivalent member keeps the type merged so far, or the base property's type when nothing is
   * merged yet. A member with the same name has its type merged with that same value using the
   * dialect of this union's source element; in any other case the running type is returned
   * unchanged.
   */
  @Nullable
  private JSType getCommonPropertyType(@NotNull JSRecordType.PropertySignature typeMember,
                                       @NotNull JSRecordType.PropertySignature currentProperty, @Nullable JSType commonType) {
    if (currentProperty.isEquivalentTo(typeMember, true)) {
      return commonType == null ? currentProperty.getType() : commonType;
    }

    PsiElement sourceElement = getSource().getSourceElement();
    if (StringUtil.equals(currentProperty.getMemberName(), typeMember.getMemberName())) {
      JSType type1 = currentProperty.getType();
      JSType type2 = typeMember.getType();
      DialectOptionHolder holder = sourceElement == null ? null : DialectDetector.dialectOfElement(sourceElement);
      JSType typeToUse = ObjectUtils.coalesce(commonType, type1);
      commonType = getCommonTypeWithDialect(holder, typeToUse, type2);
    }
    return commonType;
  }
}
