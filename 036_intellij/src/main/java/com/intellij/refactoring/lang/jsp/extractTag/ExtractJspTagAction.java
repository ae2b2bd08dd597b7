/*
 * Moves the editor's selected JSP text into a new tag file and replaces the selection with a
 * self-closing tag that calls it. The update step shows the action only when a handler accepts the
 * current JSP file, and enables it only when there is a selection. actionPerformed loops over a
 * dialog asking for tag name and directory, creating the directory on request, until doCreateTag
 * succeeds or the user cancels. doCreateTag does all edits in one write command: it creates the
 * file, fills it, finds or adds a prefix declaration for the tag directory, then rewrites the
 * selection.
 */
package com.intellij.refactoring.lang.jsp.extractTag;

import com.intellij.javaee.web.WebUtil;
import com.intellij.javaee.web.facet.WebFacet;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.Result;
import com.intellij.openapi.application.RunResult;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.jsp.BaseJspFile;
import com.intellij.psi.jsp.BaseJspUtil;
import com.intellij.psi.jsp.WebDirectoryElement;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExtractJspTagAction extends AnAction {

  @Override
  public void update(AnActionEvent e) {
    // Visibility is set first so every update starts from visible; only a missing handler hides it
    // again below.
    e.getPresentation().setVisible(true);
    final DataContext context = e.getDataContext();
    final ExtractTagHandler handler = getHandler(context);
    if (handler == null) {
      e.getPresentation().setVisible(false);
      return;
    }
    e.getPresentation().setText(handler.getActionName());
    final Editor editor = CommonDataKeys.EDITOR.getData(context);
    // The action stays visible but disabled without an editor or a selection, since the selection
    // is the text that gets extracted.
    e.getPresentation().setEnabled(editor != null && editor.getSelectionModel().hasSelection());
  }

  public void actionPerformed(final AnActionEvent e) {
    final DataContext context = e.getDataContext();
    final BaseJspFile jspFile = BaseJspUtil.getJspFile(CommonDataKeys.PSI_FILE.getData(context));
    final Editor editor = CommonDataKeys.EDITOR.getData(context);
    // The assertion leans on update, which hides the action unless the data context yields a JSP
    // file with a handler.
    assert jspFile != null;
    final Project project = jspFile.getProject();

    // tagName starts null and location starts at the guessed path; after a failed attempt both
    // carry the user's last input into the next dialog so it can be corrected.
    String tagName = null;
    String location = guessLocation(jspFile, ExtractTagHandler.getHandler(jspFile));
    while (true) {
      final ExtractJspTagDialog dialog = new ExtractJspTagDialog(jspFile, tagName, location);
      if(!dialog.showAndGet()) return;
      tagName = dialog.getTagName();
      location = dialog.getLocationPath();
      // The refresh lets a directory created outside the IDE be found; null means nothing exists
      // at that path.
      VirtualFile dir = LocalFileSystem.getInstance().refreshAndFindFileByPath(location);
      if (dir == null) {
        // Declining the creation prompt ends the whole action rather than reopening the dialog.
        if (Messages.showOkCancelDialog(project, location + " does not exist. Do you want to create it?", "Directory Not Exist", Messages.getQuestionIcon()) != Messages.OK) return;
        // The anonymous class can only capture effectively final locals, so the loop variable is
        // copied.
        final String finalLocation = location;
        RunResult<VirtualFile> result = new WriteCommandAction<VirtualFile>(project) {
          protected void run(@NotNull final Result<VirtualFile> result) throws Throwable {
            result.setResult(VfsUtil.createDirectoryIfMissing(finalLocation));
          }
        }.execute();
        // A failed creation shows its message and reopens the dialog with the same name and path.
        if (result.hasException()) {
          Messages.showErrorDialog(project, result.getThrowable().getMessage(), "Error");
          continue;
        } else {
          dir = result.getResultObject();
        }
      }
      // Success leaves the loop; an IncorrectOperationException shows its message and the loop
      // asks again.
      try {
        doCreateTag(jspFile, editor, tagName, dir);
        break;
      } catch (IncorrectOperationException e1) {
        Messages.showErrorDialog(project, e1.getMessage(), "Error");
      }
    }
  }

  /**
   * Creates the tag file in outerDir and returns it; the editor must still hold the selection,
   * because both the extracted text and the replaced range come from it.
   */
  public static PsiFile doCreateTag(final BaseJspFile jspFile,
                                    final Editor editor,
                                    final String tagName,
                                    final VirtualFile outerDir
  ) throws IncorrectOperationException {
    final ExtractTagHandler handler = ExtractTagHandler.getHandler(jspFile);
    assert handler != null;
    final Project project = jspFile.getProject();
    final PsiDirectory psiDirectory = PsiManager.getInstance(project).findDirectory(outerDir);
    assert psiDirectory != null;

    // The new file, the declaration and the replacement all run inside one write command named
    // after the handler's action.
    final RunResult<PsiFile> result = new WriteCommandAction<PsiFile>(project, handler.getActionName(), jspFile) {
      protected void run(@NotNull final Result<PsiFile> psiFileResult) throws Throwable {
        final PsiFile tagFile = psiDirectory.createFile(tagName + "." + handler.getTagExtension());
        psiFileResult.setResult(tagFile);
        final String tagFileText = handler.getTagFileText(editor, jspFile);
        final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
        final Document doc = documentManager.getDocument(tagFile);
        assert doc != null;
        // The whole text of the new file is replaced by the extracted text; a null from the
        // handler leaves it empty.
        doc.replaceString(0, doc.getTextLength(), tagFileText == null ? "" : tagFileText);
        // Example: outerDir "/app/web/WEB-INF/tags/util" gives "/app/web/WEB-INF/tags/util/", the
        // match of "/WEB-INF/tags/" starts at "/WEB-INF", and tagdir becomes "/WEB-INF/tags/util";
        // the trailing slash lets a directory exactly at "/app/web/WEB-INF/tags" match as well.
        final String tagLocation = outerDir.getPath() + "/";
        int startTagOffset = tagLocation.lastIndexOf(handler.getTagFileLocation() + "/");
        final String tagdir = tagLocation.substring(startTagOffset, tagLocation.length() - 1);
        String existingPrefix = handler.getExistingPrefix(jspFile, tagdir);
        if (existingPrefix == null) {
          // no declaration for this tag directory yet: use the directory name as prefix
          final String[] strings = outerDir.getPath().split("/");
          // Example: "/app/web/WEB-INF/tags/util" gives the prefix "util".
          existingPrefix = strings[strings.length - 1];
          final XmlTag rootTag = jspFile.getRootTag();
          handler.addDeclaration(rootTag, jspFile, existingPrefix, tagdir);
        }
        final Document document = documentManager.getDocument(jspFile);
        assert document != null;

        // Pending PSI-driven changes to the JSP document, such as the declaration just added, must
        // be applied before its text is edited directly.
        documentManager.doPostponedOperationsAndUnblockDocument(document);
        // Selection offsets are read only now, after the declaration has been written, so they are
        // taken against the current text.
        final int selectionStart = editor.getSelectionModel().getSelectionStart();
        final int selectionEnd = editor.getSelectionModel().getSelectionEnd();
        // Example: prefix "util" and tag name "header" give "<util:header/>".
        document.replaceString(selectionStart, selectionEnd, "<" + existingPrefix + ":" + tagName + "/>");
        editor.getSelectionModel().removeSelection();
      }
    }.execute();
    // Exceptions inside the command are held in the result and rethrown here, so actionPerformed
    // can show them and prompt again.
    if (result.hasException()) {
      result.throwException();
    }
    return result.getResultObject();    
  }

  @Nullable
  private static ExtractTagHandler getHandler(final DataContext context) {
    final PsiFile jspFile = CommonDataKeys.PSI_FILE.getData(context);
    if (jspFile == null) return null;
    final BaseJspFile baseJspFile = BaseJspUtil.getJspFile(jspFile);
    if (baseJspFile == null) return null;
    return ExtractTagHandler.getHandler(baseJspFile);
  }

  /**
   * Prefers the handler's tag folder under the web facet's root, e.g. root "/app/web" gives
   * "/app/web/WEB-INF/tags" with the default handler; without a facet or a resolvable root it
   * falls back to the directory holding the JSP file.
   */
  private static String guessLocation(final BaseJspFile context, ExtractTagHandler handler) {
    final WebFacet webFacet = WebUtil.getWebFacet(context);
    if (webFacet != null) {
      final WebDirectoryElement element =
        WebUtil.getWebUtil().findWebDirectoryElement("/", webFacet);
      if (element != null) {
        final VirtualFile virtualFile = element.getOriginalVirtualFile();
        if (virtualFile != null) {
          return handler.guessLocation(virtualFile);
        }
      }
    }
    final VirtualFile virtualFile = context.getVirtualFile();
    assert virtualFile != null;
    return virtualFile.getParent().getPath();
  }
}
