// Stand-in for the host: makes the properties of a wizard step.
package com.intellij.openapi.observable.properties

class PropertyGraph {
  fun <T> lazyProperty(initial: () -> T): GraphProperty<T> = Impl(initial)

  fun <T> property(initial: T): GraphProperty<T> = Impl { initial }

  private class Impl<T>(private val initial: () -> T) : GraphProperty<T> {
    private val listeners = mutableListOf<(T) -> Unit>()
    private var made = false
    private var value: T? = null

    @Suppress("UNCHECKED_CAST")
    override fun get(): T {
      if (!made) {
        value = initial()
        made = true
      }
      return value as T
    }

    override fun set(value: T) {
      this.value = value
      made = true
      listeners.forEach { it(value) }
    }

    override fun afterChange(listener: (T) -> Unit) {
      listeners += listener
    }
  }
}
