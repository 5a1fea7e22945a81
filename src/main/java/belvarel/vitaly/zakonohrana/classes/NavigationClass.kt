package belvarel.vitaly.zakonohrana.classes

/** One entry of the navigation drawer: the number MainActivity acts on and the title it shows. */
class NavigationClass(val number: Int, val title: String)
