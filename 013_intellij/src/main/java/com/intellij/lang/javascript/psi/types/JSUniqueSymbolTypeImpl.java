/*
 * Represents a unique symbol type: a symbol type tied to the declaration it comes from, with its
 * own literal strictness flag. Its text output, assignability and equivalence all depend on the
 * source. A strict source makes the type match only this instance, while a non-strict source falls
 * back to plain symbol behaviour.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.types.primitives.JSSymbolType;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSUniqueSymbolTypeImpl extends JSSymbolType implements JSEvaluableType, JSLiteralType {
  private final boolean myIsStrict;

  public JSUniqueSymbolTypeImpl(@NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance, boolean isStrict) {
    super(source, staticOrInstance);
    myIsStrict = isStrict;
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    PsiElement sourceElement = getSource().getSourceElement();
    // Only a single-type node whose parent is a field variable gets declaration-specific text.
    // PRESENTABLE names the qualified field and its file, SERIALIZED encodes the field's start and
    // end offsets, for example "#uniqsym(10,25)" for offsets 10 and 25, and other formats print
    // "typeof" with the field name.
    if (sourceElement instanceof TypeScriptSingleType) {
      PsiElement parent = sourceElement.getParent();
      if (parent instanceof JSFieldVariable) {
        if (format == TypeTextFormat.PRESENTABLE) {
          return "unique symbol (for '" + ((JSFieldVariable)parent).getQualifiedName() + "' in " + parent.getContainingFile().getName() + ")";
        }
        else if (format == TypeTextFormat.SERIALIZED) {
          TextRange range = parent.getTextRange();

          return "#uniqsym(" + range.getStartOffset() + "," + range.getEndOffset() + ")";
        }
        return "typeof " + ((JSFieldVariable)parent).getName();
      }
    }
    return "symbol";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // This is an identity comparison: with a strict source, no other instance is assignable, even
    // one for the same declaration.
    if (getSource().isStrict()) return elementType == this;
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType jsType, ProcessingContext processingContext,boolean allowResolve) {
    // Equivalence uses the same identity rule as assignability when the source is strict.
    if (getSource().isStrict()) return jsType == this;
    return super.isEquivalentToImpl(jsType, processingContext, allowResolve);
  }

  @Override
  public boolean isStrict() {
    return myIsStrict;
  }

  @NotNull
  @Override
  public JSLiteralType copyWithStrictness(final boolean isStrict) {
    return new JSUniqueSymbolTypeImpl(getSource(), getTypeContext(), isStrict);
  }

  @NotNull
  @Override
  public JSType asPrimitiveType() {
    return new JSSymbolType(getSource(), getTypeContext());
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // A strict new source returns this unchanged, so the current source is kept.
    if (source.isStrict()) {
      return this;
    }
    return new JSUniqueSymbolTypeImpl(source, getTypeContext(), isStrict());
  }
}
