/*
 * Holds JavaScript icons as static constants grouped by nested class, each loaded from an absolute
 * resource path once, when its nested class is first initialized.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public class JavaScriptLanguageIcons {

    private static Icon load(String path) {
        // Passing this class lets IconLoader resolve the resource path through this class's own
        // loader.
        return IconLoader.getIcon(path, JavaScriptLanguageIcons.class);
    }

    public static class FileTypes {
        public static final Icon JsHint = load("/icons/fileTypes/jsHint.png");
        public static final Icon JsTestFile = load("/icons/fileTypes/jsTestFile.png");
    }

    public static class Library {
        public static final Icon JsCompact = load("/icons/library/jsCompact.png");
        public static final Icon JsLibrary = load("/icons/library/jsLibrary.png");
        public static final Icon JsSource = load("/icons/library/jsSource.png");
    }
}
