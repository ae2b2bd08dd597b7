/*
 * Walks a file's PSI tree and fills a JSIndexContentBuilder with implicit elements and
 * single-value entries. For each element, framework handlers go first, and XML tags then get their
 * name, id and data-main attributes indexed unless a handler returned false. A stack of qualified
 * names mirrors tag nesting: visitElement pushes one entry per tag before its children are walked
 * and elementFinished pops it afterwards, so the top holds the namespace opened by the enclosing
 * tag's name attribute. JS properties and call expressions are also passed to framework handlers
 * before their children are visited.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSMixinTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;

import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JSCustomIndexer extends JSRecursiveWalkingElementVisitor {

  @NotNull
  protected final PsiFile myFile;
  @NotNull
  protected final JSIndexContentBuilder myIndexBuilder;
  @NotNull
  protected final Deque<JSQualifiedName> myNamespaces;

  /**
   * Fetched once per indexer and reused for every element and call expression.
   */
  private final List<FrameworkIndexingHandler> myHandlers = FrameworkIndexingHandler.getIndexingHandlers();

  public JSCustomIndexer(@NotNull final PsiFile file, @NotNull JSIndexContentBuilder indexBuilder) {
    super();
    myFile = file;
    myIndexBuilder = indexBuilder;
    myNamespaces = new LinkedList<JSQualifiedName>();
  }

  @Override
  public void visitElement(PsiElement element) {
    // Stays true only if every handler that accepts the element returns true; one false result
    // makes the tag skip processXmlTag.
    boolean notProcessed = true;
    for (FrameworkIndexingHandler handler : myHandlers) {
      if (handler.canProcessCustomElement(element)) {
        notProcessed &= (handler.processCustomElement(element, myIndexBuilder));
      }
    }
    if (element instanceof XmlTag) {
      // processXmlTag runs before the push, so its peek sees the parent's namespace; every tag
      // pushes exactly once so the pop in elementFinished stays balanced.
      myNamespaces.push(notProcessed ? processXmlTag((XmlTag)element) : JSQualifiedNameImpl.EMPTY);
    }
    super.visitElement(element);
  }

  @Override
  protected void elementFinished(@NotNull PsiElement element) {
    if (element instanceof XmlTag) {
      myNamespaces.pop();
    }
    super.elementFinished(element);
  }

  protected JSQualifiedName processXmlTag(XmlTag element) {
    DialectOptionHolder dialect = DialectDetector.dialectOfFile(myFile);
    // Set when the file's dialect reports isJavaScript; it only decides whether named tags get a
    // type string.
    boolean isHtml = dialect != null && dialect.isJavaScript();

    // Null for a top-level tag because the stack is empty; EMPTY under a tag whose processing a
    // handler skipped.
    JSQualifiedName currentNs = myNamespaces.peek();
    JSQualifiedName namespaceToVisitChildren = currentNs;

    final XmlAttribute nameAttribute = element.getAttribute("name");
    final XmlAttributeValue valueElement;
    if (nameAttribute != null && (valueElement = nameAttribute.getValueElement()) != null) {
      String name = valueElement.getValue();
      // Top-level named tags fall back to a Document namespace: name="a" gives namespace Document
      // and child namespace Document.a, and a nested name="b" gives Document.a.b.
      JSQualifiedName ns = currentNs != null ? currentNs : JSQualifiedNameImpl.create("Document", null);
      JSQualifiedName childNs = JSQualifiedNameImpl.create(name, ns);
      JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(name, null)
        .setNamespace(ns)
        .setNamespaceExplicitlyDeclared(true)
        .setType(JSImplicitElement.Type.Tag);

      if (isHtml) {
        JSType type = JSNamedType.createType(childNs.getQualifiedName(), JSTypeSource.EMPTY, JSContext.UNKNOWN);
        JSType mixed = JSNamedType.createType("HTMLElement", JSTypeSource.EMPTY, JSContext.UNKNOWN);
        JSMixinTypeImpl mixin = new JSMixinTypeImpl(type, mixed, JSTypeSource.EMPTY);
        // The serialized type mixes the tag's own qualified name, e.g. Document.a, with
        // HTMLElement.
        builder.setTypeString(mixin.getTypeText(JSType.TypeTextFormat.SERIALIZED));
      }

      addImplicitElement(nameAttribute, builder);

      // Tags without a usable name attribute hand the parent's namespace unchanged to their
      // children.
      namespaceToVisitChildren = childNs;
    }

    XmlAttribute idAttribute = element.getAttribute("id");
    String id = idAttribute == null ? null : idAttribute.getValue();
    // Only when isBindowsXml holds for the file; such ids get no namespace and a type string of
    // "Bi" plus the local name, e.g. BiWindow for a Window tag.
    if (idAttribute != null && id != null && JSTypeEvaluator.isBindowsXml(myFile)) {
      // treat elements with id as implicitly declared ones
      final JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(id, null)
        .setNamespace(null).setNamespaceExplicitlyDeclared(true).setType(JSImplicitElement.Type.Tag)
        .setTypeString("Bi" + element.getLocalName());
      addImplicitElement(idAttribute, builder);
    }

    // data-main custom handling
    if ("script".equals(element.getName())) {
      String dataMain = element.getAttributeValue("data-main");
      if (dataMain != null) {
        // Map.put overwrites, so if several script tags carry data-main only the last one visited
        // is kept.
        myIndexBuilder.myCustomSingleEntries.put(JSIndexContent.REQUIRE_DATA_MAIN_KEY, dataMain);
      }
    }
    return namespaceToVisitChildren;
  }

  protected void addImplicitElement(final XmlAttribute source, JSImplicitElementImpl.Builder builder) {
    addImplicitElement(source, builder, myIndexBuilder);
  }

  public static void addImplicitElement(final XmlAttribute source,
                                        JSImplicitElementImpl.Builder builder,
                                        JSIndexContentBuilder indexBuilder) {
    // Static so callers with their own builder can reuse it; the instance overload above just
    // passes myIndexBuilder.
    final XmlAttributeValue valueElement = source.getValueElement();
    final PsiElement openingQuote = valueElement == null ? null : valueElement.getFirstChild();
    final PsiElement actualAttrValue = openingQuote == null ? null : openingQuote.getNextSibling();
    // The code expects the quote as first child and the value token as its next sibling; otherwise
    // nothing is indexed.
    if (actualAttrValue == null) return;
    if (actualAttrValue.getNode().getElementType() != XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN) return;

    // The key is the raw token text, and the proxy records the token's start offset, which lies
    // after the opening quote.
    String name = actualAttrValue.getText();
    JSImplicitElementsIndex.JSElementProxy proxy = new JSImplicitElementsIndex.JSElementProxy(builder,
                                                                                              actualAttrValue.getTextRange().getStartOffset());
    indexBuilder.addImplicitElement(name, proxy);
  }

  @Override
  public void visitJSProperty(JSProperty node) {
    String name = node.getName();
    // Null means no handler is registered for this property name; these handlers write only into
    // the single-entry map.
    Collection<FrameworkIndexingHandler> handlers = JSPropertyImpl.getFrameworkHandlersForPropertyName(name);
    if (handlers != null) {
      for (FrameworkIndexingHandler handler : handlers) {
        handler.processProperty(node, myIndexBuilder.myCustomSingleEntries);
      }
    }
    super.visitJSProperty(node);
  }

  @Override
  public void visitJSCallExpression(JSCallExpression node) {
    for (FrameworkIndexingHandler handler : myHandlers) {
      // Each handler sees each call; super runs afterwards so arguments and nested calls are still
      // walked.
      handler.processCallExpression(node, myIndexBuilder);
    }
    super.visitJSCallExpression(node);
  }
}
