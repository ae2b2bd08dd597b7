/*
 * Runs a linter's automatic fix over the files or directories selected in the IDE, or over one
 * file from an editor intention. A Helper built from the action's data context, or from a single
 * file for the intention, decides whether the action is offered and expands the selection into the
 * matching files in project scope. actionPerformedImpl then asks for confirmation on larger
 * selections, saves and commits documents, and makes the files writable. It then passes the file
 * list to a subclass-built Task, along with a callback that refreshes those files in the virtual
 * file system afterwards.
 */
package com.intellij.lang.javascript.linter;

import com.intellij.codeInsight.intention.HighPriorityAction;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.impl.BaseIntentionAction;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.EmptyRunnable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.ReadonlyStatusHandler;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileFilter;
import com.intellij.openapi.vfs.newvfs.RefreshQueue;
import com.intellij.openapi.vfs.newvfs.RefreshSession;
import com.intellij.openapi.vfs.newvfs.VfsImplUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Supplier;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSLinterFixAction extends AnAction {
  /**
   * Kept as a supplier and read again for the confirmation prompt and the intention text.
   */
  @NotNull
  private final Supplier<String> myLinterName;

  public JSLinterFixAction(@NotNull @NonNls final String linterName, @Nullable final String description, @Nullable final Icon icon) {
    // The fixed strings are wrapped in suppliers; a null description gives a supplier that returns
    // null.
    this(() -> linterName, () -> description, icon);
  }

  public JSLinterFixAction(@NotNull Supplier<String> linterName, @NotNull Supplier<String> description, @Nullable final Icon icon) {
    // linterName.get() is evaluated here, so the name passed into the action title is the one
    // current at construction.
    super(JavaScriptBundle.messagePointer("javascript.linter.action.fix.problems.name", linterName.get()), description, icon);
    myLinterName = linterName;
  }

  /**
   * Helper.enabled() checks isEnabled() on this configuration before anything else is offered or
   * run.
   */
  @NotNull
  protected abstract JSLinterConfiguration getConfiguration(Project project);

  @Override
  public void update(@NotNull final AnActionEvent e) {
    Helper helper = new Helper(e.getDataContext());
    boolean enabled = helper.enabled();
    // An unavailable action is hidden as well as disabled.
    e.getPresentation().setEnabledAndVisible(enabled);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Helper helper = new Helper(e.getDataContext());
    actionPerformedImpl(helper);
  }

  private void actionPerformedImpl(@NotNull Helper helper) {
    // Checked again because the intention reaches this method directly, without going through
    // update().
    if (!helper.enabled()) return;

    VirtualFile[] selected = helper.getFiles();
    // A confirmation is shown only for several entries or one directory. For example, one selected
    // .js file runs at once, while one selected folder first asks, and anything but OK aborts.
    if ((selected.length > 1 || (selected.length == 1 && selected[0].isDirectory()))
        && Messages.showOkCancelDialog(helper.getProject(),
                                       JavaScriptBundle.message("javascript.linter.action.fix.prompt", myLinterName.get()),
                                       getTemplatePresentation().getText(),
                                       Messages.getQuestionIcon()) != Messages.OK) {
      return;
    }

    // Each selected entry is walked recursively through the Helper filter. Directories pass that
    // filter, so they can appear in the list next to files.
    Collection<VirtualFile> fromScope = helper.getFilesFromScope();
    // Returns false when files stay read-only, and then nothing is linted.
    if (!preProcess(helper, fromScope)) return;

    // The refresh split is computed now, after preProcess has saved documents, not when the task
    // finishes.
    Runnable completeCallback = needRefreshFilesAfter()
                                ? getRefreshFilesCallback(fromScope)
                                : EmptyRunnable.getInstance();
    Task task = createTask(helper.getProject(), fromScope, completeCallback);
    // In unit test mode the task runs on the calling thread with an empty indicator, so results
    // are visible as soon as this returns.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      task.run(new EmptyProgressIndicator());
    } else {
      ProgressManager.getInstance().run(task);
    }
  }

  private boolean preProcess(@NotNull Helper helper, Collection<VirtualFile> fromScope) {
    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    // Saves first so the writability check and the tool see current content on disk.
    saveDocumentsIfNeeded(fileDocumentManager);

    final ReadonlyStatusHandler.OperationStatus operationStatus =
      ReadonlyStatusHandler.getInstance(helper.getProject()).ensureFilesWritable(fromScope);
    // A single file that stays read-only aborts the whole run.
    if (operationStatus.hasReadonlyFiles()) return false;

    PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(helper.getProject());
    // Commits the pending PSI changes of each document that passes shouldSaveBeforeToolInvocation.
    for (Document document : psiDocumentManager.getUncommittedDocuments()) {
      VirtualFile virtualFile = fileDocumentManager.getFile(document);
      if (shouldSaveBeforeToolInvocation(virtualFile)) {
        psiDocumentManager.commitDocument(document);
      }
    }

    // A second pass writes out any document still unsaved after the commits.
    saveDocumentsIfNeeded(fileDocumentManager);

    return true;
  }

  private void saveDocumentsIfNeeded(@NotNull FileDocumentManager fileDocumentManager) {
    for (Document document : fileDocumentManager.getUnsavedDocuments()) {
      VirtualFile virtualFile = fileDocumentManager.getFile(document);
      if (shouldSaveBeforeToolInvocation(virtualFile)) {
        fileDocumentManager.saveDocument(document);
      }
    }
  }

  /**
   * Hook applied to every unsaved or uncommitted document in the IDE, not just the selected ones;
   * the file may be null for a document with no backing file.
   */
  protected boolean shouldSaveBeforeToolInvocation(@Nullable VirtualFile file) {
    return true;
  }

  protected Runnable getRefreshFilesCallback(@NotNull Collection<VirtualFile> filesToProcess) {
    // files with unsaved changes are refreshed synchronously, the rest in an asynchronous session
    Collection<VirtualFile> refreshOnTheFly;
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      refreshOnTheFly = filesToProcess;
    } else {
      FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
      refreshOnTheFly = ContainerUtil.filter(filesToProcess, fileDocumentManager::isFileModified);
    }
    // Files a, b and c with only b still modified in memory give a synchronous refresh of {b} and
    // a session for {a, c}.
    Collection<VirtualFile> refreshAsync = ContainerUtil.subtract(filesToProcess, refreshOnTheFly);

    return () -> {
      // The session is not recursive, so only the listed entries are refreshed.
      RefreshSession session = RefreshQueue.getInstance().createSession(false, false, null, ModalityState.NON_MODAL);
      session.addAllFiles(refreshAsync);
      session.launch();

      for (VirtualFile file : refreshOnTheFly) {
        VfsImplUtil.forceSyncRefresh(file);
      }
    };
  }

  /**
   * Each call creates a new intention bound to this action and its linter name.
   */
  public IntentionAction asIntentionAction() {
    return new JSLinterFixIntentionAction();
  }

  /**
   * By default only the JavaScript file type is accepted; subclasses can widen this.
   */
  protected boolean isFileAccepted(@NotNull VirtualFile file) {
    return FileTypeRegistry.getInstance().isFileOfType(file, JavaScriptSupportLoader.JAVASCRIPT);
  }

  /**
   * When false, the task gets a no-op callback and no refresh is done.
   */
  protected boolean needRefreshFilesAfter() {
    return true;
  }

  /**
   * This class never runs completeCallback itself; it only passes it to the task.
   */
  protected abstract Task createTask(@NotNull Project project, @NotNull Collection<? extends VirtualFile> files, @NotNull Runnable completeCallback);

  private class Helper {
    private final Project myProject;
    private final VirtualFile[] myFiles;

    Helper(DataContext dataContext) {
      // Either value can be null when the context has no project or selection; enabled() handles
      // both.
      myProject = CommonDataKeys.PROJECT.getData(dataContext);
      myFiles = CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(dataContext);
    }

    Helper(@NotNull Project project, VirtualFile @NotNull [] files) {
      myProject = project;
      myFiles = files;
    }

    public boolean enabled() {
      // With the default isFileAccepted, a selection of only .css files hides the action, while a
      // selection that also holds a directory in project scope keeps it.
      if (myProject == null || !getConfiguration(myProject).isEnabled() || myFiles == null) return false;

      VirtualFileFilter filter = getFilter(GlobalSearchScope.projectScope(myProject));
      return Arrays.stream(myFiles).anyMatch(filter::accept);
    }

    @NotNull
    private VirtualFileFilter getFilter(GlobalSearchScope projectScope) {
      // Directories always pass, so the walk descends into them; entries outside project scope,
      // such as library files, are dropped.
      VirtualFileFilter filter = file -> projectScope.contains(file) && (file.isDirectory() || isFileAccepted(file));
      return filter;
    }

    public Project getProject() {
      return myProject;
    }

    public VirtualFile[] getFiles() {
      return myFiles;
    }

    /**
     * Relies on project and files being non-null, which enabled() has already checked in
     * actionPerformedImpl.
     */
    public Collection<VirtualFile> getFilesFromScope() {
      final Collection<VirtualFile> result = new ArrayList<>();
      final GlobalSearchScope projectScope = GlobalSearchScope.projectScope(myProject);
      for (VirtualFile fileOrDir : myFiles) {
        VfsUtilCore.iterateChildrenRecursively(fileOrDir,
                                               getFilter(projectScope),
                                               file -> {
                                                 result.add(file);
                                                 return true;
                                               });
      }
      return result;
    }
  }

  private class JSLinterFixIntentionAction extends BaseIntentionAction implements HighPriorityAction {

    @NotNull
    @Override
    public String getText() {
      return JavaScriptBundle.message("javascript.linter.action.fix.problems.file.text", myLinterName.get());
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
      // Reuses the action's template text, with null turned into an empty string.
      return StringUtil.notNullize(getTemplatePresentation().getText());
    }

    @Override
    public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile file) {
      // Builds a one-file Helper so the same enablement rules apply in the editor.
      return file != null && new Helper(project, new VirtualFile[]{file.getVirtualFile()}).enabled();
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile psiFile) throws IncorrectOperationException {
      if (psiFile == null) return;

      // A single non-directory file, so no confirmation dialog appears.
      actionPerformedImpl(new Helper(project, new VirtualFile[]{psiFile.getVirtualFile()}));
    }
  }

}
