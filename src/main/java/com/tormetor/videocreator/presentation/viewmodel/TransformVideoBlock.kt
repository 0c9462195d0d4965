/*
 * Draws one still bitmap onto every frame of an input video with Media3 Transformer and writes the
 * result to an output path. transform builds one static BitmapOverlay and wraps it in an
 * OverlayEffect, which is the only video effect. It attaches that effect to an EditedMediaItem
 * that keeps the audio, then stores a new Transformer, with TransformListener registered as its
 * listener, on the view model before starting the export.
 */
package com.tormetor.videocreator.presentation.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.view.View

import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.OverlaySettings
import androidx.media3.effect.TextureOverlay
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer

import com.google.common.collect.ImmutableList

class TransformVideoBlock(private val overlaysBitmap: Bitmap,
                          private val videoAddressInput: String,
                          private val model: MainViewModel,
                          private val context: Context,
                          private val videoAddressOutput: String,
                          private val overlaysView: View){
   fun transform(){
       val videoEffects: ImmutableList<Effect>
       val bitmapOverlaysBuilder = ImmutableList.Builder<TextureOverlay>()
       val videoEffectsBuilder = ImmutableList.Builder<Effect>()
       // Default settings, so the overlay is placed and sized by the builder's defaults rather
       // than by overlaysView.
       var overlaySettings: OverlaySettings = OverlaySettings.Builder().build()
       val bitmapOverlay: BitmapOverlay =
           BitmapOverlay.createStaticBitmapOverlay(overlaysBitmap, overlaySettings)
       bitmapOverlaysBuilder.add(bitmapOverlay)
       videoEffectsBuilder.add(OverlayEffect(bitmapOverlaysBuilder.build()))
       videoEffects = videoEffectsBuilder.build()
       val mediaItem: MediaItem = MediaItem.fromUri(videoAddressInput)
       val transformerListener = TransformListener(model, overlaysView, context, videoAddressOutput)
       // The empty first list means no audio processors are applied, so only the overlay effect
       // changes the output.
       val effects = Effects(listOf(), videoEffects)
       val editedMediaItem: EditedMediaItem = EditedMediaItem.Builder(mediaItem).setRemoveAudio(false).setEffects(effects).build()
       // Assigned to the view model before start so the running export can be reached from there.
       // Each call replaces any earlier Transformer reference.
       model.transformer = Transformer.Builder(context).addListener(transformerListener).build()
       model.transformer?.start(editedMediaItem, videoAddressOutput)
   }
}
