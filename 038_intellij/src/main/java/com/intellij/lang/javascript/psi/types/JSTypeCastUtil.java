/*
 * Static helpers for the JavaScript and TypeScript type model. They judge literal falsiness,
 * compare type lists, decide direct assignability and classify nullability, and they run excess
 * property checks for fresh object literals. The assignability entry points return
 * AssignableResult: strict answers are ASSIGNABLE and NOT_ASSIGNABLE, while NOT_SURE leaves the
 * decision open. isDirectlyAssignableTypeCommon mostly recurses through
 * thisOperand.isDirectlyAssignableType on an unwrapped or substituted form of the right operand.
 * The shared ProcessingContext carries the strict-null-checks flag and the generic argument
 * mapping. executeJoinInferredGenerics swaps that mapping for a fresh one while a command runs,
 * then merges what was inferred back as unions.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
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
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericParameterImpl;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.progress.ProgressManager;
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
   * A single shared record type with no members, built from the empty type source.
   */
  public static final JSRecordType NO_RECORD_TYPE = new JSRecordTypeImpl(JSTypeSource.EMPTY, ContainerUtil.emptyList());

  /**
   * True for null and undefined types and for the literal types false, empty string, 0n and
   * numeric zero; a wider type such as plain boolean or string is never falsy here.
   */
  public static boolean isFalsy(@Nullable JSType type) {
    return JSTypeUtils.isNullOrUndefinedType(type) ||
           isFalseBooleanLiteralType(type) ||
           isEmptyStringLiteralType(type) ||
           isZeroBigIntLiteralType(type) ||
           isZeroNumberLiteralType(type);
  }

  private static boolean isFalseBooleanLiteralType(@Nullable JSType type) {
    return type instanceof JSBooleanLiteralTypeImpl && ((JSBooleanLiteralTypeImpl)type).getLiteral() == Boolean.FALSE;
  }

  private static boolean isEmptyStringLiteralType(@Nullable JSType type) {
    return type instanceof JSStringLiteralTypeImpl && ((JSStringLiteralTypeImpl)type).getLiteral().isEmpty();
  }

  private static boolean isZeroNumberLiteralType(@Nullable JSType type) {
    // Java treats -0.0 == 0 as true, so both 0 and -0 literals count as zero, while 1e-300 does
    // not.
    return type instanceof JSNumberLiteralTypeImpl && ((JSNumberLiteralTypeImpl)type).getLiteral().doubleValue() == 0;
  }

  private static boolean isZeroBigIntLiteralType(@Nullable JSType type) {
    // BigInteger.equals compares by value, so any zero BigInteger matches, not only the ZERO
    // instance.
    return type instanceof JSBigIntLiteralTypeImpl && ((JSBigIntLiteralTypeImpl)type).getLiteral().equals(BigInteger.ZERO);
  }

  /**
   * Pairwise walk that advances one iterator over types2 for each element of types1; two empty
   * lists are equivalent.
   */
  public static boolean areListsEquivalent(@NotNull List<JSType> types1,
                                           @NotNull List<JSType> types2,
                                           @Nullable ProcessingContext processingContext,
                                           boolean allowResolve) {
    Iterator<JSType> iterator = types2.iterator();
    for (JSType jsType : types1) {
      // Fails as soon as types2 runs out. For [A, B] against [A], the second step finds no next
      // element and returns false.
      if (!iterator.hasNext() || !jsType.isEquivalentTo(iterator.next(), processingContext, allowResolve)) return false;
    }
    // Catches a longer types2: [A] against [A, B] leaves the loop with an element still pending,
    // so the result is false.
    return !(iterator.hasNext());
  }

  /**
   * Returns the base type of a generic type (Foo for Foo<T>), a named type itself, and null for
   * anything else; callers turn null into NOT_SURE.
   */
  @Nullable
  private static JSType getMainType(@NotNull JSType candidate) {
    if (candidate instanceof JSGenericTypeImpl) {
      return ((JSGenericTypeImpl)candidate).getType();
    } else if (candidate instanceof JSNamedType) {
      return candidate;
    }
    return null;
  }

  @NotNull
  public static AssignableResult isDirectlyAssignableInClassHierarchy(@NotNull final JSType lType,
                                                                      @NotNull final JSType rType,
                                                                      @NotNull ProcessingContext processingContext) {
    // Both sides need a main type, otherwise no hierarchy reasoning is possible.
    JSType rMainType = getMainType(rType);
    if (rMainType == null) return AssignableResult.NOT_SURE;
    JSType lMainType = getMainType(lType);
    if (lMainType == null) return AssignableResult.NOT_SURE;

    // A non-generic side takes part with an empty argument list, so Foo and Foo<T> are compared
    // argument list against empty list.
    List<JSType> lArguments = lType instanceof JSGenericTypeImpl ? ((JSGenericTypeImpl)lType).getArguments() : ContainerUtil.emptyList();
    List<JSType> rArguments = rType instanceof JSGenericTypeImpl ? ((JSGenericTypeImpl)rType).getArguments() : ContainerUtil.emptyList();

    boolean isSameMainType = lMainType.isEquivalentTo(rMainType, processingContext);
    // For non-equivalent main types, library types are compared by name. NO is a strict failure,
    // YES lets the argument comparison decide, and UNSURE falls through to the class hierarchy.
    if (!isSameMainType) {
      ThreeState state = areExplicitAssignable(lMainType, rMainType);
      if (state == ThreeState.NO) return AssignableResult.NOT_ASSIGNABLE;
      if (state == ThreeState.YES) isSameMainType = true;
    }

    if (isSameMainType) {
      return isAssignableWithSameMainType(lMainType, rMainType, lArguments, rArguments, processingContext);
    }

    // Only named types are resolved to declarations, and every pair of left and right declarations
    // that are both classes is tried in turn.
    if (((rMainType instanceof JSNamedType) && (lMainType instanceof JSNamedType))) {
      Collection<? extends PsiElement> lOpElements = TypeScriptTypeParser.resolveElementsByType(lMainType);
      Collection<? extends PsiElement> rOpElements = TypeScriptTypeParser.resolveElementsByType(rMainType);

      for (PsiElement lOpElement : lOpElements) {
        for (PsiElement rOpElement : rOpElements) {
          if ((lOpElement instanceof JSClass) && (rOpElement instanceof JSClass)) {
            JSClass lClass = (JSClass)lOpElement;
            JSClass rClass = (JSClass)rOpElement;

            // In this branch lClass acts as the parent candidate. rType's arguments are mapped
            // onto lClass's type parameters before they are compared with lArguments, and the
            // first matching pair decides the result.
            if (JSInheritanceUtil.isParentClass(rClass, lClass, false)) {
              List<JSType> inferredRight = inferGenericsForSubClass(rMainType, rArguments, lClass, rClass);

              return JSGenericTypeImpl.areGenericArgumentsAssignable(lArguments, inferredRight, processingContext, false, true);
            }

            // Reverse relation: the right class sits above the left one in the hierarchy.
            if (JSInheritanceUtil.isParentClass(lClass, rClass, true)) {
              // Allowed only when the left type resolves to at most one declaration and the left
              // class reaches a right declaration through memberless single-super classes. The
              // left arguments are then re-expressed in terms of the right class.
              if (lOpElements.size() <= 1 && canUseReverseHierarchy(lClass, rOpElements)) {
                List<JSType> inferredLeft = inferGenericsForSubClass(lMainType, lArguments, rClass, lClass);

                return JSGenericTypeImpl.areGenericArgumentsAssignable(inferredLeft, rArguments, processingContext, false, true);
              }

              // A reverse relation without the shortcut gives up at once, without trying the
              // remaining declaration pairs.
              return AssignableResult.NOT_SURE;
            }
          }
        }
      }
    }

    return AssignableResult.NOT_SURE;
  }

  @NotNull
  private static AssignableResult isAssignableWithSameMainType(@NotNull JSType lMainType,
                                                               @NotNull JSType rMainType,
                                                               List<JSType> lArguments,
                                                               @NotNull List<JSType> rArguments,
                                                               @NotNull ProcessingContext processingContext) {
    // Only a strict argument failure is examined; a NOT_SURE or NO_CACHE result from the arguments
    // falls through to ASSIGNABLE.
    AssignableResult assignableResult = JSGenericTypeImpl.areGenericArgumentsAssignable(lArguments, rArguments, processingContext, false, true);

    if (!assignableResult.isAssignable() && assignableResult.isStrict()) {
      // A strict argument failure stays NOT_ASSIGNABLE only when both main types are primitive
      // array types; otherwise it is weakened to NOT_SURE.
      if (!(lMainType instanceof JSArrayType && ((JSArrayType)lMainType).isPrimitive() &&
            rMainType instanceof JSArrayType && ((JSArrayType)rMainType).isPrimitive())) {
        return AssignableResult.NOT_SURE;
      }

      return AssignableResult.NOT_ASSIGNABLE;
    }

    return AssignableResult.ASSIGNABLE;
  }

  /**
   * Climbs from toCheck through its first super. Every class on the way must have no members and
   * exactly one extends or implements reference, and the walk succeeds when a super is one of
   * parents. For C extends B {} with B extends A {} and parents {A}, C passes and moves to B, then
   * B passes and reaches A, giving true.
   */
  private static boolean canUseReverseHierarchy(@NotNull JSClass toCheck, Collection<? extends PsiElement> parents) {
    HashSet<JSClass> visited = new HashSet<>();
    // The visited set ends the walk with false when a class repeats, so cyclic hierarchies cannot
    // loop forever.
    while (visited.add(toCheck)) {
      // Lets a cancelled read action abort a long hierarchy walk through ProcessCanceledException.
      ProgressManager.checkCanceled();
      if (toCheck.getMembers().iterator().hasNext()) return false;
      if (hasOnlyOneSuperReference(toCheck) == false) return false;

      JSClass[] supers = toCheck.getSupers();

      if (supers.length == 0) return false;
      toCheck = supers[0];

      // The first super is matched against parents before a class with several supers is rejected.
      if (parents.contains(toCheck)) {
        return true;
      }

      if (supers.length > 1) return false;
    }

    return false;
  }

  private static boolean hasOnlyOneSuperReference(@NotNull JSClass toCheck) {
    JSReferenceList list = toCheck.getExtendsList();
    JSReferenceList implList = toCheck.getImplementsList();
    return ((implList == null ? 0 : implList.getMembers().length) +
            (list == null ? 0:list.getMembers().length)) == 1;
  }

  @NotNull
  private static ThreeState areExplicitAssignable(@NotNull JSType lMainType, @NotNull JSType rMainType) {
    // The project for the library lookup comes from the left type's source element; without one
    // the answer is UNSURE.
    PsiElement element = lMainType.getSourceElement();

    if (element == null) return ThreeState.UNSURE;
    Set<VirtualFile> libraries = TypeScriptLibraryProvider.getAllLibraries(element.getProject());

    // Name-based comparison applies only when both types are arrays or are declared in TypeScript
    // library files.
    if (isAcceptableLibraryType(lMainType, libraries) && isAcceptableLibraryType(rMainType, libraries)) {
      final String lText = lMainType.getResolvedTypeText();
      final String rText = rMainType.getResolvedTypeText();
      return TypeScriptTypeRelations.areExplicitAssignableByNames(lText, rText);
    }

    return ThreeState.UNSURE;
  }

  /**
   * Builds a generic type over mainType whose arguments are placeholder generic parameters, one
   * per type parameter of parentCandidate. It then lets the evaluator map the child's arguments
   * onto it and returns the resulting arguments. The result is an empty list when the parent has
   * no type parameter list or the evaluation does not yield a generic type.
   */
  @NotNull
  private static List<JSType> inferGenericsForSubClass(@NotNull JSType mainType,
                                                       @NotNull List<JSType> arguments,
                                                       @NotNull JSClass parentCandidate,
                                                       @NotNull JSClass childCandidate) {
    TypeScriptTypeParameterList lParameters = (parentCandidate instanceof TypeScriptTypeParameterListOwner) ?
                                              ((TypeScriptTypeParameterListOwner)parentCandidate).getTypeParameterList() : null;
    if (lParameters != null) {
      JSTypeSource source = mainType.getSource();
      List<JSType> rawGenerics = new ArrayList<>();
      for (TypeScriptTypeParameter parameter : lParameters.getTypeParameters()) {
        String name = parameter.getName();
        TypeScriptGenericParameterImpl toCheck = new TypeScriptGenericParameterImpl(parameter.getGenericId(), source, null);
        // Unnamed type parameters get no placeholder, so the list can be shorter than the declared
        // parameter list.
        if (name != null) {
          rawGenerics.add(toCheck);
        }
      }
      JSGenericTypeImpl guessedType = new JSGenericTypeImpl(mainType.getSource(), mainType, rawGenerics);

      JSType type = TypeScriptGenericTypesEvaluator.processClassWithGenericArguments(childCandidate, arguments, parentCandidate, guessedType);
      if (type instanceof JSGenericTypeImpl) {
        return ((JSGenericTypeImpl)type).getArguments();
      }
    }
    return ContainerUtil.emptyList();
  }

  /**
   * Arrays always qualify. Other types must be resolvable and have at least one declaration whose
   * virtual file is among the library files.
   */
  private static boolean isAcceptableLibraryType(@NotNull JSType type, @NotNull Set<VirtualFile> libraries) {
    if (type instanceof JSArrayType) return true;
    if (!(type instanceof JSResolvableType)) return false;
    Collection<PsiElement> declarations = ((JSResolvableType)type).getDeclarations();
    for (PsiElement declaration : declarations) {
      if (libraries.contains(PsiUtilCore.getVirtualFile(declaration))) return true;
    }
    return false;
  }

  @NotNull
  public static NullableState getNullableState(@Nullable JSType type) {
    // Expansion runs first, so the union check below sees the processed form of the type.
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    // A non-union type is nullable only when it is itself the null or undefined type.
    if (!(type instanceof JSUnionType)) {
      if (type instanceof JSNullType) return NullableState.HAS_NULL;
      if (type instanceof JSUndefinedType) return NullableState.HAS_UNDEFINED;

      return NullableState.NOT_NULLABLE;
    }

    boolean hasNull = false;
    boolean hasUndefined = false;
    for (JSType part : ((JSUnionType)type).getTypes()) {
      if (part instanceof JSNullType) hasNull = true;
      else if (part instanceof JSUndefinedType) hasUndefined = true;
      else if (hasNull && hasUndefined) break;
    }

    // string | null | undefined gives HAS_NULL_AND_UNDEFINED, while string | null gives HAS_NULL.
    if (hasNull && hasUndefined) return NullableState.HAS_NULL_AND_UNDEFINED;
    if (hasNull) return NullableState.HAS_NULL;
    if (hasUndefined) return NullableState.HAS_UNDEFINED;

    return NullableState.NOT_NULLABLE;
  }
  
  /**
   * Checks run in a fixed order and the first applicable one returns. Most branches re-ask the
   * left operand about a simpler form of the right operand, and the final fallback gives NOT_SURE.
   */
  @NotNull
  public static AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType thisOperand,
                                                                @NotNull JSType rOperand,
                                                                @NotNull ProcessingContext processingContext) {
    // Under TypeScript strict null checks, null fits only null or any, and undefined fits only
    // undefined, any or void, both as strict answers.
    if (rOperand.isTypeScript() && strictNullChecks(processingContext)) {
      if (rOperand instanceof JSNullType) {
        return toStrictAssignable(thisOperand instanceof JSNullType || thisOperand instanceof JSAnyType);
      } else if (rOperand instanceof JSUndefinedType) {
        return toStrictAssignable(thisOperand instanceof JSUndefinedType ||
                                  thisOperand instanceof JSAnyType ||
                                  thisOperand instanceof JSVoidType);
      }
    }

    // Without strict null checks undefined fits every type. Null has no such rule and goes on to
    // the later checks.
    if (rOperand instanceof JSUndefinedType) {
      return AssignableResult.ASSIGNABLE;
    } else if (rOperand instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)rOperand).getConstraintType();
      if (constraintType != null && thisOperand.isDirectlyAssignableType(constraintType, processingContext)) {
        return toStrictAssignable(true);
      }

      boolean assignable = rOperand.isDirectlyAssignableType(thisOperand, processingContext);
      if (assignable) {
        return toStrictAssignable(true);
      }
    }

    // Only a decorated type that actually carries decorations is replaced by its inner type.
    if (rOperand instanceof JSDecoratedTypeImpl && !((JSDecoratedTypeImpl)rOperand).getDecorations().isEmpty()) {
      return toStrictAssignable(
        thisOperand.isDirectlyAssignableType(((JSDecoratedTypeImpl)rOperand).getType(), processingContext)
      );
    } else if (rOperand instanceof JSUnionOrIntersectionType) {
      JSUnionOrIntersectionType compositeType = (JSUnionOrIntersectionType)rOperand;
      boolean isIntersection = (compositeType instanceof JSIntersectionType);
      // Strict context means a strict TypeScript union with no any member and a strict TypeScript
      // left operand. There a union needs every member to fit, while an intersection, or any
      // composite outside strict context, needs just one.
      boolean isStrictContext = isStrictTypeScriptUnionType(compositeType) && thisOperand.isSourceStrict() && thisOperand.isTypeScript();

      boolean result = checkAssignableComposite(thisOperand, compositeType, processingContext, !isIntersection && isStrictContext);
      // A failure in strict context is not returned as NOT_ASSIGNABLE; it continues to the
      // substitution and equivalence checks below.
      if (result || !isStrictContext) {
        return toStrictAssignable(result);
      }
    }
    else if (rOperand instanceof JSTypeImpl) {
      JSTypeImpl jsType = (JSTypeImpl)rOperand;
      JSType typedefValue = jsType.getJSTypedef();

      if (typedefValue != null) {
        return toStrictAssignable(thisOperand.isDirectlyAssignableType(typedefValue, processingContext));
      }
    }
    else if (rOperand instanceof JSGenericTypeImpl) {
      JSType type = ((JSGenericTypeImpl)rOperand).getType();
      // Generic types over a typedef are substituted, and the substituted form is retried only
      // when substitution produced a new object.
      if (type instanceof JSTypeImpl && ((JSTypeImpl)type).getJSTypedef() != null) {
        JSType substitutedType = rOperand.substitute();
        if (substitutedType != rOperand) {
          return toStrictAssignable(thisOperand.isDirectlyAssignableType(substitutedType, processingContext));
        }
      }
    }

    // A rest type over a tuple is strictly rejected.
    if (rOperand instanceof JSRestTypeImpl && ((JSRestTypeImpl)rOperand).getIterableType() instanceof JSTupleType) {
      return AssignableResult.NOT_ASSIGNABLE;
    }

    if (rOperand instanceof TypeScriptTypePredicateTypeImpl ||
        rOperand instanceof TypeScriptGenericThisTypeImpl) {
      JSType type = ((JSTypeWithIncompleteSubstitution)rOperand).substituteCompletely();
      if (type != rOperand) {
        return toStrictAssignable(thisOperand.isDirectlyAssignableType(type, processingContext));
      }
    }

    // Tuples are always judged by their array form, so the answer here is strict either way.
    if (rOperand instanceof JSTupleType) {
      JSType type = ((JSTupleType)rOperand).toArrayType(true);
      return toStrictAssignable(thisOperand.isDirectlyAssignableType(type, processingContext));
    }

    // Unions reach this point only after a failed strict composite check. Both kinds are retried
    // once substitution changes them.
    if (rOperand instanceof JSEvaluableType || rOperand instanceof JSUnionType) {
      JSType type = rOperand.substitute();
      if (type != rOperand) {
        return toStrictAssignable(thisOperand.isDirectlyAssignableType(type, processingContext));
      }

      // Mapped types whose parameter is a keyof type, or a generic constrained by keyof, get a
      // dedicated check that can only confirm assignability.
      if (rOperand instanceof TypeScriptMappedJSTypeImpl) {
        TypeScriptMappedJSTypeImpl mappedType = (TypeScriptMappedJSTypeImpl)rOperand;

        JSType paramType = mappedType.getParameterType();
        if (isTypeOperatorLikeType(paramType) &&
            TypeScriptMappedJSTypeImpl.isDirectAssignableForMappedTypeWithTypeOperator(thisOperand, mappedType, processingContext, true)) {
          return AssignableResult.ASSIGNABLE;
        }
      }

      // Evaluable types that could not be simplified are accepted, while unions continue to the
      // later checks.
      if (rOperand instanceof JSEvaluableType) return AssignableResult.ASSIGNABLE;
    }

    if (rOperand instanceof JSWrapperType) {
      return toStrictAssignable(thisOperand.isDirectlyAssignableType(JSTypeUtils.unwrapType(rOperand), processingContext));
    }

    // Final fallback: ASSIGNABLE only for an Ecma left operand equivalent to the right one,
    // otherwise NOT_SURE, never a strict failure.
    return (thisOperand.isEcma() && thisOperand.isEquivalentTo(rOperand, processingContext)) ? AssignableResult.ASSIGNABLE : AssignableResult.NOT_SURE;
  }

  @Contract("null -> false")
  public static boolean isTypeOperatorLikeType(@Nullable JSType paramType) {
    // True for a keyof type or for a generic parameter constrained by a keyof type; null fails
    // both instanceof tests.
    return paramType instanceof JSKeyofType ||
           paramType instanceof JSGenericParameterImpl &&
           ((JSGenericParameterImpl)paramType).getConstraintType() instanceof JSKeyofType;
  }

  public static boolean isAlwaysAssignableType(@NotNull JSType type,
                                               final boolean isJavaScriptContext,
                                               @Nullable ProcessingContext processingContext,
                                               @Nullable PsiElement context) {
    // Any, never, require-call types and unions that report themselves as any are accepted from
    // every source.
    if ((type instanceof JSAnyType) ||
        type instanceof TypeScriptNeverJSTypeImpl ||
        type instanceof JSRequireCallExpressionType ||
        ((type instanceof JSUnionType) && ((JSUnionType)type).isAnyType())) {
      return true;
    }
    if (type instanceof JSNullType ||
        type instanceof JSUndefinedType) {
      // In JavaScript context null and undefined are not treated as always assignable.
      if (isJavaScriptContext) {
        return false;
      }
      // The strict-null-checks flag comes from the processing context when one is given, otherwise
      // from the TypeScript config for context. With the option off, null and undefined are always
      // assignable.
      return processingContext != null ? !JSTypeCastUtil.strictNullChecks(processingContext) :
             !TypeScriptConfigUtil.strictNullChecks(context);
    }
    return false;
  }

  public static boolean isAlwaysAssignableType(@NotNull JSType type, @Nullable PsiElement context) {
    // The JavaScript flag is taken from the type's own source, and with no processing context the
    // config decides for null and undefined.
    return isAlwaysAssignableType(type, type.getSource().isJavaScript(), null, context);
  }
  
  public static boolean isStrictTypeScriptUnionType(@NotNull final JSUnionOrIntersectionType rOperand) {
    // The cast below requires a JSTypeBaseImpl; with assertions disabled, another implementation
    // fails with a ClassCastException instead.
    assert rOperand instanceof JSTypeBaseImpl;
    JSTypeBaseImpl baseType = (JSTypeBaseImpl)rOperand;

    // A union counts as strict only when it is TypeScript, has a strict source and contains no any
    // member.
    if (baseType.isTypeScript() && baseType.isSourceStrict()) {
      for (final JSType type : rOperand.getTypes()) {
        if (type instanceof JSAnyType) {
          return false;
        }
      }
      return true;
    }

    return false;
  }

  /**
   * Maps a boolean to a strict answer; it never produces NOT_SURE.
   */
  public static AssignableResult toStrictAssignable(boolean value) {
    return value ? AssignableResult.ASSIGNABLE : AssignableResult.NOT_ASSIGNABLE;
  }

  @Nullable
  public static JSRecordType buildWithAppliedGenericArguments(@NotNull JSClass jsClass, @NotNull JSGenericTypeImpl type, boolean hasOuters) {
    if (jsClass instanceof TypeScriptTypeParameterListOwner) {
      final TypeScriptTypeParameterListOwner owner = (TypeScriptTypeParameterListOwner)jsClass;
      // Applies only when the class declares a type parameter list or hasOuters is set; otherwise
      // the method returns null.
      if (owner.getTypeParameterList() != null || hasOuters) {
        final JSTypeSubstitutor genericArgumentsMap = TypeScriptGenericTypesEvaluator.getSubstitutorForTypeArguments(owner, type);
        JSType baseType = type.getType();
        // A named base type marked static selects the class's static side for the record,
        // otherwise its instance side.
        boolean isStatic = baseType instanceof JSNamedType && ((JSNamedType)baseType).isStaticOrInstance() == JSContext.STATIC;
        final JSRecordType recordType = TypeScriptTypeParser.buildTypeFromClass(jsClass, isStatic);
        return (JSRecordType)JSTypeUtils.applyGenericArguments(recordType, genericArgumentsMap);
      }
    }
    return null;
  }

  /**
   * Runs inside executeJoinInferredGenerics, so generics inferred while checking each member are
   * merged as unions. needCheckAllTypes demands every member (an empty composite passes);
   * otherwise one member suffices (an empty composite fails).
   */
  public static boolean checkAssignableComposite(@NotNull JSType thisOperand,
                                                 @NotNull JSUnionOrIntersectionType rOperand,
                                                 @NotNull ProcessingContext beforeContext,
                                                 final boolean needCheckAllTypes) {
    return executeJoinInferredGenerics(processingContext -> {
      StreamEx<JSType> collection =
        thisOperand instanceof JSUnionType ? StreamEx.of(((JSUnionType)thisOperand).getTypes()) : StreamEx.of(thisOperand);
      // Literal types are widened to their regular types before their ids are taken. For left
      // string and right "a" | "b", each literal widens to string, matches by id and never reaches
      // isDirectlyAssignableType.
      final Set<JSResolvedTypeId> ids = collection.map(el -> TypeScriptTypeRelations.getRegularTypeOfLiteralType(el).getResolvedTypeId())
        .toSet();

      for (JSType jsType : rOperand.getTypes()) {
        boolean result = ids.contains(TypeScriptTypeRelations.getRegularTypeOfLiteralType(jsType).getResolvedTypeId()) ||
                         thisOperand.isDirectlyAssignableType(jsType, processingContext);

        if (needCheckAllTypes) {
          if (!result) return false;
        } else {
          if (result) return true;
        }
      }
      return needCheckAllTypes;
    }, beforeContext, rOperand.getSource());
  }

  /**
   * Object, generic parameter types and configs that suppress excess property checks always pass.
   * For {a: number} against the literal {a: 1, b: 2}, b is excess unless Object itself declares
   * it, so the result is false.
   */
  public static boolean compareByExcessProperties(@NotNull JSTypeBaseImpl ownType, @NotNull JSFreshObjectLiteralType otherType) {
    if (ownType instanceof JSObjectType || ownType instanceof JSGenericParameterType || excessPropertyChecksDisabled(ownType)) {
      return true;
    }

    final Set<String> literalProperties = otherType.getPropertyNames();
    if (ownType instanceof JSUnionType) {
      List<JSType> types = ((JSUnionType)ownType).getTypes();

      // An empty union has no member to test against and passes.
      if (types.isEmpty()) return true;

      Collection<String> properties = getObjectTypeProperties(otherType);
      // A union passes when any one of its members has no excess properties.
      for (JSType type : types) {
        if (checkExcessPropertiesForFinalType(type, properties, literalProperties)) {
          return true;
        }
      }
      return false;
    }
    else {
      return checkExcessPropertiesForFinalType(ownType, getObjectTypeProperties(otherType), literalProperties);
    }
  }

  /**
   * Names declared on the built-in Object type, resolved by name in the literal's own source;
   * literals may carry these without them counting as excess.
   */
  @NotNull
  public static Collection<String> getObjectTypeProperties(@NotNull JSFreshObjectLiteralType otherType) {
    JSType objectType = JSNamedTypeFactory.createType("Object", otherType.getSource(), JSContext.INSTANCE);
    final Collection<String> properties = objectType.asRecordType().getPropertyNames();
    return properties;
  }

  private static boolean checkExcessPropertiesForFinalType(@Nullable JSType finalType,
                                                           @NotNull Collection<String> objectTypeProperties,
                                                           @NotNull Collection<String> literalProperties) {
    // A null type or the Object type never produces excess properties.
    if (finalType instanceof JSObjectType || finalType == null) return true;
    JSRecordType ownTypeAsRecord = finalType.asRecordType();

    // Records with indexers or without properties accept any extra keys, so they are not checked.
    if (!shouldCheckForExcessProperties(ownTypeAsRecord)) return true;

    // Excess properties are the literal's names minus the target's own names minus Object's names;
    // the check passes only when none remain.
    Set<String> otherProps = new HashSet<>(literalProperties);
    otherProps.removeAll(ownTypeAsRecord.getPropertyNames());
    otherProps.removeAll(objectTypeProperties);

    return otherProps.size() == 0;
  }

  private static boolean shouldCheckForExcessProperties(@NotNull JSRecordType recordType) {
    return !recordType.hasIndexers() && recordType.hasProperties();
  }

  public static boolean strictNullChecks(@Nullable ProcessingContext context) {
    // Only a stored Boolean.TRUE enables the checks; a null context or an absent key means they
    // are off.
    return context != null && Boolean.TRUE.equals(context.get(JSTypeComparingContextService.NULL_CHECKS));
  }

  private static boolean excessPropertyChecksDisabled(@NotNull JSTypeBaseImpl type) {
    final PsiFile scope = type.getSource().getScope();
    // A null or invalid scope, or a missing config, leaves excess property checks enabled.
    if (scope != null && scope.isValid()) {
      final TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(scope);
      if (config != null && config.suppressExcessPropertyChecks()) return true;
    }
    return false;
  }

  public static boolean executeJoinInferredGenerics(@NotNull Processor<? super ProcessingContext> command,
                                                    @NotNull ProcessingContext processingContext,
                                                    @NotNull JSTypeSource source) {
    final JSGenericMappings originalGenericArgumentsMapping =
      (JSGenericMappings)processingContext.get(JSGenericTypesEvaluator.ourGenericArgumentsMapKey);
    // Without an existing mapping the command runs directly and nothing needs merging.
    if (originalGenericArgumentsMapping == null) return command.process(processingContext);

    // The command records inferences into a fresh, empty multimap, kept apart from the outer
    // mapping.
    final JSGenericMappings newGenericArgumentsMap =
      originalGenericArgumentsMapping.copyWithMapping(MultiMap.createSmart());
    processingContext.put(JSGenericTypesEvaluator.ourGenericArgumentsMapKey, newGenericArgumentsMap);

    final boolean result = command.process(processingContext);

    // The original mapping is restored before merging, so the outer caller sees its own map again.
    processingContext.put(JSGenericTypesEvaluator.ourGenericArgumentsMapKey, originalGenericArgumentsMapping);

    for (Map.Entry<JSTypeSubstitutor.JSTypeGenericId, Collection<JSType>> entry : newGenericArgumentsMap.getMapping().entrySet()) {
      final Collection<JSType> items = entry.getValue();
      if (items.isEmpty()) continue;

      // All candidates inferred for one generic id become one optimized union. T inferred as
      // string in one member and number in another is added to the outer mapping as string |
      // number.
      JSType resultType = JSCompositeTypeImpl.optimizeTypeIfComposite(JSCompositeTypeFactory.createUnionType(source, new ArrayList<>(items)));
      originalGenericArgumentsMapping.getMapping().putValue(entry.getKey(), resultType);
    }

    return result;
  }

  /**
   * Strict results are definite answers. NO_CACHE carries the same flags as NOT_SURE, so isStrict
   * and isAssignable cannot tell them apart; only identity comparison does.
   */
  public enum AssignableResult {
    ASSIGNABLE(true, true),
    NOT_ASSIGNABLE(true, false),
    NOT_SURE(false, false),
    NO_CACHE(false, false);

    private final boolean myStrict;
    private final boolean myAssignable;

    AssignableResult(boolean strict, boolean assignable) {
      this.myStrict = strict;
      this.myAssignable = assignable;
    }

    public boolean isAssignable() {
      return myAssignable;
    }

    public boolean isStrict() {
      return myStrict;
    }

    @Override
    public String toString() {
      return "AssignableResult{" +
             "myStrict=" + myStrict +
             ", myAssignable=" + myAssignable +
             '}';
    }
  }

  /**
   * The hasNull and hasUndefined helpers treat HAS_NULL_AND_UNDEFINED as having both.
   */
  public enum NullableState {
    HAS_NULL,
    HAS_UNDEFINED,
    HAS_NULL_AND_UNDEFINED,
    NOT_NULLABLE;

    public boolean hasNull() { return this == HAS_NULL || this == HAS_NULL_AND_UNDEFINED; }

    public boolean hasUndefined() { return this == HAS_UNDEFINED || this == HAS_NULL_AND_UNDEFINED; }
  }
}
