/*
 * Represents a generic type application: a base type plus an ordered list of argument types,
 * created empty and filled through addGenericArgument. The text form is Base<A, B> in TypeScript
 * and Base.<A, B> otherwise. Assignability takes one of three paths. TypeScript tries equivalence
 * first and then delegates to the base class with the arguments applied. A generic value from
 * another language is compared base first, then argument by argument. A one-argument Ecma Vector
 * rejects anything else except null and ANY. Equivalence needs equivalent bases and argument lists
 * of equal length whose entries are equivalent by position.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.primitives.JSNullType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveArrayType;
import com.intellij.util.ProcessingContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGenericTypeImpl extends JSTypeBaseImpl implements JSType {
  private final JSType myType;
  /**
   * Arguments are matched by position in both comparisons, so their order matters.
   */
  @NotNull
  private List<JSType> myArguments;

  public JSGenericTypeImpl(final JSTypeSource source, final JSType type) {
    super(source);
    myType = type;
    myArguments = new ArrayList<>();
  }

  @Override
  public void accept(JSRecursiveTypeVisitor visitor) {
    visitor.visitJSGenericType(this);
  }

  @Override
  public void acceptChildren(final JSRecursiveTypeVisitor visitor) {
    myType.accept(visitor);
    for (JSType type : myArguments) {
      type.accept(visitor);
    }
  }

  @NotNull
  @Override
  public String getTypeText(final TypeTextFormat format) {
    final StringBuilder sb = new StringBuilder();
    sb.append(myType.getTypeText(format));
    // With base Vector and argument int, this builds "Vector.<int>" outside TypeScript and
    // "Vector<int>" in TypeScript. An empty argument list still yields the brackets, as in
    // "Vector.<>".
    if (!isTypeScript()) {
      sb.append('.');
    }
    String prefix = "";

    sb.append("<");
    for (JSType type : myArguments) {
      sb.append(prefix);
      prefix = ", ";
      sb.append(type.getTypeText(format));
    }
    sb.append(">");
    //noinspection ConstantConditions
    return sb.toString();
  }

  @Override
  @Nullable
  public JSClass resolveClass() {
    return myType.resolveClass();
  }

  @Override
  public boolean isDirectlyAssignableType(final JSType type, @Nullable ProcessingContext context) {
    JSType typeToCheck = type;
    if (isTypeScript()) {

      // An array value such as string[] is rewritten as Array<string> so it can be compared with
      // generic types. A primitive array type has no element type here, so it becomes Array<ANY>.
      if (typeToCheck instanceof JSArrayTypeImpl || typeToCheck instanceof JSPrimitiveArrayType) {
        final JSType arrayJSCompatibleType =
          JSNamedType.createType("Array", typeToCheck.getSource(), JSNamedType.StaticOrInstance.INSTANCE);

        JSType typeToCheckChild = typeToCheck instanceof JSArrayTypeImpl ? ((JSArrayTypeImpl)typeToCheck).getType() : JSType.ANY;

        final JSGenericTypeImpl genericArrayJSCompatibleType = new JSGenericTypeImpl(typeToCheck.getSource(), arrayJSCompatibleType);
        genericArrayJSCompatibleType.addGenericArgument(typeToCheckChild);
        typeToCheck = genericArrayJSCompatibleType;
      }

      if (isEquivalentTo(typeToCheck, context)) return true;

      // A context is created if none was given, so the class-comparison check and the generic
      // bindings below have somewhere to store their state.
      if (context == null) context = new ProcessingContext();
      JSClass jsClass = myType.resolveClass();

      if (jsClass != null) {
        // If JSTypeCastUtil reports this class and type text as already compared in the context,
        // the check succeeds at once instead of being repeated.
        if (JSTypeCastUtil.checkClassesAlreadyCompared(jsClass.getQualifiedName(), typeToCheck.getResolvedTypeText(), context)) {
          return true;
        }

        JSType appliedType = JSTypeCastUtil.buildWithAppliedGenericArguments(jsClass, this);
        // The check is delegated only when applying the arguments produces a different type. If it
        // returns this instance, control falls through to the base-type check at the end.
        if (appliedType != this) return appliedType.isDirectlyAssignableType(typeToCheck, context);
      }
    }
    else if (type instanceof JSGenericTypeImpl) {
      if (!myType.isDirectlyAssignableType(((JSGenericTypeImpl)type).myType, context)) return false;

      List<JSType> arguments = ((JSGenericTypeImpl)type).myArguments;
      final ListIterator<JSType> iterator = arguments.listIterator();
      boolean argumentsAreTheSame = true;

      for (JSType genericArgument : myArguments) {
        // With &=, the result stays false once any argument fails. A position with no matching
        // argument on the other side also fails.
        argumentsAreTheSame &= iterator.hasNext() && JSTypeUtils.areTypesCompatible(genericArgument, iterator.next(), context);
      }
      // For a plain JS source, matching base types are enough. Otherwise the counts must match
      // too. For example, own [K, V] against [K] fails in the loop, and own [K] against [K, V]
      // fails on !iterator.hasNext().
      return
        (getSource() != null && getSource().getLanguage() == JSTypeSource.SourceLanguage.JS) ||
        (argumentsAreTheSame && !iterator.hasNext());
    } else if (isGenericActionScriptVectorType(this) && !(type instanceof JSNullType) && type != JSType.ANY) {
      // A one-argument Ecma Vector is reached here only when the value is not generic, so it is
      // rejected unless the value is null or ANY.
      return false;
    }
    return myType.isDirectlyAssignableType(typeToCheck, context);
  }

  @Override
  public boolean isEquivalentTo(@Nullable final JSType otherType, @Nullable final ProcessingContext context) {
    if (otherType instanceof JSGenericTypeImpl) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)otherType;
      if (!myType.isEquivalentTo(genericType.myType, context)) return false;
      final Iterator<JSType> iterator = genericType.myArguments.iterator();

      for (JSType genericArgument : myArguments) {
        if (iterator.hasNext() && genericArgument.isEquivalentTo(iterator.next(), context)) continue;
        return false;
      }
      // Leftover arguments on the other side mean the lists differ in length, so the types are not
      // equivalent.
      return !iterator.hasNext();
    }
    return false;
  }

  /**
   * True only for a JSGenericTypeImpl with an Ecma source whose base resolves to the text "Vector"
   * and that has exactly one argument.
   */
  public static boolean isGenericActionScriptVectorType(JSType type) {
    final JSTypeSource source = type.getSource();

    if (type instanceof JSGenericTypeImpl && source != null && source.isEcma()) {
      final JSGenericTypeImpl genericType = (JSGenericTypeImpl)type;
      String innerType = genericType.myType.getResolvedTypeText();

      return "Vector".equals(innerType) && genericType.myArguments.size() == 1;
    }
    return false;
  }

  public JSType getType() {
    return myType;
  }

  public void addGenericArgument(JSType argument) {
    myArguments.add(argument);
  }

  @NotNull
  public List<JSType> getArguments() {
    assert myArguments != null;
    return myArguments;
  }
}
