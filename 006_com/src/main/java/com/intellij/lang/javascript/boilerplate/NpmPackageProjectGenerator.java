/*
 * Base class for project wizard templates that create a project by running a Node.js package's
 * generator as an external process. The inner peer builds the wizard UI from an interpreter field
 * and a package field, validates them and turns them into a Settings value. generateProject waits
 * for the project to initialize and ensures the interpreter is installed, then calls the static
 * generate method, which launches the process and shows its output in a console in the Run tool
 * window. When the process terminates, the postInstall callback optionally copies the output out
 * of a temp directory, then registers npm build files and guesses linters once indexing ends. The
 * GENERATING project flag marks a generation in progress; it is cleared when the process
 * terminates or fails to start.
 */
package com.intellij.lang.javascript.boilerplate;

import com.google.common.io.Files;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.ide.file.BatchFileChangeListener;
import com.intellij.ide.util.projectWizard.ModuleNameLocationSettings;
import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.interpreter.NodeCommandLineConfigurator;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadService;
import com.intellij.javascript.nodejs.interpreter.download.NodeJsDownloadableInterpreterType;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.javascript.nodejs.util.NodePackageRef;
import com.intellij.lang.javascript.boilerplate.NpxPackageDescriptor.NpxCommand;
import com.intellij.lang.javascript.boilerplate.NpxPackageDescriptor.NpxNodePackage;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsService;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.linter.JSLinterGuesser;
import com.intellij.lang.javascript.modules.ConsoleProgress;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.util.BackgroundTaskUtil;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.ui.LabeledComponent;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.platform.ProjectTemplate;
import com.intellij.ui.HideableDecorator;
import com.intellij.ui.TextAccessor;
import com.intellij.ui.content.Content;
import com.intellij.util.ExceptionUtil;
import com.intellij.util.Function;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Convertor;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.ide.projectView.actions.MarkRootActionBase.findContentEntry;
import static com.intellij.openapi.vfs.VfsUtilCore.virtualToIoFile;
import static com.intellij.util.ObjectUtils.doIfCast;
import static com.intellij.util.ObjectUtils.tryCast;
import static com.intellij.util.containers.ContainerUtil.getFirstItem;

public abstract class NpmPackageProjectGenerator extends WebProjectTemplate<NpmPackageProjectGenerator.Settings> implements ProjectTemplate {
  /**
   * Used both as the runner layout id and as the content id of the console tab that generate
   * creates.
   */
  private static final String ID = "none";
  private static final Logger LOG = Logger.getInstance(NpmPackageProjectGenerator.class);
  /**
   * Stored as user data on the Project and read by isGenerating. generateProject and generate set
   * it to TRUE; generate resets it to null on launch failure or process termination.
   */
  private static final Key<Boolean> GENERATING = Key.create(NpmPackageProjectGenerator.class.getSimpleName() + ".generating");
  private static final NotificationGroup NOTIFICATION_GROUP =
    new NotificationGroup("Project generator", NotificationDisplayType.BALLOON, true);

  /**
   * Message filters attached to the generator's output console; computed for each run from the
   * project and the target directory.
   */
  protected abstract Filter @NotNull [] filters(@NotNull Project project, @NotNull VirtualFile baseDir);

  /**
   * @param path package path
   */
  @Deprecated
  protected @NotNull String executable(String path) {
    // Wraps the raw path in a NodePackage and delegates to the package-based overload.
    return executable(new NodePackage(path));
  }

  /**
   * Returns the absolute path of the package's bin file, or an empty string when no bin file is
   * found. generateApp passes this value to node as its first argument.
   */
  protected @NotNull String executable(@NotNull NodePackage pkg) {
    File file = pkg.findBinFile();
    return file != null ? file.getAbsolutePath() : "";
  }

  /**
   * Arguments appended after the executable path (or after the npx arguments) on the generator
   * command line.
   */
  protected abstract String @NotNull [] generatorArgs(@NotNull Project project, @NotNull VirtualFile baseDir);

  /**
   * Called right after the generator process is started, not after it terminates, so the generated
   * files may not exist yet. The entry comes from a modifiable model that is committed afterwards.
   */
  protected abstract void customizeModule(@NotNull VirtualFile baseDir, ContentEntry entry);

  /**
   * The single npm package name the peer uses to look up a preferred installed package.
   */
  protected abstract @NotNull String packageName();

