package com.dorvinia.bilitools

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.core.os.LocaleListCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvinia.bilitools.stubserver.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.nio.ByteBuffer

/**
 * Starts the stub server and one of the app's activities as a user would, under Robolectric (the README's run
 * command): -Dapp.activity names it (default MainActivity), -Dapp.link gives a VIEW intent's
 * link, -Dapp.language the app's language (zh-Hans, zh-Hant or en, chosen as the Language page
 * does), -Dapp.screenshot the PNG to write. It prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RunApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val stub = StubServer.start()
        System.setProperty("bilitools.server", stub.baseUrl)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val activity = System.getProperty("app.activity") ?: "com.dorvinia.bilitools.ui.MainActivity"
        val intent = Intent(Intent.ACTION_MAIN).setComponent(ComponentName(context, activity))
        System.getProperty("app.link")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
        // Native graphics caches its java.nio class references on first use; make that happen on this
        // thread, since a lookup first made from an image-decoding thread can abort the JVM.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocateDirect(4))
        ActivityScenario.launch<android.app.Activity>(intent).use { scenario ->
            compose.waitForIdle()
            System.getProperty("app.language")?.let { tag ->
                scenario.onActivity { AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag)) }
                compose.waitForIdle()
            }
            val out = File(System.getProperty("app.screenshot") ?: "target/app.png").absoluteFile
            out.outputStream().use { stream ->
                compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
            println("Screenshot: $out")
            printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        }
        stub.stop()
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[${it.text}]") }
        node.children.forEach(::printTexts)
    }
}
