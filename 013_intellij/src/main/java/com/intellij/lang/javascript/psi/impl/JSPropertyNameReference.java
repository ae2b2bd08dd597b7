package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.resolve.JSPropertyNameResolver;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiPolyVariantReferenceBase;
import com.intellij.psi.ResolveResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The reference of an object literal property's name to the members of the literal's expected type that it sets.
 */
public class JSPropertyNameReference extends PsiPolyVariantReferenceBase<JSProperty> {
  private final String myName;

  public JSPropertyNameReference(@NotNull JSProperty property, @NotNull String name) {
    super(property, nameRange(property));
    myName = name;
  }

  /** The range of the name identifier within the property, or null (the whole text) when it has none. */
  private static @Nullable TextRange nameRange(@NotNull JSProperty property) {
    ASTNode identifier = property.findNameIdentifier();
    return identifier == null ? null : TextRange.from(identifier.getStartOffset() - property.getTextRange().getStartOffset(),
                                                      identifier.getTextLength());
  }

  @Override
  public @NotNull String getCanonicalText() {
    return myName;
  }

  @Override
  public ResolveResult @NotNull [] multiResolve(boolean incompleteCode) {
    return new JSPropertyNameResolver(this).doResolve();
  }
}
