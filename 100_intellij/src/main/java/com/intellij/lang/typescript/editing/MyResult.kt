/*
 * File-private result wrapper whose map chains a suspending step that yields another wrapper.
 */
package com.intellij.lang.typescript.editing

private abstract class MyResult<T : Any> {
    abstract suspend fun <U : Any> map(fn: suspend (T) -> MyResult<U>): MyResult<U>
}
