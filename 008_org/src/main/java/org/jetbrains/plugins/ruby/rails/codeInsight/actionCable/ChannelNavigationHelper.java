/*
 * Moves between Ruby Action Cable channels and the JavaScript client code that uses them, and
 * creates a client file when a channel has none. Both switch methods search the project for
 * references to the Ruby element and keep only ActionCableReference ones. Each kept reference is
 * mapped to its enclosing JavaScript call, and the count of calls decides the outcome: create
 * (channels only) or do nothing, jump straight to the call, or show a chooser.
 * switchToChannelOrAction goes the other way, from a literal to the class or method it resolves
 * to. createChannelClient finds or creates the target folder and then offers a new file filled
 * from CHANNEL_CLIENT_TEMPLATE.
 */
package org.jetbrains.plugins.ruby.rails.codeInsight.actionCable;

import com.intellij.ide.util.DefaultPsiElementCellRenderer;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NullableComputable;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.pom.Navigatable;
import com.intellij.psi.NavigatablePsiElement;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.ui.awt.RelativePoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.rails.actions.CreateNamedFileFix;
import org.jetbrains.plugins.ruby.rails.codeInsight.daemon.RailsLineMarkerNavigator;
import org.jetbrains.plugins.ruby.rails.model.RailsChannel;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.classes.RClass;
import org.jetbrains.plugins.ruby.ruby.lang.psi.controlStructures.methods.RMethod;
import org.jetbrains.plugins.ruby.utils.NamingConventions;

public class ChannelNavigationHelper {
    /**
     * The first placeholder gets the file's base name and the second gets its camel-cased form.
     * The second one ends in "Channel", so it contains an uppercase letter, which the reference
     * provider reads as a channel name.
     */
    public static final String CHANNEL_CLIENT_TEMPLATE =
            "App.%s = App.cable.subscriptions.create \"%sChannel\",\n" +
                    "  connected: ->\n" +
                    "    # Called when the subscription is ready for use on the server\n" +
                    "\n" +
                    "  disconnected: ->\n" +
                    "    # Called when the subscription has been terminated by the server\n" +
                    "\n" +
                    "  received: (data) ->\n" +
                    "    # Called when there's incoming data on the websocket for this channel";

    /**
     * The caller must pass a class that RailsChannel.fromClass accepts; the assert guards this,
     * and the line marker provider passes only such classes.
     */
    public static void switchToOrCreateChannelClient(@NotNull RClass rClass,
                                                     @NotNull final RelativePoint relativePoint) {
        RailsChannel channel = RailsChannel.fromClass(rClass);
        assert channel != null;

        final Project project = rClass.getProject();
        // Only references that ActionCableReferenceProvider created count later, so Ruby-side
        // references to the class are dropped in getReferenceCalls.
        Collection<PsiReference> references = ReferencesSearch.search(rClass, GlobalSearchScope.projectScope(project)).findAll();

        List<Navigatable> calls = getReferenceCalls(references);

        // When no client code subscribes to the channel, the user is offered a new client file at
        // the channel's client URL.
        if (calls.size() == 0) {
            createChannelClient(rClass.getProject(), channel.getClientFileUrl());
        } else if (calls.size() == 1) {
            calls.get(0).navigate(true);
        } else {
            // Two or more calls open a popup at the click point, with each entry shown by
            // MyElementCellRenderer.
            RailsLineMarkerNavigator.openTargets(calls.toArray(new Navigatable[calls.size()]),
                    RBundle.message("rails.action.cable.choose.client.text"),
                    new MyElementCellRenderer(), relativePoint);
        }
    }

    public static void switchToChannelActionCall(@NotNull RMethod method,
                                                 @NotNull final RelativePoint relativePoint) {
        final Project project = method.getProject();
        Collection<PsiReference> references = ReferencesSearch.search(method, GlobalSearchScope.projectScope(project)).findAll();

        List<Navigatable> calls = getReferenceCalls(references);

        // Unlike channels, an action with no calling code leads to no navigation and no file
        // creation.
        if (calls.size() == 0) return;

        if (calls.size() == 1) {
            calls.get(0).navigate(true);
        } else {
            RailsLineMarkerNavigator.openTargets(calls.toArray(new Navigatable[calls.size()]),
                    RBundle.message("rails.action.cable.choose.action.call.text"),
                    new MyElementCellRenderer(), relativePoint);
        }
    }

