package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The TypeScript type {@code Awaited<T>} kept deferred: what awaiting T gives, where T is not yet
 * known to be a promise or a plain value.
 */
public final class TypeScriptAwaitedJSTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure {
  private final @NotNull JSType myReferencedType;

  public TypeScriptAwaitedJSTypeImpl(@NotNull JSType referencedType, @NotNull JSTypeSource source) {
    super(source);
    myReferencedType = referencedType;
  }

  /** The awaited type T. */
  public @NotNull JSType getReferencedType() {
    return myReferencedType;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append("Awaited<");
    myReferencedType.buildTypeText(format, builder);
    builder.append(">");
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> transformation) {
    JSType newType = myReferencedType.transformTypeHierarchy(transformation);
    // An unchanged child keeps this instance; a changed one is awaited again, which may unwrap it.
    return newType == myReferencedType ? this : JSCompositeTypeFactory.createAwaitedType(newType, getSource());
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource newSource) {
    return new TypeScriptAwaitedJSTypeImpl(myReferencedType, newSource);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    return myReferencedType.isEquivalentTo(((TypeScriptAwaitedJSTypeImpl)type).getReferencedType(), context, allowResolve);
  }

  @Override
  protected int hashCodeImpl() {
    return myReferencedType.hashCode();
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    myReferencedType.accept(visitor);
  }
}
