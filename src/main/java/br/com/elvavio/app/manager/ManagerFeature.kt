/*
 * Immutable value pairing a title with a text, compared by both fields.
 */
package br.com.elvavio.app.manager

data class ManagerFeature(val title: String, val text: String)
