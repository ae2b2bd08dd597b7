/*
 * Tests the injector that puts JavaScript into HTTP response-handler scripts, using a script body
 * built by hand rather than parsed. A Recorder registrar notes each injected place as language and
 * range. The injector is fed a script, a bare body and a script without a body, and only the first
 * may inject, over the whole body text. A second test checks that the body is a valid injection
 * host and is visited as one.
 */
package com.intellij.ws.http.request.injection;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.lang.puppet.psi.HandBuiltTree;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.tree.IElementType;
import com.intellij.ws.http.request.psi.HttpResponseScript;
import com.intellij.ws.http.request.psi.HttpScriptBody;
import com.intellij.ws.http.request.psi.HttpVisitor;
import com.intellij.ws.http.request.psi.impl.HttpScriptBodyImpl;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static com.intellij.lang.puppet.psi.HandBuiltTree.token;
import static org.junit.jupiter.api.Assertions.*;

class HttpHandlerScriptInjectionTest {
  /**
   * Element type for the hand-built body node; the second argument passes no language.
   */
  private static final IElementType SCRIPT_BODY = new IElementType("SCRIPT_BODY", null);

  /** The script body of `> <% client.global.set("a", "1"); %>`. */
  private static HttpScriptBody scriptBody() {
    return (HttpScriptBody)HandBuiltTree.node(HttpScriptBodyImpl::new, SCRIPT_BODY, token(" client.global.set(\"a\", \"1\"); ")).getPsi();
  }

  private static HttpResponseScript script(HttpScriptBody body) {
    // Because HttpResponseScript is written as a lambda, getScriptBody is its single abstract
    // method, and it returns the given body, which may be null.
    return () -> body;
  }

  /** Keeps each injection as "language:range". */
  private static final class Recorder implements MultiHostRegistrar {
    final List<String> places = new ArrayList<>();
    /**
     * Language id set by the latest startInjecting call; addPlace puts it in front of each
     * recorded range.
     */
    private String myLanguage;

    @Override public MultiHostRegistrar startInjecting(Language language) { myLanguage = language.getID(); return this; }
    @Override public MultiHostRegistrar addPlace(String prefix, String suffix, PsiLanguageInjectionHost host, TextRange range) {
      places.add(myLanguage + ":" + range);
      return this;
    }
    @Override public void doneInjecting() { }
  }

  @Test
  void handlerScriptBodiesGetJavaScriptOverTheirWholeText() {
    MultiHostInjector injector = ExtensionPointName.<MultiHostInjector>create("com.intellij.multiHostInjector")
      .findExtensionOrFail(HttpRequestHandlerScriptInjector.class);
    assertEquals(List.of(HttpResponseScript.class), injector.elementsToInjectIn());

    HttpScriptBody body = scriptBody();
    // The program registers the JavaScript file type, so the language is there whichever test runs first.
    new Language("JavaScript") { };
    Recorder recorder = new Recorder();
    injector.getLanguagesToInject(recorder, script(body));
    injector.getLanguagesToInject(recorder, body);
    injector.getLanguagesToInject(recorder, script(null));
    // Only the script call adds a place; the bare body and the script with a null body add none.
    // The body text " client.global.set("a", "1"); " is 30 characters long, so the single entry
    // reads JavaScript:(0,30).
    assertEquals(List.of("JavaScript:(0," + body.getTextLength() + ")"), recorder.places);
  }

  @Test
  void scriptBodyIsAnInjectionHostVisitedAsSuch() {
    HttpScriptBody body = scriptBody();
    assertTrue(body.isValidHost());
    assertNotNull(body.createLiteralTextEscaper());
    List<String> visited = new ArrayList<>();
    body.accept(new HttpVisitor() {
      @Override public void visitPsiLanguageInjectionHost(PsiLanguageInjectionHost o) { visited.add("host"); }
    });
    // visitPsiLanguageInjectionHost is the only hook overridden, and the body's accept must reach
    // it exactly once.
    assertEquals(List.of("host"), visited);
  }
}
