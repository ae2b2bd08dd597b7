/*
 * Creates a new scratch file in the HTTP request language, fills it with the text form of one
 * RestClientRequest and navigates to it. The action asks the Producer given at construction for
 * the request only when it runs, then hands it with the project to createAndOpenScratchFile. That
 * method does all file creation and editing inside one write command, throwing an exception for
 * each failed step; any exception is shown as an error dialog and skips navigation. Navigation
 * happens after the command returns, to the last parsed request or else the file itself.
 */
package com.intellij.ws.actions;

import com.intellij.ide.scratch.ScratchFileService;
import com.intellij.ide.scratch.ScratchRootType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.UIBundle;
import com.intellij.util.PathUtil;
import com.intellij.util.Producer;
import com.intellij.ws.http.request.HttpRequestFileType;
import com.intellij.ws.http.request.HttpRequestLanguage;
import com.intellij.ws.http.request.HttpRequestPsiConverter;
import com.intellij.ws.http.request.HttpRequestPsiFile;
import com.intellij.ws.http.request.psi.HttpRequest;
import com.intellij.ws.rest.client.RestClientBundle;
import com.intellij.ws.rest.client.RestClientRequest;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class OpenInScratchFileAction extends AnAction {
  /**
   * Called on every run, so each invocation uses whatever request the producer supplies at that
   * moment.
   */
  private final Producer<RestClientRequest> myRequestProducer;

  public OpenInScratchFileAction(@NotNull Producer<RestClientRequest> requestProducer) {
    myRequestProducer = requestProducer;
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    final Project project = e.getData(CommonDataKeys.PROJECT);
    // Without a project nothing happens and the producer is not called.
    if (project == null) return;

    final RestClientRequest request = myRequestProducer.produce();
    createAndOpenScratchFile(project, request);
  }

  public static void createAndOpenScratchFile(@NotNull Project project, @NotNull RestClientRequest request) {
    final String newFileName = PathUtil.makeFileName("rest-api", HttpRequestFileType.INSTANCE.getDefaultExtension());
    final NavigatablePsiElement targetElementToOpen;
    try {
      // withGlobalUndo makes the command undoable beyond the scratch document, and
      // REQUEST_CONFIRMATION asks the user before undoing it; the value returned by the lambda
      // becomes the navigation target.
      targetElementToOpen = WriteCommandAction
        .writeCommandAction(project)
        .withName(RestClientBundle.message("http.request.create.scratch.file.with.request.action.title"))
        .withGlobalUndo()
        .shouldRecordActionForActiveDocument(false)
        .withUndoConfirmationPolicy(UndoConfirmationPolicy.REQUEST_CONFIRMATION)
        .compute(() -> {
          final ScratchFileService scratchFileService = ScratchFileService.getInstance();
          final VirtualFile newFile;
          try {
            // Every call passes the same base name, with create_new_always as the option for how
            // the scratch service resolves it.
            newFile = scratchFileService.findFile(ScratchRootType.getInstance(), newFileName, ScratchFileService.Option.create_new_always);
          }
          catch (IOException e) {
            // Wraps the IOException so the outer catch can show a localized message naming the
            // file.
            throw new Exception(UIBundle.message("create.new.file.could.not.create.file.error.message", newFileName), e);
          }

          // The language mapping is set before findFile so the PSI is built for the HTTP request
          // language; the instanceof check below rejects any other kind of file.
          scratchFileService.getScratchesMapping().setMapping(newFile, HttpRequestLanguage.INSTANCE);
          final PsiFile psiFile = PsiManager.getInstance(project).findFile(newFile);
          if (!(psiFile instanceof HttpRequestPsiFile)) {
            throw new Exception(RestClientBundle.message("http.request.create.scratch.file.with.request.failed"));
          }

          final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
          final Document scratchDocument = psiDocumentManager.getDocument(psiFile);
          if (scratchDocument == null) {
            throw new Exception(RestClientBundle.message("http.request.create.scratch.file.with.request.file.is.invalid"));
          }

          final String requestText = HttpRequestPsiConverter.toPsiHttpRequest(request);
          // Appends at the end of the document, which for a freshly created file is offset 0; the
          // commit then syncs PSI so the parsed request elements can be found below.
          scratchDocument.insertString(scratchDocument.getTextLength(), requestText);
          psiDocumentManager.commitDocument(scratchDocument);

          // navigate to the last request in the file, or to the file itself if none was parsed
          final HttpRequest[] requests = PsiTreeUtil.getChildrenOfType(psiFile, HttpRequest.class);
          if (requests != null && requests.length > 0) {
            return requests[requests.length - 1];
          } else {
            return psiFile;
          }
        });
    }
    catch (Exception e) {
      // Every failure, including the wrapped IOException, ends here: its message becomes the
      // dialog body and the method returns before navigating.
      Messages.showErrorDialog(
        project,
        e.getMessage(),
        UIBundle.message("error.dialog.title")
      );
      return;
    }

    if (targetElementToOpen != null) {
      targetElementToOpen.navigate(true);
    }
  }
}
