// Stand-in for the host: the coverage tab of a Ruby run configuration's editor.
package org.jetbrains.plugins.ruby.coverage.run;

import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;

public class RubyCoverageSettingsEditor<T> extends SettingsEditor<T> {
  public RubyCoverageSettingsEditor(Project project) {
  }
}