  @NotNull
  protected abstract String presentablePackageName();

  /**
   * The default is empty, so the peer keeps the preferred installed package; only the first
   * command in the list is ever tried for preselection.
   */
  protected @NotNull List<NpxPackageDescriptor.NpxCommand> getNpxCommands() {
    return Collections.emptyList();
  }

  /**
   * Resolves the working directory, then launches the generator through the static generate with
   * this template's filters, arguments and postInstall callback, using executable(pkg) to find the
   * bin file.
   */
  private void generateApp(@NotNull NodeJsInterpreter node, @NotNull Settings settings, @NotNull VirtualFile baseDir, @NotNull Project project) throws ExecutionException {
    File workingDir = workingDir(settings, baseDir);

    ProcessHandler processHandler = generate(node,
                                             settings.myPackage,
                                             pkg -> executable(pkg),
                                             baseDir,
                                             workingDir,
                                             project,
                                             postInstall(project, baseDir, workingDir),
                                             "Generating " + baseDir.getName(),
                                             filters(project, baseDir),
                                             generatorArgs(project, baseDir, settings));
    // Called with a handler whose process has already been started and whose output has started to
    // be delivered.
    onProcessHandlerCreated(processHandler);
  }

  /**
   * Hook for subclasses; does nothing by default.
   */
  protected void onProcessHandlerCreated(@NotNull ProcessHandler processHandler) {
  }

  /**
   * Settings-aware overload; by default it ignores the settings and uses the two-argument variant.
   */
  protected String[] generatorArgs(Project project, VirtualFile dir, Settings settings) {
    return generatorArgs(project, dir);
  }

  /**
   * @deprecated Use {@link #postInstall(Project, VirtualFile, File)} instead
   */
  @Deprecated
  protected @NotNull Runnable postInstall(@NotNull NodeJsLocalInterpreter node, @NotNull Project project, @NotNull VirtualFile baseDir, File workingDir) {
    // Ignores the interpreter and delegates to the three-argument postInstall.
    return postInstall(project, baseDir, workingDir);
  }

