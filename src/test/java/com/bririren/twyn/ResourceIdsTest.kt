/*
 * Reads every constant in the nested classes of R by reflection and compares it with the int
 * entries aapt wrote to R.txt. That file sits beside the resource APK whose path Robolectric's
 * test_config.properties gives.
 */
package com.bririren.twyn

import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

/** The hand-written R.java keeps its numbers: each of its ids equals the one aapt assigned. */
class ResourceIdsTest {
    @Test
    fun handWrittenIdsEqualAapts() {
        val config = javaClass.classLoader!!.getResourceAsStream("com/android/tools/test_config.properties")!!
            .use { java.util.Properties().apply { load(it) } }
        // Each int line of R.txt is split on spaces into type, name and value. It is keyed
        // "type.name" to match the nested class and field, and Integer.decode reads the value's
        // hex prefix.
        val symbols = File(File(config.getProperty("android_resource_apk")).parentFile, "R.txt").readLines()
            .map { it.split(' ') }.filter { it[0] == "int" }
            .associate { "${it[1]}.${it[2]}" to Integer.decode(it[3]) }
        var checked = 0
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // A field absent from R.txt looks up null, and the assert fails with the field's
                // name as its message.
                assertEquals("${type.simpleName}.${field.name}", symbols["${type.simpleName}.${field.name}"], field.getInt(null))
                checked++
            }
        }
        // The count makes any field added to or removed from R fail here until this number changes
        // too.
        assertEquals(185, checked)
    }
}
