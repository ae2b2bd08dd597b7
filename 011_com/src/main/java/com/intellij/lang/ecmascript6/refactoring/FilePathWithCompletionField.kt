/*
 * Provides an editable combo box for a file path. When its editor is created, the last path
 * component is selected. A completion provider offers local file system entries.
 * FilePathCompletionListProvider takes the text after the last slash as the prefix. It asks
 * FileTextFieldUtil for entries matching the path typed up to the caret and applies the chosen
 * entry through EditorBasedDocumentOwner. That class maps DocumentOwner calls onto the editor's
 * document, selection and caret. Choosing a directory opens the member lookup popup again, so the
 * path can be completed level by level.
 */
package com.intellij.lang.ecmascript6.refactoring

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.ex.FileLookup.Finder
import com.intellij.openapi.fileChooser.ex.FileLookup.LookupFile
import com.intellij.openapi.fileChooser.ex.FileLookup.LookupFilter
import com.intellij.openapi.fileChooser.ex.FileTextFieldUtil
import com.intellij.openapi.fileChooser.ex.FileTextFieldUtil.DocumentOwner
import com.intellij.openapi.fileChooser.ex.LocalFsFinder
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.ComboboxEditorTextField
import com.intellij.ui.EditorComboBox
import com.intellij.util.textCompletion.TextCompletionProvider

class FilePathWithCompletionField(
  project: Project,
  fileChooserDescriptor: FileChooserDescriptor,
  @NlsSafe text: String
) :
  EditorComboBox(
    createDocument(fileChooserDescriptor).createDocument(text, PlainTextLanguage.INSTANCE, project),
    project,
    PlainTextFileType.INSTANCE
  ) {
  /**
   * Adds the initial text as an item and selects it, so the combo box shows it.
   */
  init {
    addItem(text)
    selectedItem = text
  }

  override fun createEditorTextField(document: Document, project: Project, fileType: FileType, isViewer: Boolean): ComboboxEditorTextField {
    return object : ComboboxEditorTextField(document, project, fileType, isViewer) {
      override fun createEditor(): EditorEx {
        val editor = super.createEditor()
        // Select the file name part so it can be replaced right away
        preselectLastPathComponent(editor)
        return editor
      }
    }
  }

  /**
   * For "/home/x/file.js" the last slash is at index 7, so offsets 8 to 15 ("file.js") are
   * selected.
   */
  internal fun preselectLastPathComponent(editor: EditorEx) {
    val text = FileUtil.toCanonicalPath(text)
    if (StringUtil.isEmpty(text)) {
      return
    }
    val separator = text.lastIndexOf('/')
    val length = text.length
    // No selection is made when the only slash is at index 0, when there is no slash, or when the
    // path ends with a slash.
    if (separator > 0 && separator + 1 < length) {
      editor.selectionModel.setSelection(separator + 1, length)
    }
  }

  internal class FilePathCompletionListProvider(private val myLookupFilter: LookupFilter) : TextCompletionProvider {
    private val myFinder = LocalFsFinder()
    override fun getAdvertisement(): String? {
      return null
    }

    /**
     * Every typed character, including '/', extends the prefix instead of closing the lookup.
     */
    override fun acceptChar(c: Char): CharFilter.Result {
      return CharFilter.Result.ADD_TO_PREFIX
    }

    /**
     * The last slash is searched only before the caret, and then the text after it is returned.
     * For "src/ma" at offset 6 the slash is at 3, giving "ma". A text with no slash gives "".
     */
    override fun getPrefix(text: String, offset: Int): String {
      val slashIdx = FileUtil.toSystemIndependentName(text).subSequence(0, offset).lastIndexOf('/')
      if (slashIdx >= 0 && slashIdx < text.length - 1) {
        return text.substring(slashIdx + 1)
      }
      return ""
    }

    /**
     * The matcher is replaced only when its prefix differs, and matching is always
     * case-insensitive.
     */
    override fun applyPrefixMatcher(result: CompletionResultSet, prefix: String): CompletionResultSet {
      var result = result
      if (!result.prefixMatcher.prefix.equals(prefix)) {
        result = result.withPrefixMatcher(prefix)
      }
      return result.caseInsensitive()
    }

    override fun fillCompletionVariants(parameters: CompletionParameters, prefix: String, result: CompletionResultSet) {
      val offset = parameters.offset
      val s = parameters.editor.document
      // Only the text before the caret is used as the path to complete.
      val text = s.text.substring(0, offset)
      val tempResult = FileTextFieldUtil.processCompletion(text, myFinder, myLookupFilter, HashMap(), null)
      val files = tempResult.variants as MutableList<LookupFile>
      for (file in files) {
        result.addElement(
          LookupElementBuilder.create(file, FileTextFieldUtil.getLookupString(file, myFinder, tempResult))
            .withIcon(file.icon)
            .withInsertHandler { context, item  ->
              val editor = context.editor
              val owner = EditorBasedDocumentOwner(editor, myFinder)
              val lookupFile = item.getObject() as LookupFile
              // Pressing Tab to accept is passed on as its own flag to FileTextFieldUtil.
              FileTextFieldUtil.processChosenFromCompletion(lookupFile, owner, myFinder, context.completionChar == '\t')
              if (lookupFile.isDirectory) {
                // After a directory is inserted, the lookup is opened again to list its contents.
                AutoPopupController.getInstance(parameters.originalFile.project).autoPopupMemberLookup(editor, null)
              }
            })
      }
      // stopHere keeps other contributors from adding variants after these file entries.
      result.stopHere()
    }
  }

  /**
   * Gives FileTextFieldUtil editing access to a completion editor. Text changes go to the editor's
   * document, and caret and selection calls go to the editor.
   */
  internal class EditorBasedDocumentOwner(private val myEditor: Editor, finder: Finder) : DocumentOwner {
    private val myDocument: Document
    private val myFinder: Finder
    override fun getText(offset: Int, length: Int): String {
      // Reads are clamped to the document end. With length 10, getText(8, 5) returns offsets 8 to
      // 10, and an offset of 10 or more returns "".
      if (offset >= myDocument.textLength) {
        return ""
      }
      return myDocument.getText(TextRange(offset, (offset + length).coerceAtMost(myDocument.textLength)))
    }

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

    override fun setTextToFile(file: LookupFile) {
      FileTextFieldUtil.setTextToFile(file, myFinder, this)
      // The caret is placed at the end, so typing continues after the inserted path.
      myEditor.caretModel.moveToOffset(myDocument.textLength)
    }

    init {
      myDocument = myEditor.document
      myFinder = finder
    }
  }
}
