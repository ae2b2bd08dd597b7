/*
 * Turns a Flow JSON error report into annotation errors, keeping the errors that have no main
 * location or whose main location is in the target file. The constructor does all the work: it
 * reads the Flow version to choose between the two output formats, then walks the "errors" array.
 * Each error's message parts are joined into plain text and HTML details, and its "extra" tree is
 * appended as linked lines. Callers go through parseFlowErrors, which builds a parser and returns
 * its results. An exception partway through ends the walk but keeps the errors already collected.
 */
package com.intellij.lang.javascript.flow

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.intellij.lang.javascript.integration.JSAnnotationError
import com.intellij.lang.javascript.service.JSLanguageServiceAnnotationResult
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.text.SemVer
import com.intellij.xml.util.XmlUtil
import java.io.File

/**
 * A null targetFilePath turns off the per-file filter. baseDirectoryPath is used only to make the
 * paths in links relative.
 */
class FlowJSErrorsParser private constructor(private val targetFilePath: String?, private val baseDirectoryPath: String, json: JsonObject) {
  private val results: List<JSAnnotationError>
  /**
   * When true, each located description becomes the link itself. Otherwise links are added, as
   * "path:line", only to messages from "extra".
   */
  private val useOldFormat: Boolean

  init {
    val flowVersionString = json.get("flowVersion") as? JsonPrimitive
    // A missing or unparsable "flowVersion" leaves ver null, which selects the newer format.
    val ver = flowVersionString?.let { SemVer.parseFromText(it.asString) }
    // the old output format is used only by known Flow versions below 0.66.0
    useOldFormat = ver != null && ver.isGreaterOrEqualThan(0, 66, 0).not()
    val listOfErrors = ArrayList<JSAnnotationError>()
    // An error that lacks "level" or "message" throws here, so the errors after it in the array
    // are lost.
    try {
      val errorArray = json.getAsJsonArray("errors")
      // Entries that are not JSON objects are skipped silently.
      errorArray.forEach { error ->
        if (error.isJsonObject) {
          val errorObject = error.asJsonObject
          val annotationResult = parseFlowError(errorObject)
          if (annotationResult != null) listOfErrors.add(annotationResult)
        }
      }
    }
    catch (e: Exception) {
      FlowJSCliService.LOGGER.debug(e.message, e)
    }
    results = listOfErrors
  }

  fun getResults(): List<JSAnnotationError> {
    return results
  }

  /**
   * Message parts are joined with spaces, and a period follows the first part when more parts come
   * after it. For example, parts "a" and "b" give the text "a. b" and the details "Flow: a. b".
   */
  private fun parseFlowError(errorObject: JsonObject): JSLanguageServiceAnnotationResult? {
    val errorText = StringBuilder()
    val errorDetails = StringBuilder()
    val errorCategory = errorObject.get("level").asString

    var mainLocation: Location? = null
    val messageArray = errorObject.getAsJsonArray("message")
    var isFirstMessage = true
    messageArray.forEach { message ->
      if (isFirstMessage) errorDetails.append("Flow: ")
      val messageObject = message.asJsonObject
      // Top-level messages pass addLink = false, so in the new format they never get a trailing
      // path link.
      val location = addMessage(errorText, errorDetails, messageObject, false, isFirstMessage, messageArray.size() > 1)
      val type = messageObject.get("type").asString
      // Only the first "Blame" message that has a parsable location becomes the main location.
      // Other locations are used only for links.
      if (type == "Blame" && mainLocation == null && location != null) {
        mainLocation = location
      }
      isFirstMessage = false
    }
    // An error without a main location is kept even when a target is set. It is reported with a
    // null path and zero positions.
    if (targetFilePath != null && mainLocation != null) {
      if (!FileUtil.pathsEqual(targetFilePath, mainLocation!!.filePath)) {
        // annotations for other files are not needed
        return null
      }
    }
    val extra = errorObject.getAsJsonArray("extra")
    if (extra != null) {
      errorDetails.append("<br/>")
      addChildren(extra, errorDetails)
    }

    // Positions default to 0 when no main location was found.
    return JSLanguageServiceAnnotationResult(errorText.toString(), errorDetails.toString(), mainLocation?.filePath,
                                             errorCategory, mainLocation?.line ?: 0, mainLocation?.column ?: 0,
                                             mainLocation?.lineEnd ?: 0, mainLocation?.columnEnd ?: 0)
  }

