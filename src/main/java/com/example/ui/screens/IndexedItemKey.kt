/*
 * Adapts a per-item key function into an index-based one over the captured list.
 */
package com.example.ui.screens

private class IndexedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
