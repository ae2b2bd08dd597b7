/*
 * Editor highlighting pass that asks a JavaScript language service for errors on a file, waits for
 * them in the background collect phase, and pushes the converted highlights straight to the editor
 * and WolfTheProblemSolver. A shared state holder remembers an in-flight request together with the
 * document stamp it was started for. A later pass on the same file can therefore reuse that
 * request instead of sending a new one while the text is unchanged.
 */
package com.intellij.lang.javascript.service.highlighting;

import com.intellij.codeHighlighting.TextEditorHighlightingPass;
import com.intellij.codeInsight.daemon.impl.BackgroundUpdateHighlightersUtil;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.JSLanguageService;
import com.intellij.lang.javascript.service.JSLanguageServiceUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLanguageServiceHighlightingPass extends TextEditorHighlightingPass {
  @NotNull
  private final PsiFile myFile;
  @NotNull
  private final JSLanguageServiceHighlightingStateHolder myFutureState;
  /**
   * May be null; then needProcessHighlight is false and the pass only clears results.
   */
  private final JSLanguageService myLanguageService;

  JSLanguageServiceHighlightingPass(@NotNull Project project,
                                    @Nullable JSLanguageService languageService,
                                    @NotNull PsiFile file,
                                    @NotNull JSLanguageServiceHighlightingStateHolder myStateHolder,
                                    @NotNull Document document) {
    super(project, document, false);
    myFile = file;
    myFutureState = myStateHolder;
    myLanguageService = languageService;
  }

  @Override
  public void doCollectInformation(@NotNull ProgressIndicator progress) {
    ApplicationManager.getApplication().assertReadAccessAllowed();
    List<HighlightInfo> result;

    if (needProcessHighlight()) {
      result = awaitResults(progress);
    }
    else {
      // For files the service will not handle, the empty conversion still resets any saved request
      // state for the file.
      result = setResults(ContainerUtil.emptyList());
    }
    JSLanguageServiceAnnotationProvider.updateWolfTheProblemSolver(myFile, result);
    // Highlights replace the whole file range, so an unsupported file or an empty answer removes
    // earlier service highlights from the editor.
    BackgroundUpdateHighlightersUtil.setHighlightersToEditor(myProject, myFile, myDocument, 0, myFile.getTextLength(), result, getId());
  }

  /**
   * Nothing to do here because the highlighters were already set from the background thread in
   * doCollectInformation.
   */
  @Override
  public void doApplyInformationToEditor() {

  }

  @NotNull
  private List<HighlightInfo> awaitResults(@NotNull ProgressIndicator progress) {
    // This stamp is compared with the stamp a saved request was started for, to tell whether that
    // request's answer still matches the text.
    long docTimeStamp = myDocument.getModificationStamp();
    JSLanguageServiceHighlightingStateHolder.CalcState runningState = myFutureState.getState(myFile);
    if (runningState != null) {
      Future<List<JSAnnotationError>> future = runningState.future();
      // A finished request is converted even when it is stale, which also clears the saved state.
      // Only a matching stamp returns that result; otherwise a fresh request follows.
      if (future.isDone()) {
        List<HighlightInfo> result = setResults(awaitResults(future, progress));
        if (docTimeStamp == runningState.docTimeStamp()) {
          return result;
        }
      }
      else if (docTimeStamp == runningState.docTimeStamp()) {
        return setResults(awaitResults(future, progress));
      }
      else {
        // A pending request for older text is forgotten and cancelled without interrupting it.
        myFutureState.reset(myFile);
        future.cancel(false);
      }
    }

    // A null future means the service made no request, so there is nothing to show.
    Future<List<JSAnnotationError>> future = myLanguageService.highlight(myFile);
    if (future == null) {
      return List.of();
    }
    // State is saved before waiting so that a later pass on this file can find and reuse this
    // request.
    myFutureState.saveState(myFile, new JSLanguageServiceHighlightingStateHolder.CalcState(future, docTimeStamp));
    return setResults(awaitResults(future, progress));
  }

  @NotNull
  private List<HighlightInfo> setResults(@Nullable List<? extends JSAnnotationError> annotationErrors) {
    // Conversion runs only for a non-empty error list and a present service, and null is treated
    // as empty. The saved state for the file is reset in every case.
    List<HighlightInfo> result = !ContainerUtil.isEmpty(annotationErrors) && myLanguageService != null
                     ? JSLanguageServiceAnnotationProvider.convertToHighlightingInfos(myFile, annotationErrors, myLanguageService)
                     : List.of();
    myFutureState.reset(myFile);
    return result;
  }

  @Nullable
  private static List<JSAnnotationError> awaitResults(@Nullable Future<? extends List<JSAnnotationError>> future,
                                                      @NotNull ProgressIndicator progress) {
    // Waits with the service's configured timeout and the progress indicator; setResults treats a
    // null result as no errors.
    return JSLanguageServiceUtil.awaitFuture(future, JSLanguageServiceUtil.getTimeout(), 5L, progress);
  }

  /**
   * Highlighting runs only when a service exists, accepts the file's virtual file, and reports
   * that it can highlight this file.
   */
  private boolean needProcessHighlight() {
    return myLanguageService != null && myLanguageService.isAcceptable(myFile.getVirtualFile()) && myLanguageService.canHighlight(myFile);
  }
}
