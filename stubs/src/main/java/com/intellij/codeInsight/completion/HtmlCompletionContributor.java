// Stand-in for the host: HTML completion; here no attribute has values of its own.
package com.intellij.codeInsight.completion;

import com.intellij.psi.xml.XmlAttribute;
import org.jetbrains.annotations.NotNull;

public class HtmlCompletionContributor {
  /** The values HTML offers for the attribute; none here. */
  public static String @NotNull [] addSpecificCompletions(XmlAttribute attribute) {
    return new String[0];
  }
}
