/*
 * Routes Hive log messages to Android logcat and to registered listeners. Each public call builds
 * a tag and message, then prints it when the debug property, remote logging, or an enable flag
 * plus the level filter allows it. The message is forwarded to listeners whatever the filter says.
 * Listener delivery first hops onto a daemon worker thread, then posts to each listener's own
 * Handler.
 */
package com.prilerex.hivecore

import android.annotation.SuppressLint
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

internal object Logger {
	var logEnable = false
	var coreLogEnable = false
	var remoteLogEnable = false
	/**
	 * Read once on first use; when true, every message is printed regardless of flags or filters.
	 */
	private val debugEnable by lazy {
		isDebugProp()
	}

	/**
	 * The change is logged through printLog before the new filter is stored, so it prints even
	 * when filters would hide it.
	 */
	var logFilter: LogFilter = LogFilter()
		set(value) {
			printLog(LogType.Debug, "HiveCore", "[HiveCore] logFilter core: ${value.coreLog}, service: ${value.serviceLog}")
			field = value
		}

	class LogFilter {
		var coreLog: LogType = LogType.Verbose
		var serviceLog: LogType = LogType.Verbose
	}

	/**
	 * Filters compare ordinals, so declaration order is the severity order; a threshold of None
	 * blocks every level.
	 */
	enum class LogType {
		Verbose,
		Debug,
		Info,
		Warning,
		Error,
		None,
	}


	private val listenerMap = ConcurrentHashMap<OnLoggerListener, Handler>()

	/**
	 * Created and started only on the first event sent while listeners exist.
	 */
	private val logThread by lazy {
		HandlerThread("logWorkerThread").apply {
			this.isDaemon = true
			start()
		}
	}

	// Logger Listener
	fun addListener(listener:OnLoggerListener?, handler:Handler = Handler(Looper.getMainLooper())) {
		// A null listener is ignored; adding the same listener again replaces its Handler.
		listener?.let {
			listenerMap[it] = handler
		}
	}

	fun removeListener(listener:OnLoggerListener?) {
		listener?.let {
			listenerMap.remove(it)
		}
	}

	fun removeAllListener() {
		listenerMap.clear()
	}

	interface OnLoggerListener {
		fun onLogEvent(type:LogType, tag:String, message:String)
	}
	//...Logger Listener

	fun v(message: String?) = v(null, message)

	fun v(tag:String?, message: String?) {
		log(LogType.Verbose, tag, message)
	}

	fun d(message: String?) = d(null, message)

	fun d(tag:String?, message: String?) {
		log(LogType.Debug, tag, message)
	}

	fun i(message:String?) = i(null, message)

	fun i(tag:String?, message:String?) {
		log(LogType.Info, tag, message)
	}

	fun w(message:String?) = w(null, message)

	fun w(tag:String?, message:String?) {
		log(LogType.Warning, tag, message)
	}

	fun e(message:String?) = e(null, message)

	fun e(tag:String?, message:String?) {
		log(LogType.Error, tag, message)
	}

	private fun log(type: LogType = LogType.Debug, tag:String?, message: String? = "(null)") {
		val mTag: String = if (tag.isNullOrBlank()) "Hive" else "Hive/${tag}"
		val mMessage: String = message ?: "(null)"
		// With serviceLog set to Info, a Debug call gives 1 >= 2, which is false, so it prints
		// only under debugEnable or remoteLogEnable.
		val enable = (logEnable || coreLogEnable) && type.ordinal >= logFilter.serviceLog.ordinal
		if (debugEnable || remoteLogEnable || enable)
			printLog(type, mTag, mMessage)
		// Listeners receive every message, even ones the filter kept out of logcat.
		sendLogEvent(type, mTag, mMessage)
	}

	internal fun coreLog(message: String, type: LogType = LogType.Debug) {
		val mTag = "HiveCore"
		val mMessage = "[HiveCore] $message"
		val enable = coreLogEnable && type.ordinal >= logFilter.coreLog.ordinal
		if (debugEnable || remoteLogEnable || enable)
			printLog(type, mTag, mMessage)
		// Listeners always see Verbose here, not the level passed in.
		sendLogEvent(LogType.Verbose, mTag, mMessage)
	}

	fun protocolLog(message:String, type: LogType = LogType.Debug) {
		val mTag = "HiveProtocol"
		val mMessage = "[HiveProtocol] $message"
		val enable = coreLogEnable && type.ordinal >= logFilter.coreLog.ordinal
		if (debugEnable || remoteLogEnable || enable)
			printLog(type, mTag, mMessage)
		sendLogEvent(LogType.Verbose, mTag, mMessage)
	}

	// Splits long messages into chunks of at most MAX_LOG_LENGTH characters
	private fun printLog(type: LogType, logTag:String, message:String) {
		if (message.length > MAX_LOG_LENGTH) {
			message.let { text->
				val length = text.length
				var now = 0
				do {
					val start = now
					// A 7000-character message prints as slices 0–3072, 3072–6144 and 6144–7000.
					now += MAX_LOG_LENGTH
					outputLog(type, logTag, text.slice(start until (if (now < length) now else length)))
				} while (now < length)
			}
		} else {
			outputLog(type, logTag, message)
		}
	}

	private fun outputLog(type: LogType, logTag:String, message:String) {
		when (type) {
			LogType.Verbose -> Log.v(logTag, message)
			LogType.Debug -> Log.d(logTag, message)
			LogType.Info -> Log.i(logTag, message)
			LogType.Warning -> Log.w(logTag, message)
			LogType.Error -> Log.e(logTag, message)
			else -> {}
		}
	}

	private fun sendLogEvent(type: LogType, tag:String, message:String) {
		// Returning early avoids starting logThread when nobody listens.
		if (listenerMap.isEmpty()) return
		Handler(logThread.looper).post {
			runCatching {
				listenerMap.entries.forEach {
					// A failure posting to one Handler does not stop the others; onLogEvent itself
					// runs later, outside this catch.
					runCatching {
						it.value.post { it.key.onLogEvent(type, tag, message) }
					}
				}
			}
		}
	}

	@SuppressLint("PrivateApi")
	internal fun isDebugProp() : Boolean {
		// Reads the hidden SystemProperties API by reflection; any exception is logged and yields
		// false.
		return kotlin.runCatching {
			val clazz = Class.forName("android.os.SystemProperties")
			val value = clazz.getMethod("get", String::class.java, String::class.java)
				.invoke(clazz, "debug.hive.app", "")
			if (Product.appIdentifier == value) {
				Log.d(TAG, "debug.hive.app: ($value) enabled.")
				return@runCatching true
			}
			return@runCatching false
		}.onFailure {
			Log.d(TAG, "debug.hive.app: failed : $it")
		}.getOrDefault(false)
	}


	private const val TAG = "Hive"
	private const val MAX_LOG_LENGTH = 3072
}
