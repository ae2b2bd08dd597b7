/*
 * Tracks one contiguous run of typing in a PSI file and decides whether that run is a "tolerated"
 * change. A tolerated change is text in an XML-family or JSX file that is empty or only a partial
 * tag opening, typed where the token is whitespace, a comment or a tag/data token.
 * getInsertedString starts a record from a pure insertion and captures the PSI modification count
 * at that moment. appendInsertedString folds later edits that fall inside the recorded text into
 * the same record, and isToleratedChange checks the accumulated text. The listener instance is
 * looked up once from the document listener extension point and then cached.
 */
package com.intellij.lang.javascript.psi.resolve

import com.intellij.lang.Language
import com.intellij.lang.javascript.DialectDetector
import com.intellij.lang.xml.XMLLanguage
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.psi.xml.XmlTokenType
import org.jetbrains.annotations.TestOnly
import java.util.regex.Pattern

/**
 * Cached listener, volatile so a value set by one thread is seen by others.
 */
@Volatile
private var listener: ToleratedChangesDocumentListener? = null

@TestOnly
fun resetToleratedChanges(project: Project) {
  getToleratedChangesDocumentListener().reset(project)
}

internal fun getToleratedChangesDocumentListener(): ToleratedChangesDocumentListener {
  if (listener == null) {
    // Picks the registered instance among editor-factory document listeners; first throws
    // NoSuchElementException if none is registered.
    listener = ExtensionPointName.create<DocumentListener>("com.intellij.editorFactoryDocumentListener")
      .extensionList.first { it is ToleratedChangesDocumentListener } as ToleratedChangesDocumentListener
  }
  return listener!!
}

/**
 * Project-level slot holding at most one InsertedString at a time.
 */
internal val toleratedChangesKey = Key<InsertedString>("js.TolerantPsiModificationTracker.toleratedChanges")

internal fun getInsertedString(project: Project, psiFile: PsiFile, change: DocumentEvent): InsertedString? {
  // Only a pure insertion starts a record: nothing is replaced and offset equals moveOffset.
  return if (change.oldLength == 0 && change.offset == change.moveOffset)
    InsertedString(
      PsiModificationTracker.getInstance(project).modificationCount,
      psiFile, change.offset, change.newFragment
    )
  else null
}

internal fun appendInsertedString(currentString: InsertedString, change: DocumentEvent): InsertedString? {
  if (change.offset != change.moveOffset)
    return null

  // Maps the edit into fragment coordinates. For a record at offset 100 holding "<di", typing at
  // 103 gives 3, which is in 0..3 and yields "<div". An edit at 104 gives 4 and returns null.
  val offsetInInsertedString = change.offset - currentString.offset
  if (offsetInInsertedString !in 0..currentString.newFragment.length)
    return null

  // The removed range must end inside the fragment. Deleting 2 chars at fragment offset 2 of "<di"
  // gives bound 4 > 3, so the result is null.
  val removedBound = offsetInInsertedString + change.oldLength
  if (removedBound > currentString.newFragment.length)
    return null

  // Keeps the first modification count, file and offset; only the text changes.
  return InsertedString(currentString.beforePsiModCount, currentString.file, currentString.offset,
                        currentString.newFragment.replaceRange(offsetInInsertedString, removedBound, change.newFragment))
}

internal fun isToleratedChange(insertedString: InsertedString): Boolean {
  val psiFile = insertedString.file
  if (!psiFile.language.isKindOf(XMLLanguage.INSTANCE as Language) && !DialectDetector.isJSX(psiFile))
    return false

  // An empty fragment, e.g. everything typed was deleted again, counts as tolerated.
  if (insertedString.newFragment.isEmpty())
    return true

  val currentToken = psiFile.findElementAt(insertedString.offset)

  // matches() needs the whole fragment to fit, so "<my-tag" passes but "<a b" or "x<" do not.
  return tagStart.matcher(insertedString.newFragment).matches() &&
         (currentToken == null || isAcceptable(currentToken))
}

private fun isAcceptable(element: PsiElement): Boolean {
  val type = element.node?.elementType
  return element is PsiWhiteSpace || element is PsiComment ||
         type == XmlTokenType.XML_START_TAG_START ||
         type == XmlTokenType.XML_TAG_NAME ||
         type == XmlTokenType.XML_NAME ||
         type == XmlTokenType.XML_DATA_CHARACTERS ||
         type == XmlTokenType.XML_END_TAG_START
}

/**
 * "<" followed by any number of word characters or hyphens, including a lone "<".
 */
private val tagStart = Pattern.compile("<[-\\w]*")
