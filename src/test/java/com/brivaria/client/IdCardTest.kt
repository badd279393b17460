/*
 * Tests of the photo flows that go through the album picker. The @Before method grants storage and
 * camera permissions and installs the Gallery stub, whose pictures the app's album lists, each
 * optionally with lines of words. One test adds a household by ID-card photo: a picture without
 * words is uploaded but fails recognition, then a picture with card lines fills the form. The
 * other uploads a face photo and checks that the server keeps it under the owner's ID number.
 * pick() drives the album screen, and row() forces a 1080×1920 layout to reach its holders.
 */
package com.brivaria.client

import android.Manifest
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.brivaria.client.activity.AddHouseholdActivity
import com.brivaria.client.activity.HouseholdsActivity
import com.brivaria.client.activity.MainActivity
import com.brivaria.client.activity.UploadFaceActivity
import com.yanzhenjie.album.app.album.AlbumActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.phone.Gallery
import java.io.File

class IdCardTest : AppTest() {

    @Before
    fun gallery() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA)
        Gallery.install(app)
    }

    @Test
    fun idCardPhotoFillsTheFormFromItsWordsElseRecognitionFails() {
        loginAsOwner()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        main.findViewById<android.support.design.widget.TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        main.findViewById<RecyclerView>(R.id.mRecyclerViewTwo).row(0)
        next<HouseholdsActivity>().findViewById<Toolbar>(R.id.mToolbar).menu.performIdentifierAction(R.id.menu_item1, 0)
        val add = next<AddHouseholdActivity>()
        add.findViewById<View>(R.id.llSelectTheInputMethod).performClick()
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.mTvPhotoEntry).performClick()
        // The input method label changes to photo entry once it is picked in the popup.
        assertEquals("拍照录入", add.findViewById<TextView>(R.id.tvSelectTheInputMethod).text.toString())

        val plain = Gallery.add(picture("plain.jpg"))
        add.findViewById<View>(R.id.llAddPhotos).performClick()
        pick()
        // Waits for the failure toast. The picture's bytes must still be the server's only upload,
        // unchanged, and the photo entry area stays shown.
        settle { toast() == "识别失败" }
        assertArrayEquals(plain.readBytes(), server.files.values.single())
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.llPhotoEntry).visibility)

        // The gallery is installed afresh before the card picture is added, and pick() again takes
        // row 1.
        Gallery.install(app)
        Gallery.add(picture("card.jpg"), listOf("姓名 王芳", "性别 女", "民族 回", "出生 19900101",
                "住址 浙江省杭州市西湖区文二路1幢101室", "公民身份号码 330106199001010024"))
        add.findViewById<View>(R.id.llAddPhotos).performClick()
        pick()
        // The card lines fill name, gender, nation, birthday (19900101 becomes 1990-01-01),
        // address and number, and manual entry is shown.
        settle { add.findViewById<View>(R.id.llManualEntry).visibility == View.VISIBLE }
        assertEquals(listOf("王芳", "女", "回", "1990-01-01", "浙江省杭州市西湖区文二路1幢101室", "330106199001010024"),
                listOf(R.id.etName, R.id.tvGender, R.id.tvNation, R.id.tvBirthday, R.id.etResidenceAddress, R.id.etIDNumber)
                        .map { add.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun ownerUploadsAFaceThatTheServerKeepsForTheIdNumber() {
        loginAsOwner()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        main.findViewById<View>(R.id.mLLFace).performClick()
        val face = next<UploadFaceActivity>()
        face.tap(R.id.btnSubmit)
        // A submit before any picture is picked is refused.
        assertEquals("请先点击上面的加号上传照片", toast())

        Gallery.add(picture("face.jpg"))
        face.findViewById<View>(R.id.ivPic).performClick()
        pick()
        settle { server.files.isNotEmpty() }
        face.tap(R.id.btnSubmit)
        assertEquals("人脸上传成功", toast())
        // The face URL is the server's files path plus the uploaded file's key, stored under the
        // owner's ID number.
        assertEquals(server.url + "files/" + server.files.keys.single(), server.faces["330106198506150011"]!!.faceUrl)
        assertTrue(face.isFinishing)
    }

    /** A small JPEG written at run time. */
    private fun picture(name: String) = File(app.cacheDir, name).apply {
        // A 64×48 bitmap compressed to JPEG at quality 90 gives real JPEG bytes to upload.
        outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** The album picker the app opened: waits for its list (the camera button, then the picture) and picks the picture. */
    private fun pick() {
        val album = next<AlbumActivity>()
        // The album's list id is looked up by name in the app package's resources.
        val list = album.findViewById<RecyclerView>(album.resources.getIdentifier("recycler_view", "id", app.packageName))
        // At least two items are needed: the camera button at position 0 and the picture at
        // position 1.
        settle { (list.adapter?.itemCount ?: 0) >= 2 }
        list.row(1)
    }

    private fun RecyclerView.row(n: Int) {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        findViewHolderForAdapterPosition(n)!!.itemView.performClick()
        settle()
    }
}
