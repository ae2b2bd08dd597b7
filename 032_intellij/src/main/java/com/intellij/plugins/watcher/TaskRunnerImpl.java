/*
 * Runs configured external tool tasks for a changed file and tracks the jobs, output files and
 * reported problems that result. runTasksForFile sends work from the event dispatch thread to a
 * serial queue; doRunTasksForFile maps each affected file to its tasks, starts at most ten file
 * jobs at once and parks the rest in a waiting queue. Each task builds its command line under a
 * read action and runs it in a cancellable background task. On completion, the output is parsed
 * into problems, a run window is shown or cleared, output files are refreshed, and follow-up task
 * searches are queued for generated files. A per-job countdown decides when a file's slot is
 * freed, so that replaced or waiting jobs can start.
 */
package com.intellij.plugins.watcher;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.RunContentExecutor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.process.BaseOSProcessHandler;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ColoredProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.ide.macro.Macro;
import com.intellij.ide.macro.MacroManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.encoding.EncodingManager;
import com.intellij.openapi.vfs.encoding.EncodingProjectManager;
import com.intellij.openapi.vfs.newvfs.NewVirtualFile;
import com.intellij.openapi.vfs.newvfs.RefreshQueue;
import com.intellij.plugins.watcher.config.BackgroundTaskConsumer;
import com.intellij.plugins.watcher.config.FileDependencyFinder;
import com.intellij.plugins.watcher.config.FileTypeBackgroundTaskConsumer;
import com.intellij.plugins.watcher.config.OutputFilesHandler;
import com.intellij.plugins.watcher.config.WatchersConfigurable;
import com.intellij.plugins.watcher.model.ProjectTasksOptions;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.plugins.watcher.problems.TaskProblemDescription;
import com.intellij.plugins.watcher.problems.TaskProblemFinder;
import com.intellij.plugins.watcher.util.HistoryProcessListener;
import com.intellij.plugins.watcher.util.TaskUtils;
import com.intellij.plugins.watcher.util.WatchedFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.tools.FilterInfo;
import com.intellij.util.Consumer;
import com.intellij.util.EnvironmentUtil;
import com.intellij.util.PsiErrorElementUtil;
import com.intellij.util.SystemProperties;
import com.intellij.util.concurrency.QueueProcessor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.intellij.util.ui.UIUtil;

import gnu.trove.THashMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.io.LocalFileFinder;

public class TaskRunnerImpl extends TaskRunner {
  static final Logger LOG = Logger.getInstance(TaskRunner.class);
  /**
   * Attached to run-window process handlers so that a later run can find the window that belongs
   * to the same task and file.
   */
  static final Key<Pair<TaskOptions, VirtualFile>> TASK_AND_FILE_KEY = Key.create("task.and.file.key");
  /**
   * Cap on files whose jobs run at the same time; further jobs wait in jobsInQueue until a slot is
   * freed.
   */
  private static final int MAX_RUNNING_JOBS = 10;

  /**
   * Holds the running job for each file. A new request for a file that is already running replaces
   * the value here. The completion check then sees a different job and reruns with the newest
   * context instead of starting a second job in parallel.
   */
  private final ConcurrentMap<VirtualFile, Pair<DataContext, List<TaskOptions>>> jobsInProgress = ContainerUtil.newConcurrentMap();
  /**
   * Jobs held back because the running-job cap was reached; they are drained in arrival order as
   * slots free up.
   */
  private final ConcurrentLinkedQueue<Pair<DataContext, List<TaskOptions>>> jobsInQueue = new ConcurrentLinkedQueue<Pair<DataContext, List<TaskOptions>>>();
  private final TaskProblemsHolder myProblemsHolder = new TaskProblemsHolder();
  /**
   * URLs of output files whose asynchronous refresh has started but not yet finished;
   * inRefreshState reports membership in this set.
   */
  private final Set<String> myFilesInRefreshState = ContainerUtil.newConcurrentSet();
  /**
   * Executes submitted Runnables one at a time in submission order. It carries deferred requests
   * from the dispatch thread and the task searches triggered by refreshed outputs.
   */
  private final QueueProcessor<Runnable> myQueueProcessor = new QueueProcessor<Runnable>(new Consumer<Runnable>() {
    @Override
    public void consume(Runnable task) {
      task.run();
    }
  });
  /**
   * Number of output refreshes started in refreshOutput whose callbacks have not yet run; isBusy
   * treats any nonzero value as outstanding work.
   */
  private final AtomicInteger myPendingRefreshes = new AtomicInteger(0);


  @Override
  public TaskProblemsHolder getProblemsHolder() {
    return myProblemsHolder;
  }

  @Override
  public boolean inRefreshState(@NotNull String fileUrl) {
    return myFilesInRefreshState.contains(fileUrl);
  }

  /**
   * Calls made on the event dispatch thread are deferred to the serial queue with any modality, so
   * they also run while a modal dialog is open. Calls from other threads do the work directly on
   * the caller's thread.
   */
  @Override
  public void runTasksForFile(final DataContext mainDataContext, final List<TaskOptions> allOptions) {
    if (ApplicationManager.getApplication().isDispatchThread()) {
      myQueueProcessor.add(new Runnable() {
        @Override
        public void run() {
          doRunTasksForFile(mainDataContext, allOptions);
        }
      }, ModalityState.any());
    } else {
      doRunTasksForFile(mainDataContext, allOptions);
    }
  }

