package com.intellij.lang.javascript.frameworks.react;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.frameworks.jsx.JSXImplementation;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.xml.XmlTag;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A JSX tag of a parsed .jsx file resolved to its React component by the registered JSX implementation. */
class ReactJSXComponentResolveTest {
  private static XmlTag tag(PsiElement element, String name) {
    for (ASTNode child = element.getNode().getFirstChildNode(); child != null; child = child.getTreeNext()) {
      if (child.getPsi() instanceof XmlTag && name.equals(((XmlTag)child.getPsi()).getName())) return (XmlTag)child.getPsi();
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

    ReactComponent missing = assertInstanceOf(ReactComponent.class, JSXImplementation.getComponent(tag(file, "Missing")));
    assertEquals(List.of(), List.copyOf(missing.getElements()));
    assertEquals("Missing.props", missing.getNamespace());
  }
}
