/*
 * Starts a trace server process, opens a Socket.IO connection to it once its output reports that
 * it has started, and carries IDE requests and server-pushed events between the two. The outer
 * class owns the process handler, the shared TraceSessionCache and the lists of session listeners.
 * The inner MyBackendConnection owns the socket: it turns each request into a named socket event
 * with a JSON payload and an acknowledgement callback, and it dispatches incoming events in `on`,
 * mostly handing them to listeners through invokeLater. Connection failures go to
 * handleConnectionError, which notifies error listeners and disposes the whole session when the
 * failure is a SocketIOException.
 */
package com.intellij.javascript.trace.execution.session;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.javascript.trace.execution.TraceNodeConfiguration;
import com.intellij.javascript.trace.execution.TraceRunConfiguration;
import com.intellij.javascript.trace.execution.code.StaticCodeElement;
import com.intellij.javascript.trace.execution.code.StaticInReturn;
import com.intellij.javascript.trace.execution.common.ContextMetadata;
import com.intellij.javascript.trace.execution.common.EventDataReceivedHandler;
import com.intellij.javascript.trace.execution.common.EventDataReceivingHandler;
import com.intellij.javascript.trace.execution.common.EventMetadata;
import com.intellij.javascript.trace.execution.common.EventMetadataExtended;
import com.intellij.javascript.trace.execution.common.EventMetadataReceivedHandler;
import com.intellij.javascript.trace.execution.common.EventStreamChangeType;
import com.intellij.javascript.trace.execution.common.EventStreamChangedHandler;
import com.intellij.javascript.trace.execution.common.EventStreamCommand;
import com.intellij.javascript.trace.execution.common.FileLoadedHandler;
import com.intellij.javascript.trace.execution.common.MappedSourceFile;
import com.intellij.javascript.trace.execution.common.MappedTraceVirtualFile;
import com.intellij.javascript.trace.execution.common.NewEventStreamHandler;
import com.intellij.javascript.trace.execution.common.OriginalTraceVirtualFile;
import com.intellij.javascript.trace.execution.common.RuntimeFunctionScope;
import com.intellij.javascript.trace.execution.common.RuntimeReturnStatement;
import com.intellij.javascript.trace.execution.common.RuntimeStatement;
import com.intellij.javascript.trace.execution.common.SourceFile;
import com.intellij.javascript.trace.execution.common.StackEntryBase;
import com.intellij.javascript.trace.execution.common.TraceContext;
import com.intellij.javascript.trace.execution.common.TraceLoadedHandler;
import com.intellij.javascript.trace.execution.common.TraceSavedHandler;
import com.intellij.javascript.trace.execution.common.TraceSession;
import com.intellij.javascript.trace.execution.common.TraceVirtualFile;
import com.intellij.javascript.trace.execution.evaluation.ExpressionEvaluationRequest;
import com.intellij.javascript.trace.execution.evaluation.ExpressionEvaluationResult;
import com.intellij.javascript.trace.execution.fileDependency.FileDependencyGraph;
import com.intellij.javascript.trace.execution.fileDependency.FileDependencyRequest;
import com.intellij.javascript.trace.execution.fileDependency.FileDependencyVirtualFile;
import com.intellij.javascript.trace.execution.search.TraceSearchRequest;
import com.intellij.javascript.trace.execution.search.TraceSearchResult;
import com.intellij.javascript.trace.settings.TraceSettings;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.openapi.vfs.impl.BulkVirtualFileListenerAdapter;
import com.intellij.util.Consumer;
import com.intellij.util.Url;
import com.intellij.util.Urls;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.javascript.debugger.FileUrlMapper;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.builtInWebServer.WebServerPathToFileManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session runs from construction, which creates the server process and wires its listeners,
 * until dispose, which disconnects the socket and destroys the process if it is still alive.
 */
public class TraceSessionImpl implements TraceSession, Disposable {
    private final ProcessHandler myProcessHandler;
    /**
     * Holds null rather than an empty array when no mapper extension is registered, and
     * findLocalFileByUrl checks for that null.
     */
    private final FileUrlMapper[] fileUrlMappers;
    /**
     * Created unopened in the constructor. The socket inside it exists only after the first
     * reconnect, and isRunning reports whether that socket is connected.
     */
    private MyBackendConnection myBackendConnection;

    private TraceRunConfiguration myConfiguration;
    private Project myProject;
    /**
     * VFS changes to this exact file are forwarded as config.file.change, while changes to traced
     * files are forwarded as file.cache.clear.
     */
    private VirtualFile myConfigFile;

    /**
     * The listeners in this list are run on the event dispatch thread through invokeLater in
     * handleConnectionError.
     */
    private List<Consumer<Exception>> myErrorHandlers = new ArrayList<>();
    /**
     * The listeners in this list are called from fileCached directly on the socket event callback,
     * not through invokeLater.
     */
    private List<Consumer<VirtualFile>> myTraceFileChangedHandlers = new ArrayList<>();
    private List<TraceLoadedHandler> myTraceLoadedHandlers = new ArrayList<>();

    /**
     * Shared by the session and its connection, it maps file ids, remote URLs, local files, code
     * elements, contexts and cancelled request ids, and loadTrace clears it.
     */
    private TraceSessionCache myCache = new TraceSessionCache();

    /**
     * The connection is (re)opened each time a chunk of process output contains this text.
     */
    private static final String SERVER_STARTED = "spy-js has started";
    private static final Logger LOG = Logger.getInstance(TraceSessionImpl.class);
    private List<Runnable> mySessionStoppedHandlers = new ArrayList<>();
    /**
     * The settings last passed to applySettings, or null if none have been applied yet.
     */
    private TraceSettings myConfig;
    /**
     * Becomes true after a saved trace finishes loading, and nothing shown here sets it back to
     * false.
     */
    private boolean myIsLoaded;

