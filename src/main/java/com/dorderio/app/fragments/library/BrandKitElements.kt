/*
 * Lists brand kit assets of one type as a grid, with optional leading add cells, folder
 * navigation, search, drag-and-drop and per-item menus, and keeps the list in step with a REST
 * endpoint. fetchItems builds a URL from the current folder, paging offset and search text, parses
 * the JSON array into items and stores them in both the visible list and a per-folder cache. The
 * add, update, removeElement and drop extensions send changes to the server and mirror the results
 * into list and cache. Each change broadcasts cmdBrandKitItemsUpdated, which other instances
 * handle in onEventMainThread. folderStack and rootFolderId define currentFolderId, which keys the
 * cache, dataKey and the folder URLs; onCreate must fill brandKitContext, automationFlow and
 * folders from the arguments before any of these are used.
 */
package com.dorderio.app.fragments.library

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppEnvironment
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickerActivity
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.FolderDragListener
import com.dorderio.app.fragments.FolderDropAndScrollOnDragListener
import com.dorderio.app.fragments.FoldersViewHolder
import com.dorderio.app.fragments.editor.LockableRecyclerScreenFragment
import com.dorderio.app.model.BrandKitFolder
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Asset
import com.dorderio.app.model.BrandKitMediaItem
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.folderCache
import com.dorderio.app.model.paginationData
import com.dorderio.app.network.DownloadAndOpenFileService
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.model.NetworkResult
import com.dorderio.app.network.toLogString
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.askToVerifyEmail
import com.dorderio.app.utilities.canRemoveBackgrounds
import com.dorderio.app.utilities.createDesignFromMedia
import com.dorderio.app.utilities.hasBrandKitAccess
import com.dorderio.app.utilities.hasCompanyPermission
import com.dorderio.app.utilities.hasCreditsUnlocking
import com.dorderio.app.utilities.hasUnlimitedBackgroundRemoval
import com.dorderio.app.utilities.isEmailValidated
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.isWhiteLabel
import com.dorderio.app.utilities.mapObjectsTo
import com.dorderio.app.utilities.promptSignIn
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.network.toJsonRequestBody
import com.dorderio.app.utilities.upgrade
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.color
import com.dorderio.core.base.colorIconActive
import com.dorderio.core.base.dimenPx
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.formatIntWithSeparators
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.hideKeyboard
import com.dorderio.core.base.put
import com.dorderio.core.base.recycler.PositionedHolder
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.setOnApplyWindowInsets
import com.dorderio.core.base.string
import com.dorderio.core.base.themeColor
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.Searchable
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.args
import com.dorderio.core.util.isInternetAvailable
import com.dorderio.core.util.checkPermissions
import com.dorderio.core.util.showEditTextDialogForFragmentRes
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.launchUiNow
import com.dorderio.core.util.logException
import com.dorderio.core.util.setOnDoneAction
import com.dorderio.core.util.requestKey
import com.dorderio.core.util.setEditable
import com.dorderio.core.util.setImage
import com.dorderio.core.util.setImageTint
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setPaddingTop
import com.dorderio.core.util.fragmentTitle
import com.dorderio.core.util.showDialogWithButtonDescriptions
import com.dorderio.core.util.textOf
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.core.util.toolbarActivity
import com.dorderio.core.util.withArgs
import com.dorderio.logos.R
import com.dorderio.core.view.MenuPopup
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Stack
import java.util.concurrent.CancellationException

/**
 * The base of the brand kit texts, whose placeholder support (supportsPlaceholders) is
 * BrandKitElements' own.
 */
typealias BrandKitElementsWithPlaceholders<T> = BrandKitElements<T>

/**
 * Subclasses supply parsing, copying, placeholder cells, cache storage and the add action through
 * the abstract members at the end; everything else here is shared behaviour driven by assetType
 * and brandKitContext.
 */
abstract class BrandKitElements<T : Asset> : LockableRecyclerScreenFragment<T>(), Searchable {
    companion object {
        /**
         * getItemViewType returns these for the two add placeholders and for section rows, and 0
         * for other items. createViewHolder here handles only the add types plus -1 and -2; any
         * other value throws IllegalArgumentException there.
         */
        const val VIEW_TYPE_ADD = 1
        const val VIEW_TYPE_ADD_EXTRA = 2
        const val VIEW_TYPE_SECTION = 3

        /** Id of the SVG that the next selected media will replace. */
        var svgIdToReplace: String? = null
    }

    // Current query. It is stored per screen in userPrefs and feeds the q parameter in fetchItems,
    // dataKey, emptyTextId and whether dragging is allowed.
    override var searchText: String = ""
    // Upload and selection events are handled only when their flow is in one of these lists. Both
    // are empty by default, so the upload cases in onEventMainThread do nothing unless a subclass
    // overrides them.
    open val uploadFlows: List<MediaPickingFlow> = emptyList()
    open val placeholderUploadFlows: List<MediaPickingFlow> = emptyList()
    // Path of opened folders, with the open folder on top. When it is empty, rootFolderId is the
    // current folder.
    val folderStack = Stack<BrandKitFolder>()
    // Read from argAutomationFlow in onCreate. When true, folders is parsed from the arguments,
    // editing is turned off and supportsPlaceholders returns false.
    var automationFlow = false
        private set
    // Used as currentFolderId while folderStack is empty. onQueryTextSubmit resets it to 0 when a
    // non-empty query is submitted.
    var rootFolderId = 0L
    // Non-null only in the automation flow. A non-null value turns search off (see
    // isSearchEnabled) and is read by showsFoldersOnly and navigateUp.
    var folders: List<BrandKitFolder>? = null
        private set
    // Computed in onCreate. It gates inline renaming, the add button, the rename and remove menu
    // entries, and dragging.
    var editable = false
    // Created in setUpViews only for editable manager lists of draggable types. Its bottomInset is
    // kept equal to the window's bottom inset.
    private var dragListener: FolderDropAndScrollOnDragListener? = null
    // Set from argAddFlow. setItems clears it and removes the argument before calling onAddClick,
    // so the add flow starts once, after the first list is shown.
    private var pendingAddFlow = false
    // Asset whose download waits for the storage permission. onRequestPermissionsResult retries it
    // or drops it.
    private var pendingDownload: Asset? = null
    // Item id from an unlock result that arrived before the item was in the list. setItems
    // consumes it when a matching item appears.
    private var pendingBackgroundRemovalId: Long? = null
    // Replaced in onCreate by the value whose ordinal is argBrandKitContext. It selects the
    // company or user endpoint and the manager, editor and placeholder behaviours.
    var brandKitContext: BrandKitContext = BrandKitContext.defaultContext()
        private set
    // Company or user placeholder context, matched against event data for the placeholder upload
    // flows.
    var placeholderContext: BrandKitContext = BrandKitContext.defaultPlaceholderContext()
        private set
    // Both views are nullable, so every use goes through a safe call.
    val progressContainer: View? by ViewProperty<View>(this, R.id.flProgress, true)
    val progressBarUpload: ProgressBar? by ViewProperty<ProgressBar>(this, R.id.progressBarUpload, true)

    // Add cells bind nothing. Clicks on them reach onAddClick through onItemClick, using the
    // cell's type string.
    open inner class AddViewHolder(v: View) : ViewHolder(v) {
        override fun bind(position: Int, item: T) {}
    }

    // Used for rows of viewType -2. It opens the folders screen with this list's context,
    // automation flag, asset type ordinal, current folder id and search text as arguments.
    inner class FolderViewHolder(v: View) : FoldersViewHolder<T>(this@BrandKitElements, v) {
        override val foldersScreen: Screen = Screen.BRAND_KIT_FOLDERS

        override fun ScreenFragment.setFoldersFragment(): ScreenFragment {
            val elements = this@BrandKitElements
            withArgs(
                "argBrandKitContext" to elements.brandKitContext.ordinal,
                "argAutomationFlow" to elements.automationFlow,
                "index" to elements.assetType.ordinal,
                "argFolderId" to elements.currentFolderId,
                "search_query" to elements.searchText
            )
            // Title is the open folder's name, or null at the root.
            fragmentTitle = if (elements.folderStack.empty()) null else elements.folderStack.peek().name
            // Pass the automation flow folders on to the folders screen
            if (elements.currentFolderId <= 0L && elements.folders != null) {
                // Copies the raw argFolders JSON string from this fragment's arguments rather than
                // serializing folders again. This happens only at root level, where
                // currentFolderId is 0 or negative.
                args.putString("argFolders", elements.requireArguments().getString("argFolders"))
            }
            return this
        }
    }

