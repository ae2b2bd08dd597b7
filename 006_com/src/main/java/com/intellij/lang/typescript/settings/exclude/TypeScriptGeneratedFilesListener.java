/*
 * Keeps the per-project exclusion of compiled TypeScript output in step with file-system changes.
 * prepareChange scans each VFS event before it is applied: creating, copying, moving or renaming a
 * TypeScript source collects its same-named .js, .jsx, .d.ts and map siblings for exclusion, and a
 * created or copied output file that sits beside a TypeScript source is excluded itself. Deleting,
 * moving or renaming a source away yields path strings to un-exclude. The returned applier runs
 * after the change, resolves the collected files and hands both lists to TypeScriptExcludeManager
 * of every open project, refreshing a project only when its manager reports a change.
 */
package com.intellij.lang.typescript.settings.exclude;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.AsyncFileListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptGeneratedFilesListener implements AsyncFileListener {

  /**
   * excludedFiles holds suppliers because a created or copied file has no VirtualFile until the
   * change is applied; unExcludedFiles holds path strings because deleted or moved-away files
   * cannot be looked up afterwards.
   */
  private static final class ExcludeState {
    Collection<Supplier<VirtualFile>> excludedFiles = new SmartList<>();
    Collection<String> unExcludedFiles = new SmartList<>();
  }

  @Override
  public @Nullable ChangeApplier prepareChange(@NotNull List<? extends VFileEvent> events) {
    final ExcludeState excludeState = getFilesToExclude(events);

    // A null applier means no event in the batch touched TypeScript outputs, so no after-change
    // work is scheduled.
    return excludeState != null
           ? new ChangeApplier() {
      @Override
      public void afterVfsChange() {
        // Suppliers are resolved only now, after the VFS change; any that find no file return null
        // and are dropped by mapNotNull.
        List<VirtualFile> excluded = ContainerUtil.mapNotNull(excludeState.excludedFiles, el -> el.get());

        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
          ProjectFileIndex index = ProjectFileIndex.getInstance(project);
          // Each project receives only the valid files inside its own content, while the
          // un-exclude paths go unfiltered to every open project.
          List<VirtualFile> excludedFiles = StreamEx.of(excluded).filter(el -> el.isValid() && index.isInContent(el)).toList();
          if (!excludedFiles.isEmpty() || !excludeState.unExcludedFiles.isEmpty()) {
            TypeScriptExcludeManager generatedFilesManager = TypeScriptExcludeManager.getInstance(project);
            // The non-short-circuit | makes addFiles run even when removeFiles already returned
            // true; with || the additions would be skipped whenever something was removed.
            if (generatedFilesManager.removeFiles(excludeState.unExcludedFiles) |
                generatedFilesManager.addFiles(excludedFiles)) {
              TypeScriptGeneratedFilesStartupActivity.updateProject(project, generatedFilesManager);
            }
          }
        }
      }
    }
           : null;
  }

  /**
   * Returns null when no event produced anything; otherwise one ExcludeState, created lazily,
   * accumulates results from all events without removing duplicates.
   */
  private static @Nullable ExcludeState getFilesToExclude(@NotNull List<? extends VFileEvent> events) {
    ExcludeState state = null;
    for (VFileEvent event : events) {
      Collection<Supplier<VirtualFile>> toExclude = Collections.emptyList();
      Collection<String> unExclude = Collections.emptyList();
      if (event instanceof VFileCreateEvent) {
        toExclude = processCreateEvent(event);
      }
      else if (event instanceof VFileCopyEvent) {
        toExclude = processCopyEvent(event);
      }
      else if (event instanceof VFileDeleteEvent) {
        unExclude = processDeleteEvent(event);
      }
      else if (event instanceof VFileMoveEvent) {
        // A move un-excludes outputs recorded under the old parent and excludes existing outputs
        // under the new parent, keyed by the unchanged file name.
        VirtualFile file = event.getFile();
        if (file != null) {
          VirtualFile oldParent = ((VFileMoveEvent)event).getOldParent();
          String fileName = file.getName();
          if (oldParent != null) {
            unExclude = getSiblingFilesToUnExclude(fileName, oldParent);
          }
          VirtualFile newParent = ((VFileMoveEvent)event).getNewParent();
          toExclude = getSiblingFilesToExclude(fileName, newParent);
        }
      }
      else if (event instanceof VFilePropertyChangeEvent && ((VFilePropertyChangeEvent)event).isRename()) {
        VirtualFile file = event.getFile();
        VirtualFile parent = file != null ? file.getParent() : null;
        if (parent != null) {
          // For a rename event the old and new values are the file names as strings, so both
          // lookups use the same parent directory.
          String oldName = (String)((VFilePropertyChangeEvent)event).getOldValue();
          String newName = (String)((VFilePropertyChangeEvent)event).getNewValue();
          unExclude = getSiblingFilesToUnExclude(oldName, parent);
          toExclude = getSiblingFilesToExclude(newName, parent);
        }
      }

      if (!toExclude.isEmpty()) {
        if (state == null) {
          state = new ExcludeState();
        }
        state.excludedFiles.addAll(toExclude);
      }
      if (!unExclude.isEmpty()) {
        if (state == null) {
          state = new ExcludeState();
        }
        state.unExcludedFiles.addAll(unExclude);
      }
    }

    return state;
  }

  /**
   * A null parent is passed through and handled by getSiblingFilesToUnExclude, which returns an
   * empty list for it.
   */
  private static Collection<String> processDeleteEvent(VFileEvent event) {
    VirtualFile tsCandidate = event.getFile();
    if (tsCandidate != null) {
      return getSiblingFilesToUnExclude(tsCandidate.getName(), tsCandidate.getParent());
    }

    return Collections.emptyList();
  }

  private static @NotNull Collection<Supplier<VirtualFile>> processCopyEvent(@NotNull VFileEvent event) {
    String name = ((VFileCopyEvent)event).getNewChildName();
    VirtualFile parent = ((VFileCopyEvent)event).getNewParent();
    // If the copy itself is an output file with a TypeScript source beside it in the target
    // directory, the copy is excluded and looked up by the event path once it exists; otherwise
    // the copy is treated as a possible source.
    if (shouldExcludeFile(name, parent)) {
      return Collections.singletonList(() -> event.getFileSystem().findFileByPath(event.getPath()));
    }

    return getSiblingFilesToExclude(name, parent);
  }

  private static @NotNull Collection<Supplier<VirtualFile>> processCreateEvent(@NotNull VFileEvent event) {
    String name = ((VFileCreateEvent)event).getChildName();
    VirtualFile parent = ((VFileCreateEvent)event).getParent();
    if (shouldExcludeFile(name, parent)) {
      // The supplier defers getFile() until after the change, when the created file can be found.
      return Collections.singleton(() -> event.getFile());
    }

    return getSiblingFilesToExclude(name, parent);
  }

  /**
   * Only siblings that already exist at event time are collected, and each supplier repeats the
   * lookup later; for "app.ts" in a directory holding app.js and app.js.map, two suppliers result.
   */
  private static @NotNull List<Supplier<VirtualFile>> getSiblingFilesToExclude(@NotNull String tsFileName, @Nullable VirtualFile directory) {
    if (directory == null) return Collections.emptyList();
    String tsExtension = JSFileReference.findExtension(tsFileName, TypeScriptUtil.TYPESCRIPT_EXTENSIONS_WITHOUT_DTS);
    if (tsExtension == null) return Collections.emptyList();

    CharSequence fileNameWithoutExtension = TypeScriptUtil.getNameWithoutExtension(tsFileName, tsExtension);

    SmartList<Supplier<VirtualFile>> objects = new SmartList<>();
    for (String ext : TypeScriptGeneratedFilesStartupActivity.JS_AND_DTS_EXTENSIONS) {
      if (directory.findChild(fileNameWithoutExtension + ext) != null) {
        objects.add(() -> directory.findChild(fileNameWithoutExtension + ext));
      }
    }

    return objects;
  }

  /**
   * Unlike the exclude side, this does not check existence, because the files may already be gone;
   * "app.ts" yields directoryString/app plus each of the five extensions, in the string form used
   * by TypeScriptExcludeManager.mapToString.
   */
  private static @NotNull List<String> getSiblingFilesToUnExclude(@NotNull String tsFileName, @Nullable VirtualFile directory) {
    if (directory == null) return Collections.emptyList();
    String tsExtension = JSFileReference.findExtension(tsFileName, TypeScriptUtil.TYPESCRIPT_EXTENSIONS_WITHOUT_DTS);
    if (tsExtension == null) return Collections.emptyList();

    CharSequence fileNameWithoutExtension = TypeScriptUtil.getNameWithoutExtension(tsFileName, tsExtension);
    List<String> objects = new ArrayList<>(TypeScriptGeneratedFilesStartupActivity.JS_AND_DTS_EXTENSIONS.length);
    String directoryString = TypeScriptExcludeManager.mapToString(directory);
    for (String ext : TypeScriptGeneratedFilesStartupActivity.JS_AND_DTS_EXTENSIONS) {
      objects.add(directoryString + '/' + fileNameWithoutExtension + ext);
    }

    return objects;
  }

  /**
   * True when the name carries one of the output extensions and a file with the same base name and
   * a TypeScript extension exists in the directory, e.g. "app.js" next to "app.ts".
   */
  public static boolean shouldExcludeFile(@NotNull String name, @Nullable VirtualFile directory) {
    if (directory == null) return false;

    String jsExtension = JSFileReference.findExtension(name, TypeScriptGeneratedFilesStartupActivity.JS_AND_DTS_EXTENSIONS);
    if (jsExtension == null) return false;

    CharSequence jsFileNameWithoutExtension = TypeScriptUtil.getNameWithoutExtension(name, jsExtension);
    for (String ext : TypeScriptUtil.TYPESCRIPT_EXTENSIONS_WITHOUT_DTS) {
      VirtualFile child = directory.findChild(jsFileNameWithoutExtension + ext);
      if (child != null) {
        return true;
      }
    }

    return false;
  }
}
