/*
 * Builds the TypeScript tool window on top of the shared language-service tool window: toolbar
 * actions, console output filtering, an errors-panel toggle and an optional structure tab. Toolbar
 * actions are built lazily through calcActions. The compile group keeps its per-config actions in
 * an AtomicReference that a config-change listener replaces, and getChildren moves the config of
 * the current context to the front of its block. The show-all-project-errors setting is shared by
 * the toggle action, setState and the errors panel's empty text, and changing it restarts
 * highlighting. The structure panel is created on demand, or at init when debug logging is on,
 * cached in a volatile field and disposed by resetToolWindow.
 */
package com.intellij.lang.typescript.compiler;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.icons.AllIcons;
import com.intellij.ide.actions.ShowSettingsUtilImpl;
import com.intellij.ide.errorTreeView.NewErrorTreeViewPanel;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.ui.JSLanguageServiceToolWindowManager;
import com.intellij.lang.typescript.compiler.action.TypeScriptCompileAllAction;
import com.intellij.lang.typescript.compiler.action.TypeScriptCompileWithConfigAction;
import com.intellij.lang.typescript.compiler.action.TypeScriptRestartServiceAction;
import com.intellij.lang.typescript.compiler.ui.TypeScriptServiceStructureBuilder;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigsChangedListener;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.StatusText;

