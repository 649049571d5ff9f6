package com.ralneVan.events

/** Posted by the main activity: the visible page reloads. */
class RefreshPageEvent
