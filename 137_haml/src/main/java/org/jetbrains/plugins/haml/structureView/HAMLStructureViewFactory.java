/*
 * Supplies the structure view for HAML files through the template-language builder. Its main view
 * is a tree model rooted at a HAML file node built from the main file. That view is wrapped in a
 * descriptor labelled Haml that carries the file type's icon.
 */
package org.jetbrains.plugins.haml.structureView;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewModelBase;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.structureView.impl.StructureViewComposite;
import com.intellij.ide.structureView.impl.TemplateLanguageStructureViewBuilder;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.haml.psi.HAMLFile;

public class HAMLStructureViewFactory implements PsiStructureViewFactory {
  public StructureViewBuilder getStructureViewBuilder(@NotNull final PsiFile psiFile) {
    return new TemplateLanguageStructureViewBuilder(psiFile) {
      protected StructureViewComposite.StructureViewDescriptor createMainView(@NotNull FileEditor fileEditor, final PsiFile mainFile) {
        TreeBasedStructureViewBuilder structureViewBuilder = new TreeBasedStructureViewBuilder() {
          @NotNull
          public StructureViewModel createStructureViewModel(@Nullable Editor editor) {
            // The cast requires the main file to be a HAML file; any other PSI file type fails
            // here.
            return new StructureViewModelBase(mainFile, editor, new HAMLFileNode((HAMLFile)mainFile));
          }
        };

        // The inner builder creates the actual view component for this editor and project, and the
        // descriptor pairs that component with its title and icon.
        return new StructureViewComposite.StructureViewDescriptor("Haml", structureViewBuilder.createStructureView(fileEditor, mainFile.getProject()), mainFile.getFileType().getIcon());
      }
    };
  }
}