    // Base for item cells that have an options button (bMore) and a focusable field.
    abstract inner class ElementViewHolder(v: View) : ViewHolder(v) {
        private val bMore: ImageView? by lazy<ImageView?>(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.bMore) }
        /**
         * Evaluated once when the holder is constructed, so a later change to editable or to the
         * sign-in state does not reach existing holders.
         */
        open val showOptions: Boolean = editable && isSignedIn()

        /**
         * Tags the options button with brandKit.cell.button.options and wires its click to
         * showMenu at the holder's current position. The button starts hidden until bind decides.
         */
        init {
            brandKit.cell.button.options.set(bMore)
            bMore?.let { button ->
                onClick(button) { position -> showMenu(itemView, position) }
            }
            bMore?.visibility = View.GONE
        }

        override fun bind(position: Int, item: T) {
            bMore?.visibility = if (showOptions) View.VISIBLE else View.GONE
        }

        /**
         * Called with false before a network update and with true after it, to block edits while a
         * request runs.
         */
        abstract fun enableFocus(value: Boolean)
    }

    // allowEmptyName decides whether clearing an existing name is committed. SectionViewHolder
    // passes false.
    abstract inner class NamedElementViewHolder(v: View, val allowEmptyName: Boolean = true) : ElementViewHolder(v) {
        val etName: EditTextWithOnBack? by lazy<EditTextWithOnBack?>(LazyThreadSafetyMode.NONE) {
            itemView.findViewById(R.id.etName)
        }

        init {
            // Tags the name field with brandKit.cell.textField.name even when it is null.
            val et = etName
            brandKit.cell.textField.name.set(et)
            if (et != null) {
                if (editable) {
                    // Commits only when the text differs from the current name and is either
                    // non-empty or, with allowEmptyName, clears a name that was set. For example,
                    // clearing "Logo" to "" commits for ordinary cells but not for sections.
                    doOnChange(et) { item, value ->
                        if (value != item.name && (value.isNotEmpty() || allowEmptyName && !item.name.isNullOrEmpty())) {
                            // Sections go through renameSection with the field locked and progress
                            // shown. Other items are patched through update, which locks and
                            // unlocks this holder.
                            if (item.type == "SECTION") {
                                enableFocus(false)
                                this@BrandKitElements.showProgress()
                                renameSection(item, this@NamedElementViewHolder, value)
                            } else {
                                item.update(this@NamedElementViewHolder) { it.name = value }
                            }
                        }
                    }
                } else {
                    // In read-only lists the field never becomes editable, whatever showOptions
                    // says.
                    et.hint = null
                    et.isEnabled = false
                }
            }
        }

        /**
         * The commit runs on focus loss (see doOnChange), not on text change, so the setText below
         * does not send a rename.
         */
        override fun bind(position: Int, item: T) {
            super.bind(position, item)

            if (showOptions)
                etName?.setHint(R.string.add_name)
            else
                etName?.hint = null

            etName?.isEnabled = showOptions

            etName?.setText(item.name)
        }

        override fun enableFocus(value: Boolean) {
            etName?.setEditable(value)
        }

        /**
         * Returns false when the cell has no name field, so editName falls back to a dialog. The
         * keyboard opens after 100 ms, and only if the fragment still has an activity.
         */
        open fun startEditing(): Boolean {
            if (etName != null) {
                runDelayed(100L) {
                    activity?.let { activity ->
                        etName?.let { activity.showKeyboard(it) }
                    }
                }
                return true
            }
            return false
        }
    }

    // Divides the display width by 160 on tablets or 120 otherwise, with a minimum of 2. For
    // example, 1080 on a phone gives 9 columns, and 200 gives 1, which is raised to 2.
    override val spanCount: Int get() = maxOf(2, displaySize.x / (if (isTablet) 160 else 120))

    override fun onVisibilityChanged(isVisibleToUser: Boolean) {
        super.onVisibilityChanged(isVisibleToUser)
        // On becoming visible inside a pager, and not nested in the BRAND_ASSETS screen, it
        // broadcasts its own search text so sibling pages can match it.
        if (isVisibleToUser && isSearchEnabled() && pager() != null && parentScreen()?.screen?.name != "BRAND_ASSETS") {
            Event("cmdNewSearchString", searchText, data = screen).send()
        }
    }

    // Hook called from the cmdPhotoUploaded event for the fragment's own upload flows.
    open fun onMediaUploaded(photo: Media, mediaPickingFlow: MediaPickingFlow) {}

    fun add(position: Int, item: T, toCache: Boolean) {
        // The list starts with addButtonCount placeholders that the cache lacks, so cache indexes
        // are shifted down. With one add cell, list position 1 is cache index 0.
        val offset = if (toCache) addButtonCount() else 0
        // Captured before inserting, because the insert itself would make the list non-empty.
        val wasEmpty = hasInlineFolders() && isEmpty()

        add(position, item)

        if (toCache)
            cache?.add(position - offset, item)

        // Other instances of the same asset type refresh on this event when they are not on screen
        // (see onEventMainThread).
        Event("cmdBrandKitItemsUpdated", assetType).send()

        // An inline-folder list that was empty is rebuilt from the cache, so the add cells are
        // worked out again.
        if (wasEmpty) {
            refreshFromCache()
        }
    }

    override fun onItemLongClick(v: View, position: Int) {
        val item = items[position]
        // Placeholder cells ignore long presses. Dragging needs an editable manager list with no
        // active query. Otherwise the menu opens if the list is editable or the item has a
        // thumbnail.
        if (item.type != "ADD" && item.type != "ADD_EXTRA") {
            if (editable && brandKitContext.isManager && (!isSearchEnabled() || searchText.isEmpty())) {
                Analytics.track("Start library drag", mapOf("item" to item.type))
                FolderDragListener.startDrag(this, v, item)
            } else if (editable || item.thumbUrl.isNotEmpty()) {
                showMenu(v, position)
            }
        }
    }

    fun addAll(position: Int, items: Collection<T>, toCache: Boolean) {
        val offset = if (toCache) addButtonCount() else 0
        // Same offset and emptiness rules as the single add above.
        val wasEmpty = hasInlineFolders() && isEmpty()

        super.addAll(position, items)

        if (toCache)
            cache?.addAll(position - offset, items)

        Event("cmdBrandKitItemsUpdated", assetType).send()

        if (wasEmpty) {
            refreshFromCache()
        }
    }

    // Removing through the adapter API always removes from the cache as well.
    override fun remove(item: T): T? = remove(item, true)

    // Returns nothing in a folders-only view, and nothing while a non-BrandKit list is searching.
    // This keeps search results from being taken from a folder's cache.
    override fun getCache(): List<T> {
        return if (showsFoldersOnly())
            emptyList()
        else if (isSearchEnabled() && !isBrandKit() && searchText.isNotEmpty())
            emptyList()
        else
            cache ?: emptyList()
    }

    // Inserts right after the add cells, which is cache index 0.
    override fun add(item: T) = add(addButtonCount(), item, true)

    fun remove(item: T, fromCache: Boolean): T? {
        val result = super.remove(item)

        // Only true when an item was actually removed and that left just placeholders in an
        // inline-folder list.
        val becameEmpty = result != null && hasInlineFolders() && isEmpty()

        if (fromCache) {
            cache?.let { cache ->
                try {
                    // If no cached item has this id, indexOfFirst gives -1 and removeAt throws.
                    // The exception is logged, and cancellation is rethrown so coroutine
                    // cancellation still propagates.
                    cache.removeAt(cache.indexOfFirst { it.id == item.id })
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logException(6, e)
                }
            }
        }

        Event("cmdBrandKitItemsUpdated", assetType).send()

        if (becameEmpty) {
            refreshFromCache()
        }

        return result
    }

    // Checked in order: folders-only shows no text, a folder gets its own message, an editable
    // unsearched list with a loaded cache gets the "nothing created yet" text, and anything else
    // reads as no results.
    override fun emptyTextId(): Int = when {
        showsFoldersOnly() -> 0
        currentFolderId > 0L -> R.string.this_folder_is_empty
        editable && !showsFoldersOnly() && cache != null && (!isSearchEnabled() || searchText.isEmpty()) ->
            R.string.you_have_not_created_any_items_yet_library
        else -> R.string.no_results
    }

    // Builds the new item locally, hands its JSON to FirestarterK at endpoint, and on success
    // inserts the parsed server copy at the top of list and cache.
    fun T.add(baseOrderOn: List<T>? = cache, modifyResult: ((T) -> Unit)? = null, with: (T) -> Unit) {
        if (baseOrderOn != null)
            // Places the item above the current first one. If the first cached order is 7, the new
            // order is 8; an empty list gives 1.
            this.order = (baseOrderOn.firstOrNull()?.order ?: 0) + 1
        else
            this.orderPending = true
        // Set before `with` runs, so the caller's block can still change the folder.
        this.folderId = currentFolderId
        with.invoke(this)
        showProgress()
        Analytics.track("Add library ${this.type}")
        FirestarterK(
            url = endpoint,
            body = this.toJson().toJsonRequestBody(),
            host = AppEnvironment.baseUrl(),
            onResult = { response ->
                val result = response.result
                if (result != null) {
                    // The !! throws if parseItem rejects the server reply.
                    val item = parseItem(result)!!
                    item.isNew = true
                    modifyResult?.invoke(item)
                    this@BrandKitElements.add(item)
                    // A toast reports completion when the list is not visible to the user.
                    if (!visibleToUser)
                        toast(R.string.finished)
                } else {
                    showError(true)
                }
                hideProgress()
            }
        )
    }

    // Sections are removed through the removeSection hook. Other items get a quiet DELETE on
    // endpoint/id, whose response BrandKitElementsRemove handles.
    fun T.removeElement() {
        showProgress()
        Analytics.track("Remove library ${this.type}")
        if (this.type == "SECTION") {
            removeSection(this)
        } else {
            val item = this
            FirestarterK(
                url = "$endpoint/${item.id}",
                host = AppEnvironment.baseUrl(),
                method = MethodType.DELETE,
                quiet = true,
                onResult = { response ->
                    BrandKitElementsRemove(item, this@BrandKitElements)(response)
                }
            )
        }
    }

    // Hook reached from the menu, from an unlock result and from a pending id in setItems.
    open fun removeBackground(item: T) {}

    override fun animateItems(): Boolean = false

    // Returns true only with brand kit access. A signed-in user with an unverified email is asked
    // to verify and gets false even with access. Without access, a toast shows and the upgrade
    // flow opens, labelled "Use <target>" or "Add <target>".
    fun assertBrandKitUnlocked(toUseExistingContent: Boolean = false, target: String = name ?: "Brand Kit Elements"): Boolean {
        val emailVerified = isEmailValidated()
        var unlocked = false
        if (!emailVerified && isSignedIn()) {
            askToVerifyEmail()
        } else if (hasBrandKitAccess()) {
            unlocked = true
        } else {
            toast(R.string.upgrade_now_to_unlock_brand_kit)
            activity.upgrade("${if (toUseExistingContent) "Use" else "Add"} $target")
        }
        return unlocked
    }

    open fun removeSection(item: T) {}

    override fun refreshDelay(): Long = 200L

    open fun onElementSelected(item: T) {
        selectElement(item, null)
    }

    fun selectElement(item: Asset, mediaPickingFlow: MediaPickingFlow?) {
        // Editors collapse the toolbar and managers open the viewer. Every context then broadcasts
        // the selection with the request key, asset type, context ordinal and flow.
        if (assertBrandKitUnlocked(true)) {
            if (brandKitContext.isEditor)
                toolbarActivity?.collapse(true)
            else if (brandKitContext.isManager)
                item.openViewer()

            // This fragment also receives the event: a BrandKitFolder selected in the same context
            // is opened by pushing it onto folderStack.
            Event(
                "cmdBrandKitElementSelected",
                requestKey(),
                data = item,
                extra = assetType, number = brandKitContext.ordinal,
                flow = mediaPickingFlow
            ).send()

            // Non-manager picking screens close once a selection is made.
            if (!brandKitContext.isManager && (activity is MediaPickerActivity || activity is ContainerActivity))
                activity?.finish()
        }
    }

    // Replacing through the adapter API always updates the cache too.
    override fun set(position: Int, item: T): T = set(position, item, true)

    override fun setItems(items: Collection<T>?) {
        super.setItems(
            when (addButtonCount()) {
                // Prepends the placeholder cells. setOf(...) + items yields a Set, so items that
                // are equal to each other are merged.
                0 -> items
                1 -> setOf(placeholder("ADD")) + (items ?: emptySet())
                else -> setOf(placeholder("ADD"), placeholder("ADD_EXTRA")) + (items ?: emptySet())
            }
        )

        // Runs after the list is set. Inside this block `items` is the parameter, so a pending
        // background removal looks only at the newly passed collection.
        lifecycleScope.launchUiNow {
            updateFolder()
            // The add flow takes priority. A pending background removal waits for a later
            // non-empty list.
            if (pendingAddFlow) {
                pendingAddFlow = false
                arguments?.remove("argAddFlow")
                onAddClick()
            } else if (!items.isNullOrEmpty()) {
                // Background removal that was unlocked before the item was loaded
                pendingBackgroundRemovalId?.let { id ->
                    pendingBackgroundRemovalId = null
                    items.firstOrNull { it.id == id }?.let { removeBackground(it) }
                }
            }
        }
    }

    fun set(position: Int, item: T, inCache: Boolean): T {
        val result = super.set(position, item)

        if (inCache) {
            cache?.let { cache ->
                try {
                    // A missing id gives index -1, so the assignment throws and the exception is
                    // logged.
                    cache[cache.indexOfFirst { it.id == item.id }] = item
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logException(6, e)
                }
            }
        }

        Event("cmdBrandKitItemsUpdated", assetType).send()

        return result
    }

    // Wires a name or number field so that its value is passed to action only when the field loses
    // focus. The done key and the back key both just clear focus.
    fun RecyclerScreenFragment<T>.ViewHolder.doOnChange(
        et: EditTextWithOnBack,
        defaultToZero: Boolean = false,
        action: (T, String) -> Unit
    ) {
        // With defaultToZero, confirming an empty field writes a formatted 0 first.
        et.setOnDoneAction {
            if (defaultToZero && et.textOf().isEmpty())
                et.setText(0.formatIntWithSeparators())
            et.post { et.clearFocus() }
        }

        et.setOnEditTextImeBackListener { _, _ -> et.clearFocus() }

        // Focusing a field that shows 0 empties it for typing. Leaving it empty writes 0 back, and
        // action gets the formatted 0 rather than "".
        et.setOnFocusChangeListener { _, hasFocus ->
            val text = et.textOf()
            if (hasFocus) {
                if (defaultToZero && (text == "0" || text == 0.formatIntWithSeparators()))
                    et.setText("")
            } else {
                val setToZero = defaultToZero && text.isEmpty()
                if (setToZero)
                    et.setText(0.formatIntWithSeparators())
                // Skipped when the holder no longer has a valid position, for example after it was
                // recycled.
                validPosition()?.let { position ->
                    action(this@BrandKitElements.items[position], if (setToZero) 0.formatIntWithSeparators() else text)
                }
            }
        }
    }

    override fun onItemClick(v: View, position: Int) {
        val item = items[position]

        // Placeholder cells start the add flow with their own type; anything else is a selection.
        if (item.type != "ADD" && item.type != "ADD_EXTRA")
            onElementSelected(item)
        else
            onAddClick(item.type)
    }

    // Search is off in the automation flow, where folders is set.
    override fun isSearchEnabled(): Boolean = folders == null

    override fun fetchItems(refresh: Boolean) {
        fetchItems(refresh, paginationSupported())
    }

    // Cache of the current folder, kept by the subclass through getCache and setCache. The JvmName
    // avoids a clash with the getCache() override, which has the same JVM signature as this
    // getter.
    @get:JvmName("getFolderCache")
    var cache: MutableList<T>?
        get() = getCache(currentFolderId)
        set(value) = setCache(currentFolderId, value)

    fun showError(userAction: Boolean = false) {
        // The second line of the message depends on connectivity. userAction switches the duration
        // value and adds an OK button.
        isInternetAvailable(activity).let { connected ->
            showSnackbar(
                "${getStringResource(R.string.could_not_access_your_brand_kit)}\n${
                    getStringResource(if (connected) R.string.please_try_again_soon else R.string.please_check_your_connection)
                }",
                if (userAction) -2 else 0,
                color(R.color.error),
                if (userAction) getStringResource(android.R.string.ok) else null
            )
        }
    }

    fun Asset.download() {
        val url = downloadUrl
        // Starts the download service only once the storage permission is held. checkPermissions
        // uses 5002 as the request code, which onRequestPermissionsResult matches.
        if (url != null && checkPermissions(5002, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            activity?.let { activity ->
                Analytics.track("Download library ${this.type}")
                activity.startService(DownloadAndOpenFileService.createIntent(activity, url, this.name))
            }
        } else if (url != null) {
            // Remembered so that granting the permission resumes this download.
            pendingDownload = this
        }
    }

    open fun drop(item: T, newParent: Asset?, vh: ElementViewHolder?) {
        // A drop on the root gives 0 here, but the patched clone carries -1 as its folder id.
        val newFolderId = (newParent as? BrandKitFolder)?.id ?: 0L

        // Elements can only be dropped into folders or onto the root
        if (newParent == null || newParent is BrandKitFolder) {
            // Kept for BrandKitElementsDrop, because the current folder may change before the
            // response arrives.
            val oldFolderId = currentFolderId
            val clone = copyOf(item)
            clone.folderId = if (newFolderId > 0L) newFolderId else -1L

            // The dragged cell is locked and progress is shown on the parent recycler when there
            // is one, otherwise on this list.
            vh?.enableFocus(false)

            ((parentFragment as? Recycler<*>) ?: this).showProgress()
            // PATCHes the moved copy. BrandKitElementsDrop gets the old and new folder ids, the
            // original and the clone to apply the move.
            FirestarterK(
                url = "$endpoint/${item.id}",
                body = clone.toJson().toJsonRequestBody(),
                host = AppEnvironment.baseUrl(),
                method = MethodType.PATCH,
                onResult = { response ->
                    BrandKitElementsDrop(vh, this, oldFolderId, item, newFolderId, clone)(response)
                }
            )
        }
    }

    // 1 and 2 are the add placeholders and -2 is the folders row. -1 goes to the base holder, and
    // any other type throws.
    override fun createViewHolder(v: View, viewType: Int): PositionedHolder<T> = when (viewType) {
        VIEW_TYPE_ADD, VIEW_TYPE_ADD_EXTRA -> AddViewHolder(v)
        -1 -> super.createViewHolder(v, viewType)
        -2 -> FolderViewHolder(v)
        else -> throw IllegalArgumentException()
    }

    override fun getItemLayoutId(viewType: Int): Int = when (viewType) {
        -1 -> super.getItemLayoutId(viewType)
        -2 -> R.layout.item_folders
        else -> throw IllegalArgumentException()
    }

    // Paging applies only at root level. Folder contents come from the folder resources URL in one
    // piece.
    override fun paginationSupported(): Boolean = paginated && currentFolderId <= 0L

    open fun T.edit() {}

    open fun showMenu(v: View, position: Int) {
        val item = items[position]
        val fragmentActivity = activity ?: return
        // Non-section items in manager lists anchor the menu at the bottom end; others anchor at
        // the end only.
        val gravity = if (item.type != "SECTION" && brandKitContext.isManager) Gravity.BOTTOM or Gravity.END else Gravity.END
        val popup = MenuPopup(fragmentActivity, v, gravity)
        popup.withTitles(
            R.id.remove_background to R.string.remove_image_background,
            R.id.create_design to R.string.create_design_from_this_image,
            R.id.edit to R.string.edit,
            R.id.download to R.string.download,
            R.id.edit_name to if (!item.name.isNullOrEmpty()) R.string.edit_name else R.string.add_name,
            R.id.delete to R.string.remove
        )
        popup.inflate(R.menu.brand_kit_element)

        // Each optional entry is either tagged for brandKit or removed, depending on the item's
        // offer* predicates, thumbnail, download URL and editable.
        if (item.offerBackgroundRemoval())
            brandKit.button.removeBackground.set(popup.menu.findItem(R.id.remove_background))
        else
            popup.menu.removeItem(R.id.remove_background)

        if (item.offerCreatingDesign())
            brandKit.button.createDesign.set(popup.menu.findItem(R.id.create_design))
        else
            popup.menu.removeItem(R.id.create_design)

        if (item.offerEditing())
            brandKit.button.edit.set(popup.menu.findItem(R.id.edit))
        else
            popup.menu.removeItem(R.id.edit)

        if (item.thumbUrl.isEmpty())
            popup.menu.removeItem(R.id.view)
        else
            brandKit.button.view.set(popup.menu.findItem(R.id.view))

        if (item.downloadUrl == null)
            popup.menu.removeItem(R.id.download)
        else
            brandKit.button.download.set(popup.menu.findItem(R.id.download))

        if (editable) {
            brandKit.button.editName.set(popup.menu.findItem(R.id.edit_name))
            brandKit.button.remove.set(popup.menu.findItem(R.id.delete))
        } else {
            popup.menu.removeItem(R.id.edit_name)
            popup.menu.removeItem(R.id.delete)
        }

        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.create_design -> createDesignFromMedia(designRepository, sizeRepository, item.toMedia(), false)
                R.id.delete -> {
                    // Ordinary items are removed at once. Sections and anything in the folder list
                    // ask for confirmation first.
                    if (item.type != "SECTION" && assetType != BrandKitAssetType.FOLDER) {
                        item.removeElement()
                    } else {
                        alertCompat(R.string.are_you_sure_you_would_like_to_remove_this_resource_q) {
                            positiveButton(R.string.remove) { item.removeElement() }
                            negativeButton { }
                        }.showDialogWithButtonDescriptions()
                    }
                }
                R.id.download -> item.download()
                R.id.edit -> item.edit()
                R.id.edit_name -> item.editName(position)
                // Signed-out users are asked to sign in. Users with neither unlimited removal nor
                // credits go to an upgrade that offers credits and carries the item id, which
                // comes back through onActivityResult.
                R.id.remove_background -> when {
                    !isSignedIn() -> activity.promptSignIn("Remove background in assets")
                    !hasUnlimitedBackgroundRemoval() && !hasCreditsUnlocking() -> activity.upgrade(
                        "Remove background in assets",
                        offerCredits = true,
                        unlockId = item.id.toString(),
                        fragment = this
                    )
                    else -> removeBackground(item)
                }
                R.id.view -> item.openViewer()
            }
            // Returning true marks every click as handled.
            true
        }
        popup.show()
    }

    fun T.editName(position: Int) {
        val item = this
        if (isAlive) {
            // Inline editing is used when the item's cell is on screen and has a name field.
            // Otherwise a dialog asks for the name.
            val vh = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(position)) as? BrandKitElements<T>.NamedElementViewHolder
            if (vh == null || !vh.startEditing()) {
                showEditTextDialogForFragmentRes(
                    hint = R.string.preset_name,
                    title = if (!item.name.isNullOrEmpty()) R.string.edit_name else R.string.add_name,
                    initialText = item.name
                ) { newName ->
                    if (newName != item.name && (newName.isNotEmpty() || !item.name.isNullOrEmpty())) {
                        if (item.type == "SECTION") {
                            vh?.enableFocus(false)
                            showProgress()
                            renameSection(item, vh, newName)
                        } else {
                            item.update { it.name = newName }
                        }
                    }
                    null
                }
            }
        }
    }

    override fun isLockable(): Boolean = false

    override fun setUpViews(savedInstanceState: Bundle?) {
        super.setUpViews(savedInstanceState)

        // Registers the recycler with the brandKit entry for this type. Palette, font, folder and
        // content lists have none.
        when (assetType) {
            BrandKitAssetType.TEXT -> brandKit.textList
            BrandKitAssetType.IMAGE -> brandKit.imageList
            BrandKitAssetType.LOGO -> brandKit.logoList
            BrandKitAssetType.VIDEO -> brandKit.videoList
            BrandKitAssetType.ICON -> brandKit.elementList
            BrandKitAssetType.PALETTE -> null
            BrandKitAssetType.COLOR -> brandKit.colorList
            BrandKitAssetType.FONT -> null
            BrandKitAssetType.FOLDER -> null
            BrandKitAssetType.CONTENT -> null
        }?.set(recyclerView)

        // 4 dp padding on every side, before any insets are added.
        val padding = dpToPx(4)
        recyclerView.setPadding(padding, padding, padding, padding)

        // Lists directly inside a drawer activity also leave room for the bottom navigation.
        // Nested BrandKitElements do not.
        if (activity is DrawerActivity && parentFragment !is BrandKitElements<*>) {
            recyclerView.setPaddingBottom(dimenPx(R.dimen.bottom_navigation_height) + recyclerView.paddingBottom)
        }

        // Drop targets are set up only for editable manager lists of types other than colors,
        // fonts and folders.
        if (assetType != BrandKitAssetType.COLOR && assetType != BrandKitAssetType.FONT && assetType != BrandKitAssetType.FOLDER && editable && brandKitContext.isManager) {
            dragListener = FolderDropAndScrollOnDragListener(this)
            recyclerView.setOnDragListener(dragListener)
        }

        // Captured after the padding above, so each insets callback adds the inset to these base
        // values instead of piling insets up.
        val initialPaddingTop = recyclerView.paddingTop
        val initialPaddingBottom = recyclerView.paddingBottom
        recyclerView.setOnApplyWindowInsets { insets ->
            if (brandKitContext == BrandKitContext.SETUP)
                // Only the setup context pads the top by the status area.
                setPaddingTop(insets.systemWindowInsetTop + initialPaddingTop)
            if (parentFragment !is BrandKitElements<*>)
                setPaddingBottom(insets.systemWindowInsetBottom + initialPaddingBottom)
            dragListener?.bottomInset = insets.systemWindowInsetBottom
        }
    }

    // Loads one page, or the whole folder, for the current folder and context. Values are captured
    // at launch so that a result arriving after navigation does not land in the wrong list.
    fun fetchItems(refresh: Boolean, endpointSupportsPagination: Boolean) {
        if (hasBrandKitAccess() && !showsFoldersOnly()) {
            lifecycleScope.launchUiNow {
                val context = brandKitContext
                val pagination = paginationData()
                val cacheKey = dataKey()
                val folderId = currentFolderId
                val searching = isSearchEnabled() && !isBrandKit() && searchText.isNotEmpty()
                val limit = if (isTablet) 50 else 30
                val first = if (refresh) 0 else pagination.offset
                // Inside a folder the URL is the folder endpoint plus /<id>/resources. A root
                // refresh also re-announces the folder header with the refresh flag.
                var url = if (folderId > 0L) BrandKitAssetType.FOLDER.endpoint(context.isCompany) else endpoint

                if (folderId > 0L)
                    url = "$url/$folderId/resources"
                else if (refresh)
                    updateFolder(true)

                if (endpointSupportsPagination)
                    // For example, a tablet's first page becomes ?limit=50&first=0.
                    url = "$url?limit=$limit&first=$first"

                if (searching)
                    // The query is URL-encoded as UTF-8 and appended with & or ?, so "red logo"
                    // becomes q=red+logo.
                    url = "$url${if ('?' in url) '&' else '?'}q=${URLEncoder.encode(searchText, "utf-8")}"

                // Shared loads are tracked only for unsearched root lists, keyed by company flag
                // and asset type.
                val ignorePendingCalls = folderId > 0L || searching
                val callKey = Pair(context.isCompany, assetType)

                if (!ignorePendingCalls && callKey in repository.pendingBrandKitCalls) {
                    // The same list is already being loaded elsewhere, so wait for that result instead
                    do {
                        // Another instance is loading the same list, so this one polls every 50 ms
                        // until that call ends.
                        delay(50L)
                    } while (callKey in repository.pendingBrandKitCalls)

                    // The user may have changed folder or context while waiting; the stale result
                    // is then dropped.
                    if (folderId != currentFolderId || context.isCompany != brandKitContext.isCompany)
                        return@launchUiNow

                    when (val pendingResult = repository.brandKitCallResults[callKey]) {
                        is NetworkResult.Success -> {
                            refreshFromCache()
                            hideProgress()
                            return@launchUiNow
                        }
                        is NetworkResult.Error -> {
                            if (pendingResult.message.isNotEmpty())
                                showSnackbar(pendingResult.message, 0, color(R.color.error))
                            else
                                showError()
                            hideProgress()
                            return@launchUiNow
                        }
                        // With no stored result, the code falls through and fetches on its own.
                        null -> {}
                    }
                }

                try {
                    if (!ignorePendingCalls) {
                        // Marks the call as running and clears any old result so that waiters see
                        // only this outcome.
                        repository.pendingBrandKitCalls.add(callKey)
                        repository.brandKitCallResults.remove(callKey)
                    }

                    val response = repository.request(url, host = AppEnvironment.baseUrl())
                    val result = response.result
                    // A JSON array is used as it is. Any other body is logged and treated as
                    // failure, and a bodyless reply with a status below 300 counts as an empty
                    // list.
                    val array = when {
                        result is JSONArray -> result
                        result != null -> {
                            logException(Exception("Weird result for $url ${response.status}: ${toLogString(response.result)}"))
                            null
                        }
                        response.status < 300 -> JSONArray()
                        else -> null
                    }

                    if (array == null) {
                        // The failure is recorded and the key released, so waiting instances stop
                        // polling and show the error.
                        if (!ignorePendingCalls) {
                            repository.brandKitCallResults[callKey] = NetworkResult.Error(response.status, "")
                            repository.pendingBrandKitCalls.remove(callKey)
                        }
                        // The error is shown only if the same folder and context are still on
                        // screen.
                        if (folderId == currentFolderId && context.isCompany == brandKitContext.isCompany && visibleToUser) {
                            showError()
                            hideProgress()
                        }
                        return@launchUiNow
                    }

                    if (refresh)
                        pagination.offset = 0

                    // Folder listings also contain subfolders. A refresh resets that folder's
                    // entry in folderCache, and the FOLDER entries of this response fill it.
                    val subFolders = if (folderId > 0L) {
                        if (refresh)
                            folderCache(context)[folderId] = ArrayList()
                        folderCache(context)[folderId]
                    } else {
                        null
                    }

                    val newItems = ArrayList<T>()
                    array.mapObjectsTo(newItems) { joItem ->
                        val type = joItem.optString("type")
                        // Entries are matched to assetType by their type field, ignoring case. A
                        // parse failure is logged and that entry yields null.
                        if (type.equals(assetType.name, true)) {
                            try {
                                parseItem(joItem)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (t: Throwable) {
                                BrandKitContext.logParseError(joItem, t)
                                null
                            }
                        } else {
                            if (type.equals(BrandKitAssetType.FOLDER.name, true))
                                subFolders?.add(BrandKitFolder(joItem))
                            null
                        }
                    }

                    run {
                        // If a follow-up page starts with the id of the first loaded item (the
                        // first with a positive id), the server has sent the first page again.
                        // That page is dropped and paging ends.
                        if (!refresh && newItems.isNotEmpty()) {
                            val firstLoaded = items.firstOrNull { it.id > 0L }
                            if (firstLoaded != null && newItems.first().id == firstLoaded.id) {
                                newItems.clear()
                                pagination.hasMore = false
                                return@run
                            }
                        }
                        if (endpointSupportsPagination) {
                            // A full page means more may follow. With limit 30, receiving 30
                            // advances the offset by 30 and keeps hasMore true, while receiving 12
                            // sets it false.
                            pagination.offset = pagination.offset + array.length()
                            pagination.hasMore = array.length() >= limit
                        } else if (paginationSupported()) {
                            pagination.hasMore = true
                        }
                    }

                    if (refresh) {
                        // Search results are never stored in the folder cache or its timestamp.
                        if (!searching) {
                            setCache(folderId, newItems)
                            updateCacheTimestamp(cacheKey)
                        }
                        // The list is replaced only if the user is still on the same folder and
                        // context.
                        if (folderId == currentFolderId && context.isCompany == brandKitContext.isCompany) {
                            setItems(newItems)
                            hideProgress()
                        }
                    } else if (folderId == currentFolderId && context.isCompany == brandKitContext.isCompany) {
                        addPage(newItems)
                        hideProgress()
                    } else {
                        // A page for a folder no longer on screen is appended to that folder's
                        // cache without touching the list.
                        getCache(folderId)?.addAll(newItems)
                    }

                    // Stores success so that waiting instances can rebuild from the cache.
                    if (!ignorePendingCalls) {
                        repository.brandKitCallResults[callKey] = NetworkResult.Success(Unit)
                        repository.pendingBrandKitCalls.remove(callKey)
                    }
                } finally {
                    // Runs even on exceptions or cancellation, so waiting instances never poll
                    // forever.
                    if (!ignorePendingCalls)
                        repository.pendingBrandKitCalls.remove(callKey)
                }
            }
        } else {
            // Without access, or in a folders-only view, the list comes from the cache alone.
            refreshFromCache()
            hideProgress()
        }
    }

    val designRepository: DesignRepository
        get() = Dorderio.designRepository

    // The top of folderStack, or rootFolderId when the stack is empty.
    val currentFolderId: Long
        get() = if (folderStack.empty()) rootFolderId else folderStack.peek().id

    // Edits a copy, PATCHes it and replaces the item with the same id only on success. The holder
    // is unlocked and progress hidden in every case.
    fun T.update(vhToDisableFocus: ElementViewHolder? = null, with: (T) -> Unit) {
        val original = this
        val clone = copyOf(original)
        with.invoke(clone)
        vhToDisableFocus?.enableFocus(false)
        showProgress()
        Analytics.track("Update library ${original.type}")
        FirestarterK(
            url = "$endpoint/${original.id}",
            body = clone.toJson().toJsonRequestBody(),
            host = AppEnvironment.baseUrl(),
            method = MethodType.PATCH,
            onResult = { response ->
                if (response.result != null)
                    updateItem(clone) { it.id == original.id }
                else
                    showError(true)
                vhToDisableFocus?.enableFocus(true)
                hideProgress()
            }
        )
    }

    // True when this is not the folder list, the view is at root, and the automation folders have
    // no entry with id 0. A null folders list gives false.
    open fun showsFoldersOnly(): Boolean =
        assetType != BrandKitAssetType.FOLDER && currentFolderId <= 0L && folders?.none { it.id == 0L } == true

    // Differs between company and user contexts.
    private val endpoint: String
        get() = assetType.endpoint(brandKitContext.isCompany)

    private fun updateFolder(refresh: Boolean = false) {
        // Announces the open folder's name (null at root), context, query, type, refresh flag and
        // folder id.
        Event(
            "cmdShowBrandKitFolders",
            if (folderStack.empty()) null else folderStack.peek().name,
            brandKitContext.ordinal,
            searchText,
            assetType,
            flag = refresh,
            id = currentFolderId
        ).send()
    }

    override fun getItemViewType(position: Int): Int = when (items[position].type) {
        "ADD" -> VIEW_TYPE_ADD
        "ADD_EXTRA" -> VIEW_TYPE_ADD_EXTRA
        "SECTION" -> VIEW_TYPE_SECTION
        else -> 0
    }

    // Placeholder flows are off for white-label builds, managers, placeholder contexts, active
    // searches and the automation flow.
    open fun supportsPlaceholders(): Boolean =
        !isWhiteLabel() && !brandKitContext.isManager && !brandKitContext.isPlaceholder && searchText.isEmpty() && !automationFlow

    open fun renameSection(item: T, viewHolder: ElementViewHolder?, name: String) {}

    // Returns 0 or 1 here, so the two-placeholder branch of setItems is reached only through an
    // override.
    open fun addButtonCount(): Int {
        // An inline-folder list with no items shows the add cell only if the current folder's
        // cached subfolders include one for this type. Unknown subfolders give 0.
        if (hasInlineFolders()) {
            val cache = cache
            if (cache == null || cache.isEmpty()) {
                val cachedFolders = folderCache(brandKitContext)[currentFolderId] ?: return 0
                if (cachedFolders.none { it.assetType.equals(assetType.name, true) })
                    return 0
            }
        } else if (cache?.isEmpty() != true) {
            // Without inline folders, the add cell appears only when the cache is loaded and
            // empty.
            return 0
        }
        // It also needs editing rights, a view that is not folders-only, and no active query.
        return if (editable && !showsFoldersOnly() && (!isSearchEnabled() || searchText.isEmpty())) 1 else 0
    }

    open fun Asset.openViewer() {
        val item = this
        // Images use their url and are always removable. Media items use thumbUrl when mediaType
        // is 2 and are removable only when mediaType is 1.
        val (url, size, removable) = when (item) {
            is BrandKitImage -> Triple(item.url, item.size, true)
            is BrandKitMediaItem -> Triple(if (item.mediaType == 2) item.thumbUrl else item.url, item.size, item.mediaType == 1)
            else -> Triple(null, null, false)
        }

        // Opens the image viewer with the full and preview URLs, a size for the blank preview, the
        // background-removal flag and the item as media JSON with licenseId defaulting to "".
        if (url != null && size != null) {
            toolbarActivity?.let { activity ->
                val fragment = DialogScreen.IMAGE_VIEWER.create()
                fragment.withArgs(
                    "argUrlString" to url,
                    "argPreviewUrl" to item.thumbUrl,
                    "argPreviewBlankSize" to size.toJson(),
                    "argBackRemoverFlow" to (canRemoveBackgrounds() && removable),
                    "item" to item.toMedia().apply { licenseId = item.licenseId ?: "" }.toJson()
                )
                activity.showDialogFragment(fragment)
            }
        } else {
            // Types without a URL and size are logged instead of opened.
            logException(Exception("Clicked view for ${item.type}"))
        }
    }

    // A list holding only add cells counts as empty.
    override fun isEmpty(): Boolean = super.isEmpty() || items.all { it.type.startsWith("ADD") }

    override val layoutId: Int get() = R.layout.fragment_brand_kit_elements

    open fun isBrandKit(): Boolean = this is BrandKit

    // Adds the context and either the query (while a non-BrandKit list searches) or the folder id,
    // so each combination refreshes on its own.
    override fun dataKey(): String =
        "${super.dataKey()}_${if (brandKitContext.isCompany) "company" else "user"}_${
            if (isSearchEnabled() && !isBrandKit() && searchText.isNotEmpty()) searchText else currentFolderId.toString()
        }"

    // Nothing is fetched for folders-only views or when a cache already exists.
    override fun needsInitialFetch(): Boolean =
        (super.needsInitialFetch() || hasBrandKitAccess()) && !showsFoldersOnly() && cache == null

    override fun onBackPressed(): Boolean {
        // If the child back stack cannot be read, -1 is used and folder navigation is skipped.
        val backStackEntryCount = try {
            childFragmentManager.backStackEntryCount
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logException(6, t)
            -1
        }
        // Child fragments are popped first, then folders, and only then the default back handling.
        return backStackEntryCount == 0 && navigateUp() || super.onBackPressed()
    }

    /** Leaves the current folder, unless it is the only automation flow folder. */
    private fun navigateUp(): Boolean {
        if (!folderStack.empty()) {
            val folders = folders
            // A lone automation folder cannot be left; with zero or several folders, the stack
            // pops and the list reloads.
            if (folders == null || folders.size != 1) {
                folderStack.pop()
                refreshFromCache()
                refresh()
                return true
            }
        }
        return false
    }

    // The search box also needs brand kit access.
    override fun searchVisible(): Boolean = super.searchVisible() && hasBrandKitAccess()

    open fun T.offerBackgroundRemoval(): Boolean = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles the unlock result that the background-removal upgrade flow returns under request
        // code 1122.
        if (requestCode == 1122 && hasCreditsUnlocking() && data != null) {
            // A missing or non-numeric id ends handling quietly.
            val id = data.getStringExtra("UNLOCK_ID_VIA_FLUER")?.let { runCatching { it.toLong() }.getOrNull() } ?: return
            val item = items.firstOrNull { it.id == id }
            // If the item is not loaded yet, the id waits in pendingBackgroundRemovalId until
            // setItems.
            if (item != null)
                removeBackground(item)
            else
                pendingBackgroundRemovalId = id
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored search text takes precedence. The stored per-screen query is used only when
        // nothing was restored.
        restoreSearchState(arguments, savedInstanceState)

        if (searchText.isEmpty())
            searchText = userPrefs.string("prefsKeyLastSearchFor_${(screen!! as Screen).name}")

        // The placeholder context follows the company flag of the chosen context.
        if (arguments?.containsKey("argBrandKitContext") == true) {
            brandKitContext = BrandKitContext.values()[args.getInt("argBrandKitContext")]
            placeholderContext =
                if (brandKitContext.isCompany) BrandKitContext.COMPANY_PLACEHOLDERS else BrandKitContext.USER_PLACEHOLDERS
        }

        automationFlow = arguments?.getBoolean("argAutomationFlow") == true

        // Automation folders come from argFolders JSON. Except in color lists, the last folder is
        // opened at once.
        if (automationFlow) {
            folders = arguments?.getString("argFolders")?.let { json ->
                ArrayList<BrandKitFolder>().apply { JSONArray(json).mapObjectsTo(this) { BrandKitFolder(it) } }
            }
            if (assetType != BrandKitAssetType.COLOR)
                folders?.lastOrNull()?.let { folderStack.push(it) }
        }

        // Must run after brandKitContext and automationFlow are set. Company lists need the
        // assets_manage permission, and placeholder or automation lists are never editable.
        editable = (!brandKitContext.isCompany || hasCompanyPermission("assets_manage")) && !brandKitContext.isPlaceholder && !automationFlow
        pendingAddFlow = arguments?.getBoolean("argAddFlow") == true
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
        when (event.command) {
            "cmdBrandKitItemsUpdated" -> {
                // The instance on screen already changed its own list. Others refresh unless the
                // event forces a refresh.
                if (event.data == assetType) {
                    if (event.flag == true || view?.isShown != true) {
                        refresh()
                        updateFolder()
                    }
                } else if (event.data == BrandKitAssetType.FOLDER && (hasInlineFolders() || isIcons()) && isEmpty()) {
                    // A folder change can affect empty lists that show folders: inline-folder
                    // lists rebuild from the cache, and icon lists drop their cache.
                    if (hasInlineFolders())
                        refreshFromCache()
                    else
                        invalidateCache()
                }
            }

            "cmdNewSearchString" -> {
                // Only a visible pager page takes another page's query, and only when it is empty
                // or has a different query.
                if (event.number != 0 && visibleToUser && (isEmpty() || searchText != event.text) && pager() != null) {
                    if (parentScreen()?.screen?.name != "BRAND_ASSETS")
                        onQueryTextSubmit(event.text ?: "")
                }
            }

            "cmdNotifyProUnlocked" -> {
                invalidateCache()
            }

            "cmdBrandKitElementSelected" -> {
                // Only selections of this list's asset type are handled, and only while the
                // activity is running and the fragment alive.
                if (assetType != event.extra)
                    return

                activity?.takeUnless { it.isFinishing || !isAlive } ?: return

                val folder = event.data
                // A folder selected in the same context is opened, and its contents load from
                // cache and then from the server.
                if (folder is BrandKitFolder && brandKitContext == BrandKitContext.values()[event.number]) {
                    folderStack.push(folder)
                    refreshFromCache()
                    refresh()
                }
            }

            "cmdUpdateParentIdOfElement" -> {
                // Handles a finished drag. The item must be in this list, the fragment alive, and
                // no query active.
                @Suppress("UNCHECKED_CAST")
                val item = (event.data as? Asset) as T?

                if (item != null && item in items && isAlive && (!isSearchEnabled() || searchText.isEmpty())) {
                    Analytics.track("Drop library element", mapOf("item" to item.type))

                    // Without a target the element moves up to the parent folder
                    val newParent = event.extra as? Asset ?: folderStack.getOrNull(folderStack.size - 2)
                    // Without an explicit target, the parent is the folder below the top of the
                    // stack. At depth 1, or with an empty stack, getOrNull returns null, so the
                    // item moves to the root.
                    val vh = recyclerView.findViewHolderForAdapterPosition(toAdapterPosition(items.indexOf(item))) as? BrandKitElements<T>.ElementViewHolder
                    drop(item, newParent, vh)
                }
            }

            "cmdPhotoUploadProgressUpdate" -> {
                // Shown for this context's upload flows, or for placeholder flows when
                // placeholders are supported.
                if (event.flow in uploadFlows && event.data == brandKitContext || supportsPlaceholders() && event.flow in placeholderUploadFlows && event.data == placeholderContext) {
                    activity?.takeUnless { it.isFinishing || !isAlive }?.run {
                        val progress = event.number
                        progressContainer?.visibility = View.VISIBLE
                        // A value of 0 or less only shows the container. At 100 the bar becomes
                        // indeterminate after 10 ms; other values make it determinate again.
                        if (progress > 0) {
                            if (progress == 100) {
                                runDelayed(10L) {
                                    progressBarUpload?.isIndeterminate = true
                                }
                            } else if (progressBarUpload?.isIndeterminate == true) {
                                progressBarUpload?.isIndeterminate = false
                            }

                            progressBarUpload?.progress = progress
                        }
                    }
                }
            }

            "cmdPhotoUploaded" -> {
                // Unlike the progress and selection cases, this accepts only the main upload
                // flows, not placeholder flows.
                if (event.flow in uploadFlows && event.data == brandKitContext) {
                    activity?.takeUnless { it.isFinishing || !isAlive }?.run {
                        progressContainer?.visibility = View.GONE

                        // Both !! assume the sender always attaches media and flow.
                        onMediaUploaded(event.media!!, event.flow!!)
                    }
                }
            }

            "cmdMediaSelected" -> {
                if (event.flow in uploadFlows && event.data == brandKitContext || supportsPlaceholders() && event.flow in placeholderUploadFlows && event.data == placeholderContext) {
                    activity?.takeUnless { it.isFinishing || !isAlive }?.run {
                        progressContainer?.visibility = View.VISIBLE
                        progressBarUpload?.isIndeterminate = true

                        val photo = event.media!!
                        // Carries the pending SVG replacement id from the companion into the
                        // upload.
                        photo.willReplaceSvgId = svgIdToReplace
                        // Uploadable media go to EditorUploader at original size. Anything else is
                        // treated as already uploaded and re-sent as cmdPhotoUploaded, with .svg
                        // URLs marked as svg.
                        if (photo.isUploadable) {
                            EditorUploader(
                                activity ?: return,
                                listOf(photo),
                                EditorUploader.PhotoResizingLogic.Original,
                                null,
                                event.flow!!,
                                event.data as BrandKitContext
                            ).start()
                        } else {
                            if (photo.url?.endsWith(".svg", true) == true)
                                photo.confirmedExtension = "svg"

                            Event("cmdPhotoUploaded", data = event.data, media = photo, flow = event.flow).send()
                        }
                    }
                }
            }

            "cmdPhotoUploadCancelled" -> {
                // Hides the upload progress for the same flows the progress event accepts.
                if (event.flow in uploadFlows && event.data == brandKitContext || supportsPlaceholders() && event.flow in placeholderUploadFlows && event.data == placeholderContext) {
                    activity?.takeUnless { it.isFinishing || !isAlive }?.run {
                        progressContainer?.visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        if (!isSearchEnabled())
            return false

        // The query is saved per screen so that onCreate can restore it later.
        searchText = query
        userPrefs.put("prefsKeyLastSearchFor_${(screen!! as Screen).name}", searchText)

        // A non-empty query searches from the root, so the folder path is dropped.
        if (query.isNotEmpty()) {
            folderStack.clear()
            rootFolderId = 0L
        }

        updateFolder()

        // BrandKit filters its cached data locally. Other lists drop the cache and fetch results
        // from the server.
        if (isBrandKit()) {
            refreshFromCache()
        } else {
            invalidateCache()
            refresh()
        }
        return true
    }

    override fun onRefresh() {
        // A pull-to-refresh also asks the folder lists of this context and type to reload, except
        // in the folder list itself.
        if (assetType != BrandKitAssetType.FOLDER)
            Event("cmdRefreshBrandKitFolders", number = brandKitContext.ordinal, data = assetType).send()
        super.onRefresh()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Denial drops the pending download with a toast. A grant retries it after 500 ms. An
        // empty result keeps it pending.
        if (requestCode == 5002) {
            if (anyDenied(grantResults)) {
                toast(getFormattedString(R.string.s_need_access_to_your_downloads_folder_to_save_your_file, getStringResource(R.string.app_name_full)))
                pendingDownload = null
            } else if (grantResults.isNotEmpty()) {
                runDelayed(500L) {
                    pendingDownload?.download()
                    pendingDownload = null
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveSearchState(outState)
    }

    open fun T.offerCreatingDesign(): Boolean = false

    override fun addAll(position: Int, items: Collection<T>) {
        addAll(position, items, true)
    }

    open fun T.offerEditing(): Boolean = false

    open fun hasInlineFolders(): Boolean = false

    override fun needsRefresh(dataKey: String): Boolean = super.needsRefresh(dataKey) && !showsFoldersOnly()

    open fun isIcons(): Boolean = this is BrandKitIcons

    override fun paginationThreshold(): Int = 1

    val sizeRepository: SizeRepository
        get() = Dorderio.sizeRepository

    override fun showEmptyView(): Boolean {
        if (!super.showEmptyView())
            return false

        // Without a query, a loaded non-empty cache, or no cache while access exists, hides the
        // empty view.
        if (!isSearchEnabled() || searchText.isEmpty()) {
            val cache = cache
            if ((cache == null || cache.isNotEmpty()) && (hasBrandKitAccess() || this.cache != null))
                return false
        }

        if (showsFoldersOnly())
            return false

        // Only icon lists also consult the folder cache: they show the empty view when no cached
        // subfolder of the current folder is of this type, and hide it when subfolders are
        // unknown.
        if (!isIcons())
            return true

        val cachedFolders = folderCache(brandKitContext)[currentFolderId] ?: return false
        return cachedFolders.none { it.assetType.equals(assetType.name, true) }
    }

    // Section rows span the full grid width.
    override fun isFullSpan(item: T): Boolean = item.type == "SECTION"

    // Called for the add cells, the header add button and the add flow. type is the placeholder's
    // type string.
    abstract fun onAddClick(type: String = "ADD", elementType: BrandKitAssetType = assetType)

    // Must return an independent copy, because update and drop change the clone before the server
    // confirms.
    abstract fun copyOf(item: T): T

    // Builds the cells that setItems puts at the front, using "ADD" or "ADD_EXTRA" as the type.
    abstract fun placeholder(type: String): T

    // May return null or throw. fetchItems logs a throw, while T.add fails on null.
    abstract fun parseItem(joItem: JSONObject): T?

    abstract fun setCache(folderId: Long, value: MutableList<T>?)

    // Backs the cache property for each folder id. null means not loaded yet, which
    // needsInitialFetch and addButtonCount rely on.
    abstract fun getCache(folderId: Long): MutableList<T>?

    abstract val assetType: BrandKitAssetType

    // Header with a label and an add button. The button stays INVISIBLE, keeping its space, until
    // bindPosition shows it for editable lists.
    open inner class HeaderViewHolder(v: View, title: String? = null) : StaticViewHolder(v) {
        val bAdd: View by lazy<View>(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.bAdd) }
        val tvLabel: TextView? by lazy<TextView?>(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.tvLabel) }

        init {
            if (title != null)
                tvLabel?.text = title

            if (assetType == BrandKitAssetType.FONT)
                brandKit.fontList.button.add.set(bAdd)

            bAdd.setOnClickListener { onAddClick() }
            bAdd.visibility = View.INVISIBLE
        }

        override fun bindPosition(position: Int) {
            bAdd.visibility = if (editable) View.VISIBLE else View.INVISIBLE
        }
    }

    // Full-width section row. It swaps between a label and the name field, and its options button
    // turns into an accept button while editing.
    open inner class SectionViewHolder(v: View) : NamedElementViewHolder(v, false), FolderDragListener.DropTarget {
        @set:JvmName("setEditingFlag")
        var editing = false
        var highlighted = false
        private val tvName: TextView by lazy<TextView>(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.tvName) }
        private val bMore: ImageView by lazy<ImageView>(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.bMore) }

        init {
            // Outside the folder list, section rows are not clickable, so they cannot be selected
            // like items.
            if (assetType != BrandKitAssetType.FOLDER) {
                v.setOnClickListener(null)
            }

            setFullSpan(v, true)

            // Confirming on the keyboard hides it and leaves edit mode, and the focus loss commits
            // the rename.
            etName?.setOnDoneAction {
                etName?.hideKeyboard()
                setEditing(false)
            }

            // While editing, the button accepts the edit; otherwise it opens the menu.
            onClick(bMore) { position ->
                if (editing)
                    setEditing(false)
                else
                    showMenu(itemView, position)
            }

            bMore.visibility = View.GONE
        }

        /**
         * Initialized after the parent's value, to which it adds the sign-in check again.
         */
        override val showOptions: Boolean = super.showOptions && isSignedIn()

        /**
         * Tags the button as accept or options, clears focus when leaving edit mode so doOnChange
         * commits, swaps the field and label, and retints the icon.
         */
        private fun setEditing(value: Boolean) {
            editing = value

            (if (value) brandKit.cell.button.accept else brandKit.cell.button.options).set(bMore)

            if (!editing)
                etName?.clearFocus()

            etName?.visibility = if (editing) View.VISIBLE else View.GONE
            tvName.visibility = if (!editing) View.VISIBLE else View.GONE

            if (editing)
                super.startEditing()

            bMore.setImageTint(if (editing) this@BrandKitElements.themeColor() else bMore.context.colorIconActive)
            bMore.setImage(if (editing) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)
        }

        /**
         * Drop target item is whatever sits at the holder's position, or null if the position is
         * invalid.
         */
        override val parent: T? get() = validPosition()?.let { items[it] }

        override val highlightScale: Float = 1.2F

        override val dropAtView: View? = null

        override fun bind(position: Int, item: T) {
            super.bind(position, item)

            tvName.text = item.name

            tvName.visibility = if (editing) View.GONE else View.VISIBLE
            etName?.visibility = if (editing) View.VISIBLE else View.GONE
            bMore.setImageTint(if (editing) this@BrandKitElements.themeColor() else bMore.context.colorIconActive)
            bMore.setImage(if (editing) R.drawable.ic_done_24dp else R.drawable.ic_more_vert_24dp)
            bMore.visibility = if (!showOptions) View.GONE else View.VISIBLE
        }

        /**
         * Always returns true, so editName never falls back to the dialog for a section that is on
         * screen.
         */
        override fun startEditing(): Boolean {
            setEditing(true)
            return true
        }
    }
}
