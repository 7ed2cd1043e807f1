/*
 * Lists other apps stored in the Firestore "more_apps" collection, shows a rectangular ad, and
 * opens an app's link when the adapter reports a click. onViewCreated binds the views, takes the
 * hosting MainActivity as the progress listener, and starts the load. The query's success callback
 * turns each document into a MoreAppsInfo, keeps only active entries, marks whether each one is
 * installed, and then shows either the list or the empty-state text. The pause, resume and destroy
 * callbacks rely on rectangularAdView having been assigned in onViewCreated.
 */
package com.weltavex.waupdater.fragment

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.weltavex.waupdater.DownloadClickListener
import com.weltavex.waupdater.MainActivity
import com.weltavex.waupdater.MyApplication
import com.weltavex.waupdater.ProgressListener
import com.weltavex.waupdater.R
import com.weltavex.waupdater.adapter.MoreAppsRecyclerAdapter
import com.weltavex.waupdater.model.MoreAppsInfo
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import org.json.JSONObject

class MoreAppsFragment : Fragment(), DownloadClickListener {

    private lateinit var rectangularAdView: AdManagerAdView
    private lateinit var progressListener: ProgressListener
    private val moreAppsAdapter = MoreAppsRecyclerAdapter()
    private lateinit var recyclerView: RecyclerView
    val db = Firebase.firestore
    private lateinit var txtNoData: TextView
    companion object {
        const val TAG = "MoreAppsFragment"

        @JvmStatic
        fun newInstance() = MoreAppsFragment()
    }


    private var list = ArrayList<MoreAppsInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(false)
        // Registers this fragment with the adapter, so clicks on list items come back through
        // download().
        moreAppsAdapter.setDownloadListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_more_apps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rectangularAdView = view.findViewById(R.id.moreAppsAdView)
        // Throws ClassCastException if the host activity is not a MainActivity.
        progressListener = requireActivity() as MainActivity

        recyclerView = view.findViewById(R.id.recyclerMoreApps)
        txtNoData = view.findViewById(R.id.txtNoData)
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = moreAppsAdapter

        getDataFromFirebase()

    }

    private fun getDataFromFirebase() {
        rectangularAdView.destroy()
        val adsHelper = MyApplication.adsHelper
        adsHelper.initAds(rectangularAdView)

        progressListener.showHideProgress(true)

        // Emptying the shared list first stops a repeated load from adding the same entries twice.
        list.clear()
        db.collection("more_apps")
            .get()
            .addOnSuccessListener { result ->
                try {
                    val packageManager = requireContext().packageManager
                    result.forEach { document ->
                        val mapData = document.data.toMutableMap()
                        val jsonObject = JSONObject(mapData)
                        val json = jsonObject.toString()
                        val dataModel = Gson().fromJson(json, MoreAppsInfo::class.java)
                        Log.d(TAG, "Obj = $dataModel")
                        if (dataModel.active) {
                            var info: PackageInfo? = null
                            try {
                                // getPackageInfo throws when the package is not installed, which
                                // leaves info null. A missing package_name is looked up as an
                                // empty string.
                                info = packageManager.getPackageInfo(dataModel.package_name ?: "", PackageManager.GET_META_DATA)
                            } catch (e: Exception) {
                                // Package not installed
                            }
                            // For example, an active entry whose package lookup succeeded is
                            // flagged as installed and still added to the list.
                            dataModel.isInstalled = info != null
                            list.add(dataModel)
                        }
                    }
                    // The list is empty when the collection has no documents or none of them is
                    // active. In that case the empty-state text replaces the recycler.
                    if (list.isNullOrEmpty()){
                        txtNoData.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        txtNoData.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                        moreAppsAdapter.updateList(list)
                    }
                    progressListener.showHideProgress(false)
                } catch (e: Exception){
                    Log.e(TAG, "getDataFromFirebase: ${e.message}", e)
                    progressListener.showHideProgress(false)
                }
            }
            .addOnFailureListener { exception ->
                Log.w(TAG, "Error getting documents.", exception)
                // Guarded because requireContext throws if the query fails after the fragment has
                // been detached.
                try {
                    Toast.makeText(requireContext(), "Something Went Wrong. Please try again later...", Toast.LENGTH_SHORT).show()
                    progressListener.showHideProgress(false)
                } catch (e: Exception){
                    Log.e(TAG, "getDataFromFirebase: ${e.message}", e)
                }
            }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Logs a screen-view event when the fragment attaches, using the class's simple name as
        // the screen name and its full name as the screen class.
        Firebase.analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW) {
            param(FirebaseAnalytics.Param.SCREEN_NAME, this@MoreAppsFragment.javaClass.simpleName)
            param(
                FirebaseAnalytics.Param.SCREEN_CLASS,
                this@MoreAppsFragment.javaClass.name
            )
        }
    }

    /**
     * Hands fileUrl to any app that can view it. If no app can handle the URI, startActivity
     * throws and a toast is shown.
     */
    override fun download(fileUrl: String, title: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(fileUrl)
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Something went wrong.. Please try again.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroy() {
        rectangularAdView.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        // The ad is paused before super.onPause, and in onResume it is resumed only after
        // super.onResume.
        rectangularAdView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        rectangularAdView.resume()
    }
}
