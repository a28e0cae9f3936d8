/*
 * Wraps app content in MaterialTheme with its default settings.
 */
package com.example.cibeia.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun CibeIATheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
