package com.ralneVan.events

/** Posted on back: the visible page goes back in its history, or the activity finishes. */
class GoBackOrCloseEvent
