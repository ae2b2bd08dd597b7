// Stand-in for the host: an XML file made from text or read from disk, its tree parsed by the JDK's XML parser (external DTDs are not
// loaded); its document and tags give their text as the tree now is.
package com.intellij.psi.impl.source.xml;

import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class XmlFileImpl implements XmlFile {
  private final String myName;
  private final Document myDocument;

  private XmlFileImpl(String name, Document document) {
    myName = name;
    myDocument = document;
  }

  /** The file of that name over the text's XML tree, or null where the text is no well-formed XML. */
  public static XmlFileImpl parse(@NotNull String name, @NotNull CharSequence text) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return new XmlFileImpl(name, factory.newDocumentBuilder().parse(new InputSource(new StringReader(text.toString()))));
    }
    catch (Exception e) {
      return null;
    }
  }

  private com.intellij.psi.FileViewProvider myViewProvider;

  /** The file of a view (of a file on disk) over its text's XML tree, or null where the text is no well-formed XML. */
  public static XmlFileImpl parse(@NotNull com.intellij.psi.FileViewProvider viewProvider) {
    XmlFileImpl file = parse(viewProvider.getVirtualFile().getName(), viewProvider.getContents());
    if (file != null) file.myViewProvider = viewProvider;
    return file;
  }

  @Override
  public com.intellij.openapi.vfs.VirtualFile getVirtualFile() {
    return myViewProvider == null ? null : myViewProvider.getVirtualFile();
  }

  @Override
  public @NotNull com.intellij.openapi.project.Project getProject() {
    return myViewProvider == null ? XmlFile.super.getProject() : myViewProvider.getManager().getProject();
  }

  /** The XML tree the file's PSI stands over. */
  public @NotNull Document getDomDocument() {
    return myDocument;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getText() {
    return text(myDocument, true);
  }

  @Override
  public XmlDocument getDocument() {
    return new XmlDocument() {
      @Override
      public String getText() {
        return XmlFileImpl.this.getText();
      }

      @Override
      public XmlTag getRootTag() {
        return tag(myDocument.getDocumentElement());
      }
    };
  }

  /** The tag over an element of the tree. */
  public static @NotNull XmlTag tag(@NotNull Element element) {
    return new XmlTag() {
      @Override
      public String getText() {
        return text(element, false);
      }

      @Override
      public @NotNull String getName() {
        return element.getTagName();
      }

      @Override
      public String getAttributeValue(@NotNull String qualifiedName) {
        return element.hasAttribute(qualifiedName) ? element.getAttribute(qualifiedName) : null;
      }

      @Override
      public XmlTag @NotNull [] getSubTags() {
        List<XmlTag> tags = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child instanceof Element) tags.add(tag((Element)child));
        }
        return tags.toArray(XmlTag.EMPTY);
      }
    };
  }

  private static String text(Node node, boolean declaration) {
    DOMImplementationLS ls = (DOMImplementationLS)(node instanceof Document ? (Document)node : node.getOwnerDocument()).getImplementation();
    LSSerializer serializer = ls.createLSSerializer();
    serializer.getDomConfig().setParameter("xml-declaration", declaration);
    LSOutput output = ls.createLSOutput();
    StringWriter writer = new StringWriter();
    output.setCharacterStream(writer);
    output.setEncoding("UTF-8");
    serializer.write(node, output);
    return writer.toString();
  }
}
