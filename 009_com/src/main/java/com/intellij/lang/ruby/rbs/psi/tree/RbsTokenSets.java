package com.intellij.lang.ruby.rbs.psi.tree;

import com.intellij.psi.tree.TokenSet;

public final class RbsTokenSets {
  /**
   * The variance keywords of a type parameter: {@code in} and {@code out}.
   */
  public static final TokenSet RBS_MODULE_TYPE_PARAM_VARIANCE =
    TokenSet.create(RbsElementTypesGenerated.RBS_KIN, RbsElementTypesGenerated.RBS_KOUT);

  /**
   * The name tokens of variable members: {@code @ivar} and {@code @@cvar}.
   */
  public static final TokenSet RBS_VARIABLE_DECLARATION_NAMES =
    TokenSet.create(RbsElementTypesGenerated.RBS_TIVAR, RbsElementTypesGenerated.RBS_TCLASSVAR);

  private RbsTokenSets() {}
}
