/*
 * Checks how HTTP responses reach a console, using a RecordingConsole that keeps each printed
 * piece with its content type. A success response prints its header, a separator, the body, a
 * blank line and the status. A body formatted for one file type is dropped once another type is
 * selected, and an error prints only its text. The file also checks the printer's four view
 * toggles and how the handler writer splits normal and error output.
 */
package com.intellij.ws.http.request.run;

import com.intellij.execution.console.ConsoleViewWrapperBase;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.ide.highlighter.XmlFileType;
import com.intellij.json.JsonFileType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Ref;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class HttpResponseConsoleTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  /** A console that keeps what is printed, as "TYPE:text". */
  private static final class RecordingConsole implements ConsoleView {
    final List<String> printed = new ArrayList<>();

    @Override
    public void print(String text, ConsoleViewContentType contentType) {
      // The content type's string form comes first, so entries read like SYSTEM_OUTPUT:text.
      printed.add(contentType + ":" + text);
    }
  }

  @Test
  void successPrintsHeaderBodyThenStatus() {
    RecordingConsole console = new RecordingConsole();
    HttpResponsePresentation.createResponse("Content-Type: text/plain", "hello", "Response code: 200")
      .print(project, console, PlainTextFileType.INSTANCE, new Ref<>(PlainTextFileType.INSTANCE));
    // Header and status go out as system output around the body, which is normal output. A single
    // newline follows the header, and two newlines come before the status.
    assertEquals(List.of("SYSTEM_OUTPUT:Content-Type: text/plain", "SYSTEM_OUTPUT:\n", "NORMAL_OUTPUT:hello",
                         "SYSTEM_OUTPUT:\n\n", "SYSTEM_OUTPUT:Response code: 200"), console.printed);

    RecordingConsole noHeader = new RecordingConsole();
    HttpResponsePresentation.createResponse("", "", "Response code: 204")
      .print(project, noHeader, JsonFileType.INSTANCE, new Ref<>(JsonFileType.INSTANCE));
    // An empty header is skipped together with its newline, but the empty body is still printed.
    assertEquals(List.of("NORMAL_OUTPUT:", "SYSTEM_OUTPUT:\n\n", "SYSTEM_OUTPUT:Response code: 204"), noHeader.printed);
  }

  @Test
  void formattedBodyIsPrintedOnlyWhileItsTypeIsStillSelected() {
    HttpResponsePresentation json = HttpResponsePresentation.createResponse(null, "{\"a\":1}", "Response code: 200");
    RecordingConsole console = new RecordingConsole();
    json.print(project, console, JsonFileType.INSTANCE, new Ref<>(JsonFileType.INSTANCE));
    assertEquals(List.of("NORMAL_OUTPUT:{\"a\":1}", "SYSTEM_OUTPUT:\n\n", "SYSTEM_OUTPUT:Response code: 200"), console.printed);

    RecordingConsole stale = new RecordingConsole();
    // The selected type in the Ref is XML while the body was formatted as JSON, so the print is
    // dropped as out of date.
    json.print(project, stale, JsonFileType.INSTANCE, new Ref<FileType>(XmlFileType.INSTANCE));
    assertTrue(stale.printed.isEmpty());
  }

  @Test
  void errorPrintsOnlyItsTextAsErrorOutput() {
    RecordingConsole console = new RecordingConsole();
    HttpResponsePresentation.createErrorResponse("Connection refused").print(project, console, JsonFileType.INSTANCE, new Ref<>(JsonFileType.INSTANCE));
    assertEquals(List.of("ERROR_OUTPUT:Connection refused"), console.printed);
  }

  @Test
  void consoleOffersOneSelectedViewAmongTextJsonXmlAndHtml() {
    // The printer is built for one request text with the flag off; its console is a
    // ConsoleViewWrapperBase, which supplies the actions.
    HttpResponseConsolePrinter printer = new HttpResponseConsolePrinter(project, "GET http://localhost/api\n\n", false);
    AnAction[] actions = ((ConsoleViewWrapperBase)printer.getConsole()).createConsoleActions();
    // The first console action is the group that holds the view toggles; only its ToggleAction
    // children are kept, in their order.
    DefaultActionGroup group = (DefaultActionGroup)actions[0];
    List<ToggleAction> views = new ArrayList<>();
    for (AnAction action : group.getChildren(null)) {
      if (action instanceof ToggleAction) views.add((ToggleAction)action);
    }
    assertEquals(Arrays.asList("View as text", "View as JSON", "View as XML", "View as HTML"),
                 views.stream().map(a -> a.getTemplatePresentation().getText()).toList());

    AnActionEvent e = new AnActionEvent(Map.of());
    // Before a response arrives, the text view stays selected whatever is clicked.
    views.get(1).setSelected(e, true);
    assertTrue(views.get(0).isSelected(e));
    assertFalse(views.get(1).isSelected(e));

    // Once a response is set, choosing JSON moves the selection to it and away from text.
    printer.setResponse(HttpResponsePresentation.createResponse(null, "{}", "Response code: 200"), PlainTextFileType.INSTANCE);
    views.get(1).setSelected(e, true);
    assertTrue(views.get(1).isSelected(e));
    assertFalse(views.get(0).isSelected(e));
    // Switching a view off does nothing: one view stays selected.
    views.get(1).setSelected(e, false);
    assertTrue(views.get(1).isSelected(e));
  }

  @Test
  void handlerOutputGoesToTheConsoleAsNormalOrErrorText() throws Exception {
    RecordingConsole console = new RecordingConsole();
    // A writer made with true prints as error output and one made with false as normal output; an
    // empty string written to the error writer prints nothing.
    new HttpResponseHandlerWriter(console, false).write("done");
    new HttpResponseHandlerWriter(console, true).write("failed");
    new HttpResponseHandlerWriter(console, true).write("");
    assertEquals(List.of("NORMAL_OUTPUT:done", "ERROR_OUTPUT:failed"), console.printed);
  }
}
