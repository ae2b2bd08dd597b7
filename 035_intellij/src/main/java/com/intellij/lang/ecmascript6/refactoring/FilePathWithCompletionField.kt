/*
 * Provides an editable combo box for a file path, with completion drawn from the local file
 * system. When the combo's editor is created, the text after the last '/' is selected.
 * FilePathCompletionListProvider supplies the completion candidates. Its insert handler passes the
 * chosen candidate to FileTextFieldUtil through EditorBasedDocumentOwner, which applies
 * FileTextFieldUtil's document edits to the editor's document, caret and selection.
 */
package com.intellij.lang.ecmascript6.refactoring

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext
import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.ex.FileLookup
import com.intellij.openapi.fileChooser.ex.FileTextFieldImpl
import com.intellij.openapi.fileChooser.ex.FileTextFieldUtil
import com.intellij.openapi.fileChooser.ex.LocalFsFinder
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.ComboboxEditorTextField
import com.intellij.ui.EditorComboBox
import com.intellij.util.textCompletion.TextCompletionProvider

import java.util.HashMap

internal class FilePathWithCompletionField(project: Project, fileChooserDescriptor: FileChooserDescriptor, text: String)
    : EditorComboBox(createDocument(fileChooserDescriptor).createDocument(text, PlainTextLanguage.INSTANCE, project), project, PlainTextFileType.INSTANCE) {

    /**
     * The initial text becomes the combo's only item and is selected, so the editor opens showing
     * it.
     */
    init {
        addItem(text)
        setSelectedItem(text)
    }

    /**
     * Selects the last path segment so typing replaces just the name. For example, "/a/b/f.js" has
     * its last '/' at 4, so characters 5 to 9 ("f.js") are selected. Nothing is selected for empty
     * text, a trailing '/', or a '/' only at index 0.
     */
    private fun preselectLastPathComponent(editor: EditorEx) {
        val text = FileUtil.toCanonicalPath(getText())
        if (StringUtil.isEmpty(text)) {
            return
        }
        val separator = text.lastIndexOf('/')
        val length = text.length
        if (separator > 0 && separator + 1 < length) {
            editor.selectionModel.setSelection(separator + 1, length)
        }
    }

    /**
     * Hooks editor creation so the selection is applied as soon as the editor exists.
     */
    override fun createEditorTextField(document: Document, project: Project, fileType: FileType, isViewer: Boolean): ComboboxEditorTextField {
        return object : ComboboxEditorTextField(document, project, fileType, isViewer) {
            override fun createEditor(): EditorEx {
                val editor = super.createEditor()
                preselectLastPathComponent(editor)
                return editor
            }
        }
    }

    /**
     * Supplies file completion for the field. Prefix extraction, matching and variant filling all
     * work relative to the last '/' before the caret.
     */
    internal class FilePathCompletionListProvider(private val myLookupFilter: FileLookup.LookupFilter) : TextCompletionProvider {
        private val myFinder: LocalFsFinder

        override fun getAdvertisement(): String? {
            return null
        }

        init {
            myFinder = LocalFsFinder()
        }

        /**
         * Each typed character, including '/' and '.', extends the prefix instead of closing or
         * committing the lookup.
         */
        override fun acceptChar(c: Char): CharFilter.Result? {
            return CharFilter.Result.ADD_TO_PREFIX
        }

        /**
         * The prefix is the text between the last '/' before the offset and the offset. For
         * example, "src/ma" at offset 6 gives "ma". With no '/', or with the '/' as the last
         * character of the whole text, the prefix is empty.
         */
        override fun getPrefix(text: String, offset: Int): String? {
            val lastIndexOf = FileUtil.toSystemIndependentName(text).subSequence(0, offset).lastIndexOf('/')
            if (lastIndexOf < 0 || lastIndexOf >= text.length - 1) {
                return ""
            }
            return text.substring(lastIndexOf + 1, offset)
        }

        /**
         * The matcher is replaced only when its prefix differs. Matching is then made
         * case-insensitive.
         */
        override fun applyPrefixMatcher(result: CompletionResultSet, prefix: String): CompletionResultSet {
            var newResult = result
            val prefixMatcher = newResult.prefixMatcher
            if (prefixMatcher.prefix != prefix) {
                newResult = newResult.withPrefixMatcher(prefix)
            }
            return newResult.caseInsensitive()
        }

        /**
         * Only the text before the caret is passed to FileTextFieldUtil.processCompletion as the
         * completion base. Each entry it returns in myToComplete becomes a lookup element with the
         * file's icon.
         */
        override fun fillCompletionVariants(parameters: CompletionParameters, prefix: String, result: CompletionResultSet) {
            val offset = parameters.offset
            val editor = parameters.editor
            val document = editor.document
            val text = document.text
            val substring = text.substring(0, offset)
            val tempResult = FileTextFieldImpl.CompletionResult()
            // escape backslashes so the separator can be used as a split regex
            val separator = myFinder.separator.replace("\\", "\\\\")
            tempResult.myCompletionBase = substring
            FileTextFieldUtil.processCompletion(tempResult, myFinder, myLookupFilter, separator, HashMap())
            for (file in tempResult.myToComplete as List<FileLookup.LookupFile>) {
                result.addElement(createLookupBuilder(file, tempResult).withIcon(file.icon).withInsertHandler(object : InsertHandler<LookupElement> {
                    // The completion character is passed as a flag that is true only when the
                    // completion character is a tab. FileTextFieldUtil edits the editor through
                    // the owner adapter.
                    override fun handleInsert(context: InsertionContext, item: LookupElement) {
                        val editor1 = context.editor
                        val documentOwner = EditorBasedDocumentOwner(editor1, myFinder)
                        val lookupFile = item.getObject() as FileLookup.LookupFile
                        FileTextFieldUtil.processChosenFromCompletion(lookupFile, documentOwner, myFinder, context.completionChar == '\t')
                        if (lookupFile.isDirectory()) {
                            // continue completion inside the chosen directory
                            val originalFile = parameters.originalFile
                            AutoPopupController.getInstance(originalFile.project).autoPopupMemberLookup(editor1, null)
                        }
                    }
                }))
            }
            // Stops any other completion contributors from adding variants after the file entries.
            result.stopHere()
        }

        /**
         * The displayed lookup string comes from FileTextFieldUtil, while the lookup file itself
         * is the element's object, which the insert handler reads back.
         */
        private fun createLookupBuilder(file: FileLookup.LookupFile, tempResult: FileTextFieldImpl.CompletionResult): LookupElementBuilder {
            val lookupString = FileTextFieldUtil.getLookupString(file, myFinder, tempResult)
            return LookupElementBuilder.create(file, lookupString)
        }
    }

    /**
     * Maps each FileTextFieldUtil.DocumentOwner operation onto the given editor's document, caret
     * or selection.
     */
    internal class EditorBasedDocumentOwner(private val myEditor: Editor, finder: FileLookup.Finder) : FileTextFieldUtil.DocumentOwner {
        private val myDocument: Document
        private val myFinder: FileLookup.Finder

        init {
            myDocument = myEditor.document
            myFinder = finder
        }

        /**
         * The requested range is clamped to the document. With a length of 10, getText(8, 5) reads
         * 8 to 10, and an offset of 10 or more returns "".
         */
        override fun getText(offset: Int, length: Int): String {
            if (offset >= myDocument.textLength) {
                return ""
            }
            return myDocument.getText(TextRange(offset, Math.min(offset + length, myDocument.textLength)))
        }

        /**
         * Deletes len characters starting at offs, with no clamping here.
         */
        override fun remove(offs: Int, len: Int) {
            myDocument.deleteString(offs, offs + len)
        }

        override fun insertString(offset: Int, str: String) {
            myDocument.insertString(offset, str)
        }

        override fun getLength(): Int {
            return myDocument.textLength
        }

        override fun removeSelection() {
            myEditor.selectionModel.removeSelection()
        }

        override fun setCaretPosition(position: Int) {
            myEditor.caretModel.moveToOffset(position)
        }

        override fun getCaretPosition(): Int {
            return myEditor.caretModel.offset
        }

        override fun setText(text: String) {
            myDocument.setText(text)
        }

        /**
         * After FileTextFieldUtil writes the file's text, the caret moves to the end of the
         * document.
         */
        override fun setTextToFile(file: FileLookup.LookupFile) {
            FileTextFieldUtil.setTextToFile(file, myFinder, this)
            myEditor.caretModel.moveToOffset(myDocument.textLength)
        }
    }
}
