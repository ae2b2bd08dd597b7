package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.protocol.JSLanguageServiceCommand;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

/**
 * Brings the service up to date with the IDE's files: the files it should have open with their modification stamps,
 * and the documents whose text it should get. The service's cache turns it into the open, change and close
 * requests actually sent.
 */
public class TypeScriptLanguageServiceUpdateCommand implements JSLanguageServiceCommand {
  @NotNull public final Map<VirtualFile, Long> myChangedFilesToTimeStamp;
  @NotNull public final Map<VirtualFile, Document> myUnsavedFilesContent;

  public TypeScriptLanguageServiceUpdateCommand(@NotNull Map<VirtualFile, Long> changedFilesToTimeStamp,
                                                @NotNull Map<VirtualFile, Document> unsavedFilesContent) {
    myChangedFilesToTimeStamp = changedFilesToTimeStamp;
    myUnsavedFilesContent = unsavedFilesContent;
  }

  @NotNull
  @Override
  public String getCommand() {
    return "updateFiles";
  }
}
