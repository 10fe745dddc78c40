// Stand-in for the cloud data service's client SDK: a file "uploaded" by copying it into a local store.
package cn.bmob.v3.datatype;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.bmob.v3.listener.UploadFileListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The store is the directory named by the system property "bmob.files", else bmob-files under
 * java.io.tmpdir; an uploaded file's URL is the file: URL of its copy there.
 */
public class BmobFile {
    private final File file;
    private String url;

    public BmobFile(File file) {
        this.file = file;
    }

    /** Copies the file into the store; the listener hears of it on the main thread. */
    public void uploadblock(Context context, final UploadFileListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        int code = 500;
        String error = null;
        if (!file.isFile()) {
            code = 404;
            error = "no file at " + file.getPath();
        } else {
            File store = new File(System.getProperty("bmob.files", new File(System.getProperty("java.io.tmpdir"), "bmob-files").getPath()));
            File copy = new File(store, UUID.randomUUID().toString().replace("-", "") + "_" + file.getName());
            try {
                Files.createDirectories(store.toPath());
                Files.copy(file.toPath(), copy.toPath());
                url = copy.toURI().toString();
            } catch (IOException e) {
                error = "upload failed: " + e;
            }
        }
        final int failCode = code;
        final String failure = error;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    // Progress is reported once, at 100, just before success, whereas the real
                    // upload reports it repeatedly while the file is sent.
                    listener.onProgress(100);
                    listener.onSuccess();
                } else {
                    listener.onFailure(failCode, failure);
                }
            }
        });
    }

    /** The URL of the uploaded copy, null before an upload succeeds. */
    public String getFileUrl(Context context) {
        return url;
    }
}
