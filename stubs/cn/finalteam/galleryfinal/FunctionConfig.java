// Stand-in for GalleryFinal's function settings (library not served): keeps what the stand-in gallery uses (how many photos, which to leave out);
// editing, rotating and preview are screens it does not have.
package cn.finalteam.galleryfinal;

import cn.finalteam.galleryfinal.model.PhotoInfo;

import java.util.List;

public class FunctionConfig {

    final int mutiSelectMaxSize;
    final List<PhotoInfo> selected;

    private FunctionConfig(Builder builder) {
        mutiSelectMaxSize = builder.mutiSelectMaxSize;
        selected = builder.selected;
    }

    public static class Builder {
        private int mutiSelectMaxSize;
        private List<PhotoInfo> selected;

        public Builder setMutiSelectMaxSize(int mutiSelectMaxSize) {
            this.mutiSelectMaxSize = mutiSelectMaxSize;
            return this;
        }

        public Builder setEnableEdit(boolean enableEdit) {
            return this;
        }

        public Builder setEnableRotate(boolean enableRotate) {
            return this;
        }

        public Builder setRotateReplaceSource(boolean rotateReplaceSource) {
            return this;
        }

        /**
         * Ignored here; in GalleryFinal it adds a camera entry to the gallery screen.
         */
        public Builder setEnableCamera(boolean enableCamera) {
            return this;
        }

        public Builder setEnablePreview(boolean enablePreview) {
            return this;
        }

        public Builder setSelected(List<PhotoInfo> selected) {
            this.selected = selected;
            return this;
        }

        public FunctionConfig build() {
            return new FunctionConfig(this);
        }
    }
}
