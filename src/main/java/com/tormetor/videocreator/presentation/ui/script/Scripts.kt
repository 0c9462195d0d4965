/*
 * Shows a bottom-sheet list of scripts whose source depends on the scriptOption navigation
 * argument: company suggestions, the user's own scripts, or inspiration scripts split into
 * category tabs. Items are read from the activity-scoped SharedSettingsViewModel's uiState. Every
 * emission of that state, and every tab change, calls refreshItems, which reads getItems again.
 * For the inspiration option, tabs are built from the categories with their placeholders filled,
 * the chosen index is kept in viewModel.progress, and it is re-selected after the next layout
 * pass. Tapping a row or its preview opens the script screen with the chosen script, the current
 * title and the option name.
 */
package com.tormetor.videocreator.presentation.ui.script

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.dorderio.core.base.getStringResource
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.fragment.launchFlowOnStarted
import com.dorderio.core.util.ViewProperty
import com.google.android.material.tabs.TabLayout
import com.tormetor.videocreator.R
import com.tormetor.videocreator.component.domain.model.Script
import com.tormetor.videocreator.presentation.viewmodel.SharedSettingsViewModel
import com.tormetor.videocreator.util.NavUtils
import com.tormetor.videocreator.util.fillUserAndCompany
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.flow.collectLatest
import org.koin.androidx.viewmodel.ext.android.activityViewModel

class Scripts : RecyclerFragment<Script>(), DialogScreenContract {
    override val name: String = "Scripts"

    private val viewModel: SharedSettingsViewModel by activityViewModel()

    private val toolbarView by ViewProperty<Toolbar>(this, R.id.toolbar)

    private val tabLayout by ViewProperty<TabLayout>(this, R.id.tl)

    private val titleView by ViewProperty<TextView>(this, R.id.tvTitle)

    private val descriptionView by ViewProperty<TextView>(this, R.id.tvDescription)

    override val layoutId: Int get() = R.layout.dialog_scripts

    override val toolbar: Toolbar get() = toolbarView
    override val dialogContext: Context? get() = context
    override val currentDialog: Dialog? get() = null

    // Navigation arguments of this screen
    private val navArgs: ScriptsArgs by navArgs()

    override val toolbarTitle: String get() = getStringResource(R.string.all_scripts)

    /**
     * For FOR_INSPIRATION the result follows tabLayout's selected position, so it only filters by
     * category once onViewCreated has built and selected the tabs. Any other option yields an
     * empty list.
     */
    override fun loadItems(): List<Script> = when (scriptOptions) {
        ScriptOptions.SUGGESTED_BY_COMPANY -> viewModel.uiState.value.companyScripts
        ScriptOptions.MY_SCRIPTS -> viewModel.uiState.value.myScripts
        ScriptOptions.FOR_INSPIRATION ->
            getScriptsForTab(tabLayout.selectedTabPosition)
        else -> emptyList()
    }

    private fun getCategories(): List<String> = viewModel.uiState.value.categories

    /**
     * Returns the scripts belonging to the given tab index; the first tab holds all scripts.
     */
    fun getScriptsForTab(tabIndex: Int): List<Script> {
        // Index 0 returns every script, not only those of the first category, even though tab 0 is
        // labelled with the first category.
        if (tabIndex == 0) return viewModel.uiState.value.inspirationScripts

        // The tab is mapped back to a category by comparing its shown text with each category
        // after the same fillUserAndCompany substitution used when building the tabs. If
        // userName or companyName differ from the ones used then, nothing matches. In that case
        // category is null and the filter keeps only scripts whose category is null.
        val title = tabLayout.getTabAt(tabIndex)?.getTabTitle()

        val category = getCategories()
            .firstOrNull { category ->
                title == category.fillUserAndCompany(viewModel.userName, viewModel.companyName)
            }

        return viewModel.uiState.value.inspirationScripts.filter {
            it.category == category
        }
    }

    override fun createViewHolder(v: View, viewType: Int) = ScriptViewHolder(v)

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_script

