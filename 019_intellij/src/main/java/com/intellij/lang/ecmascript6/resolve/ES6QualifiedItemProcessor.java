package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.psi.PsiFile;

/**
 * The qualified item processor of the ES6 dialects: a {@link QualifiedItemProcessor} over the file
 * the caller gives.
 */
public class ES6QualifiedItemProcessor<T extends ResultSink> extends QualifiedItemProcessor<T> {
  public ES6QualifiedItemProcessor(T sink, PsiFile file) {
    super(sink, file);
  }
}
