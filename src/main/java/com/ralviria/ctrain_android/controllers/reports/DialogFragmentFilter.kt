/*
 * Shows a slide-in dialog where the user picks report statuses and a sort order, then passes both
 * back to the hosting ActivityReports. initData restores earlier choices from the argument bundle
 * into selectedFilterList and selectedSort. initViews sets up the toolbar and click listeners,
 * then setViews checks the matching rows, so initData must run before it. onClick keeps
 * selectedFilterList in step with the three checkable status rows. On apply, at least one status
 * is required; the checked sort button's text and the status list go to onFilterSelected, and the
 * dialog closes.
 */
package com.ralviria.ctrain_android.controllers.reports

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Toast
import com.ralviria.ctrain_android.R
import com.ralviria.ctrain_android.bases.BaseDialogFragment
import com.ralviria.ctrain_android.constants.CommonConstants
import com.ralviria.ctrain_android.controllers.commonViews.AdapterOption
import com.ralviria.ctrain_android.dao.SyncDBTransaction
import com.ralviria.ctrain_android.models.Ship
import io.realm.RealmObject

class DialogFragmentFilter : BaseDialogFragment() {

    private lateinit var rvItems: RecyclerView
    private var etSearch: EditText? = null
    private var toolbar: Toolbar? = null
    private var optionType: Int = 0
    private var activityType: Int = 0
    private var parentId: String? = null
    private var shipList: List<Ship>? = null
    private var dbTransaction: SyncDBTransaction<RealmObject>? = null
    private var adapterOption: AdapterOption<*>? = null
    private var statusList: List<String>? = null

    /**
     * Holds the labels of the checked status rows and is created in initData. Each label should
     * appear once, because setViews toggles a row per entry and a repeated label would flip that
     * row back off.
     */
    private lateinit var selectedFilterList: MutableList<String>
    /**
     * Starts from the bundle's "key-sort-by" value and is replaced on apply by the text of the
     * checked sort button.
     */
    private var selectedSort: String? = ""


    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            // Toggling first and then reading isChecked keeps the list in line with the new state:
            // tapping an unchecked row checks it and adds "Item Missing", and tapping it again
            // removes the label.
            R.id.rbMissing -> {
                view!!.findViewById<CheckedTextView>(R.id.rbMissing).toggle()
                val isChecked =
                    view!!.findViewById<CheckedTextView>(R.id.rbMissing).isChecked
                if (isChecked)
                    selectedFilterList.add("Item Missing")
                else
                    selectedFilterList.remove("Item Missing")
            }
            R.id.rbFixingNeeded -> {
                view!!.findViewById<CheckedTextView>(R.id.rbFixingNeeded).toggle()
                val isChecked =
                    view!!.findViewById<CheckedTextView>(R.id.rbFixingNeeded).isChecked
                if (isChecked)
                    selectedFilterList.add("Fixing Needed")
                else
                    selectedFilterList.remove("Fixing Needed")
            }

