package com.jalvolix.baptismcommunion

import com.activeandroid.query.Select
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun picasso() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @Test
    fun launcherStartsAndSavesFreeProfile() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val newest = Select().from(Profile::class.java).orderBy("id DESC").executeSingle<Profile>()
        assertEquals("ilavasam", newest!!.nilavaram)
    }
}
