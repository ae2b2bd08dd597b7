/*
 * Builds an editor panel listing the JavaScript libraries in scope for a file. createConfigurable
 * returns null for files that are not of the JavaScript file type. Otherwise it collects the name
 * of each library the mappings service reports in scope for the file, sorts the names, and hands
 * them to a panel. The panel's link label opens the JavaScript scripting-context settings. The
 * panel holds no editable state, so it never reports changes and its apply and reset do nothing.
 */
package com.intellij.lang.javascript.library.ui;

import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.library.JSLibraryMappings;
import com.intellij.openapi.editor.HectorComponentPanel;
import com.intellij.openapi.editor.HectorComponentPanelsProvider;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.ui.HyperlinkAdapter;
import com.intellij.ui.HyperlinkLabel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.webcore.libraries.ScriptingLibraryModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSUsedLibrariesHectorProvider implements HectorComponentPanelsProvider {
  @Override
  @Nullable
  public HectorComponentPanel createConfigurable(@NotNull final PsiFile file) {
    if (!FileTypeManager.getInstance().isFileOfType(file.getVirtualFile(), JavaScriptFileType.INSTANCE)) {
      return null;
    }

    final List<String> libNames = new ArrayList<String>();

    final Set<ScriptingLibraryModel> mapping = JSLibraryMappings.getInstance(file.getProject()).getAllLibrariesInScope(file.getVirtualFile());
    for (ScriptingLibraryModel model : mapping) {
      libNames.add(model.getName());
    }
    // Names are sorted in natural String order, so uppercase letters come before lowercase; two
    // models with the same name both stay in the list.
    Collections.sort(libNames);
    return new MyPanel(file.getProject(), libNames);
  }

  private static class MyPanel extends HectorComponentPanel {
    private final Project myProject;
    private final Collection<String> myLibNames;

    public MyPanel(final Project project, final Collection<String> libNames) {
      myProject = project;
      myLibNames = libNames;
    }

    @Nullable
    @Override
    public JComponent createComponent() {
      final JPanel p = new JPanel(new BorderLayout());
      // The empty border adds 4 pixels on the left and right only.
      p.setBorder(IdeBorderFactory.createEmptyBorder(0, 4, 0, 4));
      // One listener serves whichever label is built, and each click creates a new settings
      // configurable.
      final HyperlinkAdapter listener = new HyperlinkAdapter() {
        @Override
        protected void hyperlinkActivated(HyperlinkEvent e) {
          final Configurable c = new JSScriptingContextConfigurable(myProject);
          ShowSettingsUtil.getInstance().editConfigurable(myProject, c);
        }
      };

      // With no libraries, the link label fills the center; otherwise it sits at the west edge and
      // the joined names fill the center.
      if (myLibNames.isEmpty()) {
        final HyperlinkLabel label = new HyperlinkLabel("No libraries in scope") ;
        p.add(label, BorderLayout.CENTER);
        label.addHyperlinkListener(listener);
      } else {
        final HyperlinkLabel label = new HyperlinkLabel("Libraries in scope:");
        p.add(label, BorderLayout.WEST);
        label.addHyperlinkListener(listener);

        final String allLibs = StringUtil.join(myLibNames, ", ");
        // Minimum and preferred widths are capped at 300 pixels so a long list cannot widen the
        // panel; names measuring 520 pixels report 300, and the full text stays in the tooltip.
        final JLabel label2 = new JLabel(allLibs) {
          @Override
          public Dimension getMinimumSize() {
            final Dimension s = super.getMinimumSize();
            return new Dimension(Math.min(s.width, 300), s.height);
          }

          @Override
          public Dimension getPreferredSize() {
            final Dimension s = super.getPreferredSize();
            return new Dimension(Math.min(s.width, 300), s.height);
          }
        };
        label2.setToolTipText(allLibs);
        p.add(label2, BorderLayout.CENTER);
      }
      return p;
    }

    /**
     * The panel has nothing to edit, so it never reports a change.
     */
    @Override
    public boolean isModified() {
      return false;
    }

    @Override
    public void apply() throws ConfigurationException {
    }

    @Override
    public void reset() {
    }

    @Override
    public void disposeUIResources() {
    }
  }

}
