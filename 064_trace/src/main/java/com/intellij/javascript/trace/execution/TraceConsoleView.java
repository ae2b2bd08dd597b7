/*
 * Combines a trace panel, a plain text console and a server log view into one run console. Most
 * ConsoleView calls go to the inner text console, while the trace panel is the visible and
 * focusable component. Callers construct the view, then call initUI, then buildUi, which adds the
 * trace tab as group 1 and the server log tab as group 2. Session callbacks close open trace and
 * diagram files when the session stops, and rename the trace tab when a trace loads. Output from
 * the session's process handler streams into the server log tab, and stderr output also makes that
 * tab raise an alert.
 */
package com.intellij.javascript.trace.execution;

import com.intellij.execution.actions.StopProcessAction;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.filters.TextConsoleBuilderImpl;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.testframework.DeferingPrinter;
import com.intellij.execution.testframework.HyperLink;
import com.intellij.execution.testframework.Printable;
import com.intellij.execution.testframework.Printer;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.execution.ui.ExecutionConsoleEx;
import com.intellij.execution.ui.ObservableConsoleView;
import com.intellij.execution.ui.RunnerLayoutUi;
import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.icons.AllIcons;
import com.intellij.ide.HelpIdProvider;
import com.intellij.javascript.trace.TraceBundle;
import com.intellij.javascript.trace.execution.actions.CloseAllDiagramFilesAction;
import com.intellij.javascript.trace.execution.actions.CloseAllTraceFilesAction;
import com.intellij.javascript.trace.execution.common.TraceLoadedHandler;
import com.intellij.javascript.trace.execution.common.TraceSession;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.content.Content;

