// Stand-in for the host: the file type of Gherkin feature files (Cucumber plug-in).
package org.jetbrains.plugins.cucumber.psi;

import com.intellij.openapi.fileTypes.FileType;
import org.jetbrains.annotations.NotNull;

public final class GherkinFileType implements FileType {
  public static final GherkinFileType INSTANCE = new GherkinFileType();

  private GherkinFileType() {
  }

  @Override
  public @NotNull String getName() {
    return "Cucumber";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "feature";
  }
}
