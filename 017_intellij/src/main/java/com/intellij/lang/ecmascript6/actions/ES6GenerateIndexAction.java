/*
 * Editor action that writes an index file of "export * from" lines for each chosen directory.
 * update and actionPerformed share getDirectories, so the action is shown only when there is
 * something to process. That set is either the parent of the file open in the editor or a
 * selection made up solely of directories. processDirectory sorts a directory's module children
 * into TypeScript and ES6 groups and picks the index name. generateIndex creates the file, builds
 * and reformats the export text in a scratch file, copies it in under a write command and opens
 * the result.
 */
package com.intellij.lang.ecmascript6.actions;

import com.intellij.lang.ecmascript6.psi.impl.ES6CreateImportUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6GenerateIndexAction extends AnAction {
  public ES6GenerateIndexAction() {
    super(JSBundle.message("es6.generate.index.action"), JSBundle.message("es6.generate.index.action.description"), null);
  }

  @Nullable
  private static VirtualFile getCurrentFileFromEditor(@NotNull DataContext dataContext) {
    final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor != null) {
      final PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(dataContext);
      return psiFile != null ? psiFile.getVirtualFile() : null;
    }

    return null;
  }

  @NotNull
  protected VirtualFile[] getDirectories(@Nullable DataContext dataContext) {
    if (dataContext == null) return VirtualFile.EMPTY_ARRAY;

    // Only from current file
    final VirtualFile file = getCurrentFileFromEditor(dataContext);
    // An editor with a PSI file takes priority over any project-view selection; only that file's
    // parent directory is used.
    if (file != null) {
      return new VirtualFile[]{file.getParent()};
    }

    final VirtualFile[] files = CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(dataContext);
    if (files == null) return VirtualFile.EMPTY_ARRAY;

    // A single plain file anywhere in the selection empties the result and hides the action for
    // the whole selection.
    for (VirtualFile virtualFile : files) {
      if (!virtualFile.isDirectory()) {
        return VirtualFile.EMPTY_ARRAY;
      }
    }

    return files;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    final Project project = e.getProject();
    if (project == null) {
      e.getPresentation().setEnabledAndVisible(false);
      return;
    }

    final VirtualFile[] directories = getDirectories(e.getDataContext());

    e.getPresentation().setEnabledAndVisible(directories.length > 0);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    // The PSI lookups in processDirectory need read access. Writes are wrapped separately further
    // down.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final VirtualFile[] directories = getDirectories(e.getDataContext());
    if (directories.length == 0) return;

    final Project project = e.getProject();
    if (project == null) return;
    final PsiManager manager = PsiManager.getInstance(project);

    for (VirtualFile directory : directories) {
      processDirectory(directory, manager);
    }
  }

  protected void processDirectory(@NotNull final VirtualFile directory, final PsiManager manager) {
    final Collection<JSFile> jsFiles = ContainerUtil.newArrayList();
    final Collection<JSFile> tsFiles = ContainerUtil.newArrayList();
    boolean allDefinitions = true;

    for (final VirtualFile file : directory.getChildren()) {
      final PsiFile psiFile = manager.findFile(file);
      // Children that do not resolve to a JSFile are skipped, as are JS files that are not
      // CommonJS modules or have no detected dialect.
      if (!(psiFile instanceof JSFile)) continue;

      final JSFile jsFile = (JSFile)psiFile;
      if (!jsFile.isCommonJSModule()) continue;

      final DialectOptionHolder holder = DialectDetector.dialectOfFile(psiFile);
      if (holder == null) continue;

      // allDefinitions stays true only while every TypeScript child is a definition file. For
      // a.d.ts and b.d.ts the name is index.d.ts, while adding c.ts makes it index.ts.
      if (holder.isTypeScript) {
        tsFiles.add(jsFile);
        if (!TypeScriptUtil.isDefinitionFile(file)) {
          allDefinitions = false;
        }
      }
      else if (holder.isECMA6) {
        jsFiles.add(jsFile);
      }
    }

    final PsiDirectory psiDirectory = manager.findDirectory(directory);
    if (psiDirectory == null) return;

    // Once any TypeScript file is found, the ES6 files are left out. Otherwise index.js is
    // produced, even when jsFiles is empty.
    if (!tsFiles.isEmpty()) {
      generateIndex(psiDirectory, "index" + (allDefinitions ? ".d.ts" : ".ts"), tsFiles);
    } else {
      generateIndex(psiDirectory, "index.js", jsFiles);
    }
  }

  protected void generateIndex(@NotNull final PsiDirectory directory,
                               @NotNull final String fileName,
                               @NotNull final Collection<JSFile> files) {
    // Check for existing index file
    final PsiFile oldFile = directory.findFile(fileName);
    // An existing index is never overwritten or opened, and the method returns before creating
    // anything.
    if (oldFile != null) return;

    // The empty file is created at once in its own write action, so it stays on disk even when no
    // export lines follow.
    final PsiFile file = WriteAction.compute(() -> directory.createFile(fileName));
    // Can't create file in directory
    if (!(file instanceof JSFile)) return;
    if (!CommonRefactoringUtil.checkReadOnlyStatus(file)) return;

    // Generate text for file
    final StringBuilder builder = new StringBuilder();
    final Project project = directory.getProject();

    for (JSFile jsFile : files) {
      final String pathText = getModuleName(file, jsFile);
      // Modules with no resolvable path are silently left out of the export list.
      if (pathText == null) continue;

      // One export line per module, ending in the semicolon that the file's code style settings
      // call for.
      builder.append("export * from ").append(pathText).append(JSCodeStyleSettings.getSemicolon(file)).append("\n");
    }

    // With no export lines, the new file stays empty but is still opened below.
    if (builder.length() > 0) {
      final JSLanguageDialect dialect = DialectDetector.languageDialectOfElement(file);
      // The text is parsed in the new file's dialect into a separate PSI file and formatted there,
      // so only formatted nodes get copied into the real file.
      final PsiFile newFile = JSChangeUtil.createJSFileFromText(project, builder.toString(), dialect);

      // Reformat code
      final CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);
      codeStyleManager.reformat(newFile);

      // Fill file with formatted content
      WriteCommandAction.writeCommandAction(project, file).withName(JSBundle.message("es6.generate.index.action")).run(() -> {
        file.addRange(newFile.getFirstChild(), newFile.getLastChild());
      });
    }

    FileEditorManager.getInstance(project).openFile(file.getVirtualFile(), true);
  }

  @Nullable
  private static String getModuleName(@NotNull PsiFile placePsiFile, @NotNull JSFile jsFile) {
    final VirtualFile dstFile = jsFile.getVirtualFile();
    // The built import path configuration consults tsconfig itself, only when the index file is TypeScript.
    final JSModuleNameInfo info = ES6CreateImportUtil.getExactExternalFileModuleName(placePsiFile, dstFile);

    // Null when the import utility finds no module name for the target file; generateIndex then
    // skips that file.
    return info == null ? null : info.getPath();
  }
}
