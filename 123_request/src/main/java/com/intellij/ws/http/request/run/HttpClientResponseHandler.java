/*
 * Runs a JavaScript response-handler script against a received HTTP response. handle finds a JS
 * engine and redirects its output to any writers given. It binds a session object built from the
 * project and response. It then evaluates a short prelude that defines `client` and `response`,
 * followed by the stored script. Script failures are echoed to the engine's stderr and rethrown as
 * ExecutionException.
 */
package com.intellij.ws.http.request.run;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ws.rest.client.RestClientBundle;
import com.intellij.ws.rest.client.RestClientResponse;

import java.io.IOException;
import java.io.Writer;

import org.apache.http.entity.ContentType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.ide.script.IdeScriptEngine;
import org.jetbrains.ide.script.IdeScriptEngineManager;
import org.jetbrains.ide.script.IdeScriptException;

public class HttpClientResponseHandler {
  private final static Logger LOG = Logger.getInstance("#com.intellij.ws.http.request.run.HttpClientResponseHandler");

  private String myJsScript;

  public HttpClientResponseHandler(@NotNull String jsScript) {
    myJsScript = jsScript;
  }

  public void handle(@NotNull Project project, @NotNull RestClientResponse response, @Nullable Writer stdOutWriter, @Nullable Writer stdErrWriter) throws ExecutionException {
    // Without a JavaScript engine the handler cannot run at all, so the failure is reported as an
    // ExecutionException rather than skipped.
    IdeScriptEngine engine = IdeScriptEngineManager.getInstance().getEngineForFileExtension("js", null);
    if (engine == null) {
      throw new ExecutionException(RestClientBundle.message("rest.client.cannot.execute.response.handler.engine.doesnot.exists"));
    }
    // A null writer leaves the engine's current stream in place.
    if (stdOutWriter != null) {
      engine.setStdOut(stdOutWriter);
    }
    if (stdErrWriter != null) {
      engine.setStdErr(stdErrWriter);
    }
    try {
      final RestClientSession restSession = RestClientSession.create(project, response);
      engine.setBinding("HTTP_CLIENT_SESSION", restSession);
      // The comparison ignores case, so "Application/JSON" also matches, and the body becomes a
      // parsed object. Any other type leaves the body as the raw content string.
      final String content = StringUtil.equalsIgnoreCase(response.getContentType().getMimeType(), ContentType.APPLICATION_JSON.getMimeType()) ?
                             "JSON.parse(HTTP_CLIENT_SESSION.content)" :
                             "HTTP_CLIENT_SESSION.content";
      // The prelude pieces end in semicolons and carry no newlines. The user script is appended
      // directly after them, so it sees `client` and `response` as already-defined globals.
      String scriptText = "var client = { global: HTTP_CLIENT_SESSION.global };";
      scriptText += "var response = { body: " + content + ", status: HTTP_CLIENT_SESSION.statusCode, ";
      scriptText += "headers: HTTP_CLIENT_SESSION.headers, contentType: HTTP_CLIENT_SESSION.contentType};";
      scriptText += myJsScript;
      engine.eval(scriptText);
      if (LOG.isDebugEnabled()) {
        // The session's global variables are logged after the script runs, showing any values it
        // set.
        LOG.debug(restSession.global.toString());
      }
    } catch (IdeScriptException e) {
      // A failing write to stderr is swallowed, so the ExecutionException below is still thrown.
      try {
        engine.getStdErr().write(e.getMessage());
      } catch (IOException ignored) {
      }
      throw new ExecutionException(e.getMessage());
    }
  }
}
