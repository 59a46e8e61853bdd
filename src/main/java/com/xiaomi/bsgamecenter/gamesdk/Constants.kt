/*
 * Shared broadcast action strings and permission names for the game center and its SDK. Lines with
 * the ACTION_ prefix are intent actions: four sit under the app's action prefix and the GAME_ ones
 * under the gamesdk action prefix. Lines with the PERMISSION_ prefix name broadcast permissions;
 * CaseStateReceiver declares PERMISSION_CASE_STATE for the disconnect action.
 */
package com.xiaomi.bsgamecenter.gamesdk

internal const val ACTION_CASE_DISCONNECTED = "com.xiaomi.bsgamecenter.action.CASE_DISCONNECTED"
internal const val ACTION_ANTI_ADDICTION_NOTICING = "com.xiaomi.bsgamecenter.action.ANTI_ADDICTION_NOTICING"
internal const val ACTION_SHOW_QUIT_GUIDE_TOAST = "com.xiaomi.bsgamecenter.action.SHOW_QUIT_GUIDE_TOAST"
internal const val ACTION_ANTI_ADDICTION_TIME_UP = "com.xiaomi.bsgamecenter.action.ANTI_ADDICTION_TIME_UP"
internal const val ACTION_SDK_GAME_LAUNCHED = "com.xiaomi.bsgamecenter.gamesdk.action.GAME_LAUNCHED"
internal const val ACTION_SDK_GAME_HEARTBEAT = "com.xiaomi.bsgamecenter.gamesdk.action.GAME_HEARTBEAT"
internal const val ACTION_SDK_GAME_TERMINATED = "com.xiaomi.bsgamecenter.gamesdk.action.GAME_TERMINATED"

internal const val ACTION_SDK_GAME_ONLINE = "com.xiaomi.bsgamecenter.gamesdk.action.GAME_ONLINE"

internal const val ACTION_SDK_GAME_OFFLINE = "com.xiaomi.bsgamecenter.gamesdk.action.GAME_OFFLINE"

internal const val PERMISSION_CASE_STATE = "com.xiaomi.bsgamecenter.permission.CASE_STATE"
internal const val PERMISSION_ANTI_ADDICTION = "com.xiaomi.bsgamecenter.permission.ANTI_ADDICTION_STATE"
