// Stand-in for the host: the message that tells a language server of a document change.
package com.intellij.lsp.methods;

import com.intellij.lsp.LspServer;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public final class DidChangeMethod {
  private DidChangeMethod() {
  }

  /** The change as the whole new text of the document. */
  public static @NotNull DidChangeMethod createFull(@NotNull LspServer server, @NotNull DocumentEvent event, @NotNull VirtualFile file) {
    return new DidChangeMethod();
  }

  /** The change as the replaced range and its new text. */
  public static @NotNull DidChangeMethod createIncremental(@NotNull LspServer server, @NotNull DocumentEvent event, @NotNull VirtualFile file) {
    return new DidChangeMethod();
  }
}
