/*
 * Finds the declarative inlay provider of this class among the registered extensions. It asks for
 * a collector over a Ruby file and editor that answer almost nothing, then passes the collector a
 * method with no RBS declaration and then a plain element. A sink records the position of every
 * hint it receives, and the test expects it to stay empty.
 */
package com.intellij.lang.ruby.rbs.ruby.codeInsight.hints.types;

import com.intellij.codeInsight.hints.declarative.HintFormat;
import com.intellij.codeInsight.hints.declarative.InlayPosition;
import com.intellij.codeInsight.hints.declarative.InlayTreeSink;
import com.intellij.codeInsight.hints.declarative.PresentationTreeBuilder;
import com.intellij.lang.ruby.rbs.RbsRubyTestFakes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RbsRubyMethodReturnTypeHintsProviderCollectorTest {
  /**
   * The platform's default project, which holds no RBS files.
   */
  private static final Project PROJECT = ProjectManager.getInstance().getDefaultProject();

  @Test
  void noHintWithoutAnRbsSignatureOfTheMethod() {
    List<InlayPosition> added = new ArrayList<>();
    // Records only the position. The builder function is never run, so the content of a hint would
    // not be checked, only whether one was added.
    InlayTreeSink sink = new InlayTreeSink() {
      @Override
      public void addPresentation(@NotNull InlayPosition position, @NotNull HintFormat hintFormat,
                                  @NotNull Function1<? super PresentationTreeBuilder, Unit> builder) {
        added.add(position);
      }
    };
    // the collector of the provider the descriptor registers for Ruby
    com.intellij.codeInsight.hints.declarative.InlayHintsProvider provider = com.intellij.openapi.extensions.ExtensionPointName
      .<com.intellij.codeInsight.hints.declarative.InlayHintsProvider>create("com.intellij.codeInsight.declarativeInlayProvider").getExtensionList().stream()
      .filter(RbsRubyMethodReturnTypeHintsProvider.class::isInstance).findFirst().orElseThrow();
    // The file answers only getProject, with the default project.
    com.intellij.psi.PsiFile file = RbsRubyTestFakes.fake(com.intellij.psi.PsiFile.class, Map.of("getProject", PROJECT));
    // The cast requires the provider's collector to be a SharedBypassCollector; any other kind
    // fails here with ClassCastException.
    com.intellij.codeInsight.hints.declarative.SharedBypassCollector collector = (com.intellij.codeInsight.hints.declarative.SharedBypassCollector)
      provider.createCollector(file, RbsRubyTestFakes.fake(com.intellij.openapi.editor.Editor.class, Map.of()));

    // "def foo" in a file with no RBS declarations: the anchor is the name, but no signature is found
    PsiElement name = RbsRubyTestFakes.fake(PsiElement.class, Map.of("getTextRange", new TextRange(4, 7)));
    // The method answers its name element, its name, its project and a resolve scope covering the
    // whole default project, so the signature lookup has somewhere to search.
    RMethod method = RbsRubyTestFakes.fake(RMethod.class, Map.of("getMethodName", name, "getName", "foo", "getProject", PROJECT,
                                                                 "getResolveScope", GlobalSearchScope.allScope(PROJECT)));
    // The first call passes a method definition, the second a non-method element, and both go to
    // the same sink.
    collector.collectFromElement(method, sink);
    // elements other than method definitions are skipped
    collector.collectFromElement(name, sink);
    // Neither call added a position.
    assertEquals(List.of(), added);
  }
}
