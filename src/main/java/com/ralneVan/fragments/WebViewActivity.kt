/*
 * Shows a web page full-screen. The activity reads a URL, an optional title and a navigation-lock
 * flag from its launch intent and places a WebViewFragment, which does the real work. The fragment
 * loads the URL on its first resume and shows load progress on a bar or on the swipe-refresh
 * spinner. It hands PDF links to an external app and can block in-page navigation. Between
 * onResume and onPause it listens on the default EventBus for reload and back-or-close events.
 * Long-pressing an image stores its URL, asks for storage permissions if they are missing, and on
 * Android Q and later resolves a document-tree root before DownloadFileIntentService receives the
 * URL.
 */
package com.ralneVan.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.balda.flipper.StorageManagerCompat
import com.ralneVan.R
import com.ralneVan.databinding.ActivityWebviewBinding
import com.ralneVan.databinding.FragmentWebviewBinding
import com.ralneVan.events.GoBackOrCloseEvent
import com.ralneVan.events.RefreshPageEvent
import com.ralneVan.services.DownloadFileIntentService
import com.ralneVan.storage.Storage
import com.ralneVan.utils.logd
import com.ralneVan.utils.UI

import java.util.concurrent.Future

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The activity implements OnWebViewFragmentInteractionListener because the nested fragment's
 * onAttach throws for any host context that does not.
 */
class WebViewActivity : AppCompatActivity(), OnWebViewFragmentInteractionListener {

    /**
     * Assigned in onCreate before setContentView, so nothing may read it earlier.
     */
    private lateinit var binding: ActivityWebviewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWebviewBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A launch without the URL extra ends in a RuntimeException. start always puts one, so
        // this only triggers for intents built elsewhere.
        val url = intent.getStringExtra(EXTRA_URL) ?: throw RuntimeException("Missing url parameter!!")
        val title = intent.getStringExtra(EXTRA_TITLE)
        val preventNavigation = intent.getBooleanExtra(EXTRA_PREVENT_NAVIGATION, false)

        // hasSwipeRefresh is not passed, so the fragment gets the default of true and
        // pull-to-refresh stays enabled.
        val fragment = WebViewFragment.newInstance(url, title, preventNavigation)
        val transaction = supportFragmentManager.beginTransaction()

