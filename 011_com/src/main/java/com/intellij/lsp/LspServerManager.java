/*
 * Tracks which language servers serve each file open in a project and keeps those servers started,
 * informed of the file and stopped when no longer needed. Three concurrent maps form a cache
 * chain: file to descriptors (from providers registered for the file's languages), file to
 * servers, and descriptor to one shared server instance. Editor open and close events and provider
 * add or remove events drive servers through start, fileOpened, fileClosed and stop. Incoming
 * diagnostics queue a merged highlighting restart, after which getDiagnostics collects highlights
 * from the file's servers. A nested document listener forwards edits to servers that have the file
 * open, in every non-default project containing it.
 */
package com.intellij.lsp;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.injected.editor.DocumentWindow;
import com.intellij.lang.Language;
import com.intellij.lang.LanguageExtension;
import com.intellij.lsp.methods.DidChangeMethod;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.extensions.ExtensionPoint;
import com.intellij.openapi.extensions.ExtensionPointListener;
import com.intellij.openapi.extensions.PluginDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectLocator;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.KeyedLazyInstance;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.update.MergingUpdateQueue;
import com.intellij.util.ui.update.Update;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LspServerManager
        implements FileEditorManagerListener, ExtensionPointListener<KeyedLazyInstance<LspServerSupportProvider>>, Disposable {
    /**
     * Providers on this point supply server descriptors. The constructor listens on it so that
     * providers added or removed at runtime update the open files, and Starter skips creating the
     * manager when it has no extensions.
     */
    static final LanguageExtension<LspServerSupportProvider> EP = new LanguageExtension<>(
            "com.intellij.lsp.serverSupportProvider");
    private static final Logger LOG = Logger.getInstance(LspServerManager.class);
    @NotNull
    private final Project myProject;
    @NotNull
    private final PsiManager myPsiManager;
    @NotNull
    private final Map<VirtualFile, Set<LspServerDescriptor>> myFileToDescriptorMap = new ConcurrentHashMap<>();
    @NotNull
    private final Map<VirtualFile, Set<LspServer>> myFileToServerMap = new ConcurrentHashMap<>();
    @NotNull
    private final Map<LspServerDescriptor, LspServer> myDescriptorToServerMap = new ConcurrentHashMap<>();
    @NotNull
    private final MergingUpdateQueue myHighlightingQueue;

    public LspServerManager(@NotNull Project project) {
        myProject = project;
        myPsiManager = PsiManager.getInstance(project);
        // Merges requests over a 300 ms window, is active at once, is disposed with the project,
        // and runs its updates on the dispatch thread.
        myHighlightingQueue = new MergingUpdateQueue("Highlight restart queue",
                300, true, null, project, null, true);
        FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
        // Files opened before this manager existed are replayed here, because the subscription
        // below only delivers later events.
        for (final VirtualFile openFile : fileEditorManager.getOpenFiles()) {
            fileOpened(fileEditorManager, openFile);
        }
        final MessageBusConnection connect = project.getMessageBus().connect();
        connect.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, this);
        LOG.debug("Initialized manager for " + project);
        // Passing false means providers that are already loaded are not replayed through
        // extensionAdded; getServerDescriptors picks them up lazily instead. The listener goes
        // away when this manager is disposed.
        EP.getPoint().addExtensionPointListener(this, false, this);
    }

    @Override
    public void fileOpened(@NotNull FileEditorManager source, @NotNull final VirtualFile virtualFile) {
        LOG.debug("Opening file: ", virtualFile);
        if (!isFileAcceptable(virtualFile)) {
            return;
        }

        // Only servers that survive getStartedServers are told about the file.
        getStartedServers(virtualFile).forEach(it -> it.fileOpened(virtualFile));
    }

    @NotNull
    private Set<LspServer> getStartedServers(@NotNull VirtualFile virtualFile) {
        final Set<LspServer> servers = getServers(virtualFile);
        boolean restart = false;
        for(Iterator<LspServer> iterator = servers.iterator(); iterator.hasNext();) {
            final LspServer lspServer = iterator.next();
            if (lspServer.isMalfunctioned()) {
                if (LOG.isDebugEnabled())
                    LOG.debug(lspServer + ": skipping server");
                iterator.remove();
            } else if (lspServer.canBeStarted()) {
                if (LOG.isDebugEnabled())
                    LOG.debug(lspServer + ": starting server");
                lspServer.start();
            } else if (!lspServer.isRunning()) {
                restart = true;
                if (LOG.isDebugEnabled())
                    LOG.debug(lspServer + ": cleaning up server");
                stopServerAndCleanup(lspServer);
            }
        }
        if (!restart) {
            return servers;
        }
        // After any cleanup, a filtered copy is returned so that stopped servers still present in
        // the file's set receive no notifications.
        return new HashSet<>(ContainerUtil.filter(getServers(virtualFile), LspServer::isRunning));
    }

    @Override
    public void fileClosed(@NotNull FileEditorManager source, @NotNull VirtualFile virtualFile) {
        if (!isFileAcceptable(virtualFile)) {
            return;
        }

        final FileEditor[] allEditors = source.getAllEditors(virtualFile);
        // Another editor, for example a split view, still shows the file, so its servers and cache
        // entries stay.
        if (allEditors.length > 0) {
            LOG.debug("Do nothing, number of editors for: ", virtualFile, " is ", allEditors.length);
            return;
        }

        LOG.debug("Closing virtualFile ", virtualFile);
        // The servers are captured before both entries are removed, so fileClosed reaches exactly
        // the cached servers. The next open recomputes descriptors from scratch.
        final Set<LspServer> servers = getServers(virtualFile);
        myFileToServerMap.remove(virtualFile);
        myFileToDescriptorMap.remove(virtualFile);
        servers.forEach(it -> it.fileClosed(virtualFile));
    }

    @Override
    public void extensionAdded(@NotNull KeyedLazyInstance<LspServerSupportProvider> extension,
                               @NotNull PluginDescriptor pluginDescriptor) {
        loadProvider(extension.getInstance());
    }

    @Override
    public void extensionRemoved(@NotNull KeyedLazyInstance<LspServerSupportProvider> extension,
                                 @NotNull PluginDescriptor pluginDescriptor) {
        unloadProvider(extension.getInstance());
    }

    /**
     * For every open or cached file, asks the new provider for a descriptor and wires the matching
     * server into that file's sets. It then starts the server and opens the file directly, since
     * no editor event will come for files that are already open.
     */
    public void loadProvider(@NotNull final LspServerSupportProvider provider) {
        if(myProject.isDefault()) return;
        final HashSet<VirtualFile> allFiles = new HashSet<>();
        ContainerUtil.addAll(allFiles, FileEditorManager.getInstance(myProject).getOpenFiles());
        ContainerUtil.addAll(allFiles, myFileToDescriptorMap.keySet());
        allFiles.forEach(file -> {
            if(!isFileAcceptable(file)) return;
            final LspServerDescriptor newDescriptor = provider.getServerDescriptor(myProject, file);
            if(newDescriptor.isEmpty()) return;

            myFileToDescriptorMap.get(file).add(newDescriptor);
            final LspServer newServer = getServer(newDescriptor);
            final Set<LspServer> lspServers = myFileToServerMap.get(file);
            // With no server set cached yet, getServers builds one from descriptors that now
            // include newDescriptor, and getServer yields the same newServer instance into it.
            if(lspServers == null) {
                getServers(file);
            } else {
                lspServers.add(newServer);
            }
            if (newServer.canBeStarted()) {
                newServer.start();
            }
            if (newServer.isRunning()) {
                newServer.fileOpened(file);
            }
        });
    }

    /**
     * Depends on the provider returning a descriptor equal to the earlier one for the same file,
     * because removal from the sets and lookup in the descriptor map go by equality.
     */
    public void unloadProvider(@NotNull LspServerSupportProvider provider) {
        if(myProject.isDefault()) return;
        final HashSet<VirtualFile> allFiles = new HashSet<>();
        ContainerUtil.addAll(allFiles, FileEditorManager.getInstance(myProject).getOpenFiles());
        ContainerUtil.addAll(allFiles, myFileToDescriptorMap.keySet());
        allFiles.forEach(file -> {
            if(!isFileAcceptable(file)) return;
            final LspServerDescriptor descriptor = provider.getServerDescriptor(myProject, file);
            if(descriptor.isEmpty()) return;

            final Set<LspServerDescriptor> descriptors = myFileToDescriptorMap.get(file);
            if (descriptors != null) {
                descriptors.remove(descriptor);
            }
            final LspServer server = getServer(descriptor);
            final Set<LspServer> lspServers = myFileToServerMap.get(file);
            if (lspServers != null && !lspServers.isEmpty()) {
                lspServers.remove(server);
                // The count returned by fileClosed is treated as the number of files still open on
                // the server; at zero, the server is evicted and stopped.
                final int allFilesCount = server.fileClosed(file);
                if (allFilesCount == 0) {
                    myDescriptorToServerMap.remove(descriptor);
                    server.stop(false);
                }
            }
        });
    }

    @NotNull
    private Set<LspServer> getServers(@Nullable VirtualFile file) {
        if (file == null) return Collections.emptySet();
        return myFileToServerMap.computeIfAbsent(file, f -> {
            // Mapping through getServer makes files with equal descriptors share one server.
            return new HashSet<>(ContainerUtil.map(getServerDescriptors(f), this::getServer));
        });
    }

    /**
     * Called when a server reports diagnostics for a file. The check runs under a read action, and
     * the queued update rechecks project disposal and file validity because it runs after the
     * merge delay.
     */
    void diagnosticReceived(@NotNull final VirtualFile virtualFile) {
        LOG.debug("Got diagnostics for " + virtualFile);
        ReadAction.run(() -> {
            if (myProject.isDisposed()) {
                LOG.debug("Project disposed ", myProject);
                return;
            }

            if (!myFileToServerMap.containsKey(virtualFile)) {
                LOG.debug("Looks like file is not opened with us: ", virtualFile);
                return;
            }

            LOG.debug("Queuing highlighting for: " + virtualFile);
            // Updates are identified by the virtual file, so a burst of diagnostics for one file
            // within the window yields a single restart.
            myHighlightingQueue.queue(Update.create(virtualFile, () -> {
                if (myProject.isDisposed()) {
                    LOG.debug("Project disposed in highlighting queue: ", myProject);
                    return;
                }

                if (!virtualFile.isValid()) {
                    LOG.debug("Virtual file was invalidated: ", virtualFile);
                    return;
                }
                final PsiFile psiFile = myPsiManager.findFile(virtualFile);
                if (psiFile == null) {
                    LOG.debug("Unable to find a PsiFile for ", virtualFile);
                    return;
                }

                LOG.debug("Restarting highlighting for a file: ", virtualFile);
                DaemonCodeAnalyzer.getInstance(myProject).restart(psiFile);
            }));

        });
    }

    @NotNull
    List<HighlightInfo> getDiagnostics(@NotNull Document document, @NotNull VirtualFile file) {
        Set<LspServer> servers = myFileToServerMap.get(file);
        if (servers == null || servers.isEmpty()) return Collections.emptyList();
        List<HighlightInfo> highlights = new ArrayList<>();
        servers.forEach(s -> s.processDiagnostics(document, file, highlights::add));
        return highlights;
    }

    /**
     * Only a successful stop evicts the server. If stop returns false, the instance stays cached
     * and getServer keeps returning it.
     */
    void stopServerAndCleanup(@NotNull LspServer serverToStop) {
        LOG.debug(serverToStop + ": got stop server request");
        if (serverToStop.stop(false)) {
            LOG.debug(serverToStop + ": server stopped, removing from cache");
            myDescriptorToServerMap.remove(serverToStop.getDescriptor());
        } else {
            LOG.debug(serverToStop + ": server was not stopped");
        }
    }

    @NotNull
    private Set<LspServerDescriptor> getServerDescriptors(@NotNull VirtualFile file) {
        if(myProject.isDefault()) return Collections.emptySet();
        return myFileToDescriptorMap.computeIfAbsent(file, f -> {
            Set<LspServerDescriptor> newDescriptors = new HashSet<>();
            getProviders(file).forEach(provider -> {
                final LspServerDescriptor descriptor = provider.getServerDescriptor(myProject, file);
                if(!descriptor.isEmpty()) newDescriptors.add(descriptor);
            });
            return newDescriptors;
        });
    }

    @NotNull
    LspServer getServer(@NotNull LspServerDescriptor serverDescriptor) {
        return myDescriptorToServerMap.computeIfAbsent(serverDescriptor, descriptor -> new LspServer(descriptor));
    }

    @NotNull
    private Collection<LspServerSupportProvider> getProviders(@NotNull VirtualFile file) {
        final PsiManager psiManager = PsiManager.getInstance(myProject);
        final FileViewProvider fileViewProvider = psiManager.findViewProvider(file);
        if (fileViewProvider == null) return Collections.emptyList();
        final Collection<Language> fileLanguages = fileViewProvider.getLanguages();
        if (fileLanguages.size() == 1) {
            return LspServerSupportProvider.getProviders(ContainerUtil.getFirstItem(fileLanguages));
        }
        final Set<LspServerSupportProvider> result = new HashSet<>();
        for (final Language language : fileLanguages) {
            result.addAll(LspServerSupportProvider.getProviders(language));
        }
        return result;
    }

    @Override
    public void dispose() {
        // Stopping removes entries from the map being iterated; ConcurrentHashMap value iteration
        // tolerates this without ConcurrentModificationException.
        myDescriptorToServerMap.values().forEach(LspServerManager.this::stopServerAndCleanup);
    }

    /**
     * Full-sync notifications are sent from documentChanged, once the document holds the new text.
     * Incremental ones are sent from beforeDocumentChange, while the document still holds the text
     * that the changed range refers to.
     */
    static class LspDocumentListener implements DocumentListener {
        @Override
        public void documentChanged(@NotNull DocumentEvent event) {
            final VirtualFile virtualFile = getVirtualFileToHandle(event);
            if (virtualFile == null) {
                return;
            }
            DidChangeMethod didChangeMethod = null;
            // A file can belong to several projects, and each project's manager supplies its own
            // servers; isFileOpened then filters out servers that were never told about the file.
            for (final Project project : ProjectLocator.getInstance().getProjectsForFile(virtualFile)) {
                if (project.isDefault()) continue;
                LspServerManager lspServerManager = LspServerManager.getInstance(project);
                final Set<LspServer> servers = lspServerManager.getServers(virtualFile);
                for (LspServer it : servers) {
                    if (!it.requiresFullSync()) continue;
                    if (!it.isFileOpened(virtualFile)) continue;
                    // Built lazily from the first qualifying server and reused for all later
                    // servers across projects, so at most one payload is created per event.
                    if (didChangeMethod == null) didChangeMethod = DidChangeMethod.createFull(it, event, virtualFile);
                    LOG.debug("Propagating full document change event: ", event, " in ", project, " to ", it);
                    it.invoke(didChangeMethod);
                }
            }
        }

        @Override
        public void beforeDocumentChange(@NotNull DocumentEvent event) {
            final VirtualFile virtualFile = getVirtualFileToHandle(event);
            if (virtualFile == null) {
                return;
            }

            DidChangeMethod didChangeMethod = null;
            for (final Project project : ProjectLocator.getInstance().getProjectsForFile(virtualFile)) {
                if (project.isDefault()) continue;
                LspServerManager lspServerManager = LspServerManager.getInstance(project);
                final Set<LspServer> servers = lspServerManager.getServers(virtualFile);
                for (LspServer it : servers) {
                    if (!it.requiresIncrementalSync()) continue;
                    if (!it.isFileOpened(virtualFile)) continue;
                    if (didChangeMethod == null) didChangeMethod = DidChangeMethod.createIncremental(it, event, virtualFile);
                    LOG.debug("Propagating incremental document change event: ", event, " in ", project, " to ", it);
                    it.invoke(didChangeMethod);
                }
            }
        }

        @Nullable
        private static VirtualFile getVirtualFileToHandle(@NotNull DocumentEvent documentEvent) {
            final Document document = documentEvent.getDocument();
            if (!isDocumentAcceptable(document)) {
                return null;
            }

            final VirtualFile virtualFile = FileDocumentManager.getInstance().getFile(document);
            if (!isFileAcceptable(virtualFile)) {
                return null;
            }
            return StringUtil.equals(documentEvent.getOldFragment(), documentEvent.getNewFragment())
                    ? null
                    : virtualFile;
        }
    }

    @Contract("null -> false")
    public static boolean isDocumentAcceptable(@Nullable Document document) {
        // DocumentWindow is the view of an injected fragment; rejecting it means only host
        // documents are synced.
        if (document == null || document instanceof DocumentWindow) {
            LOG.debug("DocumentWindow is not acceptable: ", document);
            return false;
        }
        return true;
    }

    @Contract("null -> false")
    public static boolean isFileAcceptable(@Nullable VirtualFile virtualFile) {
        // Only valid files whose file system can map them to a java.nio Path pass this check.
        if (virtualFile == null || !virtualFile.isValid()) {
            LOG.debug("Invalid virtual file: ", virtualFile);
            return false;
        }
        VirtualFileSystem fileSystem = virtualFile.getFileSystem();
        if (fileSystem.getNioPath(virtualFile) == null) {
            LOG.debug("No Path for a file: ", virtualFile, "; filesystem: ", fileSystem);
            return false;
        }
        return true;
    }

    /**
     * Detaches the old server from every file set, recording those files, then stops it. If the
     * stop succeeded, getServer builds a fresh instance; if it failed, the same instance comes
     * back. Either way that server is started, reopened with each recorded file and re-added to
     * its set.
     */
    public void restart(LspServerDescriptor descriptor) {
        LspServer oldServer = getServer(descriptor);
        List<VirtualFile> openedForServer = new ArrayList<>();
        for (Map.Entry<VirtualFile, Set<LspServer>> entry : myFileToServerMap.entrySet()) {
            if (entry.getValue().remove(oldServer)) {
                openedForServer.add(entry.getKey());
            }
        }
        stopServerAndCleanup(oldServer);

        LspServer newServer = getServer(descriptor);
        newServer.start();
        for (VirtualFile file : openedForServer) {
            newServer.fileOpened(file);
            myFileToServerMap.get(file).add(newServer);
        }
    }

    @NotNull
    public static Set<LspServerDescriptor> getServerDescriptors(@Nullable PsiElement element) {
        return element == null || element.getProject().isDefault()
                ? Collections.emptySet()
                : Objects.requireNonNull(ReadAction.compute(() -> {
                    if (!element.isValid()) {
                        return Collections.emptySet();
                    }
                    final Project project = element.getProject();
                    if (project.isDisposed()) {
                        return Collections.emptySet();
                    }
                    final VirtualFile virtualFile = PsiUtilCore.getVirtualFile(element);
                    return virtualFile == null || !virtualFile.isValid()
                            ? Collections.emptySet()
                            : Collections.unmodifiableSet(getInstance(project).getServerDescriptors(virtualFile));
                }));
    }

    @NotNull
    public static LspServerManager getInstance(@NotNull Project project) {
        // Looks up the project-level service; requireNonNull turns a missing registration into an
        // immediate exception.
        return Objects.requireNonNull(project.getService(LspServerManager.class));
    }

    @NotNull
    public static LspServerManager getInstance(@NotNull PsiElement element) {
        return getInstance(element.getProject());
    }

    /**
     * Creates the manager eagerly when the project opens, so its constructor registers listeners
     * and replays already open files. This is skipped for the default project or when no provider
     * is registered.
     */
    static final class Starter implements StartupActivity {
        @Override
        public void runActivity(@NotNull Project project) {
            if(project.isDefault()) return;
            if(!EP.hasAnyExtensions()) return;

            getInstance(project);
        }
    }
}
