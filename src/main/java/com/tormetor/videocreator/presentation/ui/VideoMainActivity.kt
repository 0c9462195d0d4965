/*
 * Hosts the video-creation screen. Before inflating its layout it applies a locale, then seeds the
 * shared settings view model with company, user, product and script data. Each value comes from
 * the saved instance state first and falls back to the settings held by ProManager. initPresenter
 * then replaces ProManager.settings with a SettingsPresenter built from those settings and both
 * view models, keeping the earlier settings in a field. onSaveInstanceState writes the keys that
 * onCreate and resolveLocale read. onDestroy puts the kept settings back and deletes the main view
 * model's files, unless the activity is only being recreated for a configuration change.
 */
package com.tormetor.videocreator.presentation.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dorderio.core.base.getStringResource
import com.tormetor.videocreator.R
import com.tormetor.videocreator.databinding.VideoMainBinding
import com.tormetor.videocreator.presentation.viewmodel.MainViewModel
import com.tormetor.videocreator.presentation.viewmodel.SharedSettingsViewModel
import com.tormetor.videocreator.util.AppSettings
import com.tormetor.videocreator.util.ProManager
import com.tormetor.videocreator.util.SettingsPresenter
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Locale

class VideoMainActivity : AppCompatActivity() {
    /**
     * Holds the settings that were in ProManager when the presenter was first installed; onDestroy
     * writes them back to ProManager.
     */
    private var settings: AppSettings? = null
    private var binding: VideoMainBinding? = null
    /**
     * Reads the current global value, which after initPresenter is the SettingsPresenter rather
     * than the field above.
     */
    fun getSettings(): AppSettings? = ProManager.settings

    fun initPresenter() {
        val settings = ProManager.instance?.settings ?: ProManager.settings ?: return
        // Keeps the original settings so they can be restored in onDestroy
        if (this@VideoMainActivity.settings == null) {
            this@VideoMainActivity.settings = settings
        }
        // Must run after onCreate has seeded the view models, because the presenter receives both
        // of them.
        ProManager.settings = SettingsPresenter(this, settings, sharedSettingsViewModel, mainViewModel)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The locale is applied before inflation so the layout and the getStringResource calls
        // below resolve strings in it.
        val locale = resolveLocale(savedInstanceState)
        setAppLocale(locale)

        val binding = VideoMainBinding.inflate(layoutInflater, null, false)
        setContentView(binding.root)
        this.binding = binding

        val logoUrl = savedInstanceState?.getString("argCompanyLogo")
            ?: getSettings()?.companyLogo()
        val company = savedInstanceState?.getString("argCompany")
            ?: getSettings()?.company()
        val userName = savedInstanceState?.getString("argUserName")
            ?: getSettings()?.userName()
        val product = savedInstanceState?.getString("argProduct")
            ?: getSettings()?.product()
        val scripts = savedInstanceState?.getString("argCompanyVideoScripts")
            ?: getSettings()?.companyVideoScripts()
        val webScripts = savedInstanceState?.getString("argSuggestedVideoScripts")
            ?: getSettings()?.suggestedVideoScripts()
        val webCategories = savedInstanceState?.getString("argSuggestedScriptCategories")
            ?: getSettings()?.suggestedScriptCategories()
        val scriptGoals = savedInstanceState?.getString("argScriptGoals")
            ?: getSettings()?.scriptGoals()
        val communicationStyles = savedInstanceState?.getString("argScriptCommunicationStyles")
            ?: getSettings()?.scriptCommunicationStyles()

        sharedSettingsViewModel.setLogoUrl(logoUrl)
        sharedSettingsViewModel.companyName = company ?: getStringResource(R.string.company)
        sharedSettingsViewModel.userName = userName ?: getStringResource(R.string.you)
        sharedSettingsViewModel.productName = product ?: "Fluer"

        // View models outlive configuration changes, so when scripts are already held, the saved
        // strings are not applied over them.
        if (!sharedSettingsViewModel.hasScripts()) {
            sharedSettingsViewModel.restoreSavedState(
                companyScripts = scripts, 
                suggestedScripts = webScripts, 
                categories = webCategories,
                videoGoals = scriptGoals,
                communicationStyles = communicationStyles
            )
        }

        initPresenter()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keys must match those read in onCreate and resolveLocale. Values come from
        // getSettings(), so when ProManager holds no settings, nulls are saved and onCreate falls
        // back to its defaults.
        outState.putString("argCompanyLogo", getSettings()?.companyLogo())
        outState.putString("argCompany", getSettings()?.company())
        outState.putString("argUserName", getSettings()?.userName())
        outState.putString("argProduct", getSettings()?.product())
        outState.putString("argCompanyVideoScripts", getSettings()?.companyVideoScripts())
        outState.putString("argSuggestedVideoScripts", getSettings()?.suggestedVideoScripts())
        outState.putString("argSuggestedScriptCategories", getSettings()?.suggestedScriptCategories())
        outState.putString("argLanguage",  getSettings()?.language())
        outState.putString("argCountry",  getSettings()?.country())
        outState.putString("argVariant",  getSettings()?.variant())
        outState.putString("argScriptGoals", getSettings()?.scriptGoals())
        outState.putString("argScriptCommunicationStyles", getSettings()?.scriptCommunicationStyles())
    }

    override fun onDestroy() {
        // On rotation and similar recreation, the presenter stays installed and the files are kept
        // for the new instance.
        if (!isChangingConfigurations) {
            ProManager.settings = settings
            mainViewModel.deleteFiles()
        }
        settings = null
        binding = null
        super.onDestroy()
    }

    override fun finish() {
        // -1 is Activity.RESULT_OK, so every exit through finish, including back, reports success
        // to the caller.
        setResult(-1)
        super.finish()
    }

    private val sharedSettingsViewModel: SharedSettingsViewModel by viewModel()

    val mainViewModel: MainViewModel by viewModel()

    fun setAppLocale(locale: Locale) {
        Locale.setDefault(locale)
        resources.configuration.setLocale(locale)
        // Pushes the changed configuration into this activity's resources so later string lookups
        // use the new locale.
        resources.updateConfiguration(resources.configuration, resources.displayMetrics)
    }

    /**
     * Each part tries saved state, then settings, then a default of "en" for language and empty
     * for the others. Example: language "pt", country "BR" and an empty variant give Locale("pt",
     * "BR"); with nothing available the result is Locale("en").
     */
    fun resolveLocale(savedInstanceState: Bundle? = null): Locale {
        val language = savedInstanceState?.getString("argLanguage")
            ?: getSettings()?.language() ?: "en"
        val country = savedInstanceState?.getString("argCountry")
            ?: getSettings()?.country() ?: ""
        val variant = savedInstanceState?.getString("argVariant")
            ?: getSettings()?.variant() ?: ""
        return when {
            variant.isNotEmpty() -> Locale(language, country, variant)
            country.isNotEmpty() -> Locale(language, country)
            else -> Locale(language)
        }
    }
}
