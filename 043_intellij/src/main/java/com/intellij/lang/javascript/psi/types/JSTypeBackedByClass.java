/*
 * A JSType that wraps a class already in hand. Its text is the class's qualified name. It has no
 * source and no child types, and it stores no flags or cached types. Assignability is decided
 * through an inheritance check between classes, and equivalence is object identity, with the hash
 * and resolved id matching that identity.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSRecursiveTypeTransformer;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.openapi.util.Key;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import gnu.trove.THashMap;

import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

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
   * There is no source to fill, so the given source is ignored.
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

    // Fetches or creates a map in the context under this type's key, so calls that share the
    // context share the map.
    Map<Key, Object> cachesMap = context != null ? (Map<Key, Object>) context.get(this) : null;
    if (cachesMap == null && context != null) context.put(this, (cachesMap = new THashMap<Key, Object>()));

    final JSClass clazz1 = myClass;
    // Succeeds only when the other type resolves to a class and
    // JSInheritanceUtil.isParentClass(clazz2, clazz1, false) holds; an unresolved type is
    // rejected.
    final JSClass clazz2 = type.resolveClass();

    if (clazz2 != null) {
      if ((clazz1 == null) ||
        JSInheritanceUtil.isParentClass(clazz2, clazz1, false)) return true;
    }
    return false;
  }

  public boolean isEquivalentTo(final JSType type, final ProcessingContext context) {
    // Two wrappers around the same class are not equivalent unless they are the same object.
    return type == this;
  }

  public boolean isEquivalentTo(JSType type, ProcessingContext context, boolean allowResolve) {
    return isEquivalentTo(type, context);
  }

  /** Nothing to substitute, strict or not: the class is already resolved and the type has no source. */
  @NotNull
  public JSType substitute() {
    return this;
  }

  @NotNull
  public JSType copyWithStrict(boolean strict) {
    return this;
  }

  @NotNull
  public JSRecordType asRecordType() {
    // Class-backed types offer no structural view, so the shared NO_RECORD_TYPE is returned.
    return JSTypeCastUtil.NO_RECORD_TYPE;
  }

  /** Having no child types, only this type itself is transformed. */
  @NotNull
  public JSType transformTypeHierarchy(@NotNull Function<JSType, JSType> transformation) {
    return transformation.fun(this);
  }

  @NotNull
  public JSType transformTypeHierarchy(@NotNull JSRecursiveTypeTransformer transformation) {
    // The recursive transformer receives a supplier that applies the transformation to this type
    // itself.
    return transformation.transformRecursive(this, () -> transformation.fun(this));
  }

  /** Identity, as for equivalence; no type caches or flags are kept beside it. */
  @NotNull
  public JSResolvedTypeId getResolvedTypeId() {
    return () -> this;
  }

  public int resolvedHashCode() {
    // Identity hash, consistent with identity equivalence.
    return System.identityHashCode(this);
  }

  @NotNull
  public JSType getLocalCachedType(@NotNull Supplier<? extends JSType> factory, @NotNull LocalTypeKey cacheKey) {
    // Nothing is cached: the factory runs on every call.
    return factory.get();
  }

  public <T> void setResolvedFlag(@NotNull Key<T> key, @Nullable T value) {
  }

  @Nullable
  public <T> T getResolvedFlag(@NotNull Key<T> key) {
    // Flags are never stored, so every key reads as null.
    return null;
  }
}
