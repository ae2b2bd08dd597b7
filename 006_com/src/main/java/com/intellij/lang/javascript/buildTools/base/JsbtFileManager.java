package com.intellij.lang.javascript.buildTools.base;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.CatchingConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The buildfiles of one build tool in a project, in the order they were added, each with the last structure listed
 * for it; whether buildfiles were detected already, and how their tasks are sorted.
 */
public abstract class JsbtFileManager {
  private final Project myProject;
  private final JsbtService myService;
  private final Map<VirtualFile, JsbtFileStructure> myStructures = new LinkedHashMap<>();
  private final List<JsbtFileListener> myListeners = new CopyOnWriteArrayList<>();
  private volatile boolean myDetectionDone;
  private volatile JsbtSortingMode mySortingMode = JsbtSortingMode.DEFINITION_ORDER;

  protected JsbtFileManager(@NotNull Project project, @NotNull JsbtService service) {
    myProject = project;
    myService = service;
  }

  @NotNull
  public List<VirtualFile> getBuildfiles() {
    synchronized (myStructures) {
      return new ArrayList<>(myStructures.keySet());
    }
  }

  public boolean hasBuildfiles() {
    synchronized (myStructures) {
      return !myStructures.isEmpty();
    }
  }

  @Nullable
  public JsbtFileStructure getCachedStructure(@NotNull VirtualFile buildfile) {
    synchronized (myStructures) {
      return myStructures.get(buildfile);
    }
  }

  /** Adds the buildfile with no tasks listed yet and tells the listeners; a buildfile added already is selected instead. */
  public void addBuildfile(@NotNull VirtualFile buildfile) {
    boolean added;
    synchronized (myStructures) {
      added = !myStructures.containsKey(buildfile);
      if (added) {
        myStructures.put(buildfile, myService.createEmptyFileStructure(buildfile));
      }
    }
    for (JsbtFileListener listener : myListeners) {
      if (added) {
        listener.onBuildfileAdded(buildfile);
      }
      else {
        listener.onBuildfileSelected(buildfile);
      }
    }
  }

  /** Removes the buildfile and tells the listeners; a buildfile not added is ignored. */
  public void removeBuildfile(@NotNull VirtualFile buildfile) {
    boolean removed;
    synchronized (myStructures) {
      removed = myStructures.remove(buildfile) != null;
    }
    if (removed) {
      for (JsbtFileListener listener : myListeners) {
        listener.onBuildfileRemoved(buildfile);
      }
    }
  }

  /** Keeps the structure as its buildfile's, without telling the listeners (for restoring saved state). */
  protected void addBuildfileStructure(@NotNull JsbtFileStructure structure) {
    synchronized (myStructures) {
      myStructures.put(structure.getBuildfile(), structure);
    }
  }

  protected void clearAllBuildfiles() {
    synchronized (myStructures) {
      myStructures.clear();
    }
  }

  public boolean isDetectionDone() {
    return myDetectionDone;
  }

  public void setDetectionDone() {
    myDetectionDone = true;
  }

  @NotNull
  public JsbtSortingMode getSortingMode() {
    return mySortingMode;
  }

  public void setSortingMode(@NotNull JsbtSortingMode sortingMode) {
    if (mySortingMode != sortingMode) {
      mySortingMode = sortingMode;
      for (JsbtFileListener listener : myListeners) {
        listener.onSortingModeChanged(sortingMode);
      }
    }
  }

  /** Adds the listener, until it is removed or the parent disposable, if any, is disposed. */
  public void addListener(@NotNull JsbtFileListener listener, @Nullable Disposable parentDisposable) {
    myListeners.add(listener);
    if (parentDisposable != null) {
      Disposer.register(parentDisposable, () -> removeListener(listener));
    }
  }

  public void addListener(@NotNull JsbtFileListener listener) {
    addListener(listener, null);
  }

  public void removeListener(@NotNull JsbtFileListener listener) {
    myListeners.remove(listener);
  }

  /** Whether unsaved documents are saved before a fetch, so that the build tool reads the text shown in the editors. */
  protected boolean shouldSaveAllDocumentBeforeFetch() {
    return true;
  }

  /**
   * Lists the buildfile's tasks on a pooled thread and keeps the structure; the consumer gets the structure, or the
   * failure, on the dispatch thread.
   */
  public void fetchStructure(@NotNull VirtualFile buildfile, @NotNull CatchingConsumer<JsbtFileStructure, JsbtTaskFetchException> consumer) {
    if (shouldSaveAllDocumentBeforeFetch()) {
      FileDocumentManager.getInstance().saveAllDocuments();
    }
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        JsbtFileStructure structure = myService.fetchBuildfileStructure(myProject, buildfile);
        synchronized (myStructures) {
          if (myStructures.containsKey(buildfile)) {
            myStructures.put(buildfile, structure);
          }
        }
        ApplicationManager.getApplication().invokeLater(() -> consumer.consume(structure));
      }
      catch (JsbtTaskFetchException e) {
        ApplicationManager.getApplication().invokeLater(() -> consumer.consume(e));
      }
    });
  }
}
