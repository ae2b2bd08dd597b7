// Stand-in for the host: a language server process and the files it is told of (no server runs here: none starts).
package com.intellij.lsp;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.lsp.methods.DidChangeMethod;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.function.Consumer;

public class LspServer {
  private final LspServerDescriptor myDescriptor;

  public LspServer(@NotNull LspServerDescriptor descriptor) {
    myDescriptor = descriptor;
  }

  public @NotNull LspServerDescriptor getDescriptor() {
    return myDescriptor;
  }

  public boolean isMalfunctioned() {
    return false;
  }

  public boolean canBeStarted() {
    return false;
  }

  public void start() {
  }

  public boolean isRunning() {
    return false;
  }

  /** Stops the server; true when it is stopped. */
  public boolean stop(boolean force) {
    return true;
  }

  public void fileOpened(@NotNull VirtualFile file) {
  }

  /** Tells the server the file was closed; the number of files it still has open. */
  public int fileClosed(@NotNull VirtualFile file) {
    return 0;
  }

  public boolean isFileOpened(@NotNull VirtualFile file) {
    return false;
  }

  public boolean requiresFullSync() {
    return false;
  }

  public boolean requiresIncrementalSync() {
    return false;
  }

  public void invoke(@NotNull DidChangeMethod method) {
  }

  /** Hands the diagnostics the server reported for the file to the consumer: none. */
  public void processDiagnostics(@NotNull Document document, @NotNull VirtualFile file, @NotNull Consumer<HighlightInfo> consumer) {
  }
}
