/*
 * Quick fix that runs a given command from the project base directory and shows its output in a
 * run console tab with a close action. When the process ends, it refreshes the module SDK's remote
 * gem copy and gem list. applyFix builds the process, console and panel, registers the termination
 * listener, then starts the process. An ExecutionException from process creation is shown as an
 * error dialog titled with the family name.
 */
package com.intellij.docker.remote.ruby.compose;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.docker.remote.ruby.RubyDockerBundle;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.filters.TextConsoleBuilderFactory;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.actions.CloseAction;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.ui.Messages;

import java.awt.BorderLayout;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.gem.GemManager;
import org.jetbrains.plugins.ruby.remote.RubyRemoteInterpreterManager;

public class RubyDockerBundleInstallQuickfix implements LocalQuickFix {

  private final Module myModule;
  /**
   * Command and its arguments; element 0 is the executable and is overwritten in place by
   * applyFix, so the list must be non-empty and mutable.
   */
  private final List<String> myCommands;
  /**
   * Returned as the family name and used as the error dialog title.
   */
  private final String myFamilyName;

  public RubyDockerBundleInstallQuickfix(Module module,
                                         List<String> commands,
                                         String familyName) {
    myModule = module;
    myCommands = commands;
    myFamilyName = familyName;
  }

  @Override
  @Nls
  @NotNull
  public String getFamilyName() {
    return myFamilyName;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {
    // resolve the command to its full path when it can be found on PATH
    String pathToCommand = getFullPathToCommand(myCommands.get(0));
    // Replaces the executable in the shared list, so a second apply sees the already resolved
    // path.
    myCommands.set(0, pathToCommand);

    GeneralCommandLine cl = new GeneralCommandLine(myCommands);
    cl.setWorkDirectory(project.getBasePath());
    try {
      OSProcessHandler process = new OSProcessHandler(cl);

      ConsoleView view = createConsole(project, process);

      Executor executor = DefaultRunExecutor.getRunExecutorInstance();
      DefaultActionGroup actions = new DefaultActionGroup();
      JComponent consolePanel = createConsolePanel(view, actions);
      RunContentDescriptor descriptor =
        new RunContentDescriptor(view, process, consolePanel, RubyDockerBundle.message("ruby.sdk.bundle.install.quick.display.name"));

      // The group is already wired into the toolbar, so the close action is added to it once the
      // descriptor it closes exists.
      actions.add(new CloseAction(executor, descriptor, project));

      ExecutionManager.getInstance(project).getContentManager().showRunContent(executor, descriptor);

      process.addProcessListener(new ProcessAdapter() {
        @Override
        public void processTerminated(ProcessEvent event) {
          // Reads the SDK at termination time, so a module that has no SDK by then skips the
          // refresh.
          Sdk sdk = ModuleRootManager.getInstance(myModule).getSdk();
          if (sdk != null) {
            RubyRemoteInterpreterManager interpreterManager = RubyRemoteInterpreterManager.getInstance();
            interpreterManager.updateGemsCopy(sdk, myModule);

            GemManager gemManager = GemManager.getInstance();
            gemManager.refresh(sdk);
          }
        }
      });

      // Started only after the console is attached and the listener is registered, so no output or
      // termination event is missed.
      process.startNotify();
    }
    catch (ExecutionException ee) {
      Messages.showErrorDialog(project, ee.getMessage(), getFamilyName());
    }
  }

  /**
   * For example, a bare name found on PATH becomes its absolute path, while an unresolved name is
   * returned unchanged.
   */
  private static String getFullPathToCommand(String command) {
    File executablePath = PathEnvironmentVariableUtil.findInPath(command);
    if (executablePath != null) {
      return executablePath.getAbsolutePath();
    }
    else { // no need to fail the procedure because the path wasn't found
      return command;
    }
  }

  /**
   * Attaches the console before the process starts so it receives all output.
   */
  private static ConsoleView createConsole(Project project, OSProcessHandler processHandler) {
    TextConsoleBuilder consoleBuilder = TextConsoleBuilderFactory.getInstance().createBuilder(project);
    ConsoleView console = consoleBuilder.getConsole();
    console.attachToProcess(processHandler);
    return console;
  }

  private static JComponent createConsolePanel(ConsoleView view, final ActionGroup actions) {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(view.getComponent(), BorderLayout.CENTER);
    // The toolbar is vertical (horizontal flag false) and is placed on the panel's west edge
    // beside the console.
    ActionToolbar actionToolbar = ActionManager.getInstance().createActionToolbar("DockerComposeBundleInstall", actions, false);
    panel.add((actionToolbar.getComponent()), BorderLayout.WEST);
    return panel;
  }
}
