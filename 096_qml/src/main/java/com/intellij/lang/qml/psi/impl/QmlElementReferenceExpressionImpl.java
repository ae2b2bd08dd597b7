/*
 * Infers a JavaScript type for a QML reference expression so that the JavaScript type engine can
 * evaluate it. evaluate first calls getTypeFromParent. For a qualified reference, that method
 * types the leftmost part and then looks up each later name as a child member. For a bare name, it
 * searches the file's import declarations (aliases, components, types) and then the enclosing
 * element declarations. When that fails, getTypeFromIds searches element declarations for a
 * matching id, and getTypeFromSameDirQmls extends that search to other .qml files in the same
 * folder. A Ref<Boolean> flag, set while searching imports, tells evaluate whether the result is a
 * component, in which case only its enum-valued members are exposed.
 */
package com.intellij.lang.qml.psi.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSEvaluableElement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSParameterTypeDecoratorImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveState;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.impl.source.tree.SharedImplUtil;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference node whose type is computed in evaluate, which the JavaScript type engine reaches
 * through JSEvaluableElement.
 */
public class QmlElementReferenceExpressionImpl extends JSReferenceExpressionImpl implements JSEvaluableElement {

public QmlElementReferenceExpressionImpl(final IElementType elementType) {
  super(elementType);
}

/**
 * Finds the file by walking the node tree through SharedImplUtil; the result may be null, which
 * the helpers below check before use.
 */
@Override
public @Nullable PsiFile getContainingFile() {
  return SharedImplUtil.getContainingFile(this);
}

/**
 * Maps a virtual file to PSI through its document, yielding null when the file is null, has no
 * document, or the document has no PSI in this project.
 */
public static @Nullable PsiFile readJSFile(final @Nullable VirtualFile jsFile, final @NotNull Project project) {
  if (jsFile == null) return null;
  FileDocumentManager documentManager = FileDocumentManager.getInstance();
  @Nullable Document document = documentManager.getDocument(jsFile);
  if (document == null) return null;
  return PsiDocumentManager.getInstance(project).getPsiFile(document);
}

/**
 * Builds a record type when the import's alias text equals the reference text, and returns null
 * when the import has no alias or the alias differs. For a JS import the record lists the imported
 * file's named functions and variables; for other imports it lists one property per component the
 * import provides. In both cases the record is labeled with the reference text.
 */
private static @Nullable JSType findInAliases(final QmlImportDeclarationImpl imp,
                                              final @NotNull PsiElement elem) {
  QmlImportAliasExpressionImpl alias = imp.getAlias();
  if (alias == null) {
    return null;
  }
  if (alias.getText().equals(elem.getText())) {
    ArrayList<JSRecordType.TypeMember> curTypeMembers = new ArrayList<>();
    if (imp.isJSImport()) { //list alias generation
      // The JS path is resolved relative to the importing file's folder, so "lib/util.js" imported
      // from /a/main.qml points to /a/lib/util.js.
      if (imp.getContainingFile() == null) return null;
      VirtualFile virtualFile = imp.getContainingFile().getVirtualFile();
      @Nullable String jsPath = imp.getStringInQuotes();

      if (virtualFile == null || jsPath == null) return null;
      @Nullable VirtualFile importedFile = virtualFile.getParent().findFileByRelativePath(jsPath);
      @Nullable PsiFile psiFile = readJSFile(importedFile, imp.getProject());
      @Nullable PsiElement variable;
      // Anything that does not load as a JS file gives no alias type.
      if (!(psiFile instanceof JSFile jsFile)) return null;
      @Nullable ASTNode block = jsFile.getNode();
      if (block == null) return null;
      // The file's first child serves as the place argument of processDeclarations; an empty file
      // yields null.
      if (block.getFirstChildNode() != null) {
        variable = block.getFirstChildNode().getPsi();
      }
      else return null;
      // Each declaration seen is turned into a member. Returning true keeps the scan going, so
      // unnamed declarations are skipped rather than ending it.
      jsFile.processDeclarations(new PsiScopeProcessor() {
        @Override
        public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
          if (element instanceof JSFunctionImpl func) {
            if (func.getName() == null) return true;
            @NotNull JSTypeSource typeSrc = JSTypeSourceFactory.createTypeSource(func, true);
            ArrayList<JSParameterTypeDecorator> parameters = new ArrayList<>();
            // Every parameter keeps its name, type and optional and rest flags in the function
            // signature.
            for (JSParameterListElement param : func.getParameters()) {
              parameters.add(new JSParameterTypeDecoratorImpl(param.getName(), param.getJSType(), param.isOptional(), param.isRest(), true));
            }
            JSFunctionTypeImpl funcType = new JSFunctionTypeImpl(typeSrc, parameters, func.getReturnType());
            curTypeMembers.add(new JSRecordTypeImpl.FunctionSignatureImpl(func.getName(), funcType, false, false));
          }
          else if (element instanceof JSVariable jsVar) {
            if (jsVar.getName() == null) return true;
            curTypeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(jsVar.getName(), jsVar.getJSType(), false, false));
          }
          return true;
        }
      }, ResolveState.initial(), jsFile, variable);
      @NotNull JSTypeSource typeSrc = JSTypeSourceFactory.createTypeSource(alias, true);
      return new QmlImportDeclarationImpl.QmlRecordType(typeSrc, curTypeMembers, elem.getText());
    }
    // For a non-JS import, each component becomes a property typed by its related element.
    @NotNull JSTypeSource typeSrc = JSTypeSourceFactory.createTypeSource(alias, true);
    List<QmlImportDeclarationImpl.QmlComponentTemplate> components = imp.getAllComponents();
    for (QmlImportDeclarationImpl.QmlComponentTemplate component : components) {
      curTypeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(component.getRelatedElement().getName(),
                                                                    component.getRelatedElement().getJSType(), false, false));
    }
    return new QmlImportDeclarationImpl.QmlRecordType(typeSrc, curTypeMembers, elem.getText());
  }
  return null;
}

