/*
 * Lets a rename refactoring of a file also rename the files that TaskUtils.findGeneratedFiles
 * reports as generated from it, and the files generated from those in turn. A generated file is
 * included only when its name begins with the old file's base name. That prefix is swapped for the
 * new base name and the rest of the name is kept.
 */
package com.intellij.plugins.watcher.binding;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.plugins.watcher.BackgroundTaskBundle;
import com.intellij.plugins.watcher.util.TaskUtils;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.rename.naming.AutomaticRenamer;

public class GeneratedFilesRenamer extends AutomaticRenamer {

  public GeneratedFilesRenamer(PsiFile psiFile, String newName) {
    addElementsRecursively(psiFile, newName);
  }

  private void addElementsRecursively(PsiFile psiFile, String newName) {
    String oldFileName = FileUtil.getNameWithoutExtension(psiFile.getName());
    for (PsiFile generatedPsiFile : TaskUtils.findGeneratedFiles(psiFile)) {
      String generatedName = generatedPsiFile.getName();
      if (generatedName.startsWith(oldFileName)) {
        myElements.add(generatedPsiFile);
        // Keeps everything after the old base name, so renaming "app.ts" to "main.ts" turns
        // "app.js.map" into "main" + ".js.map" = "main.js.map".
        String newGeneratedName = FileUtil.getNameWithoutExtension(newName) + generatedName.substring(oldFileName.length());
        suggestAllNames(generatedName, newGeneratedName);
        // Recurses with the new generated name, so files generated from this one get a prefix
        // matching their renamed source.
        addElementsRecursively(generatedPsiFile, newGeneratedName);
      }
    }
  }

  @Override
  public boolean isSelectedByDefault() {
    return true;
  }

  @Override
  public String getDialogTitle() {
    return BackgroundTaskBundle.message("rename.generated.files.title");
  }

  @Override
  public String getDialogDescription() {
    return BackgroundTaskBundle.message("rename.generated.files.description");
  }

  @Override
  public String entityName() {
    return BackgroundTaskBundle.message("generated.file.entity");
  }
}
