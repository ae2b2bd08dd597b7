/*
 * Fetches the application-level statistics collector, feeds it two response sizes and checks that
 * a pull returns their count and summed size, then leaves both at zero.
 */
package com.intellij.lang.javascript.service;

import com.intellij.openapi.application.ApplicationManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The language service's response statistics: counted as replies arrive, handed out and reset in one step. */
class JSLanguageServiceStatisticsCollectorTest {
  @Test
  void responsesAreCountedAndResetWhenPulled() {
    JSLanguageServiceStatisticsCollector collector =
      ApplicationManager.getApplication().getService(JSLanguageServiceStatisticsCollector.class);
    assertNotNull(collector);
    // The collector is a shared service, so a first pull discards counts left from earlier use and
    // the test starts from zero.
    collector.pullResponseStatistics();
    collector.responseReceived(120);
    collector.responseReceived(30);
    JSLanguageServiceResponseStatistics pulled = collector.pullResponseStatistics();
    assertEquals(2, pulled.getCount());
    // 120 + 30 = 150.
    assertEquals(150, pulled.getTotalSize());
    JSLanguageServiceResponseStatistics empty = collector.pullResponseStatistics();
    assertEquals(0, empty.getCount());
    assertEquals(0, empty.getTotalSize());
  }
}
