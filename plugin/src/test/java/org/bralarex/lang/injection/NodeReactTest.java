/*
 * Looks up the CoffeeScriptInjector registered at the multi-host injector extension point and
 * checks which PSI classes it targets. It then runs the injector on heregex elements built over a
 * single leaf and records the text of each injected piece. A Recorder that never saw doneInjecting
 * makes inject return null, which is how the test tells "nothing injected" apart from an empty
 * list.
 */
package org.bralarex.lang.injection;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IElementType;
import org.bralarex.lang.psi.impl.CoffeeScriptHeregexImpl;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The CoffeeScript injector as the descriptor registers it: RegExp into the body of a heregex. */
class NodeReactTest {
  /**
   * Created with no language; it only gives the LeafElement a type so a CoffeeScriptHeregexImpl
   * can be built around it.
   */
  private static final IElementType HEREGEX = new IElementType("HEREGEX", null);

  /** Keeps the text of each injected piece. */
  private static final class Recorder implements MultiHostRegistrar {
    final List<String> pieces = new ArrayList<>();
    boolean done;

    @Override public MultiHostRegistrar startInjecting(Language language) { return this; }
    @Override public MultiHostRegistrar addPlace(String prefix, String suffix, PsiLanguageInjectionHost host, TextRange range) {
      pieces.add(range.substring(host.getText()));
      return this;
    }
    @Override public void doneInjecting() { done = true; }
  }

  /**
   * The injector comes from the extension point rather than a constructor, so the test also
   * depends on its registration.
   */
  private static List<String> inject(String heregex) {
    MultiHostInjector injector = MultiHostInjector.MULTIHOST_INJECTOR_EP_NAME.findExtensionOrFail(CoffeeScriptInjector.class);
    Recorder recorder = new Recorder();
    injector.getLanguagesToInject(recorder, new CoffeeScriptHeregexImpl(new LeafElement(HEREGEX, heregex)));
    return recorder.done ? recorder.pieces : null;
  }

  @Test
  void heregexBodyGetsRegExpWithoutDelimitersOrFlagsAndAnEmptyOneNothing() {
    MultiHostInjector injector = MultiHostInjector.MULTIHOST_INJECTOR_EP_NAME.findExtensionOrFail(CoffeeScriptInjector.class);
    assertTrue(injector.elementsToInjectIn().contains(CoffeeScriptHeregexImpl.class));
    assertTrue(injector.elementsToInjectIn().contains(JSLiteralExpression.class));
    // The body between the triple slashes keeps its comment and line break, while the trailing
    // "gi" flags are left out of the range.
    assertEquals(List.of("a+ # digits\n\\d+"), inject("///a+ # digits\n\\d+///gi"));
    assertEquals(List.of("x"), inject("///x///"));
    // An empty body yields null, so doneInjecting was never reached.
    assertEquals(null, inject("//////"));
  }
}
