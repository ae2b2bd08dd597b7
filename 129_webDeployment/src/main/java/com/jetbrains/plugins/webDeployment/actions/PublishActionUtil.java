/*
 * Static helpers for deployment actions. They find the project's default server and the path
 * mapping for selected files, turn local roots into transfer operations, show a popup for picking
 * a server, and queue uploads to the default server. A typical path reads the selection through
 * getVirtualFiles, which puts original files in place of in-memory copies. findMappingFor then
 * checks that the default server needs a transfer, passes validateFast and has a mapping with a
 * non-empty deploy path. An upload saves documents, prints a console line and queues a background
 * TransferTask whose operations come from scanFiles; the outcome, like a server choice, arrives
 * through an AsyncResult.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.util.AsyncResult;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.ui.popup.list.ListPopupImpl;
import com.intellij.ui.popup.list.PopupListElementRenderer;
import com.jetbrains.plugins.webDeployment.AutoUploadComponent;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServersConfigManager;
import com.jetbrains.plugins.webDeployment.ui.FileTransferToolWindow;

import java.awt.MouseInfo;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PublishActionUtil {

    /**
     * Only static methods are declared, so the class is never instantiated.
     */
    private PublishActionUtil() {
    }

    @Nullable
    public static WebServerConfig findDefaultServer(AnActionEvent e) {
        Project project = e.getProject();
        if (project == null || project.isDisposed() || project.isDefault()) {
            return null;
        }
        return PublishConfig.getInstance(project).findDefaultServer();
    }

    /**
     * Uses the same project guard as findDefaultServer, answering false where that method answers
     * null.
     */
    public static boolean hasAnyServers(AnActionEvent e) {
        Project project = e.getProject();
        if (project == null || project.isDisposed() || project.isDefault()) {
            return false;
        }
        return WebServersConfigManager.getInstance(project).hasServers(true);
    }

    /**
     * Checks, that there is only one selected file and that it is a directory or file (depending on needsDirectory parameter).
     *
     * @param needsDirectory if true - checks that there is a directory selected, else checks that there is a file selected.
     * @return Trinity (file, server, mapping) or null.
     */
    @Nullable
    public static Trinity<VirtualFile, WebServerConfig, DeploymentPathMapping> findMappingForSingleFile(AnActionEvent e, boolean needsDirectory,
                                                                                                        boolean ignoreExcludedPaths) {
        VirtualFile[] files = getVirtualFiles(e);
        // Rejects a null array, any count other than one, a null entry, or a kind mismatch; for
        // example, a directory selected with needsDirectory false yields null.
        if (files == null || files.length != 1 || files[0] == null || needsDirectory != files[0].isDirectory()) {
            return null;
        }
        Project project = e.getProject();
        Pair<WebServerConfig, DeploymentPathMapping> pair = findMappingFor(files[0], project, ignoreExcludedPaths);
        return pair == null ? null : Trinity.create(files[0], pair.getFirst(), pair.getSecond());
    }

    @Nullable
    public static VirtualFile[] getVirtualFiles(AnActionEvent e) {
        // Null when the data context holds no file array.
        final VirtualFile[] files = CommonDataKeys.VIRTUAL_FILE_ARRAY.getData(e.getDataContext());
        if (files == null) {
            return null;
        }
        // replacing lightVF with real file if needed
        for (int i = 0; i < files.length; i++) {
            VirtualFile file = files[i];
            // When getOriginalFile returns null the light file stays in place, so the returned
            // array may still hold LightVirtualFile entries; replacements are written into the
            // array returned by getData itself.
            if (file instanceof LightVirtualFile) {
                file = ((LightVirtualFile)file).getOriginalFile();
                if (file != null) files[i] = file;
            }
        }
        return files;
    }

    @Nullable
    public static Pair<WebServerConfig, DeploymentPathMapping> findMappingFor(@Nullable final VirtualFile file, @Nullable Project project, boolean ignoreExcludedPaths) {
        if (file == null || project == null || project.isDisposed() || project.isDefault()) {
            return null;
        }
        PublishConfig publishConfig = PublishConfig.getInstance(project);
        WebServerConfig server = publishConfig.findDefaultServer();
        // A non-null result from validateFast is treated as a failure, so an unusable server gives
        // null before any mapping lookup.
        if (server == null || !server.needsTransfer() || server.getFileTransferConfig().validateFast() != null) {
            return null;
        }
        Pair<DeploymentPathMapping, String> mappingPair =
            publishConfig.getNearestMappingForLocal(file.getPath(), false, true, false, server, ignoreExcludedPaths);
        DeploymentPathMapping mapping = mappingPair.getFirst();
        // A mapping whose deploy path is null or empty counts as no mapping.
        if (mapping == null || StringUtil.isEmpty(mapping.getDeployPath())) {
            return null;
        }
        return Pair.create(server, mapping);
    }

    @Nullable
    public static WebServerConfig.RemotePath findDeployPathFor(@NotNull VirtualFile file, @Nullable Project project, boolean ignoreExcludedPaths) {
        final Pair<WebServerConfig, DeploymentPathMapping> pair = findMappingFor(file, project, ignoreExcludedPaths);
        // Null whenever findMappingFor rejects the file; otherwise the file's local path is mapped
        // to a remote path on the default server.
        return pair == null ? null : pair.second.mapToDeployPath(file.getPath(), pair.first);
    }

    /**
     * True when path has a nearest mapping for server; with allowChild, also true when
     * getChildMappingsForLocal returns at least one mapping. Unlike findMappingFor, it neither
     * validates the server nor checks for an empty deploy path.
     */
    public static boolean checkMapping(final PublishConfig publishConfig, final WebServerConfig server,
                                       final String path, final boolean allowChild) {
        final Pair<DeploymentPathMapping, String> mappingPair =
                publishConfig.getNearestMappingForLocal(path, false, true, false, server);
        if (mappingPair.getFirst() != null) {
            return true;
        }
        if (!allowChild) {
            return false;
        }
        final Pair<List<DeploymentPathMapping>, String> childrenMappingPair =
                publishConfig.getChildMappingsForLocal(path, true, false, server);
        return !childrenMappingPair.getFirst().isEmpty();
    }

    public static TransferTask.ListBased.ResultWithErrors scanFiles(ExecutionContext context,
                                                                    Collection<VirtualFile> roots) throws FileSystemException {
        // One list is shared by all roots: processOutgoing appends each root's operations to it,
        // while each root's errors and exclusions are merged into errors.
        List<TransferOperation> result = new ArrayList<>();
        DeploymentPathUtils.ErrorsAndExclusions errors = new DeploymentPathUtils.ErrorsAndExclusions();
        for (VirtualFile root : roots) {
            // A FileSystemException for any root ends the whole scan, and operations already
            // collected from earlier roots are dropped with it.
            FileObject source = DeploymentPathUtils.getLocalFile(root.getPath());
            DeploymentPathUtils.ErrorsAndExclusions e = DeploymentPathUtils.processOutgoing(source, result, context);
            errors.addAll(e);
        }
        return new TransferTask.ListBased.ResultWithErrors(result, errors);
    }

    public static AsyncResult<Deployable> chooseServer(final PublishConfig publishConfig, Collection<Deployable> servers,
                                                       final AnActionEvent event, String popupMessage) {

        final AsyncResult<Deployable> result = new AsyncResult<Deployable>();
        List<Deployable> sorted = new ArrayList<>(servers);
        // Project-level entries come first, then names in compareTo order; for example, project
        // "b", global "a", project "a" sorts to project "a", project "b", global "a".
        Collections.sort(sorted, new Comparator<Deployable>() {

            @Override
            public int compare(Deployable o1, Deployable o2) {
                final boolean isProjectLevel1 = o1.isProjectLevel();
                final boolean isProjectLevel2 = o2.isProjectLevel();

                if (isProjectLevel1 != isProjectLevel2) {
                    return isProjectLevel1 ? -1 : 1;
                }

                return o1.getName().compareTo(o2.getName());
            }
        });

        // Only the id is used, to choose which row is drawn in bold.
        final String defaultServerId = publishConfig.getDefaultServerIdAndName().first;

        final ListPopupImpl popup = new ListPopupImpl(new ChooseServerStep(sorted, popupMessage) {
            @Override
            public PopupStep onChosen(Deployable selectedValue, boolean finalChoice) {
                // Completes the returned AsyncResult with the picked entry; FINAL_CHOICE closes
                // the popup with no further step.
                result.setDone(selectedValue);
                return FINAL_CHOICE;
            }

            @Override
            public boolean isSpeedSearchEnabled() {
                return true;
            }

            @Override
            public void canceled() {
                // Cancelling rejects the result, so a waiting caller hears back in both cases.
                result.setRejected();
            }
        }) {

            @Override
            protected ListCellRenderer getListElementRenderer() {
                return new PopupListElementRenderer<Deployable>(this) {
                    @Override
                    protected void customizeComponent(JList<? extends Deployable> list, Deployable value, boolean isSelected) {
                        super.customizeComponent(list, value, isSelected);
                        if (value != null && Comparing.equal(value.getId(), defaultServerId)) {
                            // Wraps the text the superclass already set in HTML bold tags; other
                            // rows and a null value keep plain text.
                            myTextLabel.setText("<html><b>" + myTextLabel.getText() + "</b></html>");
                        }
                    }
                };
            }
        };

        InputEvent inputEvent = event.getInputEvent();
        Project project = event.getProject();
        // A keyboard invocation, or no project whose frame could be used, places the popup from
        // the data context; otherwise it opens at the mouse pointer over the project's frame.
        if (inputEvent instanceof KeyEvent || project == null) {
            popup.showInBestPositionFor(event.getDataContext());
        } else {
            popup.showInScreenCoordinates(WindowManager.getInstance().getIdeFrame(project).getComponent(),
                    MouseInfo.getPointerInfo().getLocation());
        }
        // Returned while the popup is still open; onChosen or canceled completes it later.
        return result;
    }

    /**
     * Applies the same server checks as findMappingFor, but any nearest mapping counts, even one
     * with an empty deploy path, and it uses the lookup overload without ignoreExcludedPaths.
     */
    public static boolean canUploadToDefaultServer(@NotNull Project project, @NotNull VirtualFile file) {
        final PublishConfig publishConfig = PublishConfig.getInstance(project);
        WebServerConfig server = publishConfig.findDefaultServer();
        if (server == null || !server.needsTransfer() || server.getFileTransferConfig().validateFast() != null) {
            return false;
        }
        return publishConfig.getNearestMappingForLocal(file.getPath(), false, true, false, server).getFirst() != null;
    }

    public static AsyncResult<Void> uploadToDefaultServer(@NotNull final Project project, @NotNull final VirtualFile... files) {
        final AsyncResult<Void> result = new AsyncResult<Void>();

        final PublishConfig publishConfig = PublishConfig.getInstance(project);
        WebServerConfig server = publishConfig.findDefaultServer();

        // An unusable default server rejects at once, before any document is saved or any task is
        // queued.
        if (server == null || !server.needsTransfer() || server.getFileTransferConfig().validateFast() != null) {
            result.setRejected();
            return result;
        }

        // Unsaved editor changes go to disk before the task scans the files, so the upload reads
        // their current content.
        AutoUploadComponent.saveDocumentsSilently(project, Arrays.asList(files));

        String title = WDBundle.message("upload.to", server.getName());
        // Writes the upload title with a timestamp to the file transfer console at the configured
        // trace level.
        FileTransferToolWindow.printWithTimestamp(project, server, title, ConsoleViewContentType.SYSTEM_OUTPUT, publishConfig.getTraceLevel());

        Deployable deployable = Deployable.create(server);
        // queue hands the task to the background, so this method returns before the transfer
        // finishes.
        new TransferTask.ListBased(project, ConnectionOwnerFactory.createConnectionOwner(project), true, publishConfig, deployable, title,
                true, true, true, ProjectDeploymentRevisionTracker.getInstance(project)) {
            @Override
            protected ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
                // The given files are the only scan roots; any FileSystemException propagates out
                // of buildOperationsList.
                return PublishActionUtil.scanFiles(context, Arrays.asList(files));
            }

            @Override
            public void run(@NotNull ProgressIndicator pi) {
                // doRun's boolean alone picks done or rejected; the result's value is always null.
                if (doRun(pi)) {
                    result.setDone(null);
                } else {
                    result.setRejected();
                }
            }
        }.queue();

        return result;
    }

    /**
     * A list step whose rows show each entry's icon and a numbered name that also serves as a
     * keyboard mnemonic.
     */
    private static class ChooseServerStep extends BaseListPopupStep<Deployable> {
        public ChooseServerStep(List<Deployable> servers, String message) {
            super(message, servers);
        }

        @Override
        public Icon getIconFor(Deployable aValue) {
            return aValue.getIcon();
        }

        @NotNull
        @Override
        public String getTextFor(Deployable server) {
            // indexOf finds the first equal entry, so the number follows the sorted position, and
            // entries that are equal share the first one's number.
            return numberingText(getValues().indexOf(server), server.getName());
        }

        @Override
        public boolean isMnemonicsNavigationEnabled() {
            return true;
        }

        // mnemonics: 1-9, then 0, then letters starting from 'A'
        private static String numberingText(int n, String text) {
            // n is zero-based: index 0 gives "&1. name", index 9 gives "&0. name", index 10 gives
            // "&A. name" and index 11 gives "&B. name".
            if (n < 9) {
                text = '&' + Integer.toString(n + 1) + ". " + text;
            }
            else if (n == 9) {
                text = "&0. " + text;
            }
            else {
                text = '&' + Character.toString((char) ('A' + n - 10)) + ". " + text;
            }
            return text;
        }
    }

}
