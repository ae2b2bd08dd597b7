package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommand;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import org.jetbrains.annotations.Nullable;

/** Asks the service for the syntactic diagnostics of a file, in the project of the config named (if any). */
public class SyntacticDiagnosticsSyncRequest extends TypeScriptCommandWithArguments<TypeScriptFileWithConfigArgs>
  implements JSLanguageServiceCacheableCommand<Object> {
  public SyntacticDiagnosticsSyncRequest(@Nullable String file, @Nullable String projectFileName) {
    super("syntacticDiagnosticsSync", new TypeScriptFileWithConfigArgs(file));
    myArguments.projectFileName = LocalFilePath.create(projectFileName);
  }
}
