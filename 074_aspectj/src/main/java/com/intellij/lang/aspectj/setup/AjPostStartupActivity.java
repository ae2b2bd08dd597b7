/*
 * Runs once per project at startup and warns about aspect path entries in the stored AspectJ
 * compiler settings. getConfigElement finds the storage that holds the settings component and
 * loads its whole XML file. getAspectPathEntries pulls the entry values out of it with XPath, and
 * runActivity shows them in a warning notification. The property key is set whether or not
 * anything was found, so later openings skip the whole check.
 */
package com.intellij.lang.aspectj.setup;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.aspectj.AspectJBundle;
import com.intellij.lang.aspectj.build.config.AjIdeaCompilerSettings;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.components.ServiceKt;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.StateStorage;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.impl.stores.StateStorageManager;
import com.intellij.openapi.components.impl.stores.StoreUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.JDOMUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.FList;

import java.io.File;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jdom.Element;
import org.jdom.transform.JDOMSource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Notifies once per project about aspect path entries that need migration.
 */
public class AjPostStartupActivity implements StartupActivity, DumbAware {

    private static final String ASPECT_PATH_NOTIFICATION_KEY = "aspect.path.notification.shown";

    @Override
    public void runActivity(@NotNull final Project project) {
        PropertiesComponent propertiesComponent = PropertiesComponent.getInstance(project);
        if (! propertiesComponent.isValueSet(ASPECT_PATH_NOTIFICATION_KEY)) {
            Element configElement = getConfigElement(project);
            if (configElement != null) {
                List<String> libNames = getAspectPathEntries(configElement);
                if (! libNames.isEmpty()) {
                    // Names are joined in bold, so entries a and b become "<b>a</b><b>b</b>." in
                    // the message.
                    final String message = AspectJBundle.message("migration.project.aspectpath", "<b>" + StringUtil.join(libNames, "</b><b>") + "</b>.");
                    Notifications.Bus.notify(new Notification("AspectJ", AspectJBundle.message("plugin.title"), message, NotificationType.WARNING), project);
                }
            }
            // This is reached even when the file is missing or has no entries, so the warning is
            // never repeated for this project.
            propertiesComponent.setValue(ASPECT_PATH_NOTIFICATION_KEY, true);
        }
    }

    @Nullable
    private static Element getConfigElement(Project project) {
        // A null spec means the settings class carries no State annotation, and the method then
        // returns null.
        State spec = StoreUtil.getStateSpec(AjIdeaCompilerSettings.class);
        if (spec != null) {
            StateStorageManager stateStorageManager = ServiceKt.getStateStore(project).getStateStorageManager();
            Storage[] baseStorages = spec.storages();
            for (Storage baseStorageSpec : baseStorages) {
                try {
                    StateStorage stateStorage = stateStorageManager.getStateStorage(baseStorageSpec);
                    // The first storage holding the named state wins. If its file does not exist,
                    // null is returned without trying later storages.
                    if (stateStorage.hasState(spec.name(), false)) {
                        File xmlFile = new File(stateStorageManager.expandMacros(baseStorageSpec.file()));
                        return xmlFile.exists() ? JDOMUtil.load(xmlFile) : null;
                    }
                } catch (Throwable t) {
                    // A failure on one storage is only logged at debug level, and the loop goes on
                    // to the next storage.
                    Logger.getInstance(AjPostStartupActivity.class).debug(t);
                }
            }
        }
        return null;
    }

    private static List<String> getAspectPathEntries(Element configElement) {
        FList<String> libNames = FList.emptyList();
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            InputSource inputSource = new JDOMSource(configElement).getInputSource();
            // Matches value attributes of option elements one level below the aspectPath option of
            // the AjcSettings component, and only under a project root element.
            NodeList nodeList = (NodeList)xpath.evaluate("/project/component[@name='AjcSettings']/option[@name='aspectPath']/*/option/@value", inputSource, XPathConstants.NODESET);
            for (int i = 0; i < nodeList.getLength(); i++) {
                String libName = nodeList.item(i).getNodeValue();
                // Prepending reverses document order, so nodes a then b give the list [b, a].
                libNames = libNames.prepend(libName);
            }
        } catch (XPathExpressionException e) {
            // On a bad expression the warning is logged and the entries collected so far are
            // returned, here an empty list, so no notification is shown.
            Logger.getInstance(AjPostStartupActivity.class).warn(e);
        }
        return libNames;
    }
}
