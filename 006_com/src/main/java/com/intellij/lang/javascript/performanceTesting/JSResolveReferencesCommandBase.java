/*
 * Walks every JavaScript-acceptable file in the project's content under the guessed project
 * directory, resolves its reference expressions, and writes one "jsref" message per reference into
 * the playback context. Files are spread round-robin into as many buckets as the job pool's
 * parallelism, and each bucket is processed by one pooled-thread task under its own read action.
 * The command's promise settles only after every task finishes, and is rejected with the first
 * failure that a future reports. Subclasses supply the actual resolution through
 * getResolveResults, so the output format stays identical across resolution strategies.
 */
package com.intellij.lang.javascript.performanceTesting;

import com.intellij.concurrency.JobSchedulerImpl;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.ui.playback.PlaybackContext;
import com.intellij.openapi.ui.playback.commands.AbstractCommand;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.ResolveResult;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.concurrency.Promise;
import org.jetbrains.concurrency.Promises;

public abstract class JSResolveReferencesCommandBase extends AbstractCommand {
  protected final @NotNull Project myProject;

  public JSResolveReferencesCommandBase(@NotNull Project project, @NotNull String text, int line) {
    super(text, line);
    myProject = project;
  }

  @Override
  protected Promise<Object> _execute(@NotNull PlaybackContext context) {
    // Relative paths in every message are computed against this directory, so without it the
    // command cannot run at all.
    final var root = ProjectUtil.guessProjectDir(myProject);
    if (root == null) {
      return Promises.rejectedPromise("Can't find project root");
    }

    // The whole file scan and the task submission happen inside one read action, so the virtual
    // file tree and project index are read consistently.
    final List<? extends Future<?>> futures = ReadAction.compute(() -> {
      // Clamped to at least one so the modulo below never divides by zero.
      final var parallelism = Math.max(1, JobSchedulerImpl.getJobPoolParallelism());
      // One independent list per task, so no list is shared between worker threads.
      final var filesToProcess = Stream.generate(ArrayList<VirtualFile>::new).limit(parallelism).collect(Collectors.toList());
      final var taskIndex = new AtomicInteger(0);
      VfsUtilCore.visitChildrenRecursively(root, new VirtualFileVisitor<Object>() {
        @Override
        public boolean visitFile(@NotNull VirtualFile file) {
          // The root itself is never checked against the index; returning true lets the walk
          // descend into it.
          if (file.equals(root)) {
            return true;
          }
          // Returning false here prunes the whole subtree, so excluded or library directories are
          // skipped without visiting their children.
          if (!ProjectFileIndex.getInstance(myProject).isInContent(file) || ProjectFileIndex.getInstance(myProject).isInLibrary(file)) {
            return false;
          }
          if (JavaScriptIndex.isAcceptableFile(file)) {
            // Round-robin assignment: with parallelism 4, files a, b, c, d, e land in buckets 0,
            // 1, 2, 3, 0.
            filesToProcess.get(taskIndex.getAndUpdate((i) -> (i + 1) % parallelism)).add(file);
          }
          return true;
        }
      });
      // A task is started for every bucket, even an empty one, so the number of futures always
      // equals the parallelism.
      return ContainerUtil.map(filesToProcess, files -> startTask(root, context, files));
    });

    // Blocks until each task is done; a failure inside a task surfaces here as an exception from
    // get.
    for (var future : futures) {
      try {
        future.get();
      }
      catch (Throwable e) {
        // Stops at the first failing future; any later futures are not awaited.
        return Promises.rejectedPromise(e);
      }
    }

    return Promises.resolvedPromise();
  }

  /**
   * Called for each accepted reference from a worker thread inside a read action; an empty array
   * is reported as "unresolved".
   */
  protected abstract ResolveResult @NotNull [] getResolveResults(@NotNull JSReferenceExpression node);

  /**
   * Runs the bucket on the application's pooled thread executor and returns its future for the
   * wait loop above.
   */
  private Future startTask(VirtualFile root, PlaybackContext context, List files) {
    return ApplicationManager.getApplication().executeOnPooledThread(new JSResolveReferencesTask(files, root, context));
  }

