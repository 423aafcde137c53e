/*
 * Connection screen states: idle, working with progress text, waiting manual, or titled problem.
 */
package br.com.elvavio.app.core.link

sealed interface ConnectUi {
    data object Idle : ConnectUi

    data class Working(val text: String) : ConnectUi

    data object WaitingManual : ConnectUi

    data class Problem(
        val title: String,
        val text: String,
    ) : ConnectUi
}
