/*
 * Narrows the compile action to the file open in the active editor or, failing that, the files and
 * directories selected in the data context. Because canSkipIterateAll returns false, the per-file
 * path in runCompile is always taken, even in config mode. Directories are expanded through the
 * project content index, and only files of accepted TypeScript types are passed on.
 */
package com.intellij.lang.typescript.compiler.action;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.Processor;

import icons.JavaScriptLanguageIcons;

import org.jetbrains.annotations.Nullable;

public class TypeScriptCompileCurrentAction extends TypeScriptCompileAllAction {
  public TypeScriptCompileCurrentAction() {
    super(JSBundle.message("typescript.compiler.action.compile.current"),
          JSBundle.message("typescript.compiler.action.compile.current.description"),
          JavaScriptLanguageIcons.Typescript.CompileCurrentFile1);
  }

  /**
   * A file is returned only when an editor is present in the context; it is the virtual file
   * behind the context's PSI file, or null.
   */
  @Nullable
  private static VirtualFile getCurrentFile(DataContext dataContext) {
    final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);
    if (editor != null) {
      PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(dataContext);
      return psiFile != null ? psiFile.getVirtualFile() : null;
    }
    else {
      return null;
    }
  }

  /**
   * Returning false keeps runCompile off the config branch, so only the chosen files are compiled.
   */
  protected boolean canSkipIterateAll() {
    return false;
  }

  protected void iterateFilesForCompile(Project project, ProgressIndicator indicator, Processor<VirtualFile> processor,
                                        @Nullable VirtualFile[] files) {
    if (project == null) return;
    // With no editor file and no selection, nothing is iterated and an empty result list is
    // reported.
    if (files == null) return;

    for (final VirtualFile file : files) {
      if (file.isDirectory()) {
        ProjectFileIndex index = ProjectFileIndex.SERVICE.getInstance(project);
        // A false return from the processor ends only this directory's traversal; the outer loop
        // still moves on to the next selected entry.
        index.iterateContentUnderDirectory(file, new ContentIterator() {
          public boolean processFile(VirtualFile fileOrDir) {
            if (!fileOrDir.isDirectory() && TypeScriptCompilerSettings.acceptFileType(fileOrDir.getFileType())) {
              return processor.process(fileOrDir);
            }
            return true;
          }
        });
      }
      else {
        // For a plain file, a false return stops all remaining selected entries.
        if (!processor.process(file)) return;
      }
    }
  }

  @Nullable
  @Override
  protected VirtualFile[] getFiles(Project project, DataContext dataContext) {
    // The editor's file takes precedence over any selection, so only that single file is compiled
    // when an editor is active.
    VirtualFile file = getCurrentFile(dataContext);
    if (file != null) return new VirtualFile[]{file};
    return CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(dataContext);
  }
}
