/*
 * Watches a running gulp process and refreshes the local virtual file system after each finished
 * task and once more when the process ends. Output text is collected in a buffer and split into
 * complete lines. A line whose text after a ten-character bracketed prefix starts with " Finished
 * '" requests a refresh. Refresher debounces requests: each one cancels the pending refresh and
 * schedules a new one 500 ms later. Once termination has been seen, it accepts no further
 * requests.
 */
package com.intellij.lang.javascript.buildTools.gulp.rc;

import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class GulpWatchTaskListener extends ProcessAdapter {
  private static final Logger LOG = Logger.getInstance(GulpWatchTaskListener.class);

  private final Refresher myRefresher = new Refresher();
  private final StringBuilder myBuffer = new StringBuilder();

  public void onTextAvailable(ProcessEvent event, Key outputType) {
    // System messages and stderr are skipped; only the remaining output types are parsed for task
    // completion.
    if (outputType != ProcessOutputTypes.SYSTEM && outputType != ProcessOutputTypes.STDERR) {
      myBuffer.append(event.getText());
      int startLineInd = 0;
      int endLineInd = StringUtil.indexOf(myBuffer, '\n');
      while (endLineInd >= 0) {
        processLine(myBuffer.substring(startLineInd, endLineInd + 1));
        startLineInd = endLineInd + 1;
        endLineInd = StringUtil.indexOf(myBuffer, '\n', startLineInd);
      }
      // Consumed lines are dropped and a trailing fragment without a newline stays for the next
      // chunk; buffer "a\nb" processes "a\n" and keeps "b".
      myBuffer.delete(0, startLineInd);
    }
  }

  private void processLine(@NotNull String line) {
    // Requires '[' at index 0 and ']' at index 9, so the brackets enclose exactly eight
    // characters, with " Finished '" starting at index 10.
    if (line.length() > 10 &&
        line.charAt(0) == '[' &&
        line.charAt(9) == ']') {
      String subString = " Finished '";
      if (line.regionMatches(10, subString, 0, subString.length())) {
        myRefresher.scheduleRefresh(false);
      }
    }
  }

  @Override
  public void processTerminated(ProcessEvent event) {
    // The last refresh also sets the stop flag, so no refresh is scheduled after this one.
    myRefresher.scheduleRefresh(true);
  }

  private static class Refresher {
    /**
     * A single-thread bounded executor runs refreshes one at a time.
     */
    private final ScheduledExecutorService myExecutorService = AppExecutorUtil.createBoundedScheduledExecutorService(1);

    /**
     * Once true, later scheduleRefresh calls are ignored, so output arriving after termination
     * cannot schedule another refresh.
     */
    private volatile boolean myStopAfterRefresh = false;

    private volatile ScheduledFuture<?> myFuture;

    /**
     * Synchronized so the flag check, the cancel and the reschedule happen as one step even when
     * output and termination arrive on different threads.
     */
    synchronized void scheduleRefresh(final boolean stopAfterRefresh) {
      if (!myStopAfterRefresh) {
        myStopAfterRefresh = stopAfterRefresh;
        ScheduledFuture<?> future = myFuture;
        if (future != null) {
          // cancel(false) drops a pending refresh without interrupting one that is running, so
          // several finished tasks within 500 ms produce one refresh.
          future.cancel(false);
        }
        myFuture = myExecutorService.schedule(new Runnable() {
                                                @Override
                                                public void run() {
                                                  LOG.info("Refreshing VFS on gulp " + (stopAfterRefresh ? "process termination" : "watch triggering"));
                                                  LocalFileSystem.getInstance().refresh(true);
                                                }
                                              }, 500L,
                                              TimeUnit.MILLISECONDS);
      }
    }
  }
}
