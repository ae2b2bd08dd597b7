package com.intellij.lang.javascript.psi.impl;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.psi.FileViewProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The base of JavaScript files that keep the data computed for their stub. */
public abstract class JSFileBaseImpl extends JSFileImpl {
  protected JSFileBaseImpl(@NotNull FileViewProvider viewProvider, @NotNull Language language) {
    super(viewProvider, language);
  }

  /** The data already computed for the file, or null: the file keeps none itself, so the stub builder computes it. */
  public @Nullable JSFileCachedData tryGetCachedData() {
    return null;
  }

  /** The data computed for the file: the kept data, else data filled from the file itself. */
  public @NotNull JSFileCachedData getCachedData() {
    JSFileCachedData data = tryGetCachedData();
    if (data != null) return data;
    data = new JSFileCachedData();
    data.applyModuleStatus(getModuleStatus());
    data.setTestFileType(getTestFileType());
    if (hasES6Syntax()) data.setHasES6Syntax();
    if (hasJSXSyntax()) data.setHasJSXSyntax();
    if (mayHaveTests()) data.setMayHaveTests();
    data.setPragmaFlags(getPragmaFlags());
    data.setReferencedPaths(getReferencedPaths());
    return data;
  }
}
