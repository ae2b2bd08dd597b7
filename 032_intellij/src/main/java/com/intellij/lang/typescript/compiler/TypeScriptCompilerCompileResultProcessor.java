package com.intellij.lang.typescript.compiler;

import com.google.gson.JsonObject;
import com.intellij.lang.javascript.compiler.JSCompilerCompileResultProcessor;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResult;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResultContainer;
import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerAnswer;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

/**
 * Reads the TypeScript compiler's answer to a compile command: the files it wrote ("emitFiles") are refreshed so the
 * project sees them, and its diagnostics and compiled files become the result.
 */
public class TypeScriptCompilerCompileResultProcessor implements JSCompilerCompileResultProcessor {
  @NotNull private final Project myProject;

  public TypeScriptCompilerCompileResultProcessor(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  @Override
  public JSLanguageCompilerResultContainer process(@NotNull JSLanguageCompilerAnswer answer) {
    JsonObject element = answer.getElement();
    TypeScriptCompilerConfigUtil.processEmitFilesAfterCompiling(myProject, element, JSLanguageCompilerResult.EMIT_FILES);
    return JSLanguageCompilerResult.build(element);
  }
}
