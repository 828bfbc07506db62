/*
 * Reformats an EditText as the user types and reports each result to an InputChangeListener. The
 * field with id etExpiry gets month and year handling: an invalid month clears the text, and a
 * slash is inserted after two digits. Other fields, when separator is not the null character, have
 * whitespace stripped and are regrouped with separators, and the cursor is moved to match. The
 * watcher removes itself before editing the text and adds itself back afterwards, so its own edits
 * do not start afterTextChanged again. previousLength, carried between calls, shows whether the
 * text grew or shrank.
 */
package com.payu.ui.view

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import com.payu.ui.R
import com.payu.ui.model.utils.Utils
import com.payu.ui.view.fragments.InputChangeListener

class InputFormatWatcher(
    _editText: EditText,
    var groupSize: Int,
    var separator: Char,
    var listener: InputChangeListener?
) :
    TextWatcher {
    var editText: EditText? = _editText
    var previousLength = 0
    var isAmex = false
    var lengthBeforeChange = 0
    /**
     * Matches text that starts with 34 or 37 followed by digits; it is checked only for the
     * et_add_card field.
     */
    var amexPattern = "^3[47][\\d]+"
    /**
     * Used for deletions: it acts only when the slash is gone and more than two characters remain,
     * so "1225" becomes "12/25" and "1325" is cleared.
     */
    fun formatExpiryDate(s: Editable) {
        if (s.indexOf("/", 0, true) == -1 && s.length > 2) {
            if (isValidMonth(s.subSequence(0, 2).toString())) {
                val expiry = addExpirySlash(s.toString())
                editText?.setText(expiry)
                editText?.setSelection(expiry.length)
            } else {
                editText?.text?.clear()
            }
        }
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
        // Kept so that afterTextChanged can tell a deletion in the expiry field from an insertion.
        lengthBeforeChange = s?.length ?: 0
    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
    }

    override fun afterTextChanged(s: Editable?) {
        // A null editText, or any id other than etExpiry, takes the grouping path.
        if (editText == null || editText!!.id != R.id.etExpiry) {
            if (s!!.isNotEmpty()) {
                // The null character as separator turns grouping off, and the text is passed on
                // unchanged.
                if (separator != '\u0000') {
                    val originalString = s.toString()
                    /* Remove whitespace */
                    var cleanString = originalString.replace("\\s".toRegex(), "")
                    if (editText?.id == R.id.et_add_card) {
                        isAmex = Regex(amexPattern).matches(cleanString)
                    }
                    // With groupSize 5 and a space separator, "12345678" becomes "1234 5678".
                    val formattedString = groupCardNumber(cleanString)
                    // The cursor is read before setText, which would otherwise move it.
                    var selectionPosition: Int? = editText?.selectionStart
                    editText?.removeTextChangedListener(this)
                    editText?.setText(formattedString)
                    val lengthAfter = formattedString.length

                    /*
                     * Shift the cursor around an inserted or removed separator,
                     * otherwise move it to the end of the text.
                     * */
                    if (selectionPosition != lengthAfter && lengthAfter > 0) {
                        if (isAmex) {
                            // Positions 5 and 12 sit just after the Amex separators at indexes 4
                            // and 11 in "3412 345678 90123", so the cursor steps one place in the
                            // direction the length changed.
                            if (selectionPosition == 5 || selectionPosition == 12) {
                                if (lengthAfter > previousLength) {
                                    selectionPosition = selectionPosition!! + 1
                                } else if (lengthAfter < previousLength) {
                                    selectionPosition = selectionPosition!! - 1
                                }
                            } else if (selectionPosition == 15) {
                                selectionPosition = lengthAfter
                            }
                        } else {
                            /* Step over the separator at a group boundary */
                            if (selectionPosition!! > 0 && selectionPosition % groupSize == 0) {
                                if (lengthAfter > previousLength) {
                                    selectionPosition = selectionPosition + 1
                                } else if (lengthAfter < previousLength) {
                                    selectionPosition = selectionPosition - 1
                                }
                            }
                        }
                        editText?.setSelection(selectionPosition!!)
                    } else {
                        // Reached when the cursor already matches the new length, and it keeps the
                        // cursor at the end.
                        editText?.setSelection(editText!!.text.length)
                    }
                    editText?.addTextChangedListener(this)
                    previousLength = lengthAfter
                    listener?.onInputChanged(formattedString, editText!!.id)
                } else {
                    listener?.onInputChanged(s.toString(), editText!!.id)
                }
            } else {
                // Resetting this on empty text makes the next character count as growth.
                previousLength = 0
                listener?.onInputChanged(s.toString(), editText!!.id)
            }
        } else {
            editText?.removeTextChangedListener(this)
            // A deletion goes through formatExpiryDate, which changes nothing while the slash is
            // still present.
            if ((lengthBeforeChange > 0 && lengthBeforeChange > s!!.length)) {
                formatExpiryDate(s)
            } else {
                // Five characters with an invalid month drop the first two, so "13/25" becomes
                // "/25".
                if (s!!.length == 5) {
                    if (!isValidMonth(s.subSequence(0, 2).toString())) {
                        s.replace(0, 2, "")
                    }
                } else if (s.length == 3) {
                    // A third character adds the slash, so "123" becomes "12/3", while "133" is
                    // cleared.
                    if (isValidMonth(s.subSequence(0, 2).toString())) {
                        val expiry = addExpirySlash(s.toString())
                        editText?.setText(expiry)
                        editText?.setSelection(expiry.length)
                    } else {
                        editText?.text?.clear()
                    }
                } else if ((s.length < 3)) {
                    // "1" and "12" are kept, while "2", "13" and "00" are cleared.
                    if (!isValidMonth(s.toString())) {
                        editText?.text?.clear()
                    }
                }
            }
            // Reports the text as it stands after any edits above, not the original s.
            listener?.onInputChanged(editText?.text.toString(), editText!!.id)
            editText?.addTextChangedListener(this)
        }
        return
    }

    /**
     * A one-digit month must be below 2, a two-digit month from 01 to 12.
     */
    private fun isValidMonth(months: String): Boolean {
        // check whether the month is in numeric format
        return if (Utils.isValidNumberFormat(months)) {
            if (months.length == 1) {
                months.toInt() < 2
            } else if (months.length == 2) {
                months.toInt() in 1..12
            } else {
                false
            }
        } else {
            false
        }
    }

    /**
     * Inserts "/" before the third character only, unless it is one: "1225" and "12/25" become "12/25".
     */
    fun addExpirySlash(expiry: String): String {
        var counter = 0
        return expiry.fold(StringBuilder(), { acc, c ->
            if (counter == 2 && c != '/') {
                acc.append("/")
            }
            counter++
            acc.append(c)
        }).toString()
    }

    /**
     * Returns an empty string when the input is empty or is only the separator. No separator is
     * ever added after the last character.
     */
    fun groupCardNumber(current: CharSequence): String {
        var count = 0
        return if (TextUtils.isEmpty(current) || current.toString()
                .equals(separator.toString(), ignoreCase = true)
        ) {
            ""
        } else current.fold(StringBuilder()) { formattedNumber, c ->
            formattedNumber.append(c)
            count++
            if (isAmex) {
                // Amex numbers are split after the 4th and 10th characters, which gives groups of
                // 4, 6 and 5.
                if (count == 4 || count == 10) {
                    if (count != current.length)
                        formattedNumber.append(separator)
                }
            } else {
                // Other numbers get a separator after every groupSize - 1 characters, so groupSize
                // counts the separator too.
                if (count % (groupSize - 1) == 0) {
                    if (count != current.length)
                        formattedNumber.append(separator)
                }
            }
            formattedNumber
        }.toString()
    }
}
