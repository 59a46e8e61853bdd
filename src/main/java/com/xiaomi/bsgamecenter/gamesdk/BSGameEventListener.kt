/*
 * Callbacks through which the SDK reports connection, foreground or background, and anti-addiction
 * events to the game.
 */
package com.xiaomi.bsgamecenter.gamesdk

interface BSGameEventListener {
    fun onCaseDisconnected()
    fun onApplicationForeground()
    fun onApplicationBackground()
    fun onAntiAddictionNoticing()
    fun onAntiAddictionTimeUp()
}
