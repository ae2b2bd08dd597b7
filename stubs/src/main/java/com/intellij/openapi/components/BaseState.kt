// Stand-in for the host: the base of a settings state whose properties are kept by delegates, each with its default.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
  private var myModificationCount = 0L

  /** Grows by one each time a property takes a value other than the one it had. */
  val modificationCount: Long
    get() = myModificationCount

  protected fun <T> property(defaultValue: T): ReadWriteProperty<BaseState, T> = StoredProperty(defaultValue)

  protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> = StoredProperty(defaultValue)

  protected fun <T : Enum<*>?> enum(defaultValue: T): ReadWriteProperty<BaseState, T> = StoredProperty(defaultValue)

  private class StoredProperty<T>(private var value: T) : ReadWriteProperty<BaseState, T> {
    override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value

    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) {
      if (this.value != value) {
        this.value = value
        thisRef.myModificationCount++
      }
    }
  }
}
