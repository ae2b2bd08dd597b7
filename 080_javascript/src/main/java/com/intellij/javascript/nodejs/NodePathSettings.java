package com.intellij.javascript.nodejs;

import org.jetbrains.annotations.NotNull;

/**
 * The Node.js settings made from an interpreter path alone: its global module folders, as the module search reads them.
 */
public class NodePathSettings extends NodeSettings {
  public NodePathSettings(@NotNull String interpreterPath) {
    super(interpreterPath);
  }
}