  /**
   * Returns the callback that generate runs when the process terminates; it moves its work to a
   * pooled thread. When generateInTemp is true, the generator is expected to have written into a
   * subfolder named like baseDir inside the temp working directory. For example, with baseDir
   * /home/u/app and workingDir /tmp/x it copies /tmp/x/app into /home/u/app.
   */
  protected @NotNull Runnable postInstall(@NotNull Project project, @NotNull VirtualFile baseDir, File workingDir) {
    return () -> ApplicationManager.getApplication().executeOnPooledThread(() -> {
      if (generateInTemp()) {
        try {
          // Brackets the copy in batch-change events so listeners see it as one change; the
          // finally block sends the completion event even if the copy fails.
          BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC).batchChangeStarted(project, "copying files");
          FileUtil.copyDir(new File(workingDir, baseDir.getName()), virtualToIoFile(baseDir));
          // Refreshes baseDir recursively so the IDE's virtual file system sees the copied files.
          VfsUtil.markDirtyAndRefresh(false, true, true, baseDir);
        }
        catch (IOException e) {
          // A copy failure surfaces as an Error on the pooled thread, and the steps below are
          // skipped.
          throw new Error(e);
        }
        finally {
          BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC).batchChangeCompleted(project);
        }
      }

      // The project may have been closed while the copy ran; in that case the post-generation
      // steps are skipped.
      if (project.isDisposed()) return;
      // Defers the follow-up until the project leaves dumb mode.
      DumbService.getInstance(project).runWhenSmart(() -> onGettingSmartAfterProjectGeneration(project, baseDir));
    });
  }

  /**
   * Default post-generation steps: register package.json scripts and guess linters. Overrides
   * should call super to keep them.
   */
  protected void onGettingSmartAfterProjectGeneration(@NotNull Project project, @NotNull VirtualFile baseDir) {
    initBuildfiles(project);
    JSLinterGuesser.guessLinters(project, true);
  }

  /**
   * Adds every build file that NpmScriptsService detects to its file manager, then makes the npm
   * scripts tool window available.
   */
  private static void initBuildfiles(@NotNull Project project) {
    final NpmScriptsService npmScriptsService = NpmScriptsService.getInstance();
    for (VirtualFile buildfile : npmScriptsService.detectAllBuildfiles(project)) {
      npmScriptsService.getFileManager(project).addBuildfile(buildfile);
    }
    npmScriptsService.getToolWindowManager(project).setAvailable();
  }

  /**
   * @deprecated Use {@link #generate(NodeJsInterpreter, NodePackage, Function, VirtualFile, File, Project, Runnable, Filter[], String...)}  instead
   */
  @Deprecated
  public static void generate(@NotNull NodeJsLocalInterpreter node,
                              @NotNull String path,
                              @NotNull VirtualFile baseDir,
                              @NotNull File workingDir,
                              @NotNull Project project,
                              @Nullable Runnable callback,
                              Filter @NotNull [] filters,
                              String... args) throws ExecutionException {
    // Walks up from the given path to the nearest package.json and uses its folder as the package,
    // falling back to the path itself. For example, /x/node_modules/gen/bin/cli.js resolves to the
    // package /x/node_modules/gen.
    VirtualFile genPath = LocalFileSystem.getInstance().findFileByPath(path);
    VirtualFile packageJson = genPath != null ? PackageJsonUtil.findUpPackageJson(genPath) : null;
    VirtualFile nodePackageDir = packageJson != null ? packageJson.getParent() : null;
    NodePackage nodePackage = nodePackageDir != null
                              ? new NodePackage(nodePackageDir.getPath())
                              : new NodePackage(path);
    // The bin provider ignores the resolved package and always returns the original path, so the
    // file that runs is still the one that was passed in.
    generate(node, nodePackage, nodePackage1 -> path,
             baseDir, workingDir, project, callback, filters, args);
  }

  /**
   * @deprecated Use {@link #generate(NodeJsInterpreter, NodePackage, Function, VirtualFile, File, Project, Runnable, String, Filter[], String...)}  instead
   */
  @Deprecated
  public static @NotNull ProcessHandler generate(@NotNull NodeJsInterpreter node,
                                                 @NotNull NodePackage pkg,
                                                 @NotNull Function<? super NodePackage, String> binFilePathProvider,
                                                 @NotNull VirtualFile baseDir,
                                                 @NotNull File workingDir,
                                                 @NotNull Project project,
                                                 @Nullable Runnable callback,
                                                 Filter @NotNull [] filters,
                                                 String... args) throws ExecutionException {
    // Delegates with the default title "Generating <base dir name>".
    return generate(node,
                    pkg,
                    binFilePathProvider,
                    baseDir,
                    workingDir,
                    project,
                    callback,
                    "Generating " + baseDir.getName(),
                    filters,
                    args);
  }

  /**
   * Builds and launches the generator command line, attaches a console and a termination listener,
   * and shows the console in the Run tool window. It returns a handler whose process is already
   * started, and it throws only if the command line cannot be configured or the handler cannot be
   * created.
   */
  public static @NotNull ProcessHandler generate(@NotNull NodeJsInterpreter node,
                                                 @NotNull NodePackage pkg,
                                                 @NotNull Function<? super NodePackage, String> binFilePathProvider,
                                                 @NotNull VirtualFile baseDir,
                                                 @NotNull File workingDir,
                                                 @NotNull Project project,
                                                 @Nullable Runnable callback,
                                                 @NotNull String title,
                                                 Filter @NotNull [] filters,
                                                 String... args) throws ExecutionException {
    // The returned Runnable ends the external package.json update; it is run either in the
    // launch-failure branch or when the process terminates.
    Runnable externalUpdateFinished = PackageJsonDependenciesExternalUpdateManager.getInstance(project).externalUpdateStarted(null, null);
    // Set here as well because external callers may invoke this static method without going
    // through generateProject.
    GENERATING.set(project, Boolean.TRUE);

    NodeCommandLineConfigurator configurator = NodeCommandLineConfigurator.find(node);

    // Boolean.getBoolean yields true only when the JVM system property is "true"
    // (case-insensitive); it is false when the property is absent.
    boolean useConsoleViewImpl = Boolean.getBoolean("npm.project.generators.ConsoleViewImpl");

    GeneralCommandLine commandLine = NodeCommandLineUtil.createCommandLine(!useConsoleViewImpl);
    List<String> arguments = new ArrayList<>();
    // An npx package supplies its own argument list for the interpreter, while any other package
    // contributes the single path from binFilePathProvider; generator args come after either.
    if (pkg instanceof NpxNodePackage) {
      arguments.addAll(((NpxNodePackage)pkg).getArguments(node));
    }
    else {
      arguments.add(binFilePathProvider.fun(pkg));
    }
    ContainerUtil.addAll(arguments, args);
    commandLine.addParameters(arguments);
    // The working directory is either a fresh temp directory or baseDir itself, depending on
    // workingDir and generateInTemp.
    commandLine.setWorkDirectory(workingDir.getPath());
    commandLine.setCharset(StandardCharsets.UTF_8);
    NodeCommandLineUtil.configureUsefulEnvironment(commandLine);
    // Prepends the local interpreter's folder to the inherited PATH so that tools the generator
    // spawns find the same node install. For example, /opt/node/bin/node with PATH=/usr/bin gives
    // /opt/node/bin:/usr/bin on Unix; an empty PATH gives just /opt/node/bin.
    if (node instanceof NodeJsLocalInterpreter) {
      String nodeBin = PathUtil.getParentPath(((NodeJsLocalInterpreter)node).getInterpreterSystemDependentPath());
      String oldPath = commandLine.getParentEnvironment().get("PATH");
      String updatePath = StringUtil.isEmpty(oldPath) ? nodeBin : nodeBin + File.pathSeparatorChar + oldPath;
      commandLine.getEnvironment().put("PATH", updatePath);
    }
    ProcessHandler handler;
    try {
      // Lets the interpreter's configurator adjust the command line before the process handler is
      // created from it.
      configurator.configure(commandLine);
      handler = NodeCommandLineUtil.createProcessHandler(commandLine, false);
    }
    catch (ExecutionException e) {
      // No termination listener exists yet, so the update marker and the flag must be undone here
      // before rethrowing.
      externalUpdateFinished.run();
      GENERATING.set(project, null);
      throw e;
    }
    // Filters are added before the console attaches to the process.
    ConsoleView console = NodeCommandLineUtil.createConsole(handler, project, false);
    for (Filter filter : filters) {
      console.addMessageFilter(filter);
    }
    console.attachToProcess(handler);
    ConsoleProgress.install(console, handler);

    // Paired with batchChangeCompleted in the termination listener below.
    BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC).batchChangeStarted(project, "project generation");
    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        // A synchronous, recursive refresh, so the generated files are visible before the callback
        // runs.
        baseDir.refresh(false, true);
        // loads the refreshed children of the base directory
        baseDir.getChildren();

        handler.notifyTextAvailable("Done\n", ProcessOutputTypes.SYSTEM);
        // The update marker and the flag are cleared before the callback, so isGenerating already
        // reports false when post-install work starts.
        externalUpdateFinished.run();
        GENERATING.set(project, null);
        if (callback != null) {
          callback.run();
        }

        BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC).batchChangeCompleted(project);
      }
    });

    // Registers the console as run content under the default Run executor, titled with the given
    // title and focused automatically.
    Executor defaultExecutor = DefaultRunExecutor.getRunExecutorInstance();
    RunnerLayoutUi ui = RunnerLayoutUi.Factory.getInstance(project).create(ID, title, title, project);
    Content consoleContent = ui.createContent(ID, console.getComponent(), title, null, console.getPreferredFocusableComponent());
    ui.addContent(consoleContent);
    RunContentDescriptor contentDescriptor = new RunContentDescriptor(console, handler, console.getComponent(), title);
    contentDescriptor.setAutoFocusContent(true);
    RunContentManager.getInstance(project).showRunContent(defaultExecutor, contentDescriptor);

    // Starts output delivery only after the console and the listener are attached, so they receive
    // all output and the termination event.
    handler.startNotify();
    return handler;
  }

  @Override
  public void generateProject(@NotNull Project project, @NotNull VirtualFile baseDir, @NotNull Settings settings, @NotNull Module module) {
    // resolve is expected to succeed because the peer's validate rejects a missing interpreter.
    NodeJsInterpreter interpreter = settings.myInterpreterRef.resolve(project);
    assert interpreter != null;
    // Set before project startup, so isGenerating is true while waiting for initialization and any
    // interpreter download.
    GENERATING.set(project, Boolean.TRUE);

    StartupManager.getInstance(project).runWhenProjectIsInitialized(() -> NodeJsDownloadService.getInstance()
      .ensureInstalled(null, interpreter, node -> {
        try {
          // A new interpreter is referenced directly; otherwise the user's original reference is
          // kept and saved as the project interpreter.
          NodeJsInterpreterRef ref = node != interpreter ? NodeJsInterpreterRef.create(node) : settings.myInterpreterRef;
          NodeJsInterpreterManager.getInstance(project).setInterpreterRef(ref);
          generateApp(node, settings, baseDir, project);
          // Module root changes made by customizeModule are committed, and the project saved,
          // inside a single write action.
          ModifiableRootModel modifiableModel = ModuleRootManager.getInstance(module).getModifiableModel();
          ContentEntry contentEntry = findContentEntry(modifiableModel, baseDir);
          customizeModule(baseDir, contentEntry);
          ApplicationManager.getApplication().runWriteAction((Runnable)() -> {
            modifiableModel.commit();
            project.save();
          });
        }
        catch (ExecutionException e) {
          // A launch failure is reported as an error balloon titled with the template name, and
          // logged as a warning.
          NOTIFICATION_GROUP
            .createNotification("Cannot generate " + getName(), StringUtil.notNullize(ExceptionUtil.getMessage(e)), NotificationType.ERROR, null)
            .notify(project);
          LOG.warn(e);
        }
      }));
  }

  @Override
  public @NotNull ProjectGeneratorPeer<Settings> createPeer() {
    // Each call creates a new peer bound to this generator's overridable methods.
    return new NpmPackageGeneratorPeer();
  }

  /**
   * With generateInTemp true, every call creates a new temp directory through Guava; otherwise the
   * generator runs directly in baseDir. The default ignores settings.
   */
  protected @NotNull File workingDir(Settings settings, @NotNull VirtualFile baseDir) {
    if (generateInTemp()) {
      File file = Files.createTempDir();
      return file;
    }
    File file = virtualToIoFile(baseDir);
    return file;
  }

  /**
   * By default the generator writes straight into the project directory, and postInstall copies
   * nothing.
   */
  protected boolean generateInTemp() {
    return false;
  }

  /**
   * @param path path for generate project
   * @return error message, or null if the path is valid
   */
  protected String validateProjectPath(@NotNull String path) {
    // The default accepts every path; the peer calls this with the location text during
    // validation.
    return null;
  }

  public static boolean isGenerating(@NotNull Project project) {
    // Compares by identity with Boolean.TRUE; a null value, meaning no generation or a finished
    // one, yields false.
    return GENERATING.get(project) == Boolean.TRUE;
  }

  /**
   * When false, the interpreter field never offers the download option, even if the downloadable
   * interpreter type is active.
   */
  protected boolean allowDownload() {
    return true;
  }

  /**
   * Wizard UI for the template: an interpreter field and a package field, plus lazy access to the
   * wizard's location field for path validation.
   */
  public class NpmPackageGeneratorPeer implements ProjectGeneratorPeer<Settings> {
    private final JPanel myPanel;
    private NodeJsInterpreterField myInterpreterField;
    private NodePackageField myPackageField;
    @NotNull
    private final List<String> myPackageNames;
    @NotNull
    private final String myPresentablePackageName;
    @NotNull
    private final Convertor<String, String> myValidator;
    /**
     * Set by buildUI when the settings step has name and location settings; otherwise located on
     * demand in validate through the Swing hierarchy.
     */
    private TextAccessor myLocation;

    /**
     * The package names and the label must be set before createPanel, because the package field is
     * built from them.
     */
    public NpmPackageGeneratorPeer() {
      myPackageNames = Collections.singletonList(NpmPackageProjectGenerator.this.packageName());
      myPresentablePackageName = NpmPackageProjectGenerator.this.presentablePackageName();
      myValidator = path -> NpmPackageProjectGenerator.this.validateProjectPath(path);
      myPanel = createPanel();
    }

    protected NodePackageField getPackageField() {
      return myPackageField;
    }

    /**
     * The interpreter field is created against the default project. The package label is anchored
     * to the interpreter row (component 0) so both labels line up.
     */
    protected JPanel createPanel() {
      JPanel panel = new JPanel(new VerticalFlowLayout());
      LabeledComponent<NodeJsInterpreterField> interpreter = LabeledComponent
        .create(myInterpreterField = createAndInitInterpreterField(ProjectManager.getInstance().getDefaultProject()),
                NodeJsInterpreterField.getLabelTextForComponent());
      interpreter.setLabelLocation(BorderLayout.WEST);
      panel.add(interpreter);
      LabeledComponent<NodePackageField> packageComponent = LabeledComponent
        .create(myPackageField = createAndInitPackageField(myInterpreterField), myPresentablePackageName);
      packageComponent.setAnchor(((JComponent)panel.getComponent(0)));
      packageComponent.setLabelLocation(BorderLayout.WEST);
      panel.add(packageComponent);
      return panel;
    }

    @NotNull
    private NodeJsInterpreterField createAndInitInterpreterField(Project project) {
      NodeJsDownloadableInterpreterType nodeJsDownloadableInterpreterType = NodeJsDownloadableInterpreterType.getInstance();
      // Download is offered only if this template allows it and the downloadable interpreter type
      // is active; in that case the first downloadable interpreter is preselected.
      boolean showDownload = allowDownload() && nodeJsDownloadableInterpreterType.isActive();
      NodeJsInterpreterField interpreterField = new NodeJsInterpreterField(project, false, showDownload) {
        @Override
        public boolean isDefaultProjectInterpreterField() {
          return true;
        }
      };
      if (showDownload) {
        interpreterField.setInterpreterRef(NodeJsInterpreterRef.create(nodeJsDownloadableInterpreterType.getInterpreters().iterator().next()));
      }
      else {
        // Without download, the field starts from the interpreter currently set for the default
        // project.
        interpreterField.setInterpreterRef(NodeJsInterpreterManager.getInstance(project).getInterpreterRef());
      }
      return interpreterField;
    }

    protected @NotNull NodePackageField createAndInitPackageField(@NotNull final NodeJsInterpreterField interpreterField) {
      // Preselects the preferred installed package for the chosen interpreter, but prefers an npx
      // package built from the first npx command when one is available for that interpreter.
      List<NpxCommand> npxCommands = getNpxCommands();
      NodePackageField field = new NodePackageField(myInterpreterField, new NpxPackageDescriptor(myPackageNames, npxCommands), null);
      NodeJsInterpreter interpreter = myInterpreterField.getInterpreter();
      NodePackage nodePackage = NodePackage.findPreferredPackage(myInterpreterField.getProject(), myPackageNames, interpreter);
      NpxCommand npxCommand = getFirstItem(npxCommands);
      if (npxCommand != null) {
        NpxNodePackage npxPackage = NpxPackageDescriptor.createIfAvailable(interpreter, npxCommand);
        if (npxPackage != null) {
          nodePackage = npxPackage;
        }
      }
      field.setSelected(nodePackage);
      return field;
    }

    @Override
    public @NotNull JComponent getComponent() {
      return myPanel;
    }

    @Override
    public void buildUI(@NotNull SettingsStep settingsStep) {
      // Proxies the module content root as a TextAccessor, so validate checks the path typed in
      // the wizard's location field.
      ModuleNameLocationSettings nameLocationSettings = settingsStep.getModuleNameLocationSettings();
      if (nameLocationSettings != null) {
        // Proxies the module content root setting, so validateProjectPath receives the location path.
        myLocation = new TextAccessor() {
          @Override
          public void setText(String text) {
            nameLocationSettings.setModuleContentRoot(text);
          }

          @Override
          public String getText() {
            return nameLocationSettings.getModuleContentRoot();
          }
        };
      }
      // Adds both fields to the settings step, with the package label's mnemonic ampersand
      // removed.
      settingsStep.addSettingsField(NodeJsInterpreterField.getLabelTextForComponent(), myInterpreterField);
      settingsStep.addSettingsField(UIUtil.replaceMnemonicAmpersand(myPresentablePackageName), myPackageField);
    }

    @Override
    public @NotNull Settings getSettings() {
      // A snapshot of the current field values; later UI changes do not affect it.
      return new Settings(myInterpreterField.getInterpreterRef(), myPackageField.getSelectedRef(), myPackageField.getSelected());
    }

    @Override
    public @Nullable ValidationInfo validate() {
      NodeJsInterpreter interpreter = myInterpreterField.getInterpreter();
      if (interpreter == null) {
        return new ValidationInfo("Please specify Node.js interpreter", myInterpreterField);
      }
      String errorMessage = interpreter.validate(null);
      if (errorMessage != null) {
        return new ValidationInfo(errorMessage, myInterpreterField);
      }
      String message;
      NodePackage nodePackage = myPackageField.getSelected();
      if (nodePackage instanceof NpxNodePackage) {
        // Npx packages validate against the interpreter; other packages report errors using the
        // presentable name without mnemonics.
        message = ((NpxNodePackage)nodePackage).getErrorMessage(interpreter);
      }
      else {
        message = nodePackage.getErrorMessage(UIUtil.replaceMnemonicAmpersand(myPresentablePackageName));
      }
      if (message != null) {
        return new ValidationInfo(message, myPackageField);
      }

      if (myLocation == null) {
        // The field is searched for only while no location is known; if it stays null, path
        // validation is skipped.
        myLocation = findLocationField();
      }
      message = myLocation != null ? myValidator.convert(myLocation.getText()) : null;
      if (message != null) {
        // No component is attached, because the location field may not be owned by this peer.
        return new ValidationInfo(message);
      }
      return null;
    }

    @Override
    public boolean isBackgroundJobRunning() {
      return false;
    }

    @Override
    public void addSettingsListener(@NotNull final SettingsListener listener) {
      // Every interpreter or package change revalidates and reports the result, and the current
      // state is pushed once immediately.
      myInterpreterField.addChangeListener(interpreter -> listener.stateChanged(validate() == null));
      myPackageField.addSelectionListener(pkg -> listener.stateChanged(validate() == null));
      listener.stateChanged(validate() == null);
    }

    /**
     * Finds the wizard's location text field relative to the interpreter field's position in the
     * Swing tree. Null is returned when parents are missing or any cast fails.
     */
    private @Nullable TextAccessor findLocationField() {
      if (myInterpreterField.getParent() == null || myInterpreterField.getParent().getParent() == null) {
        return null;
      }
      Container containerGrandparent = myInterpreterField.getParent().getParent();
      Container containerGreatGrandparent = containerGrandparent.getParent();
      // Holds the class name of the first component inside the great-grandparent's first child, or
      // an empty string if any step is missing or not a container.
      String containerGrandparentClassName = Optional.ofNullable(containerGreatGrandparent)
        .map(component -> tryCast(component.getComponent(0), Container.class))
        .map(comp -> comp.getComponent(0))
        .map(comp -> comp.getClass().getName())
        .orElse("");
      // The prefix check also matches nested classes such as HideableDecorator$1. In that layout
      // the field sits one level higher; otherwise it is the LabeledComponent that is the
      // grandparent's first child.
      return containerGrandparentClassName.startsWith(HideableDecorator.class.getName())
             ? Optional.ofNullable(containerGreatGrandparent)
               .map(Component::getParent)
               .map(component -> tryCast(component.getComponent(0), Container.class))
               .map(component -> tryCast(component.getComponent(0), LabeledComponent.class))
               .map(component -> tryCast(component.getComponent(), TextAccessor.class))
               .orElse(null)
             : doIfCast(containerGrandparent.getComponent(0), LabeledComponent.class, componentField -> tryCast(componentField.getComponent(), TextAccessor.class));
    }
  }

  /**
   * Immutable wizard result: interpreter reference, package reference and package. As a
   * UserDataHolderBase it can also carry extra user data.
   */
  public static class Settings extends UserDataHolderBase {
    public final NodeJsInterpreterRef myInterpreterRef;
    public final NodePackageRef myPackageRef;
    public final NodePackage myPackage;

    public Settings(@NotNull NodeJsInterpreterRef interpreterRef, @NotNull NodePackage pkg) {
      myInterpreterRef = interpreterRef;
      // The package reference is derived from the package itself.
      myPackageRef = NodePackageRef.create(pkg);
      myPackage = pkg;
    }

    /**
     * Takes an explicit reference, as the peer does, so a reference chosen in the UI is kept
     * alongside the resolved package.
     */
    public Settings(@NotNull NodeJsInterpreterRef interpreterRef, @NotNull NodePackageRef pkgRef, @NotNull NodePackage pkg) {
      myInterpreterRef = interpreterRef;
      myPackageRef = pkgRef;
      myPackage = pkg;
    }
  }
}
