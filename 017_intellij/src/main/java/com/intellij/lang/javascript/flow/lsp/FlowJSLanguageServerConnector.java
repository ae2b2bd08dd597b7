/*
 * Starts the flow executable in its "lsp" mode in the directory of the flow config and talks to it
 * as a language server over its stdin and stdout using LSP4J JSON-RPC. connect only creates the
 * process handler. awaitReadyNotification must follow with that same handler: it builds the
 * JSON-RPC proxy, attaches a stdout listener that turns output chunks into messages, starts
 * reading and sends initialize. It then waits for the reply. The proxy is kept in myServer for
 * getServer, and a missing executable is recorded in myInitializeError for getInitializeError.
 */
package com.intellij.lang.javascript.flow.lsp;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.lang.javascript.flow.FlowJSSettings;
import com.intellij.lang.javascript.flow.FlowJSSettingsManager;
import com.intellij.lang.javascript.flow.flowconfig.FlowJSConfig;
import com.intellij.lang.javascript.service.JSLanguageServiceQueue;
import com.intellij.lang.javascript.service.protocol.JSLanguageServiceConnector;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;

import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.InitializeParams;
import org.eclipse.lsp4j.jsonrpc.MessageConsumer;
import org.eclipse.lsp4j.jsonrpc.RemoteEndpoint;
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod;
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler;
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageConsumer;
import org.eclipse.lsp4j.jsonrpc.messages.Message;
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage;
import org.eclipse.lsp4j.jsonrpc.services.ServiceEndpoints;
import org.eclipse.lsp4j.services.LanguageServer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlowJSLanguageServerConnector implements JSLanguageServiceConnector {
    @NotNull
    protected final Project myProject;

    @NotNull
    private final FlowJSConfig myConfig;

    @NotNull
    private final FlowJSLanguageClient myLanguageClient;

    /**
     * Set only when no flow executable is configured, just before createCommandLine throws, so the
     * caller can still read the reason after connect fails.
     */
    @Nullable
    private String myInitializeError;

    /**
     * Null until awaitReadyNotification runs. It is assigned before initialize is sent, so it
     * stays set even when the server never answers in time.
     */
    @Nullable
    private LanguageServer myServer;

    public FlowJSLanguageServerConnector(@NotNull Project project,
                                         @NotNull FlowJSConfig config,
                                         @NotNull FlowJSLanguageClient languageClient) {
        myProject = project;
        myConfig = config;
        myLanguageClient = languageClient;
    }

    @NotNull
    private GeneralCommandLine createCommandLine() {
        FlowJSSettings.FlowJSExecutable executable = getFlowExecutable();
        // Null here means the project settings name no flow executable, so no process can be
        // started.
        if (executable == null) {
            myInitializeError = "Can't find flow executable";
            throw new RuntimeException(myInitializeError);
        }

        GeneralCommandLine commandLine = executable.createCommandLine(myProject);
        commandLine.addParameter("lsp");
        // The process runs in the directory holding the flow config, which is the same directory
        // sent as the root URI in initialize.
        commandLine.setWorkDirectory(myConfig.getConfigDirectory().getPath());

        return commandLine;
    }

    @Nullable
    @Override
    public ProcessHandler connect() throws Exception {
        GeneralCommandLine commandLine = createCommandLine();
        // The process is created but its output is not read until startNotify is called in
        // awaitReadyNotification.
        return new OSProcessHandler(commandLine);
    }

    @Override
    public boolean awaitReadyNotification(@NotNull ProcessHandler _processHandler) {
        // The cast holds only for the handler created by connect.
        OSProcessHandler processHandler = (OSProcessHandler)_processHandler;
        final LanguageServer server = createLanguageServer(processHandler);
        myServer = server;

        // Reading starts only after createLanguageServer has added the stdout listener, so no
        // early server output misses the parser.
        processHandler.startNotify();

        final CountDownLatch latch = new CountDownLatch(1);

        final InitializeParams initializeParams = new InitializeParams();
        initializeParams.setRootUri(Paths.get(myConfig.getConfigDirectory().getPath()).toUri().toString());

        // The latch is released only on a successful result. A failed future leaves it closed, so
        // the wait below runs out and returns false.
        server.initialize(initializeParams).thenAccept(initializeResult -> {
            latch.countDown();
        });

        try {
            // Waits at most 30 seconds and returns whether the server answered in time.
            return latch.await(30, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            JSLanguageServiceQueue.LOGGER.debug("Process interrupted while waiting for 'initialize' response.");
            return false;
        }
    }

    @NotNull
    private LanguageServer createLanguageServer(OSProcessHandler processHandler) {
        // Server and client method tables are merged so the handler can decode both replies to our
        // requests and requests or notifications sent by the server; client entries with the same
        // name replace the server's.
        final Map<String, JsonRpcMethod> supportedMethods = new LinkedHashMap<>(ServiceEndpoints.getSupportedMethods(LanguageServer.class));
        supportedMethods.putAll(ServiceEndpoints.getSupportedMethods(myLanguageClient.getClass()));

        final MessageJsonHandler jsonHandler = new MessageJsonHandler(supportedMethods);
        // Every outgoing message is serialized to the process's stdin.
        MessageConsumer outGoingMessageStream = new StreamMessageConsumer(processHandler.getProcessInput(), jsonHandler);

        // The logging wrapper is chosen once, when the server is created: with trace enabled each
        // message is logged as full JSON, otherwise only request method names at debug level.
        if (JSLanguageServiceQueue.LOGGER.isDebugEnabled()) {
            MessageConsumer baseStream = outGoingMessageStream;
            outGoingMessageStream = message -> {
                if (!JSLanguageServiceQueue.LOGGER.isTraceEnabled() && message instanceof RequestMessage) {
                    JSLanguageServiceQueue.LOGGER.debug("Request method: " + ((RequestMessage)message).getMethod());
                }
                if (JSLanguageServiceQueue.LOGGER.isTraceEnabled()) {
                    JSLanguageServiceQueue.LOGGER.trace("Request: " + jsonHandler.serialize(message));
                }
                baseStream.consume(message);
            };
        }

        // Incoming requests and notifications are routed to the language client, and outgoing
        // traffic goes to the process stream. Giving the endpoint to the handler as method
        // provider lets it find the expected result type of a response from its pending request.
        RemoteEndpoint serverEndpoint = new RemoteEndpoint(outGoingMessageStream, ServiceEndpoints.toEndpoint(myLanguageClient));
        jsonHandler.setMethodProvider(serverEndpoint);

        // Each call on the proxy becomes a message on the outgoing stream; its future completes
        // when the matching response reaches serverEndpoint.consume below.
        LanguageServer remoteProxy = ServiceEndpoints.toServiceObject(serverEndpoint, LanguageServer.class);

        processHandler.addProcessListener(new ProcessAdapter() {
            // Collects the text of a message that arrives in more than one stdout chunk.
            private final StringBuilder myPendingText = new StringBuilder();

            @Override
            public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
                // Only stdout is parsed; stderr and system output are ignored.
                if (outputType == ProcessOutputTypes.STDOUT) {
                    String text = event.getText();
                    // A new message header means any collected text cannot be completed.
                    if (text.startsWith("Content-Length:")) {
                        myPendingText.setLength(0);
                    }
                    // A message starts with a chunk beginning with '{' and is collected until it
                    // parses. All other output is dropped.
                    if (text.startsWith("{") || myPendingText.length() > 0) {
                        myPendingText.append(text);
                        Message message;
                        try {
                            // A parse failure means the message is incomplete, so the text is kept
                            // and the next chunk is appended. For example, the chunks
                            // {"jsonrpc":"2.0", and "id":1,"result":{}} fail to parse alone but
                            // parse once joined.
                            message = jsonHandler.parseMessage(myPendingText.toString());
                        }
                        catch (RuntimeException e) {
                            return;
                        }
                        // Cleared before dispatch so the next message starts from an empty buffer.
                        myPendingText.setLength(0);
                        serverEndpoint.consume(message);
                    }
                }
            }
        });

        return remoteProxy;
    }

    @Nullable
    @Override
    public String getInitializeError() {
        return myInitializeError;
    }

    @Nullable
    LanguageServer getServer() {
        return myServer;
    }

    @Nullable
    private FlowJSSettings.FlowJSExecutable getFlowExecutable() {
        final FlowJSSettings flowSettings = FlowJSSettingsManager.getInstance(myProject).getRawSettings();
        return flowSettings.getFlowExecutable();
    }
}
