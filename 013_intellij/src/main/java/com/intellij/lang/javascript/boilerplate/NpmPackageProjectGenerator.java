/*
 * Runs an npm-based generator to fill a new web project. A wizard peer collects a Node interpreter
 * and a generator package, and generateProject starts the generator once the project is
 * initialized. The command line is the interpreter path, then the package executable (or npx
 * arguments), then the arguments supplied by a subclass. Output goes to a run tab that uses
 * filters supplied by a subclass. While the process runs, a per-project GENERATING flag, an
 * external package.json update and a batch file change are all open. On termination the base
 * directory is refreshed, these are closed, and the post-install callback copies temp output if
 * needed and registers npm build files.
 */
package com.intellij.lang.javascript.boilerplate;

import com.google.common.io.Files;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.TextConsoleBuilderImpl;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.ide.file.BatchFileChangeListener;
import com.intellij.ide.projectView.actions.MarkRootActionBase;
import com.intellij.ide.util.projectWizard.ModuleNameLocationSettings;
import com.intellij.ide.util.projectWizard.SettingsStep;
import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.javascript.nodejs.NodeCommandLineUtil;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreter;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterField;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterManager;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.packageJson.PackageJsonDependenciesExternalUpdateManager;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.nodejs.util.NodePackageField;
import com.intellij.lang.javascript.buildTools.npm.NpmScriptsService;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.linter.JSLinterGuesser;
import com.intellij.lang.javascript.modules.ConsoleProgress;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.util.BackgroundTaskUtil;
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
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ProjectTemplate;
import com.intellij.platform.WebProjectGenerator;
import com.intellij.ui.TextAccessor;
import com.intellij.ui.content.Content;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.Convertor;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class NpmPackageProjectGenerator extends WebProjectTemplate<NpmPackageProjectGenerator.Settings> implements ProjectTemplate {
  /**
   * Used as both the layout id and the content id of the run tab built in generate.
   */
  private static final String ID = "none";

  private static final Logger LOG = Logger.getInstance(NpmPackageProjectGenerator.class);

  /**
   * Console filters attached to the generator's output in generateApp.
   */
  @NotNull
  protected abstract Filter[] filters(@NotNull Project project, @NotNull VirtualFile baseDir);

  @NotNull
  protected String executable(String packageName) {
    return executable(new NodePackage(packageName));
  }

  @NotNull
  protected String executable(@NotNull NodePackage aPackage) {
    // When the package has no bin file, the result is an empty string rather than null.
    File binFile = aPackage.findBinFile();
    return binFile != null ? binFile.getAbsolutePath() : "";
  }

  /**
   * Arguments placed after the executable on the command line; reached through the three-argument
   * overload, which ignores the settings by default.
   */
  @NotNull
  protected abstract String[] generatorArgs(@NotNull Project project, @NotNull VirtualFile baseDir);

  /**
   * Called before the modifiable root model is committed, so changes made to contentEntry here are
   * saved with the commit in generateProject.
   */
  protected abstract void customizeModule(@NotNull VirtualFile baseDir, ContentEntry contentEntry);

  @NotNull
  protected abstract String packageName();

  @NotNull
  protected abstract String presentablePackageName();

  /**
   * Empty by default, so createAndInitPackageField has no npx command to fall back on unless a
   * subclass returns some.
   */
  @NotNull
  protected List<NpxPackageDescriptor.NpxCommand> getNpxCommands() {
    return Collections.emptyList();
  }

  /**
   * Chooses the working directory first so the same directory is handed to both the process and
   * the post-install callback. The executable provider delegates to the overridable
   * executable(NodePackage), and the callback is built by calling the three-argument postInstall
   * directly.
   */
  private void generateApp(@NotNull NodeJsLocalInterpreter nodeInterpreter,
                           @NotNull final Settings settings,
                           @NotNull VirtualFile baseDir,
                           @NotNull Project project) throws ExecutionException {
    File workingDir = workingDir(settings, baseDir);
    generate(nodeInterpreter, settings.myPackage, aPackage -> executable(aPackage),
             baseDir, workingDir, project, postInstall(project, baseDir, workingDir),
             filters(project, baseDir), generatorArgs(project, baseDir, settings));
  }

  /**
   * Lets subclasses vary the arguments by wizard settings; the default drops settings and uses the
   * two-argument form.
   */
  protected String[] generatorArgs(Project project, VirtualFile baseDir, Settings settings) {
    return generatorArgs(project, baseDir);
  }

  /**
   * Ignores the interpreter and delegates to the three-argument overload.
   */
  @NotNull
  protected Runnable postInstall(@NotNull NodeJsLocalInterpreter interpreter,
                                 @NotNull Project project,
                                 @NotNull VirtualFile baseDir,
                                 File workingDir) {
    return postInstall(project, baseDir, workingDir);
  }

  @NotNull
  protected Runnable postInstall(@NotNull Project project, @NotNull VirtualFile baseDir, File workingDir) {
    // The returned Runnable runs from the process termination listener in generate, and moves its
    // file work to a pooled thread.
    return () -> {
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        if (generateInTemp()) {
          try {
            // With temp generation, output is expected in workingDir/<baseDir name>. For example,
            // temp dir /tmp/x and base dir "app" copy /tmp/x/app into the project directory, and a
            // VFS refresh then makes the copied files visible.
            FileUtil.copyDir(new File(workingDir, baseDir.getName()), VfsUtilCore.virtualToIoFile(baseDir));
            VfsUtil.markDirtyAndRefresh(false, true, true, baseDir);
          }
          catch (IOException ex) {
            // The IOException is rethrown as an Error on the pooled thread, so initBuildfiles is
            // skipped when the copy fails.
            throw new Error(ex);
          }
        }
        // Runs after the copy so that package.json files copied from the temp directory are
        // detected.
        initBuildfiles(project);
      });
    };
  }

  private static void initBuildfiles(@NotNull final Project project) {
    // The callback can run after the project is closed; in that case nothing is registered.
    if (project.isDisposed()) {
      return;
    }
    final NpmScriptsService npmScriptsService = NpmScriptsService.getInstance();
    // Detection runs on the calling pooled thread; only registration is moved to the UI thread.
    final List<VirtualFile> buildfiles = npmScriptsService.detectAllBuildfiles(project);
    // Uses the project's disposed condition so the queued registration is dropped if the project
    // closes first.
    ApplicationManager.getApplication().invokeLater(() -> {
      for (VirtualFile buildfile : buildfiles) {
        npmScriptsService.getFileManager(project).addBuildfile(buildfile);
      }
      npmScriptsService.getToolWindowManager(project).setAvailable();
      JSLinterGuesser.guessLinters(project);
    }, project.getDisposed());
  }

  public static void generate(@NotNull NodeJsLocalInterpreter nodeInterpreter,
                              @NotNull String packagePathName,
                              @NotNull VirtualFile baseDir,
                              @NotNull File workingDir,
                              @NotNull Project project,
                              final @Nullable Runnable callback,
                              @NotNull Filter[] filters,
                              String... args) throws ExecutionException {
    // Resolves the package directory by walking up from the given path to the nearest
    // package.json. If nothing is found, the raw path is used as the package.
    VirtualFile pathVFile = LocalFileSystem.getInstance().findFileByPath(packagePathName);
    VirtualFile packageJson = pathVFile == null ? null : PackageJsonUtil.findUpPackageJson(pathVFile);
    VirtualFile packageDir = packageJson == null ? null : packageJson.getParent();
    NodePackage aPackage = packageDir != null ? new NodePackage(packageDir.getPath()) : new NodePackage(packagePathName);
    // The provider ignores its argument and returns the original path, so that path itself is the
    // executable. For example, /p/node_modules/gen/bin/cli.js gives the command: node
    // /p/node_modules/gen/bin/cli.js followed by args.
    generate(nodeInterpreter, aPackage, pathUnused -> packagePathName, baseDir, workingDir, project, callback, filters, args);
  }

  public static void generate(@NotNull NodeJsLocalInterpreter nodeInterpreter,
                              @NotNull NodePackage locatorPackage,
                              @NotNull Function<NodePackage, String> executableProvider,
                              @NotNull VirtualFile baseDir,
                              @NotNull File workingDir,
                              @NotNull Project project,
                              final @Nullable Runnable callback,
                              @NotNull Filter[] filters,
                              String... args) throws ExecutionException {
    // The returned Runnable ends the external update; it is run on both exits below.
    Runnable externalModificationRunnable = PackageJsonDependenciesExternalUpdateManager.getInstance(project).externalUpdateStarted(null, null);
    // Set before the process exists; it is cleared either on a failed start or on termination.
    GENERATING.set(project, Boolean.TRUE);

    List<String> parameters = new ArrayList<>();
    // The interpreter path always comes first in the command.
    parameters.add(nodeInterpreter.getInterpreterSystemDependentPath());

    if (locatorPackage instanceof NpxPackageDescriptor.NpxNodePackage) {
      // An npx package contributes its own argument list in place of a single executable path.
      parameters.addAll(((NpxPackageDescriptor.NpxNodePackage)locatorPackage).getArguments(nodeInterpreter));
    }
    else {
      String executable = executableProvider.fun(locatorPackage);
      parameters.add(executable);
    }

    // Caller arguments come last, e.g. [node, /p/cli.js, new, app].
    ContainerUtil.addAll(parameters, args);

    GeneralCommandLine commandLine = new GeneralCommandLine(parameters);
    commandLine.setWorkDirectory(workingDir.getPath());
    commandLine.setCharset(CharsetToolkit.UTF8_CHARSET);
    // UTF-8 decoding and the Node-specific environment apply to every generator run.
    NodeCommandLineUtil.configureUsefulEnvironment(commandLine);

    final KillableColoredProcessHandler handler;
    try {
      handler = new KillableColoredProcessHandler(commandLine);
    }
    catch (ExecutionException e) {
      externalModificationRunnable.run();
      GENERATING.set(project, null);
      throw e;
    }
    TextConsoleBuilderImpl builder = new TextConsoleBuilderImpl(project);
    // Only the caller's filters apply; the console's predefined message filter is switched off.
    builder.setUsePredefinedMessageFilter(false);
    for (Filter filter : filters) {
      builder.addFilter(filter);
    }
    ConsoleView console = builder.getConsole();
    console.attachToProcess(handler);

    ConsoleProgress.install(console, handler);
    // Paired with batchChangeCompleted in the termination listener.
    BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC).batchChangeStarted(project, "project generation");

    handler.addProcessListener(new ProcessAdapter() {
      @Override
      public void processTerminated(@NotNull ProcessEvent event) {
        // Synchronous recursive refresh; getChildren then loads the refreshed children so the
        // callback sees the generated files.
        baseDir.refresh(false, true);
        baseDir.getChildren();
        handler.notifyTextAvailable("Done\n", ProcessOutputTypes.SYSTEM);
        externalModificationRunnable.run();
        GENERATING.set(project, null);
        // The callback runs after GENERATING is cleared, so isGenerating is false inside it.
        if (callback != null) {
          callback.run();
        }
        // Closes the batch change opened before the process started, after the callback.
        BackgroundTaskUtil.syncPublisher(BatchFileChangeListener.TOPIC).batchChangeCompleted(project);
      }
    });

    Executor executor = DefaultRunExecutor.getRunExecutorInstance();

    String title = "Generating " + baseDir.getName();
    // The title includes the base directory name, e.g. "Generating app".
    RunnerLayoutUi ui = RunnerLayoutUi.Factory.getInstance(project).create(ID, title, title, project);
    Content content = ui.createContent(ID, console.getComponent(), title, null, console.getPreferredFocusableComponent());
    ui.addContent(content);

    // Binds the console and process handler to the run tab so the tab shows the output and can
    // stop the process.
    RunContentDescriptor descriptor =
      new RunContentDescriptor(console, handler, console.getComponent(), title);

    ExecutionManager.getInstance(project).getContentManager().showRunContent(executor, descriptor);

    // The listener is added before startNotify, so termination is always delivered to it.
    handler.startNotify();
  }

  @Override
  public void generateProject(@NotNull final Project project, @NotNull final VirtualFile baseDir, @NotNull final Settings settings, @NotNull final Module module) {
    // The peer's interpreter reference must resolve to a local interpreter; the assert enforces
    // this.
    NodeJsInterpreter interpreter = settings.myInterpreterRef.resolve(project);
    final NodeJsLocalInterpreter localInterpreter = NodeJsLocalInterpreter.tryCast(interpreter);
    assert localInterpreter != null;

    // Set right away so isGenerating is true while the project is still starting, before generate
    // sets it again.
    GENERATING.set(project, Boolean.TRUE);

    // Generation waits for project initialization. generateApp only starts the process, so module
    // customization and the commit do not wait for the generator to finish.
    StartupManager.getInstance(project).runWhenProjectIsInitialized(() -> {
      try {
        // Stores the interpreter chosen in the wizard as the project's interpreter.
        NodeJsInterpreterManager.getInstance(project).setInterpreterRef(settings.myInterpreterRef);
        generateApp(localInterpreter, settings, baseDir, project);

        final ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
        ContentEntry contentEntry = MarkRootActionBase.findContentEntry(model, baseDir);
        customizeModule(baseDir, contentEntry);
        // The commit and the save need write access, hence the write action.
        ApplicationManager.getApplication().runWriteAction(() -> {
          model.commit();
          project.save();
        });
      }
      catch (ExecutionException e) {
        // When the process cannot start, the module model is never obtained or committed; the
        // error is only logged.
        LOG.error(e);
      }
    });
  }

  @Override
  @NotNull
  public WebProjectGenerator.GeneratorPeer<Settings> createPeer() {
    return new NpmPackageGeneratorPeer();
  }

  /**
   * Returns a fresh temp directory when generateInTemp is true; otherwise the generator runs
   * directly in the project directory.
   */
  @NotNull
  protected File workingDir(Settings settings, @NotNull VirtualFile baseDir) {
    if (generateInTemp()) {
      return Files.createTempDir();
    }
    return VfsUtilCore.virtualToIoFile(baseDir);
  }

  /**
   * Switches both workingDir and postInstall to the temp-then-copy path.
   */
  protected boolean generateInTemp() {
    return false;
  }

  /**
   * A null result means the path is accepted; the default accepts every path. It is read through
   * the peer's validator.
   */
  protected String validateProjectPath(@NotNull String path) {
    return null;
  }

  /**
   * Carries the wizard's choices from the peer's getSettings to generateProject and generateApp.
   */
  public static class Settings extends UserDataHolderBase {
    public NodeJsInterpreterRef myInterpreterRef;
    public NodePackage myPackage;

    public Settings(@NotNull final NodeJsInterpreterRef interpreter, @NotNull final NodePackage aPackage) {
      myInterpreterRef = interpreter;
      myPackage = aPackage;
    }
  }

  /**
   * An inner class so that it can call the outer template's package name, npx and path-validation
   * hooks.
   */
  public class NpmPackageGeneratorPeer implements GeneratorPeer<Settings> {
    private NodeJsInterpreterField myInterpreterField;
    private NodePackageField myPackageField;
    private final JPanel myPanel;
    /**
     * Set by buildUI when the step has module location settings; otherwise resolved lazily in
     * validate.
     */
    private TextAccessor myLocation;

    @NotNull private final List<String> myPackageNames;
    @NotNull private final String myPresentablePackageName;
    @NotNull private final Convertor<String, String> myValidator;

    public NpmPackageGeneratorPeer() {
      // A one-element list, used both to find the installed package and to build the npx
      // descriptor.
      myPackageNames = Collections.singletonList(packageName());
      myPresentablePackageName = presentablePackageName();
      myValidator = s -> validateProjectPath(s);
      myPanel = createPanel();
    }

    protected NodePackageField getPackageField() {
      return myPackageField;
    }

    protected JPanel createPanel() {
      JPanel panel = new JPanel(new VerticalFlowLayout());
      Project defaultProject = ProjectManager.getInstance().getDefaultProject();

      // Added first, so panel.getComponent(0) below is its labeled wrapper; the package label uses
      // it as an anchor for alignment.
      myInterpreterField = createAndInitInterpreterField(defaultProject);
      final LabeledComponent<NodeJsInterpreterField> interpreterLabeledComponent = LabeledComponent.create(myInterpreterField, "Node &interpreter:");
      interpreterLabeledComponent.setLabelLocation(BorderLayout.WEST);
      panel.add(interpreterLabeledComponent);

      myPackageField = createAndInitPackageField();

      final LabeledComponent<NodePackageField> packageLabeledComponent = LabeledComponent.create(myPackageField, myPresentablePackageName);
      packageLabeledComponent.setAnchor((JComponent)panel.getComponent(0));
      packageLabeledComponent.setLabelLocation(BorderLayout.WEST);
      panel.add(packageLabeledComponent);

      return panel;
    }

    @NotNull
    private NodeJsInterpreterField createAndInitInterpreterField(Project defaultProject) {
      NodeJsInterpreterField field = new NodeJsInterpreterField(defaultProject, false) {
        @Override
        public boolean isDefaultProjectInterpreterField() {
          return true;
        }
      };
      field.setInterpreterRef(NodeJsInterpreterManager.getInstance(defaultProject).getInterpreterRef());
      return field;
    }

    @NotNull
    private NodePackageField createAndInitPackageField() {
      List<NpxPackageDescriptor.NpxCommand> npxCommands = getNpxCommands();
      NodePackageField field = new NodePackageField(myInterpreterField, new NpxPackageDescriptor(myPackageNames, npxCommands), null);

      NodeJsInterpreter interpreter = myInterpreterField.getInterpreter();
      // Prefers an installed package matching the package names for the current interpreter.
      NodePackage aPackage = NodePackage.findPreferredPackage(myInterpreterField.getProject(), myPackageNames, interpreter);
      // Only the first npx command is tried as a fallback.
      NpxPackageDescriptor.NpxCommand npxCommand = ContainerUtil.getFirstItem(npxCommands);
      // fall back to npx when no locally installed package was found
      if (aPackage.isEmptyPath() && npxCommand != null) {
        // A null result means npx is not available for this interpreter; the empty package then
        // stays selected.
        NpxPackageDescriptor.NpxNodePackage byInterpreter = NpxPackageDescriptor.createIfAvailable(interpreter, npxCommand);
        if (byInterpreter != null) {
          aPackage = byInterpreter;
        }
      }
      field.setSelected(aPackage);
      return field;
    }

    @NotNull
    @Override
    public JComponent getComponent() {
      return myPanel;
    }

    @Override
    public void buildUI(@NotNull SettingsStep settingsStep) {
      // Wraps the module content root as a TextAccessor so validate checks the location field of
      // the settings step.
      ModuleNameLocationSettings field = settingsStep.getModuleNameLocationSettings();
      if (field != null) {
        // The project location check reads the module content root from the settings step.
        myLocation = new TextAccessor() {
          @Override
          public void setText(String text) {
            field.setModuleContentRoot(text);
          }

          @Override
          public String getText() {
            return field.getModuleContentRoot();
          }
        };
      }
      settingsStep.addSettingsField(UIUtil.replaceMnemonicAmpersand("Node &interpreter:"), myInterpreterField);
      settingsStep.addSettingsField(UIUtil.replaceMnemonicAmpersand(myPresentablePackageName), myPackageField);
    }

    @NotNull
    @Override
    public Settings getSettings() {
      // Snapshots the current interpreter and package into a new Settings each time it is called.
      return new Settings(myInterpreterField.getInterpreterRef(), myPackageField.getSelected());
    }

    @Nullable
    @Override
    public ValidationInfo validate() {
      String interpreterError = NodeJsLocalInterpreter.getErrorMessage(myInterpreterField.getInterpreter());
      if (interpreterError != null) {
        return new ValidationInfo(interpreterError);
      }

      String packageError = myPackageField.getSelected().getErrorMessage(UIUtil.replaceMnemonicAmpersand(myPresentablePackageName));
      if (packageError != null) {
        return new ValidationInfo(packageError);
      }

      if (myLocation == null) {
        // Fallback used when buildUI gave no location: two levels above the interpreter field, the
        // first component is taken if it is a labeled text accessor. If it is not, the path check
        // is skipped.
        final Component component = myInterpreterField.getParent().getParent().getComponent(0);
        final JComponent jComponent = component instanceof LabeledComponent ? ((LabeledComponent)component).getComponent() : null;
        myLocation = jComponent instanceof TextAccessor ? (TextAccessor)jComponent : null;
      }

      String projectPathError = myLocation != null ? myValidator.convert(myLocation.getText()) : null;
      if (projectPathError != null) {
        return new ValidationInfo(projectPathError);
      }
      return null;
    }

    /**
     * Always reports that no background job is running.
     */
    @Override
    public boolean isBackgroundJobRunning() {
      return false;
    }

    @Override
    public void addSettingsStateListener(@NotNull SettingsStateListener listener) {
      // Each change to the interpreter or package re-runs validate and reports whether the
      // settings are valid.
      myInterpreterField.addChangeListener(interpreter -> listener.stateChanged(validate() == null));
      myPackageField.addSelectionListener(newPackage -> listener.stateChanged(validate() == null));
      // Reports the current state immediately, before any change occurs.
      listener.stateChanged(validate() == null);
    }

  }

  /**
   * Stored as user data on the Project; null when no generation is in progress.
   */
  private static final Key<Boolean> GENERATING = Key.create(NpmPackageProjectGenerator.class.getSimpleName() + ".generating");

  public static boolean isGenerating(@NotNull Project project) {
    // Compares by reference, which matches because only Boolean.TRUE or null is ever stored.
    return GENERATING.get(project) == Boolean.TRUE;
  }
}
