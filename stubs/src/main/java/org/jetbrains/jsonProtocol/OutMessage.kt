// Stand-in for the host: the JSON protocol's outgoing message; keeps each written parameter under its key, in order.
package org.jetbrains.jsonProtocol

open class OutMessage {
  val params: MutableMap<String, Any?> = LinkedHashMap()

  fun writeMessage(name: String, value: Any?) {
    if (value != null) params[name] = value
  }

  fun writeStringList(name: String, value: List<String>) {
    params[name] = value
  }

  fun writeList(name: String, value: List<*>) {
    params[name] = value
  }

  /** Written even when null, as an explicit JSON null. */
  fun writeNullableString(name: String, value: CharSequence?) {
    params[name] = value?.toString()
  }

  fun writeIntArray(name: String, value: IntArray) {
    params[name] = value
  }

  fun writeDoubleArray(name: String, value: DoubleArray) {
    params[name] = value
  }
}

fun OutMessage.writeBoolean(name: String, value: Boolean) {
  params[name] = value
}

/** A value equal to the default is left out of the message. */
fun OutMessage.writeBoolean(name: String, value: Boolean, defaultValue: Boolean) {
  if (value != defaultValue) params[name] = value
}

fun OutMessage.writeInt(name: String, value: Int) {
  params[name] = value
}

fun OutMessage.writeInt(name: String, value: Int, defaultValue: Int) {
  if (value != defaultValue) params[name] = value
}

fun OutMessage.writeString(name: String, value: CharSequence?) {
  if (value != null) params[name] = value.toString()
}

fun OutMessage.writeString(name: String, value: CharSequence?, defaultValue: CharSequence?) {
  if (value != null && value != defaultValue) params[name] = value.toString()
}

/** An enum goes by its toString, the protocol's name of the constant. */
fun OutMessage.writeEnum(name: String, value: Enum<*>) {
  params[name] = value.toString()
}
