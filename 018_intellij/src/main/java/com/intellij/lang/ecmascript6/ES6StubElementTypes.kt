/*
 * Keeps old names for stub element types reachable. Every constant in the companion is the same
 * IElementType object as the JSElementTypes field of the same name, so code that compares element
 * types by identity sees no difference between the two. Each field is deprecated with a
 * ReplaceWith, so the IDE can rewrite callers, and each is marked scheduled for removal.
 */
package com.intellij.lang.ecmascript6

import com.intellij.lang.javascript.JSElementTypes
import com.intellij.psi.tree.IElementType

import kotlin.jvm.JvmField

import org.jetbrains.annotations.ApiStatus

@Deprecated("Please use `JSStubElementTypes` instead", ReplaceWith("JSStubElementTypes"))
@ApiStatus.ScheduledForRemoval
interface ES6StubElementTypes {
  companion object {
    /**
     * Set once, when the companion is initialised, by copying the reference from JSElementTypes;
     * no new element type is created here.
     */
    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.COMPUTED_NAME` instead", ReplaceWith("JSStubElementTypes.COMPUTED_NAME"))
    val COMPUTED_NAME: IElementType = JSElementTypes.COMPUTED_NAME

    /**
     * Like every entry, this is a plain reference copy, so any change to the JSElementTypes
     * constant carries over here with nothing to update.
     */
    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.EXPORT_DEFAULT_ASSIGNMENT` instead",
                ReplaceWith("JSStubElementTypes.EXPORT_DEFAULT_ASSIGNMENT"))
    val EXPORT_DEFAULT_ASSIGNMENT: IElementType = JSElementTypes.EXPORT_DEFAULT_ASSIGNMENT

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.CLASS` instead", ReplaceWith("JSStubElementTypes.CLASS"))
    val CLASS: IElementType = JSElementTypes.CLASS

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.FIELD` instead", ReplaceWith("JSStubElementTypes.FIELD"))
    val FIELD: IElementType = JSElementTypes.FIELD

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.CLASS_EXPRESSION` instead", ReplaceWith("JSStubElementTypes.CLASS_EXPRESSION"))
    val CLASS_EXPRESSION: IElementType = JSElementTypes.CLASS_EXPRESSION

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.EXPORT_DECLARATION` instead", ReplaceWith("JSStubElementTypes.EXPORT_DECLARATION"))
    val EXPORT_DECLARATION: IElementType = JSElementTypes.EXPORT_DECLARATION

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.IMPORT_DECLARATION` instead", ReplaceWith("JSStubElementTypes.IMPORT_DECLARATION"))
    val IMPORT_DECLARATION: IElementType = JSElementTypes.IMPORT_DECLARATION

    /**
     * Export and import specifier aliases are separate element types. Keep each alias pointing at
     * its own counterpart, because swapping them would silently change which nodes match.
     */
    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.EXPORT_SPECIFIER_ALIAS` instead",
                ReplaceWith("JSStubElementTypes.EXPORT_SPECIFIER_ALIAS"))
    val EXPORT_SPECIFIER_ALIAS: IElementType = JSElementTypes.EXPORT_SPECIFIER_ALIAS

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.IMPORT_SPECIFIER_ALIAS` instead",
                ReplaceWith("JSStubElementTypes.IMPORT_SPECIFIER_ALIAS"))
    val IMPORT_SPECIFIER_ALIAS: IElementType = JSElementTypes.IMPORT_SPECIFIER_ALIAS

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.EXPORT_SPECIFIER` instead", ReplaceWith("JSStubElementTypes.EXPORT_SPECIFIER"))
    val EXPORT_SPECIFIER: IElementType = JSElementTypes.EXPORT_SPECIFIER

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.IMPORT_SPECIFIER` instead", ReplaceWith("JSStubElementTypes.IMPORT_SPECIFIER"))
    val IMPORT_SPECIFIER: IElementType = JSElementTypes.IMPORT_SPECIFIER

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.FROM_CLAUSE` instead", ReplaceWith("JSStubElementTypes.FROM_CLAUSE"))
    val FROM_CLAUSE: IElementType = JSElementTypes.FROM_CLAUSE

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.IMPORTED_BINDING` instead", ReplaceWith("JSStubElementTypes.IMPORTED_BINDING"))
    val IMPORTED_BINDING: IElementType = JSElementTypes.IMPORTED_BINDING

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.EXPORTED_DEFAULT_BINDING` instead",
                ReplaceWith("JSStubElementTypes.EXPORTED_DEFAULT_BINDING"))
    val EXPORTED_DEFAULT_BINDING: IElementType = JSElementTypes.EXPORTED_DEFAULT_BINDING

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.NAMED_IMPORTS` instead", ReplaceWith("JSStubElementTypes.NAMED_IMPORTS"))
    val NAMED_IMPORTS: IElementType = JSElementTypes.NAMED_IMPORTS

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.NAMESPACE_EXPORT` instead", ReplaceWith("JSStubElementTypes.NAMESPACE_EXPORT"))
    val NAMESPACE_EXPORT: IElementType = JSElementTypes.NAMESPACE_EXPORT

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.IMPORT_CALL` instead", ReplaceWith("JSStubElementTypes.IMPORT_CALL"))
    val IMPORT_CALL: IElementType = JSElementTypes.IMPORT_CALL

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.FIELD_STATEMENT` instead", ReplaceWith("JSStubElementTypes.FIELD_STATEMENT"))
    val FIELD_STATEMENT: IElementType = JSElementTypes.FIELD_STATEMENT

    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.ES6_DECORATOR_DECLARATION` instead",
                ReplaceWith("JSStubElementTypes.ES6_DECORATOR_DECLARATION"))
    /**
     * This is the only entry whose name carries the ES6 prefix. The JSElementTypes name has the
     * prefix too, so it is kept unchanged in the replacement.
     */
    val ES6_DECORATOR_DECLARATION: IElementType = JSElementTypes.ES6_DECORATOR_DECLARATION

    /**
     * When adding an alias, copy all three annotations so the field stays static, deprecated and
     * marked for removal like the others.
     */
    @JvmField
    @ApiStatus.ScheduledForRemoval
    @Deprecated("Please use `JSStubElementTypes.STATIC_BLOCK` instead", ReplaceWith("JSStubElementTypes.STATIC_BLOCK"))
    val STATIC_BLOCK: IElementType = JSElementTypes.STATIC_BLOCK
  }
}
