/*
 * Maps JavaScript completion keywords to the insert handlers that finish the text after a keyword
 * lookup item is accepted, and getInsertHandlerForKeyword picks one shared handler per keyword.
 * Most control-flow keywords use a JSParenthesesInsertHandler subclass: it reads two spacing flags
 * from the code style settings at the completion offset and passes them to
 * ParenthesesInsertHandler. The return and constructor handlers inspect the PSI at the completion
 * start offset. return chooses a semicolon or a space from the function's declared return type and
 * its other return statements, and constructor rewrites a field into a constructor. The class,
 * interface and enum handlers add a space, then may schedule a name-suggestion popup.
 */
package com.intellij.lang.javascript.completion

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.completion.AddSpaceInsertHandler
import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.completion.util.ParenthesesInsertHandler
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.lang.ecmascript6.psi.JSClassExpression
import com.intellij.lang.ecmascript6.psi.impl.ES6FieldStatementImpl
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings
import com.intellij.lang.javascript.names.JSNameSuggestionsUtil
import com.intellij.lang.javascript.psi.JSField
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSFunctionExpression
import com.intellij.lang.javascript.psi.JSReturnStatement
import com.intellij.lang.javascript.psi.JSType
import com.intellij.lang.javascript.psi.JSTypeUtils
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList
import com.intellij.lang.javascript.psi.ecmal4.JSClass
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SyntaxTraverser
import com.intellij.psi.codeStyle.CommonCodeStyleSettings
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.containers.JBIterable

object JSKeywordInsertHandlers {
    /**
     * Reads its before-parentheses flag from the JavaScript-specific settings, while its
     * within-parentheses flag and the other parentheses handlers use the common settings.
     */
    private val FUNCTION_EXPRESSION_INSERT_HANDLER = object : JSParenthesesInsertHandler() {
        override fun addSpaceBeforeParentheses(context: PsiElement): Boolean =
                getCustomSettings(context).SPACE_BEFORE_FUNCTION_LEFT_PARENTH

        override fun addSpacesWithinParentheses(context: PsiElement): Boolean =
                getCommonSettings(context).SPACE_WITHIN_METHOD_PARENTHESES
    }

    /**
     * When the token at the start offset sits directly in a JSFunctionExpression, as in `x =
     * function`, parentheses are inserted. Otherwise, as in a declaration, only a space is added
     * so a name can be typed.
     */
    private val functionInsertHandler: InsertHandler<LookupElement> = InsertHandler { context, item ->
        if (context.file.findElementAt(context.startOffset)?.parent is JSFunctionExpression) {
            FUNCTION_EXPRESSION_INSERT_HANDLER.handleInsert(context, item)
        }
        else {
            AddSpaceInsertHandler.INSTANCE.handleInsert(context, item)
        }
    }

