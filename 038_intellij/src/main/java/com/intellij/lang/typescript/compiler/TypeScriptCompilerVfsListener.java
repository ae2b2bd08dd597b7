/*
 * Turns batches of local file system changes into work for the TypeScript compiler service: cache
 * clean commands and lists of TypeScript files to reprocess. afterImpl scans each batch once and
 * sorts events into changed .ts/.tsx files, changed JSON files of the TypeScript config type, and
 * a flag for deleted directories or generated files. afterProcessing turns these into service
 * calls. Each call is queued on one executor and runs inside a read action, and it is skipped once
 * the project is being disposed, so the file system callback itself never calls the service.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.TypeScriptServiceCommandClean;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigFileType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.util.ArrayUtil;
import com.intellij.util.SmartList;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.EdtExecutorService;
import com.intellij.util.concurrency.SequentialTaskExecutor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

final class TypeScriptCompilerVfsListener implements BulkFileListener {

  @NotNull
  private final ExecutorService myExecutorService;
  @NotNull
  private final TypeScriptCompilerSettings mySettings;
  @NotNull
  private final Project myProject;
  @NotNull
  private final ProjectFileIndex myFileIndex;

  TypeScriptCompilerVfsListener(@NotNull Project project, @NotNull TypeScriptCompilerSettings settings) {
    mySettings = settings;
    myFileIndex = ProjectFileIndex.SERVICE.getInstance(project);
    myProject = project;
    // In unit-test mode, work goes to the EDT executor. Otherwise a sequential pool executor runs
    // the queued tasks one at a time, in the order they were submitted.
    myExecutorService = ApplicationManager.getApplication().isUnitTestMode() ? 
                        EdtExecutorService.getInstance() :
                        SequentialTaskExecutor.createSequentialApplicationPoolExecutor(
                          "TypeScript VFS Events Processing");
  }
  
  @Override
  public void after(@NotNull List<? extends VFileEvent> events) {
    afterImpl(events);
  }

  private void afterImpl(@NotNull List<? extends VFileEvent> events) {
    // With the service turned off, nothing is collected or queued for the batch.
    if (!mySettings.useService()) {
      return;
    }

    List<VirtualFile> filesToProcess = null;
    boolean cleanAllCache = false;
    Collection<VirtualFile> changedConfigs = null;

    boolean hasCreateTsFileEvent = false;
    
    for (VFileEvent event : events) {
      // Only events on the local file system that carry a file are considered.
      if (!(event.getFileSystem() instanceof LocalFileSystem)) continue;
      VirtualFile file = event.getFile();
      if (file == null) continue;

      boolean isDeleteEvent = event instanceof VFileDeleteEvent;
      
      // Deleting a directory, or a file marked as generated by the language service, forces a full
      // clean, and the event is not examined further. Deleting an ordinary .ts file falls through,
      // but fillCreateAndChangeFiles ignores delete events, so such an event is only logged.
      if (isDeleteEvent
          && (Boolean.TRUE.equals(file.getUserData(JSLanguageServiceQueue.GENERATED_FILE_MARKER)) || file.isDirectory())) {
        cleanAllCache = true;
        continue;
      }

      // Any other directory event, such as a creation, is ignored.
      if (file.isDirectory()) continue;

      CharSequence sequence = file.getNameSequence();
      if (isTypeScriptFile(sequence)) {
        logTypeScriptEvent(event, file);
        // A created or copied TypeScript file later forces a full clean, but only when the service
        // options name a config parameter.
        hasCreateTsFileEvent |= (event instanceof VFileCreateEvent) || (event instanceof VFileCopyEvent);
        if (filesToProcess == null) filesToProcess = new SmartList<>();
        fillCreateAndChangeFiles(filesToProcess, event);
      }
      else if (isConfigFile(sequence)) {
        // A set is used so a config changed several times in one batch gets only one clean
        // command.
        if (changedConfigs == null) changedConfigs = new THashSet<>();
        changedConfigs.add(file);
      }
    }

    afterProcessing(filesToProcess == null ? ContainerUtil.emptyList() : filesToProcess,
                    changedConfigs == null ? ContainerUtil.emptyList() : changedConfigs,
                    cleanAllCache,
                    hasCreateTsFileEvent
    );
  }

  private void afterProcessing(@NotNull List<VirtualFile> filesToProcess,
                               @NotNull Collection<VirtualFile> changedConfigs,
                               boolean cleanAllCache,
                               boolean hasCreateTsFileEvent) {
    // The full clean takes precedence. For example, a batch that edits a tsconfig file and deletes
    // a directory sends one clean(true) and no per-config command.
    if (!changedConfigs.isEmpty() || cleanAllCache || hasCreateTsFileEvent && hasConfigParameter(mySettings)) {
      executeRunnableInReadAction(() -> {
        if (cleanAllCache || hasCreateTsFileEvent && hasConfigParameter(mySettings)) {
          TypeScriptCompilerService.sendCleanCommand(myProject, new TypeScriptServiceCommandClean(true));
        } else if (!changedConfigs.isEmpty()) {
          for (VirtualFile config : changedConfigs) {
            // Configs outside the project content are skipped. Each remaining config is cleaned
            // separately, keyed by its config id.
            if (!myFileIndex.isInContent(config)) continue;
            String configId = TypeScriptCompilerConfigUtil.getConfigIdByConfig(config);
            TypeScriptCompilerService.sendCleanCommand(myProject, new TypeScriptServiceCommandClean(configId));
          }
        }
      });
    }

    if (!ContainerUtil.isEmpty(filesToProcess)) {
      executeRunnableInReadAction(() -> {
        // Content filtering runs here, under the read action on the executor, rather than in the
        // callback. The filtered list can be empty and is still passed to the service.
        List<VirtualFile> filteredForProject = StreamEx.of(filesToProcess).filter(el -> myFileIndex.isInContent(el)).toList();
        TypeScriptCompilerService.processVfsChangesForFiles(myProject, filteredForProject);
      });
    }
  }

  /**
   * Disposal is checked before the read lock is taken, and again inside it, because disposal can
   * begin while the task waits for the lock.
   */
  private void executeRunnableInReadAction(@NotNull ThrowableRunnable<RuntimeException> runnable) {
    myExecutorService.execute(() -> {
      if (myProject.isDisposedOrDisposeInProgress()) {
        return;
      }
      ReadAction.run(() -> {
        if (!myProject.isDisposedOrDisposeInProgress()) {
          runnable.run();
        }
      });
    });
  }

  private static void logTypeScriptEvent(@NotNull VFileEvent event, @NotNull VirtualFile file) {
    if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) {
      JSLanguageServiceQueue.LOGGER.debug("TypeScript Vfs Events Processing: " + event.getClass() + " file " + file + " " + event.getRequestor());
    }
  }

  private static boolean isConfigFile(@NotNull CharSequence fileNameSequence) {
    // The cheap suffix check runs first, so FileTypeManager is consulted only for .json names.
    if (!StringUtil.endsWith(fileNameSequence, ".json")) return false;
    return FileTypeManager.getInstance().getFileTypeByFileName(fileNameSequence) instanceof TypeScriptConfigFileType;
  }

  private static boolean isTypeScriptFile(@NotNull CharSequence sequence) {
    // Suffix match only: "a.d.ts" and "b.tsx" match, while "c.mts" does not.
    return StringUtil.endsWith(sequence, ".ts") || StringUtil.endsWith(sequence, ".tsx");
  }
  
  private static boolean hasConfigParameter(@NotNull TypeScriptCompilerSettings settings) {
    // A disabled service counts as having a config parameter.
    if (!settings.useService()) return true;
    String serviceOptions = settings.getDefaultServiceOptions();
    if (StringUtil.isEmpty(serviceOptions)) return false;
    // The options are split like a command line, so "--p x" yields two parameters. Each one is
    // compared exactly against CONFIG_PARAMS.
    for (String param : (ParametersListUtil.parse(serviceOptions))) {
      if (StringUtil.isEmpty(param)) continue;
      if (ArrayUtil.contains(param, TypeScriptCompilerSettings.CONFIG_PARAMS)) {
        return true;
      }
    }
    return false;
  }
  
  private static void fillCreateAndChangeFiles(@NotNull List<? super VirtualFile> filesToUpdateState,
                                               @NotNull VFileEvent event) {
    // Move, rename, property change and delete events add nothing to the list.
    if (event instanceof VFileCreateEvent
        || event instanceof VFileCopyEvent
        || event instanceof VFileContentChangeEvent
      ) {
      filesToUpdateState.add(event.getFile());
    } 
  }

}
