/*
 * Applies an edit to the script body of a response handler. It splices the new text into the
 * body's current text and reparses the result inside a throwaway request file. It then swaps the
 * original body for the freshly parsed one. It returns null, leaving the tree unchanged, when the
 * new content is empty or when reparsing yields no script body.
 */
package com.intellij.ws.http.request.psi.manipulators;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.AbstractElementManipulator;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.ws.http.request.HttpRequestPsiFactory;
import com.intellij.ws.http.request.HttpRequestPsiFile;
import com.intellij.ws.http.request.psi.HttpRequest;
import com.intellij.ws.http.request.psi.HttpResponseHandler;
import com.intellij.ws.http.request.psi.HttpResponseScript;
import com.intellij.ws.http.request.psi.HttpScriptBody;

import org.jetbrains.annotations.NotNull;

public class HttpResponseHandlerScriptManipulator extends AbstractElementManipulator<HttpScriptBody> {
  @Override
  public HttpScriptBody handleContentChange(@NotNull HttpScriptBody element, @NotNull TextRange range, String newContent) throws IncorrectOperationException {
    // Empty or null content is rejected before any parsing, so the element stays as it was.
    if (StringUtil.isEmpty(newContent)) {
      return null;
    }
    // The range is relative to the element's own text: with text "abc", range 1..2 and new content
    // "X", the result is "aXc".
    final String newScript = range.replace(element.getText(), newContent);
    // The script is wrapped in a minimal request so the parser builds a response handler around
    // it. The request has a placeholder URL, a blank line and the handler marker.
    final HttpRequestPsiFile file = HttpRequestPsiFactory.createDummyFile(element.getProject(), "http://127.0.0.1\n\n> <%" + newScript + "%>");
    final HttpRequest newRequest = PsiTreeUtil.getChildOfType(file, HttpRequest.class);
    if (newRequest != null) {
      final HttpResponseHandler handler = newRequest.getResponseHandler();
      final HttpResponseScript responseScript = handler != null ? handler.getResponseScript() : null;
      final HttpScriptBody newScriptBody = responseScript != null ? responseScript.getScriptBody() : null;
      if (newScriptBody != null) {
        // The returned element is the copy now in the tree, not the temporary one from the dummy
        // file.
        return (HttpScriptBody)element.replace(newScriptBody);
      }
    }
    return null;
  }
}
