// Stand-in for the host: the project's file templates (every template is empty here).
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class FileTemplateManager {
  private static final FileTemplateManager INSTANCE = new FileTemplateManager();

  public static @NotNull FileTemplateManager getInstance(@NotNull Project project) {
    return INSTANCE;
  }

  public static @NotNull FileTemplateManager getInstance() {
    return INSTANCE;
  }

  /** The default template properties (none here). */
  public @NotNull java.util.Properties getDefaultProperties() {
    return new java.util.Properties();
  }

  /** The code template of the name (empty here, like every template). */
  public @NotNull FileTemplate getCodeTemplate(@NotNull String templateName) {
    return getInternalTemplate(templateName);
  }

  public @NotNull FileTemplate getInternalTemplate(@NotNull String templateName) {
    return new FileTemplate() {
      @Override
      public @NotNull String getText() {
        return "";
      }

      @Override
      public @NotNull FileTemplate clone() {
        return this;
      }
    };
  }
}
