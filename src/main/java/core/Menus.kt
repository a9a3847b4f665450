package core

import android.os.Handler
import components.MenuHoverListener

/** A cascading popup: the menus it shows, in order, and the handler that runs their hovers. */
class CascadingPopup(val handler: Handler) {
    val showingMenus = ArrayList<MenuInfo>()
}

class MenuInfo(val menu: MenuModel)

/** A menu shown in [popup]. */
class MenuModel(val popup: CascadingPopup)

class MenuEntry(val enabled: Boolean, val subMenu: MenuModel? = null)

/** Closes the next showing menu, if any, and opens [entry]'s sub-menu when it is enabled and has one. */
class HoverRunnable(val listener: MenuHoverListener, val nextInfo: MenuInfo?, val entry: MenuEntry, val menu: MenuModel?) : Runnable {
    override fun run() {
        // Removal uses the closed menu's own popup list; a null nextInfo closes nothing.
        nextInfo?.let { it.menu.popup.showingMenus.remove(it) }
        val subMenu = entry.subMenu
        // Closing comes before opening, so a hover swaps menus; disabled entries and entries
        // without a sub-menu only close.
        if (entry.enabled && subMenu != null) subMenu.popup.showingMenus.add(MenuInfo(subMenu))
    }
}
