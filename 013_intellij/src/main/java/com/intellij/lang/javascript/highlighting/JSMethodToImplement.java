/*
 * Captures what is known about a member that a class still has to implement. Names, parameter
 * text, return type and the accessor, generator and async flags are read once in the constructor
 * and kept in final fields. The member itself is held only through a smart pointer. The nested
 * MethodKey identifies a member by its name together with its getter and setter flags, so it can
 * serve as a map key.
 */
package com.intellij.lang.javascript.highlighting;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class JSMethodToImplement {
  private final boolean myIsAbstractMethod;
  private final boolean myIsGetAccessor;
  private final boolean myIsSetAccessor;
  private final boolean myIsGenerator;
  private final boolean myIsAsync;
  private final String myBaseClassName;
  private final String myParameterList;
  private final JSType myReturnType;
  private final String myName;
  private final MethodKey myKey;
  private final SmartPsiElementPointer<JSPsiElementBase> myElementPointer;

  public boolean isAbstractMethod() {
    return myIsAbstractMethod;
  }

  public String getBaseClassName() {
    return myBaseClassName;
  }

  public String getParameterList() {
    return myParameterList;
  }

  public JSType getReturnType() {
    return myReturnType;
  }

  public String getName() {
    return myName;
  }

  public MethodKey getKey() {
    return myKey;
  }

  /**
   * Resolves the smart pointer on every call, so the result can be null once the underlying
   * element is no longer valid.
   */
  public JSPsiElementBase getElement() {
    return myElementPointer.getElement();
  }

  public boolean isGetAccessor() {
    return myIsGetAccessor;
  }

  public boolean isSetAccessor() {
    return myIsSetAccessor;
  }

  public boolean isGenerator() {
    return myIsGenerator;
  }

  public boolean isAsync() {
    return myIsAsync;
  }

  /**
   * All values are computed here from member. MethodKey.create reuses the static accessor checks,
   * so the key's flags always match isGetAccessor and isSetAccessor.
   */
  public JSMethodToImplement(JSPsiElementBase member, boolean isAbstract, String baseClassName) {
    myIsAbstractMethod = isAbstract;
    myBaseClassName = baseClassName;
    myParameterList = buildParameterList(member);
    myReturnType = getReturnType(member);
    myName = member.getName();
    myElementPointer = SmartPointerManager.createPointer(member);
    myIsGetAccessor = isGetAccessor(member);
    myIsSetAccessor = isSetAccessor(member);
    // The generator and async flags can only be true for a JSFunction; any other member gets false
    // for both.
    myIsGenerator = member instanceof JSFunction && ((JSFunction)member).isGenerator();
    myIsAsync = member instanceof JSFunction && JSPsiImplUtils.hasModifier((JSFunction)member, JSAttributeList.ModifierType.ASYNC);
    myKey = MethodKey.create(member);
  }

  public static boolean isSetAccessor(JSPsiElementBase member) {
    return member instanceof JSFunctionItem && ((JSFunctionItem)member).isSetProperty();
  }

  public static boolean isGetAccessor(JSPsiElementBase member) {
    return member instanceof JSFunctionItem && ((JSFunctionItem)member).isGetProperty();
  }

  private static String buildParameterList(JSPsiElementBase member) {
    // When no function item is found, the result is the empty list ().
    JSFunctionItem function = JSPsiImplUtils.getPossibleFunctionItem(member);
    StringBuilder builder = new StringBuilder("(");
    if (function != null) {
      // Parameter names are joined with a comma and a space, so parameters a and b give (a, b). An
      // empty parameter array makes reduce return an empty Optional, and orElse then yields ().
      builder.append(Arrays.stream(function.getParameters()).map(p -> p.getName()).reduce((p1, p2) -> p1 + ", " + p2).orElse(""));
    }
    builder.append(")");
    return builder.toString();
  }

  @Nullable
  private static JSType getReturnType(JSPsiElementBase member) {
    // Returns null for any member that is not a JSFunctionItem.
    return member instanceof JSFunctionItem ? ((JSFunctionItem)member).getReturnType() : null;
  }

  /**
   * Equality and hashing use name, isGetter and isSetter together, so a getter x and a setter x
   * are distinct keys. Two keys with null names can still be equal, through Objects.equals.
   */
  public static class MethodKey {
    String name;
    boolean isGetter;
    boolean isSetter;

    public String getName() {
      return name;
    }

    public static MethodKey create(JSPsiElementBase element) {
      return new MethodKey(element.getName(), isGetAccessor(element), isSetAccessor(element));
    }

    private MethodKey(String name, boolean isGetter, boolean isSetter) {
      this.name = name;
      this.isGetter = isGetter;
      this.isSetter = isSetter;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // Requires exactly the same runtime class, so a subclass instance never equals a plain
      // MethodKey.
      if (o == null || getClass() != o.getClass()) return false;
      MethodKey key = (MethodKey)o;
      return isGetter == key.isGetter &&
             isSetter == key.isSetter &&
             Objects.equals(name, key.name);
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, isGetter, isSetter);
    }

    @Override
    public String toString() {
      // Only the name is printed, so keys that differ only in their accessor flags look identical
      // as text.
      return name;
    }
  }
}
