/*
 * Checks that JSCompletionKeywordsContributor adds let as one bold keyword at priority 3, and
 * nothing for expression contexts.
 */
package com.intellij.lang.javascript.completion;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JSCompletionKeywordsContributorTest {
  @Test
  void addsLetAsABoldKeywordAndNothingInExpressions() {
    List<String> got = new ArrayList<>();
    // Each consumer call is recorded as one 'priority bold keywords' string, so a single equality
    // checks all three values.
    KeywordCompletionConsumer consumer = (priority, bold, keywords) -> got.add(priority + " " + bold + " " + String.join(",", keywords));
    JSCompletionKeywordsContributor contributor = new JSCompletionKeywordsContributor();
    // process returns true even with a null second argument.
    assertTrue(contributor.process(consumer, null));
    contributor.appendSpecificKeywords(consumer);
    assertEquals(List.of("3 true let"), got);
    contributor.appendExpressionContextKeywords(consumer);
    assertEquals(1, got.size());
  }
}
