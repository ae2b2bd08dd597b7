package com.intellij.lang.javascript.compiler.ui;

import com.intellij.execution.process.ProcessHandler;
import com.intellij.lang.javascript.compiler.JSLanguageCompilerResult;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

/**
 * The tool window of an external compiler: the errors of the current compile, the errors of the whole project, and the
 * console of the compiler process. The host here shows no tool windows, so the window keeps what it was last given.
 * It is disposed with the compiler service that owns it.
 */
public class JSLanguageCompilerToolWindowManager implements Disposable {
  @NotNull private final Project myProject;
  @NotNull private final String myId;
  @Nullable private final String myHelpId;
  @Nullable private final Icon myIcon;
  private final AnAction @NotNull [] myActions;

  private volatile boolean myInitialized;
  private volatile boolean myActivated;
  @Nullable private volatile ProcessHandler myProcessHandler;
  private volatile List<JSLanguageCompilerResult> myCurrentErrors = new ArrayList<>();
  private volatile List<JSLanguageCompilerResult> myProjectErrors = new ArrayList<>();
  private final StringBuilder myConsole = new StringBuilder();

  /**
   * @param id      the window's id
   * @param helpId  the help topic of the window
   * @param actions the toolbar actions of the window
   */
  public JSLanguageCompilerToolWindowManager(@NotNull Project project,
                                             @NotNull String id,
                                             @Nullable String helpId,
                                             @Nullable Icon icon,
                                             AnAction @NotNull ... actions) {
    myProject = project;
    myId = id;
    myHelpId = helpId;
    myIcon = icon;
    myActions = actions;
  }

  /** Sets the window up; it is set up once until the panel is cleaned. */
  public synchronized void init() {
    if (!myProject.isDisposed()) {
      myInitialized = true;
    }
  }

  /** Whether a log call asked for the window to be brought to the front. */
  public boolean isActivated() {
    return myActivated;
  }

  /** Shows the errors of the last compile in place of the earlier ones; {@code activate} brings the window up. */
  public void logCurrentErrors(@NotNull List<JSLanguageCompilerResult> errors, boolean activate) {
    myCurrentErrors = new ArrayList<>(errors);
    activateIfNeeded(activate);
  }

  /** Shows the errors of a whole-project compile in place of the earlier ones; {@code activate} brings the window up. */
  public void logProjectErrors(@NotNull List<JSLanguageCompilerResult> errors, boolean activate) {
    myProjectErrors = new ArrayList<>(errors);
    activateIfNeeded(activate);
  }

  private void activateIfNeeded(boolean activate) {
    if (activate) {
      init();
      myActivated = true;
    }
  }

  @NotNull
  public List<JSLanguageCompilerResult> getCurrentErrors() {
    return myCurrentErrors;
  }

  @NotNull
  public List<JSLanguageCompilerResult> getProjectErrors() {
    return myProjectErrors;
  }

  public void cleanProjectErrorsPanel() {
    myProjectErrors = new ArrayList<>();
  }

  /** Prints a line of the IDE's own to the compiler console. */
  public void printToConsole(@NotNull String text) {
    synchronized (myConsole) {
      myConsole.append(text);
    }
  }

  @NotNull
  public String getConsoleText() {
    synchronized (myConsole) {
      return myConsole.toString();
    }
  }

  /** The console follows the output of this compiler process until it is disconnected. */
  public void connectToProcessHandler(@NotNull ProcessHandler handler) {
    myProcessHandler = handler;
  }

  public void disconnectFromProcessHandler() {
    myProcessHandler = null;
  }

  public boolean isConnectedToProcessHandler() {
    return myProcessHandler != null;
  }

  /** Empties every panel and the console; the window is set up again on the next init. */
  public synchronized void cleanPanel() {
    myCurrentErrors = new ArrayList<>();
    myProjectErrors = new ArrayList<>();
    synchronized (myConsole) {
      myConsole.setLength(0);
    }
    myProcessHandler = null;
    myInitialized = false;
    myActivated = false;
  }

  @Override
  public void dispose() {
    cleanPanel();
  }
}
