// Stand-in for the host: the DOM model of a project over XML files made from text; it counts DOM changes.
package com.intellij.util.xml;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.impl.source.xml.XmlFileImpl;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class DomManager implements ModificationTracker {
  public static @NotNull DomManager getDomManager(@NotNull Project project) {
    return project.getService(DomManager.class);
  }

  @Override
  public long getModificationCount() {
    return 0;
  }

  /** The DOM of an XML file made from text: its root element maps the DOM interface's calls onto the file's XML tree. */
  public @Nullable <T extends DomElement> DomFileElement<T> getFileElement(@Nullable XmlFile file, @NotNull Class<T> domClass) {
    if (!(file instanceof XmlFileImpl)) return null;
    T root = domClass.cast(new TagHandler(((XmlFileImpl)file).getDomDocument().getDocumentElement(), null).proxy(domClass));
    return new DomFileElement<T>() {
      @Override
      public @NotNull XmlFile getFile() {
        return file;
      }

      @Override
      public @NotNull T getRootElement() {
        return root;
      }
    };
  }

  /**
   * A DOM element over a tag (or, with an attribute name, over that attribute of the tag): getX of a list gives the X
   * sub-tags, getX of an attribute value the attribute x ("clazz" is "class"), addX appends an X sub-tag, and
   * getValue/setValue read and write the tag's text or the attribute.
   */
  private record TagHandler(Element tag, @Nullable String attribute) implements InvocationHandler {
    Object proxy(Class<?> type) {
      return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      Class<?> type = method.getReturnType();
      switch (name) {
        case "getXmlTag": return XmlFileImpl.tag(tag);
        case "getValue": case "getStringValue":
          return attribute == null ? tag.getTextContent() : tag.hasAttribute(attribute) ? tag.getAttribute(attribute) : null;
        case "setValue": case "setStringValue":
          if (attribute == null) tag.setTextContent(args[0] == null ? "" : args[0].toString());
          else if (args[0] == null) tag.removeAttribute(attribute);
          else tag.setAttribute(attribute, args[0].toString());
          return null;
        case "equals": return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && equals(Proxy.getInvocationHandler(args[0]));
        case "hashCode": return hashCode();
        case "toString": return attribute == null ? tag.getTagName() : tag.getTagName() + "@" + attribute;
      }
      if (name.startsWith("add") && DomElement.class.isAssignableFrom(type)) {
        return new TagHandler((Element)tag.appendChild(tag.getOwnerDocument().createElement(name.substring(3))), null).proxy(type);
      }
      if (name.startsWith("get") && GenericAttributeValue.class.isAssignableFrom(type)) {
        String attributeName = Character.toLowerCase(name.charAt(3)) + name.substring(4);
        return new TagHandler(tag, attributeName.equals("clazz") ? "class" : attributeName).proxy(type);
      }
      if (name.startsWith("get") && name.endsWith("s") && type == List.class) {
        Class<?> itemType = (Class<?>)((ParameterizedType)method.getGenericReturnType()).getActualTypeArguments()[0];
        List<Object> items = new ArrayList<>();
        for (Node child = tag.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child instanceof Element && child.getNodeName().equals(name.substring(3, name.length() - 1))) {
            items.add(new TagHandler((Element)child, null).proxy(itemType));
          }
        }
        return items;
      }
      if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
      throw new UnsupportedOperationException(method.toString());
    }
  }

  public @Nullable DomElement getDomElement(@Nullable XmlTag tag) {
    return null;
  }

  public void addDomEventListener(@NotNull DomEventListener listener, @NotNull com.intellij.openapi.Disposable parentDisposable) {
  }
}
