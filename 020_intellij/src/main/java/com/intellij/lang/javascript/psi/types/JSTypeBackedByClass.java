/*
 * Wraps one already resolved JSClass as a JSType, so code that expects a type can work from a
 * class. It has no source and ignores attempts to set one, and it gives the class's qualified name
 * as its text in every format. It has no child types to visit, decides assignability through
 * JSInheritanceUtil.isParentClass, and counts only the same instance as equivalent.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.openapi.util.Key;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeBackedByClass implements JSType {
  private final JSClass myClass;
  public JSTypeBackedByClass(@NotNull JSClass aClass) {
    // Rejecting null here lets every later method use myClass without a check.
    if (aClass == null) {
      throw new IllegalArgumentException(String.format("Argument %s for @NotNull parameter of %s.%s must not be null", "0", "com/intellij/lang/javascript/psi/types/JSTypeBackedByClass", "<init>"));
    }
    myClass = aClass;
  }

  @Override
  public JSClass resolveClass() {
    return myClass;
  }

  @Nullable
  @Override
  public JSTypeSource getSource() {
    return null;
  }

  @Override
  public void setSourceIfNull(JSTypeSource source) {  }

  @NotNull
  @Override
  public String getResolvedTypeText() {
    String qualifiedName = myClass.getQualifiedName();
    // A class without a qualified name has no text to give, so this throws IllegalStateException
    // instead of returning null.
    if (qualifiedName == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/psi/types/JSTypeBackedByClass", "getResolvedTypeText"));
    }
    return qualifiedName;
  }

  @NotNull
  @Override
  public String getTypeText() {
    String qualifiedName = myClass.getQualifiedName();
    if (qualifiedName == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/psi/types/JSTypeBackedByClass", "getTypeText"));
    }
    return qualifiedName;
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    // The format is ignored, so every format yields the qualified name.
    String typeText = getTypeText();
    if (typeText == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/intellij/lang/javascript/psi/types/JSTypeBackedByClass", "getTypeText"));
    }
    return typeText;
  }

  @Override
  public void accept(JSRecursiveTypeVisitor typeProcessor) {
    typeProcessor.visitJSType(this);
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor jsRecursiveTypeVisitor) {

  }

  @Override
  public boolean isDirectlyAssignableType(JSType _aType, @Nullable final ProcessingContext cache) {
    Map<Key, Object> cachesMap = cache != null ? (Map<Key, Object>)cache.get(this):null;

    if (cachesMap == null && cache != null) {
      cache.put(this, cachesMap = new THashMap<Key, Object>());
    }
    JSClass clazz = myClass;
    // _aType must not be null, since resolveClass is called on it.
    final JSClass targetClass = _aType.resolveClass();

    // True only when the other type resolves to a class and
    // JSInheritanceUtil.isParentClass(targetClass, myClass, false) holds; a type whose class
    // cannot be resolved is never assignable.
    if (targetClass != null && (clazz == null || JSInheritanceUtil.isParentClass(targetClass, clazz, false))) return true;

    return false;
  }

  @Override
  public boolean isEquivalentTo(JSType otherType, ProcessingContext processingContext) {
    // Two wrappers around the same class are not equivalent, because only the identical object
    // matches.
    return otherType == this;
  }
}
