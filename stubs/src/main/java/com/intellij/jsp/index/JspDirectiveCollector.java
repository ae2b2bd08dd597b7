// Stand-in for the host: collects the directive tags of a JSP file, read from its text (no JSP parser here).
package com.intellij.jsp.index;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.jsp.BaseJspFile;
import com.intellij.psi.jsp.JspDirectiveKind;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches directives by regular expression over the raw text, so, unlike a JSP parser, it also
 * counts directive-like text inside comments or scriptlets.
 */
public class JspDirectiveCollector {
  private static final Pattern DIRECTIVE = Pattern.compile("<(?:%@\\s*|jsp:directive\\.)(\\w+)(.*?)(?:%>|/>)", Pattern.DOTALL);
  private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

  /** The file's directives of that kind (`<%@ taglib ... %>` or `<jsp:directive.taglib .../>`), in text order. */
  public static Collection<XmlTag> collectDirectives(BaseJspFile file, JspDirectiveKind kind) {
    List<XmlTag> tags = new ArrayList<>();
    Matcher directive = DIRECTIVE.matcher(file.getText());
    while (directive.find()) {
      if (!directive.group(1).equals(kind.name().toLowerCase(Locale.ROOT))) continue;
      Map<String, String> attributes = new HashMap<>();
      for (Matcher attribute = ATTRIBUTE.matcher(directive.group(2)); attribute.find(); ) {
        attributes.put(attribute.group(1), attribute.group(2) != null ? attribute.group(2) : attribute.group(3));
      }
      TextRange range = new TextRange(directive.start(), directive.end());
      tags.add(new XmlTag() {
        @Override public String getAttributeValue(@NotNull String qualifiedName) { return attributes.get(qualifiedName); }
        @Override public TextRange getTextRange() { return range; }
      });
    }
    return tags;
  }
}
