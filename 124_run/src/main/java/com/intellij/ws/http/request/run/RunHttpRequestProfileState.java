/*
 * Runs one HTTP request as an IDE run configuration and shows the result in a run console. execute
 * builds a console printer and a pseudo process handler, then passes the request to a REST client
 * controller. The controller's listener writes the response or error text to the printer, and its
 * post-processing step detaches the pseudo process once the request is done, which ends the run.
 * An overridden addToHistory hook records the response and runs the request's optional
 * response-handler script. The printer and process handler are shared by the run result and all
 * these callbacks.
 */
package com.intellij.ws.http.request.run;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.ide.scratch.ScratchUtil;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.ws.http.request.psi.HttpRequest;
import com.intellij.ws.http.request.psi.HttpResponseHandler;
import com.intellij.ws.http.request.psi.HttpResponseScript;
import com.intellij.ws.http.request.psi.HttpScriptBody;
import com.intellij.ws.rest.client.RestClientController;
import com.intellij.ws.rest.client.RestClientControllerImpl;
import com.intellij.ws.rest.client.RestClientFileUtil;
import com.intellij.ws.rest.client.RestClientRequest;
import com.intellij.ws.rest.client.RestClientRequestProcessor;
import com.intellij.ws.rest.client.RestClientResponse;
import com.intellij.ws.rest.client.RestClientResponseListener;

import java.io.OutputStream;
import java.util.Collection;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RunHttpRequestProfileState implements RunProfileState {
  private Project myProject;
  private final RestClientRequest myRequest;
  private final HttpRequest myPsiRequest;

  public RunHttpRequestProfileState(@NotNull Project project,
                                    @NotNull RestClientRequest request,
                                    @NotNull HttpRequest psiRequest) {
    myProject = project;
    myRequest = request;
    myPsiRequest = psiRequest;
  }

  @Nullable
  @Override
  public ExecutionResult execute(Executor executor, @NotNull ProgramRunner runner) {
    ProcessHandler processHandler = new HttpRequestProcessHandler();

    // Header line for the console: the HTTP method, a space, the request's string form and a blank
    // line, so a GET request prints "GET " followed by that string.
    final String target = myRequest.httpMethod + " " + myRequest.toString() + "\n\n";
    // Each step of this null chain can stop it; a request with no handler, no script or no script
    // body ends with a null scriptBody, so no script console is made and no script runs.
    final HttpResponseHandler handler = myPsiRequest.getResponseHandler();
    final HttpResponseScript script = handler != null ? handler.getResponseScript() : null;
    final HttpScriptBody scriptBody = script != null ? script.getScriptBody() : null;
    // A request with a handler script gets a second console for the script's output.
    final HttpResponseConsolePrinter printer = new HttpResponseConsolePrinter(myProject, target, scriptBody != null);

    // The printer is attached before the request is sent, so it is already listening when
    // postProcessRequest detaches the handler.
    printer.attachToProcess(processHandler);
    executeHttpRequest(myProject, processHandler, printer, scriptBody != null ? scriptBody.getText() : null);
    // The run result pairs the printer's console with the same handler that the request callbacks
    // later detach.
    return new DefaultExecutionResult(printer.getConsole(), processHandler);
  }

  private void executeHttpRequest(@NotNull Project project,
                                  @NotNull ProcessHandler processHandler,
                                  @NotNull final HttpResponseConsolePrinter printer,
                                  @Nullable final String responseHandlerScript) {

    // Only addToHistory is overridden; the rest of the controller's behaviour is inherited
    // unchanged.
    final RestClientController controller = new RestClientControllerImpl(project) {
      @Override
      protected void addToHistory(@NotNull Project project,
                                  @NotNull RestClientRequest request,
                                  @Nullable RestClientResponse response) {

        final PsiFile file = myPsiRequest.getContainingFile();
        // Scratch files get the scratch processor; requests in physical files, or with no
        // containing file at all, get the physical one.
        final HttpResponseProcessor responseProcessor = file != null && ScratchUtil.isScratch(file.getVirtualFile())
                                                        ? new HttpScratchResponseProcessor(myPsiRequest)
                                                        : new HttpPhysicalResponseProcessor(myPsiRequest);

        HttpRequestHistoryManager.getInstance(project).addToHistory(request, response,
                                                                    responseProcessor);
        // The handler script runs after each response, with the script console's writers.
        if (response != null && responseHandlerScript != null) {
          try {
            // History is recorded before the script runs, so a failing script still leaves the
            // response in history.
            new HttpClientResponseHandler(responseHandlerScript).handle(project, response, printer.getResponseHandlerStdout(),
                                                                       printer.getResponseHandlerStderr());
          }
          catch (ExecutionException e) {
            // A script failure is shown as a warning balloon and not rethrown, so the run itself
            // carries on.
            HttpRequestNotifications.showWarningBalloon(project, "Response handler", e.getMessage());
          }
        }
      }
    };

    controller.onGoButtonClick(myRequest, new RestClientResponseListener() {
      @Override
      public void onResponse(@Nullable String header,
                             @NotNull String response,
                             @Nullable String mimeType,
                             @NotNull String status) {
        // The MIME type picks the file type the console uses to present the body.
        final FileType fileType = RestClientFileUtil.findFileType(mimeType);
        printer.setResponse(HttpResponsePresentation.createResponse(header, response, status), fileType);
      }

      @Override
      public void onErrorResponse(String response) {
        // Null or empty error text prints nothing, leaving the console unchanged.
        if (StringUtil.isNotEmpty(response)) {
          printer.setResponse(HttpResponsePresentation.createErrorResponse(response), PlainTextFileType.INSTANCE);
        }
      }

      // Cookies are ignored here, and preProcessRequest below leaves the request as it is.
      @Override
      public void onSetCookies(Collection<Cookie> cookies) {

      }
    }, new RestClientRequestProcessor() {
      @Override
      public void preProcessRequest(@NotNull RestClientRequest request) {

      }

      @Override
      public void postProcessRequest(@NotNull final RestClientRequest request, @NotNull CookieStore store) {
        // the request is done, so end the console's pseudo process unless it is already ending
        if (!processHandler.isProcessTerminated() && !processHandler.isProcessTerminating()) {
          // Detaching calls detachProcessImpl below, which fires the detached event and so ends
          // the run in the IDE.
          processHandler.detachProcess();
        }
      }
    });
  }

  /**
   * Process handler without a real process behind it; it only drives the console lifecycle.
   */
  private static class HttpRequestProcessHandler extends ProcessHandler {
    @Override
    protected void destroyProcessImpl() {
      // Nothing real runs, so destroying just reports termination with exit code 0.
      notifyProcessTerminated(0);
    }

    @Override
    protected void detachProcessImpl() {
      notifyProcessDetached();
    }

    @Override
    public boolean detachIsDefault() {
      // Returning true makes the IDE's default stop action detach rather than destroy.
      return true;
    }

    @Override
    public OutputStream getProcessInput() {
      // No process exists, so there is no input stream to offer.
      return null;
    }
  }
}
