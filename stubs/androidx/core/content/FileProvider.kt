// Stand-in for androidx.core.content.FileProvider (androidx.core is an AAR served only from Google's
// repository): serves the files under the roots named in the provider's android.support.FILE_PROVIDER_PATHS
// xml (<cache-path>, <files-path>) as content:// URIs, read-only, and gives such a URI for a file.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
    private lateinit var roots: Map<String, File>

    /**
     * AndroidX throws SecurityException here for an exported provider or one without
     * grantUriPermissions; this checks neither.
     */
    override fun attachInfo(context: Context, info: ProviderInfo) {
        super.attachInfo(context, info)
        roots = readRoots(context, info)
    }

    override fun onCreate(): Boolean = true

    /**
     * Ignores mode and always opens read-only, where AndroidX honors write modes.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(roots, uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileFor(roots, uri).extension.lowercase())
            ?: "application/octet-stream"

    /**
     * Always gives both columns and ignores projection, unlike AndroidX.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileFor(roots, uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf<Any>(file.name, file.length())) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")

    /**
     * AndroidX deletes the file here; this throws.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("read-only")

    companion object {
        private const val PATHS_META_DATA = "android.support.FILE_PROVIDER_PATHS"

        /** The content URI under [authority] for [file], which must lie under one of its roots. */
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val info = checkNotNull(context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)) {
                "no provider for $authority"
            }
            val path = file.canonicalFile
            // Takes the first matching root in xml order, where AndroidX takes the longest match.
            val (name, root) = readRoots(context, info).entries.firstOrNull { path.startsWith(it.value) }?.toPair()
                ?: throw IllegalArgumentException("$file is under none of the roots of $authority")
            return Uri.Builder().scheme("content").authority(authority).appendPath(name)
                .appendEncodedPath(Uri.encode(path.relativeTo(root).invariantSeparatorsPath, "/")).build()
        }

        // Root name -> folder, from the paths xml.
        private fun readRoots(context: Context, info: ProviderInfo): Map<String, File> {
            val parser = checkNotNull(info.loadXmlMetaData(context.packageManager, PATHS_META_DATA)) { "no $PATHS_META_DATA" }
            val roots = LinkedHashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only these two tags count; AndroidX also reads external-path, root-path and the
                // other external tags.
                val base = when (parser.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> continue
                }
                val name = parser.getAttributeValue(null, "name") ?: continue
                roots[name] = File(base, parser.getAttributeValue(null, "path") ?: ".").canonicalFile
            }
            return roots
        }

        // The file a URI names; one outside its root (e.g. through "..") is refused.
        private fun fileFor(roots: Map<String, File>, uri: Uri): File {
            val segments = uri.pathSegments
            val root = roots[segments.firstOrNull()] ?: throw IllegalArgumentException("unknown root in $uri")
            val file = File(root, segments.drop(1).joinToString("/")).canonicalFile
            require(file.startsWith(root)) { "$uri is outside its root" }
            return file
        }
    }
}
