/*
 * Static helpers that decide assignability, nullability, falsiness and excess-property errors
 * between JS and TypeScript types, plus the enums that report those outcomes. The main path is
 * isDirectlyAssignableTypeCommon: a type implementation calls it with itself and the right-hand
 * type. It handles strict null checks, generic parameters, decorated, union and intersection,
 * typedef, tuple, rest, evaluable and wrapper types, mostly by unwrapping or substituting the
 * right side and calling back into isDirectlyAssignableType on the left. Class-based types go
 * through isDirectlyAssignableInClassHierarchy, which compares generic arguments across
 * inheritance links. A ProcessingContext carries the strict-null-checks flag and a
 * generic-argument mapping through every check, and NOT_SURE tells the caller to decide for
 * itself.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeAssignableErrorMessage;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.resolve.JSGenericMappings;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericParameterImpl;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ProcessingContext;
import com.intellij.util.Processor;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeCastUtil {
  /**
   * One shared record type built from JSTypeSource.EMPTY with an empty member list.
   */
  public static final JSRecordType NO_RECORD_TYPE = new JSRecordTypeImpl(JSTypeSource.EMPTY, ContainerUtil.emptyList());

  /**
   * True only for types that can hold nothing but a falsy value: null or undefined as JSTypeUtils
   * judges them, the literal false, the empty string literal, the bigint literal zero, or a number
   * literal equal to zero. Only literal types qualify, so plain boolean, string or number give
   * false because they also admit truthy values.
   */
  public static boolean isFalsy(@Nullable JSType type) {
    return JSTypeUtils.isNullOrUndefinedType(type) || isFalseBooleanLiteralType(type) || isEmptyStringLiteralType(type) || isZeroBigIntLiteralType(type) || isZeroNumberLiteralType(type);
  }

  private static boolean isFalseBooleanLiteralType(@Nullable JSType type) {
    // Uses reference comparison with the cached Boolean.FALSE, which matches values produced by
    // autoboxing or Boolean.valueOf.
    return type instanceof JSBooleanLiteralTypeImpl && ((JSBooleanLiteralTypeImpl)type).getLiteral() == Boolean.FALSE;
  }

  private static boolean isEmptyStringLiteralType(@Nullable JSType type) {
    return type instanceof JSStringLiteralTypeImpl && ((JSStringLiteralTypeImpl)type).getLiteral().isEmpty();
  }

  private static boolean isZeroNumberLiteralType(@Nullable JSType type) {
    // Under Java's == on doubles, -0.0 also equals 0.0, so a negative-zero literal counts as
    // falsy, while NaN never matches.
    return type instanceof JSNumberLiteralTypeImpl && ((JSNumberLiteralTypeImpl)type).getLiteral().doubleValue() == 0.0;
  }

  private static boolean isZeroBigIntLiteralType(@Nullable JSType type) {
    // BigInteger.equals compares numeric value, so any BigInteger holding zero matches, whatever
    // its origin.
    return type instanceof JSBigIntLiteralTypeImpl && ((JSBigIntLiteralTypeImpl)type).getLiteral().equals(BigInteger.ZERO);
  }

  /**
   * Pairwise equivalence in order. It walks both lists in lockstep and returns false at the first
   * non-equivalent pair or when types2 runs out first. The final check fails when types2 has
   * leftover elements. Two empty lists are equivalent, while [A, B] against [A] fails because B
   * finds no partner.
   */
  public static boolean areListsEquivalent(@NotNull List<JSType> types1, @NotNull List<JSType> types2, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    Iterator<JSType> iterator = types2.iterator();
    for (JSType jsType : types1) {
      if (!iterator.hasNext() || !jsType.isEquivalentTo(iterator.next(), processingContext, allowResolve)) {
        return false;
      }
    }
    return !iterator.hasNext();
  }

  /**
   * Gives the class-like base used for hierarchy comparison: the underlying type of a generic such
   * as Foo<T>, the named type itself, or null for anything else, which makes the caller answer
   * NOT_SURE.
   */
  @Nullable
  private static JSType getMainType(@NotNull final JSType candidate) {
    if (candidate instanceof JSGenericTypeImpl) {
      return ((JSGenericTypeImpl)candidate).getType();
    }
    if (candidate instanceof JSNamedType) {
      return candidate;
    }

    return null;
  }

  /**
   * Decides by declared classes whether rType can be assigned to lType. Both are reduced to a main
   * type and an argument list. Equivalent main types, or pairs the library name rules accept, are
   * compared by arguments alone. Otherwise, when both resolve to JSClass declarations related by
   * inheritance, the generic arguments are mapped across that link and compared. Unresolvable or
   * unrelated pairs give NOT_SURE, and only a NO from areExplicitAssignable gives NOT_ASSIGNABLE
   * before any arguments are checked.
   */
  @NotNull
  public static AssignableResult isDirectlyAssignableInClassHierarchy(@NotNull final JSType lType,
                                                                      @NotNull JSType rType,
                                                                      @NotNull final ProcessingContext processingContext) {
    final JSType rMainType = getMainType(rType);
    if (rMainType == null) return AssignableResult.NOT_SURE;

    final JSType lMainType = getMainType(lType);
    if (lMainType == null) return AssignableResult.NOT_SURE;

    // Non-generic types contribute an empty argument list, so Foo against Foo<string> compares []
    // with [string] in the argument check.
    final List<JSType> lArguments = lType instanceof JSGenericTypeImpl ?
                                    ((JSGenericTypeImpl)lType).getArguments() :
                                    ContainerUtil.<JSType>emptyList();
    List<JSType> rArguments = rType instanceof JSGenericTypeImpl ?
                              ((JSGenericTypeImpl)rType).getArguments() :
                              ContainerUtil.<JSType>emptyList();
    boolean isSameMainType = lMainType.isEquivalentTo(rMainType, processingContext);
    if (!isSameMainType) {
      // Library-declared types get a name-based verdict. NO ends the check. YES lets differently
      // named main types be treated as the same. UNSURE falls through to the hierarchy search
      // below.
      final ThreeState state = areExplicitAssignable(lMainType, rMainType);
      if (state == ThreeState.NO) {
        return AssignableResult.NOT_ASSIGNABLE;
      }
      if (state == ThreeState.YES) {
        isSameMainType = true;
      }
    }
    if (isSameMainType) {
      return isAssignableWithSameMainType(lMainType, rMainType, lArguments, rArguments, processingContext);
    }

    AssignableResult result = AssignableResult.NOT_SURE;
    if (rMainType instanceof JSNamedType) {
      if (lMainType instanceof JSNamedType) {
        // A named type may resolve to several declarations, so every left/right pair is tried, and
        // the first class pair related by inheritance decides the result.
        final Collection<? extends PsiElement> lOpElements = TypeScriptTypeParser.resolveElementsByType(lMainType);
        Collection<? extends PsiElement> rOpElements = TypeScriptTypeParser.resolveElementsByType(rMainType);

        for (final PsiElement lOpElement : lOpElements) {
          for (PsiElement rOpElement : rOpElements) {
            if (lOpElement instanceof JSClass && rOpElement instanceof JSClass) {
              final JSClass lClass = (JSClass)lOpElement;
              final JSClass rClass = (JSClass)rOpElement;

              // Here the right arguments are re-expressed through inferGenericsForSubClass, with
              // lClass as the parent candidate and rClass as the child, before being compared with
              // the left arguments.
              if (JSInheritanceUtil.isParentClass(rClass, lClass, false)) {
                final List<JSType> inferredRight = inferGenericsForSubClass(rMainType, rArguments, lClass, rClass);
                return JSGenericTypeImpl.areGenericArgumentsAssignable(lArguments, inferredRight, processingContext, false, true);
              }

              // In the opposite relation, the left arguments are mapped onto the right class only
              // when the left type has a single declaration and canUseReverseHierarchy accepts the
              // chain. Otherwise the answer is NOT_SURE and the search stops.
              if (JSInheritanceUtil.isParentClass(lClass, rClass, true)) {
                if (lOpElements.size() <= 1 && canUseReverseHierarchy(lClass, rOpElements)) {
                  final List<JSType> inferredLeft = inferGenericsForSubClass(lMainType, lArguments, rClass, lClass);
                  return JSGenericTypeImpl
                    .areGenericArgumentsAssignable(inferredLeft, rArguments, processingContext, false, true);
                }

                return AssignableResult.NOT_SURE;
              }
            }
          }
        }
      }
    }

    // Reached when no declaration pair is related by inheritance, so result is still NOT_SURE.
    return result;
  }

  /**
   * With one class on both sides, only the generic arguments matter. Any non-strict argument
   * result, NOT_SURE or NO_CACHE, is treated as ASSIGNABLE. A strict NOT_ASSIGNABLE stays
   * NOT_ASSIGNABLE only when both main types are primitive array types, and becomes NOT_SURE
   * otherwise.
   */
  @NotNull
  private static AssignableResult isAssignableWithSameMainType(@NotNull final JSType lMainType,
                                                               @NotNull final JSType rMainType,
                                                               List<JSType> lArguments,
                                                               @NotNull List<JSType> rArguments,
                                                               @NotNull ProcessingContext processingContext) {
    AssignableResult assignableResult = JSGenericTypeImpl.areGenericArgumentsAssignable(lArguments, rArguments, processingContext, false, true);
    if (assignableResult.isAssignable() || !assignableResult.isStrict()) {
      return AssignableResult.ASSIGNABLE;
    }
    if (lMainType instanceof JSArrayType && ((JSArrayType)lMainType).isPrimitive()) {
      if (rMainType instanceof JSArrayType && ((JSArrayType)rMainType).isPrimitive()) {
        return AssignableResult.NOT_ASSIGNABLE;
      }
    }
    return AssignableResult.NOT_SURE;
  }

  /**
   * Walks up from toCheck along each class's first super. It returns true only if it reaches one
   * of parents through classes that declare no members and have exactly one extends or implements
   * reference. The visited set stops the walk on a cyclic super chain. For A extends B and B
   * extends C, with A and B empty and C in parents, it checks A, moves to B, checks B, moves to C
   * and returns true.
   */
  private static boolean canUseReverseHierarchy(@NotNull JSClass toCheck, Collection<? extends PsiElement> parents) {
    HashSet<JSClass> visited = new HashSet<>();
    while (visited.add(toCheck)) {
      // Lets a long hierarchy walk be interrupted when the running operation is cancelled.
      ProgressManager.checkCanceled();

      if (toCheck.getMembers().iterator().hasNext()) {
        return false;
      }
      if (!hasOnlyOneSuperReference(toCheck)) {
        return false;
      }

      final JSClass[] supers = toCheck.getSupers();
      if (supers.length == 0) {
        return false;
      }

      toCheck = supers[0];
      if (parents.contains(toCheck)) {
        return true;
      }

      // The first super was already tested against parents above, so a class with several supers
      // is accepted only through its first one and rejected otherwise.
      if (supers.length > 1) {
        return false;
      }
    }

    return false;
  }

  /**
   * Counts references in both the extends and implements lists, treating a missing list as zero.
   * One extends plus one implements gives 2, so the check fails.
   */
  private static boolean hasOnlyOneSuperReference(@NotNull JSClass toCheck) {
    final JSReferenceList list = toCheck.getExtendsList();
    final JSReferenceList implList = toCheck.getImplementsList();
    int count = implList == null ? 0 : implList.getMembers().length;
    count += list == null ? 0 : list.getMembers().length;
    return count == 1;
  }

  /**
   * Applies name-based rules only when both types are arrays or have a declaration inside one of
   * the project's TypeScript library files. The left type's source element supplies the project,
   * so without one the answer is UNSURE.
   */
  @NotNull
  private static ThreeState areExplicitAssignable(@NotNull JSType lMainType, @NotNull JSType rMainType) {
    final PsiElement element = lMainType.getSourceElement();
    if (element == null) return ThreeState.UNSURE;
    final Set<VirtualFile> libraries = TypeScriptLibraryProvider.getAllLibraries(element.getProject());
    if (isAcceptableLibraryType(lMainType, libraries) && isAcceptableLibraryType(rMainType, libraries)) {
      String lText = lMainType.getResolvedTypeText();
      String rText = rMainType.getResolvedTypeText();
      return TypeScriptTypeRelations.areExplicitAssignableByNames(lText, rText);
    }
    return ThreeState.UNSURE;
  }

  /**
   * Builds a generic of mainType whose arguments are the parent's own type parameters, as generic
   * parameter types. TypeScriptGenericTypesEvaluator then processes it against the child class and
   * its actual arguments. Returns the resulting argument list, or an empty list when the parent
   * has no type parameter list or the evaluation does not yield a JSGenericTypeImpl.
   */
  @NotNull
  private static List<JSType> inferGenericsForSubClass(@NotNull JSType mainType,
                                                       @NotNull List<JSType> arguments,
                                                       @NotNull JSClass parentCandidate,
                                                       @NotNull JSClass childCandidate) {
    TypeScriptTypeParameterList lParameters = parentCandidate instanceof TypeScriptTypeParameterListOwner
                                              ? ((TypeScriptTypeParameterListOwner)parentCandidate).getTypeParameterList()
                                              : null;
    if (lParameters != null) {
      JSTypeSource source = mainType.getSource();
      List<JSType> rawGenerics = new ArrayList<>();
      for (TypeScriptTypeParameter parameter : lParameters.getTypeParameters()) {
        String name = parameter.getName();
        TypeScriptGenericParameterImpl toCheck = new TypeScriptGenericParameterImpl(parameter.getGenericId(), source, null);
        // Parameters without a name are skipped, so the raw list can be shorter than the declared
        // parameter list.
        if (name != null) {
          rawGenerics.add(toCheck);
        }
      }

      JSGenericTypeImpl guessedType = new JSGenericTypeImpl(mainType.getSource(), mainType, rawGenerics);
      JSType type = TypeScriptGenericTypesEvaluator
        .processClassWithGenericArguments(childCandidate, arguments, parentCandidate, guessedType);
      if (type instanceof JSGenericTypeImpl) {
        List<JSType> generics = ((JSGenericTypeImpl)type).getArguments();
        return generics;
      }
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Array types are always accepted. Other types must be JSResolvableType and have a declaration
   * whose virtual file is in libraries. Types declared only outside those files return false.
   */
  private static boolean isAcceptableLibraryType(@NotNull JSType type, @NotNull Set<VirtualFile> libraries) {
    if (type instanceof JSArrayType) {
      return true;
    }
    if (!(type instanceof JSResolvableType)) {
      return false;
    }
    Collection<PsiElement> declarations = ((JSResolvableType)type).getDeclarations();
    for (PsiElement declaration : declarations) {
      if (libraries.contains(PsiUtilCore.getVirtualFile(declaration))) {
        return true;
      }
    }
    return false;
  }

  /**
   * The type first goes through expandAndOptimizeTypeRecursive, and the result is inspected. A
   * non-union is classified by itself. A union is scanned for null and undefined members, so
   * string | null | undefined gives HAS_NULL_AND_UNDEFINED, string | null gives HAS_NULL and
   * string gives NOT_NULLABLE.
   */
  @NotNull
  public static NullableState getNullableState(@Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (!(type instanceof JSUnionType)) {
      if (type instanceof JSNullType) {
        return NullableState.HAS_NULL;
      }
      if (type instanceof JSUndefinedType) {
        return NullableState.HAS_UNDEFINED;
      }
      return NullableState.NOT_NULLABLE;
    }

    boolean hasNull = false;
    boolean hasUndefined = false;
    for (JSType part : ((JSUnionType)type).getTypes()) {
      if (part instanceof JSNullType) {
        hasNull = true;
      }
      else if (part instanceof JSUndefinedType) {
        hasUndefined = true;
      }
      else if (hasNull && hasUndefined) {
        break;
      }
    }

    if (hasNull && hasUndefined) {
      return NullableState.HAS_NULL_AND_UNDEFINED;
    }
    if (hasNull) {
      return NullableState.HAS_NULL;
    }
    if (hasUndefined) {
      return NullableState.HAS_UNDEFINED;
    }
    return NullableState.NOT_NULLABLE;
  }

  /**
   * Contains common logic for {@link JSType#isDirectlyAssignableType(JSType, ProcessingContext)} new implementations, which is
   * uses for some builtin types. This code needed to avoid "common part" duplication and errors on new implementation.
   * For instance, if <code>rOperand</code> is union this method iterate through every operation.
   * <p>
   * Note: return codes <i>must</i> be returned when you process new behaviour.
   *
   * @param processingContext context variable on {@link JSType#isDirectlyAssignableType(JSType, ProcessingContext)}
   * @return code if it's possible. If result is {@link AssignableResult#NOT_SURE} caller should process <code>rOperand</code> itself.
   */
  @NotNull
  public static AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType thisOperand,
                                                                @NotNull JSType rOperand,
                                                                @NotNull ProcessingContext processingContext) {
    // With strict null checks on in the context and a TypeScript right operand, null is assignable
    // only to null or any, and undefined only to undefined, any or void. Both answers are strict.
    if (rOperand.isTypeScript() && strictNullChecks(processingContext)) {

      if (rOperand instanceof JSNullType) {
        return toStrictAssignable(thisOperand instanceof JSNullType || thisOperand instanceof JSAnyType);
      }
      else if (rOperand instanceof JSUndefinedType) {
        return toStrictAssignable(
          thisOperand instanceof JSUndefinedType || thisOperand instanceof JSAnyType || thisOperand instanceof JSVoidType);
      }
    }

    // Warning!! we assume that strict null checks are disabled in both method
    if (rOperand instanceof JSUndefinedType) {
      // Also reached by a non-TypeScript undefined when strict null checks are on, because the
      // branch above covers only TypeScript operands.
      return AssignableResult.ASSIGNABLE;
    }

    // A generic parameter on the right is assignable if the left accepts its constraint, or if the
    // parameter accepts the left type in the reverse direction. Failing both, it falls through to
    // the later checks rather than returning NOT_ASSIGNABLE.
    if (rOperand instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)rOperand).getConstraintType();
      if (constraintType != null && thisOperand.isDirectlyAssignableType(constraintType, processingContext)) {
        return toStrictAssignable(true);
      }
      boolean assignable = rOperand.isDirectlyAssignableType(thisOperand, processingContext);
      if (assignable) {
        return toStrictAssignable(true);
      }
    }

    // Decorated types with at least one decoration are judged by their inner type alone. With an
    // empty decoration list they go on to the checks below like any other type.
    if (rOperand instanceof JSDecoratedTypeImpl && !((JSDecoratedTypeImpl)rOperand).getDecorations().isEmpty()) {
      JSType type = ((JSDecoratedTypeImpl)rOperand).getType();
      boolean result = thisOperand.isDirectlyAssignableType(type, processingContext);
      return toStrictAssignable(result);
    }

    // For a union, one assignable member is enough unless the context is strict, meaning the union
    // and the left operand are both strict TypeScript and the union has no any member; then every
    // member must pass. Intersections always need just one member. A strict failure is not
    // returned, so later checks may still accept it. For example, left string against string |
    // number is ASSIGNABLE when not strict, but falls through when strict.
    if (rOperand instanceof JSUnionOrIntersectionType) {
      JSUnionOrIntersectionType union = ((JSUnionOrIntersectionType)rOperand);
      boolean isIntersection = union instanceof JSIntersectionType;
      boolean isStrictContext = isStrictTypeScriptUnionType(union) && thisOperand.isSourceStrict() && thisOperand.isTypeScript();
      boolean result = checkAssignableComposite(thisOperand, union, processingContext, !isIntersection && isStrictContext);
      if (result || !isStrictContext) {
        return toStrictAssignable(result);
      }
    }
    else if (rOperand instanceof JSTypeImpl) {
      // A JSTypeImpl backed by a typedef is compared through the typedef's definition.
      JSType jsTypedef = ((JSTypeImpl)rOperand).getJSTypedef();
      if (jsTypedef != null) {
        return toStrictAssignable(thisOperand.isDirectlyAssignableType(jsTypedef, processingContext));
      }
    }
    else if (rOperand instanceof JSGenericTypeImpl) {
      JSType type = ((JSGenericTypeImpl)rOperand).getType();
      if (type instanceof JSTypeImpl && ((JSTypeImpl)type).getJSTypedef() != null) {
        // Only a generic whose base type has a typedef is substituted. The identity check then
        // confirms that substitute produced a different object, because passing back the same
        // operand would re-enter this path unchanged.
        JSType substitutedType = rOperand.substitute();

        if (substitutedType != rOperand) {
          return toStrictAssignable(thisOperand.isDirectlyAssignableType(substitutedType, processingContext));
        }
      }
    }

    // A rest type whose iterable part is a tuple is never assignable here.
    if (rOperand instanceof JSRestTypeImpl && ((JSRestTypeImpl)rOperand).getIterableType() instanceof JSTupleType) {
      return AssignableResult.NOT_ASSIGNABLE;
    }

    if (rOperand instanceof TypeScriptTypePredicateTypeImpl || rOperand instanceof TypeScriptGenericThisTypeImpl) {
      // Type predicates and generic this types are fully substituted first. If that leaves them
      // unchanged, they continue to the checks below.
      JSType substitutedType = ((JSTypeWithIncompleteSubstitution)rOperand).substituteCompletely();
      if (substitutedType != rOperand) {
        return toStrictAssignable(thisOperand.isDirectlyAssignableType(substitutedType, processingContext));
      }
    }

    if (rOperand instanceof JSTupleType) {
      // A tuple is checked only through the array type returned by toArrayType(true), and the
      // answer is always strict.
      JSType arrayType = ((JSTupleType)rOperand).toArrayType(true);
      return toStrictAssignable(thisOperand.isDirectlyAssignableType(arrayType, processingContext));
    }

    if (rOperand instanceof JSEvaluableType || rOperand instanceof JSUnionType) {
      // Evaluable types and unions that substitute to another object are judged by that form.
      // Otherwise a mapped type over a keyof-like parameter gets a dedicated check. Any remaining
      // evaluable type is accepted outright, while an unchanged union continues below.
      JSType substitutedType = rOperand.substitute();
      if (substitutedType != rOperand) {
        return toStrictAssignable(thisOperand.isDirectlyAssignableType(substitutedType, processingContext));
      }

      if (rOperand instanceof TypeScriptMappedJSTypeImpl) {
        TypeScriptMappedJSTypeImpl mappedJSType = (TypeScriptMappedJSTypeImpl)rOperand;
        JSType paramType = mappedJSType.getParameterType();

        if (isTypeOperatorLikeType(paramType)) {
          if (TypeScriptMappedJSTypeImpl.isDirectAssignableForMappedTypeWithTypeOperator(thisOperand, mappedJSType, processingContext, true)) {
            return AssignableResult.ASSIGNABLE;
          }
        }
      }

      if (rOperand instanceof JSEvaluableType) {
        return AssignableResult.ASSIGNABLE;
      }
    }

    if (rOperand instanceof JSWrapperType) {
      // Wrapper types are compared by the type JSTypeUtils.unwrapType returns for them.
      return toStrictAssignable(thisOperand.isDirectlyAssignableType(
        JSTypeUtils.unwrapType(rOperand), processingContext));
    }

    // Fallback: ASSIGNABLE only when the left operand reports isEcma and is equivalent to the
    // right. Everything else is NOT_SURE, which leaves the decision to the caller.
    return thisOperand.isEcma() && thisOperand.isEquivalentTo(rOperand, processingContext) ?
           AssignableResult.ASSIGNABLE :
           AssignableResult.NOT_SURE;
  }

  /**
   * True for a keyof type or for a generic parameter whose constraint is key-like. The instanceof
   * tests make a null argument give false, as the contract states.
   */
  @Contract("null -> false")
  public static boolean isTypeOperatorLikeType(@Nullable JSType paramType) {
    return paramType instanceof JSKeyofType || paramType instanceof JSGenericParameterImpl && isKeyLikeConstraint((JSGenericParameterImpl)paramType);
  }

  /**
   * A constraint is key-like if it is keyof, string, or a union with at least one string or keyof
   * member. A parameter without a constraint gives false.
   */
  private static boolean isKeyLikeConstraint(@NotNull JSGenericParameterImpl paramType) {
    JSType constraintType = paramType.getConstraintType();
    return constraintType instanceof JSKeyofType ||
           constraintType instanceof JSStringType ||
           constraintType instanceof JSUnionType && ((JSUnionType)constraintType).getTypes().stream()
             .anyMatch(t -> t instanceof JSStringType || t instanceof JSKeyofType);
  }

  /**
   * any, never, a require-call result and unions that report isAnyType are assignable in every
   * context. Outside JavaScript contexts, null and undefined are too, when strict null checks are
   * off. That setting is read from the processing context when one is given, and otherwise from
   * the TypeScript config for context.
   */
  public static boolean isAlwaysAssignableType(@NotNull JSType type,
                                               boolean isJavaScriptContext,
                                               @Nullable ProcessingContext processingContext,
                                               @Nullable PsiElement context) {
    if (type instanceof JSAnyType || type instanceof TypeScriptNeverJSTypeImpl || type instanceof JSRequireCallExpressionType ||
        (type instanceof JSUnionType && ((JSUnionType)type).isAnyType())) {
      return true;
    }
    if ((type instanceof JSNullType || type instanceof JSUndefinedType) && !isJavaScriptContext) {
      if (processingContext != null) {
        return !strictNullChecks(processingContext);
      }
      return !TypeScriptConfigUtil.strictNullChecks(context);
    }
    return false;
  }

  public static boolean isAlwaysAssignableType(@NotNull JSType type,
                                               @Nullable PsiElement context) {
    // Takes the JavaScript-context flag from the type's own source and passes no processing
    // context, so the strict-null-checks setting always comes from the PSI context.
    return isAlwaysAssignableType(type, type.getSource().isJavaScript(), null, context);
  }

  /**
   * A union or intersection is strict only if it is TypeScript, comes from a strict source and has
   * no any member, so string | any is not strict. The assert states the precondition the cast
   * below relies on: the operand is a JSTypeBaseImpl.
   */
  public static boolean isStrictTypeScriptUnionType(@NotNull JSUnionOrIntersectionType rOperand) {
    assert rOperand instanceof JSTypeBaseImpl;
    JSTypeBaseImpl type = (JSTypeBaseImpl)rOperand;
    if (type.isTypeScript() && type.isSourceStrict()) {
      for (JSType t : rOperand.getTypes()) {
        if (t instanceof JSAnyType) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Maps a definite yes or no to a strict result, never to NOT_SURE.
   */
  public static AssignableResult toStrictAssignable(boolean value) {
    return value ? AssignableResult.ASSIGNABLE : AssignableResult.NOT_ASSIGNABLE;
  }

  /**
   * Builds the record type of a TypeScript class with the generic arguments of type substituted
   * in. It proceeds only when the class owns a type parameter list or hasOuters is set. Static or
   * instance members are chosen from the base named type's context. Returns null for classes that
   * are not TypeScriptTypeParameterListOwner, or when neither condition holds.
   */
  @Nullable
  public static JSRecordType buildWithAppliedGenericArguments(@NotNull JSClass jsClass,
                                                              @NotNull final JSGenericTypeImpl type,
                                                              boolean hasOuters) {
    if (jsClass instanceof TypeScriptTypeParameterListOwner) {
      final TypeScriptTypeParameterListOwner owner = (TypeScriptTypeParameterListOwner)jsClass;

      if (owner.getTypeParameterList() != null || hasOuters) {
        final JSTypeSubstitutor genericArgumentsMap = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(owner, type);
        JSType baseType = type.getType();
        boolean isStatic = baseType instanceof JSNamedType && ((JSNamedType)baseType).isStaticOrInstance() == JSContext.STATIC;
        JSRecordType recordType = TypeScriptTypeParser.buildTypeFromClass(jsClass, isStatic);
        return (JSRecordType)JSTypeUtils.applyGenericArguments(recordType, genericArgumentsMap);
      }
    }
    return null;
  }

  /**
   * Checks the right-hand union or intersection member by member inside
   * executeJoinInferredGenerics. With needCheckAllTypes, every member must pass and an empty
   * member list passes. Without it, one passing member is enough and an empty list fails. A member
   * passes if the resolved type id of its regular type matches a left member's, or if the left
   * operand accepts it directly.
   */
  public static boolean checkAssignableComposite(@NotNull JSType thisOperand,
                                                 @NotNull JSUnionOrIntersectionType rOperand,
                                                 @NotNull ProcessingContext beforeContext,
                                                 boolean needCheckAllTypes) {
    return executeJoinInferredGenerics(context -> {
      StreamEx<JSType> streamEx;
      if (thisOperand instanceof JSUnionType) {
        List<JSType> lTypes = ((JSUnionType)thisOperand).getTypes();
        streamEx = StreamEx.of(lTypes);
      }
      else {
        streamEx = StreamEx.of(thisOperand);
      }
      // Left union members are collected once into a set of ids, so each right member's id match
      // is a set lookup before the costlier direct assignability call.
      Set<JSResolvedTypeId> ids = streamEx.map(el -> TypeScriptTypeRelations.getRegularTypeOfLiteralType(el).getResolvedTypeId()).toSet();
      for (JSType jsType : rOperand.getTypes()) {
        boolean result = ids.contains(TypeScriptTypeRelations.getRegularTypeOfLiteralType(jsType).getResolvedTypeId())
                         || thisOperand.isDirectlyAssignableType(jsType, context);
        if (needCheckAllTypes) {
          if (!result) {
            return false;
          }
        }
        else if (result) {
          return true;
        }
      }
      return needCheckAllTypes;
    }, beforeContext, rOperand.getSource());
  }

  /**
   * Excess-property check for a fresh object literal, which may name only properties the target
   * knows. It returns true without checking for object and generic parameter targets and when the
   * TypeScript config suppresses excess property checks. For a union target the literal passes if
   * any member accepts it, and an empty union passes.
   */
  public static boolean compareByExcessProperties(@NotNull JSTypeBaseImpl ownType, @NotNull JSFreshObjectLiteralType otherType,
                                                  @NotNull ProcessingContext processingContext) {
    if (!(ownType instanceof JSObjectType) && !(ownType instanceof JSGenericParameterType) &&
        !excessPropertyChecksDisabled(ownType)) {
      Set<String> literalProperties = otherType.getPropertyNames();

      if (ownType instanceof JSUnionType) {
        List<JSType> types = ((JSUnionType)ownType).getTypes();

        if (types.isEmpty()) {
          return true;
        }

        // Property names of the built-in Object type are always allowed in the literal.
        Collection<String> properties = getObjectTypeProperties(otherType);

        for (JSType type : types) {
          if (checkExcessPropertiesForFinalType(type, properties, literalProperties, processingContext)) {
            return true;
          }
        }

        return false;
      }
      else {
        return checkExcessPropertiesForFinalType(ownType, getObjectTypeProperties(otherType), literalProperties, processingContext);
      }
    }

    return true;
  }

  @NotNull
  public static Collection<String> getObjectTypeProperties(@NotNull JSFreshObjectLiteralType otherType) {
    // Creates the named instance type Object in the literal's source and returns its property
    // names. The result of asRecordType is taken as non-null here.
    JSType objectType = JSNamedTypeFactory.createType("Object", otherType.getSource(), JSContext.INSTANCE);

    //noinspection ConstantConditions
    return objectType.asRecordType().getPropertyNames();
  }

  /**
   * Returns whether every literal property is declared by the target record or by Object, and
   * attaches an error to the context when not. Object, null, indexed and property-less targets
   * accept anything. For a target {a} and a literal {a, b}, b remains, so the check fails and the
   * message lists 'b'.
   */
  private static boolean checkExcessPropertiesForFinalType(
    @Nullable JSType finalType,
    @NotNull final Collection<String> objectTypeProperties,
    @NotNull final Collection<String> literalProperties,
    ProcessingContext processingContext
  ) {
    if (finalType instanceof JSObjectType || finalType == null) return true;
    JSRecordType ownTypeAsRecord = finalType.asRecordType();

    if (!shouldCheckForExcessProperties(ownTypeAsRecord)) {
      return true;
    }

    // Copies the names before removing, so the literal's own name set is left untouched.
    Set<String> otherProps = new HashSet<>(literalProperties);
    otherProps.removeAll(ownTypeAsRecord.getPropertyNames());
    otherProps.removeAll(objectTypeProperties);

    boolean isValid = otherProps.size() == 0;

    if (!isValid) {
      Set<String> nonProcessed = new HashSet<>(otherProps);
      // The range callback spans from the first excess property to the last one. It returns null
      // if the element is not an object literal, or if a known property sits between excess ones
      // while some excess names are still unmatched. With excess x and y, {a, x, y} highlights x
      // through y, while {x, a, y} gives null.
      JSTypeAssignableErrorMessage.addMessageToContext(processingContext, e -> {
        if (!(e instanceof JSObjectLiteralExpression)) {
          return null;
        }

        int startOffset = -1;
        int endOffset = -1;

        for (JSProperty property : ((JSObjectLiteralExpression)e).getProperties()) {
          if (startOffset == -1) {
            if (nonProcessed.remove(property.getName())) {
              startOffset = property.getTextOffset();
              endOffset = property.getTextRange().getEndOffset();
            }
          }
          else {
            endOffset = property.getTextRange().getEndOffset();
            if (!nonProcessed.remove(property.getName())) {
              if (!nonProcessed.isEmpty()) {
                return null;
              }
            }
          }

          if (nonProcessed.isEmpty()) {
            break;
          }
        }

        // Offsets are file-relative, so shiftLeft by the literal's offset makes the range relative
        // to the literal element.
        return startOffset == -1 || endOffset == -1 ? null : (new TextRange(startOffset, endOffset)).shiftLeft(e.getTextOffset());
      }, "javascript.known.props.only", StringUtil.join(otherProps, name -> "'" + name + "'", ", "));
    }
    return isValid;
  }

  private static boolean shouldCheckForExcessProperties(@NotNull JSRecordType recordType) {
    // Index signatures accept any key, and a record without properties has nothing to compare
    // against, so neither is checked.
    return !recordType.hasIndexers() && recordType.hasProperties();
  }

  public static boolean strictNullChecks(@Nullable ProcessingContext context) {
    // Absent context, absent flag or any value other than TRUE means strict null checks are off.
    return context != null && Boolean.TRUE.equals(context.get(JSTypeComparingContextService.NULL_CHECKS));
  }

  private static boolean excessPropertyChecksDisabled(@NotNull JSTypeBaseImpl type) {
    // Only a non-null, valid file scope is consulted. Without it, or without a TypeScript config,
    // excess property checks stay enabled.
    PsiFile scope = type.getSource().getScope();

    if (scope != null && scope.isValid()) {
      TypeScriptConfig tsconfig = TypeScriptConfigUtil.getConfigForPsiFile(scope);
      if (tsconfig != null && tsconfig.suppressExcessPropertyChecks()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Auxiliary method which specifies that all inferred types should be joined through {@link JSGenericMappings#getMapping()} map
   */
  public static boolean executeJoinInferredGenerics(
    @NotNull Processor<? super ProcessingContext> command,
    @NotNull ProcessingContext processingContext,
    @NotNull JSTypeSource source
  ) {
    // Without a mapping in the context, the command simply runs. Otherwise it runs against a copy
    // that has a fresh empty mapping, the original is restored, and each generic id's collected
    // types are merged back as one optimized union. A T inferred as string for one member and
    // number for another is added to the original as string | number.
    JSGenericMappings originalGenericArgumentsMapping = processingContext.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);
    if (originalGenericArgumentsMapping == null) {
      return command.process(processingContext);
    }

    JSGenericMappings newGenericArgumentsMap = originalGenericArgumentsMapping.copyWithMapping(MultiMap.createSmart());
    processingContext.put(JSGenericTypesEvaluator.ourGenericArgumentsMapKey, newGenericArgumentsMap);
    boolean result = command.process(processingContext);

    // The original mapping is put back before merging, so later lookups in the context see the
    // outer map again.
    processingContext.put(JSGenericTypesEvaluator.ourGenericArgumentsMapKey, originalGenericArgumentsMapping);

    for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : newGenericArgumentsMap.getMapping().entrySet()) {
      Collection<JSType> items = entry.getValue();

      if (!items.isEmpty()) {
        JSType resultType = JSCompositeTypeImpl.optimizeTypeIfComposite(
          JSCompositeTypeFactory.createUnionType(source, new ArrayList<>(items)));

        originalGenericArgumentsMapping.getMapping().putValue(entry.getKey(), resultType);
      }
    }

    return result;
  }

  /**
   * Which of null and undefined a type admits. hasNull and hasUndefined both count
   * HAS_NULL_AND_UNDEFINED as containing the value.
   */
  public enum NullableState {
    HAS_NULL,
    HAS_UNDEFINED,
    HAS_NULL_AND_UNDEFINED,
    NOT_NULLABLE;

    public boolean hasNull() {
      return this == HAS_NULL || this == HAS_NULL_AND_UNDEFINED;
    }

    public boolean hasUndefined() {
      return this == HAS_UNDEFINED || this == HAS_NULL_AND_UNDEFINED;
    }
  }

  /**
   * Outcome of an assignability check: strict results are definite answers, non-strict ones are
   * not. NOT_SURE and NO_CACHE both hold strict=false and assignable=false, so isStrict and
   * isAssignable cannot tell them apart; only the constant itself does.
   */
  public enum AssignableResult {
    ASSIGNABLE(true, true),
    NOT_ASSIGNABLE(true, false),
    NOT_SURE(false, false),
    NO_CACHE(false, false);

    private final boolean myStrict;
    private final boolean myAssignable;

    AssignableResult(boolean strict, boolean assignable) {
      myStrict = strict;
      myAssignable = assignable;
    }

    public boolean isAssignable() {
      return myAssignable;
    }

    public boolean isStrict() {
      return myStrict;
    }

    @Override
    public String toString() {
      // Prints the two flags rather than the constant name, so NOT_SURE and NO_CACHE render
      // identically.
      return "AssignableResult{" +
             "myStrict=" + myStrict +
             ", myAssignable=" + myAssignable +
             '}';
    }
  }
}
