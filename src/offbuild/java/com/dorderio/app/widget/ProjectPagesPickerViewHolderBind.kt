/*
 * Binds one page thumbnail into a picker row when invoked. PDF projects render the page through
 * renderPdfPage, and other projects load the "/344/" image URL through loadImage. Both paths use
 * the shared modification lambda, and each callback checks that the holder still shows this
 * position before it touches any views.
 */
package com.dorderio.app.widget

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.applyPageThumbnail
import com.dorderio.app.utilities.renderPdfPage
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.isAlive
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator

class ProjectPagesPickerViewHolderBind(private val holder: ProjectPagesPicker.ViewHolder, private val picker: ProjectPagesPicker, private val position: Int, private val item: ProjectPage) : Function0<Unit> {
  override fun invoke() {
    // With the project skipping the image cache, Picasso stores the result in neither its disk nor
    // its memory cache; the thumbnail then gets 12dp rounded corners.
    val modification: Recycler<ProjectPage>.(RequestCreator, Boolean) -> Unit = { requestCreator, drawErrorIcon ->
      if (picker.project.skipsImageCache())
        requestCreator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

      requestCreator.applyPageThumbnail(
        item,
        this,
        radius = dpToPx(12),
        drawErrorIcon = drawErrorIcon
      )
    }

    // The card keeps selectedColor until a load outcome is known.
    holder.cardContainer.setCardBackgroundColor(holder.selectedColor)

    if (picker.project.isPdf) {
      // With no activity, a PDF page renders nothing, yet the URL path is still skipped.
      picker.activity?.let {
        it.renderPdfPage(
          picker.project,
          position,
          holder.thumbIv,
          size = RenderSize.SMALL,
          scope = picker.lifecycleScope,
          isStillBound = { position == holder.currentPosition() },
          modify = { requestCreator, drawErrorIcon ->
            val recycler = holder.findRecycler() as? ProjectPagesPicker

            if (recycler != null && recycler.isAlive())
              modification(recycler, requestCreator, drawErrorIcon)
          }
        )
      }

      // Returning here keeps PDF pages from falling through to the URL load.
      return
    }

    holder.loadImage(
      item.imageUrl("/344/"),
      holder.thumbIv,
      target = holder,
      modify = { requestCreator ->
        modification(this, requestCreator, (this as ProjectPagesPicker).pagesWithError.contains(item.key()))
      }
    ) { success ->
      val recycler = findRecycler() as? ProjectPagesPicker ?: return@loadImage

      // A page already in pagesWithError counts as done even on failure; a holder recycled to
      // another position is left alone.
      if ((success || recycler.pagesWithError.contains(item.key())) && currentPosition() == this@ProjectPagesPickerViewHolderBind.position) {
        pageCard.setCardBackgroundColor(0)
      } else if (!success && currentPosition() == this@ProjectPagesPickerViewHolderBind.position) {
        val project = recycler.project
        val activity = recycler.hostActivity() ?: return@loadImage
        // Passes position plus one, so position 0 sends 1.
        project.requestPageThumbnail(activity, this@ProjectPagesPickerViewHolderBind.position + 1, item, "/344/")
      }
    }
  }
}
