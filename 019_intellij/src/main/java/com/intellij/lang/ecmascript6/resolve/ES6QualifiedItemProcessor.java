package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.resolve.JSEvaluationResultContext;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

/**
 * The qualified item processor of the ES6 dialects: a {@link QualifiedItemProcessor} over the file
 * the caller gives.
 */
public class ES6QualifiedItemProcessor<T extends ResultSink> extends QualifiedItemProcessor<T> {
  public ES6QualifiedItemProcessor(T sink, PsiFile file) {
    super(sink, file);
  }

  /** An ES6 module file stands for what it exports: its exported declarations are processed here. */
  @Override
  public void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
    if (element instanceof JSFile && ((JSFile)element).hasES6Syntax()) {
      ES6PsiUtil.processExportDeclarationInScope((JSFile)element, new ES6PsiUtil.JSDelegatingModuleElementsProcessor(this));
    }
    else {
      super.processResolvedElement(element, evaluateContext);
    }
  }
}
