/*
 * Creates a Puppet module inside a selected directory by running the puppet gem's "module
 * generate" command through that directory's Ruby SDK. actionPerformed asks for a name of the form
 * user-module. The private createModule resolves the project, directory and IDE module from the
 * action event. The public createModule checks for the gem and then runs the command in a
 * cancellable background task. On success the directory is refreshed, the generated metadata.json
 * is opened in an editor and the new directory is offered for version control, while isAvailable
 * limits the action to directories that have a Ruby SDK.
 */
package com.intellij.lang.puppet.ide.actions;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionModes;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.ide.actions.CreateInDirectoryActionBase;
import com.intellij.ide.actions.OpenFileAction;
import com.intellij.lang.puppet.PuppetBundle;
import com.intellij.lang.puppet.project.PuppetEntity;
import com.intellij.lang.puppet.project.PuppetProjectManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.ui.InputValidator;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.vcsUtil.VcsFileUtil;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.gem.GemsRunner;
import org.jetbrains.plugins.ruby.gem.MissingGemNotificationWithFix;
import org.jetbrains.plugins.ruby.ruby.RModuleUtil;

public class CreatePuppetModuleAction extends CreateInDirectoryActionBase {

  public static final Pattern PUPPET_USER_NAME_PATTERN = Pattern.compile("\\w+");
  public static final Pattern PUPPET_MODULE_NAME_PATTERN = Pattern.compile("[a-z][a-z0-9_]*");
  /**
   * Concatenating two patterns uses their source text, giving \w+-[a-z][a-z0-9_]*; since \w
   * excludes '-', the first hyphen always separates the user name from the module name, as in
   * "user1-ntp".
   */
  private static final Pattern PUPPET_FULL_MODULE_NAME_PATTERN =
    Pattern.compile(PUPPET_USER_NAME_PATTERN + "-" + PUPPET_MODULE_NAME_PATTERN);
  public static final String GEM_NAME = "puppet";
  private static final String GEM_SCRIPT_NAME = "puppet";

  private static final Logger LOG = Logger.getInstance(CreatePuppetModuleAction.class);

  public void actionPerformed(final AnActionEvent e) {
    final String newName = Messages.showInputDialog(e.getProject(),
                                                    PuppetBundle.message("puppet.create.module.text"),
                                                    PuppetBundle.message("puppet.create.module.title"),
                                                    getTemplatePresentation().getIcon(),
                                                    null,
                                                    new InputValidator() {
                                                      @Override
                                                      public boolean checkInput(final String inputString) {
                                                        // Only full matches count: "user1-ntp" and
                                                        // "user1-ntp_2" pass, while "user1-Ntp" or a bare
                                                        // "ntp" fail.
                                                        return PUPPET_FULL_MODULE_NAME_PATTERN.matcher(inputString).matches();
                                                      }

                                                      @Override
                                                      public boolean canClose(final String inputString) {
                                                        // Closing is never vetoed here; the name format is
                                                        // enforced only through checkInput.
                                                        return true;
                                                      }
                                                    });
    // isEmpty covers both a null result and an empty string, so in either case no module is
    // created.
    if (!StringUtil.isEmpty(newName)) {
      createModule(newName, e);
    }
  }

