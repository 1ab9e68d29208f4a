// Stand-in for GalleryFinal's scroll listener type (library not served): the stand-in gallery has no list to scroll, so it asks nothing of it.
package cn.finalteam.galleryfinal;

public interface PauseOnScrollListener {
}
