// Stand-in for the host: the Ruby plug-in's editor of the runner gem version.
package org.jetbrains.plugins.ruby.ruby.run.configuration;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public class GemRunnerBasedParamsEditor {
  private String myRunnerGemVersion;

  public @Nullable String getRunnerGemVersion() {
    return myRunnerGemVersion;
  }

  public void setRunnerGemVersion(@Nullable String version) {
    myRunnerGemVersion = version;
  }

  public void resetEditorFrom(Object config, @Nullable Sdk sdk, @Nullable Module module) {
  }

  public void setAnchor(@Nullable JComponent anchor) {
  }
}
