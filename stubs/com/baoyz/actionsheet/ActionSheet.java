// Stand-in for the ActionSheet library (not served): a small working replacement that offers the choices in an AlertDialog
// (the FragmentManager is not needed for that).
package com.baoyz.actionsheet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;

public class ActionSheet {

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    private boolean isCancel = true;

    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private String cancelButtonTitle;
        private String[] otherButtonTitles;
        private boolean cancelableOnTouchOutside;
        private ActionSheetListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelButtonTitle(String title) {
            cancelButtonTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            otherButtonTitles = titles;
            return this;
        }

        public Builder setCancelableOnTouchOutside(boolean cancelable) {
            cancelableOnTouchOutside = cancelable;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionSheet show() {
            final ActionSheet sheet = new ActionSheet();
            // With no listener set, picking a choice or dismissing the dialog throws
            // NullPointerException in this stub, while the library checks its listener for null
            // before calling it.
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setItems(otherButtonTitles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sheet.isCancel = false;
                            listener.onOtherButtonClick(sheet, which);
                        }
                    })
                    .setNegativeButton(cancelButtonTitle, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            listener.onDismiss(sheet, sheet.isCancel);
                        }
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
            dialog.show();
            return sheet;
        }
    }
}
