/*
 * Turns the selected text in a JSP tag file into a named attribute. Every tag found referring to
 * the tag file gets the attribute set to the given value, the selection (or the caret position)
 * receives an expression reading the parameter, and a live template starts after the last
 * attribute or page directive so the declaration can be completed. It follows the refactoring
 * processor flow: findUsages collects the references, performRefactoring applies them, and the
 * protected helpers let subclasses change the substitution, template and template variables.
 */
package com.intellij.refactoring.lang.jsp.introduceParameter;

import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.impl.TemplateSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.jsp.JspDirectiveKind;
import com.intellij.psi.jsp.JspFile;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.xml.XmlTag;
import com.intellij.refactoring.BaseRefactoringProcessor;
import com.intellij.usageView.BaseUsageViewDescriptor;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.HashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JspIntroduceParameterProcessor extends BaseRefactoringProcessor {
  protected final JspFile myTagFile;
  private final String myParameterName;
  private final String myParameterValue;
  protected Editor myEditor;

  public JspIntroduceParameterProcessor(JspFile tagFile, Editor editor,
                                        String parameterName, String parameterValue) {
    super(tagFile.getProject());
    myTagFile = tagFile;
    myEditor = editor;
    myParameterName = parameterName;
    myParameterValue = parameterValue;
  }

  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
    return new BaseUsageViewDescriptor(myTagFile);
  }

  @NotNull
  protected UsageInfo[] findUsages() {
    final List<UsageInfo> result = Collections.synchronizedList(new ArrayList<UsageInfo>());
    ReferencesSearch.search(myTagFile).forEach(reference -> {
      // Only references that resolve to the tag file itself are kept; returning true keeps the
      // search going over all results.
      if (reference.isReferenceTo(myTagFile)) {
        result.add(new UsageInfo(reference));
      }
      return true;
    });
    return result.toArray(new UsageInfo[result.size()]);
  }

  protected void performRefactoring(@NotNull UsageInfo[] usages) {
    for (UsageInfo usage : usages) {
      PsiElement element = usage.getElement();
      // Only usages whose element is an XmlTag get the attribute; other usage elements are left as
      // they are.
      if (element instanceof XmlTag) {
        ((XmlTag)element).setAttribute(myParameterName, myParameterValue);
      }
    }

    // Selected text is replaced by the substitution, or it is inserted at the caret when nothing
    // is selected; e.g. parameter "title" inserts "${title}".
    ApplicationManager.getApplication().runWriteAction(() -> {
      final Document document = myEditor.getDocument();
      final SelectionModel selectionModel = myEditor.getSelectionModel();
      final int attrOffset;
      if (selectionModel.hasSelection()) {
        attrOffset = selectionModel.getSelectionStart();
        document.deleteString(selectionModel.getSelectionStart(), selectionModel.getSelectionEnd());
      } else {
        attrOffset = myEditor.getCaretModel().getOffset();
      }
      document.insertString(attrOffset, getSubstitution(myParameterName));
      // Committing brings the PSI in line with the edited text, so getDeclarationOffset reads
      // current directive positions.
      PsiDocumentManager.getInstance(myProject).commitDocument(document);
      int offset = getDeclarationOffset();

      myEditor.getCaretModel().moveToOffset(offset);
    });

    // The template is started at the caret, which now sits at the declaration offset, with NAME
    // prefilled to the parameter name and the result reformatted and indented.
    TemplateImpl template = getTemplate();
    template.setToReformat(true);
    template.setToIndent(true);
    Map<String, String> values = getTemplateProperties();
    TemplateManager.getInstance(myProject).startTemplate(myEditor, template, true, values, null);
  }

  protected String getSubstitution(String parameterName) {
    return "${" + parameterName + "}";
  }

  protected Map<String, String> getTemplateProperties() {
    Map<String, String> values = new HashMap<>();
    values.put("NAME", myParameterName);
    return values;
  }

  /**
   * Returns the end offset of the last attribute directive, else of the last page directive, else
   * 0 for the start of the file.
   */
  protected int getDeclarationOffset() {
    XmlTag anchor = ArrayUtil.getLastElement(myTagFile.getDirectiveTags(JspDirectiveKind.ATTRIBUTE, false));
    if (anchor == null) {
      anchor = ArrayUtil.getLastElement(myTagFile.getDirectiveTags(JspDirectiveKind.PAGE, false));
    }

    return anchor == null ? 0 : anchor.getTextRange().getEndOffset();
  }

  protected TemplateImpl getTemplate() {
    // Looks up the template keyed "jspa" in the "JSP" group.
    TemplateImpl template = TemplateSettings.getInstance().getTemplate("jspa", "JSP");
    return template;
  }

  protected String getCommandName() {
    return "Introduce JSP parameter";
  }
}
