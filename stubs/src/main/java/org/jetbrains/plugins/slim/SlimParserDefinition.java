// Stand-in for the host: the Slim plug-in's parser definition (its parser is not handed out here).
package org.jetbrains.plugins.slim;

import com.intellij.lang.PsiParser;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.Nullable;

public class SlimParserDefinition {
  public @Nullable PsiParser createParser(Project project) {
    return null;
  }
}
