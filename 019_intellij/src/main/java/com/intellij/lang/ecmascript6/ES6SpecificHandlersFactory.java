/*
 * Supplies the ECMAScript 6 dialect's handlers: a cached-data evaluator for files, an import
 * handler and qualified-item processors. The same processor class serves both completion and
 * qualified lookups. The import handler comes from getInstance, while each other method builds a
 * new object per call.
 */
package com.intellij.lang.ecmascript6;

import com.intellij.lang.ecmascript6.index.ES6FileCachedDataEvaluator;
import com.intellij.lang.ecmascript6.resolve.ES6QualifiedItemProcessor;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.ES6ImportHandlerImpl;
import com.intellij.lang.javascript.index.JSFileCachedDataEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSImportHandler;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.ResultSink;
import com.intellij.lang.javascript.psi.stubs.impl.JSFileCachedData;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class ES6SpecificHandlersFactory extends JSDialectSpecificHandlersFactory {

  @Override
  @NotNull
  public JSFileCachedDataEvaluator newFileCachedDataEvaluator(JSFileCachedData outCachedData) {
    // The new evaluator is handed the caller's outCachedData object rather than creating its own.
    final ES6FileCachedDataEvaluator result = new ES6FileCachedDataEvaluator(outCachedData);
    return result;
  }

  @NotNull
  @Override
  public JSImportHandler getImportHandler() {
    // Unlike the other methods, this returns the handler from getInstance instead of constructing
    // one per call.
    final ES6ImportHandlerImpl result = ES6ImportHandlerImpl.getInstance();
    return result;
  }

  @Override
  @NotNull
  public QualifiedItemProcessor<ResultSink> createCompletionItemProcessor(ResultSink _sink, PsiFile originalFile) {
    // The completion processor is tied to the original file passed in by the caller.
    final QualifiedItemProcessor<ResultSink> result = new ES6QualifiedItemProcessor<>(_sink, originalFile);
    return result;
  }

  @Override
  public <T extends ResultSink> QualifiedItemProcessor<T> createQualifiedItemProcessor(@NotNull T sink, @NotNull PsiElement place) {
    // This uses the same processor class as completion, but the file comes from the containing
    // file of place.
    return new ES6QualifiedItemProcessor<>(sink, place.getContainingFile());
  }
}
