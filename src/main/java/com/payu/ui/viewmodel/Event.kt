package com.payu.ui.viewmodel

/** A one-off happening posted through a LiveData, with what it carries. */
class Event<out T>(val content: T)
