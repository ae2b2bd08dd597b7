/*
 * Builds the name, location label, icon and deprecation styling shown for a JavaScript, TypeScript
 * or ActionScript element in navigation lists and completion popups. getPresentableText joins the
 * element's short name with a signature or declared-type postfix. getLocationString picks a label
 * by element kind: a namespace, an enclosing class, a package, or a function expression's
 * qualified name. appendFileName then adds either a local parameter/variable term or a file label
 * from getFileName. getFileName resolves library and SDK names through the project file index,
 * formats built-in lib.*.d.ts files and derives npm package names from node_modules paths.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.presentable.JSFormatUtil;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.impl.CompositeRootCollection;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.stubs.JSImplicitPrototypeElement;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.navigation.ColoredItemPresentation;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileEditor.UniqueVFilePathBuilder;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.JdkOrderEntry;
import com.intellij.openapi.roots.LibraryOrderEntry;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.JarFileSystem;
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

  /**
   * Compared with the first package segment under node_modules in getPackageDesc; a match also
   * appends the trimmed lib file name.
   */
  public static final String TYPESCRIPT_PACKAGE = "typescript";

  // Maximum length of the signature/type postfix before it gets truncated
  private static final int LENGTH_LIMIT = 30;

  /**
   * The one element every method of this instance describes; it is set once in the constructor.
   */
  @NotNull
  private final JSPsiElementBase myElement;

  public JSItemPresentation(@NotNull final JSPsiElementBase element) {
    myElement = element;
  }

  @Override
  public String getPresentableText() {
    String postfix = "";

    if (myElement instanceof JSFunctionItem) {
      // In dumb mode the signature is skipped, so a function shows only its short name.
      postfix = DumbService.isDumb(myElement.getProject()) ? "" : JSFormatUtil.buildFunctionSignaturePresentation((JSFunctionItem)myElement);
    }
    else {
      // Only elements with an explicit type element get a ": type" postfix, even if a type could
      // be inferred.
      if (myElement instanceof JSTypeDeclarationOwner &&
          ((JSTypeDeclarationOwner)myElement).getTypeElement() != null) {
        final JSType type = ((JSTypeDeclarationOwner)myElement).getJSType();
        if (type != null) {
          postfix = ": " + type.getTypeText();
        }
      }
    }

    // Example: a 35-character postfix keeps its first 30 characters plus "...", 33 in all.
    if (postfix.length() > LENGTH_LIMIT) {
      postfix = postfix.substring(0, LENGTH_LIMIT) + "...";
    }

    return new JSNamedElementPresenter(myElement).getShortName() + postfix;
  }

  @Override
  @Nullable
  public String getLocationString() {
    return getLocationString(false);
  }

  /**
   * The completion flag reaches getFileName through appendFileName, where it selects the
   * unique-path and built-in formats.
   */
  @Nullable
  public String getLocationString(boolean completion) {
    PsiFile psiFile = myElement.getContainingFile();

    final boolean showPathInformation = true;

    JSQualifiedName elementNamespace = myElement.getNamespace();

    // A non-null namespace with an empty qualified name skips every else-if branch and ends in the
    // function-expression check or the plain file label.
    if (elementNamespace != null) {
      StringBuilder presentation = new StringBuilder();
      String namespace = elementNamespace.getQualifiedName();

      if (!namespace.isEmpty()) {
        presentation.append("(");
        presentation.append(namespace);

        // The builder already holds "(a.b", so the file label is added as ", util.js" and the
        // closing parenthesis gives "(a.b, util.js)".
        appendFileName(psiFile, true, presentation, completion);

        presentation.append(")");
        return presentation.toString();
      }
    }
    else if (myElement instanceof JSVariable || myElement instanceof JSFunction ||
        myElement instanceof JSNamespaceDeclaration ||
        myElement instanceof JSImplicitPrototypeElement) {
      // Implicit prototype elements report their owner class directly; other elements look up
      // their enclosing parent.
      PsiElement possibleClazz = myElement instanceof JSImplicitPrototypeElement ?
                                 ((JSImplicitPrototypeElement)myElement).getOwnerClass() :
                                 JSResolveUtil.findParent(myElement);
      if (possibleClazz instanceof JSClass) {
        StringBuilder result = new StringBuilder();
        // Only attribute-list owners can add a namespace attribute segment after the class name.
        JSAttributeList attributeList = myElement instanceof JSAttributeListOwner ?
                                        ((JSAttributeListOwner)myElement).getAttributeList() : null;

        String qualifiedName = ((JSClass)possibleClazz).getQualifiedName();
        if (qualifiedName != null) {
          result.append(qualifiedName);
        }
        if (attributeList != null) {
          String namespace = attributeList.getNamespace_2();
          if (namespace != null) {
            result.append(".").append(namespace);
          }
        }
        // ActionScript skips the library-name lookup and shows the file instead. If the class has
        // no qualified name and there is no namespace, the builder is empty, so the file label is
        // parenthesized.
        appendFileName(psiFile, !DialectDetector.isActionScript(psiFile), result, completion);
        return result.toString();
      }
      else if ((possibleClazz instanceof JSFile && DialectDetector.isActionScript(possibleClazz)) ||
          possibleClazz instanceof JSPackageStatement) {
        // Example: "a.b.foo" gives "(a.b)". A name with no package gives an empty string, not
        // null, and no file label is added.
        final String s = myElement.getQualifiedName();
        String packageName = s == null ? "": StringUtil.getPackageName(s);
        return packageName.length() > 0 ? "(" + packageName + ")" : "";
      }
    } else if (myElement instanceof JSClass) {
      final String qName = myElement.getQualifiedName();
      String packageName = representationFromQName(qName);

      // ActionScript classes return even an empty package string; other dialects with no package
      // fall through to the file label.
      if (!StringUtil.isEmpty(packageName) || DialectDetector.isActionScript(myElement)) return packageName;
    }
    if (myElement instanceof JSFunctionExpression) {
      // A function expression with a hierarchy qualified name shows that name followed by ", " and
      // the file label.
      final String qName = JSResolveUtil.getQNameToStartHierarchySearch(myElement);

      if (qName != null) {
        final StringBuilder result = new StringBuilder(qName);
        appendFileName(psiFile, true, result, completion);
        return result.toString();
      }
    }

    // Fallback: the builder is empty, so the file label comes out parenthesized, for example
    // "(main.js)".
    StringBuilder res = new StringBuilder();
    appendFileName(psiFile, showPathInformation, res, completion);
    return res.toString();
  }

  /**
   * Local parameters and local variables show a localized term instead of a file. Other elements
   * request a file label with showFilePath on, so index files and unique paths can appear.
   */
  private void appendFileName(PsiFile psiFile, boolean showPathInformation, StringBuilder presentation, boolean completion) {
    if (isLocalParameter(myElement)) {
      appendParenthesizedIfNeeded(presentation, JSBundle.message("javascript.language.term.parameter"));
    }
    else if (isLocalVariable(myElement)) {
      appendParenthesizedIfNeeded(presentation,
                                  ((JSVariable)myElement).isConst() ? JSBundle.message("javascript.language.term.local.const") : JSBundle
                                    .message("javascript.language.term.local.variable"));
    }
    else {
      appendParenthesizedIfNeeded(presentation, getFileName(psiFile, showPathInformation, true, completion));
    }
  }

  public static boolean isLocalVariable(@Nullable PsiElement element) {
    // Parameters are excluded here so they are only labelled through isLocalParameter.
    return !(element instanceof JSParameter) && element instanceof JSVariable && isLocalScope(((JSVariable)element).getDeclarationScope());
  }

  public static boolean isLocalParameter(@Nullable PsiElement element) {
    // Parameters that TypeScriptPsiUtil.isFieldParameter reports as fields do not get the
    // parameter term, so they fall through to the local-variable check.
    return element instanceof JSParameter && !TypeScriptPsiUtil.isFieldParameter((JSParameter)element);
  }

  /**
   * Empty text is ignored. Text already wrapped in parentheses, such as "(DOM)", is unwrapped so
   * it is not doubled. An empty builder gets "(text)"; otherwise ", text" is added, so "foo.Bar"
   * plus "(DOM)" becomes "foo.Bar, DOM".
   */
  private static void appendParenthesizedIfNeeded(StringBuilder presentation, String text) {
    if (StringUtil.isEmpty(text)) return;
    if (text.charAt(0) == '(') text = StringUtil.trimEnd(StringUtil.trimStart(text, "("), ")");
    boolean addParens = presentation.length() == 0;
    presentation.append(addParens ? "(" : ", ");
    presentation.append(text);
    if (addParens) presentation.append(")");
  }

  private static boolean isLocalScope(PsiElement scope) {
    // Class scopes are never local, and other execution scopes count only when they are functions.
    // A null scope passes both tests and counts as local.
    return !(scope instanceof JSClass) &&
           (!(scope instanceof JSExecutionScope) ||
            scope instanceof JSFunction);
  }

  @NotNull
  private static String representationFromQName(String qName) {
    // Example: "a.b.C" gives "(a.b)". A null name or one without a package gives "".
    final String packageName = qName != null ? StringUtil.getPackageName(qName) : "";
    return !StringUtil.isEmpty(packageName) ? "(" + packageName + ")" : "";
  }

  public static String getFileName(final PsiFile psiFile) {
    // Defaults to showing library names, without unique paths and outside completion.
    return getFileName(psiFile, true);
  }

  public static String getFileName(final PsiFile psiFile, boolean showLocation) {
    return getFileName(psiFile, showLocation, false, false);
  }

  public static String getFileName(final PsiFile psiFile, final boolean showLibraryLocation, final boolean showFilePath, final boolean completion) {
    // Uses the original file's virtual file, so a PSI copy resolves to the real file's location.
    VirtualFile file = psiFile.getOriginalFile().getViewProvider().getVirtualFile();

    boolean isFromLibrary = false;
    if (showLibraryLocation) {
      final ProjectFileIndex projectFileIndex = ProjectRootManager.getInstance(psiFile.getProject()).getFileIndex();

      // For library files, the first order entry that yields a name wins and is returned as-is,
      // skipping the built-in and node_modules formatting below.
      if (projectFileIndex.isInLibrary(file)) {

        List<OrderEntry> entriesForFile = projectFileIndex.getOrderEntriesForFile(file);
        for (int i = 0; i < entriesForFile.size(); i++) {
          OrderEntry entry = entriesForFile.get(i);

          String libraryName = null;
          if (entry instanceof LibraryOrderEntry) {
            libraryName = entry.getPresentableName();
            // Library names are cut after the last platform separator, so a name ending in
            // "/libs/foo" on a '/' system becomes "foo".
            final int lastSlash = libraryName.lastIndexOf(File.separatorChar);
            if (lastSlash != -1) {
              libraryName = libraryName.substring(lastSlash + 1);
            }
          } else if (entry instanceof JdkOrderEntry) {
            Sdk sdk = ((JdkOrderEntry)entry).getJdk();

            // SDKs that are composite root collections name the specific root the file comes from;
            // other SDKs use the SDK name.
            if (sdk instanceof CompositeRootCollection) {
              libraryName = ((CompositeRootCollection)sdk).getName(file);
            }
            else {
              libraryName = ((JdkOrderEntry)entry).getJdkName();
            }
          }

          if (libraryName != null) {
            return libraryName;
          }
        }
        // No entry gave a name, so a library.swf entry is swapped for its local archive and the
        // file is marked as library so the node_modules description can apply.
        file = getNameOfPhysicalFile(file);
        isFromLibrary = true;
      }
    }

    // Predefined and core library files get the built-in format whatever their library status.
    if (JSResolveUtil.isFromPredefinedFile(psiFile) || JSCorePredefinedLibrariesProvider.isCoreLibraryFile(file)) {
      return formatPredefinedFileName(file.getName(), completion);
    }

    // For library files the node package description, when found, replaces this name.
    final String fileName = showFilePath ? getUniqueFileName(psiFile, file, completion) : file.getName();
    if (isFromLibrary) {
      final String packageDesc = getNodePackageDesc(file);
      if (packageDesc != null) return packageDesc;
    }
    return fileName;
  }

  @NotNull
  private static String getUniqueFileName(@NotNull PsiElement context, @NotNull VirtualFile virtualFile, boolean completion) {
    // Outside completion, files named index.* are prefixed with their parent directory, as in
    // "src/index.ts".
    if (!completion) {
      final String fileName = virtualFile.getName();
      if (fileName.startsWith("index.")) {
        VirtualFile parent = virtualFile.getParent();
        return parent.getName() + "/" + fileName;
      }
      return virtualFile.getName();
    }
    final Project project = context.getProject();
    // In dumb mode completion falls back to the bare file name.
    if (DumbService.isDumb(project)) return virtualFile.getName();
    return UniqueVFilePathBuilder.getInstance().getUniqueVirtualFilePath(context.getProject(), virtualFile);
  }

  @Nullable
  private static String getNodePackageDesc(@NotNull VirtualFile file) {
    final String path = file.getPath();
    final int types = path.lastIndexOf(NODE_TYPES);
    // The @types branch applies only when "@types/" follows the last node_modules. Example:
    // ".../node_modules/@types/node/fs.d.ts" leaves "node/fs.d.ts" and gives "(node)".
    if (types != -1 && types == path.lastIndexOf(NODE_MODULES)) {
      final String rest = path.substring(types + NODE_TYPES.length());
      return getPackageDesc(rest, file);
    }
    final int modules = path.lastIndexOf(NODE_MODULES);
    if (modules != -1) {
      // The last node_modules wins for nested packages: ".../node_modules/a/node_modules/b/x.js"
      // gives "(b)".
      final String rest = path.substring(modules + NODE_MODULES.length());
      return getPackageDesc(rest, file);
    }
    return null;
  }

  @NotNull
  private static String formatPredefinedFileName(@NotNull String name, boolean completion) {
    String trimmedName = trimLibFileName(name);
    // The reference comparison works because trimLibFileName returns the same instance when
    // nothing is trimmed. "lib.foo.d.ts" gives "(built-in, foo)", or "(built-in)" in completion; a
    // ".dom." name in completion gives "(DOM)".
    if (trimmedName != name) {
      if (name.contains(".dom.") && completion) {
        return "(DOM)";
      }
      else {
        return completion ? "(built-in)" : "(built-in, " + trimmedName + ")";
      }
    }

    return name;
  }

  @NotNull
  private static String getPackageDesc(@NotNull String rest, @NotNull VirtualFile file) {
    int slash = rest.indexOf('/');
    // A rest with no slash, such as a file directly under node_modules, is shown whole in
    // parentheses.
    if (slash == -1) {
      return "(" + rest + ")";
    }
    String firstPart = rest.substring(0, slash);
    // Scoped packages keep two segments: "@scope/name/index.js" gives "@scope/name". An "@scope"
    // with no second slash keeps only "@scope".
    if (firstPart.length() > 0 && firstPart.charAt(0) == '@') {
      slash = rest.indexOf('/', slash + 1);
      if (slash != -1) {
        firstPart = rest.substring(0, slash);
      }
    }
    // Example: "typescript/lib/lib.foo.d.ts" gives "(typescript, foo)".
    firstPart = TYPESCRIPT_PACKAGE.equals(firstPart) ? firstPart + ", " + trimLibFileName(file.getName()) : firstPart;
    return "(" + firstPart + ")";
  }

  @NotNull
  private static String trimLibFileName(@NotNull String name) {
    // Only names with both the "lib." prefix and the ".d.ts" suffix are trimmed: "lib.foo.d.ts"
    // becomes "foo".
    if (name.startsWith("lib.") && name.endsWith(".d.ts")) {
      return StringUtil.trimStart(StringUtil.trimEnd(name, ".d.ts"), "lib.");
    }
    return name;
  }

  public static VirtualFile getNameOfPhysicalFile(VirtualFile file) {
    // Only a library.swf entry inside a jar file system is mapped to its local archive file; if no
    // local file is found, or for any other file, the input is returned unchanged.
    if ("library.swf".equals(file.getName())) {
      final VirtualFileSystem fileSystem = file.getFileSystem();
      if (fileSystem instanceof JarFileSystem) {
        VirtualFile fileForJar = ((JarFileSystem)fileSystem).getLocalByEntry(file);
        if (fileForJar != null) {
          file = fileForJar;
        }
      }
    }
    return file;
  }

  /**
   * The trailing slash makes these match whole directory segments, and VirtualFile paths use '/'
   * on every platform.
   */
  private static final String NODE_MODULES = "node_modules/";
  private static final String NODE_TYPES = "node_modules/@types/";

  @Override
  @Nullable
  public Icon getIcon(boolean open) {
    // The open flag is ignored; the icon always carries the visibility and read-status layers.
    return myElement.getIcon(Iconable.ICON_FLAG_VISIBILITY | Iconable.ICON_FLAG_READ_STATUS);
  }

  @Nullable
  @Override
  public TextAttributesKey getTextAttributesKey() {
    // Null leaves non-deprecated elements with default styling.
    return myElement.isDeprecated() ? CodeInsightColors.DEPRECATED_ATTRIBUTES : null;
  }
}
