/*
 * Lets the user pick one HTTP request file from a collection directory and open it in the editor.
 * actionPerformed rejects a missing or default project, then calls showOpenFilePopup, which lists
 * the children of the collection directory that have the request file type's default extension and
 * shows their names in a list popup. A false result from that method becomes an error balloon.
 * Choosing an entry reads the collection directory again, matches the chosen name against its
 * children and opens the match. Both the popup and the balloon are placed by
 * findBestPopupLocation.
 */
package com.intellij.ws.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ws.http.request.HttpRequestCollectionProvider;
import com.intellij.ws.http.request.HttpRequestFileType;
import com.intellij.ws.rest.client.RestClientBundle;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpRequestOpenCollectionAction extends AnAction {
  public HttpRequestOpenCollectionAction() {
    super(RestClientBundle.message("http.request.open.requests.collection.action"));

    final Presentation templatePresentation = getTemplatePresentation();
    templatePresentation.setDescription(
      RestClientBundle.message("http.request.open.requests.collection.action.description")
    );
  }

  @Override
  public void actionPerformed(AnActionEvent e) {
    final Project project = e.getProject();
    // A default project is refused along with a null one; in the null case the project is still
    // passed to showErrorBalloon, which is why that method accepts a null project.
    if (project != null && !project.isDefault()) {
      final boolean success = showOpenFilePopup(project, e);
      if (!success) {
        showErrorBalloon(project, e,
          RestClientBundle.message("http.request.open.requests.collection.action.failed.no.file")
        );
      }
    } else {
      showErrorBalloon(project, e,
        RestClientBundle.message("http.request.open.requests.collection.action.failed.default.project")
      );
    }
  }

  /**
   * Returns false without showing anything when the collection directory is null or holds no
   * request files, so the caller can report it; true only means the popup was shown, not that a
   * file was opened.
   */
  public boolean showOpenFilePopup(@NotNull Project project, @NotNull AnActionEvent anActionEvent) {
    final VirtualFile collection = HttpRequestCollectionProvider.COLLECTION
      .getValue();
    if (collection == null) {
      return false;
    }

    // Only names are kept for display, so the chosen value has to be mapped back to a file later;
    // children whose extension differs from the request file type's default one are dropped.
    final List<String> fileNames = StreamEx
      .of(collection.getChildren())
      .filter(file -> FileUtilRt.extensionEquals(file.getPath(), HttpRequestFileType.INSTANCE.getDefaultExtension()))
      .map(file -> file.getName())
      .collect(Collectors.toList());
    if (fileNames.isEmpty()) {
      return false;
    }

    final String popupName = RestClientBundle.message("http.request.open.requests.collection.action");
    final JBPopupFactory popupKit = JBPopupFactory.getInstance();
    final BaseListPopupStep<String> popupStep = new BaseListPopupStep<String>(popupName, fileNames) {
      @Override
      public PopupStep onChosen(String selectedValue, boolean finalChoice) {
        // doFinalStep finishes the popup and runs the opening code as its final step.
        return doFinalStep(() -> {
          final VirtualFile selectedFile = findSelectedFile(selectedValue);
          if (selectedFile != null) {
            final PsiFile file = PsiManager.getInstance(project).findFile(selectedFile);
            // The file is opened only if PSI can be built for it; otherwise choosing it silently
            // does nothing.
            if (file != null) {
              FileEditorManager.getInstance(project).openFile(selectedFile, true);
            }
          }
        });
      }

      @Nullable
      private VirtualFile findSelectedFile(@NotNull String selectedFileName) {
        final VirtualFile collection = HttpRequestCollectionProvider.COLLECTION
          .getValue();
        return collection != null
               ? StreamEx
                 .of(collection.getChildren())
                 .filter(file -> FileUtil.namesEqual(file.getName(), selectedFileName))
                 .findAny()
                 .orElse(null)
               : null;
      }
    };

    final ListPopup popup = popupKit.createListPopup(popupStep);
    popup.show(findBestPopupLocation(anActionEvent));

    return true;
  }

  protected void showErrorBalloon(@Nullable Project project, @NotNull AnActionEvent anActionEvent, @NotNull String message) {
    final BalloonBuilder balloonBuilder = JBPopupFactory
      .getInstance()
      .createHtmlTextBalloonBuilder(message, MessageType.ERROR, null)
      .setFadeoutTime(2000);

    // Attaching the project as disposable ties the balloon's lifetime to it; with no project the
    // balloon has no disposable parent and just fades out after 2000 ms.
    if (project != null) {
      balloonBuilder.setDisposable(project);
    }

    // noinspection MagicConstant
    balloonBuilder
      .createBalloon()
      .show(findBestPopupLocation(anActionEvent), Balloon.Position.below);
  }

  @NotNull
  private static RelativePoint findBestPopupLocation(@NotNull AnActionEvent e) {
    final InputEvent event = e.getInputEvent();
    // A mouse click on the context toolbar places the popup at the click point; any other place or
    // a keyboard invocation falls back to the platform's guess from the data context.
    if ("ContextToolbar".equals(e.getPlace()) && event instanceof MouseEvent) {
      return new RelativePoint((MouseEvent)event);
    } else {
      return JBPopupFactory
        .getInstance()
        .guessBestPopupLocation(e.getDataContext());
    }
  }
}
