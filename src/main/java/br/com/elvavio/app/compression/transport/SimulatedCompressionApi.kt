/*
 * Stands in for the device by sending each call to a CompressionSimulator, after first advancing
 * the simulator by the clock time that has passed; the responding flag makes the device go silent.
 */
package br.com.elvavio.app.compression.transport

import br.com.elvavio.app.compression.sim.CompressionSimulator

import java.io.IOException

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SimulatedCompressionApi(
    private val sim: CompressionSimulator = CompressionSimulator(),
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 }
) : CompressionApi {

    // When this is false, each call waits about one more second and then throws IOException
    // without touching the simulator.
    @Volatile var responding: Boolean = true
    // Lets only one call at a time advance time and run its request, so elapsed time is never
    // counted twice.
    private val lock = Mutex()
    // Set when the object is built, so the first call catches up on all the time since
    // construction.
    private var last: Long = clock()

    private suspend fun <T> call(block: (CompressionSimulator) -> T): T {
        delay(25)
        if (!responding) {
            delay(1000)
            throw IOException("Sem resposta do aparelho")
        }
        // Avança a simulação pelo tempo real decorrido (em passos de ≤50 ms).
        lock.withLock {
            val now = clock()
            // For example, 120 ms elapsed gives ticks of 50, 50 and 20, while zero or negative
            // elapsed time gives no tick.
            var remaining = now - last
            last = now
            while (remaining > 0) {
                val step = minOf(remaining, 50L)
                sim.tick(step)
                remaining -= step
            }
            return block(sim)
        }
    }

    override suspend fun get(path: String) = call { it.get(path) }

    override suspend fun post(path: String, params: Map<String, String>) =
        call { it.post(path, params) }
}
