package com.intellij.lang.javascript.linter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What every linter problem tells: where it is (the linter's row counted from 1, and the column counted from 0),
 * what it says and the linter's rule code, if any. Fix providers (such as a linter's problem group)
 * take problems through this view.
 */
public interface JSLinterErrorBase {
  int getRow();

  int getColumn();

  @NotNull
  String getDescription();

  @Nullable
  String getCode();
}