    private val whileInsertHandler: InsertHandler<LookupElement> = object : JSParenthesesInsertHandler() {
        override fun addSpaceBeforeParentheses(context: PsiElement): Boolean =
                getCommonSettings(context).SPACE_BEFORE_WHILE_PARENTHESES

        override fun addSpacesWithinParentheses(context: PsiElement): Boolean =
                getCommonSettings(context).SPACE_WITHIN_WHILE_PARENTHESES
    }
    private val forInsertHandler: InsertHandler<LookupElement> = object : JSParenthesesInsertHandler() {
        override fun addSpaceBeforeParentheses(context: PsiElement): Boolean =
                getCommonSettings(context).SPACE_BEFORE_FOR_PARENTHESES

        override fun addSpacesWithinParentheses(context: PsiElement): Boolean =
                getCommonSettings(context).SPACE_WITHIN_FOR_PARENTHESES
    }
    private val ifInsertHandler: InsertHandler<LookupElement> = object : JSParenthesesInsertHandler() {
        override fun addSpaceBeforeParentheses(context: PsiElement): Boolean =
                getCommonSettings(context).SPACE_BEFORE_IF_PARENTHESES

        override fun addSpacesWithinParentheses(context: PsiElement): Boolean =
                getCommonSettings(context).SPACE_WITHIN_IF_PARENTHESES
    }
    private val switchInsertHandler: InsertHandler<LookupElement> = object : JSParenthesesInsertHandler() {
        override fun addSpaceBeforeParentheses(context: PsiElement): Boolean =
                getCommonSettings(context).SPACE_BEFORE_SWITCH_PARENTHESES

        override fun addSpacesWithinParentheses(context: PsiElement): Boolean =
                getCommonSettings(context).SPACE_WITHIN_SWITCH_PARENTHESES
    }
    /**
     * with reuses the while handler, so its spacing follows the while-parentheses settings.
     */
    private val withInsertHandler: InsertHandler<LookupElement> = whileInsertHandler
    /**
     * do, try and finally share one block-statement handler from JSKeywordTemplateInsertHandlers.
     */
    private val doInsertHandler: InsertHandler<LookupElement> = JSKeywordTemplateInsertHandlers.STATEMENT_WITH_BLOCK_INSERT_HANDLER
    private val tryInsertHandler: InsertHandler<LookupElement> = JSKeywordTemplateInsertHandlers.STATEMENT_WITH_BLOCK_INSERT_HANDLER
    private val finallyInsertHandler: InsertHandler<LookupElement> = JSKeywordTemplateInsertHandlers.STATEMENT_WITH_BLOCK_INSERT_HANDLER
    private val catchInsertHandler: InsertHandler<LookupElement> = object : JSParenthesesInsertHandler() {
        override fun addSpaceBeforeParentheses(context: PsiElement): Boolean =
                getCommonSettings(context).SPACE_BEFORE_CATCH_PARENTHESES

        override fun addSpacesWithinParentheses(context: PsiElement): Boolean =
                getCommonSettings(context).SPACE_WITHIN_CATCH_PARENTHESES
    }

    /**
     * Does nothing when the completion is not inside a function.
     */
    private val returnInsertHandler: InsertHandler<LookupElement> = InsertHandler { ctx, _ ->
        val function: JSFunction = PsiTreeUtil.getParentOfType(ctx.file.findElementAt(ctx.startOffset), JSFunction::class.java)
                                   ?: return@InsertHandler
        val type = function.returnType
        val semicolon = JSCodeStyleSettings.getSemicolon(function)
        // A semicolon is inserted only when the declared type is void or undefined, another bare
        // `return` exists whose range does not contain the start offset, and the style semicolon
        // is non-empty. Example: in `function f(): void { if (a) return; retu }` the first bare
        // return qualifies, so `;` follows the completed keyword.
        if ((type is JSVoidType || type is JSUndefinedType) && iterateReturns(function)
                    .filter { s -> s.expression == null && !s.textRange.contains(ctx.startOffset) }.isNotEmpty() && !semicolon.isEmpty()) {
            JSKeywordInsertHandlerBase.insertString(ctx, semicolon)
        }

        // A space typed as the completion character already separates the keyword, so no more
        // whitespace is added.
        if (ctx.completionChar == ' ') return@InsertHandler

        // A space is added unless the type is absent, void, undefined or any and no return in the
        // function has a value. Example: a `number` return type gives a space. An `any` type with
        // an existing `return x` also gives a space.
        if (!skipWhitespaceForType(type) || iterateReturns(function).filter { s -> s.expression != null }.isNotEmpty()) {
            JSKeywordInsertHandlerBase.insertWhitespace(ctx)
        }
    }

