/*
 * Adds a run gutter icon to each HTTP request, placed on its method token, or on its scheme when
 * the request has no explicit method. The icon offers actions to run with the default environment,
 * with each environment found in the project index, or with no environment. Every icon shows the
 * same fixed tooltip.
 */
package com.intellij.ws.http.request.run;

import com.intellij.execution.lineMarker.RunLineMarkerContributor;
import com.intellij.icons.AllIcons;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.ws.http.request.environment.HttpRequestIndex;
import com.intellij.ws.http.request.psi.HttpMethod;
import com.intellij.ws.http.request.psi.HttpRequest;
import com.intellij.ws.http.request.psi.HttpRequestTokenTypeSets;
import com.intellij.ws.http.request.psi.HttpScheme;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpRequestLineMarkerProvider extends RunLineMarkerContributor {

  private static String TOOLTIP = "Run HTTP Request";

  @Override
  @Nullable
  public Info getInfo(@NotNull PsiElement element) {
    // Check if it's an explicit HTTP method element or the start of a request without one
    if(isHttpRequestRunElement(element)) {
      // Test that we found http request element
      HttpRequest request = PsiTreeUtil.getParentOfType(element, HttpRequest.class);

      if(request != null) {

        Project project = element.getProject();

        // Environments are read from the index on each call, so the menu reflects the environments
        // currently indexed.
        Collection<String> envs = HttpRequestIndex.getAllEnvironments(project);
        // The menu follows list order: the default environment first, then each named environment,
        // and running without an environment last.
        List<AnAction> actions = ContainerUtil.newArrayList(new RunHttpRequestAction.RunRequestWithDefaultEnvAction(request));
        for (String env : envs) {
          actions.add(new RunHttpRequestAction.RunRequestWithEnvAction(request, env));
        }
        actions.add(new RunHttpRequestAction.RunRequestWithoutEnvAction(request));

        return new Info(AllIcons.RunConfigurations.TestState.Run,
                actions.toArray(AnAction.EMPTY_ARRAY),
                psiElement -> TOOLTIP);
      }
    }

    return null;
  }
  
  private static boolean isHttpRequestRunElement(@NotNull PsiElement element) {
    if(isOfTypes(element, HttpRequestTokenTypeSets.METHODS)) {
      return true;
    }

    // A request without an explicit method starts with its scheme
    PsiElement parent = element.getParent();
    // A leaf inside a scheme qualifies only as a fallback for requests that lack a method.
    if(parent instanceof HttpScheme) {

      HttpRequest request = PsiTreeUtil.getParentOfType(parent, HttpRequest.class);

      // A request whose first child is a method already gets its marker on the method token, so
      // the scheme does not get a second one.
      return request != null && !(request.getFirstChild() instanceof HttpMethod);
    }

    return  false;
  }

  /**
   * An element with no AST node or element type is never treated as a match.
   */
  private static boolean isOfTypes(@NotNull PsiElement element, @NotNull TokenSet tokens) {
    ASTNode node = element.getNode();
    IElementType elementType = node != null ? node.getElementType() : null;

    return elementType != null && tokens.contains(elementType);
  }
}
