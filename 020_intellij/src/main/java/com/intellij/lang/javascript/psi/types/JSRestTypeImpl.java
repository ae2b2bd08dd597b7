/*
 * Models a rest element type, the "..." form, by holding the type it spreads and passing text,
 * assignability, equivalence, visiting and hierarchy copying on to that held type. When a class is
 * needed, Array is looked up from the current scope.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.util.Function;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRestTypeImpl extends JSTypeBaseImpl implements JSType {
  @NotNull
  private JSType myType;

  /**
   * A null type becomes JSAnyType.get(source), so later methods call into myType without a null
   * check.
   */
  public JSRestTypeImpl(@Nullable JSType type, JSTypeSource source) {
    super(source);
    myType = type == null ? JSAnyType.get(source) : type;
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    // When isEcma() is true the text is just "Array"; otherwise an element text of "number" gives
    // "...number".
    return isEcma() ? "Array" : "..." + myType.getTypeText(format);
  }

  @Override
  @Nullable
  public JSClass resolveClass() {
    PsiElement scope = getScope();
    // With no scope there is nowhere to search, so the result is null; a found element that is not
    // a JSClass also gives null.
    PsiElement clazz = scope == null ? null : JSClassResolver.findClassFromNamespace("Array", scope);
    if (clazz instanceof JSClass) {
      return (JSClass)clazz;
    }
    return null;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType _aType, @NotNull final ProcessingContext cache) {
    // Against another rest type the element types are compared, so ...number against ...string
    // checks number against string; any other type is checked whole against this element type.
    if (_aType instanceof JSRestTypeImpl) return myType.isDirectlyAssignableType(((JSRestTypeImpl)_aType).myType, cache);

    return myType.isDirectlyAssignableType(_aType, cache);
  }

  @Override
  protected boolean isEquivalentToImpl(@NotNull JSType otherType, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    return otherType instanceof JSRestTypeImpl && myType.isEquivalentTo(((JSRestTypeImpl)otherType).getType(), processingContext);
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor jsRecursiveTypeVisitor) {
    myType.accept(jsRecursiveTypeVisitor);
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(myType, childTransform);
    // Returning this when the transform leaves the element type unchanged keeps identity and skips
    // a new object.
    return newType == myType ? this : new JSRestTypeImpl(newType, getSource());
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource newSource) {
    return new JSRestTypeImpl(myType, newSource);
  }

  /** The type after "...": the array or tuple the rest element spreads. */
  public @NotNull JSType getIterableType() {
    return myType;
  }

  @NotNull
  public JSType getType() {
    JSType myType = this.myType;
    if (myType == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/psi/types/JSRestTypeImpl", "getType"));
    }
    return myType;
  }
}
