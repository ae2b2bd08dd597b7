/*
 * Builds the HTML body of a JavaScript documentation popup for one PSI element, on top of the tag
 * data kept by JSDocBuilderSimpleInfo. Callers first fill the object through the package-private
 * add and set methods; appendDoc then writes the definition block, the description and a sections
 * table in a fixed order. Each section is a table row: a label cell from startNamedSection
 * followed by a value cell. The static helpers format paths, colour swatches and section cells,
 * and appendLocation shortens the file path with getLocationWithEllipsis.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.index.JSItemPresentation;
import com.intellij.lang.javascript.psi.JSConstantValueOwner;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.ColorUtil;
import com.intellij.ui.JBColor;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JSDocBuilderSymbolInfo extends JSDocBuilderSimpleInfo {
  /**
   * Key under which all event tags are collected into one section.
   */
  public static final String EVENTS = "Events:";
  /**
   * Longest location text, in characters, that appendLocation shows before the path is shortened.
   */
  public static final int PATH_LENGTH = 40;

  @Nullable
  protected final JSPsiNamedElementBase namedItem;
  @Nullable
  protected final PsiElement contextElement;
  @NotNull
  protected final PsiElement myElement;
  @NotNull
  protected final JSSeeAlsoDocBuilderInfo mySeeAlsoDocBuilderInfo;
  @NotNull
  protected final Map<String, String> mySimpleTags = new HashMap<>();

  /**
   * Documented option properties keyed by qualified name; when non-null appendBodyDoc writes a
   * Properties section with one paragraph per entry.
   */
  @Nullable Map<JSQualifiedName, JSDocBuilderParameterInfo> myProperties;

  /**
   * Finished HTML row made by setDefaultValue; it is written at the start of the body when set.
   */
  @Nullable
  private String defaultValue;

  void addSimpleTag(@NotNull String key, @Nullable String text) {
    // A repeated key replaces the earlier text, and a null text is stored as an empty string.
    mySimpleTags.put(key, StringUtil.notNullize(text));
  }
  
  /**
   * Events share one map entry: each call adds a paragraph of name, dash and text to the end of
   * the text already stored under EVENTS.
   */
  void addEventTag(@Nullable final String name, @Nullable final String text) {
        String old = mySimpleTags.get(EVENTS);
        String value = StringUtil.notNullize(old) + "<p>" + StringUtil.notNullize(name)+" &ndash; "+StringUtil.notNullize(text);
        mySimpleTags.put(EVENTS, value);
  }

  void addSeeAlsoText(@Nullable String text) {
    // Both null and empty texts are dropped.
    if (StringUtil.isEmpty(text)) {
      return;
    }

    mySeeAlsoDocBuilderInfo.addText(text);
  }

  JSDocBuilderSymbolInfo(@NotNull PsiElement element, @Nullable PsiElement _contextElement, boolean canBeNamed) {
    // namedItem is set only when the element is a named JS element and the caller allows naming;
    // without it no definition block is written.
    namedItem = element instanceof JSPsiNamedElementBase && canBeNamed ? (JSPsiNamedElementBase)element : null;
    contextElement = _contextElement;
    myElement = element;
    mySeeAlsoDocBuilderInfo = new JSSeeAlsoDocBuilderInfo(myElement);

    // The namespace is the package name only for a class whose parent is a package statement; any
    // other named item gets null.
    if (namedItem != null) {
      final PsiElement parent = element.getParent();
      namespace = element instanceof JSClass && parent instanceof JSPackageStatement ?
                  ((JSPackageStatement)parent).getQualifiedName() : null;
    }
  }

  public void appendDoc(@NotNull StringBuilder result, @NotNull JSDocumentationProvider provider) {
    appendDefinitionDoc(result, provider);
    // Measured on the whole builder, so text that was already in result before the call also
    // counts as a definition.
    boolean hasDefinition = result.length() > 0;
    appendDescriptionContent(this,result);
    result.append("<table class='sections'>");
    appendInnerSections(result, provider, hasDefinition);
    result.append("</table>");
  }

  /**
   * Writes the body rows, simple tags, unknown tags and see-also links in that order; the file
   * location row is added last and only when a definition was written.
   */
  protected void appendInnerSections(@NotNull final StringBuilder result, @NotNull JSDocumentationProvider provider,
                                     final boolean hasDefinition) {
    appendBodyDoc(result);
    addSections(mySimpleTags, result);
    addSections(myUnknownTags, result);
    mySeeAlsoDocBuilderInfo.appendDoc(result, provider);
    if (hasDefinition) {
      appendLocation(result);
    }
  }

  private void appendLocation(@NotNull final StringBuilder result) {
    // Location is skipped for ActionScript elements and for elements that are not JS elements.
    if (!DialectDetector.isActionScript(myElement) && myElement instanceof JSElement) {
      PsiFile file = myElement.getContainingFile();
      String rawLocation = StringUtil.notNullize(JSItemPresentation.getFileName(file, true, true, false));
      // The file name presentation is wrapped in parentheses, which are removed here before
      // shortening.
      rawLocation = StringUtil.trimEnd(StringUtil.trimStart(rawLocation, "("), ")");
      String location = getLocationWithEllipsis(rawLocation, PATH_LENGTH);
      if (location.isEmpty()) {
        return;
      }

      // When a named section row already exists the builder holds a two-column table, so the
      // location cell spans both columns.
      int sections = result.indexOf("<tr><td valign='top' class='section'><p>");
      result.append("<tr><td valign='top'");
      if (sections > 0) {
        result.append(" colspan='2'");
      }
      result.append(">");
      String icon = getFileIconPath(file);
      result.append("<icon src='").append(icon).append("'/>&nbsp;").append(StringUtil.escapeXmlEntities(location));
      result.append("</td>");
    }
  }

  @NotNull
  public static String getLocationWithEllipsis(@NotNull String filePath, int maxLength) {
    String fileName = VfsUtil.extractFileName(filePath);
    if (fileName == null) return filePath; 
    //no room for the ellipsis next to the file name, show only the file name
    if (fileName.length() + 4 >= maxLength) {
      return fileName;
    }

    //can fit so will return filePath itself
    if (maxLength >= filePath.length()) return filePath;
    
    int acceptableSymbolCount = maxLength - fileName.length() - 4;
    int leftPartEnd = filePath.indexOf("/");
    // For an absolute path the leading slash is skipped so the first folder name is kept.
    if (leftPartEnd == 0) leftPartEnd = filePath.indexOf("/", 1);
    int startPartSymbolCount = leftPartEnd + 1;
    // When the first folder alone overflows the room, only the file name is returned; a path
    // without any slash also returns the file name at the next check.
    if (startPartSymbolCount > acceptableSymbolCount) return fileName;

    int lastIndex = filePath.lastIndexOf("/");
    // Reached when the first folder is also the last one, so there is nothing to replace with the
    // ellipsis.
    if (leftPartEnd >= lastIndex) return fileName;

    StringBuilder result = new StringBuilder();
    result.append(filePath, 0, leftPartEnd + 1).append(".../");
    appendMaxRightPath(filePath.substring(leftPartEnd + 1, lastIndex + 1), result, acceptableSymbolCount - startPartSymbolCount);
    result.append(fileName);

    return result.toString();
  }

  /**
   * Appends the longest tail of the folder part that fits maxLength and starts at a folder
   * boundary; if no whole folder fits, nothing is appended.
   */
  private static void appendMaxRightPath(@NotNull String subPathWithoutFilename,
                                         @NotNull StringBuilder result,
                                         int maxLength) {
    if (maxLength > 0 && subPathWithoutFilename.length() > 0) {
      // Cutting at length minus maxLength keeps exactly maxLength characters; a zero or negative
      // offset means the part does not need cutting, yet nothing is appended in that case.
      int startOffset = subPathWithoutFilename.length() - maxLength;
      //if start from /
      if (startOffset > 0 && subPathWithoutFilename.charAt(startOffset - 1) == '/') {
        result.append(subPathWithoutFilename.substring(startOffset));
      }
      //else find next
      else if (startOffset > 0) {
        String partOfPathToTrim = subPathWithoutFilename.substring(startOffset);
        // The cut fell inside a folder name, so the partial name is dropped up to its next slash.
        int toCropIndex = partOfPathToTrim.indexOf("/");
        if (toCropIndex >= 0 && partOfPathToTrim.length() > toCropIndex + 1) {
          result.append(partOfPathToTrim.substring(toCropIndex + 1));
        }
      }
    }
  }
  
  @NotNull
  private static String getFileIconPath(@NotNull PsiFile file) {
    if (DialectDetector.isTypeScript(file)) {
      return "JavaScriptPsiIcons.FileTypes.TypeScriptFile";
    }
    
    if (DialectDetector.isJavaScript(file)) {
      return "AllIcons.FileTypes.JavaScript";
    }

    return "AllIcons.Nodes.Folder";
  }

  /**
   * Writes, in order: default value, properties, constant value, type alias rows and a colour
   * swatch for the context element; each section opens its own row.
   */
  protected void appendBodyDoc(@NotNull final StringBuilder result) {
    if (defaultValue != null) {
      result.append(defaultValue);
    }
    if (myProperties != null) {
      startNamedSection("Properties:", result);
      result.append("<td valign='top'>");

      for (Map.Entry<JSQualifiedName, JSDocBuilderParameterInfo> field : myProperties.entrySet()) {
        result.append("<p>");
        field.getValue().appendOptionDescription(field.getKey().getName(), result);
      }
      result.append("</td>");
    }
    if (myElement instanceof JSConstantValueOwner) {
      final String value = ((JSConstantValueOwner)myElement).getConstantValueDescription();

      if (value != null) {
        startNamedSection("Constant value:", result);
        result.append("<td valign='top'>");
        appendSingleNamedDescriptionSection(value, "", result);
        result.append("</td>");
      }
    }

    if (myElement instanceof TypeScriptTypeAlias) {
      final JSType declaration = ((TypeScriptTypeAlias)myElement).getParsedTypeDeclaration();

      if (declaration != null) {
        startNamedSection("Alias for:", result);
        result.append("<td valign='top'>");
        final CharSequence text = JSHtmlHighlightingUtil.getTypeWithLinksHtmlHighlighting(declaration, myElement, false);
        appendSingleNamedDescriptionSection(text, "", result);
        result.append("</td>");

        // The alias declaration is substituted and compared with the inherited type; extra rows
        // appear only when they differ.
        JSType expanded = declaration.substitute();

        if (!expanded.isEquivalentTo(type, null)) {
          final String expandedCodeText = expanded.getTypeText(JSType.TypeTextFormat.CODE);

          // The initial type is shown only when its code text differs from the declared text, so
          // identical text is not repeated.
          if (!expandedCodeText.equals(declaration.getTypeText(JSType.TypeTextFormat.CODE))) {
            startNamedSection("Initial type:", result);
            result.append("<td valign='top'>");

            final CharSequence initialType =
              JSHtmlHighlightingUtil.getTypeWithLinksHtmlHighlighting(expanded, myElement, false);
            appendSingleNamedDescriptionSection(initialType, "", result);

            result.append("</td>");
          }

          final JSType completelyExpanded =
            JSTypeWithIncompleteSubstitution.substituteCompletely(expanded);

          // Full substitution may resolve more than substitute did; an Expanded row is added only
          // when that changes the type.
          if (!completelyExpanded.isEquivalentTo(expanded, null)) {
            startNamedSection("Expanded:", result);
            result.append("<td valign='top'>");

            final CharSequence recordText =
              JSHtmlHighlightingUtil.getTypeWithLinksHtmlHighlighting(completelyExpanded, myElement, false);
            appendSingleNamedDescriptionSection(recordText, "", result);

            result.append("</td>");
          }
        }
      }
    }

    if (contextElement != null && !(contextElement instanceof JSImplicitElement)) {
      final String text = contextElement.getText();
      // Context text such as "#ff8800" (a hash and six characters) is shown as a colour swatch
      // labelled Value.
      if (text.startsWith("#") && text.length() == 7) {
        result.append(buildCurrentOrDefaultValue(text.substring(1), true, false, text, true));
      }
    }
  }

  protected void appendDefinitionDoc(@NotNull final StringBuilder result, @NotNull JSDocumentationProvider provider) {
    if (namedItem != null) {
      result.append("<div class='definition'><pre>");
      // For an attribute name-value pair the shown name is its simple value rather than the
      // element name.
      final String name = myElement instanceof JSAttributeNameValuePair ?
                          ((JSAttributeNameValuePair)myElement).getSimpleValue() :
                          JSDocumentationBuilder.getNameForDocumentation(namedItem);

      if (namedItem instanceof JSAttributeNameValuePair ||
          namedItem instanceof JSImplicitElement ||
          namedItem instanceof JSDefinitionExpression ||
          DialectDetector.isActionScript(namedItem)) {
        // These kinds get plain highlighting with the substituted type; a null type is passed as
        // null.
        final JSType jsType = type != null ? type.substitute() : null;
        result.append(JSHtmlHighlightingUtil.getElementHtmlHighlighting(myElement, StringUtil.notNullize(name), jsType));
      }
      else {
        final JSQuickNavigateBuilder builder = provider.getQuickNavigateBuilder();
        // The context element, when present, is what the quick navigate info is built for, with
        // the named item as its target.
        final PsiElement element = contextElement == null ? namedItem : contextElement;
        String navInfoResult = builder.getQuickNavigateInfoForNavigationElement(namedItem, element, true);

        // Falls back to the bare name, or an empty string, when quick navigate info has none.
        if (navInfoResult == null) navInfoResult = StringUtil.notNullize(name);

        result.append(navInfoResult);
      }

      result.append("</pre></div>");
    }

  }

  /**
   * Appends modifiers, final access and the deprecated flag to options as a comma-separated list,
   * adding a comma only when options already has text.
   */
  protected static void addJSDocVisibilityAndAccess(JSDocBuilderSimpleInfo generationInfo, StringBuilder options) {
    if (generationInfo.modifiers != null) {
      if (options.length() > 0) options.append(", ");
      options.append(generationInfo.modifiers);
    }
    if (generationInfo.finalAccess != null) {
      if (options.length() > 0) options.append(", ");
      options.append(generationInfo.finalAccess);
    }
    if (generationInfo.deprecated) {
      if (options.length() > 0) options.append(", ");
      options.append("deprecated");
    }
  }

  public static void appendDescriptionContent(@NotNull JSDocBuilderSymbolInfo info, @NotNull StringBuilder result) {
    if (info.hasDescription()) {
      result.append("<div class='content'>");
      addDescription(info.getFinalDescription(), result);
      result.append("</div>");
    }
  }

  /**
   * Each entry becomes one row; HashMap iteration means the row order is not defined.
   */
  public static void addSections(@NotNull Map<String, String> sections, @NotNull StringBuilder result) {
    if (sections.isEmpty()) return;
    for (final Map.Entry<String, String> entry : sections.entrySet()) {
      startNamedSection(entry.getKey(), result);
      result.append("<td valign='top'>");
      final String value = entry.getValue();

      // Values that already begin with a paragraph, such as the events text, get no second one.
      if (!value.startsWith("<p>")) result.append("<p>");
      result.append(value);
      result.append("</td>");
    }
  }

  /**
   * Stores a Default row; the content is always treated as a colour, so it should be hex digits
   * for the swatch to show.
   */
  void setDefaultValue(final String content, final boolean color, final String originalText) {
    defaultValue = buildCurrentOrDefaultValue(content, color, true, originalText, true);
  }

  public static void startNamedSection(final String sectionName, final StringBuilder result) {
    result.append("<tr><td valign='top' class='section'><p>");
    result.append(sectionName);
    result.append("</td>");
  }

  /**
   * The dash and description are written only when the description is not empty.
   */
  public static void appendSingleNamedDescriptionSection(final CharSequence name, final CharSequence description,
                                                         @NotNull final StringBuilder builder) {
    builder.append(name);
    if (description.length() > 0) {
      builder.append(" &ndash; ");
      builder.append(description);
    }
  }

  public static void addDescription(@NotNull final String description, @NotNull final StringBuilder builder) {
    builder.append("<p>");
    builder.append(description);
  }

  /**
   * With color set, content is the hex colour for the background and originalText is the visible
   * text; otherwise content itself is shown as code. needSection chooses between a full table row
   * with a label cell and a bare labelled paragraph.
   */
  protected static String buildCurrentOrDefaultValue(final String content,
                                                     final boolean color,
                                                     final boolean isDefaultValue,
                                                     final String originalText,
                                                     final boolean needSection) {
    String result;
    if (color) {
      result = "<code style='background-color:#" + content + "; color: #" + contrastColor(content) + "'>" + originalText + "</code>";
    }
    else {
      result = "<code>" + content + "</code>";
    }
    final String label = (isDefaultValue ? "Default" : "Value") + ":";
    if (!needSection) {
      return "<p>" + label + result;
    }
    return "<tr><td valign='top' class='section'><p>" + label + "</td><td valign='top'>" + "<p>" + result;
  }

  /**
   * Picks white text on dark colours and black on light ones; if the hex cannot be parsed the
   * input itself is returned and used as the text colour.
   */
  private static String contrastColor(final String remainingLineContent) {
    try {
      final Color color = ColorUtil.fromHex(remainingLineContent);
      return ColorUtil.toHex(ColorUtil.isDark(color) ? JBColor.WHITE : JBColor.BLACK);
    }
    catch (IllegalArgumentException e) {
      return remainingLineContent;
    }
  }
}