    /**
     * The order matters: myConfiguration must be assigned before createTraceServerProcess, which
     * reads it. The connection is created here, but the socket is opened only when the process
     * prints SERVER_STARTED.
     */
    public TraceSessionImpl(TraceRunConfiguration configuration, Project project) throws ExecutionException {
        myConfiguration = configuration;
        myProject = project;
        myProcessHandler = createTraceServerProcess();
        myBackendConnection = new MyBackendConnection(configuration.getConfigJson());
        myConfigFile = myConfiguration.getConfigFile();
        // The configuration is told about the handler before the listeners below are attached.
        myConfiguration.configurationStarted(myProcessHandler);

        myProcessHandler.addProcessListener(new ProcessAdapter() {
            public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
                String text = event.getText();
                // connect once the trace server reports that it is up
                if (text != null && text.contains(SERVER_STARTED)) {
                    // reconnect closes any earlier socket before opening a new one, so repeated
                    // start messages do not leave two sockets connected.
                    reconnect();
                }
            }

            // On process exit the socket is disconnected and the configuration notified first, and
            // the stopped listeners then run later on the event dispatch thread.
            public void processTerminated(@NotNull ProcessEvent event) {
                closeConnection();

                myConfiguration.configurationStopped();
                ApplicationManager.getApplication().invokeLater(() -> {
                    for (Runnable handler : mySessionStoppedHandlers) {
                        handler.run();
                    }
                });
            }
        });

