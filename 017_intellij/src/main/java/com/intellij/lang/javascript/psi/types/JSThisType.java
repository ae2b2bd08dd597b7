/*
 * Represents the this type, whose meaning comes from the context around its source element.
 * Assignability is forwarded to the type resolved from that context, equivalence compares source
 * elements, and the type text is always "this".
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSThisType extends JSSimpleTypeBaseImpl {
  public JSThisType(@NotNull JSTypeSource source) {
    super(source);
  }

  public JSThisType(@NotNull final JSTypeSource typeSource, @NotNull final CharacterIterator inputStream) {
    super(typeSource);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    PsiElement sourceElement = getSource().getSourceElement();

    if (sourceElement != null) {
      // When a source element exists and its context resolves, the check is forwarded to the
      // resolved type using the same processing context.
      JSType namespace = JSContextResolver.resolveContext(sourceElement, false);
      if (namespace != null) {
        return namespace.isDirectlyAssignableType(elementType, processingContext);
      }
    }
    // without a resolvable context any type is accepted
    return true;
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new JSThisType(source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, @Nullable ProcessingContext context, boolean allowResolve) {
    // Two this types are equivalent when their source elements are equal, and this includes the
    // case where both are null.
    return Objects.equals(getSource().getSourceElement(), type.getSource().getSourceElement());
  }

  @Override
  protected int resolvedHashCodeImpl() {
    return hashCode();
  }

  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    return "this";
  }
}
