package com.intellij.javascript.nodejs.interpreter.download;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.openapi.util.Ref;
import com.intellij.util.text.SemVer;
import org.jetbrains.annotations.NotNull;

/** A Node.js interpreter that is not on this machine yet: NodeJsDownloadService downloads and installs its version. */
public abstract class NodeJsDownloadableInterpreter extends NodeJsInterpreter {
  /** The version to download, always known. */
  @Override
  public abstract @NotNull Ref<SemVer> getCachedVersion();
}
