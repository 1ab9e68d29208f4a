package com.example.be.bewebview;

/**
 * The gallery's image loader (Glide is not available here; the stand-in gallery shows no thumbnails).
 */
public class GlideImageLoader implements cn.finalteam.galleryfinal.ImageLoader {
}
