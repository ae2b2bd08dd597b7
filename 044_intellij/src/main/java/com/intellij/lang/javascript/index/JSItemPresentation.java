/*
 * Supplies the text, location, icon and deprecation colouring shown for a JS element in navigation
 * lists. The location comes from the element's namespace when one is given and its qualified name
 * is non-empty. Otherwise it comes from the enclosing class or package, and if neither applies it
 * falls back to the file name. getFileName returns the library or SDK name for library files,
 * shortened to three words, or else the file name followed by its directory relative to the source
 * or content root.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.CompositeRootCollection;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.navigation.ColoredItemPresentation;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.JdkOrderEntry;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.JarFileSystem;
import com.intellij.openapi.vfs.StandardFileSystems;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.io.File;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSItemPresentation implements ColoredItemPresentation {
  @NotNull private final JSPsiElementBase myElement;
  /**
   * When non-null with a non-empty qualified name, this takes precedence over every other location
   * rule.
   */
  @Nullable private final JSQualifiedName myNamespace;

  public JSItemPresentation(@NotNull final JSPsiElementBase elementProxy, @Nullable final JSQualifiedName namespace) {
    myElement = elementProxy;
    myNamespace = namespace;
  }

  public String getPresentableText() {
    final String name = myElement.getName();
    // Unnamed elements show "<anonymous>".
    return name != null ? name : "<anonymous>";
  }

  @Nullable
  public String getLocationString() {
    final PsiFile psiFile = myElement.getContainingFile();
    final boolean showPathInformation = true;

    if (myNamespace != null) {
      StringBuilder presentation = new StringBuilder();
      final String location = myNamespace.getQualifiedName();
      // An empty namespace falls through to the function-expression check and then the file-name
      // fallback.
      if (!location.isEmpty()) {
        presentation.append(location);
        final String fileName = getFileName(psiFile, showPathInformation, true);
        if (!StringUtil.isEmpty(fileName)) {
          presentation.append(" (").append(fileName).append(')');
        }

        return presentation.toString();
      }
    } else if (myElement instanceof JSVariable ||
               myElement instanceof JSFunction ||
               myElement instanceof JSNamespaceDeclaration) {
      // Class members show "Class.ns (file)", e.g. "a.b.C.ns (C.as, a/b)", with the ns segment
      // only when the attribute list declares one.
      final PsiElement possibleClazz = JSResolveUtil.findParent(myElement);
      if (possibleClazz instanceof JSClass) {
        final StringBuilder result = new StringBuilder();
        final JSAttributeList attributeList = ((JSAttributeListOwner)myElement).getAttributeList();

        final String QName = ((JSClass)possibleClazz).getQualifiedName();
        if (QName != null) {
          result.append(QName);
        }
        if (attributeList != null) {
          final String ns = attributeList.getNamespace_2();
          if (ns != null) {
            result.append(".").append(ns);
          }
        }

        // Library location is shown only for non-ActionScript files; ActionScript files get the
        // plain file name.
        final String fileName = getFileName(psiFile, !DialectDetector.isActionScript(psiFile), true);
        if (!StringUtil.isEmpty(fileName)) {
          result.append(" (").append(fileName).append(')');
        }

        return result.toString();
      } else if (possibleClazz instanceof  JSFile && DialectDetector.isActionScript(possibleClazz) ||
                 possibleClazz instanceof JSPackageStatement) {
       final String s = myElement.getQualifiedName();
       final String packageName = StringUtil.getPackageName(s);
       return packageName.length() > 0 ? "(" + packageName + ")" : "";
      }
    } else if (myElement instanceof JSClass) {
      final String qName = ((JSClass)myElement).getQualifiedName();
      // Classes show only their package in parentheses, never the file.
      return representationFromQName(qName);
    }
    if (myElement instanceof JSFunctionExpression) {
      String qName = JSResolveUtil.getQNameToStartHierarchySearch(myElement);
      if (qName != null) {
        return qName + " (" + getFileName(psiFile, true, true) + ')';
      }
    }
    return "(" + getFileName(psiFile, showPathInformation, true) + ")";
  }

  /**
   * Gives "" for a null qualified name or one without a package.
   */
  private static String representationFromQName(String qName) {
    final String packageName = qName != null ? StringUtil.getPackageName(qName) : "";
    return !StringUtil.isEmpty(packageName) ? "(" + packageName + ")" : "";
  }

  public static String getFileName(PsiFile psiFile) {
    return getFileName(psiFile, true);
  }

  public static String getFileName(PsiFile psiFile, boolean showLocation) {
    return getFileName(psiFile, showLocation, false);
  }

  /**
   * For library files, the first order entry that yields a name wins and is returned at once; the
   * root-relative path is computed only when nothing is returned earlier.
   */
  private static String getFileName(PsiFile psiFile, boolean showLibraryLocation, boolean showFilePath) {
    VirtualFile file = psiFile.getOriginalFile().getViewProvider().getVirtualFile();
    VirtualFile root = null;

    if (showLibraryLocation) {
      final ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(psiFile.getProject()).getFileIndex();

      if (projectFileIndex.isInLibraryClasses(file) || projectFileIndex.isInLibrarySource(file)) {
        List<OrderEntry> entriesForFile = projectFileIndex.getOrderEntriesForFile(file);
        for(int i = 0; i < entriesForFile.size(); ++i) {
          OrderEntry entry = entriesForFile.get(i);
          String s = null;

          if (entry instanceof LibraryOrderEntry) {
            s = entry.getPresentableName();
            int lastSlash = s.lastIndexOf(File.separatorChar);
            // Keeps only the part after the last path separator of the library's presentable name.
            if (lastSlash != -1) s = s.substring(lastSlash + 1);
          } else if (entry instanceof JdkOrderEntry) {
            Sdk sdk = ((JdkOrderEntry)entry).getJdk();
            if (sdk instanceof CompositeRootCollection) {
              s = ((CompositeRootCollection)sdk).getName(file);
            } else {
              s = ((JdkOrderEntry)entry).getJdkName();
            }
          }

          // Entries that are neither library nor SDK leave s null and the loop moves on. A name is
          // cut before its third space, so "a b c d" becomes "a b c".
          if (s != null) {
            int firstSpace = s.indexOf(' ');
            int secondSpace = firstSpace != -1? s.indexOf(' ', firstSpace + 1):-1;
            int thirdSpace = secondSpace != -1? s.indexOf(' ', secondSpace + 1):-1;
            return thirdSpace != -1 ? s.substring(0, thirdSpace):s;
          }
        }
        // With no usable entry name, a library.swf inside an archive is replaced by the archive
        // file.
        file = getNameOfPhisicalFile(file);
      }
    }
    if (showFilePath) {
      final ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(psiFile.getProject()).getFileIndex();

      // The source root is preferred; the content root is used only when the file is under no
      // source root.
      root = projectFileIndex.getSourceRootForFile(file);
      if (root == null) {
        root = projectFileIndex.getContentRootForFile(file);
      }
    }

    String s = file.getName();
    // Predefined files show only the part after the last '/', with no relative path.
    if (JSResolveUtil.isFromPredefinedFile(psiFile)) {
      return s.substring(s.lastIndexOf('/') + 1);
    }

    if (root != null) {
      // Path of the parent directory relative to the root; for root/a/b/X.js this gives "X.js,
      // a/b", and a file directly in the root shows just its name.
      String relativePath = VfsUtilCore.getRelativePath(file.getParent(), root,'/');
      if (!StringUtil.isEmpty(relativePath)) {
        s = s + ", " + relativePath;
      }
    }

    return s;
  }

  public static VirtualFile getNameOfPhisicalFile(VirtualFile file) {
    // Only a file named library.swf on the jar file system is mapped to its containing archive;
    // all other files are returned unchanged.
    if ("library.swf".equals(file.getName())) {
      VirtualFileSystem fileSystem = file.getFileSystem();
      if (fileSystem.getProtocol().equals(JarFileSystem.PROTOCOL)) {
        VirtualFile fileForJar = StandardFileSystems.getVirtualFileForJar(file);
        if (fileForJar != null) file = fileForJar;
      }
    }
    return file;
  }

  @Nullable
  public Icon getIcon(boolean unused) {
    // The boolean argument is ignored; visibility and read-status flags are always requested.
    return myElement.getIcon(Iconable.ICON_FLAG_VISIBILITY|Iconable.ICON_FLAG_READ_STATUS);
  }

  @Nullable
  public TextAttributesKey getTextAttributesKey() {
    // Deprecated elements use the standard deprecated text attributes; null leaves the default
    // look.
    if (myElement.isDeprecated()) {
      return CodeInsightColors.DEPRECATED_ATTRIBUTES;
    }
    return null;
  }
}
