/*
 * Offers inherited methods as completions while a member name is typed in a class body.
 * addCompletions walks the class hierarchy and collects each function that is not a constructor,
 * not private and not static, and whose name the class does not yet use. Each collected function
 * becomes a lookup item. When the overrides-completion setting is on, accepting an item builds the
 * full method text with an override, TypeScript implement or JSDoc fix, splices it around the
 * typed name, reformats it and places the caret in the body.
 */
package com.intellij.lang.ecmascript6.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.icons.AllIcons;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.generation.OverrideMethodsFix;
import com.intellij.lang.javascript.highlighting.JSMethodToImplement;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSTypeSubstitutor;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.settings.JSApplicationSettings;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMembersFix;
import com.intellij.lang.javascript.validation.fixes.ImplementJSDocMethodsFix;
import com.intellij.lang.javascript.validation.fixes.TypeScriptImplementMembersFix;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class ES6ClassMemberCompletionProvider extends CompletionProvider<CompletionParameters> {
  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    // Completion runs only where the typed identifier was parsed as a field, that is, a bare name
    // in a class body; any other position yields no items.
    PsiElement element = parameters.getPosition().getParent();
    if (!(element instanceof JSField)) {
      return;
    }

    JSField field = (JSField)element;
    final JSClass<?> containingClass = JSUtils.getMemberContainingClass(field);
    if (containingClass == null) {
      return;
    }

    // Holds the names of members already declared in the class, skipping null names; an inherited
    // function with one of these names is never offered.
    Set<String> existingMembers = ContainerUtil.newHashSet();
    for (JSElement member : containingClass.getMembers()) {
      String name = member.getName();
      if (name != null) {
        existingMembers.add(name);
      }
    }

    final Map<String, JSElement> forCompletion = ContainerUtil.newHashMap();
    final Map<JSClass, JSTypeSubstitutor> typeSubstitutors = ContainerUtil.newHashMap();
    // The walk calls this processor for each class it visits, and returning true keeps it going. A
    // name is recorded only the first time it is met, so if two ancestors both declare foo, the
    // one visited first is offered.
    TypeScriptUtil.JSClassHierarchyProcessor processor = new TypeScriptUtil.JSClassHierarchyProcessor() {
      @Override
      public boolean process(@NotNull final JSClass<?> aClass, @NotNull final JSTypeSubstitutor typeSubstitutor, boolean fromImplements) {
        // The edited class is skipped so its own functions are not offered as overrides of
        // themselves.
        if (aClass.isEquivalentTo(containingClass)) {
          return true;
        }

        for (JSFunction function : aClass.getFunctions()) {
          if (function.isConstructor()) {
            continue;
          }

          JSAttributeList attributeList = function.getAttributeList();
          // Private functions are left out; a function with no attribute list is kept.
          if (attributeList != null && attributeList.getAccessType() == JSAttributeList.AccessType.PRIVATE) {
            continue;
          }

          String name = function.getName();
          if (name != null && !existingMembers.contains(name) && !forCompletion.containsKey(name)) {
            JSContext context = function.getJSContext();

            // Static functions are skipped, so only instance methods are suggested.
            if(context != JSContext.STATIC) {
              forCompletion.put(name, function);
            }
          }
        }
        typeSubstitutors.put(aClass, typeSubstitutor);
        return true;
      }
    };

    JSClassUtils.processClassesInHierarchy(containingClass, true, processor);

    final boolean useOverridesCompletion = JSApplicationSettings.getInstance().isUseOverridesCompletion();
    forCompletion.values().forEach(el -> result.consume(createLookupElement(el, containingClass, useOverridesCompletion)));
  }

  /**
   * The name is asserted non-null because addCompletions collects only named functions. With the
   * setting off, the item inserts just the name. With it on, function foo is listed as ' foo(...)
   * {...}', and accepting it runs the handler that writes the whole method.
   */
  private static LookupElement createLookupElement(@NotNull JSElement function, @NotNull JSClass<?> containingClass, boolean useOverridesCompletion) {
    String name = function.getName();
    assert name != null;

    LookupElementBuilder element = LookupElementBuilder.create(function, name);
    if (!useOverridesCompletion) return element;
    return element
      .withPresentableText(" " + name + "(...) {...}")
      .withIcon(getIcon(function, containingClass))
      .withInsertHandler(createInsertHandler(function, containingClass, name));
  }

  /**
   * The implementing icon appears only when inserting into a class and the function's own class is
   * an interface; every other case shows the overriding icon.
   */
  private static Icon getIcon(@NotNull PsiElement psiElement, @NotNull PsiElement classOfInsertionContext) {
    if(classOfInsertionContext instanceof JSClass) {
      JSClass clazz = JSResolveUtil.getClassOfContext(psiElement);
      if(clazz != null && clazz.isInterface()) {
        return AllIcons.General.ImplementingMethod;
      }
    }
    return AllIcons.General.OverridingMethod;
  }

  /**
   * Handlers are chosen in priority order. A non-function gets a no-op handler. A function from a
   * non-interface class, inserted into a class, uses the override fix. Any other TypeScript
   * function uses the implement-members fix. Remaining functions are formatted from JSDoc.
   */
  static InsertHandler<LookupElement> createInsertHandler(@NotNull final PsiElement psiElement, @NotNull final PsiElement classOfInsertionContext, @NotNull final String name) {
    if (!(psiElement instanceof JSFunction)) {
      return (context, item) -> { };
    }

    if(classOfInsertionContext instanceof JSClass) {
      JSClass clazz = JSResolveUtil.getClassOfContext(psiElement);
      if(clazz != null && !clazz.isInterface()) {
        return (context, item) -> {
          // Overriding getElementsToProcess narrows the fix to the one chosen function.
          BaseCreateMembersFix<JSFunction> fix = new OverrideMethodsFix((JSClass)classOfInsertionContext){
            @Override
            public Set<JSFunction> getElementsToProcess() {
              return ContainerUtil.set((JSFunction)psiElement);
            }
          };
          insertFunctionText((JSFunction)psiElement, name, context, fix, classOfInsertionContext);
        };
      }
    }

    if (psiElement instanceof TypeScriptFunction) {
      return (context, item) -> {
        BaseCreateMembersFix<TypeScriptFunction> fix = new TypeScriptImplementMembersFix(classOfInsertionContext, false) {
          @Override
          public Set<TypeScriptFunction> getElementsToProcess() {
            return ContainerUtil.set((TypeScriptFunction)psiElement);
          }
        };
        insertFunctionText((TypeScriptFunction)psiElement, name, context, fix, classOfInsertionContext);
      };
    }

    return (context, item) -> {
      // The cast to JSFunction holds because non-functions already got the no-op handler.
      String functionText = ImplementJSDocMethodsFix.formatFunction(classOfInsertionContext, psiElement.getProject(), new JSMethodToImplement((JSFunction)psiElement, false, ""));
      insertFunctionText(name, context, functionText, classOfInsertionContext);
    };
  }

  /**
   * If the fix builds no text, the document is left as is and the caret does not move.
   */
  private static <T extends JSElement> void insertFunctionText(@NotNull T function, @NotNull String name, @NotNull InsertionContext context, @NotNull BaseCreateMembersFix<T> fix, @NotNull PsiElement classOfInsertionContext) {
    String functionText = fix.buildFunctionText(function, null);
    if (functionText != null) {
      insertFunctionText(name, context, functionText, classOfInsertionContext);
    }
  }

  private static void insertFunctionText(@NotNull String name, @NotNull InsertionContext context, @NotNull String functionText, @NotNull PsiElement classOfInsertionContext) {
    // Example: for text 'async foo() {}' and name foo, indexOfName is 6, prefix is 'async ' and
    // restText is '() {}'. If the name sits at index 0, the prefix is empty and restText starts
    // right after the name.
    int indexOfName = functionText.indexOf(name + "(");
    String prefix = indexOfName > 0 ? functionText.substring(0, indexOfName) : "";

    String restText = functionText.substring(prefix.length() + name.length());

    // restText is inserted first, at the caret just after the typed name. The prefix lands earlier
    // in the document and is inserted later, so this caret offset stays valid for the first
    // insert.
    int startOffset = context.getEditor().getCaretModel().getOffset();
    final Document document = context.getDocument();
    document.insertString(startOffset, restText);

    // asterisk is moved to the name position
    if (!prefix.isEmpty()) {
      // In an object literal, only an asterisk survives: prefix ' * ' gives '*' and 'async ' gives
      // nothing. In a class, the whole prefix goes before the name, and the reformat range then
      // starts at the name's start.
      String toInsert = classOfInsertionContext instanceof JSObjectLiteralExpression ? prefix.trim().endsWith("*") ? "*" : "" : prefix;
      document.insertString(context.getStartOffset(), toInsert);
      startOffset = context.getStartOffset();
    }

    // Committing syncs the PSI with the inserted text before it is reformatted and searched for
    // the new function.
    context.commitDocument();
    // Without a prefix, the range covers only restText from the caret; with one, it starts at the
    // name and spans the prefix, name and restText lengths.
    FormatFixer.create(context.getFile(), new TextRange(startOffset, startOffset + restText.length() + prefix.length() + (prefix.isEmpty() ? 0 : name.length())), document, FormatFixer.Mode.Reformat).fixFormat();

    // Move caret inside function anyway
    JSFunction func = (JSFunction)PsiTreeUtil.getParentOfType(context.getFile().findElementAt(startOffset), JSFunction.class);
    JSBlockStatement block = (JSBlockStatement)PsiTreeUtil.getChildOfType(func, JSBlockStatement.class);
    // If the function has no body block, the caret stays where it is.
    if (block != null) {
      JSStatement[] statements = block.getStatements();
      // A body of exactly one statement gets that statement selected so typing replaces it;
      // otherwise the caret goes just after the opening brace.
      if (statements.length == 1) {
        JSStatement statement = statements[0];
        TextRange range = statement.getTextRange();
        context.getEditor().getCaretModel().moveToOffset(range.getStartOffset());
        context.getEditor().getSelectionModel().setSelection(range.getStartOffset(), range.getEndOffset());
      }
      else {
        context.getEditor().getCaretModel().moveToOffset(block.getFirstChild().getTextOffset() + 1);
      }
    }
  }
}
