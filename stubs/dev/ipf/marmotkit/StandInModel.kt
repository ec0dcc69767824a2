// Stand-in for the storage of the native core marmot_uniffi (the maker's Rust library, which cannot
// be had): the plain in-memory model behind StandInMarmot. Accounts, profiles, key packages,
// groups with their members, admins and per-account views, and the group's events (Nostr-shaped:
// kind, content, tags, id = sha256 of the NIP-01 serialisation).
package dev.ipf.marmotkit

/** Event kinds the stand-in writes into a group. */
internal object StandInKinds {
    /** Chat message: text, reply (an "e" tag marked "reply"), media (imeta tags). */
    const val CHAT = 9UL
    /** Reaction: content is the emoji, "e" tag names the target. */
    const val REACTION = 7UL
    /** Deletion: every "e" tag names a deleted event. */
    const val DELETION = 5UL
    /** Edit: content is the replacement text, "e" tag names the edited chat message. */
    const val EDIT = 1010UL
    /** Group system entry (membership, admins, name, retention), timeline only. */
    const val GROUP_SYSTEM = 0UL
}

/** One account held on this device. [keys] is null for an account behind an external signer. */
internal class StandInAccount(
    val keys: StandInKeyPair?,
    val idHex: String,
    var signer: ExternalAccountSignerFfi?,
    var defaultRelays: List<String>,
    var bootstrapRelays: List<String>,
) {
    val npub: String = StandInKeys.bech32Encode("npub", StandInKeys.unhex(idHex)!!)

    /** The account reference the app passes around: the npub. */
    val label: String get() = npub
    var nip65Relays: List<String> = defaultRelays
    var inboxRelays: List<String> = defaultRelays
    var localNotifications: Boolean = true
    var nativePush: Boolean = false
    var push: PushRegistrationFfi? = null
}

/** A key package of an account, as published to relays. */
internal class StandInKeyPackage(
    val accountIdHex: String,
    val keyPackageId: String,
    val refHex: String,
    val eventIdHex: String,
    val publishedAt: ULong,
    val sizeBytes: ULong,
    val relays: List<String>,
)

/** How one account sees one group. Events with seq in [joinedSeq, endSeq) are visible to it. */
internal class StandInView(
    val joinedSeq: Long,
    val welcomerIdHex: String?,
    val welcomeIdHex: String?,
    var pending: Boolean,
) {
    var membership: SelfMembershipFfi = SelfMembershipFfi.MEMBER
    var endSeq: Long? = null
    var archived: Boolean = false
    var deletedLocally: Boolean = false
    var lastReadSeq: Long = -1
    var lastReadIdHex: String? = null
    var lastReadAt: ULong? = null
}

internal class StandInEvent(
    val idHex: String,
    val groupIdHex: String,
    val sender: String,
    val kind: ULong,
    val content: String,
    val tags: List<List<String>>,
    val createdAt: ULong,
    val seq: Long,
    val system: GroupSystemEventFfi?,
    val media: List<MediaAttachmentReferenceFfi>,
) {
    /** Ids named by "e" tags. */
    val targets: List<String> get() = tags.filter { it.size >= 2 && it[0] == "e" }.map { it[1] }
    val replyTo: String? get() = tags.firstOrNull { it.size >= 4 && it[0] == "e" && it[3] == "reply" }?.get(1)
}

internal class StandInGroup(
    val idHex: String,
    val nostrGroupIdHex: String,
    var name: String,
    var description: String,
    var relays: List<String>,
    val createdAt: ULong,
    var blobEndpoints: List<AppBlobEndpointFfi>,
) {
    val members = LinkedHashSet<String>()
    val admins = LinkedHashSet<String>()
    var avatarUrl: String? = null
    var avatarDim: String? = null
    var avatarThumbhash: String? = null
    var imageHashHex: String? = null
    var retentionSecs: ULong = 0UL
    var epoch: ULong = 0UL

    /** Key the group's members encrypt media with (shared through the group, never published). */
    val mediaKey: ByteArray = StandInKeys.randomBytes(32)
    val events = mutableListOf<StandInEvent>()

    /** Views of the accounts on this device, by account id. */
    val views = LinkedHashMap<String, StandInView>()

    val isDm: Boolean get() = name.isBlank() && members.size == 2

    fun event(idHex: String): StandInEvent? = events.firstOrNull { it.idHex.equals(idHex, ignoreCase = true) }
}

/** What changed, handed to every live subscription; each computes its own update from the store. */
internal sealed class StandInChange {
    /** Timeline entries of a group whose projection changed (new, edited, reacted, deleted). */
    class Timeline(
        val groupIdHex: String,
        val messageIds: List<String>,
        val trigger: TimelineUpdateTriggerFfi,
        /** Entries gone from the timeline for good (expired and pruned). */
        val removedIds: List<String> = emptyList(),
    ) : StandInChange()

    /** A group's record, or the view of [accounts] (null: everyone's), changed. */
    class Group(
        val groupIdHex: String,
        val trigger: ChatListUpdateTriggerFfi,
        val accounts: Set<String>? = null,
    ) : StandInChange()

    class Notification(val update: NotificationUpdateFfi) : StandInChange()

    class Event(val event: MarmotEventFfi) : StandInChange()
}

internal fun interface StandInListener {
    fun onChange(change: StandInChange)
}
