/*
 * Builds the name, location text, icon and deprecation style that navigation lists show for a
 * JavaScript or ActionScript PSI element. The location is picked by the element's kind: a
 * namespace's qualified name, an owning class's qualified name with an optional attribute
 * namespace, a package in parentheses, or a plain file name. The file part comes from getFileName.
 * For library files it prefers the name of a library or SDK order entry. Otherwise it gives the
 * file name, optionally followed by the parent folder's path relative to its source or content
 * root.
 */
package com.intellij.lang.javascript.index;

import com.intellij.injected.editor.VirtualFileWindow;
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
import com.intellij.lang.javascript.psi.stubs.JSImplicitPrototypeElement;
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
  @NotNull
  private final JSPsiElementBase myElement;

  public JSItemPresentation(@NotNull final JSPsiElementBase element) {
    myElement = element;
  }

  public String getPresentableText() {
    final String name = myElement.getName();

    return name != null ? name : "<anonymous>";
  }

  @Nullable
  public String getLocationString() {
    final PsiFile psiFile = myElement.getContainingFile();

    boolean showPathInformation = true;

    final JSQualifiedName elementNamespace = myElement.getNamespace();
    // A namespace with a non-empty qualified name gives that name plus the file, e.g. "a.b (x.js,
    // src)". An empty one falls through to the function-expression check and then to the file-name
    // fallback.
    if (elementNamespace != null) {
      StringBuilder presentation = new StringBuilder();
      String location = elementNamespace.getQualifiedName();
      if (!location.isEmpty()) {
        presentation.append(location);
        final String fileName = getFileName(psiFile, true, true);
        if (!StringUtil.isEmpty(fileName)) {
          presentation.append(" (").append(fileName).append(')');
        }
        return presentation.toString();
      }
    } else if (myElement instanceof JSVariable ||
               myElement instanceof JSFunction ||
               myElement instanceof JSNamespaceDeclaration ||
               myElement instanceof JSImplicitPrototypeElement) {
      // Implicit prototype elements take their owner class directly. Other kinds use the parent
      // found by JSResolveUtil.findParent, which is then tested as a class, an ActionScript file
      // or a package statement.
      final PsiElement possibleClazz = myElement instanceof JSImplicitPrototypeElement
                                       ? ((JSImplicitPrototypeElement)myElement).getOwnerClass()
                                       : JSResolveUtil.findParent(myElement);

      if ((possibleClazz instanceof JSClass)) {
        StringBuilder result = new StringBuilder();

        final JSAttributeList attributeList;
        attributeList = myElement instanceof JSAttributeListOwner ?
                        ((JSAttributeListOwner)myElement).getAttributeList() :
                        null;

        final String qualifiedName = ((JSClass)possibleClazz).getQualifiedName();

        if (qualifiedName != null) {
          result.append(qualifiedName);
        }
        // The attribute-list namespace follows the class name, as in "pkg.Foo.ns". A null class
        // name leaves only ".ns".
        if (attributeList != null) {
          final String namespace = attributeList.getNamespace_2();
          if (namespace != null) {
            result.append(".").append(namespace);
          }
        }

        // ActionScript files skip the library-location lookup and show the file name with its
        // relative path.
        final String fileName = getFileName(psiFile, !DialectDetector.isActionScript(psiFile), true);
        if (!StringUtil.isEmpty(fileName)) {
          result.append(" (").append(fileName).append(')');
        }
        return result.toString();
      }
      else if ((possibleClazz instanceof JSFile && DialectDetector.isActionScript(possibleClazz)) ||
               possibleClazz instanceof JSPackageStatement) {
        // File-level or package-level ActionScript members show only their package, so "a.b.f"
        // gives "(a.b)". A member with no package gives an empty string, not the file name.
        final String s = myElement.getQualifiedName();
        final String packageName = StringUtil.getPackageName(s);

        return packageName.length() > 0 ? "(" + packageName + ")":"";
      }
    } else if (myElement instanceof JSClass) {
      final String qName = myElement.getQualifiedName();
      final String packageName = representationFromQName(qName);

      // A class with no package returns "" in ActionScript. In other dialects it falls through to
      // the file-name fallback.
      if (!StringUtil.isEmpty(packageName) || DialectDetector.isActionScript(myElement)){
        return packageName;
      }
    }
    if (myElement instanceof JSFunctionExpression) {
      // A function expression shows its hierarchy-search qualified name before the file, when that
      // name resolves.
      final String qName = JSResolveUtil.getQNameToStartHierarchySearch(myElement);

      if (qName != null) {
        return qName + " (" + getFileName(psiFile, true, true) + ')';
      }
    }

    // Every case not returned above ends here with the file name in parentheses.
    return "(" + getFileName(psiFile, true, true) + ")";
  }

  @NotNull
  private static String representationFromQName(final String qName) {
    // "a.b.C" yields "(a.b)". A null name or one without a package yields "".
    final String packageName = qName != null ? StringUtil.getPackageName(qName) : "";
    final String s = !StringUtil.isEmpty(packageName) ? "(" + packageName + ")":"";
    return s;
  }

  public static String getFileName(final PsiFile psiFile) {
    return getFileName(psiFile, true);
  }

  public static String getFileName(final PsiFile psiFile, final boolean showLibraryLocation) {
    return getFileName(psiFile, showLibraryLocation, false);
  }

  private static String getFileName(final PsiFile psiFile, final boolean showLibraryLocation, final boolean showFilePath) {
    // The original file is used so that a non-physical copy reports the file it was copied from.
    VirtualFile file = psiFile.getOriginalFile().getViewProvider().getVirtualFile();

    VirtualFile root = null;

    if (showLibraryLocation) {
      final ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(psiFile.getProject()).getFileIndex();
      if (projectFileIndex.isInLibraryClasses(file) || projectFileIndex.isInLibrarySource(file)) {
        final List<OrderEntry> entriesForFile = projectFileIndex.getOrderEntriesForFile(file);

        // The first library or JDK entry that yields a name wins. Library names are cut after the
        // last path separator, so "libs/foo.swc" becomes "foo.swc".
        for(int i = 0; i < entriesForFile.size(); ++i) {
          final OrderEntry entry = entriesForFile.get(i);
          String s = null;

          if (entry instanceof LibraryOrderEntry) {
            s = entry.getPresentableName();
            final int lastSlash = s.lastIndexOf(File.separatorChar);
            if (lastSlash != -1) s = s.substring(lastSlash + 1);
          } else if (entry instanceof JdkOrderEntry) {
            final Sdk sdk = ((JdkOrderEntry)entry).getJdk();

            // A composite root collection can name the specific root that holds the file, instead
            // of the SDK as a whole.
            if (sdk instanceof CompositeRootCollection) {
              s = ((CompositeRootCollection)sdk).getName(file);
            } else {
              s = ((JdkOrderEntry)entry).getJdkName();
            }
          }
          if (s != null) return s;
        }
        // No entry gave a name, so a "library.swf" entry is swapped for its local archive before
        // the name is taken.
        file = getNameOfPhysicalFile(file);
      }
    }

    if (showFilePath) {
      final ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(psiFile.getProject()).getFileIndex();
      root = projectFileIndex.getSourceRootForFile(file);
      if (root == null) {
        root = projectFileIndex.getContentRootForFile(file);
      }
    }

    String s = file.getName();
    // Predefined files show only the part after the last '/', never a relative path.
    if (JSResolveUtil.isFromPredefinedFile(psiFile)) return s.substring(s.lastIndexOf('/') + 1);

    if (root != null) {
      // Injected fragments are unwrapped to their host file before the parent's path is taken
      // relative to the root. For example, src/a/b/x.js with root src gives "x.js, a/b".
      if (file instanceof VirtualFileWindow) file = ((VirtualFileWindow)file).getDelegate();
      final String relativePath = VfsUtilCore.getRelativePath(file.getParent(), root, '/');
      if (!StringUtil.isEmpty(relativePath)) {
        s += ", " + relativePath;
      }
    }
    return s;
  }

  /**
   * Maps a "library.swf" entry inside a jar-system archive to the local archive file. Any other
   * file, or an unresolvable entry, is returned unchanged.
   */
  public static VirtualFile getNameOfPhysicalFile(VirtualFile file) {
    if ("library.swf".equals(file.getName())) {
      final VirtualFileSystem fileSystem = file.getFileSystem();

      if (fileSystem instanceof JarFileSystem) {
        final VirtualFile fileForJar = ((JarFileSystem)fileSystem).getLocalByEntry(file);

        if (fileForJar != null) file = fileForJar;
      }
    }
    return file;
  }

  @Nullable
  public Icon getIcon(final boolean open) {
    // The open flag is ignored, and the icon always carries visibility and read-status
    // decorations.
    return myElement.getIcon(Iconable.ICON_FLAG_VISIBILITY | Iconable.ICON_FLAG_READ_STATUS);
  }

  @Nullable
  public TextAttributesKey getTextAttributesKey() {
    // A null key means default styling. Deprecated elements get the deprecated text style.
    return myElement.isDeprecated() ? CodeInsightColors.DEPRECATED_ATTRIBUTES : null;
  }
}
