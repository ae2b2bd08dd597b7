/*
 * The JSP-page side of tag extraction: it accepts only JspFile pages, gives the new file the "tag"
 * extension, looks up an existing taglib prefix for a tag directory, and otherwise adds a taglib
 * directive at the top of the page.
 */
package com.intellij.refactoring.lang.jsp.extractTag;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.jsp.BaseJspFile;
import com.intellij.psi.jsp.JspDirectiveKind;
import com.intellij.psi.jsp.JspFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.Nullable;

/**
 * Extracts a selection of a JSP page into a .tag file, declared in the page by a taglib directive with a tagdir.
 */
public class JspExtractTagHandler extends ExtractTagHandler {
  @Override
  protected boolean acceptFile(BaseJspFile file) {
    return file instanceof JspFile;
  }

  @Override
  public String getTagExtension() {
    return "tag";
  }

  @Override
  public void addDeclaration(XmlTag rootTag, BaseJspFile jspFile, String existingPrefix, String tagdir) {
    Document document = PsiDocumentManager.getInstance(jspFile.getProject()).getDocument(jspFile);
    // The page must have a document; with assertions enabled a missing one fails here.
    assert document != null;
    // Inserted at offset 0 with a trailing newline; prefix "t" and tagdir "/WEB-INF/tags" give <%@
    // taglib prefix="t" tagdir="/WEB-INF/tags" %>.
    document.insertString(0, "<%@ taglib prefix=\"" + existingPrefix + "\" tagdir=\"" + tagdir + "\" %>\n");
  }

  @Override
  @Nullable
  public String getExistingPrefix(BaseJspFile jspFile, String tagdir) {
    for (XmlTag directive : jspFile.getDirectiveTagsInContext(JspDirectiveKind.TAGLIB)) {
      // The first taglib directive whose tagdir equals the given one decides, and its prefix
      // attribute may itself be null; with no match the result is null.
      if (tagdir.equals(directive.getAttributeValue("tagdir"))) return directive.getAttributeValue("prefix");
    }
    return null;
  }
}
