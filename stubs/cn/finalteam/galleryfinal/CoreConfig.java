// Stand-in for GalleryFinal's core settings (library not served): keeps the folder the stand-in camera writes to;
// loader, theme, scroll listener and animation belong to screens it does not have.
package cn.finalteam.galleryfinal;

import android.content.Context;

import java.io.File;

public class CoreConfig {

    final File takePhotoFolder;

    private CoreConfig(Builder builder) {
        takePhotoFolder = builder.takePhotoFolder;
    }

    public static class Builder {
        private File takePhotoFolder;

        public Builder(Context context, ImageLoader imageLoader, ThemeConfig theme) {
        }

        /**
         * The config is dropped here, unlike GalleryFinal, which keeps it as the default function
         * config.
         */
        public Builder setFunctionConfig(FunctionConfig functionConfig) {
            return this;
        }

        public Builder setPauseOnScrollListener(PauseOnScrollListener listener) {
            return this;
        }

        public Builder setNoAnimcation(boolean noAnimation) {
            return this;
        }

        public Builder setTakePhotoFolder(File takePhotoFolder) {
            this.takePhotoFolder = takePhotoFolder;
            return this;
        }

        public CoreConfig build() {
            return new CoreConfig(this);
        }
    }
}
