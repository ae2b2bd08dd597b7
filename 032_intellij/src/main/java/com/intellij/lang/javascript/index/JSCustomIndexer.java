/*
 * Walks a PSI tree to fill a JSIndexContentBuilder, letting each registered
 * FrameworkIndexingHandler process the file, custom elements and call expressions. For XML tags it
 * keeps a stack of namespaces: visitElement pushes one entry per tag before visiting children, and
 * elementFinished pops it afterwards, so the top is the namespace the current tag's children see.
 * A tag with a name attribute becomes an implicit element under the stack top. In Bindows XML an
 * id attribute becomes an unqualified tag element. A script tag's data-main value is stored as a
 * single custom entry.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSMixinTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;

import java.util.Deque;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;

public class JSCustomIndexer extends JSRecursiveWalkingElementVisitor {
  @NotNull
  protected final PsiFile myFile;
  @NotNull
  protected final JSIndexContentBuilder myIndexBuilder;
  @NotNull
  protected final Deque<JSQualifiedName> myNamespaces;
  /**
   * Read once per indexer from the extension point and shared by every visit method.
   */
  private FrameworkIndexingHandler[] myHandlers = Extensions.getExtensions(FrameworkIndexingHandler.EP_NAME);

  public JSCustomIndexer(@NotNull PsiFile file, @NotNull JSIndexContentBuilder indexBuilder) {
    myFile = file;
    myIndexBuilder = indexBuilder;
    myNamespaces = new LinkedList<>();
  }

  public void processJsFile(@NotNull JSFile file) {
    for (FrameworkIndexingHandler handler : myHandlers) {
      handler.processFile(file, myIndexBuilder);
    }
  }

  @Override
  public void visitElement(PsiElement element) {
    // Stays true only if every handler that claims the element returns true; because &= does not
    // short-circuit, every claiming handler is still called.
    boolean notProcessed = true;
    for (int i = 0; i < myHandlers.length; i++) {
      FrameworkIndexingHandler handler = myHandlers[i];
      if (handler.canProcessCustomElement(element)) {
        notProcessed &= handler.processCustomElement(element, myIndexBuilder);
      }
    }
    if (element instanceof XmlTag) {
      // One entry is pushed for every XmlTag, with EMPTY when a handler consumed it, so the pop in
      // elementFinished stays balanced.
      myNamespaces.push(notProcessed ? processXmlTag((XmlTag)element) : JSQualifiedNameImpl.EMPTY);
    }
    super.visitElement(element);
  }


  @Override
  protected void elementFinished(@NotNull PsiElement element) {
    if (element instanceof XmlTag) {
      // Matches the push in visitElement; an unbalanced stack would give later tags the wrong
      // parent namespace.
      myNamespaces.pop();
    }
    super.elementFinished(element);
  }

  protected JSQualifiedName processXmlTag(XmlTag element) {
    DialectOptionHolder dialect = DialectDetector.dialectOfFile(myFile);
    boolean isHtml = dialect != null && dialect.isJavaScript();
    
    // Null for the outermost tag because the stack is empty, which is why Document is used as the
    // root below.
    JSQualifiedName currentNs = myNamespaces.peek();
    JSQualifiedName namespaceToVisitChildren = currentNs;

    XmlAttribute nameAttribute = element.getAttribute("name");
    XmlAttributeValue valueElement;
    if (nameAttribute != null && (valueElement = nameAttribute.getValueElement()) != null) {
      String name = valueElement.getValue();
      
      JSQualifiedName ns = currentNs;
      if (ns == null) {
        ns = JSQualifiedNameImpl.create("Document", null);
      }
      // For example, name="x" at the root gives element x in Document with child namespace
      // Document.x; a nested name="y" is then indexed in Document.x.
      JSQualifiedName childNs = JSQualifiedNameImpl.create(name, ns);
      JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(name, null)
        .setNamespace(ns)
        .setNamespaceExplicitlyDeclared(true)
        .setType(JSImplicitElement.Type.Tag);
      // For JavaScript-dialect files the type is a serialized mixin of the tag's qualified name
      // and HTMLElement.
      if (isHtml) {
        JSType type = JSNamedType.createType(childNs.getQualifiedName(), JSTypeSource.EMPTY, JSContext.UNKNOWN);
        JSType mixed = JSNamedType.createType("HTMLElement", JSTypeSource.EMPTY, JSContext.UNKNOWN);
        JSMixinTypeImpl mixin = new JSMixinTypeImpl(type, mixed, JSTypeSource.EMPTY);
        builder.setTypeString(mixin.getTypeText(JSType.TypeTextFormat.SERIALIZED));
      }
      addImplicitElement(nameAttribute, builder);
      namespaceToVisitChildren = childNs;
    }

    XmlAttribute idAttribute = element.getAttribute("id");
    String id = idAttribute == null ? null : idAttribute.getValue();
    // The id is indexed only for Bindows XML files, with a type string made by prefixing the local
    // name, e.g. tag Window gives BiWindow.
    if (idAttribute != null && id != null && JSTypeEvaluator.isBindowsXml(myFile)) {
      JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(id, null)
        .setNamespace(null)
        .setNamespaceExplicitlyDeclared(true)
        .setType(JSImplicitElement.Type.Tag)
        .setTypeString("Bi" + element.getLocalName()); //unqualified access (this(ns=null, ns_explicit=true))
      addImplicitElement(idAttribute, builder);
    }

    // getName is compared exactly, so the match is case sensitive; a later data-main overwrites an
    // earlier one under the same key.
    if ("script".equals(element.getName())) {
      String dataMain = element.getAttributeValue("data-main");
      if (dataMain != null) {
        myIndexBuilder.myCustomSingleEntries.put("js.require.data.main", dataMain);
      }
    }
    return namespaceToVisitChildren;
  }

  /**
   * Uses this indexer's builder; the static overload lets other code index attributes into any
   * builder.
   */
  protected void addImplicitElement(XmlAttribute source, JSImplicitElementImpl.Builder builder) {
    addImplicitElement(source, builder, myIndexBuilder);
  }

  public static void addImplicitElement(XmlAttribute source, JSImplicitElementImpl.Builder builder, JSIndexContentBuilder indexBuilder) {
    XmlAttributeValue valueElement = source.getValueElement();
    // The value element's first child is taken as the opening quote and its next sibling as the
    // value text.
    PsiElement openingQuote = valueElement == null ? null : valueElement.getFirstChild();
    PsiElement actualAttrValue = openingQuote == null ? null : openingQuote.getNextSibling();
    // Only a real value token is indexed; a missing value element or any other sibling adds
    // nothing.
    if (actualAttrValue != null && actualAttrValue.getNode().getElementType() == XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN) {
      String name = actualAttrValue.getText();
      // The proxy records the start offset of the value token, so navigation lands on the value
      // text rather than the attribute name.
      JSImplicitElementsIndex.JSElementProxy proxy = new JSImplicitElementsIndex.JSElementProxy(builder, actualAttrValue.getTextRange().getStartOffset());
      indexBuilder.addImplicitElement(name, proxy);
    }
  }

  @Override
  public void visitJSCallExpression(JSCallExpression node) {
    // Every handler sees the call before the default visitor descends into its children.
    for (FrameworkIndexingHandler handler : myHandlers) {
      handler.processCallExpression(node, myIndexBuilder);
    }
    super.visitJSCallExpression(node);
  }
}
