/*
 * Tests two RBS annotators, each fetched from the plugin descriptor's annotator registrations for
 * the RBS language and fed proxy-built or anonymous PSI, with results read from a RecordingHolder.
 * The highlighting annotator gets elements that expose only a node type and a parent. RbsAnnotator
 * gets method members whose parent and declaration types are set through the answers map, and
 * whose accept calls visitMethodMember. The annotator is looked up again on every call to
 * annotator.
 */
package com.intellij.lang.ruby.rbs.lang.annotator;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.Annotator;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.ruby.rbs.RbsRubyTestFakes;
import com.intellij.lang.ruby.rbs.RbsRubyTestFakes.RecordingHolder;
import com.intellij.lang.ruby.rbs.psi.RbsDeclarationType;
import com.intellij.lang.ruby.rbs.psi.RbsInterfaceDecl;
import com.intellij.lang.ruby.rbs.psi.RbsMethodMember;
import com.intellij.lang.ruby.rbs.psi.RbsPsiVisitor;
import com.intellij.lang.ruby.rbs.psi.tree.RbsElementTypesGenerated;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.highlighter.RubyHighlighter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** The RBS annotators as the descriptor registers them for the RBS language. */
class RbsAnnotatorsTest {
  private static Annotator annotator(Class<?> implementation) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // A registration counts only when its language attribute is RBS and its class name equals the
    // requested implementation; orElseThrow fails the test if there is none.
    return (Annotator)registry.getInstance(registry.getExtensions("com.intellij.annotator").stream()
      .filter(r -> "RBS".equals(r.attributes.get("language")) && implementation.getName().equals(r.getClassName()))
      .findFirst().orElseThrow());
  }

  private static PsiElement element(IElementType type, PsiElement parent) {
    return new PsiElement() {
      @Override
      public ASTNode getNode() {
        // The node is given as a lambda that yields only the element type.
        return () -> type;
      }

      @Override
      public PsiElement getParent() {
        return parent;
      }
    };
  }

  @Test
  void anIdentifierNamingAVariableIsColouredAsARubyIdentifier() {
    Annotator annotator = annotator(RbsHighlightingAnnotator.class);
    // Variable-name element with no parent; it is the parent of the tokens checked below.
    PsiElement varName = element(RbsElementTypesGenerated.RBS_VAR_NAME, null);

    RecordingHolder holder = new RecordingHolder();
    // An identifier token whose parent is a variable name gets exactly one silent TEXT_ATTRIBUTES
    // annotation with the Ruby identifier colour.
    annotator.annotate(element(RbsElementTypesGenerated.RBS_TLIDENT, varName), holder);
    assertEquals(1, holder.annotations.size());
    assertSame(HighlightSeverity.TEXT_ATTRIBUTES, holder.annotations.get(0).severity());
    assertNull(holder.annotations.get(0).message());
    assertSame(RubyHighlighter.IDENTIFIER, holder.annotations.get(0).attributes());

    // the same token elsewhere, or another token under a variable name, keeps the lexer's colours
    RecordingHolder elsewhere = new RecordingHolder();
    // Same token type, but its parent is another identifier token rather than a variable name.
    annotator.annotate(element(RbsElementTypesGenerated.RBS_TLIDENT, element(RbsElementTypesGenerated.RBS_TLIDENT, null)), elsewhere);
    // A variable-name element under a variable name: the right parent alone does not trigger the
    // colour.
    annotator.annotate(element(RbsElementTypesGenerated.RBS_VAR_NAME, varName), elsewhere);
    // Both calls share one holder, so an empty list shows that neither call annotated.
    assertEquals(List.of(), elsewhere.annotations);
  }

  private static RbsMethodMember methodMember(PsiElement parent, RbsDeclarationType type) {
    // A mutable copy, because Map.of is immutable and rejects null values; that is why getParent
    // is added only when a parent is given.
    Map<String, Object> answers = new HashMap<>(Map.of(
      "getDeclarationTypes", Set.of(type),
      "accept", (RbsRubyTestFakes.Answer)(self, args) -> {
        ((RbsPsiVisitor)args[0]).visitMethodMember((RbsMethodMember)self);
        return null;
      }));
    // With no getParent entry the proxy returns null for the parent, so the member has no
    // enclosing declaration.
    if (parent != null) answers.put("getParent", parent);
    return RbsRubyTestFakes.fake(RbsMethodMember.class, answers);
  }

  private static @NotNull List<RbsRubyTestFakes.Recorded> annotate(PsiElement element) {
    RecordingHolder holder = new RecordingHolder();
    annotator(RbsAnnotator.class).annotate(element, holder);
    return holder.annotations;
  }

  @Test
  void aSingletonMethodInAnInterfaceIsAnErrorWithTwoFixes() {
    // An interface declaration with no answers; only its type matters to the annotator.
    RbsInterfaceDecl anInterface = RbsRubyTestFakes.fake(RbsInterfaceDecl.class, Map.of());
    RbsMethodMember member = methodMember(anInterface, RbsDeclarationType.SINGLETON_DECLARATION);

    List<RbsRubyTestFakes.Recorded> annotations = annotate(member);
    assertEquals(1, annotations.size());
    assertSame(HighlightSeverity.ERROR, annotations.get(0).severity());
    assertEquals("rbs.annotation.singleton.in.interface", annotations.get(0).message());
    // without a method name the whole member is marked; remove the member, or remove only "self."
    assertSame(member, annotations.get(0).rangeElement());
    // Two fixes are counted, whether they were registered through withFix or through a local quick
    // fix.
    assertEquals(2, annotations.get(0).fixes());

    // an instance method in an interface, or a singleton method outside one, is fine
    assertEquals(List.of(), annotate(methodMember(anInterface, RbsDeclarationType.INSTANCE_DECLARATION)));
    // Parent null: a singleton method with no enclosing interface.
    assertEquals(List.of(), annotate(methodMember(null, RbsDeclarationType.SINGLETON_DECLARATION)));
  }
}
