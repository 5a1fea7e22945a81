package belvarel.vitaly.zakonohrana.classes

import java.util.Date

/** The law's current edition: its short name, the date of its last change and that change's entry into force. */
class ActualClass(val shortName: String, val dateChange: Date, val dateEnter: Date)
