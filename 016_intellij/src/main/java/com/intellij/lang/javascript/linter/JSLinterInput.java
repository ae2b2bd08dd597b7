package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/**
 * What one linter run works on: the file, a snapshot of its text and the linter settings read when
 * the run was asked for.
 */
public final class JSLinterInput<T extends JSLinterState> {
  private final Project myProject;
  private final PsiFile myPsiFile;
  private final String myFileContent;
  private final T myState;

  private JSLinterInput(@NotNull Project project, @NotNull PsiFile psiFile, @NotNull String fileContent, @NotNull T state) {
    myProject = project;
    myPsiFile = psiFile;
    myFileContent = fileContent;
    myState = state;
  }

  @NotNull
  public static <T extends JSLinterState> JSLinterInput<T> create(@NotNull Project project, @NotNull PsiFile psiFile,
                                                                 @NotNull String fileContent, @NotNull T state) {
    return new JSLinterInput<>(project, psiFile, fileContent, state);
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public VirtualFile getVirtualFile() {
    return myPsiFile.getVirtualFile();
  }

  @NotNull
  public String getFileContent() {
    return myFileContent;
  }

  @NotNull
  public T getState() {
    return myState;
  }

  /** The colour scheme the results are shown in: the editors' global one (this input is collected without an editor). */
  @NotNull
  public com.intellij.openapi.editor.colors.EditorColorsScheme getColorsScheme() {
    return com.intellij.openapi.editor.colors.EditorColorsManager.getInstance().getGlobalScheme();
  }

  /** A result holding only a file-level warning with this message (no per-position errors). */
  @NotNull
  public JSLinterAnnotationResult<T> createFileLevelWarningResult(@NotNull String message, @NotNull IntentionAction... fixes) {
    JSLinterFileLevelAnnotation annotation = new JSLinterFileLevelAnnotation(
      null, message, HighlightSeverity.WARNING, new JSLinterStandardFixes().setOtherFixes(Arrays.asList(fixes)));
    return JSLinterAnnotationResult.create(this, annotation, null);
  }
}
