/*
 * Watches one project for file changes and periodically saves unsaved documents that have an
 * immediate-sync task. VFS tracking subscribes a listener to the application message bus. Each
 * content change, rename or creation is queued on a pooled-thread queue and then passed to
 * FwTaskRunner.tryFindTasksAndRun. Unsaved-document tracking schedules a job every two seconds
 * that picks matching documents and saves them on the UI thread. Start and stop must run on the
 * dispatch thread, and the first start registers a hook so that project disposal stops both kinds
 * of tracking.
 */
package com.intellij.plugins.watcher;

import com.google.common.collect.ImmutableList;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.concurrency.JobScheduler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathMacros;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileAdapter;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.openapi.vfs.impl.BulkVirtualFileListenerAdapter;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.plugins.watcher.model.ProjectTasksOptions;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.plugins.watcher.util.TaskUtils;
import com.intellij.util.Consumer;
import com.intellij.util.PairProcessor;
import com.intellij.util.PsiErrorElementUtil;
import com.intellij.util.concurrency.QueueProcessor;
import com.intellij.util.containers.ComparatorUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;

import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class FwProjectChangeTracker {
  private static final Logger LOG = Logger.getInstance(FwProjectChangeTracker.class);

  /**
   * Extension point: if any registered processor returns true for a file, that file is excluded
   * from automatic saving.
   */
  private static final ExtensionPointName<PairProcessor<VirtualFile, Project>> IS_CUSTOM_HANDLER_EP_NAME = ExtensionPointName.create("com.intellij.plugins.watcher.isCustomCondition");

  private static final String VFS_CHANGES_PREFIX = "[tracking vfs changes] ";
  private static final String UNSAVED_DOCUMENTS_PREFIX = "[tracking unsaved documents] ";

  private final Project myProject;
  /**
   * Non-null exactly while VFS tracking is active, and it also serves as the "already running"
   * flag for startTrackingVfsChanges.
   */
  private MessageBusConnection myConnection;
  /**
   * Non-null while the periodic save job is scheduled, and it serves as the "already running" flag
   * for startTrackingUnsavedDocuments.
   */
  private ScheduledFuture myUnsavedDocumentsTrackerFuture;
  /**
   * Keeps the project dispose hook to one per tracker, even when tracking is started, stopped and
   * started again.
   */
  private boolean myProjectDisposeHookRegistered;

  public FwProjectChangeTracker(@NotNull Project project) {
    myProject = project;
  }

  public void startTrackingVfsChanges() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    // Default and disposed projects never start tracking; the log message adds "already running"
    // only when a connection already exists.
    if (myConnection != null || myProject.isDefault() || myProject.isDisposed()) {
      String message = VFS_CHANGES_PREFIX + "start aborted";
      if (myConnection != null) {
        message += ": already running";
      }
      LOG.info(message);
      return;
    }

    PathMacros.getInstance().addIgnoredMacro("MESSAGE");
    PathMacros.getInstance().addIgnoredMacro("FILE_PATH");
    PathMacros.getInstance().addIgnoredMacro("LINE");
    PathMacros.getInstance().addIgnoredMacro("COLUMN");

    // Connecting with the project as parent disposable ties the subscription's lifetime to the
    // project.
    MessageBusConnection connection = ApplicationManager.getApplication().getMessageBus().connect(myProject);
    connection.subscribe(VirtualFileManager.VFS_CHANGES, new FwVirtualFileListener());
    // The field is set only after subscribing, so a non-null value always means a live
    // subscription.
    myConnection = connection;

    LOG.info(VFS_CHANGES_PREFIX + "started");
    registerProjectDisposeHook();
  }

  public void stopTrackingVfsChanges() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    if (myConnection != null) {
      LOG.info(VFS_CHANGES_PREFIX + "stopped");
      // Disconnecting and clearing the field lets a later start subscribe again.
      myConnection.disconnect();
      myConnection = null;
    }
  }

  public void startTrackingUnsavedDocuments() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    // Unit-test mode is excluded too, so tests never get the background save job.
    if (myUnsavedDocumentsTrackerFuture != null || myProject.isDefault() || myProject.isDisposed() || ApplicationManager.getApplication().isUnitTestMode()) {
      String message = UNSAVED_DOCUMENTS_PREFIX + "start aborted";
      if (myUnsavedDocumentsTrackerFuture != null) {
        message += ": already running";
      }
      LOG.info(message);
      return;
    }

    // The first run comes after 2 seconds, and each later run starts 2 seconds after the previous
    // one finishes (fixed delay, not fixed rate).
    myUnsavedDocumentsTrackerFuture = JobScheduler.getScheduler().scheduleWithFixedDelay(new UnsavedDocumentsTracker(), 2, 2, TimeUnit.SECONDS);
    LOG.info(UNSAVED_DOCUMENTS_PREFIX + "started");
    registerProjectDisposeHook();
  }

  private void registerProjectDisposeHook() {
    if (!myProjectDisposeHookRegistered) {
      myProjectDisposeHookRegistered = true;
      // Both stop methods do nothing when their tracking is inactive, so this hook can run
      // whichever tracking is still on.
      Disposer.register(myProject, new Disposable() {
        @Override
        public void dispose() {
          stopTrackingVfsChanges();
          stopTrackingUnsavedDocuments();
        }
      });
    }
  }

  public void stopTrackingUnsavedDocuments() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    if (myUnsavedDocumentsTrackerFuture != null) {
      LOG.info(UNSAVED_DOCUMENTS_PREFIX + "stopped");
      // Passing false lets a pass that is already running finish instead of being interrupted.
      myUnsavedDocumentsTrackerFuture.cancel(false);
      myUnsavedDocumentsTrackerFuture = null;
    }
  }

  /**
   * Returns true as soon as one task has immediate sync and either skips the syntax check or sees
   * an error-free file; an empty list gives false. The PSI error check runs at most once per call.
   * Example: for tasks [A(immediate, checks syntax), B(immediate, no check)] on a file with
   * errors, A computes hasErrors=true and is skipped, then B returns true.
   */
  private boolean needImmediateSync(@NotNull List<TaskOptions> options, @NotNull VirtualFile virtualFile) {
    Boolean syntaxErrors = null;
    for (TaskOptions option : options) {
      if (option.isImmediateSync()) {
        if (option.isCheckSyntaxErrors()) {
          if (syntaxErrors == null) {
            syntaxErrors = PsiErrorElementUtil.hasErrors(myProject, virtualFile);
          }
          if (!syntaxErrors) {
            return true;
          }
        }
        else {
          return true;
        }
      }
    }
    return false;
  }

  private class FwVirtualFileListener extends VirtualFileAdapter implements BulkFileListener {
    /**
     * One queue on a pooled thread, so queued tasks run one at a time in the order they were
     * added.
     */
    private QueueProcessor<Runnable> myQueueProcessor = QueueProcessor.<Runnable>createRunnableQueueProcessor(QueueProcessor.ThreadToUse.POOLED);

    @Override
    public void beforeContentsChange(@NotNull VirtualFileEvent event) {
      // If a generated file is about to change on disk while its editor copy has unsaved edits, it
      // is reloaded so the editor follows the disk instead of the stale text.
      final VirtualFile file = event.getFile();
      FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
      if (fileDocumentManager.isFileModified(file) && TaskUtils.isGenerated(file)) {
        fileDocumentManager.reloadFiles(file);
      }
    }

    @Override
    public void contentsChanged(@NotNull VirtualFileEvent event) {
      // Unlike renames and creations, content changes are passed on without the generated-file
      // check.
      scheduleTask(myProject, event.getFile(), new Consumer<VirtualFile>() {
        @Override
        public void consume(VirtualFile file) {
          FwTaskRunner.tryFindTasksAndRun(myProject, file);
        }
      });
    }

    @Override
    public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
      // Only renames are handled; all other property changes are ignored.
      if (VirtualFile.PROP_NAME.equals(event.getPropertyName())) {
        // An event whose old and new names are equal (both null counts as equal) triggers nothing.
        boolean same = ComparatorUtil.equalsNullable(event.getOldValue(), event.getNewValue());
        if (same) {
          return;
        }
        scheduleTask(myProject, event.getFile(), new Consumer<VirtualFile>() {
          @Override
          public void consume(VirtualFile file) {
            if (!TaskUtils.isGenerated(file)) {
              FwTaskRunner.tryFindTasksAndRun(myProject, file);
            }
          }
        });
      }
    }

    @Override
    public void fileCreated(@NotNull VirtualFileEvent event) {
      scheduleTask(myProject, event.getFile(), new Consumer<VirtualFile>() {
        @Override
        public void consume(VirtualFile file) {
          // For a new directory, every non-directory file in its project content is processed; the
          // iteration stops early once the project is disposed.
          if (file.isDirectory()) {
            ProjectFileIndex index = ProjectFileIndex.SERVICE.getInstance(myProject);
            index.iterateContentUnderDirectory(file, new ContentIterator() {
              @Override
              public boolean processFile(VirtualFile descendant) {
                if (!descendant.isDirectory()) {
                  tryFindTaskAndRunForCreatedFile(descendant);
                }
                return !myProject.isDisposed();
              }
            });
          } else {
            tryFindTaskAndRunForCreatedFile(file);
          }
        }
      });
    }

    private void scheduleTask(@NotNull final Project project, @NotNull final VirtualFile file, @NotNull final Consumer<VirtualFile> task) {
      myQueueProcessor.add(new Runnable() {
        @Override
        public void run() {
          // Validity and disposal are checked when the task runs, not when it is queued, because
          // the file may be deleted or the project closed while it waits.
          if (file.isValid() && !project.isDisposed()) {
            task.consume(file);
          }
        }
      });
    }

    private void tryFindTaskAndRunForCreatedFile(@NotNull VirtualFile file) {
      // Skips files that TaskRunner reports as in refresh state for their URL, as well as invalid
      // and generated files.
      if (!TaskRunner.getInstance().inRefreshState(file.getUrl()) && file.isValid() && !TaskUtils.isGenerated(file)) {
        FwTaskRunner.tryFindTasksAndRun(myProject, file);
      }
    }

    @Override
    public void before(@NotNull List<? extends VFileEvent> events) {
      for (VFileEvent event : events) {
        BulkVirtualFileListenerAdapter.fireBefore(this, event);
      }
    }

    @Override
    public void after(@NotNull List<? extends VFileEvent> events) {
      for (VFileEvent event : events) {
        BulkVirtualFileListenerAdapter.fireAfter(this, event);
      }
    }
  }

  private class UnsavedDocumentsTracker implements Runnable {
    @Override
    public void run() {
      // Runs on the scheduler thread: it only collects candidates here and leaves the saving to
      // the UI thread.
      FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
      Document[] unsavedDocuments = fileDocumentManager.getUnsavedDocuments();
      List<Document> documentsToSave = null;
      for (Document unsavedDocument : unsavedDocuments) {
        if (shouldSave(unsavedDocument, fileDocumentManager)) {
          if (documentsToSave == null) {
            // The list is created on first need, so a pass with nothing to save allocates nothing;
            // the number of unsaved documents is its upper bound.
            documentsToSave = ContainerUtil.newArrayListWithCapacity(unsavedDocuments.length);
          }
          documentsToSave.add(unsavedDocument);
        }
      }

      if (documentsToSave != null) {
        // An immutable copy is handed to the UI-thread runnable, which runs later.
        batchSave(ImmutableList.copyOf(documentsToSave), fileDocumentManager);
      }
    }

    private void batchSave(@NotNull final ImmutableList<Document> documentsToSave, @NotNull final FileDocumentManager fileDocumentManager) {
      // Saving is posted to the UI thread, and the project's disposed condition makes it skip
      // entirely if the project is gone by then.
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        @Override
        public void run() {
          for (Document document : documentsToSave) {
            fileDocumentManager.saveDocument(document);
          }
        }
      }, myProject.getDisposed());
    }

    /**
     * A document is saved only if all of these hold: it is backed by a file in project content, no
     * custom handler claims it, no completion popup is active, the project is not in dumb mode,
     * and some task for the file needs immediate sync.
     */
    private boolean shouldSave(@NotNull Document document, @NotNull FileDocumentManager fileDocumentManager) {
      VirtualFile file = fileDocumentManager.getFile(document);
      if (file == null) {
        return false;
      }

      ProjectFileIndex index = ProjectFileIndex.SERVICE.getInstance(myProject);
      if (!index.isInContent(file)) {
        return false;
      }

      for (PairProcessor<VirtualFile, Project> isCustom : IS_CUSTOM_HANDLER_EP_NAME.getExtensions()) {
        if (isCustom.process(file, myProject)) {
          return false;
        }
      }

      // While code completion is showing, the document is left unsaved and is checked again on the
      // next pass.
      LookupEx activeLookup = LookupManager.getInstance(myProject).getActiveLookup();
      if (activeLookup != null && activeLookup.isCompletion()) {
        return false;
      }

      // In dumb mode the task lookup is skipped and the document stays unsaved until a later pass.
      if (!DumbService.isDumb(myProject)) {
        List<TaskOptions> options = ProjectTasksOptions.getInstance(myProject).findTasksForFile(file);
        if (needImmediateSync(options, file)) {
          return true;
        }
      }
      return false;
    }
  }
}
