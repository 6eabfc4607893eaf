package com.dorrevia.keyboard

import android.accessibilityservice.AccessibilityService
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Places the bubble's text into the focused field. It reads nothing on its own: only insert(),
 * called when a dictation is finished, looks for the focused editable field.
 */
class VoxAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** Puts [text] after what the focused field holds. False when no editable field has focus. */
    private fun insertText(text: String): Boolean {
        val field = focusedField(rootInActiveWindow) ?: return false
        val current = if (field.isShowingHintText) "" else field.text?.toString().orEmpty()
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, current + text)
        }
        return field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    private fun focusedField(node: AccessibilityNodeInfo?): AccessibilityNodeInfo? {
        if (node == null) return null
        if (node.isFocused && node.isEditable) return node
        for (i in 0 until node.childCount) focusedField(node.getChild(i))?.let { return it }
        return null
    }

    companion object {
        @Volatile private var instance: VoxAccessibilityService? = null

        /** False when the service is off or nothing editable has focus. */
        fun insert(text: String): Boolean = instance?.insertText(text) ?: false
    }
}
