/*
 * Represents a generic type application: a base type plus an ordered list of type arguments, with
 * an optional map of outer arguments that copies carry along unchanged. Text rendering, class
 * resolution and visitor traversal go through the base type and the arguments. Assignability
 * depends on the source language. For TypeScript it resolves typedefs, turns arrays into generic
 * form, and checks every member of a composite. It compares generic to generic by arguments under
 * a recursion guard kept in the ProcessingContext. Other sources compare the base types and then
 * the arguments pairwise, as for ActionScript vectors.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil.AssignableResult;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {
  @NotNull
  private final JSType myType;

  @NotNull
  private final List<JSType> myArguments;

  @Nullable
  private final Map<String, JSType> myOuterArguments;

  public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, @Nullable Map<String, JSType> outer) {
    super(source);
    myType = type;
    // The list starts empty and can be filled later through addGenericArgument; outer arguments
    // are kept as given.
    myArguments = ContainerUtil.newArrayList();
    myOuterArguments = outer;
  }

  public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, @Nullable JSType argument) {
    super(source);
    myType = type;
    // The single argument becomes a one-element list, and no outer arguments are kept in this
    // form.
    myArguments = ContainerUtil.newArrayList(argument);
    myOuterArguments = null;
  }

  public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, @NotNull List<JSType> arguments, @Nullable Map<String, JSType> outer) {
    super(source);
    myType = type;
    myArguments = ContainerUtil.newArrayList(arguments);
    myOuterArguments = outer;
  }

  public JSGenericTypeImpl(@NotNull JSTypeSource source, @NotNull JSType type, List<JSType> arguments) {
    this(source, type, arguments, null);
  }

  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSGenericType(this);
  }

  /**
   * Visits the base type first, then each argument in order; this node itself is visited through
   * accept.
   */
  public void acceptChildren(final JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
    for (JSType next : myArguments) {
      next.accept(visitor);
    }
  }

  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    final StringBuilder result = new StringBuilder();
    result.append(myType.getTypeText(format));
    // Non-TypeScript sources get the dotted ActionScript form. For example, base Map with
    // arguments string and number renders as "Map.<string, number>", while TypeScript renders
    // "Map<string, number>".
    if (!isTypeScript()) {
      result.append('.');
    }
    result.append("<");
    String separator = "";
    ListIterator<JSType> itr = myArguments.listIterator();

    while (itr.hasNext()) {
      JSType val = itr.next();
      result.append(separator).append(val.getTypeText(format));
      separator = ", ";
    }

    result.append(">");
    return result.toString();
  }

  @Nullable
  public JSClass resolveClass() {
    return myType.resolveClass();
  }

  /**
   * A null source type always counts as assignable.
   */
  public boolean isDirectlyAssignableType(@Nullable final JSType elementType, @Nullable ProcessingContext processingContext) {
    if (elementType == null) return true;
    JSType actualType = elementType;
    if (isTypeScript()) {
      // A context is needed to carry typedef resolution and the recursion markers across nested
      // calls, so one is created when the caller passes null.
      if (processingContext == null) processingContext = new ProcessingContext();
      if (elementType instanceof JSTypeImpl) {
        JSType resolved = ((JSTypeImpl)elementType).getTypedef(null, processingContext);
        if (resolved != null) actualType = resolved;
      }
      // Arrays are recast as generics so that an array source can be matched against this generic
      // in the generic-to-generic branch below.
      if (actualType instanceof JSArrayType) {
        actualType = ((JSArrayType)actualType).asGenericType();
      }
      else if (actualType instanceof JSCompositeTypeImpl) {
        // A composite source is accepted only if each of its member types is accepted on its own;
        // the first rejected member ends the loop.
        boolean result = true;
        for (JSType t : ((JSCompositeTypeImpl)actualType).getTypes()) {
          if (!isDirectlyAssignableType(t, processingContext)) {
            result = false;
            break;
          }
        }
        return result;
      }
      else if (actualType instanceof JSRecordTypeImpl) {
        // Generic is assignable by instance of record if it has type definition which matches generic record members
        final JSType resolved = substitute();
        // substitute() returns this same instance when nothing expands, so identity tells whether
        // there is an expansion to delegate to; otherwise the checks continue below.
        if (this != resolved) return resolved.isDirectlyAssignableType(actualType, processingContext);
      }

      if (actualType instanceof JSGenericTypeImpl) {
        final JSType actualTypeInnerType = ((JSGenericTypeImpl)actualType).myType;
        if (myType.isEquivalentTo(actualTypeInnerType, processingContext)) {
          final String thisTypeString = getResolvedTypeText();
          final String fromTypeString = actualType.getResolvedTypeText();
          // A false result means this pair of type texts is already being compared higher up the
          // stack; answering true there stops endless recursion on self-referential generics.
          if (!JSTypeCastUtil.startRecursiveTypesComparison(thisTypeString, fromTypeString, processingContext)) return true;

          // Passing false checks the arguments for assignability rather than strict equivalence.
          final AssignableResult result = isEquivalentTo((JSGenericTypeImpl)actualType, processingContext, false);

          if (result.isAssignable()) {
            return true;
          }

          JSTypeCastUtil.endRecursiveTypesComparison(thisTypeString, fromTypeString, processingContext);
          // For two primitive array bases, mismatching arguments give a definite false instead of
          // falling through to the base-type check.
          if (myType instanceof JSPrimitiveArrayType && actualTypeInnerType instanceof JSPrimitiveArrayType) {
            return false;
          }
        }
      }

      // Fallback for sources with a qualified name: this generic is expanded by substitution and
      // the expansion is compared, with the recursion guard keyed by qualified names.
      final String fromQualifiedName = JSTypeUtils.getQualifiedNameMatchingType(actualType, true);
      if (fromQualifiedName != null) {
        final String thisQualifiedName = JSTypeUtils.getQualifiedNameMatchingType(this, true);
        if (!JSTypeCastUtil.startRecursiveTypesComparison(thisQualifiedName, fromQualifiedName, processingContext)) return true;
        JSType resolvedRecursiveGeneric = substitute();
        if (resolvedRecursiveGeneric != this) { // substituted
          boolean result = resolvedRecursiveGeneric.isDirectlyAssignableType(actualType, processingContext);
          JSTypeCastUtil.endRecursiveTypesComparison(thisQualifiedName, fromQualifiedName, processingContext);
          return result;
        }
      }
    }
    else {
      if (elementType instanceof JSGenericTypeImpl) { // Vector.<number> and Vector.<string>  are not intercomparable
        // Base types must match before any argument is looked at.
        if (!myType.isDirectlyAssignableType(((JSGenericTypeImpl)elementType).myType, processingContext)) return false;
        List<JSType> thatArguments = ((JSGenericTypeImpl)elementType).myArguments;
        // This iterator walks the source's arguments in step with this type's own arguments.
        ListIterator<JSType> thisItr = thatArguments.listIterator();

        boolean allArgumentsCanBeEquivalent = true;
        for (JSType next : myArguments) {
          // If the source has fewer arguments, each missing one counts as incompatible.
          boolean isHaveEquivalent = thisItr.hasNext() && JSTypeUtils.areTypesCompatible(next, thisItr.next(), processingContext, null);
          allArgumentsCanBeEquivalent &= isHaveEquivalent;
        }
        // Plain JS sources accept any arguments once the bases match. Other sources need every
        // pair compatible and equal counts; for example, Vector.<int> against a source with
        // arguments int and String fails because the iterator still has an item.
        return getSource().getLanguage() == JSTypeSource.SourceLanguage.JS ||
               (allArgumentsCanBeEquivalent && !thisItr.hasNext());
      }
      else if (isGenericActionScriptVectorType(this) && !(elementType instanceof JSNullType) && !(elementType instanceof JSAnyType)) {
        // A typed ActionScript vector accepts only another generic, null or any; every other
        // non-generic source is rejected here.
        return false;
      }
    }

    if (actualType instanceof JSTypeofTypeImpl) {
      // typeof types are substituted first and the whole check is run again on the result.
      return isDirectlyAssignableType(actualType.substitute(), processingContext);
    }
    // The last fallback compares only the base type with the source.
    return myType.isDirectlyAssignableType(actualType, processingContext);
  }

  public boolean isEquivalentTo(@Nullable JSType type, @Nullable ProcessingContext processingContext) {
    // Equivalence needs another generic whose base type is equivalent and whose arguments are
    // pairwise equivalent with equal counts; anything else is false.
    if (type instanceof JSGenericTypeImpl) {
      if (!myType.isEquivalentTo(((JSGenericTypeImpl)type).myType, processingContext)) return false;
      return isEquivalentTo((JSGenericTypeImpl)type, processingContext, true) == AssignableResult.STRICTLY_ASSIGNABLE;
    }
    return false;
  }

  public AssignableResult isEquivalentTo(@NotNull final JSGenericTypeImpl that,
                                         @Nullable final ProcessingContext processingContext,
                                         final boolean typesShouldBeEquivalent) {
    // Walks both argument lists in step and returns STRICTLY_NOT_ASSIGNABLE at the first failing
    // pair. Differing counts give POSSIBLY_ASSIGNABLE; for example, this with A, B against that
    // with only A stops at B. The flag chooses between equivalence and assignability per pair.
    Iterator<JSType> thisItr;
    thisItr = that.myArguments.iterator();
    for (JSType next : myArguments) {
      if (!thisItr.hasNext()) return AssignableResult.POSSIBLY_ASSIGNABLE;
      JSType currentThat = thisItr.next();
      if (typesShouldBeEquivalent) {
        if (!next.isEquivalentTo(currentThat, processingContext)) return AssignableResult.STRICTLY_NOT_ASSIGNABLE;
      }
      else {
        if (!next.isDirectlyAssignableType(currentThat, processingContext)) return AssignableResult.STRICTLY_NOT_ASSIGNABLE;
      }
    }
    return thisItr.hasNext() ? AssignableResult.POSSIBLY_ASSIGNABLE : AssignableResult.STRICTLY_ASSIGNABLE;
  }

  public static boolean isGenericActionScriptVectorType(@Nullable final JSType type) {
    // True only for an ECMA-sourced generic whose base resolves to the text "Vector" and has
    // exactly one argument.
    if (type == null) return false;
    if (type instanceof JSGenericTypeImpl) {
      if (type.getSource().isEcma()) {
        JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
        final String thisTypeString = genericType.myType.getResolvedTypeText();
        return "Vector".equals(thisTypeString) && genericType.myArguments.size() == 1;
      }
    }

    return false;
  }

  @NotNull
  public JSType getType() {
    return myType;
  }

  @Deprecated
  void addGenericArgument(JSType genericArgument) {
    // Mutates the argument list in place, so text and comparisons change for every holder of this
    // instance.
    myArguments.add(genericArgument);
  }

  @NotNull
  public List<JSType> getArguments() {
    // Returns the internal list itself, so changes made through it change this type.
    return myArguments;
  }

  protected JSType copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform, @Nullable final JSTypeSource newSource) {
    // Each child, the base type and every argument, goes through childTransform with the new
    // source; outer arguments are passed along as they are.
    return new JSGenericTypeImpl(getSourceForCopy(newSource),
                                 JSTypeUtils.transformTypeHierarchySafe(getType(), childTransform, newSource),
                                 ContainerUtil.map(getArguments(), new Function<JSType, JSType>() {
                                     public JSType fun(JSType type) {
                                       return JSTypeUtils.transformTypeHierarchySafe(type, childTransform, newSource);
                                     }
                                   }),
                                 getOuterArguments());
  }

  @NotNull
  public JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Only the source changes; the base, arguments and outer map stay the same.
    return new JSGenericTypeImpl(source, getType(), getArguments(), getOuterArguments());
  }

  @NotNull
  public JSType substitute() {
    // The result can be this same instance when nothing is substituted, which the assignability
    // checks detect by identity.
    final JSType type = JSTypeImpl.resolveQualifiedType(this);
    assert type != null;
    return type;
  }

  @Nullable
  public Map<String, JSType> getOuterArguments() {
    return myOuterArguments;
  }
}
