// Stand-in for the host: the visitor that runs an external annotator in an inspection and reports its annotations as problems of the file.
package com.intellij.codeInspection;

import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public class ExternalAnnotatorInspectionVisitor extends PsiElementVisitor {
  private final ProblemsHolder myHolder;
  private final ExternalAnnotator<?, ?> myAnnotator;

  /**
   * The onTheFly argument is dropped here, whereas the host visitor keeps it.
   */
  public ExternalAnnotatorInspectionVisitor(@NotNull ProblemsHolder holder, @NotNull ExternalAnnotator<?, ?> annotator, boolean onTheFly) {
    myHolder = holder;
    myAnnotator = annotator;
  }

  @Override
  public void visitFile(@NotNull PsiFile file) {
    annotate(file, myAnnotator);
  }

  private <I, R> void annotate(@NotNull PsiFile file, @NotNull ExternalAnnotator<I, R> annotator) {
    I info = annotator.collectInformation(file);
    R result = info == null ? null : annotator.doAnnotate(info);
    if (result == null) return;
    annotator.apply(file, result, new AnnotationHolder() {
      @Override
      public boolean isBatchMode() {
        return true;
      }

      @Override
      public Annotation createAnnotation(@NotNull HighlightSeverity severity, @NotNull TextRange range, String message) {
        ProblemHighlightType type = severity.compareTo(HighlightSeverity.ERROR) >= 0 ? ProblemHighlightType.GENERIC_ERROR
                                    : severity.compareTo(HighlightSeverity.WARNING) >= 0 ? ProblemHighlightType.WARNING
                                    : severity.compareTo(HighlightSeverity.WEAK_WARNING) >= 0 ? ProblemHighlightType.WEAK_WARNING
                                    : ProblemHighlightType.INFORMATION;
        myHolder.registerProblem(file, message, type, range);
        return new Annotation();
      }

      @Override
      public Annotation createErrorAnnotation(@NotNull TextRange range, String message) {
        return createAnnotation(HighlightSeverity.ERROR, range, message);
      }

      @Override
      public Annotation createWarningAnnotation(@NotNull TextRange range, String message) {
        return createAnnotation(HighlightSeverity.WARNING, range, message);
      }
    });
  }
}
