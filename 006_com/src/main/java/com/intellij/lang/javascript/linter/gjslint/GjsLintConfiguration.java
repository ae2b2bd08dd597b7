/*
 * Stores the Closure Linter state for one project as three attributes of a "gjslint" XML element
 * and reads it back. toXml always writes all three attributes, and fromXml reads each one back
 * with the empty string when it is absent. The instance is looked up per project through the base
 * class and tied to the gjslint inspection.
 */
package com.intellij.lang.javascript.linter.gjslint;

import com.intellij.lang.javascript.linter.JSLinterConfiguration;
import com.intellij.lang.javascript.linter.JSLinterInspection;
import com.intellij.openapi.project.Project;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * Per-project Closure Linter settings, stored as attributes of one XML element; an attribute left out of
 * the XML keeps its default.
 */
public class GjsLintConfiguration extends JSLinterConfiguration<GjsLintState> {
  private static final String EXECUTABLE = "executable";
  private static final String CONFIG_FILE = "config-file";
  private static final String EXTRA_OPTIONS = "extra-options";

  /**
   * Built once from the builder's defaults and shared, because the state is only read.
   */
  private static final GjsLintState DEFAULT_STATE = new GjsLintState.Builder().build();

  public GjsLintConfiguration(@NotNull Project project) {
    super(project);
  }

  @NotNull
  public static GjsLintConfiguration getInstance(@NotNull Project project) {
    return getInstance(project, GjsLintConfiguration.class);
  }

  @NotNull
  @Override
  protected Class<? extends JSLinterInspection> getInspectionClass() {
    return GjsLintInspection.class;
  }

  @NotNull
  @Override
  protected Element toXml(@NotNull GjsLintState state) {
    Element root = new Element("gjslint");
    root.setAttribute(EXECUTABLE, state.getExecutablePath());
    // Every attribute is written, even an empty one, so a saved element always carries all three.
    root.setAttribute(CONFIG_FILE, state.getConfigFilePath());
    root.setAttribute(EXTRA_OPTIONS, state.getExtraOptions());
    return root;
  }

  @NotNull
  @Override
  protected GjsLintState fromXml(@NotNull Element element) {
    // An absent attribute reads as the empty string; the builder's own defaults are not used here.
    return new GjsLintState.Builder()
      .setExecutablePath(element.getAttributeValue(EXECUTABLE, ""))
      .setConfigFilePath(element.getAttributeValue(CONFIG_FILE, ""))
      .setExtraOptions(element.getAttributeValue(EXTRA_OPTIONS, ""))
      .build();
  }

  @NotNull
  @Override
  protected GjsLintState getDefaultState() {
    return DEFAULT_STATE;
  }
}
