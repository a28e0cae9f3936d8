/*
 * Holds fixed Portuguese UI strings as composable lambdas kept in objects, so each lambda is built
 * once when its object initializes and the same instance is returned on every read. Lambdas with a
 * RowScope receiver fit Row-based content slots such as a button's, while the receiverless ones
 * fit label slots such as a text field's label.
 */
package com.example.cibeia

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {
    // Fixed text contents shared by the fields and buttons of the navigation screens
    object NavigationKt {
        internal val openWebAppText: @Composable RowScope.() -> Unit = {
            Text(text = "Abrir Cibe IA no celular")
        }
        internal val logoutText: @Composable RowScope.() -> Unit = {
            Text(text = "Sair deste celular")
        }
        internal val scanQrText: @Composable RowScope.() -> Unit = {
            Text(text = "Escanear QR Code de login")
        }
        internal val loginText: @Composable RowScope.() -> Unit = {
            Text(text = "Entrar")
        }
        internal val passwordLabel: @Composable () -> Unit = {
            Text(text = "Senha")
        }
        internal val emailLabel: @Composable () -> Unit = {
            Text(text = "E-mail")
        }
        /**
         * Tells phone users to enter the computer's network IP, since localhost on a phone points
         * at the phone itself.
         */
        internal val serverHint: @Composable () -> Unit = {
            Text(text = "No celular use o IP do PC, como http://192.168.1.10:5173")
        }
        internal val serverLabel: @Composable () -> Unit = {
            Text(text = "Endereço do servidor")
        }
        internal val backText: @Composable RowScope.() -> Unit = {
            Text(text = "Voltar")
        }
        internal val retryText: @Composable RowScope.() -> Unit = {
            Text(text = "Tentar novamente")
        }
    }
}
