/*
 * Distinguishes the two code block forms, indented and fenced, recorded in CodeBlock.kind.
 */
package dev.ipf.marmotkit

enum class MarkdownCodeBlockKindFfi {
    INDENTED,
    FENCED;

    companion object
}