    override fun onViewCreated(savedInstanceState: Bundle?) {
        // Both supertypes define onViewCreated, so each is called explicitly: the list setup
        // first, then the dialog contract's.
        super<RecyclerFragment>.onViewCreated(savedInstanceState)
        onDialogScreenCreated(savedInstanceState)

        observeViewModel()

        titleView.text = scriptOptions.titleFor(viewModel.companyName)
        descriptionView.text = scriptOptions.descriptionRes()?.let { getStringResource(it) }

        tabLayout.isVisible = scriptOptions == ScriptOptions.FOR_INSPIRATION
        // Tabs are built only if categories are already present at view creation. Later uiState
        // emissions only refresh items and never add tabs.
        if (scriptOptions == ScriptOptions.FOR_INSPIRATION && viewModel.uiState.value.categories.isNotEmpty()) {
            viewModel.uiState.value.categories.forEachIndexed { index, category ->
                tabLayout.newTab().also { tab ->
                    tab.customView = LayoutInflater.from(tabLayout.context)
                        .inflate(R.layout.tab_script_category, null)
                        .apply {
                            findViewById<TextView>(R.id.tabTitle).text =
                                category.fillUserAndCompany(viewModel.userName, viewModel.companyName)
                        }

                    // Only the first tab is added as selected. The listener is attached after all
                    // tabs exist, so this selection does not overwrite viewModel.progress with 0.
                    tabLayout.addTab(tab, index == 0)
                }
            }

            tabLayout.addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        // The index is stored in the activity-scoped ViewModel so it outlives this
                        // view and can be restored when the screen is recreated.
                        viewModel.progress = tab?.position ?: 0
                        refresh()
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {}
                    override fun onTabReselected(tab: TabLayout.Tab?) {}
                }
            )

            restoreTabSelection(tabLayout, viewModel.progress)
        }
    }

    override fun onStart() {
        super.onStart()
        onDialogScreenStarted()
    }

    /**
     * No initial refresh is requested here; the list is filled by the uiState collector started in
     * observeViewModel.
     */
    fun doInitialRefresh(): Boolean = false

    override fun onContentEmpty() {

    }

    private fun observeViewModel() {
        launchFlowOnStarted {
            viewModel.uiState.collectLatest {
                refresh()
            }
        }
    }

    override fun onItemClick(v: View, position: Int) {
        // Passes the title currently shown, which is the option's title for the company, and the
        // enum constant's name as a string.
        val action = ScriptsDirections.actionScript(items[position], titleView.text.toString(), scriptOptions.name)
        NavUtils.navigate(findNavController(), action, R.id.scripts)
    }

    // Accessors for the navigation arguments
    val scriptOptions: ScriptOptions
        get() = navArgs.scriptOption


    /**
     * Returns null when the tab, its custom view or the tabTitle TextView is missing.
     */
    fun TabLayout.Tab?.getTabTitle(): String? {
        val tabView = this?.customView?.findViewById<TextView>(R.id.tabTitle)
        return tabView?.text?.toString()
    }

    /**
     * Selection waits for a global layout so the tabs are measured first. The listener removes
     * itself so it runs once. An index outside the tab range, for example 5 with 3 tabs, leaves
     * the current selection as is.
     */
    fun restoreTabSelection(tabLayout: TabLayout, previousSelectedTab: Int) {
        tabLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Unregister the listener
                tabLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // Re-select the tab once the layout is complete
                if (previousSelectedTab >= 0 && previousSelectedTab < tabLayout.tabCount) {
                    tabLayout.getTabAt(previousSelectedTab)?.select()
                }
            }
        })
    }

    inner class ScriptViewHolder(view: View) : RecyclerFragment<Script>.ItemViewHolder(view) {

        /**
         * Views are looked up once, on first use, without synchronisation, so they must only be
         * touched from the UI thread.
         */
        private val nameView by lazy(LazyThreadSafetyMode.NONE) { view.findViewById<TextView>(R.id.tvName) }
        private val scriptView by lazy(LazyThreadSafetyMode.NONE) { view.findViewById<TextView>(R.id.tvScript) }
        val checkView by lazy(LazyThreadSafetyMode.NONE) { view.findViewById<View>(R.id.ivCheck) }
        val previewView by lazy(LazyThreadSafetyMode.NONE) { view.findViewById<View>(R.id.ivPreview) }

        init {
            // The click does nothing when positionOrNull returns null. Otherwise it navigates just
            // like onItemClick.
            previewView.setOnClickListener {
                validItemPosition?.let {
                    val scripts = items
                    val index = it
                    val titleText = titleView.text

                    val action = ScriptsDirections.actionScript(scripts[index], titleText.toString(), scriptOptions.name)
                    NavUtils.navigate(findNavController(), action, R.id.scripts)
                }
            }
        }

        override fun bind(position: Int, item: Script) {
            // A missing formatted name falls back to the generic script label, and a missing body
            // falls back to an empty string.
            nameView.text = item.getFormattedName(viewModel.userName, viewModel.companyName) ?: getStringResource(R.string.script)
            scriptView.text = item.getFormattedScript(viewModel.userName, viewModel.companyName) ?: ""

            // The check mark shows exactly when the script's selected flag is set.
            checkView.isVisible = item.isSelected
        }
    }
}
