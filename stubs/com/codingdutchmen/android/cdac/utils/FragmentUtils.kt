// Stand-in for the cdac library's FragmentUtils (not served by any registry).
package com.codingdutchmen.android.cdac.utils

import androidx.fragment.app.Fragment

object FragmentUtils {
    /** The nearest parent fragment, else the activity, of that type; null or, when required, an error if none is. */
    fun <T> getParent(fragment: Fragment, type: Class<T>, required: Boolean): T? {
        var parent = fragment.parentFragment
        while (parent != null) {
            if (type.isInstance(parent)) return type.cast(parent)
            parent = parent.parentFragment
        }
        if (type.isInstance(fragment.activity)) return type.cast(fragment.activity)
        check(!required) { "${fragment.javaClass.simpleName} needs a parent that is a ${type.simpleName}" }
        return null
    }
}
