/*
 * Symbol type for a unique symbol tied to a field variable, found either as the source element
 * itself or as the parent of a type annotation source. With a strict source, assignability and
 * equivalence hold only for the same instance. copyWithNewSource keeps that instance when the new
 * source is strict. Widening turns the type into a plain symbol type, and the widening flag is
 * written after the base serialized data.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.types.primitives.JSSymbolType;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSUniqueSymbolTypeImpl extends JSSymbolType implements JSEvaluableType, JSLiteralType {
  /**
   * Reported by allowWidening and kept by copies; widen itself does not consult it.
   */
  private final boolean myCanBeWidened;

  public JSUniqueSymbolTypeImpl(final @NotNull JSTypeSource source, final @NotNull JSTypeContext staticOrInstance, boolean canBeWidened) {
    super(true, source, staticOrInstance);
    myCanBeWidened = canBeWidened;
  }

  protected JSUniqueSymbolTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
    myCanBeWidened = JSTypeSerializer.readBoolean(inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myCanBeWidened, outputStream);
  }

  /**
   * Accepts a const field variable that is itself the source, or a TypeScriptSingleType source
   * whose parent is a field variable; no const check is made in that second case.
   */
  public @Nullable JSFieldVariable getElement() {
    PsiElement sourceElement = getSource().getSourceElement();
    if (sourceElement instanceof JSFieldVariable && ((JSFieldVariable)sourceElement).isConst()) {
      return (JSFieldVariable)sourceElement;
    }
    if (!(sourceElement instanceof TypeScriptSingleType)) return null;
    PsiElement parent = sourceElement.getParent();
    if (!(parent instanceof JSFieldVariable)) return null;
    return (JSFieldVariable)parent;
  }

  @Override
  public @NotNull String getTypeText(final TypeTextFormat format) {
    JSFieldVariable parent = getElement();
    // Without an owning variable, the text falls back to plain "symbol".
    if (parent == null) {
      return "symbol";
    }
    if (format == TypeTextFormat.PRESENTABLE) {
      // For example, a variable with qualified name A.sym in file a.ts prints "unique symbol (for
      // 'A.sym' in a.ts)"; other formats print "typeof sym".
      return "unique symbol (for '" + parent.getQualifiedName() + "' in " + parent.getContainingFile().getName() + ")";
    }
    return "typeof " + parent.getName();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    if (getSource().isStrict()) {
      // With a strict source, only this exact instance is assignable, so two distinct unique
      // symbols never match each other.
      return elementType == this;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull JSType jsType, ProcessingContext processingContext, boolean allowResolve) {
    if (getSource().isStrict()) {
      return jsType == this;
    }
    return super.isEquivalentToWithSameClass(jsType, processingContext, allowResolve);
  }

  @Override
  public @NotNull JSType widen(boolean allowResolve) {
    // Ignores both allowResolve and the widening flag, and always yields a plain symbol type with
    // the same source and context.
    return asPrimitiveType();
  }

  @Override
  public boolean allowWidening() {
    return myCanBeWidened;
  }

  @Override
  public boolean isWidened() {
    return false;
  }

  @Override
  public @NotNull JSLiteralType copyWithAllowWidening(boolean allowWidening) {
    if (allowWidening == myCanBeWidened) return this;
    return new JSUniqueSymbolTypeImpl(getSource(), getTypeContext(), allowWidening);
  }

  @Override
  public @NotNull JSType asPrimitiveType() {
    return new JSSymbolType(true, getSource(), getTypeContext());
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // A strict source returns this instance unchanged, keeping the identity that strict
    // assignability and equivalence compare by. A non-strict source builds a new instance that
    // keeps the widening flag.
    if (!source.isStrict()) {
      return new JSUniqueSymbolTypeImpl(source, getTypeContext(), this.allowWidening());
    }
    return this;
  }
}