import icons.SpyJSIcons;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TraceConsoleView implements ConsoleView, ObservableConsoleView, HelpIdProvider, ExecutionConsoleEx {

    /**
     * Hyperlinks go to this deferring printer and not to the inner console; printNew skips
     * printing when the printer is null.
     */
    private Printer myPrinter;
    private ConsoleView myConsole;
    private TraceConsoleProperties myProperties;
    private final TraceSession myTraceSession;
    private final ExecutionEnvironment myEnvironment;
    private TracePanel myTracePanel;
    private TraceServerLogComponent myTraceServerLogComponent;
    /**
     * Set only by registerTraceTab. The trace-loaded handler writes to it, so buildUi has to run
     * before a trace with a non-empty id loads.
     */
    private Content myConsoleContent;

    public TraceConsoleView(TraceConsoleProperties properties,
                            TraceSession traceSession, ExecutionEnvironment environment) {
        this.myProperties = properties;
        this.myTraceSession = traceSession;
        this.myEnvironment = environment;
        // The panel is what getComponent and getPreferredFocusableComponent return, and it is also
        // the body of the trace tab.
        this.myTracePanel = new TracePanel(myProperties.getConfiguration(),
                myEnvironment, myTraceSession, myProperties, this);
        myConsole = new TextConsoleBuilderImpl(properties.getProject()).getConsole();
        myPrinter = new DeferingPrinter();
        // With this view as parent, Disposer disposes the inner console along with the view. The
        // view's own dispose method does nothing.
        Disposer.register(this, myConsole);
        myTraceSession.onSessionStopped(() -> {
            // The two flags are checked separately, so a single stop can close trace files,
            // diagram files, both or neither.
            if (myProperties.needToCloseTraceFilesOnSessionStop())
                CloseAllTraceFilesAction.execute(myProperties.getProject());
            if (myProperties.needToCloseDiagramFilesOnSessionStop())
                CloseAllDiagramFilesAction.execute(myProperties.getProject());
        });
        myTraceSession.onTraceLoaded(new TraceLoadedHandler() {
            @Override
            public void traceLoaded(@NotNull String traceId) {
                // An empty id leaves the current tab title as it is. An id such as "abc" is
                // formatted into the bundle's loaded-header pattern, and the result becomes the
                // title.
                if (!StringUtil.isEmpty(traceId)) {
                    myConsoleContent.setDisplayName(
                            String.format(TraceBundle.message("console.trace.header.loaded"), traceId));
                }
            }
        });
    }

    public void initUI() {
        myTracePanel.initUI();
        // The panel is registered for disposal only after its UI has been built.
        Disposer.register(this, myTracePanel);
    }

    @Override
    public void print(@NotNull String text, @NotNull ConsoleViewContentType contentType) {
        // Plain text goes to the inner console.
        myConsole.print(text, contentType);
    }

    @Override
    public void clear () {
        myConsole.clear();
        // The log component is null until buildUi has run registerProxyTab, which is why it is
        // checked here.
        if (myTraceServerLogComponent != null) myTraceServerLogComponent.clear();
    }

    @Override
    public void scrollTo(int offset) {
        myConsole.scrollTo(offset);
    }

    @Override public void attachToProcess(ProcessHandler processHandler) {
        myConsole.attachToProcess(processHandler);
    }

    /**
     * Pausing is not supported: canPause and isOutputPaused both return false, and setOutputPaused
     * throws.
     */
    @Override public boolean isOutputPaused() {
        return false;
    }

    @Override
    public void setOutputPaused(boolean value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasDeferredOutput() {
        return myConsole.hasDeferredOutput();
    }

    @Override
    public void performWhenNoDeferredOutput(@NotNull Runnable runnable) {
        myConsole.performWhenNoDeferredOutput(runnable);
    }

    @Override
    public void addMessageFilter(@NotNull Filter filter) {
        myConsole.addMessageFilter(filter);
    }

    public void printHyperlink(@NotNull String hyperlinkText, HyperlinkInfo info) {
        // The link is wrapped as a HyperLink printable and handed to myPrinter; the inner text
        // console never sees it.
        printNew(new HyperLink(hyperlinkText, info));
    }

    private void printNew(Printable printable) {
        if (myPrinter != null) {
            myPrinter.onNewAvailable(printable);
        }
    }

    @Override
    public int getContentSize() {
        return myConsole.getContentSize();
    }

    @Override
    public boolean canPause() {
        return false;
    }

    @NotNull
    @Override
    public AnAction[] createConsoleActions() {
        return AnAction.EMPTY_ARRAY;
    }

    @Override
    public void allowHeavyFilters() {
    }

    @Override
    public JComponent getComponent() {
        return myTracePanel;
    }

    @Override
    public JComponent getPreferredFocusableComponent() {
        return myTracePanel;
    }

    @Nullable
    @Override
    public String getHelpId() {
        return "reference.tool.window.spyjs";
    }

    @Override
    public void setHelpId(@NotNull String helpId) {
        myConsole.setHelpId(helpId);
    }

    @Override
    public void addChangeListener(@NotNull ChangeListener listener, @NotNull Disposable parent) {
        ((ObservableConsoleView)myConsole).addChangeListener(listener, parent);
    }

    /**
     * Tabs are registered in order, trace first and server log second, and each gets its own
     * content group index.
     */
    public void buildUi(final RunnerLayoutUi layoutUi) {
        registerTraceTab(layoutUi);
        registerProxyTab(layoutUi);

    }

    private void registerTraceTab(final RunnerLayoutUi layoutUi) {
        layoutUi.getOptions().setMinimizeActionEnabled(false);
        // The content id is a fixed string and the tab title starts as the plain trace header.
        // traceLoaded replaces that title once a trace id is known.
        myConsoleContent = layoutUi.createContent(
                "ConsoleContent", getComponent(),
                TraceBundle.message("console.trace.header"),
                SpyJSIcons.Spy_js_run, getPreferredFocusableComponent());
        layoutUi.addContent(myConsoleContent, 1, PlaceInGrid.bottom, false);
        // The tab cannot be closed, which keeps myConsoleContent valid for later renames.
        myConsoleContent.setCloseable(false);
    }

    private void registerProxyTab(final RunnerLayoutUi layoutUi) {
        // The stop action is bound to the session's process handler, so triggering it from the log
        // tab stops the session's process.
        myTraceServerLogComponent = new TraceServerLogComponent(myEnvironment.getProject(), this,
                new StopProcessAction(TraceBundle.message("console.server.label.stop"),
                        TraceBundle.message("console.server.description.stop"),
                        myTraceSession.getProcessHandler()));
        layoutUi.getOptions().setMinimizeActionEnabled(false);
        // The tab title depends on the session kind: one header is used for Node.js sessions and
        // another for all others.
        Content consoleContent = layoutUi.createContent(TraceBundle.message("console.server.consoleContentId"),
                myTraceServerLogComponent,
                myTraceSession.isNodeJsSession() ?
                        TraceBundle.message("console.server.node.header") :
                        TraceBundle.message("console.server.header"),
                AllIcons.Debugger.Console,
                getPreferredFocusableComponent());
        layoutUi.addContent(consoleContent, 2, PlaceInGrid.bottom, false);
        consoleContent.setCloseable(false);
        // Each chunk of process output goes to the log component with a content type mapped from
        // its output key, so stdout and stderr keep distinct styling.
        myTraceSession.getProcessHandler().addProcessListener(new ProcessAdapter() {
            @Override
            public void onTextAvailable(@NotNull ProcessEvent event, @NotNull Key outputType) {
                String text = event.getText();
                myTraceServerLogComponent.print(text, ConsoleViewContentType.getConsoleViewType(outputType));
                if (outputType.equals(ProcessOutputTypes.STDERR)) {
                    // The alert is posted through invokeLater because onTextAvailable can be
                    // called off the event thread. ModalityState.any lets the alert fire even
                    // while a modal dialog is open.
                    ApplicationManager.getApplication()
                            .invokeLater(consoleContent::fireAlert, ModalityState.any());
                }
            }
        });
    }

    @Nullable
    @Override
    public String getExecutionConsoleId() {
        return null;
    }

    @Override
    public void dispose() {
    }

    public TracePanel getTracePanel() {
        return myTracePanel;
    }
}
