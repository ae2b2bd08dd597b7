/*
 * Wraps a console view that shows trace server output so it can sit in a tool window with its own
 * toolbar. The constructor builds the console once and ties its lifetime to the given parent
 * disposable. The toolbar group is put together on first request and then reused. Text reaches the
 * console only through print and clear, which pass straight through to it.
 */
package com.intellij.javascript.trace.execution;

import com.intellij.execution.filters.TextConsoleBuilderImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.javascript.nodejs.NodeStackTraceFilter;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComponentWithActions;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.search.GlobalSearchScope;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"WeakerAccess", "EmptyMethod"})
public class TraceServerLogComponent implements ComponentWithActions {

  // Created in the constructor and disposed together with the parent disposable, so it must not be
  // used after that parent is gone.
  private final ConsoleView myConsole;
  // Stays null until the first getToolbarActions call, then holds the same group for every later
  // call.
  private ActionGroup myActionGroup;
  private AnAction myStopAction;

  public TraceServerLogComponent(@NotNull final Project project, @NotNull Disposable parent, @NotNull AnAction stopAction) {
    myStopAction = stopAction;
    GlobalSearchScope scope = GlobalSearchScope.allScope(project);
    TextConsoleBuilderImpl consoleBuilder = new TextConsoleBuilderImpl(project, scope);
    // Turns off the default message filters, so the only hyperlink filter is the Node stack trace
    // filter added next, which resolves Node-style stack frames over the whole-project scope.
    consoleBuilder.setUsePredefinedMessageFilter(false);
    consoleBuilder.addFilter(new NodeStackTraceFilter(project));
    myConsole = consoleBuilder.getConsole();
    Disposer.register(parent, myConsole);
  }

  @Nullable
  @Override
  public ActionGroup getToolbarActions() {
    // Caching keeps one group instance across toolbar refreshes, so createConsoleActions runs only
    // once.
    if (myActionGroup != null) {
      return myActionGroup;
    }
    // Toolbar order is the stop action first, then the console's own actions, then a trailing
    // separator.
    DefaultActionGroup actionGroup = new DefaultActionGroup();
    actionGroup.add(myStopAction);
    for (AnAction action : myConsole.createConsoleActions()) {
      actionGroup.add(action);
    }
    actionGroup.addSeparator();
    myActionGroup = actionGroup;
    return myActionGroup;
  }

  @Nullable
  @Override
  public JComponent getSearchComponent() {
    return null;
  }

  @Nullable
  @Override
  public String getToolbarPlace() {
    return ActionPlaces.UNKNOWN;
  }

  @Nullable
  @Override
  public JComponent getToolbarContextComponent() {
    return myConsole == null ? null : myConsole.getComponent();
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myConsole.getComponent();
  }

  @Override
  public boolean isContentBuiltIn() {
    return false;
  }

  public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
    myConsole.print(text, contentType);
  }

  public void clear() {
    myConsole.clear();
  }
}
