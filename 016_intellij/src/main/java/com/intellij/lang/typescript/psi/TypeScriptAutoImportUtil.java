/*
 * Builds TypeScript import statements for a chosen element and inserts them into the file or
 * module where the element is used, and also holds helpers that decide whether a candidate may be
 * imported and whether it fits its use site. addImportStatement works out one of three things for
 * the element: a relative module path, a quoted ambient module name, or a namespace qualifier. It
 * then checks whether the element's own module has an `export =`, chooses the `require`, ES6
 * `from` or namespace-alias form, and parses the text. Only when the parsed statement has the
 * expected element type is it added after the leading imports, inside a write command. No helper
 * keeps mutable state; the EXPORT_ASSIGNMENTS token set is read only by getExportAssignment.
 */
package com.intellij.lang.typescript.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.resolve.accessibility.TypeScriptModuleAccessibilityChecker;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigService;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptAutoImportUtil {
  /**
   * Only classes and interfaces can pass. They pass when the module accessibility checker returns
   * null for the place and the tsconfig service allows the element's file to be seen from the
   * place's file; every other element kind gives false.
   */
  public static boolean isAvailableForImport(@NotNull JSElement elementToImport, @Nullable JSReferenceExpression place, @NotNull VirtualFile placeVirtualFile,
                                             @NotNull Project project) {
    if (elementToImport instanceof TypeScriptClass || elementToImport instanceof TypeScriptInterface) {
      // A non-null result from the checker is taken as a reason the element cannot be reached from
      // this place, so the element is rejected before tsconfig is consulted; place itself may be
      // null here.
      if (TypeScriptModuleAccessibilityChecker.INSTANCE.check(place, elementToImport) != null) return false;

      final VirtualFile elementVirtualFile = elementToImport.getContainingFile().getVirtualFile();
      final boolean accessible = TypeScriptConfigService.Provider.isAccessible(project, placeVirtualFile, elementVirtualFile);
      if (accessible) return true;
    }
    return false;
  }

  /**
   * Returns without changing anything in two cases: the built text does not parse to the expected
   * statement type, or the place has no enclosing file or module to insert into.
   */
  public static void addImportStatement(@NotNull final JSQualifiedNamedElement elementToImport, @NotNull final PsiElement place) {
    final String name = elementToImport.getName();

    String externalModuleName = null;
    boolean addName = false;
    boolean isExportDefault = false;

    // addName is set only when the element has an attribute list whose access type is PUBLIC.
    // isExportDefault is set when, in addition, the element sits directly under an export default
    // assignment; together they decide whether the name gets braces.
    if (elementToImport instanceof JSAttributeListOwner) {
      final JSAttributeList attributeList = ((JSAttributeListOwner)elementToImport).getAttributeList();
      if (attributeList != null && attributeList.getAccessType() == JSAttributeList.AccessType.PUBLIC) {
        addName = true;
        if (elementToImport.getParent() instanceof ES6ExportDefaultAssignment) {
          isExportDefault = true;
        }
      }
    }

    JSQualifiedName qualifier = null;

    JSQualifiedName namespace = elementToImport.getNamespace();
    // With no namespace the element is treated as living in a file module, so the import source is
    // the path from the place's file to the element's file.
    if (namespace == null) {
      final VirtualFile src = place.getContainingFile().getVirtualFile();
      VirtualFile dst = elementToImport.getContainingFile().getVirtualFile();

      externalModuleName = VfsUtil.getPath(src, dst, '/');

      if (externalModuleName != null) {
        // The suffixes are trimmed longest first. For "y.d.ts", trimming ".d.ts" leaves "y";
        // trimming ".ts" first would leave "y.d" instead.
        externalModuleName = StringUtil.trimEnd(externalModuleName, ".d.ts");
        externalModuleName = StringUtil.trimEnd(externalModuleName, ".ts");
        externalModuleName = StringUtil.trimEnd(externalModuleName, ".tsx");
        // A path that already starts with "." (such as "../y") or with the platform separator is
        // kept as is. Anything else gets "./", so "y" becomes "./y" and then "\"./y\"" once
        // quoted.
        if (!externalModuleName.startsWith(".") && !externalModuleName.startsWith(String.valueOf(File.separatorChar))) {
          externalModuleName = "./" + externalModuleName;
        }

        externalModuleName = StringUtil.wrapWithDoubleQuote(externalModuleName);
      }
    } else {
      final String topmostParent = JSQualifiedNameImpl.getTopmostParent(namespace);
      // A quoted topmost component names an ambient external module, so it becomes the import
      // source and the rest of the namespace is kept as the qualifier.
      if (StringUtil.isQuotedString(topmostParent)) {
        externalModuleName = topmostParent;
        qualifier = ((JSQualifiedNameImpl)namespace).withoutInnermostComponent(null);
      } else {
        qualifier = namespace;
      }
    }

    final JSElement module = PsiTreeUtil.getParentOfType(elementToImport, TypeScriptModule.class, JSFile.class);
    // An `export =` in the element's own module or file means it must be imported with require
    // rather than with ES6 syntax.
    boolean hasExportAssignment = TypeScriptPsiUtil.findExportAssignment(module) != null;

    final StringBuilder builder = new StringBuilder("import ");

    IElementType expectedType;

    // Example outputs for an element Foo: `import Foo = require("./foo");` when an `export =`
    // exists, `import {Foo} from "./foo";` for a public named export, `import Foo from "./foo";`
    // for an export default or non-public element, and `import Foo = NS.Foo;` for a namespace
    // member.
    if (externalModuleName != null) {

      if (hasExportAssignment) {
        builder.append(name).append(" = require(").append(externalModuleName).append(')');
        expectedType = TypeScriptElementTypes.IMPORT_STATEMENT;
      } else {
        if (addName) {
          wrapAndAppendName(name, isExportDefault, builder);
        } else {
          builder.append(name);
        }

        builder.append(" from ").append(externalModuleName);

        expectedType = ES6ElementTypes.IMPORT_DECLARATION;
      }
    }
    else {
      // When addName is false the alias points at the qualifier alone, for example `import Foo =
      // NS;`.
      builder.append(name).append(" = ");
      if (qualifier != null) {
        builder.append(qualifier);
      }

      if (addName) {
        if (qualifier != null) {
          builder.append('.');
        }
        builder.append(name);
      }

      expectedType = TypeScriptElementTypes.IMPORT_STATEMENT;
    }
    builder.append(';');

    final ASTNode importNode =
      JSChangeUtil.createStatementFromText(elementToImport.getProject(), builder.toString(), JavaScriptSupportLoader.TYPESCRIPT);

    // Parsing the generated text and checking its element type guards against text that parsed as
    // some other kind of statement.
    if (importNode == null || importNode.getElementType() != expectedType) return;
    final JSSourceElement importPsi = (JSSourceElement)importNode.getPsi();

    // Namespace aliases go into the nearest enclosing module or file, whichever is closer.
    // External module imports always go to the file itself.
    final PsiNamedElement scope = externalModuleName == null
                       ? PsiTreeUtil.getParentOfType(place, JSFile.class,  TypeScriptModule.class)
                       : PsiTreeUtil.getParentOfType(place, JSFile.class);
    if (scope == null) return;

    PsiElement currentChild = scope.getFirstChild();
    PsiElement lastImport = null;

    // find the last import before the first other source element
    while (currentChild != null) {
      // Children that are neither imports nor source elements, such as whitespace and comments,
      // are stepped over without ending the scan.
      if (currentChild instanceof TypeScriptImportStatement || currentChild instanceof ES6ImportDeclaration) {
        lastImport = currentChild;
      } else if (currentChild instanceof JSSourceElement) {
        break;
      }
      currentChild = currentChild.getNextSibling();
    }

    final PsiElement anchor = lastImport;

    // The import PSI is built outside the write command; only the tree change runs inside it,
    // under the name from getActionName and bound to the place's file.
    new WriteCommandAction.Simple<Void>(place.getProject(), getActionName(), place.getContainingFile()) {
      @Override
      protected void run() throws Throwable {
        if (anchor != null) {
          scope.addAfter(importPsi, anchor);
        } else {
          // With no leading imports, the new statement goes before the first source element of the
          // scope.
          JSSourceElement firstSourceElement = PsiTreeUtil.getChildOfType(scope, JSSourceElement.class);
          scope.addBefore(importPsi, firstSourceElement);
        }
      }
    }.execute();
  }

  /**
   * Produces `{Foo}` for a named export and bare `Foo` for an export default.
   */
  private static void wrapAndAppendName(final String name, final boolean isExportDefault, final StringBuilder builder) {
    if (!isExportDefault) {
      builder.append('{');
    }
    builder.append(name);
    if (!isExportDefault) {
      builder.append('}');
    }
  }

  /**
   * The same localized message is used as the command name here and as the error hint text in
   * showError.
   */
  public static String getActionName() {
    return JSBundle.message("ts.add.import.statement.family.name");
  }

  /** Export default and export = declarations. */
  private static final com.intellij.psi.tree.TokenSet EXPORT_ASSIGNMENTS =
    com.intellij.psi.tree.TokenSet.create(ES6ElementTypes.EXPORT_DEFAULT_ASSIGNMENT, TypeScriptElementTypes.EXPORT_ASSIGNMENT);

  /** Tells the user that the import could not be added. */
  public static void showError(@NotNull Project project, @Nullable com.intellij.openapi.editor.Editor editor) {
    // No hint is shown without an editor or once the project is disposed.
    if (editor == null || project.isDisposed()) return;
    com.intellij.codeInsight.hint.HintManager.getInstance().showErrorHint(editor, JSBundle.message("ts.add.import.statement.family.name"));
  }

  /**
   * A TypeScript import of the info's name from the module or namespace: "import name = require(module);" for a
   * module, "import name = namespace.name;" for a namespace.
   */
  @Nullable
  public static PsiElement createTypeScriptImport(@NotNull PsiElement place,
                                                  @NotNull com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil.CreateImportExportInfo info,
                                                  @NotNull String quotedModuleOrNamespaceName) {
    String importedName = info.getImportedName();
    // A null or empty imported name gives no statement.
    if (StringUtil.isEmpty(importedName)) return null;
    String value;
    // Example: imported name "A", exported name null and namespace "\"NS\"" give `import A =
    // NS.A;`. Any other import type with module "\"m\"" gives `import A = require("m");`.
    if (info.getImportType() == com.intellij.lang.ecmascript6.psi.impl.ES6ImportPsiUtil.ImportExportType.TS_NAMESPACE) {
      String exportedName = StringUtil.notNullize(info.getExportedName(), importedName);
      value = StringUtil.unquoteString(quotedModuleOrNamespaceName) + "." + exportedName;
    }
    else {
      value = "require(" + quotedModuleOrNamespaceName + ")";
    }
    return JSChangeUtil.createStatementFromTextWithContext("import " + importedName + " = " + value + ";", place).getPsi();
  }

  /** An augmentation ("declare module '...'") whose module name names the file it stands in. */
  public static boolean isSelfExportedAugmentationModule(@NotNull TypeScriptModule module) {
    String moduleName = module.getExternalModuleText();
    PsiFile file = module.getContainingFile();
    // The original file is used so that a copied PSI file still maps to its virtual file. Without
    // a virtual file or a parent directory, the module counts as not self-exported.
    VirtualFile virtualFile = file == null ? null : file.getOriginalFile().getVirtualFile();
    VirtualFile directory = virtualFile == null ? null : virtualFile.getParent();
    if (moduleName == null || directory == null) return false;
    String path = StringUtil.unquoteString(moduleName);
    // Example: `declare module "./foo"` inside /src/foo.ts tries "./foo", then "./foo.ts", which
    // resolves to the same file, so the result is true.
    for (String extension : new String[]{"", ".ts", ".tsx", ".d.ts"}) {
      if (virtualFile.equals(directory.findFileByRelativePath(path + extension))) return true;
    }
    return false;
  }

  /** The first export default or export = directly in the module or file; null when it has none. */
  @Nullable
  public static com.intellij.lang.ecmascript6.psi.JSExportAssignment getExportAssignment(@NotNull PsiElement container) {
    // Children are read through stubs when they exist and are filtered to the two export
    // assignment token types before the instanceof check.
    for (PsiElement child : com.intellij.lang.javascript.psi.resolve.JSResolveUtil.getStubbedChildren(container, EXPORT_ASSIGNMENTS)) {
      if (child instanceof com.intellij.lang.ecmascript6.psi.JSExportAssignment) return (com.intellij.lang.ecmascript6.psi.JSExportAssignment)child;
    }
    return null;
  }

  /**
   * Whether the candidate fits the place it would be imported to: a class or function for a call or new
   * expression (an interface never), a class for a new expression only.
   */
  public static boolean isContextAcceptable(@NotNull PsiElement candidate, @NotNull com.intellij.lang.javascript.modules.JSImportPlaceInfo info) {
    // Trace: a class under a plain call gives false, a non-class under a new expression gives
    // false, an interface under a call gives false, and any candidate outside a call or new
    // expression gives true.
    PsiElement parent = info.getPlace().getParent();
    boolean isClass = candidate instanceof com.intellij.lang.javascript.psi.ecmal4.JSClass;
    boolean isNew = parent instanceof com.intellij.lang.javascript.psi.JSNewExpression;
    boolean isCall = parent instanceof com.intellij.lang.javascript.psi.JSCallExpression;
    if (!isClass && isNew) return false;
    if (isClass && isCall && !isNew) return false;
    return !(candidate instanceof TypeScriptInterface && isCall);
  }

  /**
   * Whether the candidate is exported from its module or file: an export specifier, an element under export default,
   * or an element with an export modifier or implicitly exported from an ambient or augmenting module.
   */
  public static boolean isExportedElement(@NotNull PsiElement candidate, @NotNull com.intellij.lang.javascript.modules.JSImportPlaceInfo info) {
    if (candidate instanceof com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier) return true;
    PsiElement parent = candidate.getParent();
    // A variable's direct parent is its var statement, so one extra level is climbed to reach a
    // possible export default wrapper.
    if (parent instanceof com.intellij.lang.javascript.psi.JSVarStatement) parent = parent.getParent();
    if (parent instanceof ES6ExportDefaultAssignment) return true;
    return candidate instanceof com.intellij.lang.javascript.psi.JSPsiElementBase &&
           (((com.intellij.lang.javascript.psi.JSPsiElementBase)candidate).isExported() ||
            ((com.intellij.lang.javascript.psi.JSPsiElementBase)candidate).isExportedWithDefault());
  }
}
