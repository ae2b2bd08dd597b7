/*
 * Drives the Vitest snapshot listener with hand-built test proxies that record each printable
 * inserted into them, and checks which update-snapshot links appear where. A run begins with
 * onTestingStarted on the root, and each onTestFailed may then add a link to the failed test, its
 * parent file and the root. Inserts renders each printable as text, with hyperlinks in brackets,
 * and keeps the index it was inserted at, so assertions compare plain strings and positions. The
 * second test shows that the set of files that already failed lasts one run and is cleared by the
 * next start.
 */
package com.intellij.javascript.testing.vitest.snapshot;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.testframework.Printable;
import com.intellij.execution.testframework.Printer;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.execution.ui.ConsoleViewContentType;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The update-snapshot links the Vitest listener adds to failed tests, their files and the run's root. */
class ToolsVitestSnapshotTest {
  /**
   * Failure text of a snapshot mismatch; the second test shows that a failure with another message
   * gets no link.
   */
  private static final String MISMATCH = "AssertionError: Snapshot `s > t 1` mismatched";

  /** Output pieces put into a proxy, with their places, printed as text with links in brackets. */
  private static final class Inserts {
    final List<Integer> positions = new ArrayList<>();
    final List<String> texts = new ArrayList<>();

    /**
     * Renders the printable through a Printer that only collects text, then stores the text and
     * the index side by side, so texts.get(i) was inserted at positions.get(i).
     */
    void add(Printable printable, int position) {
      StringBuilder text = new StringBuilder();
      printable.printOn(new Printer() {
        @Override
        public void print(@NotNull String s, @NotNull ConsoleViewContentType contentType) {
          text.append(s);
        }

        @Override
        public void printHyperlink(@NotNull String s, @NotNull HyperlinkInfo info) {
          // Each link the listener prints must carry the update-snapshot action; any other
          // hyperlink type fails the test here.
          assertInstanceOf(VitestUpdateSnapshotHyperlinkInfo.class, info);
          text.append('[').append(s).append(']');
        }
      });
      positions.add(position);
      texts.add(text.toString());
    }
  }

  /**
   * Run root that records inserted output in its own Inserts.
   */
  private static final class Root extends SMTestProxy.SMRootTestProxy {
    final Inserts inserts = new Inserts();

    @Override
    public void insert(@NotNull Printable printable, int position) {
      inserts.add(printable, position);
    }
  }

  /**
   * Test or file node whose URL, parent and error are fixed by the constructor; file nodes are
   * built with a null error and so are not defects.
   */
  private static final class Proxy extends SMTestProxy {
    final Inserts inserts = new Inserts();
    final String url;
    final SMTestProxy parent;
    final String error;

    Proxy(String url, SMTestProxy parent, String error) {
      this.url = url;
      this.parent = parent;
      this.error = error;
    }

    @Override
    public String getLocationUrl() { return url; }

    @Override
    public SMTestProxy getParent() { return parent; }

    /**
     * The listener sees a failure only through this flag and getErrorMessage, so a null error
     * means the node did not fail.
     */
    @Override
    public boolean isDefect() { return error != null; }

    @Override
    public String getErrorMessage() { return error; }

    @Override
    public void insert(@NotNull Printable printable, int position) {
      inserts.add(printable, position);
    }
  }

  @Test
  void linksForTheTestThenItsFileThenAllFiles() {
    // The listener gets null as its constructor argument; the tests never reach whatever that
    // argument is used for.
    VitestSnapshotEventsListener listener = new VitestSnapshotEventsListener(null);
    Root root = new Root();
    Proxy fileA = new Proxy("file:///p/a.test.ts", root, null);
    Proxy fileB = new Proxy("file:///p/b.test.ts", root, null);
    // Must come before any failure: it hands the listener the root for this run.
    listener.onTestingStarted(root);

    // In a test URL the file path has its dots escaped, and the unescaped dots that follow name
    // the suite and test, here t1.
    Proxy t1 = new Proxy("test:///p/a\\.test\\.ts.suite.t1", fileA, MISMATCH);
    listener.onTestFailed(t1);
    assertEquals(List.of("[Update the snapshot] of test t1\n"), t1.inserts.texts);
    assertEquals(List.of(0), t1.inserts.positions);
    // The file link is added already on t1's failure; the next failure in the same file adds
    // nothing more to it.
    assertEquals(1, fileA.inserts.texts.size(), "the file link comes with the file's first snapshot failure");

    listener.onTestFailed(new Proxy("test:///p/a\\.test\\.ts.suite.t2", fileA, MISMATCH));
    // One link at index 0 for two failures in a.test.ts, followed by a blank line.
    assertEquals(List.of("[Update the failed snapshots] of a.test.ts\n\n"), fileA.inserts.texts);
    assertEquals(List.of(0), fileA.inserts.positions);
    assertTrue(root.inserts.texts.isEmpty(), "one file with failures gives no link for all tests");

    // Failures in a second file, b.test.ts, are what bring the link for all tests.
    listener.onTestFailed(new Proxy("test:///p/b\\.test\\.ts.t3", fileB, MISMATCH));
    listener.onTestFailed(new Proxy("test:///p/b\\.test\\.ts.t4", fileB, MISMATCH));
    assertEquals(List.of("[Update the failed snapshots of all tests]\n\n"), root.inserts.texts, "added once per run");
    // Two failures in b.test.ts still give one root link, inserted at index 1 rather than 0.
    assertEquals(List.of(1), root.inserts.positions);
    assertEquals(1, fileB.inserts.texts.size());
  }

  @Test
  void otherFailuresGetNoLinkAndEachRunStartsAfresh() {
    VitestSnapshotEventsListener listener = new VitestSnapshotEventsListener(null);
    Root root = new Root();
    Proxy file = new Proxy("file:///p/a.test.ts", root, null);
    listener.onTestingStarted(root);

    // A test URL with a test name, but an error that is not a snapshot mismatch.
    Proxy other = new Proxy("test:///p/a\\.test\\.ts.t", file, "AssertionError: expected 1 to be 2");
    // A mismatch whose URL names only the file, with no test after it.
    Proxy noName = new Proxy("test:///p/a\\.test\\.ts", file, MISMATCH);
    // A mismatch whose URL does not use the test scheme.
    Proxy notTestUrl = new Proxy("file:///p/a.test.ts", file, MISMATCH);
    listener.onTestFailed(other);
    listener.onTestFailed(noName);
    listener.onTestFailed(notTestUrl);
    assertTrue(other.inserts.texts.isEmpty() && noName.inserts.texts.isEmpty() && notTestUrl.inserts.texts.isEmpty());

    listener.onTestFailed(new Proxy("test:///p/a\\.test\\.ts.t1", file, MISMATCH));
    // Starting again with the same root forgets that a.test.ts failed, so t2 adds a second file
    // link.
    listener.onTestingStarted(root);
    listener.onTestFailed(new Proxy("test:///p/a\\.test\\.ts.t2", file, MISMATCH));
    assertEquals(2, file.inserts.texts.size(), "a new run forgets the files that failed before");
  }
}
