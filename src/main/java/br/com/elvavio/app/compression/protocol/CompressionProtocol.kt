/*
 * Grades compression readings into verdicts: absolute readings by deviation in either direction,
 * relative readings by lower bounds only.
 */
package br.com.elvavio.app.compression.protocol

import kotlin.math.abs

/** Pressão absoluta: ±5% ok · ±10% atenção · acima disso verificar. */
fun absoluteVerdict(diffPercent: Double): Verdict = when {
    abs(diffPercent) <= 5.0 -> Verdict.GOOD
    // Reached only above 5%, so -7.5 gives WARN and 12 gives CHECK.
    abs(diffPercent) <= 10.0 -> Verdict.WARN
    else -> Verdict.CHECK
}

/** Leitura relativa: >=90% ok · >=80% atenção · abaixo verificar. */
fun relativeVerdict(percent: Double): Verdict = when {
    percent >= 90.0 -> Verdict.OK
    percent >= 80.0 -> Verdict.WARN
    else -> Verdict.CHECK
}
