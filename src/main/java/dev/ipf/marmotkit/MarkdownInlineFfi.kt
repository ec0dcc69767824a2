/*
 * Holds the inline parts of parsed Markdown as a closed tree. Text, Code, Math, Autolink and the
 * two Nostr variants carry plain values. Emph, Strong, Strikethrough, Link and Image nest more
 * inline nodes, so a consumer walks them recursively with an exhaustive when.
 */
package dev.ipf.marmotkit

sealed class MarkdownInlineFfi {
  data class Text(
    val content: String
  ) : MarkdownInlineFfi() {
    companion object
  }

  data class Code(
    val content: String
  ) : MarkdownInlineFfi() {
    companion object
  }

  data class Math(
    val content: String
  ) : MarkdownInlineFfi() {
    companion object
  }

  data class Autolink(
    val url: String,
    val kind: MarkdownAutolinkKindFfi
  ) : MarkdownInlineFfi() {
    companion object
  }

  /**
   * HardBreak and SoftBreak carry no data, so each is a single shared instance that is matched
   * with is or ==.
   */
  object HardBreak : MarkdownInlineFfi()

  object SoftBreak : MarkdownInlineFfi()

  data class Emph(
    val children: List<MarkdownInlineFfi>
  ) : MarkdownInlineFfi() {
    companion object
  }

  data class Strong(
    val children: List<MarkdownInlineFfi>
  ) : MarkdownInlineFfi() {
    companion object
  }

  data class Strikethrough(
    val children: List<MarkdownInlineFfi>
  ) : MarkdownInlineFfi() {
    companion object
  }

  /**
   * title may be null, but dest is never null.
   */
  data class Link(
    val dest: String,
    val title: String?,
    val children: List<MarkdownInlineFfi>
  ) : MarkdownInlineFfi() {
    companion object
  }

  /**
   * alt is a list of inline nodes, not a String, so getting plain alt text means flattening those
   * children.
   */
  data class Image(
    val dest: String,
    val title: String?,
    val alt: List<MarkdownInlineFfi>
  ) : MarkdownInlineFfi() {
    companion object
  }

  data class NostrMention(
    val entity: MarkdownNostrEntityFfi
  ) : MarkdownInlineFfi() {
    companion object
  }

  data class NostrUri(
    val entity: MarkdownNostrEntityFfi
  ) : MarkdownInlineFfi() {
    companion object
  }

  companion object
}
