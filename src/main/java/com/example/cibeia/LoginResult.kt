/*
 * Bundles the server address, cookie and user name that a login yields.
 */
package com.example.cibeia

data class LoginResult(
    val serverUrl: String,
    val cookie: String,
    val userName: String
)
