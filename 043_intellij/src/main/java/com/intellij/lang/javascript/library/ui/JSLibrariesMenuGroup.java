/*
 * Shows and enables a menu group only for files where JavaScript library actions apply. Each
 * update reads the PSI file from the action event. Files in the JavaScript language family are
 * accepted unless their dialect is one of two excluded ones, and HTML files are always accepted.
 * Any other file, or no file at all, hides and disables the group.
 */
package com.intellij.lang.javascript.library.ui;

import com.intellij.lang.Language;
import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.json.JSONLanguageDialect;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiFile;

public class JSLibrariesMenuGroup extends DefaultActionGroup implements DumbAware {
    @Override
    public void update(AnActionEvent e) {
        final PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
        final Presentation presentation = e.getPresentation();
        boolean groupAvailable = false;
        if (file != null) {
            final Language language = file.getLanguage();
            if (language.isKindOf(JavascriptLanguage.INSTANCE)) {
                final JSLanguageDialect dialect = JSUtils.getDialect(file);
                // A file with no dialect is treated as plain JavaScript and gets the group; a file
                // in the JSON dialect or the ECMA_SCRIPT_L4 dialect does not.
                groupAvailable = dialect == null ||
                        (dialect != JavaScriptSupportLoader.ECMA_SCRIPT_L4 && dialect != JSONLanguageDialect.JSON);
            }
            else if (language.is(HTMLLanguage.INSTANCE)) {
                groupAvailable = true;
            }
        }
        // Visibility and enablement always get the same value, so this code never shows the group
        // greyed out.
        presentation.setVisible(groupAvailable);
        presentation.setEnabled(groupAvailable);
    }
}