  @Override
  public boolean isBusy() {
    // Reports busy while any of four kinds of work remain: queued runnables, running jobs,
    // suspended jobs or unfinished output refreshes.
    return !myQueueProcessor.isEmpty() || !jobsInProgress.isEmpty() || !jobsInQueue.isEmpty() || myPendingRefreshes.get() > 0;
  }

  /**
   * Splits one request into a job per target file, then starts, suspends or merges each job. The
   * data context must carry a project. A disposed project, or a missing or invalid file, ends the
   * request without effect.
   */
  private void doRunTasksForFile(DataContext mainDataContext, List<TaskOptions> allOptions) {
    final Project project = CommonDataKeys.PROJECT.getData(mainDataContext);
    assert project != null;
    if (project.isDisposed()) return;
    final VirtualFile initialFile = CommonDataKeys.VIRTUAL_FILE.getData(mainDataContext);
    if (initialFile == null || !initialFile.isValid()) return;

    LOG.debug(jobsInProgress.size() + " jobs are running at the moment.");
    Map<VirtualFile, List<TaskOptions>> data = computeFilesAndTasksToPerform(project, initialFile, allOptions);

    for (Map.Entry<VirtualFile, List<TaskOptions>> entry : data.entrySet()) {
      VirtualFile file = entry.getKey();
      List<TaskOptions> options = entry.getValue();
      // Each job gets a child context that overrides only the virtual file with its target. File
      // macros therefore expand against the root file rather than the file that changed, while
      // every other key falls back to mainDataContext.
      Map<String, Object> fileMap = Collections.<String,Object>singletonMap(CommonDataKeys.VIRTUAL_FILE.getName(), file);
      DataContext dataContext = SimpleDataContext.getSimpleContext(fileMap, mainDataContext);
      Pair<DataContext, List<TaskOptions>> job = Pair.create(dataContext, options);
      // With ten or more jobs running, the job waits in jobsInQueue. Otherwise, a null result from
      // put means the file had no running job, so the job starts now. A non-null result means a
      // running job was replaced; the replacement runs when that job finishes and notices the
      // swap.
      if (jobsInProgress.size() >= MAX_RUNNING_JOBS) {
        LOG.debug("Suspend " + file.getName());
        jobsInQueue.add(job);
      } else if (jobsInProgress.put(file, job) == null) {
        runTasksForFileImpl(job);
      } else {
        LOG.debug("Queue " + file.getName());
      }
    }
  }

  /**
   * Builds the file-to-tasks map. A task whose arguments and working directory contain no "$File"
   * macro runs once against the initial file. A file-based task runs against each root that
   * TaskUtils.findRoots returns. With syntax checking on, a task is skipped for any file whose PSI
   * has errors.
   */
  private static Map<VirtualFile, List<TaskOptions>> computeFilesAndTasksToPerform(@NotNull Project project,
                                                       @NotNull VirtualFile initialFile,
                                                       @NotNull List<TaskOptions> options) {
    Map<VirtualFile, List<TaskOptions>> result = new THashMap<VirtualFile, List<TaskOptions>>();
    for (TaskOptions option : options) {
      String optionName = StringUtil.notNullize(option.getName());
      if (!dependOnFile(option)) {
        LOG.debug("Options don't depend on any file " + options.toString());
        if (option.isCheckSyntaxErrors() && PsiErrorElementUtil.hasErrors(project, initialFile)) {
          LOG.debug(initialFile.getName() + " has syntax errors. Skip task " + optionName);
          continue;
        }
        addTask(result, initialFile, option);
        continue;
      }

      List<VirtualFile> roots = TaskUtils.findRoots(initialFile, project, option);

      for (VirtualFile rootFile : roots) {
        // A root whose recorded creating task has this task's name is skipped, so a task is not
        // run again on a file it produced.
        if (optionName.equals(TaskUtils.extractCreatedTaskName(rootFile))) {
          continue;
        }
        if (option.isCheckSyntaxErrors() && PsiErrorElementUtil.hasErrors(project, rootFile)) {
          LOG.debug(rootFile.getName() + " has syntax errors. Skip task " + optionName);
          continue;
        }
        addTask(result, rootFile, option);
      }
    }
    return result;
  }

  /**
   * True when "$File" appears in the arguments or working directory, with null fields treated as
   * empty. For example, arguments "$FileName$" give true and "--watch" gives false; the program
   * path is not checked.
   */
  private static boolean dependOnFile(TaskOptions option) {
    String fileBasedMacroPrefix = "$File";
    return StringUtil.notNullize(option.getArguments()).contains(fileBasedMacroPrefix) ||
           StringUtil.notNullize(option.getWorkingDir()).contains(fileBasedMacroPrefix);
  }

  /**
   * Appends the option to the file's list, creating the list on first use, so each list keeps the
   * order in which options were given.
   */
  private static void addTask(Map<VirtualFile, List<TaskOptions>> result, VirtualFile file, TaskOptions option) {
    List<TaskOptions> options = result.get(file);
    if (options == null) {
      options = new ArrayList<TaskOptions>();
      result.put(file, options);
    }
    options.add(option);
  }

