/*
 * Enumerates four markdown alignment choices: NONE, LEFT, CENTER and RIGHT.
 */
package dev.ipf.marmotkit

enum class MarkdownAlignmentFfi {
    NONE,
    LEFT,
    CENTER,
    RIGHT;

    companion object
}
