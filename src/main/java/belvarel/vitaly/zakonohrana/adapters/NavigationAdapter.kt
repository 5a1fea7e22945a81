/*
 * Defines the drawer's fixed list of entries and a RecyclerView adapter that shows each entry as
 * an inflated TextView. On a tap, the adapter hands the whole entry to the listener, and the
 * listener's owner decides what to do.
 */
package belvarel.vitaly.zakonohrana.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.zakonohrana.R
import belvarel.vitaly.zakonohrana.classes.NavigationClass
import belvarel.vitaly.zakonohrana.listeners.OnNavigationClickListener

/**
 * The list order is the drawer order, because the adapter indexes this list by position.
 * MainActivity tells entries apart by their number, not by title or position.
 */
fun getNavigationItems(): List<NavigationClass> = listOf(
    NavigationClass(1, "Статьи"),
    NavigationClass(2, "Избранное"),
    NavigationClass(3, "История"),
    NavigationClass(4, "Поиск"),
    NavigationClass(5, "Заметки"),
    NavigationClass(6, "Изменения"),
    NavigationClass(-1, "Настройки"),
    NavigationClass(-2, "Оценить приложение"),
    NavigationClass(-3, "Другие приложения"),
    NavigationClass(-4, "Отключить рекламу")
)

class NavigationAdapter(
    private val items: List<NavigationClass>,
    private val context: Context,
    private val listener: OnNavigationClickListener
) : RecyclerView.Adapter<NavigationAdapter.ViewHolder>() {

    class ViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_navigation, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        /**
         * The listener is set again at every bind, so a recycled view reports the entry now bound
         * to it, not an earlier one.
         */
        holder.title.setOnClickListener { listener.onClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
