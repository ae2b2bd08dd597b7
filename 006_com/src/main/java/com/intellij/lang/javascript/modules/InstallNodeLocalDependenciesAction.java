/*
 * Runs the package manager's install command for package.json files, one file at a time. Requested
 * files go into a queue kept as project user data, and installNext takes one file, saves its
 * document and launches an InstallDepsRunProfile. If an install for the same file is still
 * running, the user is asked to stop it and its console is reused. MyRunProfileState builds the
 * Node command line and tags the process handler with its package.json. When the process ends, the
 * affected directories are refreshed before completion is announced and highlighting restarts, and
 * only a zero exit code schedules the next queued file.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.TerminateRemoteProcessDialog;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ExecutionEnvironmentBuilder;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.execution.ui.RunContentManagerImpl;
import com.intellij.icons.AllIcons;
import com.intellij.ide.file.BatchFileChangeListener;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.NodeStackTraceFilter;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.javascript.nodejs.settings.NodeSettingsConfigurable;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.ConsoleCommandLineFolder;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.util.BackgroundTaskUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.SingleAlarm;
import com.intellij.util.containers.ContainerUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Invokes the package manager's install command for the selected package.json files
 */
public class InstallNodeLocalDependenciesAction extends AnAction implements DumbAware {

  /**
   * Holds the pending files per project; it is created on first request and reset to null once the
   * queue is drained, so a null value means no install chain is active.
   */
  private static final Key<Queue<VirtualFile>> QUEUE_KEY = Key.create("package.json queue to install");
  /**
   * Set on each install's process handler so installNext can recognise a still-running install
   * that was started for the same package.json.
   */
  private static final Key<VirtualFile> CONTEXT_PACKAGE_JSON_KEY = Key.create("package.json associated with package.json");

  public InstallNodeLocalDependenciesAction() {
    super(JavaScriptBundle.messagePointer("node.js.quickfix.install.node.module.update.modules.family.name"),
          Presentation.NULL_STRING,
          AllIcons.Actions.Install);
  }

  /**
   * Shows the action only when there is a project and at least one valid package.json in the
   * selection; the text then uses the configured package manager's install wording.
   */
  @Override
  public void update(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    List<VirtualFile> packageJsonFiles = getPackageJsonFiles(e);
    boolean show = project != null && !packageJsonFiles.isEmpty();
    e.getPresentation().setEnabledAndVisible(show);

    if (show) {
      e.getPresentation().setText(JavaScriptBundle.message("node.js.quickfix.run.command", NpmManager.getInstance(project).getNpmInstallPresentableText()));
    }
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    List<VirtualFile> packageJsonFiles = getPackageJsonFiles(e);
    if (project != null && !packageJsonFiles.isEmpty()) {
      runAndShowConsole(project, packageJsonFiles);
    }
  }

