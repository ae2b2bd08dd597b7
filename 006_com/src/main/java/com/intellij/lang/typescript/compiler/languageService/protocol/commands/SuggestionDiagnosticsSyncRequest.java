package com.intellij.lang.typescript.compiler.languageService.protocol.commands;

import com.intellij.lang.javascript.service.JSLanguageServiceCacheableCommand;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import org.jetbrains.annotations.Nullable;

/** Asks the service for the suggestion diagnostics of a file, in the project of the config named (if any). */
public class SuggestionDiagnosticsSyncRequest extends TypeScriptCommandWithArguments<TypeScriptFileWithConfigArgs>
  implements JSLanguageServiceCacheableCommand<Object> {
  public SuggestionDiagnosticsSyncRequest(@Nullable String file, @Nullable String projectFileName) {
    super("suggestionDiagnosticsSync", new TypeScriptFileWithConfigArgs(file));
    myArguments.projectFileName = LocalFilePath.create(projectFileName);
  }
}
