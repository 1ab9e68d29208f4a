// Stand-in for GalleryFinal's image loader type (library not served): the stand-in gallery shows no thumbnails, so it asks nothing of it.
package cn.finalteam.galleryfinal;

/**
 * Empty here; GalleryFinal's ImageLoader declares displayImage and clearMemoryCache.
 */
public interface ImageLoader {
}
