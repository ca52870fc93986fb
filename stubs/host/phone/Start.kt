/*
 * Starts the phone stand-in (Phone.kt) from the command line: Robolectric runs Session, which
 * boots the app and reads standard input one line at a time until it ends.
 */
package phone

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    System.setProperty("phone.args", args.joinToString("\u0000"))
    val result = JUnitCore.runClasses(Session::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Session {
    @Test
    fun run() {
        val args = System.getProperty("phone.args", "").split('\u0000').filter { it.isNotEmpty() }
        val phone = Phone(args) { synchronized(System.out) { println(it) } }
        System.`in`.bufferedReader().forEachLine(phone::type)
    }
}
