package com.ralneVan.models

/** One section of the station's site, shown as a tab; read from APP_DATA by Gson. */
data class SectionData(val title: String, val url: String)
