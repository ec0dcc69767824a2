/*
 * Wraps a list of strings as one tag; equality compares the list.
 */
package dev.ipf.marmotkit

public data class MessageTagFfi (
    var `values`: List<kotlin.String>
) {
    public companion object
}