            R.id.rbInspected -> {
                view!!.findViewById<CheckedTextView>(R.id.rbInspected).toggle()
                val isChecked =
                    view!!.findViewById<CheckedTextView>(R.id.rbInspected).isChecked
                if (isChecked)
                    selectedFilterList.add("Inspected")
                else
                    selectedFilterList.remove("Inspected")
            }
            R.id.btnApplyFilter -> {
                // An empty selection shows a toast and returns early, so the dialog stays open and
                // the activity is not called.
                if(selectedFilterList.isEmpty()){
                    Toast.makeText(activity, getString(R.string.error_status_cannot_be_empty), Toast.LENGTH_SHORT).show()
                    return
                }
                val activity = (activity as ActivityReports?)
                // The four checks run in this order and each overwrites selectedSort, so a later
                // checked button wins. If no button is checked, the value restored from the bundle
                // is kept.
                if(view!!.findViewById<RadioButton>(R.id.rbAscending).isChecked)
                    selectedSort = view!!.findViewById<RadioButton>(R.id.rbAscending).text.toString()
                if(view!!.findViewById<RadioButton>(R.id.rbDescending).isChecked)
                    selectedSort = view!!.findViewById<RadioButton>(R.id.rbDescending).text.toString()
                if(view!!.findViewById<RadioButton>(R.id.rbDateAscending).isChecked)
                    selectedSort = view!!.findViewById<RadioButton>(R.id.rbDateAscending).text.toString()
                if(view!!.findViewById<RadioButton>(R.id.rbDateDescending).isChecked)
                    selectedSort = view!!.findViewById<RadioButton>(R.id.rbDateDescending).text.toString()
                activity!!.onFilterSelected(selectedSort!!, selectedFilterList)
                hideParent()
            }
        }
    }

    override fun initMain() {
        setLayoutId(R.layout.dialog_fragment_filter)
    }

    override fun initData(bundle: Bundle?) {

        dbTransaction = SyncDBTransaction<RealmObject>(
            requireActivity().applicationContext
        )

        selectedFilterList = mutableListOf()
        // Without a bundle, optionType and activityType stay 0, selectedSort keeps its empty
        // default, and no statuses are preselected.
        if (null != bundle) {
            optionType =
                bundle.getInt(CommonConstants.DATA_KEY_OPTION_TYPE, CommonConstants.OPTION_TYPE_PROJECT)
            activityType = bundle.getInt(CommonConstants.DATA_KEY_ACTIVITY)
            selectedSort = bundle.getString("key-sort-by")
            val selectedFilters = bundle.getStringArrayList("selected-filter")
            // A missing or empty "selected-filter" list leaves selectedFilterList empty, so apply
            // is refused until a row is checked.
            if(!selectedFilters.isNullOrEmpty()) {
                selectedFilterList.addAll(selectedFilters)
            }

        }
    }

    override fun initViews(view: View, savedInstanceState: Bundle?) {
        val viewById = view.findViewById<View>(R.id.rlParent)
        // The enter and exit slide animations apply to rlParent rather than to the whole dialog
        // view.
        setViewToAnimate(viewById)
        setAnimationEnter(R.anim.anim_slide_in_right)
        setAnimationExit(R.anim.anim_slide_out_right)
        rvItems = view.findViewById(R.id.rvItems)
        toolbar = view.findViewById(R.id.psToolbar)
        initToolbarListener()
        initListeners()
        setViews()
    }

    private fun setViews(){
        // These labels must equal the sort buttons' texts, because apply stores the button text
        // and passes it back in later. A label that matches no case leaves every sort button
        // unchecked.
        if(!selectedSort.isNullOrEmpty()){
            when(selectedSort){
                "A-Z" -> {
                    view!!.findViewById<RadioButton>(R.id.rbAscending).isChecked = true
                }
                "Z-A" -> {
                    view!!.findViewById<RadioButton>(R.id.rbDescending).isChecked = true
                }
                "Date Modified: Descending" -> {
                    view!!.findViewById<RadioButton>(R.id.rbDateDescending).isChecked = true
                }
                "Date Modified: Ascending" -> {
                    view!!.findViewById<RadioButton>(R.id.rbDateAscending).isChecked = true
                }
            }
        }
        // Each row flips once from its state in the layout for every label in the list, which
        // restores the checks saved on the previous apply.
        selectedFilterList.forEach {
            when(it){
                "Item Missing" -> {
                    view!!.findViewById<CheckedTextView>(R.id.rbMissing).toggle()
                }
                "Fixing Needed" -> {
                    view!!.findViewById<CheckedTextView>(R.id.rbFixingNeeded).toggle()
                }
                "Inspected" -> {
                    view!!.findViewById<CheckedTextView>(R.id.rbInspected).toggle()
                }
            }
        }
    }

    /**
     * Only the status rows and the apply button use this click handler. The sort buttons need no
     * listener because their checked state is read only when apply is pressed.
     */
    private fun initListeners(){
        view!!.findViewById<CheckedTextView>(R.id.rbInspected).setOnClickListener(this)
        view!!.findViewById<CheckedTextView>(R.id.rbMissing).setOnClickListener(this)
        view!!.findViewById<CheckedTextView>(R.id.rbFixingNeeded).setOnClickListener(this)
        view!!.findViewById<Button>(R.id.btnApplyFilter).setOnClickListener(this)
    }
    private fun initToolbarListener() {
        toolbar!!.setNavigationIcon(R.drawable.ic_back_dark)
        // The back arrow closes the dialog without calling onFilterSelected, so the activity's
        // previous filter stays in effect.
        toolbar!!.setNavigationOnClickListener { hideParent() }
    }

    override fun handleCommonAPI(requestCode: Int) {

    }

    override fun handleRefreshToken() {

    }

    override fun hasToolbar(): Boolean {
        return false
    }

    override fun isCustomDialog(): Boolean {
        return true
    }

    companion object {
        /**
         * The bundle becomes the fragment's arguments. initData reads DATA_KEY_OPTION_TYPE,
         * DATA_KEY_ACTIVITY, "key-sort-by" and "selected-filter" from its bundle.
         */
        fun createInstance(data: Bundle?): DialogFragmentFilter {
            val fragment = DialogFragmentFilter()
            fragment.arguments = data
            return fragment
        }
    }


}
