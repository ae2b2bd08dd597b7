package com.intellij.ws.http.request.run;

import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.executors.DefaultRunExecutor;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.execution.ui.RunContentManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ws.http.request.psi.HttpHeaderField;
import com.intellij.ws.http.request.psi.HttpHeaderFieldName;
import com.intellij.ws.http.request.psi.HttpHeaderFieldValue;
import com.intellij.ws.http.request.psi.HttpMethod;
import com.intellij.ws.http.request.psi.HttpRequest;
import com.intellij.ws.http.request.psi.HttpRequestBody;
import com.intellij.ws.http.request.psi.HttpRequestTarget;
import com.intellij.ws.http.request.psi.HttpScheme;
import com.intellij.ws.rest.client.RestClientRequest;

import org.apache.http.message.BasicHeader;
import org.jetbrains.annotations.NotNull;

/**
 * The actions of a request's run marker: each sends the request through RunHttpRequestProfileState
 * and shows its console in the Run tool window. The environment only names the run: there is no
 * environment file whose variables it would fill in.
 */
public class RunHttpRequestAction extends AnAction {
  private static final ProgramRunner RUNNER = new ProgramRunner() { };

  private final HttpRequest myRequest;

  protected RunHttpRequestAction(@NotNull HttpRequest request, @NotNull String text) {
    super(text);
    myRequest = request;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final Project project = myRequest.getProject();
    final RestClientRequest request = toRestClientRequest(myRequest);
    final Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    final ExecutionResult result = new RunHttpRequestProfileState(project, request, myRequest).execute(executor, RUNNER);
    if (result != null) {
      RunContentManager.getInstance(project).showRunContent(executor, new RunContentDescriptor(
        result.getExecutionConsole(), result.getProcessHandler(), null, request.httpMethod + " " + request));
    }
  }

  /** The request to send: its method (GET when none is written), target, headers and body. */
  @NotNull
  static RestClientRequest toRestClientRequest(@NotNull HttpRequest request) {
    final HttpMethod method = PsiTreeUtil.getChildOfType(request, HttpMethod.class);
    final HttpRequestTarget target = PsiTreeUtil.getChildOfType(request, HttpRequestTarget.class);
    final String url = target == null ? "" : target.getText();
    final RestClientRequest result = new RestClientRequest(method != null ? method.getText() : "GET",
                                                           PsiTreeUtil.getChildOfType(target, HttpScheme.class) != null ? url : "http://" + url);
    for (HttpHeaderField field : PsiTreeUtil.getChildrenOfTypeAsList(request, HttpHeaderField.class)) {
      final HttpHeaderFieldName name = PsiTreeUtil.getChildOfType(field, HttpHeaderFieldName.class);
      final HttpHeaderFieldValue value = PsiTreeUtil.getChildOfType(field, HttpHeaderFieldValue.class);
      if (name != null) result.headers.add(new BasicHeader(name.getText(), value != null ? value.getText() : ""));
    }
    final HttpRequestBody body = PsiTreeUtil.getChildOfType(request, HttpRequestBody.class);
    if (body != null) result.textToSend = body.getText();
    return result;
  }

  public static class RunRequestWithDefaultEnvAction extends RunHttpRequestAction {
    public RunRequestWithDefaultEnvAction(@NotNull HttpRequest request) {
      super(request, "Run");
    }
  }

  public static class RunRequestWithEnvAction extends RunHttpRequestAction {
    public RunRequestWithEnvAction(@NotNull HttpRequest request, @NotNull String env) {
      super(request, "Run with '" + env + "' environment");
    }
  }

  public static class RunRequestWithoutEnvAction extends RunHttpRequestAction {
    public RunRequestWithoutEnvAction(@NotNull HttpRequest request) {
      super(request, "Run without environment");
    }
  }
}
