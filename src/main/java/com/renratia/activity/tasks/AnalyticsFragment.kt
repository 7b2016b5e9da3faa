package com.renratia.activity.tasks

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renratia.Logging
import com.renratia.R
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.utils.RemoteConfigManager

/**
 * A [Fragment] that runs the analytics start-up flow.
 * Activities that host this fragment must implement the
 * [OnFragmentResultListener] interface to receive the result.
 * Use the [AnalyticsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AnalyticsFragment : Fragment() {
    private var mListener: OnFragmentResultListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_license, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val packageName = requireActivity().packageName
        if (packageName.contains("tocalifeworld")) {
            // for tocalifeworld, we don't need to init analytics
            onComplete()
            return
        }

        // If we're returning back to this activity after having already
        // gone through analytics initialization, we simply forward a
        // completion event.
        val commingActivity = activity
        val commingIntent = commingActivity?.intent
        val skipInit = commingActivity != null && commingIntent != null &&
                commingIntent.getBooleanExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, false)
        if (skipInit) {
            Logging.logWarning(TAG, "Analytics already gone through initialization phase. Call onComplete")
            onComplete()
            return
        }

        if (context?.packageName.equals("com.UnityTestRunner.UnityTestRunner")) {
            // This only runs on unity test runner builds, which skip the analytics startup.
            Logging.log(TAG, "This is a unity test runner build. Will skip initialising analytics.")
            onComplete()
        } else {
            // if firebase Remote Config has already initialized and synced, call onComplete
            if (RemoteConfigManager.getInstance(this.requireActivity().application).hasSyncedWithCloud) {
                Logging.logWarning(TAG, "remote config has already initialized and synced. Call onComplete()")
                onComplete()
                return
            }

            // skip the analytics flow on amazon builds
            if (requireActivity().packageName.contains("amazon")) {
                Logging.log(TAG, "Amazon build detected — skipping Firebase flow")
                onComplete()
                return
            }

            val analyticsTool = AnalyticsTool.newInstance(requireActivity())
            analyticsTool.defaultAnalyticsFlow(
                listener = object : AnalyticsResultListener {
                    override fun onComplete() {
                        this@AnalyticsFragment.onComplete()
                        analyticsTool.removeAnalyticsResultListener()
                    }
                }
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentResultListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    private fun onComplete() {
        Logging.logWarning(TAG, "AnalyticsComplete")
        mListener?.onFragmentComplete(AnalyticsComplete())
    }

    companion object {
        val TAG: String = AnalyticsFragment::class.java.simpleName


        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment AnalyticsFragment.
         */
        fun newInstance(): AnalyticsFragment {
            val fragment = AnalyticsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
