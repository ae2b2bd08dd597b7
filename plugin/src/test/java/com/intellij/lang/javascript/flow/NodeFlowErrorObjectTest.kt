package com.intellij.lang.javascript.flow

import com.google.gson.JsonParser
import com.intellij.lang.javascript.flow.lsp.toLocation
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** Flow's JSON errors read through the error, message and extra-message views, and LSP ranges turned into Flow locations. */
class NodeFlowErrorObjectTest {
  private val error = JsonParser.parseString("""
    {"kind": "infer", "level": "error",
     "message": [
       {"descr": "Cannot call `foo`", "type": "Blame", "path": "/p/a.js",
        "loc": {"start": {"line": 3, "column": 1, "offset": 20}, "end": {"line": 3, "column": 5, "offset": 24}}},
       {"descr": "because", "type": "Comment", "path": "", "loc": null}],
     "extra": [
       {"message": [{"descr": "first", "type": "Comment"}],
        "children": [{"message": [{"descr": "nested", "type": "Comment"}]}, 7]},
       "not an object"]}
  """).asJsonObject

  @Test
  fun readsLevelMessagesAndLocations() {
    val errorObject = JsonErrorObject(error)
    assertEquals("error", errorObject.errorCategory)
    val (blame, comment) = errorObject.messages
    assertEquals("Cannot call `foo`", blame.descr)
    assertEquals("Blame", blame.type)
    // Flow's end column is inclusive; the location's end column is one past it.
    assertEquals(Location("/p/a.js", 3, 1, 3, 6), blame.location)
    // a message whose "loc" is not an object has no location
    assertNull(comment.location)
  }

  @Test
  fun extraSkipsNonObjectsAndNestsChildren() {
    val extra = JsonErrorObject(error).extra!!
    assertEquals(1, extra.size)
    assertEquals(listOf("first"), extra[0].messages.map { it.descr })
    val children = extra[0].children!!
    assertEquals(listOf("nested"), children.single().messages.map { it.descr })
    // no "children" key: null, not an empty list
    assertNull(children.single().children)
    error.remove("extra")
    assertNull(JsonErrorObject(error).extra)
  }

  @Test
  fun lspRangeBecomesOneBasedLocation() {
    val range = Range(Position(0, 4), Position(2, 0))
    assertEquals(Location("/p/b.js", 1, 5, 3, 1), range.toLocation("/p/b.js"))
  }
}
