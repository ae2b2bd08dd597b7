/*
 * Models the top-level namespace as a JS type that prints as the any type and treats every other
 * instance of its class as equal and assignable. It carries only a local flag and a JSContext.
 * Both fields round-trip through the serializer after the base data, boolean first and then the
 * type context, so the stream constructor must read them in exactly the order serialize writes
 * them.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTopLevelNamespace extends JSSimpleTypeBaseImpl implements JSNamespace {

  private final boolean myLocal;
  @NotNull private final JSContext myJSContext;

  public JSTopLevelNamespace(final JSTypeSource source, final boolean local, @NotNull final JSContext jsContext) {
    super(source);
    myLocal = local;
    myJSContext = jsContext;
  }

  public JSTopLevelNamespace(@NotNull final JSTypeSource typeSource,
                             @NotNull final CharacterIterator inputStream) {
    super(typeSource);
    myLocal = JSTypeSerializer.readBoolean(inputStream);
    // Reads the context from the same position serialize writes it, so changing the order in
    // either place breaks stored data.
    myJSContext = JSTypeSerializer.readTypeContext(inputStream).toJSContext();
  }

  @Override
  public void serialize(@NotNull final StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myLocal, outputStream);
    JSTypeSerializer.writeTypeContext(JSTypeContext.fromJSContext(myJSContext), outputStream);
  }

  @Override
  @NotNull
  public String getTypeText(JSType.TypeTextFormat format) {
    // Text is taken from the any type built on this type's source, so a namespace prints exactly
    // like any in every format.
    return JSAnyType.get(getSource()).getTypeText(format);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash depends only on the class, which matches isEquivalentToWithSameClass returning true
    // for any pair, so the local flag and context never affect equality.
    return getClass().hashCode();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @NotNull final ProcessingContext processingContext) {
    if (elementType instanceof JSTopLevelNamespace) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull final JSType type,
                                             @Nullable final ProcessingContext processingContext,
                                             final boolean allowResolve) {
    return true;
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull final JSTypeSource source) {
    // Keeps the flag and context, and only the source changes.
    return new JSTopLevelNamespace(source, myLocal, myJSContext);
  }

  @Nullable
  @Override
  public JSQualifiedName getQualifiedName() {
    return null;
  }

  @Override
  public boolean isLocal() {
    return myLocal;
  }

  @Nullable
  @Override
  public PsiElement getLocalScope() {
    return JSTypeUtils.getLocalScopeFromSource(this);
  }

  @NotNull
  @Override
  public JSContext getJSContext() {
    return myJSContext;
  }
}