        // The fragment goes into the container with id R.id.fragment in the inflated layout.
        transaction.replace(R.id.fragment, fragment)
        transaction.commit()
    }

    companion object {
        private const val EXTRA_URL = "extra.url"
        private const val EXTRA_TITLE = "extra.title"
        private const val EXTRA_PREVENT_NAVIGATION = "extra.prevent_navigation"

        /**
         * Builds the intent and starts the activity from any Context. The title extra is added
         * only when title is non-null; without it, getStringExtra in onCreate yields null, which
         * newInstance then skips.
         */
        fun start(ctx: Context, url: String, title: String? = null, preventNavigation: Boolean? = false) {
            val intent = Intent(ctx, WebViewActivity::class.java)
            intent.putExtra(EXTRA_URL, url)

            title?.also {
                intent.putExtra(EXTRA_TITLE, it)
            }

            // preventNavigation is nullable here; with the default false the activity reads false,
            // and it also reads false if the extra is missing.
            intent.putExtra(EXTRA_PREVENT_NAVIGATION, preventNavigation)
            ctx.startActivity(intent)
        }

        const val TAG = "WebViewActivity"
    }

    /**
     * Handles the page itself. It implements OnRefreshListener so that a pull on the swipe layout
     * calls onRefresh.
     */
    class WebViewFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {

        /************************************************************************
         * class fields
         */
        private var binding: FragmentWebviewBinding? = null
        /**
         * Set from the host context in onAttach and cleared in onDetach, so it is non-null only
         * while attached.
         */
        private var listener: OnWebViewFragmentInteractionListener? = null
        /**
         * Starts as the argument URL and is then overwritten by shouldOverrideUrlLoading with each
         * navigation target the WebView is allowed to load.
         */
        private lateinit var url: String
        private var title: String? = null
        private var preventNavigation: Boolean = false
        /**
         * Makes onResume call loadUrl only once per fragment instance, so returning from another
         * screen does not reload the page.
         */
        private var firstLoading = true

        /**
         * True from onRefresh until the next onPageFinished. While it is set, the top progress bar
         * stays hidden because the swipe spinner already shows the load.
         */
        private var isSwipeRefreshing: Boolean = false
        private var actionBar: ActionBar? = null
        private var futureGetHtml: Future<*>? = null

        /**
         * Read from the arguments in onCreate and applied to swipeRefresh.isEnabled in
         * onViewCreated.
         */
        private var hasSwipeRefresh: Boolean = true

        // storage & startActivityForResult section
        private lateinit var storageManager: StorageManagerCompat
        /**
         * The image URL picked from the context menu. It is written to saved state because the
         * permission dialog or the folder picker can return after the fragment has been recreated,
         * and both download methods dereference it with !!.
         */
        private var lastImageUrl: String? = null

        /************************************************************************
         * class hooks
         */
        companion object {
            private const val KEY_URL = "key_url"
            private const val KEY_TITLE = "key_title"
            private const val KEY_PREVENT_NAVIGATION = "key_prevent_navigation"
            private const val KEY_HAS_SWIPE_REFRESH = "key_has_swipe_refresh"
            private const val KEY_LAST_IMAGE_URL = "key_last_image_url"

            private const val DEFAULT_PREVENT_NAVIGATION = false
            private const val DEFAULT_HAS_SWIPE_REFRESH = true

            fun newInstance(
                url: String,
                title: String? = null,
                preventNavigation: Boolean = DEFAULT_PREVENT_NAVIGATION,
                hasSwipeRefresh: Boolean = DEFAULT_HAS_SWIPE_REFRESH
            ): Fragment {
                val extras = Bundle()
                extras.putString(KEY_URL, url)
                extras.putBoolean(KEY_PREVENT_NAVIGATION, preventNavigation)
                extras.putBoolean(KEY_HAS_SWIPE_REFRESH, hasSwipeRefresh)

                // Null or empty titles are not stored; onCreate then reads the fallback "", and
                // onResume leaves the action bar title unchanged.
                if (!title.isNullOrEmpty()) {
                    extras.putString(KEY_TITLE, title)
                }

                val fragment = WebViewFragment()
                fragment.arguments = extras

                return fragment
            }

            const val TAG = "WebViewFragment"

            /**
             * Request code that links startActivityForResult in checkAndDownloadImage to the
             * branch in onActivityResult.
             */
            private const val REQUEST_MEMORY_ACCESS = 30
        }

        /************************************************************************
         * fragment lifecycle
         */
        override fun onAttach(context: Context) {
            super.onAttach(context)

            // Fails fast with a RuntimeException if the host does not implement the listener
            // interface.
            listener = if (context is OnWebViewFragmentInteractionListener) {
                context
            } else {
                throw RuntimeException("$context must implement OnFragmentInteractionListener");
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // storage init
            storageManager = StorageManagerCompat(requireContext())
            // Restores the pending image URL after recreation; on a first creation
            // savedInstanceState is null, so lastImageUrl stays null.
            lastImageUrl = savedInstanceState?.getString(KEY_LAST_IMAGE_URL)

            // get paramters
            arguments.also {
                // Arguments without KEY_URL throw, because url is lateinit and every later load
                // depends on it.
                if (it != null && it.containsKey(KEY_URL)) {
                    // read parameters
                    url = it.getString(KEY_URL)!!
                    // The "" fallback means title is non-null after this line, and an empty value
                    // counts as "no title" in onResume.
                    title = it.getString(KEY_TITLE, "")
                    preventNavigation = it.getBoolean(KEY_PREVENT_NAVIGATION, DEFAULT_PREVENT_NAVIGATION)
                    hasSwipeRefresh = it.getBoolean(KEY_HAS_SWIPE_REFRESH, DEFAULT_HAS_SWIPE_REFRESH)
                } else throw RuntimeException("Parametro mancante!!")
            }
        }

        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            // Only the pending image URL is saved; the other fields are rebuilt from the arguments
            // in onCreate.
            outState.putString(KEY_LAST_IMAGE_URL, lastImageUrl)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            binding = FragmentWebviewBinding.inflate(inflater, container, false)
            // binding was assigned on the previous line, so the !! cannot fail here.
            return binding!!.root
        }

        @SuppressLint("SetJavaScriptEnabled")
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            // The bar starts hidden and is shown only by onPageStarted.
            binding?.progressBar?.visibility = View.GONE
            binding?.progressBar?.isIndeterminate = true
            binding?.swipeRefresh?.setColorSchemeResources(R.color.primary, R.color.secondary)
            binding?.swipeRefresh?.setOnRefreshListener(this)
            // Disables pull-to-refresh when newInstance was called with hasSwipeRefresh = false.
            binding?.swipeRefresh?.isEnabled = hasSwipeRefresh

            // inizializzo l'action bar della activity genitore
            actionBar = (activity as AppCompatActivity?)?.supportActionBar

            /* WebView configuration */
            binding?.progressBar?.isIndeterminate = false

            // ProgressBar.min exists only from Android O; on older versions the minimum is already
            // 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                binding?.progressBar?.min = 0
            }

            // A max of 100 matches the 0–100 range that onProgressChanged reports, so newProgress
            // can be copied straight into progress.
            binding?.progressBar?.max = 100
            // Both client properties are created when the fragment object is constructed, so they
            // are already set by the time this method runs.
            binding?.webview?.wv?.webViewClient = webViewClient
            binding?.webview?.wv?.webChromeClient = webChromeClient

            // habilita javascript
            binding?.webview?.wv?.settings?.javaScriptEnabled = true
            // configure zoom
            binding?.webview?.wv?.settings?.setSupportZoom(true)
            binding?.webview?.wv?.settings?.builtInZoomControls = true
            binding?.webview?.wv?.settings?.displayZoomControls = false
            // configure resolution
            binding?.webview?.wv?.settings?.useWideViewPort = true
            binding?.webview?.wv?.settings?.loadWithOverviewMode = true

            // mixed content handling
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Compatibility mode lets the WebView decide case by case whether to load insecure
                // subresources on secure pages, instead of always blocking them.
                binding?.webview?.wv?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        }

        override fun onResume() {
            super.onResume()

            // register for context menu
            binding?.webview?.wv?.also { registerForContextMenu(it) }
            // Registration is paired with the unregister in onPause, so events reach the fragment
            // only while it is resumed.
            EventBus.getDefault().register(this)

            if (!title.isNullOrEmpty()) {
                actionBar?.title = title
            }

            // The flag is cleared before the load so that later resumes skip it.
            if (firstLoading) {
                firstLoading = false
                binding?.webview?.wv?.loadUrl(url)
            }
        }

        override fun onPause() {
            // Unregisters before super.onPause, mirroring the registration done after
            // super.onResume.
            EventBus.getDefault().unregister(this)
            binding?.webview?.wv?.also { unregisterForContextMenu(it) }
            super.onPause()
        }

        override fun onDetach() {
            super.onDetach()
            listener = null
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // Dropping the binding releases the views. Every access elsewhere goes through ?. and
            // becomes a no-op once the view is gone.
            binding = null
        }

        /*******************************************************************************************************************************************
         ******************************************* EVENT BUS SECTION *****************************************************************************
         *******************************************************************************************************************************************/
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onRefreshFromActivity(event: RefreshPageEvent) {
            // Reloads the page when a RefreshPageEvent is posted; it runs on the main thread as
            // WebView requires.
            binding?.webview?.wv?.reload()
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onGoBackOrClose(event: GoBackOrCloseEvent) {
            // Goes back in the WebView history when it can; otherwise it finishes the host
            // activity, so a GoBackOrCloseEvent on the first page closes the screen.
            if (binding?.webview?.wv?.canGoBack() == true) {
                binding?.webview?.wv?.goBack()
            } else {
                activity?.finish()
            }
        }

        /*******************************************************************************************************************************************
         ******************************************* WEBVIEWCLIENT & WEBCHROMECLIENT SECTION *******************************************************
         *******************************************************************************************************************************************/
        private val webViewClient: WebViewClient = object : WebViewClient() {

            // Request-based overload called on newer Android versions; the String overload below
            // covers older ones with the same rules.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val reqString = request!!.url.toString()
                logd(TAG, "Url: $reqString")

                // apre i link verso un pdf con un'app esterna
                if (reqString.endsWith(".pdf")) {
                    // The external viewer is started only while the fragment is at least STARTED,
                    // but true is returned in every case, so the WebView never loads the PDF
                    // itself.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(reqString))
                        startActivity(intent)
                    }

                    // interrompi l'evento di caricamento pagina
                    return true
                } else if (preventNavigation) {
                    // interrompi l'evento di navigazione
                    return true
                } else {
                    // Remembers the allowed target. Then super is called, which lets the WebView
                    // load it in place.
                    url = reqString
                }

                return super.shouldOverrideUrlLoading(view, request)
            }

            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    logd(TAG, "Url: $url")

                    // apre i link verso un pdf con un'app esterna
                    if (url.endsWith(".pdf")) {
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(intent)
                        }

                        // interrompi l'evento di caricamento pagina
                        return true
                    } else if (preventNavigation) {
                        // interrompi l'evento di navigazione
                        return true
                    } else {
                        // The qualified name is needed because the url parameter shadows the
                        // fragment's url property here.
                        this@WebViewFragment.url = url
                    }
                }

                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                // During a swipe refresh the spinner already shows progress, so the bar is not
                // shown as well.
                if (!isSwipeRefreshing) {
                    this@WebViewFragment.binding?.progressBar?.visibility = View.VISIBLE
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                if (!isSwipeRefreshing) {
                    this@WebViewFragment.binding?.progressBar?.visibility = View.GONE
                }

                // Every finished page ends a swipe refresh, resetting both the flag and the
                // spinner.
                isSwipeRefreshing = false
                this@WebViewFragment.binding?.swipeRefresh?.isRefreshing = false
            }
        }

        @Suppress("PrivatePropertyName")
        private val webChromeClient: WebChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Feeds the 0–100 load percentage into the bar set up in onViewCreated.
                binding?.progressBar?.progress = newProgress
            }
        }

        override fun onRefresh() {
            // Set before reload so that onPageStarted, triggered by the reload, already sees the
            // flag and keeps the bar hidden.
            isSwipeRefreshing = true
            binding?.webview?.wv?.reload()
        }

        override fun onCreateContextMenu(contextMenu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
            super.onCreateContextMenu(contextMenu, v, menuInfo)
            // Returns without adding items if the view has been destroyed.
            val hitTestResult: WebView.HitTestResult = binding?.webview?.wv?.hitTestResult ?: return
            val type = hitTestResult.type

            // The menu item is offered only for plain images and images inside links.
            if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                contextMenu.setHeaderTitle("Vuoi scaricare l'immagine?")
                contextMenu.add(0, 1, 0, "Scarica").setOnMenuItemClickListener(object : MenuItem.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        // For these hit types, extra holds the image URL. It is read on click,
                        // from the HitTestResult captured when the menu was built.
                        val url = hitTestResult.extra
                        return if (URLUtil.isValidUrl(url)) {
                            lastImageUrl = url
                            // scarica file
                            if (!areExternalStoragePermissionsOk()) {
                                requestExternalStoragePermissions()
                            } else {
                                checkAndDownloadImage()
                            }

                            true
                        } else {
                            Toast.makeText(requireContext(), "Spiacenti, l'immagine non può essere scaricata", Toast.LENGTH_LONG).show()
                            false
                        }
                    }
                })
            }
        }

        /*******************************************************************************************************************************************
         ******************************************* REQUEST PERMISSION SECTION ********************************************************************
         *******************************************************************************************************************************************/
        private fun areExternalStoragePermissionsOk(): Boolean {
            // Check if the read and write permissions have been granted
            val hasWritePermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val hasReadPermission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
            // Both read and write must be granted; either one missing sends the flow to
            // requestExternalStoragePermissions.
            return hasWritePermission == PackageManager.PERMISSION_GRANTED && hasReadPermission == PackageManager.PERMISSION_GRANTED
        }

        /**
         * If the system says a rationale should be shown, a dialog explains it first and its
         * button sends the request. Either path uses request code 321 and only acts while STARTED,
         * so a call made in the background is dropped.
         */
        private fun requestExternalStoragePermissions() {
            // Permission has not been granted and must be requested.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)
            ) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    // Provide an additional rationale to the user. This would happen if the user denied the
                    // request previously, but didn't check the "Don't ask again" checkbox.
                    UI.showOkDialog(requireContext(), R.string.access_storage_rationale, false, DialogInterface.OnClickListener { _, _ ->
                        // Request the permission. The result will be received in onRequestPermissionResult().
                        requestPermissions(
                            arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ), 321
                        )
                    })
                }
            } else {
                // Request the permission. The result will be received in onRequestPermissionResult().
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ), 321
                    )
                }
            }
        }

        /**
         * Only request code 321 is handled; any other code falls through and does nothing.
         */
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)

            when (requestCode) {
                321 -> {
                    // ritorna true se ha accettato tutti i permessi richiesti
                    val res = grantResults.isNotEmpty() && !grantResults.any { result -> result != PackageManager.PERMISSION_GRANTED }

                    if (res) {
                        checkAndDownloadImage()
                    }
                }
            }
        }

        /*******************************************************************************************************************************************
         ******************************************* ACTIVITY RESULT SECTION ***********************************************************************
         *******************************************************************************************************************************************/
        private fun checkAndDownloadImage() {
            // From Android Q the image is saved through a document-tree root; before that,
            // downloadImage hands over only the URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Uses the last folder the user picked, or a fixed default tree URI when none has
                // been stored yet.
                val lastImageSaveUri = Storage.getInstance().lastImageSaveUriString.let {
                    if (it.isNullOrEmpty()) "content://com.android.externalstorage.documents/tree/primary%3ADownload"
                    else it
                }
                val root = storageManager.getRoot(requireContext(), Uri.parse(lastImageSaveUri))

                // The intent only carries the root uri as data, the same form the folder picker
                // returns, so downloadImageQ receives one shape on both paths.
                if (root != null && root.isAccessGranted(requireContext())) {
                    // The Intent is only a carrier for the root URI.
                    val intent = Intent().apply {
                        data = root.uri
                    }
                    downloadImageQ(intent)
                } else {
                    // If access to the root is missing or lost, the folder picker is launched and
                    // the flow continues in onActivityResult; if requireExternalAccess returns
                    // null, nothing happens.
                    storageManager.requireExternalAccess(requireContext())?.also {
                        startActivityForResult(it, REQUEST_MEMORY_ACCESS)
                    }
                }
            } else {
                downloadImage()
            }
        }

        private fun downloadImage() {
            // lastImageUrl was set by the context menu click before any path leads here.
            DownloadFileIntentService.downloadFile(requireContext(), lastImageUrl!!)
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)

            when (requestCode) {
                REQUEST_MEMORY_ACCESS -> {
                    // A cancelled picker or a result without data leaves the stored folder
                    // unchanged and downloads nothing.
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        // imposta il nuovo path di salvataggio
                        Storage.getInstance().lastImageSaveUriString = data.dataString
                        downloadImageQ(data)
                    }
                }
            }
        }

        private fun downloadImageQ(rootIntent: Intent) {
            // The service receives the image URL together with the Intent whose data is the target
            // tree root.
            DownloadFileIntentService.downloadFileQ(requireContext(), lastImageUrl!!, rootIntent)
        }
    }
}
