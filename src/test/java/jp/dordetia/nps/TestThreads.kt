package jp.dordetia.nps

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Runs the block on a worker thread, as the app runs its database work (Room refuses the main thread). */
fun <T> offMain(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }
