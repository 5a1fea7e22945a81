/*
 * None of these classes adds anything to AppCompatActivity or sets a content view, so starting one
 * shows an empty window under its title.
 */
package belvarel.vitaly.zakonohrana.activities

import androidx.appcompat.app.AppCompatActivity

// Screens that MainActivity opens; the manifest gives each its title.

class ContentActivity : AppCompatActivity()

class FavoriteActivity : AppCompatActivity()

class HistoryActivity : AppCompatActivity()

class SearchActivity : AppCompatActivity()

class NoteActivity : AppCompatActivity()

class LinksActivity : AppCompatActivity()

class ProductActivity : AppCompatActivity()