  private class JSResolveReferencesTask implements Runnable {
    private final @NotNull List<VirtualFile> myFiles;
    private final @NotNull VirtualFile myRoot;
    private final @NotNull PlaybackContext myContext;

    private JSResolveReferencesTask(@NotNull List<VirtualFile> files, @NotNull VirtualFile root, @NotNull PlaybackContext context) {
      myFiles = files;
      myRoot = root;
      myContext = context;
    }

    @Override
    public void run() {
      // Each task takes its own read action, because the one held while scanning ends once the
      // tasks are submitted.
      ReadAction.run(() -> {
        for (var file : myFiles) {
          // Files that cannot be expressed relative to the root, or that have no PSI or document,
          // are skipped silently.
          final var path = VfsUtilCore.getRelativePath(file, myRoot, '/');
          if (path == null) {
            continue;
          }

          final var psiFile = PsiManager.getInstance(myProject).findFile(file);
          if (psiFile == null) {
            continue;
          }

          final var document = FileDocumentManager.getInstance().getDocument(file);
          if (document == null) {
            continue;
          }

          new JSRecursiveWalkingElementVisitor() {
            @Override
            public void visitJSReferenceExpression(JSReferenceExpression node) {
              // Rejected references are not reported, but super is still called so references
              // nested inside them are visited.
              if (!isAcceptableReference(node)) {
                super.visitJSReferenceExpression(node);
                return;
              }

              final ResolveResult[] results = getResolveResults(node);
              // Adds the reference's in-element range start so the position points at the
              // referenced name rather than at the start of the whole expression, such as a
              // qualifier.
              final var nodeOffset = node.getTextRange().getStartOffset() + node.getRangeInElement().getStartOffset();
              // Line and column come from the document and are zero-based.
              final var line = document.getLineNumber(nodeOffset);
              final var column = nodeOffset - document.getLineStartOffset(line);
              // Checks run in order: too many candidates wins first; an empty array or one with no
              // valid entry gives "unresolved", so results[0] is only read when at least one
              // result exists; more than one gives a count, such as "several results (3)".
              final var resultString =
                JSResolveResult.isTooManyCandidatesResult(results)
                ? "too many candidates"
                : Arrays.stream(results).noneMatch(ResolveResult::isValidResult)
                  ? "unresolved"
                  : results.length > 1
                    ? "several results (" + results.length + ")"
                    : formatUniqueValidResult(results[0].getElement());
              final var message = String.format("jsref: %s:%d:%d %s -> %s", path, line, column, node.getReferenceName(), resultString);
              myContext.message(message, -1);
              super.visitJSReferenceExpression(node);
            }

            private boolean isAcceptableReference(JSReferenceExpression node) {
              // Exact class equality excludes every subclass of JSReferenceExpressionImpl, and
              // self references are dropped as well.
              return node.getClass().equals(JSReferenceExpressionImpl.class) && !JSResolveUtil.isSelfReference(node);
            }
          }.visitElement(psiFile);
        }
      });
    }

    /**
     * Yields "null" when the target, its virtual file or its document is missing; otherwise the
     * target's root-relative path with its zero-based line and column.
     */
    private String formatUniqueValidResult(PsiElement element) {
      if (element == null) {
        return "null";
      }
      final var resolveFile = element.getContainingFile().getVirtualFile();
      if (resolveFile == null) {
        return "null";
      }
      final var resolveDocument = FileDocumentManager.getInstance().getDocument(resolveFile);
      if (resolveDocument == null) {
        return "null";
      }
      final var offset = element.getTextOffset();
      final var line = resolveDocument.getLineNumber(offset);
      final var column = offset - resolveDocument.getLineStartOffset(line);
      // The path is root-relative, so a target outside the root prints the path as "null" with its
      // line and column.
      return String.format("%s:%d:%d", VfsUtilCore.getRelativePath(resolveFile, myRoot, '/'), line, column);
    }
  }
}
