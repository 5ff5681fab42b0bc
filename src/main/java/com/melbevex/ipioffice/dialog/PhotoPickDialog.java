/*
 * Offers two rows, camera above album, and forwards the tapped one to the listener. With no
 * listener set, a tap only closes the dialog, because OptionDialog dismisses before these handlers
 * run.
 */
package com.melbevex.ipioffice.dialog;

import android.content.Context;
import android.view.View;

/**
 * 选择头像来源: 相机或相册
 */
public class PhotoPickDialog extends OptionDialog {

    private PhotoPickListener listener;

    public PhotoPickDialog(Context context, String title, String cameraText, String albumText) {
        super(context, title);
        addOption(cameraText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCameraClick();
                }
            }
        });
        addOption(albumText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAlbumClick();
                }
            }
        });
    }

    /**
     * May be called after construction, since the handlers read the field at click time.
     */
    public void setPhotoPickListener(PhotoPickListener listener) {
        this.listener = listener;
    }

    public interface PhotoPickListener {
        void onCameraClick();

        void onAlbumClick();
    }
}
