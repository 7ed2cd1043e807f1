/*
 * Lists app entries from a Firestore collection, shows the version of each that is installed on
 * the device, downloads a chosen APK through DownloadManager and hands it to the system installer.
 * onViewCreated binds the views, registers a download-complete receiver and starts the first
 * fetch. download(), the DownloadClickListener callback registered with the adapter, may first ask
 * for storage permission, then enqueues the file and shows a blocking dialog. When the broadcast
 * for the stored download id arrives, the fragment either installs at once or saves the uri and
 * type to SharedPreferences and opens the unknown-sources settings, so that a later onViewCreated
 * can resume the install.
 */
package com.weltavex.waupdater.fragment

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.weltavex.waupdater.ASKED_PERMISSIONS
import com.weltavex.waupdater.DownloadClickListener
import com.weltavex.waupdater.MainActivity
import com.weltavex.waupdater.MyApplication
import com.weltavex.waupdater.ProgressListener
import com.weltavex.waupdater.R
import com.weltavex.waupdater.SHARED_PREF
import com.weltavex.waupdater.SHARED_TYPE
import com.weltavex.waupdater.SHARED_URI
import com.weltavex.waupdater.adapter.MainRecyclerAdapter
import com.weltavex.waupdater.model.WhatsAppInfo
import com.weltavex.waupdater.utils.Utils
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import com.google.gson.Gson

import org.json.JSONObject

class MainFragment : Fragment(), DownloadClickListener {

    companion object {
        /**
         * Sent with the storage permission request and matched in onRequestPermissionsResult.
         */
        const val REQUEST_CODE_EXTERNAL_STORAGE = 100
        const val TAG = "MyTag"

        @JvmStatic
        fun newInstance() = MainFragment()
    }

    /**
     * Built in onViewCreated, shown when a download is enqueued and dismissed only by the download
     * receiver.
     */
    private lateinit var dialog: AlertDialog
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var recyclerView: RecyclerView
    private lateinit var rectangularAdView: AdManagerAdView
    private lateinit var progressListener: ProgressListener
    private lateinit var downloadManager: DownloadManager
    private val mainRecyclerAdapter = MainRecyclerAdapter()
    /**
     * Id of the most recent enqueue. A second download overwrites it, so the completion broadcast
     * of the first one is then ignored.
     */
    private var apkDownloadId = 0L
    /**
     * Kept because onRequestPermissionsResult gets no URL, and it must restart the download after
     * the grant.
     */
    private var downloadFileUrl = ""
    private lateinit var btnMoreApps: Button
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var txtNoData: TextView
    val db = Firebase.firestore
    /**
     * Reused across fetches: cleared and refilled on each successful query, then handed to the
     * adapter.
     */
    private var list = ArrayList<WhatsAppInfo>()
    private var listPackages = listOf<PackageInfo>()

