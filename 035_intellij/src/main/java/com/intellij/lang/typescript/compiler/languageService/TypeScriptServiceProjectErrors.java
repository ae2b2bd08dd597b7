/*
 * Parses syntax and semantic diagnostic answers into error lists, keeping one list per file path
 * in a separate map for each kind, along with a global list supplied through setProjectContext.
 * Every change queues an update on a 200 ms merging queue. When that update runs, the global,
 * syntax and semantic errors are concatenated and passed to the reporter in one call. Nothing is
 * stored or reported while the context is null, and switching to another context drops stored
 * errors and pending reports. The maps are guarded by the instance lock, while the reporter is
 * called outside it.
 */
package com.intellij.lang.typescript.compiler.languageService;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.JSAsyncLanguageServiceBase;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceNodeStdProtocolBase;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol;
import com.intellij.lang.javascript.service.protocol.LocalFilePath;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptDiagnosticsResponse;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Alarm;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects project-wide TypeScript errors (global, syntactic and semantic, per file)
 * and reports them in merged batches while a project context is set.
 */
public final class TypeScriptServiceProjectErrors implements Disposable {
    /**
     * Every queued update uses this instance as its identity, so changes within 200 ms collapse
     * into a single report.
     */
    public static final int MERGE_INTERVAL_MILLS = 200;
    @NotNull
    private final Gson myGson;
    @NotNull
    private final JSAsyncLanguageServiceBase.JSLanguageServiceInfoReporter myReporter;
    @NotNull
    private final Map<String, List<JSAnnotationError>> mySyntaxErrors;
    @NotNull
    private final Map<String, List<JSAnnotationError>> mySemanticErrors;
    @NotNull
    private final List<JSAnnotationError> myGlobalErrors;
    @NotNull
    private final MergingUpdateQueue myProjectErrorsQueue;
    @NotNull
    private final Disposable myDisposable;
    @Nullable
    private String myProjectContext;

    public TypeScriptServiceProjectErrors(
      @NotNull JSLanguageServiceProtocol protocol,
      @NotNull final JSAsyncLanguageServiceBase.JSLanguageServiceInfoReporter reporter) {
        mySyntaxErrors = new HashMap<>();
        mySemanticErrors = new HashMap<>();
        myGlobalErrors = new CopyOnWriteArrayList<>();
        myGson = protocol instanceof JSLanguageServiceNodeStdProtocolBase
                 ? ((JSLanguageServiceNodeStdProtocolBase)protocol).getGson()
                 : JSLanguageServiceQueue.GSON;

        myReporter = reporter;
        myDisposable = Disposer.newDisposable();
        myProjectErrorsQueue = new MergingUpdateQueue(
          "TypeScript service project errors queue",
          MERGE_INTERVAL_MILLS, true,
          null, myDisposable, null,
          Alarm.ThreadToUse.POOLED_THREAD);
    }

    public synchronized void setProjectContext(@Nullable String projectContext, @NotNull List<JSAnnotationError> globalErrors) {
        // Example: moving from context "a" to "b" clears every list and cancels pending reports,
        // while calling again with "b" keeps the errors collected for it.
        if (!Objects.equals(projectContext, myProjectContext)) {
            myProjectContext = projectContext;
            clear();
            myProjectErrorsQueue.cancelAllUpdates();
        }
        // Global errors are replaced and reported only when a context is set and the list differs,
        // so a null context leaves the lists empty after a switch.
        if (projectContext != null && !Objects.equals(globalErrors, myGlobalErrors)) {
            myGlobalErrors.clear();
            myGlobalErrors.addAll(globalErrors);
            queueUpdate();
        }
    }

    public void pushSyntaxErrors(@NotNull JSLanguageServiceAnswer answer) {
        handleAnswer(answer, mySyntaxErrors);
    }

    public void pushSemanticErrors(@NotNull JSLanguageServiceAnswer answer) {
        handleAnswer(answer, mySemanticErrors);
    }

    private void handleAnswer(@NotNull JSLanguageServiceAnswer answer, @NotNull Map<String, List<JSAnnotationError>> errors) {
        if (convertEventsToAnnotations(answer, errors)) {
            queueUpdate();
        }
    }

    private void queueUpdate() {
        myProjectErrorsQueue.queue(new Update(this) {
            @Override
            public void run() {
                logCurrentErrors();
            }
        });
    }

    private void logCurrentErrors() {
        List<JSAnnotationError> result;
        // The snapshot is taken under the lock and reported outside it, so the reporter never runs
        // while this lock is held.
        synchronized (this) {
            if (myProjectContext == null) {
                return;
            }
            result = getAllErrors();
        }
        myReporter.logCurrentErrors(null, result);
    }

    @NotNull
    private synchronized List<JSAnnotationError> getAllErrors() {
        // Global errors come first, then the syntax and then the semantic errors of all files;
        // within each map, file order follows HashMap iteration.
        return Stream
          .concat(
            myGlobalErrors.stream(),
            Stream.concat(
              mySyntaxErrors.values().stream().flatMap(el -> el.stream()),
              mySemanticErrors.values().stream().flatMap(el -> el.stream())
            )
          )
          .collect(Collectors.toList());
    }

    // Returns true if the stored errors for the answer's file changed
    private synchronized boolean convertEventsToAnnotations(
      @NotNull final JSLanguageServiceAnswer answer,
      @NotNull final Map<String, List<JSAnnotationError>> errors) {
        // Without a context the answer is discarded and no report is queued.
        if (myProjectContext == null) return false;

        final JsonObject element = answer.getElement();
        final JsonElement body = element.get("body");
        if (body == null) return false;

        TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo responseInfo =
          myGson.fromJson(body, TypeScriptDiagnosticsResponse.DiagnosticsResponseInfo.class);
        final String path = LocalFilePath.getPath(responseInfo.file);
        List<JSAnnotationError> newElements = TypeScriptServerServiceImpl.parseDiagnosticsForFile(path, responseInfo.diagnostics);
        List<JSAnnotationError> oldElements = errors.get(path);
        // Example: a file that had two errors and now reports none is removed and true is
        // returned; a file with no entry that reports none returns false, so nothing is queued.
        if (newElements.isEmpty()) {
            errors.remove(path);
            return oldElements != null;
        } else {
            errors.put(path, newElements);
            // The new list always replaces the old one, but an equal list returns false and
            // triggers no report.
            return !Objects.equals(newElements, oldElements);
        }
    }

    /**
     * synchronized because the two HashMaps are not thread-safe on their own.
     */
    private synchronized void clear() {
        myGlobalErrors.clear();
        mySemanticErrors.clear();
        mySyntaxErrors.clear();
    }

    @Override
    public void dispose() {
        // Disposing the queue's parent first cancels pending reports before the maps are emptied.
        Disposer.dispose(myDisposable);
        clear();
    }
}
