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

/**
 * A type that wraps an already resolved class. It has no source and no child types.
 */
public class JSTypeBackedByClass implements JSType {
  private final JSClass myClass;

  public JSTypeBackedByClass(@NotNull JSClass aClass) {
    myClass = aClass;
  }

  @Nullable
  public JSClass resolveClass() {
    return myClass;
  }

  @Nullable
  public JSTypeSource getSource() {
    return null;
  }

  /**
   * Nothing to do, because this type never holds a source.
   */
  public void setSourceIfNull(JSTypeSource source) {

  }

  @NotNull
  public String getResolvedTypeText() {
    return myClass.getQualifiedName();
  }

  @NotNull
  public String getTypeText() {
    return myClass.getQualifiedName();
  }

  @NotNull
  public String getTypeText( final TypeTextFormat format) {
    return getTypeText();
  }

  public void accept(JSRecursiveTypeVisitor vistor) {
     vistor.visitJSType(this);
  }

  public void acceptChildren(JSRecursiveTypeVisitor vistor) {
  }

  public boolean isDirectlyAssignableType(final JSType type, @Nullable final ProcessingContext context) {

    Map<Key, Object> cachesMap = context != null ? (Map<Key, Object>) context.get(this) : null;
    if (cachesMap == null && context != null) context.put(this, (cachesMap = new THashMap<Key, Object>()));

    final JSClass clazz1 = myClass;
    // type must not be null.
    final JSClass clazz2 = type.resolveClass();

    if (clazz2 != null) {
      // Assignable only when the other type resolves to a class that
      // JSInheritanceUtil.isParentClass links to this one; a type that does not resolve is never
      // assignable.
      if ((clazz1 == null) ||
        JSInheritanceUtil.isParentClass(clazz2, clazz1, false)) return true;
    }
    return false;
  }

  public boolean isEquivalentTo(final JSType type, final ProcessingContext context) {
    // Equivalence is by identity, so two wrappers of the same class are not equivalent.
    return type == this;
  }
}
