/*
 * Per-project service that owns one lazily created external TypeScript compiler process and the
 * tool window that shows its output. Two tasks reschedule themselves on their own alarm threads:
 * one checks every 5 seconds whether the compiler is in the error-or-timeout state and restarts it
 * on the event thread; the other drains a file queue every 2 seconds, groups the files by compiler
 * id and module info, and submits compile requests. Before a compile with a non-default id, an
 * add-config command is sent once per id, tracked in a set that restart, setCompiler and clean
 * commands reset. myLock guards the compiler reference, the queue and both id sets.
 */
package com.intellij.lang.typescript.compiler;

import com.google.gson.JsonObject;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.icons.AllIcons;
import com.intellij.ide.util.scopeChooser.ScopeChooserUtils;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.compiler.JSCompilerCommandResultProcessor;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResult;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResultContainer;
import com.intellij.lang.javascript.compiler.JSLanguageExternalCompiler;
import com.intellij.lang.javascript.compiler.JSLanguageExternalCompilerImpl;
import com.intellij.lang.javascript.compiler.protocol.JSLanguageCompilerAnswer;
import com.intellij.lang.javascript.compiler.ui.JSLanguageCompilerToolWindowManager;
import com.intellij.lang.typescript.compiler.action.TypeScriptCompileAllAction;
import com.intellij.lang.typescript.compiler.action.TypeScriptCompileCurrentAction;
import com.intellij.lang.typescript.compiler.protocol.TypeScriptCompilerProtocol;
import com.intellij.lang.typescript.compiler.protocol.commands.TypeScriptCompilerAddConfigCommand;
import com.intellij.lang.typescript.compiler.protocol.commands.TypeScriptCompilerCommandClean;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.notification.NotificationsConfiguration;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Factory;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.Alarm;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.intellij.util.ui.UIUtil;

