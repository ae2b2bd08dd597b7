/*
 * Finishes a JavaScript, TypeScript or ActionScript completion once the user picks a lookup item.
 * It applies a tail chosen from the typed completion character, may open a member or
 * parameter-info popup, and decides whether to insert "()" after a function-like item and where to
 * leave the caret. handleInsert drives the flow. computePossibleFunctions finds the functions the
 * item may call, needParensByContext and weAreNearCall rule on parentheses, needGenerics and
 * insertGenericType start a TypeScript type-argument template, and addActionScriptImport adds an
 * import for ActionScript qualified names. Two user-data keys let code that builds lookup items
 * override the tail and force function-call handling.
 */
package com.intellij.lang.javascript.completion;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.TailType;
import com.intellij.codeInsight.TailTypeEx;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.editorActions.TabOutScopesTracker;
import com.intellij.codeInsight.lookup.CommaTailType;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupItem;
import com.intellij.javascript.JSFunctionWithSubstitutor;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6Property;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationProvider;
import com.intellij.lang.javascript.flex.ImportUtils;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDestructuringShorthandedProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSPipeExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeArgumentsOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6DecoratorDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptSingleType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentsListOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeNameValuePair;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSInsertHandler implements InsertHandler<LookupElement> {
  /**
   * Shared instance; the class holds no state, and the protected constructor leaves room for
   * subclasses.
   */
  public static final InsertHandler<LookupElement> DEFAULT = new JSInsertHandler();
  /**
   * Read from the item in handleInsert. When set, the item is handled as a function even if no
   * function resolves, and WITH_PARAMETERS then schedules parameter info.
   */
  public static final Key<ForcedCompleteFunctionType> FORCED_COMPLETE_FUNCTION = Key.create("js.forced.complete.function");
  /**
   * Overrides the tail derived from the completion character, except when that character is '(',
   * which always uses SMART_LPARENTH.
   */
  public static final Key<TailType> FORCED_TAIL_TYPE = Key.create("forced.tail.type");

  protected JSInsertHandler() {
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
    // Only Enter's '\r' is left for the platform to add. Other characters such as '.', ',' or '('
    // are suppressed because the tail and paren logic below produce the needed text.
    if (context.getCompletionChar() != '\r') {
      context.setAddCompletionChar(false);
    }

    TailType tailType;
    if (context.getCompletionChar() == '(' ) {
      tailType = TailTypeEx.SMART_LPARENTH;
    } else {
      tailType = LookupItem.getDefaultTailType(context.getCompletionChar());
      final TailType forcedTailType = item.getUserData(FORCED_TAIL_TYPE);
      if (forcedTailType != null) {
        tailType = forcedTailType;
      }
      // getDefaultTailType can yield null for a character it does not map, and NONE keeps the
      // processTail call below valid.
      if (tailType == null) {
        tailType = TailType.NONE;
      }
    }

    // The tail is written before any PSI is inspected, so the tail offset and caret used later
    // already include the tail text.
    tailType.processTail(context.getEditor(),context.getSelectionEndOffset());
    // The start offset is kept so the import step can find the element again after edits
    // invalidate the PSI.
    final int offsetToImport = context.getStartOffset();
    PsiElement elementAtOffset = context.getFile().findElementAt(context.getStartOffset());
    // This is the grandparent of the leaf at the start offset. For an identifier inside a
    // reference it is the node holding that reference, such as a call, new expression or argument
    // list.
    PsiElement contextElement = elementAtOffset != null ? elementAtOffset.getParent().getParent():null;

    boolean scheduleParameterInfoPopup = false;

    final char completionChar = context.getCompletionChar();
    final AutoPopupController autoPopupController = AutoPopupController.getInstance(context.getProject());

    // The assignment inside the condition runs only when neither dot case matched, because of
    // short-circuit evaluation. So the flag is true only for a comma typed inside an argument
    // list, which opens parameter info; a dot opens member lookup instead.
    if (tailType == TailType.DOT || completionChar == '.' ||
               (scheduleParameterInfoPopup = (tailType == CommaTailType.INSTANCE || completionChar == ',') && contextElement instanceof JSArgumentList)) {
      if (scheduleParameterInfoPopup) {
        autoPopupController.autoPopupParameterInfo(context.getEditor(), null);
      } else {
        autoPopupController.autoPopupMemberLookup(context.getEditor(), null);
      }
    }
    final CaretModel caretModel = context.getEditor().getCaretModel();

    // Lookup strings that already end in "()" or "[]" carry their own brackets. The caret steps
    // one left to sit between them, and every later step, including imports and doc tags, is
    // skipped.
    if (item.getLookupString().endsWith("()") || item.getLookupString().endsWith("[]")) {
      caretModel.moveCaretRelatively(-1, 0, false, false, true);
    } else {

      PsiElement itemPsiElement = item.getPsiElement();
      // An invalid element is treated as no element, so none of the instanceof checks below match
      // it.
      itemPsiElement = itemPsiElement != null && itemPsiElement.isValid() ? itemPsiElement : null;
      // Checked at the tail offset, just after the inserted text, to learn whether a "(" already
      // follows.
      final boolean weAreNearCall = weAreNearCall(context.getFile().findElementAt(context.getTailOffset()), completionChar);

      // With '.', ',' or space as the completion character, no parens or property colon are added;
      // the commit, import and doc-tag steps still run.
      if (completionChar != '.' && completionChar != ',' && completionChar != ' ') {
        // Outside an object literal, a property initialized with a function is handled as that
        // function, so it can get call parens. Functions from predefined library files are not
        // substituted.
        if (itemPsiElement instanceof JSProperty) {
          JSElement parent = (JSElement) PsiTreeUtil.getParentOfType(
            elementAtOffset,
            JSObjectLiteralExpression.class,
            JSExpressionStatement.class,
            JSVariable.class
          );

          if (!(parent instanceof JSObjectLiteralExpression)) {
            JSFunction fun = ((JSProperty)itemPsiElement).tryGetFunctionInitializer();
            if (fun != null && !JSResolveUtil.isFromPredefinedFile(fun.getContainingFile())) {
              itemPsiElement = fun;
            }
          }
        }

        // Non-null only when the completed reference sits in an elvis or optional chain. It is
        // used to resolve functions from the qualifier's type and to strip nullable parts from
        // types.
        final JSExpression qualifier = getElvisContext(elementAtOffset);
        Collection<JSFunctionWithSubstitutor> possibleFunctions = computePossibleFunctions(contextElement, qualifier, itemPsiElement);

        // Only the first candidate drives the paren and caret decisions; the number of candidates
        // matters later for parameter info.
        JSFunctionItem possibleFun = possibleFunctions.size() > 0 ? ContainerUtil.getFirstItem(possibleFunctions).myFunctionItem : null;
        final boolean atNew = contextElement instanceof JSNewExpression;

        // For "new Foo", the class's constructor replaces any resolved function, so the
        // constructor's parameters decide on parameter info.
        if  (itemPsiElement instanceof JSClass && atNew) {
          JSFunction constr = ((JSClass)itemPsiElement).getConstructor();

          if (constr!=null) {
            possibleFun = constr;
          }
        }
        
        // needGenerics returns true only when contextElement is a JSTypeArgumentsOwner and the
        // item is a TypeScriptTypeParameterListOwner, which is what the casts here rely on.
        if (needGenerics(contextElement, itemPsiElement, context.getTailOffset())) {
          insertGenericType(context, (TypeScriptTypeParameterListOwner)itemPsiElement, ((JSTypeArgumentsOwner)contextElement));
        }
        
        final ForcedCompleteFunctionType forcedCompleteFunctionType = item.getUserData(FORCED_COMPLETE_FUNCTION);

        // Unresolved items and getters or setters are not called, unless the item forces function
        // completion.
        if ((possibleFun == null || possibleFun.isGetProperty() || possibleFun.isSetProperty()) && forcedCompleteFunctionType == null) {
          if (itemPsiElement instanceof JSProperty) {
            final int offset = caretModel.getOffset();
            final PsiElement element = context.getFile().findElementAt(offset - 1);

            if (element != null && JSKeywordSets.IDENTIFIER_NAMES.contains(element.getNode().getElementType())) {
              final PsiElement parent = element.getParent();

              if (parent instanceof JSReferenceExpression) {
                PsiElement es6Property = parent.getParent();

                // Completing a name in a shorthand property such as "{ foo }" turns it into "foo:
                // value" form, with spacing taken from code style. With both spaces enabled the
                // inserted text is " : ", three characters, and the caret moves to offset + 3.
                if (es6Property instanceof ES6Property && ((ES6Property)es6Property).isShorthanded()) {
                  // let's add ":" after shorthanded property
                  final JSCodeStyleSettings codeStyleSettings = JSCodeStyleSettings.getSettings(itemPsiElement);
                  final String beforeColon = codeStyleSettings.SPACE_BEFORE_PROPERTY_COLON ? " " :"";
                  final String afterColon = codeStyleSettings.SPACE_AFTER_PROPERTY_COLON ? " ":"";
                  final String colon = beforeColon + ":" + afterColon;

                  context.getEditor().getDocument().insertString(offset, colon);
                  caretModel.moveToOffset(offset + colon.length());
                }
              }
            }
          }
          else if (itemPsiElement instanceof JSClass && atNew && !weAreNearCall && completionChar != '(') {
            int offset = caretModel.getOffset();
            insertParens(context);
            caretModel.moveToOffset(offset + 2);
          }
        } else {
          final int offset = caretModel.getOffset();
          // When the user typed '(', the paren tail already handled the parenthesis, so none are
          // inserted here.
          boolean scheduledAutoPopup = completionChar == '(';

          boolean needParens = true;
          if (!scheduledAutoPopup) {
            // The syntactic context gives the starting value, and any one of the checks below can
            // clear it.
            needParens = needParensByContext(elementAtOffset, offset);
            // A constructor-like function referenced outside a new expression is used as a value,
            // not called.
            if (possibleFun != null && !(contextElement instanceof JSNewExpression) && JSSymbolUtil.isConstructorSymbol(possibleFun)) {
              needParens = false;
            }

            if (possibleFun instanceof ES6DecoratorDeclaration && possibleFun.getParameters().length == 0) {
              // parens optional if there are no parameters 
              needParens = false;
            }

            // An existing type argument list, as in "foo<T>", makes parens optional, so they are
            // not added.
            if (contextElement instanceof JSTypeArgumentsOwner) {
              TypeScriptTypeArgumentList list = PsiTreeUtil.getStubChildOfType(contextElement, TypeScriptTypeArgumentList.class);

              if (list != null) { // no need to add parens since we have type arguments parens are optional
                needParens = false;
              }
            }

            // In TypeScript, a value whose type has members other than call signatures and
            // built-in Object properties is treated as an object and gets no parens. A type made
            // only of call signatures keeps them.
            if (possibleFun != null &&
                !(contextElement instanceof JSNewExpression) &&
                DialectDetector.isTypeScript(itemPsiElement)) {
              JSType elementJSType = JSResolveUtil.getElementJSType(itemPsiElement);

              if (qualifier != null) {
                // Optional chaining adds null and undefined to the type; removing them lets the
                // record type describe the function itself.
                elementJSType = JSTypeUtils.removeNullableComponents(elementJSType);
              }

              if (elementJSType != null) {
                JSRecordType recordType = elementJSType.asRecordType();

                for (JSRecordType.TypeMember typeMember : recordType.getTypeMembers()) {
                  if (TypeScriptPsiUtil.isObjectBuiltInTypeProperty(typeMember) ||
                      typeMember instanceof JSRecordType.CallSignature) {
                    continue;
                  }
                  needParens = false;
                  break;
                }
              }
            }

            // Skipped when "(" already follows the completed text, so no second pair is inserted.
            if (needParens && !weAreNearCall) {
              insertParens(context);
            }
          }

          boolean scheduleParamInfo = false;
          // Parameter info is shown for overloads, for parameters, or for a function that reads
          // its arguments. Without a resolved function, only the forced WITH_PARAMETERS type
          // triggers it.
          if (needParens) {
            if (possibleFun != null) {
              scheduleParamInfo = (possibleFunctions.size() > 1 ||
                                   possibleFun.getParameters().length > 0 ||
                                   possibleFun.isReferencesArguments());
            } else {
              scheduleParamInfo = forcedCompleteFunctionType == ForcedCompleteFunctionType.WITH_PARAMETERS;
            }
          }

          // With a typed '(' the paren tail supplied the parens. The caret is moved one further
          // only when no parameter info opens; otherwise the popup opens for the first candidate.
          if (scheduledAutoPopup) {
            if (scheduleParamInfo) {
              autoPopupController.autoPopupParameterInfo(context.getEditor(), possibleFun);
            } else {
              caretModel.moveToOffset(offset + 1);
            }
          } else if (scheduleParamInfo) {
            caretModel.moveToOffset(offset + 1);
            autoPopupController.autoPopupParameterInfo(context.getEditor(), possibleFun);
          } else {
            caretModel.moveToOffset(offset + (needParens ? 2 : 0));
          }

          // Registers the empty "()" at the caret as a scope so Tab can jump out past ")".
          if (scheduleParamInfo) {
            TabOutScopesTracker.getInstance().registerEmptyScopeAtCaret(context.getEditor());
          }
        }
      }
      // Commits so the PSI matches the edited text. Edits may have invalidated elementAtOffset,
      // which is then looked up again at the saved start offset.
      PsiDocumentManager.getInstance(context.getProject()).commitAllDocuments();
      if (elementAtOffset != null && !elementAtOffset.isValid()) {
        elementAtOffset = context.getFile().findElementAt(offsetToImport);
      }
      elementAtOffset = addActionScriptImport(context, offsetToImport, elementAtOffset, itemPsiElement);

      // Completing "return" or "returns" as a JSDoc tag name passes that spelling to
      // JSDocumentationProvider.setReturnTag.
      if (elementAtOffset != null && elementAtOffset.getNode().getElementType() == JSDocTokenTypes.DOC_TAG_NAME) {
        final Object object = item.getObject();

        if (object instanceof String && ("return".equals(object) || "returns".equals(object))) {
          JSDocumentationProvider.setReturnTag((String)object);
        }
      }
    }
  }

  @Nullable
  private static JSExpression getElvisContext(@Nullable final PsiElement elementAtOffset) {
    if (elementAtOffset == null) return null;
    PsiElement context = elementAtOffset.getParent();

    if (!(context instanceof JSReferenceExpression)) return null;
    if (!(JSPsiImplUtils.isElvisOrInOptChain(((JSReferenceExpression)context)))) {
      return null;
    }
    return (JSExpression) context;
  }

  @NotNull
  private static Collection<JSFunctionWithSubstitutor> computePossibleFunctions(@Nullable PsiElement contextElement,
                                                                                @Nullable final JSExpression qualifier,
                                                                                @Nullable PsiElement itemPsiElement) {
    if (itemPsiElement == null || itemPsiElement instanceof TypeScriptPropertySignature) return ContainerUtil.emptyList();

    Collection<JSFunctionWithSubstitutor> possibleFunctions =
      JSStubBasedPsiTreeUtil.calculatePossibleFunctions(itemPsiElement, contextElement, true);

    if (!possibleFunctions.isEmpty()) {
      return possibleFunctions;
    }
    else if (qualifier == null) {
      return ContainerUtil.emptyList();
    }
    else {
      // Each function type of the qualifier that has a source function item is wrapped with an
      // empty substitutor.
      JSType type = JSResolveUtil.getExpressionJSType(qualifier);
      type = JSTypeUtils.removeNullableComponents(type);
      if (type == null) return ContainerUtil.emptyList();
      return type
        .getFunctionTypes(new ProcessingContext(), false)
        .filter(it -> it instanceof JSFunctionType)
        .map(it -> ((JSFunctionType)it).getSourceFunctionItem())
        .filter(it -> it != null)
        .map(it -> new JSFunctionWithSubstitutor(it, JSTypeSubstitutor.EMPTY))
        .collect(Collectors.toList());
    }
  }
  
  /**
   * Every condition must hold: TypeScript context, an item that declares type parameters, a
   * context that accepts type arguments, is not a call and has none yet, and no identifier
   * following on the same line. For "class Box<T, U = string>", T lacks a default so the result is
   * true. For "class Box<T = any>", or an item with no type parameters, it is false.
   */
  private static boolean needGenerics(@Nullable PsiElement contextElement, @Nullable PsiElement resolveElement, int tailOffset) {
    if (contextElement == null || resolveElement == null) return false;
    
    if (!DialectDetector.isTypeScript(contextElement)) {
      return false;
    }
    
    if (!(resolveElement instanceof TypeScriptTypeParameterListOwner)) {
      return false;
    }

    if (!(contextElement instanceof JSTypeArgumentsOwner) || (contextElement instanceof JSCallExpression)) {
      // we don't want generic for call expressions
      return false;
    }

    if (contextElement instanceof TypeScriptTypeArgumentsListOwner && ((TypeScriptTypeArgumentsListOwner)contextElement).getTypeArgumentList() != null) {
      // type arguments are already in place
      return false;
    }

    if (isFollowedBySomethingNoBreak(contextElement, tailOffset)) {
      return false;
    }

    final TypeScriptTypeParameterListOwner listOwner = (TypeScriptTypeParameterListOwner)resolveElement;
    final TypeScriptTypeParameter[] parameters = listOwner.getTypeParameters();

    // do not add generics if all the parameters have defaults
    for (TypeScriptTypeParameter parameter : parameters) {
      if (parameter.getDefault() == null) {
        return true;
      }
    }

    return false;
  }

  /**
   * True when the tail offset lies inside a single-type context, or when the next leaf is an
   * identifier. One error element, whitespace without a newline and an empty attribute list are
   * skipped on the way.
   */
  private static boolean isFollowedBySomethingNoBreak(@NotNull PsiElement contextElement, int tailOffset) {
    if (contextElement instanceof TypeScriptSingleType && contextElement.getTextRange().contains(tailOffset)) {
      return true;
    }
    PsiElement nextLeaf = PsiTreeUtil.nextLeaf(contextElement);

    if (nextLeaf instanceof PsiErrorElement) {
      nextLeaf = PsiTreeUtil.nextLeaf(nextLeaf);
    }
    if (nextLeaf instanceof PsiWhiteSpace) {
      // Whitespace that contains a newline ends the search, making the result false.
      nextLeaf = nextLeaf.getText().contains("\n") ? null : PsiTreeUtil.nextLeaf(nextLeaf);
    }
    if (nextLeaf instanceof JSAttributeList && StringUtil.isEmpty(nextLeaf.getText())) {
      // skip empty attribute list
      nextLeaf = PsiTreeUtil.nextLeaf(nextLeaf);
    }

    return PsiUtilCore.getElementType(nextLeaf) == JSTokenTypes.IDENTIFIER;
  }

  /**
   * Only ActionScript items are handled; anything else returns elementAtOffset unchanged. The
   * result is the element at the import offset, looked up again after a commit when an import is
   * made.
   */
  @Nullable
  private static PsiElement addActionScriptImport(@NotNull InsertionContext context,
                                                  int offsetToImport,
                                                  @Nullable PsiElement elementAtOffset,
                                                  @Nullable PsiElement element) {
    if (elementAtOffset != null && element != null && DialectDetector.isActionScript(element)) {
      PsiElement elementForQNameImport = element;
      String qNameToImport = null;
      JSReferenceExpression contextExpr = (JSReferenceExpression)PsiTreeUtil.getParentOfType(elementAtOffset, JSReferenceExpression.class);

      if (elementForQNameImport instanceof JSAttributeListOwner) {
        final JSAttributeList attributeList = ((JSAttributeListOwner)elementForQNameImport).getAttributeList();

        // A static variable used from a class that does not inherit from its declaring class
        // imports that declaring class instead. The import is anchored at the start of the
        // expression updateContextExpr returns, or at offset 0 when there is none.
        if (elementForQNameImport instanceof JSVariable &&
            attributeList != null &&
            attributeList.hasModifier(JSAttributeList.ModifierType.STATIC)) {          // static accessor
          final JSClass psiClass = JSUtils.getMemberContainingClass(elementForQNameImport);
          
          if (psiClass != null) {
            JSClass contextClass = JSResolveUtil.getClassOfContext(elementAtOffset);
            if (contextClass == null || !JSInheritanceUtil.isParentClass(contextClass, psiClass, false)) {
              elementForQNameImport = psiClass;
              contextExpr = updateContextExpr(contextExpr);
              offsetToImport = contextExpr != null ? contextExpr.getTextRange().getStartOffset() : 0;
            }
          }
        }

        final String qName = ((JSQualifiedNamedElement)elementForQNameImport).getQualifiedName();

        // Only names with a package part are imported, and only inside a reference expression. For
        // example, "flash.display.Sprite" has the package "flash.display", while a top-level
        // "Sprite" gets no import.
        if (contextExpr != null && qName != null && StringUtil.isNotEmpty(StringUtil.getPackageName(qName))) {
          qNameToImport = qName;
        }
      }
      if (qNameToImport != null) {
        // Commits so that findElementAt sees the current text at the import offset.
        PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getEditor().getDocument());
        elementAtOffset = context.getFile().findElementAt(offsetToImport);
        if (elementAtOffset != null) {
          ImportUtils.doImport(elementAtOffset, qNameToImport, true);
        }
      }
      return elementAtOffset;
    }
    return elementAtOffset;
  }

  /**
   * Answers false where a name is not a call: a pipe method, the right operand of instanceof, a
   * type after a colon, an import, a JSDoc tag value, an attribute pair, a comment, or a shorthand
   * property or destructuring name. A plain reference answers true. An offset of -1 makes the
   * quoted-index case false.
   */
  protected static boolean needParensByContext(PsiElement elementAtOffset, int offset) {
    final PsiElement parentElementAtOffset = elementAtOffset != null ? elementAtOffset.getParent():null;
    final PsiElement grandParentElementAtOffset = parentElementAtOffset != null ? parentElementAtOffset.getParent():null;
    if (grandParentElementAtOffset instanceof JSPipeExpression &&
        ((JSPipeExpression)grandParentElementAtOffset).getMethodExpression() == parentElementAtOffset) {
      return false;
    }
    if (grandParentElementAtOffset instanceof JSBinaryExpression &&
        ((JSBinaryExpression)grandParentElementAtOffset).getOperationSign() == JSTokenTypes.INSTANCEOF_KEYWORD &&
        parentElementAtOffset == ((JSBinaryExpression)grandParentElementAtOffset).getROperand()) {
      return false;
    }
    else if ((grandParentElementAtOffset instanceof JSVariable || grandParentElementAtOffset instanceof JSFunction) &&
        parentElementAtOffset.getPrevSibling() != null &&
        parentElementAtOffset.getPrevSibling().getNode().getElementType() == JSTokenTypes.COLON) {
      // Type
      return false;
    } else if (grandParentElementAtOffset instanceof JSImportStatement) {
      return false;
    } else if (parentElementAtOffset instanceof JSDocTagValue || parentElementAtOffset instanceof JSAttributeNameValuePair) {
      return false;
    } else if (parentElementAtOffset instanceof PsiComment) {
      return false;
    } else if (parentElementAtOffset instanceof JSExpression) {
      // Outside an assignment, an expected type whose function types are not all always assignable
      // means a function value is expected, so no parens are added. With no function types,
      // allMatch on the empty stream is true and parens stay.
      if (!(grandParentElementAtOffset instanceof JSAssignmentExpression)) {
        final JSType jsType = JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)parentElementAtOffset);
        boolean alwaysAssignable = JSTypeUtils.getFunctionType(jsType, false, elementAtOffset)
          .allMatch(el -> JSTypeCastUtil.isAlwaysAssignableType(el, parentElementAtOffset));

        if (!alwaysAssignable) return false;
      }
    }
    if (parentElementAtOffset instanceof JSReferenceExpression && 
        grandParentElementAtOffset instanceof ES6Property &&
        ((ES6Property)grandParentElementAtOffset).getNameIdentifier() == parentElementAtOffset) {
      return false;
    }
    if (parentElementAtOffset instanceof JSVariable &&
        grandParentElementAtOffset instanceof JSDestructuringShorthandedProperty) {
      return false;
    }
    if (parentElementAtOffset instanceof JSReferenceExpression) {
      return true;
    }
    // A quoted literal used as an index, as in obj['run'], gets parens only when the offset lies
    // past the end of the literal's leaf.
    if (parentElementAtOffset instanceof JSLiteralExpression && grandParentElementAtOffset instanceof JSIndexedPropertyAccessExpression) {
      return offset != -1 &&
             offset > elementAtOffset.getTextRange().getEndOffset() &&
             ((JSLiteralExpression)parentElementAtOffset).isQuotedLiteral();
    }
    return false;
  }

  /**
   * Starts a template for filling in type arguments from the item's type parameter list, and does
   * nothing when that list is null.
   */
  private static void insertGenericType(@NotNull InsertionContext insertionContext,
                                       @NotNull TypeScriptTypeParameterListOwner resolveElement,
                                       @NotNull JSTypeArgumentsOwner place) {
    final TypeScriptTypeParameterList list = resolveElement.getTypeParameterList();

    if (list == null) {
      return;
    }

    final Project project = insertionContext.getProject();
    final Editor editor = insertionContext.getEditor();
    
    JSCompletionUtil.createAndStartAddGenericsTemplate(project, editor, place, list);
  }

  /**
   * True when the leaf is exactly "(". For Tab completion it first steps over one identifier leaf
   * and then over whitespace that has no newline. A null leaf gives false.
   */
  public static boolean weAreNearCall(PsiElement elementAt, final char ch) {
    if (elementAt != null) {
      if (ch == '\t' ) {
        if (isIdentifier(elementAt)) {
          elementAt = PsiTreeUtil.nextLeaf(elementAt);
        }
        if (elementAt instanceof PsiWhiteSpace && !elementAt.textContains('\n') ) {
          elementAt = PsiTreeUtil.nextLeaf(elementAt);
        }
      }

      return elementAt != null && elementAt.getText().equals("(");
    }
    return false;
  }

  @Contract("null -> false")
  private static boolean isIdentifier(@Nullable PsiElement elementAt) {
    if (elementAt == null) {
      return false;
    }
    final ASTNode node = elementAt.getNode();
    return node != null && JSTokenTypes.IDENTIFIER_TOKENS_SET.contains(node.getElementType());
  }

  /**
   * Adapts the context-based overload into an insert handler; the lookup item passed to the lambda
   * is ignored.
   */
  @NotNull
  public static <T extends LookupElement>
  InsertHandler<T> insertBracesIfNeeded(@NotNull final PsiElement element, @Nullable PsiElement place) {
    return (context, item) -> insertBracesIfNeeded(context, element, place);
  }

  /**
   * Getter functions get no parens. A function, or a class constructor, with parameters leaves the
   * caret between the parens (a move of 1). Otherwise the caret passes both (a move of 2),
   * including for a class with no constructor.
   */
  public static void insertBracesIfNeeded(@NotNull InsertionContext insertionContext, @NotNull PsiElement element, @Nullable PsiElement place) {
    if (!isAcceptablePlace(element, place)) {
      return;
    }
    
    JSFunction fun = null;

    if (element instanceof JSFunction) {
      if (((JSFunction)element).isGetProperty()) {
        return;
      }
      fun = (JSFunction) element;
    }
    if (element instanceof JSClass) {
      fun = ((JSClass)element).getConstructor();
    }

    insertBracesIfNeeded(insertionContext, fun != null && fun.getParameters().length != 0 ? 1 :2);
  }

  /**
   * Functions always qualify.
   */
  public static boolean isAcceptablePlace(@NotNull PsiElement element, @Nullable PsiElement place) {
    if (element instanceof JSFunction) {
      return true;
    }
    if (element instanceof JSClass && place instanceof JSReferenceExpression && place.getParent() instanceof JSNewExpression) {
      // a class gets parens only when it is the operand of 'new'
      return true;
    }
    return false;
  }

  /**
   * Adds nothing when "(" already follows or was typed. A move of 1 leaves the caret inside "()",
   * which is then registered as a Tab-out scope.
   */
  public static void insertBracesIfNeeded(@NotNull InsertionContext context, int toMoveCaret) {
    final char ch = context.getCompletionChar();
    final PsiElement elementAt = context.getFile().findElementAt(context.getTailOffset());
    if (!weAreNearCall(elementAt, ch) && ch != '(') {
      insertParens(context);
      context.getEditor().getCaretModel().moveToOffset(context.getEditor().getCaretModel().getOffset() + toMoveCaret);

      if (toMoveCaret == 1) {
        TabOutScopesTracker.getInstance().registerEmptyScopeAtCaret(context.getEditor());
      }
    }
  }

  /**
   * Inserts the parens without moving the caret; callers position it afterwards.
   */
  public static void insertParens(@NotNull InsertionContext context) {
    final char ch = context.getCompletionChar();
    final int offset = context.getEditor().getCaretModel().getOffset();
    // For any completion character other than newline, tab, CR or 0, the parens go one position
    // before the caret, so they land before the single character that precedes it. With the caret
    // at 10 and ',' typed, "()" is inserted at 9. Both parens are always inserted.
    final int diff = ch != '\n' && ch != '\t' && ch != '\r' && ch != 0 ? 1:0;
    
    final boolean shouldInsertRPar = true;
    String text = shouldInsertRPar ? "()" : "(";
    context.getEditor().getDocument().insertString(offset - diff, text);
    
  }

  /**
   * Replaces contextExpr with the result of getQualifier_2 when that result is a
   * JSReferenceExpression; otherwise it returns contextExpr as given, with null staying null.
   */
  private static JSReferenceExpression updateContextExpr(JSReferenceExpression contextExpr) {
    final PsiElement contextExprParent = contextExpr != null ? contextExpr.getQualifier_2():null;
    if (contextExprParent instanceof JSReferenceExpression) {
      contextExpr = (JSReferenceExpression)contextExprParent;
    }
    return contextExpr;
  }

  /**
   * Values stored under FORCED_COMPLETE_FUNCTION. Either one forces function handling, and only
   * WITH_PARAMETERS also schedules parameter info when no function resolves.
   */
  public enum ForcedCompleteFunctionType {WITH_PARAMETERS, EMPTY_PARAMETERS}
}
