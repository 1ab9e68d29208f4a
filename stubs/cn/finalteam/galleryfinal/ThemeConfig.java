// Stand-in for GalleryFinal's theme (library not served): the stand-in gallery has no screens to colour.
package cn.finalteam.galleryfinal;

public class ThemeConfig {

    /**
     * Only GREEN exists here; GalleryFinal has several preset themes.
     */
    public static final ThemeConfig GREEN = new ThemeConfig();

    private ThemeConfig() {
    }
}
