/*
 * Sends the group message for attachments already uploaded with send = false, pairing their
 * references with the retained upload's caption, and returns Marmot's send summary for the
 * controller's group.
 */
package dev.ipf.whitenoise.android.state

import dev.ipf.marmotkit.Marmot
import dev.ipf.marmotkit.MediaAttachmentReferenceFfi
import dev.ipf.marmotkit.SendSummaryFfi

internal suspend fun sendMediaSummary(
    marmot: Marmot,
    account: String,
    controller: ConversationController,
    references: List<MediaAttachmentReferenceFfi>,
    retained: RetainedMediaUpload,
): SendSummaryFfi =
    marmot.sendMediaAttachments(
        accountRef = account,
        groupIdHex = controller.group.groupIdHex,
        attachments = references,
        caption = retained.caption,
    )
