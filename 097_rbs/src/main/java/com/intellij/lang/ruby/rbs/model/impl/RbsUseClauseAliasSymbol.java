package com.intellij.lang.ruby.rbs.model.impl;

import com.intellij.lang.ruby.rbs.model.RbsSymbol;
import com.intellij.lang.ruby.rbs.model.RbsSymbolVisitor;
import com.intellij.lang.ruby.rbs.psi.RbsUseClause;
import com.intellij.model.Pointer;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The local name a use clause gives its type ({@code use Foo::Bar as Baz} declares {@code Baz}); identified by the clause.
 */
public final class RbsUseClauseAliasSymbol implements RbsSymbol {
  private final @NotNull RbsUseClause myElement;

  public RbsUseClauseAliasSymbol(@NotNull RbsUseClause element) {
    myElement = element;
  }

  @Override
  public void accept(@NotNull RbsSymbolVisitor visitor) {
    visitor.visitSymbol(this);
  }

  @Override
  public @NotNull Pointer<RbsUseClauseAliasSymbol> createPointer() {
    return Pointer.delegatingPointer(SmartPointerManager.createPointer(myElement), RbsUseClauseAliasSymbol::new);
  }

  public @NotNull RbsUseClause getElement() {
    return myElement;
  }

  /**
   * The alias is the last word of the clause's alias part.
   */
  public @NlsSafe @NotNull String getName() {
    return PsiTreeUtil.getDeepestLast(Objects.requireNonNull(myElement.getUseAlias())).getText();
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    return obj instanceof RbsUseClauseAliasSymbol that && myElement.equals(that.myElement);
  }

  @Override
  public int hashCode() {
    return myElement.hashCode();
  }
}