    /**
     * Acts only when the token at the start offset is the name identifier of a JSField, that is,
     * `constructor` was parsed as a field name in a class body.
     */
    private val constructorInsertHandler: InsertHandler<LookupElement> = InsertHandler { ctx, _ ->
        val file: PsiFile = ctx.file
        val at: PsiElement = file.findElementAt(ctx.startOffset) ?: return@InsertHandler
        val parent = at.parent
        if (parent !is JSField || parent.getNameIdentifier() !== at) return@InsertHandler
        var prefix = ""
        val grandParent = parent.parent
        // prefix keeps the statement text before the field, such as modifiers, for the new
        // constructor. Example: if the statement text is `private constructor` and the field text
        // is `constructor`, then i is 8 and prefix is `private `. When i is 0 or -1, prefix stays
        // empty.
        if (grandParent is ES6FieldStatementImpl) {
            val grandText = grandParent.text
            val text = parent.text
            val i = grandText.indexOf(text)
            if (i > 0) {
                prefix = grandText.substring(0, i)
            }
        }
        val jsClass: JSClass = JSResolveUtil.getClassOfContext(parent) ?: return@InsertHandler
        run {
            val extendsList = jsClass.extendsList
            var body: String

            // Classes with the declare modifier and definition files get a bodiless
            // `constructor()`. Otherwise an empty body is produced, holding `super()` plus the
            // style semicolon when the extends list has members.
            body =
                    if (!JSPsiImplUtils.hasModifier(jsClass.getAttributeList(), JSAttributeList.ModifierType.DECLARE) && !TypeScriptUtil.isDefinitionFile(
                            at.containingFile)) {
                        val superCall = if (extendsList != null && extendsList.members.isNotEmpty()) ("super()" + JSCodeStyleSettings.getSemicolon(at)) else ""
                        " {$superCall}"
                    }
                    else ""
            // The constructor is built by parsing a throwaway class `Z` with the same prefix and
            // body and taking its constructor. It then replaces the field's whole parent element,
            // so the old field statement disappears.
            val newConstructor = grandParent!!.replace(JSPsiElementFactory.createJSClass("class Z { $prefix constructor()$body }", parent)
                                                               .getConstructor()!!) as JSFunction
            // Puts the caret one past the parameter list's text offset, inside the empty
            // parentheses, ready for parameters.
            ctx.getEditor().getCaretModel().moveToOffset(newConstructor.getParameterList()!!.getTextOffset() + 1)
        }
    }

    /**
     * Adds a space except for a class expression when SPACE_BEFORE_CLASS_LBRACE is off. The
     * wrapper then may open the name popup.
     */
    private val classInsertHandler: InsertHandler<LookupElement> = AutoPopupNameInsertHandler(InsertHandler { context, item ->
        val file = context.file
        val at: PsiElement? = file.findElementAt(context.startOffset)
        if (at == null || at.parent !is JSClassExpression || JSCodeStyleSettings.getSettings(at).SPACE_BEFORE_CLASS_LBRACE) {
            AddSpaceInsertHandler.INSTANCE.handleInsert(context, item)
        }
    })

    private val requireInsertHandler: InsertHandler<LookupElement> = object : JSParenthesesInsertHandler() {
        override fun addSpaceBeforeParentheses(context: PsiElement): Boolean =
                getCommonSettings(context).SPACE_BEFORE_METHOD_CALL_PARENTHESES

        override fun addSpacesWithinParentheses(context: PsiElement): Boolean =
                getCommonSettings(context).SPACE_WITHIN_METHOD_CALL_PARENTHESES
    }
    private val interfaceInsertHandler: InsertHandler<LookupElement> = AutoPopupNameInsertHandler(AddSpaceInsertHandler.INSTANCE)
    private val enumInsertHandler: InsertHandler<LookupElement> = AutoPopupNameInsertHandler(AddSpaceInsertHandler.INSTANCE)

