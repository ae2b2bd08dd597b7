// Stand-in for the host: what identifies a language server for a file (equal descriptors share one server).
package com.intellij.lsp;

public class LspServerDescriptor {
  /** True for the descriptor of a provider that does not handle the file. */
  public boolean isEmpty() {
    return false;
  }
}
