/*
 * Sets up a file-watcher task that compiles Sass or SCSS files to CSS by running an external
 * executable. The constructor fixes the language display name, executable name and description.
 * getOptionsTemplate builds default options from per-file macro placeholders, and isAvailable
 * holds back partials unless an environment flag allows them. additionalConfiguration then looks
 * up the executable on the PATH for the task.
 */
package org.jetbrains.plugins.scss.watcher;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.ide.macro.FileDirMacro;
import com.intellij.ide.macro.FileNameMacro;
import com.intellij.ide.macro.FileNameWithoutExtension;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.config.FileTypeBackgroundTaskConsumer;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.psi.PsiBundle;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SassScssTaskConsumerBase extends FileTypeBackgroundTaskConsumer {

  private static final String COMPILE_PARTIAL_ENV_NAME = "COMPILE_PARTIAL";

  private final String myDisplayName;
  private final String myExecutableName;
  private final String myDescription;


  public SassScssTaskConsumerBase(LanguageFileType fileType, String executableName, String description) {
    super(fileType);
    myDisplayName = fileType.getLanguage().getDisplayName();
    myExecutableName = executableName;
    myDescription = description;
  }

  @Override
  public boolean isAvailable(@NotNull VirtualFile file, @NotNull EnvironmentVariablesData data) {
    boolean isAvailable = super.isAvailable(file, data);
    // partials (names starting with '_') are only compiled when COMPILE_PARTIAL is set to true
    if (isAvailable && file.getName().startsWith("_")) {
      // parseBoolean yields false for a missing (null) value or anything other than "true" in any
      // case, so partials are skipped unless COMPILE_PARTIAL is set.
      isAvailable = Boolean.parseBoolean(data.getEnvs().get(COMPILE_PARTIAL_ENV_NAME));
    }
    return isAvailable;
  }

  @NotNull
  @Override
  public TaskOptions getOptionsTemplate() {
    TaskOptions options = new TaskOptions();
    options.setName(myDisplayName);
    options.setDescription(myDescription);
    options.setFileExtension(getFileType().getDefaultExtension());
    options.setScopeName(PsiBundle.message("psi.search.scope.project"));
    // Each $Name$ is a macro placeholder filled in per file, so for style.scss this source:target
    // pair becomes style.scss:style.css.
    String file2css = "$" + new FileNameMacro().getName() +  "$:$" + new FileNameWithoutExtension().getName() + "$.css";
    options.setArguments("--no-cache --update " + file2css);
    // The colon separates the two produced files, the CSS and its source map.
    options.setOutput("$" + new FileNameWithoutExtension().getName() + "$.css:$" + new FileNameWithoutExtension() .getName() + "$.css.map");
    options.setWorkingDir("$" + new FileDirMacro().getName() + "$");
    return options;
  }

  @Override
  public void additionalConfiguration(@NotNull Project project, @Nullable PsiFile file, @NotNull TaskOptions options) {
    super.additionalConfiguration(project, file, options);
    // The template leaves the program unset; it is filled in here when a task is configured.
    options.setProgram(findExecutableInPath(myExecutableName));
  }
}
