/*
 * Checks files shared with the app: the file given at boot is reported once by checkHasNewFile, a
 * later share is pushed as hasNewFile and copied into cacheDir/WXTEMP, and getAllLocalFile lists
 * the copies.
 */
package com.renredor.flutter_hcdk

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

// J7, J8
class ShareTest : JobTest() {
    private val dir = Files.createTempDirectory("share").toFile()
    /**
     * Writes a file whose content is its own name, so a copy can be compared byte for byte, and
     * returns its path.
     */
    private fun shared(name: String) = File(dir, name).apply { writeBytes(name.toByteArray()) }.path

    @Test
    fun sharedFileIsTakenAndReportedOnce() {
        boot("--granted", "--share", shared("x.zcx"))
        type("checkHasNewFile", "checkHasNewFile")
        assertTrue(printed("reply checkHasNewFile: {hasFile=true, fileName=x.zcx}"))
        // The second check answers hasFile=false yet still names the last file.
        assertTrue(printed("reply checkHasNewFile: {hasFile=false, fileName=x.zcx}"))
        type("@share ${shared("y.zcx")}")
        assertTrue(printed("flutter hasNewFile: {fileName=y.zcx}"))
        // The shared file was copied into the cache folder with its content unchanged.
        val copy = File(RuntimeEnvironment.getApplication().cacheDir, "WXTEMP/y.zcx")
        assertArrayEquals("y.zcx".toByteArray(), copy.readBytes())
    }

    @Test
    fun localFilesAreListed() {
        boot("--granted", "--share", shared("x.zcx"))
        type("getAllLocalFile")
        val path = File(RuntimeEnvironment.getApplication().cacheDir, "WXTEMP/x.zcx").absolutePath
        // modifyTime differs from run to run, so only the start and end of the reply are matched.
        assertTrue(lines.any { it.startsWith("reply getAllLocalFile: [{modifyTime=") && it.endsWith(", path=$path, fileName=x.zcx}]") })
    }
}
