/*
 * Reflects over each nested class of R and looks up every field's id in the app's resources. A
 * field passes when the resource's type and entry name, with dots turned to underscores, match its
 * class and field names, and the test fails with a list of every mismatch.
 */
package com.ixtazo.mobile

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each id of the hand-written R names, in the app's linked resources, the resource its field is named after. */
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun idsNameTheirResources() {
        val resources = RuntimeEnvironment.getApplication().resources
        val wrong = R::class.java.declaredClasses.flatMap { type ->
            type.declaredFields.filter { it.name != "__robo_data__" }.mapNotNull { field ->
                val id = field.getInt(null)
                // An id with no resource makes the lookup throw; runCatching turns that into
                // missing, so every bad field is reported, not just the first.
                val found = runCatching {
                    // An entry named a.b matches a field named a_b.
                    resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id).replace('.', '_')
                }.getOrDefault("missing")
                "${type.simpleName}/${field.name} = 0x${id.toString(16)} is $found".takeIf { found != "${type.simpleName}/${field.name}" }
            }
        }
        assertEquals(emptyList<String>(), wrong)
    }
}
