/*
 * Holds the state for one running TypeScript language service. Incoming server events are sent by
 * their "event" name to registered handlers: config diagnostics are stored per config path, and
 * syntax and semantic diagnostics are forwarded to the project error collector. Compile updates
 * are batched on one merging queue, and recently changed VFS files are tracked on another, which
 * drops each file after a quiet period. The constructor records the modification stamp of the
 * package.json found near the service path so that isServiceValid can later compare against it.
 * dispose cancels both queues, empties the shared collections and disposes the error collector.
 */
package com.intellij.lang.typescript.compiler.languageService;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.intellij.lang.javascript.integration.JSAnnotationError;
import com.intellij.lang.javascript.service.JSAsyncLanguageServiceBase;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceAnswer;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceProtocol;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptServerState implements Disposable {
    /**
     * Compile updates queued within this 2.5 s window are merged and run together on a pooled
     * thread.
     */
    private static final int TIME_TO_MERGE_COMPILE_EVENTS_MILLS = 2500;
    /**
     * Delay before a changed file is dropped from myVfsChangedFiles; because the timer restarts on
     * every add, removal only runs after 10 s with no new file queued.
     */
    private static final int TIME_TO_REMOVE_USELESS_EVENTS = 10_000;
    public static final String TYPESCRIPT_PACKAGE = "typescript";

    @NotNull
    private final MergingUpdateQueue myCompileQueue;
    @NotNull
    private final ConcurrentMap<String, Consumer<JSLanguageServiceAnswer>> myEventCollector;
    @NotNull
    private final ConcurrentMap<String, JSLanguageServiceAnswer> myConfigDiagnostics;
    @NotNull
    private final MergingUpdateQueue myVfsChangedFilesQueue;
    @NotNull
    private final Set<VirtualFile> myVfsChangedFiles;
    @NotNull
    private final Pair<VirtualFile, Long> myServicePackageJsonInfo;
    /**
     * volatile so that a set replaced by setErrorCodes is seen by other threads; it starts as an
     * empty set.
     */
    protected volatile Set<String> myErrorCodeFixes;
    private final TypeScriptServiceProjectErrors myProjectErrors;

    public TypeScriptServerState(
      @NotNull JSLanguageServiceProtocol protocol,
      @NotNull final JSAsyncLanguageServiceBase.JSLanguageServiceInfoReporter reporter,
      @NotNull final String servicePath) {

        myConfigDiagnostics = new ConcurrentHashMap<>();
        myErrorCodeFixes = Collections.emptySet();

        VirtualFile serviceDirectory = LocalFileSystem.getInstance().findFileByPath(servicePath);
        // Example: for a servicePath of ".../typescript" that directory is the package root; for
        // ".../typescript/lib" its parent is used.
        VirtualFile packageRoot = serviceDirectory == null
                                  ? null
                                  : serviceDirectory.getName().equals(TYPESCRIPT_PACKAGE) ? serviceDirectory : serviceDirectory.getParent();
        VirtualFile packageJson = packageRoot == null ? null : packageRoot.findChild("package.json");
        myServicePackageJsonInfo = Pair.create(packageJson, packageJson == null ? -1L : packageJson.getModificationStamp());

        myEventCollector = new ConcurrentHashMap<>();
        // Created active with this object as parent, so disposing the state also stops the queue.
        myCompileQueue = new MergingUpdateQueue(
          "TypeScript service compile queue",
          TIME_TO_MERGE_COMPILE_EVENTS_MILLS, true,
          null, this, null,
          Alarm.ThreadToUse.POOLED_THREAD
        );
        myProjectErrors = new TypeScriptServiceProjectErrors(protocol, reporter);
        myVfsChangedFilesQueue = new MergingUpdateQueue(
          "TypeScript service files to reload",
          TIME_TO_REMOVE_USELESS_EVENTS, true,
          null, this, null,
          Alarm.ThreadToUse.POOLED_THREAD
        );
        // With a steady stream of changes, no file leaves the set until activity stops for the
        // full delay.
        myVfsChangedFilesQueue.setRestartTimerOnAdd(true);
        myVfsChangedFiles = ContainerUtil.newConcurrentSet();

        // Config diagnostics are stored, not reported, keyed by the normalized configFile path;
        // answers whose configFile is missing or not a primitive are ignored.
        registerEventTracker("configFileDiag", el -> {
            JsonObject element = el.getElement();
            JsonObject body = element.getAsJsonObject("body");
            JsonElement file = body.get("configFile");
            if (file != null && file.isJsonPrimitive()) {
                String configFilePath = file.getAsString();
                myConfigDiagnostics.put(FileUtil.toSystemIndependentName(configFilePath), el);
                JSLanguageServiceQueue.LOGGER.debug("Updated config diagnostics: " + el.getElement());
            }
        });
        registerEventTracker("syntaxDiag", answer -> myProjectErrors.pushSyntaxErrors(answer));
        registerEventTracker("semanticDiag", answer -> myProjectErrors.pushSemanticErrors(answer));
    }

    public final void registerEventTracker(
      @NotNull String eventName,
      @NotNull Consumer<JSLanguageServiceAnswer> tracker) {

        myEventCollector.put(eventName, tracker);
    }

    void addToCompileQueue(@NotNull Update update) {
        myCompileQueue.queue(update);
    }

    /**
     * Answers without an "event" property are dropped, and event names with no handler are only
     * logged at debug level.
     */
    void processEvent(@NotNull JSLanguageServiceAnswer el) {
        String type = el.getProperty("event");
        if (type == null) return;

        Consumer<JSLanguageServiceAnswer> consumer = myEventCollector.get(type);
        if (consumer != null) {
            consumer.consume(el);
        } else {
            JSLanguageServiceQueue.LOGGER.debug("Unprocessed event: " + el.getElement());
        }
    }

    /**
     * Returns null until a configFileDiag event has arrived for this path; the key must use
     * forward slashes to match the stored form.
     */
    @Nullable
    JSLanguageServiceAnswer getConfigDiagnostics(@NotNull String config) {
        return myConfigDiagnostics.get(config);
    }

    void flushCompileQueue() {
        // Runs pending merged compile updates now instead of waiting for the merge delay.
        myCompileQueue.flush();
    }

    void addFileToVfsQueue(@NotNull VirtualFile file) {
        myVfsChangedFiles.add(file);
        // The update's identity is the file, so queuing the same file again merges with its
        // pending removal rather than adding a second one.
        myVfsChangedFilesQueue.queue(new Update(file) {
            public void run() {
                myVfsChangedFiles.remove(file);
            }
        });
    }

    @NotNull
    public Set<VirtualFile> getVfsChangedFiles() {
        // Returns a copy so callers can iterate while queued updates keep removing entries.
        return new HashSet<>(myVfsChangedFiles);
    }

    @Override
    public void dispose() {
        myCompileQueue.cancelAllUpdates();
        myVfsChangedFiles.clear();
        myVfsChangedFilesQueue.cancelAllUpdates();
        myEventCollector.clear();
        // The error collector is not given a parent in this class, so it is disposed here
        // explicitly.
        Disposer.dispose(myProjectErrors);
    }

    /**
     * Delegates to the error collector, where switching to a different context discards everything
     * collected so far.
     */
    public void forceProjectOwner(@Nullable String projectContext, @NotNull List<JSAnnotationError> globalErrors) {
        myProjectErrors.setProjectContext(projectContext, globalErrors);
    }

    public void setErrorCodes(@NotNull Set<String> errorCodeFixes) {
        myErrorCodeFixes = errorCodeFixes;
    }

    // The service stays valid until its package.json has been modified since startup
    public boolean isServiceValid() {
        final VirtualFile packageJson = myServicePackageJsonInfo.first;
        // A missing or no-longer-valid package.json also counts as valid; only a changed stamp on
        // a still-valid file makes the service invalid.
        return packageJson == null || !packageJson.isValid() ||
               packageJson.getModificationStamp() == myServicePackageJsonInfo.second.longValue();
    }
}
