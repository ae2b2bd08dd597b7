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
import com.intellij.ws.http.request.environment.HttpRequestIndex;
import com.intellij.ws.http.request.psi.HttpHeaderField;
import com.intellij.ws.http.request.psi.HttpHeaderFieldName;
import com.intellij.ws.http.request.psi.HttpHeaderFieldValue;
import com.intellij.ws.http.request.psi.HttpMethod;
import com.intellij.ws.http.request.psi.HttpRequest;
import com.intellij.ws.http.request.psi.HttpRequestBody;
import com.intellij.ws.http.request.psi.HttpRequestTarget;
import com.intellij.ws.rest.client.RestClientRequest;

import org.apache.http.message.BasicHeader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The actions of a request's run marker: each sends the request through RunHttpRequestProfileState
 * and shows its console in the Run tool window. A run with an environment fills the request's
 * {@code {{name}}} variables in with the values that environment's files give.
 */
public class RunHttpRequestAction extends AnAction {
  private static final ProgramRunner RUNNER = new ProgramRunner() { };
  /** A variable as the lexer reads one: a name without whitespace or braces between double braces. */
  private static final Pattern VARIABLE = Pattern.compile("\\{\\{([^\\s{}]+)}}");

  private final HttpRequest myRequest;
  @Nullable private final String myEnvironment;

  protected RunHttpRequestAction(@NotNull HttpRequest request, @NotNull String text, @Nullable String environment) {
    super(text);
    myRequest = request;
    myEnvironment = environment;
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    final Project project = myRequest.getProject();
    final RestClientRequest request = toRestClientRequest(myRequest, myEnvironment == null
                                                                     ? Collections.emptyMap()
                                                                     : HttpRequestIndex.getEnvironmentVariables(project, myEnvironment));
    final Executor executor = DefaultRunExecutor.getRunExecutorInstance();
    final ExecutionResult result = new RunHttpRequestProfileState(project, request, myRequest).execute(executor, RUNNER);
    if (result != null) {
      RunContentManager.getInstance(project).showRunContent(executor, new RunContentDescriptor(
        result.getExecutionConsole(), result.getProcessHandler(), null, request.httpMethod + " " + request));
    }
  }

  /**
   * The request to send: its method (GET when none is written), target, headers and body, with the
   * variables of the target, the header values and the body replaced by their values (a variable
   * without a value stays as written). A target without a scheme, once filled in, is sent over http.
   */
  @NotNull
  static RestClientRequest toRestClientRequest(@NotNull HttpRequest request, @NotNull Map<String, String> variables) {
    final HttpMethod method = PsiTreeUtil.getChildOfType(request, HttpMethod.class);
    final HttpRequestTarget target = PsiTreeUtil.getChildOfType(request, HttpRequestTarget.class);
    final String url = target == null ? "" : substitute(target.getText(), variables);
    final RestClientRequest result = new RestClientRequest(method != null ? method.getText() : "GET",
                                                           url.matches("(?s)[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? url : "http://" + url);
    for (HttpHeaderField field : PsiTreeUtil.getChildrenOfTypeAsList(request, HttpHeaderField.class)) {
      final HttpHeaderFieldName name = PsiTreeUtil.getChildOfType(field, HttpHeaderFieldName.class);
      final HttpHeaderFieldValue value = PsiTreeUtil.getChildOfType(field, HttpHeaderFieldValue.class);
      if (name != null) result.headers.add(new BasicHeader(name.getText(), value != null ? substitute(value.getText(), variables) : ""));
    }
    final HttpRequestBody body = PsiTreeUtil.getChildOfType(request, HttpRequestBody.class);
    if (body != null) result.textToSend = substitute(body.getText(), variables);
    return result;
  }

  @NotNull
  private static String substitute(@NotNull String text, @NotNull Map<String, String> variables) {
    return VARIABLE.matcher(text).replaceAll(variable -> Matcher.quoteReplacement(variables.getOrDefault(variable.group(1), variable.group())));
  }

  public static class RunRequestWithDefaultEnvAction extends RunHttpRequestAction {
    public RunRequestWithDefaultEnvAction(@NotNull HttpRequest request) {
      super(request, "Run", null);
    }
  }

  public static class RunRequestWithEnvAction extends RunHttpRequestAction {
    public RunRequestWithEnvAction(@NotNull HttpRequest request, @NotNull String env) {
      super(request, "Run with '" + env + "' environment", env);
    }
  }

  public static class RunRequestWithoutEnvAction extends RunHttpRequestAction {
    public RunRequestWithoutEnvAction(@NotNull HttpRequest request) {
      super(request, "Run without environment", null);
    }
  }
}
