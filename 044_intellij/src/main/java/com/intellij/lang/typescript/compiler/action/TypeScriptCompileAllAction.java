/*
 * An editor action that saves all documents and then runs a cancellable background task. The task
 * walks the project's files and sends each TypeScript file in the compile scope to the project's
 * external compiler, one file at a time. Results from every file go into one shared ordered set,
 * and each compile waits at most 60 seconds. When the walk ends, the set is handed to the compiler
 * tool window on the UI thread, if there is one. Subclasses can override getFiles,
 * iterateFilesForCompile, compileFile and logErrors to change which files are visited and how
 * results are shown.
 */
package com.intellij.lang.typescript.compiler.action;

import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResult;
import com.intellij.lang.javascript.compiler.JSLanguageExternalCompiler;
import com.intellij.lang.javascript.compiler.ui.JSLanguageCompilerToolWindowManager;
import com.intellij.lang.typescript.compiler.TypeScriptCompileInfo;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerAnnotator;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.protocol.commands.TypeScriptCompilerCommandClean;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Processor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;

import icons.JavaScriptLanguageIcons;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompileAllAction extends AnAction {
    private static final Logger LOG = Logger.getInstance(TypeScriptCompileAllAction.class);

    /**
     * A single clean command instance, reused and sent to the compiler before every file is
     * compiled.
     */
    private TypeScriptCompilerCommandClean myCommandClean = new TypeScriptCompilerCommandClean(null, true);

    public TypeScriptCompileAllAction() {
        this(JSBundle.message("typescript.compiler.action.compile.all"),
            JSBundle.message("typescript.compiler.action.compile.all.description"), JavaScriptLanguageIcons.Typescript.CompileCurrentFile2);
    }

    public TypeScriptCompileAllAction(@Nullable String text,
                                      @Nullable String description,
                                      @Nullable Icon icon) {
        super(text, description, icon);
    }

    /**
     * The base version gives no explicit file list. The value is passed unchanged through
     * runCompile to iterateFilesForCompile.
     */
    @Nullable
    protected VirtualFile[] getFiles(Project project, DataContext context) {
        return null;
    }

    @Override
    public synchronized void actionPerformed(final AnActionEvent e) {
        // Saving first writes unsaved editor changes to disk before any file is compiled.
        FileDocumentManager.getInstance().saveAllDocuments();

        final Project project = e.getProject();
        if (project == null) {
            return;
        }
        // The file list is read from the data context here, on the calling thread, before the
        // background task starts.
        final VirtualFile[] files = getFiles(project, e.getDataContext());
        // The third argument makes the task cancellable from the progress UI.
        ProgressManager.getInstance().run(new Task.Backgroundable(project, "Compile TypeScript files", true) {
            @Override
            public void run(@NotNull final ProgressIndicator indicator) {
                try {
                    indicator.checkCanceled();
                    // If a ProcessCanceledException is thrown anywhere below, including by
                    // compileFile when the compiler is disposed, it is caught here. The task then
                    // simply ends with no report.
                    runCompile(indicator, project, files);
                }
                catch (ProcessCanceledException ignored) {}
            }
        });
    }

    protected void runCompile(@NotNull final ProgressIndicator indicator, Project project, @Nullable VirtualFile[] files) {
        // A LinkedHashSet keeps results in the order files were compiled and drops results that
        // are equal to ones already collected.
        final Collection<JSLanguageCompilerResult> infos = ContainerUtil.newLinkedHashSet();
        final TypeScriptCompilerService compilerService = TypeScriptCompilerService.getService(project);
        final JSLanguageExternalCompiler compiler = compilerService.getCompiler();
        final GlobalSearchScope scope = TypeScriptCompilerAnnotator.getCompileScope(project);

        // If the compiler is already disposed, nothing is walked and nothing is reported.
        if (compiler.getState() == JSLanguageExternalCompiler.State.DISPOSED) {
            return;
        }

        final Project finalProject = project;
        iterateFilesForCompile(finalProject, indicator, new Processor<VirtualFile>() {
            @Override
            public boolean process(final VirtualFile file) {
                // Returning false from here stops the file walk early.
                return compileFile(finalProject, file, indicator, scope, compiler, infos);
            }
        }, files);
        // Checking again after the walk means a cancelled run never reaches the reporting step.
        indicator.checkCanceled();

        final JSLanguageCompilerToolWindowManager manager = compilerService.getToolWindowManager();
        if (manager != null) {
            // The tool window is initialised and filled on the UI thread, and init runs before the
            // errors are logged.
            ApplicationManager.getApplication().invokeLater(new Runnable() {
                @Override
                public void run() {
                    manager.init();
                    logErrors(manager, infos);
                }
            });
        }
    }

    /**
     * The base version visits every indexable file in the project. It stops as soon as the
     * processor returns false.
     */
    protected void iterateFilesForCompile(final Project project, ProgressIndicator indicator, final Processor<VirtualFile> processor, @Nullable VirtualFile [] files) {
        FileBasedIndex.getInstance().iterateIndexableFiles(new ContentIterator() {
            @Override
            public boolean processFile(VirtualFile file) {
                return processor.process(file);
            }
        }, project, indicator);
    }

    protected void logErrors(JSLanguageCompilerToolWindowManager manager, Collection<JSLanguageCompilerResult> infos) {
        // The shared set is copied into an immutable list, so the manager receives a fixed
        // snapshot.
        manager.logProjectErrors(ContainerUtil.immutableList(ContainerUtil.newArrayList(infos)), true);
    }

    /**
     * Returns true to continue the walk and false to stop it. Files that are skipped return true.
     */
    protected boolean compileFile(Project finalProject, VirtualFile file, @NotNull ProgressIndicator indicator, GlobalSearchScope scope, JSLanguageExternalCompiler compiler, Collection<JSLanguageCompilerResult> infos) {
        indicator.checkCanceled();
        // Only files whose type matches the compiler's file type and that the compile scope
        // accepts are compiled.
        if (TypeScriptCompilerSettings.fileTypeForCompiler() == file.getFileType() && scope.accept(file)) {
            indicator.setText2(JSBundle.message("typescript.compiler.action.compile.all.compile", file.getName()));
            // If the compiler is disposed during the run, the indicator is cancelled.
            // checkCanceled then throws, which ends the whole walk.
            if (compiler.getState() == JSLanguageExternalCompiler.State.DISPOSED) {
                indicator.setText(JSBundle.message("typescript.compiler.action.compile.all.stop"));
                indicator.cancel();
                indicator.checkCanceled();
            }

            compiler.sendCommandToCompiler(myCommandClean);
            try {
                // The list has one element, the normalized name. If that name is null, the list is
                // empty.
                final List<String> fileNames = ContainerUtil.createMaybeSingletonList(TypeScriptCompilerService.normalizeNameAndPath(file));
                // Errors are not sent to the tool window per file; they are gathered in infos and
                // shown together once the walk ends.
                TypeScriptCompileInfo info = new TypeScriptCompileInfo(fileNames, TypeScriptCompilerService.getModuleInfoIfNeed(file, finalProject)) {
                    @Override
                    public boolean shouldShowErrorsInToolWindow() {
                        return false;
                    }
                };

                Future<List<JSLanguageCompilerResult>> future = compiler.compile(info);
                // A null future adds no results but still counts as success.
                if (future != null) {
                    // If no result comes within 60 seconds, a TimeoutException is thrown. The
                    // catch below logs it, and the walk stops.
                    infos.addAll(future.get(60, TimeUnit.SECONDS));
                }
                return true;
            }
            catch (Exception e) {
                // Rethrow cancellation rather than counting it as a failed file; other failures
                // are logged and returning false stops the iteration.
                indicator.checkCanceled();
                LOG.warn("TypeScript compilation failed for " + file.getPath(), e);
                return false;
            }
        }
        return true;
    }

}
