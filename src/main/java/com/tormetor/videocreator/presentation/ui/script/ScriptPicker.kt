/*
 * Lists the script categories as options in a two-column grid, keeping only the categories for
 * which the activity-scoped shared settings hold scripts, while "create new" is always kept. Each
 * emission of the shared settings state refreshes the list. Tapping "create new" opens the script
 * creation screen; any other option opens the script list with that option as its argument. Labels
 * depend on the shared settings company name.
 */
package com.tormetor.videocreator.presentation.ui.script

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.dorderio.core.fragment.OptionsScreenFragment
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.launchFlowOnStarted
import com.tormetor.videocreator.R
import com.tormetor.videocreator.presentation.viewmodel.SharedSettingsViewModel
import com.tormetor.videocreator.util.NavUtils
import kotlinx.coroutines.flow.collectLatest
import org.koin.androidx.viewmodel.ext.android.activityViewModel

class ScriptPicker : OptionsScreenFragment<ScriptOptions>() {
    override val name = "Script Picker"

    private val sharedSettings: SharedSettingsViewModel by activityViewModel()

    val titleRes: Int = R.string.video_scripts

    override val spanCount: Int get() = 2

    /**
     * Every view type is bound by the same holder, which writes the label naming the company.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerScreenFragment<ScriptOptions>.ViewHolder = ScriptOptionHolder(v)

    override fun onItemClick(v: View, position: Int) {
        when (items[position]) {
            ScriptOptions.CREATE_NEW ->
                NavUtils.navigateToAction(findNavController(), R.id.action_scriptPicker_to_createScript, R.id.scriptPicker)

            else -> {
                NavUtils.navigateToDirections(findNavController(),
                    dest = ScriptOptionsDirections.actionScriptPickerToScriptList(items[position]),
                    currentDestinationId = R.id.scriptPicker
                )
            }
        }
    }

    fun onBindItem(position: Int, item: ScriptOptions): Int {
        return 0
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        observeViewModel()
    }

    private fun observeViewModel() {
        launchFlowOnStarted {
            // With collectLatest, an emission that arrives while a refresh is still running
            // cancels that refresh and starts a new one.
            sharedSettings.uiState.collectLatest {
                refresh()
            }
        }
    }

    val gravity: Int = Gravity.START or Gravity.CENTER_VERTICAL

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_option_script_picker

    /**
     * The options keep the order from `ScriptOptions.all()`, and CREATE_NEW is always kept, so the
     * list is never empty.
     */
    override fun loadItems(): List<ScriptOptions> =
        ScriptOptions.all().filter { option ->
            when (option) {
                ScriptOptions.SUGGESTED_BY_COMPANY -> sharedSettings.uiState.value.companyScripts.isNotEmpty()
                ScriptOptions.MY_SCRIPTS -> sharedSettings.uiState.value.myScripts.isNotEmpty()
                ScriptOptions.FOR_INSPIRATION -> sharedSettings.uiState.value.inspirationScripts.isNotEmpty()
                ScriptOptions.CREATE_NEW -> true
            }
        }

    inner class ScriptOptionHolder(v: View) : BaseViewHolder(v) {
        override fun bind(position: Int, item: ScriptOptions) {
            super.bind(position, item)
            // The label is rebuilt from the current company name on each bind, so a refresh after a company
            // name change updates the text.
            itemView.findViewById<TextView>(R.id.tvTitle).text = item.getLabel(sharedSettings.companyName)
        }
    }
}
