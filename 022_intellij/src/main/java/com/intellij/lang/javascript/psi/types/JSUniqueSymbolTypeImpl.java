/*
 * Models a TypeScript unique symbol type bound to a const field variable, or to the field that
 * holds a single-type annotation, plus a flag saying whether it may widen. The flag is written
 * after the base symbol data during serialization, and the stream constructor reads it back in the
 * same order. Under a strict source, equivalence and direct assignability require the very same
 * instance, so a unique symbol matches only itself. Non-strict sources fall back to the plain
 * symbol behaviour. Widening always produces a new plain JSSymbolType with the same source and
 * context.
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
  private final boolean myCanBeWidened;

  public JSUniqueSymbolTypeImpl(@NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance, boolean canBeWidened) {
    super(source, staticOrInstance);
    myCanBeWidened = canBeWidened;
  }

  protected JSUniqueSymbolTypeImpl(@NotNull final JSTypeSource typeSource,
                                   @NotNull final CharacterIterator inputStream) {
    super(typeSource, inputStream);
    // This must be read after the base constructor has consumed its data, mirroring serialize,
    // which writes the flag last.
    myCanBeWidened = JSTypeSerializer.readBoolean(inputStream);
  }

  @Override
  public void serialize(@NotNull final StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.writeBoolean(myCanBeWidened, outputStream);
  }

  @Nullable
  public JSFieldVariable getElement() {
    PsiElement element = getSource().getSourceElement();
    // A const field is the binding itself. A single-type annotation counts only when its direct
    // parent is a field variable, and that parent is not checked for const.
    if (element instanceof JSFieldVariable && ((JSFieldVariable)element).isConst()) return (JSFieldVariable)element;
    if (!(element instanceof TypeScriptSingleType)) return null;
    PsiElement parent = element.getParent();
    if (!(parent instanceof JSFieldVariable)) return null;
    return (JSFieldVariable)parent;
  }

  @Override
  @NotNull
  public String getTypeText(JSType.TypeTextFormat format) {
    JSFieldVariable statement = getElement();
    if (statement == null) {
      // When no binding field is found, the type prints as plain symbol.
      return "symbol";
    }
    if (format == TypeTextFormat.PRESENTABLE) {
      // For example, a field with qualified name a.KEY in file x.ts prints as unique symbol (for
      // 'a.KEY' in x.ts); any other format prints as typeof KEY.
      return "unique symbol (for '" + statement.getQualifiedName() + "' in " + statement.getContainingFile().getName() + ")";
    }
    return "typeof " + statement.getName();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType,
                                                 @NotNull final ProcessingContext processingContext) {
    if (getSource().isStrict()) {
      // Identity comparison here relies on copyWithNewSource keeping strict instances unchanged.
      return elementType == this;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToWithSameClass(@NotNull final JSType jsType,
                                             final ProcessingContext processingContext,
                                             final boolean allowResolve) {
    if (getSource().isStrict()) {
      return jsType == this;
    }
    return super.isEquivalentToWithSameClass(jsType, processingContext, allowResolve);
  }

  @NotNull
  @Override
  public JSType widen(final boolean allowResolve) {
    return asPrimitiveType();
  }

  @Override
  public boolean allowWidening() {
    return myCanBeWidened;
  }

  @Override
  public boolean isWidened() {
    // This type itself is never the widened form; widening yields a separate JSSymbolType instead.
    return false;
  }

  @NotNull
  @Override
  public JSLiteralType copyWithAllowWidening(boolean allowWidening) {
    // When the flag already matches, the same instance is returned and no copy is made.
    if (allowWidening == myCanBeWidened) return this;
    return new JSUniqueSymbolTypeImpl(getSource(), getTypeContext(), allowWidening);
  }

  @NotNull
  @Override
  public JSType asPrimitiveType() {
    return new JSSymbolType(getSource(), getTypeContext());
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // A strict source keeps this exact instance, dropping the given source, so identity-based
    // strict comparisons still hold.
    return source.isStrict() ? this : new JSUniqueSymbolTypeImpl(source, getTypeContext(), allowWidening());
  }
}
