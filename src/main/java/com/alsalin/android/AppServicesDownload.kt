/*
 * Validates the release metadata, streams the APK into a temporary file while counting and hashing
 * it, and moves it to a versioned name only once size, digest, package name and version code all
 * match. Any failed check throws, and the finally block removes the temporary file.
 */
package com.alsalin.android

import java.io.File
import java.security.MessageDigest
import okhttp3.Request

// Downloads the release APK, verifies size, SHA-256, package name and version, then keeps only it in the updates folder.
internal fun AppServices.downloadUpdate(latest: AppRelease): File {
    val validPath = "/downloads/[A-Za-z0-9._/-]+\\.apk"
    // The regex permits dots, so ".." is rejected separately, and the hash must be lowercase hex
    // to equal the formatted digest.
    check(latest.path.matches(Regex(validPath)) && !latest.path.contains("..") &&
        latest.size in 1..250_000_000 && latest.hash.matches(Regex("[a-f0-9]{64}")))
    val directory = File(context.cacheDir, "updates"); directory.mkdirs()
    val target = File(directory, "update-${latest.version}.apk")
    val partial = File.createTempFile("partial-", ".apk", directory)
    try {
        val digest = MessageDigest.getInstance("SHA-256")
        var bytes = 0L
        downloads.newCall(Request.Builder().url("https://updates.example${latest.path}").build()).execute().use { response ->
            check(response.isSuccessful); checkNotNull(response.body).byteStream().use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val count = input.read(buffer); if (count == -1) break
                        // Size is checked per chunk, so a body longer than the declared size
                        // aborts early.
                        bytes += count; check(bytes <= latest.size); digest.update(buffer,0,count); output.write(buffer,0,count)
                    }
                }
            }
        }
        val hash = digest.digest().joinToString("") { "%02x".format(it) }
        check(bytes == latest.size && hash == latest.hash)
        val info = context.packageManager.getPackageArchiveInfo(partial.path, 0)
        check(info != null && info.packageName == context.packageName && info.versionCode == latest.version)
        check(partial.renameTo(target))
        // Leaves the new APK as the only file in the folder.
        directory.listFiles()?.filter { it != target }?.forEach { it.delete() }
        return target
    } finally {
        partial.delete()
    }
}
