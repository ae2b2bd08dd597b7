/*
 * Offers a File Watcher task that compiles HAML files to HTML. It applies only to HAML PSI files.
 * The template's arguments, working directory and output are built from IDE macro placeholders.
 * After the base configuration runs, the program is set to a haml executable looked up on the
 * path.
 */
package org.jetbrains.plugins.haml.watcher;

import com.intellij.ide.macro.FileDirMacro;
import com.intellij.ide.macro.FileNameMacro;
import com.intellij.ide.macro.FileNameWithoutExtension;
import com.intellij.openapi.project.Project;
import com.intellij.plugins.watcher.config.BackgroundTaskConsumer;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.psi.PsiBundle;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.haml.HAMLLanguage;
import org.jetbrains.plugins.haml.psi.HAMLFile;

public class HamlTaskConsumer extends BackgroundTaskConsumer {

    public boolean isAvailable(PsiFile file) {
        return file instanceof HAMLFile;
    }

    public String getConsumeMessage() {
        return "Enable File Watcher to compile HAML to HTML?";
    }

    @NotNull
    public TaskOptions getOptionsTemplate() {
        final TaskOptions taskOptions = new TaskOptions();
        taskOptions.setName(HAMLLanguage.INSTANCE.getDisplayName());
        taskOptions.setDescription("Compiles .haml files into .html files");
        taskOptions.setFileExtension("haml");
        taskOptions.setScopeName(PsiBundle.message("psi.search.scope.project"));
        // Each macro name is wrapped in dollar signs to form a placeholder. For an input file
        // "page.haml", the arguments expand to "page.haml page.html", the source followed by the
        // target.
        taskOptions.setArguments("$" + (new FileNameMacro()).getName() + "$ $" + (new FileNameWithoutExtension()).getName() + "$.html");
        taskOptions.setWorkingDir("$" + (new FileDirMacro()).getName() + "$");
        // The output names the same "<name>.html" file passed as the second argument, so the
        // watcher tracks the file the command writes.
        taskOptions.setOutput("$" + (new FileNameWithoutExtension()).getName() + "$.html");
        return taskOptions;
    }

    @Override
    public void additionalConfiguration(@NotNull Project project, @Nullable PsiFile selectedFile, @NotNull TaskOptions taskOptions) {
        super.additionalConfiguration(project, selectedFile, taskOptions);
        // The program is filled in only here, after the base configuration, from a lookup of
        // "haml" on the executable path.
        taskOptions.setProgram(findExecutableInPath("haml"));
    }
}
