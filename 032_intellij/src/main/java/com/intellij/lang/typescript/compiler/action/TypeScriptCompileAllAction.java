/*
 * Compiles the project's TypeScript in a cancellable background task and shows the collected
 * results in the compiler tool window. actionPerformed saves all documents, resolves the target
 * files through getFiles, then hands off to runCompile. runCompile takes one of two paths: it
 * compiles each tsconfig when the settings ask for config-based compilation and canSkipIterateAll
 * allows it, or else it walks individual files through iterateFilesForCompile. Along the file
 * path, a set of already-compiled paths, filled from what the compiler reports, lets later files
 * be skipped. A clean command is sent to the compiler before every compile.
 */
package com.intellij.lang.typescript.compiler.action;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResult;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResultContainer;
import com.intellij.lang.javascript.compiler.ui.JSLanguageCompilerToolWindowManager;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.lang.typescript.compiler.TypeScriptCompileInfo;
import com.intellij.lang.typescript.compiler.TypeScriptCompileInfoBuilder;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.protocol.commands.TypeScriptCompilerCommandClean;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;

import icons.JavaScriptLanguageIcons;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompileAllAction extends AnAction {
  /**
   * Debug messages about skip and compile decisions are built only when debug logging is enabled
   * for this category.
   */
  public static final Logger LOGGER = Logger.getInstance("#com.intellij.lang.javascript.compiler.JSLanguageExternalCompilerImpl");

  /**
   * A single clean command instance is reused and sent before every config or file compile.
   */
  private TypeScriptCompilerCommandClean myCommandClean = new TypeScriptCompilerCommandClean(false);

  public TypeScriptCompileAllAction() {
    super(JSBundle.message("typescript.compiler.action.compile.all"), JSBundle.message("typescript.compiler.action.compile.all.description"),
          JavaScriptLanguageIcons.Typescript.CompileCurrentFile2);
  }

  public TypeScriptCompileAllAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
    super(text, description, icon);
  }

  /**
   * The base iterateFilesForCompile never reads this array, so returning null here means the whole
   * compile scope is scanned.
   */
  @Nullable
  protected VirtualFile[] getFiles(Project project, DataContext dataContext) {
    return null;
  }

  /**
   * All documents are saved first so the compiler sees the editor contents. The target files are
   * read from the event's data context before the background task starts, and the task only uses
   * the array captured here.
   */
  public synchronized void actionPerformed(final AnActionEvent anActionEvent) {
    FileDocumentManager.getInstance().saveAllDocuments();

    final Project project = anActionEvent.getProject();
    if (project == null) return;
    final VirtualFile[] files = getFiles(project, anActionEvent.getDataContext());

    ProgressManager.getInstance().run(new Task.Backgroundable(project, "Compiling TypeScript Files", true) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        // A cancel raised through checkCanceled anywhere below ends the task quietly instead of
        // reporting an error.
        try {
          indicator.checkCanceled();
          runCompile(indicator, project, files);
        }
        catch (ProcessCanceledException ignore) {
        }
      }
    });
  }

  protected boolean canSkipIterateAll() {
    return true;
  }

  /**
   * Results are gathered into one collection and reported once at the end, even when iteration
   * stopped early because a compile failed.
   */
  protected void runCompile(@NotNull final ProgressIndicator indicator, final Project project, @Nullable final VirtualFile[] files) {
    // A linked hash set keeps results in the order they were produced and drops any result equal
    // to one already added.
    final Collection<JSLanguageCompilerResult> infos = ContainerUtil.newLinkedHashSet();
    final TypeScriptCompilerService compilerService = TypeScriptCompilerService.getService(project);

    final GlobalSearchScope scope = TypeScriptCompilerService.getCompileScope(project);
    final TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(project);

    // Config mode compiles every tsconfig and returns without looking at individual files, so
    // mainOnly and processedFiles play no part here.
    if (canSkipIterateAll() && settings.isUseConfigForCompiler()) {
      processConfigs(project, indicator, compilerService, infos);
      indicator.checkCanceled();
      logErrors(infos, compilerService);
      return;
    }

    final boolean mainOnly = settings.isUseMainFile();
    final Set<String> processedFiles = ContainerUtil.newHashSet();
    iterateFilesForCompile(project, indicator, new Processor<VirtualFile>() {
      @Override
      public boolean process(VirtualFile file) {
        indicator.checkCanceled();
        if (TypeScriptCompilerSettings.acceptFileType(file.getFileType()) && scope.accept(file) &&
            !JSLibraryUtil.isProbableLibraryFile(file)) {
          // The set is empty until the first successful compile, so the first accepted file is
          // always compiled.
          if (processedFiles.size() > 0) {
            String path = file.getCanonicalPath();
            if (path != null) {
              String independentName = FileUtil.toSystemIndependentName(path);
              // For example, if compiling a.ts reports a.ts and b.ts as compiled, then b.ts is
              // skipped when iteration reaches it, because its system-independent path is already
              // in the set.
              if (processedFiles.contains(independentName)) {
                if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug("Action Compile: skip compile for " + file.getName());
                }
                return true; // file already compiled
              }
              if (mainOnly) {
                infos.add(new JSLanguageCompilerResult(JSBundle.message("typescript.compiler.action.no.compile.message"), path,
                                                       "warning",
                                                       0, 0));
                if (LOGGER.isDebugEnabled()) {
                  LOGGER.debug("Action Compile: skip and warning no compile for " + file.getName());
                }
                return true;
              }
            }
          }
          // A false return from compileFile, after an exception, stops the whole iteration.
          return compileFile(project, file, indicator, compilerService, infos, processedFiles);
        }
        return true;
      }
    }, files);

    indicator.checkCanceled();
    logErrors(infos, compilerService);
  }

  /**
   * If there is no tool window manager, nothing is shown. Otherwise the manager is initialised and
   * filled on the UI thread through invokeLater.
   */
  private void logErrors(final Collection<JSLanguageCompilerResult> infos, TypeScriptCompilerService compilerService) {
    final JSLanguageCompilerToolWindowManager manager = compilerService.getToolWindowManager();
    if (manager == null) return;

    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        manager.init();
        logErrors(manager, infos);
      }
    });
  }

  /**
   * Configs are fetched under a read lock, but compiling happens after the lock is released
   * because each compile can block for up to 60 seconds. The loop stops at the first config that
   * fails.
   */
  protected void processConfigs(final Project project, final ProgressIndicator indicator, final TypeScriptCompilerService service,
                                final Collection<JSLanguageCompilerResult> infos) {
    final AccessToken token = ApplicationManager.getApplication().acquireReadActionLock();
    Collection<TypeScriptConfig> configs;
    try {
      configs = TypeScriptConfigService.Provider.getConfigFiles(project);
    }
    finally {
      token.finish();
    }
    for (TypeScriptConfig config : configs) {
      if (!compileConfig(project, indicator, service, config, infos)) break;
    }
  }

  protected boolean compileConfig(Project project, ProgressIndicator indicator, TypeScriptCompilerService service, TypeScriptConfig config,
                                  Collection<JSLanguageCompilerResult> infos) {
    indicator.checkCanceled();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Action Compile: do compile for " + config.getConfigFile().getName());
    }
    try {
      indicator.setText2(JSBundle.message("typescript.compiler.action.compile.all.clean"));
      service.sendCleanCommandToCompiler(myCommandClean);

      indicator.setText2(JSBundle.message("typescript.compiler.action.compile.all.compile.config", config.getConfigFile().getPath()));
      TypeScriptCompileInfo info = TypeScriptCompileInfoBuilder.createCompilerInputForConfig(project, config);
      final Future<JSLanguageCompilerResultContainer> compile = service.compile(info);
      if (compile != null) {
        // Waits at most 60 seconds; a timeout or execution failure lands in the catch below. When
        // compile returns null, no results are added but the config still counts as done.
        final JSLanguageCompilerResultContainer container = compile.get(60, TimeUnit.SECONDS);
        infos.addAll(container.getCompiledResults());
      }
      return true;
    }
    catch (Exception e) {
      LOGGER.info(e.getMessage(), e);
      // Rethrows if the user cancelled. Otherwise it returns false, which stops processing further
      // configs, and the results collected so far are still shown.
      indicator.checkCanceled();
      return false;
    }
  }

  /**
   * The files argument is ignored here. Files of every TypeScript file type in the compile scope
   * are collected under a read lock, then processed after the lock is released. Files under
   * node_modules are skipped, and iteration ends as soon as the processor returns false.
   */
  protected void iterateFilesForCompile(final Project project, final ProgressIndicator indicator, final Processor<VirtualFile> processor,
                                        @Nullable final VirtualFile[] files) {
    final GlobalSearchScope scope = TypeScriptCompilerService.getCompileScope(project);
    final AccessToken token = ApplicationManager.getApplication().acquireReadActionLock();
    final Collection<VirtualFile> filesToIterate = ContainerUtil.newArrayList();
    try {
      for (final FileType fileType : TypeScriptUtil.TYPESCRIPT_FILE_TYPES) {
        filesToIterate.addAll(FileTypeIndex.getFiles(fileType, scope));
      }
    }
    finally {
      token.finish();
    }
    for (VirtualFile file : filesToIterate) {
      if(TypeScriptUtil.isUnderNodeModules(file, project)) {
        continue;
      }
      if(!processor.process(file)) {
        break;
      }
    }
  }

  /**
   * The results are copied into an immutable list, so the manager gets a snapshot of the
   * collection.
   */
  protected void logErrors(final JSLanguageCompilerToolWindowManager manager, final Collection<JSLanguageCompilerResult> infos) {
    manager.logProjectErrors(ContainerUtil.immutableList(ContainerUtil.newArrayList(infos)), true);
  }

  /**
   * Cleans, compiles one file, and records every path the compiler reports as compiled, so
   * runCompile can skip those files later. Returns false only when an exception occurred; a cancel
   * is rethrown instead.
   */
  private boolean compileFile(final Project project, VirtualFile file, @NotNull final ProgressIndicator indicator,
                              TypeScriptCompilerService service, final Collection<JSLanguageCompilerResult> infos,
                              final Collection<String> processedFiles) {
    indicator.checkCanceled();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Action Compile: do compile for " + file.getName());
    }
    indicator.setText2(JSBundle.message("typescript.compiler.action.compile.all.clean"));
    service.sendCleanCommandToCompiler(myCommandClean);

    indicator.setText2(JSBundle.message("typescript.compiler.action.compile.all.compile", file.getName()));
    try {
      TypeScriptCompileInfo info;
      // The read lock covers only building the compiler input, not the wait for the compile
      // result.
      final AccessToken token = ApplicationManager.getApplication().acquireReadActionLock();
      try {
        info = TypeScriptCompileInfoBuilder.createSimpleCompilerInput(project, file);
      }
      finally {
        token.finish();
      }
      final Future<JSLanguageCompilerResultContainer> compile = service.compile(info);
      if (compile != null) {
        final JSLanguageCompilerResultContainer container = compile.get(60, TimeUnit.SECONDS);
        infos.addAll(container.getCompiledResults());
        // Reported paths are stored in system-independent form to match the lookup in runCompile;
        // empty entries are ignored.
        if (container.getCompiledFiles() != null) {
          final List<String> files = container.getCompiledFiles();
          for (String s : files) {
            if (!StringUtil.isEmpty(s)) {
              processedFiles.add(FileUtil.toSystemIndependentName(s));
            }
          }
        }
      }
      return true;
    }
    catch (Exception e) {
      LOGGER.info(e.getMessage(), e);
      // Rethrows if the user cancelled; otherwise returning false stops iteration, and the results
      // collected so far are still shown.
      indicator.checkCanceled();
      return false;
    }
  }
}
