/*
 * Callback that the drawer adapter calls with the entry the user tapped.
 */
package belvarel.vitaly.zakonohrana.listeners

import belvarel.vitaly.zakonohrana.classes.NavigationClass

interface OnNavigationClickListener {
    fun onClick(navigationClass: NavigationClass)
}
