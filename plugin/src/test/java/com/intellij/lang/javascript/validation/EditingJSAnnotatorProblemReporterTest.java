/*
 * Checks JSAnnotatorProblemReporter by handing it a holder that records each annotation it creates
 * as one string of severity, range and message, and names built by TestElements that answer only
 * their text and range. The first test finds the JSAnnotatorInspection the plugin registers as a
 * local inspection and shows that, with the inspection's id in use, the reporter creates nothing
 * under the host's profile. The second test returns a null inspection id, so problems become
 * annotations directly, and checks how the highlight type chooses the severity, how the range is
 * chosen and how "#ref" and "#loc" are filled in.
 */
package com.intellij.lang.javascript.validation;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.AnnotationSession;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.lang.javascript.inspections.JSAnnotatorInspection;
import com.intellij.lang.javascript.psi.TestElements;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The annotator's problem reporter: which problems become annotations, with what severity and message. */
class EditingJSAnnotatorProblemReporterTest {

  /** A holder that keeps every annotation asked of it as "severity range message". */
  private static final class RecordingHolder implements AnnotationHolder {
    /**
     * The entries keep the order in which the reporter made them, which the list comparisons rely
     * on.
     */
    final List<String> made = new ArrayList<>();

    @Override
    public AnnotationSession getCurrentAnnotationSession() {
      // The session is built over a file element with no answers, enough for a reporter that only
      // reads the session.
      return new AnnotationSession(TestElements.of(PsiFile.class, Map.of()));
    }

    @Override
    public Annotation createAnnotation(HighlightSeverity severity, TextRange range, String message) {
      // TextRange's own string form is used, so the expectations build the same string with new
      // TextRange(...).
      made.add(severity + " " + range + " " + message);
      return new Annotation();
    }
  }

  private static PsiElement name(String text, int start) {
    // The range follows the text's length: "foo" at 4 covers [4, 7).
    return TestElements.of(PsiElement.class, Map.of("getText", text, "getTextRange", new TextRange(start, start + text.length())));
  }

  @Test
  void annotatorProblemsAreReportedUnderTheRegisteredInspectionOnlyWhenTheProfileHasIt() {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // The inspection is found through the registry's localInspection extensions; orElseThrow fails
    // the test when none of them is a JSAnnotatorInspection.
    JSAnnotatorInspection inspection = registry.getExtensions("com.intellij.localInspection").stream()
      .map(registry::getInstance).filter(JSAnnotatorInspection.class::isInstance)
      .map(JSAnnotatorInspection.class::cast).findFirst().orElseThrow();
    assertEquals(JSAnnotatorInspection.SHORT_NAME, inspection.getShortName());

    // The host's profile holds no inspection, so the annotator's own problems are hidden.
    RecordingHolder holder = new RecordingHolder();
    new JSAnnotatorProblemReporter(holder).registerGenericError(name("foo", 4), "Unresolved #ref");
    assertEquals(List.of(), holder.made);
  }

  @Test
  void withoutAnAnnotatorIdTheMessageAndSeverityFollowTheHighlightType() {
    RecordingHolder holder = new RecordingHolder();
    // With no inspection id, the reporter writes annotations straight to the holder instead of
    // deferring to the inspection.
    JSAnnotatorProblemReporter reporter = new JSAnnotatorProblemReporter(holder) {
      @Override
      protected String getAnnotatorInspectionId() {
        return null;
      }
    };
    // "#ref" becomes the element's text and "#loc" is dropped with the space before it, giving an
    // error on [4, 7) with the message "Unresolved 'foo'".
    reporter.registerGenericError(name("foo", 4), "Unresolved '#ref' #loc");
    // With no highlight type the problem becomes a weak warning on the element's own range, [10,
    // 13).
    reporter.registerProblem(name("bar", 10), null, "Odd", null, null, LocalQuickFix.EMPTY_ARRAY, IntentionAction.EMPTY_ARRAY);
    // The given range [21, 23) replaces the element's range [20, 23), and "#ref" takes the text
    // under it: "baz" from offset 1 to 3, which is "az"; GENERIC_ERROR_OR_WARNING becomes a plain
    // warning.
    reporter.registerProblem(name("baz", 20), new TextRange(21, 23), "Part #ref", ProblemHighlightType.GENERIC_ERROR_OR_WARNING, null,
                             LocalQuickFix.EMPTY_ARRAY, IntentionAction.EMPTY_ARRAY);
    // Neither an element nor a range: nothing to highlight.
    reporter.registerProblem(null, null, "Lost", ProblemHighlightType.GENERIC_ERROR, null, LocalQuickFix.EMPTY_ARRAY, IntentionAction.EMPTY_ARRAY);
    // Only three entries are expected, in call order, since the problem without element or range
    // adds none.
    assertEquals(List.of(HighlightSeverity.ERROR + " " + new TextRange(4, 7) + " Unresolved 'foo'",
                         HighlightSeverity.WEAK_WARNING + " " + new TextRange(10, 13) + " Odd",
                         HighlightSeverity.WARNING + " " + new TextRange(21, 23) + " Part az"), holder.made);
  }
}
