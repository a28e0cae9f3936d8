package com.example.cibeia

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.google.mlkit.common.internal.MlKitInitProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start: MainActivity launched in Robolectric as the Android host launches it (with the
 * ML Kit init provider that the host runs from the manifest), printing the text its screen shows.
 * Not part of the test run: `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    /**
     * The activity comes from ActivityScenario, so the empty rule only reads whatever composition
     * it sets.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        // Set up by hand before launch, as the host does from the manifest, so ML Kit is
        // initialised when MainActivity starts.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.example.cibeia.mlkitinitprovider")
        ActivityScenario.launch(MainActivity::class.java)
        val shown = SemanticsMatcher("shows text") { SemanticsProperties.Text in it.config }
        for (node in compose.onAllNodes(shown).fetchSemanticsNodes()) {
            val typed = node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") }.orEmpty()
            println((node.config[SemanticsProperties.Text].map { it.text } + typed).joinToString("  "))
        }
    }
}
