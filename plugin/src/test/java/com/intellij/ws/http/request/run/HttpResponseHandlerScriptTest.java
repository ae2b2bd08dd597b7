/*
 * Runs response-handler scripts against built responses and reads back what they store in the
 * project's global context. The tests show how a script sees a response: a JSON body parsed to an
 * object, the status, headers looked up regardless of case, and the content type. Values stored by
 * one handler stay visible to the next in the same project, and a non-JSON body is a string. A
 * failing script writes to the error writer and throws, and closing the project drops the context.
 */
package com.intellij.ws.http.request.run;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.ws.rest.client.RestClientResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.junit.jupiter.api.Test;

import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.*;

class HttpResponseHandlerScriptTest {
  private final Project project = ProjectManager.getInstance().getDefaultProject();

  private void handle(RestClientResponse response, String script, StringWriter out, StringWriter err) throws ExecutionException {
    // Each call builds a new handler for one script and runs it on the project with the given
    // output and error writers.
    new HttpClientResponseHandler(script).handle(project, response, out, err);
  }

  @Test
  void handlerSeesTheParsedJsonBodyStatusAndHeadersAndKeepsGlobals() throws ExecutionException {
    RestClientResponse response = new RestClientResponse(201, ContentType.APPLICATION_JSON, "{\"token\": \"abc\", \"ids\": [1, 2]}",
                                                          new BasicHeader("X-Request-Id", "r-7"));
    StringWriter out = new StringWriter();
    handle(response, "client.global.set('token', response.body.token);" +
                     "client.global.set('second', String(response.body.ids[1]));" +
                     "client.global.set('status', String(response.status));" +
                     "client.global.set('requestId', response.headers.valueOf('x-request-id'));" +
                     "client.global.set('mime', response.contentType.mimeType);" +
                     "print('handled');", out, new StringWriter());

    HttpRequestGlobalContext context = HttpRequestGlobalContext.getInstance(project);
    assertEquals("abc", context.getValue("token"));
    assertEquals("2", context.getValue("second"));
    assertEquals("201", context.getValue("status"));
    assertEquals("r-7", context.getValue("requestId"));
    assertEquals("application/json", context.getValue("mime"));
    assertTrue(out.toString().contains("handled"));

    // A later handler of the same project reads what the earlier one stored.
    handle(new RestClientResponse(200, ContentType.TEXT_PLAIN, "ok"),
           "client.global.set('echo', client.global.get('token') + '/' + response.body);", new StringWriter(), new StringWriter());
    // token still holds abc from the first handler, and the plain-text body is the string ok,
    // which gives abc/ok.
    assertEquals("abc/ok", context.getValue("echo"));
  }

  @Test
  void aBodyOfAnotherTypeStaysText() throws ExecutionException {
    // Even JSON-looking text stays a string when the content type is text/plain, so the check
    // yields text.
    handle(new RestClientResponse(200, ContentType.TEXT_PLAIN, "{\"not\": \"parsed\"}"),
           "client.global.set('kind', typeof response.body == 'object' && response.body.not ? 'object' : 'text');",
           new StringWriter(), new StringWriter());
    assertEquals("text", HttpRequestGlobalContext.getInstance(project).getValue("kind"));
  }

  @Test
  void aContentTypeWithoutCharsetStillRunsTheHandler() throws ExecutionException {
    // ContentType.create with only a MIME type carries no charset; the handler must still run and
    // see the type.
    handle(new RestClientResponse(200, ContentType.create("application/xml"), "<a/>"),
           "client.global.set('xmlMime', response.contentType.mimeType);", new StringWriter(), new StringWriter());
    assertEquals("application/xml", HttpRequestGlobalContext.getInstance(project).getValue("xmlMime"));
  }

  @Test
  void aFailingScriptIsReportedOnStderrAndAsAnExecutionError() {
    StringWriter err = new StringWriter();
    ExecutionException error = assertThrows(ExecutionException.class, () ->
      handle(new RestClientResponse(500, ContentType.TEXT_PLAIN, "boom"), "undefinedFunction();", new StringWriter(), err));
    assertTrue(err.toString().contains("undefinedFunction"));
    // The exception message is exactly the text that went to the error writer.
    assertEquals(err.toString(), error.getMessage());
  }

  @Test
  void globalsLastUntilTheProjectCloses() {
    HttpRequestGlobalContext context = HttpRequestGlobalContext.getInstance(project);
    context.getGlobal().set("session", "s1");
    assertSame(context, HttpRequestGlobalContext.getInstance(project));
    assertTrue(context.getAllVariables().contains("session"));

    // Publishing projectClosed on the project's message bus drops the context, so the next
    // getInstance returns a new, empty one.
    project.getMessageBus().syncPublisher(ProjectManager.TOPIC).projectClosed(project);
    HttpRequestGlobalContext reopened = HttpRequestGlobalContext.getInstance(project);
    assertNotSame(context, reopened);
    assertTrue(reopened.isEmpty());
    assertNull(reopened.getValue("session"));
  }
}
