/*
 * Configures a Node-based language service for ESLint from the project's ESLint settings.
 * getNodeInterpreter resolves the configured interpreter reference against the project.
 * createState builds the initial state for the service: the ESLint package path, the additional
 * rules directory, the plugin name, and the path of the bundled provider script. Both methods read
 * EslintConfiguration for myProject on every call, so they always reflect the current settings.
 */
package com.intellij.lang.javascript.linter.eslint.service.protocol;

import com.intellij.lang.javascript.linter.ExtendedLinterState;
import com.intellij.lang.javascript.linter.eslint.EslintConfiguration;
import com.intellij.lang.javascript.linter.eslint.EslintState;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceInitialState;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceNodeStdProtocolBase;
import com.intellij.openapi.project.Project;
import com.intellij.util.Consumer;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ESLintLanguageServiceProtocol extends JSLanguageServiceNodeStdProtocolBase {
  public ESLintLanguageServiceProtocol(@NotNull Project project, @NotNull Consumer<?> readyConsumer) {
    super(project, readyConsumer);
  }

  @Override
  public void dispose() {
  }

  @Nullable
  @Override
  protected String getNodeInterpreter() {
    ExtendedLinterState<EslintState> extendedState = EslintConfiguration.getInstance(myProject).getExtendedState();
    // The interpreter reference is resolved against myProject, and the result may be null, as the
    // method is declared @Nullable.
    return JSLanguageServiceUtil.getInterpreterPathIfValid(extendedState.getState().getInterpreterRef().resolve(myProject));
  }

  @Override
  protected JSLanguageServiceInitialState createState() {
    ESLintLanguageServiceInitialState state = new ESLintLanguageServiceInitialState();

    ExtendedLinterState<EslintState> extendedState = EslintConfiguration.getInstance(myProject).getExtendedState();
    state.eslintPackagePath = extendedState.getState().getEslintPackagePath();
    // The rules directory setting is sent under the field name additionalRootDirectory.
    state.additionalRootDirectory = extendedState.getState().getAdditionalRulesDirPath();
    state.pluginName = "ESLint";

    File pluginFile = JSLanguageServiceUtil.getPluginDirectory(getClass(), "languageService");
    // The provider script is located relative to the plugin's languageService directory.
    File service = new File(pluginFile, "eslint/bin/eslint-plugin-provider.js");
    // A missing script is only logged at info level, and pluginPath below is still set to its
    // absolute path.
    if (!service.exists()) {
      JSLanguageServiceQueue.LOGGER.info("ESLint plugin not found");
    }

    state.pluginPath = service.getAbsolutePath();

    return state;
  }
}
