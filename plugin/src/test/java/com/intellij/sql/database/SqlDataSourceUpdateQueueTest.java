/*
 * Exercises the update queue's computed model and the queue that drives it. Model scripts its
 * introspection results, logs each call by name and counts introspections and change
 * notifications. TestProject reports disposal through a flag and answers null to every service
 * lookup. The tests cover compute retrying until introspection succeeds, the empty model before
 * the first computation, skipping a rebuild when nothing changed, and per-DBMS models. They also
 * cover queue order and de-duplication, rejection once the project is disposed, and the project
 * storage computing a requested model after a delay.
 */
package com.intellij.sql.database;

import com.intellij.database.Dbms;
import com.intellij.database.model.DasModel;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class SqlDataSourceUpdateQueueTest {
  private static final class TestProject implements Project {
    volatile boolean disposed;

    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) { return null; }

    @Override
    public boolean isDisposed() { return disposed; }
  }

  /** Introspection answers the given results in turn (true once they run out) and is logged by name. */
  private static class Model extends SqlDataSourceUpdateQueue.ComputedModel {
    final String name;
    final Project project;
    final List<String> log;
    final boolean[] results;
    final AtomicInteger introspected = new AtomicInteger();
    final AtomicInteger changed = new AtomicInteger();
    volatile boolean rejected;

    Model(String name, Project project, List<String> log, boolean... results) {
      this.name = name;
      this.project = project;
      this.log = log;
      this.results = results;
    }

    @Override
    protected boolean introspect(@NotNull ProgressIndicator indicator) {
      // The call index is zero-based: with results false, false, true, the third call (i = 2) is
      // the first to succeed, and any call past the end of the array returns true.
      int i = introspected.getAndIncrement();
      log.add(name);
      return i >= results.length || results[i];
    }

    @Override
    protected Project getProject() { return project; }

    @Override
    protected void changed() {
      changed.incrementAndGet();
    }

    /**
     * Records the rejection before calling the base behaviour, so a test can tell a rejected model
     * apart from a computed one.
     */
    @Override
    public void reject() {
      rejected = true;
      super.reject();
    }
  }

  @Test
  void computeRetriesUntilIntrospectionSucceeds() {
    // With results false, false, true, compute calls introspect three times and then reports one
    // change.
    Model m = new Model("a", new TestProject(), new CopyOnWriteArrayList<>(), false, false, true);
    m.compute(new com.intellij.openapi.progress.EmptyProgressIndicator());
    assertEquals(3, m.introspected.get());
    assertEquals(1, m.changed.get());
    assertTrue(m.isReady());
  }

  @Test
  void modelIsEmptyAndComputingUntilFirstComputed() {
    Model m = new Model("a", new TestProject(), new CopyOnWriteArrayList<>());
    DasModel model = m.getModel();
    assertSame(DasModel.EMPTY, model);
    assertFalse(m.isReady(), "asking for the model schedules its computation");
    m.compute(new com.intellij.openapi.progress.EmptyProgressIndicator());
    assertTrue(m.isReady());
  }

  @Test
  void aModelComputedForItsRevisionIsNotScheduledAgain() {
    Model m = new Model("a", new TestProject(), new CopyOnWriteArrayList<>()) {
      @Override
      protected boolean introspect(@NotNull ProgressIndicator indicator) {
        // Introspection first ensures a Postgres model, then falls through to the base logging and
        // counting.
        ensureProperModel(Dbms.POSTGRES);
        return super.introspect(indicator);
      }
    };
    // After the count is bumped, the first check schedules a computation; the check after compute
    // finds the count unchanged and leaves the model ready.
    m.incModificationCount();
    m.check();
    m.compute(new com.intellij.openapi.progress.EmptyProgressIndicator());
    m.check();
    assertTrue(m.isReady(), "nothing changed since the computation, so no rebuild is scheduled");
  }

  @Test
  void properModelIsKeptForItsDbmsAndReplacedForAnother() {
    Model m = new Model("a", new TestProject(), new CopyOnWriteArrayList<>());
    BasicModModel pg = m.ensureProperModel(Dbms.POSTGRES);
    // Asking again for the same DBMS returns the same instance; a different DBMS gets a new model
    // whose meta model carries that DBMS.
    assertSame(pg, m.ensureProperModel(Dbms.POSTGRES));
    BasicModModel my = m.ensureProperModel(Dbms.MYSQL);
    assertNotSame(pg, my);
    assertEquals(Dbms.MYSQL, my.getMetaModel().dbms);
  }

  @Test
  void queueComputesWhatWaitsInOrderOnceEach() {
    TestProject project = new TestProject();
    List<String> log = new CopyOnWriteArrayList<>();
    SqlDataSourceUpdateQueue queue = new SqlDataSourceUpdateQueue(project);
    Model second = new Model("second", project, log);
    Model third = new Model("third", project, log);
    Model first = new Model("first", project, log) {
      @Override
      protected boolean introspect(@NotNull ProgressIndicator indicator) {
        // while this one is computed, the others wait; the one being computed is not queued again
        queue.enqueue(second);
        queue.enqueue(third);
        queue.enqueue(second);
        queue.enqueue(this);
        return super.introspect(indicator);
      }
    };
    // The log is complete when enqueue returns, so the queue works through first and everything
    // queued during it; second, queued twice, runs once and reports one change.
    queue.enqueue(first);
    assertEquals(List.of("first", "second", "third"), log);
    assertEquals(1, second.changed.get());
  }

  @Test
  void disposingTheProjectRejectsWhatStillWaits() {
    TestProject project = new TestProject();
    List<String> log = new CopyOnWriteArrayList<>();
    SqlDataSourceUpdateQueue queue = new SqlDataSourceUpdateQueue(project);
    Model waiting = new Model("waiting", project, log);
    Model running = new Model("running", project, log) {
      @Override
      protected boolean introspect(@NotNull ProgressIndicator indicator) {
        queue.enqueue(waiting);
        // The project is disposed while running is still computing, after waiting has been queued.
        Disposer.dispose(project);
        return super.introspect(indicator);
      }
    };
    queue.enqueue(running);
    // running finishes, but waiting is never introspected; it is rejected instead and then counts
    // as ready.
    assertEquals(List.of("running"), log);
    assertTrue(waiting.rejected);
    assertTrue(waiting.isReady());
  }

  @Test
  void theProjectStorageComputesAModelThatIsAskedFor() throws InterruptedException {
    Project project = com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject();
    // one storage per project, registered in the descriptor
    assertSame(SqlDataSourceStorage.getInstance(project), SqlDataSourceStorage.getInstance(project));
    Model model = new Model("a", project, new CopyOnWriteArrayList<>());
    model.getModel();
    assertFalse(model.isReady());
    // after the debounce delay the storage's queue computes it
    for (int i = 0; i < 100 && !model.isReady(); i++) Thread.sleep(50);
    assertTrue(model.isReady());
    // One introspection and one change notification show that the request led to a single
    // computation.
    assertEquals(1, model.introspected.get());
    assertEquals(1, model.changed.get());
  }
}
