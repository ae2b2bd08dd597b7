/*
 * Represents the element type produced by iterating another type, and resolves it only when asked:
 * substituteCompletely asks JSTypeUtils for the iterable's component type and falls back to this
 * unresolved wrapper when none is found. Text output, assignability and substitution all go
 * through that resolution. When resolution fails, the wrapper is shown as "any". Serialization
 * writes the base data followed by the wrapped iterable type, and the stream constructor reads
 * them back in the same order. Copies go through copyTypeWith, so a subclass that overrides it
 * keeps its own class.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIterableComponentTypeImpl extends JSTypeBaseImpl implements JSEvaluableType, JSTypeWithIncompleteSubstitution {
  /**
   * The type being iterated, not the element type; every query resolves the element type from it
   * again.
   */
  @NotNull private final JSType myIterableType;

  public JSIterableComponentTypeImpl(@NotNull JSType iterableType, @NotNull JSTypeSource source) {
    super(source);
    myIterableType = iterableType;
  }

  /**
   * Must read exactly what serialize writes, base data first and the iterable type after it, or
   * later fields in the stream shift.
   */
  protected JSIterableComponentTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    myIterableType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myIterableType, outputStream);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    if (format == TypeTextFormat.SIMPLE) {
      // SIMPLE shows the deferred form without resolving, for example "#compof(" plus the
      // iterable's text plus ")".
      builder.append(getPrefix() + "(" + myIterableType.getTypeText(format) + ")");
      return;
    }
    JSType substituted = substituteCompletely();
    // Identity means resolution found no component type, so the text falls back to "any".
    if (this != substituted) {
      substituted.buildTypeText(format, builder);
    }
    else {
      builder.append("any");
    }
  }

  @NotNull
  protected String getPrefix() {
    return "#compof";
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myIterableType.accept(visitor);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType targetType, @NotNull ProcessingContext context) {
    // Two component types are compared through their iterable types without resolving either side,
    // so two wrappers over the same array type match even if neither can be resolved.
    if (targetType instanceof JSIterableComponentTypeImpl) {
      return getIterableType().isDirectlyAssignableType(((JSIterableComponentTypeImpl)targetType).getIterableType(), context);
    }
    JSType substituted = substituteCompletely();
    // Only when resolution succeeds is the concrete element type checked against the target;
    // otherwise the base class decides.
    if (substituted != this) {
      return substituted.isDirectlyAssignableType(targetType, context);
    }
    return super.isDirectlyAssignableTypeImpl(targetType, context);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return Objects.hash(myIterableType.resolvedHashCode());
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType targetType, @Nullable ProcessingContext context, boolean allowResolve) {
    // The cast relies on callers passing only a target of this same class.
    return ((JSIterableComponentTypeImpl)targetType).myIterableType.isEquivalentTo(myIterableType, context, allowResolve);
  }


  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource newSource) {
    return copyTypeWith(myIterableType, newSource);
  }

  @Override
  @NotNull
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> copyFunction) {
    JSType newIterableType = myIterableType;
    JSType transformedType = JSTypeUtils.transformTypeHierarchySafe(newIterableType, copyFunction);

    // The identity check returns this unchanged when the transform touched nothing, avoiding a new
    // object.
    if (newIterableType == transformedType) {
      return this;
    }
    return copyTypeWith(transformedType, getSource());
  }

  @NotNull
  protected JSIterableComponentTypeImpl copyTypeWith(@NotNull JSType iterableType, @NotNull JSTypeSource source) {
    return new JSIterableComponentTypeImpl(iterableType, source);
  }

  @NotNull
  public JSType getIterableType() {
    return myIterableType;
  }

  @Override
  @NotNull
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // Substitution is deferred while the iterable still holds a generic parameter from another
    // scope, since its component type is not known yet.
    if (JSTypeUtils.hasForeignGenericParameter(myIterableType)) {
      return this;
    }
    return substituteCompletely();
  }

  @Override
  @NotNull
  public JSType substituteCompletely() {
    final JSType componentType = JSTypeUtils.getIterableComponentType(myIterableType);

    return componentType != null ? componentType : this;
  }
}
