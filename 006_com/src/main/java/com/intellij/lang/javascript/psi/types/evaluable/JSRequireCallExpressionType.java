/*
 * Models a reference to a module whose name is held as a child JSType, which is a string literal
 * type when built from a plain string. The child is written to and read from a character stream
 * through the shared type serializer. It is replaced only when a child transform returns a
 * different instance. Two such types match when their source elements are equal and their children
 * are equivalent. resolveReferencedModule substitutes the child and returns its literal text.
 */
package com.intellij.lang.javascript.psi.types.evaluable;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSerializer;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRequireCallExpressionType extends JSEvaluableOnlyTypeBase implements JSEvaluableOnlyType {

  @NotNull
  private final JSType myReferencedModule;

  public JSRequireCallExpressionType(@NotNull String referencedModule, @NotNull JSTypeSource source) {
    // Wraps the plain name in a string literal type that shares this source, then delegates to the
    // JSType constructor.
    this(new JSStringLiteralTypeImpl(referencedModule, false, source), source);
  }

  public JSRequireCallExpressionType(@NotNull JSType referencedModule, @NotNull JSTypeSource source) {
    super(source);
    myReferencedModule = referencedModule;
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myReferencedModule.accept(visitor);
  }

  public JSRequireCallExpressionType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    // Reads the child with the same serializer that serialize uses, so it must come after whatever
    // the base class reads.
    myReferencedModule = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    // The child is written after the base data, which is the order the stream constructor reads it
    // back in.
    JSTypeSerializer.TYPE_SERIALIZER.write(myReferencedModule, outputStream);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull final Function<JSType, JSType> childTransform) {
    JSType newModule = childTransform.fun(myReferencedModule);
    // Returns this unchanged when the transform gives back the same child instance, so no new
    // object is allocated.
    if (newModule == myReferencedModule) {
      return this;
    }
    else {
      return new JSRequireCallExpressionType(newModule, getSource());
    }
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashes the same two parts that equivalence compares: the source element and the child's
    // resolved hash.
    return Objects.hash(getSourceElement(), myReferencedModule.resolvedHashCode());
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext processingContext, boolean allowResolve) {
    // Both the source elements and the children must match; the context and resolve flag are
    // passed through unchanged to the child comparison.
    return Objects.equals(getSourceElement(), type.getSourceElement()) &&
           myReferencedModule.isEquivalentTo(((JSRequireCallExpressionType)type).myReferencedModule, processingContext, allowResolve);
  }

  @NotNull
  public String resolveReferencedModule() {
    // If the child substitutes to a string literal "fs", the result is "fs"; any other substitute
    // gives an empty string rather than null.
    JSType substitute = myReferencedModule.substitute();
    if (substitute instanceof JSStringLiteralTypeImpl) {
      return ((JSStringLiteralTypeImpl)substitute).getLiteral();
    }
    return "";
  }

  @NotNull
  @Override
  protected JSRequireCallExpressionType copyWithNewSource(@NotNull JSTypeSource source) {
    // Keeps the same child instance; only the source is replaced.
    return new JSRequireCallExpressionType(myReferencedModule, source);
  }
}
