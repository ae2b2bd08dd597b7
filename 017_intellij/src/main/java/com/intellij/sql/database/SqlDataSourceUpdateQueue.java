/*
 * Keeps background recomputation of SQL-derived database models to one pooled-thread worker at a
 * time, which drains an insertion-ordered set and calls compute on each model. A model marks
 * itself computing in reset and enqueues itself after a 500 ms alarm. Its compute reruns
 * introspection until a pass succeeds against an unchanged revision, then clears the flag and
 * calls changed. Disposing the project cancels the worker's indicator, and any models still queued
 * are rejected so that their computing flag is cleared.
 */
package com.intellij.sql.database;

import com.intellij.concurrency.SensitiveProgressWrapper;
import com.intellij.database.Dbms;
import com.intellij.database.model.BlackHoleTextStorage;
import com.intellij.database.model.DasModel;
import com.intellij.database.model.DasObject;
import com.intellij.database.model.ModelFactory;
import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.util.DasUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SimpleModificationTracker;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.sql.psi.SqlElement;
import com.intellij.sql.psi.SqlFile;
import com.intellij.util.Alarm;
import com.intellij.util.AlarmFactory;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SqlDataSourceUpdateQueue implements SqlDataSourceStorage.UpdateQueue<SqlDataSourceUpdateQueue.ComputedModel> {
  private final Project myProject;
  /**
   * Insertion-ordered set, so models are served first-come and a model enqueued twice while
   * waiting is held once; it is also the lock guarding myCurrent and myProcessing.
   */
  private final Set<ComputedModel> myQueue;
  /**
   * Non-null only while a worker runs: it is the indicator handed to that worker, and stop cancels
   * it.
   */
  private volatile ProgressIndicator myProcessing;
  private ComputedModel myCurrent;

  SqlDataSourceUpdateQueue(@NotNull Project project) {
    myQueue = ContainerUtil.newLinkedHashSet();
    myProject = project;
    Disposer.register(project, this::stop);
  }

  @Override
  public void enqueue(@NotNull ComputedModel dataSource) {
    synchronized (myQueue) {
      // A model already being computed is not re-added, because its own compute loop retries when
      // its revision changes.
      if (myCurrent == dataSource || myProject.isDisposed()) return;
      myQueue.add(dataSource);
      // A worker is already running and will reach the new entry, so no second worker is started.
      if (myProcessing != null) return;
      ProgressIndicator indicator = new EmptyProgressIndicator();
      myProcessing = indicator;
      ApplicationManager.getApplication().executeOnPooledThread(() -> serve(indicator));
    }
  }

  private void stop() {
    ProgressIndicator indicator = myProcessing;
    if (indicator != null) {
      indicator.cancel();
    }
  }

  private void serve(@NotNull ProgressIndicator indicator) {
    try {
      while (!myProject.isDisposed() && myProject.isOpen()) {
        ComputedModel current;
        synchronized (myQueue) {
          // Setting myCurrent under the lock makes enqueue skip this model while it computes.
          current = myCurrent = ContainerUtil.getFirstItem(myQueue);
          if (myCurrent == null) {
            // Clearing myProcessing under the same lock as enqueue's check means a model added
            // after this point starts a new worker instead of being missed.
            myProcessing = null;
            return;
          }
          myQueue.remove(current);
        }
        current.compute(indicator);
        // After stop cancels the indicator this throws, leaving the loop through the finally
        // block.
        indicator.checkCanceled();
      }
    }
    finally {
      List<ComputedModel> rejected = ContainerUtil.newArrayList();
      synchronized (myQueue) {
        // Only a worker that still owns myProcessing cleans up; after a normal exit myProcessing
        // is already null, so nothing is rejected.
        if (myProcessing == indicator) {
          rejected.addAll(myQueue);
          myQueue.clear();
          myCurrent = null;
          myProcessing = null;
        }
      }
      // Models are rejected after the queue lock is released, so that lock is not held while each
      // model takes its own lock.
      for (ComputedModel model : rejected) {
        model.reject();
      }
    }
  }

  public static abstract class ComputedModel extends SimpleModificationTracker implements Disposable {
    private volatile BasicModModel myModel;
    protected volatile Map<BasicElement, SmartPsiElementPointer<SqlElement>> myElements = ContainerUtil.newHashMap();
    protected volatile Pair<SqlFile, Long> myIncomplete;
    private volatile long myRevision;
    private volatile ProgressIndicator myCurrentIndicator;
    /**
     * Guarded by this: true from scheduling in reset until compute finishes or reject runs.
     */
    private boolean myComputing = false;
    private final Alarm myComputationAlarm = AlarmFactory.getInstance().create(Alarm.ThreadToUse.POOLED_THREAD, this);

    public DasModel getModel() {
      check();
      // Until a computation first creates a model through ensureProperModel, callers get an empty
      // model.
      return myModel == null ? DasUtil.emptyModel() : myModel;
    }

    public void check() {
      long rev = getModificationCount();
      // Unlocked pre-check; reset repeats the test under the lock.
      if (myModel == null || rev != myRevision) reset(rev);
    }

    public synchronized boolean isReady() {
      return !myComputing;
    }

    protected abstract boolean introspect(@NotNull ProgressIndicator indicator);

    protected abstract Project getProject();

    protected abstract void changed();

    // Cancels a running computation, or schedules a new one after a short delay.
    private void reset(long rev) {
      synchronized (this) {
        if (myModel != null && rev == myRevision) return;
        // While computing, recording the new revision makes compute's loop run again, and
        // cancelling the current indicator cuts short the stale pass.
        if (myComputing) {
          myRevision = rev;
          ProgressIndicator indicator = myCurrentIndicator;
          if (indicator != null) indicator.cancel();
          return;
        }
        myRevision = rev;
        myComputationAlarm.cancelAllRequests();
        // Earlier requests are dropped first. Example: the count goes 3 to 4 to 5 within the
        // delay, so the first call schedules and the second only sets myRevision to 5; compute
        // then reads 5.
        myComputationAlarm.addRequest(() -> SqlDataSourceStorage.getInstance(getProject()).myQueue.enqueue(this), 500);
        myComputing = true;
      }
    }
    
    public void compute(@NotNull ProgressIndicator indicator) {
      boolean success;
      try {
        while (true) {
          long rev;
          synchronized (this) {
            rev = myRevision;
            // A fresh wrapper per pass means a pass cancelled by reset does not leave the next
            // pass cancelled.
            myCurrentIndicator = new MyProgressWrapper(indicator);
          }
          if (getProject().isDisposed()) return;
          success = introspect(myCurrentIndicator);
          synchronized (this) {
            myCurrentIndicator = null;
            // Stops only if introspection succeeded and no reset changed the revision meanwhile;
            // otherwise it introspects again.
            if (success && myRevision == rev) return;
          }
          // If the queue's own indicator was cancelled this throws, and the finally block still
          // clears the flag and calls changed.
          indicator.checkCanceled();
        }
      }
      finally {
        synchronized (this) {
          myComputing = false;
        }
        changed();
      }
    }

    public void reject() {
      synchronized (this) {
        myComputing = false;
      }
    }

    /**
     * Replaces the model, discarding its contents, when none exists or its dialect differs from
     * dbms.
     */
    protected synchronized BasicModModel ensureProperModel(@NotNull Dbms dbms) {
      if (myModel == null || myModel.getMetaModel().dbms != dbms) {
        myModel = new ModelFactory(BlackHoleTextStorage.INSTANCE).createModel(dbms);
      }
      return myModel;
    }

    @Override
    public void dispose() {
    }

    @Nullable
    public SqlElement fromModel(DasObject delegate) {
      // A subclass may set myElements to null, which yields null here.
      SmartPsiElementPointer<SqlElement> element = myElements == null ? null : myElements.get(delegate);
      return element == null ? null : element.getElement();
    }
  }

  // Forwards progress text and fraction to the original indicator.
  private static class MyProgressWrapper extends SensitiveProgressWrapper {
    MyProgressWrapper(ProgressIndicator indicator) {
      super(indicator);
    }

    @Override
    public void setText(String text) {
      getOriginalProgressIndicator().setText(text);
    }

    @Override
    public void setText2(String text) {
      getOriginalProgressIndicator().setText2(text);
    }

    @Override
    public void setFraction(double fraction) {
      getOriginalProgressIndicator().setFraction(fraction);
    }
  }
}
