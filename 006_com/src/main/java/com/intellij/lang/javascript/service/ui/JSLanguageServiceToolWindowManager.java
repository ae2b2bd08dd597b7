package com.intellij.lang.javascript.service.ui;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.ide.errorTreeView.NewErrorTreeViewPanel;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.wm.ToolWindow;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

/**
 * The tool window of a language service: its console and the panel of the errors it reported. The host here
 * shows no tool windows, so the window is only set up on request and keeps the errors last reported.
 * It is disposed with its owner (the project).
 */
public class JSLanguageServiceToolWindowManager implements Disposable {
  @NotNull private final Project myProject;
  @Nullable protected final String myId;
  @Nullable protected final String myHelpId;
  @Nullable protected final Icon myIcon;
  @Nullable private final NotNullLazyValue<AnAction[]> myActions;
  /** The window once the host gives one; none while headless. */
  @Nullable protected volatile ToolWindow myToolWindow;
  @Nullable private volatile NewErrorTreeViewPanel myErrorPanel;
  @Nullable private volatile ConsoleViewImpl myConsole;
  private volatile boolean myInitialized;
  private volatile List<JSAnnotationError> myErrors = new ArrayList<>();

  public JSLanguageServiceToolWindowManager(@NotNull Project project) {
    this(project, null, null, null, null);
  }

  /**
   * @param id      the window's id
   * @param helpId  the help topic of the window
   * @param actions the toolbar actions of the console, computed on first use
   */
  public JSLanguageServiceToolWindowManager(@NotNull Project project,
                                            @Nullable String id,
                                            @Nullable String helpId,
                                            @Nullable Icon icon,
                                            @Nullable NotNullLazyValue<AnAction[]> actions) {
    myProject = project;
    myId = id;
    myHelpId = helpId;
    myIcon = icon;
    myActions = actions;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  /** Sets the window up the first time the condition holds: its console and its default panels. */
  public synchronized void lazyInit(@NotNull Condition<Object> shouldInit) {
    if (!myInitialized && shouldInit.value(myProject)) {
      myInitialized = true;
      myConsole = createConsole();
      initDefaultPanels(myToolWindow);
    }
  }

  /** The console the service's output goes to. */
  @NotNull
  protected ConsoleViewImpl createConsole() {
    return new ConsoleViewImpl(myProject, true);
  }

  /** Sets up the panels every window has: the error panel needs a window to live in. */
  protected void initDefaultPanels(@Nullable ToolWindow toolWindow) {
    if (toolWindow != null && myErrorPanel == null) {
      NewErrorTreeViewPanel panel = new NewErrorTreeViewPanel();
      myErrorPanel = panel;
      updateCurrentErrorsEmptyText(panel);
    }
  }

  /** The console's toolbar actions; null when the window has none. */
  protected AnAction @Nullable [] getConsoleActions() {
    return myActions == null ? null : myActions.getValue();
  }

  /** The actions on the right of the error panel; those of the all-project view when {@code showAllProjectErrors}. */
  protected AnAction[] getErrorPanelRightActions(boolean showAllProjectErrors) {
    return AnAction.EMPTY_ARRAY;
  }

  @Nullable
  protected NewErrorTreeViewPanel getCurrentErrorTreeViewPanel() {
    return myErrorPanel;
  }

  /** The text the error panel shows while it lists no errors. */
  protected void updateCurrentErrorsEmptyText(@NotNull NewErrorTreeViewPanel panel) {
    panel.getEmptyText().setText("No errors");
  }

  @NotNull
  protected String getProjectErrorsTitle() {
    return "Project errors";
  }

  /** Whether a service's console is open in the window. */
  protected boolean hasActiveConsoles() {
    return myConsole != null;
  }

  /** Whether the window's progress panel comes to the front while the service works. */
  public boolean needActivateProgressPanel() {
    return false;
  }

  public void logCurrentErrors(@NotNull List<JSAnnotationError> errors) {
    myErrors = new ArrayList<>(errors);
  }

  public void cleanErrorsPanel() {
    myErrors = new ArrayList<>();
  }

  /** Closes the window; it is set up again on the next lazyInit. */
  public synchronized void resetToolWindow() {
    cleanErrorsPanel();
    ConsoleViewImpl console = myConsole;
    myConsole = null;
    if (console != null) {
      Disposer.dispose(console);
    }
    myErrorPanel = null;
    myInitialized = false;
  }

  /** Clears what the window shows but keeps it. */
  public void partiallyResetToolWindow() {
    cleanErrorsPanel();
    ConsoleViewImpl console = myConsole;
    if (console != null) {
      console.clear();
    }
  }

  @Override
  public void dispose() {
    resetToolWindow();
  }
}
