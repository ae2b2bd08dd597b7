/*
 * Builds the console for one HTTP request: a main console that starts with the request target line
 * and then shows the response, plus an optional second console fed by two writers for a response
 * handler script's normal and error output. setResponse stores the response and prints it in a
 * given file type. Later, the "View as" toggles in the console toolbar clear the main console,
 * reprint the target line and print the same response in another type. The Ref holding the
 * selected type is passed to the response's print call and read by the toggles to show which view
 * is active.
 */
package com.intellij.ws.http.request.run;

import com.intellij.execution.console.ConsoleViewWrapperBase;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.icons.AllIcons;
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
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Ref;
import com.intellij.ui.content.Content;
import com.intellij.ws.rest.client.RestClientBundle;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpResponseConsolePrinter {

  /**
   * Used here only for the debug message written when a toggle reformats the body.
   */
  private static final Logger LOG = Logger.getInstance("#com.intellij.ws.http.request.run.HttpClientResponseHandler");

  private Project myProject;
  private ConsoleView myConsole;
  /**
   * Starts as plain text; setResponse replaces the whole Ref, so the toggles always read whichever
   * Ref the field holds at that moment.
   */
  private Ref<FileType> mySelectedFileType;

  @Nullable
  private ConsoleView myResponseHandlerConsole;

  @Nullable
  private HttpResponseHandlerWriter myResponseHandlerStdout;

  @Nullable
  private HttpResponseHandlerWriter myResponseHandlerStderr;

  /**
   * Kept so a reformat can print this line again after clearing the console.
   */
  private String myTargetRequestLine;
  /**
   * Null until setResponse is called; while it is null the toggles do nothing.
   */
  private HttpResponsePresentation myResponse;

  public HttpResponseConsolePrinter(@NotNull Project project, @NotNull String target, boolean withResponseHandlerConsole) {
    mySelectedFileType = new Ref<>(PlainTextFileType.INSTANCE);
    myResponseHandlerConsole = null;
    myResponseHandlerStdout = null;
    myResponseHandlerStderr = null;
    myResponse = null;

    myProject = project;
    // The inner view's buildUi reads myResponseHandlerConsole only when the UI is built, so the
    // handler console assigned below is still picked up.
    myConsole = new HttpResponseConsoleView(project);

    myConsole.print(target, ConsoleViewContentType.SYSTEM_OUTPUT);

    if (withResponseHandlerConsole) {
      myResponseHandlerConsole = new ConsoleViewImpl(project, true);
      // The handler console is a child disposable of the main console, so disposing the main
      // console disposes it too.
      Disposer.register(myConsole, myResponseHandlerConsole);
      myResponseHandlerConsole.print(
          RestClientBundle.message("rest.client.request.response.handler.console"),
          ConsoleViewContentType.SYSTEM_OUTPUT
      );

      // Both writers print into the same handler console; the flag picks error styling and
      // warn-level logging for the second one.
      myResponseHandlerStdout = new HttpResponseHandlerWriter(myResponseHandlerConsole, false);
      myResponseHandlerStderr = new HttpResponseHandlerWriter(myResponseHandlerConsole, true);
    }

    myTargetRequestLine = target;
  }

  /**
   * Nothing is cleared first, so the response is printed after the target line that the
   * constructor already wrote.
   */
  public void setResponse(@NotNull HttpResponsePresentation response, @NotNull FileType fileType) {
    myResponse = response;
    // A new Ref rather than set(), so the toggles compare against the type chosen here.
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

  /**
   * Null unless the printer was built with withResponseHandlerConsole set to true.
   */
  @Nullable
  public Writer getResponseHandlerStdout() {
    return myResponseHandlerStdout;
  }

  @Nullable
  public Writer getResponseHandlerStderr() {
    return myResponseHandlerStderr;
  }

  /**
   * Wraps a plain console and adds the handler tab and the "View as" toggles to the UI that is
   * built around it.
   */
  private class HttpResponseConsoleView extends ConsoleViewWrapperBase {
    private static final String RESPONSE_HANDLER_ID = "HTTP_RESPONSE_HANDLER_SCRIPT";
    private static final String RESPONSE_HANDLER_NAME = "Response Handler";

    public HttpResponseConsoleView(@NotNull Project project) {
      super(new ConsoleViewImpl(project, false));
    }

    @Override
    public void buildUi(RunnerLayoutUi ui) {
      super.buildUi(ui);
      if (myResponseHandlerConsole != null) {
        Content content = ui.createContent(
            RESPONSE_HANDLER_ID,
            myResponseHandlerConsole.getComponent(),
            RESPONSE_HANDLER_NAME,
            AllIcons.Actions.Stub,
            null
        );
        content.setCloseable(false);
        // Added at index 0 in the bottom cell of the grid and made non-closeable, so the handler
        // output stays beside the response.
        ui.addContent(content, 0, PlaceInGrid.bottom, false);
      }
    }

    @NotNull
    @Override
    public AnAction[] createConsoleActions() {
      AnAction[] oldActions = super.createConsoleActions();
      List<AnAction> newActions = new ArrayList<>(oldActions.length);
      DefaultActionGroup group = new DefaultActionGroup();
      group.add(new HttpResponseReformatAction("View as text", "Show response body as a raw file", PlainTextFileType.INSTANCE));
      group.add(new HttpResponseReformatAction(JsonFileType.INSTANCE));
      group.add(new HttpResponseReformatAction(XmlFileType.INSTANCE));
      group.add(new HttpResponseReformatAction(HtmlFileType.INSTANCE));
      group.addSeparator();

      // The group goes first, so the "View as" toggles lead the toolbar.
      newActions.add(group);

      for (AnAction action : oldActions) {
        // Drops the previous and next occurrence actions and keeps every other inherited action in
        // its original order.
        if (!(action instanceof PreviousOccurenceToolbarAction) && !(action instanceof NextOccurenceToolbarAction)) {
          newActions.add(action);
        }
      }

      return newActions.toArray(AnAction.EMPTY_ARRAY);
    }
  }

  /**
   * A toggle counts as selected when its file type is the same instance as the current selection.
   */
  private abstract class HttpResponseReformatBaseAction extends ToggleAction {
    public HttpResponseReformatBaseAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
      super(text, description, icon);
    }

    @Nullable
    public abstract FileType getFileType();

    @Override
    public boolean isSelected(AnActionEvent e) {
      return mySelectedFileType.get() == getFileType();
    }

    @Override
    public void setSelected(AnActionEvent e, boolean state) {
      // Switching a toggle off does nothing, and so does a click before any response has been set.
      if (state && myResponse != null) {
        FileType type = getFileType();
        // Clicking the type already shown skips the reprint.
        if (type != null && mySelectedFileType.get() != type) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Reformat response body as " + type.getName());
          }

          // Set before printing, so isSelected already reports the new type; the same Ref is then
          // handed to the response.
          mySelectedFileType.set(type);
          // Clearing removes the target line as well, so it is printed again. For example,
          // switching from text to JSON gives clear, then the target line, then the body printed
          // as JSON.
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
      // The labels come from the type's name, so the JSON type gives "View as " followed by that
      // name.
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
