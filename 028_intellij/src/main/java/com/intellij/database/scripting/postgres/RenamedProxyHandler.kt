/*
 * Serves as a reflection proxy handler that answers getName and getRealName with newName and
 * forwards every other call to the wrapped element, passing an empty array when args is null.
 */
package com.intellij.database.scripting.postgres

import com.intellij.database.model.basic.BasicNamedElement
import com.intellij.util.ArrayUtil
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

internal class RenamedProxyHandler(private val newName: String, private val obj: BasicNamedElement) : InvocationHandler {

  override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? =
    when (method.name) {
      "getName", "getRealName" -> newName
      else -> method.invoke(obj, *(args ?: ArrayUtil.EMPTY_OBJECT_ARRAY))
    }
}
