/*
 * Finds, creates and edits ES6 import declarations in the PSI tree so that a name from another
 * module can be imported into a file or TypeScript module. To reuse an existing import, it first
 * matches declarations by their unquoted module text and then by resolving their from clauses;
 * `isAcceptableAsExistingImport` decides whether a match may be extended. Extending a declaration
 * either inserts a default binding or inserts a specifier at an `InsertPlaceInDeclaration`
 * computed from commas, braces and sort settings; each edit runs in a write command action. New
 * declarations are placed with a `Pair` of an insert-after flag and an anchor, and their text is
 * rendered from a `CreateImportExportInfo` and an `ImportExportType`. The public `insertJSImport`
 * overloads all end in a `JSModuleFixDescriptor` handed to an `ImportES6ModuleFix`.
 */
package com.intellij.lang.ecmascript6.psi.impl;

import com.intellij.javascript.JSFileReference;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.ES6ElementTypes;
import com.intellij.lang.ecmascript6.psi.ES6FromClause;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.ES6NamedImports;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSStringUtil;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.imports.JSOptimizeImportUtil;
import com.intellij.lang.javascript.modules.ImportES6ModuleFix;
import com.intellij.lang.javascript.modules.JSModuleFixDescriptor;
import com.intellij.lang.javascript.modules.JSModuleNameInfo;
import com.intellij.lang.javascript.modules.LastImportRequireInScope;
import com.intellij.lang.javascript.modules.imports.JSImportExportType;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSPsiReferenceElement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCompileTimeType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.typescript.TypeScriptElementTypes;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportPsiUtil {

  /**
   * Keyword used by `getRawText` when rendering a default export, as in `{foo as default}`.
   */
  public static final String DEFAULT = "default";
  /**
   * Lets `findExistingES6Import` read only ES6 import declarations from the stubbed children of a
   * scope.
   */
  public static final TokenSet ES6_IMPORT_DECLARATION = TokenSet.create(ES6ElementTypes.IMPORT_DECLARATION);
  /**
   * Covers both TypeScript import statements and ES6 import declarations; `findPlaceForImport`
   * passes it as the skip set, so a new import lands after the last import of either kind.
   */
  public static final TokenSet IMPORT_ELEMENT_TYPES = TokenSet.create(TypeScriptElementTypes.IMPORT_STATEMENT, ES6ElementTypes.IMPORT_DECLARATION);
  private static final Logger LOGGER = Logger.getInstance(ES6ImportPsiUtil.class);

  /**
   * Matches the unquoted module name against each declaration's unquoted from-clause text, or its
   * module text when there is no from clause, and returns the first match that `info` accepts. A
   * name that is empty after unquoting, such as `''`, returns null without scanning. Non-import
   * elements in the array are ignored.
   */
  @Nullable
  public static ES6ImportDeclaration findExistingES6ImportByFromText(PsiElement[] declarations,
                                                                     @NotNull String moduleName,
                                                                     @Nullable final CreateImportExportInfo info) {
    final String unquotedModule = StringUtil.unquoteString(moduleName);
    if (!unquotedModule.isEmpty()) {
      for (PsiElement declaration : declarations) {
        if (declaration instanceof ES6ImportDeclaration) {
          final String fromText = getUnquotedFromClauseOrModuleText((ES6ImportDeclaration)declaration);
          if (unquotedModule.equals(fromText)) {
            // With a null `info` any text match qualifies, so the first matching declaration in
            // array order wins.
            if (info == null || isAcceptableAsExistingImport((ES6ImportDeclaration)declaration, info)) return ((ES6ImportDeclaration)declaration);
          }
        }
      }
    }
    return null;
  }

  /**
   * Decides whether a new name may be added to this declaration. `typeof` imports are never
   * reused. A mismatch between the type context and the `type` keyword is tolerated only in
   * TypeScript when the declaration has no `type` keyword: a TypeScript `import {A} from './a'`
   * accepts a type-context name, while `import type {A}` rejects a value name.
   */
  public static boolean isAcceptableAsExistingImport(@NotNull ES6ImportDeclaration declaration, @NotNull final CreateImportExportInfo info) {
    final ES6ImportDeclaration.ImportKind kind = declaration.getImportKind();
    if (kind == ES6ImportDeclaration.ImportKind.TYPEOF) return false;
    final boolean hasTypeKeyword = kind == ES6ImportDeclaration.ImportKind.TYPE;
    if (info.isTypeContext() != hasTypeKeyword && (
      !DialectDetector.isTypeScript(declaration) || (hasTypeKeyword && !info.isTypeContext())
    )) return false;
    // Declarations that carry module text of their own are rejected.
    if (declaration.getImportModuleText() != null) return false;
    // Any declaration that already has specifiers accepts more. Without specifiers, it is accepted
    // when it has no bindings or a single default binding; `import * as ns` is refused because ES
    // syntax allows no braces beside a namespace import.
    if (declaration.getImportSpecifiers().length > 0) return true;
    final ES6ImportedBinding[] bindings = declaration.getImportedBindings();
    return bindings.length == 0 || (bindings.length == 1 && !bindings[0].isNamespaceImport());
  }

  /**
   * Returns true when the import is already present or was added. A `BARE` import needs no edit,
   * because the matching declaration already imports the module for its side effects. Declarations
   * with parse errors are never edited.
   */
  public static boolean tryToAddImportToExistingDeclaration(@NotNull ES6ImportDeclaration declaration, @NotNull CreateImportExportInfo info) {
    final ImportExportType type = info.getImportType();
    if (type == ImportExportType.BARE) return true;
    if (PsiTreeUtil.hasErrorElements(declaration)) return false;
    // A value imported through an `import type` declaration needs the `type` keyword removed
    // first. This removal runs before the insertion is attempted and stays in place even when the
    // insertion below returns false. The declaration is re-read from its node afterwards.
    if (declaration.getImportKind() == ES6ImportDeclaration.ImportKind.TYPE) {
      if (!info.isTypeContext()) {
        final ASTNode node = declaration.getNode();
        final ASTNode typeChild = node.findChildByType(JSTokenTypes.TYPE_KEYWORD);
        if (typeChild != null) {
          declaration = WriteCommandAction
            .writeCommandAction(declaration.getProject(), declaration.getContainingFile())
            .withName(JavaScriptBundle.message("remove.type.prefix"))
            .compute(() -> {
              node.removeChild(typeChild);
              return (ES6ImportDeclaration)node.getPsi();
            });
        }
      }
    }
    // A default name is added only when the declaration has no binding yet. Otherwise control
    // falls through, and since `DEFAULT` is not a specifier type, the method returns false.
    if (type.isDefault()) {
      final ES6ImportedBinding[] bindings = declaration.getImportedBindings();
      if (bindings.length == 0) {
        return insertBinding(declaration, info.getImportedName()) != null;
      }
    }
    if (type.isSpecifier()) {
      return insertImportSpecifier(declaration, info) != null;
    }
    return false;
  }

  /**
   * Returns whether to insert after the anchor, and the anchor. When module-name sorting is on and
   * imports exist, it finds the last declaration whose unquoted from text sorts before
   * `moduleName` (compared as given). Example: with declarations from `a` and `./b`, adding `./x`
   * compares `a` first, which is non-relative and so smaller, then `./b`, which is smaller. That
   * gives position 1, so the insertion goes after `./b`.
   */
  @NotNull
  public static Pair<Boolean, PsiElement> findPlaceByModuleName(@NotNull PsiElement scope, @NotNull String moduleName) {
    if (!JSCodeStyleSettings.getSettings(scope).IMPORT_SORT_MODULE_NAME) {
      return findPlaceForImport(scope);
    }
    final List<ES6ImportDeclaration> declarations = getImportDeclarations(scope);
    if (declarations.isEmpty()) {
      return findPlaceForImport(scope);
    }
    Function<ES6ImportDeclaration, String> function = element -> getUnquotedFromClauseText(element);
    int position = getInsertAfterPosition(declarations, function, IMPORT_FROM_PART_COMPARATOR, moduleName);
    // Position -1 means the new module sorts before every existing one. The insertion goes before
    // the first declaration, or before the first of its leading comments, so those comments stay
    // attached to the import they precede.
    if (position == -1) {
      ES6ImportDeclaration firstDeclaration = declarations.get(0);
      PsiElement insertBefore = firstDeclaration;
      Document document = PsiDocumentManager.getInstance(scope.getProject()).getDocument(firstDeclaration.getContainingFile());
      List<PsiElement> comments = document != null ? JSOptimizeImportUtil.getPrevComments(document, firstDeclaration) : null;
      if (comments != null && comments.size() > 0) {
        insertBefore = comments.get(0);
      }
      return Pair.create(Boolean.FALSE, insertBefore);
    }
    else {
      // Add after this declaration
      return Pair.create(Boolean.TRUE, declarations.get(position));
    }
  }

  /**
   * Uses the first-position mode, so with no existing imports the anchor is the first real
   * statement and the flag is false.
   */
  @NotNull
  public static Pair<Boolean, PsiElement> findPlaceForImport(@NotNull PsiElement scope) {
    return findAnchorToInsert(scope, IMPORT_ELEMENT_TYPES, true);
  }

  /**
   * @param scope of search element
   * @return whether to insert after the element, and the element itself (may be null)
   */
  @NotNull
  public static Pair<Boolean, PsiElement> findAnchorToInsert(@NotNull PsiElement scope, TokenSet elementTypesToSkip, boolean first) {
    // Scanning begins at the first child, or just after the opening brace of a TypeScript module,
    // so the brace itself is never chosen. A scope with nothing to scan yields (true, null).
    final PsiElement start_ = scope.getFirstChild();
    PsiElement start = start_;
    if (scope instanceof TypeScriptModule) {
      final ASTNode lBrace = scope.getNode().findChildByType(JSTokenTypes.LBRACE);
      if (lBrace != null) {
        start = lBrace.getPsi().getNextSibling();
      }
    }
    if (start == null) {
      return Pair.create(Boolean.TRUE, null);
    }

    PsiElement current = start;

    // In a file, leading whitespace is skipped so that the check after the loop can tell when the
    // first real element is where the scan stopped.
    PsiElement afterWhitespaces = scope instanceof JSFile && current instanceof PsiWhiteSpace ? PsiTreeUtil.skipWhitespacesForward(start) : null;
    if (afterWhitespaces != null) {
      current = afterWhitespaces;
    }

    PsiElement result = null;
    // Records the last sibling of a skip type. Before any such sibling is found, the walk stops at
    // the first element that is not whitespace, a compiler directive or a comment. Once one is
    // found it never breaks, so the result is the last matching sibling in the scope. Example: for
    // `'use strict'; import a from 'a'; foo();` the result is the import, giving (true, import).
    while (current != null) {
      if (elementTypesToSkip.contains(current.getNode().getElementType())) {
        result = current;
      }
      else if (result == null) {
        if (shouldInsertImportBeforeElement(current)) {
          break;
        }
      }
      current = current.getNextSibling();
    }
    // The stop element is the first non-whitespace element of the file, so the insertion goes
    // before the leading whitespace instead of between it and the code.
    if (afterWhitespaces != null && afterWhitespaces == current) {
      return Pair.create(Boolean.FALSE, start);
    }
    PsiElement place = result;
    // With no element of a skip type, first mode inserts before the stop element, or gets a null
    // anchor if the walk ran off the end. Otherwise the insertion goes after the last child, or
    // after the element just before a TypeScript module's closing brace.
    if (place == null) {
      if (!first) {
        place = scope.getLastChild();
        if (scope instanceof TypeScriptModule) {
          final ASTNode rBrace = scope.getNode().findChildByType(JSTokenTypes.RBRACE);
          if (rBrace != null) {
            place = rBrace.getPsi().getPrevSibling();
          }
        }
        return Pair.create(Boolean.TRUE, place);
      }
      else {
        place = current;
      }
    }
    return Pair.create(result != null, place);
  }

  /**
   * Whitespace, compiler directives and comments stay above new imports. A null element also
   * counts as a place to stop, since it is none of the three.
   */
  private static boolean shouldInsertImportBeforeElement(@Nullable PsiElement current) {
    return !(current instanceof PsiWhiteSpace)
           && !JSPsiImplUtils.isCompilerDirectiveStatement(current)
           && !(current instanceof PsiComment);
  }

  /**
   * Looks only at stubbed import declarations directly under `placeModule`. Matching by text comes
   * first; resolving from clauses against `module` is tried only when no text match exists.
   */
  @Nullable
  public static ES6ImportDeclaration findExistingES6Import(@NotNull final PsiElement placeModule,
                                                           @Nullable PsiElement module,
                                                           @NotNull String moduleName,
                                                           @Nullable final CreateImportExportInfo info) {
    PsiElement[] declarations = JSResolveUtil.getStubbedChildren(placeModule, ES6_IMPORT_DECLARATION);
    if (declarations.length == 0) return null;
    final ES6ImportDeclaration result = findExistingES6ImportByFromText(declarations, moduleName, info);
    if (result != null) return result;

    return findExistingES6ImportByFromModules(declarations, module, info);
  }

  /**
   * Finds the first declaration whose from clause resolves to `module` and that `info` accepts. A
   * null module or declarations without a from clause never match.
   */
  @Nullable
  public static ES6ImportDeclaration findExistingES6ImportByFromModules(final PsiElement @NotNull [] declarations, @Nullable PsiElement module,
                                                                        @Nullable final CreateImportExportInfo info) {
    if (module == null) return null;
    for (PsiElement declaration : declarations) {
      if (declaration instanceof ES6ImportDeclaration) {
        final ES6ImportDeclaration es6Import = (ES6ImportDeclaration)declaration;
        final ES6FromClause fromClause = es6Import.getFromClause();
        if (fromClause != null) {
          final Collection<PsiElement> result = fromClause.resolveReferencedElements();
          if (result.contains(module)) {
            if (info == null || isAcceptableAsExistingImport((ES6ImportDeclaration)declaration, info)) return es6Import;
          }
        }
      }
    }
    return null;
  }

  /**
   * An export assignment is named after its file, with an implicit extension stripped from the
   * file name. A specifier gives its declared name, and any other named element gives its own
   * name. An element of none of these kinds gives null.
   */
  public static String getExportedElementName(@NotNull JSElement element) {
    if (element instanceof JSExportAssignment) {
      final String fileName = element.getContainingFile().getName();
      return JSFileReference.getFileNameWithoutExtension(fileName, JSFileReference.IMPLICIT_EXTENSIONS);
    }
    else if (element instanceof ES6ImportExportSpecifier) {
      return (((ES6ImportExportSpecifier)element).getDeclaredName());
    }
    return element instanceof com.intellij.psi.PsiNamedElement named ? named.getName() : null;
  }

  /**
   * Uses the configured quote when the style forces it or there is no reference node. Otherwise it
   * copies the first character of the existing text, so `'./a'` yields `'`. Empty text yields a
   * double quote.
   */
  @NotNull
  public static String getQuote(@NotNull PsiElement context, @Nullable ASTNode namedFrom) {
    final JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(context);
    if (settings.FORCE_QUOTE_STYlE || namedFrom == null) return JSCodeStyleSettings.getQuote(context);
    final String namedFromText = namedFrom.getText();
    return StringUtil.notNullize(StringUtil.isEmpty(namedFromText) ? "\"" : String.valueOf(namedFromText.charAt(0)));
  }

  public static boolean isFlowTypeDefinition(@Nullable PsiElement current) {
    return current != null && DialectDetector.isFlow(current) && current instanceof TypeScriptCompileTimeType;
  }

  /**
   * Inserts after the last existing import or require found in the scope, or else at the default
   * import place. When that anchor is a comment, a line break is added directly after the comment
   * once the insertion is done.
   */
  public static void findPlaceAndInsertRequire(@NotNull PsiElement scope, @NotNull PsiElement created, @Nullable Editor editor) {
    PsiElement last = new LastImportRequireInScope(false).findAndSelect(scope);

    Pair<Boolean, PsiElement> p = last != null ? Pair.create(Boolean.TRUE, last) : findPlaceForImport(scope);

    ES6CreateImportUtil.insertPsiElementToScope(created, scope, p, editor);
    if (last instanceof PsiComment) {
      scope.addAfter(JSChangeUtil.createNewLine(last), last);
    }
  }

  /**
   * No escaping is done. With single quotes configured, `./a` becomes `'./a'`.
   */
  @NotNull
  public static String wrapWithQuotesFromSettings(String externalModuleName, @NotNull PsiElement context) {
    final String quote = JSCodeStyleSettings.getQuote(context);
    return StringUtil.notNullize(quote + externalModuleName + quote);
  }

  /**
   * Orders module names for sorted imports. A non-null name sorts after null, and non-relative
   * names sort before names starting with a dot. Ties are broken by a case-insensitive comparison.
   * Example: `lodash` comes before `./util`, and `./A` before `./b`.
   */
  public static final Comparator<String> IMPORT_FROM_PART_COMPARATOR = (s1, s2) -> {
    if (s1 != null && s2 == null) return 1;
    if (s1 != null && !s1.startsWith(".") && s2 != null && s2.startsWith(".")) {
      return -1;
    }
    else if (s1 != null && s1.startsWith(".") && s2 != null && !s2.startsWith(".")) {
      return 1;
    }
    return StringUtil.compare(s1, s2, true);
  };

  /**
   * Returns only direct stub children of the scope, so imports nested in deeper blocks are not
   * included.
   */
  @NotNull
  public static List<ES6ImportDeclaration> getImportDeclarations(@NotNull PsiElement scope) {
    return PsiTreeUtil.getStubChildrenOfTypeAsList(scope, ES6ImportDeclaration.class);
  }

  /**
   * Collects declarations whose unquoted from text equals `fromReferenceText` exactly, comparing
   * case-sensitively. Declarations without a from clause are skipped.
   */
  @NotNull
  public static ES6ExistingImports getExistingImports(@NotNull PsiElement scope, @NotNull String fromReferenceText) {
    final Collection<ES6ImportDeclaration> elements = getImportDeclarations(scope);
    List<ES6ImportDeclaration> declarations = new ArrayList<>(elements.size());
    for (ES6ImportDeclaration declaration : elements) {
      final String quotedFromClauseText = getFromClauseText(declaration);
      if (quotedFromClauseText != null && fromReferenceText.equals(JSStringUtil.unquoteStringLiteralValue(quotedFromClauseText))) {
        declarations.add(declaration);
      }
    }
    return new ES6ExistingImports(declarations);
  }

  /**
   * Returns the from-clause reference text with its quotes. A missing declaration, a missing
   * clause or an empty text all give null.
   */
  @Nullable
  public static String getFromClauseText(@Nullable ES6ImportExportDeclaration declaration) {
    final ES6FromClause fromClause = declaration == null ? null : declaration.getFromClause();
    if (fromClause == null) return null;
    return StringUtil.nullize(fromClause.getReferenceText());
  }

  /**
   * Falls back to the declaration's module text when there is no from clause, so both forms can be
   * compared with the same unquoted module name.
   */
  @Nullable
  public static String getUnquotedFromClauseOrModuleText(@NotNull final ES6ImportExportDeclaration declaration) {
    final String fromClauseText = getUnquotedFromClauseText(declaration);
    if (fromClauseText != null) return fromClauseText;
    final String importModuleText = declaration instanceof ES6ImportDeclaration ? ((ES6ImportDeclaration)declaration).getImportModuleText() : null;
    return importModuleText == null ? null : JSStringUtil.unquoteStringLiteralValue(importModuleText);
  }

  @Nullable
  public static String getUnquotedFromClauseText(@NotNull ES6ImportExportDeclaration declaration) {
    final String fromClauseText = getFromClauseText(declaration);
    return fromClauseText == null ? null : JSStringUtil.unquoteStringLiteralValue(fromClauseText);
  }

  /**
   * Requires that there is no binding yet and that an `import` keyword exists, both asserted. The
   * binding is parsed from a temporary declaration. When specifiers exist, the template is `import
   * a, {} from ''`, and the range from the binding up to the element before `{}` copies the comma
   * with it. `import {b} from 'm'` thus becomes `import a, {b} from 'm'`.
   */
  @Nullable
  public static ES6ImportedBinding insertBinding(@NotNull ES6ImportDeclaration declaration, String bindingName) {
    assert declaration.getImportedBindings().length == 0;
    final ASTNode originalDeclarationNode = declaration.getNode();
    final ASTNode importKeyword = originalDeclarationNode.findChildByType(JSTokenTypes.IMPORT_KEYWORD);
    assert importKeyword != null;
    boolean needComma = declaration.getImportSpecifiers().length > 0;
    final ES6ImportDeclaration tempDeclaration =
      JSPsiElementFactory.createJSSourceElement("import " + bindingName + (needComma ? ", {}" : "") + " from ''",
                                                declaration,
                                                ES6ImportDeclaration.class);
    final ES6ImportedBinding binding = (ES6ImportedBinding)ArrayUtil.getFirstElement(tempDeclaration.getImportedBindings());
    assert binding != null;

    final Project project = declaration.getProject();
    WriteCommandAction
      .writeCommandAction(project, declaration.getContainingFile())
      .withName(JavaScriptBundle.message("add.import.binding.to.import"))
      .run(() -> {
        if (needComma) {
          final ES6NamedImports imports = tempDeclaration.getNamedImports();
          assert imports != null;
          declaration.addRangeAfter(binding, imports.getPrevSibling(), importKeyword.getPsi());
        }
        else {
          declaration.addAfter(binding, importKeyword.getPsi());
        }
      });
    
    // Returns the binding as it now sits in the edited declaration, not the temporary copy.
    return (ES6ImportedBinding)ArrayUtil.getFirstElement(declaration.getImportedBindings());
  }

  /**
   * Try to add specifier like any import members - function, var, etc to existing declaration
   *
   * @param declaration corresponding to module where import should be added
   * @param info        info about import <code>export function</code> => <code>import {function}</code>
   * @return null if we can't find suitable place to insert specifiers, or inserted import
   */
  @Nullable
  public static ES6ImportSpecifier insertImportSpecifier(@NotNull ES6ImportDeclaration declaration, @NotNull CreateImportExportInfo info) {
    // Both names are optional. The exported name is used for sorting and the imported name for
    // lookup, each falling back to the other; when both are null nothing is inserted.
    final Project project = declaration.getProject();
    final String name = info.getImportedName();
    final String alias = info.getExportedName();
    if (name == null && alias == null) return null;

    final String exportedName = (String)ObjectUtils.coalesce(alias, name);
    final String importedName = (String)ObjectUtils.coalesce(name, alias);

    final ES6ImportSpecifier[] specifiers = declaration.getImportSpecifiers();
    // An existing specifier with the same declared name is returned unchanged after a warning, so
    // calling this twice does not duplicate the import.
    if (specifiers.length > 0) {
      ES6ImportSpecifier specifier = findImportSpecifierByReferenceName(declaration, importedName);
      if (specifier != null) {
        LOGGER.warn("Import specifier with name '" + importedName + "' already exists");
        return specifier;
      }
    }
    final InsertPlaceInDeclaration insertPlace = getSpecifierInsertPlace(declaration, exportedName);
    if (insertPlace == null) return null;

    // Specifier imports reuse the info's raw text. For any other type the name is imported as
    // `{default as name}`.
    final String importText = info.getImportType() == ImportExportType.SPECIFIER ? info.getRawText() : "{default as " + importedName + "}";

    // A full statement is parsed in the declaration's context only to obtain a `NAMED_IMPORTS`
    // node whose pieces can be copied in.
    final ASTNode importNode =
      JSChangeUtil.createStatementFromTextWithContext(info.getDeclarationPrefixWithKeyword() + ' ' + importText, declaration);
    if (importNode == null) return null;

    final PsiElement anchor = insertPlace.getAnchor();
    if (anchor == null) return null;

    final List<PsiElement> elementsToAdd = new ArrayList<>();

    final ASTNode namedPart = importNode.findChildByType(ES6ElementTypes.NAMED_IMPORTS);
    assert namedPart != null;

    final PsiElement host = insertPlace.host();

    // Inside existing braces only the single specifier is added, wrapped by the commas the place
    // needs. Example: `{a, c}` with anchor `a` gets `, b` after `a`, giving `{a, b, c}`. Anchored
    // at `{`, it gets `b,` instead. Without braces the whole `{...}` is added, with a leading
    // comma after a default binding.
    if (insertPlace.hasSpecifiers()) {
      if (insertPlace.needCommaBefore()) {
        elementsToAdd.add(JSChangeUtil.createCommaPsiElement(declaration));
      }
      final ASTNode specifier = namedPart.findChildByType(ES6ElementTypes.IMPORT_SPECIFIER);
      if (isInvalid(specifier)) return null;
      elementsToAdd.add(specifier.getPsi());

      if (insertPlace.needCommaAfter()) {
        elementsToAdd.add(JSChangeUtil.createCommaPsiElement(declaration));
      }
    }
    else {
      //noinspection ConstantConditions
      final PsiElement namedImports = namedPart.getPsi().copy();
      if (insertPlace.needCommaBefore()) {
        elementsToAdd.add(JSChangeUtil.createCommaPsiElement(declaration));
      }
      elementsToAdd.add(namedImports);
    }

    // Each element is added after the previous one, which keeps them in order. Reformatting the
    // whole declaration afterwards fixes the spacing around the raw commas and braces.
    WriteCommandAction.writeCommandAction(project, declaration.getContainingFile()).withName(JavaScriptBundle.message("add.import.specifier.to.import")).run(() -> {
      PsiElement currentAnchor = anchor;
      for (PsiElement aElementsToAdd : elementsToAdd) {
        currentAnchor = host.addAfter(aElementsToAdd, currentAnchor);
      }
      final CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);
      codeStyleManager.reformat(declaration);
    });
    // The specifier is looked up again after the write, so the result is the element now in the
    // tree.
    return findImportSpecifierByReferenceName(declaration, importedName);
  }

  /**
   * Returns the first specifier whose declared name equals `referenceName`, or null.
   */
  @Nullable
  public static ES6ImportSpecifier findImportSpecifierByReferenceName(@NotNull ES6ImportDeclaration element, @NotNull String referenceName) {
    final ES6ImportSpecifier[] specifiers = element.getImportSpecifiers();
    for (ES6ImportSpecifier importSpecifier : specifiers) {
      if (referenceName.equals(importSpecifier.getDeclaredName())) {
        return importSpecifier;
      }
    }
    return null;
  }

  @Contract("null->true")
  private static boolean isInvalid(@Nullable ASTNode node) {
    return node == null;
  }

  /**
   * The target is imported as a default when it is an export assignment or is exported with
   * `default`; otherwise it is imported as a named specifier.
   */
  public static void insertJSImport(@NotNull PsiElement contextToInsert,
                                    @NotNull String name,
                                    @NotNull PsiElement targetElement,
                                    @Nullable Editor editor) {
    final boolean isDefault = targetElement instanceof JSExportAssignment ||
                              targetElement instanceof JSElementBase && ((JSElementBase)targetElement).isExportedWithDefault();
    final ImportExportType importType = isDefault ? ImportExportType.DEFAULT : ImportExportType.SPECIFIER;
    insertJSImport(contextToInsert, name, importType, targetElement, editor);
  }

  /**
   * Uses one name as both the exported and the referenced name, without a Flow type context.
   */
  public static void insertJSImport(@NotNull PsiElement contextToInsert,
                                    @NotNull String name,
                                    @NotNull ImportExportType importType,
                                    @NotNull PsiElement targetElementOrFile,
                                    @Nullable Editor editor) {
    insertJSImport(contextToInsert, name, name, importType, targetElementOrFile, editor, false);
  }

  /**
   * Prefers the exported name for the import and the imported name for the reference. If both are
   * null, nothing is imported.
   */
  public static void insertJSImport(@NotNull PsiElement contextToInsert,
                                    @NotNull CreateImportExportInfo info,
                                    @NotNull PsiElement targetElementOrFile,
                                    @Nullable Editor editor) {
    final String exportedName = info.getExportedName();
    final String importedName = info.getImportedName();
    final String name = (String)ObjectUtils.coalesce(exportedName, importedName);
    final String refName = (String)ObjectUtils.coalesce(importedName, exportedName);
    if (name == null) return;
    insertJSImport(contextToInsert, name, refName, info.getImportType(), targetElementOrFile, editor, info.isTypeContext());
  }

  /**
   * Nothing is imported when the target lives in the same file as the context; comparing original
   * files lets a non-physical copy map back to its source. It also stops when no module name can
   * be computed. A Flow type import is requested explicitly, or when the context is Flow and the
   * target is a Flow type definition.
   */
  public static void insertJSImport(@NotNull PsiElement contextToInsert,
                                    @NotNull String exportedName,
                                    @NotNull String refName,
                                    @NotNull ImportExportType importType,
                                    @NotNull PsiElement targetElementOrFile,
                                    @Nullable Editor editor,
                                    boolean flowTypeContext) {
    final PsiFile targetFile = targetElementOrFile.getContainingFile().getOriginalFile();
    if (targetFile.equals(contextToInsert.getContainingFile())) return;
    final JSModuleNameInfo moduleNameInfo =
      ES6CreateImportUtil.getExternalFileModuleName(targetElementOrFile, targetFile.getVirtualFile(), contextToInsert, true);
    if (moduleNameInfo == null) return;
    final JSModuleFixDescriptor descriptor =
      new JSModuleFixDescriptor(JSModuleFixDescriptor.ModuleType.ES6, moduleNameInfo.getModuleName(), moduleNameInfo.getResolvedFile(), refName, exportedName,
                                flowTypeContext || DialectDetector.isFlow(contextToInsert) && isFlowTypeDefinition(targetElementOrFile), importType);
    insertJSImport(contextToInsert, descriptor, editor);
  }

  /**
   * The fix is built with the configured quote and overrides its reference check to accept any
   * reference. It is invoked right away on the context.
   */
  private static void insertJSImport(@NotNull PsiElement contextToInsert,
                                     @NotNull JSModuleFixDescriptor descriptor,
                                     @Nullable Editor editor) {
    final ImportES6ModuleFix fix =
      new ImportES6ModuleFix(contextToInsert, descriptor, null, JSCodeStyleSettings.getQuote(contextToInsert), false) {
        @Override
        protected boolean isAcceptableReference(@Nullable PsiElement reference) {
          return true;
        }
      };

    fix.invokeAction(contextToInsert, editor);
  }

  /**
   * Returns where a specifier can go, or null when it cannot be added. Without braces the host is
   * the declaration itself and the whole `{...}` is inserted. With braces the host is the
   * named-imports element and only a specifier is inserted.
   */
  @Nullable
  private static InsertPlaceInDeclaration getSpecifierInsertPlace(@NotNull ES6ImportDeclaration declaration, @NotNull String name) {
    final ES6ImportSpecifier[] specifiers = declaration.getImportSpecifiers();
    final ES6ImportedBinding[] bindings = declaration.getImportedBindings();
    final ES6FromClause from = declaration.getFromClause();
    final boolean hasBindings = bindings.length > 0;

    final ASTNode declarationNode = declaration.getNode();
    final ASTNode namedImportsNode = declarationNode.findChildByType(ES6ElementTypes.NAMED_IMPORTS);

    // import A from 'ngfactory';
    //  |
    // import A, {B} from "ngfactory";
    if (namedImportsNode == null) {
      // A namespace binding such as `import * as A` cannot take braces next to it, so no place is
      // returned.
      if (hasBindings) {
        for (ES6ImportedBinding binding : bindings) {
          // import * as A from 'module';
          if (binding.isNamespaceImport()) return null;
        }
      }
      // The anchor is the element just before the from clause, falling back to the `import`
      // keyword. A comma is needed only when a binding exists and none already precedes the anchor
      // across whitespace. Example: `import A from 'm'` gets `, {B}` before `from`.
      PsiElement anchor = from != null ? from.getPrevSibling() : null;
      if (anchor == null) {
        final ASTNode importKeyword = declarationNode.findChildByType(JSTokenTypes.IMPORT_KEYWORD);
        anchor = importKeyword == null ? null : importKeyword.getPsi();
      }

      final boolean needComma = hasBindings && !hasComma(anchor);
      return createInsertPlace(anchor, declaration, needComma, false, false);
    }
    else {
      final ES6NamedImports namedImports = (ES6NamedImports)namedImportsNode.getPsi(ES6NamedImports.class);
      // After a specifier anchor the comma goes before the new one; after the `{` anchor it goes
      // after it. Empty braces `{}` take the specifier right after `{` with no comma.
      if (specifiers.length > 0) {
        final PsiElement anchor = getSpecifierAnchor(namedImports, specifiers, name);
        final boolean needCommaBefore = anchor instanceof ES6ImportExportSpecifier;
        return createInsertPlace(anchor, namedImports, needCommaBefore, !needCommaBefore, true);
      }
      else {
        final ASTNode node = namedImportsNode.findChildByType(JSTokenTypes.LBRACE);
        assert node != null;
        final PsiElement anchor = node.getPsi();
        return createInsertPlace(anchor, namedImports, false, false, true);
      }
    }
  }

  @Nullable
  private static PsiElement getSpecifierAnchor(@NotNull ES6NamedImports imports,
                                               ES6ImportSpecifier @NotNull [] specifiers, @NotNull String exportedName) {
    // With member sorting off, new specifiers are always appended after the last one.
    if (!JSCodeStyleSettings.getSettings(imports).IMPORT_SORT_MEMBERS) {
      return ArrayUtil.getLastElement(specifiers);
    }

    List<String> names = ContainerUtil.map(specifiers, specifier -> ((JSPsiReferenceElement)specifier).getReferenceName());
    List<String> sorted = new ArrayList<>(names);
    Comparator<String> comparator = getStringImportMemberComparator(imports);

    boolean severalSpecifiers = sorted.size() > 1;
    if (severalSpecifiers) {
      ContainerUtil.sort(sorted, comparator);
    }

    // When the existing members are not already sorted, no sorted position exists, so the new one
    // is appended at the end.
    if (severalSpecifiers && !sorted.equals(names)) {
      return ArrayUtil.getLastElement(specifiers);
    }

    // At this point `sorted` has the same order as `names`, so an index into it is also valid for
    // `specifiers`. Example: members `[a, c]` and name `b` give index 0, so the insertion goes
    // after `a`. A name that sorts first gives -1, so the anchor is the `{`.
    int index = getInsertAfterPosition(sorted, String::toString, comparator, exportedName);
    if (index == -1) {
      final ASTNode node = imports.getNode().findChildByType(JSTokenTypes.LBRACE);
      return node == null ? ArrayUtil.getLastElement(specifiers) : node.getPsi();
    }
    return specifiers[index];
  }

  /**
   * Expects elements in ascending order and returns the index of the last element smaller than
   * `name`, stopping at the first one that is equal or greater. So an equal element makes the new
   * one go before it. It returns -1 when the first element is not smaller, and also for an empty
   * collection, since size minus one is -1 there.
   */
  private static <T> int getInsertAfterPosition(Collection<T> elements,
                                                @NotNull Function<? super T, String> func,
                                                @NotNull Comparator<? super String> comparator,
                                                @NotNull String name) {
    int i = -1;
    for (T e : elements) {
      String s = func.fun(e);
      if (comparator.compare(s, name) >= 0) {
        return i;
      }
      i++;
    }
    return elements.size() - 1;
  }

  /**
   * Captures the computed values in a fixed, read-only place object.
   */
  @NotNull
  private static InsertPlaceInDeclaration createInsertPlace(@Nullable final PsiElement anchor,
                                                            @NotNull final PsiElement host,
                                                            final boolean needCommaBefore,
                                                            final boolean needCommaAfter,
                                                            final boolean hasSpecifiers) {
    return new InsertPlaceInDeclaration() {
      @NotNull
      @Override
      public PsiElement host() {
        return host;
      }

      @Nullable
      @Override
      public PsiElement getAnchor() {
        return anchor;
      }

      @Override
      public boolean needCommaBefore() {
        return needCommaBefore;
      }

      @Override
      public boolean needCommaAfter() {
        return needCommaAfter;
      }

      @Override
      public boolean hasSpecifiers() {
        return hasSpecifiers;
      }
    };
  }

  /**
   * Compares member names case-insensitively, so `B` and `b` are treated as equal.
   */
  public static Comparator<String> getStringImportMemberComparator(@NotNull PsiElement context) {
    return (o1, o2) -> StringUtil.compare(o1, o2, true);
  }

  public static Comparator<String> getStringImportFromComparator() {
    return IMPORT_FROM_PART_COMPARATOR;
  }

  /**
   * Orders specifiers by reference name; a null specifier is compared as a null name.
   */
  public static Comparator<ES6ImportSpecifier> getImportMemberComparator(@NotNull PsiElement context) {
    final Comparator<String> stringComparator = getStringImportMemberComparator(context);
    return (o1, o2) -> {
      String name1 = o1 == null ? null : o1.getReferenceName();
      String name2 = o2 == null ? null : o2.getReferenceName();

      return stringComparator.compare(name1, name2);
    };
  }

  /**
   * Builds and parses text like `import { a as b } from './m';`, using the keyword prefix, the raw
   * text with the style's brace spacing, the module name as given, and the configured semicolon. A
   * `BARE` import omits the names and `from`. A null module name gives null.
   */
  @Nullable
  public static ES6ImportExportDeclaration createImportOrExport(@NotNull PsiElement context,
                                                                @NotNull CreateImportExportInfo info,
                                                                @Nullable String quotedModuleName) {
    if (quotedModuleName == null) return null;

    StringBuilder builder = new StringBuilder(info.getDeclarationPrefixWithKeyword());
    builder.append(" ");
    if (info.getImportType() != ImportExportType.BARE) {
      final JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(context);
      builder.append(info.getRawText(settings.SPACES_WITHIN_IMPORTS));
      builder.append(" from ");
    }
    builder.append(quotedModuleName);
    builder.append(JSCodeStyleSettings.getSemicolon(context));
    return JSPsiElementFactory.createJSSourceElement(builder.toString(), context, ES6ImportExportDeclaration.class);
  }

  /**
   * Walks backwards from `current` itself through whitespace, and returns true only if a comma is
   * reached before any other element. A null start gives false.
   */
  private static boolean hasComma(PsiElement current) {
    boolean hasComma = false;
    PsiElement forComma = current;
    while (forComma != null) {
      if (isComma(forComma)) {
        hasComma = true;
        break;
      }
      else if (!(forComma instanceof PsiWhiteSpace)) {
        break;
      }
      forComma = forComma.getPrevSibling();
    }
    return hasComma;
  }

  /**
   * Any quote other than a single quote, including an empty string, maps to a single quote.
   */
  @NotNull
  public static String invertQuote(@NotNull String quote) {
    return "'".equals(quote) ? "\"" : "'";
  }

  private static boolean isComma(@NotNull PsiElement forComma) {
    return forComma.getNode().getElementType() == JSTokenTypes.COMMA;
  }

  /**
   * Describes an insertion: the host that receives the new elements, the anchor they follow, which
   * commas are needed, and whether a single specifier goes into existing braces rather than a
   * whole `{...}` block.
   */
  interface InsertPlaceInDeclaration {
    @NotNull
    PsiElement host();

    @Nullable
    PsiElement getAnchor();

    boolean needCommaBefore();

    boolean needCommaAfter();

    boolean hasSpecifiers();
  }

  /**
   * Combines the specifiers and bindings of several declarations. Specifiers are keyed by
   * reference name, so a later duplicate replaces an earlier one. The getters return the internal
   * collections, so changes made through them affect this object.
   */
  public static final class ES6ExistingImports {
    @NotNull
    private final Map<String, ES6ImportSpecifier> mySpecifiers;
    @NotNull
    private final Collection<ES6ImportedBinding> myBindings;
    @NotNull
    private final List<ES6ImportDeclaration> myDeclarations;

    public ES6ExistingImports(@NotNull List<ES6ImportDeclaration> declarations) {
      myDeclarations = new ArrayList<>(declarations.size());
      mySpecifiers = new HashMap<>();
      myBindings = new ArrayList<>(declarations.size());
      for (ES6ImportDeclaration declaration : declarations) {
        addDeclaration(declaration);
      }
    }

    public void addDeclaration(ES6ImportDeclaration declaration) {
      myDeclarations.add(declaration);
      ES6ImportSpecifier[] specifiers = declaration.getImportSpecifiers();
      for (ES6ImportSpecifier importSpecifier : specifiers) {
        mySpecifiers.put(importSpecifier.getReferenceName(), importSpecifier);
      }
      ContainerUtil.addAll(myBindings, declaration.getImportedBindings());
    }

    /**
     * Only specifiers and bindings count, so declarations without either, such as bare imports,
     * still leave this empty.
     */
    public boolean isEmpty() {
      return mySpecifiers.isEmpty() && myBindings.isEmpty();
    }

    @NotNull
    public Map<String, ES6ImportSpecifier> getSpecifiers() {
      return mySpecifiers;
    }

    @NotNull
    public Collection<ES6ImportedBinding> getBindings() {
      return myBindings;
    }

    public void addSpecifier(@NotNull ES6ImportSpecifier specifier) {
      mySpecifiers.put(specifier.getReferenceName(), specifier);
    }

    public void addBinding(@NotNull ES6ImportedBinding binding) {
      myBindings.add(binding);
    }
  }

  /**
   * Describes the shape of an import or export. Only `SPECIFIER` reports `isSpecifier`, only
   * `DEFAULT` reports `isDefault`, and the three TypeScript-only kinds report not being ES6.
   */
  public enum ImportExportType implements Serializable, JSImportExportType {
    SPECIFIER {
      @Override
      public boolean isSpecifier() {
        return true;
      }
    },
    DEFAULT {
      @Override
      public boolean isDefault() {
        return true;
      }
    },
    IMPORT_BINDING_ALL,
    BARE,
    EXPORT_ALL,
    TS_NS_AND_MODULE {
      @Override
      public boolean isES6() {
        return false;
      }
    },
    TS_REQUIRE_IMPORT {
      @Override
      public boolean isES6() {
        return false;
      }
    },
    TS_NAMESPACE {
      @Override
      public boolean isES6() {
        return false;
      }
    };

    public boolean isES6() {
      return true;
    }

    public boolean isSpecifier() {
      return false;
    }

    public boolean isDefault() {
      return false;
    }
  }

  /**
   * Describes one name to import or export and renders its text. Either name may be null;
   * `myImportDeclaration` chooses between an import and an export, and `myTypeContext` marks a
   * type-only use.
   */
  public static class CreateImportExportInfo implements Serializable {
    public static final String IMPORT = "import";
    public static final String IMPORT_TYPE = "import type";
    public static final String EXPORT = "export";
    @Nullable
    private final String myExportedName;
    @Nullable
    private final String myImportedName;
    @NotNull
    private final ImportExportType myImportType;
    private final boolean myImportDeclaration;
    private final boolean myTypeContext;

    @NotNull
    public ImportExportType getImportType() {
      return myImportType;
    }

    @Nullable
    public String getExportedName() {
      return myExportedName;
    }

    public CreateImportExportInfo(@Nullable String exportedName,
                                  @Nullable String importedName,
                                  @NotNull ImportExportType importType,
                                  boolean importDeclaration,
                                  boolean typeContext) {
      myExportedName = exportedName;
      myImportedName = importedName;
      myImportType = importType;
      myImportDeclaration = importDeclaration;
      myTypeContext = typeContext;
    }

    /**
     * Returns false here; a subclass overriding it to return true switches the keyword to `import
     * type`.
     */
    public boolean shouldCreateImportTypeOnly() { 
      return false;
    }
    
    /**
     * Each shorter constructor builds an import declaration outside a type context.
     */
    public CreateImportExportInfo(@NotNull String importedName, @NotNull ImportExportType type) {
      this(null, importedName, type, true, false);
    }

    public CreateImportExportInfo(@Nullable String importedName) {
      this(null, importedName, ImportExportType.DEFAULT, true, false);
    }

    public CreateImportExportInfo(@Nullable String exportedName,
                                  @Nullable String importedName,
                                  @NotNull ImportExportType type) {
      this(exportedName, importedName, type, true, false);
    }

    @Nullable
    public String getImportedName() {
      return myImportedName;
    }

    public boolean isImportDeclaration() {
      return myImportDeclaration;
    }

    public boolean isTypeContext() {
      return myTypeContext;
    }

    public String getRawText() {
      return getRawText(false);
    }

    /**
     * Export infos always use `export`; imports use `import` or `import type`.
     */
    public String getDeclarationPrefixWithKeyword() {
      if (!isImportDeclaration()) {
        return EXPORT; 
      }
      return this.shouldCreateImportTypeOnly() ? IMPORT_TYPE : IMPORT; 
    }

    /**
     * Renders the part between the keyword and `from`. For example, `SPECIFIER` with exported `a`
     * and imported `b` gives `{a as b}`, and equal names give `{a}`. `IMPORT_BINDING_ALL` with
     * `ns` gives `* as ns`, a default export of `foo` gives `{foo as default}`, and a default
     * import gives the imported name alone.
     */
    @Nullable
    public String getRawText(boolean spacesWithinImports) {
      if (myImportType.isSpecifier()) {
        if (myExportedName == null) {
          return wrapWithBraces(myImportedName, spacesWithinImports);
        }
        else if (myImportedName == null) {
          return wrapWithBraces(myExportedName, spacesWithinImports);
        }
        else if (myImportedName.equals(myExportedName)) {
          return wrapWithBraces(myImportedName, spacesWithinImports);
        }
        else {
          return wrapWithBraces(myExportedName + " as " + myImportedName, spacesWithinImports);
        }
      }
      else if (myImportType == ImportExportType.IMPORT_BINDING_ALL && myImportedName != null) {
        return "* as " + myImportedName;
      }
      else if (myImportType.isDefault() && !isImportDeclaration()) {
        // An exported name already equal to `default` is not renamed, which avoids `default as
        // default`.
        return wrapWithBraces(DEFAULT.equals(myExportedName) ? DEFAULT : myExportedName + " as " + DEFAULT, spacesWithinImports);
      }
      else {
        // Default imports, `BARE`, and `IMPORT_BINDING_ALL` without an imported name all end here,
        // preferring the imported name.
        return myImportedName != null ? myImportedName : myExportedName;
      }
    }

    /**
     * With `needGap`, `a` becomes `{ a }`; otherwise it becomes `{a}`.
     */
    private static String wrapWithBraces(String result, boolean needGap) {
      final String gap = needGap ? " " : "";
      return "{" + gap + result + gap + "}";
    }

    /**
     * Compares the declaration flag, both names and the type, in step with `hashCode`, so infos
     * can be used as map keys.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      CreateImportExportInfo info = (CreateImportExportInfo)o;

      if (myImportDeclaration != info.myImportDeclaration) return false;
      if (myExportedName != null ? !myExportedName.equals(info.myExportedName) : info.myExportedName != null) return false;
      if (myImportedName != null ? !myImportedName.equals(info.myImportedName) : info.myImportedName != null) return false;
      if (myImportType != info.myImportType) return false;

      return true;
    }

    @Override
    public int hashCode() {
      int result = myExportedName != null ? myExportedName.hashCode() : 0;
      result = 31 * result + (myImportedName != null ? myImportedName.hashCode() : 0);
      result = 31 * result + myImportType.hashCode();
      result = 31 * result + (myImportDeclaration ? 1 : 0);
      return result;
    }

    @Override
    public String toString() {
      // Renders with spaces inside braces, or `<empty>` when there is no text.
      return ObjectUtils.notNull(getRawText(true), "<empty>");
    }
  }
}
