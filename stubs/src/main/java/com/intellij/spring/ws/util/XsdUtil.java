// Stand-in for the host: reads element declarations of XML schemas (the stand-in host parses no schemas).
package com.intellij.spring.ws.util;

import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.Map;

/**
 * Both child-element maps are always empty in this stub, so findXsdElement always returns null.
 */
public final class XsdUtil {
  private XsdUtil() {
  }

  public static class XsdElement {
    private final String myName;
    private final XmlTag myDeclaration;

    public XsdElement(@NotNull String name, @NotNull XmlTag declaration) {
      myName = name;
      myDeclaration = declaration;
    }

    public @NotNull String getName() {
      return myName;
    }

    public @NotNull XmlTag getDeclaration() {
      return myDeclaration;
    }
  }

  public static @NotNull Map<String, XsdElement> getChildrenElements(@NotNull XmlFile file, @Nullable String namespace) {
    return Collections.emptyMap();
  }

  public static @NotNull Map<String, XsdElement> getChildrenElements(@NotNull XmlTag parent, @Nullable String namespace) {
    return Collections.emptyMap();
  }

  public static @Nullable XsdElement findXsdElement(@NotNull XmlFile file, @Nullable String namespace, @NotNull String localPart) {
    return getChildrenElements(file, namespace).get(localPart);
  }
}
