/*
 * Picks the inlay provider registered for Ruby with the given implementation class, checks its
 * preview text, then runs preparePreview and a collector against a class answering only four
 * calls. Each hint goes into a list as "offset after|before: presentation", so one string
 * comparison checks where the hint lands, which side it binds to and what it shows.
 */
package com.intellij.lang.ruby.rbs.ruby.codeInsight.hints.types;

import com.intellij.codeInsight.hints.InlayHintsCollector;
import com.intellij.codeInsight.hints.InlayHintsSink;
import com.intellij.codeInsight.hints.NoSettings;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ruby.rbs.RbsRubyTestFakes;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.plugins.ruby.ruby.codeInsight.symbols.fqn.FQN;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The inlay hints of RBS types in Ruby code, as the descriptor registers them for Ruby. */
class RbsRubyTypeHintsTest {
  /**
   * Filters the "com.intellij.codeInsight.inlayProvider" registrations by language "ruby" and by
   * class name, then has the registry create the instance. orElseThrow fails the test when no such
   * registration exists.
   */
  private static RbsRubyTypeHintsProvider provider(Class<?> implementation) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    return (RbsRubyTypeHintsProvider)registry.getInstance(registry.getExtensions("com.intellij.codeInsight.inlayProvider").stream()
      .filter(r -> "ruby".equals(r.attributes.get("language")) && implementation.getName().equals(r.getClassName()))
      .findFirst().orElseThrow());
  }

  @Test
  void thePreviewShowsTheTypeVariablesAfterTheClassName() {
    RbsRubyTypeHintsProvider provider = provider(RbsRubyContainerTypeHintsProvider.class);
    assertEquals("class Example\nend", provider.getPreviewText());

    // "class Example": the name ends at offset 13
    PsiElement className = new PsiElement() {
      @Override
      public TextRange getTextRange() {
        return new TextRange(6, 13);
      }
    };
    // Backs getUserData and putUserData with one map. Anything put on the class during
    // preparePreview can then be read back by the collector in the same run.
    Map<Key<?>, Object> userData = new HashMap<>();
    // The class answers its name element, its FQN "Example" and user-data calls; it declares no
    // type variables of its own.
    RClass exampleClass = RbsRubyTestFakes.fake(RClass.class, Map.of(
      "getClassName", className,
      "getFQNWithNesting", (FQN)() -> "Example",
      "getUserData", (RbsRubyTestFakes.Answer)(self, args) -> userData.get(args[0]),
      "putUserData", (RbsRubyTestFakes.Answer)(self, args) -> userData.put((Key<?>)args[0], args[1])));
    // The file exposes the class only as its first child, which is the path preparePreview can
    // reach it by.
    PsiFile file = new PsiFile() {
      @Override
      public PsiElement getFirstChild() {
        return exampleClass;
      }
    };
    Editor editor = RbsRubyTestFakes.fake(Editor.class, Map.of());

    List<String> hints = new ArrayList<>();
    // relatesToPrecedingText selects "after" or "before", so 13 with true becomes "13 after: ...".
    InlayHintsSink sink = (offset, relatesToPrecedingText, presentation, placeAtTheEndOfLine) ->
      hints.add(offset + (relatesToPrecedingText ? " after: " : " before: ") + presentation);
    // Must run before collection. The class has no type variables itself, so the [A, B] expected
    // below can only come from what this step attaches.
    provider.preparePreview(editor, file, new NoSettings());
    InlayHintsCollector collector = provider.getCollectorFor(file, editor, new NoSettings(), sink);
    collector.collect(exampleClass, editor, sink);
    // Exactly one hint, at the end of the class name, bound to the text before it.
    assertEquals(List.of("13 after: [A, B]"), hints);
  }
}