  /**
   * Starts every task of a job. A null job, such as a rerun lookup that found nothing, or a
   * context without a file does nothing. An invalid file gives up its slot without running
   * anything. An exception from one task is logged so the remaining tasks still start.
   */
  private void runTasksForFileImpl(@Nullable final Pair<DataContext, List<TaskOptions>> job) {
    if (job == null) return;

    final VirtualFile file = CommonDataKeys.VIRTUAL_FILE.getData(job.getFirst());
    if (file == null) return;
    if (!file.isValid()) {
      jobsInProgress.remove(file);
      return;
    }

    LOG.debug("Run tasks " + TaskUtils.getPresentableNames(job.getSecond()) + " for " + file.getName());
    // Countdown shared by all tasks of the job. Each task's completion hook decrements it, and
    // only the call that reaches zero frees the slot. With three tasks the count goes 3, 2, 1, 0,
    // and only the third call continues.
    final AtomicInteger tasksToFinish = new AtomicInteger(job.getSecond().size());
    for (final TaskOptions taskOptions : job.getSecond()) {
      try {
        runTask(file, job, taskOptions, tasksToFinish);
      } catch (Throwable e) {
        LOG.info("Cannot run " + taskOptions.getName() + " file watcher", e);
      }
    }
  }

  private void runTask(@NotNull final VirtualFile file,
                       final Pair<DataContext, List<TaskOptions>> job,
                       final TaskOptions taskOptions,
                       final AtomicInteger tasksToFinish) {
    final DataContext dataContext = job.getFirst();

    // Completion hook for one task, run from the skip, command-line failure, success and cancel
    // paths.
    final Runnable removeJob = new Runnable() {
      @Override
      public void run() {
        if (tasksToFinish.decrementAndGet() > 0) return;

        // remove(file, job) succeeds only if the map still holds this exact job. If a newer
        // request replaced it, the file keeps its slot and the newest job is run with its own
        // context.
        if (!jobsInProgress.remove(file, job)) {
          LOG.debug(file.getName() + " is dirty. Rerun job.");
          Pair<DataContext, List<TaskOptions>> lastJob = jobsInProgress.get(file);
          runTasksForFileImpl(lastJob);
        } else {
          // The slot was freed, so suspended jobs resume while slots remain. A resumed job whose
          // file already runs replaces that entry and is picked up later by the rerun branch
          // above. poll can still return null if another thread emptied the queue after the
          // isEmpty check.
          while (!jobsInQueue.isEmpty() && jobsInProgress.size() < MAX_RUNNING_JOBS) {
            final Pair<DataContext, List<TaskOptions>> jobInQueue = jobsInQueue.poll();
            if (jobInQueue == null) continue;
            VirtualFile virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(jobInQueue.getFirst());
            if (virtualFile == null) continue;
            LOG.debug("Resume job " + virtualFile.getName());
            if (jobsInProgress.put(virtualFile, jobInQueue) == null) {
              runTasksForFileImpl(jobInQueue);
            }
          }
        }
      }
    };

    if (dependOnFile(taskOptions)) {
      // A file-based task is skipped when the consumer for the file's type reports the file as
      // unavailable with the task's environment; a skipped task still releases its share of the job.
      FileTypeBackgroundTaskConsumer consumer = BackgroundTaskConsumer.findConsumerByFileType(file.getFileType());
      if (consumer != null && !consumer.isAvailable(file, taskOptions.getEnvData())) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Skip task " + taskOptions.getName() + " for " + file.getName());
        }
        removeJob.run();
        return;
      }
    }

    final Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if(project == null) {
      LOG.warn("No project!");
      return;
    }

    // The command line is built before anything is scheduled. A failure, such as an executable
    // that cannot be resolved, disables the task in project settings, shows a notification and
    // still counts the task as finished.
    final GeneralCommandLine commandLine;
    try {
      commandLine = createCommandLine(dataContext, taskOptions);
    } catch (Exception e) {
      LOG.debug(e);
      disableWatcherAndNotify(e, project, taskOptions);
      removeJob.run();
      return;
    }
    // The working directory is also looked up in the virtual file system so that relative paths in
    // tool output can be resolved by findFile; it stays null when no directory is set or it is not
    // found.
    final File workingIoDir = commandLine.getWorkDirectory();
    final VirtualFile workingDir = workingIoDir != null ?
                                   LocalFileSystem.getInstance().findFileByIoFile(workingIoDir) :
                                   null;

    LOG.debug("Run task " + taskOptions.getName() + " for " + file.getName());
    // Posted to the event dispatch thread with any modality; the background task is created and
    // queued from there.
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        new Task.Backgroundable(project, "Executing Tasks", true) {
          // Stays null when the process could not be started, in which case handleSuccess returns
          // at once.
          ProcessOutput output = null;
          private CapturingProcessHandler myProcessHandler;
          private HistoryProcessListener myHistoryProcessListener;

          public void run(@NotNull ProgressIndicator indicator) {
            indicator.setText("Executing '" + taskOptions.getName() + "' task...");
            indicator.setFraction(0.0);

            // Output is captured while the process runs. The history listener records process
            // events so they can be replayed into a run window later. An ExecutionException
            // disables the watcher just as a command-line failure does.
            try {
              myProcessHandler = new CapturingProcessHandler(commandLine);
              ProcessTerminatedListener.attach(myProcessHandler);
              myHistoryProcessListener = new HistoryProcessListener();
              myProcessHandler.addProcessListener(myHistoryProcessListener);
              output = myProcessHandler.runProcessWithProgressIndicator(indicator);
            } catch (final ExecutionException e) {
              LOG.info(e);
              disableWatcherAndNotify(e, project, taskOptions);
            }
            indicator.setFraction(1.0);
          }

          // Also reached after a failed start, because run catches that exception. Nothing happens
          // and the slot is not released once the project is disposed.
          public void onSuccess() {
            if (!project.isDisposed()) {
              handleSuccess();
              removeJob.run();
            }
          }

          // Post-processing order: problems from output filters, then the run window, then output
          // files refreshed inside a write action, then OutputFilesHandler extensions, then
          // outputs of dependent files.
          public void handleSuccess() {
            if (output == null) return;

            LOG.debug(commandLine.getCommandLineString() + " exited with exit code: " + output.getExitCode());
            LOG.debug(output.getStdout());
            LOG.debug(output.getStderr());
            // Output is parsed into problems only when the task defines filters and the source
            // file still exists.
            if (taskOptions.getOutputFilters().length > 0 && file.isValid()) {
              processFilters(project, output, taskOptions, file, workingDir);
            }

            showOrHideRunWindowIfNeeded();

            // The bad-exit flag keeps stdout from being written to the output file when the tool
            // failed. A cancelled macro in an output path disables the watcher and yields an empty
            // list.
            final List<VirtualFile> outputFiles = ApplicationManager.getApplication().runWriteAction(new Computable<List<VirtualFile>>() {
              @Override
              public List<VirtualFile> compute() {
                try {
                  return refreshOutputFiles(isBadExitCode(output));
                } catch (Macro.ExecutionCancelledException e) {
                  LOG.debug(e);
                  disableWatcherAndNotify(e, project, taskOptions);
                  return Collections.emptyList();
                }
              }
            });

            for (OutputFilesHandler outputFilesHandler : OutputFilesHandler.EP_NAME.getExtensions()) {
              outputFilesHandler.handleRefresh(dataContext, file, taskOptions, outputFiles);
            }

            updateOutputFilesOfDependencies();
          }

          // Shows a run window when the exit-code behavior is ALWAYS, or ERROR with a bad exit
          // code. Otherwise it removes an earlier window for this file.
          private void showOrHideRunWindowIfNeeded() {
            if (myProject == null || myProject.isDisposed()) return;
            final Pair<TaskOptions, VirtualFile> taskAndFilePair = Pair.create(taskOptions, file);

            if (taskOptions.getExitCodeBehavior() == TaskOptions.ExitCodeBehavior.ALWAYS ||
                (isBadExitCode(output) && taskOptions.getExitCodeBehavior() == TaskOptions.ExitCodeBehavior.ERROR)) {
              // A new ColoredProcessHandler wraps the finished process and is tagged with the task
              // and file. Each output filter becomes a console filter for problem lines. The tool
              // window is not activated, the executor is disposed with the project, and the
              // recorded history is replayed into the handler.
              final BaseOSProcessHandler handler =
                new ColoredProcessHandler(myProcessHandler.getProcess(), commandLine.getCommandLineString());

              handler.putUserData(TASK_AND_FILE_KEY, taskAndFilePair);

              RunContentExecutor runContentExecutor = new RunContentExecutor(project, handler);
              runContentExecutor = runContentExecutor.withActivateToolWindow(false);
              for (FilterInfo filterInfo : taskOptions.getOutputFilters()) {
                TaskProblemFinder taskProblemFinder = new TaskProblemFinder(filterInfo.getRegExp(), taskOptions.getOutputSettings());
                runContentExecutor = runContentExecutor.withFilter(taskProblemFinder.getFilter(project, workingDir, file));
              }
              runContentExecutor.run();
              Disposer.register(myProject, runContentExecutor);
              myHistoryProcessListener.apply(handler);
            } else {
              //clear exists process
              final RunContentDescriptor runContentDescriptor = ContainerUtil.find(ExecutionManager.getInstance(myProject).getContentManager().getAllDescriptors(), new Condition<RunContentDescriptor>() {
                @Override
                public boolean value(RunContentDescriptor descriptor) {
                  final ProcessHandler processHandler = descriptor.getProcessHandler();
                  if (processHandler == null) return false;
                  final Pair<TaskOptions, VirtualFile> data = processHandler.getUserData(TASK_AND_FILE_KEY);
                  if (data != null && data.getSecond().equals(taskAndFilePair.getSecond())) {
                    if (data.getFirst().equals(taskAndFilePair.getFirst())) return true;
                    //clear old task executions for fileset
                    if (!ProjectTasksOptions.getInstance(project).containsTask(data.getFirst())) {
                      return true;
                    }
                  }
                  return false;
                }
              });
              if (runContentDescriptor != null) {
                RunContentManager runContentManager = ExecutionManager.getInstance(project).getContentManager();
                Executor executor = DefaultRunExecutor.getRunExecutorInstance();
                runContentManager.removeRunContent(executor, runContentDescriptor);
              }

            }
          }

          // Cancelling releases the task's share of the job in the same way that completion does.
          @Override
          public void onCancel() {
            super.onCancel();
            removeJob.run();
          }

          // Output is a colon-separated list of paths whose macros are expanded against the job's
          // context. When the task takes its output from stdout and exited acceptably, stdout is
          // written to the first path, resolved against the working directory or the source file's
          // folder. Each path then goes through refreshOutput, and paths that are not found are
          // dropped. For example, "a.css:a.map" yields up to two files.
          final List<VirtualFile> refreshOutputFiles(boolean badExitCode) throws Macro.ExecutionCancelledException {
            String workingDirPath = expandMacros(taskOptions.getWorkingDir(), dataContext, true);
            String[] outputPaths = taskOptions.getOutput().split(":");
            if (!badExitCode && taskOptions.isOutputFromStdout() && outputPaths.length > 0) {
              String pathToWrite = expandMacros(outputPaths[0], dataContext, true);
              String pathToWritePath = getOutputFilePath(file, workingDirPath, pathToWrite);
              if (pathToWritePath != null) {
                File fileToRefresh = new File(FileUtil.toSystemDependentName(pathToWritePath));
                try {
                  FileUtil.writeToFile(fileToRefresh, output.getStdout());
                } catch (IOException e) {
                  LOG.debug(e);
                }
              }
            }

            List<VirtualFile> outputFiles = new ArrayList<VirtualFile>(outputPaths.length);
            for (String outputFilePath : outputPaths) {
              outputFilePath = expandMacros(outputFilePath, dataContext, true);
              VirtualFile outputFile = refreshOutput(file, workingDirPath, outputFilePath, taskOptions.getName(), CommonDataKeys.PROJECT.getData(dataContext));
              if (outputFile != null) {
                outputFiles.add(outputFile);
              }
            }
            return outputFiles;
          }

          // Uses only the first FileDependencyFinder that updates generated files of dependencies
          // and accepts the file's extension. It finds dependents asynchronously within the task's
          // file scope and hands them to handleOutputFilesOfDependencies.
          private void updateOutputFilesOfDependencies() {
            if (project.isDisposed()) return;
            String extension = file.getExtension();
            GlobalSearchScope scope = taskOptions.getFileScope(project);
            for (FileDependencyFinder dependencyFinder : FileDependencyFinder.EP_NAME.getExtensions()) {
              if (!dependencyFinder.updateGeneratedFilesOfDependencies()) continue;
              if (dependencyFinder.accept(extension)) {

                dependencyFinder.findDependenciesAsync(project, file, scope, true, new Consumer<Set<VirtualFile>>() {
                  @Override
                  public void consume(Set<VirtualFile> dependencies) {
                    handleOutputFilesOfDependencies(dependencies);
                  }
                });
                break;
              }
            }
          }

          // Computes the expected output URLs of each dependent with createWatchedFile. A
          // cancelled macro disables the watcher and abandons the whole batch. Outputs already in
          // the virtual file system are refreshed together asynchronously; the others are looked
          // up again later. update then records each existing non-directory output against its
          // source and notifies OutputFilesHandler extensions.
          final void handleOutputFilesOfDependencies(@NotNull final Set<VirtualFile> dependencies) {
            if (dependencies.isEmpty()) return;

            final List<WatchedFile> watchedFiles = ContainerUtil.newArrayList();
            for (VirtualFile dependency : dependencies) {
              try {
                WatchedFile watchedFile = createWatchedFile(dependency);
                watchedFiles.add(watchedFile);
              } catch (Macro.ExecutionCancelledException e) {
                LOG.debug(e);
                disableWatcherAndNotify(e, project, taskOptions);
                return;
              }
            }

            final List<WatchedFile.GeneratedFile> filesToRefresh = ContainerUtil.newArrayList();

            final VirtualFileManager fileManager = VirtualFileManager.getInstance();
            List<VirtualFile> foundFilesToRefresh = ContainerUtil.newArrayList();
            for (WatchedFile watchedFile : watchedFiles) {

              for (WatchedFile.GeneratedFile generatedFile : watchedFile.getGeneratedFiles()) {
                VirtualFile foundFile = fileManager.findFileByUrl(generatedFile.getUrl());
                if (foundFile != null && foundFile.isValid()) {
                  generatedFile.setFile(foundFile);
                  foundFilesToRefresh.add(foundFile);
                } else {
                  filesToRefresh.add(generatedFile);
                }
              }
            }
            RefreshQueue.getInstance().refresh(true, true, null, foundFilesToRefresh);

            final Runnable update = new Runnable() {
              @Override
              public void run() {
                List<VirtualFile> outputFiles = ContainerUtil.newArrayList();
                for (WatchedFile watchedFile : watchedFiles) {
                  VirtualFile sourceFile = watchedFile.getSourceFile();

                  for (WatchedFile.GeneratedFile generatedFile : watchedFile.getGeneratedFiles()) {
                    VirtualFile generated = generatedFile.getFile();
                    if (generated != null && generated.isValid() && !generated.isDirectory()) {
                      outputFiles.add(generated);
                      TaskUtils.saveOutputFileInfo(generated, taskOptions.getName(), sourceFile);
                    }
                  }
                }

                for (OutputFilesHandler outputFilesHandler : OutputFilesHandler.EP_NAME.getExtensions()) {
                  outputFilesHandler.handleRefresh(dataContext, file, taskOptions, outputFiles);
                }
              }
            };

            // Both branches run update on the dispatch thread; only outputs not found earlier need
            // a synchronous refresh-and-find first, and those still missing stay without a file
            // and are skipped.
            if (!filesToRefresh.isEmpty()) {
              UIUtil.invokeLaterIfNeeded(new Runnable() {
                @Override
                public void run() {
                  for (WatchedFile.GeneratedFile generatedFile : filesToRefresh) {
                    VirtualFile refreshed = fileManager.refreshAndFindFileByUrl(generatedFile.getUrl());
                    if (refreshed != null) {
                      generatedFile.setFile(refreshed);
                    }
                  }
                  update.run();
                }
              });
            } else {
              UIUtil.invokeLaterIfNeeded(new Runnable() {
                @Override
                public void run() {
                  update.run();
                }
              });
            }
          }

          // Expands each output path with the dependent set as the context's file. Relative
          // results are resolved against the dependent's folder because an empty working directory
          // is passed, and empty results add no URL.
          private WatchedFile createWatchedFile(@NotNull VirtualFile file) throws Macro.ExecutionCancelledException {
            String[] outputPaths = taskOptions.getOutput().split(":");
            WatchedFile watchedFile = new WatchedFile(file);
            for (String outputFilePath : outputPaths) {

              Map<String, Object> map = Collections.<String, Object>singletonMap(CommonDataKeys.VIRTUAL_FILE.getName(), file);
              DataContext newDataContext = SimpleDataContext.getSimpleContext(map, dataContext);
              outputFilePath = expandMacros(outputFilePath, newDataContext, true);
              outputFilePath = getOutputFilePath(file, "", outputFilePath);
              if (StringUtil.isNotEmpty(outputFilePath)) {
                String url = VfsUtilCore.pathToUrl(outputFilePath);
                watchedFile.addUrl(url);
              }
            }
            return watchedFile;
          }
        }.setCancelText("Stop").queue();
      }
    }, ModalityState.any());
  }

  /**
   * Expands IDE macros using the given context and returns null when the macro manager does. With
   * the flag on, separators become '/', so "out\a.css" becomes "out/a.css". May throw
   * ExecutionCancelledException.
   */
  @Nullable
  static String expandMacros(String macrosString, DataContext dataContext, boolean systemIndependentName) throws Macro.ExecutionCancelledException {
    String expandedString = MacroManager.getInstance().expandMacrosInString(macrosString, false, dataContext);
    if (expandedString == null) {
      return null;
    }
    return systemIndependentName ? FileUtil.toSystemIndependentName(expandedString) : expandedString;
  }



  /**
   * Turns the task off in project settings before notifying. The error notification carries the
   * exception message and a "Fix it" link that opens the watcher settings with this task selected.
   */
  static void disableWatcherAndNotify(final Exception e, final Project project, final TaskOptions taskOptions) {
    ProjectTasksOptions.getInstance(project).setEnabledForTask(taskOptions.getName(), false);
    new Notification(BackgroundTaskBundle.message("inspections.group.name"), BackgroundTaskBundle.message("execution.exception", taskOptions.getName()) + " <a href=\"define\">Fix it</a>.", e.getMessage(), NotificationType.ERROR, new NotificationListener.Adapter() {
      protected void hyperlinkActivated(@NotNull Notification notification, @NotNull HyperlinkEvent e) {
        final WatchersConfigurable configurable = new WatchersConfigurable(project);
        ShowSettingsUtil.getInstance().editConfigurable(project, configurable, new Runnable() {
          @Override
          public void run() {
            configurable.getPanel().selectTaskByName(taskOptions.getName());
          }
        });
      }
    }).notify(project);
  }

  
  /**
   * Clears the problems stored earlier for this file and task, then scans stderr. stdout is
   * scanned as well unless it is the task's output, and it is always scanned after a bad exit
   * code. The file is re-highlighted even when no problems are found, so cleared problems
   * disappear.
   */
  private void processFilters(@NotNull final Project project,
                              final ProcessOutput output,
                              final TaskOptions taskOptions,
                              final VirtualFile file,
                              @Nullable final VirtualFile workingDir) {
    getProblemsHolder().clearByInitializer(file, taskOptions.getName());

    List<TaskProblemDescription> problems = TaskProblemFinder.findProblems(output.getStderrLines(false), taskOptions);

    if (!taskOptions.isOutputFromStdout() || isBadExitCode(output)) {
      problems.addAll(TaskProblemFinder.findProblems(output.getStdoutLines(false), taskOptions));
    }

    if (!problems.isEmpty()) {
      processFilters(project, problems, taskOptions, file, workingDir);
    }
    final PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
    if (psiFile != null) {
      DaemonCodeAnalyzer.getInstance(project).restart(psiFile);
    }

  }

  /**
   * Any nonzero exit code other than 137 counts as a failure: 0 and 137 give false, and 1 gives
   * true.
   */
  static boolean isBadExitCode(ProcessOutput output) {
    return output.getExitCode() != 0 && output.getExitCode() != 137;
  }

  /**
   * Groups problems by the file they name and drops those whose file cannot be found. Each group
   * is stored with that file's PSI modification stamp, the source file and the task name, and
   * highlighting is restarted for that file; files without PSI are skipped.
   */
  public void processFilters(final @NotNull Project project,
                             List<TaskProblemDescription> problems,
                             final TaskOptions taskOptions,
                             @NotNull final VirtualFile file,
                             @Nullable final VirtualFile workingDir) {
    Map<VirtualFile,List<TaskProblemDescription>> file2problems = new THashMap<VirtualFile, List<TaskProblemDescription>>();
    for (TaskProblemDescription problem : problems) {
      VirtualFile fileWithProblem = findFile(problem, workingDir, file);
      if (fileWithProblem != null){
        addProblem(file2problems, fileWithProblem, problem);
      }
    }
    for (Map.Entry<VirtualFile, List<TaskProblemDescription>> entry : file2problems.entrySet()) {
      final VirtualFile currentFile = entry.getKey();
      final PsiFile psiFile = PsiManager.getInstance(project).findFile(currentFile);
      if (psiFile == null) continue;

      getProblemsHolder().addProblems(currentFile,psiFile.getModificationStamp(), file, taskOptions.getName(), entry.getValue());
      DaemonCodeAnalyzer.getInstance(project).restart(psiFile);
    }
  }

  private static void addProblem(Map<VirtualFile, List<TaskProblemDescription>> file2problem, VirtualFile virtualFile, TaskProblemDescription problem) {
    List<TaskProblemDescription> problems = file2problem.get(virtualFile);
    if (problems == null) {
      problems = new ArrayList<TaskProblemDescription>();
      file2problem.put(virtualFile, problems);
    }
    problems.add(problem);
  }

  /**
   * A problem with a blank path refers to the current file. Otherwise the path is normalized,
   * looked up as a local path, and then tried relative to the working directory. For example,
   * "src\a.js" becomes "src/a.js" and may resolve to workingDir/src/a.js.
   */
  @Nullable
  public static VirtualFile findFile(@NotNull TaskProblemDescription problem,
                                      @Nullable VirtualFile workingDir,
                                      @NotNull VirtualFile currentFile) {
    if (StringUtil.isEmptyOrSpaces(problem.getPath())) {
      return currentFile;
    }
    String path = FileUtil.toSystemIndependentName(problem.getPath());
    VirtualFile result = LocalFileFinder.findFile(path);
    return result != null ? result : VfsUtil.findRelativeFile(workingDir, path.split("/"));
  }

  /**
   * Resolves the path, marks its URL as refreshing and forces a lookup. A found file is marked
   * dirty and refreshed recursively in the background. The callback releases the pending count and
   * the URL, then queues a task search for the output unless it is a directory, is the source
   * itself, or there is no project. Returns null when the output is not found.
   */
  @Nullable
  final VirtualFile refreshOutput(@NotNull final VirtualFile sourceFile,
                                  String workingDirPath,
                                  String outputFilePath,
                                  final String watcherName,
                                  @Nullable final Project project) {
    outputFilePath = getOutputFilePath(sourceFile, workingDirPath, outputFilePath);
    if (outputFilePath == null) return null;

    final String url = VfsUtilCore.pathToUrl(outputFilePath);
    myFilesInRefreshState.add(url);
    final VirtualFile outputFile = VirtualFileManager.getInstance().refreshAndFindFileByUrl(url);
    if (outputFile != null) {
      //Mark the file dirty so the following refresh re-reads it.
      if (outputFile instanceof NewVirtualFile) {
        ((NewVirtualFile)outputFile).markDirtyRecursively();
      }

      // Incremented before the refresh starts, so isBusy stays true until the callback decrements
      // it.
      myPendingRefreshes.incrementAndGet();
      outputFile.refresh(true, true, new Runnable() {
        @Override
        public void run() {
          myPendingRefreshes.decrementAndGet();
          myFilesInRefreshState.remove(url);
          if (!outputFile.isDirectory() && !sourceFile.equals(outputFile) && project != null) {
            myQueueProcessor.add(new Runnable() {
              @Override
              public void run() {
                FwTaskRunner.tryFindTasksAndRun(project, outputFile);
              }
            });
          }
        }
      });

      if (!outputFile.isDirectory()) {
        // Records the watcher name and source on the output; computeFilesAndTasksToPerform
        // compares that name to skip rerunning the same task on it.
        TaskUtils.saveOutputFileInfo(outputFile, watcherName, sourceFile);
      }
    } else {
      myFilesInRefreshState.remove(url);
    }
    return outputFile;
  }

  /**
   * Absolute paths pass through unchanged. Relative ones are joined with '/' to the working
   * directory, or to the source file's parent folder when no working directory is given; for
   * example, "out/a.css" with no working directory is resolved from the source's folder.
   */
  @Nullable
  static String getOutputFilePath(VirtualFile virtualFile, String workingDirPath, String outputFilePath) {
    if (!FileUtil.isAbsolute(outputFilePath)) {
      String baseFile = StringUtil.isEmpty(workingDirPath)? virtualFile.getParent().getPath():workingDirPath;
      outputFilePath = TaskUtils.getPathByRelativePath(baseFile, outputFilePath, "/");
    }
    return outputFilePath;
  }

  /**
   * Builds the command line inside a read action; its checked exceptions propagate to runTask,
   * which disables the watcher.
   */
  private static GeneralCommandLine createCommandLine(final DataContext dataContext, final TaskOptions taskOptions) throws Exception {
    return ApplicationManager.getApplication().runReadAction(new ThrowableComputable<GeneralCommandLine, Exception>() {
      @Override
      public GeneralCommandLine compute() throws Exception {
        return doCreateCommandLine(dataContext, taskOptions);
      }
    });
  }

  /**
   * Sets the environment from the task options, merges stderr into stdout and uses the project or
   * IDE charset. The working directory and program are expanded with the flag true and later again
   * through expandMacros. Each argument is split with ParametersListUtil and expanded twice, with
   * a null result added as an empty string.
   */
  @NotNull
  private static GeneralCommandLine doCreateCommandLine(final DataContext dataContext, final TaskOptions options)
    throws ExecutionException, Macro.ExecutionCancelledException {
    GeneralCommandLine commandLine = new GeneralCommandLine();
    options.getEnvData().configureCommandLine(commandLine, true);
    commandLine.setRedirectErrorStream(true);
    commandLine.withCharset(getCharset(CommonDataKeys.PROJECT.getData(dataContext)));

    String workingDir = MacroManager.getInstance().expandMacrosInString(options.getWorkingDir(), true, dataContext);
    String exePath = MacroManager.getInstance().expandMacrosInString(options.getProgram(), true, dataContext);
    List<String> rawArguments = ParametersListUtil.parse(options.getArguments());
    for (String rawArgument : rawArguments) {
      String expanded = MacroManager.getInstance().expandMacrosInString(rawArgument, true, dataContext);
      String result = MacroManager.getInstance().expandMacrosInString(expanded, false, dataContext);
      commandLine.addParameter(StringUtil.notNullize(result));
    }

    EnvironmentUtil.inlineParentOccurrences(commandLine.getEnvironment());

    String workDirExpanded = expandMacros(workingDir, dataContext, true);

    if (!StringUtil.isEmpty(workDirExpanded)) {
      commandLine.withWorkDirectory(workDirExpanded);
    }

    exePath = expandMacros(exePath, dataContext, true);
    // An empty executable, or one that exists neither as a file nor on the PATH, throws; runTask
    // turns this into a disabled watcher and a notification.
    if (exePath == null || StringUtil.isEmpty(exePath)) {
      throw new ExecutionException(BackgroundTaskBundle.message("invalide.executable"));
    }
    File exeFile = new File(exePath);
    if (!exeFile.exists()) {
      exeFile = PathEnvironmentVariableUtil.findInPath(exePath);
    }
    if (exeFile == null) {
      throw new ExecutionException(BackgroundTaskBundle.message("invalide.executable"));
    }

    String basename = exeFile.getName();

    // Chooses a launcher: a macOS .app bundle opens through "open -a path", a .jar runs as "java
    // -jar path", and a Windows .cmd or .bat runs through "cmd.exe /D /C call path". The prepended
    // items come before the arguments added earlier, so tool.jar with argument x becomes java -jar
    // tool.jar x.
    if (SystemInfo.isMac && exeFile.isDirectory() && basename.endsWith(".app")) {
      commandLine.setExePath("open");
      commandLine.getParametersList().prependAll("-a", exePath);
    } else if (StringUtil.endsWithIgnoreCase(basename, ".jar")) {
      commandLine.setExePath(getJDKExecutablePath());
      commandLine.getParametersList().prependAll("-jar", exePath);
    } else if (SystemInfo.isWindows && (StringUtil.endsWithIgnoreCase(basename, ".cmd") || StringUtil.endsWithIgnoreCase(basename, ".bat"))) {
      commandLine.setExePath("cmd.exe");
      commandLine.getParametersList().prependAll("/D", "/C", "call", exePath);
    } else {
      commandLine.setExePath(exePath);
    }

    return commandLine;
  }

  /**
   * Uses the project's default charset when there is a project, and falls back to the IDE default
   * when it is null or no project is given.
   */
  @NotNull
  private static Charset getCharset(@Nullable Project project) {
    Charset charset = null;
    if (project != null) {
      charset = EncodingProjectManager.getInstance(project).getDefaultCharset();
    }
    if (charset == null) charset = EncodingManager.getInstance().getDefaultCharset();
    return charset;
  }

  /**
   * Points to the java binary under the running JVM's home with a '/' separator and no file
   * extension.
   */
  private static String getJDKExecutablePath() {
    return SystemProperties.getJavaHome() + "/bin/java";
  }
}
