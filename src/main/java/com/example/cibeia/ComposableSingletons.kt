package com.example.cibeia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds composable lambdas that capture nothing, created once and reused on every recomposition
 * instead of being rebuilt.
 */
object ComposableSingletons {
    // Fixed text contents shared by the fields and buttons of the navigation screens
    object NavigationKt {
        /**
         * RowScope receiver lets these be passed straight as button content slots.
         */
        internal val `lambda$_1854996547`: @Composable RowScope.() -> Unit = {
            Text(text = "Abrir Cibe IA no celular")
        }
        internal val `lambda$1074185446`: @Composable RowScope.() -> Unit = {
            Text(text = "Sair deste celular")
        }
        internal val `lambda$_1225577473`: @Composable RowScope.() -> Unit = {
            Text(text = "Escanear QR Code de login")
        }
        internal val `lambda$_780728600`: @Composable RowScope.() -> Unit = {
            Text(text = "Entrar")
        }
        /**
         * No receiver: these fit text field label and placeholder slots.
         */
        internal val `lambda$1572229510`: @Composable () -> Unit = {
            Text(text = "Senha")
        }
        internal val `lambda$620397671`: @Composable () -> Unit = {
            Text(text = "E-mail")
        }
        /**
         * Shown as a hint because on a phone a localhost address would reach the phone itself, not
         * the PC.
         */
        internal val `lambda$_215696431`: @Composable () -> Unit = {
            Text(text = "No celular use o IP do PC, como http://192.168.1.10:5173")
        }
        internal val `lambda$942414718`: @Composable () -> Unit = {
            Text(text = "Endereço do servidor")
        }
        internal val `lambda$1078121006`: @Composable RowScope.() -> Unit = {
            Text(text = "Voltar")
        }
        internal val `lambda$1733401818`: @Composable RowScope.() -> Unit = {
            Text(text = "Tentar novamente")
        }
    }
}
