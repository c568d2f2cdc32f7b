package com.fendevo.android.core.model

import java.io.Serializable

/**
 * An entry of the app's menu that opens a list; its extras tune the list, such as its "layout".
 */
class MenuEntry(val extras: HashMap<String, String?>) : Serializable