    /**
     * Returns null for any keyword without a dedicated handler.
     */
    fun getInsertHandlerForKeyword(keyword: JSCompletionKeyword): InsertHandler<LookupElement>? {
        return when (keyword) {
            JSCompletionKeyword.FUNCTION -> functionInsertHandler
            JSCompletionKeyword.WHILE -> whileInsertHandler
            JSCompletionKeyword.FOR -> forInsertHandler
            JSCompletionKeyword.IF -> ifInsertHandler
            JSCompletionKeyword.SWITCH -> switchInsertHandler
            JSCompletionKeyword.WITH -> withInsertHandler
            JSCompletionKeyword.DO -> doInsertHandler
            JSCompletionKeyword.TRY -> tryInsertHandler
            JSCompletionKeyword.FINALLY -> finallyInsertHandler
            JSCompletionKeyword.CATCH -> catchInsertHandler
            JSCompletionKeyword.RETURN -> returnInsertHandler
            JSCompletionKeyword.CONSTRUCTOR -> constructorInsertHandler
            JSCompletionKeyword.CLASS -> classInsertHandler
            JSCompletionKeyword.REQUIRE -> requireInsertHandler
            JSCompletionKeyword.INTERFACE -> interfaceInsertHandler
            JSCompletionKeyword.ENUM -> enumInsertHandler
            else -> return null
        }
    }

    /**
     * True when no return type is known, or it is void, undefined or any. In these cases a bare
     * `return` is plausible, so the caller may skip the trailing space.
     */
    private fun skipWhitespaceForType(type: JSType?): Boolean {
        return type == null || type is JSVoidType || type is JSUndefinedType || JSTypeUtils.isAnyType(type)
    }

    // Return statements of the function, not descending into nested functions
    private fun iterateReturns(function: JSFunction): JBIterable<JSReturnStatement> =
            SyntaxTraverser.psiTraverser(function as PsiElement)
                    .forceIgnore { el -> el is JSFunction }
                    .filter(JSReturnStatement::class.java)

    /**
     * Inserts parentheses after a keyword, with spacing that subclasses decide per keyword from
     * the code style at the completion offset. Subclasses supply only the two flags.
     */
    internal abstract class JSParenthesesInsertHandler : InsertHandler<LookupElement> {

        override fun handleInsert(context: InsertionContext, item: LookupElement) {
            // With automatic parentheses disabled in the editor settings, parentheses are still
            // inserted when the user completed by typing `(`.
            if (!EditorSettingsExternalizable.getInstance().isInsertParenthesesAutomatically && context.completionChar != '(') {
                return
            }

            // Falls back to the file as the settings context when there is no element at the start
            // offset.
            val contextElement = context.file.findElementAt(context.startOffset) ?: context.file
            ParenthesesInsertHandler.getInstance(true, addSpaceBeforeParentheses(contextElement), addSpacesWithinParentheses(contextElement), true,
                        false).handleInsert(context, item)
        }

        abstract fun addSpaceBeforeParentheses(context: PsiElement): Boolean

        abstract fun addSpacesWithinParentheses(context: PsiElement): Boolean

        protected fun getCommonSettings(context: PsiElement): CommonCodeStyleSettings {
            return JSCodeStyleSettings.getCommonSettings(context)
        }

        protected fun getCustomSettings(context: PsiElement): JSCodeStyleSettings {
            return JSCodeStyleSettings.getSettings(context)
        }
    }

    /**
     * Decorates another handler. It runs the wrapped handler first, then schedules the completion
     * auto-popup when smart name suggestions are available at the start offset, as for the name
     * after `class`, `interface` or `enum`.
     */
    private class AutoPopupNameInsertHandler(private val baseInsertHandler: InsertHandler<LookupElement>) : InsertHandler<LookupElement> {

        override fun handleInsert(context: InsertionContext, item: LookupElement) {
            baseInsertHandler.handleInsert(context, item)

            val place = context.file.findElementAt(context.startOffset)
            if (JSNameSuggestionsUtil.isSmartNameAvailable(place)) {
                AutoPopupController.getInstance(context.project).scheduleAutoPopup(context.editor)
            }
        }
    }
}
