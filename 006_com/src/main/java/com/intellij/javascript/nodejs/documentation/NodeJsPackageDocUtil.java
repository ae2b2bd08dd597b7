/*
 * Reads an npm package directory and turns its README into HTML documentation. Inside one read
 * action, the code looks up package.json, the description, the displayed name and the README file,
 * and carries them out in a Holder. Loading the README text and converting it run only after the
 * read action returns. Before conversion, image markup is stripped: the first block of image-only
 * lines is dropped whole, each remaining image link is cut out of its line, and lines emptied by
 * that are removed.
 */
package com.intellij.javascript.nodejs.documentation;

import com.intellij.javascript.nodejs.PackageJsonData;
import com.intellij.javascript.nodejs.library.NodeModulesDirectoryManager;
import com.intellij.lang.javascript.buildTools.npm.PackageJsonUtil;
import com.intellij.lang.javascript.documentation.JSMarkdownUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.LineSeparator;
import com.intellij.util.Range;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeJsPackageDocUtil {
  private NodeJsPackageDocUtil() {}

  /**
   * Expects {@code packageDir} to be a root package dir with package.json (e.g. it may not be nested directories of scoped package
   * or subdirectory of node_modules directory, etc.).
   */
  @Nullable
  public static NodeJsPackageDocumentation createByPackageDir(@NotNull VirtualFile packageDir, boolean showReadme) {
    // A directory without package.json makes the lambda, and so the whole method, return null.
    @Nullable Holder holder = ReadAction.compute(() -> {
      VirtualFile packageJson = PackageJsonUtil.findChildPackageJsonFile(packageDir);
      if (packageJson != null) {
        PackageJsonData data = PackageJsonData.getOrCreate(packageJson);
        VirtualFile markdownFile = showReadme ? findReadmeMarkdownFile(packageDir) : null;
        return new Holder(getPackageName(packageDir), data.getDescription(), markdownFile);
      }
      return null;
    });
    if (holder != null) {
      String html = generateHtml(holder.myReadmeMd);
      return new NodeJsPackageDocumentation(holder.myPackageName, holder.myDescription, html, packageDir);
    }
    return null;
  }

  @NotNull
  private static String getPackageName(@NotNull VirtualFile packageDir) {
    // For node_modules/@types/node the parent "@types" is not node_modules and "@types/node"
    // starts with "@", so the scoped name is returned. For node_modules/lodash the result is
    // "lodash", and for a/b the compound "a/b" lacks "@", giving "b".
    VirtualFile dir = packageDir.getParent();
    if (dir == null || NodeModulesDirectoryManager.isNodeModulesDir(dir)) {
      return packageDir.getName();
    }

    String compoundName = dir.getName() + "/" + packageDir.getName();
    return compoundName.startsWith("@") ? compoundName : packageDir.getName();
  }

  @Nullable
  private static VirtualFile findReadmeMarkdownFile(@NotNull VirtualFile packageDir) {
    // The first valid child in getChildren order named readme.md or readme.markdown, ignoring
    // case, is returned.
    VirtualFile[] children = packageDir.getChildren();
    if (children == null) {
      return null;
    }
    for (VirtualFile child : children) {
      if (!child.isValid()) {
        continue;
      }
      String name = child.getName();
      if (name.equalsIgnoreCase("readme.md") || name.equalsIgnoreCase("readme.markdown")) {
        return child;
      }
    }
    return null;
  }

  @NotNull
  private static String loadText(@NotNull VirtualFile file) throws IOException {
    // A cached Document holds the in-memory text, which can include unsaved edits; only without
    // one is the file read from the VFS.
    Document document = FileDocumentManager.getInstance().getCachedDocument(file);
    if (document != null) {
      return document.getText();
    }
    return VfsUtilCore.loadText(file);
  }

  @Nullable
  private static String generateHtml(@Nullable VirtualFile readmeMd) {
    if (readmeMd == null) {
      return null;
    }
    // A missing file, blank text and an IOException all yield null.
    try {
      String markdown = loadText(readmeMd);
      if (StringUtil.isEmptyOrSpaces(markdown)) {
        return null;
      }
      markdown = removeUselessImageLinks(markdown);
      return JSMarkdownUtil.toHtml(markdown);
    }
    catch (IOException e) {
      return null;
    }
  }

  @NotNull
  private static String removeUselessImageLinks(@NotNull String markdown) {
    List<String> lines = Arrays.asList(StringUtil.splitByLinesDontTrim(markdown));
    Range<Integer> uselessLines = findUselessLineRange(lines);
    List<String> result = new ArrayList<>();
    for (int i = 0; i < lines.size(); i++) {
      if (uselessLines != null && uselessLines.isWithin(i)) {
        continue;
      }
      String line = lines.get(i);
      String usefulLine = clearUselessLinks(line);
      // Blank source lines are kept, while a line that only becomes blank once its links are cut,
      // such as "![a](u) ", is dropped.
      if (StringUtil.isEmptyOrSpaces(line) || !StringUtil.isEmptyOrSpaces(usefulLine)) {
        result.add(usefulLine);
      }
    }
    return StringUtil.join(result, LineSeparator.LF.getSeparatorString());
  }

  @Nullable
  private static Range<Integer> findUselessLineRange(@NotNull List<String> lines) {
    // Each search starts after the previous block, and the first block holding a line that passes
    // isUselessImageLink is the only one removed whole.
    for (Range<Integer> range = findImageLinkRange(lines, 0); range != null; range = findImageLinkRange(lines, range.getTo() + 1)) {
      boolean found = false;
      for (int i = range.getFrom(); i <= range.getTo(); i++) {
        String line = lines.get(i);
        if (isUselessImageLink(line, new TextRange(0, line.length()))) {
          found = true;
          break;
        }
      }
      if (found) {
        return range;
      }
    }
    return null;
  }

  @NotNull
  private static String clearUselessLinks(@NotNull String line) {
    // The text between and after links is kept, so "a ![i](u) b" becomes "a  b" with both spaces.
    TextRange link = findUselessLink(line, 0);
    if (link == null) {
      return line;
    }
    int lastLinkEnd = 0;
    StringBuilder result = new StringBuilder();
    while (link != null) {
      result.append(line, lastLinkEnd, link.getStartOffset());
      lastLinkEnd = link.getEndOffset();
      link = findUselessLink(line, lastLinkEnd);
    }
    result.append(line.substring(lastLinkEnd));
    return result.toString();
  }

  @Nullable
  private static TextRange findUselessLink(@NotNull String text, int startIndex) {
    TextRange link = findImageLink(text, startIndex);
    while (link != null && !isUselessImageLink(text, link)) {
      link = findImageLink(text, link.getEndOffset());
    }
    return link;
  }

  private static boolean isUselessImageLink(@NotNull String text, @NotNull TextRange link) {
    return true; // currently it looks like any images links are useless
  }

  @Nullable
  private static TextRange findImageLink(@NotNull String text, int startIndex) {
    // An HTML image runs from "<img " to the next '>'; without a '>' it is ignored.
    TextRange htmlImgRange = null;
    {
      int htmlImgStartInd = text.indexOf("<img ", startIndex);
      if (htmlImgStartInd >= 0) {
        int htmlImgEndInd = text.indexOf(">", htmlImgStartInd);
        if (htmlImgEndInd != -1) {
          htmlImgRange = new TextRange(htmlImgStartInd, htmlImgEndInd + 1);
        }
      }
    }
    int mdStartInd = text.indexOf("![", startIndex);
    // The markdown link is used when it starts no later than the HTML tag.
    if (mdStartInd >= 0 && (htmlImgRange == null || htmlImgRange.getStartOffset() >= mdStartInd)) {
      int titleOpeningInd = mdStartInd + 1;
      // A '[' just before "![" marks a linked image such as "[![b](x)](y)", so the range starts at
      // the outer bracket and bracket matching covers the inner image.
      if (mdStartInd > 0 && text.charAt(mdStartInd - 1) == '[') {
        titleOpeningInd = mdStartInd - 1;
        mdStartInd = titleOpeningInd;
      }
      int titleClosingInd = findClosingInd(text, titleOpeningInd);
      if (titleClosingInd == -1) {
        return null;
      }
      // When '(' follows the title, the link also spans the balanced URL part; otherwise it ends
      // at the closing ']'.
      if (StringUtil.isChar(text, titleClosingInd + 1, '(')) {
        int urlClosingInd = findClosingInd(text, titleClosingInd + 1);
        if (urlClosingInd == -1) {
          return null;
        }
        return new TextRange(mdStartInd, urlClosingInd + 1);
      }
      return new TextRange(mdStartInd, titleClosingInd + 1);
    }
    return htmlImgRange;
  }

  private static int findClosingInd(@NotNull String text, int openingInd) {
    // Square brackets and parentheses are counted separately from openingInd, and the index where
    // both depths return to zero is returned, so "(a)" from 0 gives 2. The result is -1 if the
    // first character is not an opener, if a depth goes negative as in "[a)", or if the text ends
    // first.
    int squareBrackets = 0;
    int parentheses = 0;
    boolean empty = true;
    int i = openingInd;
    for (; i < text.length() && (empty || squareBrackets > 0 || parentheses > 0); i++, empty = false) {
      char ch = text.charAt(i);
      if (ch == '[') {
        squareBrackets++;
      }
      else if (ch == '(') {
        parentheses++;
      }
      else if (ch == ']') {
        squareBrackets--;
      }
      else if (ch == ')') {
        parentheses--;
      }
      if (squareBrackets < 0 || parentheses < 0) {
        return -1;
      }
      if (empty && squareBrackets == 0 && parentheses == 0) {
        return -1;
      }
    }
    return !empty && squareBrackets == 0 && parentheses == 0 ? i - 1 : -1;
  }

  @Nullable
  private static Range<Integer> findImageLinkRange(@NotNull List<String> lines, int startInd) {
    // Blank lines are skipped before and inside the run, and the first other non-blank line ends
    // it. The range ends on the last image line and is null when no image line follows startInd.
    int rangeStartInd = -1;
    int rangeEndInd = -1;
    for (int i = startInd; i < lines.size(); i++) {
      String line = lines.get(i);
      if (StringUtil.isEmptyOrSpaces(line)) continue;
      if (isImageLinks(line)) {
        if (rangeStartInd == -1) {
          rangeStartInd = i;
        }
        rangeEndInd = i;
      }
      else if (rangeStartInd != -1) break;
    }
    if (rangeStartInd == -1) {
      return null;
    }
    return new Range<>(rangeStartInd, rangeEndInd);
  }

  private static boolean isImageLinks(@NotNull String line) {
    // Links must follow each other with only whitespace around them; "![a](b) text" fails because
    // no link starts at the 't'.
    int i = 0;
    while (i < line.length()) {
      while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
      TextRange link = findImageLink(line, i);
      if (link == null || link.getStartOffset() != i) {
        break;
      }
      i = link.getEndOffset();
    }
    while (i < line.length() && Character.isWhitespace(line.charAt(i))) i++;
    return i == line.length();
  }

  /**
   * Immutable carrier for the values gathered under the read action.
   */
  private static class Holder {
    private final String myPackageName;
    private final String myDescription;
    private final VirtualFile myReadmeMd;

    Holder(@NotNull String packageName, @Nullable String description, @Nullable VirtualFile readmeMd) {
      myPackageName = packageName;
      myDescription = description;
      myReadmeMd = readmeMd;
    }
  }
}
