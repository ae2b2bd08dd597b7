package com.intellij.lang.javascript.linter;

import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.MultiplePsiFilesPerDocumentFileViewProvider;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @param <T> your linter state
 */
public abstract class JSLinterExternalAnnotator<T extends JSLinterState<T>> extends ExternalAnnotator<JSLinterInput<T>, JSLinterAnnotationResult<T>> {

  protected abstract Class<? extends JSLinterConfiguration<T>> getConfigurationClass();

  protected abstract Class<? extends JSLinterInspection> getInspectionClass();

  protected abstract boolean acceptPsiFile(@NotNull final PsiFile file);

  protected boolean acceptState(@NotNull T state) {
    return true;
  }

  @Nullable
  @Override
  public final JSLinterInput<T> collectInformation(@NotNull PsiFile file) {
    // Skips files that have a context, and files the subclass rejects.
    if (file.getContext() != null || !acceptPsiFile(file)) {
      return null;
    }

    // Documents backed by several PSI files are not linted.
    if (file.getViewProvider() instanceof MultiplePsiFilesPerDocumentFileViewProvider) {
      return null;
    }

    final Project project = file.getProject();
    // Checks whether the inspection is enabled for this particular file, not just for the project.
    final boolean enabled = JSLinterInspection.isToolEnabled(project, getInspectionClass(), file);
    if (!enabled) {
      return null;
    }
    final JSLinterConfiguration<T> cfg = JSLinterConfiguration.getInstance(file.getProject(), getConfigurationClass());
    final T state = cfg.getLinterState();
    // Subclass hook that can refuse to lint under some settings. The default accepts every state.
    if (!acceptState(state)) {
      return null;
    }
    final Document document = PsiDocumentManager.getInstance(project).getDocument(file);
    if (document == null) return null;

    final String fileContent = document.getText();
    // Empty or whitespace-only text produces no input, so doAnnotate is never called for it.
    if (StringUtil.isEmptyOrSpaces(fileContent)) return null;

    // The text is captured here, so doAnnotate works on this snapshot and the state read above.
    return JSLinterInput.create(project, file, fileContent, state);
  }

  @Nullable
  @Override
  public abstract JSLinterAnnotationResult<T> doAnnotate(JSLinterInput<T> collectedInfo);

  @Override
  public abstract void apply(@NotNull PsiFile file, JSLinterAnnotationResult<T> annotationResult, @NotNull AnnotationHolder holder);
}
