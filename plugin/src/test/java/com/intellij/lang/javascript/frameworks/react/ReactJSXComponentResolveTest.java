/*
 * Checks that JSXImplementation.getComponent turns a JSX tag into a ReactComponent whose elements
 * hold the declaring function and whose namespace is the tag name plus ".props". One test parses
 * text in memory. The other writes sibling .jsx files to a temporary folder, opens that folder as
 * a project and follows default and named imports. Tags are found with a depth-first walk of the
 * syntax tree, and file type registration runs once before either test.
 */
package com.intellij.lang.javascript.frameworks.react;

import org.junit.jupiter.api.BeforeAll;
import com.intellij.lang.javascript.JSFileTypesForTests;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.frameworks.jsx.JSXImplementation;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A JSX tag of a parsed .jsx file resolved to its React component by the registered JSX implementation. */
class ReactJSXComponentResolveTest {
  @BeforeAll
  static void javaScriptFileTypesBehindTheLicenceCheck() {
    JSFileTypesForTests.register();
  }

  /**
   * Depth-first, pre-order walk over AST children: each child is tested before its own subtree, so
   * the first matching tag in text order wins. Returns null when no tag has exactly that name;
   * e.g. the function name Button in the first test is not a tag, so the walk goes on to the
   * <Button/> usage.
   */
  private static XmlTag tag(PsiElement element, String name) {
    for (ASTNode child = element.getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getPsi() instanceof XmlTag && name.equals(((XmlTag)child.getPsi()).getName())) return (XmlTag)child.getPsi();
      // Descends even into tags whose name differs, so a tag nested inside another tag is still
      // found.
      XmlTag tag = tag(child.getPsi(), name);
      if (tag != null) return tag;
    }
    return null;
  }

  @Test
  void aTagResolvesToTheComponentDeclaredInTheFileAndAnUnknownOneToNothing() {
    PsiFile file = PsiFileFactory.getInstance(null).createFileFromText(
      "a.jsx", JavaScriptSupportLoader.JSX_HARMONY, "function Button() { return <div/> }\nlet b = <Button/>;\nlet c = <Missing/>;");
    ReactComponent button = assertInstanceOf(ReactComponent.class, JSXImplementation.getComponent(tag(file, "Button")));
    JSFunction declared = assertInstanceOf(JSFunction.class, button.getElements().iterator().next());
    assertEquals("Button", declared.getName());
    assertEquals("Button.props", button.getNamespace());

    // An unknown tag still gets a component object, only one with no elements.
    ReactComponent missing = assertInstanceOf(ReactComponent.class, JSXImplementation.getComponent(tag(file, "Missing")));
    assertEquals(List.of(), List.copyOf(missing.getElements()));
    assertEquals("Missing.props", missing.getNamespace());
  }

  @Test
  void aTagResolvesToTheComponentImportedByDefaultOrByNameFromAFileBeside(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("Button.jsx"), "export default function Button() { return <div/> }\n");
    Files.writeString(dir.resolve("Named.jsx"), "export function Named() { return <div/> }\n");
    Path a = Files.writeString(dir.resolve("a.jsx"), "import Button from './Button';\nimport {Named} from './Named';\n" +
                                                   "import Gone from './Gone';\nlet b = <Button/>, n = <Named/>, g = <Gone/>;\n");
    // The file comes from the opened project rather than being parsed from text, so its imports
    // can be followed to the files beside it.
    PsiFile file = PsiManager.getInstance(ProjectManager.getInstance().openProject(dir))
      .findFile(LocalFileSystem.getInstance().findFileByIoFile(a.toFile()));
    for (String name : List.of("Button", "Named")) {
      ReactComponent component = assertInstanceOf(ReactComponent.class, JSXImplementation.getComponent(tag(file, name)));
      JSFunction declared = assertInstanceOf(JSFunction.class, component.getElements().iterator().next());
      assertEquals(name, declared.getName());
      // Checks that the function came from the imported file and not from a.jsx.
      assertEquals(name + ".jsx", declared.getContainingFile().getName());
    }
    // an import from a file that is not there gives no component
    assertEquals(List.of(), List.copyOf(((ReactComponent)JSXImplementation.getComponent(tag(file, "Gone"))).getElements()));
  }
}
