package com.ralneVan

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.google.android.material.tabs.TabLayoutMediator
import com.ralneVan.databinding.ActivityMainBinding
import com.ralneVan.events.GoBackOrCloseEvent
import com.ralneVan.events.RefreshPageEvent
import com.ralneVan.fragments.OnWebViewFragmentInteractionListener
import com.ralneVan.fragments.WebViewActivity

import org.greenrobot.eventbus.EventBus

/** The app's start: one tab a section, each a WebViewFragment, and the drawer with the contact page. */
class MainActivity : AppCompatActivity(), OnWebViewFragmentInteractionListener {

    private lateinit var binding: ActivityMainBinding
    private lateinit var drawerToggle: ActionBarDrawerToggle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        drawerToggle = ActionBarDrawerToggle(this, binding.drawerLayout, R.string.drawer_open, R.string.drawer_close)
        binding.drawerLayout.addDrawerListener(drawerToggle)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        drawerToggle.syncState()

        val sections = MeteoApplication.sectionsData
        binding.pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = sections.size
            override fun createFragment(position: Int): Fragment =
                WebViewActivity.WebViewFragment.newInstance(sections[position].url, sections[position].title)
        }
        TabLayoutMediator(binding.tabs, binding.pager) { tab, position -> tab.text = sections[position].title }.attach()

        binding.tvAppVersion.text = BuildConfig.VERSION_NAME

        binding.navigationView.setNavigationItemSelectedListener { item ->
            binding.drawerLayout.closeDrawer(GravityCompat.START)
            if (item.itemId == R.id.menu_contact_us) {
                WebViewActivity.start(this, MeteoApplication.contactUsUrl, item.title?.toString())
            }
            true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true
        }
        if (item.itemId == R.id.menu_refresh) {
            EventBus.getDefault().post(RefreshPageEvent())
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            // the visible page goes back in its history, or finishes this activity
            EventBus.getDefault().post(GoBackOrCloseEvent())
        }
    }
}
