/*
 * Lists the three screens the app switches between: login, home and web.
 */
package com.example.cibeia

enum class Screen { LOGIN, HOME, WEB }
