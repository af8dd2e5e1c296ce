// Small replacement for androidx.core's FileProvider (not served by the registries here): the
// provider the manifest names, and getUriForFile, which maps a file under one of the roots in the
// provider's paths XML to a content URI of its authority.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import org.xmlpull.v1.XmlPullParser
import java.io.File

open class FileProvider : ContentProvider() {
  override fun onCreate() = true

  /**
   * Always null here, where androidx's FileProvider returns a cursor with the file's display name
   * and size.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

  override fun getType(uri: Uri): String? = null

  override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")

  /**
   * Throws here, where androidx's FileProvider deletes the file and returns 1 or 0.
   */
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
    throw UnsupportedOperationException("No external deletes")

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
    throw UnsupportedOperationException("No external updates")

  companion object {
    private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

    @JvmStatic
    fun getUriForFile(context: Context, authority: String, file: File): Uri {
      val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
        ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
      val parser = context.resources.getXml(info.metaData.getInt(META_DATA_FILE_PROVIDER_PATHS))
      val path = file.canonicalPath
      while (parser.next() != XmlPullParser.END_DOCUMENT) {
        if (parser.eventType != XmlPullParser.START_TAG) continue
        val base = when (parser.name) {
          "files-path" -> context.filesDir
          "cache-path" -> context.cacheDir
          "external-files-path" -> context.getExternalFilesDir(null)
          "external-cache-path" -> context.externalCacheDir
          else -> null
        } ?: continue
        val root = File(base, parser.getAttributeValue(null, "path") ?: "").canonicalPath
        if (path.startsWith("$root/")) {
          val name = parser.getAttributeValue(null, "name")
          return Uri.Builder().scheme("content").authority(authority)
            .encodedPath(Uri.encode(name) + "/" + Uri.encode(path.substring(root.length + 1), "/")).build()
        }
      }
      throw IllegalArgumentException("Failed to find configured root that contains $path")
    }
  }
}
