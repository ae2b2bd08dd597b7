/*
 * Watches the local file system for one project and turns file creations, content changes,
 * renames, moves and deletions under mapped deployment paths into transfer operations, which a
 * background task sends to the project's default server. addOrRemoveListener attaches or detaches
 * the inner file listener whenever the deployment configuration or project state changes. In
 * explicit-save mode, events are buffered as ChangeData records and replayed only after a Save All
 * or Save Document action, once registered UploadPostponer extensions have had up to five seconds
 * to wait for related changes. Queued operations live in one queue guarded by the listener's
 * monitor and are drained by one TransferTask at a time. Callers can suppress uploads for chosen
 * paths with mutePaths/unmutePaths or the saveDocumentsSilently helpers, which hold a MuteLock
 * while a write action runs.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.ide.actions.SaveAllAction;
import com.intellij.ide.actions.SaveDocumentAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.AbstractProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.util.containers.HashMap;
import com.jetbrains.plugins.webDeployment.autoupload.MuteFilter;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.DeploymentNotifier;
import com.jetbrains.plugins.webDeployment.ui.FileTransferToolWindow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Project component that owns at most one FileListenerImpl at a time, together with the registry
 * of active mute filters that the listener consults for every event.
 */
public class AutoUploadComponent extends AbstractProjectComponent {
  private final static Logger LOG = Logger.getInstance(AutoUploadComponent.class);
  /**
   * Upper bound, in milliseconds, on the wait for UploadPostponer checks. When it runs out, the
   * check is cancelled, a warning is shown and the buffered changes are uploaded anyway.
   */
  private static final int CHECK_RELATED_CHANGES_TIMEOUT = 5000;

  /**
   * Null whenever auto upload is inactive. uploadCollectedChanges compares against this field so
   * that a listener that has been replaced or removed does nothing.
   */
  private FileListenerImpl myListener;
  /**
   * Concurrent map so event threads can iterate it while callers add or remove locks. MuteLock has
   * no equals override, so each lock is its own key, and the same filter registered twice needs
   * two unmutes.
   */
  private final Map<MuteLock, MuteFilter> myMutedPaths = new ConcurrentHashMap<MuteLock, MuteFilter>();

  protected AutoUploadComponent(Project project) {
    super(project);
  }

  public static AutoUploadComponent getInstance(@NotNull Project project) {
    return project.getComponent(AutoUploadComponent.class);
  }

  /**
   * All three configuration notifications re-evaluate whether the listener should exist. The
   * connection is tied to the project, so the subscription ends with it.
   */
  public void initComponent() {
    myProject.getMessageBus().connect(myProject).subscribe(WebDeploymentTopics.DEPLOYMENT_CONFIG,
      new DeploymentConfigChangeListener() {
        public void deploymentConfigChanged() {
          addOrRemoveListener();
        }

        public void optionsChanged() {
          addOrRemoveListener();
        }

        public void excludedPathsChanged() {
          addOrRemoveListener();
        }
      });
  }

  public void projectOpened() {
    addOrRemoveListener();
  }

  public void projectClosed() {
    // Re-evaluates the same conditions as when the project opened. The listener is removed only if
    // the project is no longer reported open, or has been disposed.
    addOrRemoveListener();
  }

  public void addOrRemoveListener() {
    // Works on a clone of the project's publish configuration rather than on the shared instance.
    // The listener keeps this object until the next re-evaluation.
    PublishConfig publishConfig = PublishConfig.getInstance(myProject).clone();
    WebServerConfig server = null;
    // Listening requires all of the following: an open, undisposed project; an auto-upload state
    // other than NEVER; a default server that needs transfer; and a transfer config whose fast
    // validation returns null, meaning no error. Because of short-circuiting, server stays null
    // when an earlier condition fails.
    boolean shouldBeListening =
      myProject.isOpen() &&
      !myProject.isDisposed() &&
      publishConfig.getAutoUploadState() != PublishConfig.AutoUploadState.NEVER &&
      (server = publishConfig.findDefaultServer()) != null &&
      server.needsTransfer() &&
      server.getFileTransferConfig().validateFast() == null;
    if (shouldBeListening) {
      if (myListener == null) {
        // The first activation creates the listener and registers it with the local file system.
        // Later activations only hand the existing listener the new configs, so its queue and
        // buffered changes survive.
        LocalFileSystem.getInstance().addVirtualFileListener(myListener = new FileListenerImpl(myProject, publishConfig, server));
      }
      else {
        myListener.setConfigs(publishConfig, server);
      }
      // Save actions only act as upload triggers in ON_EXPLICIT_SAVE mode, so the action listener
      // is registered in that mode and removed in every other mode.
      if (publishConfig.getAutoUploadState() == PublishConfig.AutoUploadState.ON_EXPLICIT_SAVE) {
        myListener.registerActionListener();
      } else {
        myListener.unregisterActionListener();
      }
    }
    else {
      if (myListener != null) {
        // Teardown detaches both listeners and cancels any running upload. Dropping the reference
        // discards the queued operations and buffered changes along with the object.
        LocalFileSystem.getInstance().removeVirtualFileListener(myListener);
        myListener.unregisterActionListener();
        myListener.stopUpload();
        myListener = null;
      }
    }
  }

