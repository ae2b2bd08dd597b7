package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/** Asks the service to read a file again from the disk (the file is both the one reloaded and the one read). */
public class TypeScriptReloadFileCommand extends TypeScriptCommandWithArguments<TypeScriptReloadFileCommand.Arguments> {
  public static class Arguments extends TypeScriptFileObject {
    public LocalFilePath tmpfile;

    Arguments(String file) {
      super(file);
      tmpfile = this.file;
    }
  }

  @NotNull private final VirtualFile myFile;

  public TypeScriptReloadFileCommand(@NotNull VirtualFile file) {
    super("reload", new Arguments(JSLanguageServiceUtil.normalizeNameAndPath(file)));
    myFile = file;
  }

  @NotNull
  public VirtualFile getFile() {
    return myFile;
  }
}
