package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

/** Closes a file in the service; the arguments name the path it was opened under, which a rename may have changed. */
public class TypeScriptCloseEditorCommand extends TypeScriptCommandWithArguments<TypeScriptFileObject> {
  @NotNull private final VirtualFile myFile;

  public TypeScriptCloseEditorCommand(@NotNull TypeScriptFileObject args, @NotNull VirtualFile file) {
    super("close", args);
    myFile = file;
  }

  @NotNull
  public VirtualFile getFile() {
    return myFile;
  }
}