        // Connecting the bus with this as parent disposable ends the VFS subscription when the
        // session is disposed.
        ApplicationManager.getApplication().getMessageBus().connect(this).subscribe(VirtualFileManager.VFS_CHANGES, new BulkVirtualFileListenerAdapter(new VirtualFileListener() {
            @Override
            public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
                handleAnyFileChange(event, false);
            }

            @Override
            public void contentsChanged(@NotNull VirtualFileEvent event) {
                handleAnyFileChange(event, true);
            }

            @Override
            public void fileDeleted(@NotNull VirtualFileEvent event) {
                handleAnyFileChange(event, false);
            }

            @Override
            public void fileMoved(@NotNull VirtualFileMoveEvent event) {
                handleAnyFileChange(event, false);
            }

            // Nothing is sent while the socket is not connected. For a config file change, the
            // path is sent, or null when the file is no longer valid (for example after deletion),
            // and reload is true only for a content change. Any other file is forwarded only if
            // the cache knows its remote URL, so files the server never reported through
            // event.file.cache are ignored.
            private void handleAnyFileChange(VirtualFileEvent event, boolean contentsChanged) {
                if (!myBackendConnection.isOpen()) {
                    return;
                }
                if (myConfigFile != null && myConfigFile.equals(event.getFile())) {
                    myBackendConnection.updateConfigFile(event.getFile().isValid() ? event.getFile().getPath() : null, contentsChanged);
                } else {
                    String remoteUrl = myCache.getRemoteUrlByLocalUrl(event.getFile().getUrl());
                    if (remoteUrl == null) {
                        return;
                    }
                    myBackendConnection.clearFileCache(remoteUrl);
                }
            }
        }));

        // This runs last in the constructor, after the listeners above have been registered.
        FileUrlMapper[] extensions = FileUrlMapper.EP_NAME.getExtensions();
        fileUrlMappers = extensions.length == 0 ? null : extensions;
    }

    @Override
    public void reconnect() {
        try {
            closeConnection();
            openConnection();
        } catch (Exception e) {
            LOG.error(e);
        }
    }

    @Override
    public TraceVirtualFile[] getLoadedTracedSourceFiles(@NotNull String streamId) {
        return myCache.getTraceVirtualFilesStreamId(streamId);
    }

    @Override
    public ContextMetadata getContextMetadata(@NotNull String id) {
        return myCache.getContextMetadataById(id);
    }

    @Override
    public String getRemoteTracedFile(@NotNull VirtualFile file) {
        return myCache.getRemoteUrlByLocalUrl(file.getUrl());
    }


    private void openConnection() throws MalformedURLException {
        myBackendConnection.open();
    }

    /**
     * Only disconnects the socket, so a later openConnection can still reuse the same connection
     * object.
     */
    private void closeConnection() {
        if (myBackendConnection != null) {
            myBackendConnection.close();
        }
    }

    /**
     * Goes through Disposer, whose dispose on the connection also disconnects the socket.
     */
    private void disposeConnection() {
        if (myBackendConnection != null) {
            Disposer.dispose(myBackendConnection);
        }
    }

    @NotNull
    private ProcessHandler createTraceServerProcess() throws ExecutionException {
        GeneralCommandLine commandLine = myConfiguration.createCommandLine();
        commandLine.withCharset(StandardCharsets.UTF_8);

        OSProcessHandler processHandler = new KillableColoredProcessHandler(commandLine);
        // Attaching the terminated listener makes the handler report the exit code when the
        // process ends.
        ProcessTerminatedListener.attach(processHandler);
        processHandler.setShouldDestroyProcessRecursively(true);
        return processHandler;
    }

    @Override
    public ProcessHandler getProcessHandler() {
        return myProcessHandler;
    }

    @Override
    public void applySettings(@NotNull TraceSettings config) {
        myConfig = config;
        runOnConnection(connection -> connection.applyConfig(myConfig));
    }

    @Override
    public TraceSettings getSettings() {
        return myConfig;
    }

    @Override
    public void executeInBrowser(@NotNull EventStreamCommand command) {
        runOnConnection(connection -> connection.executeInBrowser(command));
    }

    @Override
    public void evaluateExpression(@NotNull ExpressionEvaluationRequest request, @NotNull Consumer<ExpressionEvaluationResult> evaluationResultConsumer) {
        runOnConnection(connection -> connection.evaluateExpression(request, evaluationResultConsumer));
    }

    @Override
    public void searchFunction(@NotNull TraceSearchRequest request, @NotNull Consumer<TraceSearchResult> searchResultConsumer) {
        runOnConnection(connection -> connection.searchFunction(request, searchResultConsumer));
    }

    @Override
    public void getFileDependencyVirtualFile(@NotNull FileDependencyRequest request, @NotNull Consumer<FileDependencyVirtualFile> fileDependencyGraphConsumer) {
        FileDependencyVirtualFile dependencyVirtualFile = myCache.getFileDependencyVirtualFile(request);
        if (dependencyVirtualFile != null && dependencyVirtualFile.isUpToDate()) {
            fileDependencyGraphConsumer.consume(dependencyVirtualFile);
            return;
        }
        if (dependencyVirtualFile != null) {
            request.setFileToUpdate(dependencyVirtualFile);
        }
        runOnConnection(connection -> connection.getFileDependencyGraph(request, fileDependencyGraphConsumer));
    }

    @Override
    public void saveTrace(@NotNull TraceSavedHandler onTraceSaved) {
        runOnConnection(connection -> connection.saveTrace(onTraceSaved));
    }

    @Override
    public void loadTrace(@NotNull String trace, @NotNull TraceLoadedHandler onTraceLoaded) {
        runOnConnection(connection -> {
            connection.loadTrace(trace, traceId -> {
                myIsLoaded = true;
                myCache.clear();
                onTraceLoaded.traceLoaded(traceId);
                ApplicationManager.getApplication().invokeLater(() -> {
                    for (TraceLoadedHandler handler : myTraceLoadedHandlers) {
                        handler.traceLoaded(traceId);
                    }
                });
            });
        });
    }

    @Override
    public boolean isLoaded() {
        return myIsLoaded;
    }

    @Nullable
    @Override
    public StaticCodeElement getCodeElementById(@NotNull String id) {
        return myCache.getCodeElementById(id);
    }

    /**
     * Does nothing when there is no connection. Any exception from the delegate, including one
     * caused by an unopened socket, is passed to handleConnectionError instead of reaching the
     * caller.
     */
    private void runOnConnection(Consumer<MyBackendConnection> delegate) {
        if (myBackendConnection != null) {
            try {
                delegate.consume(myBackendConnection);
            } catch (Exception e) {
                handleConnectionError(e);
            }
        }
    }

    @Override
    public Runnable getEvent(@NotNull EventMetadataExtended event, @NotNull EventDataReceivingHandler progress, @NotNull EventDataReceivedHandler done) {
        if (isRunning()) {
            try {
                // Returns null when the socket is missing. The cancel runnable checks for that
                // null and then does nothing.
                String requestId = myBackendConnection.getEvent(event, progress, done);
                return () -> {
                    if (isRunning() && requestId != null) {
                        try {
                            myCache.putCancelledRequestId(requestId);
                            myBackendConnection.stopGettingEvent(requestId);
                        } catch (Exception ex) {
                            handleConnectionError(ex);
                        }
                    }
                };
            } catch (Exception e) {
                // After an error, execution falls through to the no-op runnable below, and done is
                // not called.
                handleConnectionError(e);
            }
        } else {
            done.eventDataReceived(new StackEntryBase[0]);
        }

        return () -> {
        };
    }

    @Override
    public void ensureFileDataLoaded(@NotNull String[] fileIds, @NotNull Runnable runWhenFileDataLoaded) {
        runOnConnection(connection -> {
            connection.ensureFileDataLoaded(fileIds, runWhenFileDataLoaded);
        });
    }

    @Override
    public void getTracedSourceFile(@NotNull RuntimeFunctionScope functionScope, @NotNull FileLoadedHandler done, boolean useMappedSourceIfAvailable) {
        try {
            String fileId = functionScope.getFileId();
            String streamId = functionScope.getEventMetadata().getStreamId();
            OriginalTraceVirtualFile file = myCache.getTraceVirtualFileByIdAndStreamId(fileId, streamId);
            RuntimeStatement[] statementsToLoad = ContainerUtil.findAllAsArray(functionScope.getStatements(), statement -> !statement.isLoaded());
            // These are the statement ids sent as ids in fragment.get, in the same order as
            // statementsToLoad.
            Integer[] indices = ContainerUtil.map(statementsToLoad, statement -> statement.getId(), new Integer[0]);
            if (file != null && statementsToLoad.length == 0) {
                invokeFileLoaded(file, functionScope, done, useMappedSourceIfAvailable);
                return;
            }
            if (isRunning()) {
                // The callback runs on the socket acknowledgement, so file, streamId and
                // statementsToLoad are captured from this call.
                myBackendConnection.getFragment(functionScope.getEventMetadata(), indices, file != null ? null : functionScope.getFileId(), (sourceFile, fragment) -> {
                    try {
                        OriginalTraceVirtualFile virtualFile = file == null ? createTraceVirtualFile(myCache, sourceFile, streamId) : file;

                        // fragment[i] is paired with statementsToLoad[i], so the reply entries are
                        // taken in the order of the ids sent. For example, ids [4, 9] update
                        // statement 4 from fragment[0] and statement 9 from fragment[1].
                        for (int i = 0; i < fragment.length; i++) {
                            RuntimeStatement statement = statementsToLoad[i];
                            StaticCodeElement element = fragment[i].getStaticCodeElement();
                            statement.update(element);
                            // A statement whose element is StaticInReturn is also linked to the
                            // scope's return statement, if the scope has one.
                            if (element instanceof StaticInReturn) {
                                RuntimeReturnStatement returnStatement = functionScope.getReturnStatement();
                                if (returnStatement != null) {
                                    returnStatement.setInReturnStatement(statement);
                                }
                            }
                        }

                        // The new file is cached under the file id from the reply together with
                        // the stream id, so later calls for the same scope can take the cache
                        // path.
                        if (file == null) {
                            myCache.putTraceVirtualFileIdAndStreamId(sourceFile.getFileId(), streamId, virtualFile);
                        }
                        invokeFileLoaded(virtualFile, functionScope, done, useMappedSourceIfAvailable);
                    } catch (Exception ex) {
                        handleConnectionError(ex);
                    }
                });
            }
        } catch (Exception e) {
            handleConnectionError(e);
        }
    }

    /**
     * The file's remote URL comes from the cache by file id, and its local file from the cache by
     * that remote URL. Each mapped source in the reply is resolved to a local file through
     * findLocalFileByUrl, and stays unresolved when that returns null.
     */
    private OriginalTraceVirtualFile createTraceVirtualFile(TraceSessionCache traceSessionCache, SourceFile sourceFile, String streamId) {
        List<MappedTraceVirtualFile> mappedVirtualFiles = new ArrayList<>();
        for (MappedSourceFile mappedSourceFile : sourceFile.getMappedSourceFiles()) {
            mappedVirtualFiles.add(new MappedTraceVirtualFile(mappedSourceFile.getUrl(), mappedSourceFile.getSource(), findLocalFileByUrl(mappedSourceFile.getUrl()), streamId));
        }
        return new OriginalTraceVirtualFile(traceSessionCache.getRemoteUrlByFileId(sourceFile.getFileId()), sourceFile.getSource(),
                traceSessionCache.getLocalVirtualFileByRemoteUrl(traceSessionCache.getRemoteUrlByFileId(sourceFile.getFileId())), mappedVirtualFiles.toArray(new MappedTraceVirtualFile[mappedVirtualFiles.size()]), streamId);
    }

    /**
     * The handler always runs later on the event dispatch thread, including on the cached path
     * where this is called synchronously.
     */
    private static void invokeFileLoaded(OriginalTraceVirtualFile file, RuntimeFunctionScope functionScope, FileLoadedHandler handler, boolean useMappedSourceIfAvailable) {
        ApplicationManager.getApplication().invokeLater(() -> {
            handler.fileLoaded(file, functionScope, useMappedSourceIfAvailable);
        });
    }

    @Override
    public void onNewEvent(@NotNull EventMetadataReceivedHandler done) {
        runOnConnection(connection -> {
            connection.onNewEvent(done);
        });
    }

    @Override
    public void onNewContext(@NotNull NewEventStreamHandler onNewContext) {
        runOnConnection(connection -> {
            connection.onNewContext(onNewContext);
        });
    }

    @Override
    public void onTraceFileChanged(@NotNull Consumer<VirtualFile> onTraceFileChanged) {
        myTraceFileChangedHandlers.add(onTraceFileChanged);
    }

    @Override
    public void onContextChanged(@NotNull EventStreamChangedHandler onContextChanged) {
        runOnConnection(connection -> {
            connection.onContextChanged(onContextChanged);
        });
    }

    @Override
    public void onTraceLoaded(@NotNull TraceLoadedHandler onTraceLoaded) {
        myTraceLoadedHandlers.add(onTraceLoaded);
    }

    @Override
    public void onSessionStopped(@NotNull Runnable onSessionStopped) {
        mySessionStoppedHandlers.add(onSessionStopped);
    }

    @Override
    public void onError(@NotNull Consumer<Exception> onError) {
        myErrorHandlers.add(onError);
    }

    @Override
    public boolean isRunning() {
        return myBackendConnection != null && myBackendConnection.isOpen();
    }

    @Override
    public boolean isNodeJsSession() {
        return myConfiguration instanceof TraceNodeConfiguration;
    }

    @Override
    public void dispose() {
        disposeConnection();
        myProcessHandler.putUserData(TraceContext.KEY, null);
        if (!myProcessHandler.isProcessTerminated()) {
            myProcessHandler.destroyProcess();
        }
    }

    /**
     * Called when the server reports that it has cached a URL. URLs that cannot be resolved to a
     * local file are dropped. Otherwise the remote-to-local mapping is recorded, and then every
     * trace-file listener is called.
     */
    private void fileCached(String url) {
        VirtualFile file = findLocalFileByUrl(url);
        if (file == null) {
            return;
        }
        myCache.putRemoteUrlLocalVirtualFile(file, url);
        for (Consumer<VirtualFile> handler : myTraceFileChangedHandlers) {
            handler.consume(file);
        }
    }

    /**
     * The lookup proceeds in order. An empty value gives null. A value with no protocol is treated
     * as a local filesystem path. Otherwise the value is parsed as a URL, offered to each
     * registered mapper (the first non-null result wins), and finally its path part is looked up
     * through the built-in web server's path mapping.
     */
    private VirtualFile findLocalFileByUrl(String url) {
        if (StringUtil.isEmpty(url)) {
            return null;
        }

        String protocol = VirtualFileManager.extractProtocol(url);
        if (StringUtil.isEmpty(protocol)) {
            return LocalFileSystem.getInstance().findFileByPath(url);
        }

        // A value that has a protocol but does not parse yields null, without trying the mappers.
        Url fileUrl = Urls.parse(url, false);
        if (fileUrl == null) {
            return null;
        }

        if (fileUrlMappers != null) {
            for (FileUrlMapper mapper : fileUrlMappers) {
                VirtualFile file = mapper.getFile(fileUrl, myProject, null);
                if (file != null) {
                    return file;
                }
            }
        }

        return WebServerPathToFileManager.getInstance(myProject).findVirtualFile(fileUrl.getPath());
    }

    /**
     * The error is always logged and passed to error listeners on the event dispatch thread. Only
     * a SocketIOException also disposes the session, which disconnects the socket and kills the
     * server process.
     */
    private void handleConnectionError(Exception error) {
        LOG.warn(error);
        ApplicationManager.getApplication().invokeLater(() -> {
            for (Consumer<Exception> handler : myErrorHandlers) {
                handler.consume(error);
            }
        });
        if (error instanceof SocketIOException) {
            Disposer.dispose(this);
        }
    }

    /**
     * Collects the chunks of one event.get reply, which are keyed by chunk id, reports progress as
     * a fraction of the expected total, and on finished delivers them concatenated in chunk-id
     * order.
     */
    private static class MyEventReceiver {
        private List<Pair<Integer, StackEntryBase[]>> myReceivedStackEntries = new ArrayList<>();
        private int mySize;
        /**
         * This is filled from the event.get acknowledgement, which may arrive after chunks.
         * Progress is computed in double arithmetic, so a zero total does not throw.
         */
        private int myTotalExpectedStackEntries;
        private String myRequestId;
        private EventDataReceivingHandler myProgress;
        private EventDataReceivedHandler myDone;

        public MyEventReceiver(@NotNull EventDataReceivingHandler progress, @NotNull EventDataReceivedHandler done) {
            myProgress = progress;
            myDone = done;
            // This random hex string is sent as correlationId, so data pushes for other requests
            // can be told apart.
            myRequestId = Long.toHexString(Double.doubleToLongBits(Math.random()));
        }

        public boolean isExpectingEvent(String eventRequestId) {
            return myRequestId.equals(eventRequestId);
        }

        public void addEventChunk(int chunkId, @NotNull StackEntryBase[] chunk) {
            // Example: with a total of 200, chunks of 50 and then 30 entries report progress 0.25
            // and then 0.4.
            mySize += chunk.length;
            myReceivedStackEntries.add(new Pair<>(chunkId, chunk));
            myProgress.eventDataReceiving((double) mySize / myTotalExpectedStackEntries);
        }

        public String getRequestId() {
            return myRequestId;
        }

        /**
         * Progress is forced to 1 before delivery. The buffers are reset afterwards, but the
         * request id is kept, so the receiver still matches its correlationId.
         */
        public void finished() {
            myProgress.eventDataReceiving(1);
            myDone.eventDataReceived(getEvent());
            myReceivedStackEntries.clear();
            mySize = 0;
            myTotalExpectedStackEntries = 0;
        }

        private StackEntryBase[] getEvent() {
            // Chunks may arrive in any order, so they are sorted by id first. For example, chunks
            // 2, 0 and 1 are concatenated as 0, 1, 2.
            Collections.sort(myReceivedStackEntries, (pair1, pair2) -> pair1.getFirst().compareTo(pair2.getFirst()));
            List<StackEntryBase> entries = ContainerUtil.concat(myReceivedStackEntries, pair -> Arrays.asList(pair.getSecond()));
            return entries.toArray(new StackEntryBase[entries.size()]);
        }

        public void setExpectedTotal(int expectedTotal) {
            myTotalExpectedStackEntries = expectedTotal;
        }
    }

    /**
     * Speaks the socket protocol. The first group of constants are request names it emits, and the
     * EVENT_ constants are pushes the server sends, which are handled in `on`.
     */
    private class MyBackendConnection implements IOCallback, Disposable {

        private static final String SESSION_START = "session.start";
        private static final String SESSION_SAVE = "session.save";
        private static final String SESSION_LOAD = "session.load";
        private static final String CONFIG_FILE_CHANGE = "config.file.change";
        private static final String CONFIG_CHANGE = "config.change";
        private static final String BROWSER_EXECUTE = "browser.execute";
        private static final String FILE_CACHE_CLEAR = "file.cache.clear";
        private static final String FILE_DEPENDENCY_GET = "file.dependency.get";
        private static final String EVENT_GET = "event.get";
        private static final String EVENT_GET_CANCEL = "event.get.cancel";
        private static final String FRAGMENT_GET = "fragment.get";
        private static final String EXPRESSION_EVALUATE = "expression.evaluate";
        private static final String FUNCTION_SEARCH = "function.search";
        private static final String INSTRUMENTATION_MAP_GET = "source.instrumentationMap.get";

        private static final String EVENT_SESSION_NEW = "event.session.new";
        private static final String EVENT_SESSION_DISPOSE = "event.session.dispose";
        private static final String EVENT_CONTEXT_NEW = "event.context.new";
        private static final String EVENT_CONTEXT_EXPIRED = "event.context.expired";
        private static final String EVENT_CONTEXT_ACTIVE = "event.context.active";
        private static final String EVENT_CONTEXT_INTERRUPTION = "event.context.interruption";
        private static final String EVENT_FILE_CACHE = "event.file.cache";
        private static final String EVENT_EVENT_METADATA = "event.event.metadata";
        private static final String EVENT_EVENT_DATA = "event.event.data";
        private static final String EVENT_EVENT_DATA_END = "event.event.data.end";
        private SocketIO mySocket;
        private List<NewEventStreamHandler> myNewContextAddedHandlers = new ArrayList<>();
        private List<EventStreamChangedHandler> myContextChangedHandlers = new ArrayList<>();
        private List<EventMetadataReceivedHandler> myExpectedEventMetadataReceivedHandlers = new ArrayList<>();
        /**
         * Delegates queued by runWhenConnectionIsOpen while closed, run and cleared on the next
         * open.
         */
        private List<Runnable> myStartDelegates = new ArrayList<>();
        /**
         * The receiver for the latest getEvent only. Replacing it makes chunks for earlier
         * requests fail the correlationId check.
         */
        private MyEventReceiver myEventReceiver;
        /**
         * The configuration JSON that is sent with session.start when the server announces a new
         * session.
         */
        private JSONObject myConfig;

        private MyBackendConnection(JSONObject config) {
            myConfig = config;
        }

        /**
         * Each call creates a new socket to the loopback address on the configuration's proxy
         * port. Queued start delegates run right after connect is called and are then dropped from
         * the queue.
         */
        public void open() throws MalformedURLException {
            try {
                mySocket = new SocketIO("http://127.0.0.1:" + myConfiguration.getProxyPort());
                mySocket.connect(this);

                // Turns off the io.socket java.util.logging output.
                java.util.logging.Logger.getLogger("io.socket").setLevel(Level.OFF);

                for (Runnable delegate : myStartDelegates) {
                    delegate.run();
                }
                myStartDelegates.clear();
            } catch (Exception e) {
                handleConnectionError(e);
            }
        }

        @Override
        public void onDisconnect() {

        }

        @Override
        public void onConnect() {

        }

        @Override
        public void onMessage(String s, IOAcknowledge ioAcknowledge) {

        }

        @Override
        public void onMessage(JSONObject jsonObject, IOAcknowledge ioAcknowledge) {

        }

        /**
         * Dispatches by event name. A missing or non-object payload becomes an empty JSONObject,
         * so a required getString throws JSONException, which ends in handleConnectionError
         * instead of escaping the callback.
         */
        @Override
        public void on(String event, IOAcknowledge acknowledge, Object... args) {
            try {
                JSONObject incomingJson = getJsonObject(args);
                if (event.equals(EVENT_SESSION_NEW)) {
                    mySocket.emit(SESSION_START, responseObjects -> {
                        LOG.info("session started");
                    }, myConfig);
                } else if (event.equals(EVENT_SESSION_DISPOSE)) {
                    LOG.info("session disposed");
                } else if (event.equals(EVENT_CONTEXT_NEW)) {
                    if (!myNewContextAddedHandlers.isEmpty()) {
                        // id and agent are required, while doc and referrer fall back to an empty
                        // string when absent.
                        String id = incomingJson.getString("id");
                        String doc = incomingJson.optString("doc");
                        String agent = incomingJson.getString("agent");
                        String referrer = incomingJson.optString("referrer");
                        ApplicationManager.getApplication().invokeLater(() -> {
                            for (NewEventStreamHandler handler : myNewContextAddedHandlers) {
                                // A context is built, passed to the listener and cached once per
                                // listener, so the cache receives the same id repeatedly.
                                ContextMetadata context = new ContextMetadata(id, doc, agent, referrer);
                                handler.newEventStreamAdded(context);
                                myCache.putContextMetadata(context);
                            }
                        });
                    }
                } else if (event.equals(EVENT_CONTEXT_INTERRUPTION) || event.equals(EVENT_CONTEXT_EXPIRED) || event.equals(EVENT_CONTEXT_ACTIVE)) {
                    if (!myContextChangedHandlers.isEmpty()) {
                        String id = incomingJson.getString("id");
                        ApplicationManager.getApplication().invokeLater(() -> {
                            for (EventStreamChangedHandler handler : myContextChangedHandlers) {
                                // Interruption maps to INTERRUPTED, expiry to EXPIRED, and
                                // activation to ACTIVATED.
                                handler.eventStreamChanged(id, event.equals(EVENT_CONTEXT_INTERRUPTION) ? EventStreamChangeType.INTERRUPTED : event.equals(EVENT_CONTEXT_EXPIRED) ? EventStreamChangeType.EXPIRED : EventStreamChangeType.ACTIVATED);
                            }
                        });
                    }
                } else if (event.equals(EVENT_FILE_CACHE)) {
                    fileCached(incomingJson.getString("url"));
                } else if (event.equals(EVENT_EVENT_METADATA)) {
                    // New event metadata expires both the stream-wide dependency graph (empty
                    // name, no event id) and the graph for this event, so the next
                    // getFileDependencyVirtualFile asks the server again.
                    EventMetadataExtended eventMetadata = JsonSerialization.deserializeEventMetadataExtended(incomingJson, myCache);
                    FileDependencyVirtualFile appDependencyFile = myCache.getFileDependencyVirtualFile(new FileDependencyRequest(eventMetadata.getStreamId(), ""));
                    FileDependencyVirtualFile eventDependencyFile = myCache.getFileDependencyVirtualFile(new FileDependencyRequest(eventMetadata.getStreamId(), "", eventMetadata.getEventId()));
                    if (appDependencyFile != null) {
                        appDependencyFile.setExpired();
                    }
                    if (eventDependencyFile != null) {
                        eventDependencyFile.setExpired();
                    }
                    ApplicationManager.getApplication().invokeLater(() -> {
                        if (!myExpectedEventMetadataReceivedHandlers.isEmpty()) {
                            for (EventMetadataReceivedHandler handler : myExpectedEventMetadataReceivedHandlers) {
                                handler.eventMetadataReceived(eventMetadata);
                            }
                        }
                    });
                } else if (event.equals(EVENT_EVENT_DATA) || event.equals(EVENT_EVENT_DATA_END)) {
                    // The correlationId is checked before deserializing and again on the event
                    // dispatch thread, because a newer getEvent may replace myEventReceiver in
                    // between. Data for any other request is dropped.
                    String correlationId = incomingJson.getString("correlationId");
                    if (event.equals(EVENT_EVENT_DATA) && isExpectingEvent(correlationId)) {
                        StackEntryBase[] receivedEntries = JsonSerialization.deserializeStackBaseEntries(incomingJson, myCache);
                        int chunkId = incomingJson.getInt("chunkId");
                        ApplicationManager.getApplication().invokeLater(() -> {
                            if (isExpectingEvent(correlationId)) {
                                myEventReceiver.addEventChunk(chunkId, receivedEntries);
                            }
                        });
                    } else if (event.equals(EVENT_EVENT_DATA_END) && isExpectingEvent(correlationId)) {
                        ApplicationManager.getApplication().invokeLater(() -> {
                            if (isExpectingEvent(correlationId)) {
                                myEventReceiver.finished();
                            }
                        });
                    }
                }
            } catch (Exception e) {
                handleConnectionError(e);
            }
        }

        private boolean isExpectingEvent(String correlationId) {
            return myEventReceiver != null && myEventReceiver.isExpectingEvent(correlationId);
        }

        @Override
        public void onError(SocketIOException e) {
            handleConnectionError(e);
        }

        /**
         * Uses the first argument when it is a JSONObject, and otherwise returns an empty object.
         */
        private JSONObject getJsonObject(Object... args) {
            if (args.length > 0 && args[0] instanceof JSONObject) {
                return (JSONObject) args[0];
            } else {
                return new JSONObject();
            }
        }

        /**
         * Safe to call before open, since it does nothing while no socket exists.
         */
        public void close() {
            if (mySocket != null) {
                mySocket.disconnect();
            }
        }

        @Override
        public void dispose() {
            close();
        }

        /**
         * The receiver is replaced before the socket check, which cuts off chunks from any earlier
         * request. Instrumentation maps for the event's files are loaded first, and then event.get
         * is emitted with compact set and the request id as correlationId. The acknowledgement's
         * first argument is parsed as the expected entry total.
         */
        public String getEvent(@NotNull EventMetadataExtended eventMetadata, @NotNull EventDataReceivingHandler progress, @NotNull EventDataReceivedHandler done) throws JSONException {
            myEventReceiver = new MyEventReceiver(progress, done);
            if (mySocket == null) {
                return null;
            }
            // Captured locally so that the acknowledgement sets the total on this request's
            // receiver even if the field has been replaced by then.
            MyEventReceiver receiver = myEventReceiver;
            String requestId = receiver.getRequestId();
            Runnable getEventData = () -> {
                // This and the acknowledgement check let a cancel that arrives during map loading,
                // or before the reply, skip the rest of the work.
                if (myCache.isRequestCancelled(requestId)) {
                    return;
                }
                try {
                    JSONObject json = JsonSerialization.serializeEventMetadata(eventMetadata);
                    json.put("compact", true);
                    json.put("correlationId", requestId);
                    mySocket.emit(EVENT_GET, objects -> {
                        if (myCache.isRequestCancelled(requestId)) {
                            return;
                        }
                        try {
                            receiver.setExpectedTotal(Integer.parseInt(objects[0].toString()));
                        } catch (Exception ex) {
                            handleConnectionError(ex);
                        }
                    }, json);
                } catch (Exception e) {
                    handleConnectionError(e);
                }
            };
            ensureFileDataLoaded(eventMetadata.getFileIds(), getEventData);
            return requestId;
        }

        /**
         * Only ids without a cached map are requested. For example, with fileIds [a, b] and [a]
         * already loaded, the request carries [b]. The reply's keys are code element ids, apart
         * from functionsInFile, which is removed before parsing. All requested ids are then marked
         * loaded and the continuation runs. When nothing is missing, the continuation runs
         * synchronously.
         */
        public void ensureFileDataLoaded(@NotNull String[] fileIds, @NotNull Runnable runWhenFileDataLoaded) {
            List<String> fileIdList = Arrays.asList(fileIds);
            JSONArray fileIdsToLoadMapFor = new JSONArray(ContainerUtil.subtract(fileIdList, Arrays.asList(myCache.getFileIdsWithLoadedInstrumentationMap())));
            if (fileIdsToLoadMapFor.length() > 0) {
                mySocket.emit(INSTRUMENTATION_MAP_GET, objects -> {
                    try {
                        JSONObject incomingJson = getJsonObject(objects);
                        incomingJson.remove("functionsInFile");
                        for (Object key : (Iterable<Object>) () -> incomingJson.keys()) {
                            myCache.putCodeElementId(key.toString(), StaticCodeElementParser.parseCodeElement(incomingJson.getString(key.toString()), myCache));
                        }
                        myCache.addFileIdsWithLoadedInstrumentationMap(fileIdList);
                        runWhenFileDataLoaded.run();
                    } catch (Exception e) {
                        handleConnectionError(e);
                    }
                }, fileIdsToLoadMapFor);
            } else {
                runWhenFileDataLoaded.run();
            }
        }

        /**
         * fileId may be null. getTracedSourceFile passes null when the source file is already
         * cached. The reply's optional source object and its stack entries are passed to done
         * together.
         */
        public void getFragment(@NotNull EventMetadata eventMetadata, @NotNull Integer[] ids, String fileId, @NotNull FragmentReceivedHandler done) throws JSONException {
            if (mySocket == null) {
                return;
            }
            JSONObject json = JsonSerialization.serializeEventMetadata(eventMetadata);
            json.put("fileId", fileId);
            json.put("ids", new JSONArray(ids));
            mySocket.emit(FRAGMENT_GET, objects -> {
                try {
                    JSONObject responseJson = getJsonObject(objects);
                    SourceFile file = JsonSerialization.deserializeSourceFile(responseJson.optJSONObject("source"));
                    StackEntryBase[] entries = JsonSerialization.deserializeStackBaseEntries(responseJson, myCache);
                    done.fragmentReceived(file, entries);
                } catch (Exception e) {
                    handleConnectionError(e);
                }
            }, json);
        }

        /**
         * The result is deserialized and handed to the consumer on the socket acknowledgement.
         */
        private void evaluateExpression(@NotNull ExpressionEvaluationRequest request, Consumer<ExpressionEvaluationResult> expressionEvaluationResultConsumer) {
            if (mySocket == null) {
                return;
            }
            JSONObject json = JsonSerialization.serializeExpressionEvaluationRequest(request);
            mySocket.emit(EXPRESSION_EVALUATE, objects -> expressionEvaluationResultConsumer.consume(JsonSerialization.deserializeExpressionEvaluationResult(getJsonObject(objects))), json);
        }

        /**
         * The result is deserialized and handed to the consumer on the socket acknowledgement.
         */
        public void searchFunction(@NotNull TraceSearchRequest request, @NotNull Consumer<TraceSearchResult> searchResultConsumer) {
            if (mySocket == null) {
                return;
            }
            JSONObject json = JsonSerialization.serializeFunctionSearchRequest(request);
            mySocket.emit(FUNCTION_SEARCH, objects -> searchResultConsumer.consume(JsonSerialization.deserializeFunctionSearchResult(getJsonObject(objects))), json);
        }

        /**
         * A file attached to the request is updated in place. Otherwise a new file is created and
         * cached under the request, and for an event-scoped request it gets a filter keeping only
         * nodes used in that event.
         */
        public void getFileDependencyGraph(@NotNull FileDependencyRequest request, @NotNull Consumer<FileDependencyVirtualFile> fileDependencyGraphConsumer) {
            if (mySocket == null) {
                return;
            }
            JSONObject json = JsonSerialization.serializeFileDependencyRequest(request);
            mySocket.emit(FILE_DEPENDENCY_GET, objects -> {
                FileDependencyGraph dependencyGraph = JsonSerialization.deserializeFileDependencyGraph(getJsonObject(objects), myCache, request.getStreamId());
                assert dependencyGraph != null;
                FileDependencyVirtualFile file = request.getFileToUpdate();
                if (file != null) {
                    file.update(dependencyGraph);
                } else {
                    file = new FileDependencyVirtualFile(dependencyGraph, request.getName());
                    myCache.putFileDependencyVirtualFile(request, file);
                    if (request.getEventId() != null) {
                        file.addNodeFilter(node -> node != null && node.isUsedInEvent(request.getEventId()));
                    }
                }
                fileDependencyGraphConsumer.consume(file);
            }, json);
        }

        public void onNewEvent(@NotNull EventMetadataReceivedHandler done) {
            myExpectedEventMetadataReceivedHandlers.add(done);
        }

        public void onNewContext(NewEventStreamHandler onNewContext) {
            myNewContextAddedHandlers.add(onNewContext);
        }

        public void onContextChanged(@NotNull EventStreamChangedHandler onContextChanged) {
            myContextChangedHandlers.add(onContextChanged);
        }

        public void clearFileCache(String url) {
            mySocket.emit(FILE_CACHE_CLEAR, url);
        }

        public void stopGettingEvent(String requestId) {
            mySocket.emit(EVENT_GET_CANCEL, requestId);
        }

        /**
         * A deleted config file arrives here with a null path, which org.json's put leaves out of
         * the object. The reload flag is true only for content changes.
         */
        public void updateConfigFile(String path, boolean reload) {
            JSONObject json = new JSONObject();
            try {
                json.put("path", path);
                json.put("reload", reload);
            } catch (JSONException ignore) {
            }
            mySocket.emit(CONFIG_FILE_CHANGE, json);
        }

        public boolean isOpen() {
            return mySocket != null && mySocket.isConnected();
        }

        /**
         * The settings are sent now if the socket is connected, and otherwise queued until the
         * next open.
         */
        public void applyConfig(TraceSettings config) {
            runWhenConnectionIsOpen(() -> {
                mySocket.emit(CONFIG_CHANGE, JsonSerialization.serializeConfig(config));
            });
        }

        public void executeInBrowser(EventStreamCommand command) {
            mySocket.emit(BROWSER_EXECUTE, JsonSerialization.serializeEventStreamCommand(command));
        }

        /**
         * The acknowledgement's file field is passed on only when it is non-empty.
         */
        public void saveTrace(TraceSavedHandler saved) {
            mySocket.emit(SESSION_SAVE, objects -> {
                try {
                    JSONObject json = getJsonObject(objects);
                    String file = json.optString("file");
                    if (!StringUtil.isEmpty(file)) {
                        saved.traceSaved(file);
                    }
                } catch (Exception e) {
                    handleConnectionError(e);
                }
            });
        }

        /**
         * A missing id in the reply becomes an empty string before the handler is called.
         */
        public void loadTrace(String trace, TraceLoadedHandler onTraceLoaded) {
            mySocket.emit(SESSION_LOAD, objects -> {
                JSONObject json = getJsonObject(objects);
                String traceId = StringUtil.notNullize(json.optString("id"));

                onTraceLoaded.traceLoaded(traceId);
            }, trace);
        }

        /**
         * Queued delegates run in open() right after connect is called, and are dropped after that
         * single run.
         */
        private void runWhenConnectionIsOpen(Runnable delegate) {
            if (isOpen()) {
                delegate.run();
            } else {
                myStartDelegates.add(delegate);
            }
        }
    }

    /**
     * Receives the parsed source object and the stack entries from a fragment.get reply.
     */
    private interface FragmentReceivedHandler {
        void fragmentReceived(SourceFile source, StackEntryBase[] entries);
    }
}
