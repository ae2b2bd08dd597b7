package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommand;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import org.jetbrains.annotations.Nullable;

/** Asks the service for the semantic diagnostics of a file, in the project of the config named (if any). */
public class SemanticDiagnosticsSyncRequest extends TypeScriptCommandWithArguments<TypeScriptFileWithConfigArgs>
  implements JSLanguageServiceCacheableCommand<Object> {
  public SemanticDiagnosticsSyncRequest(@Nullable String file, @Nullable String projectFileName) {
    super("semanticDiagnosticsSync", new TypeScriptFileWithConfigArgs(file));
    myArguments.projectFileName = LocalFilePath.create(projectFileName);
  }
}