  /**
   * Returns the message's parsed location or null. Children from "extra" pass a null errorText, so
   * they show up only in the details.
   */
  private fun addMessage(errorText: StringBuilder?,
                         errorDetails: StringBuilder,
                         messageObject: JsonObject,
                         addLink: Boolean,
                         isFirstMessage: Boolean,
                         severalMessagesInRow: Boolean): Location? {

    val descr = messageObject.get("descr").asString
    val location = parseLocation(messageObject)

    if (!isFirstMessage) {
      errorDetails.append(' ')
      errorText?.append(' ')
    }
    if (useOldFormat && location != null) addLinkOpenTag(errorDetails, location)
    // The details are HTML, so the description is escaped there, while errorText gets it raw.
    errorDetails.append(XmlUtil.escape(descr))
    errorText?.append(descr)
    if (useOldFormat && location != null) errorDetails.append("</a>")
    if (!useOldFormat && location != null && addLink) {
      errorDetails.append(": ")
      addLinkOpenTag(errorDetails, location)
      errorDetails.append(FileUtil.getRelativePath(baseDirectoryPath, location.filePath, File.separatorChar)).append(":").append(
        location.line)
      errorDetails.append("</a>")
    }

    if (isFirstMessage && severalMessagesInRow) {
      errorDetails.append('.')
      errorText?.append('.')
    }

    return location
  }

  private fun addLinkOpenTag(errorDetails: StringBuilder,
                             location: Location) {
    // The href has the form "#navigation_logical/<path>:<line>:<column>", with the path
    // XML-escaped.
    errorDetails.append("<a href='#navigation_logical/")
      .append(StringUtil.escapeXmlEntities(location.filePath)).append(":").append(location.line).append(":").append(location.column).append("'>")
  }

  /**
   * Walks the extra tree depth-first. Each entry starts a new line in the details, and its
   * children follow it directly.
   */
  private fun addChildren(extra: JsonArray, errorDetails: StringBuilder) {
    extra.forEach { element ->
      if (element is JsonObject) {
        val messageArray = element.getAsJsonArray("message")
        var isFirst = true
        errorDetails.append("<br/>")
        messageArray.forEach { message ->
          val asJsonObject = message.asJsonObject
          addMessage(null, errorDetails, asJsonObject, true, isFirst, messageArray.size() > 1)
          isFirst = false
        }
        val children = element.getAsJsonArray("children")
        if (children != null) addChildren(children, errorDetails)
      }
    }
  }

  companion object {
    /**
     * The single entry point, because the constructor is private.
     */
    fun parseFlowErrors(targetFilePath: String?, baseDirectoryPath: String, json: JsonObject): List<JSAnnotationError> {
      val instance = FlowJSErrorsParser(targetFilePath, baseDirectoryPath, json)
      return instance.getResults()
    }
  }

  /**
   * Any runtime failure while reading "path" or "loc" yields null. The message is still shown, but
   * it gets no link and cannot become the main location.
   */
  private fun parseLocation(message: JsonObject): FlowJSErrorsParser.Location? = try {
    message.get("path").asString?.let { filePath ->
      val loc = message.get("loc").asJsonObject
      val start = loc.get("start").asJsonObject
      val end = loc.get("end").asJsonObject
      val line = start.get("line").asInt
      val column = start.get("column").asInt
      val offset = start.get("offset").asInt
      val lineEnd = end.get("line").asInt
      // The end column is shifted by one while the start column is kept. For example, an end
      // column of 7 becomes 8.
      val columnEnd = end.get("column").asInt + 1
      FlowJSErrorsParser.Location(filePath, line, column, lineEnd, columnEnd, offset)
    }
  }
  catch (e: RuntimeException) {
    null
  }

  private class Location(val filePath: String,
                         val line: Int,
                         val column: Int,
                         val lineEnd: Int,
                         val columnEnd: Int,
                         val offset: Int)
}
