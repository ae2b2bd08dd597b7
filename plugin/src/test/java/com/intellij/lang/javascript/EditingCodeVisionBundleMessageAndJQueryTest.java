/*
 * Tests three editing services, each taken from the plugin descriptor registry by extension point
 * name and implementation class: the VCS code vision context, the bundle message highlighter and
 * the jQuery efficiency inspection. Each test passes the service elements built from answer maps,
 * then asserts on the boolean, HTML string or problem descriptions it returns. The jQuery tests
 * share one helper, which builds a visitor over an empty ProblemsHolder and drives it with a
 * single $(...) call.
 */
package com.intellij.lang.javascript;

import com.intellij.codeInsight.hints.VcsCodeVisionLanguageContext;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.javascript.highlighting.JSBundleMessageHighlighter;
import com.intellij.lang.javascript.hints.JSVcsCodeVisionLanguageContext;
import com.intellij.lang.javascript.inspections.JSJQueryEfficiencyInspection;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.openapi.project.ProjectManager;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Editing jobs that run without an editor: VCS code vision locations, bundle messages turned into HTML, jQuery selectors. */
class EditingCodeVisionBundleMessageAndJQueryTest {
  @Test
  void vcsCodeVisionIsOfferedOnNamedFunctionsAndClassesOnly() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Of all instances registered for the extension point, only the JavaScript context is kept,
    // and orElseThrow fails the test with NoSuchElementException when none is registered.
    VcsCodeVisionLanguageContext context = registry.getExtensions("com.intellij.vcs.codeVisionLanguageContext").stream()
      .map(registry::getInstance).filter(JSVcsCodeVisionLanguageContext.class::isInstance)
      .map(VcsCodeVisionLanguageContext.class::cast).findFirst().orElseThrow();
    // A function and a class are accepted when each has a name, given here by the getName answer.
    assertTrue(context.isAccepted(TestElements.of(JSFunction.class, Map.of("getName", "f"))));
    assertTrue(context.isAccepted(TestElements.of(JSClass.class, Map.of("getName", "C"))));
    // an anonymous function and a variable are no important locations
    assertFalse(context.isAccepted(TestElements.of(JSFunction.class, Map.of())));
    assertFalse(context.isAccepted(TestElements.of(JSVariable.class, Map.of("getName", "v"))));
  }

  @Test
  void bundleMessageEscapesItsArgumentsButNotTheBundleText() {
    JSBundleMessageHighlighter highlighter =
      ProjectManager.getInstance().getDefaultProject().getService(JSBundleMessageHighlighter.class);
    // The argument "<b>&" comes out as &lt;b&gt;&amp;, while the apostrophes of the bundle text
    // stay as they are and the whole message is wrapped in an html element.
    assertEquals("<html>Field '&lt;b&gt;&amp;' is initialized with its own value, which is not initialized yet</html>",
                 highlighter.message("js.class.member.initialization.inspection.text.id", "<b>&"));
  }

  /** The problems the descriptor's jQuery inspection reports on the call $(selectorText), the text with its quotes. */
  private static List<String> jQueryProblems(String selectorText, boolean allowAttributeAndPseudoSelectors) {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    JSJQueryEfficiencyInspection inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .map(registry::getInstance).filter(JSJQueryEfficiencyInspection.class::isInstance)
      .map(JSJQueryEfficiencyInspection.class::cast).findFirst().orElseThrow();
    // The option is set before the visitor is built and used, so each call of this helper runs
    // with the value passed to it and not with one left by an earlier call.
    inspection.myAllowAttributeAndPseudoSelectors = allowAttributeAndPseudoSelectors;
    // A holder with no file and onTheFly true collects the descriptors, and a fresh one per call
    // means its results come only from this one call.
    ProblemsHolder holder = new ProblemsHolder(InspectionManager.getInstance(ProjectManager.getInstance().getDefaultProject()), null, true);
    JSElementVisitor visitor = (JSElementVisitor)inspection.buildVisitor(holder, true);
    // The text keeps its quotes, as the text of a source literal would, and isQuotedLiteral marks
    // the literal as a string.
    JSLiteralExpression selector = TestElements.of(JSLiteralExpression.class, Map.of("getText", selectorText, "isQuotedLiteral", true));
    JSReferenceExpression dollar = TestElements.of(JSReferenceExpression.class, Map.of("getReferencedName", "$"));
    // Only visitJSCallExpression is driven, with a method expression named $ and exactly one
    // argument, so the holder gets only what is reported for that call.
    visitor.visitJSCallExpression(TestElements.of(JSCallExpression.class,
                                                  Map.of("getMethodExpression", dollar, "getArguments", new JSExpression[]{selector})));
    // Descriptions come out in the order the problems were registered.
    return holder.getResults().stream().map(ProblemDescriptor::getDescriptionTemplate).toList();
  }

  @Test
  void idLedDescendantSelectorIsReportedButOtherSelectorsAreNot() {
    // A selector that starts with an id and has a descendant after it is reported once.
    assertEquals(List.of("Inefficient jQuery selector"), jQueryProblems("'#menu li'", true));
    assertEquals(List.of(), jQueryProblems("'.menu li'", true));
    // A selector led by a class, and a comma list of two id-led selectors, are both expected to
    // give no problems.
    assertEquals(List.of(), jQueryProblems("'#menu li, #b a'", true));
  }

  @Test
  void attributeAndPseudoSelectorsAreReportedWhenDisallowedButMarkupIsNoSelector() {
    // With the option off, the one selector raises both problems, and the attribute problem comes
    // before the pseudo problem.
    assertEquals(List.of("Attribute selector is used", "Pseudo selector is used"), jQueryProblems("'a[href]:first'", false));
    assertEquals(List.of(), jQueryProblems("'a[href]:first'", true));
    // Text that starts with a space and an angle bracket is markup to create, so its square
    // brackets and the colon in the link raise nothing even with the option off.
    assertEquals(List.of(), jQueryProblems("' <a href=\"http://x\">[x]</a>'", false));
  }
}
