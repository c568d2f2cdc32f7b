// Stand-in for the cdac library's SecurePreferences (not served by any registry): the app's private
// preferences, unencrypted.
package com.codingdutchmen.android.cdac.secure

import android.content.Context
import android.content.SharedPreferences

class SecurePreferences(context: Context) :
    SharedPreferences by context.getSharedPreferences("secure_preferences", Context.MODE_PRIVATE)
