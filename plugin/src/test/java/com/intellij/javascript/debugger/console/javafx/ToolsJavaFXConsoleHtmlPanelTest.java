/*
 * Creates a JavaFX console panel where JavaFX never starts, registers an init handler and
 * page-ready work, and checks that neither runs before the page reports ready and that dispose
 * drops both without running them.
 */
package com.intellij.javascript.debugger.console.javafx;

import com.intellij.javascript.debugger.console.ConsoleHtmlPanel;
import kotlin.Unit;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class ToolsJavaFXConsoleHtmlPanelTest {
  @Test
  void workBeforeThePageIsReadyIsOnlyQueuedAndDisposeDropsIt() {
    JavaFXConsoleHtmlPanel panel = new JavaFXConsoleHtmlPanel();
    ConsoleHtmlPanel console = panel;
    // One flag per callback, held in an array so the lambdas can set them.
    boolean[] ran = new boolean[2];
    console.onInit(() -> { ran[0] = true; return Unit.INSTANCE; });
    console.runWhenPageReady(() -> { ran[1] = true; return Unit.INSTANCE; });

    assertFalse(panel.getPageLoaded());
    assertFalse(ran[0], "the init handler waits for the page's ready alert");
    assertFalse(ran[1], "work is only queued until the page is ready");

    // JavaFX never starts here: dispose neither runs the queued work nor fails.
    console.dispose();
    assertFalse(ran[0]);
    assertFalse(ran[1]);
  }
}
