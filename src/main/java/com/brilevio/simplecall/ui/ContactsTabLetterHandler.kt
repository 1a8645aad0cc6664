/*
 * Handles touches on a letter strip. On each gesture it picks a letter from the finger's vertical
 * position, first at press and then on every event while any pointer stays pressed, and clears the
 * active letter on release. chooseLetter maps the position to a letter and stores it in the shared
 * activeLetter state. It then triggers haptic feedback and launches a scroll of the list to that
 * letter's first row, taken from letterIndex. Because activeLetter also acts as the change check,
 * haptics and scrolling happen only when the chosen letter differs.
 */
package com.brilevio.simplecall.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ContactsTabLetterHandler(
    private val letters: List<Char>,
    private val haptics: HapticFeedback,
    private val scope: CoroutineScope,
    private val activeLetter: MutableState<Char?>,
    private val listState: LazyListState,
    private val letterIndex: Map<Char, Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // With requireUnconsumed = false, a press that another handler already consumed still
            // starts a letter selection.
            val downEvent = awaitFirstDown(requireUnconsumed = false)
            chooseLetter(
                letters = letters,
                height = size.height,
                y = downEvent.position.y,
                haptics = haptics,
                coroutineScope = scope,
                activeLetter = activeLetter,
                listState = listState,
                letterIndex = letterIndex,
            )

            var pointerEvent = awaitPointerEvent()
            while (pointerEvent.changes.any { pointer -> pointer.pressed }) {
                // Only the first change's position is used, while any other pressed pointer just
                // keeps the loop running.
                pointerEvent.changes.firstOrNull()?.let { change ->
                    chooseLetter(
                        letters = letters,
                        height = size.height,
                        y = change.position.y,
                        haptics = haptics,
                        coroutineScope = scope,
                        activeLetter = activeLetter,
                        listState = listState,
                        letterIndex = letterIndex,
                    )
                }
                pointerEvent = awaitPointerEvent()
            }

            // Resetting to null means the next gesture's first letter, even the same letter,
            // triggers haptics and scrolling again.
            activeLetter.value = null
        }
    }
}

// Maps the vertical touch position to a letter and scrolls the list to that letter's first row.
private fun chooseLetter(
    letters: List<Char>,
    height: Int,
    y: Float,
    haptics: HapticFeedback,
    coroutineScope: CoroutineScope,
    activeLetter: MutableState<Char?>,
    listState: LazyListState,
    letterIndex: Map<Char, Int>,
) {
    // Without this guard, an empty list would make coerceIn(0, -1) throw, and a zero height would
    // divide by zero.
    if (letters.isEmpty() || height <= 0) return

    // Example with height 260 and 26 letters: y 135 gives 13.5, which truncates to index 13. y -10
    // gives -1, which clamps to 0, and y 300 gives 30, which clamps to 25.
    val index = ((y / height.toFloat()) * letters.size)
        .toInt()
        .coerceIn(0, letters.lastIndex)
    val letter = letters[index]
    if (activeLetter.value == letter) return

    activeLetter.value = letter
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    coroutineScope.launch {
        // A letter missing from letterIndex scrolls to row 0.
        listState.scrollToItem(letterIndex[letter] ?: 0)
    }
}