  /*
  * The returned MuteLock is needed to unmute the paths muted with it
  * */
  @NotNull
  public MuteLock mutePaths(@NotNull MuteFilter filter) {
    // A fresh lock per call identifies this registration, so it can be removed later without
    // affecting other registrations of an equal filter.
    MuteLock lock = new MuteLock();
    myMutedPaths.put(lock, filter);
    return lock;
  }

  public void unmutePaths(@NotNull MuteLock lock) {
    myMutedPaths.remove(lock);
  }

  /**
   * True as soon as any registered filter mutes the file. With no filters registered the loop is
   * skipped and the answer is false.
   */
  private boolean isMuted(@NotNull VirtualFile virtualFile) {
    for (MuteFilter filter : myMutedPaths.values()) {
      if (filter.isMuted(virtualFile)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Variant for a path given as parent plus name. Renames and moves use it because the old name no
   * longer exists as a VirtualFile.
   */
  private boolean isMuted(@NotNull VirtualFile parent, @NotNull String fileName) {
    for (MuteFilter filter : myMutedPaths.values()) {
      if (filter.isMuted(parent, fileName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Identity token with no state. Only the instance returned by mutePaths can undo that
   * registration.
   */
  public static class MuteLock {
  }

  /**
   * Receives VFS events and, while registered, IDE action events. In immediate mode each event
   * becomes queued transfer operations at once; in explicit-save mode the events are recorded in
   * myChanges and replayed by uploadCollectedChanges after a save action.
   */
  private class FileListenerImpl implements AnActionListener, VirtualFileListener {
    @NotNull private final Project myProject;
    private PublishConfig myPublishConfig;
    private WebServerConfig myServer;
    /**
     * Volatile because event threads read these flags while setConfigs rewrites them under the
     * monitor.
     */
    private volatile boolean myUploadExternalChanges;

    /**
     * Pending operations, guarded by this listener's monitor. Event handlers append to it,
     * CopyFolder appends the child operations it expands into, and the running TransferTask polls
     * it.
     */
    private final LinkedList<TransferOperation> myQueue = new LinkedList<TransferOperation>();
    /**
     * Exclusion message to print for a queued operation. The entry is removed and printed when the
     * task dequeues that operation.
     */
    private final Map<TransferOperation, String> myExcludedPaths = new HashMap<TransferOperation, String>();
    /**
     * Non-null exactly while a TransferTask is running. It doubles as the running flag that
     * ensureTaskRunning checks.
     */
    private ProgressIndicator myProgressIndicator;

    private volatile boolean myUploadOnSaveAll;
    // The collection of changes happened since last upload that wait for arrival of all related changes
    private final List<ChangeData> myChanges = new ArrayList<ChangeData>();
    private volatile boolean myActionListenerRegistered = false;
    /**
     * Links a save action's event, captured before the action runs, to the editor it targeted
     * (null for Save All). afterActionPerformed consumes the entry.
     */
    private final Map<AnActionEvent, Editor> myActionsToHandle = new HashMap<AnActionEvent, Editor>();
    /**
     * True while a pooled thread runs the UploadPostponer checks. Further upload triggers are
     * skipped while it is set.
     */
    private final AtomicBoolean myChecksRelatedChanges = new AtomicBoolean(false);

    private FileListenerImpl(@NotNull Project project, PublishConfig publishConfig, WebServerConfig server) {
      this.myPublishConfig = publishConfig;
      myUploadExternalChanges = myPublishConfig.isAutoUploadExternalChanges();
      this.myServer = server;
      myProject = project;
      myUploadOnSaveAll = myPublishConfig.getAutoUploadState() == PublishConfig.AutoUploadState.ON_EXPLICIT_SAVE;
    }

    public synchronized void stopUpload() {
      // Cancelling the indicator stops the running task. The task's finally block clears the
      // field, so a new task can start afterwards.
      if (myProgressIndicator != null) myProgressIndicator.cancel();
    }

    private synchronized void setConfigs(PublishConfig publishConfig, WebServerConfig serverConfig) {
      // Stops any running upload before the new server applies. When the mode changes from
      // explicit-save to ALWAYS, every buffered change is replayed unfiltered so nothing recorded
      // earlier is lost.
      this.myPublishConfig = publishConfig.clone();
      myUploadExternalChanges = myPublishConfig.isAutoUploadExternalChanges();
      this.myServer = serverConfig;
      boolean oldUploadOnSaveAll = myUploadOnSaveAll;
      myUploadOnSaveAll = myPublishConfig.getAutoUploadState() == PublishConfig.AutoUploadState.ON_EXPLICIT_SAVE;
      stopUpload();
      if (publishConfig.getAutoUploadState() == PublishConfig.AutoUploadState.ALWAYS && oldUploadOnSaveAll) {
        uploadCollectedChanges(null);
      }
    }

    public void contentsChanged(@NotNull VirtualFileEvent event) {
      // Content changes that do not come from an IDE save count as external. They are processed
      // only if uploading external changes is enabled.
      if (!myUploadExternalChanges && !event.isFromSave()) return;
      if (AutoUploadComponent.this.isMuted(event.getFile())) return;
      // In explicit-save mode the event is only recorded here; the upload happens when a save
      // action later triggers uploadCollectedChanges.
      if (myUploadOnSaveAll) {
        myChanges.add(new ContentChangeData(event));
      }
      else {
        handleContentChangedEvent(event);
      }
    }

    private void handleContentChangedEvent(VirtualFileEvent event) {
      // Content events are expected only for files. A directory here is reported through the
      // logger assertion before the path is handled as a modified file.
      LOG.assertTrue(!event.getFile().isDirectory(), "Contents changed fired for a directory " + event.getFile().getPresentableUrl());
      onFileModified(event.getFile().getPath());
    }

    @Nullable
    private synchronized WebServerConfig.RemotePath getDeployPath(String localPath, @Nullable final Ref<String> excludedPathRef) {
      final Pair<DeploymentPathMapping, Boolean> mappingPair =
        myPublishConfig.getNearestMappingForLocal(localPath, false, true, false, myServer);
      if (mappingPair.getFirst() == null) {
        // here will be null return value with excludedPathRef as excluded marker
        if (excludedPathRef != null && Boolean.TRUE == mappingPair.getSecond()) {
          excludedPathRef.set(localPath);
        }
        return null;
      }

      final WebServerConfig.RemotePath remotePath = mappingPair.getFirst().mapToDeployPath(localPath, myServer);
      if (PublishConfig.isRemotePathExcluded(remotePath, myServer, myPublishConfig)) {
        if (excludedPathRef != null) {
          excludedPathRef.set(remotePath.path);
        }
        return null;
      }
      return remotePath;
    }

    public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
      // we are interested only in renaming events
      if (!myUploadExternalChanges && event.isFromRefresh()) return;
      if (!VirtualFile.PROP_NAME.equals(event.getPropertyName())) return;
      if (event.getParent() == null) return;
      // Both the old and the new name are checked, because a rename can move a file into or out of
      // a muted set. When both are muted the event is ignored completely.
      final boolean sourceMuted = AutoUploadComponent.this.isMuted(event.getParent(), (String)event.getOldValue());
      final boolean targetMuted = AutoUploadComponent.this.isMuted(event.getParent(), (String)event.getNewValue());
      if (sourceMuted && targetMuted) {
        return;
      }

      if (myUploadOnSaveAll) {
        myChanges.add(new PropertyChangedData(event, sourceMuted, targetMuted));
      }
      else {
        handlePropertyChangeEvent(event, sourceMuted, targetMuted);
      }
    }

    private void handlePropertyChangeEvent(VirtualFilePropertyEvent event, boolean sourceMuted, boolean targetMuted) {
      // Only real name changes proceed, that is, when the new name is null or differs from the old
      // one.
      if (VirtualFile.PROP_NAME == event.getPropertyName() && (
        event.getNewValue() == null
        || !event.getNewValue().equals(event.getOldValue()))) {
        final String path = event.getFile().getParent().getPath();
        final String sourcePath = DeploymentPathUtils.join(path, (String)event.getOldValue());
        final String targetPath = DeploymentPathUtils.join(path, (String)event.getNewValue());

        String excludedPath = null;
        final Ref<String> excluded = new Ref<String>();
        // The source is resolved first and the ref is reset afterwards, so the target lookup
        // reports its own exclusion. If both are excluded, the target's excluded path is the one
        // kept.
        final WebServerConfig.RemotePath remoteSourcePath = getDeployPath(sourcePath, excluded);
        if (remoteSourcePath == null && ! excluded.isNull()) {
          excludedPath = excluded.get();
          excluded.set(null);
        }

        final WebServerConfig.RemotePath remoteTargetPath = getDeployPath(targetPath, excluded);
        if (remoteTargetPath == null && ! excluded.isNull()) {
          excludedPath = excluded.get();
        }

        // Decision table: only the target is mapped, so create it; only the source is mapped, so
        // delete it remotely; both are mapped, so the mute flags choose between create, delete and
        // move. Example: renaming a.txt to an excluded a.bak gives a null target, so only the
        // remote a.txt is deleted, with the exclusion message attached.
        if (remoteSourcePath == null && remoteTargetPath == null) {
          return;
        }

        if (remoteSourcePath == null) {
          if ( ! targetMuted ) {
            // Recursive, because a renamed directory arrives under the new name with all its
            // contents, which must all be uploaded.
            onCreate(targetPath, event.getFile().isDirectory(), true, excludedPath);
          }
        }
        else if (remoteTargetPath == null) {
          if ( ! sourceMuted ) {
            onDelete(sourcePath, event.getFile().isDirectory(), excludedPath);
          }
        }
        else {
          if (sourceMuted && ! targetMuted) {
            onCreate(targetPath, event.getFile().isDirectory(), true, excludedPath);
          } else if (! sourceMuted && targetMuted) {
            onDelete(sourcePath, event.getFile().isDirectory(), excludedPath);
          } else if (! sourceMuted && ! targetMuted) {
            onMove(sourcePath, targetPath, event.getFile().isDirectory(), excludedPath);
          }
        }
      }
    }

    public void fileCreated(@NotNull VirtualFileEvent event) {
      if (!myUploadExternalChanges && event.isFromRefresh()) return;
      if (AutoUploadComponent.this.isMuted(event.getFile())) return;
      if (myUploadOnSaveAll) {
        myChanges.add(new FileCreatedData(event));
      }
      else {
        handleFileCreatedEvent(event);
      }
    }

    private void handleFileCreatedEvent(VirtualFileEvent event) {
      // Only directories reported by a refresh are copied recursively; otherwise just the folder
      // itself is created remotely.
      onCreate(event.getFile().getPath(), event.getFile().isDirectory(), event.isFromRefresh(), null);
    }

    public void fileDeleted(@NotNull VirtualFileEvent event) {
      if (!myUploadExternalChanges && event.isFromRefresh()) return;
      if (AutoUploadComponent.this.isMuted(event.getFile())) return;
      if (myUploadOnSaveAll) {
        myChanges.add(new FileDeletedData(event));
      }
      else {
        handleFileDeletedEvent(event);
      }
    }

    private void handleFileDeletedEvent(VirtualFileEvent event) {
      onDelete(event.getFile().getPath(), event.getFile().isDirectory(), null);
    }

    public void fileMoved(@NotNull VirtualFileMoveEvent event) {
      if (!myUploadExternalChanges && event.isFromRefresh()) return;
      final boolean sourceMuted = AutoUploadComponent.this.isMuted(event.getOldParent(), event.getFileName());
      final boolean targetMuted = AutoUploadComponent.this.isMuted(event.getNewParent(), event.getFileName());
      if (sourceMuted && targetMuted) {
        return;
      }

      if (myUploadOnSaveAll) {
        myChanges.add(new FileMovedData(event, sourceMuted, targetMuted));
      }
      else {
        handleFileMovedEvent(event, sourceMuted, targetMuted);
      }
    }

    private void handleFileMovedEvent(VirtualFileMoveEvent event, boolean sourceMuted, boolean targetMuted) {
      // The file name is the same on both sides of a move; only the parent differs.
      final String sourcePath = DeploymentPathUtils.join(event.getOldParent().getPath(), event.getFileName());
      final String targetPath = DeploymentPathUtils.join(event.getNewParent().getPath(), event.getFileName());

      String excludedPath = null;
      final Ref<String> excluded = new Ref<String>();
      final WebServerConfig.RemotePath remoteSourcePath = getDeployPath(sourcePath, excluded);
      if (remoteSourcePath == null && !excluded.isNull()) {
        excludedPath = excluded.get();
        excluded.set(null);
      }

      final WebServerConfig.RemotePath remoteTargetPath = getDeployPath(targetPath, excluded);
      if (remoteTargetPath == null && ! excluded.isNull()) {
        excludedPath = excluded.get();
        excluded.set(null);
      }

      // Same decision table as for renames: one mapped side turns into a create or a delete, and
      // two mapped sides use the mute flags.
      if (remoteSourcePath == null && remoteTargetPath == null) {
        return;
      }

      if (remoteSourcePath == null) {
        if ( ! targetMuted ) {
          onCreate(targetPath, event.getFile().isDirectory(), true, excludedPath);
        }
      } else if (remoteTargetPath == null) {
        if ( ! sourceMuted ) {
          onDelete(sourcePath, event.getFile().isDirectory(), excludedPath);
        }
      } else {
        // These three checks exclude one another, so at most one operation is queued. The case
        // where both sides are muted was filtered out in fileMoved.
        if (! targetMuted && sourceMuted) {
          onCreate(targetPath, event.getFile().isDirectory(), true, excludedPath);
        }
        if (! sourceMuted && targetMuted) {
          onDelete(sourcePath, event.getFile().isDirectory(), excludedPath);
        }

        if ((! sourceMuted) && (! targetMuted)) {
          onMove(sourcePath, targetPath, event.getFile().isDirectory(), excludedPath);
        }
      }
    }

    /**
     * All on* methods are synchronized because they mutate the queue and the exclusion map that
     * the running task reads under the same monitor.
     */
    private synchronized void onCreate(String path, final boolean isDirectory, boolean recursive, @Nullable final String excludedPath) {
      final WebServerConfig.RemotePath remotePath = getDeployPath(path, null);
      // Returns early when the path is unmapped or excluded.
      if (remotePath == null) return;   // path is not mapped or is excluded

      if (isDirectory) {
        if (recursive) {
          // CopyFolder does no transfer itself. When executed it expands into per-file operations
          // and appends them to the queue under the listener's lock, so the same running task
          // picks them up in getNextOperation.
          offerTransferOperation(new CopyFolder(path, remotePath) {
            protected void handle(final List<TransferOperation> newOperations) {
              synchronized (FileListenerImpl.this) {
                myQueue.addAll(newOperations);
              }
            }
          }, excludedPath);
        }
        else {
          offerTransferOperation(new TransferOperation.CreateFolder(getDeployPath(path, null)), excludedPath);
        }
      }
      else {
        offerTransferOperation(new TransferOperation.Copy(DeploymentPathUtils.getLocalFile(path), getDeployPath(path, null)), excludedPath);
      }

      ensureTaskRunning();
    }

    private synchronized void onFileModified(final String path) {
      final WebServerConfig.RemotePath targetPath = getDeployPath(path, null);
      // Unmapped or excluded files produce no operation.
      if (targetPath == null) return;

      offerTransferOperation(new TransferOperation.Copy(DeploymentPathUtils.getLocalFile(path), targetPath), null);
      ensureTaskRunning();
    }

    private synchronized void onMove(String oldPath, String newPath, final boolean isDirectory, @Nullable final String excludedPath) {
      // Moves whose old and new paths are equal are ignored.
      if (oldPath.equals(newPath)) return;

      // Rewrites the local sources of operations already queued, so pending uploads still find
      // files that moved before they ran. Failures are logged per operation and do not stop the
      // loop.
      for (TransferOperation operation : myQueue) {
        try {
          operation.onLocalMove(DeploymentPathUtils.getLocalFile(oldPath), DeploymentPathUtils.getLocalFile(newPath));
        }
        catch (FileSystemException e) {
          LOG.error(e);
        }
      }
      // The operation gets the new local path and both remote paths, so it can move the file
      // remotely or upload it from its new place.
      offerTransferOperation(new TransferOperation.RemoteMoveOrUpload(newPath, getDeployPath(oldPath, null), getDeployPath(newPath, null),
                                                                      isDirectory), excludedPath);
      ensureTaskRunning();
    }

    private synchronized void onDelete(final String path, final boolean isDirectory, @Nullable final String excludedPath) {
      final WebServerConfig.RemotePath remotePath = getDeployPath(path, null);
      // Nothing to delete remotely when the path is unmapped or excluded.
      if (remotePath == null) return;

      offerTransferOperation(new TransferOperation.Delete(remotePath, isDirectory, true), excludedPath);
      ensureTaskRunning();
    }

    /**
     * Not synchronized itself; all callers are synchronized on-methods that already hold the
     * listener's monitor.
     */
    private void offerTransferOperation(TransferOperation operation, @Nullable final String excludedFolders) {
      myQueue.offer(operation);
      if (excludedFolders != null) {
        myExcludedPaths.put(operation, excludedFolders);
      }
    }

    private void ensureTaskRunning() {
      // Starts a task only if there is work and none is running. The indicator is set only once
      // the task's run begins, so a second task queued in between returns at the check in run.
      if (!myQueue.isEmpty() && myProgressIndicator == null) {
        final String title = WDBundle.message("auto.upload.task.title");
        // Announces the batch in the file transfer console before the task is queued.
        FileTransferToolWindow.printWithTimestamp(myProject, myServer, title, ConsoleViewContentType.SYSTEM_OUTPUT, myPublishConfig.getTraceLevel());

        final TransferTask task = new TransferTask(myProject, ConnectionOwnerFactory.createConnectionOwner(myProject), true, myPublishConfig,
                                                  Deployable.create(myServer),
                                                  title, false, true, true, ProjectDeploymentRevisionTracker.getInstance(myProject)) {
          // Number of operations handed out by getNextOperation in this run, including the one
          // currently executing.
          private int myProcessed = 0;

          public void run(@NotNull ProgressIndicator pi) {
            // Snapshots the queue at start. Whether the run finishes or is cancelled, the
            // snapshot's operations are removed and the indicator is cleared, so the next event
            // can start a new task.
            final Collection<TransferOperation> operations;
            synchronized (FileListenerImpl.this) {
              if (myProgressIndicator != null) return;
              myProgressIndicator = pi;
              operations = new ArrayList<TransferOperation>(myQueue);
            }
            try {
              doRun(pi);
            }
            finally {
              synchronized (FileListenerImpl.this) {
                myQueue.removeAll(operations);
                myProgressIndicator = null;
              }
            }
          }

          protected boolean isMultipleOperations() {
            return true;
          }

          protected boolean prepareOperations(final ExecutionContext context) throws FileSystemException {
            // Adds one to the excluded counter for each exclusion entry present when the run
            // starts.
            for (int i = 0; i < myExcludedPaths.size(); i++) {
              context.incCounter("transfer.details.excluded");
            }
            return true;
          }

          protected TransferOperation getNextOperation() {
            synchronized (FileListenerImpl.this) {
              // Polls one operation at a time under the lock, so operations appended during the
              // run are processed too. A null result ends the run. The operation's exclusion
              // message is printed as it leaves the queue.
              final TransferOperation info = myQueue.poll();
              if (info == null) return null;
              myProcessed++;
              final String excludedPath = myExcludedPaths.remove(info);
              if (excludedPath != null) {
                print(WDBundle.message("excluded.message", excludedPath), ConsoleViewContentType.NORMAL_OUTPUT);
              }
              return info;
            }
          }

          @Override
          protected int getDoneStepsNumber() {
            synchronized (FileListenerImpl.this) {
              // myProcessed includes the operation now executing, so one is subtracted. Example:
              // after the third poll with two operations left, done is 2 and the total is 3 + 2 =
              // 5.
              return myProcessed - 1;
            }
          }

          @Override
          protected int getTotalStepsNumber() {
            synchronized (FileListenerImpl.this) {
              return myProcessed + myQueue.size();
            }
          }

          @Override
          protected void assertAllExecuted(int totalProcessed, int failed) {
            // ignore
          }

          @Override
          protected void showBalloon(MessageType type, String text, boolean isSummary) {
            // only non-info summaries and error messages are shown
            if (isSummary ? type != MessageType.INFO : type == MessageType.ERROR) {
              super.showBalloon(type, text, isSummary);
            }
          }
        };
        task.queue();
      }
    }

    @Override
    public void beforeActionPerformed(final AnAction action, final DataContext dataContext, final AnActionEvent event) {
      // Records only save actions in explicit-save mode that belong to this project. For Save
      // Document the current editor is kept, so its file can narrow the upload later.
      if (myUploadOnSaveAll && (action instanceof SaveAllAction || action instanceof SaveDocumentAction)) {
        if (!myProject.equals(event.getProject())) {
          return;
        }
        myActionsToHandle.put(event, action instanceof SaveDocumentAction ? CommonDataKeys.EDITOR.getData(dataContext) : null);
      }
    }

    @Override
    public void beforeEditorTyping(final char c, final DataContext dataContext) {

    }

    @Override
    public void afterActionPerformed(final AnAction action, final DataContext dataContext, final AnActionEvent event) {
      // If explicit-save mode was turned off between the before and after notifications, the stale
      // entry is dropped and nothing is uploaded.
      if (action instanceof SaveAllAction || action instanceof SaveDocumentAction) {
        if (!myUploadOnSaveAll) {
          myActionsToHandle.remove(event);
          return;
        }
        // Only events recorded in beforeActionPerformed are handled; this filters out other
        // projects and other modes.
        if (!myActionsToHandle.containsKey(event)) {
          return;
        }
        final Editor editor = myActionsToHandle.remove(event);
        VirtualFile target = null;
        // Save Document narrows the upload to the editor's file. Without an editor or a backing
        // file nothing is uploaded, and the changes stay buffered. Save All leaves target null,
        // which uploads all buffered changes.
        if (action instanceof SaveDocumentAction) {
          if (editor == null) {
            return;
          }
          final Document document = editor.getDocument();
          target = FileDocumentManager.getInstance().getFile(document);
          if (target == null) {
            return;
          }
        }
        waitForRelatedChangesAndUpload(target);
      }
    }

    private void waitForRelatedChangesAndUpload(@Nullable final VirtualFile target) {
      // While a check is already running this trigger is dropped. The buffered changes remain in
      // myChanges until a later trigger replays them.
      if (myChecksRelatedChanges.get()) {
        return;
      }

      final Task.Backgroundable task = new Task.Backgroundable(myProject,
                                                               WDBundle.message("auto.upload.wait.for.related.changes.to.apply.before.upload"),
                                                               true, PerformInBackgroundOption.ALWAYS_BACKGROUND) {
        public void run(@NotNull final ProgressIndicator pi) {
          if (myChecksRelatedChanges.get()) {
            return;
          }
          // The extensions run on a pooled thread so this background task can bound its wait with
          // a timeout and cancel the check.
          final Future<?> checkFuture = ApplicationManager.getApplication().executeOnPooledThread(
            new Runnable() {
              public void run() {
                // compareAndSet makes sure only one check runs at a time. The flag is reset in
                // finally, even when an extension fails or is cancelled.
                final boolean wasNotChecking = myChecksRelatedChanges.compareAndSet(false, true);
                if (!wasNotChecking) return;
                final UploadPostponer[] extensions = UploadPostponer.EP_NAME.getExtensions();
                try {
                  for (UploadPostponer extension : extensions) {
                    LOG.debug("Checking for related changes " + extension.getPresentableName());
                    pi.setText(WDBundle.message("auto.upload.checking.0", extension.getPresentableName()));
                    extension.waitForRelatedChanges(pi, myProject);
                    // Honors cancellation between extensions.
                    pi.checkCanceled();
                  }
                }
                finally {
                  myChecksRelatedChanges.set(false);
                }
              }
            }
          );
          // Interruption and extension failures are logged and the upload still follows. A timeout
          // also cancels the check and sets the flag for a warning.
          boolean checkFailedByTimeout = false;
          try {
            checkFuture.get(CHECK_RELATED_CHANGES_TIMEOUT, TimeUnit.MILLISECONDS);
          }
          catch (InterruptedException e) {
            LOG.warn(e);
          }
          catch (ExecutionException e) {
            LOG.error(e);
          }
          catch (TimeoutException e) {
            LOG.debug(e);
            checkFailedByTimeout = true;
            checkFuture.cancel(true);
          }
          // If the user cancelled this task, checkCanceled aborts it before the upload is
          // scheduled, and the changes stay buffered.
          pi.checkCanceled();
          final boolean finalCheckFailedByTimeout = checkFailedByTimeout;
          // The replay runs on the event dispatch thread, which uploadCollectedChanges asserts. It
          // is skipped if the project was disposed in the meantime.
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            public void run() {
              if (myProject.isDisposed()) {
                return;
              }
              if (finalCheckFailedByTimeout) {
                final String text = WDBundle.message("auto.upload.check.for.related.changes.took.too.much.time.and.was.cancelled");
                FileTransferToolWindow.printWithTimestamp(myProject, myServer, text, ConsoleViewContentType.NORMAL_OUTPUT, PublishConfig.TraceLevel.ERRORS);
                DeploymentNotifier.notifyWithBalloon(null, text, NotificationType.WARNING, null, myProject, FileTransferToolWindow.ID_PROVIDER);
              }
              uploadCollectedChanges(target);
            }
          });
        }
      };
      task.queue();
    }

    private void uploadCollectedChanges(@Nullable final VirtualFile filteringFile) {
      // Runs only on the dispatch thread; myChanges is iterated and modified here.
      ApplicationManager.getApplication().assertIsDispatchThread();
      final FileListenerImpl listener = FileListenerImpl.this;
      // A listener that has been replaced or removed must not upload through a configuration that
      // is no longer active.
      if (myListener != listener) return;

      // Shared across all replayed records, so repeated content or create events for one file
      // upload it only once per flush. Renames, moves and deletes take files out of the set so
      // later records can upload them again.
      final Set<VirtualFile> justUploadedFiles = new HashSet<VirtualFile>();
      final Iterator<? extends ChangeData> it = myChanges.iterator();
      while (it.hasNext()) {
        final ChangeData next = it.next();
        // With a filter, only records whose event file equals it are applied and removed; the
        // others wait for a later trigger.
        if ((filteringFile != null) && ! next.affects(filteringFile)) continue;
        next.apply(listener, justUploadedFiles);

        it.remove();
      }
    }

    public void registerActionListener() {
      // The flag prevents registering twice with ActionManager and removing a listener that was
      // never added.
      if (!myActionListenerRegistered) {
        ActionManager.getInstance().addAnActionListener(this);
        myActionListenerRegistered = true;
      }
    }

    public void unregisterActionListener() {
      if (myActionListenerRegistered) {
        ActionManager.getInstance().removeAnActionListener(this);
        myActionListenerRegistered = false;
      }
    }
  }

  public static void executeWriteActionSilently(@Nullable final Project project, @NotNull final MuteFilter muteFilter, final Runnable runnable) {
    // Must be called on the dispatch thread. The runnable then executes inside a write action with
    // the filter active.
    ApplicationManager.getApplication().assertIsDispatchThread();
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        executeSilently(project, muteFilter, runnable);
      }
    });
  }

  private static void executeSilently(final Project project, @NotNull final MuteFilter muteFilter, final Runnable runnable) {
    // Muting happens only for a live project. The runnable runs synchronously between mute and
    // unmute, and the unmute is skipped if the project was disposed meanwhile.
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    MuteLock lock = null;
    if (project != null && ! project.isDisposed()) {
      lock = getInstance(project).mutePaths(muteFilter);
    }
    try {
      runnable.run();
    }
    finally {
      if (lock != null && ! project.isDisposed()) {
        getInstance(project).unmutePaths(lock);
      }
    }
  }

  @NotNull
  @Override
  public String getComponentName() {
    return "AutoUploadComponent";
  }

  /**
   * Saves the after-revision document of each change, skipping changes without an after revision
   * and files that are missing or invalid. The paths selected by the mute filter built from the
   * same changes are muted while saving.
   */
  public static void saveDocumentsSilently(final Project project, final Change[] changes) {
    executeWriteActionSilently(project, MuteFilter.create(changes), new Runnable() {
      public void run() {
        final FileDocumentManager mgr = FileDocumentManager.getInstance();
        for (Change change : changes) {
          final ContentRevision contentRevision = change.getAfterRevision();
          if (contentRevision != null) {
            final VirtualFile file = contentRevision.getFile().getVirtualFile();
            if (file == null || !file.isValid()) continue;
            Document document = mgr.getDocument(file);
            if (document != null) {
              mgr.saveDocument(document);
            }
          }
        }
      }
    });
  }

  /**
   * Saves every unsaved document whose file is one of the roots or lies under one of them, with
   * those roots muted for auto upload.
   */
  public static void saveDocumentsSilently(final Project project, final Collection<VirtualFile> roots) {
    executeWriteActionSilently(project, MuteFilter.create(roots), new Runnable() {
      public void run() {
        final FileDocumentManager mgr = FileDocumentManager.getInstance();
        for (Document document : mgr.getUnsavedDocuments()) {
          final VirtualFile file = mgr.getFile(document);
          if (file == null || !file.isValid()) continue;
          boolean save = false;
          for (VirtualFile root : roots) {
            // With strict set to false, a root that is itself the document's file also counts as
            // an ancestor.
            if (VfsUtilCore.isAncestor(root, file, false)) {
              save = true;
              break;
            }
          }
          if (!save) continue;
          mgr.saveDocument(document);
        }
      }
    });
  }

  /**
   * Buffered form of one VFS event. apply replays it through the listener's handlers, sharing the
   * justUploadedFiles set; affects tells whether the event concerns the given file.
   */
  private static interface ChangeData {
    public void apply(final FileListenerImpl listener, final Set<VirtualFile> justUploadedFiles);
    public boolean affects(@NotNull final VirtualFile file);
  }

  static class ContentChangeData implements ChangeData {
    private final VirtualFileEvent myEvent;

    ContentChangeData(final VirtualFileEvent event) {
      myEvent = event;
    }

    @Override
    public void apply(final FileListenerImpl listener, final Set<VirtualFile> justUploadedFiles) {
      // Skips files already uploaded in this flush and marks this one as uploaded after handling
      // it.
      if (justUploadedFiles.contains(myEvent.getFile())) return;
      listener.handleContentChangedEvent(myEvent);
      justUploadedFiles.add(myEvent.getFile());
    }

    @Override
    public boolean affects(@NotNull final VirtualFile file) {
      return myEvent.getFile().equals(file);
    }
  }

  static class PropertyChangedData implements ChangeData {
    private final VirtualFilePropertyEvent myEvent;
    private final boolean mySourceMuted;
    private final boolean myTargetMuted;

    PropertyChangedData(final VirtualFilePropertyEvent event, boolean sourceMuted, boolean targetMuted) {
      myEvent = event;
      mySourceMuted = sourceMuted;
      myTargetMuted = targetMuted;
    }

    @Override
    public void apply(final FileListenerImpl listener, final Set<VirtualFile> justUploadedFiles) {
      listener.handlePropertyChangeEvent(myEvent, mySourceMuted, myTargetMuted);
      // After the rename is handled, the first just-uploaded file in the same parent whose name
      // matches the old or new name is removed from the set, so a later content record for it
      // uploads again.
      VirtualFile deletedFile = null;
      for (VirtualFile file : justUploadedFiles) {
        if ((file.getName().equals(myEvent.getOldValue()) || file.getName().equals(myEvent.getNewValue())) &&
            file.getParent().equals(myEvent.getParent())) {
          deletedFile = file;
          break;
        }
      }
      if (deletedFile != null) {
        justUploadedFiles.remove(deletedFile);
      }
    }

    @Override
    public boolean affects(@NotNull final VirtualFile file) {
      return myEvent.getFile().equals(file);
    }
  }

  static class FileCreatedData implements ChangeData {
    private final VirtualFileEvent myEvent;

    FileCreatedData(final VirtualFileEvent event) {
      myEvent = event;
    }

    @Override
    public void apply(final FileListenerImpl listener, final Set<VirtualFile> justUploadedFiles) {
      if (justUploadedFiles.contains(myEvent.getFile())) return;
      listener.handleFileCreatedEvent(myEvent);
      justUploadedFiles.add(myEvent.getFile());
    }

    @Override
    public boolean affects(@NotNull final VirtualFile file) {
      return myEvent.getFile().equals(file);
    }
  }

  static class FileDeletedData implements ChangeData {
    private final VirtualFileEvent myEvent;

    FileDeletedData(final VirtualFileEvent event) {
      myEvent = event;
    }

    @Override
    public void apply(final FileListenerImpl listener, final Set<VirtualFile> justUploadedFiles) {
      // The file is removed from the set before the delete is handled, so a later creation record
      // for the same file uploads again.
      justUploadedFiles.remove(myEvent.getFile());
      listener.handleFileDeletedEvent(myEvent);
    }

    @Override
    public boolean affects(@NotNull final VirtualFile file) {
      return myEvent.getFile().equals(file);
    }
  }

  static class FileMovedData implements ChangeData {
    private final VirtualFileMoveEvent myEvent;
    private final boolean mySourceMuted;
    private final boolean myTargetMuted;

    FileMovedData(final VirtualFileMoveEvent event, boolean sourceMuted, boolean targetMuted) {
      myEvent = event;
      mySourceMuted = sourceMuted;
      myTargetMuted = targetMuted;
    }

    @Override
    public void apply(final FileListenerImpl listener, final Set<VirtualFile> justUploadedFiles) {
      listener.handleFileMovedEvent(myEvent, mySourceMuted, myTargetMuted);
      VirtualFile deletedFile = null;
      for (VirtualFile file : justUploadedFiles) {
        // Only the file under its old parent with the moved name is removed from the set.
        if (file.getName().equals(myEvent.getFileName()) && file.getParent().equals(myEvent.getOldParent())) {
          deletedFile = file;
          break;
        }
      }
      if (deletedFile != null) {
        justUploadedFiles.remove(deletedFile);
      }
    }

    @Override
    public boolean affects(@NotNull final VirtualFile file) {
      return myEvent.getFile().equals(file);
    }
  }

  /**
   * Placeholder operation. When executed, it walks the local folder, reports read-only errors and
   * excluded paths to the console, and passes the generated operations to handle.
   */
  private static abstract class CopyFolder extends TransferOperation {
    private String mySourcePath;
    private WebServerConfig.RemotePath myTargetPath;

    protected abstract void handle(final List<TransferOperation> newOperations);

    public CopyFolder(String sourcePath, WebServerConfig.RemotePath targetPath) {
      mySourcePath = sourcePath;
      myTargetPath = targetPath;
    }

    @Override
    public String getProgressText(final ExecutionContext context) {
      return WDBundle.message("collecting.files");
    }

    @Override
    public String getDetailedText(final ExecutionContext context) {
      return WDBundle.message("preparing.upload.0.to.1", mySourcePath, context.getServer().getPresentablePath(myTargetPath));
    }

    @Override
    public void execute(final ExecutionContext context) throws FileSystemException {
      final FileObject source = DeploymentPathUtils.getLocalFile(mySourcePath);
      final List<TransferOperation> newOperations = new ArrayList<TransferOperation>();
      // processOutgoing fills newOperations from the local folder and returns the errors and
      // exclusions it met along the way.
      final DeploymentPathUtils.ErrorsAndExclusions errors = DeploymentPathUtils.processOutgoing(source, newOperations, context);
      for (String error : errors.getReadOnlyErrors()) {
        FileTransferToolWindow.printWithTimestamp(context.getProject(), context.getServer(), error, ConsoleViewContentType.SYSTEM_OUTPUT,
                                                  context.getConfig().getTraceLevel());
      }
      for (String path : errors.getReadOnlyPaths()) {
        FileTransferToolWindow.printWithTimestamp(context.getProject(), context.getServer(), WDBundle.message("excluded.message", path),
                                                  ConsoleViewContentType.NORMAL_OUTPUT, context.getConfig().getTraceLevel());
      }
      handle(newOperations);
    }

    @Override
    public String getErrorMessage(final ExecutionContext serverConfig, final String reason) {
      return WDBundle.message("preparing.upload.failed", mySourcePath, reason);
    }

    @Override
    public void onLocalMove(FileObject sourceFrom, FileObject sourceTo) throws FileSystemException {
      // Keeps the source path current when the folder or one of its parents moves locally before
      // this operation runs, comparing paths with the file system's case sensitivity.
      mySourcePath = updateOnParentMove(mySourcePath, sourceFrom, sourceTo, SystemInfo.isFileSystemCaseSensitive);
    }
  }
}