import icons.JavaScriptLanguageIcons;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptCompilerService implements Disposable {
    /**
     * The logger is created for JSLanguageExternalCompilerImpl, so messages from this service
     * appear under that class's logging category.
     */
    public static final Logger LOGGER = Logger.getInstance(JSLanguageExternalCompilerImpl.class);

    /**
     * Notification group id, registered in the constructor and used for the config-discovered
     * notification.
     */
    public static final String TYPE_SCRIPT_COMPILER_INFO = "TypeScript Compiler Info";
    /**
     * Href placed in the discovery notification's link; the hyperlink listener compares the event
     * description with it before opening the config file.
     */
    public static final String GO_TO_CONFIG_ACTION = "PATH";

    /**
     * Id used when config files are not used or no config matches a file; compile skips the
     * add-config step for it.
     */
    public static final String DEFAULT_COMPILER_NAME = "default";

    @NotNull private final Project myProject;
    @NotNull private final Alarm myCompilerQueueAlarm;

    /**
     * Ids whose add-config command has been sent and has not answered with an error; compile sends
     * the command only for ids missing here.
     */
    @NotNull private Set<String> myConfigStartedCompilerId = ContainerUtil.newConcurrentSet();
    /**
     * Ids already announced by a discovery notification, so each config is announced once until
     * the sets are cleared.
     */
    private Set<String> myDiscoveredCompilerId = ContainerUtil.newConcurrentSet();

    @Nullable private final JSLanguageCompilerToolWindowManager myToolWindowManager;

    /**
     * Pending files, deduplicated by the set. It is a plain HashSet, so every access happens under
     * myLock; dispose sets it to null, which makes additions no-ops and stops the queue task.
     */
    private Set<VirtualFile> myQueueFiles = ContainerUtil.newHashSet();
    private final Object myLock = new Object();
    private final Alarm myCheckCompilerAliveAlarm;
    /**
     * Volatile so the unlocked fast-path read in getCompilerProcess and the liveness task sees the
     * latest reference; writes happen under myLock.
     */
    private volatile JSLanguageExternalCompiler myCompiler;

    /**
     * Resolves the scope named in the project settings. When no scope has that name an
     * IllegalStateException is thrown; there is no fallback scope.
     */
    @NotNull
    public static GlobalSearchScope getCompileScope(@NotNull Project project) {
        GlobalSearchScope scope = ScopeChooserUtils.findScopeByName(project, TypeScriptCompilerSettings.getSettings(project).getScopeName());

        if (scope == null) {
            throw new IllegalStateException();
        }

        return scope;
    }

    @Nullable
    public JSLanguageCompilerToolWindowManager getToolWindowManager() {
        return this.myToolWindowManager;
    }

    public static TypeScriptCompilerService getService(@NotNull Project project) {
        return ServiceManager.getService(project, TypeScriptCompilerService.class);
    }

    /**
     * Registers the notification group, builds the tool window with its three actions, starts the
     * liveness and queue tasks by running each once inline, then initializes the tool window.
     */
    public TypeScriptCompilerService(@NotNull Project project) {
        myProject = project;

        // The group is registered with display type NONE, so discovery notifications show no
        // balloon; the final true is passed as the group's logging flag.
        NotificationsConfiguration.getNotificationsConfiguration()
                                  .register(TYPE_SCRIPT_COMPILER_INFO, NotificationDisplayType.NONE, true);

        // The compile-current action takes the files selected in the editor and hands the results
        // to the manager as an immutable copy.
        TypeScriptCompileCurrentAction typeScriptCompileCurrentAction = new TypeScriptCompileCurrentAction() {
            @Override
            protected VirtualFile[] getFiles(Project project, DataContext dataContext) {
                return FileEditorManager.getInstance(project).getSelectedFiles();
            }

            @Override
            protected void logErrors(JSLanguageCompilerToolWindowManager manager, Collection<JSLanguageCompilerResult> infos) {
                manager.logCurrentErrors(ContainerUtil.immutableList(ContainerUtil.newArrayList(infos)), true);
            }
        };

        // Restart from the tool window passes false, so the panel is cleaned only when the manager
        // is connected to a process handler.
        AnAction restartCompilerAction = new AnAction(JSBundle.message("typescript.compiler.action.restart"),
                                                      JSBundle.message("typescript.compiler.action.restart"),
                                                      AllIcons.Javaee.UpdateRunningApplication) {
            public void actionPerformed(AnActionEvent e) {
                restartCompilerProcessImpl(false);
            }
        };


        myToolWindowManager = new JSLanguageCompilerToolWindowManager(myProject, "TypeScript Compiler",
                "reference.tool.windows.typescript",
                JavaScriptLanguageIcons.Typescript.TypeScript_Compiler,
                typeScriptCompileCurrentAction,
                new TypeScriptCompileAllAction(),
                restartCompilerAction);

        // Making the manager a child of this service disposes it together with the service.
        Disposer.register(this, myToolWindowManager);

        // Alarm on its own thread with this service as parent, so it is disposed with the service
        // and isDisposed becomes true.
        myCheckCompilerAliveAlarm = new Alarm(Alarm.ThreadToUse.OWN_THREAD, this);

        // Liveness task: the first run happens on the constructor's thread, later runs every 5000
        // ms on the alarm thread.
        new Runnable() {
            @Override
            public void run() {
                if (myCheckCompilerAliveAlarm.isDisposed() || myProject.isDisposed()) {
                    return;
                }

                // The unlocked read skips locking when no compiler exists; the reference is read
                // again under the lock because a restart may have replaced it in between.
                JSLanguageExternalCompiler compiler = myCompiler;
                if (compiler != null) {
                    synchronized (myLock) {
                        compiler = myCompiler;
                        if (compiler != null && compiler.getState() == JSLanguageExternalCompiler.State.ERROR_OR_TIMEOUT) {
                            // The restart is posted to the event thread because it cleans the tool
                            // window panel and schedules tool window initialization.
                            ApplicationManager.getApplication().invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    restartCompilerProcessImpl(false);
                                }
                            });
                        }
                    }
                }

                // Disposal is checked again because the project or alarm may have been disposed
                // during the check; a disposed service stops the cycle.
                if (myCheckCompilerAliveAlarm.isDisposed() || myProject.isDisposed()) {
                    return;
                }

                myCheckCompilerAliveAlarm.addRequest(this, 5000);
            }
        }.run();

        myCompilerQueueAlarm = new Alarm(Alarm.ThreadToUse.OWN_THREAD, this);

        // Queue task: runs once inline, then every 2000 ms on its own alarm thread.
        new Runnable() {
            @Override
            public void run() {
                if (myCompilerQueueAlarm.isDisposed() || myProject.isDisposed()) {
                    return;
                }

                Set<VirtualFile> toProcess;

                // The queue is copied and cleared under the lock, so files added while this batch
                // compiles wait for the next round; a null queue means the service was disposed,
                // and the task returns without rescheduling.
                synchronized (myLock) {
                    if (myQueueFiles == null) {
                        return;
                    }

                    toProcess = ContainerUtil.newHashSet(myQueueFiles);
                    myQueueFiles.clear();
                }

                if (!toProcess.isEmpty()) {
                    final Ref<MultiMap<String, VirtualFile>> compilerIdToFileRef = Ref.create();

                    // Grouping by compiler id looks up config files, so it runs in a read action
                    // once indexing is finished; the Ref carries the map out of the runnable.
                    DumbService.getInstance(myProject).runReadActionInSmartMode(new Runnable() {
                        @Override
                        public void run() {
                            compilerIdToFileRef.set(splitByCompilerId(toProcess));
                        }
                    });

                    MultiMap<String, VirtualFile> compilerIdToFile = compilerIdToFileRef.get();
                    for (Map.Entry<String, Collection<VirtualFile>> compilerIdToFiles : compilerIdToFile.entrySet()) {
                        // The read lock is held while file validity, scope and module info are
                        // read, and released in finally before any compile request is sent.
                        AccessToken token = ApplicationManager.getApplication().acquireReadActionLock();
                        Collection<VirtualFile> files = compilerIdToFiles.getValue();
                        String compilerId = compilerIdToFiles.getKey();
                        // Two buckets per compiler id: files with module info go into one map per
                        // module pair, all others into one shared map; keys are normalized paths,
                        // values modification stamps, in insertion order.
                        Map<Pair<String, String>, Map<String, Long>> fileToTimeStampWithModule = ContainerUtil.newLinkedHashMap();
                        Map<String, Long> FileToTimeStampWithoutModule = ContainerUtil.newLinkedHashMap();
                        try {
                            for (VirtualFile process : files) {
                                // Non-local, invalid and out-of-scope files are skipped, as are
                                // files carrying GENERATED_FILE_MARKER user data.
                                if (!process.isInLocalFileSystem() ||
                                    !process.isValid() ||
                                    !getCompileScope(myProject).accept(process) ||
                                    null != process.getUserData(JSLanguageExternalCompiler.GENERATED_FILE_MARKER)) {
                                    continue;
                                }

                                Pair<String, String> moduleInfo = TypeScriptCompileInfoBuilder.getModuleInfoIfNeed(process, project);
                                Map<String, Long> mapToProcess;
                                if (moduleInfo != null) {
                                    mapToProcess = ContainerUtil.getOrCreate(fileToTimeStampWithModule, moduleInfo,
                                                                             new Factory<Map<String, Long>>() {
                                                                                 @Override
                                                                                 public Map<String, Long> create() {
                                                                                     return ContainerUtil.newLinkedHashMap();
                                                                                 }
                                                                             });
                                }
                                else {
                                    mapToProcess = FileToTimeStampWithoutModule;
                                }

                                // Only local files reach this line, so the key is a
                                // system-dependent path unless the file has no canonical path.
                                mapToProcess.put(normalizeNameAndPath(process), process.getModificationStamp());
                            }
                        }
                        finally {
                            token.finish();
                        }

                        // One request per module pair, then one for the rest. Example: a.ts and
                        // b.ts with module info M plus c.ts with none gives two requests, {a, b}
                        // with M and {c} with null, both using the same compiler id.
                        for (Map.Entry<Pair<String, String>, Map<String, Long>> entry : fileToTimeStampWithModule.entrySet()) {
                            Map<String, Long> value = entry.getValue();
                            if (value != null && value.size() > 0) {
                                compile(new TypeScriptCompileInfo(value, null, false, true, entry.getKey(), compilerId));
                            }
                        }

                        LOGGER.debug("Compile from queue");

                        if (FileToTimeStampWithoutModule.size() > 0) {
                            compile(new TypeScriptCompileInfo(FileToTimeStampWithoutModule, null, false, true, null, compilerId));
                        }
                    }
                }

                if (myCompilerQueueAlarm.isDisposed() || myProject.isDisposed()) {
                    return;
                }

                // Rescheduling comes last, so batches never overlap: the next drain starts 2000 ms
                // after this one ends.
                myCompilerQueueAlarm.addRequest(this, 2000);
            }
        }.run();

        // The tool window is initialized only after both tasks have started.
        initToolWindow();
    }

    /**
     * Keys each file by getCompilerId; callers must hold a read action, as the queue task does.
     */
    @NotNull
    private MultiMap<String, VirtualFile> splitByCompilerId(@NotNull Set<VirtualFile> files) {
        MultiMap<String, VirtualFile> map = MultiMap.create();

        for (VirtualFile file : files) {
            map.putValue(getCompilerId(file), file);
        }

        return map;
    }

    /**
     * Registers a config with the compiler. The id is marked started before the command is sent;
     * an answer with an error removes it again so the next compile retries, and logs the error to
     * the tool window. A successful answer shows the discovery notification for the config, once
     * per id.
     */
    private void startCompilerForConfig(@NotNull final String compilerId,
                                        @NotNull final JSLanguageExternalCompiler compiler) {
        synchronized (myLock) {
            JSCompilerCommandResultProcessor processor = new JSCompilerCommandResultProcessor() {
                @Override
                public void process(@NotNull JSLanguageCompilerAnswer answer) {
                    JsonObject object = answer.getElement();
                    // Only a string member named error marks a failure; an answer without it
                    // counts as success.
                    final String errorText = object.has("error") ? object.get("error").getAsString() : null;

                    if (errorText != null) {
                        synchronized (myLock) {
                            myConfigStartedCompilerId.remove(compilerId);
                        }
                    }

                    ApplicationManager.getApplication().invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (errorText != null) {
                                JSLanguageCompilerToolWindowManager manager = myToolWindowManager;
                                if (manager != null) {
                                    manager.logCurrentErrors(JSLanguageCompilerResult.buildError(errorText), false);
                                }
                            }
                            else {
                                TypeScriptConfig config = TypeScriptCompilerConfigUtil.getConfigByCompilerId(myProject, compilerId);
                                if (config != null) {
                                    boolean shouldLogDiscovered;
                                    synchronized (myLock) {
                                        // Set.add returns false for an id already present, so only
                                        // the first success notifies.
                                        shouldLogDiscovered = myDiscoveredCompilerId.add(compilerId);
                                    }

                                    if (shouldLogDiscovered) {
                                        logConfigDiscovered(config.getConfigFile());
                                    }
                                }
                            }
                        }
                    }, new Condition<JSLanguageCompilerAnswer>() {
                        @Override
                        public boolean value(JSLanguageCompilerAnswer o) {
                            return compiler.getState() == JSLanguageExternalCompiler.State.DISPOSED;
                        }
                    });
                }
            };

            // Marking the id before sending means a concurrent compile call, which checks the set
            // under myLock, will not send the command a second time.
            myConfigStartedCompilerId.add(compilerId);
            compiler.sendCommandToCompiler(new TypeScriptCompilerAddConfigCommand(compilerId, TypeScriptCompilerConfigUtil.getConfigDirectoryByCompilerId(compilerId)), processor);
        }
    }

    /**
     * Resets the compiler's caches once the answer to a clean command arrives, whatever the answer
     * holds.
     */
    private static JSCompilerCommandResultProcessor getResetCachesProcessor(@NotNull final JSLanguageExternalCompiler compiler) {
      return new JSCompilerCommandResultProcessor() {
        @Override
        public void process(@NotNull JSLanguageCompilerAnswer answer) {
          compiler.resetCaches();
        }
      };
    }

    /**
     * Sends a clean command, creating the compiler process if none exists. With a null id and not
     * all, it is sent without touching the started ids. With all, every id is forgotten. With a
     * single id, it is sent only if that id was started, and the id is removed so the next compile
     * registers the config again.
     */
    public void sendCleanCommandToCompiler(@NotNull TypeScriptCompilerCommandClean command) {
        JSLanguageExternalCompiler compiler = getCompilerProcess();
        if (compiler == null) {
            return;
        }

        String id = command.getCompilerId();
        if (id == null && !command.isAll()) {
            compiler.sendCommandToCompiler(command, getResetCachesProcessor(compiler));
            return;
        }

        synchronized (myLock) {
            if (command.isAll()) {
                myConfigStartedCompilerId.clear();
            }
            else {
                if (!myConfigStartedCompilerId.contains(id)) {
                    return;
                }

                myConfigStartedCompilerId.remove(id);
            }

            compiler.sendCommandToCompiler(command, getResetCachesProcessor(compiler));
        }
    }

    /**
     * Returns null when no compiler can be obtained, for example in config mode with no
     * tsconfig.json. For a non-default id, the add-config command is sent before the compile
     * request; otherwise the compile request goes straight to the compiler, whose future is
     * returned.
     */
    @Nullable
    public Future<JSLanguageCompilerResultContainer> compile(@NotNull TypeScriptCompileInfo info) {
        JSLanguageExternalCompiler compiler = getCompilerProcess();
        if (compiler == null) {
            return null;
        }

        String id = info.getCompilerId();

        if (!id.equals(DEFAULT_COMPILER_NAME)) {
            synchronized (myLock) {
                Set<String> ids = myConfigStartedCompilerId;
                if (!ids.contains(id)) {
                    startCompilerForConfig(id, compiler);
                }
            }
        }

        return compiler.compile(info, new TypeScriptCompilerCompileResultProcessor(myProject));
    }

    /**
     * Double-checked lazy creation under myLock. In config mode with no config files, an error is
     * logged to the tool window and null is returned without caching anything, so later calls
     * check again.
     */
    @Nullable
    private JSLanguageExternalCompiler getCompilerProcess() {
        JSLanguageExternalCompiler compiler = myCompiler;
        if (compiler != null) {
            return compiler;
        }

        synchronized (myLock) {
            compiler = myCompiler;
            if (compiler == null) {
                TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(myProject);
                boolean useConfig = settings.isUseConfigForCompiler();
                if (useConfig) {
                    Collection<TypeScriptConfig> files = TypeScriptConfigService.Provider.getConfigFiles(myProject);
                    if (files.isEmpty()) {
                        if (myToolWindowManager != null) {
                            UIUtil.invokeLaterIfNeeded(new Runnable() {
                                @Override
                                public void run() {
                                    String message = "Cannot find tsconfig.json in the project";
                                    myToolWindowManager.logCurrentErrors(JSLanguageCompilerResult.buildError(message), true);
                                }
                            });
                        }
                        return null;
                    }
                }

                // The protocol receives the useConfig flag read from the settings at creation
                // time; changing that setting takes effect only after the compiler is recreated.
                compiler = new JSLanguageExternalCompilerImpl(myProject, new TypeScriptCompilerProtocol(myProject, useConfig), myToolWindowManager);

                myCompiler = compiler;
            }

            return compiler;
        }
    }

    /**
     * Posts an information notification with a link to the config's path relative to the project
     * base directory. Clicking the link opens the file at offset 0, unless the project is disposed
     * or the file is no longer valid.
     */
    private void logConfigDiscovered(final VirtualFile file) {
        String path = VfsUtilCore.getRelativePath(file, myProject.getBaseDir());

        Notification notification =
                new Notification(TYPE_SCRIPT_COMPILER_INFO, "TypeScript Compiler",
                        "Discovered tsconfig.json: <a href='" + GO_TO_CONFIG_ACTION + "'>" + path + "</a>",
                        NotificationType.INFORMATION, new NotificationListener() {
                @Override
                public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
                    if (myProject.isDisposed()) {
                        return;
                    }

                    if (GO_TO_CONFIG_ACTION.equals(event.getDescription())) {
                        if (!file.isValid()) {
                            return;
                        }

                        new OpenFileDescriptor(myProject, file, 0).navigate(true);
                    }
                }
            });

        Notifications.Bus.notify(notification, myProject);
    }

    /**
     * Files are merged into the set, so duplicates collapse; after dispose the queue is null and
     * the files are ignored.
     */
    public void addFileToCompileQueue(@NotNull final List<VirtualFile> files) {
        synchronized (myLock) {
            if (myQueueFiles != null) {
                myQueueFiles.addAll(files);
            }
        }
    }

    /**
     * Goes through getCompilerProcess, so calling this may create the compiler process before
     * resetting its caches.
     */
    public void resetCompilerCaches() {
        JSLanguageExternalCompiler process = getCompilerProcess();
        if (process != null) {
            process.resetCaches();
        }
    }

    /**
     * Falls back to the default id in three cases: config files are not used, the project has no
     * tsconfig.json (a note is printed to the tool window console), or no config claims the file.
     */
    @NotNull
    String getCompilerId(@NotNull VirtualFile fileToCompile) {
        TypeScriptCompilerSettings settings = TypeScriptCompilerSettings.getSettings(myProject);
        if (!settings.isUseConfigForCompiler()) {
            return DEFAULT_COMPILER_NAME;
        }

        Collection<TypeScriptConfig> files = TypeScriptConfigService.Provider.getConfigFiles(myProject);
        if (files.isEmpty()) {
            UIUtil.invokeLaterIfNeeded(new Runnable() {
                @Override
                public void run() {
                    JSLanguageCompilerToolWindowManager manager = myToolWindowManager;
                    if (manager != null) {
                        manager.printToConsole("IDE message: Project doesn't contain tsconfig.json\n");
                    }
                }
            });

            return DEFAULT_COMPILER_NAME;
        }

        String compilerId = TypeScriptCompilerConfigUtil.getCompilerIdForFile(myProject, fileToCompile);

        return compilerId == null ? DEFAULT_COMPILER_NAME : compilerId;
    }

    /**
     * Returns null for files outside the local file system or without a canonical path; otherwise
     * the canonical path with system-dependent separators.
     */
    public static String normalizeNameAndPath(@NotNull VirtualFile name) {
        String path = name.getCanonicalPath();
        if (name.isInLocalFileSystem() && null != path) {
            return FileUtil.toSystemDependentName(path);
        }
        else {
            return null;
        }
    }

    /**
     * A null path stays null; otherwise only the separators are converted.
     */
    public static String normalizeNameAndPath(@Nullable String path) {
        if (null == path) {
            return null;
        }

        return FileUtil.toSystemDependentName(path);
    }

    /**
     * Both id sets are cleared because the recorded ids describe configs registered with the
     * previous compiler, not with the new one.
     */
    public void setCompiler(@Nullable JSLanguageExternalCompiler compiler) {
        synchronized (myLock) {
            myCompiler = compiler;
            myConfigStartedCompilerId.clear();
            myDiscoveredCompilerId.clear();
        }
    }

    /**
     * Passing true always cleans the panel, whether or not the manager is connected to a process.
     */
    public void restartCompiler() {
        restartCompilerProcessImpl(true);
    }

    /**
     * Under the lock, cleans the panel when needed, schedules tool window initialization, forgets
     * all config ids and drops the compiler reference so the next getCompilerProcess call creates
     * a fresh process. The old process is disposed on a pooled thread unless it is already
     * disposed.
     */
    private void restartCompilerProcessImpl(boolean recreateToolWindow) {
        synchronized (myLock) {
            if (myToolWindowManager != null && (recreateToolWindow || myToolWindowManager.isConnectedToProcessHandler())) {
                myToolWindowManager.cleanPanel();
            }

            final JSLanguageExternalCompiler compiler = myCompiler;

            initToolWindow();

            myConfigStartedCompilerId.clear();
            myDiscoveredCompilerId.clear();

            if (compiler != null) {
                // Clearing the reference under the lock means a compile that takes the lock
                // afterwards builds a new process instead of using the one being disposed.
                myCompiler = null;

                ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
                    @Override
                    public void run() {
                        if (compiler.getState() != JSLanguageExternalCompiler.State.DISPOSED) {
                            Disposer.dispose(compiler);
                        }
                    }
                });
            }
            initToolWindow();
        }
    }

    /**
     * The compiler counts as enabled only for a real, live project whose settings enable it.
     */
    private boolean isCompilerEnabled() {
        return !myProject.isDefault() &&
               !myProject.isDisposed() &&
               TypeScriptCompilerSettings.getSettings(myProject).isCompilerEnabled();
    }

    /**
     * Waits for project initialization, then on the event thread (skipped once the project is
     * disposed) initializes the tool window if the compiler is enabled. Code analysis is restarted
     * in every case.
     */
    private void initToolWindow() {
        if (myToolWindowManager == null || myProject.isDisposed()) {
            return;
        }

        StartupManager.getInstance(myProject).runWhenProjectIsInitialized(new Runnable() {
            @Override
            public void run() {
                ApplicationManager.getApplication().invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (isCompilerEnabled()) {
                            myToolWindowManager.init();
                        }
                        DaemonCodeAnalyzer.getInstance(myProject).restart();
                    }
                }, myProject.getDisposed());
            }
        });
    }

    /**
     * Exposes myLock so other code can coordinate with compiler creation and the config-id
     * bookkeeping.
     */
    public Object getCompilerStartLock() {
        return myLock;
    }

    /**
     * Disposes the current compiler, then nulls the queue under the lock so the queue task stops
     * and new files are ignored. The alarms and the tool window manager are disposed as children
     * of this service.
     */
    @Override
    public void dispose() {
        JSLanguageExternalCompiler compiler = myCompiler;
        if (compiler != null) {
            Disposer.dispose(compiler);
        }

        synchronized (myLock) {
            myQueueFiles = null;
        }
    }
}