import icons.JavaScriptLanguageIcons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TypeScriptLanguageServiceToolWindowManager extends JSLanguageServiceToolWindowManager {
  private final Project myProject;
  private final TypeScriptCompilerSettings mySettings;
  private volatile ToggleAction showErrors;
  /**
   * Cached structure panel: null until getOrCreateStructurePanel registers it, and set back to
   * null after resetToolWindow disposes it.
   */
  @Nullable
  private volatile TypeScriptServiceStructureBuilder.StructurePanel myStructurePanel;

  /**
   * Menu order is current-file action, separator, one CompileForConfigAction per config in
   * collection order, separator, compile-all; two configs give six entries, and an empty
   * collection still gives four.
   */
  private static AnAction @NotNull [] convertConfigToActions(Project project, @NotNull Collection<VirtualFile> configs) {
    ArrayList<AnAction> actions = new ArrayList<>();
    actions.add(new TypeScriptCompileCurrentFileAction(project));
    actions.add(new Separator());
    actions.addAll(ContainerUtil.map(configs, CompileForConfigAction::new));
    actions.add(new Separator());
    actions.add(new TypeScriptCompileAllAction(JavaScriptBundle.message("typescript.compiler.action.compile.all"), null, null));
    return actions.toArray(AnAction.EMPTY_ARRAY);
  }

  @NotNull
  private static AnAction compileActions(@NotNull final Project project) {
    // Without a config service the toolbar entry is a plain compile-all action rather than a
    // group.
    final TypeScriptConfigService service = TypeScriptConfigService.Provider.get(project);
    if (service == null) {
      return new TypeScriptCompileAllAction();
    }

    final AtomicReference<AnAction[]> ref = new AtomicReference<>();

    // Each config update swaps in a freshly built array, so getChildren always reads a complete
    // snapshot without locking.
    service.addChangeListener(new TypeScriptConfigsChangedListener() {
      @Override
      public void afterUpdate(@NotNull Collection<VirtualFile> configs) {
        ref.set(convertConfigToActions(project, configs));
      }
    });

    // The initial list is built under a read action; while indexes are not ready it falls back to
    // no configs, so only current-file and compile-all show until the listener delivers configs.
    ref.set(ReadAction.compute(() -> {
      Collection<VirtualFile> files = ContainerUtil.emptyList();
      try {
        files = service.getConfigFiles();
      }
      catch (IndexNotReadyException e) {}
      return convertConfigToActions(project, files);
    }));

    return new ActionGroup(JavaScriptBundle.message("typescript.compiler.action.compile.toolbar"),
                           JavaScriptBundle.message("typescript.compiler.action.compile.toolbar"), JavaScriptLanguageIcons.Typescript.CompileTypeScript) {
      @Override
      public boolean isDumbAware() {
        return false;
      }

      @Override
      public void update(@NotNull final AnActionEvent e) {
        // Marks the group as a popup, so it opens as a dropdown instead of being inlined into the
        // toolbar.
        setPopup(true);
        super.update(e);
      }

      @Override
      public AnAction @NotNull [] getChildren(@Nullable AnActionEvent e) {
        AnAction[] actions = ref.get();

        if (e != null) {
          // The config comes from the event's data context; with none, the cached array is
          // returned unchanged.
          VirtualFile config = TypeScriptCompileWithConfigAction.getTypeScriptConfigVirtualFile(e.getDataContext());
          if (config != null) {
            //reorder actions. 

            ArrayList<AnAction> newActions = new ArrayList<>();

            ArrayList<CompileForConfigAction> configActions = new ArrayList<>();

            // Consecutive config actions are collected and flushed at the next non-config action;
            // the list from convertConfigToActions always ends with compile-all, so every batch is
            // flushed.
            for (AnAction action : actions) {
              if (action instanceof CompileForConfigAction) {
                configActions.add((CompileForConfigAction)action);
              }
              else {
                if (!configActions.isEmpty()) {
                  // The key is false for the matching config and false sorts before true, so with
                  // configs a, b, c and context config b, b moves ahead of a and c.
                  ContainerUtil.sort(configActions, Comparator.comparing(el -> !el.myConfigFile.equals(config)));
                  newActions.addAll(configActions);

                  configActions.clear();
                }
                newActions.add(action);
              }
            }
            return newActions.toArray(AnAction.EMPTY_ARRAY);
          }
        }
        return actions;
      }
    };
  }

  private static AnAction createShowSettingsAction(Project project) {
    return new AnAction(JavaScriptBundle.message("typescript.compiler.notification.editor.configure"), null, AllIcons.General.Settings) {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        // Opens the settings dialog at the page with this id.
        ShowSettingsUtilImpl.showSettingsDialog(project, "settings.typescriptcompiler", "");
      }
    };
  }

  TypeScriptLanguageServiceToolWindowManager(@NotNull final Project project) {
    super(project,
          "TypeScript",
          "reference.tool.windows.typescript",
          JavaScriptLanguageIcons.Typescript.TypeScript_Compiler,
          NotNullLazyValue.createValue(() -> calcActions(project))
    );
    myProject = project;
    mySettings = TypeScriptCompilerSettings.getSettings(project);
  }

  private static AnAction @NotNull [] calcActions(@NotNull Project project) {
    // A disposed project gets an empty toolbar, and no config listener is registered for it.
    if (project.isDisposed()) {
      return AnAction.EMPTY_ARRAY;
    }

    AnAction restartCompilerAction = new TypeScriptRestartServiceAction() {
      @Override
      protected void setEnableAndVisible(Presentation presentation, boolean isEnabled) {
        presentation.setEnabled(isEnabled);
      }
    };

    return new AnAction[]{compileActions(project), createShowSettingsAction(project), restartCompilerAction};
  }

  @Override
  @NotNull
  protected ConsoleViewImpl createConsole() {
    // Console for language-service output; every print below is filtered before reaching the base
    // view.
    return new ConsoleViewImpl(myProject, GlobalSearchScope.allScope(myProject), true, false) {
      @Override
      public void print(@NotNull String s, @NotNull ConsoleViewContentType contentType) {
        // Output that arrives after the project is closed or disposed is dropped.
        if (!myProject.isOpen() || myProject.isDisposed()) {
          return;
        }

        // Error output is shown as normal text. Normal output appears only with debug logging and
        // is cut to 1000 characters plus a marker, so a 1500-character message shows its first
        // 1000. Other content types are dropped.
        if (contentType == ConsoleViewContentType.ERROR_OUTPUT) {
          super.print(s, ConsoleViewContentType.NORMAL_OUTPUT);
        }
        else if (contentType == ConsoleViewContentType.NORMAL_OUTPUT && JSLanguageServiceQueue.LOGGER.isDebugEnabled()) {
          if (s.length() > 1000) {
            s = s.substring(0, 1000) + "............(truncated)\n";
          }
          super.print(s, ConsoleViewContentType.NORMAL_OUTPUT);
        }
      }
    };
  }

  @Override
  protected AnAction @Nullable [] getConsoleActions() {
    AnAction[] actions = super.getConsoleActions();
    // Opens the structure tab, creating it first if needed.
    final AnAction showStructure = new AnAction("Show structure", null, AllIcons.Actions.PreviewDetails) {
      @Override
      public void actionPerformed(@NotNull final AnActionEvent e) {
        ToolWindow window = myToolWindow;
        if (window == null) {
          return;
        }
        TypeScriptServiceStructureBuilder.StructurePanel panel = getOrCreateStructurePanel(window);
        if (panel == null) {
          return;
        }
        ContentManager manager = window.getContentManager();
        // Selects the tab whose display name equals the panel name and refreshes it; if no tab
        // matches, nothing happens.
        for (Content content : manager.getContents()) {
          if (panel.getName().equals(content.getDisplayName())) {
            manager.setSelectedContent(content);
            panel.refresh();
            break;
          }
        }
      }
    };

    // The base class may return null, in which case this action is the only one.
    return actions == null ? new AnAction[]{showStructure} : ArrayUtil.append(actions, showStructure);
  }

  @Override
  protected AnAction[] getErrorPanelRightActions(boolean showAllProjectErrors) {
    // With all project errors shown the base actions are used; otherwise a toggle bound to the
    // setting is offered.
    if (showAllProjectErrors) return super.getErrorPanelRightActions(true);

    String showErrorsText = JavaScriptBundle.message("javascript.language.service.default.project.errors");
    // Rebuilt on each call, so the field holds the most recently created toggle.
    showErrors = new ToggleAction(showErrorsText, showErrorsText, AllIcons.General.ProjectTab) {
      @Override
      public boolean isSelected(@NotNull final AnActionEvent e) {

        // Reads the setting directly, so the toggle also reflects changes made through the
        // empty-text link.
        return mySettings.isShowAllProjectErrors();
      }

      @Override
      public void setSelected(@NotNull final AnActionEvent e, final boolean state) {
        setState(state);
      }
    };
    return new AnAction[]{showErrors};
  }


  /**
   * Stores the setting, restarts the daemon so highlighting collects errors in the new scope, then
   * refreshes the current panel's empty text.
   */
  void setState(boolean state) {
    mySettings.setShowAllProjectErrors(state);
    DaemonCodeAnalyzer.getInstance(myProject).restart();
    NewErrorTreeViewPanel panel = getCurrentErrorTreeViewPanel();
    if (panel != null) updateCurrentErrorsEmptyText(panel);
  }

  @Override
  protected @NotNull
  String getProjectErrorsTitle() {
    return "Compile errors";
  }

  @Override
  protected void updateCurrentErrorsEmptyText(@NotNull NewErrorTreeViewPanel panel) {
    // Touches Swing components, so it must run on the event dispatch thread.
    ApplicationManager.getApplication().assertIsDispatchThread();
    final StatusText text = panel.getEmptyText();
    // Three cases: service disabled gives the tracking-disabled text; current-file mode with
    // active consoles gives a message with a link that switches to project errors; anything else
    // uses the base text.
    if (!mySettings.useService()) {
      text.clear();
      text.setText(JavaScriptBundle.message("javascript.language.service.tracking.disabled"));
    }
    else if (!mySettings.isShowAllProjectErrors() && hasActiveConsoles()) {
      text.clear();
      text.setText("No errors in the current file. ");
      text.appendText("Show project errors", SimpleTextAttributes.LINK_ATTRIBUTES, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          ApplicationManager.getApplication().assertIsDispatchThread();
          setState(true);
        }
      });
    }
    else super.updateCurrentErrorsEmptyText(panel);
  }

  @Override
  public boolean needActivateProgressPanel() {
    return true;
  }

  @Override
  protected void initDefaultPanels(@Nullable ToolWindow toolWindow) {
    super.initDefaultPanels(toolWindow);
    // With debug logging the structure tab is created at init; otherwise it appears only through
    // the Show structure action.
    if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) {
      getOrCreateStructurePanel(toolWindow);
    }
  }

  @Nullable
  private TypeScriptServiceStructureBuilder.StructurePanel getOrCreateStructurePanel(@Nullable ToolWindow toolWindow) {
    TypeScriptServiceStructureBuilder.StructurePanel panel = myStructurePanel;
    if (panel != null) return panel;
    if (toolWindow != null) {
      panel = TypeScriptServiceStructureBuilder.registerStructureContent(myProject, toolWindow, myHelpId);
      myStructurePanel = panel;
    }
    return panel;
  }

  @Override
  public synchronized void resetToolWindow() {
    TypeScriptServiceStructureBuilder.StructurePanel panel = myStructurePanel;
    if (panel != null) {
      Disposer.dispose(panel);
      myStructurePanel = null;
    }
    super.resetToolWindow();
  }

  /**
   * Compile action tied to one config file and labelled with its path; it ignores the data
   * context, and getChildren matches it against the context config through myConfigFile.
   */
  private static class CompileForConfigAction extends TypeScriptCompileWithConfigAction {
    private final VirtualFile myConfigFile;

    CompileForConfigAction(VirtualFile configFile) {
      super(configFile.getPath(), null, null);
      myConfigFile = configFile;
    }

    @Override
    protected boolean canUseOnlyConfigs(@NotNull Project project, TypeScriptCompilerSettings settings) {
      return true;
    }

    @Override
    protected VirtualFile getConfigFile(@Nullable DataContext context) {
      return myConfigFile;
    }
  }
}
