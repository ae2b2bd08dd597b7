/*
 * Base for annotators that run a JavaScript linter on a file and turn its report into annotations.
 * collectInformation filters out files the linter should not see and takes the document text
 * together with the current linter state. doAnnotate passes that input to annotate, and apply adds
 * the resulting annotations to the file.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.MultiplePsiFilesPerDocumentFileViewProvider;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @param <T> your linter state
 */
public abstract class JSLinterExternalAnnotator<T extends JSLinterState<T>> extends JSLinterWithInspectionExternalAnnotator<JSLinterInput<T>, JSLinterAnnotationResult<T>> {
  private final boolean myOnTheFly;

  protected JSLinterExternalAnnotator(boolean onTheFly) {
    myOnTheFly = onTheFly;
  }

  /** False for the shared instance an inspection's batch run uses. */
  public boolean isOnTheFly() {
    return myOnTheFly;
  }

  /** The icon of this linter's file-level warnings; none by default. */
  @Nullable
  public Icon getFileLevelAnnotationDefaultIcon() {
    return null;
  }

  protected abstract Class<? extends JSLinterConfiguration<T>> getConfigurationClass();

  protected abstract Class<? extends JSLinterInspection> getInspectionClass();

  protected abstract boolean acceptPsiFile(@NotNull final PsiFile file);

  /**
   * Lets a subclass skip linting for a given state; by default every state is accepted.
   */
  protected boolean acceptState(@NotNull T state) {
    return true;
  }

  @Nullable
  @Override
  public final JSLinterInput<T> collectInformation(@NotNull PsiFile file) {
    // Files that have a context element, and files the subclass rejects, produce no input.
    if (file.getContext() != null || !acceptPsiFile(file)) {
      return null;
    }

    // Files whose document backs several PSI trees are skipped.
    if (file.getViewProvider() instanceof MultiplePsiFilesPerDocumentFileViewProvider) {
      return null;
    }

    final Project project = file.getProject();
    // The inspection has to be enabled for this particular file.
    final boolean enabled = JSLinterInspection.isToolEnabled(project, getInspectionClass(), file);
    if (!enabled) {
      return null;
    }
    final JSLinterConfiguration<T> cfg = JSLinterConfiguration.getInstance(file.getProject(), getConfigurationClass());
    final T state = cfg.getLinterState();
    if (!acceptState(state)) {
      return null;
    }
    final Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    if (document == null) return null;

    // The text comes from the document, so unsaved edits are linted as well; blank text produces
    // no input.
    final String fileContent = document.getText();
    if (StringUtil.isEmptyOrSpaces(fileContent)) return null;

    return JSLinterInput.create(project, file, fileContent, state);
  }

  @Nullable
  @Override
  public JSLinterAnnotationResult<T> doAnnotate(JSLinterInput<T> collectedInfo) {
    return annotate(collectedInfo);
  }

  /** Runs the linter on the input collected above; null leaves the file without annotations. */
  @Nullable
  public abstract JSLinterAnnotationResult<T> annotate(@NotNull JSLinterInput<T> input);

  @Override
  public abstract void apply(@NotNull PsiFile file, JSLinterAnnotationResult<T> annotationResult, @NotNull AnnotationHolder holder);
}
