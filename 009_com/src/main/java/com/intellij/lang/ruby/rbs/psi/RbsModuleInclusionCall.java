package com.intellij.lang.ruby.rbs.psi;

import com.intellij.lang.ruby.rbs.psi.data.RbsTypeSignature;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RbsModuleInclusionCall extends RbsClassStatement {
  @NotNull RbsModuleInclusionCallType getInclusionCallType();

  /**
   * The text of the included module name, or null when it is missing.
   */
  @Nullable String getIncludedModuleText();

  @NotNull List<RbsTypeSignature> getIncludedModuleArguments();
}
