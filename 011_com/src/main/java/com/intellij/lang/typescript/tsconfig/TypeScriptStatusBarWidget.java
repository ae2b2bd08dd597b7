/*
 * Shows a status-bar entry for the TypeScript service that applies to the file in the editor,
 * falling back to a project-wide service. The entry is hidden when there is no service or the
 * service has no status text. The entry is recomputed whenever the TypeScript message bus fires or
 * indexing ends. Clicking it opens a speed-search popup whose items are built lazily from a data
 * context captured when the popup is created. The popup can hold a compile submenu, a restart
 * action and a settings action.
 */
package com.intellij.lang.typescript.tsconfig;

import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.typescript.compiler.TypeScriptCompileCurrentFileAction;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerService;
import com.intellij.lang.typescript.compiler.TypeScriptCompilerSettings;
import com.intellij.lang.typescript.compiler.TypeScriptLanguageServiceToolWindowManager;
import com.intellij.lang.typescript.compiler.TypeScriptService;
import com.intellij.lang.typescript.compiler.action.TypeScriptCompileAllAction;
import com.intellij.lang.typescript.compiler.action.TypeScriptCompileWithConfigAction;
import com.intellij.lang.typescript.compiler.action.TypeScriptRestartServiceAction;
import com.intellij.lang.typescript.compiler.languageService.TypeScriptMessageBus;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.ListPopup;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.impl.status.EditorBasedStatusBarPopup;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptStatusBarWidget extends EditorBasedStatusBarPopup {

  @NonNls public static final String ID = "TypeScriptInfo";

  public TypeScriptStatusBarWidget(@NotNull Project project) {
    super(project, false);
  }

  @Override
  @NonNls
  @NotNull
  public String ID() {
    return ID;
  }

  @Override
  @NotNull
  protected WidgetState getWidgetState(@Nullable VirtualFile file) {
    // The per-file lookup runs first so the text matches the file being edited; the project-level
    // service from getService is used only when no file is open or no service claims it.
    TypeScriptService service = null;
    if (file != null) {
      service = TypeScriptService.getForFile(getProject(), file);
    }
    if (service == null) {
      service = getService();
    }
    if (service == null) {
      return WidgetState.HIDDEN;
    }

    // A service with null status text still hides the widget, so a service can stay out of the
    // status bar by returning null.
    String text = service.getStatusText();
    if (text == null) {
      return WidgetState.HIDDEN;
    }
    return new WidgetState(text, text, true);
  }

  @Override
  protected void registerCustomListeners() {
    // Any message on the TypeScript bus triggers a refresh; connect(this) ties the dumb-mode
    // subscription below to this widget's disposal.
    TypeScriptMessageBus.get(getProject()).register(this::update);
    // Refreshes once indexing finishes, so any state computed while the project was in dumb mode
    // is recomputed.
    getProject().getMessageBus().connect(this).subscribe(DumbService.DUMB_MODE, new DumbService.DumbModeListener() {
      @Override
      public void exitDumbMode() {
        TypeScriptStatusBarWidget.this.update();
      }
    });
    // Calling the base class last keeps its own listeners registered alongside these.
    super.registerCustomListeners();
  }

  @Override
  @Nullable
  protected ListPopup createPopup(@NotNull DataContext context) {
    // The group fills its items in getChildren, so the service is looked up when the popup asks
    // for children, not here.
    ActionGroup group = createGroup(context);
    return JBPopupFactory.getInstance().createActionGroupPopup(null, group, context, JBPopupFactory.ActionSelectionAid.SPEEDSEARCH, false);
  }

  @Override
  @NotNull
  protected StatusBarWidget createInstance(@NotNull Project project) {
    return new TypeScriptStatusBarWidget(project);
  }

  @NotNull
  private List<AnAction> getCompileActions(@NotNull final DataContext context) {
    // The current file comes from the compile action's own lookup, and otherwise from the
    // context's VIRTUAL_FILE.
    VirtualFile currentFile = TypeScriptCompileWithConfigAction.getCurrentFile(context);
    if (currentFile == null) {
      currentFile = context.getData(CommonDataKeys.VIRTUAL_FILE);
    }
    VirtualFile config = null;
    // If the selected file is itself a tsconfig, it becomes the only config offered.
    if (currentFile != null && currentFile.getFileType() instanceof TypeScriptConfigFileType) {
      config = currentFile;
    }
    List<VirtualFile> configs = ContainerUtil.createMaybeSingletonList(config);
    // Otherwise the config that governs the file is used. For example, with src/a.ts covered by a
    // root tsconfig.json, the submenu lists just that tsconfig.json.
    if (configs.isEmpty() && currentFile != null) {
      TypeScriptConfig file = TypeScriptConfigUtil.getConfigForFile(myProject, currentFile);
      if (file != null) {
        configs = ContainerUtil.createMaybeSingletonList(file.getConfigFile());
      }
    }
    // With no file, or a file no config covers, every root config of the project is listed
    // instead.
    if (configs.isEmpty()) {
      configs = TypeScriptConfigUtil.getRootConfigFiles(getProject());
    }
    return getDefaultActions(configs);
  }

  @NotNull
  private List<AnAction> getDefaultActions(@NotNull Collection<VirtualFile> configs) {
    // The order is: compile current file, separator, one entry per config, separator, compile all.
    // With no configs the two separators end up adjacent.
    final List<AnAction> actions = new ArrayList<>();
    actions.add(new TypeScriptCompileCurrentFileAction());
    actions.add(new Separator());
    actions.addAll(ContainerUtil.map(configs, configFile -> new CompileForConfigAction(configFile)));
    actions.add(new Separator());
    actions.add(new TypeScriptCompileAllAction(JavaScriptBundle.message("typescript.compiler.action.compile.all"), null, null));
    return actions;
  }

  @NotNull
  private ActionGroup createGroup(@NotNull final DataContext context) {
    return new ActionGroup() {
      @NotNull
      @Override
      public AnAction[] getChildren(@Nullable AnActionEvent e) {
        List<AnAction> actions = new ArrayList<>();
        TypeScriptService service = getService();

        // The compile submenu appears only for a compiler service; the true argument makes it a
        // popup submenu.
        if (service instanceof TypeScriptCompilerService) {
          actions.add(new ActionGroup(JavaScriptBundle.messagePointer("typescript.compiler.action.compile.toolbar"), true) {
            @NotNull
            @Override
            public AnAction[] getChildren(@Nullable AnActionEvent e) {
              // The list is rebuilt on each opening, using the context captured when the popup was
              // created.
              return getCompileActions(context).toArray(AnAction[]::new);
            }
          });
          actions.add(new Separator());
        }


        if (service != null) {
          // This override sets only the enabled state and leaves visibility untouched, so restart
          // stays listed but greyed when unavailable.
          actions.add(new TypeScriptRestartServiceAction(service.getName()) {
            @Override
            protected void setEnableAndVisible(Presentation presentation, boolean isEnabled) {
              presentation.setEnabled(isEnabled);
            }
          });
        }

        // The settings action is added even when no service was found.
        actions.add(TypeScriptLanguageServiceToolWindowManager.createShowSettingsAction(myProject));

        return actions.toArray(AnAction[]::new);
      }
    };
  }

  @Nullable
  private TypeScriptService getService() {
    // Only project services whose showStatusBar predicate holds are considered.
    return TypeScriptService.getForProject(getProject(), TypeScriptService::showStatusBar);
  }

  // Compiles the project using one fixed config file.
  private class CompileForConfigAction extends TypeScriptCompileWithConfigAction {
    /**
     * The config fixed at construction, returned for every invocation.
     */
    @NotNull
    private final VirtualFile myConfigFile;

    CompileForConfigAction(@NotNull VirtualFile configFile) {
      // The menu label is the config's project-presentable path.
      super(TypeScriptCompileCurrentFileAction.getPresentablePath(TypeScriptStatusBarWidget.this.getProject(), configFile), null, null);
      myConfigFile = configFile;
    }

    @Override
    protected boolean canUseOnlyConfigs(@NotNull Project project, TypeScriptCompilerSettings settings) {
      return true;
    }

    @Override
    protected VirtualFile getConfigFile(@Nullable DataContext context) {
      // The passed context is ignored, so the chosen config never changes.
      return myConfigFile;
    }
  }

}
