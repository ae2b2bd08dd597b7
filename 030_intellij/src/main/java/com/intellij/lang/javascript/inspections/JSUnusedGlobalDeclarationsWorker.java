/*
 * Works out, per file and on a small background pool, the set of global declarations that the
 * unused-global-symbols inspection would report, and hands the results out as futures.
 * getUnusedDeclarationsFuture returns a DelegateFuture placeholder at once. The queued runnable
 * gathers the tracked files, plus the open editor files after a restart, and submits
 * calculateForFile for each. It then plugs the pool's futures into the placeholders. myLock guards
 * the map and the update-all flag. Runs are queued only while the registry flag is on.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfileEntry;
import com.intellij.codeInspection.ex.InspectionProfileImpl;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.injected.editor.VirtualFileWindow;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecursiveElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.ZipperUpdater;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.Alarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class JSUnusedGlobalDeclarationsWorker implements JSUnusedGlobalDeclarationsCache {
  /**
   * Runs the update runnable on a pooled thread after a 200 ms delay.
   */
  private final ZipperUpdater myUpdater;

  @NotNull
  private final Project myProject;

  @NotNull
  private final Runnable myRunnable;

  /**
   * Guards myFutureMap and myUpdateAll; the runnable and calculateForFile both take it.
   */
  private final Object myLock = new Object();
  /**
   * Keys are host files, because getUnusedDeclarationsFuture maps injected windows to their
   * delegate. Each value is a placeholder that a later run fills.
   */
  private final Map<VirtualFile, DelegateFuture<Set<PsiElement>>> myFutureMap = new HashMap<>();
  /**
   * Set by restart and cleared by the next run. While set, that run also processes every file open
   * in an editor.
   */
  private boolean myUpdateAll;
  private final ExecutorService myService;

  public JSUnusedGlobalDeclarationsWorker(@NotNull Project project) {
    myUpdater = new ZipperUpdater(200, Alarm.ThreadToUse.POOLED_THREAD, project);
    myProject = project;
    // Core size 0 and keep-alive 0, so idle threads are not kept. There are at most min(2, CPU
    // count) threads, for example 1 on a single-core machine. Extra tasks wait in an unbounded
    // queue.
    myService = new ThreadPoolExecutor(0, Math.min(2, Runtime.getRuntime().availableProcessors()), 0, TimeUnit.MILLISECONDS,
                                       new LinkedBlockingQueue<>(),
                                       r -> new Thread(r, "JS unused declarations pool"));
    // Disposing the project shuts the pool down and interrupts running tasks.
    Disposer.register(project, () -> { myService.shutdownNow(); });
    myRunnable = createExecutor();
    restart();
  }

  public void restart() {
    synchronized (myLock) {
      myUpdateAll = true;
    }

    // With the registry flag off nothing is scheduled, and myUpdateAll stays set for a later run.
    if (Registry.is("javascript.unused.global.declarations.cached", false)) {
      myUpdater.queue(myRunnable);
    }
  }

  public void restartFile(@NotNull VirtualFile file) {
    // Called only for its side effect: it makes sure a placeholder exists, so the next run
    // includes this file.
    getUnusedDeclarationsFuture(file);

    if (Registry.is("javascript.unused.global.declarations.cached", false)) {
      myUpdater.queue(myRunnable);
    }
  }

  public void fileIsNotInterestingAnyMore(@NotNull VirtualFile file) {
    synchronized (myLock) {
      DelegateFuture<Set<PsiElement>> removed = myFutureMap.remove(file);
      // A placeholder that never got a real future is completed with an empty set, which releases
      // threads blocked in get. One that already holds a future is left to finish.
      if (removed != null && removed.myFuture == null) {
        removed.setFuture(CompletableFuture.completedFuture(Collections.<PsiElement>emptySet()));
      }
    }
  }

  public Future<Set<PsiElement>> getUnusedDeclarationsFuture(@NotNull VirtualFile file) {
    // Injected fragments share the placeholder of their host file.
    if (file instanceof VirtualFileWindow) {
      file = ((VirtualFileWindow)file).getDelegate();
    }

    synchronized (myLock) {
      DelegateFuture<Set<PsiElement>> result = myFutureMap.get(file);
      if (result == null) {
        myFutureMap.put(file, result = new DelegateFuture<>());
      }

      return result;
    }
  }

  private Runnable createExecutor() {
    return () -> {
      synchronized (myLock) {
        final List<VirtualFile> toProcess = new ArrayList<>();

        if (myUpdateAll) {
          final VirtualFile[] openFiles = FileEditorManager.getInstance(myProject).getOpenFiles();
          toProcess.addAll(Arrays.asList(openFiles));
        }

        // Every tracked file is recomputed, not only new ones. A file that is both open and
        // tracked is submitted twice, and its placeholder ends up with the second future.
        myFutureMap.forEach((file, ref) -> {
          toProcess.add(file);
        });

        myUpdateAll = false;

        // Tasks are submitted while myLock is held. calculateForFile takes myLock itself, so its
        // check waits until this loop has set every future.
        final List<Future<Set<PsiElement>>> futures = toProcess.stream().map(file -> {
          return myService.submit(() -> {
            return calculateForFile(file);
          });
        }).collect(Collectors.toList());

        // futures is index-aligned with toProcess. Open files not yet tracked get a placeholder
        // here and are tracked from then on.
        for (int i = 0; i < toProcess.size(); i++) {
          VirtualFile file = toProcess.get(i);
          DelegateFuture<Set<PsiElement>> result = myFutureMap.get(file);
          if (result == null) {
            myFutureMap.put(file, result = new DelegateFuture<>());
          }

          // Replaces any earlier future and wakes threads waiting in get.
          result.setFuture(futures.get(i));
        }
      }
    };
  }

  private Set<PsiElement> calculateForFile(@NotNull VirtualFile file) {
    final PsiManager psiManager = PsiManager.getInstance(myProject);

    return ReadAction.compute(() -> {
      // Once the project is disposed the result is an empty set.
      if (myProject.isDisposed()) return Collections.emptySet();

      synchronized (myLock) {
        // A file dropped via fileIsNotInterestingAnyMore, or no longer valid, gives an empty set
        // without a tree walk.
        if (!myFutureMap.containsKey(file) || !file.isValid()) {
          return Collections.emptySet();
        }
      }

      final PsiFile f = psiManager.findFile(file);
      if (f != null && f.isValid()) {
        final InspectionProfileImpl profile = InspectionProfileManager.getInstance(myProject).getCurrentProfile();
        final String shortName = InspectionProfileEntry.getShortName(JSUnusedGlobalSymbolsInspection.class.getSimpleName());
        final InspectionToolWrapper tool = profile.getInspectionTool(shortName, myProject);
        final HighlightDisplayKey key = HighlightDisplayKey.find(shortName);

        // Follows the current profile: if the inspection is disabled for this file, nothing is
        // reported.
        if (!profile.isToolEnabled(key, f)) {
          return Collections.emptySet();
        }

        final JSUnusedGlobalSymbolsInspection inspection = (JSUnusedGlobalSymbolsInspection)tool.getTool();
        final Set<PsiElement> set = new HashSet<>();

        // Reported elements go into set through the callback, and the inspection's two report
        // options are passed through unchanged.
        final JSUnusedGlobalSymbolsInspection.MyJSElementVisitor speedSubVisitor =
          new JSUnusedGlobalSymbolsInspection.MyJSElementVisitor(f, e -> set.add((JSNamedElement)e),
                                                                 inspection.myReportUnusedDefinitions,
                                                                 inspection.myReportUnusedProperties);
        final MyVisitor visitor = new MyVisitor(speedSubVisitor);
        visitor.visitFile(f);
        return set;
      }

      return Collections.emptySet();
    });
  }

  /**
   * Walks the whole tree and hands each of six element kinds to the inspection's visitor before
   * descending into its children.
   */
  private static class MyVisitor extends JSRecursiveElementVisitor {
    @NotNull
    private final JSUnusedGlobalSymbolsInspection.MyJSElementVisitor myVisitor;

    private MyVisitor(@NotNull JSUnusedGlobalSymbolsInspection.MyJSElementVisitor visitor) {myVisitor = visitor;}

    @Override
    public void visitJSFunctionExpression(JSFunctionExpression node) {
      myVisitor.visitJSFunctionExpression(node);
      super.visitJSFunctionExpression(node);
    }

    @Override
    public void visitJSProperty(JSProperty property) {
      myVisitor.visitJSProperty(property);
      super.visitJSProperty(property);
    }

    @Override
    public void visitJSReferenceExpression(JSReferenceExpression node) {
      myVisitor.visitJSReferenceExpression(node);
      super.visitJSReferenceExpression(node);
    }

    @Override
    public void visitJSDefinitionExpression(JSDefinitionExpression node) {
      myVisitor.visitJSDefinitionExpression(node);
      super.visitJSDefinitionExpression(node);
    }

    @Override
    public void visitJSVariable(JSVariable node) {
      myVisitor.visitJSVariable(node);
      super.visitJSVariable(node);
    }

    @Override
    public void visitJSFunctionDeclaration(JSFunction node) {
      myVisitor.visitJSFunctionDeclaration(node);
      super.visitJSFunctionDeclaration(node);
    }
  }

  /**
   * A Future that can be handed out before the real computation exists. setFuture plugs in the
   * real one and wakes callers blocked in get. Until then isDone and isCancelled return false.
   */
  public static class DelegateFuture<T> implements Future<T> {
    private final Object myMonitor = new Object();
    private volatile Future<T> myFuture;

    public void setFuture(@NotNull Future<T> future) {
      synchronized (myMonitor) {
        myFuture = future;
        if (myFuture != null) {
          myMonitor.notifyAll();
        }
      }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
      synchronized (myMonitor) {
        // Wakes waiters, but they loop again while no future is set. A cancel before setFuture
        // returns false and cancels nothing.
        myMonitor.notifyAll();
      }

      if (myFuture != null) {
        return myFuture.cancel(mayInterruptIfRunning);
      }
      else {
        return false;
      }
    }

    @Override
    public boolean isCancelled() {
      return myFuture != null && myFuture.isCancelled();
    }

    @Override
    public boolean isDone() {
      return myFuture != null && myFuture.isDone();
    }

    @Override
    public T get() throws
                   InterruptedException,
                   ExecutionException {
      synchronized (myMonitor) {
        while (myFuture == null) {
          // The 100 ms timed wait re-checks the field even if a notify is missed.
          myMonitor.wait(100);
        }
      }

      return myFuture.get();
    }

    @Override
    public T get(long timeout,
                 @NotNull TimeUnit unit)
      throws
      InterruptedException,
      ExecutionException, TimeoutException {
      final long l = System.currentTimeMillis();

      synchronized (myMonitor) {
        // Polls in 100 ms steps until a future arrives or the deadline passes. get(1, SECONDS)
        // waits about ten rounds at most.
        while (myFuture == null && System.currentTimeMillis() < l + unit.toMillis(timeout)) {
          myMonitor.wait(100);
        }
      }

      if (myFuture == null) {
        throw new TimeoutException();
      }

      // Passes on the remaining budget: if 300 ms of a 1000 ms timeout went to waiting, the inner
      // get receives 700 ms.
      return myFuture.get(unit.toMillis(timeout) - (System.currentTimeMillis() - l), TimeUnit.MILLISECONDS);
    }
  }
}
