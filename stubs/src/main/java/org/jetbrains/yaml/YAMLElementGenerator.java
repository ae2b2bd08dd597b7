// Stand-in for the host: makes YAML PSI from text (an empty file here).
package org.jetbrains.yaml;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.yaml.psi.YAMLDocument;
import org.jetbrains.yaml.psi.YAMLFile;

import java.util.Collections;
import java.util.List;

public class YAMLElementGenerator {
  private static final YAMLElementGenerator INSTANCE = new YAMLElementGenerator();

  public static @NotNull YAMLElementGenerator getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  /**
   * Ignores the text, unlike the host, which parses it into YAML.
   */
  public @NotNull YAMLFile createDummyYamlWithText(@NotNull String text) {
    return new YAMLFile() {
      @Override
      public @NotNull List<YAMLDocument> getDocuments() {
        return Collections.emptyList();
      }
    };
  }
}
