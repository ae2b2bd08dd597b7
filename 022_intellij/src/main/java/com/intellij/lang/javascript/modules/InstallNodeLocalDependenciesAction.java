/*
 * Runs the project's package manager install command on package.json files as an IDE run session
 * with its own console. The action finds a valid package.json in the event context, saves unsaved
 * edits to it, and starts a run profile. That profile's state builds a Node command line that
 * invokes the package's CLI script in the file's directory. When a list is given, only the first
 * file is installed; the rest travel along as an enqueued list that is rescheduled after a zero
 * exit code. External-update and batch-change notifications are opened before the process and
 * closed only after the directory has been refreshed. Interpreter and package errors carry a retry
 * that covers the whole remaining list.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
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
import com.intellij.icons.AllIcons;
import com.intellij.ide.file.BatchFileChangeListener;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.NodeJSSettingsManager;
import com.intellij.javascript.nodejs.NodeStackTraceFilter;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.npm.NpmManager;
import com.intellij.javascript.nodejs.npm.NpmUtil;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.lang.javascript.ConsoleCommandLineFolder;
import com.intellij.lang.javascript.buildTools.base.JsbtUtil;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.buildTools.npm.rc.NpmCommand;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.util.BackgroundTaskUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InstallNodeLocalDependenciesAction extends AnAction implements DumbAware {
  public InstallNodeLocalDependenciesAction() {
    super("Run 'npm install'", null, AllIcons.Actions.Install);
  }

  /**
   * Enables and shows the action only when both a project and a valid package.json are available.
   * The text is then replaced with the package manager's own install wording, so the constructor's
   * label is only a default.
   */
  @Override
  public void update(@NotNull AnActionEvent e) {
    Project project = e.getProject();
    VirtualFile packageJson = getPackageJsonFile(e);
    boolean show = project != null && packageJson != null;
    e.getPresentation().setEnabledAndVisible(show);
    if (show) {
      e.getPresentation().setText("Run '" + NpmManager.getInstance(project).getNpmInstallPresentableText() + "'");
    }
  }

  @Override
  public void actionPerformed(@NotNull final AnActionEvent e) {
    Project project = e.getProject();
    VirtualFile packageJson = getPackageJsonFile(e);
    if (project != null && packageJson != null) {
      runAndShowConsole(project, packageJson);
    }
  }

  /**
   * Returns null when the context has no file, when the file is not recognised as a package.json,
   * or when it is no longer valid, so update and actionPerformed both fall back to doing nothing.
   */
  @Nullable
  private static VirtualFile getPackageJsonFile(@NotNull AnActionEvent e) {
    VirtualFile file = e.getData(CommonDataKeys.VIRTUAL_FILE);
    if (file != null && PackageJsonUtil.isPackageJsonFile(file) && file.isValid()) {
      return file;
    }
    return null;
  }

  public static void runAndShowConsole(@NotNull Project project, @NotNull VirtualFile packageJson) {
    runAndShowConsole(project, Collections.singletonList(packageJson));
  }

  /**
   * An empty list returns at once. Only the head file is saved here; each later file is saved when
   * its own turn comes through this same method.
   */
  public static void runAndShowConsole(@NotNull Project project, @NotNull List<VirtualFile> packageJsonFiles) {
    VirtualFile packageJson = ContainerUtil.getFirstItem(packageJsonFiles);
    if (packageJson == null) {
      return;
    }
    saveFile(packageJson);

    NpmCommand npmCommand = NpmCommand.INSTALL;
    String title = getTitle(project, packageJson);
    ExecutionEnvironmentBuilder builder = new ExecutionEnvironmentBuilder(project, DefaultRunExecutor.getRunExecutorInstance())
      .runProfile(new RunProfile() {
        @Override
        public RunProfileState getState(@NotNull Executor executor, @NotNull ExecutionEnvironment environment)
          throws ExecutionException {
          // The tail becomes the enqueued list. For example, [a, b, c] runs install for a with [b,
          // c] enqueued, while a single file gives an empty tail and no follow-up run.
          return new MyRunProfileState(environment.getProject(), packageJson, npmCommand, packageJsonFiles.subList(1, packageJsonFiles.size()));
        }

        @NotNull
        @Override
        public String getName() {
          return title;
        }

        @Override
        public Icon getIcon() {
          return AllIcons.Actions.Install;
        }
      });
    ExecutionManager.getInstance(project).restartRunProfile(builder.build());
  }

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
   * Writes the editor's pending changes to disk so the install reads what the user sees;
   * unmodified files and files without a document are left alone.
   */
  static void saveFile(@NotNull VirtualFile file) {
    FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
    if (fileDocumentManager.isFileModified(file)) {
      Document doc = fileDocumentManager.getDocument(file);
      if (doc != null) {
        fileDocumentManager.saveDocument(doc);
      }
    }
  }

  /**
   * Holds one install step: the file being installed now, plus the files still waiting, which are
   * installed only after this step succeeds.
   */
  private static class MyRunProfileState implements RunProfileState {
    private final Project myProject;
    private final VirtualFile myPackageJson;
    private final NpmCommand myNpmCommand;
    private final List<VirtualFile> myEnqueuedPackageJsonFiles;

    private MyRunProfileState(@NotNull Project project,
                              @NotNull VirtualFile packageJson,
                              @NotNull NpmCommand npmCommand,
                              @NotNull List<VirtualFile> enqueuedPackageJsonFiles) {
      myProject = project;
      myPackageJson = packageJson;
      myNpmCommand = npmCommand;
      myEnqueuedPackageJsonFiles = enqueuedPackageJsonFiles;
    }

    @Nullable
    @Override
    public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) throws ExecutionException {
      // The parent directory becomes the working directory and the base for console stack-trace
      // links, so without it nothing can run.
      VirtualFile dir = myPackageJson.getParent();
      if (dir == null) {
        throw new ExecutionException("Cannot determine package.json directory");
      }
      // Rebuilds the full list, current file first, so the retries below restart from this file
      // rather than from the tail.
      List<VirtualFile> packageJsonFiles = ContainerUtil.concat(Collections.singletonList(myPackageJson), myEnqueuedPackageJsonFiles);
      NodeCommandLineConfigurator configurer = getCommandLineConfigurer(myProject, packageJsonFiles);

      NodePackage pkg;
      try {
        pkg = NpmManager.getInstance(myProject).getPackage();
      }
      catch (NpmManager.InvalidNpmPackageException e) {
        // Rethrows with a callback that reruns every file still pending, so that after the package
        // setting is corrected the same run can be retried.
        throw new NpmManager.InvalidNpmPackageException(e, () -> InstallNodeLocalDependenciesAction.runAndShowConsole(myProject, packageJsonFiles));
      }
      // The returned runnable closes the external-update window and must run exactly once.
      // Failures before a process handler exists call it directly below; after that, the
      // termination listener calls it.
      Runnable done = PackageJsonDependenciesExternalUpdateManager.getInstance(myProject).externalUpdateStarted(myPackageJson, null);
      ConsoleCommandLineFolder folder = new ConsoleCommandLineFolder();
      GeneralCommandLine commandLine;
      ProcessHandler processHandler;
      try {
        // Both creating the command line and starting the process can fail. The catch releases the
        // update window and rethrows unchanged.
        commandLine = createCommandLine(configurer, dir, pkg, myNpmCommand, folder);
        processHandler = NodeCommandLineUtil.createProcessHandler(commandLine, true);
      }
      catch (ExecutionException | RuntimeException e) {
        done.run();
        throw e;
      }
      // Attaches the exit-status listener and the console before the progress indicator and the
      // command-line folding, which both work on that console and handler.
      ProcessTerminatedListener.attach(processHandler);
      ConsoleView console = createConsole(processHandler, dir);
      console.attachToProcess(processHandler);

      ConsoleProgress.install(console, processHandler);
      folder.foldCommandLine(console, processHandler);

      // Begins a batch change that stays open for the whole process. It is completed only inside
      // the termination callback, after the refresh.
      BatchFileChangeListener batchFileChangeListener = BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC);
      batchFileChangeListener.batchChangeStarted(myProject, NpmManager.getNpmInstallPresentableText(pkg));
      processHandler.addProcessListener(new ProcessAdapter() {
        @Override
        public void processTerminated(@NotNull ProcessEvent event) {
          // After a delay, the directory is refreshed recursively and asynchronously. Only when
          // that refresh finishes are the batch change and the update window closed, so listeners
          // see the files written by the installer.
          doWhenFsNotificationsReceived(myProject, () -> dir.refresh(true, true, () -> {
            BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC).batchChangeCompleted(myProject);
            done.run();
            // A non-zero exit code, or no files left, ends the chain, so one failing install stops
            // the files after it.
            if (event.getExitCode() == 0 && !myEnqueuedPackageJsonFiles.isEmpty()) {
              scheduleNextInstall();
            }
          }));
        }
      });

      return new DefaultExecutionResult(console, processHandler);
    }

    /**
     * The alarm is owned by the given disposable, here the project, so disposing the project drops
     * the request before it runs.
     */
    private static void doWhenFsNotificationsReceived(@NotNull Disposable parentDisposable, @NotNull Runnable runnable) {
      Alarm alarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, parentDisposable);
      // runs the runnable after a short delay on a pooled thread, then disposes the alarm
      alarm.addRequest(() -> {
        runnable.run();
        Disposer.dispose(alarm);
      }, 300);
    }

    /**
     * Checks under a read action that the project is still open, then waits two seconds on the UI
     * thread before starting the next run with the enqueued list. That run splits the list again
     * into a head and a shorter tail.
     */
    private void scheduleNextInstall() {
      ReadAction.run(() -> {
        if (!myProject.isDisposed()) {
          Alarm alarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD, myProject);
          alarm.addRequest(() -> {
            InstallNodeLocalDependenciesAction.runAndShowConsole(myProject, myEnqueuedPackageJsonFiles);
            Disposer.dispose(alarm);
          }, 2000);
        }
      });
    }

    @NotNull
    private ConsoleView createConsole(@NotNull ProcessHandler processHandler, @Nullable VirtualFile dir) {
      // Adds a stack-trace filter bound to the working directory so that Node error locations in
      // the output resolve against it.
      ConsoleView consoleView = NodeCommandLineUtil.createConsole(processHandler, myProject, false);
      consoleView.addMessageFilter(new NodeStackTraceFilter(myProject, dir));
      return consoleView;
    }

    @NotNull
    private static GeneralCommandLine createCommandLine(@NotNull NodeCommandLineConfigurator configurer,
                                                        @NotNull VirtualFile workingDir,
                                                        @NotNull NodePackage npmPackage,
                                                        @NotNull NpmCommand npmCommand,
                                                        @NotNull ConsoleCommandLineFolder folder) throws ExecutionException {
      // Parameters are added in a fixed order: first the CLI script path, then the command option,
      // whose text the folder records as the last parameter; npm-style packages also get the
      // node-path flag. The interpreter configurer is applied last, once the full parameter list
      // is built.
      GeneralCommandLine commandLine = NodeCommandLineUtil.createCommandLine(true);
      commandLine.withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE);
      NodeCommandLineUtil.configureUsefulEnvironment(commandLine);
      commandLine.setWorkDirectory(workingDir.getPath());
      commandLine.setCharset(CharsetToolkit.UTF8_CHARSET);
      String cliJsFilePath = NpmUtil.getValidNpmCliJsFilePath(npmPackage);
      commandLine.addParameter(cliJsFilePath);
      boolean yarn = NpmUtil.isYarnAlikePackage(npmPackage);
      // The folder's placeholder names the package manager, chosen by whether the package is
      // yarn-like, so the folded console line reads as a short command.
      folder.addPlaceholderText(NpmManager.getNpmPackagePresentableName(yarn));
      commandLine.addParameter(npmCommand.getCliOption(yarn));
      folder.addLastParameterFrom(commandLine);
      // Yarn-like packages skip this npm-only flag.
      if (!yarn) {
        commandLine.addParameter("--scripts-prepend-node-path=auto");
      }
      configurer.configure(commandLine);
      return commandLine;
    }
  }

  /**
   * Wraps an interpreter lookup failure in an exception that remembers the pending files, so the
   * console's link can restart the same install.
   */
  @NotNull
  private static NodeCommandLineConfigurator getCommandLineConfigurer(@NotNull Project project, @NotNull List<VirtualFile> packageJsonFiles)
    throws ExecutionException {
    NodeCommandLineConfigurator configurer;
    try {
      configurer = NodeCommandLineConfigurator.find(NodeJsInterpreterManager.getInstance(project).getInterpreterRef(), project);
    }
    catch (ExecutionException e) {
      throw new NodeInterpreterException(project, packageJsonFiles, e.getMessage());
    }
    return configurer;
  }

  /**
   * Its message ends with a settings link. Activating that link opens the Node.js settings and
   * reruns the stored files once the chosen interpreter validates as local; otherwise it does
   * nothing further.
   */
  private static class NodeInterpreterException extends ExecutionException implements HyperlinkListener {
    private final Project myProject;
    private final List<VirtualFile> myPackageJsonFiles;

    private NodeInterpreterException(@NotNull Project project, @NotNull List<VirtualFile> packageJsonFiles, @NotNull String details) {
      super(details + "<p/>Please specify local Node.js interpreter in <a href=''>Node.js and NPM</a>");
      myProject = project;
      myPackageJsonFiles = packageJsonFiles;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e != null && e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
        NodeJSSettingsManager.editSettingsAppropriately(myProject);
        NodeJsInterpreter interpreter = NodeJsInterpreterManager.getInstance(myProject).getInterpreter();
        try {
          // Throws when the interpreter is missing or not local. The empty catch then skips the
          // rerun without reporting, leaving the original error as the user's only feedback.
          NodeJsLocalInterpreter.castAndValidate(interpreter);
          runAndShowConsole(myProject, myPackageJsonFiles);
        }
        catch (ExecutionException ignored) {
        }
      }
    }
  }
}
