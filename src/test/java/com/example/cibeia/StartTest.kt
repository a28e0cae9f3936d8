/*
 * Checks which screen MainActivity opens on, depending only on what is stored in the
 * "cibe_session" preferences.
 */
package com.example.cibeia

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun opensOnLoginWithoutSession() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // With nothing stored and the fields empty, the login button shows but is disabled.
            compose.onNode(hasText("Entrar") and hasClickAction()).assertIsNotEnabled()
        }
    }

    @Test fun opensOnHomeWithStoredSession() {
        // commit writes synchronously before the launch. A cookie and a name alone, without a
        // server address, are enough to open the home screen.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("cibe_session", Context.MODE_PRIVATE)
            .edit().putString("cookie", "sid=1").putString("userName", "Ana").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Olá, Ana").assertExists()
        }
    }
}
