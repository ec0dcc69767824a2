/*
 * Enumerates the two markdown autolink kinds: URI or EMAIL.
 */
package dev.ipf.marmotkit

enum class MarkdownAutolinkKindFfi {
    URI,
    EMAIL;

    companion object
}