    /**
     * For a channel-name literal the enclosing call is the subscriptions.create call, and for an
     * action-name literal it is the perform call. A reference with no enclosing call is skipped,
     * and the calls keep the order of the references passed in.
     */
    protected static @NotNull
    List<Navigatable> getReferenceCalls(Collection<PsiReference> references) {
        List<Navigatable> calls = new ArrayList<>();

        for (PsiReference reference : references) {
            if (reference instanceof ActionCableReference) {
                JSCallExpression call = PsiTreeUtil.getParentOfType(reference.getElement(), JSCallExpression.class);
                if (call != null) {
                    calls.add(call);
                }
            }
        }
        return calls;
    }

    /**
     * Returns the first ActionCableReference on a literal, or null for anything that is not a
     * literal or has no such reference.
     */
    public static ActionCableReference getActionCableReference(PsiElement element) {
        if (!(element instanceof JSLiteralExpression)) return null;

        for (PsiReference reference : element.getReferences()) {
            if (reference instanceof ActionCableReference) {
                return (ActionCableReference) reference;
            }
        }

        return null;
    }

    /**
     * Returns true only when navigation happened; it returns false when there is no reference or
     * when the resolved target is null or cannot be navigated to, as with a channel the provider
     * could not find.
     */
    public static boolean switchToChannelOrAction(@NotNull PsiElement element) {
        PsiReference reference = getActionCableReference(element);
        if (reference == null) return false;

        PsiElement resolveResult = reference.resolve();
        if (resolveResult instanceof NavigatablePsiElement) {
            ((NavigatablePsiElement) resolveResult).navigate(true);
            return true;
        }

        return false;
    }

    static void createChannelClient(Project project, String fileUrl) {
        // If the folder can neither be found nor created, creation stops without a message.
        VirtualFile channelClientsFolder = findOrCreateFolderByUrl(VfsUtil.getParentDir(fileUrl));
        if (channelClientsFolder == null) return;

        PsiDirectory channelClientsFolderPsi = PsiManager.getInstance(project).findDirectory(channelClientsFolder);

        // The file name is taken from the URL, and its extension is stripped before the name fills
        // the template placeholders.
        String name = VfsUtil.extractFileName(fileUrl);
        assert name != null;
        String nameWithoutExtension = FileUtil.getNameWithoutExtension(name);
        String camelCasedName = NamingConventions.toCamelCase(nameWithoutExtension);

        // The file name, the coffee extension, the folder, the prompt and title texts and the
        // filled template are handed to CreateNamedFileFix.createFile.
        CreateNamedFileFix.createFile(project, name, null, "coffee",
                channelClientsFolderPsi, null, RBundle.message("rails.action.cable.switch.to.client.create.prompt"),
                RBundle.message("rails.action.cable.switch.to.client.title"),
                String.format(CHANNEL_CLIENT_TEMPLATE, nameWithoutExtension, camelCasedName));
    }

    /**
     * A path that exists but is not a folder gives null rather than a new folder. A missing path
     * is created inside a write action, because the virtual file system may only be changed in
     * one; an IOException also gives null.
     */
    private static @Nullable
    VirtualFile findOrCreateFolderByUrl(String folderUrl) {
        VirtualFileManager manager = VirtualFileManager.getInstance();
        VirtualFile viewsFolder = manager.findFileByUrl(folderUrl);
        if (viewsFolder != null) {
            return viewsFolder.isDirectory() ? viewsFolder : null;
        }
        return ApplicationManager.getApplication().runWriteAction((NullableComputable<VirtualFile>) () -> {
            try {
                return VfsUtil.createDirectoryIfMissing(VfsUtilCore.urlToPath(folderUrl));
            } catch (IOException e) {
                return null;
            }
        });
    }

    private static class MyElementCellRenderer extends DefaultPsiElementCellRenderer {
        public String getElementText(PsiElement element) {
            // Limiting the split to 2 keeps only the call's first line as the popup text, with the
            // rest of the call left off.
            String[] lines = element.getText().split("\n", 2);
            return lines[0];
        }

        public String getContainerText(PsiElement element, String name) {
            PsiFile psiFile = element.getContainingFile();
            Document document = PsiDocumentManager.getInstance(element.getProject()).getDocument(psiFile);
            assert document != null;
            // getLineNumber counts from zero, so 1 is added; a call on the twelfth line shows as
            // "chat.coffee:12".
            int lineNumber = document.getLineNumber(element.getTextOffset()) + 1;
            return psiFile.getName() + ":" + lineNumber;
        }
    }
}
