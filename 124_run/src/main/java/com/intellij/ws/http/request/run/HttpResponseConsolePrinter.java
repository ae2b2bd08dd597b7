/*
 * Shows the result of one HTTP request in a console: the target request line comes first, then the
 * response, which a presentation object draws in the console. Toggle actions added to the console
 * toolbar redraw the body as plain text, JSON, XML or HTML. mySelectedFileType is the shared
 * mutable choice: setResponse installs it, the toggles read and change it, and the presentation
 * receives it so it can check it again later. Construct first, then call setResponse; until a
 * response is set, the toggles change nothing.
 */
package com.intellij.ws.http.request.run;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.ide.actions.NextOccurenceToolbarAction;
import com.intellij.ide.actions.PreviousOccurenceToolbarAction;
import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.json.JsonFileType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpResponseConsolePrinter {
  private final static Logger LOG = Logger.getInstance("#com.intellij.ws.http.request.run.HttpClientResponseHandler");

  private Project myProject;
  private ConsoleViewImpl myConsole;
  /**
   * Starts as plain text, so before any response arrives the "View as text" toggle is the one
   * shown as selected.
   */
  private Ref<FileType> mySelectedFileType = new Ref<>(PlainTextFileType.INSTANCE);
  private String myTargetRequestLine;
  /**
   * Stays null until setResponse; setSelected ignores every toggle while it is null.
   */
  private HttpResponsePresentation myResponse = null;

  public HttpResponseConsolePrinter(@NotNull Project project, @NotNull String target) {
    myProject = project;
    myConsole = new HttpResponseConsoleView(project);
    myTargetRequestLine = target;
    // Printed at construction so it comes before any response output; setSelected prints it again
    // after clearing.
    myConsole.print(myTargetRequestLine, ConsoleViewContentType.SYSTEM_OUTPUT);
  }

  public void setResponse(@NotNull HttpResponsePresentation response, @NotNull FileType fileType) {
    myResponse = response;
    // A fresh holder is created, so a holder passed to an earlier print call no longer follows
    // later toggles.
    mySelectedFileType = new Ref<>(fileType);
    myResponse.print(myProject, myConsole, fileType, mySelectedFileType);
  }

  public void attachToProcess(@NotNull ProcessHandler handler) {
    myConsole.attachToProcess(handler);
  }

  @NotNull
  public ConsoleView getConsole() {
    return myConsole;
  }

  private class HttpResponseConsoleView extends ConsoleViewImpl {

    public HttpResponseConsoleView(@NotNull Project project) {
      super(project, false);
    }

    @NotNull
    @Override
    public AnAction[] createConsoleActions() {
      // The platform's default console actions; all of them except occurrence navigation are kept
      // after the new group.
      AnAction[] oldActions = super.createConsoleActions();
      List<AnAction> newActions = new ArrayList<>(oldActions.length);

      // The view toggles come first in the toolbar, and the separator divides them from the
      // default actions.
      DefaultActionGroup group = new DefaultActionGroup();
      // Plain text gets its own label and description; the other three labels are built from their
      // type names.
      group.add(new HttpResponseReformatAction("View as text", "Show response body as a raw file", PlainTextFileType.INSTANCE));
      group.add(new HttpResponseReformatAction(JsonFileType.INSTANCE));
      group.add(new HttpResponseReformatAction(XmlFileType.INSTANCE));
      group.add(new HttpResponseReformatAction(HtmlFileType.INSTANCE));
      group.addSeparator();

      newActions.add(group);
      // keep the default actions except occurrence navigation
      for (AnAction action : oldActions) {
        if (!(action instanceof PreviousOccurenceToolbarAction) &&
            !(action instanceof NextOccurenceToolbarAction)) {
          newActions.add(action);
        }
      }

      return newActions.toArray(AnAction.EMPTY_ARRAY);
    }
  }

  private abstract class HttpResponseReformatBaseAction extends ToggleAction {
    public HttpResponseReformatBaseAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
      super(text, description, icon);
    }

    @Nullable
    public abstract FileType getFileType();

    @Override
    public boolean isSelected(AnActionEvent e) {
      // Compares by identity with the shared choice, so at most one of the four toggles shows as
      // selected at a time.
      return mySelectedFileType.get() == getFileType();
    }

    @Override
    public void setSelected(AnActionEvent e, boolean state) {
      // Turning a toggle off (state false) is ignored, so clicking the selected view again leaves
      // it selected.
      if (state && myResponse != null) {
        FileType type = getFileType();
        // Choosing the view that is already active returns early, so the body is not formatted
        // again.
        if (type != null && mySelectedFileType.get() != type) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Reformat response body as " + type.getName());
          }
          // The choice is updated before printing, because the presentation checks it after
          // formatting and drops output whose type no longer matches.
          mySelectedFileType.set(type);
          // The console is rebuilt from empty: request line first, then the response drawn as the
          // new type.
          myConsole.clear();
          myConsole.print(myTargetRequestLine, ConsoleViewContentType.SYSTEM_OUTPUT);
          myResponse.print(myProject, myConsole, type, mySelectedFileType);
        }
      }
    }
  }

  private class HttpResponseReformatAction extends HttpResponseReformatBaseAction {
    private FileType myFileType;

    public HttpResponseReformatAction(@NotNull FileType fileType) {
      // For a type named JSON this gives the label "View as JSON".
      this("View as " + fileType.getName(), "Reformat and highlight file as " + fileType.getName(), fileType);
    }

    public HttpResponseReformatAction(@NotNull String text, @NotNull String description, @NotNull FileType fileType) {
      super(text, description, fileType.getIcon());
      myFileType = fileType;
    }

    @Nullable
    @Override
    public FileType getFileType() {
      return myFileType;
    }
  }
}
