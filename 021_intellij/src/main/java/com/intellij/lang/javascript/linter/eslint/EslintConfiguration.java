/*
 * Converts the immutable EslintState to and from one XML element for saving and tells the base
 * class which inspection the settings belong to. toXml writes all six settings as text attributes,
 * and fromXml reads them back into a fresh builder. Any value fromXml cannot find comes from the
 * builder's defaults or from the empty-string fallbacks. getDefaultState hands out one shared
 * default state.
 */
package com.intellij.lang.javascript.linter.eslint;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.lang.javascript.linter.JSLinterConfiguration;
import com.intellij.lang.javascript.linter.JSLinterInspection;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Per-project ESLint settings, stored as attributes of one XML element; an attribute left out of
 * the XML keeps its default.
 */
public class EslintConfiguration extends JSLinterConfiguration<EslintState> {
  /**
   * These are the attribute names in the saved XML. A saved value is read back only under the same
   * name, so renaming a constant makes older values load as their defaults.
   */
  private static final String INTERPRETER = "interpreter";
  private static final String PACKAGE = "eslint-package";
  private static final String CUSTOM_CONFIG_USED = "use-custom-config";
  private static final String CUSTOM_CONFIG = "custom-config";
  private static final String RULES_DIR = "additional-rules-dir";
  private static final String EXTRA_OPTIONS = "extra-options";

  /**
   * Built once from an empty builder and shared by every caller. Sharing is possible because
   * EslintState's fields are final.
   */
  private static final EslintState DEFAULT_STATE = new EslintState.Builder().build();

  public EslintConfiguration(@NotNull Project project) {
    super(project);
  }

  @NotNull
  public static EslintConfiguration getInstance(@NotNull Project project) {
    // The base class looks up the project's instance by this class.
    return getInstance(project, EslintConfiguration.class);
  }

  @NotNull
  @Override
  protected Class<? extends JSLinterInspection> getInspectionClass() {
    return EslintInspection.class;
  }

  @NotNull
  @Override
  protected Element toXml(@NotNull EslintState state) {
    // Every setting is written, even an empty string. The boolean is written as the text "true" or
    // "false".
    Element root = new Element("eslint");
    root.setAttribute(INTERPRETER, state.getInterpreterRef().getReferenceName());
    root.setAttribute(PACKAGE, state.getEslintPackagePath());
    root.setAttribute(CUSTOM_CONFIG_USED, Boolean.toString(state.isCustomConfigFileUsed()));
    root.setAttribute(CUSTOM_CONFIG, state.getCustomConfigFilePath());
    root.setAttribute(RULES_DIR, state.getAdditionalRulesDirPath());
    root.setAttribute(EXTRA_OPTIONS, state.getExtraOptions());
    return root;
  }

  @NotNull
  @Override
  protected EslintState fromXml(@NotNull Element element) {
    EslintState.Builder builder = new EslintState.Builder();
    String interpreter = element.getAttributeValue(INTERPRETER);
    // A missing or empty interpreter attribute keeps the builder's project interpreter reference,
    // so no reference with an empty name is created.
    if (!StringUtil.isEmpty(interpreter)) {
      builder.setInterpreterRef(NodeJsInterpreterRef.create(interpreter));
    }
    // Missing string attributes read as "", which matches the builder's defaults.
    builder.setEslintPackagePath(element.getAttributeValue(PACKAGE, ""));
    // parseBoolean gives false for a missing attribute (null) and for any text but "true" in any
    // case, so "yes" gives false.
    builder.setCustomConfigFileUsed(Boolean.parseBoolean(element.getAttributeValue(CUSTOM_CONFIG_USED)));
    builder.setCustomConfigFilePath(element.getAttributeValue(CUSTOM_CONFIG, ""));
    builder.setAdditionalRulesDirPath(element.getAttributeValue(RULES_DIR, ""));
    builder.setExtraOptions(element.getAttributeValue(EXTRA_OPTIONS, ""));
    return builder.build();
  }

  @NotNull
  @Override
  protected EslintState getDefaultState() {
    // Returns the shared instance, not a copy.
    return DEFAULT_STATE;
  }
}