/**
 * Scans the containing file's import declarations in document order and returns the first hit. For
 * each import, an alias match is checked first. Next comes a component named like the reference,
 * which sets the flag to true, and then a plain type by that name, which sets it to false. Alias
 * hits leave the flag as it was.
 */
private static JSType findInImportedComponents(final @NotNull PsiElement elem,
                                               Ref<Boolean> isComponent) {

  if (elem.getContainingFile() == null) {
    return null;
  }
  List<PsiElement> imports = ContainerUtil.filter(elem.getContainingFile().getChildren(), given -> given instanceof QmlImportDeclarationImpl);
  @Nullable JSType aliasType;
  for (PsiElement imp : imports) {
    if ((aliasType = findInAliases((QmlImportDeclarationImpl)imp, elem)) != null) {
      return aliasType;
    }

    QmlImportDeclarationImpl.QmlComponentTemplate elementTemplate = ((QmlImportDeclarationImpl)imp).getComponent(elem.getText());
    if (elementTemplate != null) {
      isComponent.set(true);
      return elementTemplate.getJSType();
    }
    JSType type = ((QmlImportDeclarationImpl)imp).getType(elem.getText());
    if (type != null) {
      isComponent.set(false);
      return type;
    }
  }
  return null;
}

/**
 * Fallback for a name declared as an id in another .qml file of the same folder. A text search for
 * "id: " plus the name filters files before parsing. For button1, a file containing "id: button10"
 * also passes, but getTypeFromIds compares ids exactly, so that file yields null and the loop
 * moves on. The text match needs exactly one space after the colon.
 */
private static JSType getTypeFromSameDirQmls(final @NotNull PsiElement elem) {
  if (elem.getContainingFile() == null || elem.getContainingFile().getVirtualFile() == null) return null;
  VirtualFile parentFolder = elem.getContainingFile().getVirtualFile().getParent();
  if (parentFolder == null) return null;
  for (VirtualFile child : parentFolder.getChildren()) {
    if (child.getName().endsWith(".qml")) {
      Document document = FileDocumentManager.getInstance().getDocument(child);
      if (document != null) {
        int foundId = document.getText().indexOf("id: " + elem.getText());
        if (foundId >= 0) {

          @Nullable PsiFile file = elem.getManager().findFile(child);
          if (file != null) {
            // The first file whose ids yield a type decides the result; otherwise later files are
            // tried.
            JSType found = getTypeFromIds(elem.getText(), file);
            if (found != null) return found;
          }
        }
      }
    }
  }
  return null;
}

/**
 * For a reference like a.b, whose first child is itself a reference, the qualifier a is typed
 * recursively, falling back to sibling .qml ids. b is then looked up as a child of that record,
 * and a qualifier that is not a record gives null. A bare name is looked up in imports, then among
 * the enclosing element declarations.
 */
public static JSType getTypeFromParent(final @NotNull PsiElement elem, Ref<Boolean> isComponent) {

  String elemName = elem.getText();
  PsiElement child = elem.getFirstChild();
  JSType parentType = null;

  if (child instanceof QmlElementReferenceExpressionImpl) {
    parentType = getTypeFromParent(child, isComponent);
    if (parentType == null) {
      parentType = getTypeFromSameDirQmls(child);
    }
    if (!(parentType instanceof JSRecordType)) {
      return null;
    }
    JSRecordType parentRecord = (JSRecordType)parentType;
    return QmlElementDeclarationImpl.getChildType(parentRecord, elemName);
  }
  else {
    JSType curType = findInImportedComponents(elem, isComponent);
    if (curType != null) {
      // A record built from an import alias has the flag cleared, so evaluate does not cut it down
      // to enum members.
      if (curType instanceof QmlImportDeclarationImpl.QmlRecordType && ((QmlImportDeclarationImpl.QmlRecordType)curType).getSourceElement() instanceof QmlImportAliasExpressionImpl) {
        isComponent.set(false);
      }
      return curType;
    }
    else {
      return QmlElementDeclarationImpl.getChildTypeFromParentElemDecl(elem, elemName);
    }
  }
}