    /**
     * Receives the installer's result. The pending-install flag is cleared for any result code, so
     * onViewCreated will not retry. RESULT_OK refetches so the installed versions refresh,
     * RESULT_FIRST_USER shows a failure dialog, and other codes such as a cancel only clear the
     * flag.
     */
    private val activityResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            Log.d(TAG, "OnActivityResult: resCode : ${result.resultCode}")
            sharedPreferences.edit().putBoolean(ASKED_PERMISSIONS, false).apply()
            if (result.resultCode == Activity.RESULT_OK) {
                getDataFromFirebase()
            } else if (result.resultCode == Activity.RESULT_FIRST_USER) {
                AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.install_failed))
                    .setMessage(getString(R.string.install_failed_message))
                    .setNeutralButton(R.string.okay) { dialog, _ -> dialog.dismiss() }
                    .create()
                    .show()
            }
        }

    private var downloadBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The !! throws if the broadcast arrives without an intent.
            val id = intent!!.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // DownloadManager broadcasts completion for every download, so only the id enqueued
            // here is handled.
            if (id == apkDownloadId) {
                //Download complete
                dialog.dismiss()

                // Exceptions here, such as from requireContext() once the fragment is detached,
                // end in a short toast instead of a crash.
                try {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.install_message),
                        Toast.LENGTH_LONG
                    ).show()
                    val uri = downloadManager.getUriForDownloadedFile(id)
                    val type = downloadManager.getMimeTypeForDownloadedFile(id)
                    // True only once the user has allowed this app to install packages.
                    if (requireContext().packageManager.canRequestPackageInstalls()) {
                        installPackage(uri, type)
                    } else {
                        // Installs in onViewCreated once the user comes back with the permission.
                        sharedPreferences.edit().putBoolean(ASKED_PERMISSIONS, true)
                            .putString(SHARED_URI, uri.toString()).putString(SHARED_TYPE, type).apply()
                        // Opens the unknown-sources settings page for this package. The install
                        // then waits for the stored uri and type.
                        askInstallPackagePermission(requireActivity())
                    }
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), "Something went wrong", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rectangularAdView = view.findViewById(R.id.mainAdView)
        btnMoreApps = view.findViewById(R.id.btnMoreApps)
        recyclerView = view.findViewById(R.id.recyclerItems)
        txtNoData = view.findViewById(R.id.txtNoData)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)

        // Throws ClassCastException if the host activity is not MainActivity.
        progressListener = requireActivity() as MainActivity

        sharedPreferences = requireContext().getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
        downloadManager = requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        val hasAskedPermission = sharedPreferences.getBoolean(ASKED_PERMISSIONS, false)

        // Resumes an install that was waiting for permission, but only on API 30 and above
        // (SDK_INT > Q), and only if the user has granted it. On API 29 this branch is skipped
        // even when the flag is set.
        if (hasAskedPermission && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (requireContext().packageManager.canRequestPackageInstalls()) {
                val mUri = Uri.parse(sharedPreferences.getString(SHARED_URI, ""))
                // The template gives a non-null String for installPackage's type parameter.
                val mType = "${sharedPreferences.getString(SHARED_TYPE, "")}"
                installPackage(mUri, mType)
            }
        }

        recyclerView.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = mainRecyclerAdapter
        // Routes the adapter's download clicks to download() below.
        mainRecyclerAdapter.setDownloadListener(this)

        getDataFromFirebase()

        // Registered on the activity and unregistered in onDestroy through requireContext(), which
        // is that same activity.
        requireActivity().registerReceiver(
            downloadBroadcastReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )

        // Inflated with a null root because the AlertDialog provides the parent.
        val v = LayoutInflater.from(requireContext())
            .inflate(R.layout.layout_downloading_dialog, null)

        // Not cancelable, so the user cannot close it while the download runs.
        dialog = AlertDialog.Builder(requireContext())
            .setView(v)
            .setCancelable(false)
            .create()

        swipeRefreshLayout.setOnRefreshListener {
            getDataFromFirebase()
        }

        btnMoreApps.setOnClickListener {
            rectangularAdView.destroy()
            // Navigates only from mainFragment. A second quick tap after navigation has started
            // would otherwise try an action the new destination lacks.
            if (findNavController().currentDestination!!.id == R.id.mainFragment) {
                findNavController().navigate(R.id.action_mainFragment_to_moreAppsFragment)
            }
        }
    }

    /**
     * Reloads the whole list from Firestore and resets the ad. It is called on view creation, on
     * swipe-to-refresh and after a successful install.
     */
    private fun getDataFromFirebase() {

        // The ad is destroyed and re-initialised on every fetch.
        rectangularAdView.destroy()

        val adsHelper = MyApplication.adsHelper
        adsHelper.initAds(rectangularAdView)
        progressListener.showHideProgress(true)

        // The swipe spinner stops at once. The activity's progress indicator covers the wait.
        swipeRefreshLayout.isRefreshing = false

        db.collection("version_info").get()
            .addOnSuccessListener { result ->
                list.clear()
                try {
                    val pm = requireContext().packageManager
                    for (document in result) {
                        val data = document.data
                        val map = mutableMapOf<String, Any>()
                        map.putAll(data)

                        // The document map goes to JSON and then through Gson, so the document
                        // keys must match WhatsAppInfo's field names.
                        val jsonObject = JSONObject(map).toString()

                        val obj = Gson().fromJson(jsonObject, WhatsAppInfo::class.java)
                        Log.d(TAG, "Obj = $obj")

                        // Only entries with active == true are kept. Entries where it is false or
                        // null are skipped.
                        if (obj.active == true) {
                            var packageInfo: PackageInfo? = null
                            try {
                                // getPackageInfo throws when the package is not installed, and
                                // also for a null name turned into "". Either case leaves
                                // installedVersion null.
                                packageInfo = pm.getPackageInfo(
                                    obj.package_name ?: "",
                                    PackageManager.GET_META_DATA
                                )
                            } catch (e: Exception) {
                                // Package is not installed
                            }

                            if (packageInfo != null) {
                                obj.installedVersion = packageInfo.versionName
                            } else {
                                obj.installedVersion = null
                            }

                            list.add(obj)

                            // Subscribes to an FCM topic named after the document id. This repeats
                            // on every refresh for each active entry.
                            Firebase.messaging.subscribeToTopic(document.id)
                        }

                    }

                    // list is never null, so this acts as isEmpty(). When it is empty the adapter
                    // is not updated and keeps its old items, hidden.
                    if (list.isNullOrEmpty()) {
                        txtNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        txtNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        mainRecyclerAdapter.updateList(list)
                    }

                    progressListener.showHideProgress(false)

                } catch (e: Exception) {
                    // Ends the progress indicator even if parsing or requireContext() fails
                    // partway through the loop.
                    Log.e(TAG, "getDataFromFirebase: ${e.message}", e)
                    progressListener.showHideProgress(false)
                }


            }
            .addOnFailureListener { exception ->
                Log.w(TAG, "Error getting documents.", exception)
                // requireContext() throws if the fragment has detached before the query fails, so
                // it is guarded.
                try {
                    Toast.makeText(
                        requireContext(),
                        "Something Went Wrong. Please try again later...",
                        Toast.LENGTH_SHORT
                    ).show()
                    progressListener.showHideProgress(false)
                } catch (e: Exception) {
                    Log.e(TAG, "getDataFromFirebase: ${e.message}", e)
                }
            }

    }

    override fun download(fileUrl: String, title: String) {
        downloadFileUrl = fileUrl

        // Below API 29, writing to the public Downloads directory needs WRITE_EXTERNAL_STORAGE.
        // From API 29 on, the download is enqueued directly.
        if (isVersionPieOrLower(requireContext())) {

            if (!checkPermissions(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                askStoragePermission(requireActivity())
            } else {
                downloadWhatsappPackage(requireContext(), fileUrl)
            }

        } else {
            downloadWhatsappPackage(requireContext(), fileUrl)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.toolbar_menu, menu)
        Utils.setLogInOrOutMenuItem(menu, sharedPreferences, resources)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.moreAppsMenu -> {
                rectangularAdView.destroy()
                if (findNavController().currentDestination!!.id == R.id.mainFragment) {
                    findNavController().navigate(R.id.action_mainFragment_to_moreAppsFragment)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns true for API 28 and below.
     */
    private fun isVersionPieOrLower(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    }

    private fun checkPermissions(context: Context, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun askStoragePermission(activity: Activity) {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Asks for the permission with request code 100.
        activity.requestPermissions(permissions, REQUEST_CODE_EXTERNAL_STORAGE)
    }

    private fun askInstallPackagePermission(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.fromParts("package", activity.packageName, null)
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // grantResults is empty when the request is interrupted. Only index 0 is checked because
        // only one permission is asked for.
        if (requestCode == REQUEST_CODE_EXTERNAL_STORAGE && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            downloadWhatsappPackage(requireContext(), downloadFileUrl)
        }
    }

    private fun downloadWhatsappPackage(context: Context, url: String) {
        // This is the extension taken from the URL, not a MIME type, and it is passed as
        // guessFileName's mimeType argument.
        val type = MimeTypeMap.getFileExtensionFromUrl(url)
        var fileName = URLUtil.guessFileName(url, null, type)
        // Inserts the current time in milliseconds before the last dot, so repeat downloads get
        // distinct names. For example, "app.apk" at millis 123456 becomes "app123456.apk". A name
        // with no dot is left unchanged.
        fileName = fileName.replace(Regex("\\.(?=[^.]*$)"), "${System.currentTimeMillis()}.")
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)

        // The returned id is what the receiver compares against.
        apkDownloadId = downloadManager.enqueue(request)
        dialog.show()
    }

    private fun installPackage(uri: Uri, type: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, type)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        // Asks the installer to report a result code back to activityResult.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
        activityResult.launch(intent)
    }

    override fun onDestroy() {
        requireContext().unregisterReceiver(downloadBroadcastReceiver)
        rectangularAdView.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        rectangularAdView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // The ad view is recreated on each resume, after onPause paused it.
        rectangularAdView.destroy()

        val adsHelper = MyApplication.adsHelper
        adsHelper.initAds(rectangularAdView)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        val item = menu.findItem(R.id.moreAppsMenu)
        // The menu item uses a custom action view, whose clicks do not reach onOptionsItemSelected
        // on their own, so they are forwarded here.
        val view: FrameLayout = item.actionView as FrameLayout
        view.setOnClickListener { onOptionsItemSelected(item) }
        super.onPrepareOptionsMenu(menu)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Logs a screen_view event with this fragment's simple and full class names each time it
        // attaches.
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, this@MainFragment::class.java.simpleName)
            param(FirebaseAnalytics.Param.SCREEN_CLASS, this@MainFragment::class.java.name)
        }
    }
}
