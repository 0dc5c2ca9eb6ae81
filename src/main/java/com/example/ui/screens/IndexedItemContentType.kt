/*
 * Index-based adapter that applies the content-type function to the captured list's element, whose
 * result may be null.
 */
package com.example.ui.screens

private class IndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
