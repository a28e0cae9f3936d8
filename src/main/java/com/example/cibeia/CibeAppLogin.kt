/*
 * Logs in with the entered email and password, adopts the server URL, cookie and user name the
 * server returns, saves them, clears the password and opens the home screen.
 */
package com.example.cibeia

import androidx.compose.runtime.MutableState

suspend fun cibeAppLogin(
    store: SessionStore,
    serverUrl: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    cookie: MutableState<String>,
    userName: MutableState<String>,
    screen: MutableState<Screen>,
) {
    // If login throws, nothing below runs, so no state changes and the password stays filled in.
    val result = CibeApi.login(readServerUrl(serverUrl), readEmail(email), readPassword(password))
    writeServerUrl(serverUrl, result.serverUrl)
    writeCookie(cookie, result.cookie)
    writeUserName(userName, result.userName)
    store.save(readServerUrl(serverUrl), readCookie(cookie), readUserName(userName))
    writePassword(password, "")
    writeScreen(screen, Screen.HOME)
}
