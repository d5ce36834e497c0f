package site.raldenor.companion

/** A resolved address-book match: the display name plus its raw
  * phone number. */
data class ContactMatch(val display: String, val number: String)
