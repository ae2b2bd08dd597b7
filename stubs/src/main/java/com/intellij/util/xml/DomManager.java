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
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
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
    T root = domClass.cast(new TagHandler(((XmlFileImpl)file).getDomDocument().getDocumentElement(), null, null).proxy(domClass));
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
   * A DOM element over a tag (or, with an attribute name, over that attribute of the tag; with no tag, an element the file
   * does not hold): getX of a list gives the X (or x-y, for XY) sub-tags, getX of another element the first of them, getX
   * of an attribute value the attribute x ("clazz" is "class"), addX appends an X sub-tag, and getValue/setValue read and
   * write the tag's text or the attribute; an attribute whose value is an element names the id of a tag of the file.
   */
  private record TagHandler(@Nullable Element tag, @Nullable String attribute, @Nullable Type valueType) implements InvocationHandler {
    Object proxy(Class<?> type) {
      return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      Class<?> type = method.getReturnType();
      switch (name) {
        case "getXmlTag": return tag == null ? null : XmlFileImpl.tag(tag);
        case "getXmlElementName": return tag == null ? "" : tag.getTagName();
        case "getValue": case "getStringValue":
          String value = tag == null ? null
                         : attribute == null ? tag.getTextContent() : tag.hasAttribute(attribute) ? tag.getAttribute(attribute) : null;
          Class<?> valueClass = valueType instanceof ParameterizedType p ? (Class<?>)p.getRawType() : (Class<?>)valueType;
          if (value == null || name.equals("getStringValue") || valueClass == null || valueClass.isAssignableFrom(String.class)) return value;
          return DomElement.class.isAssignableFrom(valueClass) ? byId(tag.getOwnerDocument().getDocumentElement(), value, valueClass) : null;
        case "setValue": case "setStringValue":
          if (attribute == null) tag.setTextContent(args[0] == null ? "" : args[0].toString());
          else if (args[0] == null) tag.removeAttribute(attribute);
          else tag.setAttribute(attribute, args[0].toString());
          return null;
        case "equals": return args[0] != null && Proxy.isProxyClass(args[0].getClass()) && equals(Proxy.getInvocationHandler(args[0]));
        case "hashCode": return hashCode();
        case "toString": return tag == null ? "" : attribute == null ? tag.getTagName() : tag.getTagName() + "@" + attribute;
      }
      if (name.startsWith("add") && DomElement.class.isAssignableFrom(type)) {
        return new TagHandler((Element)tag.appendChild(tag.getOwnerDocument().createElement(name.substring(3))), null, null).proxy(type);
      }
      if (name.startsWith("get") && GenericAttributeValue.class.isAssignableFrom(type)) {
        String attributeName = Character.toLowerCase(name.charAt(3)) + name.substring(4);
        Type valueType = method.getGenericReturnType() instanceof ParameterizedType p ? p.getActualTypeArguments()[0] : null;
        return new TagHandler(tag, attributeName.equals("clazz") ? "class" : attributeName, valueType).proxy(type);
      }
      if (name.startsWith("get") && name.endsWith("s") && type == List.class) {
        Type itemType = ((ParameterizedType)method.getGenericReturnType()).getActualTypeArguments()[0];
        if (itemType instanceof WildcardType) itemType = ((WildcardType)itemType).getUpperBounds()[0];
        List<Object> items = new ArrayList<>();
        for (Element child : children(name.substring(3, name.length() - 1))) {
          items.add(new TagHandler(child, null, null).proxy((Class<?>)itemType));
        }
        return items;
      }
      if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
      if (name.startsWith("get") && args == null && DomElement.class.isAssignableFrom(type) && type.isInterface()) {
        List<Element> children = children(name.substring(3));
        return new TagHandler(children.isEmpty() ? null : children.get(0), null, null).proxy(type);
      }
      throw new UnsupportedOperationException(method.toString());
    }

    /** The sub-tags named XY or x-y. */
    private List<Element> children(String name) {
      List<Element> children = new ArrayList<>();
      String hyphenated = name.replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase(java.util.Locale.ROOT);
      for (Node child = tag == null ? null : tag.getFirstChild(); child != null; child = child.getNextSibling()) {
        String childName = child.getNodeName();
        if (child instanceof Element && (childName.equals(name) || childName.equals(hyphenated))) children.add((Element)child);
      }
      return children;
    }

    /** The element of the tag under the root whose id is the value, or null. */
    private static @Nullable Object byId(Element root, String id, Class<?> type) {
      if (id.equals(root.getAttribute("id"))) return new TagHandler(root, null, null).proxy(type);
      for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
        Object found = child instanceof Element ? byId((Element)child, id, type) : null;
        if (found != null) return found;
      }
      return null;
    }
  }

  public @Nullable DomElement getDomElement(@Nullable XmlTag tag) {
    return null;
  }

  public void addDomEventListener(@NotNull DomEventListener listener, @NotNull com.intellij.openapi.Disposable parentDisposable) {
  }
}
