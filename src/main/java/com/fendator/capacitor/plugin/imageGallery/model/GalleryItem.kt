package com.fendator.capacitor.plugin.imageGallery.model

/** One page of the gallery: an image and the title the overlay shows while it is on screen. */
data class GalleryItem(val source: ImageSource, val title: String?)
