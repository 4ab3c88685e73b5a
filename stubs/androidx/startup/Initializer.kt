// Stand-in for androidx.startup's Initializer (served only by Google's repository): the members
// hivecore calls. An app's App Startup, or here the README's example, calls create().
package androidx.startup

import android.content.Context

interface Initializer<T> {
    fun create(context: Context): T

    fun dependencies(): List<Class<out Initializer<*>>>
}