  @Override
  protected boolean isAvailable(final DataContext dataContext) {
    if (!super.isAvailable(dataContext)) return false;
    final VirtualFile rootDirectory = getValidRootDirectory(dataContext);
    if (rootDirectory == null) return false;    // we work only with directories
    final Project project = CommonDataKeys.PROJECT.getData(dataContext);
    assert project != null : "Should be checked by super-method";
    final Sdk fileSdk = RModuleUtil.getInstance().findRubySdkForVirtualFile(project, rootDirectory);
    if (fileSdk == null) {
      return false;     // can't run
    }

    // A directory outside any known Puppet module or environment is always eligible.
    final PuppetEntity<?> puppetEntity = PuppetProjectManager.getInstance(project).findModuleOrEnvironmentForFile(rootDirectory);
    if (puppetEntity == null) {
      return true;
    }

    // Inside a module or environment the action is offered only when the directory is exactly one
    // of its dependency roots; any other nested directory yields false.
    for (final VirtualFile dependencyRoot : puppetEntity.getAllDependenciesRoots()) {
      if (rootDirectory.equals(dependencyRoot)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Resolves the project, selected directory and owning IDE module from the event, returns
   * silently if any is missing or no longer valid, then delegates to the public overload.
   */
  private static void createModule(@NotNull final String name, final AnActionEvent e) {
    // Fails fast if the caller lacks read access, which the file and module lookups below rely on.
    ApplicationManager.getApplication().assertReadAccessAllowed();

    final Project project = e.getProject();
    if (project == null || project.isDisposed()) return;

    final VirtualFile rootDirectory = getValidRootDirectory(e.getDataContext());
    if (rootDirectory == null || !rootDirectory.isValid()) return;

    final Module fileModule = ModuleUtilCore.findModuleForFile(rootDirectory, project);
    if (fileModule == null || fileModule.isDisposed()) return;
    createModule(fileModule, rootDirectory, name);
  }

  /**
   * Entry point that needs no action event. Without a Ruby SDK for the module it does nothing;
   * otherwise the gem presence check runs first, and the background task is queued only when its
   * callback reports success.
   */
  public static void createModule(@NotNull final Module fileModule, @NotNull final VirtualFile rootDirectory, @NotNull final String name) {
    final Project project = fileModule.getProject();
    final Sdk fileSdk = RModuleUtil.getInstance().findRubySdkForModule(fileModule);
    if (fileSdk == null) {
      return;     // can't run
    }
    MissingGemNotificationWithFix.checkGemExecPresenceOrInstall(fileModule, fileSdk, GEM_NAME, success -> {
      if (!success) return;
      new Task.Backgroundable(project, PuppetBundle.message("puppet.create.module.progress", name), true) {
        @Override
        public void run(@NotNull final ProgressIndicator indicator) {
          try {
            LOG.info("Creating puppet module " + name);
            // Runs "puppet module generate --skip-interview <name>" with the directory's canonical
            // path passed along; SameThreadMode blocks this background thread until the process
            // ends, so the checks below see the finished result.
            final ProcessOutput executionResult =
              GemsRunner.runGemsExecutableScript(fileSdk, null, GEM_NAME, GEM_SCRIPT_NAME, rootDirectory.getCanonicalPath(),
                                                 new ExecutionModes.SameThreadMode(true), "module", "generate", "--skip-interview", name);
            // A null result is not treated as failure and falls through to the directory lookup; a
            // non-zero exit code logs both streams and shows an error notification instead.
            if (executionResult != null && executionResult.getExitCode() != 0) {
              final String errorHeader =
                PuppetBundle.message("puppet.external.script.error.header", executionResult.getExitCode());
              LOG.info(errorHeader);
              final String stderr = executionResult.getStderr();
              if (StringUtil.isNotEmpty(stderr)) {
                LOG.info("STDERR: " + stderr);
              }
              final String stdout = executionResult.getStdout();
              if (StringUtil.isNotEmpty(stdout)) {
                LOG.info("STDOUT: " + stdout);
              }
              // Only stderr reaches the notification body, wrapped in pre so its line breaks
              // survive; an empty stderr gives an empty block.
              Notifications.Bus.notify(new Notification("PUPPET_ERROR", errorHeader, "<pre>" + stderr + "</pre>",
                                                        NotificationType.ERROR));
              return;
            }
          }
          catch (ExecutionException ex) {
            // An execution failure is logged and ends the task, so no directory lookup, editor or
            // VCS prompt follows.
            LOG.error(ex.getMessage());
            return;
          }

          // the name has the form <username>-<modulename>, and only the modulename part becomes the subdirectory
          rootDirectory.refresh(false, false);
          // Example: for "user1-ntp", indexOf finds 5 and substring(6) is "ntp". The synchronous,
          // non-recursive refresh above makes that new child visible to this lookup.
          final VirtualFile moduleDirectory = rootDirectory.findFileByRelativePath(name.substring(name.indexOf('-') + 1));
          if (moduleDirectory == null) {
            return;
          }
          final VirtualFile moduleMetaFile = moduleDirectory.findFileByRelativePath("metadata.json");
          if (moduleMetaFile != null) {
            // Opening an editor has to happen on the event dispatch thread, so it is posted there
            // from this background thread.
            ApplicationManager.getApplication().invokeLater(new Runnable() {
              @Override
              public void run() {
                OpenFileAction.openFile(moduleMetaFile, project);
              }
            });
          }
          // Runs right away on the background thread, without waiting for the editor to open.
          VcsFileUtil.addFilesToVcsWithConfirmation(project, moduleDirectory);
        }
      }.queue();
    });
  }

  @Nullable
  private static VirtualFile getValidRootDirectory(@NotNull final DataContext dataContext) {
    final VirtualFile rootDirectory = CommonDataKeys.VIRTUAL_FILE.getData(dataContext);
    if (rootDirectory != null && rootDirectory.isDirectory() && rootDirectory.isValid()) {
      return rootDirectory;
    }
    return null;
  }
}
