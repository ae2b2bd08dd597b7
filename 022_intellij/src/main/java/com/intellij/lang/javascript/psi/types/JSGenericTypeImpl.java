/*
 * Models a generic type, meaning a main type plus an ordered, immutable list of type arguments,
 * for JavaScript, ActionScript and TypeScript sources. The constructor normalizes the arguments
 * first, moving named substitutor arguments to the position of the matching type parameter.
 * Serialization writes the main type and then the arguments, and the stream constructor reads them
 * back in that order. Assignability first expands aliases and then takes one of two paths. The
 * JS/AS path compares main types and arguments pair by pair; the TypeScript path handles tuples,
 * arrays, unions, records, class hierarchies and substitution. substitute() turns the generic into
 * an expanded, cached type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.ecmascript6.types.JSTypeResolvedHashCodeUtil;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.javascript.psi.types.typescript.TypeScriptGenericParameterImpl;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ImmutableList;

import gnu.trove.TIntObjectHashMap;

import java.text.CharacterIterator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSGenericTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {
  /**
   * Main type that the arguments apply to. In TypeScript text, a function main type is printed
   * after its arguments rather than before them.
   */
  private final @NotNull JSType myType;

  /**
   * Positional type arguments, always held as an immutable list once the constructor finishes.
   * Equality, hashing and assignability all compare them by position.
   */
  private final @NotNull List<JSType> myArguments;

  public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, @NotNull JSType argument) {
    this(source, type, ContainerUtil.immutableList(argument));
  }

  /**
   * Reads the main type and then the argument list, the same order serialize writes them, so the
   * two must change together.
   */
  JSGenericTypeImpl(final @NotNull JSTypeSource source, final @NotNull CharacterIterator inputStream) {
    this(source, JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream), JSTypeSerializer.TYPES_SERIALIZER.read(source, inputStream));
  }

  public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, @NotNull List<JSType> arguments) {
    super(source);
    myType = type;
    List<JSType> finalGenerics = computeActualArguments(type, arguments);
    // computeActualArguments already wraps its result, and the instanceof check avoids wrapping it
    // a second time.
    myArguments = finalGenerics instanceof ImmutableList ? finalGenerics : ContainerUtil.immutableList(finalGenerics);
  }

  private static @NotNull List<JSType> computeActualArguments(final @NotNull JSType type, final @NotNull List<JSType> arguments) {
    return ContainerUtil.immutableList(fixArguments(arguments, type));
  }

  /**
   * Returns the list unchanged when no argument is a JSNamedTypeSubstitutorType. Otherwise
   * positional arguments keep their order, and each named one is matched by generic name against
   * the type parameters of the main type's source element. Named arguments are dropped when that
   * element declares no type parameters or the name is not found, and a later argument with the
   * same index replaces an earlier one in the map.
   */
  private static @NotNull List<JSType> fixArguments(@NotNull List<JSType> arguments, @NotNull JSType type) {
    if (arguments.stream().noneMatch(arg -> arg instanceof JSNamedTypeSubstitutorType))
      return arguments;

    List<JSType> newArgs = ContainerUtil.newArrayListWithCapacity(arguments.size());
    PsiElement sourceElement = type.getSource().getSourceElement();
    List<String> typeParameterNames = null;
    if (sourceElement instanceof TypeScriptTypeParameterListOwner) {
      typeParameterNames =
        Arrays.stream(((TypeScriptTypeParameterListOwner)sourceElement).getTypeParameters()).map(p -> p.getName()).collect(Collectors.toList());
    }

    // Maps a type parameter index to the real type carried by a named argument.
    TIntObjectHashMap<JSType> toInsert = new TIntObjectHashMap<>();
    for (JSType arg : arguments) {
      if (arg instanceof JSNamedTypeSubstitutorType) {
        if (typeParameterNames != null) {
          int index = typeParameterNames.indexOf(((JSNamedTypeSubstitutorType)arg).getGenericName());
          if (index != -1) {
            toInsert.put(index, ((JSNamedTypeSubstitutorType)arg).getRealType());
          }
        }
      }
      else {
        newArgs.add(arg);
      }
    }
    // Sorting makes the appends follow parameter order. A named argument is only appended when its
    // index is not already covered by a positional one. For parameters <A, B, C> and arguments [X,
    // C=Z], newArgs is [X] and toInsert is {2: Z}; since 2 >= 1, the result is [X, Z], so Z sits
    // at position 1.
    int[] keys = toInsert.keys();
    Arrays.sort(keys);
    for (int key : keys) {
      if (key >= newArgs.size()) {
        newArgs.add(toInsert.get(key));
      }
    }
    return newArgs;
  }

  @Override
  public void serialize(@NotNull final StringBuilder outputStream) {
    // The base class writes its own data first, and the stream constructor relies on that layout.
    super.serialize(outputStream);

    JSTypeSerializer.TYPE_SERIALIZER.write(myType, outputStream);
    JSTypeSerializer.TYPES_SERIALIZER.write(myArguments, outputStream);
  }

  @Override
  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSGenericType(this);
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    // The main type is visited before the arguments, in list order.
    myType.accept(visitor);
    for (JSType argument : getArguments()) {
      argument.accept(visitor);
    }
  }

  /**
   * Builds the display text by dialect. Non-TypeScript text wraps the main type in parentheses
   * when needed, and ActionScript inserts a dot, giving text such as Vector.<int>. TypeScript
   * prints Map<string, number>, but puts the argument list in front when the main type is a
   * function type.
   */
  @Override
  public @NotNull String getTypeText(final TypeTextFormat format) {
    StringBuilder builder = new StringBuilder();

    if (!isTypeScript()) {
      boolean wrapInBraces = JSTypeUtils.isNeedWrapTypeForSerialization(myType);
      if (wrapInBraces) builder.append("(");

      builder.append(myType.getTypeText(format));
      if (wrapInBraces) builder.append(")");

      if (getSource().getLanguage() == JSTypeSource.SourceLanguage.AS) {
        builder.append('.');
      }
      appendArgumentTypeText(format, builder);
    }
    else {
      boolean isNestedFunctionType = myType instanceof JSFunctionTypeImpl;

      if (isNestedFunctionType) {
        appendArgumentTypeText(format, builder);
        builder.append(myType.getTypeText(format));
      } else {
        builder.append(myType.getTypeText(format));
        appendArgumentTypeText(format, builder);
      }
    }

    return builder.toString();
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash combines the class, the main type's resolved hash and the arguments' resolved hash,
    // so types differing only in argument order hash differently.
    int arguments = JSTypeResolvedHashCodeUtil.getResolvedHashCode(getArguments());
    return Objects.hash(getClass(), getType().resolvedHashCode(), arguments);
  }

  /**
   * The prefix is empty for the first argument and ", " afterwards. An empty argument list still
   * prints "<>".
   */
  private void appendArgumentTypeText(@NotNull final TypeTextFormat format, @NotNull final StringBuilder builder) {
    builder.append("<");
    String prefix = "";
    for (JSType argument : myArguments) {
      builder.append(prefix);
      builder.append(argument.getTypeText(format));
      prefix = ", ";
    }
    builder.append(">");
  }

  @Override
  public @Nullable JSClass resolveClass() {
    return myType.resolveClass();
  }

  /**
   * Decides whether a type counts as TypeScript for assignability. ECMA wins over TypeScript
   * because it is checked first, and a generic type is judged by its main type. A resolvable type
   * counts only if it has at least one declaration and every declaration is in a TypeScript
   * dialect.
   */
  private static boolean isResolvedTypeScript(@NotNull JSType type) {
    if (type.isEcma()) return false;
    if (type.isTypeScript()) return true;

    if (type instanceof JSGenericTypeImpl) {
      final JSType nested = ((JSGenericTypeImpl)type).getType();
      return isResolvedTypeScript(nested);
    }

    if (type instanceof JSResolvableType) {
      final JSResolvedTypeInfo info = ((JSResolvableType)type).resolveType();
      final Collection<? extends PsiElement> declarations = info.getDeclarations();
      return !declarations.isEmpty() && declarations.stream().allMatch(el -> DialectDetector.isTypeScript(el));
    }

    return false;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType,
                                                 @NotNull final ProcessingContext processingContext) {
    // Alias expansion is tried before anything else. If either side changes, the whole check is
    // delegated to the expanded pair, and the remaining branches never see unexpanded aliases.
    JSType expanded = TypeScriptTypeRelations.expandAliasesForGenericArguments(this);
    JSType expandedElementType = TypeScriptTypeRelations.expandAliasesForGenericArguments(elementType);

    if (expanded != this || expandedElementType != elementType) {
      return expanded.isDirectlyAssignableType(expandedElementType, processingContext);
    }

    // A generic with no arguments behaves exactly like its main type.
    if (myArguments.size() == 0) {
      return myType.isDirectlyAssignableType(elementType, processingContext);
    }

    // The JS/AS path is taken only when neither this type nor the element type counts as
    // TypeScript.
    if (!isTypeScript() && !isResolvedTypeScript(elementType)) {
      if (elementType instanceof JSGenericTypeImpl) {
        if (!myType.isDirectlyAssignableType(((JSGenericTypeImpl)elementType).myType, processingContext)) return false;
        final List<JSType> elementTypeArgs = ((JSGenericTypeImpl)elementType).getArguments();
        // Arguments are walked in parallel. Comparing Array<int> with Array<int, String> fails
        // because the iterator still has an element at the end, and a shorter right list fails
        // through hasNext inside the loop.
        final ListIterator<JSType> iterator = elementTypeArgs.listIterator();
        boolean allArgumentsEquivalent = true;

        for (JSType argument : getArguments()) {
          allArgumentsEquivalent &= iterator.hasNext() && jsOrASGenericsCompatible(argument, iterator.next(), processingContext);
        }
        return allArgumentsEquivalent && !iterator.hasNext();
      }

      // An ActionScript Vector with one argument accepts only null or any from a non-generic type.
      if (isGenericActionScriptVectorType(this) && !(elementType instanceof JSNullType) && !(elementType instanceof JSAnyType)) {
        return false;
      }

      if (elementType instanceof JSArrayTypeImpl) {
        // Arrays and typeof types are converted into forms this method already handles, then
        // checked again from the top.
        return isDirectlyAssignableType(((JSArrayTypeImpl)elementType).asGenericType(), processingContext);
      }

      if (elementType instanceof JSTypeofTypeImpl) {
        return isDirectlyAssignableType(((JSTypeofTypeImpl)elementType).evaluateType(), processingContext);
      }

      return myType.isDirectlyAssignableType(elementType, processingContext);
    }
    else {
      return isDirectAssignableTypeInTypeScript(elementType, processingContext);
    }
  }

  /**
   * Assignability for the TypeScript path. A null context is replaced with a fresh one, so the
   * recursive calls below share a single context and its recursion guards.
   */
  private boolean isDirectAssignableTypeInTypeScript(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    if (processingContext == null) {
      processingContext = new ProcessingContext();
    }

    if (elementType instanceof JSTupleType) {
      // A tuple is turned into an array type and checked again, which then takes the array branch
      // below.
      return isDirectlyAssignableType(((JSTupleType)elementType).toArrayType(true), processingContext);
    }

    if (elementType instanceof JSArrayType) {
      // An array is compared in its generic form, so it can reach the class hierarchy check that
      // follows.
      elementType = ((JSArrayType)elementType).asGenericType();
    }
    else if (elementType instanceof JSCompositeTypeImpl) {
      JSCompositeTypeImpl composite = (JSCompositeTypeImpl)elementType;
      boolean isAssignable = true;

      // every type should be assignable in union
      // check case: ends: ReactText | Element[]
      for (JSType type : composite.getTypes()) {
        if (!isDirectlyAssignableType(type, processingContext)) {
          isAssignable = false;
          break;
        }
      }

      return isAssignable;
    }
    else if (elementType instanceof JSRecordType) {
      // A record type is compared against this generic's substituted form, but only when
      // substitution actually produced a different type.
      final JSType resolved = substitute();
      if (this != resolved) {
        return resolved.isDirectlyAssignableType(elementType, processingContext);
      }
    }

    if (elementType instanceof JSGenericTypeImpl || elementType instanceof JSNamedType) {
      // The hierarchy check settles the answer only when its result is strict. NOT_SURE falls
      // through to the substitution step.
      final JSTypeCastUtil.AssignableResult type = isDirectlyAssignableInClassHierarchy(elementType, processingContext);
      if (type.isStrict()) {
        return type.isAssignable();
      }
    }

    // Final copies are needed because elementType and processingContext may be reassigned above
    // and are then captured by the lambda.
    final JSType elemType = elementType;

    final JSType resolved = substitute();
    if (resolved != this) {
      final JSResolvedTypeId rTypeNestedId = (elementType instanceof JSGenericTypeImpl
                                              ? ((JSGenericTypeImpl)elementType).getType()
                                              : elementType).getResolvedTypeId();
      final JSResolvedTypeId lTypeNestedId = getType().getResolvedTypeId();
      final ProcessingContext finalProcessingContext = processingContext;
      // The comparison after substitution runs under a recursion guard keyed by the resolved ids
      // of both main types. Without it, self-referential generics could substitute and compare
      // forever.
      return JSRecursiveTypeUtil.computeWithRecursiveTypes(lTypeNestedId, rTypeNestedId, JSRecursiveTypeUtil.GENERICS_SUBSTITUTION,
                                                           processingContext, () -> {
          return resolved.isDirectlyAssignableType(elemType, finalProcessingContext);
        });
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  /**
   * When the base check is not strict, the answer falls back to the main type's assignability,
   * converted into a strict result.
   */
  @Override
  protected @NotNull JSTypeCastUtil.AssignableResult isDirectlyAssignableTypeCommon(@NotNull final JSType elementType,
                                                                                    @NotNull final ProcessingContext processingContext) {
    final JSTypeCastUtil.AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);

    if (result.isStrict()) {
      return result;
    }

    return JSTypeCastUtil.toStrictAssignable(myType.isDirectlyAssignableType(elementType, processingContext));
  }

  /**
   * The cast assumes the caller passes another JSGenericTypeImpl. Equivalence needs equivalent
   * main types and argument lists of equal length that are equivalent pair by pair. A length
   * mismatch yields NOT_SURE, which counts as not equivalent.
   */
  @Override
  public boolean isEquivalentToWithSameClass(@NotNull final JSType type, @Nullable final ProcessingContext processingContext, final boolean allowResolve) {
    if (!myType.isEquivalentTo(((JSGenericTypeImpl)type).myType, processingContext, allowResolve)) return false;

    return areGenericArgumentsAssignable(this, (JSGenericTypeImpl)type, processingContext, true, allowResolve)
           == JSTypeCastUtil.AssignableResult.ASSIGNABLE;
  }

  /**
   * Leniency rules for JS/AS arguments. Equivalence always passes, and an ECMA type accepts
   * nothing more. An Array main type allows assignment only from the right argument into the left
   * one, while other main types allow it in either direction.
   */
  private boolean jsOrASGenericsCompatible(@NotNull JSType type1,
                                           @NotNull JSType type2,
                                           @Nullable ProcessingContext processingContext) {
    if (type1.isEquivalentTo(type2, processingContext)) return true;

    if (isEcma()) return false;

    if ("Array".equals(JSTypeUtils.getQualifiedNameMatchingType(myType, false))) {
      return type1.isDirectlyAssignableType(type2, processingContext);
    }
    return type1.isDirectlyAssignableType(type2, processingContext) ||
           type2.isDirectlyAssignableType(type1, processingContext);
  }

  private boolean areExplicitAssignable(@NotNull JSType lMainType, @NotNull JSType rMainType) {
    // Applies only when either side is JavaScript and both main types are resolvable. In that case
    // PromiseLike accepts Promise, and ArrayLike accepts any name listed in ARRAY_LIKE_CLASSES.
    if ((isJavaScript() || rMainType.isJavaScript()) && lMainType instanceof JSResolvableType && rMainType instanceof JSResolvableType) {
      String lText = lMainType.getResolvedTypeText();
      String rText = rMainType.getResolvedTypeText();

      if ("PromiseLike".equals(lText) && "Promise".equals(rText)
          || "ArrayLike".equals(lText) && JSCommonTypeNames.ARRAY_LIKE_CLASSES.contains(rText)
      ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns a three-state answer for named or generic element types; any other kind gives
   * NOT_SURE. A named type serves as its own main type, while a generic type contributes its main
   * type.
   */
  private JSTypeCastUtil.AssignableResult isDirectlyAssignableInClassHierarchy(@NotNull JSType rElementType, @NotNull ProcessingContext processingContext) {
    final JSType rMainType;
    final boolean isGenericType;
    if (rElementType instanceof JSNamedType) {
      rMainType = rElementType;
      isGenericType = false;
    } else if (rElementType instanceof JSGenericTypeImpl) {
      rMainType = ((JSGenericTypeImpl)rElementType).myType;
      isGenericType = true;
    } else {
      return JSTypeCastUtil.AssignableResult.NOT_SURE;
    }

    boolean isSameMainType = isGenericType &&
                             (myType.isEquivalentTo(rMainType, processingContext) || areExplicitAssignable(myType, rMainType));
    if (isSameMainType) {
      final JSTypeCastUtil.AssignableResult assignableResult =
        areGenericArgumentsAssignable(this, (JSGenericTypeImpl)rElementType, processingContext, false, true);

      // With equal main types, an argument check that is NOT_SURE, for example because the
      // argument counts differ, is still treated as ASSIGNABLE. A strict NOT_ASSIGNABLE is final
      // only for primitive arrays; otherwise it ends as NOT_SURE.
      if (assignableResult.isAssignable()) {
        return JSTypeCastUtil.AssignableResult.ASSIGNABLE;
      }

      if (assignableResult.isStrict()) {
        if (myType instanceof JSPrimitiveArrayType && rMainType instanceof JSPrimitiveArrayType) {
          return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE; //arrays should be invariant
        }
      }
      else {
        return JSTypeCastUtil.AssignableResult.ASSIGNABLE;
      }

    } else {
      // Different main types are related through classes. The search looks for a resolved class
      // pair where the right class inherits from the left one, and returns on the first such pair
      // even when the result is NOT_SURE.
      if (rMainType instanceof JSNamedType && myType instanceof JSNamedType) {
        final Collection<? extends PsiElement> lOpElements = TypeScriptTypeParser.resolveElementsByType(myType);
        final Collection<? extends PsiElement> rOpElements = TypeScriptTypeParser.resolveElementsByType(rMainType);

        for (PsiElement lOpElement : lOpElements) {
          for (PsiElement rOpElement : rOpElements) {
            if (lOpElement instanceof JSClass && rOpElement instanceof JSClass) {
              final JSClass lParent = (JSClass)lOpElement;
              final JSClass rChild = (JSClass)rOpElement;

              if (JSInheritanceUtil.isParentClass(rChild, lParent, false)) {
                TypeScriptTypeParameterList lParameters = lParent instanceof TypeScriptTypeParameterListOwner ? ((TypeScriptTypeParameterListOwner)lParent).getTypeParameterList() : null;

                JSTypeCastUtil.AssignableResult result = JSTypeCastUtil.AssignableResult.NOT_SURE;
                if (lParameters != null) {
                  JSTypeSource source = rMainType.getSource();
                  // Builds the right main type applied to one fresh generic parameter for each
                  // named type parameter of the left class. The evaluator then works out which
                  // arguments the parent class receives from the child's arguments.
                  List<JSType> rawGenerics = ContainerUtil.newArrayList();

                  for (TypeScriptTypeParameter parameter : lParameters.getTypeParameters()) {
                    String name = parameter.getName();
                    // Each parameter object is created before the name check, but only parameters
                    // that have a name are added.
                    final TypeScriptGenericParameterImpl toCheck = new TypeScriptGenericParameterImpl(TypeScriptTypeParser.getTypeParameterId(parameter), source, null);
                    if (name != null) {
                      rawGenerics.add(toCheck);
                    }
                  }

                  JSGenericTypeImpl guessedType = new JSGenericTypeImpl(rMainType.getSource(), rMainType, rawGenerics);
                  List<JSType> typeArgumentsList = isGenericType ?
                                                   ((JSGenericTypeImpl)rElementType).getArguments() : ContainerUtil.emptyList();
                  JSType type = TypeScriptGenericTypesEvaluator.processClassWithGenericArguments(rChild, typeArgumentsList, lParent, guessedType);

                  if (type instanceof JSGenericTypeImpl) {
                    result = areGenericArgumentsAssignable(this, (JSGenericTypeImpl)type, processingContext, false, true);
                  }
                }

                return result;
              }
            }
          }
        }
      }
    }
    return JSTypeCastUtil.AssignableResult.NOT_SURE;
  }

  /**
   * Walks both argument lists in parallel and stops at the first failing pair with NOT_ASSIGNABLE.
   * Unequal lengths give NOT_SURE, so [string] against [string, number] is NOT_SURE.
   * checkEquivalent selects equivalence instead of assignability.
   */
  private static JSTypeCastUtil.AssignableResult areGenericArgumentsAssignable(@NotNull JSGenericTypeImpl lType,
                                                                               @NotNull JSGenericTypeImpl rType,
                                                                               final @Nullable ProcessingContext processingContext,
                                                                               final boolean checkEquivalent,
                                                                               final boolean allowResolve) {
    final Iterator<JSType> iterator = rType.getArguments().iterator();

    for (JSType lArgument : lType.getArguments()) {
      if (!iterator.hasNext()) return JSTypeCastUtil.AssignableResult.NOT_SURE;

      JSType rArgument = iterator.next();

      if (checkEquivalent) {
        if (!lArgument.isEquivalentTo(rArgument, processingContext, allowResolve)) return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
      }
      else {
        if (!lArgument.isDirectlyAssignableType(rArgument, processingContext)) return JSTypeCastUtil.AssignableResult.NOT_ASSIGNABLE;
      }
    }

    return iterator.hasNext() ? JSTypeCastUtil.AssignableResult.NOT_SURE : JSTypeCastUtil.AssignableResult.ASSIGNABLE;
  }

  /**
   * True only for an ECMA-source generic whose main type resolves to the text "Vector" and has
   * exactly one argument.
   */
  public static boolean isGenericActionScriptVectorType(final @Nullable JSType type) {
    if (type == null) return false;

    if (type instanceof JSGenericTypeImpl && type.getSource().isEcma()) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      final String typeText = genericType.myType.getResolvedTypeText();

      return "Vector".equals(typeText) && genericType.getArguments().size() == 1;
    }

    return false;
  }

  public @NotNull JSType getType() {
    return myType;
  }

  public @NotNull List<JSType> getArguments() {
    return myArguments;
  }

  /**
   * Transforms the main type and each argument, and returns this when every result is identical to
   * its input. If the transformed main type is itself generic, that type's own main type and
   * arguments are used, and the transformed arguments are discarded.
   */
  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    final JSType oldType = getType();
    final JSType newType = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);
    final List<JSType> oldArgs = getArguments();
    final List<JSType> newArgs = ContainerUtil.map(oldArgs, (oldArg) -> JSTypeUtils.transformTypeHierarchySafe(oldArg, childTransform));
    if (newType == oldType && ContainerUtil.equalsIdentity(oldArgs, newArgs)) return this;
    if (newType instanceof JSGenericTypeImpl) {
      final var newGenericType = (JSGenericTypeImpl)newType;
      return new JSGenericTypeImpl(getSource(), newGenericType.getType(), newGenericType.getArguments());
    } else {
      return new JSGenericTypeImpl(getSource(), newType, newArgs);
    }
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // The arguments pass through the constructor again. They were normalized when first built and
    // contain no named substitutors, so fixArguments returns them unchanged.
    return new JSGenericTypeImpl(source, getType(), getArguments());
  }

  /**
   * With no arguments this yields the main type itself. A generic this type has its main type
   * substituted first and the result substituted again. Otherwise the expanded alias form, or this
   * type when nothing expands, is built through the cached expansion.
   */
  @Override
  public @NotNull JSType substitute() {
    final JSType type = getType();
    if (myArguments.size() == 0) {
      return type;
    }

    if (type instanceof TypeScriptGenericThisTypeImpl) {
      return new JSGenericTypeImpl(getSource(), type.substitute(), getArguments()).substitute();
    }

    final JSType expandedThis = TypeScriptTypeRelations.expandAliasesForGenericArguments(this);
    if (expandedThis != this) {
      return JSTypeImpl.expandTypeOrBuildRecordTypeWithCache((JSTypeBaseImpl)expandedThis);
    }

    return JSTypeImpl.expandTypeOrBuildRecordTypeWithCache(this);
  }
}
