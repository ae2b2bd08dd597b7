package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.psi.stubs.StubElement;

/** A class, interface or other class-like declaration. */
public interface JSClass<T extends StubElement> extends JSQualifiedNamedElement, JSAttributeListOwner,
                                                   com.intellij.lang.javascript.psi.JSSourceElement {
  JSClass[] EMPTY_ARRAY = new JSClass[0];

  /** The name token, or null for an anonymous class. */
  default @Nullable com.intellij.psi.PsiElement getNameIdentifier() {
    com.intellij.lang.ASTNode node = findNameIdentifier();
    return node != null ? node.getPsi() : null;
  }

  @Nullable
  JSReferenceList getExtendsList();

  @Nullable
  JSReferenceList getImplementsList();

  /** The declared members, in source order. */
  @NotNull
  Iterable<? extends JSElement> getMembers();

  /** The classes and interfaces named after extends and implements. */
  JSClass @NotNull [] getSupers();

  @Nullable
  JSFunction getConstructor();

  /** The functions among the declared members, in source order. */
  default JSFunction @NotNull [] getFunctions() {
    java.util.List<JSFunction> functions = new java.util.ArrayList<>();
    for (JSElement member : getMembers()) {
      if (member instanceof JSFunction) functions.add((JSFunction)member);
    }
    return functions.toArray(new JSFunction[0]);
  }

  /** The fields among the declared members, in source order. */
  default com.intellij.lang.javascript.psi.JSField @NotNull [] getFields() {
    java.util.List<com.intellij.lang.javascript.psi.JSField> fields = new java.util.ArrayList<>();
    for (JSElement member : getMembers()) {
      if (member instanceof com.intellij.lang.javascript.psi.JSField) fields.add((com.intellij.lang.javascript.psi.JSField)member);
    }
    return fields.toArray(new com.intellij.lang.javascript.psi.JSField[0]);
  }

  boolean isExportedWithDefault();

  /** The functions of this class with the given name; a null kind matches every kind. */
  JSFunction @NotNull [] findFunctionsByNameAndKind(@Nullable String name, @Nullable JSFunction.FunctionKind kind);

  /** The classes this one extends. */
  JSClass[] getSuperClasses();

  /** The interfaces this one implements. */
  JSClass[] getImplementedInterfaces();

  boolean isInterface();

  JSType getJSType();

  JSType getStaticJSType();

  /** The first function of this class with the name and kind, or null. */
  @Nullable
  JSFunction findFunctionByNameAndKind(@Nullable String name, @Nullable JSFunction.FunctionKind kind);

  /** The first declared field of that name, or null. */
  default @Nullable com.intellij.lang.javascript.psi.JSVariable findFieldByName(@Nullable String name) {
    for (com.intellij.lang.javascript.psi.JSField field : getFields()) {
      if (name != null && name.equals(field.getName())) return field;
    }
    return null;
  }
}
