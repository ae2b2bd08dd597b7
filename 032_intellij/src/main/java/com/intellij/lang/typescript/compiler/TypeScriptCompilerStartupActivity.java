/*
 * Runs when a project opens: it starts the TypeScript compiler service if compiling is enabled,
 * then subscribes two listeners that live as long as the project. The file-system listener sorts
 * each batch of local events. TypeScript files go to a list of stale cache paths and a compile
 * queue, config files go to a set, and any directory event forces a full clean. Clean commands are
 * sent before files are queued. The editor listener acts when a compilable file is selected: on a
 * pooled thread in smart mode, it either resets caches and restarts highlighting when the PSI has
 * changed since its last check, or compiles the file with unsaved content. Both listeners re-read
 * the settings on each event and do nothing unless compiling is enabled and tracking file changes.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.lang.javascript.compiler.JSLanguageExternalCompiler;
import com.intellij.lang.javascript.compiler.JSLanguageExternalCompilerImpl;
import com.intellij.lang.typescript.compiler.protocol.commands.TypeScriptCompilerCommandClean;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManagerAdapter;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

public class TypeScriptCompilerStartupActivity implements StartupActivity {

  @Override
  public void runActivity(@NotNull final Project project) {
    // The default template project and disposed projects get no listeners.
    if (project.isDefault() || project.isDisposed()) {
      return;
    }

    // Read once here but queried on each event, so toggling the options takes effect without
    // re-subscribing.
    final TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);

    if (settings.isCompilerEnabled()) {
      // Requests the service up front so it exists before any event arrives.
      initAndGetService(project);
    }

    // Connecting with the project as parent disconnects the listener when the project is disposed.
    project.getMessageBus().connect(project).subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener.Adapter() {
      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        if (!settings.isCompilerEnabled() || !settings.isTrackFileSystemChanges() || project.isDisposed()) {
          return;
        }

        // Created only on the first TypeScript file event, so they stay null for batches that have
        // none.
        List<String> filesToRemoveFromCompilerCache = null;
        List<VirtualFile> filesToCompile = null;

        boolean cleanAllCache = false;
        Collection<VirtualFile> changedConfigs = null;
        boolean hasCreateEvent = false;
        for (VFileEvent event : events) {
          // Events from non-local file systems are ignored.
          if (!(event.getFileSystem() instanceof LocalFileSystem)) {
            continue;
          }
          VirtualFile file = event.getFile();
          if (file == null) {
            continue;
          }
          if (!file.isDirectory()) {
            FileType fileType = file.getFileType();
            if (TypeScriptCompilerSettings.acceptFileType(fileType)) {
              // Remembers whether the batch added a TypeScript file, for the full-clean rule
              // below.
              hasCreateEvent |= event instanceof VFileCreateEvent || event instanceof VFileCopyEvent;
              JSLanguageExternalCompilerImpl.LOGGER.debug("event " + event.getClass() + " file " + file.toString() + event.getRequestor());
              if (filesToRemoveFromCompilerCache == null) {
                filesToRemoveFromCompilerCache = ContainerUtil.newArrayList();
              }
              if (filesToCompile == null) {
                filesToCompile = ContainerUtil.newArrayList();
              }
              // One event may go through several handlers: a move both adds its old path for
              // removal and queues the file.
              processDeleteFile(event, filesToRemoveFromCompilerCache);
              processRenamedFiles(event, filesToRemoveFromCompilerCache);
              processMovedFiles(event, filesToRemoveFromCompilerCache, filesToCompile);
              processCreateAndChangeFiles(event, filesToCompile);
            } else if (TypeScriptCompilerConfigUtil.isConfig(file, fileType)) {
              if (changedConfigs == null) {
                changedConfigs = ContainerUtil.newHashSet();
              }
              changedConfigs.add(file);
            }
          } else {
            // Any event on a directory forces a full clean, and its contents are not examined one
            // by one.
            cleanAllCache = true;
          }
        }


        // && binds tighter than ||: a full clean happens on a directory event, or on a create or
        // copy while the compiler runs from a config (flag set, or "-p" style tokens in its
        // parameters). Otherwise a partial clean is sent only if stale paths were collected.
        if (cleanAllCache || hasCreateEvent && hasConfigParameter(settings)) {
          initAndGetService(project).sendCleanCommandToCompiler(new TypeScriptCompilerCommandClean(true));
        } else if (!ContainerUtil.isEmpty(filesToRemoveFromCompilerCache)) {
          initAndGetService(project).sendCleanCommandToCompiler(new TypeScriptCompilerCommandClean(false));
        }

        if (changedConfigs != null) {
          for (VirtualFile config : changedConfigs) {
            // One clean command per changed config, addressed by that config's compiler id.
            initAndGetService(project).sendCleanCommandToCompiler(new TypeScriptCompilerCommandClean(TypeScriptCompilerConfigUtil.getCompilerIdForConfig(config)));
          }
        }

        if (!ContainerUtil.isEmpty(filesToCompile)) {
          // Queued after any clean commands from the same batch.
          initAndGetService(project).addFileToCompileQueue(filesToCompile);
        }
      }
    });

    project.getMessageBus().connect(project).subscribe(
      FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerAdapter() {
      // The last PSI modification count this listener acted on; it starts at 0, so the first
      // selection takes the reset branch unless the tracker is also 0.
      private final AtomicLong modificationCounter = new AtomicLong();

      @Override
      public void selectionChanged(@NotNull final FileEditorManagerEvent event) {

        if (!settings.isCompilerEnabled() || !settings.isTrackFileSystemChanges() || project.isDisposed()) {
          return;
        }

        final VirtualFile file = event.getNewFile();
        if (shoudSkipProcessing(file, project)) {
          return;
        }

        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
          @Override
          public void run() {
            DumbService.getInstance(project).runReadActionInSmartMode(new Runnable() {
              @Override
              public void run() {
                long currentNumber = modificationCounter.get();
                long globalValue = PsiManager.getInstance(project).getModificationTracker().getModificationCount();
                // Example: counter 5, tracker 7. The CAS sets 7, caches are reset and highlighting
                // restarts. A later switch with the tracker still at 7 compiles instead. The CAS
                // lets only one of several racing tasks do the reset.
                if (currentNumber != globalValue && modificationCounter.compareAndSet(currentNumber, globalValue)) {
                  TypeScriptCompilerService.getService(project).resetCompilerCaches();
                  PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
                  if (psiFile != null) {
                    DaemonCodeAnalyzer.getInstance(project).restart(psiFile);
                  }
                } else {
                  FileDocumentManager manager = FileDocumentManager.getInstance();
                  Document document = manager.getCachedDocument(file);
                  // Uses an open document's stamp so unsaved edits count; otherwise uses the
                  // file's own modification count.
                  long timestamp = document == null ? file.getModificationCount() : document.getModificationStamp();
                  TypeScriptCompilerService.getService(project).compile(
                    TypeScriptCompileInfoBuilder.createCompilerInputWithUnSavedFiles(project, file, true, timestamp));
                }
              }
            });
          }
        });
      }
    });
  }

  /**
   * Skips null, non-TypeScript, non-local or invalid files, files outside the compile scope, and
   * files marked as generated compiler output.
   */
  private static boolean shoudSkipProcessing(VirtualFile file, @NotNull Project project) {
    return file == null ||
           !TypeScriptCompilerSettings.acceptFileType(file.getFileType()) ||
           !file.isInLocalFileSystem() ||
           !file.isValid() ||
           !TypeScriptCompilerService.getCompileScope(project).accept(file) ||
           null != file.getUserData(JSLanguageExternalCompiler.GENERATED_FILE_MARKER);
  }

  private static boolean hasConfigParameter(@NotNull TypeScriptCompilerSettings settings) {
    if (settings.isUseConfigForCompiler()) {
      return true;
    }
    String params = settings.getTypeScriptCompilerParams();
    if (StringUtil.isEmpty(params)) {
      return false;
    }

    // ParametersListUtil.parse splits the parameter string into separate arguments before each one
    // is compared.
    for (String string : ParametersListUtil.parse(params)) {
      if (!StringUtil.isEmpty(string)) {
        if (ArrayUtil.contains(string, TypeScriptCompilerSettings.CONFIG_PARAMS)) {
          return true;
        }
      }
    }

    return false;
  }

  private static void processDeleteFile(VFileEvent event, List<String> files) {
    if (event instanceof VFileDeleteEvent) {
      VirtualFile file = event.getFile();
      // Delete events carry a file; the caller has already skipped null files.
      assert file != null;
      files.add(TypeScriptCompilerService.normalizeNameAndPath(file));
    }
  }

  private static void processMovedFiles(VFileEvent event, List<String> pathsToRemove, List<VirtualFile> pathsToCompile) {
    if (event instanceof VFileMoveEvent) {
      VFileMoveEvent moveEvent = (VFileMoveEvent)event;
      // The old location is dropped from the caches and the file is queued under its new location.
      pathsToRemove.add(TypeScriptCompilerService.normalizeNameAndPath(moveEvent.getOldPath()));
      pathsToCompile.add(moveEvent.getFile());
    }
  }

  private static void processRenamedFiles(VFileEvent event, List<String> files) {
    // Only name changes count; the old path is added as it is, and the renamed file is not queued
    // here.
    if (event instanceof VFilePropertyChangeEvent && ((VFilePropertyChangeEvent)event).getPropertyName().equals("name")) {
      files.add(((VFilePropertyChangeEvent)event).getOldPath());
    }
  }

  private static void processCreateAndChangeFiles(VFileEvent event, List<VirtualFile> files) {
    if (event instanceof VFileCreateEvent
        || event instanceof VFileCopyEvent
        || event instanceof VFileContentChangeEvent) {
      // Created, copied and edited files are all compiled.
      files.add(event.getFile());
    }
  }

  /**
   * Each call fetches the service from the project.
   */
  private static TypeScriptCompilerService initAndGetService(Project project) {
    return TypeScriptCompilerService.getService(project);
  }
}
