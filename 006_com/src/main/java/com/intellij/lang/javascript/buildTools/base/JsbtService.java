/*
 * Base class for a build tool that plugs into the JavaScript build-tools support through the
 * EP_NAME extension point. Subclasses supply the tool's name, icon, buildfile detection and
 * parsing, and run-configuration wiring. The base class supplies localized action labels, a
 * per-project cache of tool window managers, a lazy lookup of a registered implementation, and a
 * helper that opens the run-configurations dialog. Tool window managers are created on first
 * request on the dispatch thread and are dropped when their project closes.
 */
package com.intellij.lang.javascript.buildTools.base;

import com.intellij.execution.RunManager;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.impl.EditConfigurationsDialog;
import com.intellij.execution.impl.RunConfigurationSelector;
import com.intellij.ide.DataManager;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.update.UiNotifyConnector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JsbtService {
  private static final Logger LOG = Logger.getInstance(JsbtService.class);
  public static final ExtensionPointName<JsbtService> EP_NAME = ExtensionPointName.create("JavaScript.buildToolService");

  /**
   * Maps each project to its tool window manager. It is read and filled only in
   * getToolWindowManager, which asserts the dispatch thread, so a plain HashMap is used with no
   * locking. An entry is removed when its project closes.
   */
  private final Map<Project, JsbtToolWindowManager> myToolWindowManagerMap = new HashMap<>();

  @NotNull
  @NonNls
  public abstract String getName();

  @NotNull
  public String getShowTasksActionName() {
    return JavaScriptBundle.message("buildTools.JsbtShowTasksAction.text", getName());
  }

  @NotNull
  public String getSearchEverywhereDescription(@NotNull String taskName) {
    return JavaScriptBundle.message("buildTools.searchEverywhere.text", taskName);
  }

  @NotNull
  public String getReloadTasksActionName() {
    return JavaScriptBundle.message("buildTools.JsbtReloadTasksAction.text");
  }

  @NotNull
  public String getToolWindowSettingsActionName() {
    return JavaScriptBundle.message("buildTools.ShowSettingsAction.text", getName());
  }

  @Nullable
  public abstract Icon getIcon();

  @NotNull
  public abstract JsbtFileManager getFileManager(@NotNull Project project);

  /**
   * Returns the cached manager for the project, or creates one through createToolWindowManager on
   * the first request and stores it. Callers must be on the dispatch thread, or the assertion
   * fails.
   */
  @NotNull
  public final JsbtToolWindowManager getToolWindowManager(@NotNull final Project project) {
    final Application application = ApplicationManager.getApplication();
    application.assertIsDispatchThread();

    JsbtToolWindowManager toolWindowManager = myToolWindowManagerMap.get(project);
    if (toolWindowManager == null) {
      myToolWindowManagerMap.put(project, toolWindowManager = createToolWindowManager(project));
      // The connection takes the project as its disposable, so the subscription ends along with
      // the project. The listener removes whichever project is closing, so the map does not keep a
      // closed project.
      application.getMessageBus().connect(project).subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
        @Override
        public void projectClosed(@NotNull final Project project) {
          myToolWindowManagerMap.remove(project);
        }
      });
    }
    return toolWindowManager;
  }

  @NotNull
  protected abstract JsbtToolWindowManager createToolWindowManager(@NotNull Project project);

  @NotNull
  public abstract JsbtTaskTreeView createTaskTreeView(@NotNull Project project, @Nullable String buildfileUrl);

  @NotNull
  public abstract List<VirtualFile> detectAllBuildfiles(@NotNull final Project project);

  /**
   * Convenience overload that does not skip ignored directories: it passes false for
   * skipIgnoredDirs.
   */
  @NotNull
  public List<VirtualFile> detectAllBuildfilesInContentRoots(@NotNull final Project project, final boolean webModulesOnly) {
    return detectAllBuildfilesInContentRoots(project, webModulesOnly, false);
  }

  @NotNull
  public abstract List<VirtualFile> detectAllBuildfilesInContentRoots(@NotNull final Project project, final boolean webModulesOnly, final boolean skipIgnoredDirs);

  public abstract String getBuildfileCommonName();

  public abstract boolean isBuildfile(@NotNull VirtualFile file);

  @NotNull
  public abstract JsbtFileStructure createEmptyFileStructure(@NotNull VirtualFile file);

  @NotNull
  public abstract JsbtFileStructure fetchBuildfileStructure(@NotNull final Project project, @NotNull final VirtualFile file) throws JsbtTaskFetchException;

  @NotNull
  public abstract ConfigurationFactory getConfigurationFactory();

  public abstract boolean isConfigurationMatched(@NotNull RunConfiguration configuration, @NotNull Object data);

  public abstract void setupRunConfiguration(@NotNull RunConfiguration configuration, @NotNull JsbtTaskSet taskSet);

  public abstract boolean showTaskListingSettingsDialog(@NotNull Project project, @Nullable VirtualFile file);

  /**
   * Returns a lazily computed holder for the registered extension of the given class, computed
   * once on first access. If no such extension is registered, it logs an error and falls back to
   * an instance made with the class's no-argument constructor. If that also fails, it throws a
   * RuntimeException carrying both messages.
   */
  @NotNull
  protected static <T extends JsbtService> AtomicNotNullLazyValue<T> newLazyInstance(@NotNull final Class<T> serviceClass) {
    return new AtomicNotNullLazyValue<T>() {
      @Override
      @NotNull
      protected T compute() {
        T service = EP_NAME.findExtension(serviceClass);
        if (service == null) {
          String message = "Cannot find extension " + EP_NAME.getName() + " of class " + serviceClass.getName();
          LOG.error(message);
          try {
            service = serviceClass.newInstance();
          }
          catch (Exception e) {
            throw new RuntimeException("Cannot instantiate new instance either: " + message, e);
          }
        }
        return service;
      }
    };
  }

  /**
   * Opens the edit-configurations dialog. Selection is deferred until the content panel is first
   * shown. At that point the selector is looked up from the data context of the dialog's preferred
   * focused component. If there is no selector, nothing is selected.
   */
  public void editConfigurations(@NotNull Project project) {
    EditConfigurationsDialog dialog = new EditConfigurationsDialog(project);
    UiNotifyConnector.doWhenFirstShown(dialog.getContentPanel(), () -> {
      RunConfigurationSelector selector = RunConfigurationSelector.KEY.getData(DataManager.getInstance().getDataContext(dialog.getPreferredFocusedComponent()));
      if (selector != null) {
        RunManager instance = RunManager.Companion.getInstance(project);
        // Takes the first existing configuration of this service's configuration type.
        // getFirstItem yields null for an empty list, so nothing is selected when no such
        // configuration exists.
        RunConfiguration runConfiguration = ContainerUtil.getFirstItem(instance.getConfigurationsList(getConfigurationFactory().getType()));
        if (runConfiguration != null) {
          selector.select(runConfiguration);
        }
      }
    });
    dialog.show();
  }
}