  /**
   * Keeps only valid package.json files from the selection, so selecting a package.json and a
   * README yields one file, and no selection yields an empty list.
   */
  @NotNull
  private static List<VirtualFile> getPackageJsonFiles(@NotNull AnActionEvent e) {
    VirtualFile[] files = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);
    if (files == null) {
      return Collections.emptyList();
    }
    return ContainerUtil.filter(files, file -> PackageJsonUtil.isPackageJsonFile(file) && file.isValid());
  }

  public static void runAndShowConsole(@NotNull Project project, @NotNull VirtualFile packageJson) {
    runAndShowConsole(project, Collections.singletonList(packageJson));
  }

  /**
   * Appends to any existing queue rather than replacing it, so files requested while another
   * install runs are handled after it.
   */
  public static void runAndShowConsole(@NotNull Project project, @NotNull List<VirtualFile> packageJsonFiles) {
    Queue<VirtualFile> queue = project.getUserData(QUEUE_KEY);
    if (queue == null) {
      queue = new LinkedList<>();
      project.putUserData(QUEUE_KEY, queue);
    }
    queue.addAll(packageJsonFiles);
    // Inside a write action the run is deferred to a later non-modal event instead of being
    // started at once.
    if (ApplicationManager.getApplication().isWriteAccessAllowed()) {
      ApplicationManager.getApplication().invokeLater(() -> installNext(project), ModalityState.NON_MODAL);
    }
    else {
      installNext(project);
    }
  }

  /**
   * Takes the head of the queue and starts its install; the next file is taken only after this run
   * succeeds, via scheduleNextInstall.
   */
  private static void installNext(@NotNull Project project) {
    Queue<VirtualFile> queue = project.getUserData(QUEUE_KEY);
    VirtualFile packageJson = queue != null ? queue.poll() : null;
    // An empty or missing queue ends the chain by removing the key, so the next request starts
    // with a new queue.
    if (packageJson == null) {
      project.putUserData(QUEUE_KEY, null);
      return;
    }
    // Saves unsaved editor changes first, because the install process reads package.json from
    // disk.
    saveFile(packageJson);
    NpmCommand npmCommand = NpmCommand.INSTALL;
    String title = getTitle(project, packageJson);
    ExecutionEnvironmentBuilder builder = new ExecutionEnvironmentBuilder(project, DefaultRunExecutor.getRunExecutorInstance())
      .runProfile(new InstallDepsRunProfile(packageJson, npmCommand, title));

    // Looks for a console whose process is still alive and was started for this same package.json.
    RunContentDescriptor otherDescriptor = ContainerUtil.find(RunContentManager.getInstance(project).getAllDescriptors(), descriptor -> {
      ProcessHandler processHandler = descriptor.getProcessHandler();
      if (processHandler != null) {
        VirtualFile contextPackageJson = processHandler.getUserData(CONTEXT_PACKAGE_JSON_KEY);
        if (packageJson.equals(contextPackageJson) && !processHandler.isProcessTerminated()) {
          return true;
        }
      }
      return false;
    });

    if (otherDescriptor != null) {
      ProcessHandler otherProcessHandler = otherDescriptor.getProcessHandler();
      if (otherProcessHandler != null) {
        otherProcessHandler.putUserData(RunContentManagerImpl.ALWAYS_USE_DEFAULT_STOPPING_BEHAVIOUR_KEY, true);
        // A null result means the user chose not to stop the running install, so nothing is
        // started and the rest of the queue is left as it is.
        if (TerminateRemoteProcessDialog.show(project, title, otherProcessHandler) == null) return;
      }
      // Reuses that console tab, so a second install of the same file replaces the first in place.
      builder.contentToReuse(otherDescriptor);
    }

    ExecutionManager.getInstance(project).restartRunProfile(builder.build());
  }

  /**
   * Builds the run tab title from the install text and the folder's project-relative path; with
   * text "npm install" and folder "web" it gives "npm install in web".
   */
  @NotNull
  private static String getTitle(@NotNull Project project, @NotNull VirtualFile packageJson) {
    String title = NpmManager.getInstance(project).getNpmInstallPresentableText();
    VirtualFile dir = packageJson.getParent();
    if (dir != null) {
      title += " in " + JsbtUtil.getRelativePath(project, dir);
    }
    return title;
  }

  /**
   * Files with no loaded document have no unsaved changes, so they are skipped.
   */
  static void saveFile(@NotNull VirtualFile file) {
    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    Document doc = fileDocumentManager.getDocument(file);
    if (doc != null) {
      fileDocumentManager.saveDocument(doc);
    }
  }

  /**
   * Parameters are added in a fixed order: the package manager's CLI script, then the command
   * option, then the npm-only flag. The folder records placeholders so the console can show a
   * short form of the command line, and the configurer runs last on the finished command line.
   */
  @NotNull
  public static GeneralCommandLine createCommandLine(@NotNull NodeCommandLineConfigurator configurer,
                                                     @NotNull VirtualFile workingDir,
                                                     @NotNull NodePackage npmPackage,
                                                     @NotNull NpmCommand npmCommand,
                                                     @NotNull ConsoleCommandLineFolder folder) throws ExecutionException {
    GeneralCommandLine commandLine = NodeCommandLineUtil.createCommandLine(true);
    commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
    NodeCommandLineUtil.configureUsefulEnvironment(commandLine);
    commandLine.setWorkDirectory(workingDir.getPath());
    commandLine.setCharset(StandardCharsets.UTF_8);

    String cliJsFilePath = NpmUtil.getValidNpmCliJsFilePath(npmPackage);
    commandLine.addParameter(cliJsFilePath);
    folder.addPlaceholderText(NpmManager.getNpmPackagePresentableName(npmPackage));

    // Yarn-like packages get a different option for the same command, so the package kind is
    // passed in.
    commandLine.addParameter(npmCommand.getCliOption(NpmUtil.isYarnAlikePackage(npmPackage)));
    folder.addLastParameterFrom(commandLine);
    // Only a package named exactly "npm" gets this flag; other package managers get no extra
    // parameter.
    if (npmPackage.getName().equals("npm")) {
      commandLine.addParameter("--scripts-prepend-node-path=auto");
    }
    configurer.configure(commandLine);
    return commandLine;
  }

  /**
   * Resolves the project's Node interpreter, turning a failure into an exception whose message
   * links to the Node.js settings.
   */
  @NotNull
  private static NodeCommandLineConfigurator getCommandLineConfigurer(@NotNull Project project,
                                                                      @NotNull VirtualFile packageJson) throws ExecutionException {
    try {
      return NodeCommandLineConfigurator.find(NodeJsInterpreterManager.getInstance(project).getInterpreterRef(), project);
    }
    catch (ExecutionException e) {
      throw new NodeInterpreterException(project, packageJson, e.getMessage());
    }
  }

  /**
   * Carries the project and file so that clicking the link in the error message can open settings
   * and retry the install.
   */
  private static class NodeInterpreterException extends ExecutionException implements HyperlinkListener {
    private final Project myProject;
    private final VirtualFile myPackageJson;

    private NodeInterpreterException(@NotNull Project project, @NotNull VirtualFile packageJson, @NotNull String details) {
      super(details + "<p/>Please specify local Node.js interpreter in <a href=''>Node.js and NPM</a>");
      myProject = project;
      myPackageJson = packageJson;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e != null && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        NodeSettingsConfigurable.showSettingsDialog(myProject);
        NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(myProject).getInterpreter();
        try {
          // Retries only if the interpreter chosen in settings validates as a local one; otherwise
          // the click does nothing more.
          NodeJsLocalInterpreter.castAndValidate(interpreter);
          runAndShowConsole(myProject, myPackageJson);
        } catch (ExecutionException ignore) {
        }
      }
    }
  }

  /**
   * Describes one install run; its name becomes the console tab title, and getState creates a new
   * state for each execution.
   */
  private static class InstallDepsRunProfile implements RunProfile {

    private final VirtualFile myPackageJson;
    private final NpmCommand myNpmCommand;
    private final String myTitle;

    InstallDepsRunProfile(@NotNull VirtualFile packageJson,
                          @NotNull NpmCommand npmCommand,
                          @NotNull String title) {
      myPackageJson = packageJson;
      myNpmCommand = npmCommand;
      myTitle = title;
    }

    @Override
    public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment) {
      return new MyRunProfileState(environment.getProject(), myPackageJson, myNpmCommand);
    }

    @NotNull
    @Override
    public String getName() {
      return myTitle;
    }

    @Override
    public Icon getIcon() {
      return AllIcons.Actions.Install;
    }
  }

  /**
   * Starts the install process for one package.json and wires its console, progress display and
   * completion handling.
   */
  private static class MyRunProfileState implements RunProfileState {

    private final Project myProject;
    private final VirtualFile myPackageJson;
    private final NpmCommand myNpmCommand;

    private MyRunProfileState(@NotNull Project project, @NotNull VirtualFile packageJson, @NotNull NpmCommand npmCommand) {
      myProject = project;
      myPackageJson = packageJson;
      myNpmCommand = npmCommand;
    }

    @Nullable
    @Override
    public ExecutionResult execute(Executor executor, @NotNull ProgramRunner<?> runner) throws ExecutionException {
      VirtualFile dir = myPackageJson.getParent();
      // A package.json with no parent directory has no working directory to run in, so the run
      // fails.
      if (dir == null) {
        throw new ExecutionException("Cannot determine package.json directory");
      }
      NodeCommandLineConfigurator configurer = getCommandLineConfigurer(myProject, myPackageJson);
      ConsoleCommandLineFolder folder = new ConsoleCommandLineFolder();
      NodePackage pkg;
      GeneralCommandLine commandLine;
      try {
        pkg = NpmManager.getInstance(myProject).getPackageOrThrow();
        commandLine = createCommandLine(configurer, dir, pkg, myNpmCommand, folder);
      }
      catch (ExecutionException e) {
        // A missing or broken package manager is rethrown with a settings link whose callback
        // queues this same file again.
        throw new NpmManager.InvalidNpmPackageException(
          myProject,
          e.getMessage() + "<p/>Please specify <a href=''>Package Manager</a>.",
          () -> runAndShowConsole(myProject, myPackageJson));
      }
      ProcessHandler processHandler = NodeCommandLineUtil.createProcessHandler(commandLine, true);
      processHandler.putUserData(CONTEXT_PACKAGE_JSON_KEY, myPackageJson);
      // The returned runnable marks the external update of this package.json as finished; it is
      // called only after the refresh completes.
      Runnable done = PackageJsonDependenciesExternalUpdateManager.getInstance(myProject).externalUpdateStarted(myPackageJson, null);


      ProcessTerminatedListener.attach(processHandler);
      ConsoleView console = createConsole(processHandler, dir);
      console.attachToProcess(processHandler);
      ConsoleProgress.install(console, processHandler);
      folder.foldCommandLine(console, processHandler);

      // Marks the start of a batch of file changes; the matching completion is published in the
      // termination listener below.
      BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC)
        .batchChangeStarted(myProject, NpmManager.getNpmInstallPresentableText(pkg));

      processHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void processTerminated(@NotNull ProcessEvent event) {
          // Completion work waits for the refresh so that listeners and highlighting see the files
          // written by the install.
          doWhenRefreshed(dir, () -> {
            BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC)
              .batchChangeCompleted(myProject);
            done.run();
            DaemonCodeAnalyzer.getInstance(myProject).restart();
            // A failed install leaves the remaining queued files untouched instead of starting the
            // next one.
            if (event.getExitCode() == 0) {
              scheduleNextInstall();
            }
          });
        }
      });
      return new DefaultExecutionResult(console, processHandler);
    }

    // Refreshes dir and the directories of enclosing package.json files, then runs onDone
    private void doWhenRefreshed(@NotNull VirtualFile dir, @NotNull Runnable onDone) {
      // Ties the alarm to the project, so a closed project cancels the pending refresh; the
      // finally block disposes it after one run.
      Disposable alarmDisposable = Disposer.newDisposable();
      Disposer.register(myProject, alarmDisposable);
      new SingleAlarm(() -> {
        try {
          ReadAction.run(() -> {
        // If the project is already disposed, onDone is never called.
        if (myProject.isDisposed()) return;
        // The set removes duplicate directories, so each directory is refreshed once.
        Set<VirtualFile> refreshDirs = new HashSet<>();
        refreshDirs.add(dir);
        PackageJsonUtil.processUpPackageJsonFiles(myProject, dir, packageJsonFile -> {
          ContainerUtil.addIfNotNull(refreshDirs, packageJsonFile.getParent());
          return true;
        });
        // Counts outstanding asynchronous refreshes so that onDone runs once, after the last one:
        // with three directories it runs in the third callback.
        AtomicInteger count = new AtomicInteger(refreshDirs.size());
        for (VirtualFile refreshDir : refreshDirs) {
          refreshDir.refresh(true, true, () -> {
            if (count.decrementAndGet() == 0 && !myProject.isDisposed()) {
              onDone.run();
            }
          });
        }
          });
        }
        finally {
          Disposer.dispose(alarmDisposable);
        }
      }, 300, alarmDisposable, Alarm.ThreadToUse.POOLED_THREAD).request();
    }

    /**
     * Starts the next queued install after 2000 ms on the UI thread; the alarm belongs to the
     * project and is disposed after it fires.
     */
    private void scheduleNextInstall() {
      Alarm alarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD, myProject);
      alarm.addRequest(() -> {
        try {
          installNext(myProject);
        }
        finally {
          Disposer.dispose(alarm);
        }
      }, 2000);
    }

    /**
     * Creates the Node console and adds a stack trace filter that resolves paths against the
     * package.json directory.
     */
    @NotNull
    private ConsoleView createConsole(@NotNull ProcessHandler processHandler, @Nullable VirtualFile dir) {
      ConsoleView consoleView = NodeCommandLineUtil.createConsole(processHandler, myProject, false);
      consoleView.addMessageFilter(new NodeStackTraceFilter(myProject, dir));
      return consoleView;
    }

  }
}
