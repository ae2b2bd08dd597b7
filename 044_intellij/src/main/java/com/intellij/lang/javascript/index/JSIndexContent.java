/*
 * Builds a per-file index snapshot with three parts: implicit elements grouped by name, single
 * string entries, and per-index byte data. A recursive walker over the file's children turns XML
 * tags with name or id attributes into implicit element proxies and records a script tag's
 * data-main value. It also hands JS properties, call expressions and JSDoc comments to framework
 * indexing handlers, which fill the same builder. The result is cached on the PSI file through
 * CachedValuesManager and also stored on the FileContent, so repeated index passes over one
 * content share a single instance.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex.JSElementProxy;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecursiveWalkingElementVisitor;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSPropertyImpl;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSMixinTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.SmartList;
import com.intellij.util.indexing.FileContent;

import java.util.Collection;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSIndexContent {

  /**
   * Key in myCustomSingleEntries under which a script tag's data-main attribute value is stored.
   */
  public static final String REQUIRE_DATA_MAIN_KEY = "js.require.data.main";

  /**
   * User-data key that indexFile uses to cache the computed content on a FileContent.
   */
  private static final Key<JSIndexContent> ourJSIndexContent = Key.create("js.index.content");

  /**
   * Implicit elements keyed by the raw text of the attribute value token; each proxy pairs an
   * element builder with the token's start offset.
   */
  @NotNull
  public final Map<String, Collection<JSElementProxy>> myImplicitElements;

  @NotNull
  public final Map<String, String> myCustomSingleEntries;

  @NotNull
  public final Map<String, Map<String, byte[]>> myAdditionalData;


  /**
   * The builder's maps are assigned by reference, so anything the builder adds later also shows up
   * here.
   */
  public JSIndexContent(@NotNull JSIndexContentBuilder builder) {
    myImplicitElements = builder.myImplicitElements;
    myCustomSingleEntries = builder.myCustomSingleEntries;
    myAdditionalData = builder.myAdditionalData;
  }

  @NotNull
  public Map<String, Collection<JSElementProxy>> getImplicitElements() {
    return myImplicitElements;
  }

  /**
   * Double-checked caching: the unlocked read skips the lock once a value is stored, and the
   * re-check under the lock stops a second thread from building the content again.
   */
  public static JSIndexContent indexFile(FileContent content) {
    JSIndexContent indexContent = content.getUserData(ourJSIndexContent);
    if (indexContent != null) return indexContent;
    synchronized (content) {
      indexContent = content.getUserData(ourJSIndexContent);
      if (indexContent != null) return indexContent;
      indexContent = get(content.getPsiFile());
      content.putUserData(ourJSIndexContent, indexContent);
      return indexContent;
    }
  }

  @NotNull
  public static JSIndexContent createFromFile(@NotNull final PsiFile file) {
    final JSIndexContentBuilder indexBuilder = new JSIndexContentBuilder();

    // acceptChildren visits only the file's children, not the file element itself.
    file.acceptChildren(new JSRecursiveWalkingElementVisitor() {
      // Stack of the namespace each open XmlTag gives its children; it can hold null (a top-level
      // tag without a name), which LinkedList accepts and peek reports the same as "no enclosing
      // namespace".
      Deque<JSQualifiedName> myNamespaces = new LinkedList<JSQualifiedName>();

      @Override
      public void visitElement(PsiElement element) {
        if (element instanceof XmlTag) {
          // Pushed before descending so the children see it; elementFinished pops it, so every tag
          // push must be matched by exactly one pop.
          myNamespaces.push(processXmlTag((XmlTag)element));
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

      // Returns the namespace for the tag's children. For <div name="a"><span name="b">, "a" is
      // indexed under Document and its children get the namespace a-under-Document, so "b" is
      // indexed under that namespace.
      private JSQualifiedName processXmlTag(XmlTag element) {
        final DialectOptionHolder dialect = DialectDetector.dialectOfFile(file);
        // Only files whose dialect reports JavaScript get an HTMLElement mixin type below.
        final boolean isHtml = dialect != null && dialect.isJavaScript();
        JSQualifiedName currentNs = myNamespaces.peek();
        JSQualifiedName namespaceToVisitChildren = currentNs;
        XmlAttribute nameAttribute = element.getAttribute("name");
        XmlAttributeValue valueElement;
        if (nameAttribute != null && (valueElement = nameAttribute.getValueElement()) != null) {
          String name = valueElement.getValue();
          JSQualifiedName ns = currentNs;
          // A named tag with no named ancestor falls under the root namespace "Document".
          if (ns == null) ns = JSQualifiedNameImpl.create("Document", null);
          JSQualifiedName childNs = JSQualifiedNameImpl.create(name, ns);
          JSImplicitElementImpl.Builder builder =
            new JSImplicitElementImpl.Builder(name, null).setNamespace(ns).setNamespaceExplicitlyDeclared(true)
            .setType(JSImplicitElement.Type.Tag);
          if (isHtml) {
            JSType type = JSNamedType.createType(childNs.getQualifiedName(), JSTypeSource.EMPTY, JSContext.UNKNOWN);
            JSType mixed = JSNamedType.createType("HTMLElement", JSTypeSource.EMPTY, JSContext.UNKNOWN);
            JSMixinTypeImpl mixin = new JSMixinTypeImpl(type, mixed, JSTypeSource.EMPTY);
            // The type string is the serialized mixin of the tag's own named type and HTMLElement.
            builder.setTypeString(mixin.getTypeText(JSType.TypeTextFormat.SERIALIZED));
          }
          addImplicitElement(nameAttribute, builder);
          // Only a tag with a usable name attribute changes the namespace; otherwise the children
          // inherit currentNs.
          namespaceToVisitChildren = childNs;
        }
        XmlAttribute idAttribute = element.getAttribute("id");
        String id = idAttribute == null ? null : idAttribute.getValue();
        // An id yields an element only in Flex MXML or Bindows XML files; in other files the id is
        // ignored.
        if (idAttribute != null && id != null) {
          if (JavaScriptSupportLoader.isFlexMxmFile(file)) {
            JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(id, null).setType(JSImplicitElement.Type.Tag);
            addImplicitElement(idAttribute, builder);
          } else if (JSTypeEvaluator.isBindowsXml(file)) {
            // For Bindows the type is "Bi" plus the local tag name, e.g. <Window id="w"> gives
            // "BiWindow", with an explicitly empty namespace.
            JSImplicitElementImpl.Builder builder =
              new JSImplicitElementImpl.Builder(id, null).setNamespace(null).setNamespaceExplicitlyDeclared(true).
              setType(JSImplicitElement.Type.Tag).setTypeString("Bi" + element.getLocalName());
            addImplicitElement(idAttribute, builder);
          }
        }
        if ("script".equals(element.getName())) {
          String dataMain = element.getAttributeValue("data-main");
          if (dataMain != null) {
            // put replaces the value, so the last script tag with data-main in document order
            // wins.
            indexBuilder.myCustomSingleEntries.put(REQUIRE_DATA_MAIN_KEY, dataMain);
          }
        }
        return namespaceToVisitChildren;
      }

      // Expects the value element's children to be an opening quote followed by a value token; an
      // unquoted value, or an empty one like name="" whose second child is the closing quote, adds
      // nothing.
      private void addImplicitElement(XmlAttribute source,
                                      JSImplicitElementImpl.Builder builder) {
        XmlAttributeValue valueElement;
        PsiElement openingQuote = (valueElement = source.getValueElement()) == null ? null : valueElement.getFirstChild();
        PsiElement actualAttrValue = openingQuote == null ? null : openingQuote.getNextSibling();
        if (actualAttrValue != null && actualAttrValue.getNode().getElementType() == XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN) {
          String name = actualAttrValue.getText();
          // Duplicate names accumulate in one list, one proxy per occurrence.
          Collection<JSElementProxy> proxies = indexBuilder.myImplicitElements.get(name);
          if (proxies == null) {
            indexBuilder.myImplicitElements.put(name, proxies = new SmartList<JSElementProxy>());
          }
          proxies.add(new JSElementProxy(builder, actualAttrValue.getTextRange().getStartOffset()));
        }
      }

      @Override
      public void visitJSProperty(JSProperty node) {
        final String name = node.getName();
        // Only handlers registered for this property name run; null means there are none.
        Collection<FrameworkIndexingHandler> handlers = JSPropertyImpl.getFrameworkHandlersForPropertyName(name);
        if (handlers!=null) {
          for (FrameworkIndexingHandler handler : handlers) {
            handler.processProperty(node, indexBuilder.myCustomSingleEntries);
          }
        }
        super.visitJSProperty(node);
      }

      @Override
      public void visitJSCallExpression(JSCallExpression node) {
        // Every registered handler sees every call expression and receives the whole builder, so
        // it can add to any of the three maps.
        for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
          handler.processCallExpression(node, indexBuilder);
        }
        super.visitJSCallExpression(node);
      }

      @Override
      public void visitJSDocComment(JSDocComment docComment) {
        for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
          handler.processJSDocComment(docComment, indexBuilder);
        }
        super.visitJSDocComment(docComment);
      }
    });

    // Built only after the walk finishes, so all handler and tag contributions are included.
    return new JSIndexContent(indexBuilder);
  }

  /**
   * Two-level lookup: returns null when either the index name or the data name is absent.
   */
  @Nullable
  public byte[] getAdditionalData(String indexName, String dataName) {
    Map<String, byte[]> map = myAdditionalData.get(indexName);
    return map != null ? map.get(dataName) : null;
  }

  /**
   * Whether the JavaScript indexes are told to skip the file though its type is indexed: a file marked
   * with {@link JavaScriptIndex#SKIP_STUB_CREATION}.
   */
  public static boolean isIgnoredIndexableFile(@NotNull com.intellij.openapi.vfs.VirtualFile file) {
    return Boolean.TRUE.equals(file.getUserData(JavaScriptIndex.SKIP_STUB_CREATION));
  }

  /**
   * The cached value depends on the file, so it is rebuilt after the file changes.
   */
  @NotNull
  public static JSIndexContent get(@NotNull final PsiFile file) {
    return CachedValuesManager.getCachedValue(file, new CachedValueProvider<JSIndexContent>() {
      @Nullable
      public Result<JSIndexContent> compute() {
        // The file itself is the cache dependency.
        return new Result<JSIndexContent>(createFromFile(file), file);
      }
    });
  }
}
