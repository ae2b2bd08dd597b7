/*
 * Connects a Node-based ESLint language service to a project. Both the Node interpreter and the
 * initial state are read from the project's ESLint configuration. These overrides give the base
 * protocol the interpreter path and a state that points the service at a bundled provider script.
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
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Consumer;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ESLintLanguageServiceProtocol extends JSLanguageServiceNodeStdProtocolBase {
  public ESLintLanguageServiceProtocol(@NotNull Project project, @NotNull Consumer<?> readyConsumer) {
    super(project, readyConsumer);
  }

  /**
   * Nothing to release here: this class declares no fields of its own.
   */
  @Override
  public void dispose() {
  }

  @Nullable
  @Override
  protected String getNodeInterpreter() {
    ExtendedLinterState<EslintState> state = EslintConfiguration.getInstance(myProject).getExtendedState();
    // Resolves the configured interpreter reference for this project and passes it through
    // getInterpreterPathIfValid, so the result may be null.
    return JSLanguageServiceUtil.getInterpreterPathIfValid(state.getState().getInterpreterRef().resolve(myProject));
  }

  @Override
  protected JSLanguageServiceInitialState createState() {
    ESLintLanguageServiceInitialState state = new ESLintLanguageServiceInitialState();
    ExtendedLinterState<EslintState> extendedState = EslintConfiguration.getInstance(myProject).getExtendedState();
    state.eslintPackagePath = extendedState.getState().getEslintPackagePath();
    state.additionalRootDirectory = extendedState.getState().getAdditionalRulesDirPath();
    // JSON output is requested first. User options are appended after a space only when they are
    // not blank, so "--quiet" gives "--format=json --quiet".
    state.extraOptions = "--format=json";
    String options = extendedState.getState().getExtraOptions();
    if (!StringUtil.isEmptyOrSpaces(options)) {
      state.extraOptions += " " + options;
    }

    state.pluginName = "ESLint";
    File service = new File(JSLanguageServiceUtil.getPluginDirectory(getClass(), "languageService"), "eslint/bin/eslint-plugin-provider.js");

    // A missing provider script is only logged at info level and is not treated as an error;
    // pluginPath is set to the absolute path either way.
    if (!service.exists()) {
      JSLanguageServiceQueue.LOGGER.info("ESLint plugin not found");
    }

    state.pluginPath = service.getAbsolutePath();
    return state;
  }
}
