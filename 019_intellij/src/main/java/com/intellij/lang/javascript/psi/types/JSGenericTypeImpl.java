/*
 * Models a parameterized type: a base type with an ordered list of type arguments and an optional
 * map of outer argument bindings by name. Text rendering, class resolution and most assignability
 * fall back on the base type. Assignability splits by language. The TypeScript branch first
 * normalizes the right-hand type (typedef, tuple, array, union-like composite, record) and then
 * compares generic arguments through isDirectlyAssignableGenericType and
 * areGenericArgumentsAssignable. Recursive pairs are cut off by start/endRecursiveTypesComparison,
 * whose state lives in the shared ProcessingContext. The other branch compares base types and then
 * arguments by position.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil.AssignableResult;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {
  /**
   * Base type being parameterized; resolveClass, the fallback assignability checks and the main
   * part of the type text all come from it.
   */
  @NotNull private final JSType myType;
  /**
   * Type arguments in declaration order; positions matter, because every comparison pairs the
   * arguments index by index, and the deprecated addGenericArgument can still append to this list.
   */
  @NotNull private final List<JSType> myArguments;
  /**
   * Outer type-argument bindings keyed by name, or null; copyTypeHierarchy and copyWithNewSource
   * carry them into new instances.
   */
  @Nullable
  private final Map<String, JSType> myOuterArguments;

  /**
   * Starts with an empty argument list, so the type text renders the arguments as "<>" until
   * arguments are appended.
   */
  public JSGenericTypeImpl(@NotNull final JSTypeSource source, @NotNull final JSType type, @Nullable final Map<String, JSType> outer) {
    super(source);
    myType = type;
    myArguments = ContainerUtil.newArrayList();
    myOuterArguments = outer;
  }

  /**
   * Single-argument form; no outer bindings are recorded.
   */
  public JSGenericTypeImpl(@NotNull final JSTypeSource source, @NotNull final JSType type,
                           @Nullable final JSType argument) {
    super(source);
    myType = type;
    myArguments = ContainerUtil.newArrayList(argument);
    myOuterArguments = null;
  }

  public JSGenericTypeImpl(@NotNull final JSTypeSource source, @NotNull final JSType type,
                           @NotNull final List<JSType> arguments,
                           @Nullable final Map<String, JSType> outer) {
    super(source);
    myType = type;
    myArguments = ContainerUtil.newArrayList(arguments);
    myOuterArguments = outer;
  }

  /**
   * Same as the four-argument constructor with no outer bindings.
   */
  public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, List<JSType> arguments) {
    this(source, type, arguments, null);
  }

  @Override
  public void accept(final JSRecursiveTypeVisitor visitor) {
    visitor.visitJSGenericType(this);
  }

  /**
   * Visits the base type first, then each argument in list order.
   */
  @Override
  public void acceptChildren(final JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
    for (JSType myArgument : myArguments) {
      myArgument.accept(visitor);
    }
  }

  /**
   * In TypeScript, non-serialized text puts the arguments after the base, e.g. "Array" with
   * [string] gives "Array<string>"; a function base puts them before it. Otherwise the dotted form
   * is used, e.g. "Vector" with [int] gives "Vector.<int>", with the base put in parentheses when
   * JSTypeUtils says it needs wrapping.
   */
  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    final StringBuilder builder = new StringBuilder();

    boolean isSerialization = format == TypeTextFormat.SERIALIZED;
    if (isTypeScript() && !isSerialization) {
      final boolean isNestedFunctionType = myType instanceof JSFunctionTypeImpl;
      if (isNestedFunctionType) {
        appendArgumentTypeText(format, builder);
        builder.append(myType.getTypeText(format));
      } else {
        builder.append(myType.getTypeText(format));
        appendArgumentTypeText(format, builder);
      }
    } else {
      final boolean wrapInBraces = JSTypeUtils.isNeedWrapTypeForSerialization(myType);
      if (wrapInBraces) {
        builder.append("(");
      }

      builder.append(myType.getTypeText(format));

      if (wrapInBraces) {
        builder.append(")");
      }

      builder.append('.');
      appendArgumentTypeText(format, builder);
    }

    return builder.toString();
  }

  /**
   * The separator starts empty and becomes ", " after the first argument, so [A, B] yields "<A,
   * B>". A generic parameter outside a call environment gets its constraint appended, as in "T
   * extends Foo", except in serialized text.
   */
  private void appendArgumentTypeText(@NotNull final TypeTextFormat format, @NotNull final StringBuilder builder) {
    builder.append("<");
    String str = "";
    for (JSType myArgument : myArguments) {
      builder.append(str).append(myArgument.getTypeText(format));

      if (myArgument instanceof JSGenericParameterImpl && !((JSGenericParameterImpl)myArgument).isCallEnvironment()
          && format != TypeTextFormat.SERIALIZED) {
        final JSType constraintType = ((JSGenericParameterImpl)myArgument).getConstraintType();
        if (constraintType != null) {
          builder.append(" extends ").append(constraintType.getTypeText(format));
        }
      }

      str = ", ";
    }
    builder.append(">");
  }

  @Override
  @Nullable
  public JSClass resolveClass() {
    return myType.resolveClass();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    if (isTypeScript()) {
      // The recursion guards below store their state in the context, so a fresh one is made when
      // the caller passes none.
      if (processingContext == null) {
        processingContext = new ProcessingContext();
      }

      // A type alias is replaced by its definition, so the checks below see the aliased structure.
      if (elementType instanceof JSTypeImpl) {
        JSType typedef = ((JSTypeImpl)elementType).getTypedef(null, processingContext);
        if (typedef != null) {
          elementType = typedef;
        }
      }

      // A tuple is checked again as an array type, which then takes the array branch below.
      if (elementType instanceof JSTupleTypeImpl) {
        return isDirectlyAssignableType(((JSTupleTypeImpl)elementType).toArrayType(true), processingContext);
      }
      else if (elementType instanceof JSArrayType) {
        // The array is recast as a generic type so the generic-argument comparison further down
        // can handle it.
        elementType = ((JSArrayType)elementType).asGenericType();
      }
      else if (elementType instanceof JSCompositeTypeImpl) {
        // Every member must be assignable. If this pair is already being compared, the loop is
        // skipped and true is returned, which ends the cycle; the finally block releases the guard
        // even when a member check throws.
        boolean isAssignable = true;

        final String thisText = getResolvedTypeText();
        final String elementQName = elementType.getResolvedTypeText();

        if (JSTypeCastUtil.startRecursiveTypesComparison(thisText, elementQName, processingContext)) {
          try {
            for (JSType type : ((JSCompositeTypeImpl)elementType).getTypes()) {
              if (!isDirectlyAssignableType(type, processingContext)) {
                isAssignable = false;
                break;
              }
            }
          }
          finally {
            JSTypeCastUtil.endRecursiveTypesComparison(thisText, elementQName, processingContext);
          }
        }
        return isAssignable;
      }
      else if (elementType instanceof JSRecordType) {
        // Only when substitution yields a different type is the check delegated to it; otherwise
        // the record falls through to the checks below.
        JSType resolved = substitute();
        if (this != resolved) return resolved.isDirectlyAssignableType(elementType, processingContext);
      }

      if (elementType instanceof JSGenericTypeImpl) {
        final AssignableResult type = isDirectlyAssignableGenericType((JSGenericTypeImpl)elementType, processingContext);
        // Only a strict answer decides here; NOT_SURE falls through to the name-based comparison.
        if (type.isStrict()) {
          return type.isAssignable();
        }
      }

      final String elementQName = JSTypeUtils.getQualifiedNameMatchingType(elementType, true);
      if (elementQName != null) {
        final String thisQName = JSTypeUtils.getQualifiedNameMatchingType(this, true);
        // An already active comparison of the same qualified-name pair is taken as assignable,
        // which stops infinite recursion on self-referencing types.
        if (thisQName != null && !JSTypeCastUtil.startRecursiveTypesComparison(thisQName, elementQName, processingContext)) return true;

        JSType resolved = substitute();
        if (resolved != this) {
          boolean result = resolved.isDirectlyAssignableType(elementType, processingContext);
          // The guard is released on both the delegated path and the unchanged path before
          // continuing.
          if (thisQName != null) JSTypeCastUtil.endRecursiveTypesComparison(thisQName, elementQName, processingContext);
          return result;
        }
        if (thisQName != null) JSTypeCastUtil.endRecursiveTypesComparison(thisQName, elementQName, processingContext);
      }

      // Used when none of the TypeScript-specific cases gave an answer.
      return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
    } else {
      // Non-TypeScript path: the base types must be assignable, then the arguments must be
      // compatible position by position. With left [A, B] and right [A], the iterator runs out at
      // B; with right [A, B, C], C is left over. Both make the result false unless the source
      // language is plain JS, which ignores the arguments.
      if (elementType instanceof JSGenericTypeImpl) {
        if (!myType.isDirectlyAssignableType(((JSGenericTypeImpl)elementType).myType, processingContext)) {
          return false;
        }
        final List<JSType> elementTypeArg = ((JSGenericTypeImpl)elementType).myArguments;
        final ListIterator<JSType> iterator = elementTypeArg.listIterator();
        boolean allArgumentsEquivalent = true;
        for (JSType argument : myArguments) {
          allArgumentsEquivalent &= iterator.hasNext() && JSTypeUtils.areTypesCompatible(argument, iterator.next(), processingContext, null);
        }
        return getSource().getLanguage() == JSTypeSource.SourceLanguage.JS ||
               allArgumentsEquivalent && !iterator.hasNext();
      }

      if (isGenericActionScriptVectorType(this)) {
        // A Vector.<T> accepts a non-generic right-hand type only if it is null or the any type.
        if (!(elementType instanceof JSNullType) && !(elementType instanceof JSAnyType)) return false;
      }

      if (elementType instanceof JSTypeofTypeImpl) {
        // A typeof type is substituted and the check is retried on the result.
        return isDirectlyAssignableType(elementType.substitute(), processingContext);
      }

      return myType.isDirectlyAssignableType(elementType, processingContext);
    }
  }

  @NotNull
  @Override
  protected AssignableResult isDirectlyAssignableTypeCommon(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // A strict answer from the base class wins; otherwise the base type's answer is turned into a
    // strict result.
    final AssignableResult result = super.isDirectlyAssignableTypeCommon(elementType, processingContext);
    if (result.isStrict()) return result;

    return JSTypeCastUtil.toStrictAssignable(myType.isDirectlyAssignableType(elementType, processingContext));
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // Equivalence needs both sides generic, equivalent base types, and pairwise equivalent
    // arguments of equal count; any other type kind is never equivalent.
    if (type instanceof JSGenericTypeImpl) {
      if (!myType.isEquivalentTo(((JSGenericTypeImpl)type).myType, processingContext, allowResolve)) return false;
      return areGenericArgumentsAssignable(this, (JSGenericTypeImpl)type, processingContext, true, allowResolve) == AssignableResult.ASSIGNABLE;
    }
    return false;
  }

  /**
   * Two cases. With equivalent base types, the arguments are compared by assignability. With
   * different named base types, both are resolved to classes; when isParentClass relates the left
   * class to the right one, the right side's arguments are mapped onto the right class's type
   * parameters and then compared. Everything else gives NOT_SURE.
   */
  public AssignableResult isDirectlyAssignableGenericType(@NotNull JSGenericTypeImpl elementType, @NotNull ProcessingContext processingContext) {
    final JSType rMainType = elementType.myType;
    boolean isSameMainType = myType.isEquivalentTo(rMainType,processingContext);

    if (isSameMainType) {
      final String thisText = getResolvedTypeText();
      final String elementText = elementType.getResolvedTypeText();
      // A pair already under comparison counts as assignable, to break cycles.
      if (!JSTypeCastUtil.startRecursiveTypesComparison(thisText, elementText, processingContext)) return AssignableResult.ASSIGNABLE;

      AssignableResult result = areGenericArgumentsAssignable(this, elementType, processingContext, false, true);
      // NOT_SURE, for instance from differing argument counts, is still reported as ASSIGNABLE
      // here.
      if (result.isAssignable() || !result.isStrict()) return AssignableResult.ASSIGNABLE;
      JSTypeCastUtil.endRecursiveTypesComparison(thisText, elementText, processingContext);

      // For two primitive-array bases, an argument mismatch such as int against string is a
      // definite NOT_ASSIGNABLE rather than NOT_SURE.
      if (myType instanceof JSPrimitiveArrayType && rMainType instanceof JSPrimitiveArrayType) return AssignableResult.NOT_ASSIGNABLE; // for int, string vector cases
    }
    else if (rMainType instanceof JSNamedType && myType instanceof JSNamedType) {
      final Collection<? extends PsiElement> lOpElements = TypeScriptTypeParser.resolveElementsByType(myType);
      final Collection<? extends PsiElement> rOpElements = TypeScriptTypeParser.resolveElementsByType(rMainType);

      for (PsiElement lOpElement : lOpElements) {
        for (PsiElement rOpElement : rOpElements) {
          if (lOpElement instanceof JSClass && rOpElement instanceof JSClass) {
            final JSClass childClass = (JSClass)lOpElement;
            final JSClass parentClass = (JSClass)rOpElement;
            if (JSInheritanceUtil.isParentClass(childClass, parentClass, false)) {
              final String thisText = getResolvedTypeText();
              final String elementText = elementType.getResolvedTypeText();
              if (!JSTypeCastUtil.startRecursiveTypesComparison(thisText, elementText, processingContext)) return AssignableResult.ASSIGNABLE;

              final TypeScriptTypeParameterList list = ((TypeScriptTypeParameterListOwner)parentClass).getTypeParameterList();
              // Stays NOT_SURE if the parent class has no type parameter list or the mapping does
              // not produce a generic type.
              AssignableResult result = AssignableResult.NOT_SURE;

              if (list != null) {
                final JSTypeSource source = rMainType.getSource();

                final List<JSType> rawGenerics = ContainerUtil.newArrayList();
                for (TypeScriptTypeParameter parameter : list.getTypeParameters()) {
                  String name = parameter.getName();
                  // Each named type parameter becomes a placeholder named type; unnamed parameters
                  // are skipped, so the placeholder list can be shorter than the parameter list.
                  if (name != null) rawGenerics.add(JSNamedType.createType(name, source, JSContext.INSTANCE));
                }

                final JSGenericTypeImpl guessedType = new JSGenericTypeImpl(rMainType.getSource(), rMainType, rawGenerics);
                final JSType type = TypeScriptGenericTypesEvaluator.processClassWithGenericArguments(childClass,
                                                                                                    elementType.getArguments(),
                                                                                                    parentClass,
                                                                                                    guessedType);

                if (type instanceof JSGenericTypeImpl) {
                  result = areGenericArgumentsAssignable(this, (JSGenericTypeImpl)type, processingContext, false, true);
                }
              }

              JSTypeCastUtil.endRecursiveTypesComparison(thisText, elementText, processingContext);
              return result;
            }
          }
        }
      }
    }

    // NOT_SURE lets callers fall back to less specific checks.
    return AssignableResult.NOT_SURE;
  }

  /**
   * Pairs the arguments by position, with each left argument required to accept or be equivalent
   * to the right one. The first mismatch gives NOT_ASSIGNABLE; differing counts give NOT_SURE. For
   * example, left [string, number] against right [string] stops at number with NOT_SURE, and right
   * [string, number, boolean] against left [string, number] ends with NOT_SURE because boolean is
   * left over.
   */
  public static AssignableResult areGenericArgumentsAssignable(@NotNull JSGenericTypeImpl lType,
                                                               @NotNull JSGenericTypeImpl rType,
                                                               @Nullable ProcessingContext processingContext, boolean checkEquivalent, boolean allowResolve) {
    final Iterator<JSType> iterator = rType.myArguments.iterator();

    for (JSType argument : lType.myArguments) {
      if (!iterator.hasNext()) return AssignableResult.NOT_SURE;
      JSType next = iterator.next();

      if (checkEquivalent) {
        if (!argument.isEquivalentTo(next, processingContext, allowResolve)) return AssignableResult.NOT_ASSIGNABLE;
      }
      else {
        boolean result = argument.isDirectlyAssignableType(next, processingContext);
        if (!result) {
          return AssignableResult.NOT_ASSIGNABLE;
        }
      }
    }

    return iterator.hasNext() ? AssignableResult.NOT_SURE : AssignableResult.ASSIGNABLE;
  }

  /**
   * True only for an ECMA-sourced generic whose base resolves to the text "Vector" and which has
   * exactly one argument.
   */
  public static boolean isGenericActionScriptVectorType(@Nullable final JSType type) {
    if (type == null) return false;
    if (type instanceof JSGenericTypeImpl && type.getSource().isEcma()) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)(type);
      final String typeText = genericType.myType.getResolvedTypeText();
      return "Vector".equals(typeText) && genericType.myArguments.size() == 1;
    }
    return false;
  }

  @NotNull
  public JSType getType() {
    return myType;
  }

  /** @deprecated Use ctor instead - {@link #JSGenericTypeImpl(JSTypeSource, JSType, List)} */
  @Deprecated
  void addGenericArgument(JSType argument) {
    // Mutates this instance in place, which changes its text and comparison results for every
    // holder of the instance.
    myArguments.add(argument);
  }

  @NotNull
  public List<JSType> getArguments() {
    // Returns the internal list itself, so changes by a caller show up in this type.
    return myArguments;
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // Transforms the base type, each argument and each outer binding value. When nothing changed
    // by identity, the same instance is returned, so callers can detect a no-op by reference
    // comparison.
    JSType oldType = getType();
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(oldType, childTransform);

    List<JSType> oldArgs = getArguments();
    List<JSType> newArgs = ContainerUtil.map(oldArgs,
                                             oldArg -> JSTypeUtils.transformTypeHierarchySafe(oldArg, childTransform));

    Map<String, JSType> oldOuterArgs = getOuterArguments();
    Map<String, JSType> newOuterArgs = null;

    boolean hasNewOuters = false;
    if (oldOuterArgs != null) {
      // A linked map keeps the outer bindings in their original iteration order.
      newOuterArgs = ContainerUtil.newLinkedHashMap();
      for (Map.Entry<String, JSType> entry : oldOuterArgs.entrySet()) {
        JSType oldOuterArgType = entry.getValue();
        JSType newOuterArgType = JSTypeUtils.transformTypeHierarchySafe(oldOuterArgType, childTransform);
        if (newOuterArgType != oldOuterArgType) {
          hasNewOuters = true;
        }
        newOuterArgs.put(entry.getKey(), newOuterArgType);
      }
    }

    return !hasNewOuters && ContainerUtil.equalsIdentity(oldArgs, newArgs) && oldType == newType ?
           this :
           new JSGenericTypeImpl(getSource(), newType, newArgs, newOuterArgs);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Keeps the type, the arguments and the outer bindings; only the source differs.
    return new JSGenericTypeImpl(source, getType(), getArguments(), getOuterArguments());
  }


  @NotNull
  @Override
  public JSType substitute() {
    // Assignability checks compare the result with this by identity to tell whether anything was
    // resolved.
    return JSTypeImpl.resolveQualifiedType(this);
  }

  @Nullable
  public Map<String, JSType> getOuterArguments() {
    return myOuterArguments;
  }

  @NotNull
  @Override
  public JSRecordType asRecordType() {
    // Builds the record view on each call rather than reusing an earlier result.
    return asRecordTypeNoCache();
  }
}
