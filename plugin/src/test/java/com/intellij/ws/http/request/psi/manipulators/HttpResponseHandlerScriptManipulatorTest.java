/*
 * Finds the script-body manipulator among the registered element manipulators. A content change
 * inside a parsed script body must yield a body with the new text, while an empty or null new text
 * gives null.
 */
package com.intellij.ws.http.request.psi.manipulators;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ws.http.request.HttpRequestPsiFactory;
import com.intellij.ws.http.request.psi.HttpRequest;
import com.intellij.ws.http.request.psi.HttpScriptBody;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A new script is parsed into a script body; empty script text is refused: the body stays as it is. */
class HttpResponseHandlerScriptManipulatorTest {
  /**
   * The extension point is read untyped and filtered by class, taking the first
   * HttpResponseHandlerScriptManipulator; orElseThrow fails the construction of the test if none
   * is registered.
   */
  private final HttpResponseHandlerScriptManipulator manipulator = ExtensionPointName.<Object>create("com.intellij.lang.elementManipulator")
    .getExtensionList().stream().filter(HttpResponseHandlerScriptManipulator.class::isInstance)
    .map(HttpResponseHandlerScriptManipulator.class::cast).findFirst().orElseThrow();

  @Test
  void newScriptIsParsedIntoABody() {
    HttpRequest request = PsiTreeUtil.getChildOfType(HttpRequestPsiFactory.createDummyFile(
      ProjectManager.getInstance().getDefaultProject(), "GET http://127.0.0.1/a\n\n> <% client.log(1); %>\n"), HttpRequest.class);
    HttpScriptBody body = request.getResponseHandler().getResponseScript().getScriptBody();
    assertEquals(" client.log(1); ", body.getText());
    // Range 12 to 13 covers the 1 in " client.log(1); ", where index 0 is the space, 1 to 6 is
    // client, 7 the dot, 8 to 10 log and 11 the parenthesis. Replacing it with "100" gives "
    // client.log(100); ".
    assertEquals(" client.log(100); ", manipulator.handleContentChange(body, new TextRange(12, 13), "100").getText());
  }

  @Test
  void emptyNewScriptLeavesTheBody() {
    HttpScriptBody body = new HttpScriptBody() {
      @Override public String getText() { return " client.log(1); "; }
    };
    assertNull(manipulator.handleContentChange(body, new TextRange(0, 16), ""));
    assertNull(manipulator.handleContentChange(body, new TextRange(0, 16), null));
  }
}