/**
 * Depth-first search under parent for the element declaration whose id equals elementName,
 * returning a record of its properties. Candidates are the parent's direct element declarations,
 * followed by declarations that sit directly inside assignments. A candidate with no block or no
 * id is skipped without searching inside it. A candidate with a different id has its block
 * searched recursively, and the first match wins. In Rectangle { id: r; Text { id: t } },
 * searching t checks r, then recurses into Rectangle's block and matches Text.
 */
private static JSType getTypeFromIds(final @NotNull String elementName, final @Nullable PsiElement parent) {
  if (parent == null) return null;
  List<PsiElement> elemDecls = ContainerUtil.filter(parent.getChildren(), given -> given instanceof QmlElementDeclarationImpl);
  List<PsiElement> assignments = ContainerUtil.filter(parent.getChildren(), given -> given instanceof JSAssignmentExpression);

  for (PsiElement assignment : assignments) {
    List<PsiElement> declInAssignment = ContainerUtil.filter(assignment.getChildren(), given -> given instanceof QmlElementDeclarationImpl);
    if (!declInAssignment.isEmpty()) {
      elemDecls = ContainerUtil.concat(elemDecls, declInAssignment);
    }
  }

  for (PsiElement curElemDecl : elemDecls) {

    // Only the first block statement child is taken as the element's body.
    List<PsiElement> blockElem = Arrays.stream(curElemDecl.getChildren()).filter(elem -> elem instanceof JSBlockStatement).toList();
    if (blockElem.isEmpty()) {
      continue;
    }
    PsiElement scope = blockElem.get(0);

    // An id is an assignment whose first child reads id; the first child of its value gives the
    // name text.
    List<PsiElement> idElem =
      ContainerUtil.filter(scope.getChildren(), given -> given instanceof JSAssignmentExpression && given.getChildren().length > 1 && given.getChildren()[0].getText().equals("id"));
    if (idElem.isEmpty() || idElem.get(0).getChildren().length < 2) {
      continue;
    }
    @NlsSafe String idName = idElem.get(0).getChildren()[1].getFirstChild().getText();
    if (idName.equals(elementName)) {
      @NotNull JSTypeSource typeSrc = JSTypeSourceFactory.createTypeSource(curElemDecl, true);

      ArrayList<JSRecordType.TypeMember> curTypeMembers = new ArrayList<>();
      // Only properties whose pointer still resolves to an implicit local element become members;
      // empty pointers and other element kinds are dropped.
      @Nullable List<SmartPsiElementPointer<PsiElement>> properties = ((QmlElementDeclarationImpl) curElemDecl).getProperties();
      if (properties != null) {
        for (SmartPsiElementPointer<PsiElement> property : properties) {
          if (property != null) {
            if (property.getElement() instanceof JSLocalImplicitElementImpl localElem) {
              curTypeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(localElem.getName(),
                                                                            localElem.getJSType(), false, false));
            }
          }
        }
      }
      return new QmlImportDeclarationImpl.QmlRecordType(typeSrc, curTypeMembers, elementName);
    }
    else {
      JSType typeFromChild;
      if ((typeFromChild = getTypeFromIds(elementName, scope)) != null) {
        return typeFromChild;
      }
    }
  }
  return null;
}

/**
 * Passes this reference's type to typeProcessor and returns true, or returns false when no type
 * was found. Imports and enclosing declarations are tried first, then ids anywhere in this file.
 */
@Override
public boolean evaluate(final @NotNull JSEvaluateContext evaluateContext, final @NotNull JSTypeProcessor typeProcessor) {
  Ref<Boolean> isComponent = new Ref<>(false);
  JSType jsType = getTypeFromParent(this, isComponent);
  if (jsType == null) {
    jsType = getTypeFromIds(getText(), getContainingFile());
  }
  if (jsType != null) {
    // Component types and types without a source element are rebuilt as a new record sourced at
    // this reference. For a component, only enum-valued property members survive: a component with
    // a property x and an EnumValue member Red yields a record holding only Red. Otherwise every
    // member is copied. In both cases the new name is the old type text prefixed with onlyEnums.
    if (isComponent.get() || jsType.getSourceElement() == null) {
      ArrayList<JSRecordType.TypeMember>
        typeMembers = new ArrayList<>();
      @NotNull JSTypeSource typeSrc = JSTypeSourceFactory.createTypeSource(this, true);
      for (JSRecordType.TypeMember member : jsType.asRecordType().getTypeMembers()) {
        if (!isComponent.get()) {
          typeMembers.add(member);
        }
        else if (member instanceof QmlImportDeclarationImpl.QmlPropertySignatureImpl && ((QmlImportDeclarationImpl.QmlPropertySignatureImpl)member).getKind() == QmlImportDeclarationImpl.QmlMember.Kind.EnumValue) {
          typeMembers.add(member);
        }
      }
      jsType = new QmlImportDeclarationImpl.QmlRecordType(typeSrc, typeMembers, "onlyEnums" + jsType.getTypeText());
    }
    typeProcessor.process(jsType, evaluateContext);
    return true;
  }
  return false;
}

@Override
public boolean allowRecordingAsNeighborElement() {
  return false;
}
}
