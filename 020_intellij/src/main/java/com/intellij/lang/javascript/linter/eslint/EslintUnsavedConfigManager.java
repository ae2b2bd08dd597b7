/*
 * Keeps an ESLint run from using stale config files by saving config documents that have unsaved
 * editor changes once editing has paused. requestRun only reports whether any given config is
 * modified; if one is, it queues addFiles on the event thread. addFiles attaches a
 * change-listening WatchedItem to each modified document and restarts a timer. When the timer
 * fires, everything is saved if every watched document has been quiet for three seconds; otherwise
 * the check is rescheduled. After saving, listeners are removed, the map is cleared and the
 * highlighting daemon is restarted. The map and alarm are used from the event dispatch thread, as
 * the assertions require, and project disposal drops the watched files without saving them.
 */
package com.intellij.lang.javascript.linter.eslint;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentAdapter;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EslintUnsavedConfigManager {
  /**
   * Required quiet period. The alarm fires 100 ms after it, so an item stamped when the alarm was
   * scheduled has already aged past the threshold when checked.
   */
  private static final long SAVE_POSTPONE_TIMEOUT_MILLIS = 3000;
  private static final Logger LOG = Logger.getInstance(EslintUnsavedConfigManager.class);

  @NotNull private final Project myProject;
  @NotNull private final FileDocumentManager myDocumentManager;
  /**
   * One entry per file; addFiles skips files already present, so no document gets a second
   * listener.
   */
  @NotNull private final Map<VirtualFile, WatchedItem> myWatchedItemByFileMap;
  /**
   * Created lazily in rescheduleSave and set back to null after saving or on disposal.
   */
  @Nullable private Alarm myAlarm;

  @NotNull
  public static EslintUnsavedConfigManager getInstance(@NotNull Project project) {
    final EslintUnsavedConfigManager service = ServiceManager.getService(project, EslintUnsavedConfigManager.class);
    if (service == null) {
      throw new IllegalStateException(
        "@NotNull method com/intellij/lang/javascript/linter/eslint/EslintUnsavedConfigManager.getInstance must not return null");
    }
    return service;
  }

  public EslintUnsavedConfigManager(@NotNull Project project, @NotNull FileDocumentManager documentManager) {
    myWatchedItemByFileMap = ContainerUtil.newHashMap();
    myProject = project;
    myDocumentManager = documentManager;
  }

  // return true if there are no modified files
  public boolean requestRun(@NotNull final List<VirtualFile> configs) {
    final boolean ready;
    {
      boolean modifiedFilesFound = false;
      for (VirtualFile file : configs) {
        // Invalid files and directories never count as modified.
        if (file.isValid() && !file.isDirectory() && myDocumentManager.isFileModified(file)) {
          modifiedFilesFound = true;
          break;
        }
      }
      ready = !modifiedFilesFound;
    }

    if (ready) {
      return true;
    }

    // A false return tells the caller not to run yet. Watching starts later on the event thread,
    // and ModalityState.any lets it run even while a modal dialog is open.
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        addFiles(configs);
      }
    }, ModalityState.any());

    return false;
  }

  private void addFiles(@NotNull List<VirtualFile> configs) {
    // The project can be disposed between requestRun and this queued call.
    if (myProject.isDisposed()) {
      return;
    }

    for (VirtualFile config : configs) {
      // The modified state is checked again because the file may have been saved since requestRun.
      if (config.isValid() && !config.isDirectory() && myDocumentManager.isFileModified(config) && !myWatchedItemByFileMap.containsKey(config)) {
        final Document document = myDocumentManager.getDocument(config);
        if (document != null) {
          myWatchedItemByFileMap.put(config, new WatchedItem(config, document));
        }
      }
    }
    // This runs even when nothing new was added, so each request pushes the save check back by a
    // full delay.
    rescheduleSave();
  }

  private void rescheduleSave() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    if (myAlarm != null) {
      // Cancelling first ensures at most one save check is pending.
      myAlarm.cancelAllRequests();
    }
    if (myAlarm == null) {
      myAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);
    }
    myAlarm.addRequest(new Runnable() {
      @Override
      public void run() {
        // On disposal, listeners are removed and nothing is saved.
        if (myProject.isDisposed()) {
          for (WatchedItem item : myWatchedItemByFileMap.values()) {
            item.stop();
          }
          myWatchedItemByFileMap.clear();
          if (myAlarm != null) {
            Disposer.dispose(myAlarm);
            myAlarm = null;
          }
          return;
        }

        if (isOkToSaveAll()) {
          saveAll();
        }
        else {
          // Example: if the check runs at t=3100 and an item was last edited at t=1000, 2100 <
          // 3000, so another check is scheduled 3100 ms later.
          rescheduleSave();
        }
      }
    }, SAVE_POSTPONE_TIMEOUT_MILLIS + 100);
  }

  private boolean isOkToSaveAll() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    final long currentTimeMillis = System.currentTimeMillis();
    for (WatchedItem item : myWatchedItemByFileMap.values()) {
      // A single recently edited item holds back saving for all of them.
      if (currentTimeMillis - item.myLastModifiedMillis < SAVE_POSTPONE_TIMEOUT_MILLIS) {
        return false;
      }
    }
    return true;
  }

  private void saveAll() {
    ApplicationManager.getApplication().assertIsDispatchThread();
    if (myAlarm != null) {
      // The alarm is disposed before saving; a later addFiles creates a new one.
      Disposer.dispose(myAlarm);
      myAlarm = null;
    }
    for (WatchedItem item : myWatchedItemByFileMap.values()) {
      // Invalid files, such as deleted ones, are not saved but are still unsubscribed.
      if (item.myFile.isValid()) {
        LOG.info("Saving " + item.myFile.getPath());
        myDocumentManager.saveDocument(item.myDocument);
      }
      item.stop();
    }
    myWatchedItemByFileMap.clear();
    // Restarting the daemon makes highlighting run again, now against the saved configs.
    DaemonCodeAnalyzer.getInstance(myProject).restart();
  }

  /**
   * Tracks the time of the last edit to one document through a document listener.
   */
  private static class WatchedItem extends DocumentAdapter {
    @NotNull private final VirtualFile myFile;
    @NotNull private final Document myDocument;
    private long myLastModifiedMillis;

    public WatchedItem(@NotNull VirtualFile file, @NotNull Document document) {
      myFile = file;
      myDocument = document;
      // The listener stays attached until stop is called; both the save path and the disposal path
      // call it.
      myDocument.addDocumentListener(this);
      // Registration counts as an edit, so a newly watched file also waits a full quiet period.
      myLastModifiedMillis = System.currentTimeMillis();
    }

    @Override
    public void documentChanged(DocumentEvent e) {
      myLastModifiedMillis = System.currentTimeMillis();
    }

    public void stop() {
      myDocument.removeDocumentListener(this);
    }
  }
}
