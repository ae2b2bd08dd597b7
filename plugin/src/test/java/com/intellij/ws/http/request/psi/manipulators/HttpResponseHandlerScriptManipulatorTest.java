package com.intellij.ws.http.request.psi.manipulators;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.TextRange;
import com.intellij.ws.http.request.psi.HttpScriptBody;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Empty script text is refused: the body stays as it is. */
class HttpResponseHandlerScriptManipulatorTest {
  @Test
  void emptyNewScriptLeavesTheBody() {
    HttpResponseHandlerScriptManipulator manipulator = ExtensionPointName.<Object>create("com.intellij.lang.elementManipulator")
      .getExtensionList().stream().filter(HttpResponseHandlerScriptManipulator.class::isInstance)
      .map(HttpResponseHandlerScriptManipulator.class::cast).findFirst().orElseThrow();
    HttpScriptBody body = new HttpScriptBody() {
      @Override public String getText() { return " client.log(1); "; }
    };
    assertNull(manipulator.handleContentChange(body, new TextRange(0, 16), ""));
    assertNull(manipulator.handleContentChange(body, new TextRange(0, 16), null));
  }
}
