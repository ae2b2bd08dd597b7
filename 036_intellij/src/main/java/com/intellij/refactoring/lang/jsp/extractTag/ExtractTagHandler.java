/*
 * Base for pluggable handlers that describe how tags are extracted for one kind of JSP file.
 * getHandler asks each registered extension in order and returns the first whose acceptFile is
 * true, or null if none does. Subclasses supply the tag file extension and the lookup and
 * insertion of a prefix declaration for a tag directory, and may override the defaults for action
 * name, extracted text and tag folder.
 */
package com.intellij.refactoring.lang.jsp.extractTag;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.extensions.Extensions;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.jsp.BaseJspFile;
import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ExtractTagHandler {

  /**
   * When several registered handlers accept a file, the one returned first by the extension lookup
   * wins.
   */
  private static final ExtensionPointName<ExtractTagHandler> EP_NAME = ExtensionPointName.create("com.intellij.javaee.jsp.extractTagHandler");

  @Nullable
  public static ExtractTagHandler getHandler(@NotNull final BaseJspFile file) {
    final ExtractTagHandler[] extensions = Extensions.getExtensions(EP_NAME);
    for(ExtractTagHandler handler:extensions) {
      if(handler.acceptFile(file)) return handler;
    }
    return null;
  }

  protected abstract boolean acceptFile(BaseJspFile file);

  public String getActionName() {
    return "Extract JSP Tag";
  }

  public boolean isAvailableOnSelection(Editor editor, PsiFile file) {
    return editor.getSelectionModel().hasSelection();
  }

  @Nullable
  public String getTagFileText(Editor editor, PsiFile file) {
    return editor.getSelectionModel().getSelectedText();
  }

  public abstract String getTagExtension();

  public String getTagFileLocation() {
    return "/WEB-INF/tags";
  }

  /**
   * Appends the tag folder to the given root path, e.g. "/app/web" becomes
   * "/app/web/WEB-INF/tags".
   */
  public String guessLocation(final VirtualFile virtualFile) {
    return virtualFile.getPath() + getTagFileLocation();
  }

  public abstract void addDeclaration(final XmlTag rootTag, BaseJspFile jspFile, final String existingPrefix, String tagdir);

  @Nullable
  public abstract String getExistingPrefix(BaseJspFile jspFile, String tagdir);

  @Nullable
  public String validateLocation(String tagLocation) {
    tagLocation = tagLocation + "/";
    if (!tagLocation.contains(getTagFileLocation() + "/")) {
      return "Tag files should be located under '" + getTagFileLocation() + "' directory";
    }
    return null;
  }
}
