/*
 * Represents the top-level namespace as a type that carries a locality flag and a JSContext. It
 * round-trips through JSTypeSerializer: the reading constructor takes the flag and then the type
 * context, in the order serialize writes them after the superclass data. Any two instances count
 * as equivalent and assignable to each other whatever their flag or context, and they hash alike
 * by class. Its text is that of the any type for the same source.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTopLevelNamespace extends JSSimpleTypeBaseImpl implements JSNamespace {
  private final boolean myLocal;
  @NotNull private final JSContext myJSContext;

  public JSTopLevelNamespace(JSTypeSource source, boolean local, @NotNull JSContext _jsContext) {
    super(source);
    myLocal = local;
    myJSContext = _jsContext;
  }

  public JSTopLevelNamespace(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource);
    // Must read in the same order serialize writes: superclass data, then the boolean, then the
    // type context.
    myLocal = JSTypeSerializer.readBoolean(inputStream);
    myJSContext = JSTypeSerializer.readTypeContext(inputStream).toJSContext();
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myLocal, outputStream);
    JSTypeSerializer.writeTypeContext(JSTypeContext.fromJSContext(myJSContext), outputStream);
  }

  @NotNull
  @Override
  public String getTypeText(JSType.TypeTextFormat format) {
    return JSAnyType.get(getSource()).getTypeText(format);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash depends only on the class, which matches isEquivalentToImpl ignoring both fields.
    return getClass().hashCode();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // Any top-level namespace is accepted, whatever its locality flag or context.
    if (elementType instanceof JSTopLevelNamespace) return true;

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type,
                                    @Nullable ProcessingContext processingContext,
                                    boolean allowResolve) {
    return type instanceof JSTopLevelNamespace;
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // Keeps the flag and context; only the source changes.
    return new JSTopLevelNamespace(source, myLocal, myJSContext);
  }

  @Override
  public @Nullable JSQualifiedName getQualifiedName() {
    return null;
  }

  @Override
  public boolean isLocal() {
    return myLocal;
  }

  @Override
  public @NotNull JSContext getJSContext() {
    return myJSContext;
  }
}
