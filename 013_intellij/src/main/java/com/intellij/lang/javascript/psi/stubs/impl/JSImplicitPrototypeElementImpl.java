/*
 * Models a class's implicit prototype as a static property named "prototype". It is placed under
 * the class's qualified name, and its type is the instance type of that class.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.stubs.JSImplicitPrototypeElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The implicit {@code prototype} property of a class: a property of the class itself whose type is
 * the class's instance type.
 */
public final class JSImplicitPrototypeElementImpl extends JSImplicitElementImpl implements JSImplicitPrototypeElement {
  private final @NotNull JSClass myOwnerClass;

  public JSImplicitPrototypeElementImpl(@NotNull JSClass ownerClass) {
    // For a class with qualified name a.B, the element lives under a namespace built from "a.B". A
    // class without a qualified name gets no namespace. STATIC is used because the property is
    // read off the class, not off its instances.
    super(new Builder("prototype", ownerClass)
            .setNamespace(ownerClass.getQualifiedName() != null ? JSQualifiedNameImpl.fromQualifiedName(ownerClass.getQualifiedName()) : null)
            .setType(Type.Property)
            .setContext(JSContext.STATIC));
    myOwnerClass = ownerClass;
  }

  @Override
  public @NotNull JSClass getOwnerClass() {
    return myOwnerClass;
  }

  @Override
  public @Nullable JSType getJSType() {
    // Falls back to the short name when the class has no qualified name. With neither name, no
    // type is given.
    String name = myOwnerClass.getQualifiedName() != null ? myOwnerClass.getQualifiedName() : myOwnerClass.getName();
    // INSTANCE makes the named type describe objects of the class rather than the class itself.
    return name == null ? null : JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(myOwnerClass, true), JSContext.INSTANCE);
  }
}
