// Stand-in for the host: the Ruby plug-in's helpers that build run-configuration editors.
package org.jetbrains.plugins.ruby.ruby.run.configuration;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JPanel;
import java.util.List;

public final class RunConfigurationUIUtil {
  private RunConfigurationUIUtil() {
  }

  public static @NotNull RubyCommonRunParamsEditor createRubyCommonRunParamsEditor(Object config, String runnerName, JPanel panel) {
    return new RubyCommonRunParamsEditor();
  }

  public static @NotNull GemRunnerBasedParamsEditor createGemRunnerBasedParamsEditor(JPanel panel, List<String> gemNames,
                                                                                   @Nullable Object extra,
                                                                                   RubyCommonRunParamsEditor commonEditor) {
    return new GemRunnerBasedParamsEditor();
  }

  public static void addFileChooser(String title, TextFieldWithBrowseButton field, Project project) {
  }
}
