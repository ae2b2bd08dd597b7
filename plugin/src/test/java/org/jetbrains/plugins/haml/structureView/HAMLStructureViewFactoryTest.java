/*
 * Finds the structure view factory registered for the HAML language and asks it for a builder for
 * a stub Haml file. It then calls the builder's non-public createMainView reflectively to check
 * the main tab's title, and checks that the file's tree node holds the file itself.
 */
package org.jetbrains.plugins.haml.structureView;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.impl.StructureViewComposite;
import com.intellij.ide.structureView.impl.TemplateLanguageStructureViewBuilder;
import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.haml.psi.HAMLFile;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.*;

/** The Structure view of a Haml file: a "Haml" tab whose tree is rooted at the file. */
class HAMLStructureViewFactoryTest {
  @Test
  void theHamlTabIsRootedAtTheFile() throws Exception {
    PluginDescriptorRegistry registry = PluginDescriptorRegistry.getInstance();
    // Among all psiStructureViewFactory registrations, the first one whose language attribute is
    // "HAML" is instantiated; none found throws.
    HAMLStructureViewFactory factory = (HAMLStructureViewFactory)registry.getExtensions("com.intellij.lang.psiStructureViewFactory").stream()
      .filter(r -> "HAML".equals(r.attributes.get("language")))
      .map(registry::getInstance).findFirst().orElseThrow();
    // The stub's file type is named "Haml", which is the same text the tab title is expected to
    // carry.
    HAMLFile file = new HAMLFile() {
      @Override
      public FileType getFileType() {
        return new FileType() {
          @Override
          public @NotNull String getName() {
            return "Haml";
          }
        };
      }
    };

    StructureViewBuilder builder = factory.getStructureViewBuilder(file);
    // createMainView is declared on TemplateLanguageStructureViewBuilder and not public, so it is
    // made accessible and invoked with no editor.
    Method createMainView = TemplateLanguageStructureViewBuilder.class.getDeclaredMethod("createMainView", FileEditor.class, PsiFile.class);
    createMainView.setAccessible(true);
    StructureViewComposite.StructureViewDescriptor tab =
      (StructureViewComposite.StructureViewDescriptor)createMainView.invoke(builder, null, file);
    assertEquals("Haml", tab.title);
    // The root node of the tree wraps the file itself as its value.
    assertSame(file, new HAMLFileNode(file).getValue());
  }
}
